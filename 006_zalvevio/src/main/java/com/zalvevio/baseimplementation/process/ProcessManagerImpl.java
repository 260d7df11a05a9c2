/*
 * Keeps a sorted set of ClcProcess objects and tells process listeners and front-most observers
 * about changes to it. The constructor starts a daemon timer that fires every 500 ms and passes a
 * notify runnable to the listener executor. That runnable ticks every listener, then reports the
 * first unfinished process to the front-most observers, or resets them when none is unfinished.
 * When fireCurrentStateChanged sees a process finish, it swaps the process for its terminated form
 * on the executor. Reads of the set take a snapshot under its monitor so that listener callbacks
 * never run while the lock is held.
 */
package com.zalvevio.baseimplementation.process;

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

/**
 * Implements the process manager implementation.
 *
 */
public class ProcessManagerImpl implements ProcessManager {

	/**
	 * The TreeSet orders processes by their natural ordering, so every added ClcProcess must be
	 * comparable with the others. Iteration over the set is only safe inside synchronized
	 * (processes).
	 */
	private final Set<ClcProcess> processes = Collections.synchronizedSet(new TreeSet<ClcProcess>());
	private final ApplicationContext manager;
	private final Executor listenerExecutor;
	private Timer notifyTimer;
	// Use a CopyOnWriteArrayList because the listener notification Executor
	// may still be operating on the old list when a listener is added/removed:
	private final Collection<ProcessListener> listeners = new CopyOnWriteArrayList<ProcessListener>();
	private final List<FrontMostProcessObserver> frontMostObserverList = new CopyOnWriteArrayList<>();
	/**
	 * Shared by the timer and by fireCurrentStateChanged, so both go through the same pending-run
	 * check.
	 */
	private Runnable notifyTask;

	/**
	 * @param manager
	 * @param listenerExecutor executes listener notification Runnables (per runnable) on a separate thread.
	 */
	public ProcessManagerImpl(ApplicationContext manager, Executor listenerExecutor) {
		this.manager = manager;
		this.listenerExecutor = listenerExecutor;
		init();
	}

	private void init() {
		startNotifying();
	}

	@Override
	public void observeFrontMostProcess(FrontMostProcessObserver observer) {
		this.frontMostObserverList.add(observer);
	}

	public void removeFrontMostProcessObserver(FrontMostProcessObserver observer) {
		this.frontMostObserverList.remove(observer);
	}

	private void notifyFrontMostProgress(int progress, String description) {
		for (FrontMostProcessObserver frontMostProcessObserver : this.frontMostObserverList) {
			frontMostProcessObserver.setFrontmostProgress(progress, description);
		}
	}

	private void notifyFrontMostReset() {
		for (FrontMostProcessObserver frontMostProcessObserver : this.frontMostObserverList) {
			frontMostProcessObserver.resetFrontMostStatus();
		}

	}

