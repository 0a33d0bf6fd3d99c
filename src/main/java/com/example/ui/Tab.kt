package com.example.ui

/**
 * Tab menu bawah.
 *
 * @property label Nama tab yang tampil.
 * @property ruteAkar Rute layar akar untuk tab ini.
 */
enum class Tab(val label: String, val ruteAkar: String) {
    /**
     * Declaration order is the tab order in the bottom menu, because tabUntuk lists them in the
     * same sequence.
     */
    BERANDA("Beranda", "dashboard"),
    GARDU("Gardu", "gardu"),
    UKUR("Ukur", "ukur"),
    // Antrean validasi dan ikhtisar kerja tim.
    TIM("Tim", "tim"),
    AKUN("Akun", "akun"),
}
