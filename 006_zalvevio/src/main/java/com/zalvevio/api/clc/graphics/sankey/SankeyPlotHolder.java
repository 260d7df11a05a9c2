package com.zalvevio.api.clc.graphics.sankey;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.graphics.sankey.delegate.DelegatingSankeyPlotAccessor;
import com.zalvevio.api.clc.util.executor.LongRunningExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;

/**
 * A class which holds a Sankey plot.
 * <p>
 * The plot is recomputed using the environment's long running executor.
 */
public abstract class SankeyPlotHolder {
    private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, SankeyPlotHolder.class);
    
    /**
     * Swapping in a new accessor and running listener post-processing happen under the write lock.
     * Readers take the read lock through the accessor from getSankeyPlotAccessor(), so the plot
     * cannot change in the middle of a read.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();
    
    /**
     * Callers get this wrapper instead of the current accessor, so their reference stays valid
     * across recomputes. It reports unavailable until a first result is set.
     */
    private final PossiblyUnavailableAccessor delegatingAccessor = new PossiblyUnavailableAccessor();
        
    private final SankeyPlotHolderEnvironment environment;    
    private final Collection<Listener> listeners = new ArrayList<>();
    /**
     * Nesting depth of suspendRecomputes(). While it is above zero, recompute requests are only
     * counted, not run.
     */
    private int suspendRecomputeCount = 0;
    private int recomputeWhileSuspendedCount = 0;
    
    /**
     * Integer which is increased every time a recomputation is scheduled.
     * Used to check if the plot has changed while we were computing it,
     * so if it did change while we were computing we can abort setting
     * the plot.
     */
    private int recomputeCount = 0;    
    /**
     * Null until the first recompute finishes with a matching count. It is replaced as a whole,
     * never changed in place.
     */
    private SankeyPlotAccessor accessor;

    public SankeyPlotHolder(SankeyPlotHolderEnvironment environment) {
        this.environment = environment;
    }

    public SankeyPlotAccessor getSankeyPlotAccessor() {
        return delegatingAccessor;
    }
    
    public void addListener(Listener listener) {
        listeners.add(listener);
    }
    
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Schedules recompute() on the executor. Every call bumps recomputeCount, so when tasks
     * overlap only the one scheduled last installs its result; earlier tasks still compute, then
     * discard their result.
     */
    protected void recomputeInExecutor() {
        if (suspendRecomputeCount > 0) {
            recomputeWhileSuspendedCount++;
            return;
        }
        
        // Captured on the calling thread and compared under the write lock once computing is done.
        final int recomputeCountBefore = ++recomputeCount;
        final LongRunningExecutor executor = environment.getExecutor();
        
        executor.execute("Computing plot", (Activity activity) -> {
            // Half of the task's progress goes to computing, the other half to listener
            // post-processing.
            double recomputeRelativeProgress = 0.5d;
            Activity recomputeActivity = activity.getChildActivity(recomputeRelativeProgress);
            recomputeActivity.setCurrentActivity("Computing plot");
            SankeyPlotAccessor newAccessor = recompute(recomputeActivity);
            recomputeActivity.setProgress(1d);
            
            writeLock.lock();
            try {
                int recomputeCountAfter = recomputeCount;
                // A different count means a later call scheduled another task, which will set its
                // own result, so this one is dropped.
                if (recomputeCountBefore == recomputeCountAfter) {    
                    accessor = newAccessor;
                    Activity notifyActivity = activity.getChildActivity(1d - recomputeRelativeProgress);
                    notifyActivity.setCurrentActivity("Post-processing plot");
                    // Listeners run while the write lock is held, so readers block until all of
                    // them have finished. With no listeners the loop is skipped and nothing is
                    // divided.
                    for (Listener listener : listeners) {
                        // Each listener gets an equal share of the remaining half: with four
                        // listeners, each gets 1/4 of 0.5.
                        Activity notifyThisActivity =
                                notifyActivity.getChildActivity(1d / listeners.size());
                        listener.onRecomputedInExecutor(notifyThisActivity);
                        notifyThisActivity.setProgress(1d);
                    }
                    activity.setProgress(1d);
                } else {
                    LOGGER.debug("Aborting recomputation of Sankey plot: count changed from "
                            + recomputeCountBefore + " to " + recomputeCountAfter);
                }
            } finally {
                writeLock.unlock();
            }
            return null;
        });
        
        // Runs after execute() returns, once per call that was not suspended. It does not depend
        // on whether the scheduled task's result is later kept or discarded.
        for (Listener listener : listeners) {
            listener.onRecomputed();
        }
    }

    /**
     * Called on the executor thread with no lock held; returns the accessor that becomes current
     * if no newer recompute was scheduled.
     */
    protected abstract SankeyPlotAccessor recompute(Activity activity);

    /**
     * Text the wrapping accessor reports while no plot is available; subclasses may override it.
     */
    protected String getUnavailableMessage() {
        return "Plot is unavailable";
    }

    /** Suspends all calls to the recompute-method.  Must be balanced
     * by one, and only one, call to resumeRecompute().  Suspend/resume
     * is nestable so if a number of suspend calls are made, resume needs
     * to be called the same amount of times before it has any effect.
     * When resume is called, recomputeInExecutor() is called once if any
     * calls to it happened while there were pending suspend calls.
     * 
     * @see resumeRecompute()
     */
    public void suspendRecomputes() {
        suspendRecomputeCount++;
        // Only the outermost suspend resets the counter, so requests made inside nested suspends
        // survive until the final resume.
        if (1 == suspendRecomputeCount) {
            recomputeWhileSuspendedCount = 0;
        }
    }
    
    /** Resumes operations on any pending suspend (if any) and
     * if so, results in a call to recomputeInExecutor() if any (at least one)
     * requests were made while they were suspended.
     * @see suspendRecomputes()
     */
    public void resumeRecompute() {
        // Resume without a matching suspend.
        if (0 == suspendRecomputeCount) {
            throw new IllegalStateException("Suspend-count is zero - unbalanced suspend/resume?");
        }
        suspendRecomputeCount--;
        // Any number of requests made while suspended collapse into a single recompute.
        if (0 == suspendRecomputeCount && recomputeWhileSuspendedCount > 0) {
            recomputeInExecutor();
        }        
    }
    
    private class PossiblyUnavailableAccessor extends DelegatingSankeyPlotAccessor {
        @Override
        public boolean isAvailable() {
            // False before any accessor is set, as well as when the delegate itself reports
            // unavailable.
            return accessor != null && accessor.isAvailable();
        }

        @Override
        public String getUnavailableMessage() {
            return SankeyPlotHolder.this.getUnavailableMessage();
        }

        @Override
        protected SankeyPlotAccessor getDelegate() {
            // Null before the first recompute completes; the overrides in this class check for
            // that before delegating.
            return accessor;
        }
        
        @Override
        public boolean isDetailsForElementsSupported() {
            if (accessor != null) {
                return super.isDetailsForElementsSupported();
            } else {
                return false;
            }
        }
        
        @Override
        public boolean isDetailsForFlowsSupported() {
            if (accessor != null) {
                return super.isDetailsForFlowsSupported();
            } else {
                return false;
            }
        }

        @Override
        public void lockForReading() {
            // Holding this keeps a finished recompute from swapping the accessor until
            // unlockForReading().
            readLock.lock();
        }

        @Override
        public boolean tryLockForReading() {
            return readLock.tryLock();
        }
        
        @Override
        public void unlockForReading() {
            readLock.unlock();
        }
    }
    
    public interface Listener {
        /**
         * Called on the executor thread with the write lock held, and only when the new result is
         * kept.
         */
        default public void onRecomputedInExecutor(Activity activity) {}
        
        /**
         * Called on the thread that requested the recompute, once per scheduled recompute.
         */
        public void onRecomputed();
    }
}