	private void startNotifying() {
		final AtomicBoolean pleaseReschedule = new AtomicBoolean(true); // we want the Runnable to run initially (not waiting for the timer), thus initializing this to true.
		final Runnable notify = new Runnable() {

			@Override
			public void run() {
				// The flag is re-armed at the start of the run, not the end, so the next tick can
				// queue another run while this one is still executing.
				pleaseReschedule.set(true);
				for (ProcessListener processListener : listeners) {
					processListener.tick();
				}
				boolean isRunning = false;
				ArrayList<ClcProcess> processListSnapShot;
				synchronized (processes) {
					// Copying under the lock lets observer callbacks below run without holding the
					// set's monitor.
					processListSnapShot = new ArrayList<>(processes);
				}
				// Only the first unfinished process in sorted order is reported. For example, with
				// [A done, B at 40, C running], A is skipped and B is reported with 40.
				for (ClcProcess thisProcess : processListSnapShot) {
					if(thisProcess.isDone()) {
						continue;
					}
					int progress;
					if (thisProcess.isDone()) {
						progress = 100;
					} else {
						progress = thisProcess.getProgress();
					}
					notifyFrontMostProgress(progress,thisProcess.getFullDescription());
					isRunning = true;
					break;
				}
				if(!isRunning) {
					notifyFrontMostReset();
				}
			}
		};
		this.notifyTask = new Runnable() {

			@Override
			public void run() {
				// Timer ticks that arrive while a notify run is queued but not yet started find
				// the flag false and are dropped. This keeps the executor from piling up duplicate
				// runs.
				if(pleaseReschedule.compareAndSet(true, false)) {
					listenerExecutor.execute(notify);
				}

			}
		};

		
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				ProcessManagerImpl.this.notifyTask.run();
			}

		};
		// The thread is a daemon, so the timer does not keep the JVM alive.
		this.notifyTimer = new Timer("Process Manager Notify", true);
		// The value is 500 ms, used both as the first delay and as the period.
		final long updateRate = TimeUnit.MILLISECONDS.convert(500, TimeUnit.MILLISECONDS);
		this.notifyTimer.scheduleAtFixedRate(timerTask, updateRate, updateRate);
	}

	@Override
	public boolean isThereAnyRunningProcess() {
		// Counts only unfinished processes that ask for a shutdown warning. Processes that are
		// running but do not ask for one make this false.
		return !(this.getLocalRunningProcesses().size() <= 0);
	}

	@Override
	public List<ClcProcess> getLocalRunningProcesses() {
		List<ClcProcess> result = new ArrayList<ClcProcess>();
		synchronized (processes) {
			for (ClcProcess clcProcess : processes) {
				if (!clcProcess.isDone() && clcProcess.giveShutDownWarning()) {
					result.add(clcProcess);
				}
			}
		}
		return result;
	}

	@Override
	public void addProcess(ClcProcess process) {
		// A start time of 0 is treated as unset and stamped with the current wall-clock time.
		if (process.getStartTime() == 0) {
			process.setStartTime(System.currentTimeMillis());
		}
		synchronized (processes) {
			processes.add(process);
		}
		fireProcessAdded(process);
	}

	private void substituteProcess(final ClcProcess oldProcess, final ClcProcess newProcess) {
		// The swap runs later on the executor, so callers of fireCurrentStateChanged may still see
		// the old process in the set right after it returns.
		listenerExecutor.execute(new Runnable() {

			@Override
			public void run() {
				synchronized (processes) {
					processes.remove(oldProcess);
					processes.add(newProcess);
				}
				oldProcess.cleanup();
				fireProcessSubstituted(oldProcess, newProcess);
				
			}
		});

	}

	public void removeProcess(ClcProcess process) {
		if (process == null) {
			return;
		}
		synchronized (processes) {
			processes.remove(process);
		}
		// Listeners are told before cleanup, so they still see the process in its pre-cleanup
		// state.
		fireProcessRemoved(process);
		process.cleanup();
	}

	@Override
	public void removeAllFinished() {
		// Finished processes are collected first and removed outside the lock, because
		// removeProcess changes the set and calls listeners.
		ArrayList<ClcProcess> termProc = new ArrayList<ClcProcess>();
		synchronized (processes) {
			for (ClcProcess clcProcess : processes) {
				if (clcProcess.isDone()) {
					termProc.add(clcProcess);
				}
			}
		}
		for (ClcProcess clcProcess : termProc) {
			removeProcess(clcProcess);
		}
	}

	@Override
	public Collection<ClcProcess> getProcesses() {
		ArrayList<ClcProcess> processListSnapShot;
		synchronized (this.processes) {
			processListSnapShot = new ArrayList<>(this.processes);
		}
		return processListSnapShot;
	}

	public ClcProcess getProcess(String description) {
		synchronized (this.processes) {
			for (ClcProcess clcProcess : processes) {
				if (clcProcess.getDescription().equals(description)) {
					return clcProcess;
				}
			}
		}
		return null;
	}

	private void fireProcessAdded(ClcProcess process) {
		for (ProcessListener processListener : this.listeners) {
			processListener.processAdded(process);
		}
	}

	private void fireProcessSubstituted(ClcProcess oldProcess, ClcProcess newProcess) {
		for (ProcessListener processListener : this.listeners) {
			processListener.processSubstituted(oldProcess, newProcess);
		}
	}

	private void fireProcessRemoved(ClcProcess process) {
		for (ProcessListener processListener : this.listeners) {
			processListener.processRemoved(process);
		}
	}

	public void fireCurrentStateChanged(final ClcProcess process) {
		// A TerminatedProcess is never substituted again, so a terminated process reporting done
		// does not cause another swap.
		if (process.isDone() && !(process instanceof TerminatedProcess)) {
			TerminatedProcess tProc = process.createTerminatedProcess(manager);
			substituteProcess(process, tProc);
			// Forces an early front-most update through the same pending check as the timer.
			listenerExecutor.execute(notifyTask);
		}
		for (final ProcessListener processListener : listeners) {
			// Each listener gets its own runnable, so one slow listener holds up only its own
			// task.
			listenerExecutor.execute(new Runnable() {

				@Override
				public void run() {
					processListener.currentProcessStateChanged(process);
				}
			});
		}
	}

	@Override
	public void addProcessListener(ProcessListener listener) {
		this.listeners.add(listener);
	}

	@Override
	public void removeProcessListener(ProcessListener listener) {
		this.listeners.remove(listener);
	}
}
