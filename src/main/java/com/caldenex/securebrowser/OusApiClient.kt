/*
 * Sends JSON requests to a backend over OkHttp and maps the replies onto the nested data classes.
 * Each POST method builds a map and hands it to post, which throws IOException on any non-2xx or
 * bodiless reply. The result then goes to parseResponse or parseApiResponse, which turn only parse
 * failures into null. The GET fetchers and checkForUpdates catch every exception themselves and
 * fall back to empty or default values. All calls share one OkHttpClient and one Gson per
 * instance, and the sessionId from startSession is the value the heartbeat, end and violation
 * calls take.
 */
package com.caldenex.securebrowser

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OUS Secure Browser - API Client
 * Backend communication for platform auth, sessions, violations
 */
class OusApiClient(private val baseUrl: String) {

    /**
     * One client serves every call, so OkHttp can reuse its connection pool; connect, read and
     * write each time out after 15 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    /**
     * Attached to every POST body, including the one built inline in checkForUpdates.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Parsed through ApiResponse::class.java with the type argument erased, so Gson fills data
     * with its generic maps and lists rather than a typed object.
     */
    data class ApiResponse<T>(
        val success: Boolean,
        val message: String?,
        val data: T?,
        val error: String?
    )

    data class PlatformAuthResponse(
        val platform: PlatformInfo
    )

    /**
     * Every parameter has a default, so Kotlin emits a no-arg constructor that Gson uses, and
     * absent keys keep these defaults; adding one parameter without a default drops that
     * constructor and missing keys become 0, false or null instead.
     */
    data class PlatformInfo(
        val id: Int = 0,
        val name: String = "",
        @SerializedName("base_url")
        val baseUrl: String = "",
        @SerializedName("institution_name")
        val institutionName: String? = null,
        @SerializedName("exit_code_required")
        val exitCodeRequired: Boolean = true,
        @SerializedName("session_timeout")
        val sessionTimeout: Int = 3600,
        val security: SecuritySettings? = null,
        @SerializedName("whitelisted_urls")
        val whitelistedUrls: List<String> = emptyList(),
        @SerializedName("blocked_urls")
        val blockedUrls: List<String> = emptyList(),
        @SerializedName("min_browser_version")
        val minBrowserVersion: String? = null,
        @SerializedName("force_update")
        val forceUpdate: Boolean = false
    )

    data class SecuritySettings(
        @SerializedName("lock_on_focus_loss")
        val lockOnFocusLoss: Boolean = true,
        @SerializedName("disable_print")
        val disablePrint: Boolean = true,
        @SerializedName("disable_screenshot")
        val disableScreenshot: Boolean = true,
        @SerializedName("disable_clipboard")
        val disableClipboard: Boolean = true,
        @SerializedName("disable_right_click")
        val disableRightClick: Boolean = true,
        @SerializedName("disable_dev_tools")
        val disableDevTools: Boolean = true,
        @SerializedName("enable_virtual_keyboard")
        val enableVirtualKeyboard: Boolean = false,
        @SerializedName("enable_webcam_monitoring")
        val enableWebcamMonitoring: Boolean = false
    )

    /**
     * sessionId has no default, so Gson builds this without a constructor; a missing session_id
     * becomes 0 and a missing resumed becomes false.
     */
    data class SessionResponse(
        @SerializedName("session_id")
        val sessionId: Long,
        val resumed: Boolean = false
    )

    data class ViolationResponse(
        @SerializedName("violation_id")
        val violationId: Long
    )

    data class ExitCodeResponse(
        val success: Boolean,
        val message: String?
    )

    // ══════════════════════════════════════════════════════════
    // PUBLIC API METHODS
    // ══════════════════════════════════════════════════════════

    suspend fun authPlatform(domain: String): PlatformInfo? = withContext(Dispatchers.IO) {
        val body = mapOf("domain" to domain)
        // post sits outside any try here, so a network error or an HTTP error status propagates
        // out of authPlatform as IOException; only a failed or unsuccessful envelope yields null.
        val response = post("$baseUrl/platforms/auth", body)
        parseResponse<PlatformAuthResponse>(response)?.platform
    }

