/*
 * Cuts out the stretches of sequence that annotations cover, from sequences, sequence lists,
 * feature tracks, variant tracks or statistical comparison tracks, and returns them as one
 * sequence list. checkParametersAndInput validates the inputs and, for track inputs, the
 * reference. calculate first calls readParameters to fill the filter fields. It then sends each
 * input through getSubSequenceFilterIterator, which builds per-type SubSequenceEntry iterators
 * wrapped by getFilterIterator. Each kept entry's region is padded or clipped, cut from its
 * sequence, named by getName and added to a builder. For tracks, sequences come from the reference
 * SymbolTrack through a per-chromosome cache that calculate's finally block releases.
 */
package com.zalvevio.main.base.algo.extract_annotations;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.main.base.algo.extract_annotations.ExtractAnnotationsParameters;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Limits the algorithm to a single thread; the lazily filled maps below are plain HashMaps with no
 * locking.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class ExtractAnnotationsAlgo
        extends Algo
{
    public static final String NAME = "Extract Annotated Regions";
    public static final String ID = "extract_annotations";
    private final static double VERSION = 1.4;
    public static long algoVersionUID = -1490491721734342705L;

    /**
     * Accepts any ClcObject; the allowed concrete types and combinations are enforced in
     * checkParametersAndInput and getSubSequenceFilterIterator.
     */
    public static final ChannelDescription<ClcObject> INPUT = new ChannelDescription<ClcObject>(
            "Sequences or annotation tracks",
            "Sequences or annotation tracks",
            ClcObject.class,
            "input-extract-annotations"
    );

    /**
     * Only one of the two output channels receives the result, chosen in calculate by
     * output.isNucleotide().
     */
    public static final ChannelDescription<NucleotideSequenceList> OUTPUT_NUCLEOTIDE = new ChannelDescription<NucleotideSequenceList>(
            "Nucleotide Sequences",
            "Extracted Nucleotide Sequences",
            NucleotideSequenceList.class,
            "extracted-extract-annotations"
    );

    public static final ChannelDescription<ProteinSequenceList> OUTPUT_PROTEIN = new ChannelDescription<ProteinSequenceList>(
            "Protein Sequences",
            "Extracted Protein Sequences",
            ProteinSequenceList.class,
            "extracted-extract-protein-annotations"
    );

    private static final String INVALID_INPUT_TYPE =
                "Inputs must be either (1) Sequence and/or SequenceList, or the input must be (2) VariantTrack and/or FeatureTrack";

    /**
     * Set by readParameters only when the reference parameter is given; getTrackSequence and
     * getTrackCumulativeChromosomeLength dereference it, so it must be set before any track input
     * is iterated.
     */
    private SymbolTrack referenceSequence = null;

    /**
     * Lowercased, trimmed search terms; an empty list means entries are not filtered by name or
     * annotation text.
     */
    private List<String> searchTerms;
    /**
     * Lowercased annotation types; an empty set lets every type through getFilterIterator.
     */
    private Set<String> annotationTypes;
    /**
     * Number of positions added before and after each region; when both are zero the region is
     * only clipped to the sequence.
     */
    private int flankingBefore;
    private int flankingAfter;
    /**
     * These flags choose which parts getName joins into each extracted sequence's name.
     */
    private boolean includeName;
    private boolean includeType;
    private boolean includeRegion;
    private boolean includeOrigin;
    private boolean includeChromosome;
    /**
     * Reference sequences keyed by the reference genome's compatible chromosome; each one has its
     * usage raised and is registered with tom in getTrackSequence, and calculate's finally block
     * lowers the usage and deregisters it.
     */
    private Map<Chromosome, Sequence> referenceSequences = new HashMap<Chromosome, Sequence>();
    /**
     * Built on first use: maps each reference chromosome to the summed length of the chromosomes
     * before it, for progress fractions.
     */
    private Map<Chromosome, Long> chromosomeCumulativeLength = null;
    /**
     * Holds the builder and cached reference sequences so disposeAll in calculate's finally block
     * cleans up whatever is still registered.
     */
    final TemporaryObjectManager tom = new TemporaryObjectManager();

    public ExtractAnnotationsAlgo(ApplicationContext context)
    {
        super(context);
        // One input channel and two output channels, nucleotide and protein.
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT_NUCLEOTIDE.createDefaultOutputChannel());
        addOutputChannel(OUTPUT_PROTEIN.createDefaultOutputChannel());
    }

    public String getName()
    {
        return NAME;
    }

    public String getClassKey()
    {
        return ID;
    }

    public double getVersion()
    {
        return VERSION;
    }

    /**
     * Builds a fresh parameter view on each call; both checkParametersAndInput and readParameters
     * call it.
     */
    @Override
    protected ExtractAnnotationsParameters getInterpreter(AlgoParameters parameters)
    {
        return new ExtractAnnotationsParameters(parameters);
    }

    /**
     * Collects problems into the target. It returns early on a wrong type, incompatible genomes or
     * a bad reference. Mixed tracks and non-tracks, and mixed nucleotide and protein inputs, are
     * reported without stopping the loop.
     */
    @Override
    public void checkParametersAndInput(Target<String> problems)
    {
        if (!getInputObjectsIterator().hasNext())
        {
            problems.put("There must be at least 1 input");
            return;
        }

        // The Boolean flags stay null until the first input fixes the kind that later inputs must
        // match.
        Genome firstGenome = null;
        Boolean inputsHaveTracks = null;
        Boolean inputSequenceAreNucleotide = null;
        for (ClcObject obj : IteratorTools.foreach(getInputObjectsIterator()))
        {
            if (!(obj instanceof Sequence) && !(obj instanceof SequenceList) &&
                !(obj instanceof VariantTrack) && !(obj instanceof FeatureTrack) && !(obj instanceof StatisticalComparisonTrack))
            {
                problems.put(INVALID_INPUT_TYPE);
                return;
            }
            // True for any Track subclass, the same test as instanceof Track on the runtime class.
            boolean currentInputIsTrack = Track.class.isAssignableFrom(obj.getClass());
            if (inputsHaveTracks == null)
                inputsHaveTracks = currentInputIsTrack;
            else if (inputsHaveTracks != currentInputIsTrack)
            {
                problems.put(INVALID_INPUT_TYPE);
            }

            if (currentInputIsTrack)
            {
                Genome genome = ((Track)obj).getGenome();
                // The first track's genome is the reference point; each later track must be
                // compatible with it.
                if (firstGenome == null)
                    firstGenome = ((Track)obj).getGenome();
                else if (!genome.isCompatible(firstGenome))
                {
                    problems.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
                    return;
                }
            }

            // Inputs that are SequenceSources must all be nucleotide or all be protein, because
            // one builder collects everything.
            if (obj instanceof SequenceSource)
            {
                boolean currentInputSequenceIsNucleotide = SequenceTools.isNucleotide((SequenceSource)obj);
                if (inputSequenceAreNucleotide == null)
                    inputSequenceAreNucleotide = currentInputSequenceIsNucleotide;
                else
                {
                    if (currentInputSequenceIsNucleotide != inputSequenceAreNucleotide)
                        problems.put("Nucleotide sequences and protein sequences cannot be mixed");
                }
            }
        }

        // firstGenome is only set when some input is a track, so the reference sequence is
        // required only then.
        if (firstGenome != null)
        {
            ExtractAnnotationsParameters p = getInterpreter(getParameters());
            if (p.referenceSequence.get() == null)
            {
                problems.put("You must include a reference sequence if a Track is part of the input");
                return;
            }
            // Exactly one object must resolve from the reference parameter; zero or several both
            // fail here.
            List<ClcObject> clcObjects = p.referenceSequence.getClcObjects(getApplicationContext());
            if (clcObjects.size() != 1)
            {
                problems.put("There must be at most 1 reference sequence");
                return;
            }
            ClcObject clcObject = clcObjects.get(0);
            if (!(clcObject instanceof SymbolTrack))
            {
                problems.put("The reference sequence must be of type SymbolTrack");
                return;
            }
            SymbolTrack symbolTrack = (SymbolTrack)clcObject;
            // Compared against the first track's genome, which every other track was already
            // checked against.
            if (!symbolTrack.getGenome().isCompatible(firstGenome))
            {
                problems.put("The reference sequence must be compatible with the inputs");
                return;
            }
        }

    }

    /**
     * Builds every extracted subsequence into one list and posts it. The builder is registered
     * with tom so an exception before finish still cleans it up. After finish it is deregistered,
     * so disposeAll leaves the finished list alone.
     */
    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException
    {
        SequenceListBuilder builder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
        tom.registerCleanupable(builder);

        // Counts sequences actually added; skipped null regions are not counted, and the total
        // goes into the output history.
        int totalSubSequencesCount = 0;

        // Must run before iterating, because the filter reads searchTerms and annotationTypes and
        // track entries read referenceSequence.
        readParameters();
        Activity activity = getActivity();
        // Materialised as a list so its size can split progress; with 4 inputs each child activity
        // gets a 0.25 share.
        List<ClcObject> inputs = IteratorTools.getList(getInputObjectsIterator());
        try
        {
            for (ClcObject input: inputs)
            {
                activity.setCurrentActivity(input.getName());
                Activity subAct = activity.getChildActivity(1.0 / inputs.size());

                for (SubSequenceEntry e : IteratorTools.foreach(getSubSequenceFilterIterator(input)))
                {
                    Sequence seq = e.sequence;

                    Region region = e.region;
                    // The flanked region is expanded and limited by the sequence length; otherwise
                    // the region is only bounded to 0..length. Either helper can return null, and
                    // the null check below then skips the entry.
                    if (flankingBefore > 0 || flankingAfter > 0)
                        region = RegionTools.getExpandedRegion(region, flankingBefore, flankingAfter, seq.getLength());
                    else
                        region = RegionTools.getBounded(region, 0, seq.getLength());

                    if (region != null)
                    {
                        Sequence subSequence = seq.getSubsequence(region);
                        // Naming and history are set inside a no-undo block on the new
                        // subsequence.
                        subSequence.startNoUndoBlock();
                        subSequence.setName(getName(e));
                        // The history keeps the source object and the original annotation region,
                        // not the flanked one; for track inputs it also records the chromosome
                        // name.
                        HistoryEntry historyEntry = new HistoryEntry("Extracted annotation from " + e.originName, getApplicationContext());
                        historyEntry.addReferredObject(e.origin);
                        if (e.chromosome != null)
                        {
                            historyEntry.addParameterEntry("Original annotation chromosome", e.chromosome.getName());
                        }
                        historyEntry.addParameterEntry("Original annotation region", e.region.toUserString());
                        subSequence.addHistory(historyEntry);
                        subSequence.endNoUndoBlock();
                        builder.addSequence(subSequence);
                        totalSubSequencesCount++;
                        // Progress moves only for kept entries, but checkStop runs for every entry
                        // so a stop request is honoured even when nothing matches.
                        subAct.setProgress(e.progress);
                    }
                    subAct.checkStop();
                }
                subAct.setProgress(1.0);
            }
            // The builder is deregistered only after finish succeeds; earlier failures leave it
            // registered for disposeAll.
            SequenceList output = builder.finish();
            tom.deregisterCleanupable(builder);
            // With no matches a message is posted and nothing goes to either channel; the finally
            // block still releases cached references.
            if (output.size() == 0)
            {
                handler.postMessage("No matching annotations found", this);
                activity.setProgress(1.0);
                return;
            }
            output.startNoUndoBlock();
            output.setName("Extracted annotations");
            enrichWithHistory(totalSubSequencesCount, output);
            output.endNoUndoBlock();
            activity.setProgress(1.0);
            handler.postOutputObjects(CreateList.of((ClcObject) output), this);
            // The cast to NucleotideSequenceList or ProteinSequenceList relies on isNucleotide,
            // which follows the mixing check in checkParametersAndInput.
            if (output.isNucleotide())
            {
                postToChannel(OUTPUT_NUCLEOTIDE, (NucleotideSequenceList) output);
            }
            else
            {
                postToChannel(OUTPUT_PROTEIN, (ProteinSequenceList) output);
            }

        }
        finally
        {
            // Balances increaseUsage in getTrackSequence and deregisters each sequence so
            // disposeAll does not also handle it; runs on success, empty output and exceptions
            // alike.
            for (Sequence seq : referenceSequences.values()) {
                seq.decreaseUsage();
                tom.deregisterClcObject(seq);
            }
            tom.disposeAll();
        }

    }

    /**
     * Adds an algorithm history entry that refers to the inputs and records how many subsequences
     * were extracted.
     */
    private void enrichWithHistory(int totalSubSequencesCount, SequenceList output)
    {
        HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(output, this);
        historyEntry.addParameterEntry("Number of extracted elements",  "" + totalSubSequencesCount);
        AlgoHistoryTools.enrich(historyEntry, this);
        output.addHistory(historyEntry);
    }

    /**
     * Copies parameter values into fields that the iterators, filter and getName read during
     * calculate.
     */
    private void readParameters()
    {
        ExtractAnnotationsParameters p = getInterpreter(getParameters());
        if (p.referenceSequence.get() != null)
        {
            referenceSequence = (SymbolTrack)p.referenceSequence.getClcObject(getApplicationContext());
        }

        // An empty search string is replaced by null before getAll is read, so it does not become
        // an empty term that every name would contain.
        if(p.searchString.get() != null && p.searchString.get().equals("")) {
            p.searchString.put(null);
        }
        searchTerms = new ArrayList<String>();
        // Each value is lowercased and trimmed, so " Kinase " and "kinase" match the same way.
        for(String searchTerm : p.searchString.getAll()) {
            searchTerms.add(searchTerm.toLowerCase().trim());
        }

        p.annotationTypes.getAll();
        annotationTypes = new HashSet<String>();
        if(p.annotationTypes.get() != null) {
            List<String> annotationTypesArr;
            // When the first value contains a comma, only that value is split: "Gene, CDS" gives
            // "gene" and "cds". Otherwise every listed value is used.
            if(p.annotationTypes.get().contains(",")) {
                annotationTypesArr = Arrays.asList(p.annotationTypes.get().split(","));
            } else  {
                annotationTypesArr = p.annotationTypes.getAll();
            }
            for (String annotationType: annotationTypesArr) {
                annotationTypes.add(annotationType.toLowerCase().trim());
            }
        }

        // Unboxed parameter values.
        flankingBefore = p.flankingBefore.get();
        flankingAfter = p.flankingAfter.get();
        includeName = p.includeName.get();
        includeType = p.includeType.get();
        includeRegion = p.includeRegion.get();
        includeChromosome = p.includeChromosome.get();
        includeOrigin = p.includeOriginName.get();
    }

    /**
     * Joins the chosen parts with single spaces: each part is written with a leading space, and
     * the first space is removed at the end. With only name and region on, "geneA" and the
     * region's user string are separated by one space. With every flag off, the name is empty.
     */
    private String getName(SubSequenceEntry e)
    {
        StringBuilder sb = new StringBuilder();

        if (includeName)
        {
            sb.append(' ');
            sb.append(e.name);
        }

        if (includeOrigin)
        {
            sb.append(' ');
            sb.append(e.originName);
        }

        // Type and chromosome are left out when null; for plain sequences the chromosome is always
        // null.
        if (includeType && e.type != null)
        {
            sb.append(' ');
            sb.append(e.type);
        }

        if (includeRegion)
        {
            sb.append(' ');
            sb.append(e.region.toUserString());
        }

        if (includeChromosome && e.chromosome != null)
        {
            sb.append(' ');
            sb.append(e.chromosome.getName());
        }

        if (sb.length() > 0) sb.deleteCharAt(0);
        return sb.toString();
    }

    /**
     * One candidate annotation. The region is in the coordinates of sequence. The chromosome is
     * null for plain sequence inputs. progress is a 0..1 fraction of the current input.
     * annotationIterable gives a fresh annotation iterator on each use, so the filter can scan it
     * once per search term.
     */
    private class SubSequenceEntry
    {
        public final Region region;
        public final Chromosome chromosome;
        public final Sequence sequence;
        public final String name;
        public final ClcObject origin;
        public final String originName;
        public final String type;
        public final double progress;
        public final Iterable<ClcKeyValue> annotationIterable;

        public SubSequenceEntry(ClcObject origin, String originName, Sequence sequence, Chromosome chromosome, Region region, String name, String type, double progress, Iterable<ClcKeyValue> annotationIterable)
        {
            this.region = region;
            this.chromosome = chromosome;
            this.sequence = sequence;
            this.name = name;
            this.origin = origin;
            this.originName = originName;
            this.type = type;
            this.progress = progress;
            this.annotationIterable = annotationIterable;
        }

        @Override
        public String toString()
        {
            return String.format("name=%s, region=%s, type=%s, chromosome=%s, origin=%s, sequence=%s",
                    name, region.toString(), type, chromosome, originName, sequence.getName());
        }
    }


    /**
     * Picks the iterator by runtime type, with Sequence tested first; other types throw, and
     * checkParametersAndInput rejects them before calculate.
     */
    private Iterator<SubSequenceEntry> getSubSequenceFilterIterator(ClcObject obj)
    {
        if (obj instanceof Sequence)
            return getSubSequenceFilterIterator((Sequence) obj);

        if (obj instanceof SequenceList)
            return getSubSequenceFilterIterator((SequenceList) obj);

        if (obj instanceof FeatureTrack)
            return getSubSequenceFilterIterator((FeatureTrack) obj);

        if (obj instanceof VariantTrack)
            return getSubSequenceFilterIterator((VariantTrack) obj);

        if (obj instanceof StatisticalComparisonTrack)
            return getSubSequenceFilterIterator((StatisticalComparisonTrack) obj);

        throw new InvalidParameterException("Unsupported type");
    }

    /**
     * Yields one entry per feature, with the input as both origin and sequence. Progress is the
     * feature's start over the sequence length: a feature at 250 in a 1000-long sequence gives
     * 0.25.
     */
    private Iterator<SubSequenceEntry> getSubSequenceFilterIterator(final Sequence seq)
    {
        return getFilterIterator(
                new Iterator<SubSequenceEntry>() {
                    private Iterator<Feature> featureIterator = seq.getFeatureIterator();

                    @Override
                    public boolean hasNext() {
                        return featureIterator.hasNext();
                    }

                    @Override
                    public SubSequenceEntry next() {
                        final Feature feature = featureIterator.next();
                        return new SubSequenceEntry(
                                seq,
                                seq.getName(),
                                seq,
                                null,
                                feature.getRegion(),
                                feature.getName(),
                                feature.getType(),
                                feature.getRegion().getFirstPos().getMin() / (double)seq.getLength(),
                                new Iterable<ClcKeyValue>() {
                                    @Override
                                    public Iterator<ClcKeyValue> iterator() {
                                        return feature.getAnnotationIterator();
                                    }
                                });

                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                }
        );
    }

    /**
     * Flattens the per-sequence iterators, which are already filtered, and replaces each entry's
     * progress with the count of sequences mapped so far over the list size. Entries from the
     * third of four sequences get 0.75.
     */
    private Iterator<SubSequenceEntry> getSubSequenceFilterIterator(final SequenceList seqList)
    {
        final AtomicInteger seqNumber = new AtomicInteger(0);
        return Comprehension.flattenIteratorOfIterators(
                IteratorTools.getMappedIterator(
                        toRealIterator(seqList.getSequenceIterator()),
                        new Mapper<Sequence, Iterator<SubSequenceEntry>>() {
                            @Override
                            public Iterator<SubSequenceEntry> getMappingOf(Sequence source) {
                                // The counter is shared by all mapped sequences; each entry reads
                                // it when that entry is mapped.
                                seqNumber.incrementAndGet();
                                return IteratorTools.getMappedIterator(
                                        getSubSequenceFilterIterator(source),
                                        new Mapper<SubSequenceEntry, SubSequenceEntry>() {
                                            @Override
                                            public SubSequenceEntry getMappingOf(SubSequenceEntry e) {
                                                return new SubSequenceEntry(
                                                        e.origin,
                                                        e.originName,
                                                        e.sequence,
                                                        e.chromosome,
                                                        e.region,
                                                        e.name,
                                                        e.type,
                                                        seqNumber.get() / (double)seqList.size(),
                                                        e.annotationIterable);
                                            }
                                        });
                            }
                        }
                )
        );
    }

    /**
     * Walks the genome's chromosomes in order with one tracklet cursor open at a time; hasNext
     * skips empty tracklets and closes each exhausted cursor before opening the next. next does
     * not move to a new chromosome itself, so hasNext must be called before each next.
     */
    private <T> Iterator<SubSequenceEntry> getSubSequenceFilterTrackIterator(Track<T> track, final Mapper<TrackItem<T>, SubSequenceEntry> mapper)
    {
        return getFilterIterator(
                new Iterator<SubSequenceEntry>() {
                    private Iterator<Chromosome> chromosomeIterator = track.getGenome().getChromosomes().iterator();
                    // A null cursor means the genome has no chromosomes, and hasNext then reports
                    // no entries.
                    private TrackCursor<T> trackletCursor = chromosomeIterator.hasNext() ?
                            track.getTracklet(chromosomeIterator.next()).getCursor() :
                            null;

                    @Override
                    public boolean hasNext() {
                        if (trackletCursor == null)
                            return false;

                        while (!trackletCursor.hasNext() && chromosomeIterator.hasNext())
                        {
                            trackletCursor.close();
                            trackletCursor = track.getTracklet(chromosomeIterator.next()).getCursor();
                        }
                        return trackletCursor.hasNext();
                    }

                    @Override
                    public SubSequenceEntry next() {
                        return mapper.getMappingOf(trackletCursor.next());
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                }
        );
    }

    /**
     * Feature entries use the reference chromosome sequence from getTrackSequence. Progress is
     * (offset of the chromosome + item start) over genome length: with chromosomes of 100 and 300,
     * an item at 50 on the second gives (100+50)/400 = 0.375.
     */
    private Iterator<SubSequenceEntry> getSubSequenceFilterIterator(final FeatureTrack featureTrack)
    {
        return getSubSequenceFilterTrackIterator(
                featureTrack,
                new Mapper<TrackItem<Feature>, SubSequenceEntry>() {
                    @Override
                    public SubSequenceEntry getMappingOf(TrackItem<Feature> trackItem) {
                        final Chromosome chromosome = trackItem.getTracklet().getChromosome();
                        final Feature feature = trackItem.get();
                        double progress = (getTrackCumulativeChromosomeLength(chromosome) + trackItem.getStart()) / (double)featureTrack.getGenome().getLength();
                        return new SubSequenceEntry(
                                featureTrack,
                                featureTrack.getName(),
                                getTrackSequence(chromosome),
                                chromosome,
                                feature.getRegion(),
                                feature.getName(),
                                feature.getType(),
                                progress,
                                new Iterable<ClcKeyValue>() {
                                    @Override
                                    public Iterator<ClcKeyValue> iterator() {
                                        return feature.getAnnotationIterator();
                                    }
                                });
                    }
                });
    }

    /**
     * The region spans the variant's sequence alteration, and the name is its alteration string.
     * The type is the alteration type's toString, which is what the annotation-type filter
     * compares against.
     */
    private Iterator<SubSequenceEntry> getSubSequenceFilterIterator(final VariantTrack variantTrack)
    {
        return getSubSequenceFilterTrackIterator(
                variantTrack,
                new Mapper<TrackItem<Variant>, SubSequenceEntry>() {
                    @Override
                    public SubSequenceEntry getMappingOf(TrackItem<Variant> trackItem) {
                        final Chromosome chromosome = trackItem.getTracklet().getChromosome();
                        final Variant variant = trackItem.get();
                        Region region = new Region(
                                variant.getSequenceAlteration().getStart(),
                                variant.getSequenceAlteration().getEnd()
                            );
                        String name = variant.getSequenceAlteration().getAlterationString();
                        double progress = (getTrackCumulativeChromosomeLength(chromosome) + trackItem.getStart()) / (double)variantTrack.getGenome().getLength();
                        return new SubSequenceEntry(
                                variantTrack,
                                variantTrack.getName(),
                                getTrackSequence(chromosome),
                                chromosome,
                                region,
                                name,
                                variant.getSequenceAlteration().getType().toString(),
                                progress,
                                new Iterable<ClcKeyValue>() {
                                    @Override
                                    public Iterator<ClcKeyValue> iterator() {
                                        return variant.getAnnotationIterator();
                                    }
                                });
                    }
                });
    }

    /**
     * Every item gets the fixed type "Statistical Comparison", so a non-empty type filter must
     * contain "statistical comparison" to keep them.
     */
    private Iterator<SubSequenceEntry> getSubSequenceFilterIterator(final StatisticalComparisonTrack track)
    {
        return getSubSequenceFilterTrackIterator(
                track,
                new Mapper<TrackItem<StatisticalComparisonTrackItem>, SubSequenceEntry>() {
                    @Override
                    public SubSequenceEntry getMappingOf(TrackItem<StatisticalComparisonTrackItem> trackItem) {
                        final Chromosome chromosome = trackItem.getTracklet().getChromosome();
                        final StatisticalComparisonTrackItem item = trackItem.get();
                        Region region = item.getRegion();
                        String name = item.getName();
                        double progress = (getTrackCumulativeChromosomeLength(chromosome) + trackItem.getStart()) / (double)track.getGenome().getLength();
                        return new SubSequenceEntry(
                                track,
                                track.getName(),
                                getTrackSequence(chromosome),
                                chromosome,
                                region,
                                name,
                                "Statistical Comparison",
                                progress,
                                new Iterable<ClcKeyValue>() {
                                    @Override
                                    public Iterator<ClcKeyValue> iterator() {
                                        return item.getAnnotationIterator();
                                    }
                                });
                    }
                });
    }

    /**
     * Keeps an entry when its type is in annotationTypes (or the set is empty) and every search
     * term occurs, ignoring case, in the name or in some String annotation value. With terms
     * "kinase" and "human", the name "Protein kinase" satisfies the first, and "human" must then
     * appear in an annotation.
     */
    private Iterator<SubSequenceEntry> getFilterIterator(Iterator<SubSequenceEntry> it)
    {
        return IteratorTools.getFilteredIterator(
                it,
                new Filter<SubSequenceEntry>() {
                    @Override
                    public boolean doesInclude(SubSequenceEntry subSequenceEntry) {
                        // The entry type is lowercased but not trimmed, while the configured types
                        // were trimmed in readParameters.
                        if(annotationTypes.size() > 0 && !annotationTypes.contains(subSequenceEntry.type.toLowerCase())) {
                            return false;
                        }

                        if(searchTerms.size() == 0) {
                            return true;
                        }

                        for(String term : searchTerms) {
                            if(!subSequenceEntry.name.toLowerCase().contains(term)) {
                                boolean foundTerm = false;

                                for(ClcKeyValue keyValue : subSequenceEntry.annotationIterable) {
                                    // Non-String annotation values are never searched.
                                    if(keyValue.getValue() instanceof String) {
                                        if(keyValue.getValue().toString().toLowerCase().contains(term)) {
                                            foundTerm = true;
                                            break;
                                        }
                                    }
                                }

                                // Any single term found in neither place rejects the entry; the
                                // terms are ANDed.
                                if (!foundTerm) {
                                    return false;
                                }
                            }
                        }
                        return true;
                    }
                }
        );
    }

    /**
     * Maps the chromosome to the reference genome's compatible chromosome and builds its Sequence
     * once. The first build raises the usage count and registers the sequence with tom; later
     * calls return the cached one.
     */
    private Sequence getTrackSequence(Chromosome chromosome)
    {
        Chromosome compatibleChromosome = referenceSequence.getGenome().getCompatibleChromosome(chromosome);
        if (!referenceSequences.containsKey(compatibleChromosome))
        {
            Sequence seq = FactoryManager.getInstance().getSequenceFactory().createSequence((SymbolSource) referenceSequence.getTracklet(compatibleChromosome).asSymbolSource());
            seq.increaseUsage();
            referenceSequences.put(compatibleChromosome, seq);
            tom.registerClcObject(seq);
            return seq;
        }
        else
            return referenceSequences.get(compatibleChromosome);
    }

    /**
     * Built once on first call in reference genome order: chromosomes of lengths 100, 300 and 50
     * get offsets 0, 100 and 400. Lookups go through the compatible chromosome, so track
     * chromosomes resolve to reference keys.
     */
    private long getTrackCumulativeChromosomeLength(Chromosome chromosome)
    {
        if (chromosomeCumulativeLength == null)
        {
            chromosomeCumulativeLength = new HashMap<Chromosome, Long>();
            long cumulativeLength = 0;
            for (Chromosome chr: referenceSequence.getGenome().getChromosomes())
            {
                chromosomeCumulativeLength.put(chr, cumulativeLength);
                cumulativeLength += chr.getLength();
            }
        }
        return chromosomeCumulativeLength.get(referenceSequence.getGenome().getCompatibleChromosome(chromosome));
    }

    /**
     * Adapts MovableSequenceIterator to java.util.Iterator so IteratorTools can map it; remove is
     * not supported.
     */
    private Iterator<Sequence> toRealIterator(final MovableSequenceIterator it)
    {
        return new Iterator<Sequence>()
        {
            @Override
            public boolean hasNext() { return it.hasNext(); }

            @Override
            public Sequence next() { return it.next(); }

            @Override
            public void remove() { throw new UnsupportedOperationException(); }
        };
    }
}
