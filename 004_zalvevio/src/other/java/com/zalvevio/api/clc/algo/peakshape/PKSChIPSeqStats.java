/*
 * Gathers ChIP-seq quality statistics from a read mapping in one pass per chromosome and turns
 * them into report tables and plots. computeStats feeds each chromosome's match list to
 * computeStatsChromosome, which updates shared counters, read-length counts, per-chromosome
 * read-start histograms and the strand cross-correlation, fragment-length and autocorrelation
 * arrays held in this object. The estimators (read length, fragment length, phantom peak,
 * half-window size, NSC/RSC) read only those accumulated arrays, so they are meaningful only after
 * at least one computeStats call. QCElement maps a measured value onto a status label through a
 * threshold list, and the report methods combine these labels, the estimates and the plots into a
 * ReportCompositeElement.
 */
package com.zalvevio.api.clc.algo.peakshape;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivityWithCheckStop;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.clc.algo.peakshape.dsp.DSPChunk;
import com.zalvevio.api.clc.algo.peakshape.dsp.DSPDataType;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.LineGraph;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Compute statistics and QC-data for ChIPSeq experiments
 */
public final class PKSChIPSeqStats {

    /**
     * Highest run length kept separately in the coverage histograms
     */
    private static final int maxCoverage = 2048;

	/**
	 * Counters accumulated across every computeStats call: a paired read adds one to
	 * numberOfPairedEndReads but two to numberOfReads (one per strand position), and
	 * numberOfUniqueReads counts only strand positions strictly past the last position kept for
	 * that strand.
	 */
	long numberOfPairedEndReads;
    long numberOfSingledEndReads;
    long numberOfReads;
    long numberOfUniqueReads;

    /**
     * Histogram of forward strand signal
     */
    Map<Chromosome, int[]> coverageDistributionFwd = CreateMap.of();

    /**
     * Histogram of reverse strand signal
     */
    Map<Chromosome, int[]> coverageDistributionRev = CreateMap.of();

    /**
     * Each computeStats call appends its input name; report captions use only the first entry, so
     * a report needs at least one earlier computeStats call.
     */
    List<String> inputFiles = CreateList.of();


    /**
     * Strand-shift range in bp; shift tau is stored at index tau - crosscorrelationMinTau, so with
     * the defaults shift -500 lands at index 0 and shift 3500 at index 4000.
     */
    private int crosscorrelationMinTau = -500;
    private int crosscorrelationMaxTau = 3500;

    /**
     * Set from the genome on each computeStats call; the QC tables switch to the large-genome
     * read-count thresholds at 500,000,000 bp and above.
     */
    private long genomeLength;

    /**
     * Counts of forward-start/reverse-end pairs per shift (SE) and of paired fragment lengths
     * (PE), both indexed by value - crosscorrelationMinTau.
     */
    int [] crosscorrelationSE;
    int [] crosscorrelationPE;
    /**
     * Indexed by the plain distance 0..max(-minTau, maxTau) between two positions on the same
     * strand, with no offset.
     */
    int [] autocorrelation; // Positions that start at the same position

    /**
     * Counts how often reads of a specific length occurred.
     */
    final MapOfCounts<Integer> readLengths = MapOfCounts.createWrapping(new HashMap<>());

    /**
     * Replaces all three arrays with zeroed ones, so counts accumulated earlier are dropped; with
     * the defaults this gives 4001 cross-correlation slots and 3501 autocorrelation slots. The
     * arrays must exist before computeStats, which indexes them directly.
     */
    void setCrosscorrelationRange(int minTau, int maxTau)
    {
        this.crosscorrelationMinTau = minTau;
        this.crosscorrelationMaxTau = maxTau;
        int len = maxTau - minTau + 1;

        crosscorrelationSE = new int [len];
        crosscorrelationPE = new int [len];
        autocorrelation = new int [1 + Math.max(-minTau, maxTau)];
    }
    /**
     * <p>Class for holding abstract QC elements. Should be initialized with
     * thresholds for possible outcomes and a description of the possible
     * outcomes. When additional result/status pairs are required, add them.
     * The following methods should probably also be overridden:</p>
     * <ol>
     * <li>isOK() Should return true if the value is acceptable</li>
     * </ol>
     */
    static class QCElement implements Named, Described {

    	/**
    	 * Fixed at construction; thresholds and names are kept as passed, with names holding one
    	 * more entry than thresholds.
    	 */
    	final String name;
    	final String description;
        final double [] thresholds;
        final String [] names;
        final double okThreshold;

        /**
         *
         * @param name name of the element
         * @param desc description of the element
         * @param thresholds values below thresholds[i] (and not below an earlier
         * threshold) get names[i]; values at or above all thresholds get the last name
         * @param names A name corresponding to each threshold
         */
        public QCElement(String name, String desc, double [] thresholds, String [] names) {
            // Without an explicit okThreshold, isOK accepts any value at or above the first
            // threshold, i.e. anything outside the lowest band.
            this(name, desc, thresholds, names, thresholds[0]);
        }

