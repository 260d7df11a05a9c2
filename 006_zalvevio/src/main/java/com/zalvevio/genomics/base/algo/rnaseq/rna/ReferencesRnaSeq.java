package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.math.misc.Sources;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControl;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.readmapping.AbstractReferences;
import com.zalvevio.api.genomics.base.algo.readmapping.FilteredReferences;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;
import com.zalvevio.api.genomics.base.algo.readmapping.indexcache.ReferenceHashAnnotator;
import com.zalvevio.api.genomics.base.rnaseq.ReferencesRnaSeqInterface;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqParameters;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqExpressionBuilder;
import com.zalvevio.genomics.base.algo.rnaseq.rna.implementor.RnaSeqReadMappingAlgoExecutableVariant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * References for RNA-seq mapping. Chromosomes are grouped into filtered references by circularity
 * and by separate indexing, with spike-ins in a group of their own. The class also holds the gene
 * and transcript models derived from the tracks.
 */
public final class ReferencesRnaSeq extends AbstractReferences implements ReferencesRnaSeqInterface {

    private static final TrackFactory TRACK_FACTORY = FactoryManager.getInstance().getTrackFactory();
    private final List<ClcObject> referenceObjects;

    private final boolean definesGenome;

    private final Map<Chromosome, Source<SymbolSource>> sourceMap;

    private FeatureTrack geneTrack;
    private FeatureTrack mRnaTrack;

    private boolean dumpTranscripts;
    private final boolean findGenes;

    private final Transcripts transcripts;
    private final Genes genes;

    private SequenceList spikeIns; // TODO Should not be stored like this, think SpikeInControl is better.
    private Map<Sequence, Chromosome> spikeInChromosomes = new LinkedHashMap<>();

    private final boolean usesSpikeIns;

    /** The (hidden) genome originally used to index the genome. In an annotated genome this includes all chromosomes.
     * It does not include chromosomes in spikeIns, but includes spikeIns if they use the same genome instance.
     */
    private Genome originalGenome;
    private Genome spikeInGenome;


    private List<ClcObject> cleanupMemorizer;

    /**
     * These flags make setupChromosomes and setupGenes each run once, in that order.
     */
    private boolean hasSetupChromosomes = false;
    private boolean hasSetupGenes = false;


