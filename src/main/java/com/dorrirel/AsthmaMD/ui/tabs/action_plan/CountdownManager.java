/*
 * Runs one second-by-second countdown for a row of the yellow plan adapter, pushing the elapsed
 * count on each tick and advancing the adapter when time runs out. Only one timer exists at a
 * time: startTimer does nothing while one runs, and stopTimer or finishing clears it so another
 * can start.
 */
package com.dorrirel.AsthmaMD.ui.tabs.action_plan;

import android.os.CountDownTimer;

import com.dorrirel.AsthmaMD.ui.tabs.action_plan.adapter.ActionPlanYellowExecutionAdapter;

public class CountdownManager {

    private final Object monitor = new Object();
    private CountDownTimer timer;
    private ActionPlanYellowExecutionAdapter adapter;
    private int secs;

    public CountdownManager(ActionPlanYellowExecutionAdapter adapter) {
        this.adapter = adapter;
    }

    public void startTimer(final int itemIndex, final int startFrom, final int waitForSeconds) {
        if (this.timer == null) {
            this.timer = new CountDownTimer(waitForSeconds * 1000, 1000) {

                public void onTick(long millisUntilFinished) {
                    // Counts up from startFrom: with startFrom 10, waitForSeconds 60 and 59000 ms
                    // left, secs is 10 + (60 - 59) = 11.
                    secs = (int) (startFrom + (waitForSeconds - millisUntilFinished / 1000));

                    synchronized (monitor) {
                        if (adapter != null) {
                            adapter.updateCountdown(itemIndex, secs);
                        }
                    }
                }

                public void onFinish() {
                    synchronized (monitor) {
                        stopTimer();
                    }

                    if (adapter != null) {
                        adapter.moveNext();
                    }
                }
            }.start();
        }
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
