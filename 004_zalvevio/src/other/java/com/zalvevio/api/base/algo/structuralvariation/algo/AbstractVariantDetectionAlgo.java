/*
 * Finds coverage or structural-variant signals in one or more read mappings, one chromosome at a
 * time. calculateInner walks the inputs and, for each mapping, builds a result consumer, a report
 * builder and, for multi-sequence structural analysis, an inter-chromosomal merger, all held in a
 * DetectVariantState. A ParallelExecutor then creates DetectVariantOneChromosome work items, each
 * taking the next sequence index from that state. doWork runs a signature finder on that
 * chromosome, and flushResults feeds the collected signature and variant lists into the shared
 * consumer and report builder. Once every chromosome is done, the consumer's results get history
 * entries and go to the subclass's postToChannels, followed by the named report.
 */
package com.zalvevio.api.base.algo.structuralvariation.algo;

import com.zalvevio.api.base.algo.structuralvariation.SignatureList;
import com.zalvevio.api.base.algo.structuralvariation.SignatureListConsumer;
import com.zalvevio.api.base.algo.structuralvariation.SignatureListConsumerFactory;
import com.zalvevio.api.base.algo.structuralvariation.SignatureMergerInterChromosomal;
import com.zalvevio.api.base.algo.structuralvariation.VariantList;
import com.zalvevio.api.base.algo.structuralvariation.interpreter.SignatureFinderInterpreter;
import com.zalvevio.api.base.algo.structuralvariation.interpreter.SignatureFinderInterpreter.AnalysisType;
import com.zalvevio.api.base.algorithm.ActivityProvider;
import com.zalvevio.api.base.algorithm.ActivityProviders;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.CollectingOutputDataHandler;
import com.zalvevio.api.base.algorithm.InputChannels;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputDataHandlers;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.clc.util.parallel.ParallelExecutor;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.genomics.base.algo.structuralvariation.StructuralVariantDetectionInterpreter;
import com.zalvevio.api.genomics.base.gis.track.FeatureTrackTools;

import java.util.EnumMap;
import java.util.List;

public abstract class AbstractVariantDetectionAlgo extends Algo {

    /**
     * Keys of the map returned by the consumer's finish, which subclasses use to pick which result
     * goes to which output channel.
     */
    public enum OutputOptions {
        SIGNATURES, INDELS, STRUCTURAL_VARIANTS
    }

    /**
     * Shared report channel; calculateInner posts each mapping's finished report here.
     */
    public static final ChannelDescription<Report> REPORT_OUTPUT =
        ChannelDescription.create("Report", Report.class, "report");

    /**
     * Called once per input mapping, and only when the consumer produced at least one result.
     */
    protected abstract void postToChannels(EnumMap<OutputOptions, ClcObject> results, OutputHandler handler)
        throws InterruptedException, AlgoException;

    /**
     * Receives the input mapping's name; the returned string becomes the name of that mapping's
     * report.
     */
    protected abstract String getReportName(String name);

    /**
     * Called once in calculateInner and again in every chromosome's doWork, so it must give the
     * same settings on each call.
     */
    protected abstract AlgoParameters getSignatureFinderParameters();

    public AbstractVariantDetectionAlgo(ApplicationContext context, ClcLocalizable localizable) {
        super(context, localizable);
    }

    public AbstractVariantDetectionAlgo(ApplicationContext context) {
        this(context, null);
    }


    /**
     * Splits the work off the algorithm's own top-level activity.
     */
    private Activity startActivity(String message, double workload, OutputHandler handler) {
        return startActivity(message, workload, handler, getActivity());
    }

    /**
     * Posts the message as status, then takes a child activity sized by workload (a fraction of
     * the parent) and labels it with the same message.
     */
    private Activity startActivity(String message, double workload, OutputHandler handler, Activity activityToSplit) {
        handler.postStatus(message, this);
        Activity activity = activityToSplit.getChildActivity(workload);
        activity.setCurrentActivity(message);
        return activity;
    }

