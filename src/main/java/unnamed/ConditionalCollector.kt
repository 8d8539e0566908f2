/*
 * Implements drop-while over emitted values: each is tested by predicate until one fails, after
 * which the shared handled flag stays true and fallback receives that value and every later one.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

// Drops values while the predicate holds, then passes every value on.
class ConditionalCollector : FlowCollector<Any?> {
    val handled: Ref.BooleanRef
    val fallback: FlowCollector<Any?>
    val predicate: SuspendBlock

    constructor(handled: Ref.BooleanRef, fallback: FlowCollector<Any?>, predicate: SuspendBlock) {
        this.handled = handled
        this.fallback = fallback
        this.predicate = predicate
    }

    override suspend fun emit(value: Any?) {
        if (handled.element) {
            fallback.emit(value)
            return
        }

        // The result is cast, so predicate must return a Boolean.
        if (predicate(value) as Boolean) {
            return
        }

        handled.element = true
        fallback.emit(value)
    }
}