    /** Use {@link #create(RnaSeqParameters, ApplicationContext) } instead */
    public ReferencesRnaSeq(RnaSeqParameters params, Collection<Chromosome> indexSeparatelyChr, ApplicationContext context, ReadMappingAlgoExecutableVariant executableVariant ) {
        cleanupMemorizer = new ArrayList<>();

        // Copied because spike-ins may be appended to it later.
        referenceObjects = new ArrayList<>(params.getReferences(context));

        final Genome referenceGenome = Genome.getReferenceGenome(referenceObjects);

        geneTrack       = params.getGeneTrack(context);
        mRnaTrack       = params.getMrnaTrack(context);

        SpikeInControl control = params.getSpikeIn(context);
        if(control != null) {
            usesSpikeIns = true;
            spikeIns = control.asSequenceList();
            spikeInGenome = control.getGenome();
            // retain SpikeInControl objects:
            spikeIns.increaseUsage();
            // Memorized so that cleanup brings this list's usage to zero.
            cleanupMemorizer.add(spikeIns);
        } else {
            usesSpikeIns = false;
        }

        RnaSeqInterpreter.ReferenceType referenceType = params.getReferenceType();
        dumpTranscripts     = referenceType.hasTranscriptAnnotations();
        findGenes           = referenceType.annotatedGenome();

        originalGenome = referenceGenome;
        definesGenome = Genome.definesGenome(
                SequenceTools.getBasicSequenceIterable(SequenceType.REGULAR, referenceObjects).iterator());

        // The contexts list
        List<FilteredReferences> filteredReferences = new ArrayList<>(5);

        /* A map to locate sequence sources from chromosomes.
         */
        Genome genomeInReferenceOrder = originalGenome;
        // The source map is built from the genome in reference order, before originalGenome is
        // reordered below. It also reads the spike-in chromosomes, so usesSpikeIns and
        // spikeInGenome must already be set at this point.
        sourceMap = createSourceMap(genomeInReferenceOrder);

        Genome indexSeparatelyGenome = null;
        Genome standardGenome = null;

        // A null or empty collection puts everything in the standard genome, and
        // indexSeparatelyGenome stays null.
        if(Null.isEmpty(indexSeparatelyChr)) {
            standardGenome = originalGenome;
        } else {
            Set<Chromosome> standardChr = new LinkedHashSet<>();
            Set<Chromosome> usedIndexSeparatelyChr = new LinkedHashSet<>();
            // Chromosomes listed for separate indexing but absent from the genome are ignored.
            // Both sets keep the genome's order.
            for(Chromosome chr : originalGenome) {
                if(indexSeparatelyChr.contains(chr)) {
                    usedIndexSeparatelyChr.add(chr);
                } else {
                    standardChr.add(chr);
                }
            }
            indexSeparatelyGenome = new Genome("Index separately genome", usedIndexSeparatelyChr);
            standardGenome = new Genome("Standard genome", standardChr);
        }

        boolean hasStandardChr = hasChromosomes(standardGenome);
        boolean hasIndexSeparatelyChr = hasChromosomes(indexSeparatelyGenome);

        /* Hash the references. We do this only if there is a single reference object
         * that has hashes, AND there are no chromosomes to index separately.
         */
        String linearReferenceHash = null;
        String circularReferenceHash = null;
        if(hasStandardChr && !hasIndexSeparatelyChr && referenceObjects.size() == 1 && ReferenceHashAnnotator.hasHashes(referenceObjects.get(0))) {
            // Linear and circular chromosomes are hashed separately because they go into separate
            // filtered references.
            Stream<Source<SymbolSource>> linearSymbolSources = sourceMap.entrySet().stream().filter(m -> !m.getKey().isCircular()).map(m -> m.getValue());
            Stream<Source<SymbolSource>> circularSymbolSources = sourceMap.entrySet().stream().filter(m -> m.getKey().isCircular()).map(m -> m.getValue());
            linearReferenceHash = ReferenceHashAnnotator.getHash(referenceObjects.get(0), executableVariant, linearSymbolSources);
            circularReferenceHash = ReferenceHashAnnotator.getHash(referenceObjects.get(0), executableVariant, circularSymbolSources);
        }

        // Everything except spikeIns:

        if(hasLinearChromosomes(standardGenome)) {
            // The order of these four groups fixes the chromosome order of the rebuilt genome
            // below. Only the standard groups carry a hash; the index-separately groups never do.
            filteredReferences.add(new FilteredReferences(standardGenome, this, false, linearReferenceHash, executableVariant));
        }
        if(hasLinearChromosomes(indexSeparatelyGenome)) {
            filteredReferences.add(new FilteredReferences(indexSeparatelyGenome, this, false, executableVariant));
        }
        if(hasCircularChromosomes(standardGenome)) {
            filteredReferences.add(new FilteredReferences(standardGenome, this, true, circularReferenceHash, executableVariant));
        }
        if(hasCircularChromosomes(indexSeparatelyGenome)) {
            filteredReferences.add(new FilteredReferences(indexSeparatelyGenome, this, true, executableVariant));
        }

        // We have to recreate original genome here, since we were working with specialized genomes before:
        Set<Chromosome> orderedChromosomes = new LinkedHashSet<>();
        for(FilteredReferences fr : filteredReferences) {
            for(Chromosome chr : fr) {
                orderedChromosomes.add(chr);
            }
        }
        // Rebuilds the genome in the order in which the filtered references were added: standard
        // linear, separate linear, standard circular, separate circular. For example, standard
        // {chr1, circular chrM} and separate {chr2} give chr1, chr2, chrM. Spike-ins are not added
        // yet, so they stay out of originalGenome.
        originalGenome = new Genome(originalGenome.getName(), orderedChromosomes);
        // The genome used for mapping is originalGenome followed by the spike-in chromosomes.
        setGenome(createMergedGenome(originalGenome, spikeInGenome));

        // SPIKE INs:
        if(usesSpikeIns) { // Process SpikeIns as if they were References
            filteredReferences.add(createSpikeInsFilteredReference(executableVariant));
        }

        // Make sure the linear is followed by the circular:
        List<List<Chromosome>> transcriptIterationOrder = new ArrayList<>();
        // Transcripts are ordered per group rather than in genome order. In the example above this
        // gives chr1, chrM, then chr2.
        if(hasStandardChr) {
            List<Chromosome> chrList = linearThenCircularChromosomes(standardGenome);
            transcriptIterationOrder.add(chrList);
        }
        if(hasIndexSeparatelyChr) {
            List<Chromosome> chrList = linearThenCircularChromosomes( indexSeparatelyGenome);
            transcriptIterationOrder.add(chrList);
        }
        // We list spike-ins last:
        if(usesSpikeIns && spikeInGenome != null && !spikeInGenome.getChromosomes().isEmpty()) {
            transcriptIterationOrder.add(new ArrayList<>(spikeInGenome.getChromosomes()));
        }

        setFilteredReferences(filteredReferences, FilteredReferences.NoAlgoParametersSource.NO_INSTANCE);

        /* Note
         * We use the reference object to create the proper genes and mrnas track.
         */
        if(usesSpikeIns) {
            // Only when the first reference is a SymbolTrack are the gene and mRNA tracks rebuilt
            // with the spike-in chromosomes. The spike-in list is appended after the source map
            // was built, so it only shows up through iterator().
            if(!referenceObjects.isEmpty() && referenceObjects.get(0) instanceof SymbolTrack) {
                SymbolTrack track = (SymbolTrack)referenceObjects.get(0);
                recreateReferences(track);
                referenceObjects.add(spikeIns);
            } else if(!referenceObjects.isEmpty()) {
                referenceObjects.add(spikeIns);
            }
        }

        // Transcripts and Genes are built last, after the genome and filtered references are set.
        // They stay null when their flag is off.
        transcripts = dumpTranscripts ? new Transcripts(this, transcriptIterationOrder, params, executableVariant) : null;
        genes = findGenes ? new Genes(this) : null;
    }

