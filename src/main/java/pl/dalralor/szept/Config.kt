package pl.dalralor.szept

/**
 * MAX_FILE is 32 × 1024 × 1024 = 33,554,432 bytes, that is 32 MiB.
 */
object Config {
    const val DEFAULT_SERVER = "https://server.example"

    /** Low-water mark for prekeys. */
    const val PREKEY_LOW_WATER = 10
    /** Maximum number of emoji. */
    const val MAX_EMOJI = 8
    /** Largest file size, in bytes. */
    const val MAX_FILE = 32 * 1024 * 1024
    /** Longest image side, in pixels. */
    const val MAX_IMAGE_SIDE = 1600

}
