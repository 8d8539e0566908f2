/*
 * Serves two roles chosen by kind. Each role uses only its own constructor fields and leaves the
 * others null, and the !! assertions throw when that kind's field is missing.
 */
package unnamed

import android.net.Uri

/**
 * A suspend block of one argument, of two kinds. SAVE (1), for request 20305: writes the handler's
 * pendingBytes to uri through the content resolver and finishes the handler with that URI; its
 * argument is the coroutine scope. TEST (0): answers test(value), as ConditionalCollector's
 * predicate.
 */
class SuspendBlock(
    private val handler: FilePickerHandler?,
    private val uri: Uri?,
    private val test: (suspend (Any?) -> Boolean)?,
    private val kind: Int,
) : suspend (Any?) -> Any? {

    override suspend fun invoke(value: Any?): Any? {
        // Any kind other than TEST takes the save path.
        if (kind == TEST) return test!!(value)
        val handler = handler!!
        try {
            // With pendingBytes null the stream is opened and closed with nothing written, and the
            // handler still finishes with the URI.
            handler.activity.contentResolver.openOutputStream(uri!!)!!.use { out ->
                handler.pendingBytes?.let { out.write(it) }
            }
            handler.finishWithResult(uri.toString())
        } catch (e: Exception) {
            // Failures to open or write, including a null stream or uri, finish with "save_failed"
            // instead of throwing.
            handler.finishWithError("save_failed", e.toString())
        }
        return null
    }

    companion object {
        const val TEST = 0
        const val SAVE = 1
    }
}
