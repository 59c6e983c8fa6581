/*
 * Makes cancellation of an attached operation and CancellationSignal happen only once across
 * threads. cancel flips the flags under the object's lock and then calls the targets outside it.
 * Finally it clears cancelInProgress and wakes any thread waiting on the guard's monitor.
 */
package platform.compat;

import android.os.CancellationSignal;

import jobs.CancellableJob;

import ops.OperationRef;

/**
 * Cancels the attached operation and cancellation signal, at most once.
 */
public final class CancelGuard {
    public boolean cancelled;
    /** Set while {@link #cancel()} is running. */
    public boolean cancelInProgress;
    /**
     * Must be null or an OperationRef whose target is a CancellableJob, since cancel casts it that
     * way.
     */
    public Object operation;
    /**
     * Must be null or a CancellationSignal.
     */
    public Object cancellationSignal;

    public void cancel() {
        OperationRef operation;
        CancellationSignal cancellationSignal;
        synchronized (this) {
            // Later calls return at once, even while the first is still running.
            if (this.cancelled) {
                return;
            }
            this.cancelled = true;
            this.cancelInProgress = true;
            operation = (OperationRef) this.operation;
            cancellationSignal = (CancellationSignal) this.cancellationSignal;
        }
        try {
            // The references were copied under the lock, so these cancel calls run without holding
            // this monitor.
            if (operation != null) {
                ((CancellableJob) operation.target).cancel();
            }
            if (cancellationSignal != null) {
                cancellationSignal.cancel();
            }
        } finally {
            synchronized (this) {
                this.cancelInProgress = false;
                this.notifyAll();
            }
        }
    }
}
