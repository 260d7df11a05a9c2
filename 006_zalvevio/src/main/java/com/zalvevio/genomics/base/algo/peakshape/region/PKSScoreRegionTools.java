/*
 * Scores genomic regions by how well their input signal fits a peak-shape filter, and returns a
 * new feature track with the same track type as the regions. The max variant convolves each
 * chromosome's inputs with per-bin filters through a ConvolutionSource. It then streams that
 * chromosome's features through fixed-size buffers of the convolved signal. For each feature it
 * records the highest value inside the region, the 1-based position of that value and a one-sided
 * z-test p-value. The center variant hands features to PKSRegionTools.scoreRegions with a
 * ProfileScorerCallback that bins each region and takes a dot product with the filter.
 */
package com.zalvevio.genomics.base.algo.peakshape.region;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInput;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputTools;
import com.zalvevio.api.clc.algo.peakshape.PKSTools;
import com.zalvevio.api.clc.algo.peakshape.dsp.ConvolutionSource;
import com.zalvevio.api.clc.algo.peakshape.dsp.DSPChunk;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;
import com.zalvevio.api.clc.algo.peakshape.util.MachineLearningUtils;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.genomics.base.algo.peakshape.tools.PKSCommonTools;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class PKSScoreRegionTools {
    private PKSScoreRegionTools() {
        // The constructor throws, so the class is used only through its static methods.
        throw new IllegalAccessError("Singleton class");
    }

    /**
     * Passes NaN as the minimum score, which the callback below treats as no threshold.
     */
    public static FeatureTrack scoreRegionsMax(String name, int nbins, int binSize, List<PKSBoundedInput> inputs, DSPChunk filter, FeatureTrack regions, Activity activity) throws InterruptedException {
        return scoreRegionsMax(name, nbins, binSize, inputs, filter, regions, Double.NaN, activity);
    }

    public static FeatureTrack scoreRegionsMax(String name, int nbins, int binSize, List<PKSBoundedInput> inputs, DSPChunk filter, FeatureTrack regions, double minScore, Activity activity) throws InterruptedException {
        // The filter must hold nbins coefficients per input, e.g. 2 inputs with 20 bins need 40.
        // The check runs before the empty-input return, so an empty input list with a non-empty
        // filter throws instead of returning null.
        if(nbins*inputs.size() != filter.size()) {
            throw new IllegalArgumentException("Filter has incorrect size: Input "+ nbins*inputs.size()+", filter = "+filter.size());
        }
        // The width in bp that the filter window spans, e.g. 20 bins of 10 bp give 200.
        int winSize = nbins*binSize;
        if(inputs.isEmpty()) return null;
        Genome genome = regions.getGenome();
        FeatureTrackType tt = (FeatureTrackType) regions.getTrackType();
        TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
        FeatureTrackBuilder ftb = trackFactory.createFeatureTrackBuilder(name, genome);
        DSPChunk[] filters = PKSTools.getFilters(filter, binSize, nbins);
        for (DSPChunk filter2 : filters) {
            // All filters get the same length of 65536, and the buffer length passed below is
            // derived from that length.
            filter2.resizeCentered(65536);
        }
        // Per chromosome, counts the features whose bounding interval has a positive extent. The
        // counts weight progress, and a chromosome with no such features gets an empty tracklet
        // without any convolution.
        int[] np = new int[genome.size()];
        for(int i = 0; i < np.length; i++) {
            for (Iterator<Feature> fi = regions.getTracklet(genome.chromosome(i)).asFeatureIterable().getFeatureIterator(); fi.hasNext();) {
                Feature f = fi.next();
                Interval r = f.getRegion().getBoundingInterval();
                int size = r.getLastPos().getMax()-r.getFirstPos().getMin();
                if(size > 0) np[i]++;
            }
        }
        int nprofs = LinearAlgebra.sumI(np);
        // Each chromosome's child activity gets the share np[i]/nprofs of the total progress. When
        // nprofs is 0 this is infinite, but no chromosome then reaches the branch that uses it.
        double actMul = 1.0/nprofs;
        for(int i = 0; i < np.length; i++) {
            Chromosome chr = genome.chromosome(i);
            if(np[i] == 0) {
                ftb.add(trackFactory.createFeatureTracklet(chr));
            } else {
                final FeatureTrackletBuilder fttb = trackFactory.createFeatureTrackletBuilder(chr);
                final DoubleSource[] data = PKSBoundedInputTools.asSourceArray(inputs, chr);
                final ConvolutionSource rc = new ConvolutionSource(data, filters, winSize);
                PKSCommonTools.AdderCallback<Feature> callback = new PKSCommonTools.AdderCallback<Feature>() {
                    @Override
                    public boolean shouldAdd(double score) {
                        return Double.isNaN(minScore) || score >= minScore;
                    }

                    @Override
                    public void add(Feature f) {
                        fttb.add(f);
                    }
                };
                Iterator<Feature> fi = regions.getTracklet(chr).asFeatureIterable().getFeatureIterator();
                // The buffer is 65536 minus the convolution flank on both sides, e.g. a flank of
                // 100 gives 65336 values per pass.
                scoreRegionsMax(rc, fi, np[i], 65536-2*rc.getFlank(), callback, chr, activity.getChildActivity(np[i]*actMul));
                ftb.add(fttb.finish());
            }
        }
        activity.setProgress(1.0);
        return ftb.finish(tt);
    }

    /**
     * Expects features in start order. Each pass reads bufSize signal values from the first base
     * still needed. New features are scored there, and open features from earlier passes may raise
     * their score. Features that end inside the buffer go to the callback, and the others stay
     * open for the next pass.
     */
    public static final void scoreRegionsMax(DoubleSource rc, Iterator<Feature> fi, int nFeats, final int bufSize, PKSCommonTools.AdderCallback<Feature> callback, Chromosome chr, Activity activity) throws InterruptedException {
        // With no features, it returns without touching progress.
        if(fi == null || !fi.hasNext()) return;
        
        // Initiate
        int k = 0;
        int currentPos = 0;
        List<Feature> openFeats = CreateList.<Feature>of();
        Feature nextFeat = new Feature(fi.next());
        while(true) { // Process the signal one buffer at a time
            // Get next BP we care about
            int firstPos = nextFeat==null ? Integer.MAX_VALUE : nextFeat.getRegion().getFirstPos().getMin();
            for(Feature f : openFeats) {
                firstPos = Math.min(firstPos, PKSScoreRegionTools.nextBpToCover(currentPos, f.getRegion()));
            }
            
            // Query signal data for BPs we want
            List<Feature> nOpenFeats = CreateList.<Feature>of();
            double[] tmp = new double[bufSize];
            // Past the end of the signal the buffer is padded with NaN. For example, with length
            // 1000, firstPos 900 and bufSize 500, it copies 100 values and fills 400 with NaN.
            if(firstPos+bufSize > rc.length()) {
                int len = rc.length()-firstPos;
                rc.arrayCopy(firstPos, tmp, 0, len);
                Arrays.fill(tmp, len, tmp.length, Double.NaN);
            } else {
                rc.arrayCopy(firstPos, tmp, 0, bufSize);
            }
            
            // Handle new features
            while(nextFeat != null && nextFeat.getRegion().getFirstPos().getMin() < firstPos+bufSize) {
                // Shifts the region into buffer coordinates, so the index found is relative to
                // firstPos.
                int maxI = LinearAlgebra.argmax(tmp, nextFeat.getRegion().getShifted(-firstPos));
                if(maxI >= 0) {
                    double max = tmp[maxI];
                    // The center is stored 1-based, hence the +1 on top of the buffer offset.
                    nextFeat.setAnnotation("Center of peak", firstPos+maxI+1);
                    nextFeat.setAnnotation("Peak shape score", max);
                    nextFeat.setAnnotation("P-value", MachineLearningUtils.getOneSidedZtestPvalue(max));
                } else {
                    // A score of negative infinity lets any later maximum from an open-feature
                    // pass replace it through the comparison further down.
                    nextFeat.setAnnotation("Peak shape score", Double.NEGATIVE_INFINITY);
                    nextFeat.setAnnotation("P-value", 1.0);
                }
                // A feature ending within this buffer is complete. A longer one is carried in
                // nOpenFeats to the next pass.
                if(nextFeat.getRegion().getLastPos().getMax() <= firstPos+bufSize) {
                    callback.add(nextFeat);
                    k++;
                    // Progress and cancellation are checked once every 256 features here.
                    if((k&0xFF) == 0) {
                        activity.setProgress(k, nFeats);
                        activity.checkStop();
                    }
                } else {
                    nOpenFeats.add(nextFeat);
                }
                nextFeat = fi.hasNext() ? new Feature(fi.next()) : null;
                // A start before the current buffer means the input is not sorted. The next
                // feature, the open features and all remaining ones are then collected, sorted and
                // scored again from scratch. Features already passed to the callback stay added.
                if(nextFeat != null && nextFeat.getRegion().getFirstPos().getMin() < firstPos) {
                    // Features are not ordered by start => collect the remaining ones and start over
                    DefaultIoList<Feature> sorted = new DefaultIoList<Feature>();
                    sorted.add(nextFeat);
                    sorted.addAll(openFeats);
                    sorted.addAll(nOpenFeats);
                    while(fi.hasNext()) sorted.add(fi.next());

                    // Sort by start position
                    sorted.sort(new Comparator<Feature>() {
                        @Override
                        public int compare(Feature o1, Feature o2) {
                            return o1.getRegion().getFirstPos().getMin()-o2.getRegion().getFirstPos().getMin();
                        }
                    }, NullActivity.INSTANCE);

                    // Rescore the sorted features
                    PKSScoreRegionTools.scoreRegionsMax(rc, sorted.iterator(), sorted.size(), bufSize, callback, chr, activity);
                    activity.setProgress(1.0);
                    return;
                }
            }
            for(Feature f : openFeats) {
                int maxI = LinearAlgebra.argmax(tmp, f.getRegion().getShifted(-firstPos));
                double max = maxI >= 0 ? tmp[maxI] : Double.NEGATIVE_INFINITY;
                // An open feature takes the new maximum only if it beats the score recorded so
                // far.
                if(maxI >= 0 && max > (Double) f.getFirstAnnotation("Peak shape score")) {
                    f.setAnnotation("Center of peak", firstPos+maxI+1);
                    f.setAnnotation("Peak shape score", max);
                    f.setAnnotation("P-value", MachineLearningUtils.getOneSidedZtestPvalue(max));
                }
                if(f.getRegion().getLastPos().getMax() <= firstPos+bufSize) {
                    callback.add(f);
                    k++;
                    activity.setProgress(k, nFeats);
                    activity.checkStop();
                } else {
                    nOpenFeats.add(f);
                }
            }
            // Advancing currentPos lets nextBpToCover skip the bases of open features that were
            // already scanned.
            currentPos = firstPos+bufSize;
            openFeats = nOpenFeats;
            if(openFeats.isEmpty() && nextFeat == null) break;
        }
        activity.setProgress(1.0);
    }
    
    /**
     * Returns the smallest start among the region's intervals that end after from, raised to from.
     * For intervals 10–50 and 80–120, from 30 gives 30 and from 60 gives 80. With none left it
     * gives Integer.MAX_VALUE.
     */
    private static final int nextBpToCover(int from, Region region) {
        int r = Integer.MAX_VALUE;
        for(Interval ii : region) {
            if(ii.getLastPos().getMax() > from) {
                r = Math.min(ii.getFirstPos().getMin(), r);
            }
        }
        return Math.max(r, from);
    }

    public static final FeatureTrack scoreRegionsCenter(String name, int nbins, List<PKSBoundedInput> inputs, DSPChunk filter, FeatureTrack regions, double minScore, Activity activity) throws InterruptedException {
        // The raw filter array becomes the dot-product coefficients. Unlike the max variant, this
        // path does not check the filter's size.
        double[] filt = filter.data;
        Genome genome = regions.getGenome();
        FeatureTrackType tt = (FeatureTrackType) regions.getTrackType();
        TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
        FeatureTrackBuilder ftb = trackFactory.createFeatureTrackBuilder(name, genome);
        ProfileScorerCallback callback = new ProfileScorerCallback(ftb, filt, inputs.size(), nbins, minScore);
        PKSRegionTools.scoreRegions(inputs, regions, callback, activity);
        FeatureTrack ft = ftb.finish(tt);
        return ft;
    }
}
