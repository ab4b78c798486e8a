// Stand-in for the vendor framework's scheduler: a named timer that runs one task after a delay.
package com.adventnet.management.scheduler;

import java.util.Timer;
import java.util.TimerTask;

public class Scheduler {

    private final String name;
    private final Timer timer;
    private final Runnable task;
    private final long delayMillis;
    private boolean stopped;

    public Scheduler(String name, Runnable task, long delayMillis) {
        this.name = name;
        this.task = task;
        this.delayMillis = delayMillis;
        this.timer = new Timer(name, true);
    }

    public String getName() {
        return name;
    }

    public void start() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        }, delayMillis);
    }

    /** Stops the timer, so the task no longer runs if it has not run yet; false when already stopped. */
    public synchronized boolean stopThis() {
        if (stopped) {
            return false;
        }
        timer.cancel();
        stopped = true;
        return true;
    }

    public boolean cleanUp() {
        timer.purge();
        return true;
    }
}
