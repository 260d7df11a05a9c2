/*
 * Runs a per-chromosome variant search over each input read mapping, splitting the work across
 * threads and gathering the results into output objects and a report. calculateInner first checks
 * and sizes all inputs. Then, for each mapping, it builds one DetectVariantState that is shared by
 * one DetectVariantOneChromosome work item per sequence. Each item runs a signature-finding alglet
 * in doWork and hands its signature and variant lists to the shared consumer and report builder in
 * flushResults. Subclasses supply the finder parameters, the report name and how finished objects
 * are posted. A single TemporaryObjectManager owns temporary objects across the whole run and
 * releases what remains in the finally block.
 */
package com.zalvevio.api.base.algo.structuralvariation.algo;

import com.zalvevio.api.base.algo.structuralvariation.SignatureList;
import com.zalvevio.api.base.algo.structuralvariation.SignatureListConsumer;
import com.zalvevio.api.base.algo.structuralvariation.SignatureListConsumerFactory;
import com.zalvevio.api.base.algo.structuralvariation.SignatureMergerInterChromosomal;
import com.zalvevio.api.base.algo.structuralvariation.VariantList;
import com.zalvevio.api.base.algo.structuralvariation.interpreter.SignatureFinderInterpreter;
import com.zalvevio.api.base.algorithm.ActivityProvider;
import com.zalvevio.api.base.algorithm.ActivityProviders;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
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
import com.zalvevio.api.base.tools.FeatureTrackTools;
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
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.genomics.base.algo.structuralvariation.StructuralVariantDetectionInterpreter;

import java.util.EnumMap;
import java.util.List;

/**
 * Subclasses call calculateInner from their calculate method with a thread count, and the three
 * abstract methods are called back during that run. getSignatureFinderParameters is called once
 * while reading the output flags and again in every sequence's work item.
 */
public abstract class AbstractVariantDetectionAlgo extends Algo {

    /*===========================================================
    Enums
    ===========================================================*/

    public enum OutputOptions {
        SIGNATURES,
        INDELS,
        STRUCTURAL_VARIANTS
    }

    /*===========================================================
    static final objects
    ===========================================================*/

    public static final ChannelDescription<Report> REPORT_OUTPUT = ChannelDescription.create("Report", Report.class, "report");

    /*===========================================================
    Constructors
    ===========================================================*/

    public AbstractVariantDetectionAlgo(ApplicationContext applicationContext, ClcLocalizable localizable) {
        super(applicationContext, localizable);
    }

    public AbstractVariantDetectionAlgo(ApplicationContext applicationContext) {
        this(applicationContext, null);
    }

    /*===========================================================
    Protected methods
    ===========================================================*/