    /**
     * @return false if Genome is null or if it has no chromosomes.
     */
    private static boolean hasChromosomes(Genome genome) {
        return genome != null && !genome.getChromosomes().isEmpty();
    }

    /**
     * @return true if there is at least one linear chromosomes in genome
     */
    private static boolean hasLinearChromosomes(Genome genome) {
        // A genome with mixed circularity counts as both linear and circular.
        return hasChromosomes(genome) && (genome.getCircularity() != Genome.Circularity.ALL_CIRCULAR);
    }

    /**
     * @return true if there is at least one circular chromosomes in genome
     */
    private static boolean hasCircularChromosomes(Genome genome) {
        return hasChromosomes(genome) && (genome.getCircularity() != Genome.Circularity.ALL_LINEAR);
    }

    /**
     * Return linear chromosomes first, in the order they appear in the source, 
     * followed by the circular chromosomes, again in the order they occur in
     * the source.
     * @param genome A genome (with non null field chromosomes).
     * @return all references in genome.
     */
    private static List<Chromosome> linearThenCircularChromosomes(Genome genome) {
        List<Chromosome> chrList = new ArrayList<>(genome.size());
        chrList.addAll(getLinearChromosomes(genome));
        chrList.addAll(getCircularChromosomes(genome));
        return chrList;
    }

    @Override
    public boolean isIncludeGenes() {
        return findGenes;
    }

    @Override
    public boolean isIncludeTranscripts() {
        return dumpTranscripts;
    }

    public boolean isIncludeSpikeIns() { return usesSpikeIns; }

    /**
     * A null genome yields the other one. The union keeps each chromosome once, with genome1's
     * chromosomes first and genome1's name.
     */
    private Genome createMergedGenome(Genome genome1, Genome genome2) {
        if(genome1 == null) {
            return genome2;
        }
        if(genome2 == null) {
            return genome1;
        }
        Set<Chromosome> chromosomes = CreateSet.asUnionOf(genome1.getChromosomes(), genome2.getChromosomes());
        Genome resultGenome = new Genome(genome1.getName(), chromosomes);
        return resultGenome;
    }

