/*
 * Accumulates read-mapping and contig statistics during an assembly run and turns them into report
 * elements: summary tables, N-value tables, histograms and an accumulated-length graph. Read and
 * match counts come in first through the add and remove callbacks. addMatchListsInfo then derives
 * the matched read lengths, records one ReferenceData snapshot per reference and counts
 * nucleotides across all reference sequences. Report building reads those fields afterwards, so
 * the snapshot step has to run after the last add or remove call, or later match changes are
 * missing from the per-contig figures. An optional scaffold feature mapper adds a second contig
 * table that splits each reference at its scaffold features.
 */
package com.zalvevio.api.genomics.base.algo.assembly.report;

import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.DistributionCalculator;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.clc.algorithms.report.AbstractReportCalculator;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesTools;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.graph.LineGraph;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Holds its state in mutable frequency distributions, so one instance serves one assembly run;
 * every add and remove call updates them in place.
 */
public final class AssemblyReportCalculatorImpl extends AbstractReportCalculator implements AssemblyReportCalculator {

    // Note, most fields should be package private for easy access from inner classes
    final List<ReferenceData> referenceList = new ArrayList<>();
    /**
     * Gets one entry per read that reaches addNoMatch or addMatch, whether matched or not; paired
     * matches add both reads.
     */
    final FrequencyDistribution readLengths = new FrequencyDistribution();
    /**
     * Never filled by the add callbacks; addMatchListsInfo fills it as readLengths minus
     * notMatchedReadLengths, per length.
     */
    final FrequencyDistribution matchedReadLengths = new FrequencyDistribution();
    final FrequencyDistribution notMatchedReadLengths = new FrequencyDistribution();
    /**
     * Gets one distance per paired match, so its cumulative count is the number of pairs rather
     * than the number of reads.
     */
    final FrequencyDistribution pairedEndDistances = new FrequencyDistribution();
    final FrequencyDistribution brokenPairReadLengths = new FrequencyDistribution();
    /**
     * Keyed by reference number, with one count per matched read; ReferenceData looks up its own
     * counts here.
     */
    final FrequencyDistribution matchesPerReference = new FrequencyDistribution();
    final FrequencyDistribution forwardMatchesPerReference = new FrequencyDistribution();
    final FrequencyDistribution pairedMatchesPerReference = new FrequencyDistribution();
    /**
     * Collects symbol counts over every reference sequence for the nucleotide table, indexed by
     * DNA alphabet symbol code.
     */
    final DistributionCalculator dc = new DistributionCalculator(AlphabetTools.getDnaAlphabet());
    final ApplicationContext context;
    /**
     * When null, only the contig table covering whole references is produced.
     */
    private Mapper<String, Iterator<Feature>> scaffoldFeatureProvider;

    public AssemblyReportCalculatorImpl(ApplicationContext context) {
        super();
        this.context = context;
    }

    @Override
    public void addNoMatch(BasicSequence bs) {
        // Both distributions get the length, so readLengths holds all reads and the matched
        // lengths can be found later by subtraction.
        readLengths.add(bs.getLength());
        notMatchedReadLengths.add(bs.getLength());
    }

    @Override
    public void addMatch(int referenceNumber, BasicSequence bs) {
        matchesPerReference.add(referenceNumber);
        // A read with the assembly_reverse annotation counts only toward total matches;
        // ReferenceData later gives reverse matches as total minus forward.
        if (bs.hasAnnotation("assembly_reverse")) {
            // increment nothing for reverse
        } else {
            forwardMatchesPerReference.add(referenceNumber);
        }
        // The matched length is not stored here; it stays in readLengths and is separated from the
        // non-matched lengths in addMatchListsInfo.
        readLengths.add(bs.getLength());

    }

