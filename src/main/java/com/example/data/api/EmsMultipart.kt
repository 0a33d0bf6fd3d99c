/*
 * Builds text and photo parts for multipart form uploads.
 */
package com.example.data.api

import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Builder multipart sederhana untuk form-data non-JSON. */
object EmsMultipart {
    private val plain = "text/plain".toMediaTypeOrNull()

    /**
     * Null or blank input yields null, so no empty text part is built.
     */
    fun text(v: String?): RequestBody? =
        v?.takeIf { it.isNotBlank() }?.toRequestBody(plain)

    /**
     * Field name is always photo and the body is labelled JPEG, whatever the file holds.
     */
    fun photoPart(file: File): MultipartBody.Part =
        MultipartBody.Part.createFormData(
            "photo", file.name,
            file.asRequestBody("image/jpeg".toMediaTypeOrNull())
        )
}
