/*
 * Builds a suspend call that fetches the EmsDashboard through api.dashboard() when it is invoked.
 */
package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsDashboard

fun syncWithVps(): suspend (EmsApiService) -> EmsDashboard = { api ->
    api.dashboard()
}
