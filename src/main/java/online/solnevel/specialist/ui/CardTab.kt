/*
 * Pairs a tab's code with its display title, compared by value.
 */
package online.solnevel.specialist.ui

data class CardTab(val code: String, val title: String)
