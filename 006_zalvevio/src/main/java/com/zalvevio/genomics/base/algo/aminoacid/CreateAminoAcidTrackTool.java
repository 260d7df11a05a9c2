package com.zalvevio.genomics.base.algo.aminoacid;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.bioinformatics.coding.CodingRegion;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.base.translation.TranslatorTools;
import com.zalvevio.api.clc.algorithms.variation.AminoAcidChangeTools;
import com.zalvevio.api.clc.algorithms.variation.AminoAcidTrackletAnnotator;
import com.zalvevio.api.clc.algorithms.variation.DnaChange;
import com.zalvevio.api.clc.algorithms.variation.PolymorphismTools;
import com.zalvevio.api.clc.algorithms.variation.PrioritizedTranscriptTools;
import com.zalvevio.api.clc.algorithms.variation.ValueForCdsAndTranscript;
import com.zalvevio.api.clc.util.parallel.AsyncMapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSynonymous;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariantImpl;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapElement;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation.SynchronousExecutor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceImplTool;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Creates amino acid tracks based on mutation/variant tracks.
 */
public class CreateAminoAcidTrackTool
{
    /**
     * Threshold for the per-chromosome strategy choice. Variant-driven overlap is chosen only when
     * the CDS feature count is greater than ten times the variant count. For example, 5 variants
     * and 60 CDS features (50 < 60) select it, while 6 variants and 60 features (60 is not less
     * than 60) keep CDS-driven iteration.
     */
    public static final int CDS_TO_VARIANT_RATIO_OVERLAP_STRATEGY_THRESHOLD = 10;

    /**
     * Get an amino acid track with the amino acid changes corresponding to the given mutation track. The amino acid
     * change is calculated based on the given CDS track for each chromosome.
     * @param handler The output handler to post status on
     * @param algo The algorithm using this tool
     * @param translator The translator to use. If <code>null</code> each CDS track will use the default of each CDS
     *                   feature (or more specifically the translator given by the /translation annotation of the CDS
     *                   feature).
     * @param referenceSequenceTrack The track of reference sequences
     * @param cdsTrack The track of CDS regions
     * @param variantTrack The mutation track
     * @param transcriptTrack The optional transcript track
     * @param activity The activity indicating progress and allowing cancellation
     * @param filterEmptyCdsRegions If true, CDS regions that does not contain a single amino acid mutation (e.g. introns,
     *                              3'UTR etc.) are skipped in the output.
     * @param filterSynonymous If true, synonymous amino acid changes (e.g. G->G) will be filtered from the final
     *                         amino acid track. Useful if only amino acid changes are to be shown in an amino acid
     *                         track.
     * @param prioritizedTranscript Only use variants from the transcript with the highest priority
     * @param threadCount The count of threads to create the amino acid track with
     * @return The amino acid track
     * @throws java.lang.InterruptedException
     * @throws com.zalvevio.api.base.algorithm.AlgoException
     */
    public static AminoAcidTrack createAminoAcidTrack(final OutputHandler handler, final Algo algo,
            final Translator translator, final SymbolTrack referenceSequenceTrack
            , final FeatureTrack cdsTrack, final VariantTrack variantTrack, final FeatureTrack transcriptTrack
            , Activity activity, final boolean filterEmptyCdsRegions, final boolean filterSynonymous
            , final boolean prioritizedTranscript
            , final int threadCount) throws InterruptedException, AlgoException
    {
        // Status messages are routed to the handler on behalf of algo.
        return new CreateAminoAcidTrackFromVariantTrack(log -> handler.postStatus(log, algo)
                , translator, referenceSequenceTrack, cdsTrack, variantTrack, transcriptTrack
                , activity, filterEmptyCdsRegions, filterSynonymous, prioritizedTranscript
                , threadCount).createAminoAcidTrack();
    }

    /**
     * Get an amino acid track with the amino acid changes corresponding to the given mutation track. The amino acid
     * change is calculated based on the given CDS track for each chromosome.
     * @param handler The output handler to post status on
     * @param algo The algorithm using this tool
     * @param translator The translator to use. If <code>null</code> each CDS track will use the default of each CDS
     *                   feature (or more specifically the translator given by the /translation annotation of the CDS
     *                   feature).
     * @param referenceSequenceTrack The track of reference sequences
     * @param cdsTrack The track of CDS regions
     * @param variantTrack The mutation track
     * @param transcriptTrack The optional transcript track
     * @param activity The activity indicating progress and allowing cancellation
     * @param filterEmptyCdsRegions If true, CDS regions that does not contain a single amino acid mutation (e.g. introns,
     *                              3'UTR etc.) are skipped in the output.
     * @param filterSynonymous If true, synonymous amino acid changes (e.g. G->G) will be filtered from the final
     *                         amino acid track.
     * @param prioritizedTranscript Only use variants from the transcript with the highest priority
     * @return The amino acid track
     * @throws java.lang.InterruptedException
     * @throws com.zalvevio.api.base.algorithm.AlgoException
     */
    public static AminoAcidTrack createAminoAcidTrack(final OutputHandler handler, final Algo algo,
            final Translator translator, final SymbolTrack referenceSequenceTrack
            , final FeatureTrack cdsTrack, final VariantTrack variantTrack, final FeatureTrack transcriptTrack
            , Activity activity, final boolean filterEmptyCdsRegions, final boolean filterSynonymous
            , final boolean prioritizedTranscript) throws InterruptedException, AlgoException
    {
        // Without a thread count, the platform's maximum processor count is used.
        return new CreateAminoAcidTrackFromVariantTrack(log -> handler.postStatus(log, algo)
                , translator, referenceSequenceTrack, cdsTrack, variantTrack, transcriptTrack
                , activity, filterEmptyCdsRegions, filterSynonymous, prioritizedTranscript).createAminoAcidTrack();
    }