    /**
     * Sums the main-sequence lengths of all inputs so each mapping can get a share of progress
     * proportional to its size. For example, mappings of 3 Mb and 1 Mb give 4 Mb, hence weights
     * 0.75 and 0.25. Any input that is not a ReadMappingObject ends the run with an AlgoException.
     */
    private long totalLength() throws AlgoException {
        long result = 0;
        KnownEndIterator kei = getInputObjectsIterator();
        while (kei.hasNext()) {
            ClcObject next = (ClcObject)kei.next();
            if (next instanceof ReadMappingObject) {
                ReadMapping map = ((ReadMappingObject)next).asSequenceMapping();
                result += length(map);
            } else {
                throw rethrowAlgoException(new AlgoException("Input object " + next.getName() +
                                                             " is not a read mapping."));
            }
        }
        return result;
    }

    /**
     * Adds up the lengths of every main sequence in the mapping; a mapping with no sequences gives
     * 0.
     */
    private static long length(ReadMapping map) {
        long result = 0;
        for (int i = 0; i < map.size(); i++) {
            result += map.getMainSequence(i).getLength();
        }
        return result;
    }

    protected void calculateInner(OutputHandler handler, CallableExecutor ce, int nrThreads) throws
        AlgoException, InterruptedException {

        // Interpret parameters, and get objects
        ReadMappingTools.ReadMappingAndGenome read =
            ReadMappingTools.asReadMappingAndGenome(getInputObjectsIteratorProvider());
        StructuralVariantDetectionInterpreter detectionSettings =
            new StructuralVariantDetectionInterpreter(getParameters());
        List<FeatureTracklet> maskingTracklets = null;
        // Masking tracklets are read only when this is a StructuralVariantDetectionAlgo; for other
        // subclasses maskingTracklets stays null when passed to merge.
        if (this instanceof StructuralVariantDetectionAlgo) {
            try {
                maskingTracklets =
                    CollectionTools.downCastList(detectionSettings.maskingTrack.getClcObjects(getApplicationContext()));
            } catch (AlgoException e) {
                throw rethrowAlgoException(e);
            }
        }
        FeatureTrack maskingTrack =
            FeatureTrackTools.merge(maskingTracklets, read.genome);
        TemporaryObjectManager tom = new TemporaryObjectManager();
        // Computed before the loop because it is the denominator of each mapping's workload. This
        // is double division, so a total of 0 yields NaN or infinity rather than an exception.
        long totalLength = totalLength();


        SignatureFinderInterpreter signatureFinderSettings =
            new SignatureFinderInterpreter(getSignatureFinderParameters());
        // All output flags come from the subclass's signature finder parameters rather than
        // directly from getParameters.
        boolean report = signatureFinderSettings.report.get();
        boolean signatures = signatureFinderSettings.signatures.get();
        boolean indel = signatureFinderSettings.indel.get();
        boolean structVariant = signatureFinderSettings.structVariant.get();
        boolean interVariant = signatureFinderSettings.interVariant.get();
        SignatureFinderInterpreter.AnalysisType analysisType =
            signatureFinderSettings.analysisType.get();

        try {
            KnownEndIterator kei = getInputObjectsIterator();
            while (kei.hasNext()) {
                // A fresh report builder per mapping, so each input gets its own report; with
                // reporting off, the dummy builder stands in so later calls need no checks.
                StructuralVariantReportBuilder reportBuilder;
                if (report) {
                    reportBuilder =
                        StructuralVariantReportBuilder.createReportBuilder(this, analysisType);
                } else {
                    reportBuilder = StructuralVariantReportBuilder.createDummyReportBuilder();
                }
                ReadMappingObject rmo = (ReadMappingObject)kei.next();
                String mappingName = rmo.getName();
                ReadMapping mapping = rmo.asSequenceMapping();
                Genome genome = Genome.fromReadMapping(mapping);
                // Share of the whole run taken by this mapping, e.g. 1 Mb out of a 4 Mb total
                // gives 0.25.
                double workload = (double)length(mapping) / totalLength;
                Activity toplevel = startActivity("Analyzing " + mappingName + " (" +
                                                  StringTools.getCountString(mapping.getReadCount(),
                                                                             "read") + ")", workload,
                                                  handler);
                SignatureListConsumer consumer =
                    SignatureListConsumerFactory.createSignatureListConsumer(rmo, signatures, indel,
                                                                             structVariant,
                                                                             analysisType);
                // Registered so the finally block's disposeAll releases the consumer if an
                // exception escapes; on success it is disposed explicitly at the end of the
                // iteration.
                tom.registerCleanupable(consumer);
                SignatureMergerInterChromosomal mergerToUse;
                // An inter-chromosomal merger exists only for SV analysis with more than one
                // sequence and interVariant enabled. A single-chromosome mapping, or any coverage
                // run, gets null, and the work items then skip the merge step.
                if (analysisType == AnalysisType.SV && mapping.size() > 1 && interVariant) {
                    mergerToUse = new SignatureMergerInterChromosomal();
                } else {
                    mergerToUse = null;
                }
                // One state object is shared by all work items of this mapping; it hands out
                // chromosome indices and carries the shared consumer, activity and report builder.
                final DetectVariantState state = new DetectVariantState(consumer, mapping, genome,
                                               tom, toplevel,
                                               handler, analysisType, mergerToUse, maskingTrack,
                                               reportBuilder);
                // The executor is given the sequence count. Each work item it creates claims its
                // chromosome index in the constructor, and worker names use the algorithm name as
                // prefix.
                new ParallelExecutor(mapping.size(), toplevel) {
                    @Override
                    protected WorkItem createNextWorkItem() {
                        return new DetectVariantOneChromosome(state);
                    }
                }.executeInParallel(this.getName() + "-", nrThreads);
                // finish is called only after executeInParallel returns, so every chromosome has
                // been consumed.
                EnumMap<OutputOptions, ClcObject> results = consumer.finish();
                for (ClcObject object : results.values()) {
                    // The history entry is added inside a no-undo block so it is not recorded as
                    // an undoable edit.
                    object.startNoUndoBlock();
                    addHistoryEntry(object);
                    object.endNoUndoBlock();
                }
                try {
                    if (!results.isEmpty()) {
                        postToChannels(results, handler);
                    }
                } catch (AlgoException e) {
                    throw rethrowAlgoException(e);
                }

                // NullActivity is passed because report assembly is not tracked in progress; a
                // null report skips naming and posting.
                Report finalReport = reportBuilder.createReport(NullActivity.INSTANCE);
                try {
                    if (finalReport != null) {
                        finalReport.startNoUndoBlock();
                        finalReport.setName(getReportName(mappingName));
                        addHistoryEntry(finalReport);
                        finalReport.endNoUndoBlock();
                        post(REPORT_OUTPUT, handler, finalReport);
                    }
                } catch (AlgoException e) {
                    throw rethrowAlgoException(e);
                }
                // Releases this mapping's consumer before the next input so temporary data does
                // not pile up across mappings.
                tom.disposeCleanupable(consumer);
            }
        } finally {
            // Disposes whatever is still registered, including per-chromosome lists, when an
            // exception cuts an iteration short.
            tom.disposeAll();
        }


    }

