/*
 * Wraps the service's endCall in a Runnable so the timeout can be posted as a delayed task on a
 * handler.
 */
package unnamed

import com.torvorix.app.CallRingService

/**
 * Posted by CallRingService for the call's timeout: ends the call through endCall (player, vibration,
 * wake lock, foreground and service).
 */
class CallTimeoutTask(private val service: CallRingService) : Runnable {
    override fun run() {
        service.endCall()
    }
}