    /**
     * Base annotator that keeps only the change belonging to this annotator's protein id and
     * attaches two user-visible annotations to it. Subclasses decide which transcripts' changes
     * are considered.
     */
    private static abstract class AminoAcidTrackletAnnotatorBase extends AminoAcidTrackletAnnotator
    {
        private final boolean filterSynonymous;

        public AminoAcidTrackletAnnotatorBase(String proteinId, byte[] reference
                , Region referenceRegion, boolean filterSynonymous)
        {
            super(proteinId, reference, referenceRegion);
            this.filterSynonymous = filterSynonymous;
        }

        /**
         * If several selected changes share the protein id, the last one in list order wins,
         * because the loop keeps overwriting. If none match, nothing is added. The synonymous
         * check below uses the alteration's type, not the isSynonymous argument.
         */
        @Override
        public void annotateVariantHolder(AminoAcidTrackletAnnotator.AminoAcidSequenceBuilder holder
                , List<ValueForCdsAndTranscript<DnaChange>> wrappedDnaChanges
                , List<ValueForCdsAndTranscript<AminoAcidVariant>> wrappedAaChanges
                , DnaChange dnaChangeForLongest, AminoAcidVariant aaChangeForLongest
                , boolean intersectingVariants, Boolean isSynonymous)
        {
            String proteinId = getProteinId();
            AminoAcidVariant aminoAcidVariantForProtein = null;
            List<AminoAcidVariant> aaChanges = selectAaChanges(wrappedAaChanges);

            for (AminoAcidVariant aav : aaChanges)
            {
                if (aav.getProteinId().equals(proteinId))
                {
                    aminoAcidVariantForProtein = aav;
                }
            }

            if (aminoAcidVariantForProtein != null)
            {
                AminoAcidSequenceAlteration alt = aminoAcidVariantForProtein.getSequenceAlteration();
                AminoAcidVariantImpl impl = new AminoAcidVariantImpl(proteinId, alt);
                // Stored as the literal strings "Yes" and "No".
                String intersectValue = intersectingVariants ? "Yes" : "No";
                impl.addAnnotation("Other variants within codon", intersectValue);
                List<DnaChange> dnaChanges = selectDnaChanges(wrappedDnaChanges);
                String dnaChangeString = DnaChange.toUserString(dnaChanges);

                impl.addAnnotation("Coding region change", dnaChangeString);

                // With filtering on, synonymous changes are dropped after being built, so the
                // holder receives only non-synonymous changes.
                if (filterSynonymous)
                {
                    if (!(alt instanceof AminoAcidSynonymous))
                    {
                        holder.addVariant(impl);
                    }
                }
                else
                {
                    holder.addVariant(impl);
                }
            }
        }

        protected abstract List<DnaChange> selectDnaChanges(List<ValueForCdsAndTranscript<DnaChange>> wrappedDnaChanges);

        protected abstract List<AminoAcidVariant> selectAaChanges(List<ValueForCdsAndTranscript<AminoAcidVariant>> wrappedAaChanges);
    }

    /**
     * Uses the changes from every CDS and transcript pair.
     */
    private static class AddAllAminoAcidTrackletAnnotator extends AminoAcidTrackletAnnotatorBase
    {
        public AddAllAminoAcidTrackletAnnotator(String proteinId, byte[] reference, Region referenceRegion, boolean filterSynonymous)
        {
            super(proteinId, reference, referenceRegion, filterSynonymous);
        }

        @Override
        protected List<DnaChange> selectDnaChanges(List<ValueForCdsAndTranscript<DnaChange>> wrappedDnaChanges)
        {
            return ValueForCdsAndTranscript.getValues(wrappedDnaChanges);
        }

        @Override
        protected List<AminoAcidVariant> selectAaChanges(List<ValueForCdsAndTranscript<AminoAcidVariant>> wrappedAaChanges)
        {
            return ValueForCdsAndTranscript.getValues(wrappedAaChanges);
        }
    }

    /**
     * Keeps only the changes of the highest-priority transcript on each strand.
     */
    private static class PrioritizedAminoAcidTrackletAnnotator extends AminoAcidTrackletAnnotatorBase
    {
        public PrioritizedAminoAcidTrackletAnnotator(String proteinId, byte[] reference, Region referenceRegion, boolean filterSynonymous)
        {
            super(proteinId, reference, referenceRegion, filterSynonymous);
        }

