/*
 * Suspends while the engine applies the given reaction to the message.
 */
package pl.dalralor.szept

internal suspend fun reactToMessage(
    engine: Engine,
    message: Message,
    reaction: String,
) {
    engine.react(message, reaction)
}
