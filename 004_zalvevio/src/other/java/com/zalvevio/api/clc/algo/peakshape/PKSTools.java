package com.zalvevio.api.clc.algo.peakshape;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.math.misc.ModulusTools;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.process.NullActivityWithCheckStop;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.iterator.DoubleIterator;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.clc.algo.peakshape.dsp.ConvolutionSource;
import com.zalvevio.api.clc.algo.peakshape.dsp.DSPChunk;
import com.zalvevio.api.clc.algo.peakshape.dsp.DSPDataType;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;
import com.zalvevio.api.clc.algo.peakshape.dsp.RunningConvolution;
import com.zalvevio.api.clc.algo.peakshape.util.MachineLearningUtils;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.LineGraph;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.report.Report;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/** Utility functions for use in the Peakshape plugin **/
final public class PKSTools {

    /** The version of PeakShape **/
    public static final double PKS_VERSION = 2.0;
    public static final Class<?>[] ACCEPTED_INPUTS = {ReadMappingObject.class};
    public static final String CHIP_SEQ_ACCEPTED_INPUT_STRING = "Select one or more read mapping.";
    public static final String PLUGIN_NAME = "Peak Shape";
    /**
     * The parameter name of the mode (FIXED_AROUND_MAX, FIXED_AROUND_CENTER,
     * REGION)
     **/
    public static final String MODE_PARAM_NAME = "mode";
    /**
     * The name of the parameter with the bin size
     *
     */
    public static final String BINSIZE_PARAM_NAME = "bin-size";
    /**
     * The key used in plots to store the version
     *
     */
    public static final String PEAK_SHAPE_VERSION_LABEL = "Built with"
            + "Peak Shape version";
    /**
     * The key used to store the types of input to the peak shape plot
     *
     */
    public static final String PEAK_SHAPE_INPUT_TYPE = "Input types";
    public static final String PKS_SCORE = "Peak shape score";
    public static final String PKS_FILTER = "Peak shape filter";
    public static final String PKS_PEAK_FEATURE_TYPE = FeatureTypes.PEAK;
    public static final String PKS_PEAK_FEATURE_NAME = "Peak";
    public static final String PKS_PEAK_CENTER = "Center of peak";
    public static final String PKS_PEAK_SIZE = "Length";
    public static final String PKS_PEAK_SCORE = "Peak shape score";
    public static final String PKS_PEAK_PVALUE = "P-value";
    /**
     * Reference to help id for the chip-seq QC report
     *
     */
    public static final String HELPID_QC_REPORT = "ChipSeqQCReport";
    public static final String SUFFIX_FWD_READS = " (Fwd)";
    public static final String SUFFIX_REV_READS = " (Rev)";
    public static final String SUFFIX_PEAKS = " (Peaks)";
    public static final String SUFFIX_SCORE = " (" + PKS_SCORE + ")";
    public static final String SUFFIX_FILTER = " (" + PKS_FILTER + ")";
    public static final String SUFFIX_QC_REPORT = " (QC Report)";
    public static final ChannelDescription<ReadMappingObject> CHIPSEQ_CHIP_INPUT = new ChannelDescription<ReadMappingObject>("ChIP-seq input", "ChIP-seq input", ReadMappingObject.class, "input-chip");
    public static final ChannelDescription<ReadMappingObject> CHIPSEQ_CONTROL_INPUT = new ChannelDescription<ReadMappingObject>("ChIP-seq control", "ChIP-seq control", ReadMappingObject.class, "input-control");
    public static final ChannelDescription<ReadMappingObject> READ_MAPPING_INPUT = new ChannelDescription<ReadMappingObject>("Input data", "Mapped data to use as input", ReadMappingObject.class, "input");
    public static final ChannelDescription<FeatureTrack> PEAK_OUTPUT = new ChannelDescription<FeatureTrack>("Peaks", "Peaks", FeatureTrack.class, "peaks", Multiplicity.ONE);
    /**
     * Output description for QC report
     */
    public static final ChannelDescription<Report> REPORT_OUTPUT = new ChannelDescription<Report>("QC Report", "QC Report", Report.class, "qc-report");
    /**
     * Output description for filter plot
     *
     */
    public static final ChannelDescription<Plot> FILTER_OUTPUT = new ChannelDescription<Plot>("Peak shape filter", "Peak shape filter", Plot.class, "peak-shape-filter");
    /**
     * Output description for scored regions
     *
     */
    public static final ChannelDescription<GraphTrack> SCORE_OUTPUT = new ChannelDescription<GraphTrack>("Peak shape score", "Peak shape score", GraphTrack.class, "peak-shape-score");
    public static final ChannelDescription<FeatureTrack> GENE_PEAK_OUTPUT = new ChannelDescription<FeatureTrack>("Peak Gene Track",
            "Peak Gene Track", FeatureTrack.class, "peak-gene-track");
    public static final double PKS_SCORE_MIN = 0.0;

    public static final double ACTIVITY_STATS = 1.5,
            ACTIVITY_CALL_PEAKS = 3.0, ACTIVITY_LEARN = 0.2,
            ACTIVITY_FINAL_CALL_PEAKS = 2.0, ACTIVITY_FINAL_SAVE_TRACK = 3.0;

    /**
     * This can be used to divide an activity into subtasks with different
     * weights. The child activity gets the remaining progress scaled by
     * nominalAllocated / nominalProgress.
     */
    public static Activity getChildActivity(Activity a, double nominalProgress,
            double nominalAllocated) {
        double remaining = 1.0 - a.getProgress();
        // Progress above 1 leaves nothing to share, so progress is marked NaN and the child gets
        // zero.
        if (remaining < 0) {
            a.setProgress(Double.NaN);
            return a.getChildActivity(0);
        } else {
            // Example: progress 0.4, nominalProgress 3.0 and nominalAllocated 1.5 give 0.6 * 1.5 /
            // 3.0 = 0.3.
            double childProgress = remaining * nominalAllocated / nominalProgress;
            return a.getChildActivity(childProgress);
        }
    }

    /**
     * The mode is used to decide how to choose the region used to train and
     * score peaks during peak calling/
     *
     */
    public enum Mode implements Named, Described {

        /**
         * Consider a fixed size around the center (determined by
         * fragment-length and fragment window size), but use the maximum of the
         * 2 strands as the new center.
         *
         */
        FIXED_AROUND_MAX("Use a fixed size centered on the maximum"), /**
         * Consider a fixed size around the center (determined by
         * fragment-length and fragment window size).
         *
         */
        FIXED_AROUND_CENTER("Use a fixed size from the center of the interval"), /**
         * Rescale the chip-seq statistics and the peak region to match
         *
         */
        REGION("Rescale profiles to fit the window");
        private final String name;

        private Mode(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return name;
        }

        /**
         * Return the mode corresponding to the given name
         *
         * @param name
         */
        public static Mode valueOfName(String name) {
            // Matches getName(), the description text, not the constant name.
            for (Mode mode : Mode.values()) {
                if (mode.getName().equals(name)) {
                    return mode;
                }
            }
            throw new IllegalArgumentException("Mode " + name + " not found");
        }
    }

