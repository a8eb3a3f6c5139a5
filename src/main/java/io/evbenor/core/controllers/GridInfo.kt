/*
 * Describes the paging of a grid and flattens it into a map whose keys match the property names.
 */
package io.evbenor.core.controllers

internal data class GridInfo(
    val pageCount: Int,
    val currentPageNumber: Int,
    val isNextPagePossible: Boolean,
    val isPreviousPagePossible: Boolean,
) {
    fun toMap(): Map<String, Any> {
        return HashMap<String, Any>().apply {
            put("pageCount", pageCount)
            put("currentPageNumber", currentPageNumber)
            put("isNextPagePossible", isNextPagePossible)
            put("isPreviousPagePossible", isPreviousPagePossible)
        }
    }
}
