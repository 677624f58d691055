/*
 * Holds picked raw bytes with a name and an optional mime string.
 */
package pl.dalralor.szept

class Picked(val data: ByteArray, val name: String, val mime: String?)
