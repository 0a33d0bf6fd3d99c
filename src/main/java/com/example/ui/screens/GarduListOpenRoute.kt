/*
 * A no-argument callback that calls bukaRute with its stored context and substation.
 */
package com.example.ui.screens

import android.content.Context

import com.example.model.Substation

internal class GarduListOpenRoute(private val substation: Substation, private val context: Context) : () -> Unit {
    override fun invoke() {
        bukaRute(context, substation)
    }
}
