/*
 * Rings for an incoming call as a foreground service. Each start reads a call id, a JSON payload
 * and a timeout from the intent, then posts a silent high-priority full-screen call notification.
 * It takes a timed wake lock and plays a looping ringtone from the first of several sources that
 * opens. The main-thread handler carries the ringtone retry and timeout tasks, and a daemon thread
 * is started for delivery polling when a delivery key and saved base are both present. endCall and
 * onDestroy undo this state, and the companion flags are readable process-wide.
 */
package com.torvorix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import org.json.JSONObject
import unnamed.CallFallbackHelper
import unnamed.CallTimeoutTask
import unnamed.DeliveryPollTask
import unnamed.NotificationHelper
import unnamed.RingtoneRetryTask

class CallRingService : Service() {
    /**
     * onStartCommand clears every pending callback before posting a new retry and timeout, and
     * onDestroy clears them again, so tasks from an earlier call are dropped.
     */
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    /**
     * Holds at most one player; startPlayback and stopPlayback release the old one before
     * replacing or nulling it.
     */
    @JvmField
    var mediaPlayer: MediaPlayer? = null

    /**
     * Acquired with a timeout of timeoutSec + 5 seconds, for example 45 gives 50,000 ms, so it
     * lapses even if never released.
     */
    @JvmField
    var wakeLock: PowerManager.WakeLock? = null

