/*
 * Keeps one timed fallback ring as a process-wide singleton driven by the main looper. ring first
 * stops any earlier fallback. It then records the application context and whether the service
 * rings beside it, starts the player, vibrates only when alone and schedules timeout. stopFallback
 * is the single exit, reached from the timeout, from cancelFallback and from the app's stop, and
 * undoes each of those steps. All public entry points are synchronized on the object.
 */
package unnamed

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.torvorix.app.CallRingService

/**
 * Rings when CallRingService cannot: plays NotificationHelper.getRingtoneUri and ends by itself after
 * the given seconds.
 *
 * startFallback: the service could not be started, so the fallback rings in its place, vibrating.
 * scheduleFallback: called by the service. While the service rings (no ringtone played) the fallback
 * plays beside it, the service vibrating, and the service's cancelFallback ends it; when the service
 * could not enter the foreground and stops, the fallback rings in its place and outlives it.
 * stopFallback: the app's stop of the call ends any fallback.
 */
object CallFallbackHelper {
    private val handler = Handler(Looper.getMainLooper())
    private val timeout = Runnable { stopFallback() }
    private var context: Context? = null
    /**
     * True while the fallback plays beside a ringing service. The service then owns vibration, so
     * stopFallback leaves it on, and only then does cancelFallback end the fallback.
     */
    private var besideService = false

    @JvmField
    var player: MediaPlayer? = null

    @JvmStatic
    @Synchronized
    fun startFallback(context: Context, seconds: Int) = ring(context, seconds, besideService = false)

    @JvmStatic
    @Synchronized
    fun scheduleFallback(context: Context, seconds: Int) =
        ring(context, seconds, besideService = CallRingService.ringing)

    @JvmStatic
    @Synchronized
    fun cancelFallback() {
        // A fallback standing in for the service is kept, since nothing else rings.
        if (besideService) stopFallback()
    }

    @JvmStatic
    @Synchronized
    fun stopFallback() {
        handler.removeCallbacks(timeout)
        try {
            player?.release()
        } catch (_: Exception) {
        }
        player = null
        context?.let { if (!besideService) NotificationHelper.vibrate(it, false) }
        context = null
        besideService = false
    }

    private fun ring(context: Context, seconds: Int, besideService: Boolean) {
        // Stopping first keeps at most one player and one pending timeout, so a second ring
        // replaces the first.
        stopFallback()
        val app = context.applicationContext
        this.context = app
        this.besideService = besideService
        player = try {
            CallRingService.startRingtonePlayer(app, NotificationHelper.getRingtoneUri(app), wakeMode = false)
        } catch (_: Exception) {
            null
        }
        if (!besideService) NotificationHelper.vibrate(app, true)
        // For example, 30 seconds posts the timeout after 30000 ms.
        handler.postDelayed(timeout, seconds * 1000L)
    }
}