    protected void calculateInner(OutputHandler handler, CallableExecutor objectModificationExecutor, int threadCount) throws AlgoException, InterruptedException {

        //Handle the read mapping and the genome
        ReadMappingTools.ReadMappingAndGenome rmg = ReadMappingTools.asReadMappingAndGenome(getInputObjectsIteratorProvider());

        // Masking tracks are read only when this object is a StructuralVariantDetectionAlgo; for
        // any other subclass the list handed to merge is null. The merged track is built against
        // the inputs' genome and is shared by every mapping in the run.
        StructuralVariantDetectionInterpreter interpreter = new StructuralVariantDetectionInterpreter(getParameters());
        List<FeatureTrack> featureTracks = this instanceof StructuralVariantDetectionAlgo ? CollectionTools.downCastList(interpreter.maskingTrack.getClcObjects(getApplicationContext())) : null;
        FeatureTrack maskingTrack = FeatureTrackTools.merge(featureTracks, rmg.genome);

        //Setup TOM
        TemporaryObjectManager tom = new TemporaryObjectManager();
        // Registered so the finally block's disposeAll releases it if a later step throws; on the
        // normal path it is disposed explicitly after the loop.
        tom.registerClcObject(maskingTrack);
        // Walks all inputs once up front, so an input that is not a read mapping fails with
        // AlgoException before any analysis starts; the sum is also the denominator for each
        // mapping's share of progress.
        long totalLength = totalLength();

        //Get parameters and parameter interpreter
        SignatureFinderInterpreter parms = new SignatureFinderInterpreter(getSignatureFinderParameters());
        // The output flags and analysis type are read once here and apply to every input mapping
        // in the loop below.
        boolean createReport = parms.report.get();
        boolean createSignatureTrack = parms.signatures.get();
        boolean createIndelTrack = parms.indel.get();
        boolean createStructVariantTrack = parms.structVariant.get();
        boolean createInterVariantTrack = parms.interVariant.get();
        SignatureFinderInterpreter.AnalysisType type = parms.analysisType.get();

        try {
            KnownEndIterator<? extends ClcObject> inputIterator = getInputObjectsIterator();
            while (inputIterator.hasNext()) {
                //Always create a report, even a dummy report
                StructuralVariantReportBuilder reportBuilder = createReport ? StructuralVariantReportBuilder.createReportBuilder(this, type)
                                                                            : StructuralVariantReportBuilder.createDummyReportBuilder();

                //Get data for the calculation
                ReadMappingObject mappingObject = (ReadMappingObject) inputIterator.next(); //not disposed!
                // The cast just above cannot fail here because totalLength already threw for any
                // input that is not a ReadMappingObject; the name is reused for progress text and
                // for the report name.
                String name = mappingObject.getName();
                ReadMapping mapping = mappingObject.asSequenceMapping(); // not disposed!
                Genome genome = Genome.fromReadMapping(mapping);
                // Example: a mapping whose sequences total 400 bases, in a run whose inputs total
                // 1,600 bases, gets a child activity weighted 0.25.
                double fraction = (double)length(mapping)/totalLength; //Fraction of total work for this one
                Activity child = startActivity("Analyzing " + name + " (" + StringTools.getCountString(mapping.getReadCount(), "read") + ")", fraction, handler);

                //Setup our draining signature consumer
                SignatureListConsumer consumer = SignatureListConsumerFactory.createSignatureListConsumer(mappingObject, createSignatureTrack, createIndelTrack, createStructVariantTrack, type);

                // Registered with tom so disposeAll releases it if this iteration fails; on
                // success it is disposed at the end of the iteration.
                tom.registerCleanupable(consumer);
                // Cross-chromosome merging needs SV analysis, at least two sequences and the
                // inter-variant flag; otherwise this is null and the work items skip adding
                // signatures to it.
                SignatureMergerInterChromosomal interChromosomalVariant = (type == SignatureFinderInterpreter.AnalysisType.SV) && (mapping.size() > 1) && createInterVariantTrack ? new SignatureMergerInterChromosomal() : null;

                // One state object per mapping, shared by all its work items; it hands out
                // sequence indexes, accumulates read counts and carries the consumer, report
                // builder and masking track.
                final DetectVariantState state = new DetectVariantState(consumer, mapping, genome, tom, child, handler, type, interChromosomalVariant, maskingTrack, reportBuilder);

                // One work item per sequence in the mapping; each new item takes the next index
                // from the state when it is constructed, so items cover indexes 0 to size-1 in
                // creation order. threadCount comes from the subclass's calculate.
                ParallelExecutor executor = new ParallelExecutor(mapping.size(), child) {
                    @Override
                    protected WorkItem createNextWorkItem() {
                        return new DetectVariantOneChromosome(state);
                    }
                };
                executor.executeInParallel(getName() + "-", threadCount);

                // The state holds a ratio, not a percentage: 300 long reads out of 1,000 gives
                // 0.30, which passes the 0.25 threshold and is printed as 30.00%.
                if (state.getLongReadPercentage() > 0.25)
                    handler.postMessage("Warning: " + String.format("%.2f", 100.0*state.getLongReadPercentage()) + "% of reads have been removed because they are longer than 5000bp", this);


                //All done, grab the result
                EnumMap<AbstractVariantDetectionAlgo.OutputOptions, ClcObject> variants = consumer.finish();
                // The finished outputs are keyed by output kind; one enriched history entry is
                // built as a template, and a fresh copy of it is attached to each output and to
                // the report.
                HistoryEntry templateHistoryEntry = AlgoHistoryTools.createEnrichedEntry(null, this);

                //Set history and post to channels
                for (ClcObject clcObject : variants.values()) {
                    clcObject.startNoUndoBlock();
                    clcObject.addHistory(new HistoryEntry(templateHistoryEntry));
                    clcObject.endNoUndoBlock();
                }
                // The subclass hook is skipped entirely when the consumer returned no objects.
                if (!variants.isEmpty()) {
                    postToChannels(variants, handler);
                }
                //post the report
                Report report = reportBuilder.createReport(NullActivity.INSTANCE);
                // The report is built without progress tracking; only a non-null report is named
                // through the subclass and posted.
                if (report != null) {
                    report.startNoUndoBlock();
                    report.setName(getReportName(name));
                    report.addHistory(new HistoryEntry(templateHistoryEntry));
                    report.endNoUndoBlock();
                    post(AbstractVariantDetectionAlgo.REPORT_OUTPUT, handler, report);
                }

                // Releases this mapping's consumer before the next input, while the masking track
                // stays alive until all inputs are done.
                tom.disposeCleanupable(consumer);
            }
            tom.disposeClcObjects(maskingTrack);
        } finally {
            // Releases anything still registered, including the consumer and the masking track
            // when an exception cut the loop short.
            tom.disposeAll();
        }
    }