    public static Plot saveAsPlot(String name, DSPChunk filter, List<? extends Named> strands, int binSize, Mode mode) {
        int channels = strands.size();
        Plot plot = new LineGraph(name);
        plot.startNoUndoBlock();
        double[] xAxisPoints = new double[filter.size() / channels];
        String[] categories = new String[filter.size() / channels];
        for (int i = 0; i < xAxisPoints.length; i++) {
            // Integer arithmetic gives the bin centers: 4 bins of 10 give -15, -5, 5, 15, and 5
            // bins give -15 up to 25.
            xAxisPoints[i] = (i - xAxisPoints.length / 2) * binSize + binSize / 2;
            categories[i] = String.valueOf(xAxisPoints[i]);
        }

        for (int j = 0; j < channels; j++) {
            double[] yAxisPoints = new double[filter.size() / channels];
            // Channel j is the j-th contiguous block of filter.size() / channels values.
            System.arraycopy(filter.data, yAxisPoints.length * j, yAxisPoints, 0, yAxisPoints.length);
            plot.addData(new AssociativeDataSeries(strands.get(j).getName(),
                    "Position (bp)", "Normalized density", xAxisPoints, yAxisPoints, categories));
        }
        plot.addAnnotation(PEAK_SHAPE_VERSION_LABEL, PKS_VERSION);
        // Records mode.name(), the constant name, which Mode.valueOf reads back; valueOfName
        // expects the display name.
        plot.addAnnotation(MODE_PARAM_NAME, mode.name());
        // Only fixed modes record the bin size. REGION profiles are rescaled and have none.
        switch (mode) {
            case FIXED_AROUND_CENTER:
            case FIXED_AROUND_MAX:
                plot.addAnnotation(BINSIZE_PARAM_NAME, binSize);
                break;
            default:
        }
        plot.setName(name);
        plot.endNoUndoBlock();
        return plot;
    }

    public static Plot saveAsPlot(String name, DSPChunk filter, PKSBoundedInputMapping mapping, int binSize, Mode mode) {
        List<PKSBoundedInput> bounds = mapping.getBoundedInputs();
        List<PKSBoundedInputType> types = mapping.getTypes();
        int channels = bounds.size();
        int length = filter.size() / channels;

        Plot plot = new LineGraph(name);
        plot.startNoUndoBlock();


        double[] xAxisPoints = new double[length];
        String[] categories = new String[length];
        String xLabel = null;

        switch (mode) {
            case REGION:
                xLabel = "Bin";
                for (int i = 0; i < xAxisPoints.length; i++) {
                    // REGION uses 1-based bin numbers instead of positions.
                    xAxisPoints[i] = i + 1;
                    categories[i] = String.valueOf(xAxisPoints[i]);
                }
                break;
            case FIXED_AROUND_CENTER:
            case FIXED_AROUND_MAX:
                for (int i = 0; i < xAxisPoints.length; i++) {
                    xAxisPoints[i] = (i - xAxisPoints.length / 2) * binSize + binSize / 2;
                    categories[i] = String.valueOf(xAxisPoints[i]);
                }
                xLabel = "Position (bp)";
                plot.addAnnotation(BINSIZE_PARAM_NAME, binSize);
                break;
            default:
                // Reached only by a mode added without a case here.
                throw new IllegalStateException();
        }


        for (int j = 0; j < channels; j++) {
            double[] yAxisPoints = new double[filter.size() / channels];
            System.arraycopy(filter.data, yAxisPoints.length * j, yAxisPoints, 0, yAxisPoints.length);
            plot.addData(new AssociativeDataSeries(bounds.get(j).getName(), xLabel, "Normalized density", xAxisPoints, yAxisPoints, categories));
        }

        plot.addAnnotation(MODE_PARAM_NAME, mode.name());
        plot.addAnnotation(PEAK_SHAPE_VERSION_LABEL, PKS_VERSION);
        plot.setName(name);
        plot.addAnnotation(PEAK_SHAPE_INPUT_TYPE, IterableTools.getMappedList(types,
                new Mapper<PKSBoundedInputType, String>() {
            @Override
            public String getMappingOf(PKSBoundedInputType from) {
                return from.toString();
            }
        }));
        plot.endNoUndoBlock();
        return plot;
    }

    /**
     * Extract subarrays of a strand of data of width strandWith centered around
     * the peak. If a chromosome is circular, wrapping features are linearized
     * before their center is computed.
     *
     * @param strandIndex
     * @param strandWidth
     * @param track
     * @param strands
     *
     */
    public static final ProfileList extractProfiles(int strandIndex, int strandWidth, FeatureTrack track, List<PKSBoundedInput> strands) {
        int channels = strands.size();
        // strandIndex is passed on as the bin count per channel and strandWidth as the bin size in
        // bp. Each profile holds bins per channel times channels values.
        int profileLenght = strandIndex * channels;
        ProfileList.ProfileListBuilder builder = new ProfileList.ProfileListBuilder(profileLenght);

        for (Chromosome c : track.getGenome().getChromosomes()) {
            Iterator<Feature> it = track.getTracklet(c).asFeatureIterable().getFeatureIterator();
            if (it.hasNext()) {
                // Chromosomes without features are skipped.
                extractProfiles(strandIndex, strandWidth, PKSBoundedInputTools.asSourceArray(strands, c), c, it, builder);
            }
        }
        return builder.done();
    }

    /**
     * Get profiles for all peaks on a chromosome and add this to the builder
     *
     * @param binCount
     * @param binSize
     * @param strands
     * @param c
     * @param it
     * @param builder
     */
    final static void extractProfiles(int binCount, int binSize, DoubleSource[] strands, Chromosome c, Iterator<Feature> it, ProfileList.ProfileListBuilder builder) {
        int channels = strands.length;
        // tmp is reused for every channel and feature, while profiles is new for each feature.
        double[] tmp = new double[binCount * binSize];
        while (it.hasNext()) {
            double[] profiles = new double[binCount * channels];
            Feature feature = it.next();
            int center;
            // PEAK features use their stored peak center; other features use the midpoint of their
            // region.
            if (feature.getType().equals(FeatureTypes.PEAK)) {
                PKSPeak peak = PKSPeak.fromFeature(null, feature);
                center = peak.getCenter();
            } else {
                Region featureRegion = feature.getRegion();
                if(c.isCircular() && featureRegion.isWrapping(c.getLength())){
                    featureRegion = RegionTools.getLinearized(featureRegion, c.getLength());
                }

                // Example: first 100 and last 200 give 149. Wrapping regions are linearized first
                // so that first precedes last.
                center = (featureRegion.getFirstPos().getMin() + featureRegion.getLastPos().getMax() - 1) / 2;
            }

            for (int i = 0; i < channels; i++) {
                // The window starts half its width before the center, e.g. 20 bins of 10 bp around
                // 1000 read 200 bases from 900.
                strands[i].arrayCopy(center - binCount * binSize / 2, tmp, 0, tmp.length);
                LinearAlgebra.binAverage(tmp, 0, tmp.length, profiles, binCount * i, binCount);
            }
            builder.add(profiles);
        }
    }

    /**
     * Get filters for extracting profiles with the given windowin pbs. The
     * average is subtracted and the final signal is zero mean. QUESTIONS:
     * should the mean be computed before filtering or directly on the filter?
     *
     * @param filter
     * @param binSize
     * @param groups
     */
    public static DSPChunk[] getFilters(DSPChunk filter, int binSize, int groups) {
        // The filter is channel-major: channels blocks of groups bins each.
        int channels = filter.size() / groups;
        DSPChunk[] ret = new DSPChunk[channels];
        for (int i = 0; i < ret.length; i++) {
            DSPChunk shortFilter = new DSPChunk(DSPDataType.REAL_VECTOR, groups * binSize);
            for (int j = 0; j < groups; j++) {
                // Dividing by binSize keeps each bin's total when spread over binSize samples,
                // e.g. 5.0 with binSize 10 gives ten samples of 0.5.
                double intensity = filter.data[i * groups + j] / binSize;
                for (int k = 0; k < binSize; k++) {
                    shortFilter.data[j * binSize + k] = intensity;
                }
            }
            //Win size 1 gives a negative value with weight 1, need to avoid
            int maskSize = binSize + (1 - (binSize & 1));
            ret[i] = shortFilter.smoothMean(maskSize);
            ret[i] = ret[i].center();
            // Time reversal makes the later convolution act as a correlation with the filter.
            ret[i] = ret[i].timeReverse();
        }
        return ret;
    }

