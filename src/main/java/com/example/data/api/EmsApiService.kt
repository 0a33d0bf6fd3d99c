/*
 * Declares the backend's HTTP endpoints as a Retrofit interface; Retrofit generates the
 * implementation, and every call is a suspend function. Session calls come first: login, logout
 * with the refresh request, then the current user. Number reading is two steps: readNumber sends a
 * photo and gets an EmsHasilBaca, then readNumberOutcome reports the final result by id. Photo
 * uploads and measurement submissions both carry an idempotency key and a device id, but they send
 * them in different places.
 */
package com.example.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths have no leading slash, so they resolve under the path of the base URL given to Retrofit.
 */
interface EmsApiService {
    // --- Autentikasi ---
    @POST("api/auth/login")
    suspend fun login(@Body req: LoginRequest): LoginResponse

    /// Tutup sesi di server.
    @POST("api/auth/logout")
    suspend fun logout(@Body req: RefreshRequest)

    /**
     * Fetches the profile of the signed-in user.
     */
    @GET("api/me")
    suspend fun me(): EmsMe
    // --- Rekomendasi ---
    @GET("api/transformers/{id}/recommendation")
    suspend fun recommendation(@Path("id") id: String): EmsRecommendation

    /**
     * Returns the unit list as a plain array, with no paging wrapper.
     */
    @GET("api/units")
    suspend fun units(): List<EmsUnit>

    /**
     * Retrofit leaves out any nullable part that is null, so the server gets only the fields that
     * were set, including the optional typed value and slot.
     */
    @Multipart
    @POST("api/read-number")
    suspend fun readNumber(
        @Part photo: MultipartBody.Part,
        @Part("field_key") fieldKey: RequestBody,
        @Part("label") label: RequestBody,
        @Part("satuan") unit: RequestBody?,
        @Part("min") min: RequestBody?,
        @Part("maks") max: RequestBody?,
        @Part("transformer_id") transformerId: RequestBody?,
        @Part("device") deviceId: RequestBody?,
        // Teks yang diketik petugas, bila ada.
        @Part("typed_value") typedValue: RequestBody? = null,
        // Slot field terstruktur, bila ada.
        @Part("field_slot") slot: RequestBody? = null
    ): EmsHasilBaca

    /// Kemampuan pembaca-angka yang aktif.
    @GET("api/read-number/capability")
    suspend fun readNumberCapability(): EmsKemampuanBaca

    /// Lapor hasil akhir pembacaan angka.
    @PATCH("api/read-number/{id}")
    suspend fun readNumberOutcome(
        @Path("id") id: String,
        @Body hasil: EmsHasilAkhirBaca
    )

    // --- Notifikasi / dasbor / daftar gardu ---
    @GET("api/me/notifications")
    suspend fun pemberitahuan(): List<EmsPemberitahuan>

    /**
     * Marks one notification as read by its id and returns nothing.
     */
    @POST("api/me/notifications/{id}/read")
    suspend fun tandaiDibaca(@Path("id") id: String)

    /**
     * Marks every notification as read in one call, with no body.
     */
    @POST("api/me/notifications/read-all")
    suspend fun tandaiSemuaDibaca()

    /**
     * Loads the executive dashboard summary.
     */
    @GET("api/dashboard/executive")
    suspend fun dasborEksekutif(): EmsEksekutif

    /**
     * A null q leaves out the search parameter, and the other defaults ask for page 1, 100 items,
     * sorted by code.
     */
    @GET("api/transformers")
    suspend fun transformers(
        @Query("q") q: String? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 100,
        @Query("sort") sort: String = "code"
    ): EmsPage<EmsTransformer>

    /**
     * Fetches a single transformer by id.
     */
    @GET("api/transformers/{id}")
    suspend fun transformer(@Path("id") id: String): EmsTransformer

