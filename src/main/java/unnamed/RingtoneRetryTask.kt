/*
 * Chains delayed retries on the service's handler, each task posting the next with attempt plus
 * one.
 */
package unnamed

import android.net.Uri
import com.torvorix.app.CallRingService

/**
 * Posted 2 s after the ring starts. While the call still rings and no player plays, it tries the
 * app's ringtone and then the bundled ring_classic (classicId, when not 0) again; a ringtone that now
 * plays ends the fallback. Otherwise it posts the next attempt, up to MAX_ATTEMPTS in all.
 */
class RingtoneRetryTask(
    private val service: CallRingService,
    private val classicId: Int,
    private val attempt: Int,
) : Runnable {
    override fun run() {
        // Ends the chain when the call is over or a player already plays.
        if (!CallRingService.ringing || service.mediaPlayer?.isPlaying == true) return
        val uris = mutableListOf(NotificationHelper.getRingtoneUri(service))
        if (classicId != 0) uris.add(Uri.parse("android.resource://${service.packageName}/$classicId"))
        // any stops at the first URI that starts, so ring_classic is tried only when the app's
        // ringtone fails.
        if (uris.any { service.startPlayback(it) }) {
            CallFallbackHelper.cancelFallback()
        } else if (attempt + 1 < MAX_ATTEMPTS) {
            // Starting from attempt 0, attempts 0, 1 and 2 run 2 s apart, and attempt 2 posts
            // nothing more.
            service.handler.postDelayed(RingtoneRetryTask(service, classicId, attempt + 1), 2000L)
        }
    }

    companion object {
        const val MAX_ATTEMPTS = 3
    }
}
