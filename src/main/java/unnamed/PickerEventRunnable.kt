package unnamed

/**
 * Hands a picker event to the handler's event sink; FilePickerHandler posts it to the main looper.
 * kind is the event's kind; 0, the picker's progress, is the only one.
 */
class PickerEventRunnable(
    private val handler: FilePickerHandler,
    private val isFinal: Boolean,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : Runnable {
    override fun run() {
        handler.eventSink?.success(isFinal)
    }
}
