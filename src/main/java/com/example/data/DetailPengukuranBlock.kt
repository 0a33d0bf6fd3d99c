/*
 * Passes the given id straight to pengukuranDetail and returns its detail result.
 */
package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsPengukuranDetail

internal suspend fun EmsApiService.detailPengukuranBlock(id: String): EmsPengukuranDetail =
    pengukuranDetail(id)