        public QCElement(String name, String desc, double [] thresholds, String [] names, double okThreshold) {
            // Each threshold closes one band below it and the last label covers everything above,
            // hence exactly one more label than thresholds; for example {1.05} needs {"Low",
            // "OK"}.
            if (names.length != thresholds.length + 1) {
                throw new IllegalArgumentException(
                    "Number of labels should be equal to the number of thresholds + 1"
                    + "\n" + Arrays.toString(thresholds)
                    + " " + Arrays.toString(names));
            }
            this.name = name;
            this.description = desc;
            this.thresholds = thresholds;
            this.names = names;
            this.okThreshold = okThreshold;
        }

        /**
         *
         * @param val
         * @return the index in thresholds that 'val' satisfies (if any)
         */
        public int get(double val)
        {
            // Stops at the first threshold the value is below, so the bands assume ascending
            // thresholds. Example with {500000, 2000000}: 300000 gives 0, 1000000 gives 1, and
            // 2000000 gives 2 because the comparison is strict.
            for (int i = 0; i < thresholds.length; i++) {
                if (val < thresholds[i]) {
                    return i;
                }
            }
            // A value at or above every threshold, and NaN (every NaN comparison is false),
            // selects the last label.
            return thresholds.length;
        }

        /**
         *
         * @param val
         * @return The label matching the value
         */
        public String getName(double val) {
            return names[get(val)];
        }

        /**
         * @param val
         * @return A four column array of string values
         */
        public String [] getRow(double val)
        {
            // Uses the default locale's number format, so the Value column follows locale grouping
            // and decimal symbols; the order matches the Measure, Value, Status, Notes columns of
            // the QC tables.
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            return new String [] {
                getName(),
                numberFormat.format(val),
                getName(val),
                getDescription()
            };
        }

        /**
         * Separate from the label bands: for the read-count checks okThreshold equals the upper
         * threshold, so only values labelled "OK" pass.
         */
        public boolean isOK(double val) {
            return val >= okThreshold;
        }

        /* (non-Javadoc)
		 * @see com.zalvevio.api.base.util.Described#getDescription()
		 */
        @Override
        public String getDescription() {
        	return this.description;
        }

        /* (non-Javadoc)
		 * @see com.zalvevio.api.base.util.Named#getName()
		 */
        @Override
        public String getName() {
        	return this.name;
        }

    }

    /**
     * Built once in the constructor; the three relative-strand-correlation elements differ only in
     * their single threshold (0.8, 0 and 0.4), and each QC table picks one of them.
     */
    QCElement checkNumberOfReadsLargeGenome;
    QCElement checkNumberOfReadsSmallGenome;
    QCElement checkNSC;
    QCElement checkRSCTF;
    QCElement checkRSCBP;
    QCElement checkRSCControl;

    /**
     * Default constructor. Initialize all options for quality control
     */
    public PKSChIPSeqStats()
    {
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        // Allocates the correlation arrays for the default -500..3500 range before any reads are
        // counted.
        setCrosscorrelationRange(crosscorrelationMinTau, crosscorrelationMaxTau);
        // Number of reads
        checkNumberOfReadsSmallGenome = new QCElement("Number of reads",
            "For mammalian cells, this value should be at least 10 million reads. "
            + "For organisms with smaller genomes (e.g. worm and fly), this value should be at least 2 million reads",
            new double [] {500000, 2000000},
            new String [] {"Very low", "Low", "OK"},
            2000000
        );
        // Used when genomeLength is at least 500,000,000: under 1,000,000 reads is "Very low",
        // under 10,000,000 "Low", otherwise "OK"; the small-genome element above uses 500,000 and
        // 2,000,000 instead.
        checkNumberOfReadsLargeGenome = new QCElement("Number of reads",
            "For mammalian cells, this value should be at least 10 million reads. "
            + "For organisms with smaller genomes (e.g. worm and fly), this value should be at least 2 million reads",
            new double [] {1E6, 1E7},
            new String [] {"Very low", "Low", "OK"},
            1E7
        );
        // Normalized strand coefficient
        checkNSC = new QCElement("Normalized strand coefficient",
            "The normalized strand coefficient describes the ratio between the fragment-length peak and the background cross-correlation values. "
            + "This value should be greater than " + numberFormat.format(1.05) + " for ChIP-seq experiments",
            new double [] {1.05},
            new String [] {"Low", "OK"}
        );
        // Relative strand correlation
        checkRSCTF = new QCElement("Relative strand correlation",
            "The relative strand correlation describes the ratio between the fragment-length peak and the read-length peak in the cross-correlation plot. "
            + "This value should be greater than " + numberFormat.format(.8) + " for transcription factor binding sites, "
            + " but can be lower for ChIP-seq input or for histone marks",
            new double [] {0.8},
            new String [] {"Low", "OK"}
        );
        // Relative strand correlation
        checkRSCBP = new QCElement("Relative strand correlation",
            "The relative strand correlation describes the ratio between the fragment-length peak and the read-length peak in the cross-correlation plot. "
            + "This value should be greater than " + numberFormat.format(.8) + " for transcription factor binding sites, "
            + " but can be lower for ChIP-seq input or for histone marks",
            new double [] {0},
            new String [] {"Low", "OK"}
        );
        // Relative strand correlation
        checkRSCControl = new QCElement("Relative strand correlation",
            "The relative strand correlation describes the ratio between the fragment-length peak and the read-length peak in the cross-correlation plot. "
            + "This value should be greater than " + numberFormat.format(.8) + " for transcription factor binding sites, "
            + " but can be lower for ChIP-seq input or for histone marks",
            new double [] {.4},
            new String [] {"Low", "OK"}
        );
     }

