// A stand-in for the app's update website, which can't be reached here: a small static file
// server on 127.0.0.1 that serves the update manifest (update.json) and the package file it names
// from a directory. Real files, no canned answers; missing files are 404.
// By hand: run main with the directory, e.g. stubs/update-site, then point the app's
// "website_update" preference "manifest_url" at the printed address + "update.json".
package com.meldavel.zumoblock.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class UpdateSite(directory: File) : AutoCloseable {
    private val root = directory.canonicalFile
    // Port 0: any free port.
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Base address with a trailing slash, e.g. http://127.0.0.1:40123/ */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val file = File(root, exchange.requestURI.path).canonicalFile
                // Only files inside the directory are served.
                if (file.isFile && file.toPath().startsWith(root.toPath())) {
                    val bytes = file.readBytes()
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.write(bytes)
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val site = UpdateSite(File(args[0]))
    println("Serving ${File(args[0]).absolutePath} at ${site.url}")
}