    /*===========================================================
    Private classes
    ===========================================================*/

    private class DetectVariantOneChromosome extends WorkItem {

        /**
         * Handles one sequence of the mapping: doWork runs the alglet and keeps its collectors,
         * and flushResults passes the collected lists on. Fields set in doWork are read again in
         * flushResults, so the two calls share this object's state.
         */
        final DetectVariantState state;
        /**
         * Fixed at construction from the state's counter.
         */
        final int index; //chromosome/sequence number
        ReadMapping mapping;
        TemporaryObjectManager tom;
        SignatureMergerInterChromosomal interChromosomalVariant;
        SymbolSource main;
        MatchList matchList;
        /**
         * Stays null when the sequence has no match list; flushResults uses that to recognise a
         * sequence without reads.
         */
        CollectingOutputDataHandler<SignatureList, SignatureList> collectorSignature = null;
        CollectingOutputDataHandler<VariantList, VariantList> collectorVariant = null;
        /**
         * Long reads counted by the alglet; passed to the report builder and added to the state's
         * totals.
         */
        private long totalLongReads;

        DetectVariantOneChromosome(DetectVariantState state) {
            this.state = state;
            index = state.getNextIndex();
        }

        @Override
        protected void doWork() throws AlgoException, InterruptedException {
            //Get the shared state
            Genome genome = state.getGenome();
            // Stored in fields before the early return below, so flushResults can still pass the
            // mapping to the consumer for a sequence without reads.
            mapping = state.getMapping();
            tom = state.getTom();
            interChromosomalVariant = state.getInterChromosomalVariant();

            //Get local data
            main = mapping.getMainSequence(index);
            matchList = mapping.getMatchList(index);

            if (matchList == null) { //There seems to be no reads mapped to this chromosome
                return;
            }
            //Find fractions and Activity
            double fractionMatchList = (double) matchList.getMainSequenceLength() / state.getMappingLength(); //Fraction of total work for this one
            final String msg = "Analyzing " + main.getName() + " (" + StringTools.getCountString(matchList.getReadCount(), "read") + ")";
            // This sequence's share is its reference length over the whole mapping's length; for
            // example, 250 of 1,000 bases gives 0.25 of the mapping's child activity.
            Activity chromosomeActivity = startActivity(msg, fractionMatchList, state.getHandler(), state.getActivity());
            ActivityProvider activityProvider = ActivityProviders.singleton(matchList, chromosomeActivity);

            //Do the calculation
            SignatureFinderAlglet algletSignatures = new SignatureFinderAlgletImpl(getApplicationContext());
            // The alglet's three inputs are the match list, the reference sequence and this
            // sequence's masking track, which is null when no masking track was built.
            InputChannels.putSingleton(algletSignatures.getMatchListInputChannel(), matchList);
            InputChannels.putSingleton(algletSignatures.getReferenceInputChannel(), main);
            FeatureTrack maskingTrack = getChromosomeMaskingTrack(state.getMaskingTrack(), genome, index);
            // Registered so disposeAll catches it on failure; on the normal path it is disposed
            // right after the calculation.
            tom.registerClcObject(maskingTrack);
            InputChannels.putSingleton(algletSignatures.getMaskingTrack(), maskingTrack);

            //Now consume the result
            collectorSignature = OutputDataHandlers.createSingletonCollector();
            // Each output channel feeds a singleton collector, which flushResults reads back.
            algletSignatures.getSignatureOutputChannel().addHandler(collectorSignature);
            collectorVariant = OutputDataHandlers.createSingletonCollector();
            algletSignatures.getVariantOutputChannel().addHandler(collectorVariant);
            // Runs with the subclass's finder parameters, fetched again for each sequence, and
            // with the tom shared by the whole run.
            algletSignatures.calculate(getSignatureFinderParameters(), tom, activityProvider);
            tom.disposeClcObject(maskingTrack);
            // The long-read count is only reachable through the implementation class, hence the
            // cast.
            totalLongReads = ((SignatureFinderAlgletImpl)algletSignatures).getTotalLongReads();
            //Check if stopped
            checkStop();
        }