    /**
     * Get a filter based on the properties of the data This is a gaussian
     * derived from the horizontal and vertical width of the fragment
     *
     * @param list
     * @param binCount
     * @param binSize
     *
     */
    public final static DSPChunk getBasicGaussianFilter(List<PKSChIPSeqStats> list, int binCount, int binSize) {
        DSPChunk filter = new DSPChunk(DSPDataType.REAL_VECTOR, binCount * 2 * list.size());
        for (int i = 0; i < list.size(); i++) {
            double s2 = list.get(i).getFragmentLength() / 2.0;
            double w = list.get(i).getHalfWindowSize() / 2.0;
            for (int j = 0; j < binCount; j++) {
                // x is the bin center in bp, e.g. binCount 4 and binSize 10 give -15, -5, 5, 15.
                double x = (j - binCount / 2.0) * binSize + binSize / 2.0;
                // Channel 2i peaks at minus half the fragment length and channel 2i+1 at plus
                // half. Both have a standard deviation of half the half-window size.
                filter.data[binCount * (2 * i + 0) + j] = Math.exp(-(x + s2) * (x + s2) / (2 * w * w));
                filter.data[binCount * (2 * i + 1) + j] = Math.exp(-(x - s2) * (x - s2) / (2 * w * w));
            }
        }
        // Divides by sqrt(2 pi) only, not by the width, so each peak is about 0.399 before the
        // mean is removed.
        LinearAlgebra.divideVector(filter.data, Math.sqrt(2 * Math.PI));//sqrt(2 pi)

        // There are two channels per stats entry.
        centerFilter(filter, list.size() * 2);
        return filter;
    }

    /**
     * Get a filter where all values are 1
     *
     * @param list
     * @param binCount the number of bins in each channel of the filter
     * @param binSize the size of one bin in base pairs
     *
     */
    public final static DSPChunk getBoxFilter(List<PKSChIPSeqStats> list, int binCount, int binSize) {
        DSPChunk filter = new DSPChunk(DSPDataType.REAL_VECTOR, binCount * 2 * list.size());
        // Unlike the Gaussian filter, this filter is not mean-centered.
        Arrays.fill(filter.data, (double) 1.0);
        return filter;
    }

    /**
     * Smooth all channels of the filter
     *
     * @param filter the chunk to smooth
     * @param winSize the size of the smoothing window
     * @param channelSize
     */
    public static DSPChunk smoothFilter(DSPChunk filter, int winSize, int channelSize) {
        int channels = filter.size() / channelSize;
        DSPChunk temp = new DSPChunk(DSPDataType.REAL_VECTOR, channelSize);
        for (int i = 0; i < channels; i++) {
            System.arraycopy(filter.data, i * channelSize, temp.data, 0, channelSize);
            temp.smoothMean(winSize).to(DSPDataType.REAL_VECTOR);
            System.arraycopy(temp.data, 0, filter.data, i * channelSize, channelSize);
        }
        return filter;
    }

    /**
     * Subtract the mean from each channel (of size filter.size() / groups)
     *
     * @param filter
     * @param groups
     */
    public static void centerFilter(DSPChunk filter, int groups) {
        // When the size is not a multiple of groups, samples past groups * channelLength are left
        // unchanged.
        final int channelLength = filter.size() / groups;
        for (int i = 0; i < groups; i++) {
            double mean = LinearAlgebra.mean(filter.data, i * channelLength, (i + 1) * channelLength);
            LinearAlgebra.add(filter.data, -mean, i * channelLength, (i + 1) * channelLength);
        }
    }

    /**
     * @param track
     * @return The number of non empty regions (peaks) in the track
     */
    public static final int countPeaks(FeatureTrack track) {
        int peaks = 0, size;
        for (Chromosome c : track.getGenome().getChromosomes()) {
            Iterator<Feature> it = track.getTracklet(c).asFeatureIterable().getFeatureIterator();
            while (it.hasNext()) {
                Interval bound = it.next().getRegion().getBoundingInterval();
                // Features whose bounding interval has zero length are not counted.
                size = bound.getLastPos().getMax() - bound.getFirstPos().getMin();
                if (size > 0) {
                    peaks++;
                }
            }
        }
        return peaks;
    }

    /**
     * Estimate the smallest distance between 2 peaks in the data.
     *
     * @param filter
     * @param groups
     * @param binSize
     *
     */
    public static final int getDefaultDistanceBetweenPeaks(DSPChunk filter, int groups, int binSize) {
        // The result is never below groups.
        int distance = groups;
        DSPChunk[] filters = getFilters(filter, groups, binSize);
        for (DSPChunk shortFilter : filters) {
            //use the center filter to find the distance between 2 peaks
            if (LinearAlgebra.max(shortFilter.data) > LinearAlgebra.max(filter.data) / 4.0 / groups) {
                // Only filters whose maximum exceeds the overall maximum divided by 4 and by
                // groups are measured.
                centerFilter(shortFilter, 1);
                DSPChunk centered = shortFilter.center();

                int start = 0, end = centered.data.length - 1;
                // start is the first non-negative sample from the left and end the last from the
                // right. Example: -1, -0.5, 0.2, 0.8, 0.3, -0.4 gives 2 and 4, a distance of 3.
                while (start + 1 < centered.data.length && centered.data[start] < 0) {
                    start++;
                }
                while (end > start && centered.data[end] < 0) {
                    end--;
                }
                int d = Math.abs(end - start) + 1;
                if (d > distance) {
                    distance = d;
                }
            }
        }
        return distance;
    }

    /**
     * Compute the product of each strand with its filter and write the result
     * to the output track.
     *
     * @param name
     * @param filterSize
     * @param binSize The binsize in base pairs
     * @param strands the features to apply the filters to
     * @param strandFilter the filters to apply to the features
     * @param threshold
     * @param act the activity
     * @throws InterruptedException
     *
     *
     */
    public final static GraphTrack applyFilter(String name, int filterSize, int binSize, Genome g,
            List<PKSBoundedInput> strands, DSPChunk strandFilter, final double threshold, Activity act) throws InterruptedException {
        // The size check runs before the empty test, so empty strands return null only together
        // with an empty filter.
        if (filterSize * strands.size() != strandFilter.size()) {
            throw new IllegalArgumentException("Filter has incorrect size: "
                    + "Input " + (filterSize * strands.size()) + ", filter = " + strandFilter.size());
        }
        final int filterWidth = filterSize * binSize;

        if (strands.isEmpty()) {
            return null;
        }

        DSPChunk[] filters = getFilters(strandFilter, binSize, filterSize);
        for (DSPChunk filter : filters) {
            filter.resizeCentered(65536);
        }
        final GraphTrackBuilder trackBuilder = FactoryManager.getInstance().getTrackFactory().createGraphTrackBuilder(name, g);

        Activity a = act;
        // With more than 500 chromosomes, child activities report no progress but still pass on
        // stop requests.
        if (g.size() > 500) {
            a = new NullActivityWithCheckStop(act);
        }
        long totalLength = 0;
        for (final Chromosome chromosome : g) {
            act.checkStop();
            // Each chromosome's share of progress is its length over the genome length.
            Activity ac = a.getChildActivity((double) chromosome.getLength() / g.getLength());
            DoubleSource[] chrStrands = PKSBoundedInputTools.asSourceArray(strands, chromosome);
            final RunningConvolution rc = new RunningConvolution(chrStrands, filters,
                    chromosome.getLength(), filterWidth);
            trackBuilder.add(
                    FactoryManager.getInstance().getTrackFactory().createDoubleTracklet(
                    chromosome, new DoubleIterator() {
                @Override
                public double next() {
                    double value = rc.next();
                    // Values at or below the threshold are written as the threshold, so the track
                    // never goes below it.
                    return value <= threshold ? threshold : value;
                }

                @Override
                public boolean hasNext() {
                    return rc.hasNext();
                }
            }, ac));
            totalLength += chromosome.getLength();
            act.setProgress(totalLength, g.getLength());
        }
        GraphTrack result = trackBuilder.finish();
        act.setProgress(1);
        return result;
    }