        @Override
        protected List<DnaChange> selectDnaChanges(List<ValueForCdsAndTranscript<DnaChange>> wrappedDnaChanges)
        {
            return PrioritizedTranscriptTools.selectWithHighestPriorityPerStrand(wrappedDnaChanges);
        }

        @Override
        protected List<AminoAcidVariant> selectAaChanges(List<ValueForCdsAndTranscript<AminoAcidVariant>> wrappedAaChanges)
        {
            return PrioritizedTranscriptTools.selectWithHighestPriorityPerStrand(wrappedAaChanges);
        }
    }

    /**
     * Drains each given iterator once into a list so the same overlap can be walked repeatedly.
     * The iterators passed in are exhausted after construction, and the list order matches the
     * iterator order.
     */
    public static class OverlapCloner
    {
        List<List<TrackItem<?>>> lists = new LinkedList<>();

        public OverlapCloner(List<Iterator<TrackItem<?>>> iterators)
        {
            for (Iterator<TrackItem<?>> it : iterators)
            {
                List<TrackItem<?>> list = new LinkedList<>();
                while (it.hasNext())
                {
                    TrackItem<?> item = it.next();
                    list.add(item);
                }
                lists.add(list);
            }
        }

        /**
         * Each call returns fresh iterators over the stored lists, in the original order. The
         * lists themselves are shared between calls.
         */
        public List<Iterator<TrackItem<?>>> getCopy()
        {
            List<Iterator<TrackItem<?>>> iterators = new LinkedList<>();
            for (List<TrackItem<?>> list : lists)
            {
                iterators.add(list.iterator());
            }
            return iterators;
        }
    }

    /**
     * Class representing the calculation of an amino acid track
     * Methods are not thread safe
     *
     * @param <T> The object type of the input mutation track
     */
    public static abstract class CreateAminoAcidTrack<T>
    {
        protected final Consumer<String> logger;
        protected final Translator translator;
        protected final SymbolTrack referenceSequenceTrack;
        protected final Track<T> mutationTrack;
        protected final FeatureTrack cdsTrack;
        protected final FeatureTrack transcriptTrack;
        protected final Activity activity;
        protected final boolean filterEmptyCdsRegions;
        protected final boolean filterSynonymous;
        protected final boolean prioritizedTranscript;
        protected final int threadCount;

        /**
         * Creates a calculation of an amino acid track
         * @param logger The progress logger
         * @param translator The translator to be used. Should normally be null
         * @param referenceSequenceTrack The reference sequence containing the chromosomes
         * @param cdsTrack The CDS track containing regions of proteins
         * @param mutationTrack The mutation track with mutations which besides having a start and end, needs to handled
         *                      by the implementation of the class
         * @param transcriptTrack The optional transcript annotations track containing e.g. mapping between protein and
         *                        dna
         * @param activity The activity controlling cancellation and progress reporting
         * @param filterEmptyCdsRegions Whether or not to output regions not containing any variants
         * @param filterSynonymous Whether or not to not output synonymous variant regions
         * @param prioritizedTranscript Whether or not to only apply variants from the transcript with the highest priorityscore
         */
        public CreateAminoAcidTrack(Consumer<String> logger, Translator translator
                , SymbolTrack referenceSequenceTrack, FeatureTrack cdsTrack, Track<T> mutationTrack
                , FeatureTrack transcriptTrack, Activity activity, boolean filterEmptyCdsRegions
                , boolean filterSynonymous, boolean prioritizedTranscript)
        {
            // The thread count defaults to Platform.getMaxProcessorCount().
            this(logger, translator, referenceSequenceTrack, cdsTrack, mutationTrack, transcriptTrack, activity, filterEmptyCdsRegions, filterSynonymous, prioritizedTranscript, Platform.getMaxProcessorCount());
        }

        /**
         * Creates a calculation of an amino acid track
         * @param logger The progress logger
         * @param translator The translator to be used. Should normally be null
         * @param referenceSequenceTrack The reference sequence containing the chromosomes
         * @param cdsTrack The CDS track containing regions of proteins
         * @param mutationTrack The mutation track with mutations which besides having a start and end, needs to handled
         *                      by the implementation of the class
         * @param transcriptTrack The optional transcript annotations track containing e.g. mapping between protein and
         *                        dna
         * @param activity The activity controlling cancellation and progress reporting
         * @param filterEmptyCdsRegions Whether or not to output regions not containing any variants
         * @param filterSynonymous Whether or not to not output synonymous variant regions
         * @param prioritizedTranscript Whether or not to only apply variants from the transcript with the highest priorityscore
         * @param threadCount The count of threads to use
         */
        public CreateAminoAcidTrack(Consumer<String> logger, Translator translator
                , SymbolTrack referenceSequenceTrack, FeatureTrack cdsTrack, Track<T> mutationTrack
                , FeatureTrack transcriptTrack, Activity activity, boolean filterEmptyCdsRegions
                , boolean filterSynonymous, boolean prioritizedTranscript
                , int threadCount)
        {
            this.logger = logger;
            this.translator = translator;
            this.referenceSequenceTrack = referenceSequenceTrack;
            this.mutationTrack = mutationTrack;
            this.cdsTrack = cdsTrack;
            this.transcriptTrack = transcriptTrack;
            this.activity = activity;
            this.filterEmptyCdsRegions = filterEmptyCdsRegions;
            this.filterSynonymous = filterSynonymous;
            this.prioritizedTranscript = prioritizedTranscript;
            this.threadCount = threadCount;
        }

