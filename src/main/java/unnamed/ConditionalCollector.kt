package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

// Drops values while the predicate holds, then passes every value on.
class ConditionalCollector : FlowCollector<Any?> {
    val handled: Ref.BooleanRef;
    val fallback: FlowCollector<Any?>;
    val predicate: SuspendBlock;

    constructor(h: Ref.BooleanRef, fall: FlowCollector<Any?>, pred: SuspendBlock) {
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
