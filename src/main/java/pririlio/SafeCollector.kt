package pririlio

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes emissions on to [collector], but only from the coroutine context the flow is collected in.
 */
class SafeCollector<T>(
    @JvmField val collector: FlowCollector<T>,
    @JvmField val collectContext: CoroutineContext
) : FlowCollector<T> {
    private val collectContextSize = collectContext.fold(0) { count, _ -> count + 1 }

    override suspend fun emit(value: T) {
        val emitContext = currentCoroutineContext()
        if (emitContext.fold(0, FlowInvariantCheck(this)) != collectContextSize) {
            error(
                "Flow invariant is violated:\n" +
                    "\t\tFlow was collected in $collectContext,\n" +
                    "\t\tbut emission happened in $emitContext.\n" +
                    "\t\tPlease refer to 'flow' documentation or use 'flowOn' instead"
            )
        }
        @Suppress("UNCHECKED_CAST")
        suspendCoroutineUninterceptedOrReturn { cont ->
            FlowEmitters.emitFunction(collector as FlowCollector<Any?>, value, cont)
        }
    }
}
