package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter.ExpressionValue;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.DbQualifierKey;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.clc.util.umi.BarcodeTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqMatchInfo;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqBarcodeStrategy;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqFeatureIdStrategy;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqParameters;
import com.zalvevio.api.genomics.base.rnaseq.feature.FeatureNameUtils;
import com.zalvevio.api.genomics.base.rnaseq.match.ConvertedMatchResult;
import com.zalvevio.api.genomics.base.rnaseq.match.MultiAlignMatchResult;
import com.zalvevio.api.genomics.base.rnaseq.match.MultiAlignMatchResultConverter;
import com.zalvevio.api.genomics.base.rnaseq.match.RnaSeqMatchInfoRemapper;
import com.zalvevio.genomics.base.algo.rnaseq.biotype.BiotypeKey;
import com.zalvevio.genomics.base.algo.rnaseq.biotype.Biotypes;
import com.zalvevio.genomics.base.algo.rnaseq.biotype.FeatureTypeForBiotype;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.HitTypeTools.HitTypeDetailed;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.HitTypeTools.HitTypeInfo;
import com.zalvevio.genomics.base.algo.rnaseq.rna.datatypes.GeneExpressionValue;
import com.zalvevio.genomics.base.algo.rnaseq.rna.datatypes.SparseBitSet;
import com.zalvevio.genomics.base.algo.rnaseq.rna.datatypes.TranscriptExpressionValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.ToIntFunction;

import org.eclipse.collections.api.list.primitive.ByteList;
import org.eclipse.collections.api.list.primitive.ImmutableByteList;
import org.eclipse.collections.api.map.primitive.MutableIntLongMap;
import org.eclipse.collections.api.map.primitive.MutableObjectIntMap;
import org.eclipse.collections.impl.factory.Sets;
import org.eclipse.collections.impl.factory.primitive.ByteLists;
import org.eclipse.collections.impl.factory.primitive.ObjectIntMaps;
import org.eclipse.collections.impl.map.mutable.primitive.MutableIntLongMapFactoryImpl;

/**
 * Builds summary elements used when calculating the expression of RNA-seq features
 * <p>
 * The summary elements are counts, RPKM, and TPM for genes and transcripts. The expression data is built up by <ul>
 * <li> Adding information about the genes and transcripts with {@code addGeneInfo} and {@code addTranscriptInfo}
 * <li> Calling {@code doneSetup}, which indicates the end of the gene / transcript setup
 * <li> Calling {@code countUpdateAmbiguityGraph} with all reads to update the ambiguity graph. All reads must be
 * included if a sequence could have many mappings
 * <li> Calling {@code doneCounting}, which makes the various maps used when assigning reads to genes or transcripts
 * <li> Converting the multi-align match results with {@code convertMatches} and reporting the converted match to a
 * {@link MultiAlignConsumer}
 * <li> Calling {@code countMatches} with the match result and hit info. The counts will not be correct until
 * all sequences are added and {@code doneMapping} is called
 * <li> Calling {@code doneMapping}, which performs the final calculations of counts, RPKM, and TPM
 * </ul>
 * <p>
 * A note on the terminology -- the terminology is related to whether the splice sites of the reads match the
 * splice sites of the features. Often the terminology is about whether the reads match the transcripts/genes
 * perfectly, except that there might be a gap between splicing sites. However, this is only true for the
 * case where every splice site (and thus interval) is included in the transcripts and genes. Transcripts and
 * genes can be added with intervals omitted, and the intevals treated for the shared/unique computations
 * will be only the intervals included. In order to index into the transcripts/genes with
 * sparse indexes, we have introduced the mapping to the simpler shared/unique definitions and terminology.
 */
