package pl.dalralor.szept

import android.net.Uri
import org.signal.libsignal.protocol.IdentityKey

data class ContactLink(val accountId: String, val identityKey: ByteArray, val name: String?) {
    fun getUrl(): String {
        val b = Uri.Builder().scheme("szept").authority("add")
            .appendQueryParameter("i", accountId)
            .appendQueryParameter("k", identityKey.b64())
        if (!name.isNullOrEmpty()) b.appendQueryParameter("n", name)
        return b.build().toString()
    }

    companion object {
        fun parse(text: String): ContactLink? {
            return try {
                val uri = Uri.parse(text.trim())
                if (uri.scheme != "szept" || uri.host != "add") return null
                val query = uri.encodedQuery ?: return null
                // split the query by hand; Uri.decode leaves '+' as is
                val params = query.split("&").mapNotNull { part ->
                    val kv = part.split("=", limit = 2)
                    // A part without '=' is dropped. If a parameter repeats, toMap keeps its last
                    // value.
                    if (kv.size == 2) kv[0] to Uri.decode(kv[1]) else null
                }.toMap()
                val id = params["i"] ?: return null
                val key = (params["k"] ?: return null).unb64()
                if (id.isEmpty() || id.length > 64) return null
                IdentityKey(key)   // validate the embedded key at parse
                ContactLink(id, key, params["n"])
            } catch (_: Exception) { null }
        }
    }
}
