/*
 * Stores the substation list as JSON in a single file in the app's files directory, using Moshi
 * with the custom status adapter. Until init runs, the file reference is null, so load returns an
 * empty list and save does nothing. Reads and writes go through BerkasAman. A file that fails to
 * parse is handed to BerkasAman.karantina and treated as empty.
 */
package com.example.data

import android.content.Context
import android.util.Log
import com.example.data.api.SubstationStatusAdapter
import com.example.model.Substation
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File

object TransformerCache {
    private const val FILE_NAME = "gardu_cache.json"
    private var file: File? = null
    
    private val moshi = Moshi.Builder()
        .add(SubstationStatusAdapter())
        .add(KotlinJsonAdapterFactory())
        .build()
    /**
     * A parameterized type is needed because List's element type is erased at runtime.
     */
    private val adapter = moshi.adapter<List<Substation>>(Types.newParameterizedType(List::class.java, Substation::class.java))

    fun init(context: Context) {
        // Only the first call sets the path, so later contexts are ignored.
        if (file == null) {
            file = File(context.filesDir, FILE_NAME)
        }
    }

    fun load(): List<Substation> {
        val file = file ?: return emptyList()
        val json = BerkasAman.baca(file) ?: return emptyList()
        return try {
            adapter.fromJson(json) ?: emptyList()
        } catch (e: Exception) {
            BerkasAman.karantina(
                file,
                "Daftar gardu simpanan tidak terbaca; sambungkan ke EMS sekali untuk mengunduhnya lagi.",
            )
            emptyList()
        }
    }

    fun save(list: List<Substation>) {
        val file = file ?: return
        val json = adapter.toJson(list)
        // A failed write is only logged, and the caller is not told.
        if (!BerkasAman.tulis(file, json)) Log.e("TransformerCache", "Gagal menyimpan daftar gardu ke ${file.name}")
    }
    
    // Kegagalan menghapus diabaikan.
    fun clear() {
        try {
            file?.delete()
        } catch (e: Exception) {
        }
    }
}