    /**
     * Find the best categories(bp) around each peak.
     *
     * @param name
     * @param filterSize
     * @param binSize
     * @param g
     * @param strands
     * @param strandFilter
     * @param filterWidth
     * @param threshold
     * @param minPeakCount
     * @param maxPeakCount
     * @param act
     * @throws InterruptedException
     *
     *
     */
    public final static FeatureTrack findBestCenters(String name, int filterSize, int binSize, Genome g, List<PKSBoundedInput> strands,
            PKSTools.Mode mode, DSPChunk strandFilter, int filterWidth, double threshold, int minPeakCount, int maxPeakCount, Activity act) throws InterruptedException {

        // Without count limits, peaks go straight into per-chromosome tracklets instead of a
        // genome-wide set.
        if (minPeakCount <= 0 && maxPeakCount == Integer.MAX_VALUE) {
            return findBestCenters(name, filterSize, binSize, g, strands, mode, strandFilter, filterWidth, threshold, act);
        }
        if (filterSize * strands.size() != strandFilter.size()) {
            throw new IllegalArgumentException("Filter has incorrect size: "
                    + "Input " + (filterSize * strands.size()) + ", filter = " + strandFilter.size());
        }

        final int filterBases = filterSize * binSize;

        if (strands.isEmpty()) {
            return null;
        }

        DSPChunk[] filters = getFilters(strandFilter, binSize, filterSize);
        for (DSPChunk filter : filters) {
            filter.resizeCentered(65536);
        }
        SortedSet<PKSPeak> peaks = new TreeSet<PKSPeak>();
        BestPeaksCallback callback = new BestPeaksCallback(peaks, minPeakCount, maxPeakCount, threshold);

        Activity a = act;
        if (g.size() > 500) {
            // Above 500 chromosomes, progress and stop checks inside each chromosome scan are
            // dropped. The loop still checks stop once per chromosome.
            a = NullActivity.INSTANCE;
        }
        long totalLength = 0;
        for (final Chromosome chromosome : g) {
            act.checkStop();
            Activity ac = a.getChildActivity((double) chromosome.getLength() / g.getLength());
            DoubleSource[] chrStrands = PKSBoundedInputTools.asSourceArray(strands, chromosome);
            final RunningConvolution rc = new RunningConvolution(chrStrands, filters, chromosome.getLength(),
                    filterBases);

            // The set gathers peaks from all chromosomes, so the count limits apply to the whole
            // genome.
            findBestCenters(rc, callback, filterWidth, chromosome, ac);
            totalLength += chromosome.getLength();
            act.setProgress(totalLength, g.getLength());
        }
        return toFeatureTrack(name + SUFFIX_PEAKS, g, peaks);
    }

    /**
     * Find the best categories(bp) around each peak.
     *
     * @param name
     * @param filterSize
     * @param binSize
     * @param g
     * @param strands
     * @param strandFilter
     * @param filterWidth
     * @param threshold
     * @param act
     * @throws InterruptedException
     */
    public final static FeatureTrack findBestCenters(String name, int filterSize, int binSize, Genome g,
            List<PKSBoundedInput> strands, Mode mode, DSPChunk strandFilter, int filterWidth, double threshold, Activity act) throws InterruptedException {
        if (filterSize * strands.size() != strandFilter.size()) {
            throw new IllegalArgumentException("Filter has incorrect size: "
                    + "Input " + (filterSize * strands.size()) + ", filter = " + strandFilter.size());
        }
        final int filterWidthBases = filterSize * binSize;

        if (strands.isEmpty()) {
            return null;
        }

        DSPChunk[] filters = getFilters(strandFilter, binSize, filterSize);
        for (DSPChunk filter : filters) {
            filter.resizeCentered(65536);
        }
        TrackFactory tf = FactoryManager.getInstance().getTrackFactory();
        FeatureTrackBuilder ftb = tf.createFeatureTrackBuilder(name + SUFFIX_PEAKS, g);

        Activity a = act;
        if (g.size() > 500) {
            a = NullActivity.INSTANCE;
        }
        long totalLength = 0;
        for (final Chromosome chromosome : g) {
            FeatureTrackletBuilder ftlb = tf.createFeatureTrackletBuilder(chromosome);
            act.checkStop();
            Activity ac = a.getChildActivity((double) chromosome.getLength() / g.getLength());
            DoubleSource[] chrStrands = PKSBoundedInputTools.asSourceArray(strands, chromosome);
            final RunningConvolution rc = new RunningConvolution(chrStrands, filters, chromosome.getLength(),
                    filterWidthBases);

            FeatureTrackletBuilderPeakCallback callback = new FeatureTrackletBuilderPeakCallback(ftlb, threshold);
            findBestCenters(rc, callback, filterWidth, chromosome, ac);
            ftb.add(ftlb.finish());
            totalLength += chromosome.getLength();
            act.setProgress(totalLength, g.getLength());
        }
        FeatureTrack result = ftb.finish(FeatureTrackType.PEAK);
        return result;
    }

    /**
     * Find the best categories(bp) around each peak.
     *
     * @param name
     * @param filterSize
     * @param binSize
     * @param g
     * @param strands
     * @param strandFilter
     * @param minValue
     * @param maxValue
     * @param act
     * @throws InterruptedException
     *
     */
    public final static FeatureTrack findPeaksReadMappings(String name, int filterSize, int binSize, Genome g, List<PKSBoundedInput> strands,
            PKSTools.Mode mode, DSPChunk strandFilter, double minValue, double maxValue, int minPeakCount, int maxPeakCount, Activity act) throws InterruptedException {

        if (minPeakCount <= 0 && maxPeakCount == Integer.MAX_VALUE) {
            return findPeaksReadMappings(name, filterSize, binSize, g, strands, mode, strandFilter, minValue, maxValue, act);
        }
        if (filterSize * strands.size() != strandFilter.size()) {
            throw new IllegalArgumentException("Filter has incorrect size: "
                    + "Input " + (filterSize * strands.size()) + ", filter = " + strandFilter.size());
        }
        if (minValue > maxValue) {
            throw new IllegalArgumentException("MinValue > MaxValue (" + minValue + ", " + maxValue + ")");
        }

        final int filterSizeBp = filterSize * binSize;

        if (strands.isEmpty()) {
            return null;
        }

        DSPChunk[] filters = getFilters(strandFilter, binSize, filterSize);
        for (DSPChunk filter : filters) {
            filter.resizeCentered(65536);
        }
        SortedSet<PKSPeak> peaks = new TreeSet<PKSPeak>();
        // Peaks are kept against maxValue here, while findPeaks uses minValue for the region
        // edges.
        BestPeaksCallback callback = new BestPeaksCallback(peaks, minPeakCount, maxPeakCount, maxValue);

        Activity a = act;
        if (g.size() > 500) {
            a = NullActivity.INSTANCE;
        }
        long totalLength = 0;
        for (final Chromosome chromosome : g) {
            act.checkStop();
            Activity ac = a.getChildActivity((double) chromosome.getLength() / g.getLength());
            DoubleSource[] chrStrands = PKSBoundedInputTools.asSourceArray(strands, chromosome);
            final RunningConvolution rc = new RunningConvolution(chrStrands, filters, chromosome.getLength(),
                    filterSizeBp);

            findPeaks(rc, callback, minValue, chromosome, ac);
            totalLength += chromosome.getLength();
            act.setProgress(totalLength, g.getLength());
        }
        return toFeatureTrack(name + SUFFIX_PEAKS, g, peaks);
    }

