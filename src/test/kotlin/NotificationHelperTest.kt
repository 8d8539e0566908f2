/*
 * Robolectric tests that drive NotificationHelper's static helpers against shadowed Android
 * services and check what they leave behind: posted notifications and channels, builder fields,
 * registered receivers, started services, moved files, tooltips and the WebView package. Each test
 * reads results back through shadowOf(...) on the application, its package manager or the
 * notification manager. MainActivity.resumed is a static flag shared by every test, so the push
 * tests set it before posting and put it back to false before they assert.
 */
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Looper
import android.widget.ImageView
import com.torvorix.app.CallRingService
import com.torvorix.app.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import unnamed.NotificationHelper
import unnamed.TooltipPopupHandler
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NotificationHelperTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the notification manager is looked up on each use, and the !! fails at once if
     * the service is missing.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!

    /**
     * The defaults come first in hashMapOf, so a pair with the same key replaces them: push("type"
     * to "INCOMING_CALL") sends type INCOMING_CALL with display "1".
     */
    private fun push(vararg pairs: Pair<String, Any>) =
        NotificationHelper.showNotification(app, hashMapOf("display" to "1", "type" to "BOOKING", *pairs))

    @Test
    fun showsAPushNotificationThatOpensTheApp() {
        MainActivity.resumed = false
        push("title" to " ", "body" to "Paid", "notificationId" to "42", "channel" to "torvorix_alerts")
        // The test expects notificationId "42" to be posted under id 100042.
        val n = shadowOf(manager).getNotification(100042)
        assertEquals("torvorix_alerts", n.channelId)
        // The title sent is a single space, yet the shown title must not be blank, so a blank
        // title has to be replaced.
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE)!!.isNotBlank())
        assertEquals("Paid", n.extras.getString(Notification.EXTRA_BIG_TEXT))
        // The content intent must open MainActivity and carry the whole payload as a JSON string
        // in the "torvorix_note" extra.
        val opened = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("Paid", JSONObject(opened.getStringExtra("torvorix_note")!!).getString("body"))
        assertEquals(2, manager.notificationChannels.size)

        // A non-numeric id and no channel key: the second notification goes to torvorix_general,
        // and the channel count stays at 2, so posting again creates no duplicate channels.
        push("notificationId" to "x")
        val channels = shadowOf(manager).allNotifications.map { it.channelId }.toSet()
        assertEquals(setOf("torvorix_alerts", "torvorix_general"), channels)
        assertEquals(2, manager.notificationChannels.size)
    }

    @Test
    fun skipsCallsUnflaggedMessagesAndAResumedApp() {
        MainActivity.resumed = false
        push("type" to "INCOMING_CALL")
        push("display" to "0")
        MainActivity.resumed = true
        push()
        MainActivity.resumed = false
        assertEquals(0, shadowOf(manager).size())
    }

    @Test
    fun builderHelpersSetWhatTheyName() {
        val builder = NotificationHelper.createNotificationBuilder(app, "ch").setSmallIcon(1)
        NotificationHelper.setNoBadgeIcon(builder)
        NotificationHelper.setColorized(builder, true)
        NotificationHelper.setGroupAlertBehavior(builder, Notification.GROUP_ALERT_SUMMARY)
        NotificationHelper.setShortcutId(builder, "s1")
        NotificationHelper.setTimeoutAfter(builder, 5000)
        // The settings text is set to "x" first, so the null checked below shows that
        // clearSettingsText removed it and is not just the default.
        NotificationHelper.clearSettingsText(builder.setSettingsText("x"))
        val n = builder.build()
        assertEquals("ch", n.channelId)
        assertEquals(Notification.BADGE_ICON_NONE, n.badgeIconType)
        assertTrue(n.extras.getBoolean(Notification.EXTRA_COLORIZED))
        assertEquals(Notification.GROUP_ALERT_SUMMARY, n.groupAlertBehavior)
        assertEquals("s1", n.shortcutId)
        assertEquals(5000L, n.timeoutAfter)
        assertNull(n.settingsText)

        val icon = NotificationHelper.createAdaptiveIcon(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        assertEquals(Icon.TYPE_ADAPTIVE_BITMAP, icon.type)
        val input = RemoteInput.Builder("k")
        NotificationHelper.allowDataType(input, "image/png")
        assertTrue(input.build().allowedDataTypes!!.contains("image/png"))
    }

    @Test
    fun registersReceiversAndStartsAForegroundService() {
        var received = 0
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received++
            }
        }
        NotificationHelper.registerReceiverDefault(app, receiver, IntentFilter("a"))
        NotificationHelper.registerReceiverExported(app, receiver, IntentFilter("b"))
        // Registration order gives the list order: flags 0 for the default call, RECEIVER_EXPORTED
        // for the exported one.
        assertEquals(listOf(0, Context.RECEIVER_EXPORTED), shadowOf(app).registeredReceivers.map { it.flags })
        app.sendBroadcast(Intent("a"))
        // Broadcasts are queued on the main looper; without idling it, received would still be 0.
        shadowOf(Looper.getMainLooper()).idle()
        // The same receiver is registered under filters "a" and "b", and only the "a" registration
        // matches, so it runs once.
        assertEquals(1, received)

        NotificationHelper.startForegroundServiceCompat(app, Intent(app, CallRingService::class.java))
        assertEquals(CallRingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun instantAppFlagIsCachedPerApplication() {
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        // This edits the package info that the shadow package manager hands out, so the helper
        // sees the instant flag.
        info.privateFlags = info.privateFlags or ApplicationInfo.PRIVATE_FLAG_INSTANT
        assertTrue(NotificationHelper.isInstantApp(app))
        info.privateFlags = 0
        // Clearing the flag changes nothing, which shows the first answer is cached for this
        // application.
        assertTrue(NotificationHelper.isInstantApp(app))
    }

    @Test
    fun movesAFileOverAnExistingOne() {
        val from = File(app.filesDir, "from").apply { writeText("new") }
        val to = File(app.filesDir, "to").apply { writeText("old") }
        assertTrue(NotificationHelper.moveFile(from, to))
        assertEquals("new", to.readText())
        assertFalse(from.exists())
        // The source is gone after the first move, so a second move returns false.
        assertFalse(NotificationHelper.moveFile(from, to))
    }

    @Test
    fun setsATooltipAndShowsOneByHandBefore26() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = ImageView(activity)
        activity.setContentView(view)
        NotificationHelper.setTooltip(view, "Call")
        assertEquals("Call", view.tooltipText)

        val handler = TooltipPopupHandler(view, "Call")
        // A long click must make the handler the static active one and show a popup window; hide()
        // clears that static again.
        view.performLongClick()
        assertSame(handler, TooltipPopupHandler.activeHandler)
        assertTrue(shadowOf(app).latestPopupWindow.isShowing)
        handler.hide()
        assertNull(TooltipPopupHandler.activeHandler)
    }

    @Test
    fun webViewPackage() {
        val info = PackageInfo().apply { packageName = "com.android.webview" }
        ShadowWebView.setCurrentWebViewPackage(info)
        // The helper must return the very PackageInfo object that ShadowWebView was given.
        assertSame(info, NotificationHelper.getWebViewPackage())
    }
}