    /**
     * Fit the fragment-length peak in a smart way. Should work even if 'peak' is
     * after the phantom-peak.
     *
     * @param cc cross-correlation vector, searched from index (startTau=min(100, 2*peak) - crosscorrelationMinTau)
     * @param peak index at which the phantom peak occurs
     * @return shift of maximum correlation
     */
    int fitFragCrosscorrelation(int [] cc, int peak)
    {
        // startTau is an array index: with 36 passed as peak, min(100, 72) = 72 and index 72 + 500
        // = 572; any peak of 50 or more starts the search at shift 100.
        int startTau = Math.min(100, 2 * peak) - crosscorrelationMinTau;
        // Smooths the raw counts through DSPChunk.lowpass with cc.length/10 (400.1 for the default
        // 4001 slots) before taking the maximum, so isolated spikes weigh less.
        double [] xc = new DSPChunk(cc).lowpass(cc.length/10.).to(DSPDataType.REAL_VECTOR).data;

        // argmax yields an index into the smoothed vector; adding crosscorrelationMinTau turns it
        // back into a shift in bp.
        return LinearAlgebra.argmax(xc, startTau) + crosscorrelationMinTau;
    }

    /**
     * Find the position of the phantom peak in the cross-correlation
     *
     * @param cc The cross-correlation function
     * @return shift of the phantom peak
     */
    int getPhantomPeakIndex(int [] cc, int readLength)
    {
        // Searches the raw counts from index -minTau (shift 0) up to readLength + 1 - minTau, so
        // the phantom peak is sought among shifts up to about the read length; the index is
        // converted back to a shift.
        return LinearAlgebra.argmax(
                cc,
                -crosscorrelationMinTau,
                readLength + 1 - crosscorrelationMinTau
        ) + crosscorrelationMinTau;
    }

    /**
     * Calculate read length as the mode of the most common readlength
     *
     * @return The read length of the most common read length
     */
    public int getReadLength()
    {
        // An empty map yields 0 instead of reaching findMax.
        if (readLengths.asMap().isEmpty()) {
            return 0;
        } else {
            return readLengths.findMax();
        }
    }

    /**
     * Get longest read.
     *
     * @return Biggest observed read length
     */
    public int getMaxReadLength()
    {
        if (readLengths.asMap().isEmpty()) {
            return 0;
        } else {
            // Largest key seen, however rarely it occurred.
            return Collections.max(readLengths.asMap().keySet());
        }
    }

    /**
     * Calculate variance of the read length
     */
    public double getReadLengthVariance()
    {
        // Deviations are measured from getReadLength, not from the arithmetic mean, and weighted
        // by each length's count. Example: lengths 36 (3 reads) and 40 (1 read) give s = 16, n = 4
        // and 16/3 ≈ 5.33.
        double s = 0, n = 0, mean = getReadLength();
        for (Map.Entry<Integer, Integer> e : readLengths.asMap().entrySet()) {
            s += e.getValue() * (e.getKey()- mean)*(e.getKey()- mean);
            n += e.getValue();
        }
        // Divides by n - 1: a single read gives 0/0 = NaN, and no reads give 0/-1.
        return s/(n-1);
    }

    /**
     *
     *
     * @return Suggested window size given fragment length and half window size
     */
    public int getSuggestedWindowSize() {
        // Example: fragment length 150 and half window 80 give 310.
        return getFragmentLength() + 2 * getHalfWindowSize();
    }

    public double getLibraryComplexity(double expectedLength) {
        // Ratio of unique strand positions to expectedLength; under double arithmetic a zero
        // expectedLength yields Infinity or NaN.
        return numberOfUniqueReads / expectedLength;
    }

    /**
     * Determine the length of the DNA fragment by taking the maximum of the
     * smoothed cross-correlation beyond the phantom peak region.
     *
     * @return an estimate of the length of the sequenced fragment
     */
    public int getFragmentLength() {
        int estimatedReadLength = getReadLength();
        // The paired-end vector holds direct fragment lengths and the single-end one strand
        // shifts; both use the same index offset.
        int[] xc = isPairedEnd() ? crosscorrelationPE : crosscorrelationSE;
        // Passes the read length, not the phantom-peak shift, as the anchor, so the search starts
        // at shift min(100, 2 * read length).
        return fitFragCrosscorrelation(xc, estimatedReadLength);
    }

