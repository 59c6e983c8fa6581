/*
 * Checks two helpers of the flow internals. emitFunction passes a value to a collector and returns
 * Unit. FlowInvariantCheck, used as a fold over a coroutine context, accepts the collecting
 * coroutine, throws for a different coroutine, and returns a negative count when the context has
 * other elements.
 */
package kotlinx.coroutines.flow.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SafeCollectorTest {
    @Test
    fun emitFunctionEmitsIntoCollector() {
        val got = mutableListOf<Any?>()
        // The continuation is never resumed; the call returns Unit directly.
        val r = FlowEmitters.emitFunction(FlowCollector { got += it }, 7, Continuation(EmptyCoroutineContext) {})
        assertEquals(Unit, r)
        assertEquals(listOf<Any?>(7), got)
    }

    @Test
    fun emissionOnlyFromCollectingCoroutine() = runBlocking {
        val collector = SafeCollector(FlowCollector<Int> {}, coroutineContext)
        // Number of elements in the collecting context, the result expected from a matching fold.
        val size = coroutineContext.fold(0) { n, _ -> n + 1 }
        assertEquals(size, coroutineContext.fold(0, FlowInvariantCheck(collector)))
        // coroutineScope keeps the same job for checking, so the count still matches.
        coroutineScope { assertEquals(size, coroutineContext.fold(0, FlowInvariantCheck(collector))) }

        var error: Throwable? = null
        // A launched child is a different coroutine, so the fold throws IllegalStateException.
        launch { error = runCatching { coroutineContext.fold(0, FlowInvariantCheck(collector)) }.exceptionOrNull() }.join()
        assertTrue(error is IllegalStateException)
        assertTrue(error!!.message!!.contains("Emission from another coroutine"))

        // An extra CoroutineName element makes the result negative instead of throwing.
        withContext(CoroutineName("other")) { assertTrue(coroutineContext.fold(0, FlowInvariantCheck(collector)) < 0) }
    }
}
