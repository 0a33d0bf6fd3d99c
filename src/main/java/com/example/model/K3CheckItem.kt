package com.example.model

/**
 * isChecked is mutable, so a shared item instance shows the same state everywhere it is held.
 */
data class K3CheckItem(
    val id: String,             // Key ID for the checklist item
    val title: String,
    val description: String,
    var isChecked: Boolean      // User's selection state
)