        /**
         * Creates an amino acid track by iterating through the CDS features of each chromosome and adding the
         * variants to an amino acid tracklet and then an amino acid track. The mutation tracklet, cds feature track,
         * and transcript feature track is overlapped by <code>TrackOverlapIterator</code>s.
         * @return An amino acid track with the variants of <code>mutationTracklet</code>
         * @throws InterruptedException if the operation is cancelled
         * @throws AlgoException if an error occurs
         */
        public AminoAcidTrack createAminoAcidTrack() throws InterruptedException, AlgoException
        {
            // The track builder and each per-chromosome tracklet builder are registered with a
            // TemporaryObjectManager. They are deregistered only after finish() returns. On an
            // exception or cancellation, the finally blocks dispose the unfinished builders, while
            // finished results are handed out untouched.
            final Translator dnaToRnaTranslator = TranslatorTools.getDnaToRnaTranslator();
            final FactoryManager factoryManager = FactoryManager.getInstance();
            final TrackFactory trackFactory = factoryManager.getTrackFactory();
            final SequenceFactory sequenceFactory = factoryManager.getSequenceFactory();
            final Genome genome = cdsTrack.getGenome();
            // The output name is the mutation track name retagged with "Amino Acids".
            final String aaTrackName = AlgoOutputNamingTools.createRetaggedName(mutationTrack.getName(), "Amino Acids");
            final AtomicInteger invalidCdsCount = new AtomicInteger(0);
            // Limits per-feature log lines about empty coding regions. The counter keeps growing
            // past the limit so the total can be reported once at the end.
            final int maxReportCount = 50;

            TemporaryObjectManager tom = new TemporaryObjectManager();
            try
            {
                AminoAcidTrackBuilder aminoAcidTrackBuilder = trackFactory.createAminoAcidTrackBuilder(aaTrackName, genome);
                tom.registerCleanupable(aminoAcidTrackBuilder);

                // Counts are gathered for every chromosome up front so each chromosome's child
                // activity can be weighted by its share of all mutations. A null count is treated
                // as zero. For example, 300 variants on one chromosome out of 1000 in total give
                // it a 0.3 share of progress.
                Map<Chromosome, Integer> chromosomeToMutationTrackletCount = new HashMap<>();
                long totalMutationTrackCountTmp = 0;
                for (Chromosome chromosome : genome)
                {
                    Integer mutationTrackletCount = getMutationTrackletCount(mutationTrack.getTracklet(chromosome));
                    if (mutationTrackletCount == null)
                    {
                        mutationTrackletCount = 0;
                    }
                    chromosomeToMutationTrackletCount.put(chromosome, mutationTrackletCount);
                    totalMutationTrackCountTmp += mutationTrackletCount;
                }
                final long totalMutationTrackCount = totalMutationTrackCountTmp;
                // Chromosomes are pulled through nextInput until it returns null. mapAsync builds
                // one amino acid tracklet per chromosome, and consume adds each finished tracklet
                // to the shared track builder. threadCount is passed both here and to
                // executeMapper.
                AsyncMapper<Chromosome, AminoAcidTracklet, Void> chromoMapper = new AsyncMapper<Chromosome, AminoAcidTracklet, Void>(threadCount)
                {

                    private static final long serialVersionUID = -3337517728180689519L;
                    Iterator<Chromosome> chromosomeIteator = genome.getChromosomes().iterator();

                    @Override
                    protected Chromosome nextInput(Void v)
                            throws InterruptedException, AlgoException
                    {
                        // Cancellation is checked before each chromosome is handed out.
                        activity.checkStop();
                        return chromosomeIteator.hasNext() ? chromosomeIteator.next() : null;
                    }

                    @Override
                    protected AminoAcidTracklet mapAsync(Chromosome chromosome, Void v)
                            throws InterruptedException, AlgoException
                    {
                        // A separate manager per chromosome means a failure on one chromosome
                        // disposes only that chromosome's tracklet builder.
                        TemporaryObjectManager tom = new TemporaryObjectManager();
                        try
                        {
                            // The weight is this chromosome's mutation count divided by the total
                            // over all chromosomes.
                            final Activity chromosomeActivity = activity.getChildActivity(
                                    (double) chromosomeToMutationTrackletCount.get(chromosome) / totalMutationTrackCount);
                            activity.checkStop();

                            final Tracklet<T> mutationTracklet = mutationTrack.getTracklet(chromosome);
                            FeatureTracklet transcriptTracklet = null;
                            if (transcriptTrack != null)
                            {
                                transcriptTracklet = transcriptTrack.getTracklet(chromosome);
                            }

                            AminoAcidTrackletBuilder aminoAcidTrackletBuilder = trackFactory.createAminoAcidTrackletBuilder(chromosome);
                            tom.registerCleanupable(aminoAcidTrackletBuilder);

                            // The transcript tracklet stays null when no transcript track is
                            // given, and the strategies then overlap only CDS features and
                            // mutations.
                            FeatureTracklet cdsTracklet = cdsTrack.getTracklet(chromosome);
                            SymbolTracklet symbolTracklet = referenceSequenceTrack.getTracklet(chromosome);
                            SymbolSource symbolSource = symbolTracklet.asSymbolSource();

                            Integer featureCountIfKnown = cdsTracklet.getFeatureCountIfKnown();
                            Integer mutationCountIfKnown = chromosomeToMutationTrackletCount.get(chromosome);

                            // If the cds track is big compared to the number of variants (small overlap) use variant based iteration
                            boolean useVariantBasedOverlap = filterEmptyCdsRegions
                                    && featureCountIfKnown != null
                                    && mutationCountIfKnown != null
                                    && (mutationCountIfKnown * CDS_TO_VARIANT_RATIO_OVERLAP_STRATEGY_THRESHOLD < featureCountIfKnown);

                            // The variant-driven strategy visits only CDS features that overlap at
                            // least one variant, so CDS features without variants would never be
                            // emitted. That is why it is allowed only when filterEmptyCdsRegions
                            // is set; otherwise every CDS feature must be walked.
                            OverlapCursorStrategy os;
                            if (useVariantBasedOverlap)
                            {
                                os = new VariantBasedOverlapStrategy(cdsTracklet, mutationTracklet, transcriptTracklet);
                            }
                            else
                            {
                                os = new CdsBasedOverlapStrategy(cdsTracklet, mutationTracklet, transcriptTracklet);
                            }
                            while (os.hasMoreFeatures())
                            {
                                // Cancellation is also checked once per CDS feature, which is the
                                // finest point at which this loop stops.
                                activity.checkStop();

                                os.moveToNextFeature();
                                TrackItem<Feature> item = os.getCurrentFeatureItem();
                                Integer countIfKnown = os.getCountIfKnown();

                                // With an unknown feature count, per-feature progress goes to
                                // NullActivity. Otherwise each feature gets an equal 1/count share
                                // of the chromosome's activity, e.g. 200 features give 0.005 each.
                                Activity featureActivity;
                                if (countIfKnown == null)
                                {
                                    featureActivity = NullActivity.INSTANCE;
                                } else
                                {
                                    featureActivity = chromosomeActivity.getChildActivity(
                                            1.0 / (double) countIfKnown
                                    );
                                }

                                Feature feature = item.get();

                                // A null translator means each CDS feature is translated with the
                                // translator from its own annotation.
                                Translator featureTranslator = CreateAminoAcidTrack.this.translator;
                                if (featureTranslator == null)
                                {
                                    featureTranslator = TranslatorTools.getTranslatorFromAnnotation(feature);
                                }

                                // Features whose coding region is null are skipped and counted.
                                // Logging of them stops once the shared count reaches
                                // maxReportCount.
                                Region codingRegion = CodingRegion.valueOf(feature).asRegion();
                                if (codingRegion == null)
                                {
                                    if (invalidCdsCount.get() < maxReportCount)
                                    {
                                        logger.accept("Skipping CDS feature with empty coding region: " + feature);
                                    }
                                    invalidCdsCount.incrementAndGet();
                                    continue;
                                }

                                // The reference protein is built as DNA symbols of the coding
                                // region, then RNA, then protein with the feature's translator.
                                // Its symbols become the annotator's reference.
                                byte[] seq = BasicSequenceImplTool.getSymbols(symbolSource, codingRegion);
                                BasicSequence inputSequence = sequenceFactory.createBasicSequence(feature.getName() + " reference nucleotides", seq, AlphabetTools.DNATYPE);
                                BasicSequence rnaSequence = dnaToRnaTranslator.translateBasicSequence(inputSequence);
                                BasicSequence referenceProteinSequence = featureTranslator.translateBasicSequence(rnaSequence);

                                if (inputSequence instanceof ClcObject)
                                {
                                    ((ClcObject) inputSequence).increaseUsage();
                                    ((ClcObject) inputSequence).decreaseUsage();
                                }

                                if (rnaSequence instanceof ClcObject)
                                {
                                    ((ClcObject) rnaSequence).increaseUsage();
                                    ((ClcObject) rnaSequence).decreaseUsage();
                                }

                                // Without a protein mapping, every such feature gets the same
                                // fallback id. The annotator keeps only changes whose protein id
                                // equals this one.
                                Object firstProtein = PolymorphismTools.PROTEIN_ID_MAPPER.getMappingOf(feature);
                                if (firstProtein == null)
                                {
                                    firstProtein = "Unknown protein";
                                }
                                String proteinId = firstProtein.toString();
                                byte[] reference = referenceProteinSequence.getSymbols();

                                final AminoAcidTrackletAnnotator annotator;

                                if (prioritizedTranscript)
                                {
                                    annotator = new PrioritizedAminoAcidTrackletAnnotator(proteinId, reference, codingRegion, filterSynonymous);
                                }
                                else
                                {
                                    annotator = new AddAllAminoAcidTrackletAnnotator(proteinId, reference, codingRegion, filterSynonymous);
                                }

                                // The holder collects this feature's variants. finish() turns them
                                // into one AminoAcidSequence tied to this chromosome's tracklet
                                // builder.
                                AminoAcidTrackletAnnotator.AminoAcidSequenceBuilder holder = annotator.createVariantHolder(null);

                                addAminoAcidSequenceForTranscript(
                                        symbolSource, annotator, holder
                                        , mutationTracklet
                                        , item, os.getOverlappingItems());

                                AminoAcidSequence aaSeq = holder.finish(aminoAcidTrackletBuilder);

                                // Each transl_table annotation of the CDS feature is copied to the
                                // output sequence.
                                Object[] translationTables = feature.getAnnotation("transl_table");

                                for (Object translationTable : translationTables)
                                {
                                    aaSeq.addAnnotation("transl_table", translationTable);
                                }

                                // When synonymous changes are also filtered, a CDS with only
                                // synonymous changes ends up with no variants and is dropped here
                                // as well.
                                if (filterEmptyCdsRegions)
                                {
                                    if (!aaSeq.getVariants().isEmpty())
                                    {
                                        aminoAcidTrackletBuilder.add(aaSeq);
                                    }
                                }
                                else
                                {
                                    aminoAcidTrackletBuilder.add(aaSeq);
                                }

                                featureActivity.setProgress(1.0);
                            }

                            // Deregistered after finish so the finally block does not dispose the
                            // tracklet being returned.
                            AminoAcidTracklet aminoAcidTracklet = aminoAcidTrackletBuilder.finish();
                            tom.deregisterCleanupable(aminoAcidTrackletBuilder);

                            chromosomeActivity.setProgress(1.0);
                            return aminoAcidTracklet;
                        }
                        finally
                        {
                            tom.disposeAll();
                        }
                    }

                    @Override
                    protected void consume(Chromosome chromosome, AminoAcidTracklet aminoAcidTracklet, Void state)
                            throws InterruptedException, AlgoException
                    {
                        aminoAcidTrackBuilder.add(aminoAcidTracklet);
                        activity.checkStop();
                    }
                };
                AsyncMapper.executeMapper(chromoMapper, threadCount, "create-amino-acid-track");
                // The summary is logged only when more than 50 features were skipped. At exactly
                // 50, each one was already logged individually.
                if (invalidCdsCount.get() > maxReportCount)
                {
                    logger.accept("Skipped at total of " + invalidCdsCount.get() + " CDS features with empty coding region");
                }
                AminoAcidTrack aminoAcidTrack = aminoAcidTrackBuilder.finish();
                // Deregistered after finish so the finally block does not dispose the returned
                // track.
                tom.deregisterCleanupable(aminoAcidTrackBuilder);

                return aminoAcidTrack;
            }
            finally
            {
                tom.disposeAll();
            }
        }