    @Override
    public void addPairedMatch(int referenceNumber, BasicSequence seq1, BasicSequence seq2, int distance) {
        // Each mate counts as its own match, so one pair adds two to matchesPerReference but only
        // one to pairedMatchesPerReference.
        addMatch(referenceNumber, seq1);
        addMatch(referenceNumber, seq2);
        pairedMatchesPerReference.add(referenceNumber);
        pairedEndDistances.add(distance);
    }

    @Override
    public void addBrokenPairMatch(int referenceNumber, BasicSequence seq) {
        addMatch(referenceNumber, seq);
        // The read is also counted as a normal match through addMatch, so broken-pair reads appear
        // in both the match counts and this distribution.
        brokenPairReadLengths.add(seq.getLength());
    }

    @Override
    public void addReadInfo(List<ClcObject> input, AlgoParameters parms) {

    }

    @Override
    public void addMatchListsInfo(KnownEndIterator<ReferenceMatchList> referenceMatchLists, Activity pm) throws InterruptedException {
        // With a null activity the method runs without progress reporting or cancellation checks.
        Activity child = null;
        if (pm != null) {
            pm.checkStop();
            // Half of the parent progress goes to the read-length subtraction, and the other half
            // is shared among the reference match lists.
            child = pm.getChildActivity(.5);
        }

        // Matched lengths are found per length value as total count minus non-matched count; for
        // example, 5 reads of length 100 with 2 of them unmatched give 3 matched reads of length
        // 100.
        long noMatchCount = notMatchedReadLengths.getCummulativeCount();
        if (0 < noMatchCount) {
            for (FrequencyDistribution.Entry entry : readLengths) {
                Long value = entry.getElement();
                matchedReadLengths.add(value, entry.getCount() - notMatchedReadLengths.getCount(value));
            }
        } else {
            // With no unmatched reads the subtraction would leave each count unchanged, so the
            // whole distribution is copied instead.
            matchedReadLengths.addAll(readLengths);
        }

        if (child != null) {
            child.setProgress(1);
        }


        // Used to split the second half of the progress evenly, so each match list gets 0.5
        // divided by this count.
        int matchListsCount = referenceMatchLists.getElementCount();
        while (referenceMatchLists.hasNext()) {
            ReferenceMatchList referenceMatchList = referenceMatchLists.next();
            if (pm != null) {
                pm.checkStop();
                child = pm.getChildActivity(.5 / matchListsCount);
            }
            // The snapshot copies the per-reference counts as they stand now; match changes after
            // this point do not reach the reference rows.
            referenceList.add(new ReferenceData(referenceMatchList, matchesPerReference, forwardMatchesPerReference, pairedMatchesPerReference));

            // The iterator must also be a MovableByteIterator or the casts below throw
            // ClassCastException.
            BulkByteIterator symbolIterator = referenceMatchList.getSymbolSource().getSymbolIterator();
            while (((MovableByteIterator) symbolIterator).hasNext()) {
                // Each symbol code adds a weight of 1.0, so after all references the counts are
                // total occurrences of each symbol across every contig.
                dc.addCounts(((MovableByteIterator) symbolIterator).next(), 1.0);
            }
            if (child != null) {
                child.setProgress(1);
            }
        }
        if (pm != null) {
            pm.setProgress(1);
        }

    }

    // most fields should be package private for easy access from outer class or other inner classes
    static class ReferenceData {
        final String name;
        final long length;
        final long matches;
        final int minCoverage;
        final int maxCoverage;
        final long forwardMatches;
        final long pairedMatches;
        final int referenceNr;


