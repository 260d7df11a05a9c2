/*
 * Demultiplexes nucleotide reads by tag, turning all input read lists into one sequence list per
 * tag group, plus an optional list of ungrouped reads and an optional report. calculate counts the
 * reads, decides whether the input is paired, loads the tag models and hands the reads,
 * parameters, naming protocol and a consumer to MultiplexImplementor. The consumer fills a shared
 * map of builders, which are then finished into lists, sorted by barcode order, renamed, given
 * history and posted to the handler and the output channels. A TemporaryObjectManager holds every
 * intermediate list until it is deregistered for posting, and its disposeAll in the finally block
 * removes whatever is left. alignParametersToChannelUse ties the untagged-reads and report
 * parameters to whether their output channels are used.
 */
package com.zalvevio.genomics.base.algo.multiplex;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.GroupedOutputProducer;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algo.parameter.MultiPlexByTagInterpreter;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitContributorAlgo;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitReceiver;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitReceiverSource;
import com.zalvevio.api.clc.util.multiplexing.DemultiplexSequenceBuilder;
import com.zalvevio.api.clc.util.multiplexing.DemultiplexedSequence;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingHistoryTools;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTagConfig;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTagListModel;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTagValuesModel;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTools;
import com.zalvevio.api.clc.util.multiplexing.MultiplexingTagValuesConfig;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.genomics.base.multiplex.MultiplexChannels;
import com.zalvevio.api.genomics.base.multiplex.MultiplexComputerException;
import com.zalvevio.api.genomics.base.multiplex.MultiplexComputerUserException;
import com.zalvevio.api.genomics.base.multiplex.MultiplexContext;
import com.zalvevio.api.genomics.base.multiplex.MultiplexParameters;
import com.zalvevio.genomics.base.algo.multiplex.implementor.DemultiplexedSequencesConsumer;
import com.zalvevio.genomics.base.algo.multiplex.implementor.MultiplexImplementor;
import com.zalvevio.genomics.base.algo.multiplex.implementor.MultiplexImplementorInput;
import com.zalvevio.genomics.base.algo.multiplex.tagloader.MultiPlexTagsLoader;
import com.zalvevio.genomics.base.algo.multiplex.tagloader.MultiPlexTagsLoaderException;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@NonExclusive(minThreads = 1, maxThreads = -1)
public final class MultiPlexByTagAlgo extends Algo implements GroupedOutputProducer, DefaultPermissionController, IterateUnitContributorAlgo {

    public static final String ID = "process_tagged_sequences";
    public static final double VERSION = 1.4;
    public static final String NAME = "Demultiplex Reads";
    public static final String HELP_ID = "MultiplexByTag";
    public static long algoVersionUID = -3521103518430699201l;
    private final NumberFormat intFormat = NumberFormat.getNumberInstance();
    public static final ChannelDescription<NucleotideSequenceSource> READS_INPUT = MultiplexChannels.READS_INPUT;
    public static final ChannelDescription<NucleotideSequenceList> GROUPED_READS_OUTPUT = MultiplexChannels.READS_OUTPUT;
    public static final ChannelDescription<NucleotideSequenceList> UNGROUPED_READS_OUTPUT = MultiplexChannels.READS_UNGROUPED_OUTPUT;
    public static final ChannelDescription<Report> REPORT_OUTPUT = MultiplexChannels.REPORT_OUTPUT;
    public static final String GROUPED_SEQUENCES_OUTPUT_CHANNEL_CLASS_KEY = GROUPED_READS_OUTPUT.getClassKey();
    public static final String UNGROUPED_SEQUENCES_OUTPUT_CHANNEL_CLASS_KEY = UNGROUPED_READS_OUTPUT.getClassKey();
    public static final String REPORT_NAME_SUFFIX = " Demultiplex Reads report";
    /**
     * Index 0 is treated as the ungrouped list only because the barcode-order sort puts lists
     * whose names are not barcode names ahead of the others.
     */
    public static final int UNGROUPED_SEQUENCE_INDEX = 0;
    public static final int FIRST_GROUPED_SEQUENCE_INDEX = 1;
    /**
     * Stays null until setIterateMetadataValueReceiverSource is called; while null,
     * setIterateUnits does nothing.
     */
    private IterateUnitReceiverSource iterateUnitReceiverSource;

