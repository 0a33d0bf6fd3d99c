/*
 * Four constants, BIASA to BAHAYA, whose ordinals follow declaration order.
 */
package com.example.ui.screens

internal enum class Nada { BIASA, BAIK, WASPADA, BAHAYA }
