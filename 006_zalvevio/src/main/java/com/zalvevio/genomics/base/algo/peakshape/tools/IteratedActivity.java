package com.zalvevio.genomics.base.algo.peakshape.tools;

import com.zalvevio.api.base.process.Activity;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Helper class to automatically update an activity that has a known, fixed number of
 * operations to perform.
 * <p>
 * A subtask of a time-consuming function can create an {@code IteratedActivity} activity, providing it with a inner
 * {@link Activity}, as well as the number of iterations that this subfunction executes (the {@code expectedSteps}).
 * The proceeding of this subfunction can then be followed by calling {@link #increment(long) increment} after each
 * step. When all the steps have been performed, call {@link #done()} to finalize the progress of this subtask.
 * </p>
 * <p>
 * To track different parts of the algorithm {@code l}-{@code k} and {@code r2 - r},
 * create two {@code IteratedActivity} instances {@code al} and {@code ar}.
 *
 * <pre>
 * <code> for (int i = l; i &lt;= k; ++i) {
 *   check();
 *   al.increment();
 *   // stuff
 * }
 * al.done();
 *
 * for (int j = r; j &lt;= r2; ++j) {
 *   check();
 *   ar.increment();
 *   // other stuff
 * }
 * ar.done();
 * }
 * </code>
 * </pre>
 *
 * </p>
 */
public class IteratedActivity {

    private final Activity inner;
    /**
     * AtomicLong keeps increments from several threads from being lost, so done() sees the true
     * total.
     */
    private final AtomicLong currentSteps;
    private final double lag;
    private final double step;
    private final long expectedSteps;

    /**
     * Constructor equivalent to calling {@code new IteratedActivity(activity, expectedSteps, 0.0, 0.0)}.
     * @param activity The inner activity
     * @param expectedSteps The number of steps to perform in the subtask
     */
    public IteratedActivity(Activity activity, long expectedSteps) {
        this(activity, expectedSteps, 0.0, 0.0);
    }

    /**
     * Constructor
     * @param activity The inner activity
     * @param expectedSteps The number of steps to perform in the subtask
     * @param preprocessingRatio The ratio of total work that is used for the preprocessing. Progress now starts on
     *            this number.
     * @param postprocessingRatio A ratio of total work that is saved for postprocessing steps. The activity will finish
     *            on @code{1.0 - postproccessingRatio}
     */
    public IteratedActivity(Activity activity, long expectedSteps, double preprocessingRatio, double postprocessingRatio) {
        // Both ratios must be non-negative and together leave a span of progress for the steps.
        // For example, 0.3 and 0.8 are rejected because they sum to 1.1.
        if (preprocessingRatio < 0 || postprocessingRatio < 0 || preprocessingRatio + postprocessingRatio > 1.0) {
            throw new IllegalArgumentException();
        }
        if (expectedSteps < 0) {
            throw new IllegalArgumentException();
        }
        this.inner = activity;
        this.expectedSteps = expectedSteps;
        this.lag = preprocessingRatio;
        // This is the progress gained per step. For example, pre 0.1, post 0.2 and 7 steps give
        // step 0.1, so 7 increments reach 0.8. Zero steps is accepted; no increment is expected
        // then, and done() moves progress straight to 1.0.
        this.step = (1.0 - preprocessingRatio - postprocessingRatio) / (double) expectedSteps;
        this.currentSteps = new AtomicLong(0);
        // Progress jumps to the preprocessing ratio as soon as the object is built.
        this.inner.setProgress(lag);
    }

    /**Increment the number of steps, and update the progress of the inner activity*/
    public void increment() {
        update(currentSteps.incrementAndGet());
    }

    /**Increment the number of steps by @code{k}, and update the progress of the inner activity*/
    public void increment(long k) {
        update(currentSteps.addAndGet(k));
    }

    /**Increments the number of steps, updates the progress of the inner activity and checks if the activity should
     * be stopped. If so, an {@link InterruptedException} is thrown.
     */
    public void incrementAndCheck() throws InterruptedException {
        // The step is recorded and reported before the stop check, so it counts even when
        // InterruptedException follows.
        update(currentSteps.incrementAndGet());
        checkStop();
    }

    /**Increments the number of steps by @code{k}, updates the progress of the inner activity and checks if the
     * activity should be stopped. If so, an {@link InterruptedException} is thrown.
     */
    public void incrementAndCheck(long k) throws InterruptedException {
        update(currentSteps.addAndGet(k));
        checkStop();
    }

    /**
     * Sets the number of completed steps to {@code k}, and updates the progress of the inner activity.
     * @param k the absolute number of steps to have completed
     */
    public void setSteps(long k) {
        // This replaces the count rather than adding to it, so the count and the progress may go
        // down.
        currentSteps.set(k);
        update(k);
    }

    /**
     * The result is not clamped. Steps beyond expectedSteps push progress past 1 -
     * postprocessingRatio, and a negative k pulls it back.
     */
    private final void update(long v) {
        final double p = lag + step * v;
        inner.setProgress(p);
    }

    /**
     * Call to indicate that all the informed number of steps have been done.
     * @throws IllegalStateException if the number of times {@link #increment()} was called is different than the number
     * of expected steps passed to the constructor.
     */
    public final void done() {
        // Both too few and too many steps throw. On success, progress goes to 1.0 even when a
        // postprocessing ratio was reserved.
        if (currentSteps.get() != expectedSteps) {
            throw new IllegalStateException(String.format("Expected %d steps but %d were performed",
                    expectedSteps, currentSteps.get()));
        }
        inner.setProgress(1.0);
    }

    public double getProgress() {
        return inner.getProgress();
    }

    public void stopProcess() {
        inner.stopProcess();
    }

    public boolean isSuspended() {
        return inner.isSuspended();
    }

    public void setSuspended(boolean isSuspended) {
        inner.setSuspended(isSuspended);
    }

    public boolean shouldStop() {
        return inner.shouldStop();
    }

    public void checkStop() throws InterruptedException {
        inner.checkStop();
    }

    public void setCurrentActivity(String activity) {
        inner.setCurrentActivity(activity);
    }

    public String getCurrentActivity() {
        return inner.getCurrentActivity();
    }
}