        @Override
        protected void flushResults() throws InterruptedException {
            SignatureListConsumer consumer = state.getConsumer();

            // A null collector means doWork returned early; the consumer still gets a start and an
            // end for this index, so it sees every sequence.
            if (collectorSignature == null) { //This chromosome does not have any reads mapped
                //Still let the consumer pass over this chromosome
                consumer.startConsuming(mapping, index);
                consumer.endConsuming();
                return;
            }
            StructuralVariantReportBuilder reportBuilder = state.getReportBuilder();

            //Use some utility classes for consumption, get SignatureList
            SignatureList signatures = collectorSignature.getCollected();
            // The collected lists are registered with tom so disposeAll frees them if consumption
            // fails; they are disposed explicitly at the end of this method.
            tom.registerCleanupable(signatures);
            // Report sections are bracketed per chromosome: start, then the signature and variant
            // lists, then end after the status message.
            reportBuilder.startChromosome(main, matchList, totalLongReads);
            reportBuilder.add(signatures);

            //VariantList
            VariantList variants = collectorVariant.getCollected();
            tom.registerCleanupable(variants);
            reportBuilder.add(variants);

            // Adds this sequence's reads and long reads to the mapping totals that drive the
            // long-read warning.
            state.addReadsCount(matchList.getReadCount(), totalLongReads);

            //Post a status message
            state.getHandler().postStatus("Analyzed " + main.getName() + ", found " + StringTools.getCountString(variants.size(), state.getObjectTypeAsString()), AbstractVariantDetectionAlgo.this);
            reportBuilder.endChromosome();

            //Now consume the signature list and structural variant list
            consumer.startConsuming(mapping, index);
            // Between start and end, the consumer receives signatures before variants; the
            // inter-chromosomal merger, when present, also gets the signatures tagged with this
            // sequence's index.
            consumer.consume(signatures);
            if (interChromosomalVariant != null) {
                interChromosomalVariant.addSignatureList(signatures, index);
            }
            consumer.consume(variants);
            consumer.endConsuming();
            tom.disposeCleanupable(signatures);
            tom.disposeCleanupable(variants);
            checkStop();
        }
    }

    /*===========================================================
    Private methods
    ===========================================================*/


    private FeatureTrack getChromosomeMaskingTrack(FeatureTrack maskingTrack, Genome genome, int index) {
        // With no masking track the result is null, and the alglet receives null as its masking
        // input.
        if (maskingTrack == null)
            return null;

        // Builds a one-chromosome genome holding the chromosome at index, then copies that
        // chromosome's tracklet into a new track of the same track type.
        FeatureTrackBuilder featureTrackBuilder = FactoryManager.getInstance().getTrackFactory().createFeatureTrackBuilder("Chromosome Feature Track", new Genome("Genome", CreateSet.of(genome.chromosome(index))));
        featureTrackBuilder.add((FeatureTracklet)maskingTrack.getTracklet(genome.chromosome(index)).createObject());
        return featureTrackBuilder.finish((FeatureTrackType)maskingTrack.getTrackType());
    }

    /**
     * Gives the report's name, derived from the input mapping's name.
     */
    protected abstract String getReportName(String name);

    /**
     * Called only when the consumer returned a non-empty map; decides which entries go to which
     * channels.
     */
    protected abstract void postToChannels(EnumMap<OutputOptions, ClcObject> variants, OutputHandler handler) throws InterruptedException, AlgoException;

    /**
     * Called once when the output flags are read and again for every sequence's alglet run.
     */
    protected abstract AlgoParameters getSignatureFinderParameters();

