/*
 * Returns the list from pemberitahuan with no arguments or further processing.
 */
package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsPemberitahuan

internal suspend fun EmsApiService.pemberitahuanBlock(): List<EmsPemberitahuan> =
    pemberitahuan()