    /**
     * Returns its argument unchanged so callers can write throw rethrowAlgoException(e) and keep
     * the AlgoException type.
     */
    private static AlgoException rethrowAlgoException(AlgoException checked) {
        return checked;
    }

    protected abstract void addHistoryEntry(ClcObject ko);

    /**
     * Per-mapping data shared by all chromosome work items of one mapping; everything except the
     * index counter is fixed at construction.
     */
    final static class DetectVariantState {

        /**
         * Next chromosome index to hand out; each getNextIndex call returns it and then increments
         * it, giving 0, 1, 2 and so on.
         */
        private int nextIndexToProcess = 0;
        private final SignatureListConsumer consumer;
        private final ReadMapping mapping;
        private final Genome genome;
        private final TemporaryObjectManager tom;
        private final Activity activity;
        private final OutputHandler handler;
        private final long mappingLength;
        private final String objectTypeAsString;
        private final SignatureMergerInterChromosomal interChromosomalVariant;
        private final FeatureTrack maskingTrack;
        private final StructuralVariantReportBuilder reportBuilder;

        public DetectVariantState(SignatureListConsumer consumer, ReadMapping mapping, Genome genome,
                                  TemporaryObjectManager tom, Activity activity, OutputHandler handler,
                                  AnalysisType analysisType,
                                  SignatureMergerInterChromosomal interChromosomalVariantObject,
                                  FeatureTrack maskingTrack,
                                  StructuralVariantReportBuilder reportBuilder) {
            this.consumer = consumer;
            this.mapping = mapping;
            this.genome = genome;
            this.tom = tom;
            this.activity = activity;
            this.handler = handler;
            // Word used in per-chromosome status messages: "variant" for SV analysis, "region" for
            // any other type.
            this.objectTypeAsString = analysisType == AnalysisType.SV ? "variant" : "region";
            this.interChromosomalVariant = interChromosomalVariantObject;
            this.maskingTrack = maskingTrack;
            this.reportBuilder = reportBuilder;
            // Cached total main-sequence length of this mapping, used as the denominator of each
            // chromosome's workload.
            this.mappingLength = length(mapping);
        }

