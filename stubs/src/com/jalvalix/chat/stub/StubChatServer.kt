// Stand-in for the chat server's PHP API under /chatmist/, which can't be had here: a loopback HTTP
// server that the app's Retrofit services talk to in runs and tests.
package com.jalvalix.chat.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.nio.file.Files
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.ResponseBody.Companion.toResponseBody

/** One request: query, form, multipart text and top-level JSON fields in [p], files in [files]. */
class Req(val method: String, val p: Map<String, String>, val files: Map<String, Upload>, val json: JsonObject?) {
    fun int(key: String) = p[key]?.trim()?.toIntOrNull()
    fun str(key: String) = p[key]?.trim().orEmpty()
}

class Upload(val name: String, val bytes: ByteArray)

/** An error the app shows: HTTP 200 with success false and the Czech message. */
class Fail(message: String) : Exception(message)

fun fail(message: String): Nothing = throw Fail(message)

fun ok(data: Any?, message: String = "OK", hasMore: Boolean? = null): Map<String, Any?> =
    mapOf("success" to true, "message" to message, "data" to data) + listOfNotNull(hasMore?.let { "has_more" to it })

private val local = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())

/** Server time as the PHP scripts write it, e.g. 2025-01-31 14:05:00. */
fun stamp(millis: Long = System.currentTimeMillis()): String = local.format(Instant.ofEpochMilli(millis))

object StubChatServer {
    private const val MARK = "stub.chat.url"
    private var url: String? = null
    private val gson = GsonBuilder().serializeNulls().create()
    private lateinit var uploads: File
    private lateinit var routes: Map<String, (Req) -> Any>
    private var seq = 0

    /** Starts the server once per JVM and points the app's "chat.baseUrl" at it. */
    @Synchronized
    fun ensureStarted(): String {
        url?.let { return it }
        // Started already from another class loader (another Robolectric sandbox): reuse that one.
        System.getProperty(MARK)?.let { url = it; return it }
        val dir = File(System.getProperty("stub.dataDir", "stubs")).absoluteFile
        uploads = Files.createTempDirectory("chat-stub-uploads").toFile()
        Runtime.getRuntime().addShutdownHook(Thread { uploads.deleteRecursively() })
        routes = StubChat(dir).routes + StubAi(dir).routes
        val host = InetAddress.getLoopbackAddress()
        val server = HttpServer.create(InetSocketAddress(host, Integer.getInteger("stub.port", 0)), 0)
        server.executor = Executors.newCachedThreadPool { Thread(it, "stub-chat-server").apply { isDaemon = true } }
        server.createContext("/chatmist/") { ex -> try { handle(ex) } finally { ex.close() } }
        // The JDK's dispatcher thread inherits the daemon flag of the thread that starts it.
        thread(isDaemon = true) { server.start() }.join()
        val name = if (host is Inet6Address) "[${host.hostAddress}]" else host.hostAddress
        val base = "http://$name:${server.address.port}/chatmist/"
        System.setProperty("chat.baseUrl", base)
        System.setProperty(MARK, base)
        return base.also { url = it }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("stub.port", args.firstOrNull() ?: "8080")
        println("Stub chat server: ${ensureStarted()}")
        Thread.currentThread().join()
    }

    /** Keeps an upload under uploads/<dir>/ with a unique name ending in the original one; returns its URL. */
    internal fun store(dir: String, name: String, bytes: ByteArray): String {
        val stored = "${++seq}_" + name.replace(Regex("[^\\p{L}\\p{N}._-]"), "_").takeLast(80)
        File(uploads, dir).apply { mkdirs() }.resolve(stored).writeBytes(bytes)
        return "${url}uploads/$dir/$stored"
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/chatmist/")
        if (path.startsWith("uploads/")) {
            val f = File(uploads, path.removePrefix("uploads/")).canonicalFile
            return if (f.isFile && f.path.startsWith(uploads.canonicalPath + File.separator))
                send(ex, 200, URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream", f.readBytes())
            else send(ex, 404, "text/plain", "Nenalezeno".toByteArray())
        }
        val route = routes[path] ?: return send(ex, 404, "text/plain", "Nenalezeno".toByteArray())
        val (code, result) = try {
            val req = read(ex)
            200 to synchronized(this) { route(req) }
        } catch (e: Fail) {
            200 to mapOf("success" to false, "message" to e.message)
        } catch (e: Exception) {
            e.printStackTrace()
            500 to mapOf("success" to false, "message" to "Chyba serveru: $e")
        }
        send(ex, code, "application/json; charset=utf-8", gson.toJson(result).toByteArray())
    }

    private fun read(ex: HttpExchange): Req {
        val p = form(ex.requestURI.rawQuery).toMutableMap()
        val files = HashMap<String, Upload>()
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        var json: JsonObject? = null
        when {
            type.startsWith("multipart/") -> MultipartReader(body.toResponseBody(type.toMediaType())).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                    val bytes = part.body.readByteArray()
                    val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                    if (fileName != null) files[name] = Upload(fileName, bytes) else p[name] = bytes.decodeToString()
                }
            }
            type.startsWith("application/json") -> json = JsonParser.parseString(body.decodeToString()).asJsonObject.also { o ->
                o.entrySet().filter { it.value.isJsonPrimitive }.forEach { p[it.key] = it.value.asString }
            }
            else -> p += form(body.decodeToString())
        }
        return Req(ex.requestMethod, p, files, json)
    }

    private fun form(text: String?) = text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2).map { s -> URLDecoder.decode(s, Charsets.UTF_8) }
        k to v
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
    }
}
