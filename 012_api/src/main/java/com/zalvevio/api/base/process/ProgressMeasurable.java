package com.zalvevio.api.base.process;

/** NOTE: Use the class AbstractProgressMeasurable to make your implementation of this interface
 * more easy
 * The <code>ProgressMeasurable</code> interface must be implemented when an object
 * can count progress internally. An example of this is an <code>Algo</code> which
 * could be implemented to report it progress to the system (for instance the <code>ProcessPanel</code>)
 *
 * The <code>ProgressMeasurable</code> has a get-set method pair which gets (or sets)
 * an instance of <code>Activity</code>. To fully support the progress the
 * object implementing the interface must use the further functionality of the
 * <code>Activity</code> (setProgress(...), getProgress(...), getChildActivity(...) etc.).
 *
 * @see Activity
 * @see AbstractProgressMeasurable
 */
public interface  ProgressMeasurable {
    /**
     * May be null when no Activity is set. AbstractProgressMeasurable starts with none.
     */
    Activity getActivity();

    void setActivity(Activity progressMeasurer);

    /**
     * Whether the work can be suspended and resumed.
     */
    boolean isSuspendable();
}