    /**
     * Find peak regions based on a minimum peak value and return a feature
     * track with all peak regions.
     *
     * @param name
     * @param filterSize
     * @param binSize
     * @param g
     * @param strands
     * @param strandFilter
     * @param minValue
     * @param maxValue
     * @param act
     * @throws InterruptedException
     *
     */
    public final static FeatureTrack findPeaksReadMappings(String name, int filterSize, int binSize, Genome g,
            List<PKSBoundedInput> strands, PKSTools.Mode mode, DSPChunk strandFilter, double minValue, double maxValue, Activity act) throws InterruptedException {
        if (filterSize * strands.size() != strandFilter.size()) {
            throw new IllegalArgumentException("Filter has incorrect size: "
                    + "Input " + (filterSize * strands.size()) + ", filter = " + strandFilter.size());
        }
        if (minValue > maxValue) {
            throw new IllegalArgumentException("MinValue > MaxValue (" + minValue + ", " + maxValue + ")");
        }

        final int filterWidthBases = filterSize * binSize;

        if (strands.isEmpty()) {
            return null;
        }

        DSPChunk[] filters = getFilters(strandFilter, binSize, filterSize);
        for (DSPChunk filter : filters) {
            filter.resizeCentered(65536);
        }
        final TrackFactory tf = FactoryManager.getInstance().getTrackFactory();
        FeatureTrackBuilder ftb = tf.createFeatureTrackBuilder(name + SUFFIX_PEAKS, g);

        Activity a = act;
        if (g.size() > 500) {
            a = NullActivity.INSTANCE;
        }
        long totalLength = 0;
        for (final Chromosome chromosome : g) {
            FeatureTrackletBuilder ftlb = tf.createFeatureTrackletBuilder(chromosome);
            act.checkStop();
            Activity ac = a.getChildActivity((double) chromosome.getLength() / g.getLength());
            DoubleSource[] chrStrands = PKSBoundedInputTools.asSourceArray(strands, chromosome);
            final RunningConvolution rc = new RunningConvolution(chrStrands, filters, chromosome.getLength(),
                    filterWidthBases);


            // Regions are delimited by minValue but kept only if their maximum reaches maxValue.
            FeatureTrackletBuilderPeakCallback callback = new FeatureTrackletBuilderPeakCallback(ftlb, maxValue);
            findPeaks(rc, callback, minValue, chromosome, ac);
            ftb.add(ftlb.finish());

            totalLength += chromosome.getLength();
            act.setProgress(totalLength, g.getLength());
        }
        FeatureTrack result = ftb.finish(FeatureTrackType.PEAK);
        return result;
    }

    /**
     * Find peaks based on a minimum peak value and add all regions to
     * callback.add;
     *
     * @param f
     * @param callback
     * @param minValue
     * @param chromosome
     * @param act
     * @throws InterruptedException
     */
    final static void findPeaks(DoubleIterator f, AdderCallback<PKSPeak> callback, double minValue, Chromosome chromosome, Activity act) throws InterruptedException {
        boolean insidePeak = false;
        int startPos = -1;
        double globalMax = Double.NaN;
        int argMax = -1;
        int position = 0;
        PKSPeak wrappingPeak = null;
        while (f.hasNext()) {
            double value = f.next();
            // A value at or below minValue closes the open peak, and the region ends before this
            // position.
            if (insidePeak && value <= minValue) {
                insidePeak = false;
                if (callback.shouldAdd(globalMax)) {
                    PKSPeak peak = new PKSPeak(chromosome, new Region(startPos, position), argMax, globalMax);
                    // On a circular chromosome a peak starting at 0 is held back, since it may
                    // continue from the end. It is emitted below, joined with a peak still open at
                    // the end.
                    if (!chromosome.isCircular() || startPos != 0) {
                        callback.add(peak);
                    } else {
                        wrappingPeak = peak;
                    }
                }
            } else if (insidePeak && value >= globalMax) {
                // Using >= moves argMax to the last of several equal maxima.
                globalMax = value;
                argMax = position;
            } else if (!insidePeak && value > minValue) {
                // A region starts at the first value strictly above minValue.
                insidePeak = true;
                startPos = position;
                argMax = position;
                globalMax = value;
            }

            // Stop and progress are checked once every 65536 positions, including position 0.
            if ((position & 0xFFFF) == 0) {
                act.checkStop();
                act.setProgress((double) position / chromosome.getLength());
            }
            position++;
        }

        // A peak still open after the last value ends at the chromosome length.
        if (insidePeak) {
            if (chromosome.isCircular() && wrappingPeak != null) {
                // Joins the open end interval with the held-back start interval into one circular
                // region.
                Region r = RegionTools.getCircularized(new Region(CreateList.of(new SimpleInterval(startPos, position),
                        wrappingPeak.getRegion().iterator().next())),
                        chromosome.getLength());
                // Center and score come from whichever part has the higher maximum. On a tie the
                // held-back start part wins.
                int center = globalMax > wrappingPeak.getScore() ? argMax : wrappingPeak.getCenter();
                callback.add(new PKSPeak(chromosome, r, center,
                        globalMax > wrappingPeak.getScore() ? globalMax : wrappingPeak.getScore()));
            } else if (callback.shouldAdd(globalMax)) {
                callback.add(new PKSPeak(chromosome, new Region(startPos, position), argMax, globalMax));
            }
        }
        act.setProgress(1.0);
    }

    /**
     * Loop through the iterator and add every position whose value the
     * callback accepts as a single base peak.
     *
     * @param f
     * @param callback
     * @param chromosome
     * @param act
     * @throws InterruptedException
     */
    final static void findBestCenters(DoubleIterator f, AdderCallback<PKSPeak> callback, Chromosome chromosome, Activity act) throws InterruptedException {
        if (f == null) {
            return;
        }
        int pos = 0;
        while (f.hasNext()) {
            double val = f.next();
            if (callback.shouldAdd(val)) {
                // Each accepted position becomes a one-base region centered on itself.
                callback.add(new PKSPeak(chromosome, new Region(pos, pos + 1), pos, val));
            }
            if ((pos & 0xFFFF) == 0) {
                act.checkStop();
                act.setProgress((double) pos / chromosome.getLength());
            }
            pos++;
        }
        act.setProgress(1.0);
    }

