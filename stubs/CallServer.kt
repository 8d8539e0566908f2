// Stand-in for the app's server, which cannot be had here. It serves the one request that the ring's
// poll (unnamed.DeliveryPollTask) makes:
//   GET /calls/<callId>/ring?deliveryKey=<key>  ->  {"ringing": true|false}
// on this machine's loopback, and keeps each call's state: a call rings until end(callId), or
// POST /calls/<callId>/end, says that it is over. polls(callId) counts the polls it answered.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class CallServer : AutoCloseable {
    private val ended = ConcurrentHashMap.newKeySet<String>()
    private val polls = ConcurrentHashMap<String, AtomicInteger>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL that the app stores as flutter.native_api. */
    val base: String = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"

    init {
        server.createContext("/calls/", ::handle)
        server.start()
    }

    fun end(callId: String) {
        ended.add(callId)
    }

    fun polls(callId: String): Int = polls[callId]?.get() ?: 0

    private fun handle(exchange: HttpExchange) {
        val parts = exchange.requestURI.rawPath.removePrefix("/calls/").split("/")
        val callId = URLDecoder.decode(parts[0], "UTF-8")
        val action = "${exchange.requestMethod} ${parts.getOrNull(1)}"
        if (action == "GET ring") polls.computeIfAbsent(callId) { AtomicInteger() }.incrementAndGet()
        if (action == "POST end") end(callId)
        val known = action == "GET ring" || action == "POST end"
        val body = (if (known) """{"ringing":${callId !in ended}}""" else """{"error":"not found"}""").toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (known) 200 else 404, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
