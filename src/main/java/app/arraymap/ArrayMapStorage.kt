package app.arraymap

/**
 * The first [size] entries of [hashes] are sorted ascending; [keys] holds the key of each entry at
 * the same index.
 */
class ArrayMapStorage(
    @JvmField var hashes: IntArray,
    @JvmField var keys: Array<Any?>,
    @JvmField var size: Int
)
