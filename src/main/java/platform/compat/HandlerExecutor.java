package platform.compat;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * An Executor that posts runnables to a Handler; they run on the handler's thread.
 * In modes 0 and 1 a failed post is rejected, otherwise it is ignored.
 */
public final class HandlerExecutor implements Executor {

    public final int mode;
    public final Handler handler;

    /**
     * mode only decides how a failed post is handled.
     */
    public HandlerExecutor(Handler handler, int mode) {
        this.mode = mode;
        this.handler = handler;
    }

    /**
     * Every mode posts to the main looper; mode 3 behaves the same as the default.
     */
    public HandlerExecutor(int mode) {
        this.mode = mode;
        switch (mode) {
            case 3:
                handler = new Handler(Looper.getMainLooper());
                return;
            default:
                handler = new Handler(Looper.getMainLooper());
                return;
        }
    }

    @Override
    public void execute(Runnable runnable) {
        switch (mode) {
            case 0:
            case 1:
                // Handler.post returns false when the looper is quitting; modes 0 and 1 raise this
                // as a rejection, while other modes drop the runnable silently.
                if (!handler.post(runnable)) {
                    throw new RejectedExecutionException(handler + " is shutting down");
                }
                return;
            default:
                handler.post(runnable);
                return;
        }
    }
}
