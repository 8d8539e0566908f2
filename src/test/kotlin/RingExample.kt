/*
 * Runs one incoming-call ring from start to end under Robolectric and prints what the phone would
 * show, asserting nothing. It opens MainActivity, registers a 60-second ringtone with
 * ShadowMediaPlayer so playback can start, and asks NotificationHelper.startCallRing to ring. It
 * then builds CallRingService from the intent that call queued and reads the notification back
 * from the shadow notification manager under id 7301.
 */
import android.app.Notification
import android.app.NotificationManager
import com.torvorix.app.CallRingService
import com.torvorix.app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import unnamed.NotificationHelper

/**
 * README's start command (not part of the test run): Android launches MainActivity; the app's
 * caller rings a call from the payload given as -Dpayload, and Android starts CallRingService from
 * the intent. Prints what the phone shows.
 */
@RunWith(RobolectricTestRunner::class)
class RingExample {
    @Test
    fun ring() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = activity.application
        println("MainActivity open, resumed: ${MainActivity.resumed}")
        // The phone's ringtone: this machine has no sound, so Robolectric's media player plays it.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, NotificationHelper.getRingtoneUri(app)),
            ShadowMediaPlayer.MediaInfo(60_000, 0)
        )
        // With no -Dpayload given, a default audio call from "A caller" is rung.
        val payload = System.getProperty("payload") ?: """{"mode":"AUDIO","callerName":"A caller"}"""
        NotificationHelper.startCallRing(app, "example-call", payload, 45)
        // Robolectric only records a started service, so the service is built from that recorded
        // intent, and create() then startCommand() run its start path by hand.
        val service = Robolectric.buildService(CallRingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7301)
        println("Notification: ${shown.extras.getString(Notification.EXTRA_TITLE)}")
        println("              ${shown.extras.getString(Notification.EXTRA_TEXT)}")
        // mediaPlayer may be null, and the == true comparison then prints false instead of
        // failing.
        println("Ringing: ${CallRingService.ringing}, ringtone playing: ${service.mediaPlayer?.isPlaying == true}")
    }
}
