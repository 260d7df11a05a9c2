/*
 * Scores the peak features of a track by their peak shape and writes scored copies into a new
 * feature track, one tracklet per chromosome. The first two buildTracks overloads convolve each
 * chromosome's inputs with the filters. They then hand the result to scorePeaks, which slides a
 * fixed-size buffer along the chromosome and gives each peak the largest filtered value inside its
 * region. The last overload instead bins each peak's inputs through ProfileExtractionTools and
 * scores them by dot product in FeatureTrackSink. scorePeaks needs peaks sorted by start, and on
 * meeting one out of order it rescores the rest from a sorted list.
 */
package com.zalvevio.genomics.base.algo.peakshape;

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
import com.zalvevio.genomics.base.algo.peakshape.tools.AlgoHistoryWriter;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** Class for building tracks from the models in the peakshape package. */
public class PeakShapeTracks
{
    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private PeakShapeTracks()
    {
        throw new IllegalAccessError("Singleton class");
    }


    /**
     * Passes NaN as the minimum score, meaning no threshold.
     */
    public static FeatureTrack buildTracks(
            String trackName, int size, final int flankSize,
            final List<PKSBoundedInput> sources, DSPChunk filters,
            FeatureTrack strandTrack, Activity activity) throws InterruptedException
    {
        return buildTracks(trackName, size, flankSize, sources, filters, strandTrack, Double.NaN, activity);
    }


    public static FeatureTrack buildTracks(
            String trackName, int size, final int flankSize,
            final List<PKSBoundedInput> sources, DSPChunk filters, FeatureTrack strandTrack,
            final double minScore,
            Activity activity)  throws InterruptedException
    {
        // The filter must hold size values per source. With size 100 and three sources, it must
        // have 300. The check runs before the empty test, so an empty source list must come with
        // an empty filter.
        if (size*sources.size() != filters.size())
            throw new IllegalArgumentException("Filter has incorrect size: Input " +
                    size*sources.size() + ", filter = " + filters.size());
        final int filterSize = size*flankSize;
        // No sources yields null, not an empty track.
        if (sources.isEmpty()) return null;

        final Genome genome = strandTrack.getGenome();
        final FeatureTrackType trackType = (FeatureTrackType) strandTrack.getTrackType();

        TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
        final FeatureTrackBuilder builder = trackFactory.createFeatureTrackBuilder(
                trackName, genome
        );

        DSPChunk [] filterMatrix = PKSTools.getFilters(filters, flankSize, size);
        // every filter is centered in a buffer of 65536 values
        for (DSPChunk filter : filterMatrix) {
            filter.resizeCentered(65536);
        }

        // First pass: for each chromosome, counts the peaks whose bounding interval spans a
        // nonzero width. A peak whose first and last positions coincide gives sz 0 and is not
        // counted. It is still scored in the second pass, since scorePeaks reads the full
        // tracklet.
        final int[] peakSizes = new int[genome.size()];
        for (int i = 0; i < peakSizes.length; i++)
        {
            Iterator<Feature> peaks =
                    strandTrack.getTracklet(genome.chromosome(i)).asFeatureIterable().getFeatureIterator();
            while(peaks.hasNext()){
                Feature peak = peaks.next();
                Interval iv = peak.getRegion().getBoundingInterval();
                int sz = iv.getLastPos().getMax() - iv.getFirstPos().getMin();
                if (sz > 0) peakSizes[i]++;
            }
        }
        // Reciprocal of the total count, so each chromosome's child activity gets a share of
        // progress in proportion to its count.
        double timesum = 1.0/LinearAlgebra.sumI(peakSizes);
        for (int i = 0; i < peakSizes.length; i++)
        {
            final Chromosome chrom = genome.chromosome(i);
            // Chromosomes with no counted peaks still get an empty tracklet, so the track has one
            // for each chromosome.
            if (peakSizes[i] == 0)
            {
                builder.add(trackFactory.createFeatureTracklet(chrom));
                continue;
            }
            final FeatureTrackletBuilder trackletBuilder = trackFactory.createFeatureTrackletBuilder(chrom);
            final DoubleSource[] arrs = PKSBoundedInputTools.asSourceArray(sources, chrom);

            ConvolutionSource conv = new ConvolutionSource(arrs, filterMatrix, filterSize);

            AlgoHistoryWriter.ValueSink<Feature> sink = new AlgoHistoryWriter.ValueSink<Feature>() {
                @Override
                public boolean test(double score) {
                    return Double.isNaN(minScore) || score >= minScore;
                }

                @Override
                public void consume(Feature feature) {
                    // Each feature scorePeaks hands over goes into this chromosome's tracklet.
                    trackletBuilder.add(feature);
                }
            };

            // Each buffer read covers 65536 minus twice the convolution flank positions, which
            // matches the 65536-value buffer each filter was centered in.
            scorePeaks(conv, strandTrack.getTracklet(chrom).asFeatureIterable().getFeatureIterator(),
                    peakSizes[i], 65536-2*conv.getFlank(), sink, chrom, activity.getChildActivity(peakSizes[i]*timesum));
            builder.add(trackletBuilder.finish());
        }
        activity.setProgress(1.0);
        return builder.finish(trackType);
    }

