/*
 * Holds the fluent settings shared by peak-shape filter builders: the inputs, the filter values
 * and their mode, the bin count and size, the output name, the progress activity and the history
 * source. Subclasses implement getThis so that each setter returns the concrete builder type.
 * Subclasses must call checkParameters before reading the package-private getters, because it
 * fills in defaults and checks that the filter length equals nbins times the number of inputs.
 */
package com.zalvevio.genomics.base.algo.peakshape.tools;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInput;
import com.zalvevio.api.clc.algo.peakshape.PKSTools;
import com.zalvevio.api.clc.algo.peakshape.dsp.DSPChunk;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;
import java.util.Set;

abstract class PKSAbstractFilterBuilder<T> {
    private List<PKSBoundedInput> inputs = null;
    private DSPChunk filter = null;
    private PKSTools.Mode mode = null;
    /**
     * Zero means not yet known; checkParameters then derives it from the filter size.
     */
    private int nbins = 0;
    /**
     * Zero means unset, which checkParameters accepts only in REGION mode.
     */
    private int binSize = 0;
    private String name = null;
    private Activity activity = null;
    /**
     * Starts as the constructor's default; if it is set to null, checkParameters leaves the
     * activity's label untouched.
     */
    private String activityName = "";
    private Algo algo = null;
    private Set<String> keysToIgnore = null;

    public PKSAbstractFilterBuilder(final String defaultActivityName) {
        this.activityName = defaultActivityName;
    }

    public abstract T getThis();

    public T name(final String name) {
        this.name = name;
        return getThis();
    }

    public T input(final List<PKSBoundedInput> inputs) {
        // Empty lists are rejected here, so checkParameters can safely read inputs.get(0) for the
        // default name.
        if (Null.isEmpty(inputs)) {
            throw new IllegalArgumentException();
        }
        this.inputs = inputs;
        return getThis();
    }

    public T filter(final ClcObject filter) {
        if (filter instanceof Plot) {
            final Plot plot = (Plot) filter;
            // Only plots carrying this annotation are accepted as filters.
            if (!plot.hasAnnotation("Built withPeak Shape version")) {
                throw new IllegalArgumentException("The chosen peak shape filter was not generated with Peak Shape");
            }
            // Enum valueOf throws IllegalArgumentException if the annotation text does not name a
            // Mode constant.
            mode = PKSTools.Mode.valueOf(String.valueOf((Object) plot.getAnnotation("mode")));
            if (plot.hasAnnotation("bin-size")) {
                binSize = (Integer) plot.getAnnotation("bin-size");
            }
            // The first series length gives bins per input; with two inputs and a 100-point
            // series, checkParameters needs 200 filter values.
            nbins = plot.getSeries(0).getLength();
            this.filter = DSPChunk.fromPlot(plot);

        } else {
            throw new IllegalArgumentException();
        }
        return getThis();
    }

    /**
     * Alternate method to provide a filter, setting the mode to {@link com.zalvevio.api.clc.algo.peakshape.PKSTools.Mode#REGION}
     */
    public T filterResize(final double[] filter) {
        // nbins is left unchanged, so unless it was set earlier, checkParameters computes it as
        // filter size divided by input count.
        this.filter = new DSPChunk(filter);
        this.mode = PKSTools.Mode.REGION;
        return getThis();
    }

    /**
     * Alternate method to provide a filter, setting the mode to {@link com.zalvevio.api.clc.algo.peakshape.PKSTools.Mode#FIXED_AROUND_MAX}
     */
    public T filterWindow(final double[] filter, final int binSize) {
        this.filter = new DSPChunk(filter);
        this.binSize = binSize;
        this.mode = PKSTools.Mode.FIXED_AROUND_MAX;
        return getThis();
    }

    public T activity(final Activity activity) {
        this.activity = activity;
        return getThis();
    }

    public T activityName(final String activityName) {
        this.activityName = activityName;
        return getThis();
    }

    public T history(final Algo algo) {
        this.algo = algo;
        // Clears any set left over from an earlier historyIgnoring call, so the plain history
        // entry is used.
        this.keysToIgnore = null;
        return getThis();
    }

    public T historyIgnoring(final Algo algo, final Set<String> keysToIgnore) {
        this.algo = algo;
        this.keysToIgnore = keysToIgnore;
        return getThis();
    }

    void checkParameters() {
        // Inputs, filter and mode have no defaults, so each must have been set before this point.
        Null.check(new Object[]{inputs, filter, mode});
        // Only REGION mode works without a bin size; FIXED_AROUND_MAX and any other mode need
        // binSize set by filter or filterWindow.
        if (!PKSTools.Mode.REGION.equals(mode) && binSize == 0) {
            throw new IllegalStateException();
        }

        if (activity == null) {
            activity = NullActivity.INSTANCE;
        }

        if (activityName != null) {
            activity.setCurrentActivity(activityName);
        }

        if (name == null) {
            name = inputs.get(0).getName();
        }

        if (nbins == 0) {
            // Integer division: 300 values over 3 inputs gives 100 bins, and 301 values also gives
            // 100.
            nbins = filter.size() / inputs.size();
        }

        // For 301 values and 3 inputs, 100 × 3 = 300 ≠ 301, so this throws. It also rejects a plot
        // whose series length does not divide the filter evenly across inputs.
        if (nbins * inputs.size() != filter.size()) {
            throw new IllegalArgumentException("Filter has incorrect size: Input " + nbins * inputs.size() + ", filter = " + filter.size());
        }
    }

    String getName() {
        return name;
    }

    Activity getActivity() {
        return activity;
    }

    String getActivityName() {
        return activityName;
    }

    Algo getAlgo() {
        return algo;
    }

    Set<String> getKeysToIgnore() {
        return keysToIgnore;
    }

    List<PKSBoundedInput> getInputs() {
        return inputs;
    }

    DSPChunk getFilter() {
        return filter;
    }

    int getBinSize() {
        return binSize;
    }

    int getNbins() {
        return nbins;
    }

    PKSTools.Mode getMode() {
        return mode;
    }
}
