/*
 * A list that keeps its items in a private ArrayList and sends every change through
 * checkIsMutable, so setting isReadOnly freezes it.
 */
package unnamed

/** A mutable list builder; once read-only, every change throws. */
class CollectionBuilder : AbstractMutableList<Any?>() {
    private val items = ArrayList<Any?>()

    var isReadOnly = false

    override val size: Int
        get() = items.size

    override fun get(index: Int): Any? = items[index]

    /**
     * The inherited add(element) ends up here too, so appending to a read-only builder also
     * throws.
     */
    override fun add(index: Int, element: Any?) {
        checkIsMutable()
        items.add(index, element)
    }

    override fun removeAt(index: Int): Any? {
        checkIsMutable()
        return items.removeAt(index)
    }

    override fun set(index: Int, element: Any?): Any? {
        checkIsMutable()
        return items.set(index, element)
    }

    fun checkIsMutable() {
        if (isReadOnly) {
            throw UnsupportedOperationException()
        }
    }

    companion object {
        /** The shared read-only empty builder. */
        @JvmField
        val EMPTY = CollectionBuilder().apply { isReadOnly = true }
    }
}