        /**
         * Implementations feed the mutations overlapping the given CDS item to the annotator and
         * holder.
         */
        protected abstract void addAminoAcidSequenceForTranscript(SymbolSource symbolSource
                , AminoAcidTrackletAnnotator annotator, AminoAcidTrackletAnnotator.AminoAcidSequenceBuilder holder
                , Tracklet<T> mutationTracklet
                , TrackItem<?> transcript, List<Iterator<TrackItem<?>>> overlappingItems)
                throws InterruptedException;

        protected void addAminoAcidSequenceForTranscript2(SymbolSource symbolSource
                , AminoAcidTrackletAnnotator annotator, AminoAcidTrackletAnnotator.AminoAcidSequenceBuilder holder
                , Tracklet<T> mutationTracklet
                , TrackItem<?> transcript, List<Iterator<TrackItem<?>>> overlappingItems)
                throws InterruptedException
        {
        }

        /**
         * May return null, which the caller treats as zero mutations.
         */
        protected abstract Integer getMutationTrackletCount(final Tracklet<T> tracklet);
    }

    public static class CreateAminoAcidTrackFromVariantTrack
            extends CreateAminoAcidTrack<Variant>
    {
        public CreateAminoAcidTrackFromVariantTrack(Consumer<String> logger, Translator translator
                , SymbolTrack referenceSequenceTrack, FeatureTrack cdsTrack, VariantTrack variantTrack
                , FeatureTrack transcriptTrack, Activity activity, boolean filterEmptyCdsRegions
                , boolean filterSynonymous, boolean prioritizedTranscript)
        {
            super(logger, translator, referenceSequenceTrack, cdsTrack, variantTrack, transcriptTrack, activity, filterEmptyCdsRegions, filterSynonymous, prioritizedTranscript);
        }

        public CreateAminoAcidTrackFromVariantTrack(Consumer<String> logger, Translator translator
                , SymbolTrack referenceSequenceTrack, FeatureTrack cdsTrack, VariantTrack variantTrack
                , FeatureTrack transcriptTrack, Activity activity, boolean filterEmptyCdsRegions
                , boolean filterSynonymous, boolean prioritizedTranscript
                , int threadCount
        )
        {
            super(logger, translator, referenceSequenceTrack, cdsTrack, variantTrack, transcriptTrack, activity, filterEmptyCdsRegions, filterSynonymous, prioritizedTranscript, threadCount);
        }

        @Override
        protected void addAminoAcidSequenceForTranscript(SymbolSource symbolSource
                , AminoAcidTrackletAnnotator annotator, AminoAcidTrackletAnnotator.AminoAcidSequenceBuilder holder
                , Tracklet<Variant> mutationTracklet
                , TrackItem<?> transcript, List<Iterator<TrackItem<?>>> overlappingItems)
                throws InterruptedException
        {

            // The tracklet must be a VariantTracklet; anything else fails here with a
            // ClassCastException.
            VariantTracklet variantTracklet = (VariantTracklet) (Object) mutationTracklet;

            // Overlap iterators are drained once here, so every variant below can get its own
            // fresh iterators over the same items.
            OverlapCloner cloner = new OverlapCloner(overlappingItems);

            // Variants are queried over the CDS item's start..end, using a synchronous session.
            final TrackSession<?> session = variantTracklet.createTrackSession(
                    SynchronousExecutor.INSTANCE, Granularity.ONE);

            Iterator<Variant> data = (Iterator<Variant>) session.getData(transcript.getStart(), transcript.getEnd(), NullActivity.INSTANCE);
            while (data.hasNext())
            {
                final Variant next = data.next();
                // The wrapped variant takes its start and end from its sequence alteration.
                TrackItem<Variant> trackItem = new TrackItem<Variant>()
                {

                    @Override
                    public Tracklet<Variant> getTracklet()
                    {
                        return (Tracklet<Variant>) variantTracklet;
                    }

                    @Override
                    public int getStart()
                    {
                        return next.getSequenceAlteration().getStart();
                    }

                    @Override
                    public int getEnd()
                    {
                        return next.getSequenceAlteration().getEnd();
                    }

                    @Override
                    public Variant get()
                    {
                        return next;
                    }
                };
                // Each variant gets its own copy of the overlapping items, as the iterators are consumed
                List<Iterator<TrackItem<?>>> copy = cloner.getCopy();

                AminoAcidChangeTools.TrackParameters trackParameters = new AminoAcidChangeTools.TrackParameters(copy);
                AminoAcidChangeTools.processVariant(trackItem, symbolSource, trackParameters
                        , translator, annotator, holder);
            }
        }

        @Override
        protected Integer getMutationTrackletCount(Tracklet<Variant> tracklet)
        {
            // The mutation count for variant tracks is the tracklet's variant count.
            return ((VariantTracklet) (Object) tracklet).getVariantCount();
        }
    }

