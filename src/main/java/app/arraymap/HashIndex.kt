package app.arraymap

import app.binarysearch.ArrayBinarySearch

abstract class HashIndex {
    companion object {
        /** Shared sentinel object. */
        @JvmField
        val EMPTY_MARKER = Any()

        /** Shared sentinel object. */
        @JvmField
        val DELETED_MARKER = Any()

        /**
         * Returns the index of [key] with the given [hash] in [storage], or a negative value
         * when it is not present.
         */
        @JvmStatic
        fun indexOf(storage: ArrayMapStorage, key: Any?, hash: Int): Int {
            val size = storage.size
            if (size == 0) {
                // An empty storage gives -1, the complement of insertion point 0.
                return -1 // optimize for empty case
            }

            val index = try {
                // storage.hashes must be sorted ascending for the binary search.
                ArrayBinarySearch.binarySearch(size, hash, storage.hashes)
            } catch (_: IndexOutOfBoundsException) {
                throwIndexError()
                return 0
            }

            if (index >= 0) {
                if (key == storage.keys[index]) {
                    return index
                }

                // The search may land anywhere in a run of equal hashes, so the run is scanned
                // forward and then backward.
                var i = index + 1
                while (i < size && storage.hashes[i] == hash) {
                    if (key == storage.keys[i]) {
                        return i
                    }

                    i++
                }

                var j = index - 1
                while (j >= 0 && storage.hashes[j] == hash) {
                    if (key == storage.keys[j]) {
                        return j
                    }

                    j--
                }

                // Not found: complement of the end of the forward run of equal hashes
                return i.inv()
            } else {
                return index
            }
        }
    }
}
