package app.arraymap

import org.junit.Assert.assertEquals
import org.junit.Test

class HashIndexTest {
    @Test
    fun indexOf() {
        val storage = ArrayMapStorage(intArrayOf(1, 5, 5, 5, 9), arrayOf("a", "b", "c", "d", "e"), 5)
        assertEquals(0, HashIndex.indexOf(storage, "a", 1))
        // The search lands on "c"; "b" and "d" are found by scanning the run both ways.
        assertEquals(2, HashIndex.indexOf(storage, "c", 5))
        assertEquals(1, HashIndex.indexOf(storage, "b", 5))
        assertEquals(3, HashIndex.indexOf(storage, "d", 5))
        assertEquals(4.inv(), HashIndex.indexOf(storage, "x", 5))
        assertEquals(4.inv(), HashIndex.indexOf(storage, "x", 7))
        assertEquals(-1, HashIndex.indexOf(ArrayMapStorage(IntArray(0), arrayOf(), 0), "a", 1))
    }
}
