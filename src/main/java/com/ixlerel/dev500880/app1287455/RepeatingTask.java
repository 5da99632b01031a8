/*
 * Runs a task on a Handler bound to the constructing thread, every intervalMs (500 ms), with the
 * first run one interval after start. Each tick reschedules itself after the task returns.
 */
package com.ixlerel.dev500880.app1287455;

import android.os.Handler;

public final class RepeatingTask {

    //----------------------  Data ----------------------

    int intervalMs = 500;

    private boolean running;

    Runnable task;

    Handler handler;

    Runnable tickRunnable;

    //----------------------  Live cycle ----------------------

    public RepeatingTask(Runnable task) {
        this.task = task;
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                // A null task ends the loop without rescheduling.
                if (null == RepeatingTask.this.task)
                    return;
                RepeatingTask.this.task.run();
                handler.postDelayed(tickRunnable, intervalMs);
            }
        };
        handler = new Handler();
    }

    //----------------------  Public ----------------------

    public void start() {
        // This guard keeps repeated start calls from posting a second chain of ticks.
        if (running)
            return;

        handler.postDelayed(tickRunnable, intervalMs);
        running = true;
    }

    public void stop() {
        handler.removeCallbacks(tickRunnable);
        running = false;
    }
}
