/*
 * Exercises FilePickerHandler through MainActivity's activity results under Robolectric. answer
 * either arms the handler with a live reply, type, arguments and event sink, or leaves it unarmed
 * for the lost-process path. It then delivers the result through the shadow activity and blocks up
 * to 10 s for the reply, since picks finish on a coroutine. Replies are flattened to lists so
 * tests compare them directly, and events gathers the reading events.
 */
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.torvorix.app.MainActivity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import unnamed.ConditionalCollector
import unnamed.LostDataStore
import unnamed.MethodResult
import unnamed.PickerEventSink
import unnamed.SuspendBlock
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class FilePickerTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val handler get() = activity.filePickerHandler
    private val replies = LinkedBlockingQueue<List<Any?>>()
    private val events = mutableListOf<Any?>()

    /** The caller's MethodResult: each reply as ["success", value] or ["error", code, message]. */
    private val result = object : MethodResult {
        override fun success(result: Any?) = replies.put(listOf("success", result))
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            replies.put(listOf("error", errorCode, errorMessage))
    }

    @Before
    fun open() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // LostDataStore is a process-wide object, so flags left by an earlier test are cleared.
        LostDataStore.pendingRestore = false
        LostDataStore.waitingResult = null
    }

    /** The caller starts a pick or save for requestCode; Android hands the activity the answer. */
    private fun answer(requestCode: Int, resultCode: Int, data: Intent?, type: String = "any",
                       arguments: HashMap<String, Any>? = null, live: Boolean = true): List<Any?> {
        if (live) {
            handler.pendingResult = result
            handler.pickerType = type
            handler.pickerArguments = arguments
            handler.eventSink = object : PickerEventSink {
                override fun success(event: Any?) {
                    events.add(event)
                }
            }
        }
        val request = Intent(Intent.ACTION_GET_CONTENT)
        // Registering the request lets receiveResult deliver resultCode and data to
        // onActivityResult under the same code.
        activity.startActivityForResult(request, requestCode)
        shadowOf(activity).receiveResult(request, resultCode, data)
        val reply = replies.poll(10, TimeUnit.SECONDS)!!
        // Idling after the reply runs PickerEventRunnable posts still queued on the main looper,
        // so events is complete.
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    private fun file(name: String, text: String): Uri =
        Uri.fromFile(File(activity.filesDir, name).apply { writeText(text) })

    @Suppress("UNCHECKED_CAST")
    private fun files(reply: List<Any?>) = reply[1] as List<Map<String, Any?>>

    @Test
    fun opensAndHandsItsIntentsAndResultsOn() {
        assertTrue(MainActivity.resumed)
        controller.pause()
        assertFalse(MainActivity.resumed)
        controller.newIntent(Intent().putExtra("torvorix_note", "{}"))
        assertEquals("{}", activity.intent.getStringExtra("torvorix_note"))
        // A cancelled pick still gets a success reply, showing that results reach the handler
        // after a new intent.
        assertEquals("success", answer(20304, Activity.RESULT_CANCELED, null)[0])
    }

    @Test
    fun picksOneFileWithItsBytes() {
        val reply = answer(20304, Activity.RESULT_OK, Intent().setData(file("a.txt", "hello")),
                           arguments = hashMapOf("withData" to true))
        val picked = files(reply).single()
        assertEquals("a.txt", picked["name"])
        // Five bytes for "hello", whether taken from the provider or from the copy's length.
        assertEquals(5L, picked["size"])
        assertEquals("hello", File(picked["path"] as String).readText())
        assertArrayEquals("hello".toByteArray(), picked["bytes"] as ByteArray)
        // One true when reading starts and one false when it ends, for the whole pick.
        assertEquals(listOf<Any?>(true, false), events)
    }

    @Test
    fun picksSeveralFilesUpToMaxSelection() {
        val clip = ClipData.newRawUri("", file("a.txt", "1"))
        clip.addItem(ClipData.Item(file("b.txt", "22")))
        clip.addItem(ClipData.Item(file("c.txt", "333")))
        // maxSelection 2 keeps the first two of the three clip items in order; without withData no
        // bytes are read.
        handler.maxSelection = 2
        val picked = files(answer(20304, Activity.RESULT_OK, Intent().apply { clipData = clip }))
        assertEquals(listOf("a.txt", "b.txt"), picked.map { it["name"] })
        assertNull(picked[1]["bytes"])
    }

    @Test
    fun picksADirectoryAsAPathWithoutEvents() {
        // The percent-encoded tree id "primary:Music" resolves under shared storage to a path
        // ending in /Music.
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic")
        val reply = answer(20304, Activity.RESULT_OK, Intent().setData(tree), type = "dir")
        assertTrue((reply[1] as String).endsWith("/Music"))
        // Directory picks send no reading events.
        assertEquals(emptyList<Any?>(), events)
    }

    @Test
    fun cancelGivesNullAndAnotherCodeAnError() {
        assertEquals(listOf("success", null), answer(20304, Activity.RESULT_CANCELED, null))
        // A result code other than OK or CANCELED is reported as "unknown_result".
        assertEquals("unknown_result", answer(20304, Activity.RESULT_FIRST_USER, null)[1])
    }

    @Test
    fun savesTheBytesToTheChosenLocation() {
        val target = Uri.parse("content://com.android.providers.downloads.documents/document/42")
        val written = ByteArrayOutputStream()
        // The shadow resolver returns this stream from openOutputStream for target, so the written
        // bytes can be checked.
        shadowOf(activity.contentResolver).registerOutputStream(target, written)
        handler.pendingBytes = byteArrayOf(1, 2, 3)
        assertEquals(listOf("success", target.toString()), answer(20305, Activity.RESULT_OK, Intent().setData(target)))
        assertArrayEquals(byteArrayOf(1, 2, 3), written.toByteArray())

        assertEquals(listOf("success", null), answer(20305, Activity.RESULT_CANCELED, null))
        // An OK result without a URI is "unknown_result" as well.
        assertEquals("unknown_result", answer(20305, Activity.RESULT_OK, Intent())[1])
    }

    /**
     * Stores a started pick the way the handler keeps one, so the next result is handled as a pick
     * whose process was lost.
     */
    private fun storePendingPick() = activity.getSharedPreferences("flutter_file_picker_lost_data", 0).edit()
        .putString("pending_request", """{"type":"any","maxSelection":0,"arguments":{"withData":true}}""")
        .commit()

    @Test
    fun restoresAPickLostWithTheProcess() {
        // With nothing pending and no live reply the result is not claimed, so the activity's
        // default handling runs.
        assertFalse(handler.onActivityResult(20304, Activity.RESULT_OK, null))

        storePendingPick()
        // The restored outcome reaches waitingResult as the stored map, with files and Base64
        // bytes decoded. It is consumed on delivery, so nothing is left to read.
        LostDataStore.waitingResult = result
        val reply = answer(20304, Activity.RESULT_OK, Intent().setData(file("a.txt", "hi")), live = false)
        @Suppress("UNCHECKED_CAST")
        val picked = ((reply[1] as Map<String, Any?>)["files"] as List<Map<String, Any?>>).single()
        assertEquals("a.txt", picked["name"])
        assertArrayEquals("hi".toByteArray(), picked["bytes"] as ByteArray)
        assertNull(LostDataStore.readLostResult(activity))
    }

    @Test
    fun keepsALostPicksErrorUntilItIsRead() {
        storePendingPick()
        // With no waiting result the error is kept as lost_result and can be read only once.
        handler.onActivityResult(20304, Activity.RESULT_FIRST_USER, null)
        assertEquals("unknown_result", LostDataStore.readLostResult(activity)!!["errorCode"])
        assertNull(LostDataStore.readLostResult(activity))
    }

    @Test
    fun conditionalCollectorDropsOnlyLeadingMatches() = runBlocking {
        val passed = mutableListOf<Any?>()
        val below3 = SuspendBlock(null, null, { (it as Int) < 3 }, SuspendBlock.TEST)
        // With SuspendBlock as predicate, 1 and 2 are dropped while they match. Then 5 ends the
        // dropping, so the later 1 passes, as with dropWhile.
        flowOf(1, 2, 5, 1, 7).collect(ConditionalCollector(Ref.BooleanRef(), FlowCollector { passed.add(it) }, below3))
        assertEquals(listOf<Any?>(5, 1, 7), passed)
    }
}
