package unnamed

import com.torvorix.app.CallRingService

/**
 * Posted by CallRingService for the call's timeout. With endService 1 it ends the call through
 * endCall (player, vibration, wake lock, foreground and service); with 0 it only stops the ringing.
 */
class CallTimeoutTask(private val endService: Int, private val service: CallRingService) : Runnable {
    override fun run() {
        if (endService != 0) service.endCall() else service.stopPlayback(releaseWakeLock = true)
    }
}
