package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An abstract base class to help implementing alglets.
 * 
 * This implements most of the {@link Alglet} interface.
 * Depending on the complexity of the alglet,
 * some of the convenience methods provided here may not be applicable.
 */
public abstract class AbstractAlglet implements Alglet {

    private final List<InputChannel<?>> inputChannels; 
    private final List<OutputChannel<?>> outputChannels;

    protected AbstractAlglet(List<? extends InputChannel<?>> inputChannels, List<? extends OutputChannel<?>> outputChannels) {
        // Copies the caller's lists before wrapping them, so later changes to those lists do not
        // alter this alglet's channels.
        this.inputChannels = Collections.unmodifiableList(new ArrayList<InputChannel<?>>(inputChannels));
        this.outputChannels = Collections.unmodifiableList(new ArrayList<OutputChannel<?>>(outputChannels));
    }

    @Override
    public final List<InputChannel<?>> getInputChannels() {
        return inputChannels;
    }

    @Override
    public final List<OutputChannel<?>> getOutputChannels() {
        return outputChannels;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final <T> InputChannel<T> getInputChannel(Class<T> type, String classKey) {
        // The first channel whose class is exactly the requested one and whose class key matches
        // wins; a subclass or superclass of the requested type does not match.
        for (InputChannel<?> channel : inputChannels) {
            if (channel.getType() == type && channel.getClassKey().equals(classKey)) {
                return (InputChannel<T>) channel;
            }
        }
        // An unknown type and key pair is a caller error, so this throws rather than returning
        // null.
        throw new IllegalArgumentException("No input channel with type " + type + " and class key " + classKey);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final <T> OutputChannel<T> getOutputChannel(Class<T> type, String classKey) {
        for (OutputChannel<?> channel : outputChannels) {
            if (channel.getType() == type && channel.getClassKey().equals(classKey)) {
                return (OutputChannel<T>) channel;
            }
        }
        throw new IllegalArgumentException("No output channel with type " + type + " and class key " + classKey);
    }

    /**
     * Rethrows any {@link ChannelException} raised by {@link #calculateInner}.
     */
    @Override
    public final void calculate(AlgoParameters parameters, TemporaryObjectManager tom, ActivityProvider activityProvider) throws AlgoException, InterruptedException {
        // Make sure that any input channels without providers will provide nothing
        for (InputChannel<?> c : inputChannels) {
            // Done before calculateInner, so that method never sees an input channel left without
            // a source.
            if (!c.hasProvider()) {
                InputChannels.putNothing(c);
            }
        }

        // Only exceptions from calculateInner are caught here; the loop above runs outside this
        // try.
        try {
            calculateInner(parameters, tom, activityProvider);
        } catch (ChannelException e) {
            e.rethrow();
        }
    }

    /**
     * Starts the algorithm.
     *
     * @param parameters  The parameters for the run of the algorithm.
     * @param tom         The manager that should be used for allocating temporary objects
     * @param activityProvider The activity provider
     * @throws InterruptedException Should stop ASAP when this exception is thrown.
     */
    protected abstract void calculateInner(AlgoParameters parameters, TemporaryObjectManager tom, ActivityProvider activityProvider) throws AlgoException, InterruptedException;

    // helpers for subclasses

    /**
     * A bit safer way to get an output channel that will insist on the correct generic type.
     */
    protected final <T> OutputChannel<T> getOutputChannel(ChannelDescription<T> desc) {
        return getOutputChannel(desc.type, desc.classKey);
    }
    
    /**
     * A bit safer way to get an input channel that will insist on the correct generic type.
     */
    protected final <T> InputChannel<T> getInputChannel(ChannelDescription<T> desc) {
        return getInputChannel(desc.type, desc.classKey);
    }


    /**
     * Ask the downstream algorithms if they want data in this channel.
     * If you treat the return value as a maybe it is not an error when an
     * algorithm ignores the return value - but doing so may cause you
     * to fill restrictive channels when you don't need to.
     * @return <code>true</code> if some downstream algorithm is interested,
     * <code>false</code> if downstream algorithms are not interested.
     */
    protected final boolean isOutputWanted(ChannelDescription<?> desc) {
        // Throws IllegalArgumentException if the alglet has no such output channel, rather than
        // returning false.
        return getOutputChannel(desc.type, desc.classKey).hasHandlers();
    }

    /**
     * Use this when you want to run a subtask that is reported on its own.
     * @param description A description of the subtask, will be shown to the users.
     * @param parent      The parent activity
     * @param fraction    The fraction of the parent reserved for this activity
     */
    protected final Activity startActivity(String description, Activity parent, double fraction) throws InterruptedException {
        // Checking first means a stop request throws InterruptedException before any fraction of
        // the parent is given to a child.
        parent.checkStop();
        Activity child = parent.getChildActivity(fraction);
        child.setCurrentActivity(description);
        return child;
    }

    /**
     * Use this to report the progress during an operation.
     */
    protected final void setProgress(Activity activity, int done, int todo) throws InterruptedException {
        activity.checkStop();
        activity.setProgress(((double) done) / todo);
    }

    /**
     * Use this when processing done regarding this activity is continuing in the parent process.
     */
    protected final void endActivity(Activity activity) {
        // Does not check for a stop request, so ending an activity never throws
        // InterruptedException.
        activity.setProgress(1.0);
    }

}
