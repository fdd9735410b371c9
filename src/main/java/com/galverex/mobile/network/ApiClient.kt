package com.galverex.mobile.network

import com.galverex.mobile.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one HTTP client of the app: base URL, bearer token, the offline copies of [OfflineCache], and
 * on a 401 one token refresh through the refresher before [AuthSession] is told.
 */
object ApiClient {
    @Volatile private var baseUrl: String = normalizeBaseUrl(BuildConfig.API_BASE_URL)
    @Volatile private var token: String? = null
    @Volatile private var refresher: (suspend () -> String?)? = null
    private val refreshLock = Any()

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val t = token
                val request = chain.request()
                chain.proceed(
                    if (t == null) request
                    else request.newBuilder().header("Authorization", "Bearer $t").build(),
                )
            }
            .addInterceptor(OfflineCache.interceptor { token })
            .authenticator(refreshingAuthenticator)
            .build()
    }

    /** A 401 on a call that carried a token: refresh once and retry, else end the session. */
    private val refreshingAuthenticator = Authenticator { _, response ->
        val sent = response.request.header("Authorization") ?: return@Authenticator null
        if (response.request.url.encodedPath.contains("/auth/")) return@Authenticator null
        // A retried call that fails again is not retried a second time.
        if (response.priorResponse != null) {
            AuthSession.unauthorized()
            return@Authenticator null
        }
        val fresh = synchronized(refreshLock) {
            val current = token
            // Another call already refreshed while this one waited.
            if (current != null && "Bearer $current" != sent) current
            else runCatching { runBlocking { refresher?.invoke() } }.getOrNull()
        }
        if (fresh.isNullOrBlank()) {
            AuthSession.unauthorized()
            null
        } else {
            token = fresh
            response.request.newBuilder().header("Authorization", "Bearer $fresh").build()
        }
    }

    /** Trims the URL and makes sure it ends with one '/', as Retrofit wants a base URL. */
    fun normalizeBaseUrl(raw: String): String = raw.trim().trimEnd('/') + "/"

    fun setBaseUrl(url: String) {
        baseUrl = normalizeBaseUrl(url)
    }

    fun currentBaseUrl(): String = baseUrl

    fun setToken(value: String?) {
        token = value?.takeIf { it.isNotBlank() }
    }

    fun setTokenRefresher(refresh: suspend () -> String?) {
        refresher = refresh
    }

    private fun retrofit(): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    fun create(): GalveRexApi = retrofit().create(GalveRexApi::class.java)

    fun createPartnerApi(): PartnerApi = retrofit().create(PartnerApi::class.java)

    /** GET {base}health within [timeoutSec]: null when the server answers healthy, else why not. */
    suspend fun probeHealth(base: String, timeoutSec: Long): String? =
        withContext(Dispatchers.IO) {
            val probe = client.newBuilder()
                .connectTimeout(timeoutSec, TimeUnit.SECONDS)
                .readTimeout(timeoutSec, TimeUnit.SECONDS)
                .callTimeout(timeoutSec, TimeUnit.SECONDS)
                .build()
            runCatching {
                probe.newCall(Request.Builder().url(normalizeBaseUrl(base) + "health").build()).execute().use {
                    if (it.isSuccessful) null else "HTTP ${it.code}"
                }
            }.getOrElse { it.message ?: it.toString() }
        }
}