    /**
     * Finds the largest shift beyond the fragment length at which the
     * cross-correlation still reaches a threshold.
     * @return Estimated half-window size for peak calling
     */
    public int getHalfWindowSize() {
        // Also returned when no shift in the scanned range reaches the threshold.
        int minWindowSize = 50;
        int estimatedReadLength = getReadLength();
        // Always uses the single-end vector, even for paired data, and anchors the fragment search
        // at the phantom peak rather than calling getFragmentLength.
        int phantomPeakTau = getPhantomPeakIndex(crosscorrelationSE, estimatedReadLength);
        int estimatedFragmentLength = fitFragCrosscorrelation(crosscorrelationSE, phantomPeakTau);
        // Background taken at shift 1500 (index 2000 with the defaults); the lookup throws unless
        // crosscorrelationMinTau ≤ 1500 ≤ crosscorrelationMaxTau.
        double cBg = crosscorrelationSE[1500 - crosscorrelationMinTau];
        double cFp = crosscorrelationSE[estimatedFragmentLength - crosscorrelationMinTau];
        double threshold;

        // When background is below 90% of the fragment peak, the threshold is the fragment length
        // number itself; otherwise it is cBg + (cFp - cBg)/0.3. Example: cBg 100 and cFp 105 give
        // 100 + 5/0.3 ≈ 116.7.
        if (cBg < 0.9*cFp) {
            threshold = estimatedFragmentLength;
        } else {
            threshold = cBg + (cFp - cBg)/0.3;
        }
        int maxWindowSize = 2 * estimatedFragmentLength;

        int best = minWindowSize;
        // i stays below both 2 * fragment length + 1 and the last shift in the array, so the index
        // stays in bounds. Example: fragment 150 scans i = 50..300, i.e. shifts 200..450, keeping
        // the last i that meets the threshold.
        for (int i = minWindowSize; i < Math.min(maxWindowSize+1, crosscorrelationSE.length + crosscorrelationMinTau - estimatedFragmentLength); i++) {
            if (crosscorrelationSE[estimatedFragmentLength + i - crosscorrelationMinTau] >= threshold) {
                best = i;
            }
        }

        return best;
    }

    public long getTotalNumberOfReads() {
        // A pair counts once here, unlike numberOfReads, where it adds two.
        return numberOfSingledEndReads + numberOfPairedEndReads;
    }

    public long getNumberOfSingledEndReads()
    {
        return numberOfSingledEndReads;
    }

    public long getNumberOfPairedEndReads()
    {
        return numberOfPairedEndReads;
    }

    public boolean isPairedEnd() {
        // numberOfReads counts two per pair and one per single read, so P pairs and S singles
        // satisfy P > 0.2(2P + S) exactly when P > S/3.
        return numberOfPairedEndReads > .2*numberOfReads;
    }

    public DoubleDouble getNSCAndRSC() {
        // Same phantom-peak and fragment estimate as getHalfWindowSize, from the single-end
        // vector.
        int estimatedReadLength = getReadLength();
        int phantomPeakTau = getPhantomPeakIndex(crosscorrelationSE, estimatedReadLength);
        int estimatedFragmentLength = fitFragCrosscorrelation(crosscorrelationSE, phantomPeakTau);
        double cBg = crosscorrelationSE[1500 - crosscorrelationMinTau];
        double cFp = crosscorrelationSE[estimatedFragmentLength - crosscorrelationMinTau];
        double cPp = crosscorrelationSE[phantomPeakTau - crosscorrelationMinTau];

        // Fragment peak over background at shift 1500; a zero background gives Infinity or NaN.
        double rsc = cFp / cBg;
        double nsc;
        // With the phantom peak below background the plain ratio to the phantom peak is used;
        // otherwise background is subtracted from both, and equal phantom and background values
        // divide by zero.
        if (cPp < cBg) {
            nsc = cFp/cPp;
        } else {
            nsc = (cFp - cBg)/(cPp - cBg);
        }
        // d1 holds the value computed as rsc and d2 the value computed as nsc.
        return new DoubleDouble(rsc, nsc);
    }

    public int [] getCoverageDistributionFwd(Chromosome chr) {
        // Returns the stored array itself: slot k counts positions where exactly k reads start on
        // that strand, the last slot collecting runs of maxCoverage or more; chromosomes without
        // reads map to a zero-length array.
        return coverageDistributionFwd.get(chr);
    }

    public int [] getCoverageDistributionRev(Chromosome chr) {
        return coverageDistributionRev.get(chr);
    }

    public void computeStats(ClcObject in, Activity activity)
            throws AlgoException, InterruptedException {
    	// Wraps the single object so ReadMappingTools can resolve the read mapping and its genome;
    	// the object's name becomes the caption name.
    	Iterable<ClcObject> inputKeys = IterableTools.getSingletonIterable(in);
    	ReadMappingTools.ReadMappingAndGenome rmg = ReadMappingTools.asReadMappingAndGenome(inputKeys);

    	computeStats(rmg.readMapping, rmg.genome, in.getName(), activity);
    }
    