        public long getMappingLength() {
            return mappingLength;
        }


        public int getNextIndex() {
            int result = nextIndexToProcess;
            nextIndexToProcess++;
            return result;
        }

        public SignatureListConsumer getConsumer() {
            return consumer;
        }

        public ReadMapping getMapping() {
            return mapping;
        }

        public Genome getGenome() {
            return genome;
        }

        public TemporaryObjectManager getTom() {
            return tom;
        }

        public Activity getActivity() {
            return activity;
        }

        public OutputHandler getHandler() {
            return handler;
        }

        String getObjectTypeAsString() {
            return objectTypeAsString;
        }

        public SignatureMergerInterChromosomal getInterChromosomalVariant() {
            return interChromosomalVariant;
        }




        public FeatureTrack getMaskingTrack() {
            return maskingTrack;
        }

        public StructuralVariantReportBuilder getReportBuilder() {
            return reportBuilder;
        }

    }

    /**
     * One chromosome's analysis. doWork runs the signature finder and fills the collectors, and
     * flushResults hands their lists to the consumer, merger and report builder. Fields set in
     * doWork carry data over to flushResults.
     */
    private class DetectVariantOneChromosome extends WorkItem {
        final DetectVariantState state;
        final int index;
        ReadMapping mapping;
        TemporaryObjectManager tom;
        SignatureMergerInterChromosomal interChromosomalVariant;

        /**
         * The chromosome index is fixed when the item is created, in the order createNextWorkItem
         * is called.
         */
        DetectVariantOneChromosome(DetectVariantState state) {
            this.state = state;
            this.index = state.getNextIndex();
        }

        SymbolSource main;
        MatchList matchList;
        /**
         * These remain null when doWork returns early, and flushResults treats a null
         * collectorSignature as "no match list".
         */
        CollectingOutputDataHandler<SignatureList, SignatureList> collectorSignature = null;
        CollectingOutputDataHandler<VariantList, VariantList> collectorVariant = null;

        @Override
        protected void doWork() throws AlgoException, InterruptedException {
            Genome g = state.getGenome();
            try {
                // Set before the match-list check so flushResults still has mapping and tom when
                // this sequence is skipped.
                mapping = state.getMapping();
                tom = state.getTom();
                interChromosomalVariant = state.getInterChromosomalVariant();
                main = mapping.getMainSequence(index);
                matchList = mapping.getMatchList(index);
                // A sequence without a match list is skipped, and the collectors stay null.
                if (matchList == null) {
                    return;   // skip this sequence
                }
            } catch (AlgoException ex) {
                throw rethrowException(ex);
            }
            // This chromosome's share of the mapping's activity, e.g. 250 kb of a 1 Mb mapping
            // gives 0.25.
            double workload = (double)matchList.getMainSequenceLength() / state.getMappingLength();
            String message =
                "Analyzing " + main.getName() + " (" +
                StringTools.getCountString(matchList.getReadCount(), "read") + ")";
            Activity activity =
                startActivity(message, workload, state.getHandler(), state.getActivity());
            ActivityProvider activityProvider =
                ActivityProviders.singleton(matchList, activity);
            // A new signature finder per chromosome, fed as singletons with the match list, the
            // reference sequence and a masking track cut down to this chromosome (null when there
            // is no masking track).
            SignatureFinderAlglet commonThingy =
                new SignatureFinderAlgletImpl(getApplicationContext());
            InputChannels.putSingleton(commonThingy.getMatchListInputChannel(), matchList);
            InputChannels.putSingleton(commonThingy.getReferenceInputChannel(), main);
            InputChannels.putSingleton(commonThingy.getMaskingTrack(),
                                       AbstractVariantDetectionAlgo.this.getChromosomeMaskingTrack(state.getMaskingTrack(), g,
                                               index));
            // Collectors are attached before calculate so the single signature list and variant
            // list it emits are captured.
            collectorSignature = OutputDataHandlers.createSingletonCollector();
            commonThingy.getSignatureOutputChannel().addHandler(collectorSignature);
            collectorVariant = OutputDataHandlers.createSingletonCollector();
            commonThingy.getVariantOutputChannel().addHandler(collectorVariant);
            commonThingy.calculate(getSignatureFinderParameters(), tom,
                                   activityProvider);
            checkStop();
        }

