/*
 * Gathers static helpers callable from Java, many of them thin wrappers around
 * Notification.Builder and Context calls from newer API levels, plus the app's message and ringing
 * notifications. showNotification turns a string map into a notification on one of two channels.
 * It skips maps that ask for no display or carry a call event, and it also skips while
 * MainActivity.resumed is true. startCallRing starts CallRingService and, if that start throws,
 * falls back to a ringing notification with the fixed id 7301 plus CallFallbackHelper;
 * stopCallRing undoes both. CallRingService.activeCallId and lastCallId are the state those two
 * methods share.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import android.webkit.WebView
import android.widget.ImageView
import com.torvorix.app.CallRingService
import com.torvorix.app.MainActivity
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object NotificationHelper {

    /**
     * Cached answer of isInstantApp, valid only while cachedContext is the same application
     * context object.
     */
    @JvmField
    var instantAppFlag: Boolean? = null

    @JvmField
    var cachedContext: Context? = null

    /**
     * On API 26 and up the builder is tied to channelId; below that, channelId is ignored and the
     * deprecated constructor is used.
     */
    @JvmStatic
    fun createNotificationBuilder(context: Context, channelId: String?): Notification.Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return newChannelBuilder(context, channelId)
        }
        @Suppress("DEPRECATION")
        return Notification.Builder(context)
    }

    /**
     * Calls the two-argument constructor, which exists only from API 26, so callers must check the
     * version first, as createNotificationBuilder does.
     */
    @JvmStatic
    fun newChannelBuilder(context: Context, channelId: String?): Notification.Builder =
        Notification.Builder(context, channelId)

    @JvmStatic
    fun createAdaptiveIcon(bitmap: Bitmap?): Icon =
        Icon.createWithAdaptiveBitmap(bitmap)

    /**
     * Synchronized so the check and refill of the two cache fields happen as one step. A cache hit
     * needs the same application context by reference and a filled flag. Otherwise the flag is
     * recomputed: from PackageManager.isInstantApp when SdkLevel.atLeastO() is true, else by
     * whether the runtime class named below can be loaded.
     */
    @JvmStatic
    @Synchronized
    fun isInstantApp(context: Context): Boolean {
        val appContext = context.applicationContext
        if (cachedContext != null && cachedContext === appContext && instantAppFlag != null) {
            return instantAppFlag!!
        }
        instantAppFlag = null
        if (SdkLevel.atLeastO()) {
            instantAppFlag = appContext.packageManager.isInstantApp
        } else {
            try {
                context.classLoader.loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime")
                instantAppFlag = true
            } catch (e: ClassNotFoundException) {
                instantAppFlag = false
            }
        }
        cachedContext = appContext
        return instantAppFlag!!
    }

    @JvmStatic
    fun getWebViewPackage(): PackageInfo? =
        WebView.getCurrentWebViewPackage()

    /**
     * Replaces an existing target. Only IOException becomes false; other exceptions, including the
     * one from a null target, reach the caller.
     */
    @JvmStatic
    fun moveFile(source: File, target: File?): Boolean =
        try {
            Files.move(source.toPath(), target!!.toPath(), StandardCopyOption.REPLACE_EXISTING)
            true
        } catch (e: IOException) {
            false
        }

    /**
     * From API 26 the view's own tooltipText is used. Earlier, a pending TooltipPopupHandler
     * anchored on this view is dropped first. Empty or null text then hides an active popup on
     * this view and removes the long-click and hover listeners, while any other text constructs a
     * new TooltipPopupHandler for the view and text.
     */
    @JvmStatic
    fun setTooltip(view: ImageView?, text: String?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view!!.tooltipText = text
        } else {
            val pendingTooltip = TooltipPopupHandler.pendingHandler
            if (pendingTooltip != null && pendingTooltip.anchorView == view) {
                TooltipPopupHandler.setPendingHandler(null)
            }
            if (TextUtils.isEmpty(text)) {
                val activeTooltip = TooltipPopupHandler.activeHandler
                if (activeTooltip != null && activeTooltip.anchorView == view) {
                    activeTooltip.hide()
                }
                view!!.setOnLongClickListener(null)
                view.isLongClickable = false
                view.setOnHoverListener(null)
            } else {
                TooltipPopupHandler(view, text)
            }
        }
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun showNotification(context: Context, map: HashMap<String, Any>) {
        // Returns silently unless display is exactly "1", type is present and is neither of the
        // two call types, and MainActivity.resumed is false.
        if (map["display"] != "1") return
        val type = map["type"] as String?
        if (type == null || type == "INCOMING_CALL" || type == "CALL_CANCELLED")
            return
        if (MainActivity.resumed) return

        // A missing or blank title falls back to a fixed app title; a missing body becomes empty
        // text.
        var title = map["title"] as String? ?: ""
        if (title.isBlank()) title = "Sagebook"
        val body = map["body"] as String? ?: ""

        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Any channel value other than torvorix_alerts goes to the general channel.
        val channel = if (map["channel"] == "torvorix_alerts") "torvorix_alerts" else "torvorix_general"

        // Both channels are created once at IMPORTANCE_HIGH; existing channels are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mgr.getNotificationChannel("torvorix_general") == null) {
                mgr.createNotificationChannel(
                    NotificationChannel("torvorix_general", "Updates", NotificationManager.IMPORTANCE_HIGH).apply {
                        description = "Payments, bookings, earnings"
                    }
                )
            }
            if (mgr.getNotificationChannel("torvorix_alerts") == null) {
                mgr.createNotificationChannel(
                    NotificationChannel("torvorix_alerts", "Consultation alerts", NotificationManager.IMPORTANCE_HIGH).apply {
                        description = "Call ended, completed, rescheduled"
                    }
                )
            }
        }
        // Copies the whole map into JSON for the tap intent. Each value is cast to String?, so
        // every value in the map must be a String or null.
        val json = JSONObject()
        for ((k, v) in map) {
            json.put(k, v as String?)
        }

        val idStr = map["notificationId"] as String?
        val idInt = idStr?.toIntOrNull()
        // An id that parses as Int is folded below 1,000,000,000 and shifted by 100,000: "42"
        // gives 100042, "2000000005" gives 100005, "-7" gives 99993. A missing or non-numeric id
        // gets a time-based id, the current milliseconds modulo Int.MAX_VALUE.
        val notifyId = if (idInt != null) idInt % 1_000_000_000 + 100_000
                       else (System.currentTimeMillis() % Int.MAX_VALUE).toInt()

        // Unique PendingIntent per notification keeps its callback payload isolated.
        val pi = PendingIntent.getActivity(
            context,
            notifyId,
            Intent(context, MainActivity::class.java)
                .setAction("torvorix.NOTE.$notifyId")
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
                .putExtra("torvorix_note", json.toString()),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Alerts get the reminder category and all other notifications the message category. The
        // color is a fixed ARGB value, and auto-cancel removes the notification when tapped.
        val builder = createNotificationBuilder(context, channel)
            .setSmallIcon(getNotificationIconId(context))
            .setColor(0xFF6D28D9.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setGroup("torvorix_notes")
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setCategory(if (channel == "torvorix_alerts") Notification.CATEGORY_REMINDER else Notification.CATEGORY_MESSAGE)

        // Before API 26 there are no channels, so priority and the default sound, vibration and
        // lights are set on the builder instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL)
        }

        mgr.notify(notifyId, builder.build())
    }

    /**
     * Posts the ringing notification used when CallRingService cannot be started. Any exception,
     * including one from the system services, is swallowed, so the caller never sees a failure.
     */
    @JvmStatic
    fun showIncomingCallNotification(timeoutSec: Int, context: Context, json: String) {
        try {
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val uri = getRingtoneUri(context)
            val type = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.ringtone", "phone")
            // One channel per ringtone setting, because a channel's sound cannot change once
            // created, so a new setting gets a new channel with its sound. Example: the setting
            // "phone" gives torvorix_ring_fb_phone.
            val channel = "torvorix_ring_fb_${type ?: "phone"}"

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mgr.getNotificationChannel(channel) == null) {
                val ch = NotificationChannel(channel, "Incoming call (ringing)", NotificationManager.IMPORTANCE_HIGH)
                ch.setSound(
                    uri,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                ch.enableVibration(true)
                // Vibration starts at once, runs 800 ms and pauses 700 ms, the same pattern
                // vibrate uses.
                ch.vibrationPattern = longArrayOf(0L, 800L, 700L)
                ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                mgr.createNotificationChannel(ch)
            }

            // Invalid JSON leaves the caller name empty instead of aborting the notification.
            var callerName = ""
            try {
                callerName = JSONObject(json).optString("callerName", "")
            } catch (e: Exception) {}

            // The tap and full-screen intents both come from createCallPendingIntent, so they
            // carry the same json.
            val builder = createNotificationBuilder(context, channel)
                .setSmallIcon(getNotificationIconId(context))
                .setContentTitle(incomingCallTitle(json))
                .setContentText(callerName)
                .setContentIntent(createCallPendingIntent(context, json))
                .setFullScreenIntent(createCallPendingIntent(context, json), true)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(true)
                .setGroup("torvorix_ring")

            // setTimeoutAfter exists only from API 26; below that the notification stays until
            // cancelled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setTimeoutAfter(timeoutSec * 1000L)
            }

            val notification = builder.build()
            // FLAG_INSISTENT repeats the sound until the notification is cancelled.
            notification.flags = notification.flags or Notification.FLAG_INSISTENT
            // The fixed id makes each new call replace the previous ringing notification and lets
            // stopCallRing cancel it without knowing the call.
            mgr.notify(7301, notification)
        } catch (e: Exception) {}
    }

    /**
     * Registers with flags 0 on the five-argument registerReceiver. The null permission means
     * senders need no permission, and the null scheduler runs callbacks on the main thread.
     */
    @JvmStatic
    fun registerReceiverDefault(context: Context, receiver: BroadcastReceiver?, filter: IntentFilter): Intent? =
        context.registerReceiver(receiver, filter, null, null, 0)

    /**
     * Same registration with RECEIVER_EXPORTED, so broadcasts from other apps can reach the
     * receiver.
     */
    @JvmStatic
    fun registerReceiverExported(context: Context, receiver: BroadcastReceiver?, filter: IntentFilter): Intent? =
        context.registerReceiver(receiver, filter, null, null, Context.RECEIVER_EXPORTED)

    /**
     * Lets the reply accept data of the given MIME type in addition to any free-form text setting.
     */
    @JvmStatic
    fun allowDataType(builder: RemoteInput.Builder, mimeType: String) {
        builder.setAllowDataType(mimeType, true)
    }

    @JvmStatic
    fun setNoBadgeIcon(builder: Notification.Builder) {
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE)
    }

    @JvmStatic
    fun setColorized(builder: Notification.Builder, colorized: Boolean) {
        builder.setColorized(colorized)
    }

    @JvmStatic
    fun setGroupAlertBehavior(builder: Notification.Builder, behavior: Int) {
        builder.setGroupAlertBehavior(behavior)
    }

    @JvmStatic
    fun clearSettingsText(builder: Notification.Builder) {
        builder.setSettingsText(null)
    }

    @JvmStatic
    fun setShortcutId(builder: Notification.Builder, shortcutId: String?) {
        builder.setShortcutId(shortcutId)
    }

    @JvmStatic
    fun setTimeoutAfter(builder: Notification.Builder, durationMs: Long) {
        builder.setTimeoutAfter(durationMs)
    }

    /**
     * Looks up a drawable named ic_notification in the app package. getIdentifier returns 0 when
     * it is absent, and the app icon from applicationInfo is used instead.
     */
    @JvmStatic
    fun getNotificationIconId(context: Context): Int {
        val res = context.resources.getIdentifier("ic_notification", "drawable", context.packageName)
        return res.takeIf { it != 0 } ?: context.applicationInfo.icon
    }

    /**
     * Builds a bilingual title. Only a mode of exactly "VIDEO" picks the video wording, and
     * unparsable json falls back to the voice-call title.
     */
    @JvmStatic
    fun incomingCallTitle(json: String): String {
        var isVideo = false
        try {
            isVideo = JSONObject(json).optString("mode", "") == "VIDEO"
        } catch (e: Exception) {}
        return if (isVideo) "ইনকামিং ভিডিও কল · Incoming video call" else "ইনকামিং কল · Incoming call"
    }

    /**
     * Reads the same flutter.ringtone preference as showIncomingCallNotification. A value such as
     * "bell" maps to raw resource ring_bell in the app package. "phone", or a name with no
     * matching resource, falls back to the user's ringtone and then to the system default ringtone
     * URI.
     */
    @JvmStatic
    fun getRingtoneUri(context: Context): Uri {
        val type = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getString("flutter.ringtone", "phone") ?: "phone"
        if (type != "phone") {
            val res = context.resources.getIdentifier("ring_$type", "raw", context.packageName)
            if (res != 0) {
                return Uri.parse("android.resource://${context.packageName}/$res")
            }
        }
        return RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    }

    /**
     * A false enabled cancels any vibration. Otherwise it vibrates with repeat index 0, so the
     * whole pattern loops until cancel is called. A missing vibrator or any exception is ignored.
     */
    @JvmStatic
    fun vibrate(context: Context, enabled: Boolean) {
        try {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
            if (!enabled) {
                vibrator.cancel()
                return
            }
            val pattern = longArrayOf(0L, 800L, 700L)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(pattern, 0)
            }
        } catch (e: Exception) {}
    }

    /**
     * Marks callId as active and, if it was the last stopped call, clears that mark before
     * starting CallRingService, as a foreground service from API 26. If the start throws, the
     * fixed-id ringing notification and CallFallbackHelper stand in for the service.
     */
    @JvmStatic
    fun startCallRing(context: Context, callId: String?, json: String, timeoutSec: Int) {
        val intent = Intent(context, CallRingService::class.java)
            .putExtra("callId", callId)
            .putExtra("json", json)
            .putExtra("timeoutSec", timeoutSec)
        CallRingService.activeCallId = callId
        if (CallRingService.lastCallId == callId) {
            CallRingService.lastCallId = null
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (e: Exception) {
            showIncomingCallNotification(timeoutSec, context, json)
            CallFallbackHelper.startFallback(context, timeoutSec)
        }
    }

    /**
     * This has no version check, and Context.startForegroundService needs API 26, so callers must
     * check first.
     */
    @JvmStatic
    fun startForegroundServiceCompat(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }

    /**
     * Acts only for a null callId, when nothing is active, or when callId matches the active one:
     * with "a" active, a stop for "b" leaves it ringing. It records the stopped id in lastCallId,
     * clears activeCallId, stops the fallback and cancels notification 7301. CallRingService is
     * stopped only while its ringing flag is true, and failures of the cancel and stop are
     * ignored.
     */
    @JvmStatic
    fun stopCallRing(context: Context, callId: String?) {
        if (callId == null || CallRingService.activeCallId == null || CallRingService.activeCallId == callId) {
            CallRingService.lastCallId = callId ?: CallRingService.activeCallId
            CallRingService.activeCallId = null
            CallFallbackHelper.stopFallback()
            try {
                val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                mgr.cancel(7301)
            } catch (e: Exception) {}
            if (CallRingService.ringing) {
                try {
                    context.stopService(Intent(context, CallRingService::class.java))
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * Request code 1 with FLAG_UPDATE_CURRENT means every call updates one shared PendingIntent,
     * so the latest json replaces the extras of earlier ones. Unlike the message intents, no
     * per-notification action is set.
     */
    @JvmStatic
    fun createCallPendingIntent(context: Context, json: String): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
            .putExtra("torvorix_call", json)
        return PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

}
