package app.device;

import android.os.Handler;

/**
 * Handler() binds to the Looper of the constructing thread, so create the timer on a thread that
 * has a Looper. Ticks run on that thread.
 */
public class PeriodicTimer {
    public interface Tick {
        public void onTick();
    }
    private Runnable tickRunnable;
    private Tick callback;
    private Handler handler;
    private int intervalMs;
    private boolean running;

    public PeriodicTimer(Tick callback) {
        this.tickRunnable = new Runnable() {
            @Override
            public void run() {
                PeriodicTimer.this.callback.onTick();
                // The next tick is scheduled after onTick returns, so the period is intervalMs
                // plus the callback's run time. An exception in onTick, or stop() called from it,
                // ends the chain.
                if (PeriodicTimer.this.running) {
                    PeriodicTimer.this.handler.postDelayed(PeriodicTimer.this.tickRunnable, PeriodicTimer.this.intervalMs);
                }
            }
        };
        this.handler = new Handler();
        this.callback = callback;
    }

    public boolean isRunning() {
        return this.running;
    }

    public void start(int intervalMs) {
        this.intervalMs = intervalMs;
        // The first tick runs right away. Each call starts a new chain, so call stop() before
        // starting again.
        this.handler.post(this.tickRunnable);
        this.running = true;
    }

    public void stop() {
        this.handler.removeCallbacks(this.tickRunnable);
        this.running = false;
    }
}
