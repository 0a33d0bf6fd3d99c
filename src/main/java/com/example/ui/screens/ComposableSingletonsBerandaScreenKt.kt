package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Shared list items used by the home screen.
object ComposableSingletonsBerandaScreenKt {
    /**
     * Home screen item; body takes no parameters, so one instance can be reused across
     * recompositions.
     */
    internal val `lambda$_2044601648`: @Composable LazyItemScope.() -> Unit = {
        CapaianTarget()
    }

    /**
     * Home screen item.
     */
    internal val `lambda$_63439569`: @Composable LazyItemScope.() -> Unit = {
        DampakSusut()
    }

    /**
     * Home screen item.
     */
    internal val `lambda$_1961176824`: @Composable LazyItemScope.() -> Unit = {
        KartuEksekutif()
    }

    /**
     * Home screen item.
     */
    internal val `lambda$1808547660`: @Composable LazyItemScope.() -> Unit = {
        KartuOperasional()
    }

    /**
     * Home screen item.
     */
    internal val `lambda$1917722510`: @Composable LazyItemScope.() -> Unit = {
        TrenBulanan()
    }
}