    private FilteredReferences createSpikeInsFilteredReference(ReadMappingAlgoExecutableVariant executableVariant) {
        // Spike-ins always form a single linear group with no hash.
        return new FilteredReferences(getSpikeInGenome(), this, false, executableVariant);
    }


    /** Return a Genome including all chromosomes in the original reference
     * objects, excluding chromosomes in spike-in sequence lists if they come 
     * from other sources than the references (eg. a SpikeInControl mapped into
     * the selected reference as a track object is *not* included).
     * @return The original genome.
     */
    public Genome getOriginalGenome() {
        return originalGenome;
    }

    /**
     * Without spike-ins this returns a new, empty genome on each call.
     */
    public Genome getSpikeInGenome() {
        if(!usesSpikeIns) {
            return new Genome("Spike-ins", new LinkedHashSet<>());
        }
        return spikeInGenome;
    }

    /**
     * Builds the map lazily, only once it holds entries. If the spike-in list has no sequences, it
     * is rescanned on every call. Each key is a created copy with one usage held until cleanup.
     * The copied list is released right after the scan. Chromosomes are matched by length and
     * name.
     */
    private Map<Sequence, Chromosome> getSpikeInChromosomes() {
        if(spikeInChromosomes.isEmpty() && spikeIns != null) {
            // Maintain integrity of spikeIns
            SequenceList copyOfSequenceList = (SequenceList)spikeIns.createObject();
            copyOfSequenceList.increaseUsage();
            Iterator<Sequence> iter = copyOfSequenceList.getSequenceIterator();
            while(iter.hasNext()) {
                Sequence seq = (Sequence)iter.next().createObject();
                seq.increaseUsage();
                Chromosome chr = getSpikeInGenome().firstMatchingChromosome(seq.getLength(), seq.getName());
                spikeInChromosomes.put(seq, chr);
            }
            copyOfSequenceList.decreaseUsage();
        }

        return spikeInChromosomes;
    }


    /**
     * Walks the genome's chromosome iterator in step with referenceObjects, so the genome must
     * list chromosomes in the same order as the reference objects. A Sequence takes one
     * chromosome, a SequenceList takes one per element, and a SymbolTrack takes all the remaining
     * chromosomes. Only Sequence sources are fixed; the others look the symbols up again on each
     * get(). Spike-in entries are put last, and they replace any entry for the same chromosome.
     */
    private LinkedHashMap<Chromosome, Source<SymbolSource>> createSourceMap(Genome referenceOrderGenome) {
        LinkedHashMap<Chromosome, Source<SymbolSource>> sourceMap = new LinkedHashMap<>(referenceOrderGenome.size());
        Iterator<Chromosome> chromosomes = referenceOrderGenome.iterator();
        for(final ClcObject o : referenceObjects) {
            if(o instanceof Sequence) {
                sourceMap.put(chromosomes.next(), Sources.constant((SymbolSource)o));
            } else if(o instanceof SequenceList) {
                IoList<BasicSequence> ioList = ((SequenceList)o).asIoListofBasicSequences();
                int n = ioList.size();
                for(int i = 0; i < n; i++) {
                    // A per-iteration copy of the index, captured by the lambda.
                    final int index = i;
                    // TODO: Check, read only operations, is this safe?
                    sourceMap.put(chromosomes.next(), () -> (SymbolSource)ioList.get(index));
                }
            } else if(o instanceof SymbolTrack) {
                final SymbolTrack track = (SymbolTrack)o;
                while(chromosomes.hasNext()) {
                    final Chromosome c = chromosomes.next();  // Ensure order consistent with this ReferencesRnaSeq
                    sourceMap.put(c, () -> track.getTracklet(c).asSymbolSource());
                }
            }
        }

        for(Map.Entry<Sequence, Chromosome> entry : getSpikeInChromosomes().entrySet()) {
            sourceMap.put(entry.getValue(), () -> entry.getKey());
        }

        return sourceMap;
    }