    public void computeStats(ReadMapping readMapping, Genome genome, String inputName, Activity activity) throws AlgoException, InterruptedException {
    	
    	// Overwritten on every call, while counters and arrays keep accumulating across calls.
    	genomeLength = genome.getLength();
        Activity childActivity = activity;
        // With more than 500 chromosomes, per-chromosome child activities come from a
        // NullActivityWithCheckStop wrapper instead of activity itself; overall progress is still
        // set on activity after each chromosome.
        if (genome.size() > 500) {
            childActivity = new NullActivityWithCheckStop(activity);
        }
        long seen = 0;
        for (Chromosome chr : genome) {
            // Each chromosome's match list is found by its index in the genome, and its child
            // activity is weighted by its share of the genome length.
            computeStatsChromosome(readMapping.getMatchList(genome.indexOf(chr)), chr, childActivity.getChildActivity((double)chr.getLength()/genomeLength));
            seen += chr.getLength();
            activity.setProgress(seen, genome.getLength());
        }
        inputFiles.add(inputName);

    }

    /**
     * Compute the ChIP-Seq statistics
     *
     * @param reads Reads on a single chromosome. The match list should be in the same order as the chromosome they are mapped to as reported by chromosomal coordinate.
     * @param chr Chromosomal coordinate of the reads. Read mappings should be on the same chromosome
     */
    void computeStatsChromosome(MatchList reads, Chromosome chr, Activity childActivity)
            throws AlgoException, InterruptedException {
        // A missing or empty match list replaces any earlier histogram for chr with a zero-length
        // array and leaves all counters unchanged.
        if (reads == null || reads.getReadCount() == 0) {
            coverageDistributionFwd.put(chr, new int[0]);
            coverageDistributionRev.put(chr, new int[0]);
            childActivity.setProgress(1.);
            return;
        }
        // An earlier histogram for chr is padded back to maxCoverage + 1 slots so this pass adds
        // on top of it.
        int [] coverageFwd = coverageDistributionFwd.containsKey(chr) ?
            Arrays.copyOf(coverageDistributionFwd.get(chr), maxCoverage+1)
            : new int[maxCoverage+1];
        int [] coverageRev = coverageDistributionRev.containsKey(chr) ?
            Arrays.copyOf(coverageDistributionRev.get(chr), maxCoverage+1)
            : new int[maxCoverage+1];

        // Each earlier histogram sums to the position slots counted by earlier passes, which keeps
        // the slot-0 calculation at the end consistent across repeated calls.
        int totalFwd = LinearAlgebra.sumI(coverageFwd);
        int totalRev = LinearAlgebra.sumI(coverageRev);
        // Length of the current run of reads sharing one position on each strand; it is 0 before
        // the first position, so the first new position bumps slot 0, which is recomputed at the
        // end anyway.
        int runLenFwd = 0;
        int runLenRev = 0;


        // Start positions of forward reads and end positions of reverse reads
        // are kept in sliding windows, so that the correlation values can be
        // accumulated in a single pass over the reads.
        ArrayDeque<Integer> startPositions = new ArrayDeque<Integer>();
        // A position is appended only when strictly greater than the current last one, so both
        // deques stay in increasing order; slidingCorrelationWindow relies on that order to stop
        // early.
        ArrayDeque<Integer> endPositions = new ArrayDeque<Integer>();

        // Progress for the read loop only reaches 0.95; 1.0 is set after the histograms are
        // stored.
        double childProgressFactor = 0.95 / reads.getReadCount();
        int seenMatches = 0;
        // Widest distance the autocorrelation array holds: max(500, 3500) = 3500 with the
        // defaults.
        int maxTau = (int) Math.max(-crosscorrelationMinTau, crosscorrelationMaxTau);
        for (ScatteredLocalAlignment sla : reads) {
            // Runs once every 65,536 matches (low 16 bits zero), keeping stop checks and progress
            // updates infrequent.
            if (((++seenMatches) & 0xffff) == 0) {
                childActivity.checkStop();
                childActivity.setProgress(childProgressFactor*seenMatches);
            }
            // Every child alignment adds its matched residue count to readLengths, so a read with
            // several child alignments contributes several lengths.
            for (int i = 0 ; i < sla.getChildLocalAlignmentCount(); i++) {
                BasicLocalAlignment al = sla.getChildLocalAlignment(i);
                readLengths.add(al.getMatchResidueCount(), 1);
            }
            // Paired reads contribute both their start and their end position.
            // Single reads contribute their end position when reverse
            // complemented, otherwise their start position.
            int correctedPosFwd = -1;
            int correctedPosRev = -1;
            if (sla instanceof PairedEndLocalAlignment) {
                PairedEndLocalAlignment pela = (PairedEndLocalAlignment) sla;
                correctedPosFwd = pela.getMainStartPosition();
                correctedPosRev = pela.getMainEndPosition() - 1;
                // Fragment length is rev - fwd + 1, shifted to an index. Example: start 1000 and
                // end 1200 give rev 1199, length 200 and index 700 with the defaults; lengths
                // outside -500..3500 are not counted.
                int idx = correctedPosRev - correctedPosFwd + 1 - crosscorrelationMinTau;
                if (idx >= 0 && idx < crosscorrelationPE.length) {
                    crosscorrelationPE[idx]++;
                }
                numberOfPairedEndReads++;
            } else  {
                // A single read counts on one strand only: reverse-complemented reads by end - 1,
                // others by start.
                if (sla.hasFlag(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED)) {
                    correctedPosRev = sla.getMainEndPosition() - 1;
                } else {
                    correctedPosFwd = sla.getMainStartPosition();
                }
                numberOfSingledEndReads++;
            }


            if (correctedPosRev != -1) {
                numberOfReads++;
                // A position not strictly past the last kept end, including one lower than it,
                // counts as a repeat and only lengthens the run.
                boolean addToCoverage = endPositions.isEmpty()
                    || endPositions.getLast() < correctedPosRev;
                if (addToCoverage) {
                    numberOfUniqueReads++;
                    endPositions.addLast(correctedPosRev);
                    // The finished run goes to the slot for its length, capped at maxCoverage;
                    // three reads at one position followed by a new position add 1 to slot 3.
                    coverageRev[Math.min(runLenRev, maxCoverage)]++;
                    runLenRev = 1;
                } else {
                    runLenRev++;
                }
            }

            if (correctedPosFwd != -1) {
                numberOfReads++;
                // Same uniqueness and run rule as for reverse ends, applied to forward starts.
                boolean addToCoverage = startPositions.isEmpty()
                    || startPositions.getLast() < correctedPosFwd;
                if (addToCoverage) {
                    numberOfUniqueReads++;
                    startPositions.addLast(correctedPosFwd);
                    coverageFwd[Math.min(runLenFwd, maxCoverage)]++;
                    runLenFwd = 1;
                } else {
                    runLenFwd++;
                }
            }

            // This will definitely keep the 'startPositions' deque small
            while (! startPositions.isEmpty()
               && ! endPositions.isEmpty()
               && startPositions.getFirst() + maxTau <= startPositions.getLast()
               && startPositions.getFirst() + crosscorrelationMaxTau <= endPositions.getLast()) {
                // The oldest start is settled once the newest start and newest end lie far enough
                // past it, given position-ordered input: its distances to later starts feed the
                // autocorrelation (offset 0) and to ends feed the cross-correlation from shift
                // crosscorrelationMinTau.
                int pos = startPositions.removeFirst();
                slidingCorrelationWindow(pos, startPositions, autocorrelation, 0);
                // Example with the defaults: start 1000 and end 1180 give index 1180 - 1000 + 500
                // = 680, the slot for shift 180.
                slidingCorrelationWindow(pos, endPositions, crosscorrelationSE, crosscorrelationMinTau);
            }
            // This will definitely keep the 'endPositions' deque small
            while (! startPositions.isEmpty() && ! endPositions.isEmpty()
               && endPositions.getFirst() < startPositions.getFirst() + crosscorrelationMinTau
               && endPositions.getFirst() + crosscorrelationMaxTau <= endPositions.getLast()) {
                // An end lying more than -crosscorrelationMinTau before the oldest pending start
                // cannot fall in range of that start or any later one, so only its distances to
                // later ends are recorded before it is dropped.
                slidingCorrelationWindow(
                    endPositions.removeFirst(), endPositions, autocorrelation, 0);
            }

        }

        // After the last read all pending starts are flushed, then all pending ends; starts go
        // first because they still need the end deque for the cross-correlation.
        while (! startPositions.isEmpty()) {
            int pos = startPositions.removeFirst();
            slidingCorrelationWindow(pos, startPositions, autocorrelation, 0);
            slidingCorrelationWindow(pos, endPositions, crosscorrelationSE, crosscorrelationMinTau);
        }
        while (! endPositions.isEmpty()) {
            slidingCorrelationWindow(
                endPositions.removeFirst(), endPositions, autocorrelation, 0);
        }

        // Closes the final run on each strand.
        coverageFwd[Math.min(runLenFwd, maxCoverage)]++;
        coverageRev[Math.min(runLenRev, maxCoverage)]++;
        // Slot 0 is cleared so the sum below covers only positions holding reads; slot 0 then
        // takes the remaining positions. Example: chromosome length 1000 with forward starts 10,
        // 10, 10 and 20 gives slot 3 = 1, slot 1 = 1 and slot 0 = 998.
        coverageFwd[0] = 0;
        coverageRev[0] = 0;
        coverageFwd[0] = chr.getLength() + totalFwd - LinearAlgebra.sumI(coverageFwd);
        coverageRev[0] = chr.getLength() + totalRev - LinearAlgebra.sumI(coverageRev);

        // Stored through LinearAlgebra.trimRight with 0, and padded back to full width by a later
        // pass over the same chromosome.
        coverageDistributionFwd.put(chr, LinearAlgebra.trimRight(coverageFwd, 0));
        coverageDistributionRev.put(chr, LinearAlgebra.trimRight(coverageRev, 0));

        childActivity.setProgress(1.);
    }