    /**
     * The idempotency key goes in the multipart body here, while submitMeasurement sends it as a
     * header; the device id is a required header in both.
     */
    @Multipart
    @POST("api/transformers/{id}/photos")
    suspend fun uploadPhoto(
        @Path("id") id: String,
        @Part photo: MultipartBody.Part,
        @Part("stage") stage: RequestBody,
        @Part("subject") subject: RequestBody,
        @Part("idempotency_key") idempotencyKey: RequestBody,
        // Pengukuran yang dipasangkan dengan foto ini.
        @Part("measurement_id") measurementId: RequestBody?,
        // Koordinat lokasi foto.
        @Part("lat") lat: RequestBody?,
        @Part("lng") lng: RequestBody?,
        // Waktu foto diambil.
        @Part("taken_at") takenAt: RequestBody?,
        // Slot dan kunci field foto.
        @Part("field_slot") fieldSlot: RequestBody?,
        @Part("field_key") fieldKey: RequestBody?,
        // Nomor perangkat dikirim lewat header.
        @Header("X-Device-Id") deviceId: String
    ): EmsPhotoResult

    /**
     * Lists the photos stored for one transformer.
     */
    @GET("api/transformers/{id}/photos")
    suspend fun fotoGardu(@Path("id") id: String): List<EmsFotoGardu>

    /**
     * The Idempotency-Key header lets the server recognise a repeated submission that uses the
     * same key.
     */
    @POST("api/transformers/{id}/measurements")
    suspend fun submitMeasurement(
        @Path("id") transformerId: String,
        @Body body: EmsMeasurementRequest,
        // Kunci idempotensi dan nomor perangkat dikirim lewat header.
        @Header("Idempotency-Key") idempotencyKey: String,
        @Header("X-Device-Id") deviceId: String
    ): EmsMeasurementResult

    /**
     * Fetches statistics over a window of 30 days unless days is given.
     */
    @GET("api/measurements/stats")
    suspend fun statistikPengukuran(@Query("days") days: Int = 30): EmsStatistikPengukuran

    /// Daftar pengukuran, disaring menurut status dan tanggal.
    @GET("api/measurements")
    suspend fun pengukuranWilayah(
        @Query("status") status: String? = null,
        @Query("date_from") dateFrom: String? = null,
        @Query("sort") sort: String = "tanggal",
        @Query("dir") dir: String = "desc",
        @Query("limit") limit: Int = 200
    ): EmsPage<EmsPengukuranSaya>

    /**
     * Uses the same base path as the two measurement list queries, but puts the id in the path
     * instead of using query filters.
     */
    @GET("api/measurements/{id}")
    suspend fun pengukuranDetail(@Path("id") id: String): EmsPengukuranDetail

    /// Daftar pengukuran milik seorang petugas.
    @GET("api/measurements")
    suspend fun pengukuranPetugas(
        @Query("officer_id") officerId: String,
        @Query("date_from") dateFrom: String? = null,
        @Query("sort") sort: String = "tanggal",
        @Query("dir") dir: String = "desc",
        @Query("limit") limit: Int = 100
    ): EmsPage<EmsPengukuranSaya>

    /**
     * Loads the transformer dashboard.
     */
    @GET("api/dashboard/transformers")
    suspend fun dashboard(): EmsDashboard

    /**
     * Sends a validation decision and returns nothing; Retrofit throws on a non-success response.
     */
    @POST("api/measurements/{id}/validate")
    suspend fun validasiPengukuran(
        @Path("id") id: String,
        @Body body: EmsKeputusanValidasi
    )

    /// Validasi banyak pengukuran sekaligus.
    @POST("api/measurements/validate-bulk")
    suspend fun validasiMassal(@Body body: EmsValidasiMassal): EmsHasilMassal

    /// Pengukuran terakhir sebuah gardu.
    @GET("api/transformers/{id}/measurements")
    suspend fun measurements(
        @Path("id") id: String,
        @Query("limit") limit: Int = 20
    ): List<EmsMeasurement>

    /**
     * Loads the operational dashboard.
     */
    @GET("api/dashboard/operational")
    suspend fun dasborOperasional(): EmsOperasional
}
