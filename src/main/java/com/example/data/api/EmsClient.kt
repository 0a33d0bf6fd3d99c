package com.example.data.api

import android.util.Log
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Klien jaringan EMS. `BASE_URL` berakhiran `/` (diwajibkan Retrofit).
 *
 * Token disuntikkan otomatis lewat [authInterceptor]. [refreshAuthenticator] memperpanjang
 * access token saat menerima 401, LALU mengulang request. Perpanjangan memakai klien khusus
 * (tanpa interceptor/authenticator) sehingga tidak terjadi perpanjangan rekursif. Refresh ditolak
 * (401/403) -> sesi dibersihkan (logout); error lain (jaringan/5xx) -> null TANPA logout.
 */
object EmsClient {

    /**
     * Retrofit rejects a base URL without a trailing slash, and relative paths such as
     * "api/auth/refresh" resolve against it. The system property `ems.base.url`, read once,
     * points the client at another server (tests, the stand-in in stubs/).
     */
    val BASE_URL: String = System.getProperty("ems.base.url") ?: "https://ems-backend.example/"

    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /** Adapter untuk membaca isi badan error JSON `{ "error": "..." }`. */
    private val errorAdapter = moshi.adapter(EmsError::class.java)

    /**
     * Runs on every call from client and clientBacaAngka; with no stored token the request goes
     * out unchanged.
     */
    private val authInterceptor = Interceptor { chain ->
        val request = chain.request()
        // Jangan menimpa header Authorization yang memang sudah di-set per-request. Interceptor ini
        // murni menyuntikkan token tersimpan untuk panggilan normal.
        val token = EmsSession.accessToken
        // A header already set on the request wins, so a retry built by the authenticator keeps
        // its fresher token.
        val withAuth = if (!token.isNullOrBlank() && request.header("Authorization") == null) {
            request.newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        } else {
            request
        }
        chain.proceed(withAuth)
    }

    /**
     * OkHttp calls this only on a 401; returning null hands the 401 back to the caller.
     */
    private val refreshAuthenticator = Authenticator { _, response ->
        // Jangan memicu perpanjangan untuk panggilan auth itu sendiri (login/refresh) agar
        // tidak kena loop.
        if (response.request.url.encodedPath.contains("/auth/")) return@Authenticator null
        // Pagar pengaman: cegah rantai perpanjangan tak terbatas.
        if (responseCount(response) >= 2) return@Authenticator null
        // Without a refresh token there is nothing to exchange, so the 401 passes through
        // untouched.
        val refreshToken = EmsSession.refreshToken ?: return@Authenticator null

        // Sinkronkan agar beberapa permintaan bersamaan tak menembakkan refresh berkali-kali: yang
        // pertama memohon token baru; yang lain memakai hasilnya.
        synchronized(this) {
            // Read inside the lock so a token stored by a concurrent refresh is seen here.
            var access = EmsSession.accessToken
            // Compared against the stored token to tell whether another thread already replaced
            // the rejected one.
            val sentAuth = response.request.header("Authorization")?.removePrefix("Bearer ")
            // Perpanjang hanya jika belum ada token tersimpan atau token tersimpan sama dengan yang
            // baru saja ditolak; bila berbeda, permintaan lain sudah memperbaruinya.
            val shouldRefresh = access.isNullOrBlank() || access == sentAuth

            if (shouldRefresh) {
                try {
                    // Goes through bareService, whose client has no authenticator, so a 401 from
                    // refresh cannot re-enter this block.
                    val call = bareService.refreshBlocking(RefreshRequest(refreshToken))
                    val resp = call.execute()
                    val body = resp.body()
                    if (resp.isSuccessful && body != null) {
                        // Only the access token is replaced; the refresh token read before the
                        // lock stays in the session.
                        EmsSession.updateAccess(body.access_token) // hanya update access, refresh tdk berubah
                        access = body.access_token
                    } else if (resp.code() == 401 || resp.code() == 403) {
                        // Refresh ditolak server: logout total.
                        EmsSession.clear()
                        // Session cleared, so later calls go out without Authorization until a new
                        // login.
                        access = null
                    } else {
                        // Error lain: JANGAN hapus sesi. Pengguna tetap login; panggilan berikutnya
                        // akan mencoba lagi.
                        Log.w("EmsClient", "Perpanjangan token tertunda (HTTP ${resp.code()})")
                        // The session is kept, but this request still fails with its original 401.
                        access = null
                    }
                } catch (e: Exception) {
                    // Gagal jaringan: refresh tidak pernah tercapai, jadi sesi dipertahankan.
                    Log.w("EmsClient", "Perpanjangan token gagal: ${e.message}")
                    access = null
                }
            }
            // Reached also when the stored token differs from the sent one and no refresh ran;
            // that token is reused.
            if (access == null) return@Authenticator null
            // Ulangi dengan Authorization yang lebih segar.
            response.request.newBuilder()
                .header("Authorization", "Bearer $access")
                .build()
        }
    }

    /**
     * Order matters: authInterceptor adds the header before logging, and the authenticator sits
     * outside both.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(authInterceptor)
        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
        .authenticator(refreshAuthenticator)
        .build()

    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()

    val api: EmsApiService = retrofit.create(EmsApiService::class.java)

    /**
     * Klien KHUSUS baca angka: batas waktu baca dan tulis lebih longgar (40 dtk, bukan 20 dtk).
     * Interceptor dan authenticator ikut dari [client] agar token otomatis diperpanjang.
     */
    private val clientBacaAngka = client.newBuilder()
        .readTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(40, TimeUnit.SECONDS)
        .build()

    /**
     * Shares the connection pool, interceptors and authenticator of client; only the read and
     * write limits change.
     */
    val apiBacaAngka: EmsApiService = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(clientBacaAngka)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(EmsApiService::class.java)

    /** Layanan tanpa authenticator/interceptor — dipakai untuk panggilan perpanjangan token saja. */
    private interface BareService {
        @POST("api/auth/refresh")
        fun refreshBlocking(@Body req: RefreshRequest): Call<RefreshResponse>
    }

    /**
     * Plain client with default read and write timeouts; it only needs the connect limit.
     */
    private val bareService: BareService = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build())
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(BareService::class.java)

    /**
     * Ambil pesan error dari badan respons HTTP yang gagal (format `{ "error": "..." }`).
     * Mengembalikan `null` jika kosong atau bukan JSON.
     */
    fun errorMessageFrom(body: String?): String? = try {
        // Blank or missing body skips parsing; a JSON body with no error field also gives null.
        if (body.isNullOrBlank()) null else errorAdapter.fromJson(body)?.error
    } catch (e: Exception) {
        // Malformed JSON lands here instead of reaching the caller.
        null
    }

    /** Berapa kali rantai [Response] saat ini sudah diulang (1 = permintaan pertama). */
    private fun responseCount(response: Response): Int {
        // Example: original 401, then a retry that also got 401, gives 2, so no third attempt.
        var count = 1
        var prior = response.priorResponse
        while (prior != null) {
            count++
            prior = prior.priorResponse
        }
        return count
    }
}