        @Override
        protected void flushResults() throws InterruptedException {
            SignatureListConsumer consumer = state.getConsumer();
            try {

                // Even a skipped sequence gets an empty start/end pair for its index, so the
                // consumer sees every chromosome.
                if (collectorSignature == null) {
                    // no match list for this sequence
                    consumer.startConsuming(mapping, index);
                    consumer.endConsuming();
                    return;
                }
            } catch (InterruptedException e1) {
                throw rethrowException(e1);
            }
            // Report data is bracketed per chromosome: startChromosome, the signature list, the
            // variant list, then endChromosome.
            StructuralVariantReportBuilder reportBuilder = state.getReportBuilder();
            SignatureList result = collectorSignature.getCollected();
            // Both lists are registered with the shared manager so the outer disposeAll frees them
            // if an exception stops this method before the explicit disposal.
            tom.registerCleanupable(result);
            reportBuilder.startChromosome(main, matchList);
            reportBuilder.add((SignatureList)result);
            VariantList variants = collectorVariant.getCollected();
            try {

                tom.registerCleanupable(variants);
                reportBuilder.add((VariantList)variants);
                // The status gives the chromosome name and a count of variants, worded with the
                // state's "variant" or "region".
                state.getHandler().postStatus("Analyzed " + main.getName() +
                                              ", found " +
                                              StringTools.getCountString(variants.size(),
                                                                         state.getObjectTypeAsString()),
                                              AbstractVariantDetectionAlgo.this);
                reportBuilder.endChromosome();
                // Consumer order per chromosome: startConsuming, signatures, variants,
                // endConsuming; the signatures also go to the inter-chromosomal merger, tagged
                // with this index, when one exists.
                consumer.startConsuming(mapping, index);
                consumer.consume(result);
                if (interChromosomalVariant != null) {
                    interChromosomalVariant.addSignatureList((SignatureList)result, index);
                }
            } catch (InterruptedException e1) {
                throw rethrowException(e1);
            }
            consumer.consume(variants);

            consumer.endConsuming();
            // The lists are released only after the consumer has taken both.
            tom.disposeCleanupable(result);
            tom.disposeCleanupable(variants);
            checkStop();
        }

        // Returns the given exception unchanged so it can be thrown with its own type.
        private static <T extends Exception> T rethrowException(T checked) {
            return checked;
        }
    }

    /**
     * Builds a masking track holding only one chromosome: a one-chromosome genome, the source
     * track's tracklet for that chromosome, and the source track's type. A null source gives null,
     * meaning no masking.
     */
    private FeatureTrack getChromosomeMaskingTrack(FeatureTrack maskingTrack, Genome g,
                                                   int chromosomeIndex) {
        if (maskingTrack == null) {
            return null;
        }
        FeatureTrackBuilder ftb = FactoryManager.getInstance().getTrackFactory()
            .createFeatureTrackBuilder("Chromosome Feature Track",
                                       new Genome("Genome",
                                                  CreateSet.of(g.chromosome(chromosomeIndex))));
        ftb.add((FeatureTracklet)maskingTrack.getTracklet(g.chromosome(chromosomeIndex))
            .createObject());
        FeatureTrack chromosomeTrack =
            ftb.finish((FeatureTrackType)maskingTrack.getTrackType());
        return chromosomeTrack;
    }



}
