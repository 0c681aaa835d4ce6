/*
 * Turns a lazy-list index into a content type by applying the given function to the analysis at
 * that index.
 */
package online.solnevel.specialist.ui

import online.solnevel.specialist.net.AnalysisItem

private class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<AnalysisItem>,
) {
    fun invoke(i: Int): Any? = contentType(items[i])
}