    /**
     * Set to the call id just before the poll thread starts and cleared by endCall and onDestroy;
     * volatile so writes are visible across threads.
     */
    @Volatile
    @JvmField
    var pollingCallId: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without a call id there is nothing to ring for, so any running call is ended instead.
        val callId = intent?.getStringExtra("callId") ?: run {
            endCall()
            return START_NOT_STICKY
        }
        // Defaults are an empty JSON object and a 45-second timeout.
        val payloadJson = intent.getStringExtra("json") ?: "{}"
        val timeoutSec = intent.getIntExtra("timeoutSec", 45)
        // Compared before activeCallId is replaced; a repeat id still enters the foreground, then
        // ends at once below.
        val sameCall = callId == lastCallId
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when absent, with sound and vibration off, since playback
        // and vibration are driven from this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            manager.getNotificationChannel("torvorix_ring_v2") == null
        ) {
            val ch = NotificationChannel(
                "torvorix_ring_v2",
                "Incoming call",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            manager.createNotificationChannel(ch)
        }
        val pending = NotificationHelper.createCallPendingIntent(this, payloadJson)
        val notification: Notification = NotificationHelper
            .createNotificationBuilder(this, "torvorix_ring_v2")
            .setSmallIcon(NotificationHelper.getNotificationIconId(this))
            .setContentTitle(NotificationHelper.incomingCallTitle(payloadJson))
            .setContentText(
                try {
                    // Malformed payload JSON yields empty text rather than failing the
                    // notification.
                    JSONObject(payloadJson).optString("callerName", "")
                } catch (e: Exception) {
                    ""
                }
            )
            .setContentIntent(pending)
            .setFullScreenIntent(pending, true)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setGroup("torvorix_ring")
            .build()
        // If the service cannot enter the foreground, it cleans up, shows a plain notification,
        // schedules the fallback with the given timeout and stops.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(7301, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                @Suppress("DEPRECATION")
                startForeground(7301, notification)
            }
        } catch (e: Exception) {
            stopPlayback(releaseWakeLock = true)
            NotificationHelper.showIncomingCallNotification(timeoutSec, this, payloadJson)
            CallFallbackHelper.scheduleFallback(this, timeoutSec)
            stopSelf()
            return START_NOT_STICKY
        }
        // Set only after the foreground start succeeds; the duplicate path clears it again in
        // endCall.
        ringing = true
        if (sameCall) {
            endCall()
            return START_NOT_STICKY
        }
        activeCallId = callId
        // Wake lock errors are ignored, and ringing continues without one.
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock?.takeIf { it.isHeld }?.release()
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "torvorix:ring")
            wl.acquire((timeoutSec + 5) * 1000L)
            wakeLock = wl
        } catch (_: Exception) {
        }
        // Old callbacks and audio are cleared, but the newly acquired wake lock is kept.
        handler.removeCallbacksAndMessages(null)
        stopPlayback(releaseWakeLock = false)
        var started = false
        // Sources are tried in order: the app ringtone, the system default if different, then the
        // bundled ring_classic raw resource when it exists.
        val uris = mutableListOf<Uri>()
        uris.add(NotificationHelper.getRingtoneUri(this))
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)?.let { d ->
            if (d !in uris) uris.add(d)
        }
        val classicId = resources.getIdentifier("ring_classic", "raw", packageName)
        if (classicId != 0) {
            uris.add(Uri.parse("android.resource://$packageName/$classicId"))
        }
        for (uri in uris) {
            started = startPlayback(uri)
            if (started) break
        }
        if (!started) {
            // When no source plays, a fallback is scheduled with a fixed 45 seconds, not
            // timeoutSec.
            CallFallbackHelper.scheduleFallback(this, 45)
        }
        NotificationHelper.vibrate(this, true)
        // Posted two seconds later with the classic resource id, which is 0 when that resource is
        // missing.
        handler.postDelayed(RingtoneRetryTask(this, classicId, 0), 2000L)
        val deliveryKey = try {
            JSONObject(payloadJson).optString("deliveryKey", "")
        } catch (e: Exception) {
            ""
        }
        val sp = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val base = sp.getString("flutter.native_api", null)
        // Polling starts only when both the delivery key and the stored flutter.native_api value
        // are non-empty.
        if (deliveryKey.isNotEmpty() && !base.isNullOrEmpty()) {
            pollingCallId = callId
            Thread(
                DeliveryPollTask(0, this, callId, base, deliveryKey)
            ).apply { isDaemon = true; name = "torvorix-ring-poll" }.start()
        }
        // For example, a timeoutSec of 45 posts the timeout task after 45,000 ms.
        handler.postDelayed(
            CallTimeoutTask(this),
            timeoutSec * 1000L
        )
        // The service is not recreated with a null intent if the system kills it.
        return START_NOT_STICKY
    }

    /**
     * Any previous player is released first. On failure the new player is released too and this returns
     * false with mediaPlayer null.
     */
    fun startPlayback(uri: Uri): Boolean {
        try {
            mediaPlayer?.release()
        } catch (_: Exception) {
        }
        mediaPlayer = null
        try {
            mediaPlayer = startRingtonePlayer(this, uri, wakeMode = true)
        } catch (_: Exception) {
            return false
        }
        return true
    }

    /**
     * Stop and release are guarded separately so a failing stop still releases. The pending
     * fallback is cancelled and vibration is switched off, and the wake lock is kept unless asked,
     * so onStartCommand can clear old audio while holding its new lock.
     */
    fun stopPlayback(releaseWakeLock: Boolean) {
        try {
            mediaPlayer?.stop()
        } catch (_: Exception) {
        }
        try {
            mediaPlayer?.release()
        } catch (_: Exception) {
        }
        mediaPlayer = null
        CallFallbackHelper.cancelFallback()
        NotificationHelper.vibrate(this, false)
        if (releaseWakeLock) {
            try {
                val w = wakeLock
                if (w != null && w.isHeld) {
                    w.release()
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Clears polling, audio, wake lock and shared flags, removes the notification, then stops the
     * service; pending handler tasks are left to onDestroy.
     */
    fun endCall() {
        pollingCallId = null
        stopPlayback(releaseWakeLock = true)
        activeCallId = null
        ringing = false
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {
        }
        stopSelf()
    }

    /**
     * Repeats the cleanup and also drops every handler callback, so timeout and retry tasks cannot
     * fire after destruction.
     */
    override fun onDestroy() {
        pollingCallId = null
        ringing = false
        handler.removeCallbacksAndMessages(null)
        stopPlayback(releaseWakeLock = true)
        super.onDestroy()
    }

    companion object {
        /**
         * Companion flags are static, so they are shared with code outside the service instance.
         */
        @Volatile
        @JvmField
        var activeCallId: String? = null

        @Volatile
        @JvmField
        var lastCallId: String? = null

        @Volatile
        @JvmField
        var ringing: Boolean = false

        /**
         * Plays uri as a looping ringtone. A player that cannot be set up is released and its failure
         * thrown.
         */
        @JvmStatic
        fun startRingtonePlayer(context: Context, uri: Uri, wakeMode: Boolean): MediaPlayer {
            // A player that fails during setup is released before the error is rethrown;
            // startPlayback turns that error into false.
            val mp = MediaPlayer()
            try {
                mp.apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    // The partial wake mode keeps the CPU running while audio plays.
                    if (wakeMode) setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK)
                    setDataSource(context, uri)
                    isLooping = true
                    // prepare is synchronous, so start runs only after the source is ready.
                    prepare()
                    start()
                }
            } catch (e: Exception) {
                mp.release()
                throw e
            }
            return mp
        }
    }
}
