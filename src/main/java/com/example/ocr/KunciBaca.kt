package com.example.ocr

/**
 * Kata kunci rentang target yang dikirim server.
 */
object KunciBaca {
    /** Tegangan fase-netral. */
    const val TEGANGAN = "tegangan_v"

    /** Arus. */
    const val ARUS = "arus_a"

    /** Arus netral. */
    const val ARUS_NETRAL = "arus_netral_a"

    /** Tegangan puncak. */
    const val TEGANGAN_PUNCAK = "tegangan_puncak_v"

    /**
     * Tegangan antar-fase (`rentang.tegangan_ll_v`).
     */
    const val TEGANGAN_LL = "tegangan_ll_v"

    /** Arus puncak (`rentang.arus_puncak_a`). */
    const val ARUS_PUNCAK = "arus_puncak_a"

    /** Rating fuse NH (`rentang.nh_fuse_a`). */
    const val NH_FUSE = "nh_fuse_a"

    /** Faktor daya (`rentang.pf`). */
    const val PF = "pf"

    /**
     * THD tegangan dalam persen (`rentang.thd_tegangan_pct`).
     */
    const val THD_TEGANGAN = "thd_tegangan_pct"

    /**
     * THD arus dalam persen (`rentang.thd_arus_pct`).
     */
    const val THD_ARUS = "thd_arus_pct"
}