        ReferenceData(ReferenceMatchList referenceMatchList, FrequencyDistribution matchesPerReference, FrequencyDistribution forwardPerReference, FrequencyDistribution pairedPerReference) {
            MatchList matchList = referenceMatchList.getMatchList();
            if (matchList != null) {
                // Coverage bounds come from the match list's global alignment; a reference with no
                // match list reports 0 for both.
                minCoverage = matchList.getGlobalAlignment().getMinCoverage();
                maxCoverage = matchList.getGlobalAlignment().getMaxCoverage();
            } else {
                minCoverage = 0;
                maxCoverage = 0;
            }
            name = referenceMatchList.getName();
            length = referenceMatchList.getSymbolSource().getLength();
            referenceNr = referenceMatchList.getReferenceIndex();

            // A negative reference index has no slot in the per-reference distributions, so
            // forward and paired counts are 0 and the total falls back to the match list's own
            // match count.
            if (referenceNr >= 0) {
                forwardMatches = forwardPerReference.getCount(referenceNr);
                pairedMatches = pairedPerReference.getCount(referenceNr);
                matches = matchesPerReference.getCount(referenceNr);
            } else {
                forwardMatches = 0;
                pairedMatches = 0;
                matches = matchList != null ? matchList.getMatchCount() : 0;
            }
        }

        long getMatches() {
            return matches;
        }

        long getForwardMatches() {
            return forwardMatches;
        }

        long getReverseMatches() {
            // Derived rather than stored: for 10 matches with 7 forward this gives 3 reverse.
            return matches - forwardMatches;
        }

        long getPairedMatches() {
            // pairedMatches counts pairs and each pair holds two reads, so 3 recorded pairs report
            // 6 paired reads.
            return 2 * pairedMatches;
        }
    }

    protected List<ReportElement> createReportElements() throws InterruptedException {
        List<ReportElement> elements = new ArrayList<>();

        // The report is built in a fixed order: nucleotide table, contig tables,
        // accumulated-length graph, then read statistics when any reads were recorded.
        checkStop(); //check at the beginning
        setProgress(0.1);
        // With no references there are no contigs to measure, so an empty list is returned; this
        // also keeps the summary's average contig length from dividing by zero.
        if (referenceList.isEmpty()) {
            return elements;
        }

        // When no reads were recorded the read sections are skipped, so progress jumps higher
        // after the contig tables.
        double progress1 = readLengths.isEmpty() ? 0.2 : 0.4;
        double progress2 = readLengths.isEmpty() ? 0.3 : 1.0;
        elements.add(getNucleotideDistribution());
        checkStop();
        setProgress(progress1);

        // create a line graph to be filled
        LineGraph lineGraph = new LineGraph("");

        // With a scaffold provider the whole-reference lengths are labelled as including
        // scaffolded regions, and a second table with the split lengths follows.
        elements.add(getContigSize(scaffoldFeatureProvider != null ? AssemblyReportIdentifiers.CONTIGS_INCLUDING : AssemblyReportIdentifiers.CONTIGS_NO_SCAFFOLDS, getReferenceListLengths(), lineGraph, scaffoldFeatureProvider != null ? " (including scaffolded regions)" : ""));
        checkStop();
        setProgress(progress2);

        if (scaffoldFeatureProvider != null) {
            // getReferenceContigLengths reads scaffoldFeatureProvider without a null check, so it
            // must only run inside this guard.
            elements.add(getContigSize(AssemblyReportIdentifiers.CONTIGS_EXCLUDING, getReferenceContigLengths(), lineGraph, "(excluding scaffolded regions)"));
            checkStop();
        }

        elements.add(getAccumulatedLength(lineGraph));

        if (!readLengths.isEmpty()) {
            elements.add(getSummaryElement());
            checkStop();
            setProgress(0.4);
            elements.add(createDistributionElement(AssemblyReportIdentifiers.READ_DISTR, "Distribution of read length", readLengths, "Length"));
            checkStop();
            setProgress(0.6);
            elements.add(createDistributionElement(AssemblyReportIdentifiers.MATCHED_DISTR, "Distribution of matched read length", matchedReadLengths, "Length"));
            checkStop();
            setProgress(0.7);
            // The non-matched and paired-distance histograms are added only when those
            // distributions hold data.
            if (notMatchedReadLengths.getCummulativeCount() > 0) {
                elements.add(createDistributionElement(AssemblyReportIdentifiers.NOT_MATCHED_DISTR, "Distribution of non-matched read length", notMatchedReadLengths, "Length"));
                checkStop();
                setProgress(0.8);
            }
            if (pairedEndDistances.getCummulativeCount() > 0) {
                elements.add(createDistributionElement(AssemblyReportIdentifiers.PAIRED_DISTANCE_DISTR, "Paired reads distance distribution", pairedEndDistances, "Distance"));
                checkStop();
                setProgress(0.9);
            }
        }
        return elements;
    }

