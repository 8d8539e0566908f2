/*
 * Receives picker activity results and reports them through pendingResult or, when no live result
 * exists, through LostDataStore. onActivityResult maps the result code to deliver, cancel or fail.
 * A delivery posts an event and hands the work to PickResultTask or a SuspendBlock on
 * Dispatchers.IO, while cancel and fail go straight to finishWithResult(null) or finishWithError.
 * When pendingResult is null but LostDataStore.pendingRestore is set, both finish methods store
 * the outcome as lost data and answer any waiting result instead of pendingResult.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.Serializable

class FilePickerHandler(val activity: Activity) : ActivityResultListener {

    var pendingBytes: ByteArray? = null
    var pendingName: String? = null
    var pendingPath: String? = null
    var eventSink: PickerEventSink? = null

    /**
     * Live channel back to the caller; when it is null, a result for request code 20304 is
     * recovered from LostDataStore instead.
     */
    var pendingResult: MethodResult? = null
    var pickerType: String? = null
    var maxSelection = 0
    var pickerArguments: HashMap<String, Any>? = null
    var resultPending = false
    var pendingFiles: ArrayList<PickedFile>? = null

    /**
     * The runnable is posted to the main looper, so it runs on the main thread. Nothing is posted
     * without an eventSink or when the type is "dir". A delivery posts true before the work
     * starts, and both finish methods post false.
     */
    fun postEvent(isFinal: Boolean) {
        if (eventSink != null && pickerType != "dir") {
            Handler(Looper.getMainLooper()).post(PickerEventRunnable(this, isFinal))
        }
    }

    /**
     * Checks LostDataStore.pendingRestore and writes the lost data in two separate lock blocks. On
     * the restore path the error is stored as JSON under lost_result and pending_request is
     * removed. The flag is then cleared, and a waitingResult, if any, gets readLostResult once and
     * is released.
     */
    fun finishWithError(errorCode: String, errorMessage: String) {
        postEvent(false)
        val appCtx = activity.applicationContext
        // Without a live result, an interrupted pick is stored so it can be restored later.
        if (pendingResult == null && synchronized(LostDataStore) { LostDataStore.pendingRestore }) {
            synchronized(LostDataStore) {
                val lostData = JSONObject()
                    .put("errorCode", errorCode)
                    .put("errorMessage", errorMessage)
                appCtx.getSharedPreferences("flutter_file_picker_lost_data", Context.MODE_PRIVATE).edit()
                    .putString("lost_result", lostData.toString())
                    .remove("pending_request")
                    .apply()
                LostDataStore.pendingRestore = false
                LostDataStore.waitingResult?.let {
                    LostDataStore.waitingResult = null
                    it.success(LostDataStore.readLostResult(appCtx))
                }
            }
            return
        }
        // On the normal path pending_request is removed and the pending fields are cleared even
        // when there is no pendingResult to answer.
        appCtx.getSharedPreferences("flutter_file_picker_lost_data", Context.MODE_PRIVATE).edit()
            .remove("pending_request").apply()
        pendingResult?.error(errorCode, errorMessage, null)
        pendingResult = null
        pendingBytes = null
        pendingName = null
        pendingPath = null
    }

    fun finishWithResult(result: Serializable?) {
        postEvent(false)
        val appCtx = activity.applicationContext
        if (pendingResult == null && synchronized(LostDataStore) { LostDataStore.pendingRestore }) {
            // Only PickedFile entries are kept. A non-list result, including null, is not saved
            // and only drops pending_request.
            val files = (result as? ArrayList<*>)?.filterIsInstance<PickedFile>()?.let { ArrayList(it) }
            synchronized(LostDataStore) {
                if (files != null) LostDataStore.saveLostFiles(appCtx, files)
                else appCtx.getSharedPreferences("flutter_file_picker_lost_data", Context.MODE_PRIVATE).edit()
                    .remove("pending_request").apply()
                LostDataStore.pendingRestore = false
                LostDataStore.waitingResult?.let {
                    LostDataStore.waitingResult = null
                    it.success(LostDataStore.readLostResult(appCtx))
                }
            }
            return
        }
        appCtx.getSharedPreferences("flutter_file_picker_lost_data", Context.MODE_PRIVATE).edit()
            .remove("pending_request").apply()
        // With no pendingResult nothing is answered, and the pending fields keep their values.
        pendingResult?.let { flutterResult ->
            when (result) {
                is String -> flutterResult.success(result)
                is ArrayList<*> -> {
                    val maps = ArrayList<HashMap<*, *>>()
                    for (file in result) {
                        // Files whose toMap returns null are skipped: of two files where one maps
                        // to null, a one-element list is sent.
                        if (file is PickedFile) file.toMap()?.let { maps.add(it) }
                    }
                    flutterResult.success(maps)
                }
                else -> flutterResult.success(null)
            }
            pendingResult = null
            pendingBytes = null
            pendingName = null
            pendingPath = null
        }
    }

    /**
     * Returns true for 20304 and 20305 and false for every other code. The exception is 20304 when
     * neither pendingResult nor a stored pending request exists, which also returns false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == 20304) {
            if (pendingResult == null) {
                // Taking the stored arguments and setting pendingRestore in one lock ties the
                // recovered request to the lost-data path that the finish methods take.
                val args = synchronized(LostDataStore) {
                    LostDataStore.takePendingRequest(activity.applicationContext)?.also { LostDataStore.pendingRestore = true }
                } ?: return false
                pickerType = args.type
                maxSelection = args.maxSelection
                pickerArguments = args.arguments
            }
            // Any code other than RESULT_OK and RESULT_CANCELED is an error.
            when (when (resultCode) {
                Activity.RESULT_OK -> PickerOutcome.DELIVER
                Activity.RESULT_CANCELED -> PickerOutcome.CANCEL
                else -> PickerOutcome.FAIL
            }) {
                PickerOutcome.DELIVER -> {
                    postEvent(true)
                    // Reading the intent runs off the main thread on Dispatchers.IO; a null
                    // pickerType is passed as an empty string.
                    CoroutineScope(Dispatchers.IO).launch(
                        block = PickResultTask(data, this, pickerArguments, activity, maxSelection, pickerType ?: "", null)
                    )
                }
                PickerOutcome.CANCEL -> finishWithResult(null)
                PickerOutcome.FAIL -> finishWithError("unknown_result", "The picker ended with result code $resultCode.")
            }
            return true
        }
        if (requestCode == 20305) {
            // RESULT_OK without a data URI counts as failure, so the uri!! below runs only when
            // uri is set. Unlike 20304, this code has no recovery from LostDataStore.
            val uri: Uri? = data?.data
            when (when {
                resultCode == Activity.RESULT_OK && uri != null -> PickerOutcome.DELIVER
                resultCode == Activity.RESULT_CANCELED -> PickerOutcome.CANCEL
                else -> PickerOutcome.FAIL
            }) {
                PickerOutcome.DELIVER -> {
                    postEvent(true)
                    CoroutineScope(Dispatchers.IO).launch {
                        SuspendBlock(this@FilePickerHandler, uri!!, null, SuspendBlock.SAVE)(this)
                    }
                }
                PickerOutcome.CANCEL -> finishWithResult(null)
                PickerOutcome.FAIL -> finishWithError("unknown_result", "The save dialog ended without a location, with result code $resultCode.")
            }
            return true
        }
        return false
    }
}
