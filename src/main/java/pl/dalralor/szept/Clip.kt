package pl.dalralor.szept

/** A finished voice recording: the AAC/MPEG-4 bytes and the length in seconds. */
class Clip(val data: ByteArray, val duration: Double)