    protected Report createReport(List<ReportElement> elements) throws InterruptedException {
        // Wraps the element list in a report tied to the assembly report editor name; progress is
        // set to complete here because this is the final step.
        Report report = new SimpleReport(AssemblyReportIdentifiers.REPORT, elements, "assembly_report_editor", null);
        setProgress(1);
        return report;
    }


    private ReportElement getNucleotideDistribution() {
        Alphabet alpha = AlphabetTools.getDnaAlphabet();

        List<String> columnNames = List.of("Nucleotide", "Count", "Frequency (%)");
        List<ReportTableColumnIdentifier> columnIdentifiers = List.of(AssemblyReportIdentifiers.NUCLEOTIDE, AssemblyReportIdentifiers.COUNT, AssemblyReportIdentifiers.FREQ);

        // One slot per symbol code of the DNA alphabet including ambiguous codes, so index i lines
        // up with dc's count array.
        Symbol[] symbols = new Symbol[alpha.sizeWithAmbiguous()];

        for (byte i=0; i<symbols.length; i++) {
            symbols[i] = alpha.getSymbol(i);
        }

        // Called before the counts are read, so the table is built from the counts as this call
        // leaves them.
        dc.synonimize();

        double[] counts = dc.getCounts();
        double total = dc.getTotalCounts();

        List<List<Object>> table = new ArrayList<>();
        List<ReportTableRowIdentifier> rowIdentifiers = new ArrayList<>();
        for (int i=0; i<symbols.length; i++) {
            // Symbols with zero count get no row and no row identifier, which keeps both lists the
            // same length.
            if (counts[i]!=0) {
                // Frequency is a percentage of the total: 30 counts out of 120 gives 25.0.
                table.add(List.of(symbols[i].getLongName()+" ("+symbols[i].getCharName()+")", Long.valueOf((long) counts[i]), Double.valueOf((counts[i] * 100.0 / total))));
                rowIdentifiers.add(AssemblyReportIdentifiers.getSymbolIdentifier(symbols[i]));
            }
        }

        ReportCompositeElement nucContentInfo = new ReportCompositeElement ();
        nucContentInfo.setCaption("Nucleotide distribution");
        nucContentInfo.addReportElement(ReportStructuredTableElement.builder(AssemblyReportIdentifiers.NUC_DISTR, table)
                .withColumnNames(columnNames)
                .withColumnIdentifiers(columnIdentifiers)
                .withRowIdentifiers(rowIdentifiers)
                .build());
        return nucContentInfo;
    }

    private long[] getReferenceListLengths() {
        // One entry per reference in referenceList order, each the full reference length.
        long[] lengths = new long[referenceList.size()];
        int i = 0;
        for (ReferenceData rd : referenceList) {
            lengths[i++] = rd.length;
        }
        return lengths;
    }

    /**
     * Returns an array that can hold index: it doubles when doubling is enough, else grows to
     * index + 1, so a 4-slot array and index 4 give 8 slots, and an empty array and index 0 give 1
     * slot.
     */
    private long[] ensureArraySize(long[] a, int index) {
        if (index >= a.length) {
            long[] b;
            if (index >= a.length * 2) {
                b = new long[index + 1];
            } else {
                b = new long[a.length * 2];
            }
            // Old values are copied across; the caller must use the returned array because it can
            // be a new one.
            System.arraycopy(a, 0, b, 0, a.length);
            return b;
        } else {
            return a;
        }
    }

