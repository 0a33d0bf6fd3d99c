/*
 * Holds five lazy-list item bodies, each calling one section composable with no arguments. Because
 * they are object fields, each lambda is created once and the same instance is reused on every
 * use.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Shared list items used by the home screen.
object ComposableSingletonsBerandaScreenKt {
    /**
     * The LazyItemScope receiver gives these lambdas the type a lazy list item's content expects,
     * though none of the bodies uses it.
     */
    internal val itemCapaianTarget: @Composable LazyItemScope.() -> Unit = {
        CapaianTarget()
    }

    internal val itemDampakSusut: @Composable LazyItemScope.() -> Unit = {
        DampakSusut()
    }

    internal val itemKartuEksekutif: @Composable LazyItemScope.() -> Unit = {
        KartuEksekutif()
    }

    internal val itemKartuOperasional: @Composable LazyItemScope.() -> Unit = {
        KartuOperasional()
    }

    internal val itemTrenBulanan: @Composable LazyItemScope.() -> Unit = {
        TrenBulanan()
    }
}