    /**
     * Reads the convolved source in consecutive windows of outputSize values and scores each peak
     * by the maximum over its region. A peak that runs past the window's end is carried into the
     * next windows, where a higher maximum replaces its score. It is passed to arrayWriter only
     * once its last position falls inside the current window. Peaks must arrive sorted by start
     * position.
     */
    public static final void scorePeaks(DoubleSource arrayBuffer, Iterator<Feature> peaks,
                                        int peakCount, final int outputSize, AlgoHistoryWriter.ValueSink<Feature> arrayWriter,
                                        Chromosome chromosome, Activity activity)
            throws InterruptedException {
        // Null or empty input writes nothing.
        if (peaks == null || !peaks.hasNext()) return;
        int sinceLast = 0;
        // End of the previous window, where reading resumes for carried peaks.
        int lastStart = 0;
        List<Feature> toRecalc = CreateList.of();
        // Peaks are copied, so annotations never touch the features of the iterator.
        Feature currentPeak = new Feature(peaks.next());
        do {
            // With no peaks left, MAX_VALUE leaves the window start to the carried peaks alone.
            int peakNext = currentPeak == null ? Integer.MAX_VALUE : currentPeak.getRegion().getFirstPos().getMin();
            int start = peakNext;
            for (Feature ann : toRecalc) {
                // Carried peaks can pull the window start back to their first sub-interval still
                // open after lastStart. With lastStart 1000, a carried interval 900 to 1200 gives
                // 1000.
                start = Math.min(start, firstStartAfter(lastStart, ann.getRegion()));
            }
            List<Feature> nextRecalc = CreateList.of();
            double[] buffer = new double[outputSize];
            // Near the chromosome's end only the remaining values are copied, and the rest is NaN.
            // Length 10000, start 9500 and outputSize 1000 copy 500 values and pad 500.
            if (start+outputSize > arrayBuffer.length()) {
                int sz = arrayBuffer.length() - start;
                arrayBuffer.arrayCopy(start, buffer, 0, sz);
                Arrays.fill(buffer, sz, buffer.length, Double.NaN);
            } else {
                arrayBuffer.arrayCopy(start, buffer, 0, outputSize);
            }

            // Handles every peak that starts inside this window.
            while (currentPeak != null && currentPeak.getRegion().getFirstPos().getMin() < start + outputSize) {
                // The region is shifted into buffer coordinates. A negative result is taken to
                // mean there is no usable position.
                int pos = LinearAlgebra.argmax(buffer, currentPeak.getRegion().getShifted(-start));
                if (pos >= 0) {
                    double score = buffer[pos];
                    // Stores the window offset plus one as the center. Start 2000 and pos 15 give
                    // 2016.
                    int peakPos = start+pos+1;

                    currentPeak.setAnnotation("Center of peak", peakPos);
                    currentPeak.setAnnotation("Peak shape score", score);
                    currentPeak.setAnnotation("P-value", MachineLearningUtils.getOneSidedZtestPvalue(score));
                } else {
                    // Negative infinity lets any real maximum found in a later window replace this
                    // score.
                    currentPeak.setAnnotation("Peak shape score", Double.NEGATIVE_INFINITY);
                    currentPeak.setAnnotation("P-value", 1.0);
                }

                // A peak ending within the window is final. Otherwise it is carried forward and
                // compared again in the next window.
                if (currentPeak.getRegion().getLastPos().getMax() <= start + outputSize) {
                    arrayWriter.consume(currentPeak);
                    if ((sinceLast & 0xFF) == 0) {
                        sinceLast++;
                        activity.setProgress(sinceLast, peakCount);
                        activity.checkStop();
                    }

                } else {
                    nextRecalc.add(currentPeak);
                }
                currentPeak = peaks.hasNext() ? new Feature(peaks.next()) : null;
                // A peak starting before this window cannot be read by the forward-only loop. The
                // current peak, every carried peak and all remaining peaks are collected, sorted
                // by start and rescored in a recursive call, after which this call returns.
                if (currentPeak != null && currentPeak.getRegion().getFirstPos().getMin() < start) {
                    DefaultIoList<Feature> accumList = new DefaultIoList<Feature>();
                    accumList.add(currentPeak);
                    accumList.addAll(toRecalc);
                    accumList.addAll(nextRecalc);
                    while (peaks.hasNext()) {
                        Feature next = peaks.next();
                        accumList.add(next);
                    }
                    accumList.sort(new Comparator<Feature>() {
                        @Override
                        public int compare(Feature o1, Feature o2) {
                            return o1.getRegion().getFirstPos().getMin() - o2.getRegion().getFirstPos().getMin();
                        }
                    }, NullActivity.INSTANCE);
                    scorePeaks(
                            arrayBuffer, accumList.iterator(), accumList.size(), outputSize,
                            arrayWriter, chromosome, activity
                    );
                    activity.setProgress(1.0);
                    return;
                }
            }

            // Carried peaks keep the higher of their earlier score and this window's maximum, so
            // the final score is the maximum over every window they span.
            for (Feature ann : toRecalc) {
                int pos = LinearAlgebra.argmax(buffer, ann.getRegion().getShifted(-start));
                double score = pos >= 0 ? buffer[pos] : Double.NEGATIVE_INFINITY;
                // Every carried peak was scored in the loop above before being carried, so this
                // annotation is always present.
                if (pos >= 0 && score > (Double) ann.getFirstAnnotation("Peak shape score")) {
                    int peakPos = start + pos + 1;
                    ann.setAnnotation("Center of peak", peakPos);
                    ann.setAnnotation("Peak shape score", score);
                    ann.setAnnotation("P-value", MachineLearningUtils.getOneSidedZtestPvalue(score));
                }
                if (ann.getRegion().getLastPos().getMax() <= start + outputSize) {
                    arrayWriter.consume(ann);
                    sinceLast++;
                    activity.setProgress(sinceLast, peakCount);
                    activity.checkStop();
                } else {
                    nextRecalc.add(ann);
                }
            }
            // The next window begins right after this one, so windows neither overlap nor leave
            // gaps.
            lastStart = start + outputSize;
            toRecalc = nextRecalc;

        } while (!toRecalc.isEmpty() || currentPeak != null);
        activity.setProgress(1.0);
    }

