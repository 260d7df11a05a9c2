/*
 * Tracks running and finished processes, tells registered listeners when processes are added,
 * removed, replaced or change state, and reports the first unfinished process's progress to
 * front-most observers. Processes sit in a synchronized TreeSet, so every iteration is wrapped in
 * a block locked on that set, and callers receive copied lists. The constructor starts a timer
 * that runs notifyTask every 500 ms. That task submits a ProgressNotifier to the executor only
 * once the previous one has begun, so notification passes never pile up behind a busy executor.
 * When a process reports it is done, fireCurrentStateChanged swaps it for its terminated form on
 * the executor and triggers an extra notification pass.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.FrontMostProcessObserver;
import com.zalvevio.api.base.process.ProcessListener;
import com.zalvevio.api.base.process.ProcessManager;
import com.zalvevio.api.base.process.TerminatedProcess;
import com.zalvevio.api.base.session.ApplicationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class BaseProcessManager implements ProcessManager {
	/**
	 * Kept in the TreeSet's natural ordering, so ClcProcess instances must be mutually comparable;
	 * the field is package-visible so the helper tasks can lock and change it.
	 */
	final Set<ClcProcess> processes;
	final Collection<ProcessListener> listeners;
	private final List<FrontMostProcessObserver> frontMostObservers;
	private final ApplicationContext applicationContext;
	final Executor executor;
	Runnable notifyTask;
	private Timer timer;

	public BaseProcessManager(ApplicationContext context, Executor processExec) {
		processes = Collections.synchronizedSet(new TreeSet<ClcProcess>());
		// Copy-on-write lists let the fire methods and the notifier iterate while other threads
		// add or remove listeners or observers, without any locking.
		listeners = new CopyOnWriteArrayList<ProcessListener>();
		frontMostObservers = new CopyOnWriteArrayList<FrontMostProcessObserver>();
		applicationContext = context;
		executor = processExec;
		initialize();
	}

	private void initialize() {
		scheduleNotifications();
	}

	@Override
	public void observeFrontMostProcess(FrontMostProcessObserver observer){
		frontMostObservers.add(observer);
	}
	
	public void removeFrontMostProcessObserver(FrontMostProcessObserver observer) {
		frontMostObservers.remove(observer);
	}
	
	void notifyFrontMostProgress(int progress, String description) {
		for (FrontMostProcessObserver frontMostObserver : frontMostObservers) {
			frontMostObserver.setFrontmostProgress(progress, description);
		}
	}
	
	final void resetFrontMostObservers() {
		for (FrontMostProcessObserver frontMostObserver : frontMostObservers) {
			frontMostObserver.resetFrontMostStatus();
		}
	}
	
	private void scheduleNotifications() {
		AtomicBoolean pleaseReschedule = new AtomicBoolean(true);
		Runnable notifier = new ProgressNotifier(this, pleaseReschedule);
		notifyTask  = new ReschedulingNotifier(this, pleaseReschedule,
				notifier);
		TimerTask timerTask = new NotifyTimerTask(this);
		timer = new Timer("Process Manager Notify");
		// Both the first delay and the period are 500 ms; converting milliseconds to milliseconds
		// leaves the value unchanged.
		long delay = TimeUnit.MILLISECONDS.convert(500, TimeUnit.MILLISECONDS);
		timer.scheduleAtFixedRate(timerTask, delay, delay);
	}

	@Override
	public boolean isThereAnyRunningProcess() {
		return getLocalRunningProcesses().size() > 0;
	}

	/**
	 * @return A {@link List} of the running {@link ClcProcess}.
	 */
	@Override
	public List<ClcProcess> getLocalRunningProcesses() {
		List<ClcProcess> running = new ArrayList<>();
		synchronized (processes) {
			for (ClcProcess clcProcess : processes) {
				// A process counts as running only if it is unfinished and asks for a shutdown
				// warning; unfinished processes that do not warn are left out.
				if (clcProcess.isDone() == false && clcProcess.giveShutDownWarning() == true)
					running.add(clcProcess);
			}
		}
		return running;
	}

	@Override
	public void addProcess(ClcProcess process) {
		// A start time of 0 is treated as unset and stamped with the current time, so a process
		// that already carries a start time keeps it.
		if (process.getStartTime() == 0)
			process.setStartTime(System.currentTimeMillis());
		synchronized (processes) {
			processes.add(process);
		}
		fireProcessAdded(process);
	}

	private void substituteProcessAsync(ClcProcess oldProcess, ClcProcess newProcess) {
		executor.execute(new ProcessSubstitutionTask(this, oldProcess, newProcess));
	}

	@Override
	public void removeProcess(ClcProcess process) {
		if (process == null) {
			return;
		}
		synchronized (processes) {
			processes.remove(process);
		}
		// Listeners are told before cleanup runs, so they can still read the process.
		fireProcessRemoved(process);
		process.cleanup();
	}

	@Override
	public void removeAllFinished() {
		ArrayList<ClcProcess> toRemove = new ArrayList<ClcProcess>();
		synchronized (processes) {
			for (ClcProcess clcProcess : processes) {
				if (clcProcess.isDone())
					toRemove.add(clcProcess);
			}
		}
		// Removal happens after the lock is released, so listener callbacks and cleanup never run
		// while the set is held.
		for (ClcProcess clcProcess : toRemove) {
			removeProcess(clcProcess);
		}
	}

	@Override
	public Collection<ClcProcess> getProcesses() {
		List<ClcProcess> all;
		synchronized (processes) {
			all = new ArrayList<ClcProcess>(processes);
		}
		return all;
	}

	public ClcProcess getProcess(String description) {
		synchronized (processes) {
			for (ClcProcess clcProcess : processes) {
				// Returns the first match in set order, or null when none matches.
				if (clcProcess.getDescription().equals(description))
					return clcProcess;
			}
		}
		return null;
	}

	private void fireProcessAdded(ClcProcess process) {
		for (ProcessListener listener : listeners) {
			listener.processAdded(process);
		}
	}

	final void fireProcessSubstituted(ClcProcess oldProcess, ClcProcess newProcess) {
		for (ProcessListener listener : listeners) {
			listener.processSubstituted(oldProcess, newProcess);
		}
	}

	private void fireProcessRemoved(ClcProcess process) {
		for (ProcessListener listener : listeners) {
			listener.processRemoved(process);
		}
	}

	public void fireCurrentStateChanged(final ClcProcess process) {
		// The TerminatedProcess check stops a replacement from being replaced again when it
		// reports its own state.
		if (process.isDone() && !(process instanceof TerminatedProcess)) {
			substituteProcessAsync(process, process.createTerminatedProcess(applicationContext));
			// Runs the rescheduling gate at once instead of waiting up to 500 ms for the next
			// timer tick.
			executor.execute(notifyTask);
		}
		// Each listener call is a separate executor task, so its order relative to other listeners
		// and to the substitution depends on the executor.
		for (final ProcessListener processListener : listeners) {
			executor.execute(new Runnable(){
				@Override
				public void run() {
					processListener.currentProcessStateChanged(process);					
				}
			});
		}
	}


	@Override
	public void addProcessListener(ProcessListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeProcessListener(ProcessListener listener) {
		listeners.remove(listener);
	}
}
