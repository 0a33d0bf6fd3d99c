/*
 * Asks statistikPengukuran for a fixed 30-day window and returns its result directly.
 */
package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsStatistikPengukuran

internal suspend fun EmsApiService.statistikPengukuranBlock(): EmsStatistikPengukuran =
    statistikPengukuran(days = 30)
