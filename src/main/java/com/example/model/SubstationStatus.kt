package com.example.model

/**
 * Substation status with its display label.
 */
enum class SubstationStatus(val label: String) {
    OVERLOAD("OVERLOAD"),
    /**
     * Only the display label differs from the enum name, so persist name, not label.
     */
    WARNING("WASPADAL BEBAN"),
    NORMAL("NORMAL")
}