    /**
     * Trims to size when the grown array has unused trailing slots; otherwise the same array is
     * returned.
     */
    private long[] finalizeArraySize(long[] a, int size) {
        if (size < a.length) {
            long[] b = new long[size];
            System.arraycopy(a, 0, b, 0, size);
            return b;
        } else {
            return a;
        }
    }

    private long[] getReferenceContigLengths() {
        // Sized for one length per reference at first, but each reference with scaffold features
        // adds several entries, so every write goes through ensureArraySize.
        long[] lengths = new long[referenceList.size()];
        int i = 0;
        for (ReferenceData rd : referenceList) {
            // Features are looked up by reference name; a reference with none keeps its full
            // length as one contig.
            Iterator<Feature> featureIt = scaffoldFeatureProvider.getMappingOf(rd.name);
            if (IteratorTools.isEmpty(featureIt)) {
                lengths = ensureArraySize(lengths, i);
                lengths[i++] = rd.length;
                continue;
            }

            List<Feature> featureList = new ArrayList<>();
            while (featureIt.hasNext()) {
                Feature next = featureIt.next();
                featureList.add(next);
            }

            // Features are sorted by start so that the gaps between them can be measured left to
            // right.
            Collections.sort(featureList, new Comparator<Feature>() {
                @Override
                public int compare(Feature o1, Feature o2) {
                    Position f1 = o1.getRegion().getFirstPos();
                    Position f2 = o2.getRegion().getFirstPos();
                    return f1.getMin() - f2.getMin();
                }
            });

            // Worked case: reference length 1000 with features covering 100 to 149 and 400 to 449
            // gives segment lengths 100, then 400 minus 149 = 251, then 1000 minus 449 = 551.
            Region prev = null;
            for (Feature f : featureList) {
                Region r = f.getRegion();
                lengths = ensureArraySize(lengths, i);
                if (prev == null) {
                    // The first segment runs from the reference start to the first feature, so its
                    // length is that feature's start.
                    lengths[i++] = r.getFirstPos().getMin();
                } else {
                    lengths[i++] = r.getFirstPos().getMin() - prev.getLastPos().getMax();
                }
                prev = r;
            }
            // A trailing segment is added only when the last feature ends before the reference
            // end.
            if (prev.getLastPos().getMax() < rd.length) {
                lengths = ensureArraySize(lengths, i);
                lengths[i++] = rd.length - prev.getLastPos().getMax();
            }
        }
        // i counts the segments actually written, so trailing unused slots from doubling are
        // dropped.
        return finalizeArraySize(lengths, i);
    }