    /**
     * Find the best peaks based on the max filer value in the region
     * [max-filterwidth/2,max+filterwidth/2).
     *
     * @param f
     * @param callback
     * @param filterWidth
     * @param chromosome
     * @param act
     * @throws InterruptedException
     */
    final static void findBestCenters(DoubleIterator f, AdderCallback<PKSPeak> callback, int filterWidth, Chromosome chromosome, Activity act) throws InterruptedException {
        if (f == null || !f.hasNext()) {
            return;
        }
        // A width of 0 or 1 has no neighbourhood to compare, so each accepted position becomes its
        // own one-base peak.
        if (filterWidth <= 1) {
            findBestCenters(f, callback, chromosome, act);
            return;
        }

        // The window spans filterWidth - 1 positions on each side plus the center, e.g.
        // filterWidth 3 gives 5.
        final int winSize = 2 * filterWidth - 1;

        //Peak at the start of a circular chromosome, emitted once the end has been seen
        double[] wrapValues = null;
        int wrapStart = -1;
        int wrapEnd = -1;
        double globalValue = Double.NaN;

        //The first filterWidth values, replayed after the end of a circular chromosome
        double[] theRest = new double[filterWidth];
        // Double.MIN_VALUE is the smallest positive double. Slots not yet overwritten take part in
        // the max test with that value.
        Arrays.fill(theRest, Double.MIN_VALUE);

        double potentialBest = f.next(); //The best known value so far

        //The winSize previous values, stored circularly
        double[] prev = new double[winSize];
        double[] values = new double[winSize];//Temporary storage for values
        Arrays.fill(prev, Double.MIN_VALUE);

        //globalMax is the first and globalMin the last position of the current plateau
        int globalMin = 0, globalMax = 0, pos = 0;
        // Position 0 is stored at slot 0, and every later position p goes to slot p % winSize.
        prev[0] = potentialBest;

        while (f.hasNext()) {
            pos++;
            double currentValue = f.next();
            // Captures positions 0 to filterWidth - 1. While pos < winSize, the slot index equals
            // the position. A circular chromosome shorter than filterWidth leaves theRest
            // unfilled.
            if (chromosome.isCircular() && pos == filterWidth - 1) {
                System.arraycopy(prev, 0, theRest, 0, theRest.length - 1);
                theRest[theRest.length - 1] = currentValue;
            }
            // Tests the best value once filterWidth positions have followed its last occurrence
            // with nothing at least as high. Example: with filterWidth 3 and the best last seen at
            // 10, the test runs at pos 13, after 11 and 12 were lower.
            if (globalMin == pos - filterWidth) {
                //No better value within filterWidth after the plateau, test it as a peak
                if (callback.shouldAdd(potentialBest)) {
                    // For a single best position, values[j] becomes the value at pos - winSize +
                    // j, because slot pos % winSize still holds the oldest value. With filterWidth
                    // 3 and the test at pos 13 this covers positions 8 to 12, so position 10 sits
                    // at the middle index filterWidth - 1.
                    if (globalMin == globalMax) {
                        for (int j = 0; j < winSize; j++) {
                            values[j] = prev[ModulusTools.nonNegativeMod(pos + j, winSize)];
                        }
                    } else {
                        // When the best value occurred more than once, only the right half is
                        // refreshed. The left half keeps what was copied when the value was first
                        // repeated.
                        for (int j = filterWidth; j < winSize; j++) {
                            values[j] = prev[ModulusTools.nonNegativeMod(pos + j, winSize)];
                        }
                    }
                    // A peak is reported only if no value in the window exceeds it. Equal values
                    // do not disqualify it.
                    if (LinearAlgebra.max(values) <= potentialBest) {
                        // On a circular chromosome, a peak starting within filterWidth of position
                        // 0 lacks its left context. It is kept with positions shifted by the
                        // chromosome length and decided after the last value. Each such peak
                        // overwrites the previous one.
                        if (chromosome.isCircular() && globalMax - filterWidth < 0) {
                            //May continue from the end of the chromosome
                            wrapStart = globalMax + chromosome.getLength();
                            wrapEnd = globalMin + chromosome.getLength();
                            globalValue = potentialBest;
                            wrapValues = Arrays.copyOf(values, winSize);
                        } else {
                            // The middle of values corresponds to globalMax on the left and
                            // globalMin on the right. getPeakRegion relies on this to map indices
                            // back to chromosome positions.
                            Region r = getPeakRegion(globalMax, globalMin, 0.0, values);
                            // The center is the midpoint of the first and last position of the
                            // best value, e.g. 40 and 44 give 42.
                            callback.add(new PKSPeak(chromosome, r, (globalMin + globalMax) / 2, potentialBest));
                        }
                    }
                }
                // The search restarts at the current position, whether or not its value is higher
                // than the peak just tested.
                globalMin = pos;
                globalMax = pos;
                potentialBest = currentValue;
            } else if (currentValue >= potentialBest) {
                // A strictly higher value starts a new best at pos. An equal one only moves
                // globalMin.
                if (currentValue > potentialBest) {
                    globalMax = pos;
                } else if (globalMax == globalMin) {
                    //currentValue == potentialBest, the region to the left must
                    //have the same elements, need to extract it
                    for (int j = 0; j < filterWidth; j++) {
                        // These are the filterWidth positions just before the current one, read
                        // before the current value is stored.
                        values[j] = prev[ModulusTools.nonNegativeMod(pos - filterWidth + j, winSize)];
                    }
                }
                potentialBest = currentValue;
                globalMin = pos;
            }

            //We circularly shift into prev as it improves speed as we dont have to
            //move the array
            prev[pos % prev.length] = currentValue;

            if ((pos & 0xFFFF) == 0) {
                act.checkStop();
                act.setProgress((double) pos / chromosome.getLength());
            }
        }

        // Decides the deferred peak near the origin, now that the end of the chromosome is in
        // prev.
        if (wrapValues != null) {
            // Exact equality with the value still open at the end joins both into one peak
            // spanning the origin. That peak starts at the open value's first position.
            if (potentialBest == globalValue) {
                if (globalMin == globalMax) {
                    for (int j = 0; j < filterWidth; j++) {
                        wrapValues[j] = prev[ModulusTools.nonNegativeMod(pos - filterWidth + 1 + j, winSize)];
                    }
                } else {
                    System.arraycopy(values, 0, wrapValues, 0, filterWidth);
                }
                wrapStart = globalMax;
            } else {
                //Fill in the values from the end of the chromosome
                int missing = filterWidth - wrapStart % chromosome.getLength() - 1;
                // The missing count is the number of left-context positions that lay before
                // position 0. Example: length 1000, filterWidth 5 and peak start 2 give 2, filled
                // from positions 998 and 999.
                for (int j = 0; j < missing; j++) {
                    wrapValues[j] = prev[(chromosome.getLength() - missing + j) % prev.length];
                }
            }
            if (callback.shouldAdd(globalValue) && LinearAlgebra.max(wrapValues) <= globalValue) {
                Region r = getPeakRegion(wrapStart, wrapEnd, 0.0, wrapValues);
                // A region starting at or beyond the chromosome length lies wholly after the
                // origin and is shifted back. Otherwise it spans the origin and is circularized.
                if (r.getFirstPos().getMin() >= chromosome.getLength()) {
                    r = r.getShifted(-chromosome.getLength());
                } else {
                    r = RegionTools.getCircularized(r, chromosome.getLength());
                }

                // The center is reduced modulo the chromosome length, so it lies in [0, length).
                callback.add(new PKSPeak(chromosome, r,
                        ModulusTools.nonNegativeMod((wrapStart + wrapEnd) / 2, chromosome.getLength()), globalValue));
            }
        }

        //Look for peaks in the last winSize bps by replaying the start of the chromosome
        for (double value : theRest) {
            // On a linear chromosome theRest still holds Double.MIN_VALUE, so the replay only pads
            // the end. This lets a best value in the last filterWidth positions reach its test. On
            // a circular chromosome the replay supplies the real values from the start.
            pos++;
            if (globalMin == pos - filterWidth) {
                if (callback.shouldAdd(potentialBest)) {
                    if (globalMin == globalMax) {
                        for (int j = 0; j < winSize; j++) {
                            values[j] = prev[ModulusTools.nonNegativeMod(pos + j, winSize)];
                        }
                    } else {
                        for (int j = filterWidth; j < winSize; j++) {
                            values[j] = prev[ModulusTools.nonNegativeMod(pos + j, winSize)];
                        }
                    }
                    if (LinearAlgebra.max(values) <= potentialBest) {
                        Region r = getPeakRegion(globalMax, globalMin, 0.0, values);
                        // Regions found during the replay can run past the end, so they are
                        // circularized.
                        r = RegionTools.getCircularized(r, chromosome.getLength());

                        callback.add(new PKSPeak(chromosome, r,
                                (globalMin + globalMax) / 2, potentialBest));
                    }
                }
                globalMin = pos;
                globalMax = pos;
                potentialBest = value;
            } else if (value >= potentialBest) {
                if (value > potentialBest) {
                    globalMax = pos;
                } else if (globalMax == globalMin) {
                    for (int j = 0; j < filterWidth; j++) {
                        values[j] = prev[ModulusTools.nonNegativeMod(pos - filterWidth + j, winSize)];
                    }
                }
                potentialBest = value;
                globalMin = pos;
            }

            prev[pos % prev.length] = value;
        }
        act.setProgress(1.0);
    }

