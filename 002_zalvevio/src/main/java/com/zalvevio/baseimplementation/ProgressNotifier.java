/*
 * Performs one notification pass: ticks every listener, then reports the progress and full
 * description of the first unfinished process in set order to front-most observers. When no
 * process is unfinished, it resets the observers instead.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.ProcessListener;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

class ProgressNotifier implements Runnable {
	final BaseProcessManager manager;
	final AtomicBoolean pleaseReschedule;

	ProgressNotifier(BaseProcessManager manager, AtomicBoolean pleaseReschedule) {
		this.manager = manager;
		this.pleaseReschedule = pleaseReschedule;
	}

	@Override
	public void run() {
		// Setting the flag first lets the next timer tick schedule another pass even while this
		// one is still running.
		pleaseReschedule.set(true);
		for (ProcessListener listener : manager.listeners) {
			listener.tick();
		}
		ArrayList<ClcProcess> toNotify;
		synchronized(manager.processes) {
			toNotify = new ArrayList<ClcProcess>(manager.processes);
		}
		boolean found = false;
		for (ClcProcess clcProcess : toNotify) {
			if(!clcProcess.isDone()){
				int progress;
				if (clcProcess.isDone())
					progress = 100;
				else
					progress = clcProcess.getProgress();
				manager.notifyFrontMostProgress(progress, clcProcess.getFullDescription());
				found=true;
				break;
			}
		}
		if(!found){
			manager.resetFrontMostObservers();
		}
	}
}
