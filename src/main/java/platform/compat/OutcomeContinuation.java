/*
 * Turns a one-shot OutcomeReceiver callback into the resumption of a coroutine continuation. The
 * inherited AtomicBoolean starts false and is set by the first callback to arrive. That caller
 * resumes the continuation, and any later onResult or onError is ignored.
 */
package platform.compat;

import android.os.OutcomeReceiver;

import kotlin.coroutines.Continuation;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Result;

/**
 * Bridges the Android callback-based {@link android.os.OutcomeReceiver} into a
 * continuation, which is resumed at most once.
 *
 * @see android.os.OutcomeReceiver
 */
public final class OutcomeContinuation extends AtomicBoolean implements OutcomeReceiver {

    public final Continuation continuation;

    public OutcomeContinuation(Continuation continuation) {
        super(false);
        this.continuation = continuation;
    }

    @Override
    public void onError(Throwable error) {
        if (compareAndSet(false, true)) {
            // Errors are wrapped as a failed Result, so the suspended caller sees the exception
            // thrown.
            continuation.resumeWith(
                new Result.Failure(error));
        }
    }

    @Override
    public void onResult(Object result) {
        if (compareAndSet(false, true)) {
            // The success value is passed as is, which is how a successful Kotlin Result is
            // represented.
            continuation.resumeWith(
                result);
        }
    }

    @Override
    public String toString() {
        // Reports whether an outcome has already been received.
        return "ContinuationOutcomeReceiver(outcomeReceived = " + get() + ")";
    }
}