    /** Transform a set of PKSPeaks to a feature track for a given genome **/
    public static final FeatureTrack toFeatureTrack(String name, Genome g, Iterable<PKSPeak> peaks) {
        List<PKSPeak> sortedPeaks = CreateList.from(peaks);
        // Tracklets are built in one forward pass. This relies on the comparator grouping peaks by
        // ascending chromosome index.
        Collections.sort(sortedPeaks, PKSPeak.getAscendingStartComparator(g));
        TrackFactory tf = FactoryManager.getInstance().getTrackFactory();
        FeatureTrackBuilder result = tf.createFeatureTrackBuilder(name, g);

        int chromosomeIndex = -1;
        FeatureTrackletBuilder ftb = null;
        for (PKSPeak peak : sortedPeaks) {
            int gIndex = g.indexOf(peak.getChromosome());
            if (chromosomeIndex < gIndex) {
                if (ftb != null) {
                    result.add(ftb.finish());
                }
                // Chromosomes without peaks get empty tracklets, so the track has one tracklet per
                // chromosome in genome order.
                while (++chromosomeIndex < gIndex) {
                    result.add(tf.createFeatureTracklet(g.chromosome(chromosomeIndex)));
                }
                ftb = tf.createFeatureTrackletBuilder(g.chromosome(gIndex));
            }
            ftb.add(peak.asFeature());
        }
        if (ftb != null) {
            result.add(ftb.finish());
        }
        // Adds empty tracklets after the last peak; with no peaks, every chromosome gets one.
        while (++chromosomeIndex < g.getChromosomes().size()) {
            result.add(tf.createFeatureTracklet(g.chromosome(chromosomeIndex)));
        }
        return result.finish(FeatureTrackType.PEAK);
    }

    /**
     * Apply the given filters to the regions in the features.
     *
     * @param name
     * @param filterSize
     * @param binSize
     * @param strands
     * @param strandFilter
     * @param targetRegions
     * @param act
     * @throws InterruptedException
     */
    public static FeatureTrack scoreRegions(String name, int filterSize, int binSize, List<PKSBoundedInput> strands, DSPChunk strandFilter,
            FeatureTrack targetRegions, Activity act) throws InterruptedException {
        if (filterSize * strands.size() != strandFilter.size()) {
            throw new IllegalArgumentException("Filter has incorrect size: "
                    + "Input " + (filterSize * strands.size()) + ", filter = " + strandFilter.size());
        }

        final int filterSizeBp = filterSize * binSize;
        if (strands.isEmpty()) {
            return null;
        }
        FeatureTrackType ftType = (FeatureTrackType) targetRegions.getTrackType();
        TrackFactory tf = FactoryManager.getInstance().getTrackFactory();
        FeatureTrackBuilder result = tf.createFeatureTrackBuilder(name, targetRegions.getGenome());
        final DSPChunk[] filters = getFilters(strandFilter, binSize, filterSize);
        for (DSPChunk filter : filters) {
            filter.resizeCentered(65536);
        }

        //Find the proportion of the different chromosomes we have peak locations for
        Genome targets = targetRegions.getGenome();
        // Only features of positive length are counted, as in countPeaks.
        int[] peaks = new int[targets.size()];
        for (int i = 0; i < peaks.length; i++) {
            Iterator<Feature> it = targetRegions.getTracklet(targets.chromosome(i)).asFeatureIterable().getFeatureIterator();
            while (it.hasNext()) {
                Interval bound = it.next().getRegion().getBoundingInterval();
                int size = bound.getLastPos().getMax() - bound.getFirstPos().getMin();
                if (size > 0) {
                    peaks[i]++;
                }
            }
        }
        //The progress provided to each chromosome is proportional to its number of peaks
        double progressPerPeak = 1.0 / LinearAlgebra.sumI(peaks);

        for (int i = 0; i < peaks.length; i++) {
            Chromosome c = targets.chromosome(i);
            // A chromosome whose features all have zero length gets an empty tracklet, so those
            // features are not in the result.
            if (peaks[i] == 0) {
                result.add(tf.createFeatureTracklet(c));
                continue;
            }
            final FeatureTrackletBuilder ftb = tf.createFeatureTrackletBuilder(c);


            DoubleSource[] floatStrand = PKSBoundedInputTools.asSourceArray(strands, c);
            ConvolutionSource source = new ConvolutionSource(floatStrand,
                    filters, filterSizeBp);
            // Every region is kept; the static scoreRegions calls add without asking shouldAdd.
            AdderCallback<Feature> adder = new AdderCallback<Feature>() {
                @Override
                public boolean shouldAdd(double value) {
                    return true;
                }

                @Override
                public void add(Feature item) {
                    ftb.add(item);
                }
            };

            // The window plus both flanks of the source equals the 65536 length the filters were
            // resized to.
            scoreRegions(source, targetRegions.getTracklet(c).asFeatureIterable().getFeatureIterator(), peaks[i],
                    65536 - 2 * source.getFlank(),
                    adder, c, act.getChildActivity(peaks[i] * progressPerPeak));
            result.add(ftb.finish());
        }
        act.setProgress(1.0);
        return result.finish(ftType);
    }

    /**
     * Apply the filter to all provided regions, and add the corresponding
     * feature to the callback. The regions are modified by adding a value
     * annotation. All regions used in the filter are removed from the iterator.
     *
     * @param strandWindows
     * @param targetRegions
     * @param regions the number of regions, used for progress
     * @param window the size of the window read from the source
     * @param callback
     * @param c
     * @param act
     * @throws InterruptedException
     */
    static final void scoreRegions(DoubleSource strandWindows, Iterator<Feature> targetRegions, int regions, int window, AdderCallback<Feature> callback, Chromosome c, Activity act) throws InterruptedException {

        if (targetRegions == null || !targetRegions.hasNext()) {
            return;
        }
        //Number of regions passed to the callback
        int scored = 0;
        int pos = 0;

        //Keeps track of regions in this island that must be carried over
        List<Feature> cache = CreateList.of();

        //Consider a tiling window of size window
        Feature next = new Feature(targetRegions.next());
        // Each pass reads one window. It starts at the first base still to score: either the next
        // feature's start or the first uncovered base of a carried-over feature.
        do {
            //Find the next bp to cover in the current window
            int min = next == null ? Integer.MAX_VALUE : next.getRegion().getFirstPos().getMin();
            for (Feature f : cache) {
                min = Math.min(min, nextBpToCover(pos, f.getRegion()));
            }

            //Regions to carry over to next iteration
            List<Feature> newCache = CreateList.of();
            //The profile in this window.
            double[] profile = new double[window];
            // Near the chromosome end the window is only partly filled. Positions past the end are
            // set to NaN.
            if (min + window > strandWindows.length()) {
                //The window goes outside the chromosome
                int leftSize = strandWindows.length() - min;
                strandWindows.arrayCopy(min, profile, 0, leftSize);
                Arrays.fill(profile, leftSize, profile.length, Double.NaN); //Mark out of bounds
            } else {
                //Regular window inside the area
                strandWindows.arrayCopy(min, profile, 0, window);
            }


            //Score the regions starting in this window
            while (next != null && next.getRegion().getFirstPos().getMin() < min + window) {
                // The region is shifted into window coordinates. A negative offset is treated as
                // no score in this window.
                int offset = LinearAlgebra.argmax(profile, next.getRegion().getShifted(-min));
                if (offset >= 0) {
                    double value = profile[offset];
                    // The center is min + offset + 1, e.g. window start 5000 and offset 12 give
                    // 5013.
                    next.setAnnotation(PKS_PEAK_CENTER, min + offset + 1);
                    next.setAnnotation(PKS_SCORE, value);
                    next.setAnnotation(PKS_PEAK_PVALUE, MachineLearningUtils.getOneSidedZtestPvalue(value));
                } else {
                    // Negative infinity and p-value 1 mark a feature with no scored position yet,
                    // so any later window value replaces them.
                    next.setAnnotation(PKS_SCORE, Double.NEGATIVE_INFINITY);
                    next.setAnnotation(PKS_PEAK_PVALUE, 1.0);
                }


                //If part of this region is not covered by the window, we add it to the cache
                if (next.getRegion().getLastPos().getMax() > min + window) {
                    // A feature extending past the window is carried over and rescored in the next
                    // window, keeping its best value.
                    newCache.add(next);
                } else {
                    callback.add(next);
                    scored++;
                    // Features finished in their first window report progress every 256.
                    if ((scored & 0xFF) == 0) {
                        act.setProgress(scored, regions);
                        act.checkStop();
                    }
                }

                next = targetRegions.hasNext() ? new Feature(targetRegions.next()) : null;
                //If this region starts before the current start of the window
                //the remaining regions are sorted and scored again
                if (next != null && next.getRegion().getFirstPos().getMin() < min) {
                    // Input not sorted by start: everything not yet passed to the callback is
                    // sorted by start and scored by a fresh call. This includes carried-over
                    // features, and this call then ends.
                    DefaultIoList list = new DefaultIoList();
                    list.add(next);
                    list.addAll(cache);
                    list.addAll(newCache);
                    while (targetRegions.hasNext()) {
                        list.add(targetRegions.next());
                    }
                    list.sort(new Comparator<Feature>() {
                        @Override
                        public int compare(Feature f1, Feature f2) {
                            return f1.getRegion().getFirstPos().getMin() - f2.getRegion().getFirstPos().getMin();
                        }
                    }, NullActivity.INSTANCE);
                    scoreRegions(strandWindows, list.iterator(), list.size(), window, callback, c, act);
                    act.setProgress(1);
                    return;
                }
            }

            //Apply filter to all regions that were carried over
            for (Feature f : cache) {
                int offset = LinearAlgebra.argmax(profile, f.getRegion().getShifted(-min));
                double value = offset >= 0 ? profile[offset] : Double.NEGATIVE_INFINITY;
                //If the current value is better than the currently stored
                if (offset >= 0 && value > PKSPeak.parseFeatureAnnotationDouble(f, PKS_SCORE, Double.NEGATIVE_INFINITY)) {
                    // Annotations are replaced only by a strictly higher value.
                    f.setAnnotation(PKS_PEAK_CENTER, min + offset + 1);
                    f.setAnnotation(PKS_SCORE, value);
                    f.setAnnotation(PKS_PEAK_PVALUE, MachineLearningUtils.getOneSidedZtestPvalue(value));
                }
                if (f.getRegion().getLastPos().getMax() > min + window) {
                    newCache.add(f);
                } else {
                    callback.add(f);

                    scored++;
                    act.setProgress(scored, regions);
                    act.checkStop();
                }
            }
            // For carried-over features, bases before this position count as covered.
            pos = min + window;
            cache = newCache;
        } while (!cache.isEmpty() || next != null);
        act.setProgress(1);
    }