    /**
     * Computes N-values, min, max, average, count and total for one set of contig lengths, adds a
     * length histogram, and adds a cumulative curve to the shared line graph.
     */
    private ReportElement getContigSize(ReportElementIdentifier id, long[] lengths, Plot lineGraph, String title) {
        FrequencyDistribution fd = new FrequencyDistribution();

        long total = 0;
        for (long length : lengths) {
            total += length;
        }

        // Sorts the caller's array in place; both callers pass freshly built arrays.
        Arrays.sort(lengths);
        // Thresholds are fractions of the total length; integer division rounds down, so a total
        // of 101 gives 75, 50 and 25.
        long n75 = total * 75 / 100;
        long n50 = total * 50 / 100;
        long n25 = total * 25 / 100;
        long l75 = 0;
        long l50 = 0;
        long l25 = 0;
        long minLength = Long.MAX_VALUE;
        long maxLength = 0;
        long runningSum = 0;
        int i;
        int index = 0;

        double[] yData = new double[lengths.length];

        // Walks from the longest contig to the shortest; each Nxx is the length of the contig at
        // which the running sum first exceeds its threshold. For 10, 20, 30 and 40, the sums 40,
        // 70 and 90 give N25 = 40, N50 = 30 and N75 = 20.
        for (i = lengths.length-1; i>=0; i--) {
            long len = lengths[i];
            runningSum += len;
            // Zero marks an N-value as not yet found, so each is set only once, at its first
            // crossing.
            if ((runningSum > n75) && (l75 == 0)) {
                l75 = len;
            }
            if ((runningSum > n50) && (l50 == 0)) {
                l50 = len;
            }
            if ((runningSum > n25) && (l25 == 0)) {
                l25 = len;
            }
            if (len < minLength) {
                minLength = len;
            }
            if (len > maxLength) {
                maxLength = len;
            }
            // Lengths go into the histogram rounded to whole kilobases, so 1499 counts as 1 and
            // 1500 as 2.
            fd.add(Math.round(len / 1000.0));
            // yData[k] is the summed length in kilobases of the k+1 longest contigs, which gives
            // the accumulated-length curve.
            yData[index++] = Math.round(runningSum / 1000.0);
        }

        List<String> columnNames = List.of("", "Length");
        List<List<Object>> table = List.of(
                List.of("N75", Long.valueOf(l75)),
                List.of("N50", Long.valueOf(l50)),
                List.of("N25", Long.valueOf(l25)),
                List.of("Minimum", Long.valueOf(minLength)),
                List.of("Maximum", Long.valueOf(maxLength)),
                List.of("Average", Long.valueOf(Math.round(1.0 * runningSum / lengths.length))),
                List.of("Count", Integer.valueOf(lengths.length)),
                List.of("Total", Long.valueOf(runningSum)));

        List<ReportTableRowIdentifier> rowIdentifiers = List.of(AssemblyReportIdentifiers.N75, AssemblyReportIdentifiers.N50, AssemblyReportIdentifiers.N25, AssemblyReportIdentifiers.MIN, AssemblyReportIdentifiers.MAX, AssemblyReportIdentifiers.AVG, AssemblyReportIdentifiers.COUNT_CONTIG, AssemblyReportIdentifiers.TOTAL);

        ReportCompositeElement contigs = new ReportCompositeElement();
        contigs.setCaption("Contig measurements" + title);
        contigs.addReportElement(ReportStructuredTableElement.builder(id, table)
                .withColumnNames(columnNames)
                .withColumnIdentifiers(List.of(AssemblyReportIdentifiers.ID, AssemblyReportIdentifiers.LENGTH))
                .withRowIdentifiers(rowIdentifiers)
                .build());

        Plot plot = createHistogram(fd, "Contig length distribution", "Contig length [kb]", "Number of contigs");
        ReportElementIdentifier plotIdentifier = AssemblyReportIdentifiers.getContigSizePlotIdentifier(id);
        contigs.addReportElement(new ReportGraphicsElement(plotIdentifier, plot));

        // Add data to accumulated contigs
        AssociativeDataSeries dataSeries = new AssociativeDataSeries("Contigs" + title, "Number of contigs", "Contig length sum [kb]", 0, 1, yData);

        // Add data series
        lineGraph.addData(dataSeries);

        return contigs;
    }

    /**
     * Only wraps the shared line graph; the curves come from the earlier getContigSize calls.
     */
    private final ReportElement getAccumulatedLength(Plot lineGraph) {
        ReportCompositeElement runningSum = new ReportCompositeElement();

        runningSum.setCaption("Accumulated contig lengths");
        runningSum.addReportElement(new ReportGraphicsElement(AssemblyReportIdentifiers.ACCUMULATED_CONTIGS, lineGraph));
        return runningSum;
    }