    /**
     * Copies every feature of the track into a new builder on the given genome. Tracklets are
     * added in the target genome's index order. Each tracklet keeps the track's own chromosome,
     * not the compatible one. If two chromosomes resolve to the same index, only the last one is
     * kept by the TreeMap.
     */
    final static FeatureTrackBuilder reopenFeatureTrack(FeatureTrack track, Genome genome) {
        FeatureTrackBuilder trackBuilder = TRACK_FACTORY.createFeatureTrackBuilder(track.getName(), genome);

        // We use a cache of the order in which chromosomes occur in the builder
        TreeMap<Integer, Chromosome> orderedChromosomes = new TreeMap<>();

        // Get index of compatible chromosomes (note orderedChromosomes is automatically sorted by the key):
        track.getGenome().getChromosomes().stream().forEach(
                // This is a very forgiving way to match chromosomes:
                chr -> orderedChromosomes.put(genome.indexOf(genome.getCompatibleChromosome(chr)), chr)
         );

        for(Chromosome chr : orderedChromosomes.values()) {
            FeatureTracklet tracklet = track.getTracklet(chr);
            FeatureTrackletBuilder trackletBuilder = TRACK_FACTORY.createFeatureTrackletBuilder(chr);
            TrackCursor<Feature> cursor = tracklet.getCursor();
            while(cursor.hasNext()) {
                Feature f = cursor.next().get().createObject();
                trackletBuilder.add(f);
            }
            trackBuilder.add(trackletBuilder.finish());
        }

        return trackBuilder;
    }


    /** For an input reference containing spikeIns, we create a new set of reference objects, since
     * it is hard to append to a Track with builders. We need to create a new set of tracks with spikeIns
     * for genes track and mRNA track if any.
     * @param track
     */
    private final void recreateReferences(SymbolTrack track) {
        // The rebuilt tracks' genome is the track's chromosomes plus the spike-in chromosomes,
        // named after the track.
        Genome genome = new Genome(track.getName(), CreateSet.asUnionOf(
                track.getGenome().getChromosomes(),
                getSpikeInChromosomes().values()
                )
        );
        FeatureTrackBuilder geneTrackBuilder = null;
        FeatureTrackBuilder mrnaTrackBuilder = null;
        if(geneTrack != null && findGenes) geneTrackBuilder = reopenFeatureTrack(geneTrack, genome);
        if(mRnaTrack != null && dumpTranscripts) mrnaTrackBuilder = reopenFeatureTrack(mRnaTrack, genome);

        for(Map.Entry<Sequence, Chromosome> entry : getSpikeInChromosomes().entrySet()) {
            Chromosome chr = entry.getValue();
            Sequence seq = entry.getKey();
            if(geneTrackBuilder != null) {
                // Each spike-in gets a single feature named after its sequence, covering the whole
                // chromosome on the plus strand. For example, a 500 bp spike-in gets Region(0,
                // 500).
                geneTrackBuilder.add(TRACK_FACTORY.createFeatureTracklet(chr, new Feature(seq.getName(), new Region(0, chr.getLength(), Region.Strand.PLUS), FeatureTypes.GENE)));
            }
            if(mrnaTrackBuilder != null) {
                mrnaTrackBuilder.add(TRACK_FACTORY.createFeatureTracklet(chr, new Feature(seq.getName(), new Region(0, chr.getLength(), Region.Strand.PLUS), FeatureTypes.MRNA)));
            }
        }
        if(geneTrackBuilder != null) {
            // Merges GENE into the original track type. The replacement track is memorized so that
            // cleanup releases it.
            geneTrack = geneTrackBuilder.finish(FeatureTrackType.merge(CreateList.of((FeatureTrackType)geneTrack.getTrackType(), FeatureTrackType.GENE)));
            cleanupMemorizer.add(geneTrack);
        }
        if(mrnaTrackBuilder != null) {
            mRnaTrack = mrnaTrackBuilder.finish(FeatureTrackType.merge(CreateList.of((FeatureTrackType)mRnaTrack.getTrackType(), FeatureTrackType.MRNA)));
            cleanupMemorizer.add(mRnaTrack);
        }
    }

