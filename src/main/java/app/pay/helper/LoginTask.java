package app.pay.helper;

import java.util.concurrent.ScheduledFuture;

/**
 * Polled task that waits until it is marked ready, then runs its callback once and stops its own
 * schedule.
 */
public class LoginTask implements Runnable {
    public interface Callback {
        void onExecute();
    }

    private volatile boolean ready = false;
    private volatile boolean done = false;
    private volatile ScheduledFuture future;
    private volatile Callback callback;

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setFuture(ScheduledFuture future) {
        this.future = future;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Until both setReady(true) and setCallback happen, every tick is a no-op and the schedule
        // keeps polling.
        if (!ready || done || callback == null) {
            return;
        }
        // done is set before the callback so a later tick returns at once; cancel(false) lets a
        // running tick finish rather than interrupting it.
        done = true;
        if (future != null) {
            future.cancel(false);
        }
        callback.onExecute();
    }
}
