/*
 * Drives one Android CountDownTimer for a WAIT row. It reports elapsed seconds to the adapter
 * every second and calls moveNext when the time is up. startTimer does nothing while a timer
 * exists.
 */
package com.dorrirel.AsthmaMD.ui.actionPlan;

import android.os.CountDownTimer;

public class CountdownManager {
	
	private final Object monitor = new Object();
	private CountDownTimer timer;
	private int secs;
	private ActionPlanYellowExecutionAdapter adapter;

	public CountdownManager(ActionPlanYellowExecutionAdapter adapter) {
		this.adapter = adapter;
	}
	
	public void startTimer(final int itemIndex, final int startFrom, final int waitForSeconds) {
		if( timer == null ) {
			timer = new CountDownTimer(waitForSeconds * 1000, 1000) {
			     public void onTick(long millisUntilFinished) {
			    	 // Adds the offset to seconds elapsed in this run; for example, startFrom 95,
			    	 // waitForSeconds 25 and 20000 ms left give 100.
			    	 secs = startFrom + (int) (waitForSeconds - millisUntilFinished / 1000);
						synchronized (monitor) {
							if(adapter != null) adapter.updateCountdown(itemIndex, secs);
						}			    	 
			     }

				public void onFinish() {
					synchronized (monitor) {
						// Clearing the timer lets this manager be started again.
						stopTimer();
					}
					if(adapter != null) adapter.moveNext();
				}
			}.start();
		}			
	}
	
	public void stopTimer() {
		if( timer != null ) {
			timer.cancel();
			timer = null;
		}		
	}
}
