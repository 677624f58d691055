/*
 * Message-only exception thrown for unregistered use, key mismatches and bad envelopes.
 */
package pl.dalralor.szept

class SzeptException(message: String) : Exception(message)
