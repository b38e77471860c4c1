/*
 * STAND-IN for the model host (the addresses in TranscriptionModel), which this machine cannot
 * reach: a small HTTP file server on 127.0.0.1 that serves the files of one folder, with Range
 * requests (206) so that downloads resume. It sends each response in 64 KiB pieces, [pauseMs]
 * apart, so that a download can be watched and cancelled mid-way, and it records the Range header
 * of every request. Point the app at it with -Dcallvault.modelMirror=<url> (see
 * ModelDownloadWorker.MIRROR_PROPERTY). Compiled with the tests (pom.xml); run on its own with
 * ModelFileServer.main(folder, port).
 */
package com.cyremex.callvault.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

class ModelFileServer(private val folder: File, port: Int = 0, private val pauseMs: Long = 0L) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The Range header of each request, in order ("" for none). */
    val ranges: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** The base address; a file is served at url + "/" + its name. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val file = File(folder, exchange.requestURI.path.substringAfterLast('/'))
                val range = exchange.requestHeaders.getFirst("Range").orEmpty()
                ranges += range
                if (!file.isFile) {
                    exchange.sendResponseHeaders(404, -1)
                    return@use
                }
                val size = file.length()
                val from = Regex("bytes=(\\d+)-").find(range)?.groupValues?.get(1)?.toLong() ?: 0L
                if (from >= size && range.isNotEmpty()) {
                    exchange.responseHeaders.add("Content-Range", "bytes */$size")
                    exchange.sendResponseHeaders(416, -1)
                    return@use
                }
                if (range.isNotEmpty()) {
                    exchange.responseHeaders.add("Content-Range", "bytes $from-${size - 1}/$size")
                }
                exchange.sendResponseHeaders(if (range.isNotEmpty()) 206 else 200, size - from)
                RandomAccessFile(file, "r").use { input ->
                    input.seek(from)
                    val buf = ByteArray(64 * 1024)
                    try {
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            exchange.responseBody.write(buf, 0, n)
                            exchange.responseBody.flush()
                            if (pauseMs > 0) Thread.sleep(pauseMs)
                        }
                    } catch (_: java.io.IOException) {
                        // The client went away (a cancelled download).
                    }
                }
            }
        }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ModelFileServer(File(args.getOrElse(0) { "." }), args.getOrNull(1)?.toInt() ?: 8089)
            println("Serving ${args.getOrElse(0) { "." }} at ${server.url}")
        }
    }
}
