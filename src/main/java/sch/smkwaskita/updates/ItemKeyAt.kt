/*
 * Turns a per-item key selector into a key lookup by list index.
 */
package sch.smkwaskita.updates

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
