/*
 * Splits read lists into groups by barcode tags and posts one sequence list per group, plus an
 * optional report. calculate first counts the input reads and picks paired mode, which needs every
 * input to be a valid paired list. It then parses the tag models and cuts each list into chunks of
 * up to 100000 reads, which a private thread pool demultiplexes one batch at a time. Chunk results
 * are merged on the calling thread into a shared builder map and then finished into lists. The
 * lists are ordered by tag order, named after the first input and given history before being
 * posted.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.GroupedOutputProducer;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.MultiPlexByTagInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTagListModel;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.dna.base.algo.MultiplexingReportCalculator;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@NonExclusive(minThreads = 1, maxThreads = -1)
public final class DemultiplexReadsAlgo extends Algo implements GroupedOutputProducer {

    /**
     * getClassKey and getVersion return these constants, and algoName also appears in the report
     * name.
     */
    public static final String classKey = "process_tagged_sequences";
    public static final double version = 1.2;
    public static final String algoName = "Demultiplex Reads";
    public static long serialVersion = 8703913500845119623L;

    /**
     * Locale-default formatter for counts in the activity title and summaries; it is used only on
     * the calling thread, never inside worker tasks.
     */
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance();

    public DemultiplexReadsAlgo(ApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return algoName;
    }

    @Override
    public void calculate(OutputHandler oh, CallableExecutor executor) throws AlgoException, InterruptedException {
        MultiPlexByTagInterpreter interpreter = new MultiPlexByTagInterpreter(getParameters());

        boolean searchBothStrand = interpreter.isSearchBothStrand();
        boolean mismatchTolerant = interpreter.isMismatchTolerant();


        final TemporaryObjectManager tom = new TemporaryObjectManager();

        // First pass: sums REGULAR sequence counts over all inputs. A single input that is not a
        // valid paired list turns off paired mode for the whole run.
        long inputSeqCount = 0;
        boolean allPaired = true;
        for (ClcObject input : (Iterable<ClcObject>) (Iterable) IteratorTools.foreach(getInputObjectsIterator())) {
            BasicSequenceAccessible seq = (BasicSequenceAccessible) input;
            inputSeqCount += seq.getBasicSequenceAccessor().getBasicSequenceCount(SequenceType.REGULAR);
            if (!PairedSequenceListTools.isValidPairedSequenceList(seq)) {
                allPaired = false;
            }
        }

        // Both tag models are parsed even in unpaired mode; linker2 is only used when allPaired is
        // true.
        MultiPlexingTagListModel linker1 = MultiPlexingTagListModel.createInstanceFromString(interpreter.getLinkerModel1());
        MultiPlexingTagListModel linker2 = MultiPlexingTagListModel.createInstanceFromString(interpreter.getLinkerModel2());
        MultiPlexingTools.MultiPlexByTagNamingProtocol namingProtocol;
        if (allPaired) {
            namingProtocol = MultiPlexingTools.createNamingProtocol(linker1, linker2);
        } else {
            namingProtocol = MultiPlexingTools.createNamingProtocol(linker1);
        }

        // The empty check runs after the models are built, so the error is raised before any
        // activity or thread pool exists.
        if (inputSeqCount == 0) {
            throw new AlgoException("No sequence selected");
        }

        // OK now we know the total size, can set up an activity
        final Activity mainActivity = beginActivity(oh, "Processing " + StringTools.getCountString(inputSeqCount, "sequence", numberFormat), getActivity(), 0.8);

        // Input sequences are split into chunks that are demultiplexed in parallel; each batch of
        // results is merged into the shared builders before the next batch is submitted.

        final int threads = Math.max(1, Objects.requireNonNull(interpreter.threadCount.get(), "threadCount key has no value"));

        // The pool size is threadCount clamped to at least 1, so 0 gives one worker. The pool
        // belongs to this call and is shut down in the finally block.
        final ExecutorService executorService = Executors.newFixedThreadPool(threads);
        // Shared builder map, written only by addDemultiplexedSequences on the calling thread, so
        // worker tasks never touch it.
        Map allSequenceLists = new LinkedHashMap<>();

        try {
            // Second pass re-fetches the input iterator, so the inputs must be iterable again
            // after the counting pass.
            for (ClcObject input : (Iterable<ClcObject>) (Iterable) IteratorTools.foreach(getInputObjectsIterator())) {

                NucleotideSequenceSource seq = (NucleotideSequenceSource) input;
                // Counted with SequenceType.ALL and narrowed to int because it bounds the subList
                // indices below.
                final int sequenceCount = (int) SequenceTools.getSequenceCount(SequenceType.ALL, seq);

                // Only NucleotideSequenceList inputs are demultiplexed; other sources contribute
                // to inputSeqCount but produce no chunks.
                if (seq instanceof NucleotideSequenceList) {
                    final NucleotideSequenceList nucleotideSequenceList = (NucleotideSequenceList) seq;
                    int processed = 0;
                    final List<Future<List>> results = new ArrayList<>();
                    while (processed < sequenceCount) {

                        // Submit at most one chunk per thread, then collect the batch.
                        int emptyPool = 0;
                        // Fills one batch with at most one chunk per thread. With 250000 reads and
                        // 2 threads, the first batch holds 100000 + 100000 and the second holds
                        // 50000.
                        while (emptyPool < threads && processed < sequenceCount) {

                            final int listSize = Math.min(100000, sequenceCount - processed);
                            // Each chunk gets a progress share equal to its fraction of all input
                            // reads; 100000 of 400000 reads gives 0.25.
                            Activity chunkActivity = mainActivity.getChildActivity(((double) listSize) / ((double) inputSeqCount));

                            // View over the current read range; it is declared final so the
                            // submitted lambda can capture it.
                            final List sl = nucleotideSequenceList.asIoListofBasicSequences().subList(processed, processed + listSize);
                            if (allPaired) {
                                results.add(executorService.submit(() ->
                                        MultiPlexingTools.multiplexByTagPaired(sl, listSize, linker1, linker2, namingProtocol, searchBothStrand, mismatchTolerant, chunkActivity)));

                            } else {
                                results.add(executorService.submit(() ->
                                        MultiPlexingTools.multiplexByTag(sl, listSize, linker1, namingProtocol, searchBothStrand, mismatchTolerant, chunkActivity)));

                            }
                            emptyPool++;
                            processed = processed + listSize;
                        }

                        // get blocks in submission order, so merges follow input order. A task
                        // failure surfaces here as ExecutionException.
                        for (Future<List> future : results) {
                            MultiPlexingTools.addDemultiplexedSequences(allSequenceLists, future.get(), tom);
                        }
                        // Cleared so that the next batch merges only its own futures.
                        results.clear();

                    }
                }


            }

        } catch (ExecutionException e) {
            // An interrupted task disposes the temporaries and rethrows the interrupt. Any other
            // task failure is wrapped in an AlgoException without disposing them.
            if (e.getCause() instanceof InterruptedException) {
                tom.disposeAll();
                throw (InterruptedException)e.getCause();
            }
            throw new AlgoException(e.getCause());
        } finally {
            // Stop any remaining worker threads.
            executorService.shutdownNow();
        }


        // Turns the accumulated builders into finished lists, with allPaired selecting the paired
        // or unpaired form.
        List<SequenceList> lists = MultiPlexingTools.finishBuilders(allSequenceLists, tom, allPaired);

        // Set names and create report

        if (allPaired)
            copyPairedEndStatus(lists);

        // Marks the main activity finished; checkStop can still abort with InterruptedException
        // here.
        completeActivity(mainActivity);

        // Order the lists as the tags are listed.

        sortByTagOrder(interpreter, lists);


        // The first input's name becomes the prefix for the report and for every output list name.
        ClcObject firstInput = (ClcObject) getInputObjectsIterator().next();
        final String objectName = firstInput.getName();

        // The first list after sorting is taken as the one without a barcode, because a name
        // absent from the tag names sorts first.
        int notProcessed = lists.get(0).size();

        Report report = null;
        // The report is built before names are prefixed and before the untagged list may be
        // dropped, so it still covers that list.
        if (interpreter.isCreateReport()) {
            MultiplexingReportCalculator report_calculator = new MultiplexingReportCalculator();
            report_calculator.addSequenceLists(lists);

            report = report_calculator.createReport(NullActivity.INSTANCE);

            report.startNoUndoBlock();
            report.setName(objectName + " " + algoName + " report");
            HistoryEntry history_entry = createTagHistoryEntry(report, allPaired, linker1, linker2);
            // This group count still includes the untagged list, unlike the counts in the list
            // histories added later.
            history_entry.setComment(buildSummary(inputSeqCount, lists.size(), notProcessed).toString());
            report.addHistory(history_entry);
            report.endNoUndoBlock();


        }

        // Prefixing happens after sortByTagOrder, which matches unprefixed names against the tag
        // names.
        lists.stream().forEach(s -> s.setName(objectName + " " + s.getName()));

        // The untagged list is dropped when its option is off or when it is empty; with the option
        // on and 0 untagged reads it is still dropped.
        final boolean skipUntagged = !interpreter.isCreateUntaggedList() || notProcessed == 0;

        if (skipUntagged) {
            // Removes only the first list, which the sort placed ahead of every tagged group.
            final Iterator<SequenceList> iterator = lists.iterator();
            final SequenceList skippedList = iterator.next();
            skippedList.increaseUsage();
            skippedList.decreaseUsage();
            iterator.remove();
        }

        // History is added after removal, so the group count and per-list lines describe only the
        // posted lists.
        addHistoryToLists(lists, notProcessed, allPaired, linker1, linker2, inputSeqCount);
        for (ClcObject out : lists) {
            // Each list is posted separately under its trimmed name.
            oh.postOutputObjects(CreateList.of(out), this, new OutputInfo(out.getName().trim()));
        }

        if (report != null) {
            oh.postOutputObjects(CreateList.of(report), this, new OutputInfo(report.getName().trim()));
        }

    }

    /**
     * Copies paired-end status from the first input only to every non-null result list, each
     * change inside a no-undo block.
     */
    private void copyPairedEndStatus(List<SequenceList> result) {
        final ClcObject input = (ClcObject) getInputObjectsIterator().next();
        for (SequenceList sequenceList : result) {
            if (sequenceList != null) {
                sequenceList.startNoUndoBlock();
                PairedSequenceListTools.copyPairedEndStatus(input, sequenceList);
                sequenceList.endNoUndoBlock();
            }
        }
    }


    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
        return new MultiPlexByTagInterpreter(params);
    }

    /**
     * Returns NullActivity without posting status when there is no activity. Otherwise checkStop
     * may abort before the name is shown, and the child gets the given share of progress.
     */
    private Activity beginActivity(OutputHandler oh, String name, Activity activity, double ratio) throws InterruptedException {
        if (activity == null) {
            return NullActivity.INSTANCE;
        }
        activity.checkStop();
        activity.setCurrentActivity(name);
        oh.postStatus(name, this);
        return activity.getChildActivity(ratio);
    }

    private void completeActivity(Activity activity) throws InterruptedException {
        activity.checkStop();
        activity.setProgress(1.0);
    }

    /**
     * Builds one summary, adds a line per list only when there are fewer than 10 lists, and gives
     * each list its own clone of the entry.
     */
    private void addHistoryToLists(List<SequenceList> result, int noProcessed, boolean paired, MultiPlexingTagListModel lm1, MultiPlexingTagListModel lm2, long inputSeqCount) {
        final HistoryEntry historyEntry = createTagHistoryEntry(null, paired, lm1, lm2);

        StringBuilder sb = buildSummary(inputSeqCount, result.size(), noProcessed);
        if (result.size() < 10) {
            sb.append(Platform.getLineSeparator());
            for (SequenceList sl : result) {
                sb.append("Sequencelist \"");
                sb.append(sl.getName());
                sb.append("\" contains ");
                sb.append(sl.size());
                sb.append(" sequences.");
                sb.append(Platform.getLineSeparator());
            }
        }

        historyEntry.setComment(sb.toString());
        for (SequenceList sl : result) {
            sl.addHistory(historyEntry.clone());
        }
    }

    /**
     * The first two counts go through numberFormat, while the barcode-less count is appended as a
     * raw int.
     */
    private StringBuilder buildSummary(long inputSeqCount, int results, int noProcessed) {
        StringBuilder sb = new StringBuilder();
        sb.append("Number of input Sequences : ");
        sb.append(numberFormat.format(inputSeqCount));
        sb.append(Platform.getLineSeparator());
        sb.append("Number of groups : ");
        sb.append(numberFormat.format(results));
        sb.append(Platform.getLineSeparator());
        sb.append("Number of sequence without barcode : ");
        sb.append(noProcessed);
        sb.append(Platform.getLineSeparator());
        return sb;
    }

    /**
     * Re-reads the parameters through a fresh interpreter; the list history path passes a null
     * object. First-model tags use getHistoryDescription, second-model tags use
     * getShortDescription, both HTML-stripped and numbered from 1.
     */
    private HistoryEntry createTagHistoryEntry(ClcObject clcObject, boolean paired, MultiPlexingTagListModel lm1, MultiPlexingTagListModel lm2) {

        final MultiPlexByTagInterpreter interpreter = new MultiPlexByTagInterpreter(getParameters());
        final HistoryEntry entry = interpreter.createHistoryEntry(clcObject, this, getApplicationContext());

        final String s = paired ? "First read tag " : "Tag ";

        for (int i = 0; i < lm1.getSize(); i++) {
            String id = lm1.getLinker(i).getHistoryDescription();
            entry.addParameterEntry(s + (i + 1), StringTools.removeHtml(id));
        }

        if (paired) {
            for (int i = 0; i < lm2.getSize(); i++) {
                String id = lm2.getLinker(i).getShortDescription();
                entry.addParameterEntry("Second read tag " + (i + 1), StringTools.removeHtml(id));
            }
        }
        return entry;
    }

    @Override
    public String getClassKey() {
        return classKey;
    }

    @Override
    public double getVersion() {
        return version;
    }

    /**
     * Orders by each list name's index in the tag names. Names not found get -1 and go first: with
     * tags [A, B], lists [B, untagged, A] become [untagged, A, B].
     */
    private void sortByTagOrder(MultiPlexByTagInterpreter interpreter, List<SequenceList> lists) {
        final List<String> tagNames = getTagNames(interpreter);

        lists.sort((left, right) -> {
            String ba = left.getName();
            String bb = right.getName();
            return tagNames.indexOf(ba) - tagNames.indexOf(bb);
        });
    }

    /**
     * Joins first-model and then second-model names; the LinkedHashSet keeps first-seen order and
     * keeps a name shared by both models only once.
     */
    private List<String> getTagNames(MultiPlexByTagInterpreter interpreter) {
        MultiPlexingTagListModel lm1 = MultiPlexingTagListModel.createInstanceFromString(interpreter.getLinkerModel1());
        MultiPlexingTagListModel lm2 = MultiPlexingTagListModel.createInstanceFromString(interpreter.getLinkerModel2());
        final Set<String> names = new LinkedHashSet<>(lm1.getNames());

        if (lm2 != null) {
            names.addAll(lm2.getNames());
        }
        return new ArrayList<>(names);
    }
}
