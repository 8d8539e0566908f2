/*
 * Declares the callback shapes through which picker replies, events and activity results travel,
 * and a three-way outcome enum.
 */
package unnamed

import android.content.Intent

/** The caller's reply to one method call. */
interface MethodResult {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
}

/** Gets the picker's events: true when reading starts, false when it ends. */
interface PickerEventSink {
    fun success(event: Any?)
}

interface ActivityResultListener {
    /**
     * Returns true when it consumed the result, so MainActivity skips its default handling.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
}

enum class PickerOutcome { DELIVER, CANCEL, FAIL }
