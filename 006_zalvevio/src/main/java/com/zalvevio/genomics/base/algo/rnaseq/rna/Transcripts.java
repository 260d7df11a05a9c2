/*
 * Turns each annotated transcript into a virtual chromosome so reads can be mapped against a
 * transcriptome. setupTranscriptChromosomes walks the genome chromosomes batch by batch. It cleans
 * each transcript's region and passes it to the expression builder; for each accepted transcript
 * it creates a numbered Chromosome backed by a RegionBasedSymbolSource over the genomic sequence,
 * which getMappingOf then serves. setupFilteredReferences groups these chromosomes per batch into
 * FilteredReferences and checks the total count and length against the builder before handing them
 * to a caching manager. The calls must run in that order, and appendTo, createIndex,
 * getReferenceFiles and getFilteredReferences work only after both.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.readmapping.FilteredReferences;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;
import com.zalvevio.api.genomics.base.algo.readmapping.indexcache.FilteredReferencesCachingManager;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqParameters;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqExpressionBuilder;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqExpressionGenesAndGenome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Transcripts implements Cleanupable, Mapper<Chromosome, SymbolSource> {
    /**
     * Insertion order follows transcript numbering, because entries are added as each transcript
     * is accepted.
     */
    private final Map<Chromosome, SymbolSource> sourceMap = new LinkedHashMap<>();
    private final Genome genome;
    private final FeatureTrack transcripts;
    private final ReferencesRnaSeq references;
    private final ReadMappingAlgoExecutableVariant executableVariant;
    private final RnaSeqParameters parameters;
    private final TemporaryObjectManager tom = new TemporaryObjectManager();
    private FilteredReferencesCachingManager filteredReferencesCachingManager;
    private boolean hasSetupTranscriptChromosomes = false;
    /**
     * Each inner list is one batch of genome chromosomes and later becomes one FilteredReferences;
     * the order also fixes the transcript numbering.
     */
    private final List<List<Chromosome>> transcriptIterationOrder;
    /**
     * Links each genome chromosome to the transcript chromosomes created from its features;
     * setupFilteredReferences uses it to collect each batch.
     */
    private MapOfLists<Chromosome, Chromosome> chromosomeToTranscripts = MapOfLists.createEmpty();

    Transcripts(ReferencesRnaSeq references, List<List<Chromosome>> transcriptIterationOrder, RnaSeqParameters p,
            ReadMappingAlgoExecutableVariant executableVariant) {
        this.genome = references.getGenome();
        this.transcripts = references.getTranscriptTrack();
        this.transcriptIterationOrder = transcriptIterationOrder;
        this.references = references;
        this.executableVariant = executableVariant;
        this.parameters = p;

        // Only sizes are compared. For example, a genome of 3 chromosomes with batches [[a, b],
        // [c]] sums to 3 and passes, while [[a, b]] sums to 2 and throws.
        if (genome.size() != transcriptIterationOrder.stream().mapToInt(List::size).sum()) {
            throw new IllegalStateException("Missing chromosomes. Expected " + genome + " but saw "
                    + this.transcriptIterationOrder);
        }
    }

    /**
     * Must be called exactly once.
     */
    public Map<Chromosome, SymbolSource> setupTranscriptChromosomes(RnaSeqExpressionBuilder builder) {
        // A second call would number transcripts again from 1 and add duplicate entries, so it is
        // rejected.
        if (hasSetupTranscriptChromosomes) {
            throw new IllegalStateException("This method should only be called once");
        }
        int transcriptCount = 0;
        for (List<Chromosome> chrList : transcriptIterationOrder) {
            for (Chromosome c : chrList) {
                // The chromosome's index in the genome identifies it to the builder, both for
                // startChromosome and when asking for synthetic transcripts.
                int i = genome.indexOf(c);
                SymbolSource source = references.getMappingOf(c);
                builder.startChromosome(i);
                Iterable<Feature> tracklet = transcripts.getTracklet(c);
                // transcriptCount is passed through every call, so numbering runs on across
                // chromosomes and through the second pass for genes without transcripts.
                transcriptCount = addTranscripts(builder, transcriptCount, c, source, tracklet);
                // With RPKM for genes without transcripts enabled, the builder must be
                // RnaSeqExpressionGenesAndGenome. Its synthetic transcripts for this chromosome
                // are added after the real ones and before endChromosome.
                if (parameters.isRpkmWithoutTranscripts()) {
                    if (!(builder instanceof RnaSeqExpressionGenesAndGenome)) {
                        throw new IllegalArgumentException(
                                "Expected builder " + RnaSeqExpressionGenesAndGenome.class
                                        + " if rpkm without transcripts is enabled, got " + builder);
                    }
                    RnaSeqExpressionGenesAndGenome castBuilder = (RnaSeqExpressionGenesAndGenome) builder;
                    Collection<Feature> forGenesWithoutTranscripts =
                            castBuilder.createTranscriptsForGenesWithoutTranscriptsOnChr(i);
                    transcriptCount = addTranscripts(builder, transcriptCount, c, source, forGenesWithoutTranscripts);
                }
                builder.endChromosome();
            }
        }
        hasSetupTranscriptChromosomes = true;
        return sourceMap;
    }

    /**
     * Counts only features whose cleaned region is non-null and that the builder accepts. The
     * counter is incremented before registering, so numbering starts at 1. For example, a count of
     * 4 and two accepted features yield chromosomes "5" and "6" and a returned count of 6.
     */
    private int addTranscripts(RnaSeqExpressionBuilder builder, int transcriptCount, Chromosome c, SymbolSource source,
            Iterable<Feature> features) {
        for (Feature feature : features) {
            Feature sanitizedFeature = sanitize(feature);
            if (sanitizedFeature != null) {
                if (builder.addTranscript(sanitizedFeature)) {
                    transcriptCount++;
                    registerTranscriptChromosome(transcriptCount, c, source, sanitizedFeature);
                }
            }
        }
        return transcriptCount;
    }

    private Chromosome registerTranscriptChromosome(int transcriptCount, Chromosome c, SymbolSource source, Feature f) {
        Region r = f.getRegion();
        // The transcript chromosome is named by its running number and sized to the summed length
        // of the cleaned region.
        Chromosome transcriptChromosome = new Chromosome(String.valueOf(transcriptCount), r.getSize());
        // Sequence for the transcript chromosome is read from the genomic source through the
        // transcript's region.
        sourceMap.put(transcriptChromosome, new RegionBasedSymbolSource(source, r));
        chromosomeToTranscripts.add(c, transcriptChromosome);
        return transcriptChromosome;
    }

    /**
     * Runs the two setup steps in their required order and returns the summed length of all
     * filtered references.
     */
    long prepareReferences(Activity activity, RnaSeqExpressionBuilder builder) throws InterruptedException {
        setupTranscriptChromosomes(builder);
        long totalLength = setupFilteredReferences(builder);
        return totalLength;
    }

    /**
     * Builds one FilteredReferences per batch from the transcript chromosomes of that batch,
     * totalling their reference count and length. The totals must match the builder's transcript
     * lengths, or an IllegalStateException is thrown.
     */
    public long setupFilteredReferences(RnaSeqExpressionBuilder builder) {
        long totalTranscriptCount = 0;
        long totalLength = 0;
        List<FilteredReferences> filteredReferencesList = new ArrayList<>();
        for (List<Chromosome> chrList : transcriptIterationOrder) {
            Set<Chromosome> transcriptChromosomes = new LinkedHashSet<>();
            for (Chromosome chr : chrList) {
                transcriptChromosomes.addAll(chromosomeToTranscripts.get(chr));
            }
            Genome transcriptGenome = new Genome("transcriptGenome", transcriptChromosomes);
            boolean isCircular = false;
            FilteredReferences filteredReferences =
                    new FilteredReferences(transcriptGenome, this, isCircular, executableVariant);
            tom.registerCleanupable(filteredReferences);
            filteredReferencesList.add(filteredReferences);
            // Counts the references yielded by the iterator; the sum over batches is compared with
            // the number of transcript lengths the builder reported.
            totalTranscriptCount += IteratorTools.count(filteredReferences.iterator());
            totalLength += filteredReferences.getLength();
        }
        checkTranscriptomeMapperIndex("number of transcripts", builder.getTranscriptLengths().length,
                totalTranscriptCount);
        checkTranscriptomeMapperIndex("length", Arrays.stream(builder.getTranscriptLengths()).asLongStream().sum(),
                totalLength);
        this.filteredReferencesCachingManager = new FilteredReferencesCachingManager(filteredReferencesList,
                FilteredReferences.NoAlgoParametersSource.NO_INSTANCE);
        // Ownership moves to the caching manager: tom stops tracking the individual references and
        // tracks the manager instead.
        tom.deregisterCleanupables(filteredReferencesList);
        tom.registerCleanupable(filteredReferencesCachingManager);
        return totalLength;
    }

    private static void checkTranscriptomeMapperIndex(String description, long expected,
            long observed) {
        if (expected != observed) {
            throw new IllegalStateException(
                    String.format("Transcriptome mapper index has unexpected %s: expected %d, observed %d",
                            description, expected, observed));
        }
    }

    /**
     * Returns null when no usable interval remains. Otherwise it returns a feature from
     * createObject whose region is replaced by the cleaned one.
     */
    private static Feature sanitize(Feature next) {
        Region r = next.getRegion();
        Region newRegion = getRegionWithoutOverlapsAndEmptyIntervals(r);
        if (newRegion == null) {
            return null;
        }
        Feature newFeature = next.createObject();
        newFeature.setRegion(newRegion);
        return newFeature;
    }

    /**
     * Drops zero-length intervals and splits the rest at the first wrap, where an interval ends
     * before the previous interval started; every later interval goes into the wrapped part. Each
     * part is ordered and stripped of overlaps separately, then the before part is placed ahead of
     * the after part. For example, intervals 100..200, 150..300, 10..50 wrap at the third, because
     * 50 < 150.
     */
    static Region getRegionWithoutOverlapsAndEmptyIntervals(Region region) {
        List<Interval> beforeWrap = CreateList.of();
        List<Interval> afterWrap = CreateList.of();
        boolean hasWrapped = false;
        // Starting at 0 means the first non-empty interval stays in the before part unless its end
        // is negative.
        int previousRegionStart = 0;
        for (Interval interval : region) {
            if (interval.getMaxLength() == 0) {
                continue;
            }
            int end = interval.getLastPos().getMax();
            if (end < previousRegionStart) {
                hasWrapped = true;
            }
            previousRegionStart = interval.getFirstPos().getMin();
            if (hasWrapped) {
                afterWrap.add(interval);
            }
            else {
                beforeWrap.add(interval);
            }
        }
        // Reached when every interval had zero length, or when the first non-empty one already
        // counted as wrapped.
        if (beforeWrap.isEmpty()) {
            return null;
        }
        Region beforeRegion = RegionTools.getOrderedRegionWithoutOverlaps(new Region(beforeWrap));
        List<Interval> result = new ArrayList<>(beforeWrap.size() + afterWrap.size());
        for (Interval interval : beforeRegion) {
            result.add(interval);
        }
        if (hasWrapped) {
            Region afterRegion = RegionTools.getOrderedRegionWithoutOverlaps(new Region(afterWrap));
            for (Interval interval : afterRegion) {
                result.add(interval);
            }
        }
        return new Region(result);
    }

    @Override
    public void cleanup() {
        // The manager exists only after setupFilteredReferences, so it is disposed first when
        // present and the remaining tracked objects afterwards.
        if (filteredReferencesCachingManager != null) {
            tom.disposeCleanupable(filteredReferencesCachingManager);
        }
        tom.disposeAll();
    }

    List<FileUtil.TemporaryFileManager> getReferenceFiles() {
        // Throws NullPointerException if setupFilteredReferences has not run.
        return this.filteredReferencesCachingManager.getReferenceFiles();
    }

    /**
     * @throws NullPointerException if {@link Transcripts#setupFilteredReferences} has not been called
     */
    public void appendTo(ReadMapperCommandLine cmd) {
        filteredReferencesCachingManager.appendTo(cmd);
    }

    void createIndex(ApplicationContext context, Activity activity, MessageHandler messageHandler)
            throws InterruptedException, AlgoException {
        // Builds the mapper index through the caching manager, so setupFilteredReferences must
        // have run first.
        this.filteredReferencesCachingManager.createIndex(context, activity, messageHandler);
    }

    /**
     * @throws NullPointerException if {@link Transcripts#setupFilteredReferences} has not been called
     */
    List<? extends FilteredReferences> getFilteredReferences() {
        return this.filteredReferencesCachingManager.getFilteredReferences();
    }

    @Override
    public SymbolSource getMappingOf(Chromosome c) {
        // Returns a source only for transcript chromosomes created by setupTranscriptChromosomes;
        // any other chromosome gives null.
        return sourceMap.get(c);
    }
}