    public Transcripts getTranscripts() {
        return transcripts;
    }

    /**
     * Releases in this order: the base class, then the transcripts, then one usage per spike-in
     * sequence copy (matching the increase in getSpikeInChromosomes). Each memorized object is
     * raised once and then lowered until its usage reaches zero. It therefore ends at zero
     * whatever its count was, even if that count was already zero.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        if(transcripts != null) {
            transcripts.cleanup();
        }
        if(spikeInChromosomes != null) {
            spikeInChromosomes.keySet().forEach(x -> x.decreaseUsage());
        }
        for(ClcObject obj : cleanupMemorizer) {
            obj.increaseUsage();
            while(obj.getUsage() > 0) {
                obj.decreaseUsage();
            }
        }
    }

    @Override
    public SymbolSource getMappingOf(final Chromosome c) {
        // c must be a chromosome of the genome or a spike-in; otherwise there is no map entry.
        return sourceMap.get(c).get();
    }

    @Override
    public boolean definesGenome() {
        return definesGenome;
    }

    /**
     * Spike-ins are left out of both the count and the length. For example, 3 chromosomes plus 2
     * spike-ins report 3 references.
     */
    @Override
    public String getSizeDescription() {
        int genomeSize= getGenome().size();
        long genomeLength = getGenome().getLength();

        if(usesSpikeIns) {
            genomeSize -= getSpikeInGenome().size();
            genomeLength -= getSpikeInGenome().getLength();
        }

        return formatSizeDescription(genomeSize, genomeLength);
    }

    private String formatSizeDescription(int genomeSize, long genomeLength) {
        return String.format("%s (%,dbp)", StringTools.getCountString(genomeSize, "reference", "%,d"), genomeLength);
    }

    /**
     * May run only once; adds the chromosomes in genome order, including spike-ins.
     */
    public void setupChromosomes(RnaSeqExpressionBuilder builder) {
        if(hasSetupChromosomes) {
            throw new IllegalStateException("Chromosomes have already been set up");
        }
        Genome genome = getGenome();
        for(final Chromosome c : genome) { // Ensure order
            builder.addChromosome(c);
        }
        hasSetupChromosomes = true;
    }

    /**
     * genes is null unless findGenes, so call this only when isIncludeGenes() is true.
     * setupChromosomes must have run first.
     */
    public void setupGenes(RnaSeqExpressionBuilder builder, final Activity activity) throws AlgoException, InterruptedException {
        if(hasSetupGenes) {
            throw new IllegalStateException("Genes have already been set up");
        }
        if(!hasSetupChromosomes) {
            throw new IllegalStateException("Genes cannot be set up until chromosomes have been");
        }
        genes.addGenes(activity, builder);
        hasSetupGenes = true;
    }


    /** Prepare the references for read mapping.  In reality, this sets up the genes
     * and transcript builder objects, which will be used to create the dump
     * fastas used in the read mapping.
     * @param activity
     * @param trackBuilder
     * @throws InterruptedException
     * @throws AlgoException
     */
    public void prepareReferences(final Activity activity, final RnaSeqExpressionBuilder trackBuilder) throws InterruptedException, AlgoException {
        // With both steps on, each child activity gets 0.5. With neither on, the count is 0, but
        // no division happens.
        int totalProcess = (dumpTranscripts ? 1 : 0) + (findGenes ? 1 : 0);

        setupChromosomes(trackBuilder);

        if(findGenes) {
            final Activity setupGenesActivity = activity.getChildActivity(1.0/totalProcess);
            setupGenes(trackBuilder, setupGenesActivity);
        }

        if(dumpTranscripts) {
            final Activity setupTranscriptsActivity = activity.getChildActivity(1.0/totalProcess);
            // A zero count turns dumpTranscripts off. That later changes prepareIndexes,
            // getReferenceFiles, getFilteredReferencesForRnaSeq, appendTo and
            // isIncludeTranscripts, so this method must run before any of them.
            long dumpedHere = transcripts.prepareReferences(setupTranscriptsActivity, trackBuilder);
            // Figure out if the transcripts model has been dumped into the current tracks:
            if(dumpedHere == 0L) {
                dumpTranscripts = false;
            }  // So we switch off the process that writes the fasta
        }
    }

