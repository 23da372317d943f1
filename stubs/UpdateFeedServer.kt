/*
 * Stand-in update feed for Tempo's update check (OtaManager), since no update server exists on these
 * machines: a small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that serves
 * /latest.json in the fields OtaManager.parseOtaJson reads and the update file its downloadUrl names,
 * with its Content-Length. Not part of the app; the tests start it, and so can `main`.
 */
package dev.mimetix.tempo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant

class UpdateFeedServer(port: Int = 0) {
    private class Release(val json: String, val fileName: String, val file: ByteArray)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    @Volatile
    private var release: Release? = null

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val feedUrl: String get() = "$baseUrl/latest.json"

    init {
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
    }

    /** Makes this release the one that latest.json describes and that its downloadUrl serves. */
    fun publish(versionCode: Int, versionName: String, commit: String, file: ByteArray, changelog: String = "") {
        val fileName = "tempo-$versionName.apk"
        val sha256 = MessageDigest.getInstance("SHA-256").digest(file).joinToString("") { "%02x".format(it) }
        val fields = listOf(
            "versionCode" to "$versionCode",
            "versionName" to quote(versionName),
            "downloadUrl" to quote("$baseUrl/$fileName"),
            "commit" to quote(commit),
            "changelog" to quote(changelog),
            "sha256" to quote(sha256),
            "buildTime" to quote(Instant.now().toString()),
            "fileSize" to "${file.size}",
        )
        val json = fields.joinToString(",\n  ", "{\n  ", "\n}\n") { (key, value) -> "\"$key\": $value" }
        release = Release(json, fileName, file)
    }

    fun start(): UpdateFeedServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        val current = release
        val body = when (exchange.requestURI.path) {
            "/latest.json" -> current?.json?.toByteArray()
            "/${current?.fileName}" -> current?.file
            else -> null
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        // A fixed length sends Content-Length, which the app's download progress is computed from.
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun quote(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}

/** Usage: UpdateFeedServer <port> <versionCode> <versionName> <commit> <file> */
fun main(args: Array<String>) {
    val server = UpdateFeedServer(args[0].toInt())
    server.publish(args[1].toInt(), args[2], args[3], File(args[4]).readBytes())
    server.start()
    println("Update feed: ${server.feedUrl}")
}
