/*
 * Turns a lazy-list index into an item key by applying the key function to the analysis at that
 * index.
 */
package online.solnevel.specialist.ui

import online.solnevel.specialist.net.AnalysisItem

private class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<AnalysisItem>,
) {
    fun invoke(i: Int): Any? = key(items[i])
}
