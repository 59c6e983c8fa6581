package app.arraymap

import java.util.AbstractMap.SimpleEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class MapEntryIteratorTest {
    class ListContainer(val keys: MutableList<String>, val values: MutableList<Int?>) : MapContainer<String, Int?> {
        override val size get() = keys.size
        override fun keyAt(index: Int) = keys[index]
        override fun valueAt(index: Int) = values[index]
        override fun setValueAt(index: Int, value: Int?) = values.set(index, value)
        override fun removeAt(index: Int) {
            keys.removeAt(index)
            values.removeAt(index)
        }
    }

    @Test
    fun iterateSetRemove() {
        val c = ListContainer(mutableListOf("a", "b", "c"), mutableListOf(1, 2, null))
        val it = MapEntryIterator(c)
        assertThrows(UnsupportedOperationException::class.java) { it.key }
        assertThrows(UnsupportedOperationException::class.java) { it.hashCode() }
        assertThrows(IllegalStateException::class.java) { it.remove() }

        assertEquals("a=1", it.next().toString())
        it.remove()
        assertThrows(IllegalStateException::class.java) { it.remove() }
        assertThrows(UnsupportedOperationException::class.java) { it.setValue(0) }

        val b = it.next()
        assertEquals("b", b.key)
        assertEquals(2, b.setValue(20))
        assertEquals(listOf(20, null), c.values)
        assertEquals(SimpleEntry("b", 20), b)
        assertEquals(b, SimpleEntry("b", 20))
        assertFalse(b == SimpleEntry("b", 2))
        assertEquals(SimpleEntry("b", 20).hashCode(), b.hashCode())

        val last = it.next()
        assertEquals(SimpleEntry<String, Int?>("c", null).hashCode(), last.hashCode())
        assertEquals("c=null", last.toString())
        assertFalse(it.hasNext())
        assertThrows(NoSuchElementException::class.java) { it.next() }
        assertEquals(listOf("b", "c"), c.keys)
    }
}