    suspend fun startSession(
        platformId: Int,
        userId: String,
        deviceId: String,
        deviceInfo: Map<String, String>,
        osType: String,
        browserVersion: String
    ): SessionResponse? = withContext(Dispatchers.IO) {
        // deviceInfo is serialized as a nested JSON object under device_info.
        val body = mapOf(
            "platform_id" to platformId,
            "user_id" to userId,
            "device_id" to deviceId,
            "device_info" to deviceInfo,
            "os_type" to osType,
            "browser_version" to browserVersion
        )
        val response = post("$baseUrl/sessions/start", body)
        parseResponse<SessionResponse>(response)
    }

    suspend fun sendHeartbeat(sessionId: Long): Boolean = withContext(Dispatchers.IO) {
        val body = mapOf("session_id" to sessionId)
        val response = post("$baseUrl/sessions/heartbeat", body)
        // An unparseable body or success false gives false, but transport failures from post still
        // throw.
        parseApiResponse(response)?.success ?: false
    }

    suspend fun endSession(sessionId: Long, exitMethod: String = "normal"): Boolean = withContext(Dispatchers.IO) {
        val body = mapOf("session_id" to sessionId, "exit_method" to exitMethod)
        val response = post("$baseUrl/sessions/end", body)
        parseApiResponse(response)?.success ?: false
    }

    suspend fun logViolation(
        sessionId: Long,
        violationType: String,
        description: String,
        severity: String = "medium"
    ): Long = withContext(Dispatchers.IO) {
        val body = mapOf(
            "session_id" to sessionId,
            "violation_type" to violationType,
            "description" to description,
            "severity" to severity
        )
        val response = post("$baseUrl/violations/log", body)
        // 0L is returned when the envelope fails, data is missing or the data has no usable
        // violation_id.
        parseResponse<ViolationResponse>(response)?.violationId ?: 0L
    }

    suspend fun verifyExitCode(platformId: Int, exitCode: String): Boolean = withContext(Dispatchers.IO) {
        val body = mapOf("platform_id" to platformId, "exit_code" to exitCode)
        val response = post("$baseUrl/platforms/verify-exit-code", body)
        // The verdict is only the envelope's success flag; no data is read.
        parseApiResponse(response)?.success ?: false
    }

    // ══════════════════════════════════════════════════════════
    // INTERNAL HELPERS
    // ══════════════════════════════════════════════════════════

