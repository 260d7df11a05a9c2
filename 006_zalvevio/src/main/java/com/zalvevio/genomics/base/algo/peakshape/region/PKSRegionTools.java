/*
 * Scans annotation features chromosome by chromosome, reads each input's signal over the region a
 * callback picks for every feature, and feeds the values into an accumulator. A callback decides
 * which features it can process and builds the accumulators. It is told when each chromosome
 * starts and ends and receives each finished accumulator. Progress is reported against a total
 * counted in a first pass over all features. A ready-made accumulator and callback pair records
 * the highest value in each feature's region and writes it as a peak into a new feature track.
 */
package com.zalvevio.genomics.base.algo.peakshape.region;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInput;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputTools;
import com.zalvevio.api.clc.algo.peakshape.PKSPeak;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.genomics.base.algo.peakshape.tools.IteratedActivity;

import java.util.Iterator;
import java.util.List;

public class PKSRegionTools {

    static final boolean isNonEmpty(Feature f) {
        // A feature counts only if its region has a positive size, so zero-length features are
        // skipped by callbacks that use this.
        return f.getRegion().getSize() > 0;
    }

    static final int countValidRegions(FeatureTrack regions, RegionCallback<Feature, ?> callback) {
        int validRegions = 0;
        for (Chromosome chromosome : regions.getGenome().getChromosomes()) {
            // This first pass walks every feature of every chromosome only to count those the
            // callback accepts.
            final Iterator<Feature> fi = regions.getTracklet(chromosome).asFeatureIterable().getFeatureIterator();
            while (fi.hasNext()) {
                if (callback.canProcess(fi.next())) {
                    validRegions++;
                }
            }
        }
        return validRegions;
    }

    static final IteratedActivity regionIteratedActivity(Activity activity, FeatureTrack regions, RegionCallback<Feature, ?> callback) {
        return new IteratedActivity(activity, countValidRegions(regions, callback), 0.0, 0.01);
    }

    /**
     * Per chromosome, the calls run startChromosome, then canProcess, init and add for each
     * accepted feature, then endChromosome.
     */
    public static interface RegionCallback<T, V extends RegionAccumulator> {

        boolean canProcess(T item);

        V init(T item);

        void startChromosome(Chromosome chr);

        void endChromosome(Chromosome chr);

        void add(T item, V value);
    }

    public static interface RegionAccumulator {

        Region getRegion();

        /**
         * Receives one value at a time, with the input index and the absolute position on the
         * chromosome.
         */
        void val(int ninput, int position, double value);
    }

    public static final <T, V extends RegionAccumulator> void scoreRegions(List<PKSBoundedInput> inputs,
                                                                           FeatureTrack feats,
                                                                           RegionCallback<Feature, V> callback,
                                                                           Activity activity)
            throws InterruptedException {

        // The progress total is counted before scoring, so the features are walked twice.
        IteratedActivity iteratedActivity = regionIteratedActivity(activity, feats, callback);
        for (Chromosome chr : feats.getGenome()) {
            callback.startChromosome(chr);
            // Input sources are rebuilt for each chromosome, so the positions read index into that
            // chromosome.
            scoreRegionsNaive(PKSBoundedInputTools.asSourceArray(inputs, chr),
                    feats.getTracklet(chr).asFeatureIterable().getFeatureIterator(),
                    callback, iteratedActivity);
            callback.endChromosome(chr);
        }
    }

    static final <T, V extends RegionAccumulator> void scoreRegionsNaive(DoubleSource[] source,
                                                                         Iterator<? extends T> feats,
                                                                         RegionCallback<T, V> callback,
                                                                         IteratedActivity activity)
            throws InterruptedException {

        while (feats.hasNext()) {
            T ft = feats.next();
            if (callback.canProcess(ft)) {
                V acc = callback.init(ft);
                // A region may hold several intervals, and each is read separately into the same
                // accumulator.
                for (Interval ii : acc.getRegion()) {
                    final int start = ii.getFirstPos().getMin();
                    final int end = ii.getLastPos().getMax();
                    // The buffer holds end - start values, so the interval maximum is used as an
                    // exclusive end; an interval from 100 to 200 fills 100 values.
                    double[] tmp = new double[end - start];
                    for (int s = 0; s < source.length; s++) {
                        source[s].arrayCopy(start, tmp, 0, tmp.length);
                        for (int i = 0; i < tmp.length; i++) {
                            // Values are passed with absolute positions, not buffer offsets, and
                            // input by input in order.
                            acc.val(s, start + i, tmp[i]);
                        }
                    }
                }
                callback.add(ft, acc);
            }
            // Progress advances once for each feature read, including features the callback skips.
            activity.incrementAndCheck();
        }
    }

    /**
     * Tracks the single highest value over all inputs together, since the input index is ignored.
     * A strict comparison keeps the first position on ties; values 2, 5, 5 at positions 10, 11, 12
     * give position 11.
     */
    public static final class RegionAccumulatorMax implements RegionAccumulator {
        private final Region region;
        private int maxI = -1;
        private double max = Double.NEGATIVE_INFINITY;

        public RegionAccumulatorMax(Region region) {
            this.region = region;
        }

        @Override
        public Region getRegion() {
            return region;
        }

        @Override
        public void val(int ninput, int position, double value) {
            if (value > max) {
                maxI = position;
                max = value;
            }
        }

        public int getPosition() {
            return maxI;
        }

        public double getValue() {
            // Returns NaN when no value ever beat negative infinity, for example when every value
            // was NaN.
            return maxI == -1 ? Double.NaN : max;
        }
    }

    /**
     * Builds one tracklet per chromosome, filled with one peak per processed feature, and adds it
     * to the shared track builder when the chromosome ends.
     */
    public static class FeatureTrackBuilderCallbackMax implements RegionCallback<Feature, RegionAccumulatorMax> {

        final TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
        FeatureTrackBuilder ftb;
        FeatureTrackletBuilder fttb;

        public FeatureTrackBuilderCallbackMax(FeatureTrackBuilder ftb) {
            this.ftb = ftb;
        }

        @Override
        public boolean canProcess(Feature feat) {
            return isNonEmpty(feat);
        }

        @Override
        public RegionAccumulatorMax init(Feature feat) {
            Region r = feat.getRegion();
            return new RegionAccumulatorMax(r);
        }

        @Override
        public void startChromosome(Chromosome chr) {
            // A fresh tracklet builder is created for each chromosome, so features go to the
            // chromosome currently being scanned.
            fttb = trackFactory.createFeatureTrackletBuilder(chr);
        }

        @Override
        public void endChromosome(Chromosome chr) {
            ftb.add(fttb.finish());
        }

        @Override
        public void add(Feature feat, RegionAccumulatorMax value) {
            // The peak keeps the feature's full region and adds the position and value of its
            // maximum.
            fttb.add(new PKSPeak(null, feat.getRegion(),
                    value.getPosition(),
                    value.getValue()).asFeature());
        }
    }

}