    /**
     * Compute the number of 'offset' mappings of a front window and a
     * back window. This is implemented as an optimized function.
     *
     * @param firstPos The position relative to which distances are computed in the front window
     * @param front The front window of positions
     * @param xCorr The accumulated distance array
     * @param offset The index of the smallest distance
     */
    private final static void slidingCorrelationWindow(int firstPos, ArrayDeque<Integer> front, int [] xCorr, int offset)
    {
        // Each index is the distance from firstPos minus offset; the break at the first index past
        // the array end is valid only because the deque is in increasing order.
        for (Integer pos : front) {
            int d = pos-firstPos-offset; // idx
            // Negative indices are skipped rather than ending the scan, since later positions can
            // still fall in range.
            if (d < 0) {
                continue;
            } else if (d >= xCorr.length) {
                break;
            }
            xCorr[d]++;
        }
    }

    private ReportCompositeElement getQCTable()
    {

        ReportCompositeElement retval = new ReportCompositeElement();
        retval.setCaption("Quality measures");
        DoubleDouble rscNSC = getNSCAndRSC();
        String [] columnName = new String [] {
            "Measure", "Value", "Status", "Notes"
        };
        String [][] data = new String [3][];
        // The read-count row uses numberOfReads, where a pair counts twice, and switches to the
        // large-genome thresholds at 500,000,000 bp.
        data[0] = genomeLength >= 500000000 ?
            checkNumberOfReadsLargeGenome.getRow(numberOfReads)
            : checkNumberOfReadsSmallGenome.getRow(numberOfReads);
        // The relative strand correlation row gets d2 and the normalized strand coefficient row d1
        // of getNSCAndRSC; this table applies the threshold of 0.4.
        data[1] = checkRSCControl.getRow(rscNSC.d2);
        data[2] = checkNSC.getRow(rscNSC.d1);
        retval.addReportElement(new ReportTableElement(new ClcReportTableModel(columnName, data)));
        return retval;
    }

