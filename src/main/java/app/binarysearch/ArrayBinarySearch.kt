package app.binarysearch

object ArrayBinarySearch {
    /**
     * Searches the first [size] entries of the ascending [hashes] for [hash]. Returns its index, or
     * the complement of the insertion point when it is absent.
     */
    @JvmStatic
    fun binarySearch(size: Int, hash: Int, hashes: IntArray): Int {
        var lo = 0
        var hi = size - 1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val midVal = hashes[mid]
            if (midVal < hash) {
                lo = mid + 1
            } else if (midVal > hash) {
                hi = mid - 1
            } else {
                return mid
            }
        }
        return lo.inv()
    }
}
