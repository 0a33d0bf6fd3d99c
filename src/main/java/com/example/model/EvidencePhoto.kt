package com.example.model

data class EvidencePhoto(
    val id: String,
    val path: String,
    // Subject machine name; used for the label when no fieldSlot is set.
    val subject: String,
    val takenAt: String,
    val lat: Double? = null,
    val lng: Double? = null,
    // Checklist kolom slot, or null for subject-only rows.
    val fieldSlot: String? = null,
    val fieldKey: String? = null
) {
    /**
     * A set fieldSlot always wins over subject for the label, even when the subject has its own
     * label.
     */
    val label: String
        get() = fieldSlot?.let { SlotKolom.label(it) }
            ?: PhotoSubject.labelOf(subject)
}
