/*
 * Holds the set of running and finished processes, tells listeners about additions, removals and
 * substitutions, and reports the first unfinished process's progress to front-most observers. The
 * constructor starts a 500 ms timer at once, and it keeps at most one notification run waiting on
 * the supplied executor. When a done process is reported through fireCurrentStateChanged, it is
 * swapped on the executor for its terminated counterpart and an extra notification is queued. The
 * process set is a synchronized TreeSet with no comparator, so processes must be Comparable, and
 * iteration happens inside synchronized blocks or over copies.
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

public class ProcessManagerImpl implements ProcessManager {
    /**
     * Ordered by the processes' natural ordering; the notifier reports whichever unfinished
     * process comes first in that order.
     */
    private final Set<ClcProcess> processes = Collections.synchronizedSet(new TreeSet<>());
    private final ApplicationContext applicationContext;
    private final Executor executor;
    /**
     * Created by startNotifyTimer on a thread named "Process Manager Notify".
     */
    private Timer timer;
    private final Collection<ProcessListener> listeners = new CopyOnWriteArrayList<>();
    private final List<FrontMostProcessObserver> frontMostObservers = new CopyOnWriteArrayList<>();
    /**
     * Set once in startNotifyTimer; fireCurrentStateChanged also runs it on the executor to push
     * an update straight away.
     */
    private Runnable notifier;

    public ProcessManagerImpl(ApplicationContext applicationContext, Executor executor) {
        this.applicationContext = applicationContext;
        this.executor = executor;

        // The timer starts here, so notifications begin within 500 ms of construction whether or
        // not anyone is listening.
        initialize();
    }

    private void initialize() {
        startNotifyTimer();
    }

    public void observeFrontMostProcess(FrontMostProcessObserver frontMostProcessObserver) {
        frontMostObservers.add(frontMostProcessObserver);
    }

    public void removeFrontMostProcessObserver(FrontMostProcessObserver frontMostProcessObserver) {
        frontMostObservers.remove(frontMostProcessObserver);
    }

    private void notifyFrontMostProgress(int progress, String description) {
        for (FrontMostProcessObserver frontMostObserver : frontMostObservers) {
            frontMostObserver.setFrontmostProgress(progress, description);
        }
    }

    private void notifyFrontMostReset() {
        for (FrontMostProcessObserver frontMostObserver : frontMostObservers) {
            frontMostObserver.resetFrontMostStatus();
        }
    }

    /**
     * Every 500 ms queues a notification run on the executor, unless the
     * previously queued run has not started yet.
     */
    private void startNotifyTimer() {
        // True while no notification run is waiting, so a slow executor does not pile up runs.
        AtomicBoolean ready = new AtomicBoolean(true);
        Runnable doNotify = () -> {
            // Set back at the start of the run, not the end, so one new run may be queued while
            // this one is still iterating.
            ready.set(true);
            for (ProcessListener listener : listeners) {
                listener.tick();
            }

            boolean notified = false;
            List<ClcProcess> processesCopy;
            // Copies under the set's lock so observers are called without holding it.
            synchronized (processes) {
                processesCopy = new ArrayList<>(processes);
            }
            // Stops at the first unfinished process; with a done process followed by one at 40%,
            // observers get 40 and that process's full description.
            for (ClcProcess process : processesCopy) {
                if (process.isDone()) continue;
                int progress = process.isDone() ? 100 : process.getProgress();
                notifyFrontMostProgress(progress, process.getFullDescription());
                notified = true;
                break;
            }
            // When the set is empty or every process is done, observers are reset on every run.
            if (!notified) {
                notifyFrontMostReset();
            }
        };
        notifier = () -> {
            // compareAndSet lets a single caller queue a run until doNotify sets the flag back to
            // true.
            if (ready.compareAndSet(true, false)) {
                executor.execute(doNotify);
            }
        };
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                notifier.run();
            }
        };
        timer = new Timer("Process Manager Notify");
        // Gives 500, used as both the initial delay and the period.
        long millis = TimeUnit.MILLISECONDS.convert(500, TimeUnit.MILLISECONDS);
        timer.scheduleAtFixedRate(timerTask, millis, millis);
    }

    public boolean isThereAnyRunningProcess() {
        // Counts only processes that are not done and that ask for a shutdown warning.
        return getLocalRunningProcesses().size() > 0;
    }

    public List<ClcProcess> getLocalRunningProcesses() {
        List<ClcProcess> runningProcesses = new ArrayList<>();
        synchronized (processes) {
            for (ClcProcess process : processes) {
                if (!process.isDone()) {
                    if (process.giveShutDownWarning()) {
                        runningProcesses.add(process);
                    }
                }
            }
        }
        return runningProcesses;
    }

    @Override
    public void addProcess(ClcProcess process) {
        // A start time of 0 counts as unset and is stamped with the current time; a nonzero time
        // is kept.
        if (process.getStartTime() == 0) {
            process.setStartTime(System.currentTimeMillis());
        }
        synchronized (processes) {
            // A process that compares equal to one already held leaves the set unchanged, yet
            // listeners are still told it was added.
            processes.add(process);
        }
        fireProcessAdded(process);
    }

    private void substituteProcess(ClcProcess newProcess, ClcProcess newProcess2) {
        // Runs as a separate task, so the swap and its event may happen after
        // fireCurrentStateChanged has returned.
        executor.execute(() -> {
            synchronized (processes) {
                processes.remove(newProcess);
                processes.add(newProcess2);
            }

            fireProcessSubstituted(newProcess, newProcess2);
        });
    }

    @Override
    public void removeProcess(final ClcProcess process) {
        // A null process is ignored and no listener is notified.
        if (process == null) {
            return;
        }
        synchronized (processes) {
            processes.remove(process);
        }
        fireProcessRemoved(process);
        // cleanup runs only after every listener has heard of the removal.
        process.cleanup();
    }

    public void removeAllFinished() {
        ArrayList<ClcProcess> finishedProcesses = new ArrayList<>();
        // Done processes are collected first and removed afterwards, because removeProcess changes
        // the set and removing it during this iteration would break the iterator.
        synchronized (processes) {
            for (ClcProcess process : processes) {
                if (process.isDone()) {
                    finishedProcesses.add(process);
                }
            }
        }
        for (ClcProcess process : finishedProcesses) {
            removeProcess(process);
        }
    }

    @Override
    public Collection<ClcProcess> getProcesses() {
         ArrayList<ClcProcess> clcProcesses;
        synchronized (processes) {
            // A snapshot; later additions or removals do not show in the returned list.
            clcProcesses = new ArrayList<>(processes);
        }
        return clcProcesses;
    }

    /**
     * Returns the first process with the given description, or null if there is none.
     */
    public ClcProcess getProcess(String description) {
        synchronized (processes) {
            for (ClcProcess clcProcess : processes) {
                // Exact string equality, so a null argument matches nothing.
                if (clcProcess.getDescription().equals(description)) {
                    return clcProcess;
                }
            }
            return null;
        }
    }

    private void fireProcessAdded(ClcProcess newProcess) {
        for (ProcessListener listener : listeners) {
            listener.processAdded(newProcess);
        }
    }

    /**
     * When a process finishes it is replaced by its terminated process.
     * @param newProcess the process that was replaced
     * @param newProcess2 the process that replaced it
     */
    private void fireProcessSubstituted(ClcProcess newProcess, ClcProcess newProcess2) {
        for (ProcessListener listener : listeners) {
            listener.processSubstituted(newProcess, newProcess2);
        }
    }

    private void fireProcessRemoved(ClcProcess process) {
        for (ProcessListener listener : listeners) {
            listener.processRemoved(process);
        }
    }

    public void fireCurrentStateChanged(ClcProcess process) {
        // A done process that is not yet a TerminatedProcess is replaced by one built with the
        // application context; TerminatedProcess instances pass this test, so they are not
        // replaced again.
        if (process.isDone() && !(process instanceof TerminatedProcess)) {
            ClcProcess terminatedProcess = process.createTerminatedProcess(applicationContext);
            substituteProcess(process, terminatedProcess);
            executor.execute(notifier);
        }
        for (ProcessListener listener : listeners) {
            // Each listener call is its own executor task, so its order relative to the
            // substitution depends on the executor.
            executor.execute(() -> listener.currentProcessStateChanged(process));
        }
    }

    @Override
    public void addProcessListener(ProcessListener listener) {
        // Listeners sit in copy-on-write lists, so they can be added or removed while events are
        // being delivered.
        listeners.add(listener);
    }

    public void removeProcessListener(ProcessListener processListener) {
        listeners.remove(processListener);
    }
}