    /**
     * Find region where peak is above max(min, min(left, right)) where left and
     * right are the min values of the left and right side of the peak. The
     * regions are adjusted to stay close to the center of the peak.
     *
     * @param globalMax Start index of the peak
     * @param globalMin End index of the peak
     *
     * @param vals The float array to read from
     * @param min The minimum value to consider
     */
    final static Region getPeakRegion(int globalMax, int globalMin, double min, double[] vals) {
        // Without values, the region is just the span of the best value, end exclusive: 100 and
        // 102 give 100 up to 103.
        if (Null.isEmpty(vals)) {
            return new Region(globalMax, globalMin + 1);
        }

        //Check points +-smallRegionSize around the best one
        final int smallRegionSize = (vals.length + 1) / 2;

        //Keep the peak position in the middle of the smallregion
        int bestPos = vals.length / 2;

        // With 9 values, bestPos is 4 and smallRegionSize is 5, so the two minima use bounds 2 to
        // 4 and 4 to 6. The floor is the higher of the two minima and never below min.
        double localMin = Math.max(min, Math.min(LinearAlgebra.min(vals, bestPos - smallRegionSize / 2, bestPos), LinearAlgebra.min(vals, bestPos, bestPos + smallRegionSize / 2)));
        int localStart = bestPos, localEnd = bestPos;
        double minStart = vals[bestPos], minEnd = vals[bestPos];


        //Will look through the left part to find a smaller value to move to
        int i = bestPos;
        // Walks left while values stay at or above the floor, moving the edge to the lowest value
        // met. The walk never reaches index 0.
        while (i > 0 && vals[i] >= localMin) {
            if (vals[i] < minStart) {
                minStart = vals[i];
                localStart = i;
            }
            i--;
        }

        //Will look through the right part to find smaller val to move to
        i = bestPos;
        // Mirror walk to the right. It never reaches the last index.
        while (i < vals.length - 1 && vals[i] >= localMin) {
            if (vals[i] < minEnd) {
                minEnd = vals[i];
                localEnd = i;
            }
            i++;
        }
        // The left edge is offset from globalMax and the right edge from globalMin, end exclusive.
        // Example: globalMax 100, globalMin 102, bestPos 4, localStart 2 and localEnd 6 give 98 up
        // to 105.
        return new Region(globalMax - bestPos + localStart, globalMin - bestPos + localEnd + 1);
    }

    /**
     * Interface used by many of the findPeak functions
     *
     */
    static interface AdderCallback<T> {

        /**
         * Finders ask shouldAdd with a score before building the item to add.
         */
        public boolean shouldAdd(double value);

        public void add(T t);
    }

    /**
     * Find the smallest start of an interval in the region that ends after
     * position, but not smaller than position.
     *
     * @param position
     * @param region
     *
     */
    private static final int nextBpToCover(int position, Region region) {
        int min = Integer.MAX_VALUE;
        for (Interval interval : region) {
            //Interval finishes after window
            if (interval.getLastPos().getMax() > position) {
                // Only intervals ending after position count, and the result is raised to
                // position. Example: intervals starting at 10 and 30 and ending at 20 and 40 give
                // 15 for position 15, 30 for position 25, and Integer.MAX_VALUE for position 45.
                min = Math.min(interval.getFirstPos().getMin(), min);
            }
        }
        min = Math.max(min, position);
        return min;
    }

    /**
     * Add all peaks with a value of at least the threshold to a feature
     * tracklet builder.
     *
     */
    static final class FeatureTrackletBuilderPeakCallback implements AdderCallback<PKSPeak> {

        private final FeatureTrackletBuilder fttb;
        private final double threshold;

        public FeatureTrackletBuilderPeakCallback(FeatureTrackletBuilder fttb, double threshold) {
            this.fttb = fttb;
            this.threshold = threshold;
        }

        @Override
        public boolean shouldAdd(double value) {
            // Inclusive: a peak exactly at the threshold is added.
            return value >= threshold;
        }

        @Override
        public void add(PKSPeak t) {
            fttb.add(t.asFeature());
        }
    }

    /**
     * Keep the best peaks, at least minPeaks and at most maxPeaks, and all
     * peaks with a score of at least maxValue within that limit.
     *
     */
    static final class BestPeaksCallback implements AdderCallback<PKSPeak> {

        final SortedSet<PKSPeak> bestPeaks;
        final int minPeaks, maxPeaks;
        final double maxValue;
        double worstPeak = Double.NEGATIVE_INFINITY;

        public BestPeaksCallback(SortedSet<PKSPeak> bestPeaks, int minPeaks, int maxPeaks, double maxValue) {
            this.bestPeaks = bestPeaks;
            this.minPeaks = minPeaks;
            this.maxPeaks = maxPeaks;
            this.maxValue = maxValue;
        }

        @Override
        public boolean shouldAdd(double value) {
            // Accepts while fewer than minPeaks are kept, when better than the worst kept peak, or
            // when at least maxValue.
            return bestPeaks.size() < minPeaks || value > worstPeak || value >= maxValue;
        }

        @Override
        public void add(PKSPeak t) {
            // A TreeSet does not add a peak that compares equal to one already held.
            bestPeaks.add(t);
            // Trims from last(), which is taken as the worst peak. It first cuts down to maxPeaks,
            // then drops peaks below maxValue beyond minPeaks. Example: with minPeaks 2, maxPeaks
            // 3 and maxValue 5 holding scores 2 and 1, adding 7 drops 1 and leaves 7 and 2.
            while (bestPeaks.size() > maxPeaks || (bestPeaks.size() > minPeaks && bestPeaks.last().getScore() < maxValue)) {
                bestPeaks.remove(bestPeaks.last());
            }
            // An empty set resets the bar, so shouldAdd accepts anything.
            worstPeak = bestPeaks.size() == 0 ? Double.NEGATIVE_INFINITY : bestPeaks.last().getScore();
        }
    }
}
