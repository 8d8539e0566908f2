package unnamed

import kotlin.jvm.internal.Ref

// Drops values while the predicate holds, then passes every value on.
class ConditionalCollector : ValueCollector {
    val handled: Ref.BooleanRef;
    val fallback: ValueCollector;
    val predicate: SuspendBlock;

    constructor(h: Ref.BooleanRef, fall: ValueCollector, pred: SuspendBlock) {
        handled = h
        fallback = fall
        predicate = pred
    }

    /**
     * Once the shared flag is set, later values skip the predicate entirely.
     */
    override suspend fun emit(value: Any?) {
        if (handled.element as Boolean) {
            fallback.emit(value)
            return
        }

        if (predicate(value) as Boolean) {
            return
        }

        handled.element = true
        fallback.emit(value)
    }
}