    /**
     * Call the super.prepareIndexes method and, if transcripts are included, create the transcript index.
     *
     * @throws InterruptedException
     * @throws AlgoException
     */
    @Override
    public void prepareIndexes(ApplicationContext context, final Activity activity, MessageHandler messageHandler) throws InterruptedException, AlgoException {
        // Transcripts get 0.33 of the progress and the genome gets 0.67. Without transcripts the
        // genome gets all of it.
        double transcriptomeActivityFraction = (dumpTranscripts ? 0.33 : 0);
        final Activity genomeCachingActivity = activity.getChildActivity(1.0 - transcriptomeActivityFraction);
        genomeCachingActivity.checkStop();
        super.prepareIndexes(context, genomeCachingActivity, messageHandler);
        if(dumpTranscripts) {
            final Activity transcriptomeCachingActivity = activity.getChildActivity(transcriptomeActivityFraction);
            transcriptomeCachingActivity.checkStop();
            transcripts.createIndex(context, transcriptomeCachingActivity, messageHandler);
        }
    }

    @Override
    public List<FileUtil.TemporaryFileManager> getReferenceFiles() {
        // With transcripts dumped, the files come only from the transcripts, not from the genome.
        if(dumpTranscripts) {
            return transcripts.getReferenceFiles();
        }
        return super.getReferenceFiles();
    }

    @Override
    public List<? extends FilteredReferences> getFilteredReferencesForRnaSeq() {
        // Genome groups come first, then transcript groups.
        List<FilteredReferences> fromSuper = super.getFilteredReferences();
        if(dumpTranscripts) {
            List<FilteredReferences> concat = new ArrayList<>();
            concat.addAll(fromSuper);
            concat.addAll(transcripts.getFilteredReferences());
            return concat;
        }
        return fromSuper;
    }

    @Override
    public void appendTo(ReadMapperCommandLine cmd) {
        super.appendTo(cmd);
        if(dumpTranscripts) {
            transcripts.appendTo(cmd);
        }
    }

    @Override
    public Iterator<ClcObject> iterator() {
        return referenceObjects.iterator();
    }

    FeatureTrack getTranscriptTrack() {
        return mRnaTrack;
    }

    FeatureTrack getGenesTrack() {
        return geneTrack;
    }


    private static List<Chromosome> getCircularChromosomes(Genome genome) {
        return getChrWithCircularity(genome, true);
    }

    private static List<Chromosome> getLinearChromosomes(Genome genome) {
        return getChrWithCircularity(genome, false);
    }

    private static List<Chromosome> getChrWithCircularity(Genome genome, boolean isCircular) {
        List<Chromosome> chrs = new ArrayList<>();
        for(Chromosome c : genome) {
            if(c.isCircular() == isCircular) {
                chrs.add(c);
            }
        }
        return chrs;
    }


    /**
     * Creator / Factory method
     * @param params All parameters of the Reads Mapper Blocks
     * @param context The dataAPI Session context.
     * @return An initialized instance of ReferencesRnaSeq
     */
    public static ReferencesRnaSeq create(RnaSeqParameters params, ApplicationContext context) {
        // An empty set means no chromosome is indexed separately.
        return create(params, Collections.emptySet(), context);
    }

    /** Creator / Factory method.
     * @param params All parameters of the Reads Mapper Blocks
     * @param indexSeparatelyChr All chromosomes that should be indexed separately 
     * @param context The dataAPI Session context.
     * @return An initialized instance of ReferencesRnaSeq
     */
    public static ReferencesRnaSeq create(RnaSeqParameters params, Collection<Chromosome> indexSeparatelyChr, ApplicationContext context) {
        final ReadMappingAlgoExecutableVariant rnaMapperVariant = new RnaSeqReadMappingAlgoExecutableVariant(params.getMaxAlignments());
        return new ReferencesRnaSeq(params, indexSeparatelyChr, context, rnaMapperVariant);
    }

}