    /**
     * Opens a child of the algorithm's own activity; used once per input mapping.
     */
    private Activity startActivity(String msg, double fraction, OutputHandler handler) {
        return startActivity(msg, fraction, handler, getActivity());
    }

    /**
     * Posts the message as status, then opens a child activity weighted by fraction under the
     * given parent and shows the same message on it.
     */
    private Activity startActivity(String msg, double fraction, OutputHandler handler, Activity activity) {
        handler.postStatus(msg, this);
        Activity child = activity.getChildActivity(fraction);
        child.setCurrentActivity(msg);
        return child;
    }

    /**
     * Sum of reference lengths over all inputs; throws on the first input that is not a read
     * mapping.
     */
    private long totalLength() throws AlgoException {
        long count = 0;
        KnownEndIterator<? extends ClcObject> iterator = getInputObjectsIterator();
        while (iterator.hasNext()) {
            ClcObject o = iterator.next();
            if (!(o instanceof ReadMappingObject)) {
                throw new AlgoException("Input object " + o.getName() + " is not a read mapping.");
            }
            ReadMapping mapping = ((ReadMappingObject)o).asSequenceMapping();
            count += length(mapping);
        }
        return count;
    }

    /**
     * Sum of main-sequence lengths over all sequences in the mapping, kept in a long; zero for a
     * mapping with no sequences.
     */
    private static long length(ReadMapping mapping) {
        long len = 0;
        for (int i = 0; i < mapping.size(); i++) {
            len += mapping.getMainSequence(i).getLength();
        }
        return len;
    }

    /*===========================================================
    Static classes
    ===========================================================*/

    final static class DetectVariantState {
        /**
         * nextIndexToProcess starts at 0 and is advanced by getNextIndex; readCount and
         * longReadCount are the only other mutable fields and change only through addReadsCount.
         */
        private int nextIndexToProcess;
        private final SignatureListConsumer consumer;
        private final ReadMapping mapping;
        private final Genome genome;
        private final TemporaryObjectManager tom;
        private final Activity activity;
        private final OutputHandler handler;
        /**
         * Computed once in the constructor and used as the denominator for each sequence's
         * progress share.
         */
        private final long mappingLength;
        /**
         * Noun used in status counts: "variant" for SV analysis and "region" for any other type.
         */
        private final String objectTypeAsString;
        private final SignatureMergerInterChromosomal interChromosomalVariant;
        private final FeatureTrack maskingTrack;
        private final StructuralVariantReportBuilder reportBuilder;
        private long readCount;
        private long longReadCount;

        public DetectVariantState(SignatureListConsumer consumer, ReadMapping mapping, Genome genome, TemporaryObjectManager tom, Activity activity, final OutputHandler handler, SignatureFinderInterpreter.AnalysisType type, SignatureMergerInterChromosomal interChromosomalVariant, FeatureTrack maskingTrack, StructuralVariantReportBuilder reportBuilder)  {
            nextIndexToProcess = 0;
            this.consumer = consumer;
            this.mapping = mapping;
            this.genome = genome;
            this.tom = tom;
            this.activity = activity;
            this.handler = handler;
            this.objectTypeAsString = type == SignatureFinderInterpreter.AnalysisType.SV ? "variant" : "region";
            this.interChromosomalVariant = interChromosomalVariant;
            this.maskingTrack = maskingTrack;
            this.reportBuilder = reportBuilder;
            this.mappingLength = AbstractVariantDetectionAlgo.length(mapping);
            this.readCount = 0;
            this.longReadCount = 0;
        }

        /**
         * Returns the ratio of long reads to all counted reads, for example 50 of 200 gives 0.25;
         * returns 0.0 when no reads have been counted, avoiding a division by zero.
         */
        public double getLongReadPercentage() {
            if (readCount == 0)
                return 0.0;
            else return ((double)longReadCount) / ((double)readCount);
        }

        public void addReadsCount(long readCount, long longReadCount) {
            this.readCount += readCount;
            this.longReadCount += longReadCount;
        }

        public long getMappingLength() {
            return mappingLength;
        }

        /**
         * Returns the current value, then advances it, so successive calls return 0, 1, 2 and so
         * on.
         */
        public int getNextIndex() {
            int nextIndex = nextIndexToProcess;
            nextIndexToProcess++;
            return nextIndex;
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
}
