/*
 * Lets a background step report on the main thread; if no eventSink is set when it runs, the event
 * is dropped.
 */
package unnamed

/**
 * Hands a picker event to the handler's event sink; FilePickerHandler posts it to the main looper.
 */
class PickerEventRunnable(
    private val handler: FilePickerHandler,
    private val isFinal: Boolean,
) : Runnable {
    override fun run() {
        handler.eventSink?.success(isFinal)
    }
}
