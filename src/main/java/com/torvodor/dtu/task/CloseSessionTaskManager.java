/*
 * Keeps one Timer that runs CloseSessionTask; startTask cancels any earlier timer before creating
 * a new one, so repeated starts do not leave two sweeps running, and cancelTask stops it.
 */
package com.torvodor.dtu.task;

import java.util.Timer;

public class CloseSessionTaskManager {

    private Timer closeSessionTimer;
    private static CloseSessionTaskManager instance = null;

    public static CloseSessionTaskManager getInstance() {
        if (instance == null) {
            instance = new CloseSessionTaskManager();
        }
        return instance;
    }

    public void startTask() {
        if (closeSessionTimer != null) {
            closeSessionTimer.cancel();
        }
        closeSessionTimer = new Timer();
        long alterActiveMillisecond = 3 * 60 * 1000;
        // The first sweep waits 210000 ms (the 180000 idle limit plus 30000), then repeats every
        // 60000 ms.
        long delay = alterActiveMillisecond + (30 * 1000);
        long period = 1 * 60 * 1000;
        closeSessionTimer.scheduleAtFixedRate(new CloseSessionTask(alterActiveMillisecond), delay, period);
    }

    public void cancelTask() {
        if (closeSessionTimer != null) {
            closeSessionTimer.cancel();
            closeSessionTimer = null;
        }
    }
}
