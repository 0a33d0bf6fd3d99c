/*
 * Wraps GarduRepository.flushPendingQueue() as a suspend block that runs with a CoroutineScope
 * receiver.
 */
package com.example.data

import kotlinx.coroutines.CoroutineScope

fun submitMeasurementFlush(): suspend CoroutineScope.() -> Unit = {
    GarduRepository.flushPendingQueue()
}
