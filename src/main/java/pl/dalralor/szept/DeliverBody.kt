/*
 * Serializable batch of messages, each with content and an optional urgent flag.
 */
package pl.dalralor.szept

import kotlinx.serialization.Serializable

@Serializable
data class DeliverBody(val messages: List<Item>) {
    @Serializable
    data class Item(val content: String, val urgent: Boolean? = null)
}
