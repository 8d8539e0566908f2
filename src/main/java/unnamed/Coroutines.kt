package unnamed

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

// The names the code gives to kotlinx-coroutines' FlowCollector, launch, CoroutineScope and
// Dispatchers.IO.
typealias ValueCollector = FlowCollector<Any?>

object CoroutineLauncher {
    /** Runs block in scope, with the scope as its argument. */
    @JvmStatic
    fun launch(scope: CoroutineScope, block: suspend (CoroutineScope) -> Any?): Job =
        scope.launch { block(this) }
}

object ScopeFactory {
    @JvmStatic
    fun create(dispatcher: CoroutineDispatcher): CoroutineScope = CoroutineScope(dispatcher)
}

object BackgroundDispatcher {
    @JvmField
    val INSTANCE: CoroutineDispatcher = Dispatchers.IO
}
