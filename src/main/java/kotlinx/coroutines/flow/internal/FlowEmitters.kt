/*
 * Holds the singleton emit reference behind a field typed as a plain Function3.
 */
package kotlinx.coroutines.flow.internal

import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.FlowCollector

object FlowEmitters {
    val emitFunction:
        Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?> =
        FlowEmitReference
}
