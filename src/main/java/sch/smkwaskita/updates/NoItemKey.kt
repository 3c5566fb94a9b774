package sch.smkwaskita.updates

// Default lazy-list key selector: no explicit key for any item.
internal object NoItemKey : (Any?) -> Any? {
    /**
     * Every item maps to null, so no item carries a key of its own.
     */
    override fun invoke(item: Any?): Any? = null
}
