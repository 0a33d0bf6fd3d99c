/*
 * Carries the dashboard summary and two distributions of labelled buckets, and derives per-bucket
 * counts by matching exact label text. Each getter recomputes on every access, takes the first
 * bucket with that label and yields 0 when none matches, so an absent or differently spelled label
 * reads as zero.
 */
package com.example.data.api

data class EmsDashboard(
    val summary: EmsDashboardSummary = EmsDashboardSummary(),
    val loading_distribution: List<EmsBucket> = emptyList(),
    val unbalance_distribution: List<EmsBucket> = emptyList()
) {
    /** Nilai total bucket berlabel [label] dalam distribusi; 0 bila tidak ada. */
    private fun countOf(distribution: List<EmsBucket>, label: String): Int =
        distribution.firstOrNull { it.bucket == label }?.total ?: 0

    val belumDiukur: Int get() = countOf(loading_distribution, "belum diukur")
    val bebanDiBawah30: Int get() = countOf(loading_distribution, "di bawah 30%")
    val beban30sd80: Int get() = countOf(loading_distribution, "30-80%")
    val beban80sd100: Int get() = countOf(loading_distribution, "80-100%")
    val bebanDiAtas100: Int get() = countOf(loading_distribution, "di atas 100%")

    /**
     * Example: buckets normal=5 and kritis=2 give 5, 0 and 2 for the three getters below.
     */
    val unbalanceNormal: Int get() = countOf(unbalance_distribution, "normal")
    val unbalancePerhatian: Int get() = countOf(unbalance_distribution, "perlu perhatian")
    val unbalanceKritis: Int get() = countOf(unbalance_distribution, "kritis")

    /** "Beban Aman" = bucket pembebanan < 30% + 30-80%. */
    val bebanAman: Int get() = bebanDiBawah30 + beban30sd80
}