    private final ReportElement getSummaryElement() {
        List<String> columnNames = List.of(" ", "Count", "Average length", "Total bases");

        List<ReportTableColumnIdentifier> columnIdentifiers = List.of(AssemblyReportIdentifiers.ID, AssemblyReportIdentifiers.COUNT, AssemblyReportIdentifiers.AVG_LENGTH, AssemblyReportIdentifiers.TOTAL_BASES);

        // CreateList.of must return a modifiable list here, because further rows are appended
        // below.
        List<List<Object>> table = CreateList.of(List.of("Reads", Long.valueOf(readLengths.getCummulativeCount()), Double.valueOf(readLengths.getAverage()), Long.valueOf(readLengths.getSum())),
                List.of("Matched", Long.valueOf(matchedReadLengths.getCummulativeCount()), Double.valueOf(matchedReadLengths.getAverage()), Long.valueOf(matchedReadLengths.getSum())));
        // The four row identifiers match the first four table rows in order; the optional pair
        // rows append their own identifiers together with their rows.
        List<ReportTableRowIdentifier> rowIdentifiers = CreateList.of(AssemblyReportIdentifiers.READS, AssemblyReportIdentifiers.MATCHED, AssemblyReportIdentifiers.NOT_MATCHED, AssemblyReportIdentifiers.CONTIGS);
        if (notMatchedReadLengths.getCummulativeCount() == 0) {
            // With no unmatched reads the average and total cells are typed nulls instead of 0
            // values.
            table.add(List.of("Not matched", Integer.valueOf(0), NullType.DOUBLE, NullType.DOUBLE));
        } else {
            table.add(List.of("Not matched", Long.valueOf(notMatchedReadLengths.getCummulativeCount()), Double.valueOf(notMatchedReadLengths.getAverage()), Long.valueOf(notMatchedReadLengths.getSum())));
        }
        // Contig count and lengths come from the reference snapshots, not from the read
        // distributions.
        table.add(List.of("Contigs", Integer.valueOf(referenceList.size()), Double.valueOf(averageReferenceLength()), Long.valueOf(totalReferenceLength())));
        if (pairedEndDistances.getCummulativeCount() > 0) {
            // The count is the number of recorded pair distances, one per paired match, and the
            // average column holds the mean distance; there is no base total, so that cell is a
            // typed null.
            table.add(List.of("Reads in pairs", Long.valueOf(pairedEndDistances.getCummulativeCount()), Double.valueOf(pairedEndDistances.getAverage()), NullType.LONG));
            rowIdentifiers.add(AssemblyReportIdentifiers.READS_PAIRS);
            table.add(List.of("Broken paired reads", Long.valueOf(brokenPairReadLengths.getCummulativeCount()), Double.valueOf(brokenPairReadLengths.getAverage()), NullType.LONG));
            rowIdentifiers.add(AssemblyReportIdentifiers.BROKEN_PAIRS);
        }
        ReportCompositeElement summaryElement = new ReportCompositeElement();
        summaryElement.setCaption("Summary statistics");
        summaryElement.addReportElement(ReportStructuredTableElement.builder(AssemblyReportIdentifiers.SUMMARY, table)
                .withColumnNames(columnNames)
                .withColumnIdentifiers(columnIdentifiers)
                .withRowIdentifiers(rowIdentifiers)
                .build());

        return summaryElement;
    }



    private double averageReferenceLength() {
        long total = 0;
        for (ReferenceData rd : referenceList) {
            total += rd.length;
        }
        // Returns NaN for an empty list; the only caller runs after createReportElements has
        // returned early for that case.
        return 1.0 * total / referenceList.size();
    }

    private long totalReferenceLength() {
        long total = 0;
        for (ReferenceData rd : referenceList) {
            total += rd.length;
        }
        return total;
    }

