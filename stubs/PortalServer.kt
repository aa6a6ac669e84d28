/*
 * Stand-in for the exam portal's backend, which can't be had here. A small working server on the
 * JDK's com.sun.net.httpserver that answers every path OusApiClient calls, in the envelope that
 * OusApiClient parses (success, message, data, error; /app/check-update answers a plain object).
 * Each answer is computed from the data file it is given (stubs/portal.json) and from the calls
 * before it: sessions and violations are numbered and kept in memory.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.util.concurrent.CopyOnWriteArrayList

class PortalServer(dataFile: File) {

    class Platform(
        val id: Int,
        val name: String,
        val url: String,
        val domain: String,
        val institution: String?,
        val logo: String?,
        @SerializedName("exit_code") val exitCode: String
    )

    class Schedule(
        @SerializedName("platform_id") val platformId: Int,
        @SerializedName("session_name") val sessionName: String,
        @SerializedName("start_time") val startTime: String,
        @SerializedName("end_time") val endTime: String
    )

    class Data(
        val notice: String?,
        @SerializedName("app_logo") val appLogo: String?,
        val platforms: MutableList<Platform>,
        val schedules: List<Schedule>,
        @SerializedName("latest_version_code") val latestVersionCode: Int
    )

    class Violation(val id: Long, val type: String, val description: String, val severity: String)

    class Session(val id: Long, val platformId: Int, val deviceId: String) {
        var heartbeats = 0
        var exitMethod: String? = null
        val violations = CopyOnWriteArrayList<Violation>()
    }

    private val gson = Gson()
    val data: Data = gson.fromJson(dataFile.readText(), Data::class.java)
    val sessions = CopyOnWriteArrayList<Session>()
    private var violationCount = 0L

    /** Listens at the host, port and path of [baseUrl]. */
    fun start(baseUrl: String): HttpServer {
        val uri = URI(baseUrl)
        val server = HttpServer.create(InetSocketAddress(uri.host, uri.port), 0)
        server.createContext(uri.path) { exchange -> respond(exchange, exchange.requestURI.path.removePrefix(uri.path)) }
        server.start()
        return server
    }

    private fun respond(exchange: HttpExchange, path: String) {
        val query = exchange.requestURI.query.orEmpty().split("&")
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        val body = exchange.requestBody.reader().readText()
            .let { if (it.isBlank()) JsonObject() else gson.fromJson(it, JsonObject::class.java) }
        val answer = synchronized(this) {
            when ("${exchange.requestMethod} $path") {
                "GET /platforms/list" -> ok(mapOf("platforms" to data.platforms.map {
                    mapOf("id" to it.id, "name" to it.name, "url" to it.url, "domain" to it.domain,
                        "institution" to it.institution, "logo" to it.logo)
                }))
                "GET /exam/schedule" -> schedule(query["platform_id"]?.toIntOrNull())
                "GET /browser-content" ->
                    ok(mapOf("notice" to data.notice, "lang" to (query["lang"] ?: "en"), "app_logo" to data.appLogo))
                "POST /platforms/auth" -> data.platforms.find { it.domain == body.text("domain") }
                    ?.let { ok(mapOf("platform" to mapOf("id" to it.id, "name" to it.name, "base_url" to it.url,
                        "institution_name" to it.institution, "exit_code_required" to true))) }
                    ?: fail("Unknown platform domain")
                "POST /platforms/verify-exit-code" -> {
                    val platform = platform(body.number("platform_id"))
                    when {
                        platform == null -> fail("Unknown platform")
                        platform.exitCode == body.text("exit_code") -> ok(null, "Exit code verified")
                        else -> fail("Invalid exit code")
                    }
                }
                "POST /sessions/start" -> if (platform(body.number("platform_id")) == null) {
                    fail("Unknown platform")
                } else {
                    val session = Session(sessions.size + 1L, body.number("platform_id"), body.text("device_id"))
                    sessions += session
                    ok(mapOf("session_id" to session.id, "resumed" to false))
                }
                "POST /sessions/heartbeat" -> activeSession(body)?.let { it.heartbeats++; ok(null) }
                    ?: fail("Unknown session")
                "POST /sessions/end" -> activeSession(body)?.let { it.exitMethod = body.text("exit_method"); ok(null) }
                    ?: fail("Unknown session")
                "POST /violations/log" -> activeSession(body)?.let {
                    val violation = Violation(++violationCount, body.text("violation_type"),
                        body.text("description"), body.text("severity"))
                    it.violations += violation
                    ok(mapOf("violation_id" to violation.id))
                } ?: fail("Unknown session")
                "POST /app/check-update" -> mapOf(
                    "update_available" to (body.number("version_code") < data.latestVersionCode),
                    "latest_version_code" to data.latestVersionCode
                )
                else -> null
            }
        }
        val bytes = gson.toJson(answer ?: fail("Not found")).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The exam times are times of day, today: started, remaining and total seconds follow the clock. */
    private fun schedule(platformId: Int?): Map<String, Any?> {
        if (platform(platformId) == null) return fail("Unknown platform")
        val schedule = data.schedules.find { it.platformId == platformId } ?: return ok(mapOf("has_schedule" to false))
        val now = LocalTime.now()
        val start = LocalTime.parse(schedule.startTime)
        val end = LocalTime.parse(schedule.endTime)
        val total = Duration.between(start, end).seconds
        val started = !now.isBefore(start)
        val remaining = if (started) maxOf(0L, Duration.between(now, end).seconds) else total
        return ok(mapOf(
            "has_schedule" to true, "session_name" to schedule.sessionName, "exam_date" to LocalDate.now().toString(),
            "start_time" to schedule.startTime, "end_time" to schedule.endTime, "started" to started,
            "remaining_seconds" to remaining, "total_seconds" to total,
            "status" to if (!started) "upcoming" else if (remaining == 0L) "ended" else "in_progress"
        ))
    }

    private fun platform(id: Int?) = data.platforms.find { it.id == id }

    private fun activeSession(body: JsonObject) =
        sessions.find { it.id == body.number("session_id").toLong() && it.exitMethod == null }

    private fun ok(data: Any?, message: String? = null) = mapOf("success" to true, "message" to message, "data" to data)

    private fun fail(message: String) = mapOf("success" to false, "message" to message, "error" to message)

    private fun JsonObject.text(name: String) = get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    private fun JsonObject.number(name: String) = get(name)?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
}
