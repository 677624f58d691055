package pl.dalralor.szept

import android.content.Context

/**
 * Dostęp do zasobów tekstowych z poziomu warstwy bez Activity.
 * Bez ustawionego Contextu zwraca zastępczy tekst.
 */
object Strings {
    @Volatile
    var ctx: Context? = null

    fun get(id: Int, vararg args: Any): String = ctx?.getString(id, *args) ?: "[$id]"

    /** Liczba mnoga z systemu tłumaczeń (quantity="one/few/many/other"). */
    fun plural(id: Int, n: Int): String = ctx?.resources?.getQuantityString(id, n, n) ?: n.toString()
}
