/*
 * Adapts a per-item content-type selector to index-based lookups over items.
 */
package sch.smkwaskita.updates

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
