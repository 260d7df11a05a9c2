/*
 * Accumulates ChIP-seq quality statistics from read mappings and turns them into report elements.
 * computeStats walks each chromosome's match list once, filling read-length counts, per-strand
 * coverage distributions, read counts, a paired-end span histogram, and strand-shift
 * cross-correlation and autocorrelation histograms, using two position queues that are flushed
 * once out of the shift window. The getters derive fragment length, half-window size, NSC and RSC
 * from those histograms, and the report methods assemble QC tables, an estimate table and plots.
 * setCrosscorrelationRange must precede computeStats because it reallocates the histograms, and
 * reports need one computeStats call first for their caption.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PKSChIPSeqStats {
    /**
     * Lower bound on the number of strand shifts, counted from shift 0, drawn in each plot.
     */
    static final int CROSS_CORRELATION_VALUE_PLOT_MIN=400;
    /**
     * Caps the shift from which the fragment-length peak is searched: the search uses whichever is
     * smaller, this or twice the read length.
     */
    static final int MIN_CROSSCORRELATION_VALUE=100;
    static final int MIN_HALF_WINDOW=50;
    /**
     * Default smallest strand shift; every histogram index is the shift minus the current minimum,
     * so with -500, shift 0 sits at index 500.
     */
    static final int SPP_MIN_XCORR=-500;
    /**
     * Shift whose cross-correlation value serves as the background level minCC; under the default
     * range it reads index 1500+500=2000, so the maximum shift must stay at least this large.
     */
    static final int SPP_MAX_XCORR=1500;
    static final int DEFAULT_MAX_CORR=3500;
    /**
     * Coverage counts above this fall into the last bin, so each per-chromosome distribution has
     * at most 2049 entries before trimming.
     */
    static final int MAX_PDF_COVERAGE=2048;
    
    static final double MIN_NSC=1.05;
    static final double MIN_RSC_TF=0.8;
    static final double MIN_RSC_BP=0.0;
    static final double MIN_LIBRARY_COMPLEXITY=0.8;
    
    /**
     * Ten million reads, compared against numberOfReads for genomes of at least
     * LARGE_GENOME_LENGTH_THRESHOLD bases.
     */
    static final double MIN_READS_LARGE_GENOME=10e6;
    static final double MIN_READS_SMALL_GENOME=2e6;
    static final long LARGE_GENOME_LENGTH_THRESHOLD=500000000L;
    
    /**
     * Inclusive range of strand shifts held by the histograms; change it only through
     * setCrosscorrelationRange so the arrays are resized.
     */
    private int crosscorrelationMinTau=SPP_MIN_XCORR;
    private int crosscorrelationMaxTau=DEFAULT_MAX_CORR;
    
    long numberOfPairedEndReads;
    long numberOfSingledEndReads;
    /**
     * Counts strand positions rather than alignments: a paired-end alignment adds two, a
     * single-end one adds one.
     */
    long numberOfReads;
    /**
     * Incremented when a position is greater than the last queued position on the same strand,
     * summed over both strands.
     */
    long numberOfUniqueReads;
    
    /**
     * Count of forward/reverse position pairs per shift (reverse minus forward), fed by single-end
     * and paired-end positions alike; crosscorrelationPE instead counts paired-end spans by
     * length. Both are indexed by value minus crosscorrelationMinTau.
     */
    int[] crosscorrelationSE;
    int[] crosscorrelationPE;
    /**
     * Counts of distances between positions on the same strand, with index equal to distance and
     * both strands adding into one array.
     */
    int[] autocorrelation;
    
    /**
     * Keyed by the matched residue count of each child alignment, valued by how many alignments
     * had it.
     */
    final MapOfCounts<Integer> readLengths;
    /** Place holder for coverage information of both (+) and (-) strand. Array index is number of reads falling on a specific location, and the integer value is the number of genome locations where this number of reads fall. */

    Map<Chromosome, int[]> coverageDistributionFwd=CreateMap.of();
    Map<Chromosome, int[]> coverageDistributionRev=CreateMap.of();
    
    /**
     * One name is appended per computeStats call; report captions use only the first.
     */
    List<String> inputFiles=CreateList.of();

    QCElement checkNumberOfReadsLargeGenome;
    QCElement checkNumberOfReadsSmallGenome;
    QCElement checkNSC;
    QCElement checkRSCTF;
    QCElement checkRSCBP;
    QCElement checkRSCControl;
    /**
     * Set by each computeStats call, so the last genome processed picks the read-count check.
     */
    private long genomeLength;

    
    /** Creates an empty collector for ChIP-seq statistics. */
    public PKSChIPSeqStats() {
        NumberFormat nf=NumberFormat.getNumberInstance();
        readLengths=MapOfCounts.createWrapping(new HashMap<Integer, Integer>());
        // Allocates the histograms for the default range: 4001 shift bins and 3501 autocorrelation
        // bins.
        setCrosscorrelationRange(crosscorrelationMinTau, crosscorrelationMaxTau);
        // Set the thresholds for quality control here
        checkNumberOfReadsSmallGenome=new QCElement("Number of reads", 
                "For mammalian cells, this value should be at least 10 million reads. For organisms with smaller genomes (e.g. worm and fly), this value should be at least 2 million reads", 
                new double[] { 500000.0, MIN_READS_SMALL_GENOME }, 
                new String[] { "Very low", "Low", "OK" },
                MIN_READS_SMALL_GENOME);
        checkNumberOfReadsLargeGenome=new QCElement("Number of reads",
                "For mammalian cells, this value should be at least 10 million reads. For organisms with smaller genomes (e.g. worm and fly), this value should be at least 2 million reads", 
                new double[] { 1.0e6, MIN_READS_LARGE_GENOME },
                new String[] { "Very low", "Low", "OK" },
                MIN_READS_LARGE_GENOME);
        checkNSC=new QCElement("Normalized strand coefficient", 
                "The normalized strand coefficient describes the ratio between the fragment-length " +
                "peak and the background cross-correlation values. This value should be greater than " + 
                nf.format(MIN_NSC) + " for ChIP-seq experiments", 
                new double[] { MIN_NSC }, 
                new String[] { "Low", "OK" });
        checkRSCTF=new QCElement("Relative strand correlation", 
                "The relative strand correlation describes the ratio between the fragment-length " +
                "peak and the read-length peak in the cross-correlation plot. This value should be greater than " + 
                nf.format(MIN_RSC_TF) + " for transcription factor binding sites,  but can be lower for ChIP-seq input or for histone marks", 
                new double[] { MIN_RSC_TF }, 
                new String[] { "Low", "OK" });
        // The three RSC checks share one description and differ only in threshold: 0.8 for
        // transcription factors, 0.0 for broad peaks and 0.4 for the plain report.
        checkRSCBP=new QCElement("Relative strand correlation", 
                "The relative strand correlation describes the ratio between the fragment-length " +
                "peak and the read-length peak in the cross-correlation plot. This value should be greater than " + 
                nf.format(MIN_RSC_TF) + " for transcription factor binding sites,  but can be lower for ChIP-seq input or for histone marks", 
                new double[] { MIN_RSC_BP }, 
                new String[] { "Low", "OK" });
        checkRSCControl=new QCElement("Relative strand correlation", 
                "The relative strand correlation describes the ratio between the fragment-length " +
                "peak and the read-length peak in the cross-correlation plot. This value should be greater than " + 
                nf.format(MIN_RSC_TF) + " for transcription factor binding sites,  but can be lower for ChIP-seq input or for histone marks", 
                new double[] { 0.4 }, 
                new String[] { "Low", "OK" });
    }
    
    /**
     * Returns a fresh two-element array holding the minimum shift, then the maximum shift.
     */
    int[] getCrosscorrelationRange() {
        return new int[] { crosscorrelationMinTau, crosscorrelationMaxTau };
    }
    
    /**
     * Discards any counts collected so far, because all three histograms are replaced; with -500
     * and 3500 the shift histograms get 4001 bins and autocorrelation gets 1+max(500, 3500)=3501.
     */
    void setCrosscorrelationRange(int crosscorrelationMinTau, int crosscorrelationMaxTau) {
        this.crosscorrelationMinTau=crosscorrelationMinTau;
        this.crosscorrelationMaxTau=crosscorrelationMaxTau;
        int wsize=crosscorrelationMaxTau-crosscorrelationMinTau+1;
        crosscorrelationSE=new int[wsize];
        crosscorrelationPE=new int[wsize];
        autocorrelation=new int[1+Math.max(-crosscorrelationMinTau, crosscorrelationMaxTau)];
    }

    /**
     * Smooths the histogram with DSPChunk's lowpass at crosscorrelation.length/10, then takes the
     * argmax of the smoothed values, passing the index of shift min(100, 2*readLength) as its
     * bound. For example, read length 36 gives shift 72, which is index 572 under the default
     * range, and the winning index is mapped back to a shift.
     */
    int fitFragCrosscorrelation(int[] crosscorrelation, int readLength) {
        double[] smooth=new DSPChunk(crosscorrelation).lowpass(crosscorrelation.length/10d).to(DSPDataType.REAL_VECTOR).data;
        int max=LinearAlgebra.argmax(smooth, Math.min(MIN_CROSSCORRELATION_VALUE, 2*readLength)-crosscorrelationMinTau);
        return max+crosscorrelationMinTau;
    }
    
    /**
     * Finds the highest raw histogram value among shifts 0 to readLength, whose index bounds are
     * -minTau and readLength+1-minTau; under the default range, read length 50 covers indices 500
     * to 550 and returns the winning shift.
     */
    int getPhantomPeakIndex(int[] crosscorrelation, int readLength) {
        int max=LinearAlgebra.argmax(crosscorrelation, -crosscorrelationMinTau, readLength+1-crosscorrelationMinTau);
        return max+crosscorrelationMinTau;
    }
    
    /**
     * Returns 0 when no reads were counted, else the value findMax reports for the read-length
     * counts.
     */
    public int getReadLength() {
        return readLengths.asMap().isEmpty()?0:(int)readLengths.findMax();
    }
    
    /**
     * Largest read length seen, regardless of how often it occurred.
     */
    public int getMaxReadLength() {
        return readLengths.asMap().isEmpty()?0:Collections.max(readLengths.asMap().keySet());
    }
    
    /**
     * Sums count times squared distance from getReadLength() over all lengths, then divides by the
     * total count minus one; with a single read the divisor is zero.
     */
    public double getReadLengthVariance() {
        double var=0;
        double n=0;
        double m=(double)getReadLength();
        for(Map.Entry<Integer, Integer> e: readLengths.asMap().entrySet()) {
            var+=e.getValue()*(e.getKey()-m)*(e.getKey()-m);
            n+=e.getValue();
        }
        return var/(n-1);
    }

    /**
     * For example, fragment length 200 and half window 50 give 300.
     */
    public int getSuggestedWindowSize() {
        return getFragmentLength()+2*getHalfWindowSize();
    }
    
    /**
     * Divides unique positions, summed over both strands, by the caller's mappable size, in
     * whatever unit it supplies.
     */
    public double getLibraryComplexity(double uniquelyMappableGenomeSize) {
        return numberOfUniqueReads/uniquelyMappableGenomeSize;
    }
    
    /**
     * Uses the paired-end span histogram when isPairedEnd holds, otherwise the strand
     * cross-correlation, with getReadLength() setting the search bound.
     */
    public int getFragmentLength() {
        return fitFragCrosscorrelation(isPairedEnd() ? crosscorrelationPE : crosscorrelationSE, getReadLength());
    }
    
    /**
     * Finds the widest half window beyond the fragment-length peak whose cross-correlation stays
     * at or above a threshold, defaulting to MIN_HALF_WINDOW when none qualifies.
     */
    public int getHalfWindowSize() {
        int hws=MIN_HALF_WINDOW;
        // Here the phantom peak shift stands in for the read length, whereas getFragmentLength
        // passes the counted read length.
        int readLength=getPhantomPeakIndex(crosscorrelationSE, getReadLength());
        int fragLength=fitFragCrosscorrelation(crosscorrelationSE, readLength);
        double minCC=crosscorrelationSE[SPP_MAX_XCORR-crosscorrelationMinTau];
        double flCC=crosscorrelationSE[fragLength-crosscorrelationMinTau];
        // For example, minCC 950 and flCC 1000 give 950 >= 900, so thr = 950 + 50/0.3 ≈ 1116.7;
        // otherwise thr takes the fragment length value itself.
        double thr=minCC>=flCC*0.9 ? minCC+(flCC-minCC)/0.3 : fragLength;
        int maxHalfWindow=2*fragLength;
        // The upper bound keeps i+fragLength at or below the maximum shift, so the index stays
        // inside the array; i also runs no further than twice the fragment length.
        for(int i=MIN_HALF_WINDOW;i< Math.min(maxHalfWindow+1, crosscorrelationSE.length+crosscorrelationMinTau-fragLength); i++) {
            if (crosscorrelationSE[i+fragLength-crosscorrelationMinTau]>=thr) {
                // Each qualifying i overwrites the last, so the largest one wins rather than the
                // first.
                hws=i;
            }
        }
        return hws;
    }
    
    public long getTotalNumberOfReads() { return numberOfSingledEndReads+numberOfPairedEndReads; }
    
    public long getNumberOfSingledEndReads() { return numberOfSingledEndReads; }
    
    public long getNumberOfPairedEndReads() { return numberOfPairedEndReads; }
    
    /**
     * Compares against strand positions, so pure paired-end data with 100 pairs gives 100 >
     * 0.2*200 and counts as paired.
     */
    public boolean isPairedEnd() { return numberOfPairedEndReads>0.2*numberOfReads; }

    /**
     * Returns NSC as d1 and RSC as d2, both from single-end cross-correlation values at the
     * fragment peak, the phantom peak and shift SPP_MAX_XCORR. For example, flCC 1200, minCC 1000
     * and rlCC 1500 give NSC 1.2 and RSC 200/500 = 0.4.
     */
    public DoubleDouble getNSCAndRSC() {
        int readLength=getPhantomPeakIndex(crosscorrelationSE, getReadLength());
        int fragLength=fitFragCrosscorrelation(crosscorrelationSE, readLength);
        double minCC=crosscorrelationSE[SPP_MAX_XCORR-crosscorrelationMinTau];
        double flCC=crosscorrelationSE[fragLength-crosscorrelationMinTau];
        double rlCC=crosscorrelationSE[readLength-crosscorrelationMinTau];
        double nsc=flCC/minCC;
        double rsc;
        // When the phantom peak lies below background, subtracting minCC would make the
        // denominator negative, so the plain ratio flCC/rlCC is used instead.
        if (rlCC<minCC) {
            rsc=flCC/rlCC;
        } else {
            rsc=(flCC-minCC)/(rlCC-minCC);
        }
        return new DoubleDouble(nsc, rsc);
    }
    
    /**
     * Returns null for a chromosome never processed; otherwise the index is the number of reads at
     * a position and the value is the number of positions, with trailing zeros trimmed.
     */
    public int[] getCoverageDistributionFwd(Chromosome chr) {
        return coverageDistributionFwd.get(chr);
    }
    
    public int[] getCoverageDistributionRev(Chromosome chr) {
        return coverageDistributionRev.get(chr);
    }

    public void computeStats(ClcObject ob, Activity activity) throws AlgoException, InterruptedException {
        // Splits the single object into its read mapping and genome, and uses the object's name as
        // the input name.
        ReadMappingTools.ReadMappingAndGenome rmag=ReadMappingTools.asReadMappingAndGenome(IterableTools.getSingletonIterable(ob));
        computeStats(rmag.readMapping, rmag.genome, ob.getName(), activity);
    }

    public void computeStats(ReadMapping readMapping, Genome genome, String name, Activity activity)
            throws AlgoException, InterruptedException {
        // Also the denominator for each chromosome's share of progress.
        genomeLength=genome.getLength();
        Activity act=activity;
        // Child activities then come from the stop-checking wrapper, while overall progress still
        // goes to the caller's activity.
        if (genome.size()>500) { // With many chromosomes, per-chromosome activities only check for stop
            act=new NullActivityWithCheckStop(activity);
        }
        long chromosomeLength=0;
        // Counts accumulate across calls: running this again on another mapping adds to the same
        // histograms and merges coverage distributions per chromosome.
        for(Chromosome chr : genome) {
            MatchList ml=readMapping.getMatchList(genome.indexOf(chr));
            computeStatsChromosome(ml, chr,
                    act.getChildActivity((double)chr.getLength()/genomeLength));
            chromosomeLength+=chr.getLength();
            activity.setProgress(chromosomeLength, genome.getLength());
        }
        inputFiles.add(name);
    }
    
    /**
     * Processes one chromosome's alignments in iteration order, updating the shared counters and
     * histograms and this chromosome's coverage distributions.
     */
    void computeStatsChromosome(MatchList reads, Chromosome chr, Activity activity) throws AlgoException, InterruptedException {
        // An empty chromosome replaces any earlier distribution for it with empty arrays rather
        // than merging.
        if ((reads==null)||(reads.getReadCount()==0)) {
            coverageDistributionFwd.put(chr, new int[0]);
            coverageDistributionRev.put(chr, new int[0]);
            activity.setProgress(1);
            return;
        }
        // Copies any distribution from an earlier call, padded back to full length, so this
        // chromosome's new counts add to it.
        int[] pdfCoverageFwd=coverageDistributionFwd.containsKey(chr) ? Arrays.copyOf(coverageDistributionFwd.get(chr), MAX_PDF_COVERAGE+1) : new int[MAX_PDF_COVERAGE+1];
        int[] pdfCoverageRev=coverageDistributionRev.containsKey(chr) ? Arrays.copyOf(coverageDistributionRev.get(chr), MAX_PDF_COVERAGE+1) : new int[MAX_PDF_COVERAGE+1];
        // ocf and ocr hold the number of positions already accounted for by the earlier
        // distribution; they are used below to derive the zero-coverage bin.
        int ocf=LinearAlgebra.sumI(pdfCoverageFwd);
        int ocr=LinearAlgebra.sumI(pdfCoverageRev);
        int nope=-1;
        ArrayDeque<Integer> fwdReads=new ArrayDeque<Integer>();
        ArrayDeque<Integer> revReads=new ArrayDeque<Integer>();
        // Progress from alignments reaches at most 0.95; the final setProgress(1) covers the
        // remainder.
        double actMul=0.95/reads.getReadCount();
        int nels=0;
        // A forward position must lie this far behind the last forward position before it can be
        // flushed, so every same-strand distance up to the autocorrelation length is counted.
        int autocorrelationLookAhead=Math.max(-crosscorrelationMinTau, crosscorrelationMaxTau);
        int currFwdCnt=0, currRevCnt=0;
        for (ScatteredLocalAlignment sla : reads) {
            nels++;
            // True every 65536 alignments, when the low sixteen bits are zero.
            if ((nels & 0xffff)==0) {
                activity.checkStop();
                activity.setProgress(actMul*nels);
            }
            for(int i=0;i<sla.getChildLocalAlignmentCount();i++) {
                BasicLocalAlignment bla=sla.getChildLocalAlignment(i);
                // Each child alignment adds its own length, so a pair contributes two entries.
                readLengths.add(bla.getMatchResidueCount(), 1);
            }
            int pRead=-1, nRead=-1;
            if (sla instanceof PairedEndLocalAlignment) {
                PairedEndLocalAlignment pela=(PairedEndLocalAlignment)sla;
                pRead=pela.getMainStartPosition();
                // The end position is exclusive, so end-1 is the last covered base and serves as
                // the reverse-strand position.
                nRead=pela.getMainEndPosition()-1;
                // Shifts the span length into a histogram index; for example, start 100 and end
                // 300 give span 200 and index 700 under the default range. Spans outside the range
                // are dropped.
                int d=nRead-pRead+1-crosscorrelationMinTau;
                if ((d>=0)&&(d<crosscorrelationPE.length)) {
                    crosscorrelationPE[d]++;
                }
                numberOfPairedEndReads++;
            }else {
                // A single-end read sets only one of the two positions, chosen by orientation; a
                // paired-end alignment sets both.
                if (sla.hasFlag(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED)) {
                    nRead=sla.getMainEndPosition()-1;
                } else {
                    pRead=sla.getMainStartPosition();
                }
                numberOfSingledEndReads++;
            }
            if (nRead!=-1) {
                // We produce the negative strand coverage statistics (per location). Note we also collect the negative strand coverage for paired-end as well
                numberOfReads++;
                // A position counts as new only when it is greater than the last queued one; an
                // equal or smaller position counts as another read at the current position and is
                // not queued.
                boolean isUnique=revReads.isEmpty()||(revReads.getLast()<nRead);
                if (isUnique) {
                    numberOfUniqueReads++;
                    revReads.addLast(nRead);
                    // Records how many reads the previous position had, then starts a count of 1
                    // for this one; the very first new position writes into bin 0, which is
                    // overwritten later.
                    pdfCoverageRev[Math.min(currRevCnt, MAX_PDF_COVERAGE)]++;
                    currRevCnt=1;
                } else {
                    currRevCnt++;
                }
            }
            if (pRead!=-1) {
                boolean isUnique=fwdReads.isEmpty()||(fwdReads.getLast()<pRead);
                numberOfReads++;
                if (isUnique) {
                    // Collect statistics for positive strand
                    numberOfUniqueReads++;
                    fwdReads.addLast(pRead);
                    pdfCoverageFwd[Math.min(currFwdCnt, MAX_PDF_COVERAGE)]++;
                    currFwdCnt=1;
                } else {
                    currFwdCnt++;
                }
            }
            // Flush reads that are out of reach of the sliding correlation windows
            while((!fwdReads.isEmpty()&&!revReads.isEmpty())&&
                    (fwdReads.getFirst()+autocorrelationLookAhead<=fwdReads.getLast())&&
                    (fwdReads.getFirst()+crosscorrelationMaxTau<=revReads.getLast())) {
                int p=fwdReads.removeFirst();
                slidingCorrelationWindow(p, fwdReads, autocorrelation, 0);
                slidingCorrelationWindow(p, revReads, crosscorrelationSE, crosscorrelationMinTau);
            }
            // A reverse position is dropped once it lies more than -crosscorrelationMinTau before
            // the oldest forward position and trails the last reverse position by at least the
            // maximum shift; it only adds autocorrelation counts.
            while((!fwdReads.isEmpty()&&!revReads.isEmpty())&&
                    (revReads.getFirst()<fwdReads.getFirst()+crosscorrelationMinTau)&&
                    (revReads.getFirst()+crosscorrelationMaxTau<=revReads.getLast()))
            {
                int p=revReads.removeFirst();
                slidingCorrelationWindow(p, revReads, autocorrelation, 0);
            }
        }
        // Forward positions are drained first, while the reverse queue is still full, so their
        // cross-correlation pairs are counted before the reverse queue empties.
        while(!fwdReads.isEmpty()) {
            int p=fwdReads.removeFirst();
            slidingCorrelationWindow(p, fwdReads, autocorrelation, 0);
            slidingCorrelationWindow(p, revReads, crosscorrelationSE, crosscorrelationMinTau);
        }
        while(!revReads.isEmpty()) {
            int p=revReads.removeFirst();
            slidingCorrelationWindow(p, revReads, autocorrelation, 0);
        }
        // Records the count for the last position on each strand, or adds into bin 0 when a strand
        // had no positions.
        pdfCoverageFwd[Math.min(currFwdCnt, MAX_PDF_COVERAGE)]++;
        pdfCoverageRev[Math.min(currRevCnt, MAX_PDF_COVERAGE)]++;
        // Add the missing positions. Note, we don't save (0,0)
        pdfCoverageFwd[0]=0;
        pdfCoverageRev[0]=0;
        // Positions without reads equal the chromosome length plus earlier positions minus all
        // positions with reads; for example, length 1000, no earlier data and 300 covered
        // positions give 700.
        pdfCoverageFwd[0]=Math.max(0, chr.getLength()+ocf-LinearAlgebra.sumI(pdfCoverageFwd));
        pdfCoverageRev[0]=Math.max(0, chr.getLength()+ocr-LinearAlgebra.sumI(pdfCoverageRev));
        // Trim the ends
        coverageDistributionFwd.put(chr, LinearAlgebra.trimRight(pdfCoverageFwd, 0));
        coverageDistributionRev.put(chr, LinearAlgebra.trimRight(pdfCoverageRev, 0));
        activity.setProgress(1);
    }
    
    /**
     * Adds one to histogram[q - pos - histogramOffset] for each queued q. Negative indices are
     * skipped, and the loop stops at the first index past the end, which relies on the queue being
     * in ascending order.
     */
    private static final void slidingCorrelationWindow(int pos, ArrayDeque<Integer> secondPos, int[] histogram, int histogramOffset) {
        Iterator<Integer> secondPosIt=secondPos.iterator();
        while(secondPosIt.hasNext()) {
            int d=secondPosIt.next()-pos-histogramOffset;
            if (d<0) {
                continue;
            }
            if (d>=histogram.length) {
                break;
            }
            histogram[d]++;
        }        
    }

    /**
     * Status table for the plain report, using the 0.4 RSC check.
     */
    private ReportCompositeElement getQCTable() {
        ReportCompositeElement qcTable=new ReportCompositeElement();
        qcTable.setCaption("Quality measures");
        DoubleDouble nscRsc=getNSCAndRSC();
        String[] columnNames=new String[] { "Measure", "Value", "Status", "Notes" };
        // The read count passed is numberOfReads, i.e. strand positions, and genomeLength picks
        // the large-genome or small-genome check.
        String[][] tableStrings=new String[][] {
                (genomeLength>=LARGE_GENOME_LENGTH_THRESHOLD ? checkNumberOfReadsLargeGenome.getRow(numberOfReads) : checkNumberOfReadsSmallGenome.getRow(numberOfReads)),
                checkRSCControl.getRow(nscRsc.d2),
                checkNSC.getRow(nscRsc.d1)
                };
        qcTable.addReportElement(new ReportTableElement(new ClcReportTableModel(columnNames, tableStrings)));
        return qcTable;
    }
    
    /**
     * Same layout as getQCTable, but with the 0.8 transcription-factor RSC threshold.
     */
    private ReportCompositeElement getQCTFTable() {
        ReportCompositeElement qcTable=new ReportCompositeElement();
        qcTable.setCaption("Quality measures");
        DoubleDouble nscRsc=getNSCAndRSC();
        String[] columnNames=new String[] { "Measure", "Value", "Status", "Notes" };
        String[][] tableStrings=new String[][] {
                (genomeLength>=LARGE_GENOME_LENGTH_THRESHOLD ? checkNumberOfReadsLargeGenome.getRow(numberOfReads) : checkNumberOfReadsSmallGenome.getRow(numberOfReads)),
                checkRSCTF.getRow(nscRsc.d2),
                checkNSC.getRow(nscRsc.d1)
                };
        qcTable.addReportElement(new ReportTableElement(new ClcReportTableModel(columnNames, tableStrings)));
        return qcTable;
    }

    /**
     * Same layout again, with the 0.0 broad-peak RSC threshold.
     */
    private ReportCompositeElement getQCBPTable() {
        ReportCompositeElement qcTable=new ReportCompositeElement();
        qcTable.setCaption("Quality measures");
        DoubleDouble nscRsc=getNSCAndRSC();
        String[] columnNames=new String[] { "Measure", "Value", "Status", "Notes" };
        String[][] tableStrings=new String[][] {
                (genomeLength>=LARGE_GENOME_LENGTH_THRESHOLD ? checkNumberOfReadsLargeGenome.getRow(numberOfReads) : checkNumberOfReadsSmallGenome.getRow(numberOfReads)),
                checkRSCBP.getRow(nscRsc.d2),
                checkNSC.getRow(nscRsc.d1)
                };
        qcTable.addReportElement(new ReportTableElement(new ClcReportTableModel(columnNames, tableStrings)));
        return qcTable;
    }

    
    
    /**
     * Read length comes from getReadLength, fragment length from getFragmentLength and window size
     * from getSuggestedWindowSize.
     */
    private ReportCompositeElement getInfoTable() {
        NumberFormat nf=NumberFormat.getNumberInstance();
        ReportCompositeElement estimateTable=new ReportCompositeElement();
        estimateTable.setCaption("Estimated values");
        String[] columnNames=new String[] { "Measure", "Value", "Notes" };
        String[][] tableStrings=new String[3][columnNames.length];
        tableStrings[0]=new String[] { "Read length", nf.format(getReadLength()), "Length of sequenced reads" };
        tableStrings[1]=new String[] { "Estimated fragment length", nf.format(getFragmentLength()), "Estimated length of the sequenced DNA fragment (excluding adaptors)" };
        tableStrings[2]=new String[] { "Estimated window size", nf.format(getSuggestedWindowSize()), "Window size used for peak calling" };
        estimateTable.addReportElement(new ReportTableElement(new ClcReportTableModel(columnNames, tableStrings)));
        return estimateTable;
    }
    
    List<ReportGraphicsElement> getPlots() {
        List<ReportGraphicsElement> plots=CreateList.of();
        // Plots shifts from 0 up to max(400, 2 × fragment length), capped at the maximum shift
        // plus one; for example, fragment length 150 gives 400 shifts, 0 to 399. The cap keeps
        // getNormalizedDataSeries within the array.
        int plotLen=Math.min(crosscorrelationSE.length+crosscorrelationMinTau, Math.max(CROSS_CORRELATION_VALUE_PLOT_MIN, 2*getFragmentLength()));
        Plot xcorr=new LineGraph("Cross-correlation");
        xcorr.addData(getNormalizedDataSeries("cross-correlation", "Strand shift (bp)", "Density",
                LinearAlgebra.normalize(LinearAlgebra.toDoubleArray(crosscorrelationSE), 1), 0, plotLen, -crosscorrelationMinTau));
        plots.add(new ReportGraphicsElement(xcorr));
        plotLen=Math.min(crosscorrelationPE.length+crosscorrelationMinTau, Math.max(CROSS_CORRELATION_VALUE_PLOT_MIN, 2*getFragmentLength()));
        // The span-length plot is added only when isPairedEnd holds.
        if (isPairedEnd()) {
            Plot fragmentLength=new LineGraph("Fragment length distribution");
            fragmentLength.addData(getNormalizedDataSeries("Fragment length", "Fragment length (bp)", "Density", 
                    LinearAlgebra.normalize(LinearAlgebra.toDoubleArray(crosscorrelationPE), 1), 0, plotLen, -crosscorrelationMinTau));
            plots.add(new ReportGraphicsElement(fragmentLength));
        }
        return plots;
    }
    
    public ReportCompositeElement getTranscriptionFactorReportElement() {
        ReportCompositeElement report=new ReportCompositeElement();
        // inputFiles.get(0) requires at least one prior computeStats call.
        report.setCaption("Quality control for "+inputFiles.get(0));
        report.addReportElement(getQCTFTable());
        report.addReportElement(getInfoTable());
        for(ReportGraphicsElement re : getPlots()) {
            report.addReportElement(re);
        }
        return report;
    }

    public ReportCompositeElement getBroadPeakReportElement() {
        ReportCompositeElement report=new ReportCompositeElement();
        report.setCaption("Quality control for "+inputFiles.get(0));
        // Differs from the transcription-factor report only in the QC table chosen.
        report.addReportElement(getQCBPTable());
        report.addReportElement(getInfoTable());
        for(ReportGraphicsElement re : getPlots()) {
            report.addReportElement(re);
        }
        return report;
    }
    
    public ReportCompositeElement getReportElement() {
        ReportCompositeElement report=new ReportCompositeElement();
        report.setCaption("Quality control for "+inputFiles.get(0));
        // Differs from the other two reports only in the QC table chosen.
        report.addReportElement(getQCTable());
        report.addReportElement(getInfoTable());
        for(ReportGraphicsElement re : getPlots()) {
            report.addReportElement(re);
        }
        return report;
    }
    
    /**
     * Maps a value to a label by thresholds: names has one more entry than thresholds, and label i
     * means the value is below threshold i but not below any earlier one.
     */
    static class QCElement implements Named, Described {
        final String name;
        final String description;
        final double[] thresholds;
        final String[] names;
        final double okThreshold;
        
        public QCElement(String name, String description, double[] thresholds, String[] names) {
            // Without an explicit value, isOK uses the first threshold.
            this(name, description, thresholds, names, thresholds[0]);
        }
        
        public QCElement(String name, String description, double[] thresholds, String[] names, double okThreshold) {
            if (names.length!=thresholds.length+1) {
                throw new IllegalArgumentException("Number of labels should be equal to the number of thresholds + 1\n"+
                        Arrays.toString(thresholds)+" "+Arrays.toString(names));
            }
            this.name=name;
            this.description=description;
            this.thresholds=thresholds;
            this.names=names;
            this.okThreshold=okThreshold;
        }
        
        /**
         * Returns the index of the first threshold the value is below, or thresholds.length if
         * there is none; with thresholds {500000, 2e6}, 1e6 gives 1 and 3e6 gives 2.
         */
        public int get(double v) {
            for(int i=0;i<thresholds.length;i++) {
                if (v<thresholds[i]) {
                    return i;
                }
            }
            return thresholds.length;
        }
        
        public String getName(double v) {
            return names[get(v)];
        }
        
        /**
         * Row order matches the QC tables' columns: measure name, formatted value, status label,
         * description.
         */
        public String[] getRow(double v) {
            NumberFormat nf=NumberFormat.getNumberInstance();
            return new String[] {
                    getName(), nf.format(v), getName(v), getDescription()
                };
        }
        
        public boolean isOK(double v) { return v>=okThreshold; }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getName() {
            return name;
        }
    }
    
    /**
     * Returns x values from through to-1, paired with data[x+dataOffset] scaled by the reciprocal
     * of a sum.
     */
    private final DataSeries getNormalizedDataSeries(String name, String xLabel, String yLabel, double[] data, int from, int to, int dataOffset) {
        // Rejects ranges that would read before index 0 or past the end of the data.
        if (((from+dataOffset<0)||to+dataOffset>data.length)) {
            throw new IndexOutOfBoundsException(String.format("Requested range [%d, %d) when the vector size is %d. Offset is %d",
                    from+dataOffset, to+dataOffset, data.length, dataOffset));
        }
        // The sum runs from index from+dataOffset to from+dataOffset+to, so with from 0 the
        // plotted values add to one.
        double k=1.0/LinearAlgebra.sum(data, from+dataOffset, from+dataOffset+to);
        double[] xs=new double[to-from];
        double[] ys=new double[to-from];
        for(int i=from;i<to;i++) {
            xs[i-from]=i;
            ys[i-from]=data[i+dataOffset]*k;
        }
        return new AssociativeDataSeries(name, xLabel, yLabel, xs, ys);
    }
    
}
