/*
 * Robolectric tests of the platform helpers in this package, one behaviour per test. CancelGuard
 * must cancel its job and its CancellationSignal once, however often cancel is called.
 * HandlerExecutor must run work on the handler's thread and, after the looper quits, throw for
 * modes 0 and 1 but not for mode 2. OutcomeContinuation must resume only with the first outcome.
 * VersionCompat must judge release and preview builds from Build.VERSION fields, which the last
 * test overwrites and then restores.
 */
package platform.compat

import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import jobs.CancellableJob
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import ops.OperationRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PlatformCompatTest {
    @Test
    fun cancelGuardCancelsOnce() {
        var jobCancels = 0
        var signalCancels = 0
        val signal = CancellationSignal().apply { setOnCancelListener { signalCancels++ } }
        val guard = CancelGuard()
        guard.operation = OperationRef(CancellableJob { jobCancels++ })
        guard.cancellationSignal = signal
        guard.cancel()
        // The second call must reach neither the job nor the signal, which the counts of 1 below
        // check.
        guard.cancel()
        assertEquals(1, jobCancels)
        assertEquals(1, signalCancels)
        assertTrue(signal.isCanceled)
        assertTrue(guard.cancelled)
        assertFalse(guard.cancelInProgress)
    }

    @Test
    fun handlerExecutorRunsOnHandlerAndRejectsWhenQuit() {
        val thread = HandlerThread("h4").apply { start() }
        val handler = Handler(thread.looper)
        val ran = CountDownLatch(1)
        var runThread: Thread? = null
        // The latch lets the test wait up to five seconds for the posted task before it checks
        // which thread ran it.
        HandlerExecutor(handler, 0).execute { runThread = Thread.currentThread(); ran.countDown() }
        assertTrue(ran.await(5, TimeUnit.SECONDS))
        assertSame(thread, runThread)

        thread.quit()
        // Joining makes sure the looper has stopped before the executors are tried, so the
        // expected rejections do not race the quit.
        thread.join(5000)
        for (mode in 0..1) {
            assertThrows(RejectedExecutionException::class.java) { HandlerExecutor(handler, mode).execute {} }
        }
        // With mode 2, execute after the quit must return without throwing; that is the whole
        // check.
        HandlerExecutor(handler, 2).execute {}
    }

    @Test
    fun outcomeContinuationResumesOnce() {
        val results = mutableListOf<Result<Any?>>()
        // Every resume is recorded, so results shows how many outcomes got through both receivers.
        val cont = Continuation<Any?>(EmptyCoroutineContext) { results += it }
        val error = RuntimeException("boom")
        // The first receiver keeps "x" and ignores the error; the second keeps the error and
        // ignores "y". That gives exactly two entries.
        OutcomeContinuation(cont).apply { onResult("x"); onError(error) }
        val failing = OutcomeContinuation(cont).apply { onError(error); onResult("y") }
        assertEquals(listOf(Result.success("x"), Result.failure<Any?>(error)), results)
        assertEquals("ContinuationOutcomeReceiver(outcomeReceived = true)", failing.toString())
    }

    @Test
    fun versionChecks() {
        assertTrue(VersionCompat.isAtLeastS())
        assertFalse(VersionCompat.isAtLeastCodename("S")) // release build
        try {
            // At SDK 30 with codename R, the build is expected to be below S.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "CODENAME", "R")
            assertFalse(VersionCompat.isAtLeastS())
            // At SDK 30, a lower-case preview codename "t" must count as S or later, as at least
            // "s" and as not yet "U" or "baklava".
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "CODENAME", "t")
            assertTrue(VersionCompat.isAtLeastS())
            assertTrue(VersionCompat.isAtLeastCodename("s"))
            assertFalse(VersionCompat.isAtLeastCodename("U"))
            assertFalse(VersionCompat.isAtLeastCodename("baklava"))
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "CODENAME", "BAKLAVA")
            assertTrue(VersionCompat.isAtLeastCodename("Z"))
            assertTrue(VersionCompat.isAtLeastCodename("BAKLAVA"))
        } finally {
            // Restoring in finally puts back SDK 35 and REL even when an assertion above fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "CODENAME", "REL")
        }
    }
}
