/*
 * Walks a MapContainer's entries by position and returns itself from next, so one object serves as
 * both cursor and current entry. index is the current position and lastIndex the last one
 * reachable; next sets valid, remove clears it, and every entry accessor throws unless valid is
 * set. remove steps index and lastIndex back so iteration continues with the element that shifted
 * into the freed slot.
 */
package app.arraymap

class MapEntryIterator<K, V>(val container: MapContainer<K, V>) : MutableIterator<MutableMap.MutableEntry<K, V>>,
    MutableMap.MutableEntry<K, V> {
    var index = -1
    var valid = false
    var lastIndex = container.size - 1

    /**
     * lastIndex comes from the container size at construction, and in this class only remove
     * lowers it.
     */
    override fun hasNext() = index < lastIndex

    override fun equals(other: Any?): Boolean {
        if (!valid) {
            throwUnsupported("This container does not support retaining Map.Entry objects")
        }
        if (other !is Map.Entry<*, *>) return false
        return other.key == container.keyAt(index) && other.value == container.valueAt(index)
    }

    override fun next(): MutableMap.MutableEntry<K, V> {
        if (!hasNext()) throwNoSuchElement()
        index++
        valid = true
        return this
    }

    override fun remove() {
        if (!valid) {
            throwIllegalState()
        }
        container.removeAt(index)
        // Example: removing at index 2 makes index 1, so the next call to next returns position 2
        // again.
        index--
        lastIndex--
        valid = false
    }

    override val key: K
        get() {
            if (!valid) {
                throwUnsupported("This container does not support retaining Map.Entry objects")
            }
            return container.keyAt(index)
        }

    override val value: V
        get() {
            if (!valid) {
                throwUnsupported("This container does not support retaining Map.Entry objects")
            }
            return container.valueAt(index)
        }

    override fun setValue(newValue: V): V {
        if (!valid) {
            throwUnsupported("This container does not support retaining Map.Entry objects")
        }
        return container.setValueAt(index, newValue)
    }

    override fun hashCode(): Int {
        if (!valid) {
            throwUnsupported("This container does not support retaining Map.Entry objects")
        }
        val key = container.keyAt(index)
        val value = container.valueAt(index)
        // Null halves count as 0; key hash 5 and value hash 3 give 6.
        return (key?.hashCode() ?: 0) xor (value?.hashCode() ?: 0)
    }

    override fun toString() = "$key=$value"
}
