/*
 * Collects settings for profile extraction through chained setters and runs it in call(). Inputs,
 * regions and a mode must be set, and nbins must be positive. Setting extractResize selects
 * per-region resizing, and extractAroundCenter selects windows of nbins times fixedSize centred on
 * each feature. call() validates the settings, then hands the matching callback to the region
 * scorer and returns that callback's profile list.
 */
package com.zalvevio.genomics.base.algo.peakshape.region;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInput;
import com.zalvevio.api.clc.algo.peakshape.PKSExtractProfilesBuilder;
import com.zalvevio.api.clc.algo.peakshape.PKSTools;
import com.zalvevio.api.clc.algo.peakshape.ProfileList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;

import java.util.List;

public class PKSExtractProfilesBuilderImpl implements PKSExtractProfilesBuilder {

    private List<PKSBoundedInput> inputs = null;
    private FeatureTrack regions = null;
    private PKSTools.Mode mode = null;
    private int nbins = 0;
    private int binSize = 0;

    private Activity activity = null;

    @Override
    public PKSExtractProfilesBuilder input(List<PKSBoundedInput> inputs) {
        // Null or empty input lists are rejected at once, so a later inputs.size() has at least
        // one input to count.
        if (Null.isEmpty(inputs)) {
            throw new IllegalArgumentException();
        }
        this.inputs = inputs;
        return this;
    }

    @Override
    public PKSExtractProfilesBuilder extractResize(int nbins) {
        // Only the bin count and mode are set here; binSize keeps any earlier value and is not
        // used in REGION mode.
        this.nbins = nbins;
        this.mode = PKSTools.Mode.REGION;
        return this;
    }

    @Override
    public PKSExtractProfilesBuilder extractAroundCenter(int nbins, int fixedSize) {
        this.nbins = nbins;
        this.binSize = fixedSize;
        this.mode = PKSTools.Mode.FIXED_AROUND_CENTER;
        return this;
    }

    @Override
    public PKSExtractProfilesBuilder regions(FeatureTrack regions) {
        this.regions = regions;
        return this;
    }

    @Override
    public PKSExtractProfilesBuilder activity(Activity activity) {
        this.activity = activity;
        return this;
    }

    void checkParameters() {
        // Each of inputs, regions and mode must have been set before call().
        Null.check(inputs, regions, mode);

        if (nbins <= 0) {
            throw new IllegalStateException();
        }

        // Only the centred modes need a bin size, so zero is rejected everywhere except REGION.
        if (!PKSTools.Mode.REGION.equals(mode) && binSize == 0) {
            throw new IllegalStateException();
        }

        if (activity == null) {
            // A missing activity is replaced by the no-op activity so the scorer can always report
            // progress.
            activity = NullActivity.INSTANCE;
        }

    }

    @Override
    public ProfileList call() throws InterruptedException {
        checkParameters();
        switch (mode) {
            // FIXED_AROUND_MAX shares the centred callback, so it extracts around the same centre
            // as FIXED_AROUND_CENTER.
            case FIXED_AROUND_MAX:
            case FIXED_AROUND_CENTER: {
                // One profile block per input, so the callback's profiles are sized by the number
                // of inputs.
                CenteredFixedLengthProfileListCallback callback = new CenteredFixedLengthProfileListCallback(inputs.size(), nbins, binSize);
                PKSRegionTools.scoreRegions(inputs, regions, callback, activity);
                return callback.getProfileList();
            }
            case REGION: {
                ProfileListCallback callback = new ProfileListCallback(inputs.size(), nbins);
                PKSRegionTools.scoreRegions(inputs, regions, callback, activity);
                return callback.getProfileList();
            }

            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public String toString() {
        return String.format("[Extract profiles: mode=%s, ninputs=%d, nbins=%d, binSize=%d ]",
                mode, inputs.size(), nbins, binSize);
    }



}