    private fun post(url: String, body: Map<String, Any>): String {
        // Gson writes the Int and Long values as JSON numbers and nested maps as objects.
        val json = gson.toJson(body)
        val requestBody = json.toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        // use closes the response even when an exception is thrown; a 404 reply, for example,
        // raises IOException with the message "HTTP 404: " followed by the status message.
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("HTTP ${response.code}: ${response.message}")
            }
            // A null body throws instead of returning, so callers always receive a string.
            response.body?.string() ?: throw IOException("Empty response")
        }
    }

    private inline fun <reified T> parseResponse(json: String): T? {
        return try {
            // Two passes: the envelope is read with data as a generic tree, that tree is written
            // back to JSON and read again as T, which reified lets T::class.java name at each call
            // site.
            val response = gson.fromJson(json, ApiResponse::class.java)
            // success false or a null data both give null, as does any exception from either pass,
            // such as data whose shape does not match T.
            if (response.success && response.data != null) {
                gson.fromJson(gson.toJson(response.data), T::class.java)
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /** In this class its callers read only success. */
    private fun parseApiResponse(json: String): ApiResponse<*>? {
        return try {
            // Malformed JSON is caught and returned as null, which each caller turns into false.
            gson.fromJson(json, ApiResponse::class.java)
        } catch (e: Exception) {
            null
        }
    }

    // ══════════════════════════════════════════════════════════
    // PUBLIC DATA FETCHERS
    // ══════════════════════════════════════════════════════════

    data class PlatformListResponse(
        val platforms: List<PlatformItem> = emptyList()
    )

    /**
     * Because every parameter has a default, an entry without exit_code keeps "0000" and missing
     * strings keep their empty or null defaults.
     */
    data class PlatformItem(
        val id: Int = 0,
        val name: String = "",
        val url: String = "",
        @SerializedName("exit_code")
        val exitCode: String = "0000",
        val institution: String? = null,
        val domain: String? = null,
        val logo: String? = null
    )

    suspend fun getPlatforms(): List<PlatformItem> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$baseUrl/platforms/list")
                .get()
                .build()
            // Unlike post, the status code is not checked, so an error reply body is parsed like
            // any other; a missing body becomes "{}".
            val json = client.newCall(request).execute().use { it.body?.string() ?: "{}" }
            // "{}" parses to an envelope with success false, giving an empty list; network and
            // parse errors are also caught below and give an empty list.
            val response = gson.fromJson(json, ApiResponse::class.java)
            if (response.success && response.data != null) {
                val dataJson = gson.toJson(response.data)
                gson.fromJson(dataJson, PlatformListResponse::class.java)?.platforms ?: emptyList()
            } else emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    data class ExamSchedule(
        @SerializedName("has_schedule")
        val hasSchedule: Boolean = false,
        @SerializedName("session_name")
        val sessionName: String? = null,
        @SerializedName("exam_date")
        val examDate: String? = null,
        @SerializedName("start_time")
        val startTime: String? = null,
        @SerializedName("end_time")
        val endTime: String? = null,
        val started: Boolean = false,
        @SerializedName("remaining_seconds")
        val remainingSeconds: Int = 0,
        @SerializedName("total_seconds")
        val totalSeconds: Int = 0,
        val status: String? = null
    )

    suspend fun getExamSchedule(platformId: Int): ExamSchedule? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$baseUrl/exam/schedule?platform_id=$platformId")
                .get()
                .build()
            val json = client.newCall(request).execute().use { it.body?.string() ?: "{}" }
            val response = gson.fromJson(json, ApiResponse::class.java)
            // Any failure here, including a missing data, yields null rather than an ExamSchedule
            // with hasSchedule false.
            if (response.success && response.data != null) {
                val dataJson = gson.toJson(response.data)
                gson.fromJson(dataJson, ExamSchedule::class.java)
            } else null
        } catch (e: Exception) { null }
    }

    data class BrowserContent(
        val notice: String? = null,
        val lang: String = "en",
        @SerializedName("features_title")
        val featuresTitle: String? = null,
        @SerializedName("app_logo")
        val appLogo: String? = null
    )

    suspend fun getBrowserContent(lang: String = "en"): BrowserContent = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$baseUrl/browser-content?lang=$lang")
                .get()
                .build()
            val json = client.newCall(request).execute().use { it.body?.string() ?: "{}" }
            val response = gson.fromJson(json, ApiResponse::class.java)
            // The result is never null: failure of any kind returns a default BrowserContent whose
            // lang is "en", whatever lang was asked for.
            if (response.success && response.data != null) {
                val dataJson = gson.toJson(response.data)
                gson.fromJson(dataJson, BrowserContent::class.java)
            } else BrowserContent()
        } catch (e: Exception) {
            BrowserContent()
        }
    }

    // ══════════════════════════════════════════════════════════
    // UPDATE CHECK
    // ══════════════════════════════════════════════════════════

    suspend fun checkForUpdates(currentVersionCode: Int): Boolean = withContext(Dispatchers.IO) {
        // The version name comes from the build configuration, while the version code is supplied
        // by the caller.
        val body = mapOf(
            "version_code" to currentVersionCode,
            "version_name" to BuildConfig.VERSION_NAME,
            "platform" to "android"
        )
        try {
            val request = Request.Builder()
                .url("$baseUrl/app/check-update")
                .post(gson.toJson(body).toRequestBody(jsonMediaType))
                .build()
            val json = client.newCall(request).execute().use { it.body?.string() ?: "{}" }
            // This reply is read as a raw object with no envelope; only a top-level
            // update_available is used, and a missing key gives false.
            val response = gson.fromJson(json, JsonObject::class.java)
            // A value that is not a boolean makes asBoolean throw, which the catch below also
            // turns into false.
            response?.get("update_available")?.asBoolean ?: false
        } catch (e: Exception) {
            false
        }
    }
}
