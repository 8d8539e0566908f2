/*
 * Runs a blocking loop on its own thread and reaches the service only through its handler. Each
 * pass checks that the service still polls this callId and then asks the server. Any exception
 * counts as still ringing. The loop ends when polling moves away or the server answers false.
 */
package unnamed

import com.torvorix.app.CallRingService
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The ring's poll thread. While the service still polls for callId it asks the app's server every
 * POLL_MS whether the call still rings:
 *   GET <base>/calls/<callId>/ring?deliveryKey=<deliveryKey>  ->  {"ringing": true|false}
 * An answer of false ends the ring on the service's handler, while that call is still the active
 * one, and the poll stops. A failed request waits and asks again. polls counts the requests made;
 * the first one is made at once.
 */
class DeliveryPollTask(
    private var polls: Int,
    private val service: CallRingService,
    private val callId: String,
    private val base: String,
    private val deliveryKey: String,
) : Runnable {
    override fun run() {
        while (true) {
            // With polls starting at 0 the first request goes out at once and every later one
            // waits POLL_MS; a start of 1 waits before the first request too.
            if (polls++ > 0) Thread.sleep(POLL_MS)
            // Checked after the sleep, so a stop during the wait sends no further request.
            if (service.pollingCallId != callId) return
            val ringing = try {
                ask()
            } catch (e: Exception) {
                true
            }
            if (!ringing) {
                service.handler.post {
                    // Rechecked on the handler, because the call may have ended or been replaced
                    // between the post and its run.
                    if (CallRingService.activeCallId == callId) service.endCall()
                }
                return
            }
        }
    }

    private fun ask(): Boolean {
        val url = URL(
            base.trimEnd('/') + "/calls/" + URLEncoder.encode(callId, "UTF-8") +
                "/ring?deliveryKey=" + URLEncoder.encode(deliveryKey, "UTF-8")
        )
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // A body without a boolean "ringing" throws, which run treats as still ringing.
            return JSONObject(body).getBoolean("ringing")
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val POLL_MS = 2000L
    }
}
