/*
 * Wraps milikPetugasSekarang as a function value that can be used as a queue filter.
 */
package com.example.data

internal fun GarduRepository.milikPetugasSekarangFilter(): (PendingOp) -> Boolean =
    { op -> milikPetugasSekarang(op) }
