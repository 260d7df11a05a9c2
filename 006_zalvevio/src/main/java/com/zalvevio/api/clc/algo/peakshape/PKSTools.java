/*
 * Convolves per-base coverage of read mappings with peak-shape filters along a genome and turns
 * the response into tracks, peaks and plots. A filter is one DSPChunk holding nbins values per
 * input profile, stored back to back. getFilters expands each profile to base resolution, and
 * RunningConvolution or ConvolutionSource run the resulting kernels over each chromosome's
 * sources. The response is written as a graph track, cut into runs above a threshold, reduced to
 * local maxima a minimum distance apart, or used to score existing regions. Peaks pass through an
 * AdderCallback that either streams them into per-chromosome tracklets or keeps the best in a
 * sorted set for toFeatureTrack.
 */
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
import com.zalvevio.api.base.util.sources.SourceTools;
import com.zalvevio.api.clc.algo.peakshape.dsp.ConvolutionSource;
import com.zalvevio.api.clc.algo.peakshape.dsp.DSPChunk;
import com.zalvevio.api.clc.algo.peakshape.dsp.DSPDataType;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;
import com.zalvevio.api.clc.algo.peakshape.dsp.ReadMappingCoverageSourceFwd;
import com.zalvevio.api.clc.algo.peakshape.dsp.ReadMappingCoverageSourceRev;
import com.zalvevio.api.clc.algo.peakshape.dsp.RunningConvolution;
import com.zalvevio.api.clc.algo.peakshape.util.MachineLearningUtils;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.LineGraph;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.free.datatypes.ClcObject;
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.report.Report;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public final class PKSTools {
    /**
     * Same value as the literal 2.0 that both saveAsPlot overloads write under the version
     * annotation.
     */
    public static final double PKS_VERSION = 2.0;
    public static final Class<?>[] ACCEPTED_INPUTS = {ReadMappingObject.class};
    public static final String CHIP_SEQ_ACCEPTED_INPUT_STRING = "Select one or more read mapping.";
    public static final String PLUGIN_NAME = "Peak Shape";
    /**
     * Equal to the literal annotation keys saveAsPlot writes for the mode and the bin size.
     */
    public static final String MODE_PARAM_NAME = "mode";
    public static final String BINSIZE_PARAM_NAME = "bin-size";
    /**
     * Identical to the literal key both saveAsPlot overloads use for the version annotation, so
     * lookups through this constant match it.
     */
    public static final String PEAK_SHAPE_VERSION_LABEL = "Built withPeak Shape version";
    /**
     * Equal to the key the mapping overload of saveAsPlot uses for the list of input type strings.
     */
    public static final String PEAK_SHAPE_INPUT_TYPE = "Input types";
    public static final String PKS_SCORE = "Peak shape score";
    public static final Class<GraphTrack> PKS_SCORE_CLASS = GraphTrack.class;
    public static final String PKS_FILTER = "Peak shape filter";
    public static final Class<LineGraph> PKS_FILTER_CLASS = LineGraph.class;
    public static final Class<FeatureTrack> PKS_PEAK_CLASS = FeatureTrack.class;
    /**
     * extractProfiles uses this feature type to decide whether a feature's stored peak centre is
     * used instead of its region midpoint.
     */
    public static final String PKS_PEAK_FEATURE_TYPE = FeatureTypes.PEAK;
    public static final String PKS_PEAK_FEATURE_NAME = "Peak";
    /**
     * PKS_PEAK_CENTER, PKS_PEAK_SCORE and PKS_PEAK_PVALUE equal the literal annotation names the
     * block scorer in scoreRegions writes; the centre it stores is 1-based.
     */
    public static final String PKS_PEAK_CENTER = "Center of peak";
    public static final String PKS_PEAK_SIZE = "Length";
    public static final String PKS_PEAK_SCORE = "Peak shape score";
    public static final String PKS_PEAK_PVALUE = "P-value";
    public static final String HELPID_QC_REPORT = "ChipSeqQCReport";
    public static final String SUFFIX_FWD_READS = " (Fwd)";
    public static final String SUFFIX_REV_READS = " (Rev)";
    /**
     * Equal to the literal suffix the peak-finding methods append to the name of the peak track
     * they build.
     */
    public static final String SUFFIX_PEAKS = " (Peaks)";
    public static final String SUFFIX_SCORE = " (Peak shape score)";
    public static final String SUFFIX_FILTER = " (Peak shape filter)";
    public static final String SUFFIX_QC_REPORT = " (QC Report)";
    /**
     * The fourth constructor argument is a short identifier that differs for each channel; only
     * PEAK_OUTPUT passes a Multiplicity.
     */
    public static final ChannelDescription<ReadMappingObject> CHIPSEQ_CHIP_INPUT = new ChannelDescription<ReadMappingObject>("ChIP-seq input", "ChIP-seq input", ReadMappingObject.class, "input-chip");
    public static final ChannelDescription<ReadMappingObject> CHIPSEQ_CONTROL_INPUT = new ChannelDescription<ReadMappingObject>("ChIP-seq control", "ChIP-seq control", ReadMappingObject.class, "input-control");
    public static final ChannelDescription<ReadMappingObject> READ_MAPPING_INPUT = new ChannelDescription<ReadMappingObject>("Input data", "Mapped data to use as input", ReadMappingObject.class, "input");
    public static final ChannelDescription<FeatureTrack> PEAK_OUTPUT = new ChannelDescription<FeatureTrack>("Peaks", "Peaks", PKSTools.PKS_PEAK_CLASS, "peaks", Multiplicity.ONE);
    public static final ChannelDescription<Report> REPORT_OUTPUT = new ChannelDescription<Report>("QC Report", "QC Report", Report.class, "qc-report");
    public static final ChannelDescription<LineGraph> FILTER_OUTPUT = new ChannelDescription<LineGraph>("Peak shape filter", "Peak shape filter", PKSTools.PKS_FILTER_CLASS, "peak-shape-filter");
    public static final ChannelDescription<GraphTrack> SCORE_OUTPUT = new ChannelDescription<GraphTrack>("Peak shape score", "Peak shape score", PKSTools.PKS_SCORE_CLASS, "peak-shape-score");
    public static final ChannelDescription<FeatureTrack> GENE_PEAK_OUTPUT = new ChannelDescription<FeatureTrack>("Peak Gene Track", "Peak Gene Track", FeatureTrack.class, "peak-gene-track");
    public static final double PKS_SCORE_MIN = 0.0;
    public static final double ACTIVITY_STATS = 1.5;
    public static final double ACTIVITY_CALL_PEAKS = 3.0;
    public static final double ACTIVITY_LEARN = 0.2;
    public static final double ACTIVITY_FINAL_CALL_PEAKS = 2.0;
    public static final double ACTIVITY_FINAL_SAVE_TRACK = 3.0;

    /**
     * Creates a child activity whose share is newActivity / allActivitiesLeft of the progress
     * still left on mainActivity. With progress 0.4, newActivity 1.5 and allActivitiesLeft 6.5,
     * the share is 0.6 * 1.5 / 6.5, about 0.138. An allActivitiesLeft of zero is not checked, so
     * the double division yields an infinite or NaN share.
     */
    public static Activity getChildActivity( Activity mainActivity, double allActivitiesLeft, double newActivity ) {
        double pLeft = 1.0 - mainActivity.getProgress();
        // Progress already past 1.0 leaves a negative remainder. The parent's progress is then set
        // to NaN and the child gets a zero share instead of a negative one.
        if( pLeft < 0.0 ) {
            mainActivity.setProgress( Double.NaN );
            return mainActivity.getChildActivity( 0.0 );
        } else {
            return mainActivity.getChildActivity( pLeft * newActivity / allActivitiesLeft );
        }
    }

    /**
     * Builds a line graph with one series per profile, slicing filter into profiles.size() equal
     * blocks. The integer division drops any remainder, and an empty list throws
     * ArithmeticException. X values are bin centres in base pairs relative to the window middle,
     * and only the two fixed-size modes record the bin size.
     */
    public static Plot saveAsPlot( String name, DSPChunk filter, List<? extends Named> profiles, int binSize, Mode mode ) {
        int nprofiles = profiles.size();
        Plot fp_ = new LineGraph( name );
        fp_.startNoUndoBlock();
        double[] xs = new double[filter.size() / nprofiles];
        String[] xl = new String[filter.size() / nprofiles];
        for( int i = 0; i < xs.length; ++i ) {
            // With 4 bins of 10 bp, i - 2 runs from -2 to 1 and the x values are -15, -5, 5 and
            // 15. binSize / 2 is integer division, so an odd size of 5 adds 2, not 2.5.
            xs[i] = (i - xs.length / 2) * binSize + binSize / 2;
            xl[i] = String.valueOf( xs[i] );
        }

        for( int i = 0; i < nprofiles; ++i ) {
            double[] ys = new double[filter.size() / nprofiles];
            // Profile i occupies filter.data from ys.length * i up to, but not including,
            // ys.length * (i + 1).
            System.arraycopy( filter.data, ys.length * i, ys, 0, ys.length );
            fp_.addData( new AssociativeDataSeries( profiles.get( i ).getName(), "Position (bp)", "Normalized density", xs, ys, xl ) );
        }

        fp_.addAnnotation( "Built withPeak Shape version", 2.0 );
        fp_.addAnnotation( "mode", mode.name() );
        // There is no default branch: REGION just gets no bin-size annotation here, unlike the
        // other overload, which throws for unhandled modes.
        switch ( mode ) {
            case FIXED_AROUND_MAX:
            case FIXED_AROUND_CENTER:
                fp_.addAnnotation( "bin-size", binSize );
        }

        fp_.setName( name );
        fp_.endNoUndoBlock();
        return fp_;
    }

    /**
     * Same slicing as the list overload, with names taken from the mapping's bounded inputs and
     * one extra annotation listing each input type's toString. In REGION mode the x axis is the
     * 1-based bin number, labelled Bin. In the fixed modes it is the bin-centre offset in base
     * pairs and the bin size is annotated.
     */
    public static LineGraph saveAsPlot( String name, DSPChunk filter, PKSBoundedInputMapping mapping, int binSize, PKSTools.Mode mode ) {
        List<PKSBoundedInput> profiles = mapping.getBoundedInputs();
        List<PKSBoundedInputType> inputTypes = mapping.getTypes();
        int nprofiles = profiles.size();
        int psize = filter.size() / nprofiles;
        LineGraph fp_ = new LineGraph( name );
        fp_.startNoUndoBlock();
        double[] xs = new double[psize];
        String[] xl = new String[psize];
        String xAxisLabel;
        switch ( mode ) {
            case REGION:
                xAxisLabel = "Bin";
                for( int i = 0; i < xs.length; ++i ) {
                    xs[i] = i + 1;
                    xl[i] = String.valueOf( xs[i] );
                }
                break;
            case FIXED_AROUND_MAX:
            case FIXED_AROUND_CENTER:
                for( int i = 0; i < xs.length; ++i ) {
                    xs[i] = (i - xs.length / 2) * binSize + binSize / 2;
                    xl[i] = String.valueOf( xs[i] );
                }

                xAxisLabel = "Position (bp)";
                fp_.addAnnotation( "bin-size", binSize );
                break;
            default:
                // Reached only by a Mode constant other than the three handled; a null mode
                // already fails at the switch with NullPointerException.
                throw new IllegalStateException();
        }

        for( int i = 0; i < nprofiles; ++i ) {
            double[] ys = new double[filter.size() / nprofiles];
            System.arraycopy( filter.data, ys.length * i, ys, 0, ys.length );
            fp_.addData( new AssociativeDataSeries( profiles.get( i ).getName(), xAxisLabel, "Normalized density", xs, ys, xl ) );
        }

        fp_.addAnnotation( "mode", mode.name() );
        fp_.addAnnotation( "Built withPeak Shape version", 2.0 );
        fp_.setName( name );
        // Stored as a list of strings in the order getTypes() returned them.
        fp_.addAnnotation( "Input types", IterableTools.getMappedList( inputTypes, new Mapper<PKSBoundedInputType, String>() {
            @Override
            public String getMappingOf( PKSBoundedInputType source ) {
                return source.toString();
            }
        } ) );
        fp_.endNoUndoBlock();
        return fp_;
    }

    /**
     * Collects one profile of nbins * inputs.size() values per feature of regions, in chromosome
     * order and then feature order. The builder is given that profile length up front. Sources for
     * a chromosome are built only when it has at least one feature.
     */
    public static final ProfileList extractProfiles( int nbins, int binSize, FeatureTrack regions, List<PKSBoundedInput> inputs ) {
        int ninputs = inputs.size();
        ProfileList.ProfileListBuilder plb = new ProfileList.ProfileListBuilder( nbins * ninputs );
        for( Chromosome chr : regions.getGenome().getChromosomes() ) {
            Iterator<Feature> fi = regions.getTracklet( chr ).asFeatureIterable().getFeatureIterator();
            if( fi.hasNext() ) {
                DoubleSource[] data = PKSBoundedInputTools.asSourceArray( inputs, chr );
                extractProfiles( nbins, binSize, data, chr, fi, plb );
            }
        }

        return plb.done();
    }

    /**
     * Returns a new array with the elements in reverse order and leaves the argument unchanged.
     * {1, 2, 3} gives {3, 2, 1}, and an empty array gives an empty one.
     */
    static final double[] reverse( double[] array ) {
        double[] res = new double[array.length];

        for( int i = 0; i < array.length; ++i ) {
            res[i] = array[array.length - (i + 1)];
        }

        return res;
    }

    /**
     * For each feature, chooses a centre and reads a window of nbins * binSize bases around it
     * from every input. Each window is reduced to nbins averaged bins, placed at offset nbins * i
     * of that feature's profile. tmp is reused across inputs and features because each arrayCopy
     * requests its full length, while a fresh profile array goes to the builder for every feature.
     */
    static final void extractProfiles( int nbins, int binSize, DoubleSource[] data, Chromosome chr, Iterator<Feature> fi, ProfileList.ProfileListBuilder pl ) {
        int ninputs = data.length;
        double[] tmp = new double[nbins * binSize];

        int center;
        while( fi.hasNext() ) {
            double[] profile = new double[nbins * ninputs];
            Feature ft = fi.next();
            // Peak features take the centre stored with the peak through PKSPeak.fromFeature;
            // every other feature uses the midpoint of its region.
            if( ft.getType().equals( FeatureTypes.PEAK ) ) {
                PKSPeak region = PKSPeak.fromFeature( null, ft );
                center = region.getCenter();
            } else {
                Region reg = ft.getRegion();
                // A region wrapping the origin of a circular chromosome is passed through
                // RegionTools.getLinearized before its first and last positions are read.
                if( chr.isCircular() && reg.isWrapping( chr.getLength() ) ) {
                    reg = RegionTools.getLinearized( reg, chr.getLength() );
                }

                int start = reg.getFirstPos().getMin();
                // The region end is exclusive, so one is subtracted. A region [100, 200) gives
                // start 100, end 199 and centre 149, the midpoint rounded down.
                int end = reg.getLastPos().getMax() - 1;
                center = (end + start) / 2;
            }

            for( int i = 0; i < ninputs; ++i ) {
                // The window starts half a window before the centre. With 20 bins of 10 bp and
                // centre 149, it covers positions 49 to 248, averaged down to 20 values at profile
                // offsets 20 * i onward.
                data[i].arrayCopy( center - nbins * binSize / 2, tmp, 0, tmp.length );
                LinearAlgebra.binAverage( tmp, 0, tmp.length, profile, nbins * i, nbins );
            }

            pl.add( profile );
        }

    }

    /**
     * Expands the bin-level filter into size / nbins kernels of nbins * binSize samples each.
     * Every bin value is spread evenly over its binSize bases, so a bin value of 20 with 10 bp
     * bins becomes ten samples of 2.0 and each bin keeps its total. The step shape is then
     * smoothed with a moving mean, centred and reversed in time.
     */
    public static DSPChunk[] getFilters( DSPChunk filter, int binSize, int nbins ) {
        int n = filter.size() / nbins;
        DSPChunk[] fs = new DSPChunk[n];

        for( int i = 0; i < n; ++i ) {
            DSPChunk c = new DSPChunk( DSPDataType.REAL_VECTOR, nbins * binSize );

            for( int bb = 0; bb < nbins; ++bb ) {
                double v = filter.data[i * nbins + bb] / (double)binSize;

                for( int kk = 0; kk < binSize; ++kk ) {
                    c.data[bb * binSize + kk] = v;
                }
            }

            // The smoothing window is always odd. It is binSize + 1 for even sizes (10 gives 11)
            // and binSize itself for odd ones (5 stays 5), because 1 - (binSize & 1) is 1 only
            // when the low bit is clear.
            fs[i] = c.smoothMean( binSize + (1 - (binSize & 1)) ).center().timeReverse();
        }

        return fs;
    }

    /**
     * Builds a default filter with two Gaussian profiles per stats entry, at profile indices 2i
     * and 2i + 1, the same forward/reverse order getReadMappingSources uses. Both have a standard
     * deviation of half the entry's half window size. They sit half a fragment length before and
     * after the window centre. After scaling, every profile has its mean removed so that it sums
     * to zero.
     */
    public static final DSPChunk getBasicGaussianFilter( List<PKSChIPSeqStats> stats, int nbins, int binSize ) {
        DSPChunk res = new DSPChunk( DSPDataType.REAL_VECTOR, nbins * 2 * stats.size() );

        for( int i = 0; i < stats.size(); ++i ) {
            double m = (double)stats.get( i ).getFragmentLength() / 2.0;
            double s = (double)stats.get( i ).getHalfWindowSize() / 2.0;

            for( int j = 0; j < nbins; ++j ) {
                // x is the bin centre relative to the window middle: with 20 bins of 10 bp, j = 0
                // gives -95 and j = 19 gives 95. A fragment length of 200 puts the first profile's
                // peak at -100 and the second at +100.
                double x = ((double)j - (double)nbins / 2.0) * (double)binSize + (double)binSize / 2.0;
                res.data[nbins * (2 * i) + j] = Math.exp( -(x + m) * (x + m) / (2.0 * s * s) );
                res.data[nbins * (2 * i + 1) + j] = Math.exp( -(x - m) * (x - m) / (2.0 * s * s) );
            }
        }

        // The constant is 2π, so the peak height before centring is 1/√(2π), about 0.399, whatever
        // the value of s.
        LinearAlgebra.divideVector( res.data, Math.sqrt( 6.283185307179586 ) );
        centerFilter( res, stats.size() * 2 );
        return res;
    }

    /**
     * Returns a filter of the same size and profile layout as getBasicGaussianFilter, with every
     * entry 1.0 and no mean removal; nbins and stats only set the size.
     */
    public static final DSPChunk getBoxFilter( List<PKSChIPSeqStats> stats, int nbins, int binSize ) {
        DSPChunk res = new DSPChunk( DSPDataType.REAL_VECTOR, nbins * 2 * stats.size() );
        Arrays.fill( res.data, 1.0 );
        return res;
    }

    /**
     * Smooths each of the size / nbins profiles separately: each is copied into the scratch chunk
     * c, smoothMean(win) is run on c, and c.data is copied back. Because c only ever holds one
     * profile, no smoothing spans two profiles. The filter passed in is modified and returned.
     */
    public static DSPChunk smoothFilter( DSPChunk filter, int win, int nbins ) {
        int n = filter.size() / nbins;
        DSPChunk c = new DSPChunk( DSPDataType.REAL_VECTOR, nbins );

        for( int i = 0; i < n; ++i ) {
            System.arraycopy( filter.data, nbins * i, c.data, 0, nbins );
            c.smoothMean( win ).to( DSPDataType.REAL_VECTOR );
            System.arraycopy( c.data, 0, filter.data, nbins * i, nbins );
        }

        return filter;
    }

    /**
     * Subtracts from each of numberOfTracks equal blocks its own mean, so each block sums to zero;
     * [1, 2, 3] becomes [-1, 0, 1]. A zero-sum kernel gives zero response on flat coverage, so the
     * convolution reacts only to shape.
     */
    public static void centerFilter( DSPChunk filter, int numberOfTracks ) {
        int nn = filter.size() / numberOfTracks;

        for( int i = 0; i < numberOfTracks; ++i ) {
            double mu = LinearAlgebra.mean( filter.data, i * nn, (i + 1) * nn );
            LinearAlgebra.add( filter.data, -mu, i * nn, (i + 1) * nn );
        }

    }

    /**
     * Counts features whose bounding interval has positive length; zero-length features are
     * skipped, the same rule scoreRegions uses to count its per-chromosome work.
     */
    public static final int countPeaks( FeatureTrack regions ) {
        int nprofs = 0;

        for( Chromosome chromosome : regions.getGenome().getChromosomes() ) {
            Iterator<Feature> fi = regions.getTracklet( chromosome ).asFeatureIterable().getFeatureIterator();

            while( fi.hasNext() ) {
                Interval f = fi.next().getRegion().getBoundingInterval();
                int size = f.getLastPos().getMax() - f.getFirstPos().getMin();
                if( size > 0 ) {
                    ++nprofs;
                }
            }
        }

        return nprofs;
    }

    /**
     * Estimates a minimum peak spacing as the widest central non-negative span over the expanded
     * kernels, never less than binSize. A kernel is skipped when its maximum is at most a quarter
     * of the largest bin value divided by binSize, the scale getFilters produced. For a 100-sample
     * kernel whose first and last non-negative samples are 30 and 69, the span is 40.
     */
    public static final int getDefaultDistanceBetweenPeaks( DSPChunk filter, int binSize, int nbins ) {
        int max = binSize;

        for( DSPChunk f : getFilters( filter, binSize, nbins ) ) {
            if( LinearAlgebra.max( f.data ) <= LinearAlgebra.max( filter.data ) / 4.0 / (double)binSize ) {
                continue;
            }

            // The smoothed kernel is brought back to zero mean, so values below its mean become
            // negative and only the core around the peak stays non-negative.
            centerFilter( f, 1 );
            f = f.center();

            int st;
            // st stops at the first non-negative sample, or at the last index if there is none.
            // end then stops at the last non-negative sample but never moves below st.
            for( st = 0; st + 1 < f.data.length && f.data[st] < 0.0; ++st ) {
                ;
            }

            int end;
            for( end = f.data.length - 1; end > st && f.data[end] < 0.0; --end ) {
                ;
            }

            int rl = Math.abs( end - st ) + 1;
            if( rl > max ) {
                max = rl;
            }
        }

        return max;
    }

    /**
     * Convolves every chromosome's inputs with the expanded kernels and returns the response as a
     * graph track, with values at or below threshold raised to the threshold. The size check comes
     * first, so the null return for empty inputs happens only when the filter is empty too. Each
     * chromosome gets a child activity weighted by its share of the genome length.
     */
    public static final GraphTrack applyFilter( String name, int nbins, int binSize, Genome genome, List<PKSBoundedInput> inputs, DSPChunk filter, final double threshold, Activity activity ) throws InterruptedException {
        if( nbins * inputs.size() != filter.size() ) {
            throw new IllegalArgumentException( "Filter has incorrect size: Input " + nbins * inputs.size() + ", filter = " + filter.size() );
        } else {
            int winSize = nbins * binSize;
            if( inputs.isEmpty() ) {
                return null;
            } else {
                DSPChunk[] filters = getFilters( filter, binSize, nbins );
                for( DSPChunk filter2 : filters ) {
                    // All kernels are padded to 65536 samples around their centre; scoreRegions
                    // derives its block size from the same number.
                    filter2.resizeCentered( 65536 );
                }

                TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
                GraphTrackBuilder gtb = trackFactory.createGraphTrackBuilder( name, genome );
                Activity act = activity;
                // For genomes of more than 500 chromosomes, each chromosome's child comes from a
                // NullActivityWithCheckStop wrapped around activity instead of from activity
                // itself. Overall progress is still set after every chromosome below.
                if( genome.size() > 500 ) {
                    act = new NullActivityWithCheckStop( activity );
                }

                long chromosomeLength = 0L;

                for( Chromosome chr : genome ) {
                    activity.checkStop();
                    Activity ca = act.getChildActivity( (double)chr.getLength() / genome.getLength() );
                    DoubleSource[] data = PKSBoundedInputTools.asSourceArray( inputs, chr );
                    final RunningConvolution rc = new RunningConvolution( data, filters, chr.getLength(), winSize );
                    // Values at or below the threshold are clamped to the threshold
                    DoubleIterator clamped = new DoubleIterator() {
                        @Override
                        public double next() {
                            double v = rc.next();
                            return v <= threshold ? threshold : v;
                        }

                        @Override
                        public boolean hasNext() {
                            return rc.hasNext();
                        }
                    };
                    gtb.add( trackFactory.createDoubleTracklet( chr, clamped, ca ) );
                    // Finished lengths are summed in a long because a whole genome can be longer
                    // than an int holds. Progress is this running total over the genome length.
                    chromosomeLength += (long)chr.getLength();
                    activity.setProgress( chromosomeLength, genome.getLength() );
                }

                GraphTrack res = gtb.finish();
                activity.setProgress( 1.0 );
                return res;
            }
        }
    }

    /**
     * Keeps only the best local maxima across the whole genome, bounded by minPeaks and maxPeaks,
     * and returns them as a peak track named baseName plus " (Peaks)". With neither bound set
     * (minPeaks ≤ 0 and maxPeaks at Integer.MAX_VALUE), it hands off to the streaming overload,
     * which writes every maximum scoring at least maxValue.
     */
    public static final FeatureTrack findBestCenters( String baseName, int nbins, int binSize, Genome genome, List<PKSBoundedInput> inputs, Mode mode, DSPChunk filter, int minDistance, double maxValue, int minPeaks, int maxPeaks, Activity activity ) throws InterruptedException {
        if( minPeaks <= 0 && maxPeaks == Integer.MAX_VALUE ) {
            return findBestCenters( baseName, nbins, binSize, genome, inputs, mode, filter, minDistance, maxValue, activity );
        } else if( nbins * inputs.size() != filter.size() ) {
            throw new IllegalArgumentException( "Filter has incorrect size: Input " + nbins * inputs.size() + ", filter = " + filter.size() );
        } else {
            int winSize = nbins * binSize;
            if( inputs.isEmpty() ) {
                return null;
            } else {
                DSPChunk[] filters = getFilters( filter, binSize, nbins );
                for( DSPChunk filter2 : filters ) {
                    filter2.resizeCentered( 65536 );
                }

                // One set is shared across all chromosomes, so the count limits apply genome-wide;
                // BestPeaksCallback treats last() as the weakest peak.
                TreeSet<PKSPeak> bestPeaks = new TreeSet<>();
                PKSTools.AdderCallback<PKSPeak> callback = new PKSTools.BestPeaksCallback( bestPeaks, minPeaks, maxPeaks, maxValue );
                Activity act = activity;
                // For more than 500 chromosomes the per-chromosome children report nothing, while
                // cancellation is still checked on activity at the start of each chromosome.
                if( genome.size() > 500 ) {
                    act = NullActivity.INSTANCE;
                }

                long chromosomeLength = 0L;

                for( Chromosome chr : genome ) {
                    activity.checkStop();
                    Activity ca = act.getChildActivity( (double)chr.getLength() / genome.getLength() );
                    DoubleSource[] data = PKSBoundedInputTools.asSourceArray( inputs, chr );
                    RunningConvolution it = new RunningConvolution( data, filters, chr.getLength(), winSize );
                    findBestCenters( it, callback, minDistance, chr, ca );
                    chromosomeLength += (long)chr.getLength();
                    activity.setProgress( chromosomeLength, genome.getLength() );
                }

                FeatureTrack res = toFeatureTrack( baseName + " (Peaks)", genome, bestPeaks );
                return res;
            }
        }
    }

    /**
     * Streams every local maximum scoring at least maxValue into one tracklet per chromosome,
     * adding them in genome order. checkStopAndCleanup runs before any work on a chromosome, so a
     * cancelled run calls cleanup on the track builder.
     */
    public static final FeatureTrack findBestCenters( String baseName, int nbins, int binSize, Genome genome, List<PKSBoundedInput> inputs, Mode mode, DSPChunk filter, int minDistance, double maxValue, Activity activity ) throws InterruptedException {
        if( nbins * inputs.size() != filter.size() ) {
            throw new IllegalArgumentException( "Filter has incorrect size: Input " + nbins * inputs.size() + ", filter = " + filter.size() );
        } else {
            int winSize = nbins * binSize;
            if( inputs.isEmpty() ) {
                return null;
            } else {
                DSPChunk[] filters = getFilters( filter, binSize, nbins );
                for( DSPChunk filter2 : filters ) {
                    filter2.resizeCentered( 65536 );
                }

                TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
                FeatureTrackBuilder ftb = trackFactory.createFeatureTrackBuilder( baseName + " (Peaks)", genome );
                Activity act = activity;
                if( genome.size() > 500 ) {
                    act = NullActivity.INSTANCE;
                }

                long chromosomeLength = 0L;

                for( Chromosome chr : genome ) {
                    // The tracklet builder is created before the stop check; on cancellation only
                    // ftb is cleaned up.
                    FeatureTrackletBuilder fttb = trackFactory.createFeatureTrackletBuilder( chr );
                    checkStopAndCleanup( activity, ftb );
                    Activity ca = act.getChildActivity( (double)chr.getLength() / genome.getLength() );
                    DoubleSource[] data = PKSBoundedInputTools.asSourceArray( inputs, chr );
                    RunningConvolution it = new RunningConvolution( data, filters, chr.getLength(), winSize );
                    PKSTools.AdderCallback<PKSPeak> callback = new PKSTools.FeatureTrackletBuilderPeakCallback( fttb, maxValue );
                    findBestCenters( it, callback, minDistance, chr, ca );
                    ftb.add( fttb.finish() );
                    chromosomeLength += (long)chr.getLength();
                    activity.setProgress( chromosomeLength, genome.getLength() );
                }

                FeatureTrack res = ftb.finish( FeatureTrackType.PEAK );
                return res;
            }
        }
    }

    /**
     * Only an InterruptedException triggers cleanup, and the same exception is rethrown
     * afterwards; any other exception passes through without cleanup.
     */
    private static void checkStopAndCleanup( Activity activity, FeatureTrackBuilder ftb ) throws InterruptedException {
        try {
            activity.checkStop();
        } catch ( InterruptedException ie ) {
            ftb.cleanup();
            throw ie;
        }
    }

    /**
     * Finds runs of the response above minValue and keeps the best of them across the genome under
     * the minPeaks/maxPeaks bounds. Beyond minPeaks, a run survives only if its maximum reaches
     * maxValue. Without bounds it hands off to the streaming overload before any argument check;
     * that overload then performs the same checks itself.
     */
    public static final FeatureTrack findPeaksReadMappings( String name, int nbins, int binSize, Genome genome, List<PKSBoundedInput> inputs, Mode mode, DSPChunk filter, double minValue, double maxValue, int minPeaks, int maxPeaks, Activity activity ) throws InterruptedException {
        if( minPeaks <= 0 && maxPeaks == Integer.MAX_VALUE ) {
            return findPeaksReadMappings( name, nbins, binSize, genome, inputs, mode, filter, minValue, maxValue, activity );
        } else if( nbins * inputs.size() != filter.size() ) {
            throw new IllegalArgumentException( "Filter has incorrect size: Input " + nbins * inputs.size() + ", filter = " + filter.size() );
        } else if( minValue > maxValue ) {
            throw new IllegalArgumentException( "MinValue > MaxValue (" + minValue + ", " + maxValue + ")" );
        } else {
            int winSize = nbins * binSize;
            if( inputs.isEmpty() ) {
                return null;
            } else {
                DSPChunk[] filters = getFilters( filter, binSize, nbins );
                for( DSPChunk filter2 : filters ) {
                    filter2.resizeCentered( 65536 );
                }

                TreeSet<PKSPeak> bestPeaks = new TreeSet<>();
                PKSTools.AdderCallback<PKSPeak> callback = new PKSTools.BestPeaksCallback( bestPeaks, minPeaks, maxPeaks, maxValue );
                Activity act = activity;
                if( genome.size() > 500 ) {
                    act = NullActivity.INSTANCE;
                }

                long chromosomeLength = 0L;

                for( Chromosome chr : genome ) {
                    activity.checkStop();
                    Activity ca = act.getChildActivity( (double)chr.getLength() / genome.getLength() );
                    DoubleSource[] data = PKSBoundedInputTools.asSourceArray( inputs, chr );
                    RunningConvolution it = new RunningConvolution( data, filters, chr.getLength(), winSize );
                    // minValue decides where a run starts and ends, while the callback decides
                    // from the run's maximum whether it is kept.
                    findPeaks( it, callback, minValue, chr, ca );
                    chromosomeLength += (long)chr.getLength();
                    activity.setProgress( chromosomeLength, genome.getLength() );
                }

                FeatureTrack res = toFeatureTrack( name + " (Peaks)", genome, bestPeaks );
                return res;
            }
        }
    }

    /**
     * Streaming form: every run above minValue whose maximum is at least maxValue goes straight
     * into its chromosome's tracklet. Each chromosome's tracklet is added in genome order.
     */
    public static final FeatureTrack findPeaksReadMappings( String name, int nbins, int binSize, Genome genome, List<PKSBoundedInput> inputs, Mode mode, DSPChunk filter, double minValue, double maxValue, Activity activity ) throws InterruptedException {
        if( nbins * inputs.size() != filter.size() ) {
            throw new IllegalArgumentException( "Filter has incorrect size: Input " + nbins * inputs.size() + ", filter = " + filter.size() );
        } else if( minValue > maxValue ) {
            throw new IllegalArgumentException( "MinValue > MaxValue (" + minValue + ", " + maxValue + ")" );
        } else {
            int winSize = nbins * binSize;
            if( inputs.isEmpty() ) {
                return null;
            } else {
                DSPChunk[] filters = getFilters( filter, binSize, nbins );
                for( DSPChunk filter2 : filters ) {
                    filter2.resizeCentered( 65536 );
                }

                TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
                FeatureTrackBuilder ftb = trackFactory.createFeatureTrackBuilder( name + " (Peaks)", genome );
                Activity act = activity;
                if( genome.size() > 500 ) {
                    act = NullActivity.INSTANCE;
                }

                long chromosomeLength = 0L;

                for( Chromosome chr : genome ) {
                    FeatureTrackletBuilder fttb = trackFactory.createFeatureTrackletBuilder( chr );
                    checkStopAndCleanup( activity, ftb );
                    Activity ca = act.getChildActivity( (double)chr.getLength() / genome.getLength() );
                    DoubleSource[] data = PKSBoundedInputTools.asSourceArray( inputs, chr );
                    RunningConvolution it = new RunningConvolution( data, filters, chr.getLength(), winSize );
                    PKSTools.AdderCallback<PKSPeak> callback = new PKSTools.FeatureTrackletBuilderPeakCallback( fttb, maxValue );
                    findPeaks( it, callback, minValue, chr, ca );
                    ftb.add( fttb.finish() );
                    chromosomeLength += (long)chr.getLength();
                    activity.setProgress( chromosomeLength, genome.getLength() );
                }

                FeatureTrack res = ftb.finish( FeatureTrackType.PEAK );
                return res;
            }
        }
    }

    /**
     * Builds two sources per read mapping: forward coverage at 2i and reverse at 2i + 1, both
     * using stats.get(i), so stats needs an entry for every track. A mapping with no match list
     * for chr gets one constant zero source of the chromosome's length, shared by both slots.
     */
    static final DoubleSource[] getReadMappingSources( Chromosome chr, List<ClcObject> tracks, List<PKSChIPSeqStats> stats ) {
        DoubleSource[] data = new DoubleSource[2 * tracks.size()];

        for( int i = 0; i < tracks.size(); ++i ) {
            ReadMappingTools.ReadMappingAndGenome rmagi = ReadMappingTools.asReadMappingAndGenome( IterableTools.getSingletonIterable( (ClcObject)tracks.get( i ) ) );
            MatchList ml = rmagi.readMapping.getMatchList( rmagi.genome.indexOf( chr ) );
            if( ml == null ) {
                DoubleSource noCoverage = SourceTools.getConstantDoubleSource( 0.0, chr.getLength() );
                data[2 * i] = noCoverage;
                data[2 * i + 1] = noCoverage;
            } else {
                data[2 * i] = new ReadMappingCoverageSourceFwd( ml, chr, stats.get( i ) );
                data[2 * i + 1] = new ReadMappingCoverageSourceRev( ml, chr, stats.get( i ) );
            }
        }

        return data;
    }

    /**
     * Splits the response into runs of values above minValue. Each run ends at the first value at
     * or below minValue, which becomes its exclusive end. The peak centre is the last position
     * holding the run's maximum, because ties move it forward. With minValue 1 and values 0, 2, 5,
     * 5, 3, 1, the run opens at 1 and closes at 5, giving region [1, 5), centre 3 and score 5.
     */
    static final void findPeaks( DoubleIterator it, PKSTools.AdderCallback<PKSPeak> callback, double minValue, Chromosome chr, Activity activity ) throws InterruptedException {
        boolean openPeak = false;
        int peakStart = -1;
        double max = Double.NaN;
        int peakCenter = -1;
        int i = 0;
        // On circular chromosomes a peak starting at 0 may continue from the end of the chromosome
        PKSPeak circularPeakAcrossChromosomeBoundary = null;

        while( it.hasNext() ) {
            double v = it.next();
            if( openPeak ) {
                if( v <= minValue ) {
                    openPeak = false;
                    // The callback sees only the run's maximum. On a circular chromosome, a kept
                    // run starting at 0 is held back, since its left part may lie at the
                    // chromosome end.
                    if( callback.shouldAdd( max ) ) {
                        PKSPeak peak = new PKSPeak( chr, new Region( peakStart, i ), peakCenter, max );
                        if( chr.isCircular() && peakStart == 0 ) {
                            circularPeakAcrossChromosomeBoundary = peak;
                        } else {
                            callback.add( peak );
                        }
                    }
                } else if( v >= max ) {
                    max = v;
                    peakCenter = i;
                }
            } else if( v > minValue ) {
                openPeak = true;
                peakStart = i;
                peakCenter = i;
                max = v;
            }

            // Every 65536 values, position 0 included, cancellation is checked and progress is set
            // to the fraction of the chromosome scanned.
            if( (i & 0xffff) == 0 ) {
                activity.checkStop();
                activity.setProgress( (double)i / chr.getLength() );
            }

            ++i;
        }

        // A run still open at the end reaches the last position. If a run from position 0 was
        // held, the two are joined into one circularized region whose centre and score come from
        // the higher maximum, the held one winning ties. This joined peak is added without asking
        // shouldAdd again.
        if( openPeak ) {
            if( chr.isCircular() && circularPeakAcrossChromosomeBoundary != null ) {
                PKSPeak peak = new PKSPeak( chr, RegionTools.getCircularized( new Region( CreateList.of( new SimpleInterval( peakStart, i ), (Interval)circularPeakAcrossChromosomeBoundary.getRegion().iterator().next() ) ), chr.getLength() ), max > circularPeakAcrossChromosomeBoundary.getScore() ? peakCenter : circularPeakAcrossChromosomeBoundary.getCenter(), max > circularPeakAcrossChromosomeBoundary.getScore() ? max : circularPeakAcrossChromosomeBoundary.getScore() );
                callback.add( peak );
            } else if( callback.shouldAdd( max ) ) {
                PKSPeak peak = new PKSPeak( chr, new Region( peakStart, i ), peakCenter, max );
                callback.add( peak );
            }
        }

        activity.setProgress( 1.0 );
    }

    /**
     * Used when the minimum distance is at most 1: every position whose value passes shouldAdd
     * becomes a one-base peak [i, i + 1) centred on i, with that value as its score. A null
     * iterator adds nothing.
     */
    static final void findBestCenters( DoubleIterator it, AdderCallback<PKSPeak> callback, Chromosome chr, Activity activity ) throws InterruptedException {
        if( it == null ) {
            return;
        }

        for( int i = 0; it.hasNext(); ++i ) {
            double v = it.next();
            if( callback.shouldAdd( v ) ) {
                callback.add( new PKSPeak( chr, new Region( i, i + 1 ), i, v ) );
            }

            if( (i & 0xffff) == 0 ) {
                activity.checkStop();
                activity.setProgress( (double)i / chr.getLength() );
            }
        }

        activity.setProgress( 1.0 );
    }

    /**
     * Finds local maxima at least minDist apart in one pass. The last wlen = 2 * minDist - 1
     * values sit in the ring buffer lastVals at index position % wlen. A candidate is confirmed
     * once minDist further values have arrived without any reaching it. An equal value takes over,
     * so a plateau runs from latestMaxPos, its first position, to maxPos, its last. The peak
     * centre is the plateau midpoint, and its extent comes from getPeakRegion on the stored shape.
     */
    static final void findBestCenters( DoubleIterator it, PKSTools.AdderCallback<PKSPeak> callback, int minDist, Chromosome chr, Activity activity ) throws InterruptedException {
        if( it != null && it.hasNext() ) {
            if( minDist <= 1 ) {
                findBestCenters( it, callback, chr, activity );
            } else {
                int wlen = 2 * minDist - 1;
                double[] circularPeakAcrossChromosomeBoundaryShape = null;
                int circularPeakAcrossChromosomeBoundaryStart = -1;
                int circularPeakAcrossChromosomeBoundaryEnd = -1;
                double circularPeakAcrossChromosomeBoundaryVal = Double.NaN;
                // The first values are replayed after the end on circular chromosomes
                double[] first = new double[minDist];
                // Double.MIN_VALUE is the smallest positive double, not the most negative, so
                // unfilled slots count as tiny positive values when shapes are compared.
                Arrays.fill( first, Double.MIN_VALUE );
                // The first value is the initial candidate, at position 0.
                double maxVal = it.next();
                double[] lastVals = new double[wlen];
                double[] peakShape = new double[wlen];
                Arrays.fill( lastVals, Double.MIN_VALUE );
                int maxPos = 0;
                int latestMaxPos = 0;
                int i = 0;
                lastVals[0] = maxVal;

                while( it.hasNext() ) {
                    ++i;
                    double v = it.next();
                    // At position minDist - 1 the ring buffer still holds positions 0 to minDist -
                    // 2 in order, since minDist - 1 < wlen; these plus v are the first minDist
                    // values.
                    if( chr.isCircular() && i == minDist - 1 ) {
                        System.arraycopy( lastVals, 0, first, 0, first.length - 1 );
                        first[first.length - 1] = v;
                    }

                    // Confirmation point: exactly minDist positions have passed since the
                    // candidate without a value at least as large, since any such value would have
                    // moved maxPos.
                    if( maxPos == i - minDist ) {
                        if( callback.shouldAdd( maxVal ) ) {
                            if( maxPos == latestMaxPos ) {
                                // At confirmation the buffer holds positions i - wlen to i - 1, so
                                // (i + j) % wlen reads positions maxPos - minDist + 1 to maxPos +
                                // minDist - 1, centring the shape on maxPos at index minDist - 1.
                                // With minDist 3 and a candidate at 10 confirmed at i = 13, the
                                // shape covers positions 8 to 12.
                                for( int j = 0; j < wlen; ++j ) {
                                    peakShape[j] = lastVals[ModulusTools.nonNegativeMod( i + j, wlen )];
                                }
                            } else {
                                // For a plateau only the right half is refreshed here, from its
                                // last position; the left half was saved when the maximum was
                                // first repeated.
                                for( int j = minDist; j < wlen; ++j ) {
                                    peakShape[j] = lastVals[ModulusTools.nonNegativeMod( i + j, wlen )];
                                }
                            }

                            // Rejects the candidate when any value within minDist - 1 on either
                            // side is larger. This can happen on the left, because the candidate
                            // set after a confirmation may follow larger values.
                            if( LinearAlgebra.max( peakShape ) <= maxVal ) {
                                // On a circular chromosome, a peak whose plateau starts less than
                                // minDist from position 0 is held with positions shifted by the
                                // chromosome length, since its left side lies at the chromosome
                                // end.
                                if( chr.isCircular() && latestMaxPos - minDist < 0 ) {
                                    circularPeakAcrossChromosomeBoundaryStart = latestMaxPos + chr.getLength();
                                    circularPeakAcrossChromosomeBoundaryEnd = maxPos + chr.getLength();
                                    circularPeakAcrossChromosomeBoundaryVal = maxVal;
                                    circularPeakAcrossChromosomeBoundaryShape = Arrays.copyOf( peakShape, wlen );
                                } else {
                                    callback.add( new PKSPeak( chr, getPeakRegion( latestMaxPos, maxPos, 0.0, peakShape ), (maxPos + latestMaxPos) / 2, maxVal ) );
                                }
                            }
                        }

                        // The current value becomes the next candidate whatever its size, so a new
                        // search starts after each confirmation point.
                        latestMaxPos = maxPos = i;
                        maxVal = v;
                    } else if( v >= maxVal ) {
                        // A strictly larger value starts a new plateau. On the first equal value,
                        // the minDist values ending just before the new position are saved as the
                        // shape's left half before they leave the buffer.
                        if( v > maxVal ) {
                            latestMaxPos = i;
                        } else if( latestMaxPos == maxPos ) {
                            for( int j = 0; j < minDist; ++j ) {
                                peakShape[j] = lastVals[ModulusTools.nonNegativeMod( i - minDist + j, wlen )];
                            }
                        }

                        maxVal = v;
                        maxPos = i;
                    }

                    lastVals[i % lastVals.length] = v;
                    if( (i & 0xffff) == 0 ) {
                        activity.checkStop();
                        activity.setProgress( (double)i / chr.getLength() );
                    }
                }

                // Completes the held boundary peak with values from the chromosome end. When the
                // final candidate has the same value, the left half comes from the buffer or the
                // saved shape and the held start becomes latestMaxPos.
                if( circularPeakAcrossChromosomeBoundaryShape != null ) {
                    if( maxVal == circularPeakAcrossChromosomeBoundaryVal ) {
                        if( maxPos == latestMaxPos ) {
                            for( int j = 0; j < minDist; ++j ) {
                                circularPeakAcrossChromosomeBoundaryShape[j] = lastVals[ModulusTools.nonNegativeMod( i - minDist + 1 + j, wlen )];
                            }
                        } else {
                            System.arraycopy( peakShape, 0, circularPeakAcrossChromosomeBoundaryShape, 0, minDist );
                        }

                        circularPeakAcrossChromosomeBoundaryStart = latestMaxPos;
                    } else {
                        // c is the number of shape slots before position 0. With minDist 5 and a
                        // held start of 2, c = 5 - 2 - 1 = 2, and slots 0 and 1 take positions
                        // length - 2 and length - 1 from the buffer.
                        int c = minDist - circularPeakAcrossChromosomeBoundaryStart % chr.getLength() - 1;

                        for( int j = 0; j < c; ++j ) {
                            circularPeakAcrossChromosomeBoundaryShape[j] = lastVals[(chr.getLength() - c + j) % lastVals.length];
                        }
                    }

                    if( callback.shouldAdd( circularPeakAcrossChromosomeBoundaryVal ) && LinearAlgebra.max( circularPeakAcrossChromosomeBoundaryShape ) <= circularPeakAcrossChromosomeBoundaryVal ) {
                        Region r = getPeakRegion( circularPeakAcrossChromosomeBoundaryStart, circularPeakAcrossChromosomeBoundaryEnd, 0.0, circularPeakAcrossChromosomeBoundaryShape );
                        // A region lying wholly past the end is shifted back by the length, and
                        // one still crossing it is circularized; the centre is reduced modulo the
                        // length.
                        if( r.getFirstPos().getMin() >= chr.getLength() ) {
                            r = r.getShifted( -chr.getLength() );
                        } else {
                            r = RegionTools.getCircularized( r, chr.getLength() );
                        }

                        callback.add( new PKSPeak( chr, r, ModulusTools.nonNegativeMod( (circularPeakAcrossChromosomeBoundaryStart + circularPeakAcrossChromosomeBoundaryEnd) / 2, chr.getLength() ), circularPeakAcrossChromosomeBoundaryVal ) );
                    }
                }

                // Runs the first minDist values through the same steps as the main loop, as
                // positions length to length + minDist - 1, so a candidate near the end can reach
                // confirmation. Peaks found here are circularized. On a linear chromosome, first
                // still holds Double.MIN_VALUE and the loop runs just the same. No stop checks are
                // made here.
                for( double v : first ) {
                    ++i;
                    if( maxPos == i - minDist ) {
                        if( callback.shouldAdd( maxVal ) ) {
                            if( maxPos == latestMaxPos ) {
                                for( int j = 0; j < wlen; ++j ) {
                                    peakShape[j] = lastVals[ModulusTools.nonNegativeMod( i + j, wlen )];
                                }
                            } else {
                                for( int j = minDist; j < wlen; ++j ) {
                                    peakShape[j] = lastVals[ModulusTools.nonNegativeMod( i + j, wlen )];
                                }
                            }

                            if( LinearAlgebra.max( peakShape ) <= maxVal ) {
                                callback.add( new PKSPeak( chr, RegionTools.getCircularized( getPeakRegion( latestMaxPos, maxPos, 0.0, peakShape ), chr.getLength() ), (maxPos + latestMaxPos) / 2, maxVal ) );
                            }
                        }

                        latestMaxPos = maxPos = i;
                        maxVal = v;
                    } else if( v >= maxVal ) {
                        if( v > maxVal ) {
                            latestMaxPos = i;
                        } else if( latestMaxPos == maxPos ) {
                            for( int j = 0; j < minDist; ++j ) {
                                peakShape[j] = lastVals[ModulusTools.nonNegativeMod( i - minDist + j, wlen )];
                            }
                        }

                        maxVal = v;
                        maxPos = i;
                    }

                    lastVals[i % lastVals.length] = v;
                }

                activity.setProgress( 1.0 );
            }
        }
    }

    /**
     * Sorts a copy of peaks by start and writes them into one tracklet per chromosome, in genome
     * order. The grouping relies on the sort delivering chromosomes in ascending genome index. An
     * empty peak set yields a track of empty tracklets.
     */
    public static final FeatureTrack toFeatureTrack( String name, Genome genome, Iterable<PKSPeak> peaks ) {
        List<PKSPeak> sortedPeaks = CreateList.from( peaks );
        Collections.sort( sortedPeaks, PKSPeak.getAscendingStartComparator( genome ) );
        TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
        FeatureTrackBuilder ftb = trackFactory.createFeatureTrackBuilder( name, genome );
        int currChr = -1;
        FeatureTrackletBuilder cfttb = null;

        Iterator<PKSPeak> spi = sortedPeaks.iterator();
        while( spi.hasNext() ) {
            PKSPeak p = spi.next();
            int chrIdx = genome.indexOf( p.getChromosome() );
            // A peak on a later chromosome finishes the current tracklet and opens one for that
            // chromosome.
            if( currChr < chrIdx ) {
                if( cfttb != null ) {
                    ftb.add( cfttb.finish() );
                }

                // Chromosomes without peaks get empty tracklets
                while( ++currChr < chrIdx ) {
                    ftb.add( trackFactory.createFeatureTracklet( genome.chromosome( currChr ) ) );
                }

                cfttb = trackFactory.createFeatureTrackletBuilder( genome.chromosome( chrIdx ) );
            }

            cfttb.add( p.asFeature() );
        }

        if( cfttb != null ) {
            ftb.add( cfttb.finish() );
        }

        // Every chromosome after the last one holding peaks still receives its own empty tracklet.
        while( ++currChr < genome.getChromosomes().size() ) {
            ftb.add( trackFactory.createFeatureTracklet( genome.chromosome( currChr ) ) );
        }

        return ftb.finish( FeatureTrackType.PEAK );
    }

    /**
     * Scores each feature of regions with the convolution maximum inside it and returns the
     * annotated copies as a track of the same type as regions. Features are counted per chromosome
     * first. A chromosome with no positive-length feature gets an empty tracklet, so zero-length
     * features alone on a chromosome are not carried over. Each chromosome's child activity is
     * weighted by its share of the counted features.
     */
    public static FeatureTrack scoreRegions( String name, int nbins, int binSize, List<PKSBoundedInput> inputs, DSPChunk filter, FeatureTrack regions, Activity activity ) throws InterruptedException {
        if( nbins * inputs.size() != filter.size() ) {
            throw new IllegalArgumentException( "Filter has incorrect size: Input " + nbins * inputs.size() + ", filter = " + filter.size() );
        } else {
            int winSize = nbins * binSize;
            if( inputs.isEmpty() ) {
                return null;
            } else {
                // The cast requires regions to carry a FeatureTrackType.
                FeatureTrackType tt = (FeatureTrackType)regions.getTrackType();
                TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
                FeatureTrackBuilder ftb = trackFactory.createFeatureTrackBuilder( name, regions.getGenome() );
                DSPChunk[] filters = getFilters( filter, binSize, nbins );
                for( DSPChunk filter2 : filters ) {
                    filter2.resizeCentered( 65536 );
                }

                Genome genome = regions.getGenome();
                int[] np = new int[genome.size()];

                for( int i = 0; i < np.length; ++i ) {
                    Iterator<Feature> fi = regions.getTracklet( genome.chromosome( i ) ).asFeatureIterable().getFeatureIterator();

                    while( fi.hasNext() ) {
                        Interval f = fi.next().getRegion().getBoundingInterval();
                        int size = f.getLastPos().getMax() - f.getFirstPos().getMin();
                        if( size > 0 ) {
                            ++np[i];
                        }
                    }
                }

                int nprofs = LinearAlgebra.sumI( np );
                // With no counted features this is infinite, but it is used only for chromosomes
                // whose count is positive.
                double actMul = 1.0 / (double)nprofs;

                for( int i = 0; i < np.length; ++i ) {
                    Chromosome chr = genome.chromosome( i );
                    if( np[i] == 0 ) {
                        ftb.add( trackFactory.createFeatureTracklet( chr ) );
                    } else {
                        FeatureTrackletBuilder fttb = trackFactory.createFeatureTrackletBuilder( chr );
                        DoubleSource[] data = PKSBoundedInputTools.asSourceArray( inputs, chr );
                        final ConvolutionSource rc = new ConvolutionSource( data, filters, winSize );
                        // Accepts every feature; scoring keeps each region and only changes its
                        // annotations.
                        PKSTools.AdderCallback<Feature> callback = new PKSTools.AdderCallback<Feature>() {
                            @Override
                            public boolean shouldAdd( double score ) {
                                return true;
                            }

                            @Override
                            public void add( Feature f ) {
                                fttb.add( f );
                            }
                        };
                        Iterator<Feature> fi = regions.getTracklet( chr ).asFeatureIterable().getFeatureIterator();
                        // Blocks are the padded kernel length 65536 less twice the source's flank.
                        scoreRegions( rc, fi, np[i], 65536 - 2 * rc.getFlank(), callback, chr, activity.getChildActivity( (double)np[i] * actMul ) );
                        ftb.add( fttb.finish() );
                    }
                }

                activity.setProgress( 1.0 );
                return ftb.finish( tt );
            }
        }
    }

    /**
     * Scores features in blocks of bufSize convolved values. Each block starts at the earliest
     * base still needed: the next feature's start or the first uncovered base of an open feature.
     * Every feature starting inside the block is annotated with the block maximum over its region.
     * A feature ending inside the block goes to the callback; one running past it stays open and
     * is updated from later blocks. Features are copied with new Feature before annotating.
     */
    static final void scoreRegions( DoubleSource rc, Iterator<Feature> fi, int nFeats, int bufSize, PKSTools.AdderCallback<Feature> callback, Chromosome chr, Activity activity ) throws InterruptedException {
        if( fi != null && fi.hasNext() ) {
            int k = 0;
            int currentPos = 0;
            List<Feature> openFeats = CreateList.of();
            Feature nextFeat = new Feature( fi.next() );

            do {
                int firstPos = nextFeat == null ? Integer.MAX_VALUE : nextFeat.getRegion().getFirstPos().getMin();

                for( Feature f : openFeats ) {
                    firstPos = Math.min( firstPos, nextBpToCover( currentPos, f.getRegion() ) );
                }

                List<Feature> nOpenFeats = CreateList.of();
                double[] tmp = new double[bufSize];
                // The last block may run past the chromosome end; the missing values are NaN.
                if( firstPos + bufSize > rc.length() ) {
                    int len = rc.length() - firstPos;
                    rc.arrayCopy( firstPos, tmp, 0, len );
                    Arrays.fill( tmp, len, tmp.length, Double.NaN );
                } else {
                    rc.arrayCopy( firstPos, tmp, 0, bufSize );
                }

                while( nextFeat != null && nextFeat.getRegion().getFirstPos().getMin() < firstPos + bufSize ) {
                    // argmax works on the feature region moved into block coordinates. A negative
                    // result is handled as no usable value, giving score negative infinity and
                    // p-value 1.
                    int maxI = LinearAlgebra.argmax( tmp, nextFeat.getRegion().getShifted( -firstPos ) );
                    if( maxI >= 0 ) {
                        double max = tmp[maxI];
                        // The centre is stored 1-based: offset 0 of a block starting at 1000 is
                        // recorded as 1001.
                        nextFeat.setAnnotation( "Center of peak", firstPos + maxI + 1 );
                        nextFeat.setAnnotation( "Peak shape score", max );
                        nextFeat.setAnnotation( "P-value", MachineLearningUtils.getOneSidedZtestPvalue( max ) );
                    } else {
                        nextFeat.setAnnotation( "Peak shape score", Double.NEGATIVE_INFINITY );
                        nextFeat.setAnnotation( "P-value", 1.0 );
                    }

                    if( nextFeat.getRegion().getLastPos().getMax() <= firstPos + bufSize ) {
                        callback.add( nextFeat );
                        ++k;
                        // Progress and cancellation for newly scored features are handled every
                        // 256 features.
                        if( (k & 255) == 0 ) {
                            activity.setProgress( k, nFeats );
                            activity.checkStop();
                        }
                    } else {
                        nOpenFeats.add( nextFeat );
                    }

                    nextFeat = fi.hasNext() ? new Feature( fi.next() ) : null;
                    // Unsorted input: sort the remaining features and score them from scratch
                    if( nextFeat != null && nextFeat.getRegion().getFirstPos().getMin() < firstPos ) {
                        // Features already passed to the callback stay emitted. The next feature,
                        // the open ones and everything left in fi are sorted by start and scored
                        // by a fresh call, after which this call ends.
                        DefaultIoList<Feature> sorted = new DefaultIoList<>();
                        sorted.add( nextFeat );
                        sorted.addAll( openFeats );
                        sorted.addAll( nOpenFeats );

                        while( fi.hasNext() ) {
                            sorted.add( fi.next() );
                        }

                        sorted.sort( new Comparator<Feature>() {
                            @Override
                            public int compare( Feature o1, Feature o2 ) {
                                return o1.getRegion().getFirstPos().getMin() - o2.getRegion().getFirstPos().getMin();
                            }
                        }, NullActivity.INSTANCE );
                        scoreRegions( rc, sorted.iterator(), sorted.size(), bufSize, callback, chr, activity );
                        activity.setProgress( 1.0 );
                        return;
                    }
                }

                // An open feature takes the new block's maximum only if it beats the score stored
                // so far, and its centre moves with it. Progress is updated for each one emitted.
                for( Feature ff : openFeats ) {
                    int maxI = LinearAlgebra.argmax( tmp, ff.getRegion().getShifted( -firstPos ) );
                    double max = maxI >= 0 ? tmp[maxI] : Double.NEGATIVE_INFINITY;
                    if( maxI >= 0 && max > PKSPeak.parseFeatureAnnotationDouble( ff, "Peak shape score", Double.NEGATIVE_INFINITY ) ) {
                        ff.setAnnotation( "Center of peak", firstPos + maxI + 1 );
                        ff.setAnnotation( "Peak shape score", max );
                        ff.setAnnotation( "P-value", MachineLearningUtils.getOneSidedZtestPvalue( max ) );
                    }

                    if( ff.getRegion().getLastPos().getMax() <= firstPos + bufSize ) {
                        callback.add( ff );
                        ++k;
                        activity.setProgress( k, nFeats );
                        activity.checkStop();
                    } else {
                        nOpenFeats.add( ff );
                    }
                }

                // The next block begins right after this one, so a feature left open has its next
                // uncovered base at or after currentPos.
                currentPos = firstPos + bufSize;
                openFeats = nOpenFeats;
            } while( !openFeats.isEmpty() || nextFeat != null );

            activity.setProgress( 1.0 );
        }
    }

    /**
     * Widens a peak from [peakLeft, peakRight] using data, a shape centred on the peak at index
     * length / 2. The floor min is the larger of minV and the smaller minimum of the two windows
     * reaching side / 2 from the centre. Each walk goes outward while values stay at or above it,
     * and the region ends at the lowest value met. With data 0, 2, 4, 3, 1 and min at most 2, the
     * ends are indices 1 and 3, giving [peakLeft - 1, peakRight + 2).
     */
    static final Region getPeakRegion( int peakLeft, int peakRight, double minV, double[] data ) {
        if( Null.isEmpty( data ) ) {
            // Without shape data the region is just the plateau, with an exclusive end.
            return new Region( peakLeft, peakRight + 1 );
        } else {
            int side = (data.length + 1) / 2;
            int center = data.length / 2;
            double min = Math.max( minV, Math.min( LinearAlgebra.min( data, center - side / 2, center ), LinearAlgebra.min( data, center, center + side / 2 ) ) );
            int firstPos = center;
            int lastPos = center;
            double firstPosV = data[center];
            double lastPosV = data[center];

            int i;
            // Neither walk reaches the first or last index of data.
            for( i = center; i > 0 && data[i] >= min; --i ) {
                if( data[i] < firstPosV ) {
                    firstPosV = data[i];
                    firstPos = i;
                }
            }

            for( i = center; i < data.length - 1 && data[i] >= min; ++i ) {
                if( data[i] < lastPosV ) {
                    lastPosV = data[i];
                    lastPos = i;
                }
            }

            return new Region( peakLeft - center + firstPos, peakRight - center + lastPos + 1 );
        }
    }

    /**
     * Returns the smallest start among the region's intervals that still end after from, raised to
     * from. Intervals [10, 20) and [50, 60) give 50 for from 30 and 15 for from 15. With no such
     * interval it returns Integer.MAX_VALUE.
     */
    private static final int nextBpToCover( int from, Region region ) {
        int r = Integer.MAX_VALUE;

        for( Interval ii : region ) {
            if( ii.getLastPos().getMax() > from ) {
                r = Math.min( ii.getFirstPos().getMin(), r );
            }
        }

        return Math.max( r, from );
    }

    /**
     * The stored text is a description, returned by both getName and getDescription. valueOfName
     * therefore matches that text and not the constant name that saveAsPlot annotates with
     * mode.name().
     */
    public static enum Mode implements Named, Described {
        FIXED_AROUND_MAX( "Use a fixed size centered on the maximum" ),
        FIXED_AROUND_CENTER( "Use a fixed size from the center of the interval" ),
        REGION( "Rescale profiles to fit the window" );

        private final String name;

        private Mode( String name ) {
            this.name = name;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public String getDescription() {
            return this.name;
        }

        /**
         * Linear search over the constants by description text; an unknown or null name throws
         * IllegalArgumentException.
         */
        public static PKSTools.Mode valueOfName( String name ) {
            for( PKSTools.Mode mode : values() ) {
                if( mode.getName().equals( name ) ) {
                    return mode;
                }
            }

            throw new IllegalArgumentException( "Mode " + name + " not found" );
        }
    }

    /**
     * Keeps the best peaks in a shared sorted set, with last() taken as the weakest. Peaks scoring
     * at least maxValue are kept up to maxPeaks, and weaker ones only to bring the count up to
     * minPeaks.
     */
    static final class BestPeaksCallback implements PKSTools.AdderCallback<PKSPeak> {
        final SortedSet<PKSPeak> bestPeaks;
        final int minPeaks;
        final int maxPeaks;
        final double maxValue;
        /**
         * Score of the current weakest kept peak, or negative infinity while the set is empty.
         */
        double worstPeak;

        public BestPeaksCallback( SortedSet<PKSPeak> bestPeaks, int minPeaks, int maxPeaks, double threshold ) {
            this.worstPeak = Double.NEGATIVE_INFINITY;
            this.bestPeaks = bestPeaks;
            this.minPeaks = minPeaks;
            this.maxPeaks = maxPeaks;
            this.maxValue = threshold;
        }

        /**
         * True while fewer than minPeaks are held, or when the score beats the current weakest or
         * reaches maxValue.
         */
        @Override
        public boolean shouldAdd( double score ) {
            return this.bestPeaks.size() < this.minPeaks || score > this.worstPeak || score >= this.maxValue;
        }

        /**
         * Inserts, then trims the weakest until the limits hold. With minPeaks 2, maxPeaks 3,
         * maxValue 10 and last() being the lowest score, scores 5, 12 and 8 leave {12, 8}. The
         * third insert makes more than minPeaks, and the weakest, 5, is below 10.
         */
        @Override
        public void add( PKSPeak peak ) {
            this.bestPeaks.add( peak );

            while( this.bestPeaks.size() > this.maxPeaks || this.bestPeaks.size() > this.minPeaks && this.bestPeaks.last().getScore() < this.maxValue ) {
                this.bestPeaks.remove( this.bestPeaks.last() );
            }

            this.worstPeak = this.bestPeaks.size() == 0 ? Double.NEGATIVE_INFINITY : this.bestPeaks.last().getScore();
        }
    }

    /**
     * Streams every peak scoring at least threshold, inclusive, straight into one tracklet builder
     * as a feature.
     */
    static final class FeatureTrackletBuilderPeakCallback implements PKSTools.AdderCallback<PKSPeak> {
        private final FeatureTrackletBuilder fttb;
        private final double threshold;

        public FeatureTrackletBuilderPeakCallback( FeatureTrackletBuilder fttb, double threshold ) {
            this.fttb = fttb;
            this.threshold = threshold;
        }

        @Override
        public boolean shouldAdd( double score ) {
            return score >= this.threshold;
        }

        @Override
        public void add( PKSPeak peak ) {
            this.fttb.add( peak.asFeature() );
        }
    }

    /**
     * Two-step sink: callers test a score with shouldAdd before building an item, then call add,
     * which does not check again.
     */
    interface AdderCallback<T> {
        boolean shouldAdd( double score );

        void add( T item );
    }
}
