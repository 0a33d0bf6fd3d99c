package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsStatistikPengukuran

// Measurement statistics for the last 7 days.
fun muatVarianStatistik(): suspend (EmsApiService) -> EmsStatistikPengukuran = { api ->
    api.statistikPengukuran(7)
}
