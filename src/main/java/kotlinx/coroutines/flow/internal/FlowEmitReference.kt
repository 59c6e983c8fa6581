/*
 * Presents FlowCollector.emit as a plain three-argument function of collector, value and
 * continuation, so callers can run the suspending emit with an explicit continuation. The
 * superclass arguments record arity 3, the owner class, the name and the JVM signature.
 */
package kotlinx.coroutines.flow.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.flow.FlowCollector

object FlowEmitReference : FunctionReferenceImpl(
    3,
    FlowCollector::class.java,
    "emit",
    "emit(Ljava/lang/Object;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0
), Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?> {
    // Runs the suspending emit with the caller's continuation and returns its result.
    override fun invoke(collector: FlowCollector<Any?>, value: Any?, continuation: Continuation<Unit>): Any? {
        val emitValue: suspend () -> Unit = { collector.emit(value) }
        // Starting without interception runs emit on the current thread. If emit suspends,
        // COROUTINE_SUSPENDED is returned and the given continuation is resumed later.
        return emitValue.startCoroutineUninterceptedOrReturn(continuation)
    }
}