    /**
     * Used like an iterator. The current-item and overlap methods refer to the feature last
     * reached by moveToNextFeature, and getCountIfKnown gives the denominator for per-feature
     * progress.
     */
    private static interface OverlapCursorStrategy
    {
        boolean hasMoreFeatures();

        void moveToNextFeature();

        TrackItem<Feature> getCurrentFeatureItem();

        List<Iterator<TrackItem<?>>> getOverlappingItems();

        Integer getCountIfKnown();
    }

    /**
     * Done eagerly in the constructor: every variant of the tracklet is walked and each CDS
     * feature overlapping any variant is collected once, in the order first seen. Repeats are
     * detected with List.contains, so by equals. The count is therefore exact, and per-feature
     * progress is always available.
     */
    private static class VariantBasedOverlapStrategy implements OverlapCursorStrategy
    {
        private final Tracklet<?> overlapTracklet;
        private final FeatureTracklet cdsTracklet;
        private final FeatureTracklet transcriptTracklet;
        private Iterator<Feature> oit;
        private Feature current;
        private int count;

        private VariantBasedOverlapStrategy(FeatureTracklet cdsTracklet
                , Tracklet<?> overlapTracklet
                , FeatureTracklet transcriptTracklet)
        {
            this.overlapTracklet = overlapTracklet;
            this.cdsTracklet = cdsTracklet;
            this.transcriptTracklet = transcriptTracklet;

            List<TrackCursor<?>> paramCursors = new ArrayList<>();

            List<Feature> overlappingFeatures = new ArrayList<>();
            List<Feature> overlappingFeaturesSet = new ArrayList<>();
            // This cursor is fully consumed by the loop below, one CDS query per variant over that
            // variant's start..end.
            TrackCursor<?> cursor = overlapTracklet.getCursor();
            TrackSession<Iterator<Feature>> trackSession = (TrackSession) cdsTracklet.createTrackSession(SynchronousExecutor.INSTANCE, Granularity.ONE);
            while (cursor.hasNext())
            {
                TrackItem<?> vItem = cursor.next();
                try
                {
                    Iterator<Feature> data = trackSession.getData(vItem.getStart(), vItem.getEnd(), NullActivity.INSTANCE);
                    while (data.hasNext())
                    {
                        Feature feature = data.next();
                        if (!overlappingFeaturesSet.contains(feature))
                        {
                            overlappingFeatures.add(feature);
                            overlappingFeaturesSet.add(feature);
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    ClcLogger.Algo.error(e.getMessage(), e);
                }
            }

            paramCursors.add(cdsTracklet.getCursor());
            paramCursors.add(cursor);

            if (transcriptTracklet != null)
            {
                paramCursors.add(transcriptTracklet.getCursor());
            }

            this.oit = overlappingFeatures.iterator();
            // The count equals the number of distinct overlapping CDS features, e.g. 3 variants
            // all inside one CDS give a count of 1.
            this.count = overlappingFeatures.size();
        }

        @Override
        public boolean hasMoreFeatures()
        {
            return oit.hasNext();
        }

        @Override
        public void moveToNextFeature()
        {
            this.current = oit.next();
        }

        /**
         * The item spans from the minimum of the region's first position to the maximum of its
         * last position.
         */
        @Override
        public TrackItem<Feature> getCurrentFeatureItem()
        {
            final Feature current = this.current;
            return new TrackItem<Feature>()
            {

                @Override
                public Tracklet<Feature> getTracklet()
                {
                    return (Tracklet<Feature>) cdsTracklet;
                }

                @Override
                public int getStart()
                {
                    return current.getRegion().getFirstPos().getMin();
                }

                @Override
                public int getEnd()
                {
                    return current.getRegion().getLastPos().getMax();
                }

                @Override
                public Feature get()
                {
                    return current;
                }
            };
        }

        /**
         * Builds a single-item cursor that yields the current feature and overlaps it against
         * fresh cursors of the CDS, mutation and optional transcript tracklets. New cursors are
         * created on every call, so each feature's overlap starts from the beginning of each
         * tracklet.
         */
        @Override
        public List<Iterator<TrackItem<?>>> getOverlappingItems()
        {
            List<TrackCursor<?>> paramCursors = new ArrayList<>();

            paramCursors.add(cdsTracklet.getCursor());
            paramCursors.add(overlapTracklet.getCursor());

            if (transcriptTracklet != null)
            {
                paramCursors.add(transcriptTracklet.getCursor());
            }

            // Overlap only the current feature with the other tracks
            TrackOverlapIterator<Feature> oit = new TrackOverlapIterator<>(
                    2, new TrackCursor<Feature>()
                    {
                        // Yields exactly one item, the current feature, and then reports
                        // exhaustion.
                        boolean next = true;

                        @Override
                        public boolean hasNext()
                        {
                            return next;
                        }

                        @Override
                        public TrackItem<Feature> next()
                        {
                            next = false;
                            return getCurrentFeatureItem();
                        }

                        @Override
                        public void close()
                        {
                        }
                    },
                    paramCursors);

            // next() is called once, because the primary cursor has one element.
            TrackOverlapElement<Feature> trackOverlapElement = oit.next();
            return trackOverlapElement.getOverlappingItems();
        }

        @Override
        public Integer getCountIfKnown()
        {
            return count;
        }
    }

    /**
     * Streams every CDS feature of the tracklet together with its overlaps, so features without
     * variants are visited too. getCountIfKnown can be null, in which case progress per feature is
     * not reported.
     */
    private static class CdsBasedOverlapStrategy implements OverlapCursorStrategy
    {
        private final TrackOverlapIterator<Feature> oit;
        private TrackOverlapElement<Feature> current;
        private final FeatureTracklet cdsTracklet;

        private CdsBasedOverlapStrategy(FeatureTracklet cdsTracklet
                , Tracklet<?> overlapTracklet
                , FeatureTracklet transcriptTracklet)
        {
            this.cdsTracklet = cdsTracklet;
            List<TrackCursor<?>> paramCursors = new ArrayList<>();
            paramCursors.add(cdsTracklet.getCursor());
            paramCursors.add(overlapTracklet.getCursor());

            if (transcriptTracklet != null)
            {
                paramCursors.add(transcriptTracklet.getCursor());
            }
            // The primary cursor is separate from the CDS cursor in the parameter list, so the two
            // advance independently.
            oit = new TrackOverlapIterator<>(2, cdsTracklet.getCursor(), paramCursors);
        }

        @Override
        public boolean hasMoreFeatures()
        {
            return oit.hasNext();
        }

        @Override
        public void moveToNextFeature()
        {
            this.current = oit.next();
        }

        @Override
        public TrackItem<Feature> getCurrentFeatureItem()
        {
            return this.current.getItem();
        }

        @Override
        public List<Iterator<TrackItem<?>>> getOverlappingItems()
        {
            return this.current.getOverlappingItems();
        }

        @Override
        public Integer getCountIfKnown()
        {
            return cdsTracklet.getFeatureCountIfKnown();
        }
    }

}
