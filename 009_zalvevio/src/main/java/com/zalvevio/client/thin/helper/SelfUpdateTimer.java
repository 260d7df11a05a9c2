/*
 * Calls autoPopulate on the given object at a fixed interval while enabled, using one GWT Timer
 * that setEnabled starts and stops.
 */
package com.zalvevio.client.thin.helper;

import com.zalvevio.client.thin.gui.admin.AutoPopulateable;
import com.google.gwt.user.client.Timer;

public class SelfUpdateTimer {
	private int updateFrequenceMiliSeconds;
	private AutoPopulateable selfUpdateAble;
	/**
	 * Built before the constructor body runs; run reads selfUpdateAble only when it fires, after
	 * the constructor has set it.
	 */
	private Timer countDownTimer = createCountDownTimer();
	
	public SelfUpdateTimer(AutoPopulateable selfUpdateAble, int updateFrequenceMiliSeconds){
		this.updateFrequenceMiliSeconds = updateFrequenceMiliSeconds;
		this.selfUpdateAble = selfUpdateAble;
	}
	
	private Timer createCountDownTimer(){
		return new Timer(){
			public void run() {
				selfUpdateAble.autoPopulate();
			}
		};
	}
	/**
	 * true schedules a repeat every updateFrequenceMiliSeconds ms and false cancels it; enabling
	 * twice does not stack, because scheduleRepeating replaces any earlier schedule.
	 */
	public void setEnabled(boolean flag){
		if(flag)
			countDownTimer.scheduleRepeating(updateFrequenceMiliSeconds);
		else 
			countDownTimer.cancel();
	}
	
}
