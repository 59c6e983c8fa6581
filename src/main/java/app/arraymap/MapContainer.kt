package app.arraymap

/**
 * An index-addressed map that MapEntryIterator walks.
 */
interface MapContainer<K, V> {
    val size: Int

    fun keyAt(index: Int): K

    fun valueAt(index: Int): V

    /** Returns the previous value. */
    fun setValueAt(index: Int, value: V): V

    /** Later entries shift down by one. */
    fun removeAt(index: Int)
}