    /**
     * Returns the earliest start among the sub-intervals that end after `after`, raised to at
     * least `after`. If none ends after it, MAX_VALUE is returned. Sub-intervals 100 to 300 and
     * 500 to 700 with after 400 give 500.
     */
    private static final int firstStartAfter(int after, Region region) {
        int r = Integer.MAX_VALUE;
        for (Interval sub : region) {
            if (sub.getLastPos().getMax() > after)
                r = Math.min(sub.getFirstPos().getMin(), r);
        }
        return Math.max(r, after);
    }

    /**
     * Profile route: the filter's raw data is the weight vector, read as sources.size() rows of
     * flankSize bins each. Unlike the other overloads, no size check is made here.
     */
    public static final FeatureTrack buildTracks(String trackName, int flankSize,
                                                 List<PKSBoundedInput> sources, DSPChunk filters, FeatureTrack strandTrack, double minScore, Activity activity)
            throws InterruptedException {

        double [] data = filters.data;

        final Genome genome = strandTrack.getGenome();
        final FeatureTrackType trackType = (FeatureTrackType) strandTrack.getTrackType();

        TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
        final FeatureTrackBuilder builder = trackFactory.createFeatureTrackBuilder(
                trackName, genome
        );

        ProfileExtractionTools.extractProfiles(
                sources, strandTrack, new FeatureTrackSink(builder, data, sources.size(), flankSize, minScore),
                activity
        );


        return builder.finish(trackType);
    }
}