public abstract class AbstractRnaExpression extends AbstractMatchInfoToGeneMapper
                implements RnaSeqExpressionBuilder {

    /**
     * An error message used in multiple locations in this class.
     */
    public static final String MISSING_BARCODE =
            "All input sequences must have UMIs when grouping by UMIs";

    List<GeneInfo> genes = CreateList.of();
    List<TranscriptInfo> transcripts = CreateList.of();

    private List<Collection<GeneInfo>> genesPerChromosome;
    private List<Collection<TranscriptInfo>> transcriptsPerChromosome;

    /**
     * Used to contain a copy of the value from {@link RnaSeqParameters#getCoverageBias}.
     * The value determines how the normalization will be performed
     */
    private final RnaSeqInterpreter.CoverageBias coverageBias;

    /**
     * Used to determine the RPDM/RPKM for a gene with no transcripts.
     *
     * When we use exons, we should not calculate RPKM for genes without
     * exons, since we don't want to "use exon counts to get RPKM". When we
     * do not use exons, we normally approximate the exon length with the
     * gene length, so we should be able to calculate RPKM.
     */
    private final boolean rpkmForEmptyTranscript;

    /**
     * Determines how paired reads counts when making report summaries
     */
    private final RnaSeqInterpreter.PairedReadsCountingScheme pairedReadsCountingScheme;

    /**
     * The genome containing gene locations
     */
    protected final Genome genome;

    /**
     * The number of hairpin spike-ins in the reference genome
     */
    private final long numSpikeIns;

    /**
     * The chr index from which hairpin spike-ins start
     */
    private final long chrIndexOfFirstSpikeIn;

    /**
     * The maximum number of hits found for a read. Used for
     * assessing whether a read may have been cut off at a large
     * number of hits.
     */
    private final int maxHitsReads;

    /**
     * The consumer of all hits found (including one hit by a paired read where
     * the other hit is not found)
     */
    private final RnaSeqHitConsumer hitConsumer;

    /**
     * Whether to aggregated expression value calculations (RPKM, TPM) from UMI barcodes.
     */
    private final boolean countExpressionValuesFromUmis;

    /**
     * Whether the UMI barcodes for proper pair reads were sorted so they occur in contiguous sections.
     * Counting UMI barcodes is much simpler when sorted, as we only need to save the previous barcode
     * for each gene to know when a barcode has been seen before.
     */
    private final boolean sortedByUmi;

    /**
     * The strategy used for extracting UMI barcodes from input sequences.
     */
    private final RnaSeqBarcodeStrategy barcodeStrategy;

    /**
     * How to get a unique identifier + display name from a {@code Feature}
     */
    protected final RnaSeqFeatureIdStrategy featureIdStrategy;

    /**
     * The parameters used by the report
     */
    final RnaSeqReportData reportData;

    /**
     * Unique count sum. Used for calculating RPKM
     */
    private int totalUniqueCount;

    /**
     * Shared count sum. Used for calculating RPKM
     */
    private int totalSharedCount;


    private final AmbiguityGraphBuilder ambiguityGraphBuilder;

    private final SharedReadsDistributorStrategy.SharedReadsDistributorStrategyBuilder sharedReadsDistributorBuilder;

    private SharedReadsDistributorStrategy sharedReadsDistributor = null;

    /**
     * When a read is shared between more than one gene/transcript then this tool helps figure out which one it should belong to
     */
    private final HitTypeTools hitTypeTools;

    /**
     * What state the instance of this class is in. The instance goes through
     * the following states in order: {@code INIT, COUNTING, MAPPING, DONE}.
     */
    private State state = State.INIT;

    /**
     * Biotype
     */
    private final boolean reportBiotypes;

    private final boolean reportBiotypesForGenes;
    private final boolean reportBiotypesForTranscripts;

    private final MutableObjectIntMap<String> biotypeCounts = ObjectIntMaps.mutable.empty();

    /**
     * Ihe information used for tracking coverage on the feature length
     */
    private final boolean countLengthCoverageForGenes;
    /**
     * Percent positions run 0..100 inclusive, which is 101 buckets. The arrays below get one extra
     * slot so that updateChangeInCoverage can decrement at end + 1 when end is 100.
     */
    private static final int PERCENT_BUCKETS = 101;
    private final int[] changeInCoveragePerPosition500to1000 = new int[PERCENT_BUCKETS+1];
    private final int[] changeInCoveragePerPosition1001to2000 = new int[PERCENT_BUCKETS+1];
    private final int[] changeInCoveragePerPosition2001to5000 = new int[PERCENT_BUCKETS+1];
    private final int[] changeInCoveragePerPosition5001to10000 = new int[PERCENT_BUCKETS+1];
    private long totalCoverageMatches = 0;

    // includes spike in matches
    private long totalMatches = 0;

    private long spikeInMatches = 0;
    private long matchesToFeaturesLongerThan10000 = 0;
    private MutableIntLongMap featureLengthDistribution = MutableIntLongMapFactoryImpl.INSTANCE.empty();

    /**
     * Strandedness
     */
    private long numberOfReadsAssignedForward = 0;
    private long numberOfReadsAssignedReverse = 0;
    private long numberOfReadsOnlyMappedToWrongStrand = 0;

    private long numberOfProperPairedReadsMapped = 0;
    private long numberOfProperPairedReadsMappedWithPossibleReadThroughAdapter = 0;

    /**
     * The number the RPKM and TPM are scaled with
     */
    public static final double ONE_MILLION = 1.0E6d;
    public static final double KILO_MILLION = 1.0E9d;

    /**
     * The possible states of the processing
     */
    private enum State {

        /**
         * Nothing registered
         */
        INIT,

        /**
         * Adding info about features and updating the ambiguity graph
         */
        COUNTING,

        /**
         * Determining to which gene or transcript a read belongs
         */
        MAPPING,

        /**
         * Done processing
         */
        DONE;

        /**
         * Same as this.ordinal() >= that.ordinal(). The states are declared in processing order.
         */
        public boolean isAtOrAfter(State that) {
            if(this == that) {
                return true;
            }
            return this.ordinal() > that.ordinal();
        }

        public boolean isNotAfter(State that) {
            return this.ordinal() <= that.ordinal();
        }

    }

    /**
     * True unless the reference has both genes and transcripts. With that reference type, the
     * explicit parameter decides.
     */
    private static boolean rpkmForEmptyTranscripts(RnaSeqParameters parms) {
        RnaSeqInterpreter.ReferenceType referenceType = parms.getReferenceType();
        boolean rpkmWithoutTranscripts = parms.isRpkmWithoutTranscripts();
        return referenceType != RnaSeqInterpreter.ReferenceType.GENOME_ANNOTATED_WITH_GENES_AND_TRANSCRIPTS ||
                rpkmWithoutTranscripts;
    }

    /**
     * Creates an instance of this class. Genes and transcripts should be registered with {@code addGeneInfo}
     * and {@code addTranscriptInfo}
     */
    AbstractRnaExpression(RnaSeqExpressionBuilderInput input) {
        super(input.getParameters().getStrandSpecific());

        this.genome = input.getGenome();
        RnaSeqParameters parameters = input.getParameters();
        this.coverageBias = parameters.getCoverageBias();
        this.pairedReadsCountingScheme = parameters.getPairedReadsCountingScheme();
        this.countExpressionValuesFromUmis = input.isCountExpressionValuesFromUmi();
        this.reportData = new RnaSeqReportData(countExpressionValuesFromUmis);
        this.maxHitsReads = parameters.getMaxAlignments();
        this.rpkmForEmptyTranscript = rpkmForEmptyTranscripts(parameters);
        this.reportBiotypesForGenes = reportBiotypesForGenes(parameters);
        this.reportBiotypesForTranscripts = reportBiotypesForTranscripts(parameters);
        this.reportBiotypes = reportBiotypesForGenes || reportBiotypesForTranscripts;
        this.countLengthCoverageForGenes = countLengthCoverageForGenes(parameters);
        this.hitConsumer = input.getHitConsumer();

        // The builder is given this instance and is shared with the EM distributor built from it
        // in doneCounting.
        this.ambiguityGraphBuilder = new AmbiguityGraphBuilder(this);
        sharedReadsDistributorBuilder = new EMSharedReadsDistributor.Builder(parameters.getMinEmDifference(), parameters.getMaxEmIterations(), ambiguityGraphBuilder);
        TranscriptThenGeneHitTypeFinderStrategy transcriptThenGene = new TranscriptThenGeneHitTypeFinderStrategy();
        this.hitTypeTools = new HitTypeTools(transcriptThenGene);
        this.numSpikeIns = input.getNumSpikeIns();
        // Spike-ins are taken to be the last chromosomes in the genome. Example: 27 chromosomes
        // with 2 spike-ins puts the first spike-in at index 25.
        this.chrIndexOfFirstSpikeIn = genome.size() - numSpikeIns;
        this.sortedByUmi = input.isSortedByUmi();
        this.barcodeStrategy = input.getBarcodeStrategy();
        this.featureIdStrategy = input.getFeatureIdStrategy();
    }

    /**
     * Only the feature type matching the reference type is registered.
     */
    protected void registerBiotypes(Feature feature, FeatureTypeForBiotype featureType) {

        if(featureType == FeatureTypeForBiotype.GENE && !reportBiotypesForGenes) {
            return;
        }
        if(featureType == FeatureTypeForBiotype.TRANSCRIPT && !reportBiotypesForTranscripts) {
            return;
        }

        Biotypes b = new Biotypes(feature, featureType);
        if(b.hasAnyValue()) {
            BiotypeKey lowestPriorityKeyWithValue = b.getLowestPriorityKeyWithValue();
            String value = b.getValueForKey(lowestPriorityKeyWithValue);
            // Adding 0 only makes sure the biotype is present in the map with a count of 0. Read
            // totals are added later by extractBiotypeCounts.
            biotypeCounts.addToValue(value, 0);
        }

    }


    @Override
    public void addDataToReport(RnaSeqReportCalculator report) {
        for(GeneInfo gi:genes) {
            report.addGeneInfo(gi.transcriptCount);
        }
        for(TranscriptInfo ti:transcripts) {
            // getExons is not equivalent to exon count given by input, but
            // the number of exons defined by region(s): all intervals in the
            // feature, grouped into a region, are used as the count.
            report.addTranscriptInfo(ti.getExons(), ti.getLength());
        }
        report.addData(reportData);

        if (reportBiotypes) {
            report.setBiotypeCounts(biotypeCounts);
        }

        report.setFeatureLengthCoverage500to1000(calculateCoverage(changeInCoveragePerPosition500to1000));
        report.setFeatureLengthCoverage1001to2000(calculateCoverage(changeInCoveragePerPosition1001to2000));
        report.setFeatureLengthCoverage2001to5000(calculateCoverage(changeInCoveragePerPosition2001to5000));
        report.setFeatureLengthCoverage5001to10000(calculateCoverage(changeInCoveragePerPosition5001to10000));
        report.setTotalCoverageMatches(totalCoverageMatches);

        report.setTotalMatches(totalMatches);
        report.setSpikeInMatches(spikeInMatches);
        report.setMatchesToFeaturesLongerThan10000(matchesToFeaturesLongerThan10000);

        FrequencyDistribution fd = new FrequencyDistribution();
        featureLengthDistribution.forEachKeyValue((int length, long count) -> {
            fd.add(length, count);
        });
        report.setFeatureLengthDistribution(fd);

        report.setNumberOfReadsAssignedForward(numberOfReadsAssignedForward);
        report.setNumberOfReadsAssignedReverse(numberOfReadsAssignedReverse);
        report.setNumberOfReadsOnlyMappedToWrongStrand(numberOfReadsOnlyMappedToWrongStrand);
        report.setNumberOfProperPairedReadsMapped(numberOfProperPairedReadsMapped);
        report.setNumberOfProperPairedReadsMappedWitPossibleReadThroughAdapter(numberOfProperPairedReadsMappedWithPossibleReadThroughAdapter);
    }

    private static MapOfCounts<Integer> calculateCoverage(int[] changeInCoveragePerPosition) {
        MapOfCounts<Integer> coveragePerPosition = MapOfCounts.createEmpty();
        int coverage=0;
        for (int i = 0; i < changeInCoveragePerPosition.length; i++) {
            int changeInCoverage = changeInCoveragePerPosition[i];
            coverage+=changeInCoverage;
            if (coverage>0) {
                coveragePerPosition.add(i, coverage);
            } else  if (coverage<0) {
                throw new IllegalStateException("Coverage cannot be negative.");
            }
        }
        return coveragePerPosition;
    }

    private boolean reportBiotypesForGenes(RnaSeqParameters params) {
        RnaSeqInterpreter.ReferenceType referenceType = params.getReferenceType();
        return referenceType.equals(RnaSeqInterpreter.ReferenceType.GENOME_ANNOTATED_ONLY_WITH_GENES);
    }

    private boolean reportBiotypesForTranscripts(RnaSeqParameters params) {
        RnaSeqInterpreter.ReferenceType referenceType = params.getReferenceType();
        return referenceType.equals(RnaSeqInterpreter.ReferenceType.GENOME_ANNOTATED_WITH_GENES_AND_TRANSCRIPTS);
    }

    /**
     * Gene-only hits add to length coverage only for these reference types. For the other types,
     * only transcript hits do.
     */
    private boolean countLengthCoverageForGenes(RnaSeqParameters params) {
        RnaSeqInterpreter.ReferenceType referenceType = params.getReferenceType();
        return referenceType.equals(RnaSeqInterpreter.ReferenceType.GENOME_ANNOTATED_ONLY_WITH_GENES) ||
                referenceType.equals(RnaSeqInterpreter.ReferenceType.ONE_REFERENCE_PER_TRANSCRIPT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int numberOfTranscripts() {
        isDoneSetup();
        return transcripts.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int numberOfGenes() {
        isDoneSetup();
        return genes.size();
    }

    /**
     * Throws only in INIT. Every later state counts as set up.
     */
    private void isDoneSetup() {
        if (state.isNotAfter(State.INIT)) {
            throw new IllegalStateException("Not done initializing");
        }
    }

    /**
     * Returns the total lengths of all transcripts (length of
     * desired region)
     *
     * @return length array of all transcripts, indexed
     * in order of insertion as transcripts were added
     */
    @Override
    public final int[] getTranscriptLengths() {
        return transcripts.stream()
                .mapToInt(t -> t.getLength())
                .toArray();
    }

    /**
     * Returns the total lengths of all genes (length of
     * desired region)
     *
     * @return length array of all genes, indexed
     * in order of insertion as transcripts were added
     */
    @Override
    public final int[] getGeneLengths() {
        return genes.stream()
                .mapToInt(GeneInfo::getLength)
                .toArray();
    }

    /**
     * Returns the lengths of the gene exons containing a transcript (length of
     * desired region). If there were no transcripts, this will be the gene length
     *
     * @return length array of all transcripts, indexed
     * in order of insertion as transcripts were added
     */
    @Override
    public int[] getTranscriptToGeneLengths() {
        // Each transcript gets its gene's exon length, falling back to the gene length when that
        // is 0.
        return transcripts.stream()
                .mapToInt(t -> genes.get(t.getGeneIndex()).exonLength())
                .toArray();
    }

    @Override
    public int getGeneIndexForTrancriptIndex(int transcriptIndex) {
        return transcripts.get(transcriptIndex).geneIndex;
    }

    private void checkState(State expectedState) {
        if (state != expectedState) {
            throw new IllegalStateException("Expected to be in state " + expectedState + ", got " + state);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void doneSetup() {
        checkState(State.INIT);
        // The state must change before the totals below, because numberOfGenes and
        // numberOfTranscripts throw while still in INIT.
        state = State.COUNTING;

        reportData.totalLengthReference = this.genome.getLength();
        reportData.totalReferences = this.genome.size();
        reportData.totalGenes = numberOfGenes();
        reportData.totalTranscripts = numberOfTranscripts();

        doneSetupInner();
    }

    protected abstract void doneSetupInner();

    /**
     * Proper pairs add one node for both mates. A broken pair adds each mate separately, with the
     * second mate flagged so its strand is read as second-of-pair.
     */
    @Override
    public void countUpdateAmbiguityGraph(MultiAlignMatchResult match) {
        if (match.isPaired()) {
            if (match.isProperPaired()) {
                countUpdateAmbiguityGraphPaired(
                        match.getMatchInfosFirstOfPair(), match.getMatchInfosSecondOfPair());
            } else {
                countUpdateAmbiguityGraphOneRead(match.getMatchInfosFirstOfPair(), false);
                countUpdateAmbiguityGraphOneRead(match.getMatchInfosSecondOfPair(), true);
            }
        } else {
            countUpdateAmbiguityGraphOneRead(match.getMatchInfosSingleRead(), false);
        }
    }

    private void countUpdateAmbiguityGraphPaired(List<? extends RnaSeqMatchInfo> matchesLeft, List<? extends RnaSeqMatchInfo> matchesRight) {
        // Both mates need at least one match. Otherwise the pair adds nothing to the graph.
        if (Null.isEmpty(matchesLeft) || Null.isEmpty(matchesRight)) {
            // One of the paired reads has no matches, so nothing is added to the graph
            return;
        }
        if (hasTranscripts()) {
            Set<Integer> transcriptIndexesLeft = transcriptIndexes(matchesLeft, false);
            Set<Integer> transcriptIndexesRight = transcriptIndexes(matchesRight, true);

            // The two proper paired reads must come from the same isoform
            Set<Integer> transcriptIndexes = HitTypeTools.intersection(transcriptIndexesLeft, transcriptIndexesRight);
            updateAmbiguityGraph(transcriptIndexes);
        } else {
            // No alternative transcripts, so all we have to deal with are paired reads
            // mis-matching, and can't get through that (producing wrong unique reads).
            // Use gene index instead
            Set<Integer> geneIndexesLeft = geneIndexes(matchesLeft, false);
            Set<Integer> geneIndexesRight = geneIndexes(matchesRight, true);

            Set<Integer> geneIndexes = HitTypeTools.intersectionNonEmpty(geneIndexesLeft, geneIndexesRight);
            updateAmbiguityGraph(geneIndexes);
        }
    }

    private void countUpdateAmbiguityGraphOneRead(List<? extends RnaSeqMatchInfo> matches, boolean secondOfPair) {
        if (!Null.isEmpty(matches)) {
            if (hasTranscripts()) {
                Set<Integer> transcriptIndexes = transcriptIndexes(matches, secondOfPair);
                updateAmbiguityGraph(transcriptIndexes);
            } else {
                Set<Integer> geneIndexes = geneIndexes(matches, secondOfPair);
                updateAmbiguityGraph(geneIndexes);
            }
        }
    }

    private void updateAmbiguityGraph(Set<Integer> indexes) {
        // Reads that hit no gene or transcript add nothing to the graph.
        if (!indexes.isEmpty()) {
            // One node per distinct set of indexes. The builder counts how often each set occurs.
            SparseBitSet sbs = SparseBitSet.of(indexes.stream().mapToInt(i -> i).toArray());
            ambiguityGraphBuilder.countAndUpdateMap(sbs);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void doneCounting(Activity activity, int threadCount) {
        checkState(State.COUNTING);
        state = State.MAPPING;

        // Find exon unions for genes.
        // The intervals of transcripts must be included by the gene (guaranteed by
        // addTranscriptInfo)
        List<Set<Interval>> intervals = new ArrayList<>(genes.size());
        // Placeholders, so that set(index) works for any gene. Genes without transcripts keep null
        // and are handled as empty below.
        for (int i = 0; i < genes.size(); i++) {
            intervals.add(null);
        }
        for (TranscriptInfo ti : transcripts) {
            Region r = ti.getRegion();
            int index = ti.getGeneIndex();
            GeneInfo gi = genes.get(index);
            // This uses the transcript's full region size, before any overlap between transcripts
            // is removed.
            gi.longestTranscript = Math.max(gi.longestTranscript, r.getSize());
            if (intervals.get(index) == null) {
                intervals.set(index, new HashSet<Interval>());
            }
            // The set drops intervals repeated across transcripts, so gi.exons counts distinct
            // intervals.
            for (Interval i : r) {
                intervals.get(index).add(i);
            }
        }

        for (int geneIndex = 0; geneIndex < genes.size(); geneIndex++) {
            GeneInfo gi = genes.get(geneIndex);
            Set<Interval> intervalSet = intervals.get(geneIndex);
            // A gene without transcripts gets its full length as exon length only when RPKM
            // without transcripts is allowed. Otherwise it gets 0, which makes its RPKM 0.
            if (Null.isEmpty(intervalSet)) {
                gi.exons = 0;
                if (rpkmForEmptyTranscript) {
                    gi.setExonLength(gi.getLength());
                } else {
                    gi.setExonLength(0);
                }
            } else {
                gi.exons = intervalSet.size();
                Region r = RegionTools.getOrderedRegionWithoutOverlaps(new Region(intervalSet.iterator()));
                // A zero-size union falls back to the gene length under the same rule as a gene
                // without transcripts.
                if (rpkmForEmptyTranscript && r.getSize() == 0) {
                    gi.setExonLength(gi.getLength());
                } else {
                    gi.setExonLength(r.getSize());
                }
            }
        }

        // Built only after the exon lengths are set. getLuckyGene and getLuckyTranscript need this
        // distributor, so they work only after doneCounting.
        this.sharedReadsDistributor = this.sharedReadsDistributorBuilder.build(genes, transcripts);
        this.sharedReadsDistributor.doneCounting(activity, threadCount);
    }

    /**
     * Temporarily store a {@link ConvertedMatchResult} before counting it, together with the hit type info used
     * to determine which information is stored in the match. Use with countMatches().
     */
    @Override
    public final ConvertedMatchForCounting convertMatches(MultiAlignMatchResult match, Random random, RnaSeqMatchInfoRemapper remapper, MultiAlignMatchResultConverter converter) {
        // Classifies the read and rewrites its matches for output. The hit info is returned with
        // the converted match so that countMatches can count it later without classifying it
        // again.
        ConvertedMatchForCounting result;
        if (match.isPaired()) {
            if (match.isProperPaired()) {
                result = convertMatchProperPaired(match, random, remapper, converter);
            } else {
                result = convertMatchBrokenPaired(match, random, remapper, converter);
            }
        } else {
            result = convertMatchSingle(match, random, remapper, converter);
        }
        return result;
    }

    /**
     * Pairs the converted match with the hit infos used to make it. countMatches needs the same
     * infos.
     */
    public static class ConvertedMatchForCounting {

        private final ConvertedMatchResult convertedMatch;
        private final HitTypeInfos infos;

        ConvertedMatchForCounting(ConvertedMatchResult convertedMatch, HitTypeInfos infos) {
            this.convertedMatch = convertedMatch;
            this.infos = infos;
        }

        public ConvertedMatchResult getConvertedMatch() {
            return convertedMatch;
        }

        public HitTypeInfos getInfos() {
            return infos;
        }
    }

    /**
     * One hit info and remapped match per mate. Single reads and proper pairs fill only the first,
     * broken pairs fill both.
     */
    static class HitTypeInfos {
        private final HitTypeInfo hitTypeInfo1;
        private final HitTypeInfo hitTypeInfo2;
        private final RnaSeqMatchInfo remap1;
        private final RnaSeqMatchInfo remap2;

        private HitTypeInfos(HitTypeInfo hitTypeInfo1, HitTypeInfo hitTypeInfo2, RnaSeqMatchInfo remap1, RnaSeqMatchInfo remap2) {
            this.hitTypeInfo1 = hitTypeInfo1;
            this.hitTypeInfo2 = hitTypeInfo2;
            this.remap1 = remap1;
            this.remap2 = remap2;
        }

        /**
         * Spliced if either remapped mate is spliced. A missing remap counts as not spliced.
         */
        boolean isSpliced() {
            return (remap1 != null && remap1.isSplicedMatch()) || (remap2 != null && remap2.isSplicedMatch());
        }

        /**
         * Counts the remapped matches present: 0, 1 or 2.
         */
        public int readCount() {
            int count = 0;
            if (remap1 != null) {
                count++;
            }
            if (remap2 != null) {
                count++;
            }
            return count;
        }

    }

    /**
     * What the length coverage, strandedness and biotype code needs from either a gene or a
     * transcript.
     */
    private interface FeatureInfo {

        String BIOTYPE_KEY = "Biotype";

        Biotypes getBiotypes();

        int getTotalCount();

        /**
         * @return The length of the feature
         */
        int getLength();

        /**
         * @return The start position, where the first position has index 0
         */
        int getStartPosition();

        /**
         * @return The end position, where the last position has index {@code length-1} (so after sorting alignments on
         * position its length + end position is larger than from any alignmments within this feature)
         */
        int getEndPosition();

        /**
         * @return The strand that the feature is on
         */
        Region.Strand getStrand();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void countMatches(MultiAlignMatchResult match, HitTypeInfos infos) throws CountMatchException {
        // Counted once per match result, whatever its hit type, including unmapped reads and
        // spike-ins.
        totalMatches++;
        if (match.isPaired()) {
            if (match.isProperPaired()) {
                countMatchProperPaired(match, infos);
            } else {
                countMatchBrokenPaired(match, infos);
            }
        } else {
            countMatchSingle(match, infos);
        }
    }

    /**
     * Counts the match as a spike-in when its gene lies on one of the last numSpikeIns
     * chromosomes. Returns whether it was counted, so callers can avoid counting twice. Hits
     * without a gene never count.
     */
    private boolean countIfSpikeIn(HitTypeInfo info) {
        Integer geneIndex = info.geneIndex;
        if(geneIndex == null) {
            return false;
        }
        GeneInfo geneInfo = genes.get(geneIndex);
        int chrIndex = geneInfo.chrIndex;
        if(chrIndex < chrIndexOfFirstSpikeIn) {
            return false;
        }
        spikeInMatches++;
        return true;
    }

    /**
     * Paired reads are counted without barcodes. Paired distance is recorded only when both mates
     * have a match.
     */
    private void countMatchProperPaired(MultiAlignMatchResult match, HitTypeInfos infos) {
        HitTypeInfo info = infos.hitTypeInfo1;
        addCount(match, ReadsType.PAIRED, info, infos.isSpliced(), null);  // No need for barcodes for paired reads
        RnaSeqMatchInfo mi = info.match;
        RnaSeqMatchInfo miPair = info.matchPair;
        if (mi != null && miPair != null) {
            int pairedDistance = match.getPairedDistance(mi, miPair);
            reportData.addPairedDistance(pairedDistance);
        }
        countIfSpikeIn(info);
        countStrandednessForProperPaired(match, info);
        countFeatureLengthCoverage(info);
        countReadThroughAdapters(match, info);
    }

    /**
     * Intergenic hits keep their original matches. Gene hits only get the new match count.
     * Transcript hits are remapped onto the transcript region.
     */
    private ConvertedMatchForCounting convertMatchProperPaired(MultiAlignMatchResult match, Random random, RnaSeqMatchInfoRemapper remapper, MultiAlignMatchResultConverter converter) {
        HitTypeInfo info = hitTypeTools.findAccurateTypeProperPaired(match, random, this);
        ConvertedMatchResult remappedCasMatch = null;
        RnaSeqMatchInfo remappedLeft = null;
        RnaSeqMatchInfo remappedRight = null;
        RnaSeqMatchInfo mi = info.match;
        RnaSeqMatchInfo miPair = info.matchPair;
        switch (info.hitType) {
            case UNMAPPED:
                remappedCasMatch = converter.noMatchPaired(match);
                break;
            case TOO_MANY_HITS:
                remappedCasMatch = converter.noMatchPairedTooMany(match);
                break;
            case SHARED_GENE:
            case UNIQUE_GENE:
                remappedLeft = withNewMatchCount(remapper, mi, info.matchCount);
                remappedRight = withNewMatchCount(remapper, miPair, info.matchCount);
                remappedCasMatch = converter.matchPaired(match, mi, remappedLeft, miPair, remappedRight);
                break;
            case UNIQUE_INTERGENIC:
            case SHARED_INTERGENIC:
                remappedCasMatch = converter.matchPaired(match, mi, mi, miPair, miPair);
                break;
            case SHARED_GENE_SHARED_TRANSCRIPT:
            case SHARED_GENE_UNIQUE_TRANSCRIPT:
            case UNIQUE_GENE_SHARED_TRANSCRIPT:
            case UNIQUE_GENE_UNIQUE_TRANSCRIPT:
                TranscriptInfo ti = transcripts.get(info.transcriptIndex);
                GeneInfo gi = genes.get(ti.getGeneIndex());
                Region region = ti.getRegion();
                remappedLeft = remapTranscriptMatch(remapper, mi, info.matchCount, genome, gi.chrIndex, region);
                remappedRight = remapTranscriptMatch(remapper, miPair, info.matchCount, genome, gi.chrIndex, region);
                remappedCasMatch = converter.matchPaired(match, mi, remappedLeft, miPair, remappedRight);
                break;
        }
        // Proper pairs use only the first hit info. The second stays null.
        HitTypeInfos infos = new HitTypeInfos(info, null, remappedLeft, remappedRight);
        return new ConvertedMatchForCounting(remappedCasMatch, infos);
    }

    private void countMatchBrokenPaired(MultiAlignMatchResult match, HitTypeInfos infos) {
        HitTypeInfo infoLeft = infos.hitTypeInfo1;
        HitTypeInfo infoRight = infos.hitTypeInfo2;

        RnaSeqMatchInfo leftPossiblyRemapped = infos.remap1;
        RnaSeqMatchInfo rightPossiblyRemapped = infos.remap2;

        // Count mapped split, deletion or map. These cases mean that a
        // transcript fragment was found
        boolean splicedLeft = leftPossiblyRemapped == null ? false : leftPossiblyRemapped.isSplicedMatch();
        addCount(match, ReadsType.BROKEN, infoLeft, splicedLeft, null);  // TODO: Get proper barcode support when counting broken pairs
        boolean splicedRight = rightPossiblyRemapped == null ? false : rightPossiblyRemapped.isSplicedMatch();
        addCount(match, ReadsType.BROKEN, infoRight, splicedRight, null);

        countStrandednessForPartOfBrokenPaired(match, infoLeft, false);
        countStrandednessForPartOfBrokenPaired(match, infoRight, true);

        // only count spike-in for one of the mappings
        // TODO: Count in paired reads to spike-ins
        boolean firstSpikeIn = countIfSpikeIn(infoLeft);
        // A broken pair adds at most one spike-in match, even when both mates hit spike-ins.
        if (!firstSpikeIn) {
            countIfSpikeIn(infoRight);
        }
    }

    private ConvertedMatchForCounting convertMatchBrokenPaired(MultiAlignMatchResult match, Random random, RnaSeqMatchInfoRemapper remapper, MultiAlignMatchResultConverter converter) {
        HitTypeInfo infoLeft = hitTypeTools.findAccurateType(match, random, this, false);
        HitTypeInfo infoRight = hitTypeTools.findAccurateType(match, random, this, true);
        RnaSeqMatchInfo remappedLeft = remapBrokenPair(infoLeft, remapper);
        RnaSeqMatchInfo remappedRight = remapBrokenPair(infoRight, remapper);
        RnaSeqMatchInfo miLeft = infoLeft.match;
        RnaSeqMatchInfo miRight = infoRight.match;
        ConvertedMatchResult remappedCasMatch = converter.matchBrokenPaired(match, miLeft, remappedLeft, miRight, remappedRight);
        HitTypeInfos infos = new HitTypeInfos(infoLeft, infoRight, remappedLeft, remappedRight);
        return new ConvertedMatchForCounting(remappedCasMatch, infos);
    }

    /**
     * Unmapped and too-many-hit mates have no remapped match. countMatchBrokenPaired then treats
     * them as not spliced.
     */
    private final RnaSeqMatchInfo remapBrokenPair(HitTypeInfo info, RnaSeqMatchInfoRemapper remapper) throws IllegalStateException {
        RnaSeqMatchInfo mi = info.match;
        switch (info.hitType) {
            case UNMAPPED:
                return null;
            case TOO_MANY_HITS:
                return null;
            case SHARED_GENE:
            case UNIQUE_GENE:
                return withNewMatchCount(remapper, mi, info.matchCount);
            case UNIQUE_INTERGENIC:
            case SHARED_INTERGENIC:
                return mi;
            case SHARED_GENE_SHARED_TRANSCRIPT:
            case SHARED_GENE_UNIQUE_TRANSCRIPT:
            case UNIQUE_GENE_SHARED_TRANSCRIPT:
            case UNIQUE_GENE_UNIQUE_TRANSCRIPT:
                TranscriptInfo ti = transcripts.get(info.transcriptIndex);
                GeneInfo gi = genes.get(ti.getGeneIndex());
                return remapTranscriptMatch(remapper, mi, info.matchCount, genome, gi.chrIndex, ti.getRegion());
            default:
                throw new IllegalStateException(info.hitType.toString() + " is an unknown hit type");
        }
    }

    private static RnaSeqMatchInfo remapTranscriptMatch(RnaSeqMatchInfoRemapper remapper, RnaSeqMatchInfo matchInfo, int matchCount, Genome genome, int chrIndex, Region region) {
        return remapper.remapTranscriptMatch(matchInfo, matchCount, genome, chrIndex, region);
    }

    private static RnaSeqMatchInfo withNewMatchCount(RnaSeqMatchInfoRemapper remapper, RnaSeqMatchInfo matchInfo, int newMatchCount) {
        return remapper.withNewMatchCount(matchInfo, newMatchCount);
    }

    private void countMatchSingle(MultiAlignMatchResult match, HitTypeInfos infos) throws CountMatchException {
        HitTypeInfo info = infos.hitTypeInfo1;
        RnaSeqMatchInfo possiblyRemapped = infos.remap1;
        boolean spliced = possiblyRemapped == null ? false : possiblyRemapped.isSplicedMatch();

        final byte[] barcode;
        if (countExpressionValuesFromUmis) {
            BasicSequence sequenceWithBarcode = match.getSequenceWithBarcode();
            barcode = barcodeStrategy.getBarcode(sequenceWithBarcode);
            // In UMI mode every single read must carry a barcode. The exception is thrown before
            // addCount, so this read changes no counts or statistics here.
            if (barcode == null) {
                throw new CountMatchException(MISSING_BARCODE);
            }

        } else {
            // We don't need barcodes
            barcode = null;
        }

        addCount(match, ReadsType.SINGLE, info, spliced, barcode);
        countStrandednessForSingle(match, info);
        countFeatureLengthCoverage(info);
        countIfSpikeIn(info);
    }

    private ConvertedMatchForCounting convertMatchSingle(MultiAlignMatchResult match, Random random, RnaSeqMatchInfoRemapper remapper, MultiAlignMatchResultConverter converter) {
        HitTypeInfo info = hitTypeTools.findAccurateType(match, random, this, false);
        ConvertedMatchResult convertedMatch = null;
        RnaSeqMatchInfo remapped = null;
        RnaSeqMatchInfo mi = info.match;
        switch (info.hitType) {
            case UNMAPPED:
                convertedMatch = converter.noMatchSingle(match);
                break;
            case TOO_MANY_HITS:
                convertedMatch = converter.noMatchSingleTooMany(match);
                break;
            case SHARED_GENE:
            case UNIQUE_GENE:
                remapped = withNewMatchCount(remapper, mi, info.matchCount);
                convertedMatch = converter.matchSingle(match, mi, remapped);
                break;
            case UNIQUE_INTERGENIC:
            case SHARED_INTERGENIC:
                convertedMatch = converter.matchSingle(match, mi, mi);
                break;
            case SHARED_GENE_SHARED_TRANSCRIPT:
            case SHARED_GENE_UNIQUE_TRANSCRIPT:
            case UNIQUE_GENE_SHARED_TRANSCRIPT:
            case UNIQUE_GENE_UNIQUE_TRANSCRIPT:
                TranscriptInfo ti = transcripts.get(info.transcriptIndex);
                GeneInfo gi = genes.get(ti.getGeneIndex());
                remapped = remapTranscriptMatch(remapper, mi, info.matchCount, genome, gi.chrIndex, ti.getRegion());
                convertedMatch = converter.matchSingle(match, mi, remapped);
                break;
        }
        HitTypeInfos infos = new HitTypeInfos(info, null, remapped, null);
        return new ConvertedMatchForCounting(convertedMatch, infos);
    }

    /**
     * Adds info for overview report and calls hit consumers registered at constructor
     */
    private void addCount(MultiAlignMatchResult match, ReadsType type, HitTypeInfo info, boolean spliced, byte[] barcode) {
        // Counting is only allowed between doneCounting and doneMapping, because the exon lengths
        // and the shared-read distributor must exist by then.
        checkState(State.MAPPING);
        // Depends on the read type and the paired counting scheme. A zero means this read type
        // does not count under the scheme, but the multi-match statistics above it are still
        // recorded.
        int count = type.count(pairedReadsCountingScheme);

        GeneInfo geneInfo = info.geneIndex != null ? genes.get(info.geneIndex) : null;
        if (!countExpressionValuesFromUmis) {
            reportData.addMultiMatchCount(type, info.matchCount);
            if (count != 0) {
                reportData.addMatchCount(type, info, spliced, count);
            }
        } else {
            int umiGroupSize = 1;
            // With UMIs, one input sequence can stand for a group of reads. Read statistics are
            // multiplied by the group size. Example: group size 3 and count 1 give three
            // multi-match entries and a match count of 3.
            if(match.getSequenceWithBarcode().hasAnnotation("MOL_BARCODE_GROUP_SIZE")) {
                umiGroupSize = BarcodeTools.getBarcodeGroupSize(match.getSequenceWithBarcode());
            }

            for (int i = 0; i < umiGroupSize; i++) {
                reportData.addMultiMatchCount(type, info.matchCount);
            }
            if (count != 0) {
                reportData.addMatchCount(type, info, spliced, count * umiGroupSize);
            }

            //These barcodes do not come from the group size: counting the barcode
            //table always adds one to these, even if the total group size is larger
            //
            if (barcode != null && geneInfo != null) {
                // The bytes are wrapped in a list so that barcodes compare by content. Two byte
                // arrays compare only by identity.
                ImmutableByteList barcodeByteList = ByteLists.immutable.of(barcode);
                boolean newUmiBarcode = geneInfo.recordBarcodeReturnIsNew(barcodeByteList);
                // A barcode already seen for this gene stops here. The read statistics above are
                // kept, but no gene or transcript count and no hit consumer call is made. Barcodes
                // are only checked when both a barcode and a gene are present, so reads without
                // either are counted normally.
                if (!newUmiBarcode) {
                    // We've seen this barcode before; continue without
                    // updating reportData, transcriptInfo or geneInfo.
                    return;
                }

                // The count is not increased by the group size since we don't count every transcript/gene.
                // Note that this is consistent with how barcodeCountTables etc. are counted in clc_dae when
                // detecting the features from the raw reads. It is also consistent with how we normalize
                // and scale the expression values with rpkm/tpm.
                reportData.addMultiUmiCount(type, info.matchCount);
                reportData.addUmiCount(type, info, spliced, count);

            }
        }
        if (count == 0) {
            // If this sequence is for a paired read, count will be 0 for the corresponding broken read and vice versa.
            // If this is the case we won't receive any additional information by calling addCount in either case.
            return;
        }
        // The transcript is null for gene-only and intergenic hits. In the switch below, geneInfo
        // is used for every gene type and transcriptInfo for every transcript type, so those
        // indexes must be set for those types.
        TranscriptInfo transcriptInfo = info.transcriptIndex != null ? transcripts.get(info.transcriptIndex) : null;
        hitConsumer.onHit(match, type, info, count, geneInfo, transcriptInfo);
        // Gene-only hits also go into the intron counts. Transcript hits go into exon or exon-exon
        // counts depending on whether the read is spliced. Intergenic hits change only the totals
        // used as the RPKM denominator.
        switch (info.hitType) {
            case SHARED_GENE:
                geneInfo.sharedCount += count;
                geneInfo.sharedIntronCount += count;
                totalSharedCount += count;
                break;
            case UNIQUE_GENE:
                geneInfo.uniqueCount += count;
                totalUniqueCount += count;
                geneInfo.uniqueIntronCount += count;
                break;
            case UNIQUE_INTERGENIC:
                totalUniqueCount += count;
                break;
            case SHARED_INTERGENIC:
                totalSharedCount += count;
                break;
            case SHARED_GENE_SHARED_TRANSCRIPT:
                geneInfo.sharedCount += count;
                totalSharedCount += count;
                transcriptInfo.sharedCount += count;
                if (spliced) {
                    transcriptInfo.sharedExonExonCount += count;
                    geneInfo.sharedExonExonCount += count;
                } else {
                    transcriptInfo.sharedExonCount += count;
                    geneInfo.sharedExonCount += count;
                }
                break;
            case SHARED_GENE_UNIQUE_TRANSCRIPT:
                geneInfo.sharedCount += count;
                totalSharedCount += count;
                transcriptInfo.uniqueCount += count;

                if (spliced) {
                    transcriptInfo.uniqueExonExonCount += count;
                    geneInfo.sharedExonExonCount += count;
                } else {
                    transcriptInfo.uniqueExonCount += count;
                    geneInfo.sharedExonCount += count;
                }
                break;
            case UNIQUE_GENE_SHARED_TRANSCRIPT:
                geneInfo.uniqueCount += count;
                totalUniqueCount += count;
                transcriptInfo.sharedCount += count;
                if (spliced) {
                    geneInfo.uniqueExonExonCount += count;
                    transcriptInfo.sharedExonExonCount += count;
                } else {
                    geneInfo.uniqueExonCount += count;
                    transcriptInfo.sharedExonCount += count;
                }
                break;
            // uniquelyDetected is set only here. doneMapping turns it into each gene's
            // detected-transcript count.
            case UNIQUE_GENE_UNIQUE_TRANSCRIPT:
                geneInfo.uniqueCount += count;
                transcriptInfo.uniqueCount += count;
                transcriptInfo.uniquelyDetected = true;
                totalUniqueCount += count;
                if (spliced) {
                    transcriptInfo.uniqueExonExonCount += count;
                    geneInfo.uniqueExonExonCount += count;
                } else {
                    transcriptInfo.uniqueExonCount += count;
                    geneInfo.uniqueExonCount += count;
                }
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void doneMapping() {
        checkState(State.MAPPING);
        state = State.DONE;

        // Calculate detected transcripts
        for (TranscriptInfo ti : transcripts) {
            int index = ti.getGeneIndex();
            GeneInfo gi = genes.get(index);
            if (ti.uniquelyDetected) {
                gi.detectedTranscripts += 1;
            }
        }

        // The total includes intergenic reads, because addCount also adds them to totalUniqueCount
        // and totalSharedCount.
        int totalCount = totalUniqueCount + totalSharedCount;
        calculateTranscriptRpkmAndTpm(totalCount);
        calculateGeneRpkmAndTpm(totalCount);

        // Only one level is counted. Gene biotypes take precedence when both flags are set.
        if (reportBiotypesForGenes) {
            extractBiotypeCounts(genes);
        } else if (reportBiotypesForTranscripts) {
            extractBiotypeCounts(transcripts);
        }

    }

    /**
     * Two passes: relative RPKM needs each gene's highest transcript RPKM, and TPM needs the sum
     * over all transcripts, and both are known only after the first pass.
     */
    private void calculateTranscriptRpkmAndTpm(int totalCount) {
        double[] maxRpkm = new double[genes.size()];
        double rpkmSumTranscripts = 0.0;

        boolean lengthNormalization = isLengthNormalizationInRpkmAndTpm();

        // Initial calculation of RPKM and max RPKM per gene.
        for (TranscriptInfo ti : transcripts) {
            if (lengthNormalization) {
                // With length normalization turned off, TPM is the share of all reads scaled to a
                // million, and RPKM is set to the same value. Example: 50 of 1000 reads gives
                // 50,000.
                ti.tpm = ONE_MILLION * ti.getTotalCount() / totalCount;
                ti.rpkm = ti.tpm;
            } else {
                ti.recalculateRPKM(totalCount);
            }

            int index = ti.getGeneIndex();
            maxRpkm[index] = Math.max(maxRpkm[index], ti.rpkm);
            rpkmSumTranscripts += ti.rpkm;
        }

        for (TranscriptInfo ti : transcripts) {
            int index = ti.getGeneIndex();
            double rpkmMax = maxRpkm[index];
            // Example: transcripts of one gene at RPKM 4 and 2 get relative values 1.0 and 0.5. If
            // every transcript of a gene has 0, each gets 1.0.
            ti.recalculateRelativeRPKM(rpkmMax);
            if (!lengthNormalization) {
                ti.recalculateTPM(rpkmSumTranscripts);
            }
        }
    }

    /**
     * In the length-normalized branch, the TPM denominator is the sum of gene counts only, not the
     * overall total used for transcripts.
     */
    private void calculateGeneRpkmAndTpm(int totalCount) {
        boolean lengthNormalization = isLengthNormalizationInRpkmAndTpm();
        if (lengthNormalization) {
            int totalCountForLengthNormalizedTpm = 0;
            for (GeneInfo gi : genes) {
                // Genes with transcripts, or any gene when RPKM without transcripts is off, are
                // counted from exon reads only. Otherwise all reads on the gene are used.
                boolean onlyUseExonCounts = gi.transcriptCount >= 1 || !rpkmForEmptyTranscript;
                totalCountForLengthNormalizedTpm += gi.getTotalCount(onlyUseExonCounts);
            }
            for (GeneInfo gi : genes) {
                boolean onlyUseExonCounts = gi.transcriptCount >= 1 || !rpkmForEmptyTranscript;
                gi.tpm = calculateTPM(gi.getTotalCount(onlyUseExonCounts), totalCountForLengthNormalizedTpm);
                gi.rpkm = gi.tpm;
            }
        } else {
            double rpkmSumGenes = 0.0;
            for (GeneInfo gi : genes) {
                // The second argument is true only for a gene without transcripts when RPKM
                // without transcripts is allowed. In that case every read on the gene counts, not
                // just the exon reads.
                gi.rpkm = gi.calculateRPKM(totalCount, (gi.transcriptCount < 1 && rpkmForEmptyTranscript));
                rpkmSumGenes += gi.rpkm;
            }

            for (GeneInfo gi : genes) {
                gi.tpm = calculateTPM(gi.rpkm, rpkmSumGenes);
            }
        }
    }

    /**
     * UNBIASED uses ordinary length-based RPKM. TARGETED and THREE_PRIME use count shares without
     * lengths. Any other value throws.
     */
    private boolean isLengthNormalizationInRpkmAndTpm(){
        boolean lengthNormalization;
        switch (coverageBias) {
            case UNBIASED:
                lengthNormalization = false;
                break;
            case TARGETED:
            case THREE_PRIME:
                lengthNormalization = true;
                break;
            default:
                throw new IllegalArgumentException("Unexpected coverage bias " + coverageBias);
        }
        return lengthNormalization;
    }

    private void countStrandednessForSingle(MultiAlignMatchResult match, HitTypeInfo info) {
        countStrandedness(match.getMatchInfosSingleRead(),
                info, info.match, false, 1);
    }

    private void countStrandednessForPartOfBrokenPaired(MultiAlignMatchResult match, HitTypeInfo info, boolean secondOfPair) {
        if (secondOfPair) {
            countStrandedness(match.getMatchInfosSecondOfPair(), info, info.match, secondOfPair, 1);
        } else {
            countStrandedness(match.getMatchInfosFirstOfPair(), info, info.match, secondOfPair, 1);
        }
    }

    /**
     * Strandedness is judged from the first mate if it supports the assigned feature, otherwise
     * from the second. The pair counts as 2.
     */
    private void countStrandednessForProperPaired(MultiAlignMatchResult matches, HitTypeInfo info) {
        final RnaSeqMatchInfo match;
        final boolean secondOfPair;
        if (firstMatchMatched(info)) {
            match = info.match;
            secondOfPair = false;
        } else {
            match = info.matchPair;
            secondOfPair = true;
        }

        // The first-of-pair match list is used only to decide whether an unmapped pair still had
        // matches on the wrong strand.
        countStrandedness(matches.getMatchInfosFirstOfPair(), info, match, secondOfPair, 2);
    }

    /**
     * Count the strandedness. We only count the strandedness for reads that uniquely map to the same non-intergenic region (transcript or gene).
     * Thus we only test the strandedness of that same region. Reads that hit non-intergenic regions on both strands can nevertheless give
     * both forward and reversed read counts.
     */
    private void countStrandedness(List<? extends RnaSeqMatchInfo> allMatchesForSingleOrFirstOfPair, HitTypeInfo info, RnaSeqMatchInfo match, boolean secondOfPair, int count) {
        FeatureInfo feature = getFeatureForHitTypeForStrandedness(info);
        if(feature != null) {
            countStrandedness(info.hitType, match, feature, secondOfPair, count);
        } else if (!strand.equals(RnaSeqInterpreter.StrandSpecific.BOTH_STRANDS)) {
            if(info.hitType.equals(HitTypeTools.HitTypeDetailed.UNMAPPED)) {
                if(!allMatchesForSingleOrFirstOfPair.isEmpty()) {
                    numberOfReadsOnlyMappedToWrongStrand += count;
                }
            }
        }
    }

    /**
     * Only gene and transcript hits count. Other types fall through without counting.
     */
    private void countStrandedness(HitTypeDetailed hitType, RnaSeqMatchInfo match, FeatureInfo feature, boolean secondOfPair, int count) {
        switch (hitType) {
            case SHARED_GENE:
            case UNIQUE_GENE:
            case SHARED_GENE_SHARED_TRANSCRIPT:
            case SHARED_GENE_UNIQUE_TRANSCRIPT:
            case UNIQUE_GENE_SHARED_TRANSCRIPT:
            case UNIQUE_GENE_UNIQUE_TRANSCRIPT:

                if (RnaSeqInterpreter.StrandSpecific.FORWARD.rightStrand(feature.getStrand(), match.isReversed(), secondOfPair)) {
                    numberOfReadsAssignedForward += count;
                } else {
                    numberOfReadsAssignedReverse += count;
                }
                break;

        }
    }

    /**
     * Per-match totals for the length/coverage report. totalCoverageMatches and the length
     * distribution are counted for every match with a feature, even when the feature length falls
     * in no coverage bucket.
     */
    private void countFeatureLengthCoverage(HitTypeInfo info) {
        FeatureInfo feature = getFeatureForHitTypeForFeatureLengthCoverage(info);
        if(feature != null) {
            totalCoverageMatches++;
            // Written as 10000 + 1 so the boundary matches the 5001..10000 bucket, whose upper end
            // is inclusive.
            if (10000+1 <= feature.getLength()) {
                matchesToFeaturesLongerThan10000++;
            }

            featureLengthDistribution.addToValue(feature.getLength(), 1);

            boolean firstMatchMatched = firstMatchMatched(info);
            // Coverage uses only the mates that support the assigned feature themselves (see
            // matchMatched). A mate mapped elsewhere adds no span.
            boolean secondMatchMatched = info.matchPair != null && secondMatchMatched(info);
            if(firstMatchMatched && secondMatchMatched) {
                countFeatureLengthCoverageForPairedReadBothMatched(info.match, info.matchPair, feature);
            } else if(firstMatchMatched) {
                countFeatureLengthCoverage(info.match, feature);
            } else if(secondMatchMatched) {
                countFeatureLengthCoverage(info.matchPair, feature);
            }
        }
    }

    private boolean firstMatchMatched(HitTypeInfo info) {
        return matchMatched(info, false);
    }

    private boolean secondMatchMatched(HitTypeInfo info) {
        return matchMatched(info, true);
    }

    /**
     * Whether this mate alone, on its own strand rule, hits the gene or transcript that the whole
     * read was assigned to. Intergenic, unmapped and too-many-hit types never count as matched.
     */
    private boolean matchMatched(HitTypeInfo info, boolean secondOfPair) {
        RnaSeqMatchInfo match = secondOfPair ? info.matchPair : info.match;
        switch (info.hitType) {
            case UNMAPPED:
            case TOO_MANY_HITS:
            case UNIQUE_INTERGENIC:
            case SHARED_INTERGENIC:
                return false;
            case SHARED_GENE:
            case UNIQUE_GENE:
                Set<Integer> geneIndices = geneIndex(match, strand, secondOfPair);
                return geneIndices.contains(info.geneIndex);
            case SHARED_GENE_SHARED_TRANSCRIPT:
            case SHARED_GENE_UNIQUE_TRANSCRIPT:
            case UNIQUE_GENE_SHARED_TRANSCRIPT:
            case UNIQUE_GENE_UNIQUE_TRANSCRIPT:
                Optional<Integer> transcriptIndex = transcriptIndex(match, strand, secondOfPair);
                return transcriptIndex.isPresent() && transcriptIndex.get().equals(info.transcriptIndex);
            default:
                throw new IllegalArgumentException("Unexpected hit type " + info.hitType);
        }
    }


    /**
     * Whether to use this match for coverage should be based on the hit type of the full read
     */
    private FeatureInfo getFeatureForHitTypeForFeatureLengthCoverage(HitTypeInfo info) {
        return getFeatureForHitType(info, countLengthCoverageForGenes);
    }

    private FeatureInfo getFeatureForHitTypeForStrandedness(HitTypeInfo info) {
        return getFeatureForHitType(info, true);
    }

    /**
     * Gene-only hits return the gene only when includeGeneHits is true. Transcript hits always
     * return the transcript. Strandedness always includes genes, while coverage does so only for
     * some reference types.
     */
    private FeatureInfo getFeatureForHitType(HitTypeInfo info, boolean includeGeneHits) {
        switch (info.hitType) {
            case UNMAPPED:
            case TOO_MANY_HITS:
            case UNIQUE_INTERGENIC:
            case SHARED_INTERGENIC:
                return null;
            case SHARED_GENE:
            case UNIQUE_GENE:
                if(includeGeneHits) {
                    return genes.get(info.geneIndex);
                } else {
                    return null;
                }
            case SHARED_GENE_SHARED_TRANSCRIPT:
            case SHARED_GENE_UNIQUE_TRANSCRIPT:
            case UNIQUE_GENE_SHARED_TRANSCRIPT:
            case UNIQUE_GENE_UNIQUE_TRANSCRIPT:
                return transcripts.get(info.transcriptIndex);
            default:
                throw new IllegalArgumentException("Unexpected hit type " + info.hitType);
        }
    }

    private void countFeatureLengthCoverageForPairedReadBothMatched(
            RnaSeqMatchInfo matchFirstOfPair, RnaSeqMatchInfo matchSecondOfPair,
            FeatureInfo feature) {
        int matchStartFirst = getMatchStartInReference(matchFirstOfPair);
        int matchEndFirst = getMatchEndInReference(matchFirstOfPair);
        int matchStartSecond = getMatchStartInReference(matchSecondOfPair);
        int matchEndSecond = getMatchEndInReference(matchSecondOfPair);
        // If either mate starts at or past the feature end, the pair adds no coverage at all, even
        // when the other mate lies inside the feature.
        if (matchStartFirst >= feature.getEndPosition() || matchStartSecond >= feature.getEndPosition()) {
            return;
        }
        int featureLength = feature.getLength();
        int normalizedMatchStartFirst = normalizeMatchStart(matchStartFirst, feature);
        int normalizedMatchEndFirst = normalizeMatchEnd(matchEndFirst, feature);
        int normalizedMatchStartSecond = normalizeMatchStart(matchStartSecond, feature);
        int normalizedMatchEndSecond = normalizeMatchEnd(matchEndSecond, feature);
        // On the minus strand the percent range is mirrored so that 0 is always the feature's 5'
        // end. Example: 25..27 becomes 100-27..100-25 = 73..75. Both ends must be read before
        // either one is overwritten, which is why the original start is saved first.
        if (feature.getStrand()==Region.Strand.MINUS) {
            int originalNormalizedMatchStartFirst = normalizedMatchStartFirst;
            normalizedMatchStartFirst = 100-normalizedMatchEndFirst;
            normalizedMatchEndFirst = 100-originalNormalizedMatchStartFirst;

            int originalNormalizedMatchStartSecond = normalizedMatchStartSecond;
            normalizedMatchStartSecond = 100-normalizedMatchEndSecond;
            normalizedMatchEndSecond = 100-originalNormalizedMatchStartSecond;
        }
        int[] changeInCoverageToUpdate = getChangeInCoveragePerPositionToUpdate(featureLength);
        // Overlapping mates are recorded as one span covering both, so the bases they share are
        // not counted twice. Mates that are apart get one span each.
        if (isFirstAndSecondOverlapping(normalizedMatchStartFirst, normalizedMatchEndFirst, normalizedMatchStartSecond, normalizedMatchEndSecond)) {
            updateChangeInCoverage(changeInCoverageToUpdate, Math.min(normalizedMatchStartFirst, normalizedMatchStartSecond), Math.max(normalizedMatchEndFirst, normalizedMatchEndSecond));
        } else {
            updateChangeInCoverage(changeInCoverageToUpdate, normalizedMatchStartFirst, normalizedMatchEndFirst);
            updateChangeInCoverage(changeInCoverageToUpdate, normalizedMatchStartSecond, normalizedMatchEndSecond);
        }
        return;
    }

    /**
     * Closed ranges, so spans that only touch (end1 == start2) also count as overlapping and are
     * merged.
     */
    private boolean isFirstAndSecondOverlapping(int start1, int end1, int start2, int end2) {
        return (start1 <= end2) && (start2 <= end1);
    }

    private void countFeatureLengthCoverage(RnaSeqMatchInfo match, FeatureInfo feature) {
        int matchStart = getMatchStartInReference(match);
        int matchEnd = getMatchEndInReference(match);
        if (matchStart >= feature.getEndPosition()) {
            return;
        }
        int featureLength = feature.getLength();
        int normalizedMatchStart = normalizeMatchStart(matchStart, feature);
        int normalizedMatchEnd = normalizeMatchEnd(matchEnd, feature);
        if (feature.getStrand()==Region.Strand.MINUS) {
            int originalNormalizedMatchStart = normalizedMatchStart;
            normalizedMatchStart = 100-normalizedMatchEnd;
            normalizedMatchEnd = 100-originalNormalizedMatchStart;
        }
        int[] changeInCoverageToUpdate = getChangeInCoveragePerPositionToUpdate(featureLength);
        updateChangeInCoverage(changeInCoverageToUpdate, normalizedMatchStart, normalizedMatchEnd);
    }

    /**
     * Records one covered span [start, end] in a difference array: +1 at start and -1 just past
     * end. Summing the array in calculateCoverage then gives the coverage per bucket. A null array
     * means the feature length is outside every tracked range, and the call does nothing.
     */
    public void updateChangeInCoverage(int[] changeInCoverage, int start, int end) {
        if (changeInCoverage!=null) {
            // A start outside the array is dropped silently rather than clamped, so no bucket is
            // counted for this span.
            if (start < 0 || changeInCoverage.length <= start) {
                return;
            }
            // end + 1 must also fit. With PERCENT_BUCKETS + 1 = 102 slots, end = 100 writes its
            // decrement at index 101. A larger end drops the whole span, including its +1, so the
            // increments and decrements stay paired.
            if (end + 1 < 0 || changeInCoverage.length <= end + 1) {
                return;
            }
            changeInCoverage[start]++;
            changeInCoverage[end + 1]--;
        }
    }

    private static int getMatchStartInReference(RnaSeqMatchInfo match) {
        return match.getReferenceStartPosition();
    }

    private static int getMatchEndInReference(RnaSeqMatchInfo match) {
        return match.getReferenceEndPosition();
    }
    /**
     * Converts a start position into a percent of the feature length, rounding down. Example:
     * feature start 1000, length 2000, match start 1500 gives floor(100 * 500 / 2000) = 25.
     */
    private int normalizeMatchStart(int matchStart, FeatureInfo feature) {
        return (int) Math.floor(100d * (matchStart - feature.getStartPosition()) / feature.getLength());
    }

    /**
     * Rounds up, so a short match still reaches the bucket it ends in. Example: feature start
     * 1000, length 2000, match end 1530 gives ceil(100 * 530 / 2000) = ceil(26.5) = 27.
     */
    private int normalizeMatchEnd(int matchEnd, FeatureInfo feature) {
        return (int) Math.ceil(100d * (matchEnd - feature.getStartPosition()) / feature.getLength());
    }

    /**
     * The ranges are inclusive and do not overlap. A length below 500 or above 10000 returns null,
     * and no coverage is recorded for it (see updateChangeInCoverage).
     */
    private int[] getChangeInCoveragePerPositionToUpdate(int featureLength) {
        if (500<=featureLength && featureLength<=1000) {
            return changeInCoveragePerPosition500to1000;
        } else if (1001<=featureLength && featureLength<=2000) {
            return changeInCoveragePerPosition1001to2000;
        } else if (2001<=featureLength && featureLength<=5000) {
            return changeInCoveragePerPosition2001to5000;
        } else if (5001<=featureLength && featureLength<=10000) {
            return changeInCoveragePerPosition5001to10000;
        } else {
            return null;
        }
    }

    /**
     * Counts proper pairs that may have read through into the adapter. This happens when the
     * reconstructed full reads stick out past each other. It is only called for proper pairs, and
     * every mapped hit type below expects both info.match and info.matchPair to be present.
     */
    private void countReadThroughAdapters(MultiAlignMatchResult matchResult, HitTypeInfo info) {
        switch (info.hitType) {
            case SHARED_GENE:
            case UNIQUE_GENE:
            case UNIQUE_INTERGENIC:
            case SHARED_INTERGENIC:
            case SHARED_GENE_SHARED_TRANSCRIPT:
            case SHARED_GENE_UNIQUE_TRANSCRIPT:
            case UNIQUE_GENE_SHARED_TRANSCRIPT:
            case UNIQUE_GENE_UNIQUE_TRANSCRIPT:
                numberOfProperPairedReadsMapped++;
                RnaSeqMatchInfo matchFirstOfPair = info.match;
                RnaSeqMatchInfo matchSecondOfPair = info.matchPair;
                // Both mates must be on the same reference, otherwise the positions below cannot
                // be compared.
                if (matchFirstOfPair.getReferenceNumber()!=matchSecondOfPair.getReferenceNumber()) {
                    throw new IllegalArgumentException("The two reads in a proper paired read mapped to different reference.");
                }
                // The left mate is the one that is not reversed. If the first mate is reversed,
                // the pair order is swapped.
                RnaSeqMatchInfo matchLeftOfPair = matchFirstOfPair.isReversed() ? info.matchPair : info.match;
                RnaSeqMatchInfo matchRightOfPair = matchFirstOfPair.isReversed() ? info.match : info.matchPair;
                int readStartInReferenceLeftOfPair = getReadStartInReferenceIfUnalignedStartWasMatched(matchLeftOfPair);
                int readStartInReferenceRightOfPair = getReadStartInReferenceIfUnalignedStartWasMatched(matchRightOfPair);
                // The full right read starting before the full left read means the fragment is
                // shorter than the reads. Example: left reference start 100 with 5 unaligned bases
                // gives a read start of 95. A right read starting at 90 is then counted, and the
                // end check is skipped.
                if (readStartInReferenceRightOfPair < readStartInReferenceLeftOfPair) { // illegal orientation of a proper paired read
                    numberOfProperPairedReadsMappedWithPossibleReadThroughAdapter++;
                    break;
                }
                final int readLengthLeftOfPair;
                final int readLengthRightOfPair;
                if (!matchFirstOfPair.isReversed()) {
                    readLengthLeftOfPair = matchResult.getPairedReadFirstOfPairLength(matchFirstOfPair);
                    readLengthRightOfPair = matchResult.getPairedReadSecondOfPairLength(matchSecondOfPair);
                } else {
                    readLengthLeftOfPair = matchResult.getPairedReadSecondOfPairLength(matchSecondOfPair);
                    readLengthRightOfPair = matchResult.getPairedReadFirstOfPairLength(matchFirstOfPair);
                }
                int readEndInReferenceFirstOfPair = getReadEndInReferenceIfUnalignedEndWasMatched(matchLeftOfPair, readLengthLeftOfPair);
                int readEndInReferenceSecondOfPair = getReadEndInReferenceIfUnalignedEndWasMatched(matchRightOfPair, readLengthRightOfPair);
                // The left read, extended by its unaligned tail, ending past the right read's
                // extended end is also counted as possible read-through.
                if (readEndInReferenceFirstOfPair > readEndInReferenceSecondOfPair) { // overlapping proper paired read
                    numberOfProperPairedReadsMappedWithPossibleReadThroughAdapter++;
                }
                break;
        }
    }

    /**
     * Extends the alignment back over the unaligned start of the read. Example: reference start
     * 100 with the match starting at read position 5 gives 95.
     */
    private int getReadStartInReferenceIfUnalignedStartWasMatched(RnaSeqMatchInfo match) {
        return getMatchStartInReference(match) - match.getMatchStartPosition();
    }

    /**
     * Extends the alignment forward over the unaligned end. Example: reference end 300, read
     * length 100 and match end position 90 give 300 + 10 = 310.
     */
    private int getReadEndInReferenceIfUnalignedEndWasMatched(RnaSeqMatchInfo match, int readLength) {
        int unalignedEndLength = readLength - match.getMatchEndPosition();
        return  getMatchEndInReference(match) + unalignedEndLength;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getLuckyGene(Set<Integer> indexes, Random random) {
        // Needs the distributor built in doneCounting.
        return this.sharedReadsDistributor.getLuckyGene(indexes, random);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getLuckyTranscript(Set<Integer> indexes, Random random) {
        return this.sharedReadsDistributor.getLuckyTranscript(indexes, random);
    }

    @Override
    public Iterator<GeneInfo> getGenesWhenSetUp(Chromosome chr) {
        checkAtLeastInState(State.COUNTING);
        return getGenes(chr);
    }

    @Override
    public Iterator<GeneInfo> getGenesWhenDone(Chromosome chr) {
        checkAtLeastInState(State.DONE);
        return getGenes(chr);
    }

    private Iterator<GeneInfo> getGenes(Chromosome chr) {
        int chrIndex = getChromosomeIndex(chr);
        List<Collection<GeneInfo>> perChromosome = getGenesPerChromosome();
        return getInPerChromosomeList(chrIndex, perChromosome);
    }

    /**
     * Built once, on first use, from the genes as they are then. Genes added later do not appear.
     */
    private List<Collection<GeneInfo>> getGenesPerChromosome() {
        if(genesPerChromosome == null) {
            genesPerChromosome = createPerChromosomeList(genes, gene -> gene.chrIndex);
        }
        return genesPerChromosome;
    }

    /**
     * Passes when in the given state or any later one.
     */
    private void checkAtLeastInState(State atLeastInState) {
        if(!state.isAtOrAfter(atLeastInState)) {
            throw new IllegalStateException("Not ready; " + state + " is too early wrt " + atLeastInState);
        }
    }

    @Override
    public Iterator<TranscriptInfo> getTranscriptsWhenSetUp(Chromosome chr) {
        checkAtLeastInState(State.COUNTING);
        return getTranscripts(chr);
    }

    @Override
    public Iterator<TranscriptInfo> getTranscriptsWhenDone(Chromosome chr) {
        checkAtLeastInState(State.DONE);
        return getTranscripts(chr);
    }

    public Iterator<TranscriptInfo> getTranscriptsWhenDone(int chrIndex) {
        checkAtLeastInState(State.DONE);
        return getTranscripts(chrIndex);
    }

    private Iterator<TranscriptInfo> getTranscripts(Chromosome chr) {
        int chrIndex = getChromosomeIndex(chr);
        return getTranscripts(chrIndex);
    }

    private Iterator<TranscriptInfo> getTranscripts(int chrIndex) {
        List<Collection<TranscriptInfo>> perChromosome = getTranscriptsPerChromosome();
        return getInPerChromosomeList(chrIndex, perChromosome);
    }

    /**
     * Transcripts are placed by their gene's chromosome.
     */
    private List<Collection<TranscriptInfo>> getTranscriptsPerChromosome() {
        if(transcriptsPerChromosome == null) {
            transcriptsPerChromosome = createPerChromosomeList(transcripts, transcript -> {
                GeneInfo geneInfo = genes.get(transcript.getGeneIndex());
                return geneInfo.chrIndex;
            });
        }
        return transcriptsPerChromosome;
    }

    /**
     * A chromosome not in the genome throws instead of returning -1.
     */
    private int getChromosomeIndex(Chromosome chr) {
        int chromosomeIndex = genome.indexOf(chr);
        if (chromosomeIndex < 0) {
            throw new IllegalArgumentException("No such chromosome " + chr);
        }
        return chromosomeIndex;
    }

    /**
     * Per-gene counters and expression values. It has no public constructor: genes are created
     * through addGeneInfo, which sets the index.
     */
    class GeneInfo implements FeatureInfo, GeneStat {
        private final int geneIndex;
        final Region region;
        final int chrIndex;
        final Region.Strand strand;
        final String name;
        final String id;
        private int uniqueCount = 0;
        private int uniqueExonCount;
        private int uniqueExonExonCount;
        private int uniqueIntronCount;
        private int sharedCount = 0;
        private int sharedExonCount;
        private int sharedExonExonCount;
        private int sharedIntronCount;
        private double tpm;
        private double rpkm;
        private int exonLength;
        private int exons;
        private int detectedTranscripts;

        // Used for keeping track of the union of all exons when a gene has more than one transcript.
        private int transcriptCount;
        private int longestTranscript; // This is the longest transcript found in the biologist's files (without removing overlaps)

        private final Set<ClcKeyValue> recognizedAnnotations;
        private final Biotypes biotypes;

        /**
         * Every element is unique sequence for this gene. Initialized only when countExpressionValuesFromUmis is true
         * and sortedByUmi is false.
         *
         * For each read barcodes keep track of the barcodes we've seen for this gene, to make sure to only count expression
         * once for reads with the same UMI barcode found by the same gene. This is only used when sortedByUmi is false,
         * which is normally the case for regular RNA-seq reads and most fastq files. When sorted we know that when a barcode
         * come up for the second time it is the same as the one before it, so we only need to remember the barcode one
         * read ago.
         */
        private final Set<ByteList> barcodes;

        /**
         * The previous barcode seen that overlapped this gene. Used for reads with UMI barcodes sorted by barcode sequence.
         */
        private ByteList prevBarcode;

        GeneInfo(int geneIndex, int chrIndex, String name, Region region, Feature gene) {
            this(geneIndex, chrIndex, name,
                    gene != null ? featureIdStrategy.getGeneId(gene) : null, region,
                    gene != null ? getRecognizedAnnotations(gene.getAnnotationIterator()) : Collections.emptySet(), new Biotypes(gene, FeatureTypeForBiotype.GENE),
                    Collections.emptySet());
        }

        private GeneInfo(int geneIndex, int chrIndex, String name, String id, Region region, Set<ClcKeyValue> recognizedAnnotations, Biotypes biotypes, Set<ByteList> barcodes) {
            this.geneIndex = geneIndex;
            this.chrIndex = chrIndex;
            this.name = name;
            this.id = id;
            this.region = region;
            this.strand = region.getStrand();
            exonLength = 0;
            exons = 0;
            this.recognizedAnnotations = recognizedAnnotations;
            this.biotypes = biotypes;
            BiotypeKey biotypeKey = biotypes.getLowestPriorityKeyWithValue();
            if(biotypeKey != null) {
                this.recognizedAnnotations.add(new ClcKeyValue(BIOTYPE_KEY, biotypes.getValueForKey(biotypeKey)));
            }
            // The set is created only for unsorted UMI input. Sorted input needs just prevBarcode.
            if (countExpressionValuesFromUmis && !sortedByUmi) {
                this.barcodes = Sets.mutable.empty();
            } else {
                this.barcodes = null;
            }
        }

        /**
         * Copies every counter and expression value, so the renamed gene reports the same values
         * under the new name.
         */
        GeneInfo rename(String name) {
            GeneInfo copied = new GeneInfo(geneIndex, chrIndex, name, id, region, recognizedAnnotations, biotypes, barcodes);
            copied.uniqueCount = uniqueCount;
            copied.uniqueExonCount = uniqueExonCount;
            copied.uniqueExonExonCount = uniqueExonExonCount;
            copied.uniqueIntronCount = uniqueIntronCount;
            copied.sharedCount = sharedCount;
            copied.sharedExonCount = sharedExonCount;
            copied.sharedExonExonCount = sharedExonExonCount;
            copied.sharedIntronCount = sharedIntronCount;
            copied.tpm = tpm;
            copied.rpkm = rpkm;
            copied.exonLength = exonLength;
            copied.exons = exons;
            copied.detectedTranscripts = detectedTranscripts;
            copied.transcriptCount = transcriptCount;
            copied.longestTranscript = longestTranscript;
            return copied;
        }

        /**
         * useGeneReads selects all reads on the gene instead of exon reads only. The length is
         * always exonLength.
         */
        private double calculateRPKM(int totalCount, boolean useGeneReads) {
            int l = exonLength;
            int c = getTotalCount(!useGeneReads);
            return AbstractRnaExpression.calculateRPKM(totalCount, c, l);
        }

        private void setExonLength(int exonLength) {
            this.exonLength = exonLength;
        }

        /**
         * An exon length of 0 falls back to the full gene length. getTranscriptToGeneLengths
         * relies on this, so the value is never 0 for a gene with a non-empty region.
         */
        private int exonLength() {
            return exonLength == 0 ? getLength() : exonLength;
        }

        /**
         * @return The gene index
         */
        @Override
        public int getGeneIndex() {
            return geneIndex;

        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        /**
         * @return The start position, where the first position has index 0
         */
        @Override
        public int getStartPosition() {
            // Taken from the first and last intervals, which assumes the region's intervals are in
            // position order.
            return region.getIntervalAt(0).getFirstPos().getMin();
        }

        /**
         * @return The end position, where the last position has index {@code length-1} (so after sorting alignments on
         * position its length + end position is larger than from any alignmments within this feature)
         */
        @Override
        public int getEndPosition() {
            return region.getIntervalAt(region.numIntervals() - 1).getLastPos().getMax();
        }

        /**
         * @return The strand that the feature is on
         */
        @Override
        public Region.Strand getStrand() {
            return strand;
        }

        /**
         * @return The length of the gene
         */
        @Override
        public int getLength() {
            return region.getSize();
        }

        boolean isContaining(Region region) {
            return RnaSeqRegionUtils.isContaining(this.region, region);
        }

        boolean isContaining(Interval interval) {
            return RnaSeqRegionUtils.isContaining(region, interval);
        }

        boolean isContaining(int start, int end) {
            return RnaSeqRegionUtils.isContaining(region, start, end);
        }

        @Override
        public int getTotalCount() {
            // Whether exon-only counts are used depends on hasTranscripts() for the whole dataset,
            // not on this gene's own transcripts.
            return getTotalCount(hasTranscripts());
        }

        public int getTotalCount(boolean onlyUseExonCounts) {
            if (onlyUseExonCounts) {
                return uniqueExonCount + uniqueExonExonCount +
                        sharedExonExonCount + sharedExonCount;
            } else {
                return uniqueCount + sharedCount;
            }
        }

        Feature createTranscriptFromGeneInfo() {
            Feature f = new Feature(name, this.region);

            // Update transcript properties
            for (ClcKeyValue keyValue : recognizedAnnotations) {
                if (keyValue.getKey() != FeatureInfo.BIOTYPE_KEY) {
                    f.addAnnotation(keyValue.getKey(), keyValue.getValue());
                }
            }

            return f;
        }

        @Override
        public Biotypes getBiotypes() {
            return biotypes;
        }

        @Override
        public Feature asFeature(ExpressionValue expressionValue) {
            GeneExpressionValue builder = new GeneExpressionValue();
            builder.setRegion(region)
                    .setName(name)
                    .setRecognizedAnnotations(recognizedAnnotations)
                    .setTotalCount(getTotalCount())
                    .setUniqueCount(uniqueCount)
                    .setSharedCount(sharedCount)
                    .setUniqueExonCount(uniqueExonCount)
                    .setSharedExonCount(sharedExonCount)
                    .setUniqueExonExonCount(uniqueExonExonCount)
                    .setSharedExonExonCount(sharedExonExonCount)
                    .setUniqueIntronCount(uniqueIntronCount)
                    .setSharedIntronCount(sharedIntronCount)
                    .setExons(exons)
                    .setExonLength(exonLength)
                    .setRpkm(rpkm)
                    .setTpm(tpm)
                    .setExpressionValue(expressionValue);

            // Transcript counts are set only when the dataset has transcripts. The same flag is
            // passed on to done().
            boolean hasTranscripts = hasTranscripts();
            if(hasTranscripts) {
                builder.setTranscriptCount(transcriptCount);
                builder.setDetectedTranscripts(detectedTranscripts);
            }

            return builder.done(hasTranscripts);
        }

        @Override
        public int getUniqueCount() {
            return uniqueCount;
        }

        @Override
        public int getUniqueExonCount() {
            return uniqueExonCount;
        }

        @Override
        public int getUniqueExonExonCount() {
            return uniqueExonExonCount;
        }

        @Override
        public int getUniqueIntronCount() {
            return uniqueIntronCount;
        }

        @Override
        public int getSharedCount() {
            return sharedCount;
        }

        @Override
        public int getSharedExonCount() {
            return sharedExonCount;
        }

        @Override
        public int getSharedExonExonCount() {
            return sharedExonExonCount;
        }

        @Override
        public int getSharedIntronCount() {
            return sharedIntronCount;
        }

        @Override
        public double getTpm() {
            return tpm;
        }


        @Override
        public double getRpkm() {
            return rpkm;
        }

        /**
         * Returns whether the input barcode was observed for the first time for this gene.
         *
         * If reads have already been sorted by barcode, only the previous barcode needs to be tracked as
         * this will have the same value in a contiguous section of input reads. Otherwise a set will have
         * to be used. Therefore we give preference to sorted barcodes and fall back to a set.
         *
         * @param barcodeByteList the barcode to check.
         * @return true if the barcode has been seen for the first time, false if not.
         */
        private boolean recordBarcodeReturnIsNew(ByteList barcodeByteList) {
            // In sorted mode, only a repeat of the immediately previous barcode for this gene
            // counts as seen, so an earlier barcode that comes up again later counts as new. The
            // unsorted branch needs the barcode set, which exists only in UMI mode.
            boolean added;
            if (sortedByUmi) {
                // It's sorted by UMI, so only the previous barcode has to be compared
                if(prevBarcode != null && prevBarcode.equals(barcodeByteList)) {
                    added = false;
                } else {
                    prevBarcode = barcodeByteList;
                    added = true;
                }
            } else {
                // It's not sorted by barcode. Check if we have seen this read barcode before to determine
                // whether this was new or not.
                added = barcodes.add(barcodeByteList);
            }

            return added;
        }

        @Override
        public String toString() {
            return "GeneInfo [region " + region + ", name=" + name + "]";
        }

    }

    /**
     * Per-transcript counters and expression values. Positions are measured from the transcript
     * start, so its coordinates run from 0 to its length.
     */
    class TranscriptInfo implements FeatureInfo, TranscriptStat {

        /**
         * The transcript index amongst all transcripts
         */
        private final int transcriptIndex;

        /**
         * The gene index into the gene array. Initialized by the AbstractRnaExpression
         * initialization method to point into genes[].
         */
        private final int geneIndex;

        private String name;
        private final String id;
        private final Region region;
        private final int regionLength;
        private final Set<ClcKeyValue> recognizedAnnotations;
        private final Biotypes biotypes;
        final Region.Strand strand;
        /**
         * The 0-based position among the transcripts of the same gene, taken when the transcript
         * was accepted.
         */
        private final int transcriptInGeneIndex;
        boolean uniquelyDetected;
        private double tpm;
        private double relativeRPKM;
        private int uniqueCount = 0;
        private int sharedCount = 0;

        private int uniqueExonCount = 0;
        private int sharedExonCount = 0;
        private int uniqueExonExonCount = 0;
        private int sharedExonExonCount = 0;

        private double rpkm = 0.0;

        TranscriptInfo(int transcriptIndex, int geneIndex, Feature transcript, int transcriptInGeneIndex) {
            this.transcriptIndex = transcriptIndex;
            this.geneIndex = geneIndex;
            this.id = featureIdStrategy.getTranscriptId(transcript);
            this.name = FeatureNameUtils.getTranscriptName(transcript);
            this.region = transcript.getRegion();
            this.regionLength = this.region.getSize();
            this.recognizedAnnotations = getRecognizedAnnotations(transcript.getAnnotationIterator());
            this.biotypes = new Biotypes(transcript, FeatureTypeForBiotype.TRANSCRIPT);

            this.strand = region.getStrand();
            this.transcriptInGeneIndex = transcriptInGeneIndex;

            BiotypeKey biotypeKey = biotypes.getLowestPriorityKeyWithValue();
            if(biotypeKey != null) {
                this.recognizedAnnotations.add(new ClcKeyValue(BIOTYPE_KEY, biotypes.getValueForKey(biotypeKey)));
            }
        }

        private final double recalculateTPM(double rpkmSumTranscripts) {
            tpm = calculateTPM(rpkm, rpkmSumTranscripts);
            return tpm;
        }

        /**
         * A gene whose highest transcript RPKM is 0 gives each transcript 1.0 instead of dividing
         * by zero.
         */
        private final double recalculateRelativeRPKM(double rpkmMax) {
            if (rpkmMax == 0.0) {
                relativeRPKM = 1.0;
            } else {
                relativeRPKM = rpkm / rpkmMax;
            }
            return relativeRPKM;
        }

        public Region getRegion() {
            return region;
        }

        /**
         * The number of intervals in the region, which can differ from any exon count in the
         * input.
         */
        private int getExons() {
            return region.numIntervals();
        }

        private double recalculateRPKM(int total) {
            int l = getLength();
            int c = uniqueCount + sharedCount;
            rpkm = AbstractRnaExpression.calculateRPKM(total, c, l);
            return rpkm;
        }

        /**
         * @return The transcript index
         */
        @Override
        public int getTranscriptIndex() {
            return transcriptIndex;
        }

        /**
         * @return The tracking index (e.g. refseq id)
         */
        @Override
        public String getId() {
            return id;
        }

        /**
         * @return The transcript name
         */
        @Override
        public String getName() {
            return name;
        }

        /**
         * Sets the transcript name
         *
         * @param name The name to be set
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * @return The gene index, giving this transcript with {@code getGeneIndex} the same gene index as the {@code GeneInfo} element.
         */
        @Override
        public int getGeneIndex() {
            return geneIndex;
        }

        @Override
        public int getTotalCount() {
            // Only exon and exon-exon reads count.
            return uniqueExonCount + uniqueExonExonCount +
                    sharedExonExonCount + sharedExonCount;
        }

        /**
         * @return The start position, where the first position has index 0 (will be 0 for all transcripts)
         */
        @Override
        public int getStartPosition() {
            // Always 0, so any match position compared against a transcript is an offset within
            // the transcript.
            return 0;
        }

        /**
         * @return The end position, where the last position has index {@code length-1} (so after sorting alignments on
         * position its length + end position is larger than from any alignmments within this feature)
         */
        @Override
        public int getEndPosition() {
            return regionLength;
        }

        /**
         * @return Returns the strand.
         */
        @Override
        public Region.Strand getStrand() {
            return strand;
        }

        /**
         * @return The length of the transcript
         */
        @Override
        public int getLength() {
            return regionLength;
        }

        @Override
        public Biotypes getBiotypes() {
            return biotypes;
        }

        @Override
        public Feature asFeature(ExpressionValue expressionValue) {
            TranscriptExpressionValue builder = new TranscriptExpressionValue();
            GeneInfo gi = genes.get(getGeneIndex());
            builder.setRegion(getRegion())
                    .setGeneName(gi.name)
                    .setFeatureName(name)
                    .setTransciptIndex(transcriptInGeneIndex)
                    .setRecognizedAnnotations(recognizedAnnotations)
                    .setTranscriptCount(gi.transcriptCount)
                    .setTranscriptsDetected(gi.detectedTranscripts)
                    .setRelativeRPKM(relativeRPKM)
                    .setRpkm(rpkm).setTpm(tpm)
                    .setTotalCount(getTotalCount())
                    .setExonLength(getLength()).setExons(getExons())
                    .setUniqueExonCount(uniqueExonCount)
                    .setSharedExonCount(sharedExonCount)
                    .setUniqueExonExonCount(uniqueExonExonCount)
                    .setSharedExonExonCount(sharedExonExonCount)
                    .setExpressionValue(expressionValue);
            Feature f = builder.done();
            return f;
        }

        @Override
        public double getTpm() {
            return tpm;
        }

        @Override
        public double getRpkm() {
            return rpkm;
        }

        @Override
        public double getRelativeRpkm() {
            return relativeRPKM;
        }

        @Override
        public int getUniqueCount() {
            return uniqueCount;
        }

        @Override
        public int getUniqueExonCount() {
            return uniqueExonCount;
        }

        @Override
        public int getUniqueExonExonCount() {
            return uniqueExonExonCount;
        }

        @Override
        public int getSharedCount() {
            return sharedCount;
        }

        @Override
        public int getSharedExonCount() {
            return sharedExonCount;
        }

        @Override
        public int getSharedExonExonCount() {
            return sharedExonExonCount;
        }

        @Override
        public String toString() {
            return "TranscriptInfo [geneIndex=" + getGeneIndex() + ", transcriptLength=" + getLength() + ", annotations=" + recognizedAnnotations.toString() + ", transcriptIndex=" + transcriptInGeneIndex + "]";
        }

    }

    /**
     * @return The largest number of transcripts found for a gene in this
     * dataset, at least 1 (otherwise some methods dealing with the number of transcript may fail)
     */
    @Override
    public int getMaxTranscriptsPerGene() {
        // Never less than 1, even with no transcripts.
        if (transcripts.isEmpty()) {
            return 1;
        }
        int[] counts = new int[genes.size()];
        for (TranscriptInfo ti : transcripts) {
            counts[ti.getGeneIndex()] += 1;
        }
        return ArrayTools.max(counts);
    }

    @Override
    public int getMaxHits() {
        return maxHitsReads;
    }

    public static double calculateRPKM(int allGenesCount, int thisGeneCount, int exonLength) {
        double allGenesExpression = allGenesCount;
        double thisGeneExpression = thisGeneCount;
        return calculateRPKM(allGenesExpression, thisGeneExpression, exonLength);
    }

    /**
     * RPKM = 1e9 * reads / (total reads * length). Example: 100 reads, 1,000,000 total and length
     * 2000 give 1e11 / 2e9 = 50.
     */
    public static double calculateRPKM(double allGenesExpression, double thisGeneExpression, int exonLength) {
        // A zero length or zero total returns 0 instead of dividing by zero.
        if (exonLength == 0 || allGenesExpression == 0) {
            return 0;
        }
        return KILO_MILLION * thisGeneExpression / (allGenesExpression * exonLength);
    }

    /**
     * All features are classified by the same biotype key: the first found in BiotypeKey order. A
     * feature without a value for that key counts as "unknown". Each biotype gets the sum of its
     * features' total counts.
     */
    private void extractBiotypeCounts(List<? extends FeatureInfo> featureInfos) {
        Optional<BiotypeKey> biotypeKey = findLowestPriorityBiotypeKeyWithValue(featureInfos);
        for (FeatureInfo featureInfo : featureInfos) {
            String biotype = "unknown";
            if(biotypeKey.isPresent()) {
                if (featureInfo.getBiotypes().hasValueForKey(biotypeKey.get())) {
                    biotype = featureInfo.getBiotypes().getValueForKey(biotypeKey.get());
                }
            }
            biotypeCounts.addToValue(biotype, featureInfo.getTotalCount());
        }
    }

    /**
     * Keys are sorted by their natural order, and the first is taken. The result is empty when no
     * feature has any biotype.
     */
    private Optional<BiotypeKey> findLowestPriorityBiotypeKeyWithValue(List<? extends FeatureInfo> featureInfo) {
        return featureInfo.stream()
                .filter(f -> f.getBiotypes().hasAnyValue())
                .map(f -> f.getBiotypes().getLowestPriorityKeyWithValue())
                .sorted()
                .findFirst();
    }

    /**
     * Transcripts Per Kilobase Million (TPM). We use the formula
     * {@code tpm = ONE_MILLION * rpkm / totalRpkm}, and 0 when {@code totalRpkm} is 0.
     */
    public static double calculateTPM(double rpkm, double totalRpkm) {
        // Example: RPKM 50 with a total RPKM of 500 gives 100,000.
        return totalRpkm == 0 ? 0 : (ONE_MILLION * rpkm) / totalRpkm;
    }

    public static Set<ClcKeyValue> getRecognizedAnnotations(Iterator<ClcKeyValue> annotationIterator) {
        // Keeps the order in which annotations appear and drops duplicates. Gene and transcript
        // ids are kept, exon ids are dropped, and other qualifiers are kept when any recognizer
        // has a reference for them.
        Set<ClcKeyValue> recognizedAnnotations = new LinkedHashSet<>();
        while (annotationIterator.hasNext()) {
            ClcKeyValue qualifier = annotationIterator.next();
            if (qualifier.getKey().equals(DbQualifierKey.GENE_ID_ANNOTATION_KEY.getStringKey())) {
                recognizedAnnotations.add(qualifier);
            } else if (qualifier.getKey().equals(DbQualifierKey.TRANSCRIPT_ID_ANNOTATION_KEY.getStringKey())) {
                recognizedAnnotations.add(qualifier);
            } else if (qualifier.getKey().equals(DbQualifierKey.EXON_ID_ANNOTATION_KEY.getStringKey())) {
                // exon ids are not included
            } else {
                // loop over QualifierRecognizer and see if annotations are stored
                for (QualifierRecognizer recognizer : QualifierRecognizer.getAllQualifierRecognizers()) {
                    // A qualifier matched by several recognizers is still added only once, because
                    // of the set.
                    if (recognizer.hasReference(qualifier)) {
                        recognizedAnnotations.add(qualifier);
                    }
                }
            }
        }
        return recognizedAnnotations;
    }

    protected void addGeneInfo(int chrIndex, String name, Region r, Feature gene) {
        // A gene's index is its position in genes. Transcripts and hit infos refer to genes by
        // this index.
        int geneIndex = genes.size();
        genes.add(new GeneInfo(geneIndex, chrIndex, name, r, gene));
    }

    /**
     * Tries to add transcript from the input feature. The transcript only
     * exists in the report if {@code true} is returned.
     *
     * @param geneIndex The index of the gene that the transcript belongs to. The gene with this index must already have been added with {@code addGeneInfo}
     * @param f the transcript as a feature, with sequential
     * intervals
     * @return whether the transcript was added
     */
    protected boolean addTranscriptInfo(int geneIndex, Feature f, Collection<String> resizedTranscripts) {
        // The gene must already have been added. Its current transcript count becomes the new
        // transcript's 0-based position within the gene.
        GeneInfo gi = genes.get(geneIndex);
        int transcriptInGeneIndex = gi.transcriptCount;
        // A transcript that sticks out of its gene keeps only the intervals the gene contains.
        // This changes the region of the passed feature itself.
        if (!gi.isContaining(f.getRegion())) {
            List<Interval> intervals = CreateList.of();
            for (Interval ii : f.getRegion()) {
                if (gi.isContaining(ii)) {
                    intervals.add(ii);
                }
            }
            // If no interval is inside the gene, the transcript is dropped, and the gene's
            // transcript count is not changed.
            if (intervals.isEmpty()) {
                // exclude that transcript
                return false;
            }
            f.setRegion(new Region(intervals));
            if (resizedTranscripts != null) {
                // record which transcript was changed
                resizedTranscripts.add(f.getName());
            }
        }
        // Incremented only for transcripts that were kept, so transcriptInGeneIndex values stay
        // contiguous.
        gi.transcriptCount += 1;
        int transcriptIndex = transcripts.size();
        TranscriptInfo ti = new TranscriptInfo(transcriptIndex, geneIndex, f, transcriptInGeneIndex);
        transcripts.add(ti);
        return true;
    }

    private static <T> Iterator<T> getInPerChromosomeList(int chrIndex, List<Collection<T>> perChromosome) {
        // Chromosomes past the last one with items get an empty iterator instead of an index
        // error.
        if(chrIndex >= perChromosome.size()) {
            return Collections.emptyIterator();
        }
        Collection<T> forChromosome = perChromosome.get(chrIndex);
        return forChromosome.iterator();
    }

    /**
     * Groups the items by chromosome index into a list sized to the highest index seen plus 1.
     * Each slot starts as a shared empty set, becomes a singleton for the first item, and is
     * copied into an ArrayList on the second item. Only from then on is existing.add valid.
     */
    private static <T> List<Collection<T>> createPerChromosomeList(Collection<T> collection, ToIntFunction<T> chrFunction) {
        int maxChromosomeIndex = -1;
        for (T v : collection) {
            int chrIndex = chrFunction.applyAsInt(v);
            maxChromosomeIndex = Math.max(maxChromosomeIndex, chrIndex);
        }

        int chromosomeCount = maxChromosomeIndex + 1;
        List<Collection<T>> result = new ArrayList<>(chromosomeCount);
        for(int chrIndex = 0; chrIndex < chromosomeCount; chrIndex++) {
            // Placeholders for chromosomes with no items. They are never added to, because the
            // first item replaces them.
            result.add(Collections.emptySet());
        }
        for (T v : collection) {
            int chrIndex = chrFunction.applyAsInt(v);
            Collection<T> existing = result.get(chrIndex);
            if (existing.isEmpty()) {
                result.set(chrIndex, Collections.singleton(v));
            } else if (existing.size() == 1) {
                Collection<T> newCollection = new ArrayList<>();
                newCollection.addAll(existing);
                newCollection.add(v);
                result.set(chrIndex, newCollection);
            } else {
                existing.add(v);
            }
        }
        return result;
    }
}
