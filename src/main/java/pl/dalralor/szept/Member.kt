package pl.dalralor.szept

import kotlinx.serialization.Serializable

/** Serializowany czlonek: pola i, k oraz opcjonalne n. */
@Serializable
data class Member(val i: String, val k: String, val n: String? = null)