    private ReportCompositeElement getQCTFTable()
    {

        ReportCompositeElement retval = new ReportCompositeElement();
        retval.setCaption("Quality measures");
        DoubleDouble rscNSC = getNSCAndRSC();
        String [] columnName = new String [] {
            "Measure", "Value", "Status", "Notes"
        };
        String [][] data = new String [3][];
        data[0] = genomeLength >= 500000000 ?
            checkNumberOfReadsLargeGenome.getRow(numberOfReads)
            : checkNumberOfReadsSmallGenome.getRow(numberOfReads);
        // Same layout as getQCTable but with the threshold of 0.8 for the relative strand
        // correlation row.
        data[1] = checkRSCTF.getRow(rscNSC.d2);
        data[2] = checkNSC.getRow(rscNSC.d1);
        retval.addReportElement(new ReportTableElement(new ClcReportTableModel(columnName, data)));
        return retval;
    }

    private ReportCompositeElement getQCBPTable()
    {

        ReportCompositeElement retval = new ReportCompositeElement();
        retval.setCaption("Quality measures");
        DoubleDouble rscNSC = getNSCAndRSC();
        String [] columnName = new String [] {
            "Measure", "Value", "Status", "Notes"
        };
        String [][] data = new String [3][];
        data[0] = genomeLength >= 500000000 ?
            checkNumberOfReadsLargeGenome.getRow(numberOfReads)
            : checkNumberOfReadsSmallGenome.getRow(numberOfReads);
        // Same layout with threshold 0, so only a negative value is labelled "Low".
        data[1] = checkRSCBP.getRow(rscNSC.d2);
        data[2] = checkNSC.getRow(rscNSC.d1);
        retval.addReportElement(new ReportTableElement(new ClcReportTableModel(columnName, data)));
        return retval;
    }

    private ReportCompositeElement getInfoTable()
    {
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        ReportCompositeElement retval = new ReportCompositeElement();
        retval.setCaption("Estimated values");
        String [] columnName = new String [] {
            "Measure", "Value", "Notes"
        };
        // The inner arrays allocated here are replaced by the literal rows below.
        String [][] data = new String [3][columnName.length];
        data[0] = new String [] {
            "Read length", numberFormat.format(getReadLength()),
            "Length of sequenced reads"
        };
        // Each getter recomputes from the correlation arrays; getSuggestedWindowSize repeats the
        // fragment estimate.
        data[1] = new String [] {
            "Estimated fragment length", numberFormat.format(getFragmentLength()),
            "Estimated length of the sequenced DNA fragment (excluding adaptors)"
        };
        data[2] = new String [] {
            "Estimated window size", numberFormat.format(getSuggestedWindowSize()),
            "Window size used for peak calling"
        };
        retval.addReportElement(new ReportTableElement(new ClcReportTableModel(columnName, data)));
        return retval;
    }