    private final ReportElement createDistributionElement(ReportElementIdentifier id, String title, FrequencyDistribution frequency, String firstColumn) {
        ReportCompositeElement distribution = new ReportCompositeElement();
        distribution.setCaption(title);
        // A histogram needs more than one distinct value; with zero or one value a small table is
        // shown instead.
        if (frequency.elementSet().size() > 1) {

            Plot plot = createHistogram(frequency, firstColumn, "Basepairs", "Number of reads");

            distribution.addReportElement(new ReportGraphicsElement(id, plot));
        } else {
            List<String> columnNames = List.of(firstColumn, "Count");
            List<List<Object>> table = new ArrayList<>();
            for (FrequencyDistribution.Entry entry : frequency) {
                table.add(List.of(entry.getElement(), Long.valueOf(entry.getCount())));
            }
            distribution.addReportElement(ReportStructuredTableElement.builder(id, table)
                    .withColumnNames(columnNames)
                    .withColumnIdentifiers(List.of(AssemblyReportIdentifiers.ID, AssemblyReportIdentifiers.COUNT))
                    .withRowIdentifiers(List.of(AssemblyReportIdentifiers.SINGLE_DISTR))
                    .build());
        }
        return distribution;
    }

    private Plot createHistogram(FrequencyDistribution fd, String title, String xTitle, String yTitle) {
        FunctionPlot plot = new FunctionPlotImpl(title);
        // Setup happens inside a no-undo block, so naming, histogram mode, data and history are
        // applied without undo steps.
        plot.startNoUndoBlock();
        plot.setName(title);
        plot.setHistogram(true);
        // Histogram series are built from the frequency distribution through the shared
        // DataSeriesTools helper; the title arguments become the axis labels.
        DataSeries data = DataSeriesTools.getHistogramDataSeriesFor(fd, 100, DataSeriesTools.ID_VALUATOR, "Read count", xTitle, yTitle, true);
        plot.addData(data);
        // A history entry records the plot's creation, tied to the application context given to
        // the constructor.
        HistoryEntry entry = new HistoryEntry(title + " plot created", context);
        plot.addHistory(entry);
        plot.endNoUndoBlock();
        return plot;
    }

    @Override
    public void removeMatch(int referenceNumber, BasicSequence bs) {
        // Reverses addMatch for the per-reference counts; the read length is moved to the
        // non-matched distribution while readLengths keeps it, so the later subtraction counts
        // this read as unmatched.
        removeFromFrequencyDistribution(matchesPerReference, referenceNumber);
        notMatchedReadLengths.add(bs.getLength());
        // Mirrors addMatch: only reads without the reverse annotation were counted as forward, so
        // only those are taken off.
        if (bs.hasAnnotation("assembly_reverse")) {
            // decrement nothing for reverse
        } else {
            removeFromFrequencyDistribution(forwardMatchesPerReference, referenceNumber);
        }
    }

    @Override
    public void removePairedMatch(int referenceNumber, BasicSequence bs1, BasicSequence bs2, int distance) {
        // Each mate is taken back separately, then the pair count and its distance are removed
        // once, matching addPairedMatch.
        removeMatch(referenceNumber, bs1);
        removeMatch(referenceNumber, bs2);
        removeFromFrequencyDistribution(pairedMatchesPerReference, referenceNumber);
        removeFromFrequencyDistribution(pairedEndDistances, distance);
    }

    @Override
    public void removeBrokenPairMatch(int referenceNumber, BasicSequence bs) {
        removeMatch(referenceNumber, bs);
        // The length is looked up as a value in brokenPairReadLengths, which addBrokenPairMatch
        // filled with the same read's length.
        removeFromFrequencyDistribution(brokenPairReadLengths, bs.getLength());
    }

    private static void removeFromFrequencyDistribution(FrequencyDistribution fd, long value) {
        // Removes the value only when its count is positive, so a remove with no matching add
        // leaves the distribution unchanged.
        if (fd.getCount(value) > 0) {
            fd.remove(value);
        }
    }

    @Override
    public void setScaffoldFeatureProvider(Mapper<String, Iterator<Feature>> scaffoldFeatureMapper) {
        // Must be set before the report is built to get the scaffold-split contig table; null
        // turns it off.
        this.scaffoldFeatureProvider = scaffoldFeatureMapper;
    }
}
