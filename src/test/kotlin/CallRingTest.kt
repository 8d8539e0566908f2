/*
 * Drives the call ring end to end under Robolectric. NotificationHelper starts or stops the ring,
 * and the test builds CallRingService from the start intent that was recorded. The main looper's
 * clock then advances timeouts and retries. The service's static fields and the fallback singleton
 * outlive a single test, so reset clears them before each test and the fallback is stopped again
 * after each. ringtonePlays registers media info for the ringtone URI so ShadowMediaPlayer can
 * prepare and play it; without it the players fail and end.
 */
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.os.Vibrator
import com.torvorix.app.CallRingService
import com.torvorix.app.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.CallServer
import unnamed.CallFallbackHelper
import unnamed.NotificationHelper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallRingTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val vibrating get() = shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating

    @Before
    fun reset() {
        CallRingService.activeCallId = null
        CallRingService.lastCallId = null
        CallRingService.ringing = false
        CallFallbackHelper.stopFallback()
    }

    @After
    fun stopFallback() = CallFallbackHelper.stopFallback()

    /**
     * A 600000 ms length with no preparation delay, so playback starts at once and lasts past
     * every test.
     */
    private fun ringtonePlays() = ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource(app, NotificationHelper.getRingtoneUri(app)),
        ShadowMediaPlayer.MediaInfo(600_000, 0)
    )

    /** The app's caller rings; Android then starts the service from the intent it was handed. */
    private fun ring(callId: String, json: String, timeoutSec: Int, beforeStart: (CallRingService) -> Unit = {}):
        ServiceController<CallRingService> {
        NotificationHelper.startCallRing(app, callId, json, timeoutSec)
        // nextStartedService pops the intent startCallRing recorded; Robolectric does not create
        // the service by itself.
        val intent = shadowOf(app).nextStartedService
        assertEquals(CallRingService::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildService(CallRingService::class.java, intent).create()
        // beforeStart runs between onCreate and onStartCommand, where a test can rig the service
        // before it starts ringing.
        beforeStart(controller.get())
        return controller.startCommand(0, 1)
    }

    /**
     * Advances the main looper's clock, running every task due within that span, such as the ring
     * timeout.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun assertPlaying(player: MediaPlayer?) = assertTrue(player!!.isPlaying)

    @Test
    fun ringsAnIncomingCallUntilItsTimeout() {
        ringtonePlays()
        val json = """{"mode":"VIDEO","callerName":"Asha"}"""
        val service = ring("c1", json, 30).get()

        val n = shadowOf(service).lastForegroundNotification
        assertEquals(7301, shadowOf(service).lastForegroundNotificationId)
        assertEquals("torvorix_ring_v2", n.channelId)
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE)!!.endsWith("Incoming video call"))
        assertEquals("Asha", n.extras.getString(Notification.EXTRA_TEXT))
        // Both the tap and the full-screen intent must open MainActivity carrying the call JSON
        // unchanged.
        for (pending in listOf(n.contentIntent, n.fullScreenIntent)) {
            val opened = shadowOf(pending).savedIntent
            assertEquals(MainActivity::class.java.name, opened.component!!.className)
            assertEquals(json, opened.getStringExtra("torvorix_call"))
        }
        assertPlaying(service.mediaPlayer)
        assertTrue(vibrating)
        val wakeLock = service.wakeLock!!
        assertTrue(wakeLock.isHeld)
        assertTrue(CallRingService.ringing)
        assertEquals("c1", CallRingService.activeCallId)

        // With a 30 s timeout, 29 s leaves it ringing and the 30th second fires the timeout. That
        // must release the player, vibration, wake lock, foreground and service.
        idle(29)
        assertTrue(CallRingService.ringing)
        idle(1)
        assertFalse(CallRingService.ringing)
        assertNull(CallRingService.activeCallId)
        assertNull(service.mediaPlayer)
        assertFalse(vibrating)
        assertFalse(wakeLock.isHeld)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun stopRingingEndsOnlyItsOwnCall() {
        ringtonePlays()
        ring("c1", "{}", 30)
        // A stop naming another call id leaves the ring, its notification and the service
        // untouched.
        NotificationHelper.stopCallRing(app, "other")
        assertEquals("c1", CallRingService.activeCallId)
        assertNull(shadowOf(app).nextStoppedService)
        assertNotNull(notifications.getNotification(7301))

        NotificationHelper.stopCallRing(app, "c1")
        assertNull(CallRingService.activeCallId)
        // lastCallId keeps the ended call's id after activeCallId is cleared.
        assertEquals("c1", CallRingService.lastCallId)
        assertNull(notifications.getNotification(7301))
        assertEquals(CallRingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun aStopBeforeTheServiceStartsEndsItAtOnce() {
        ringtonePlays()
        // The stop with a null id lands before the service is created, so starting it afterwards
        // must neither ring nor keep running.
        NotificationHelper.startCallRing(app, "c2", "{}", 30)
        NotificationHelper.stopCallRing(app, null)
        assertEquals("c2", CallRingService.lastCallId)
        val service = Robolectric.buildService(CallRingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        assertFalse(CallRingService.ringing)
        assertNull(service.mediaPlayer)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun ringEndsWhenTheServerSaysTheCallIsOver() {
        ringtonePlays()
        // The service takes the poll server's base from "flutter.native_api" in Flutter's
        // preferences, pointed here at the local CallServer.
        CallServer().use { server ->
            app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.native_api", server.base).commit()
            val service = ring("c3", """{"deliveryKey":"k3"}""", 60).get()
            // The poll runs on its own thread, so the test waits in real time instead of advancing
            // the looper.
            waitFor { server.polls("c3") >= 1 }
            assertTrue(CallRingService.ringing)

            server.end("c3")
            waitFor {
                // The server's false answer only posts endCall to the main looper, so the looper
                // is idled inside the wait until that post runs.
                shadowOf(Looper.getMainLooper()).idle()
                !CallRingService.ringing
            }
            assertNull(service.mediaPlayer)
            assertNull(service.pollingCallId)
            val polls = server.polls("c3")
            // Waiting longer than POLL_MS (2 s) shows the poll thread has stopped, because the
            // count must not grow.
            Thread.sleep(2500)
            assertEquals(polls, server.polls("c3"))
        }
    }

    /**
     * Checks every 50 ms and fails after 10 s of wall time.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    @Test
    fun ringsWithoutTheServiceWhenItCannotStart() {
        ringtonePlays()
        // startForegroundService throws here, so startCallRing must ring through the fallback.
        val noService = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent?): ComponentName? =
                throw IllegalStateException("not allowed")
        }
        NotificationHelper.startCallRing(noService, "c4", """{"callerName":"Ravi"}""", 30)

        val n = notifications.getNotification(7301)
        assertEquals("torvorix_ring_fb_phone", n.channelId)
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE)!!.endsWith("Incoming call"))
        assertEquals("Ravi", n.extras.getString(Notification.EXTRA_TEXT))
        // The fallback notification repeats its alert (FLAG_INSISTENT) and expires after the 30 s
        // timeout. Its channel's sound is the same ringtone the fallback player uses.
        assertTrue(n.flags and Notification.FLAG_INSISTENT != 0)
        assertEquals(30_000L, n.timeoutAfter)
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(n.channelId)
        assertEquals(NotificationHelper.getRingtoneUri(app), channel.sound)
        assertPlaying(CallFallbackHelper.player)
        assertTrue(vibrating)

        // A stop through the plain app context still ends the fallback started through the
        // wrapper, because the helper keeps its own state.
        NotificationHelper.stopCallRing(app, "c4")
        assertNull(CallFallbackHelper.player)
        assertFalse(vibrating)
        assertNull(notifications.getNotification(7301))
    }

    @Test
    fun fallbackOutlivesAServiceThatCannotEnterTheForeground() {
        ringtonePlays()
        // startForeground throws inside the service, which must stop itself and leave the ring to
        // the fallback.
        val controller = ring("c5", "{}", 20) { shadowOf(it).setThrowInStartForeground(IllegalStateException()) }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertEquals("torvorix_ring_fb_phone", notifications.getNotification(7301).channelId)
        // Destroying the service must not end the fallback; only its own 20 s timeout does.
        controller.destroy()
        assertPlaying(CallFallbackHelper.player)

        idle(20)
        assertNull(CallFallbackHelper.player)
    }

    @Test
    fun aRetryPlaysTheRingtoneThatDidNotPlayAtFirst() {
        val created = mutableListOf<ShadowMediaPlayer>()
        // Records every player the shadow creates, to show that the first attempts were made and
        // then released.
        ShadowMediaPlayer.setCreateListener { _, shadow -> created.add(shadow) }
        val service = ring("c6", "{}", 30).get()
        // No media info is registered yet, so every first player fails and ends, while the ring
        // and vibration continue.
        assertNull(service.mediaPlayer)
        assertTrue(created.isNotEmpty())
        assertTrue(created.all { it.state == ShadowMediaPlayer.State.END })
        assertTrue(CallRingService.ringing)
        assertTrue(vibrating)

        // Registering the ringtone now lets the retry posted 2 s after the start succeed, and that
        // also cancels the fallback beside the service.
        ringtonePlays()
        idle(2)
        assertPlaying(service.mediaPlayer)
        assertNull(CallFallbackHelper.player)
        // Vibration stays on because the service, not the fallback, owns it.
        assertTrue(vibrating)
    }
}
