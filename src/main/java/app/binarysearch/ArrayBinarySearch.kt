package app.binarysearch

object ArrayBinarySearch {
    /**
     * Searches the first [size] entries of the ascending [hashes] for [hash]. Returns its index, or
     * the complement of the insertion point when it is absent.
     */
    @JvmStatic
    fun binarySearch(size: Int, hash: Int, hashes: IntArray): Int =
        java.util.Arrays.binarySearch(hashes, 0, size, hash)
}
