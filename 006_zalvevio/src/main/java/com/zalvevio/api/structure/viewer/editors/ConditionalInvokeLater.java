package com.zalvevio.api.structure.viewer.editors;

import javax.swing.SwingUtilities;

/**
 * A Runnable task that's invoked via SwingUtilities.{@link javax.swing.SwingUtilities#invokeLater(Runnable) invokeLater} until either a predicate is
 * fulfilled, or a maximum number of tries is exceeded. <h3>Subclassing this class</h3> Subclasses must implement the following methods:
 * <ul>
 * <li>{@link #isReady()} returns true if the runnable is ready to be invoked.
 * <li>{@link #doRun()} is the task's actual run method, will only be called if {@link #isReady()} returns true.
 * </ul>
 * A third method, {@link #timedOut()} may be implemented to handle the case when the runnable isn't ready to be run after the maximum number of tries has
 * been exceeded. <p>
 * After a ConditionalInvokeLater instance has been created, it must be run using {@link #invokeLater()}, which will do SwingUtilities.invokeLater(this).
 * Subsequently the {@link #run()} method will be invoked using SwingUtilities.{@link javax.swing.SwingUtilities#invokeLater(Runnable) invokeLater}.
 *
 */
public abstract class ConditionalInvokeLater implements Runnable {

    private static final int DEFAULT_MAX_TRIES = 10;

    private int tries;
    private int maxTries;

    /**
     * Construct a ConditionalInvokeLater instance. Maximum number of tries will be 10.
     */
    public ConditionalInvokeLater() {
        this(DEFAULT_MAX_TRIES);
    }

    /**
     * Construct a ConditionalInvokeLater instance.
     */
    public ConditionalInvokeLater(int maximumTries) {
        this.maxTries = maximumTries;

    }

    @Override
    public final void run() {
        // The counter increments before the check. With maxTries 10, isReady is checked at most 10
        // times and the 11th run calls timedOut. With maxTries 0, timedOut runs at once. The
        // counter is never reset, so re-invoking a finished instance continues the count.
        if (tries++ >= maxTries) {
            timedOut();
        } else if (!isReady()) {
            // The task re-posts itself instead of waiting, so other queued Swing events run
            // between tries.
            SwingUtilities.invokeLater(this);
        } else {
            doRun();
        }
    }

    /**
     * Returns true if doRun is ready to be invoked
     */
    public abstract boolean isReady();

    /**
     * Run method. Invoked once {@link #isReady()} returns true, unless the maximum number of tries is exceeded first, in which case
     * {@link #timedOut()} is invoked instead.
     */
    public abstract void doRun();

    /**
     * Invoked if the predicate {@link #isReady()} isn't fulfilled after maximum number of tries has been exceeded.
     */
    public void timedOut() {
    }

    /**
     * Starts the first try. All tries, doRun and timedOut run on the Swing event thread.
     */
    public void invokeLater() {
        SwingUtilities.invokeLater(this);
    }
}
