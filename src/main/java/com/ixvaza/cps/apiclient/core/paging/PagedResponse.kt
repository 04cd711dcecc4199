/*
 * Holds one page of results with its metadata and works out whether more pages remain. Metadata
 * keeps the API's raw page index and a caller-facing index produced by the supplied normalizer.
 */
package com.ixvaza.cps.apiclient.core.paging

data class PagedResponse<T : Any>(
    val metadata: Metadata,
    val pageData: List<T>,
) {

    /**
     * Items up to the end of this page are compared with the total; with currentPage 2, 20 per
     * page, 5 items and total 45, 45 < 45 gives false.
     */
    val hasNext get() = metadata.currentPage * metadata.itemsPerPage + pageData.size < metadata.total

    /**
     * Uses the raw API index, not the normalized one, so it can be sent straight back to the API.
     */
    val nextApiPageIndex get() = metadata.realCurrentPage + 1

    class Metadata(
        val total: Int,
        val itemsPerPage: Int,
        internal val realCurrentPage: Int,
        pageIndexNormalizer: (pageIndex: Int) -> Int,
    ) {

        // Page index as seen by callers, derived from the API's page index
        val currentPage: Int = pageIndexNormalizer(realCurrentPage)

        /**
         * Compares the derived currentPage instead of the normalizer lambda, so metadata built
         * with different but equivalent normalizers are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is Metadata) return false
            if (this.total != other.total) return false
            if (this.itemsPerPage != other.itemsPerPage) return false
            if (this.realCurrentPage != other.realCurrentPage) return false
            if (this.currentPage != other.currentPage) return false
            return true
        }

        override fun hashCode(): Int {
            var result = total
            result = 31 * result + itemsPerPage
            result = 31 * result + realCurrentPage
            result = 31 * result + currentPage
            return result
        }
    }
}
