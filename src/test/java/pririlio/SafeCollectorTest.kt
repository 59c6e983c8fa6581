package pririlio

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SafeCollectorTest {
    @Test
    fun emitFunctionEmitsIntoCollector() {
        val got = mutableListOf<Any?>()
        val r = FlowEmitters.emitFunction(FlowCollector { got += it }, 7, Continuation(EmptyCoroutineContext) {})
        assertEquals(Unit, r)
        assertEquals(listOf<Any?>(7), got)
    }

    @Test
    fun emissionOnlyFromCollectingCoroutine() = runBlocking {
        val got = mutableListOf<Int>()
        val collector = SafeCollector(FlowCollector<Int> { yield(); got += it }, coroutineContext)
        collector.emit(1)
        coroutineScope { collector.emit(2) }

        var error: Throwable? = null
        launch { error = runCatching { collector.emit(3) }.exceptionOrNull() }.join()
        assertTrue(error is IllegalStateException)
        assertTrue(error!!.message!!.contains("Emission from another coroutine"))

        error = runCatching { withContext(CoroutineName("other")) { collector.emit(4) } }.exceptionOrNull()
        assertTrue(error!!.message!!.contains("Flow invariant is violated"))
        assertEquals(listOf(1, 2), got)
    }
}