    /**
     * @return Plots for crosscorrelation and other results
     */
    List<ReportGraphicsElement> getPlots() {
        List<ReportGraphicsElement> retval = CreateList.of();

        // Plotted shifts run from 0 to the larger of 400 and twice the fragment length, capped at
        // crosscorrelationMaxTau + 1; fragment 150 gives 400, fragment 300 gives 600.
        int endTau = Math.min(crosscorrelationSE.length + crosscorrelationMinTau, Math.max(400, 2*getFragmentLength()));

        Plot ccplot = new LineGraph("Cross-correlation");
        // Offset -crosscorrelationMinTau maps shift 0 to array index 500 with the defaults.
        ccplot.addData(getNormalizedDataSeries("cross-correlation",
                "Strand shift (bp)", "Density",
                LinearAlgebra.normalize(LinearAlgebra.toDoubleArray(crosscorrelationSE), 1.),
                0, endTau, -crosscorrelationMinTau));


        retval.add(new ReportGraphicsElement(ccplot));

        // Computed in every case but used only when the data counts as paired-end.
        int fragmentLengthCutoff = Math.min(crosscorrelationPE.length + crosscorrelationMinTau, Math.max(400, 2*getFragmentLength()));

        if (isPairedEnd()) {
            Plot fpdplot = new LineGraph("Fragment length distribution");
            fpdplot.addData(getNormalizedDataSeries("Fragment length",
                    "Fragment length (bp)", "Density",
                    LinearAlgebra.normalize(LinearAlgebra.toDoubleArray(crosscorrelationPE), 1.),
                    0, fragmentLengthCutoff, -crosscorrelationMinTau));
            retval.add(new ReportGraphicsElement(fpdplot));
        }

        return retval;
    }

    public ReportCompositeElement getTranscriptionFactorReportElement() {
        ReportCompositeElement retval = new ReportCompositeElement();

        // Needs a prior computeStats call so that inputFiles has an entry.
        retval.setCaption("Quality control for " + inputFiles.get(0));
        retval.addReportElement(getQCTFTable());
        retval.addReportElement(getInfoTable());
        for (ReportGraphicsElement plot : getPlots()) {
            retval.addReportElement(plot);
        }

        return retval;
    }

    public ReportCompositeElement getBroadPeakReportElement() {
        ReportCompositeElement retval = new ReportCompositeElement();

        retval.setCaption("Quality control for " + inputFiles.get(0));
        // The three report methods differ only in their QC table: here the broad-peak variant with
        // threshold 0.
        retval.addReportElement(getQCBPTable());
        retval.addReportElement(getInfoTable());
        for (ReportGraphicsElement plot : getPlots()) {
            retval.addReportElement(plot);
        }

        return retval;
    }

    public ReportCompositeElement getReportElement() {
        ReportCompositeElement retval = new ReportCompositeElement();

        retval.setCaption("Quality control for " + inputFiles.get(0));
        // Here the variant with threshold 0.4; the info table and plots are the same in all three.
        retval.addReportElement(getQCTable());
        retval.addReportElement(getInfoTable());
        for (ReportGraphicsElement plot : getPlots()) {
            retval.addReportElement(plot);
        }

        return retval;
    }

    /**
     * fromIndex and toIndex are corrected by the offset in the following way:
     * data series from data[firstIdx+offset] to data[endIdx+offset]
     */
    private final DataSeries getNormalizedDataSeries(
        String name,
        String xName,
        String yName,
        double [] data,
        int firstIdx,
        int endIdx,
        int offset) {

    	// Rejects ranges whose offset-adjusted start is negative or whose adjusted end passes the
    	// array length.
    	if(firstIdx + offset < 0 | endIdx + offset > data.length) {
    		throw new IndexOutOfBoundsException(
    				String.format("Requested range [%d, %d) when the vector size is %d. Offset is %d", 
    						(firstIdx + offset),
    						(endIdx + offset),
    						data.length,
    						offset));
    	}
        // Scales by the reciprocal of LinearAlgebra.sum over firstIdx+offset to
        // firstIdx+offset+endIdx, which matches the plotted index range when firstIdx is 0, as
        // getPlots passes; an all-zero range gives an infinite factor.
        double mul = 1./LinearAlgebra.sum(data, firstIdx+offset, firstIdx+offset+endIdx);

        double [] x = new double [endIdx - firstIdx];
        double [] y = new double [endIdx - firstIdx];

        // x is the shift itself and y the value stored at shift + offset; firstIdx 0, endIdx 400
        // and offset 500 plot shifts 0..399 from data[500..899].
        for (int i = firstIdx; i < endIdx; i++) {
            x[i-firstIdx] = i;
            y[i-firstIdx] = data[i + offset] * mul;
        }
        return new AssociativeDataSeries(name, xName, yName, x, y);
    }
}
