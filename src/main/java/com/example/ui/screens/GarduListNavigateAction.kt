/*
 * A no-argument callback that passes its substation's code to the navigation handler for the
 * analysis screen.
 */
package com.example.ui.screens

import com.example.model.Substation

internal class GarduListNavigateAction(
    private val onNavigateToAnalisis: (String) -> Unit,
    private val substation: Substation,
) : () -> Unit {
    override fun invoke() {
        onNavigateToAnalisis(substation.code)
    }
}