    static {
        // Runs once, when the class is loaded, before any instance is created.
        DemultiplexReadsSectionBuilder.registerDemultiplexReadsSectionBuilder();
    }

    /**
     * Registers one read input channel and three output channels: grouped reads, ungrouped reads
     * and report.
     */
    public MultiPlexByTagAlgo(ApplicationContext context) {
        super(context);
        addInputChannel(READS_INPUT.createDefaultInputChannel());
        addOutputChannel(GROUPED_READS_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(UNGROUPED_READS_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(REPORT_OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void setIterateMetadataValueReceiverSource(IterateUnitReceiverSource receiverSource) {
        iterateUnitReceiverSource = receiverSource;
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        // The running total sums REGULAR sequence counts over every input. isPaired stays true
        // only if every input passes the paired-list check.
        MultiPlexByTagInterpreter params = getInterpreter(getParameters());
        long totalReadCount = 0;
        boolean isPaired = true;

        for (ClcObject input : IteratorTools.foreach(getInputObjectsIterator())) {
            BasicSequenceAccessible list = (BasicSequenceAccessible) input;
            totalReadCount += list.getBasicSequenceAccessor().getBasicSequenceCount(SequenceType.REGULAR);
            if (!PairedSequenceListTools.isValidPairedSequenceList(list)) {
                isPaired = false;
            }
        }


        MultiPlexTags tags;
        try {
            // Loader failures are rethrown as AlgoException with the loader's message, which stops
            // the run before any reads are processed.
            tags = MultiPlexTagsLoader.get(params, getApplicationContext());
        } catch (MultiPlexTagsLoaderException e) {
            throw new AlgoException("Failed to load tags: " + e.getMessage(), e);
        }
        MultiPlexingTagListModel model1 = tags.getModel1();
        MultiPlexingTagListModel model2 = tags.getModel2();
        MultiPlexingTagValuesModel valuesModel = tags.getValuesModel();
        MultiPlexingTools.MultiPlexByTagNamingProtocol naming;
        // Paired input gets a naming protocol built from both tag models; single-end input uses
        // only the first model.
        if (isPaired) {
            naming = MultiPlexingTools.createNamingProtocol(model1, model2, valuesModel);
        } else {
            naming = MultiPlexingTools.createNamingProtocol(model1, valuesModel);
        }

        // This check comes after the tags have been loaded, so a bad tag configuration is reported
        // before an empty input is.
        if (totalReadCount == 0) {
            throw new AlgoException("No sequence selected");
        }

        String task = "Processing " + StringTools.getCountString(totalReadCount, "sequence", intFormat);
        // Every list registered here is disposed in the finally block unless it was deregistered
        // first. Each posted output is therefore deregistered before it is handed to the handler.
        TemporaryObjectManager tom = new TemporaryObjectManager();

        try {
            // The demultiplexing step gets 0.8 of the parent activity's progress range; a null
            // parent yields NullActivity.
            Activity multiplexing = startActivity(handler, task, getActivity(), 0.8);
            // Keyed by group name and filled by the consumer during compute. Insertion order is
            // kept, which is the order ties keep after the barcode sort.
            Map<String, DemultiplexSequenceBuilder> builders = new LinkedHashMap<>();
            // When untagged reads are not saved, the consumer drops ungrouped reads instead of
            // building a list for them.
            AlgoDemultiplexedSequencesConsumer consumer = new AlgoDemultiplexedSequencesConsumer(builders, tom, params.saveUntaggedReads.get());

            MultiplexImplementorInput multiplexImplementorInput = MultiplexImplementorInput.begin()
                    .readObjects(new MultiPlexByBarcodeAlgoReadObjectsIterable())
                    .params(new AlgoMultiplexParameters(params, model1, model2, valuesModel))
                    .naming(naming)
                    .consumer(consumer)
                    .finish();
            MultiplexContext ctx = new AlgoMultiplexContext(multiplexing);
            try {
                MultiplexImplementor.compute(multiplexImplementorInput, ctx);
            } catch (MultiplexComputerUserException e) {
                throw new AlgoWarningException(e.getMessage(), e);
            } catch (MultiplexComputerException e) {
                throw new AlgoException(e);
            }

            // The finished lists are registered straight away so they are disposed if a later step
            // throws.
            List<SequenceList> sequenceLists = MultiPlexingTools.finishBuildersRecordBarcodes(builders, tom, isPaired);
            tom.registerClcObjects(sequenceLists);
            if (isPaired) {
                // Paired status is copied from the first input object only.
                copyPairedEndStatus(sequenceLists);
            }
            endActivity(multiplexing);

            // Sorting must happen while the list names are still the bare barcode names, because
            // the comparator looks them up in the barcode name list.
            arrangeResultByBarcodeOrder(tags, sequenceLists);

            List<DemultiplexedSequenceList> demultiplexedSequenceLists = new ArrayList<>();
            // Captures each list's barcode name before the renaming below overwrites it. The
            // report uses the captured names.
            for (SequenceList sl : sequenceLists) {
                String name = sl.getName();
                demultiplexedSequenceLists.add(new DemultiplexedSequenceList(name, sl));
            }

            // Adjusting names of sequence lists; done after sorting, which relies on the barcode names
            String inputName = getInputObjectsIterator().next().getName();
            // For example, with input "run1" and barcode "A01", the list becomes "run1 A01". The
            // change is made inside a no-undo block.
            for (DemultiplexedSequenceList dsl : demultiplexedSequenceLists) {
                String barcode = dsl.getName();
                SequenceList sl = dsl.getSequenceList();
                sl.startNoUndoBlock();
                sl.setName(inputName + " " + barcode);
                sl.endNoUndoBlock();
            }

            long unGrouped;
            // When untagged reads are saved, the count is the size of the first list. Otherwise it
            // is the consumer's tally of dropped sequences, where each mate counts once.
            if (params.saveUntaggedReads.get()) {
                unGrouped = sequenceLists.get(UNGROUPED_SEQUENCE_INDEX).size();
            } else {
                unGrouped = consumer.getIgnoredUngroupedCount();
            }
            // Called before the ungrouped list is removed, so the group count in the history
            // includes that list.
            addHistory(sequenceLists, unGrouped, isPaired, model1, model2, valuesModel, totalReadCount);

            Report report;
            if (params.createReport.get()) {
                // The report is named after the first input object and gets its own history entry
                // with the same counts comment.
                report = MultiPlexByTagReport.getReport(tags, demultiplexedSequenceLists, unGrouped);
                report.startNoUndoBlock();
                report.setName(inputName + REPORT_NAME_SUFFIX);
                HistoryEntry he = createHistoryEntry(report, isPaired, model1, model2, valuesModel);
                he.setComment(createHistoryComment(totalReadCount, sequenceLists.size(), unGrouped).toString());
                report.addHistory(he);
                report.endNoUndoBlock();
            } else {
                report = null;
            }

            // The first list is always removed from the grouped results, whether or not it is
            // later posted.
            SequenceList untagged = sequenceLists.remove(UNGROUPED_SEQUENCE_INDEX);

            // An ungrouped list is posted only when saving is enabled and it holds at least one
            // read; otherwise it is disposed at once.
            if (params.saveUntaggedReads.get() && unGrouped != 0) {
                tom.deregisterClcObject(untagged);
                NucleotideSequenceList cast = (NucleotideSequenceList) untagged;
                handler.postOutputObjects(untagged, this, new OutputInfo(cast.getName().trim()));
                postToChannel(UNGROUPED_READS_OUTPUT, cast);
            } else {
                tom.disposeClcObject(untagged);
            }

            // Only the grouped lists get iterate-unit names; the ungrouped one was removed above.
            for (SequenceList tagged : sequenceLists) {
                setIterateUnits(tagged);
            }

            Collection<NucleotideSequenceList> nsList = new ArrayList<>(sequenceLists.size());
            // Each list is posted to the handler separately, while the channel receives all
            // grouped lists in one collection.
            for (SequenceList obj : sequenceLists) {
                tom.deregisterClcObject(obj);
                handler.postOutputObjects(CreateList.of(obj), this, new OutputInfo(obj.getName().trim()));
                NucleotideSequenceList cast = (NucleotideSequenceList) obj;
                nsList.add(cast);
            }
            postToChannel(GROUPED_READS_OUTPUT, nsList);

            if (report != null) {
                handler.postOutputObjects(CreateList.of(report), this, new OutputInfo(report.getName().trim()));
                postToChannel(REPORT_OUTPUT, report);
            }
        } finally {
            // Disposes intermediates that were never posted, including on the exception paths
            // above.
            tom.disposeAll();
        }
    }

    /**
     * The source is the first input object; null entries in the result are skipped.
     */
    private void copyPairedEndStatus(List<SequenceList> result) {
        ClcObject orig = getInputObjectsIterator().next();
        for (SequenceList sl : result) {
            if (sl != null) {
                sl.startNoUndoBlock();
                PairedSequenceListTools.copyPairedEndStatus(orig, sl);
                sl.endNoUndoBlock();
            }
        }
    }

    @Override
    protected MultiPlexByTagInterpreter getInterpreter(AlgoParameters parameters) {
        return new MultiPlexByTagInterpreter(parameters);
    }

    /**
     * Untagged reads are saved only when the ungrouped output channel is used, and the report is
     * made only when the report channel is used.
     */
    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) {
        super.alignParametersToChannelUse(usedChannels, alignmentProblems);
        MultiPlexByTagInterpreter p = getInterpreter(getParameters());
        p.saveUntaggedReads.put(usedChannels.contains(UNGROUPED_READS_OUTPUT));
        p.createReport.put(usedChannels.contains(REPORT_OUTPUT));
    }

    /**
     * A null activity gives NullActivity without checking for stop or posting status. Otherwise a
     * stop request throws InterruptedException before the status is set and a child activity is
     * returned.
     */
    private Activity startActivity(OutputHandler handler, String task, Activity activity, double fraction) throws InterruptedException {
        if (activity == null) {
            return NullActivity.INSTANCE;
        }

        activity.checkStop();
        activity.setCurrentActivity(task);
        handler.postStatus(task, this);
        return activity.getChildActivity(fraction);
    }

    /**
     * A stop check first, so a cancelled run throws instead of marking the step complete.
     */
    private void endActivity(Activity activity) throws InterruptedException {
        activity.checkStop();
        activity.setProgress(1);
    }

    /**
     * One entry is built and a clone is added to each list. The per-list size lines are added only
     * below 10 lists: 9 lists get nine lines, 10 lists get none.
     */
    private void addHistory(List<SequenceList> seqlist, long notBinned, boolean paired, MultiPlexingTagListModel model1, MultiPlexingTagListModel model2, MultiPlexingTagValuesModel valuesModel, long inputCount) {

        HistoryEntry hisEntry = createHistoryEntry(null, paired, model1, model2, valuesModel);
        StringBuilder sb = createHistoryComment(inputCount, seqlist.size(), notBinned);

        if (seqlist.size() < 10) {
            sb.append(Platform.getLineSeparator());
            for (SequenceList l : seqlist) {
                sb.append("Sequencelist \"").append(l.getName()).append("\" contains ").append(l.size()).append(" sequences.").append(Platform.getLineSeparator());
            }
        }

        hisEntry.setComment(sb.toString());
        for (SequenceList sl : seqlist) {
            sl.addHistory(hisEntry.clone());
        }
    }

    /**
     * The input and group counts use the shared number format; the not-binned count is appended
     * unformatted.
     */
    private StringBuilder createHistoryComment(long inputCount, int outputCount, long notBinned) {
        StringBuilder sb = new StringBuilder();
        sb.append("Number of input Sequences : ").append(intFormat.format(inputCount)).append(Platform.getLineSeparator());
        sb.append("Number of groups : ").append(intFormat.format(outputCount)).append(Platform.getLineSeparator());
        sb.append("Number of sequence without barcode : ").append(notBinned).append(Platform.getLineSeparator());

        return sb;
    }

    /**
     * A null object is passed for the sequence-list entries; the report passes itself. The tag
     * models are added to the entry for both paired and single-end input.
     */
    private HistoryEntry createHistoryEntry(ClcObject object, boolean paired, MultiPlexingTagListModel model1, MultiPlexingTagListModel model2, MultiPlexingTagValuesModel valuesModel) {
        MultiPlexByTagInterpreter parms = new MultiPlexByTagInterpreter(getParameters());
        HistoryEntry hisEntry = parms.createHistoryEntry(object, this, getApplicationContext());
        MultiPlexingHistoryTools.addTagHistory(hisEntry, model1, model2, valuesModel, paired);
        return hisEntry;
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    public String getReason() {
        return "Demultiplex in progress";
    }

    private void arrangeResultByBarcodeOrder(MultiPlexTags tags, List<SequenceList> result) {
        // List.sort is stable, so lists with equal indices keep the builder map's order. For
        // barcodes [A, B] and names "x", "B", "A", the indices -1, 1, 0 sort to x, A, B.
        List<String> barcodeOrder = retrieveBarcodeNames(tags);

        // Lists whose name is not a barcode name (index -1) end up first
        result.sort((sl1, sl2) -> {
            String name1 = sl1.getName();
            String name2 = sl2.getName();
            return barcodeOrder.indexOf(name1) - barcodeOrder.indexOf(name2);
        });
    }

    private List<String> retrieveBarcodeNames(MultiPlexTags tags) {
        MultiPlexingTagValuesModel valuesModel = tags.getValuesModel();
        return valuesModel.getNames();
    }

    private void setIterateUnits(SequenceList sequenceList) throws AlgoWarningException {
        if (iterateUnitReceiverSource != null) {
            IterateUnitReceiver iterateUnitReceiver = iterateUnitReceiverSource.getIterateUnitReceiver();
            // Lists without a "Demultiplexed Name" annotation get no iterate-unit name.
            String barcodeName = (String) sequenceList.getAnnotation("Demultiplexed Name");
            if (barcodeName != null) {
                iterateUnitReceiver.setIterateUnitName(sequenceList, barcodeName);
            }
        }
    }

    /**
     * Each call to iterator() asks getInputObjectsIterator again, and next casts every input
     * object to NucleotideSequenceSource.
     */
    private class MultiPlexByBarcodeAlgoReadObjectsIterable implements Iterable<NucleotideSequenceSource> {
        @Override
        public Iterator<NucleotideSequenceSource> iterator() {
            return new MultiPlexByBarcodeAlgoReadObjectsIterator();
        }

        private class MultiPlexByBarcodeAlgoReadObjectsIterator implements Iterator<NucleotideSequenceSource> {
            private final KnownEndIterator<? extends ClcObject> iterator = getInputObjectsIterator();

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public NucleotideSequenceSource next() {
                return (NucleotideSequenceSource) iterator.next();
            }
        }
    }

    /**
     * Adapter that serves the interpreter's switches and the tag models as MultiplexParameters;
     * the second tag model is given as the mate tag config.
     */
    private static class AlgoMultiplexParameters implements MultiplexParameters {
        private final MultiPlexByTagInterpreter params;
        private final MultiPlexingTagListModel model1;
        private final MultiPlexingTagListModel model2;
        private final MultiPlexingTagValuesModel valuesModel;

        public AlgoMultiplexParameters(MultiPlexByTagInterpreter params, MultiPlexingTagListModel model1, MultiPlexingTagListModel model2, MultiPlexingTagValuesModel valuesModel) {
            this.params = params;
            this.model1 = model1;
            this.model2 = model2;
            this.valuesModel = valuesModel;
        }

        @Override
        public boolean isSearchBothStrands() {
            return params.searchBothStrands.get();
        }

        @Override
        public boolean isMismatchTolerant() {
            return params.mismatchTolerantKey.get();
        }

        @Override
        public Integer getThreadCount() {
            return params.threadCount.get();
        }

        @Override
        public MultiPlexingTagConfig getTagConfig() {
            return model1;
        }

        @Override
        public MultiPlexingTagConfig getMateTagConfig() {
            return model2;
        }

        @Override
        public MultiplexingTagValuesConfig getTagValuesConfig() {
            return valuesModel;
        }
    }

    /**
     * Receives batches of demultiplexed reads during compute and adds them to the shared builder
     * map.
     */
    private static class AlgoDemultiplexedSequencesConsumer implements DemultiplexedSequencesConsumer {
        private final Map<String, DemultiplexSequenceBuilder> builders;
        private final TemporaryObjectManager tom;
        private final boolean includeUngrouped;
        /**
         * Receives ungrouped reads that are not kept, so that they are still passed to a builder.
         */
        private final SequenceListBuilder cleaningUpSequenceListBuilder = FactoryManager.getInstance().getSequenceListFactory().createNullBuilder();
        private long ignoredUngroupedCount = 0;

        public AlgoDemultiplexedSequencesConsumer(Map<String, DemultiplexSequenceBuilder> builders, TemporaryObjectManager tom, boolean includeUngrouped) {
            this.builders = builders;
            this.tom = tom;
            this.includeUngrouped = includeUngrouped;
        }

        @Override
        public void demultiplexedSequences(Iterable<? extends DemultiplexedSequence> sequences) {
            // When ungrouped reads are kept, the whole batch goes to the builders. Otherwise reads
            // named "Not grouped" are split off and counted, an unpaired read adding 1 and a pair
            // adding 2.
            if (includeUngrouped) {
                MultiPlexingTools.addDemultiplexedSequencesRecordBarcodes(builders, sequences, tom);
            } else {
                Collection<DemultiplexedSequence> groupedSequences = new ArrayList<>();
                for (DemultiplexedSequence sequence : sequences) {
                    if (!"Not grouped".equals(sequence.getName())) {
                        groupedSequences.add(sequence);
                    } else {
                        cleaningUpSequenceListBuilder.addSequence(sequence.getSequence1());
                        ignoredUngroupedCount++;
                        BasicSequence sequence2 = sequence.getSequence2();
                        if (sequence2 != null) {
                            cleaningUpSequenceListBuilder.addSequence(sequence2);
                            ignoredUngroupedCount++;
                        }
                    }
                }
                // Empty batches are not forwarded, for example when every read in the batch was
                // ungrouped.
                if (groupedSequences.size() > 0) {
                    MultiPlexingTools.addDemultiplexedSequencesRecordBarcodes(builders, groupedSequences, tom);
                }
            }
        }

        public long getIgnoredUngroupedCount() {
            return ignoredUngroupedCount;
        }
    }

    /**
     * Gives MultiplexImplementor the child activity, which it uses for progress and stop checks.
     */
    private static class AlgoMultiplexContext implements MultiplexContext {
        private final Activity activity;

        public AlgoMultiplexContext(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }
    }
}
