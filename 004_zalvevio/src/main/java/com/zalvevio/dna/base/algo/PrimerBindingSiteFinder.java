/*
 * Searches nucleotide sequences for places where user-selected primers can bind on either strand,
 * then pairs forward and reverse binding sites into candidate PCR fragments. calculate walks the
 * inputs and sends each sequence through processSequence. processSequence runs findPrimerMatches
 * for every primer, splits and re-encodes the hits by strand, and passes them to createFragments
 * and buildBindingSiteTable. Match and fragment counts are kept in per-sequence maps on the
 * instance and are cleared at the start of each processSequence call. With more than one input
 * sequence, the per-sequence tables are merged into one fragment table and one joined binding-site
 * table; with a single sequence, its own tables are posted.
 */
package com.zalvevio.dna.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.clc.algorithms.DeepObjectList;
import com.zalvevio.api.clc.datatypes.JoinedTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.epcr.Fragment;
import com.zalvevio.api.clc.datatypes.bioinformatics.epcr.PcrFragmentTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.Primer;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions.RnaSecondaryStructure;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.CircularSequenceHelper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.gene.base.algo.primer.AnnealingTools;
import com.zalvevio.api.gene.base.algo.primer.EpcrParameters;
import com.zalvevio.api.gene.base.algo.primer.structureprediction.NussinovPrediction;
import com.zalvevio.api.gene.base.algo.primer.structureprediction.ScoreMatrix;
import com.zalvevio.api.gene.base.algo.primer.thermodynamics.SantaLucia98ThermoModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A single worker thread is declared, which fits the instance fields that processSequence and
 * findPrimerMatches change while they run.
 */
@NonExclusive(
        minThreads = 1, maxThreads = 1
)
public class PrimerBindingSiteFinder
        extends Algo {

    /**
     * Index of the DNA symbol N, used in findPrimerMatches to skip windows that contain two N
     * symbols in a row.
     */
    private static final byte nSymbolIndex = AlphabetTools.getDnaAlphabet().getSymbolIndex('N');
    public static long callCount = 0;
    /**
     * Per primer id, the number of matches found on the current sequence minus one:
     * incrementMatchCount stores 0 for the first match, so the value is the count of other
     * matches.
     */
    private final HashMap<String, Integer> idMatchCounts = new HashMap<String, Integer>();
    /**
     * Per concatenated forward-and-reverse primer id, the number of fragments made by that pair
     * minus one, filled by incrementPairCount and read back when createFragments finishes.
     */
    private final HashMap<String, Integer> pairFragmentCounts = new HashMap<String, Integer>();
    /**
     * Objects from the multi-sequence path that are neither fragment tables nor binding-site
     * tables, such as annotated sequences; they are created lazily and posted after the merged
     * tables.
     */
    private List<ClcObject> extraOutputs;
    /**
     * Set once any primer produces a hit on any sequence; calculate reads it at the end to decide
     * whether to report that no binding sites were found.
     */
    boolean hasMatch = false;
    /**
     * Block of resolved symbols that readWindow reuses between calls; findPrimerMatches sets it to
     * null so a new sequence or primer scan never reads a stale block.
     */
    private byte[] cachedWindow;

    public PrimerBindingSiteFinder(ApplicationContext context) {
        super(context);
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        // Parameters are read through EpcrParameters, which supplies the primers, thresholds and
        // output switches used throughout.
        return new EpcrParameters(parameters);
    }

    @Override
    public void calculate(final OutputHandler output, CallableExecutor callableExecutor)
            throws AlgoException, InterruptedException {
        // Cleared here and again for each sequence in processSequence, so counts never carry over
        // between runs.
        idMatchCounts.clear();
        boolean foundFragments = false;
        boolean foundBindingSites = false;
        // Counts sequences across all inputs, so a list of three sequences counts as three. That
        // total picks the path and sizes each sequence's share of progress.
        long count = SequenceTools.getSequenceCount(SequenceType.ALL, getInputObjectsIterator());
        boolean manySequences = count > 1;
        final EpcrParameters parameters = new EpcrParameters(getParameters());
        List<ClcObject> out = null;
        // Several sequences: each one's tables are collected with its name so they can be merged
        // into one fragment table and one joined binding-site table.
        if (manySequences) {
            List<Pair<String, GeneralClcTabular>> allBindingSiteTables = new ArrayList<Pair<String, GeneralClcTabular>>();
            List<Pair<String, PcrFragmentTable>> allFragmentTables = new ArrayList<Pair<String, PcrFragmentTable>>();
            for (Iterator it = getInputObjectsIterator(); it.hasNext(); ) {
                ClcObject anObj = (ClcObject) it.next();
                if (anObj instanceof SequenceList) {
                    final SequenceList s = (SequenceList) anObj;
                    // Opens the no-child-history and undo/event blocks on the list before its
                    // sequences are annotated; the matching close runs after the loop, so every
                    // feature added to the list's sequences lands in one undoable step.
                    callableExecutor.execute(new Callable() {
                        @Override
                        public Object call() throws Exception {
                            s.startNoChildHistoriesBlock();
                            s.startUndoAndEventBlock(getName());
                            return null;
                        }
                    });
                    MovableSequenceIterator msi = s.getSequenceIterator();
                    while (msi.hasNext()) {
                        Sequence tmp = msi.next();
                        // Each sequence gets a child activity of 1/count of the progress; with 4
                        // sequences, each one advances the bar by 0.25.
                        List<ClcObject> list = processSequence(output, callableExecutor, tmp, getActivity().getChildActivity(1.0D / count));
                        collectResults(output, allBindingSiteTables, allFragmentTables, list, tmp.getName());
                    }
                    // Closes the blocks in reverse order of opening. When annotation is on, a
                    // single history entry holding all parameters is added to the list itself.
                    callableExecutor.execute(new Callable() {
                        @Override
                        public Object call() throws Exception {
                            s.endNoChildHistoriesBlock();
                            if (parameters.getBindingSiteAnnotation()) {
                                HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(s, PrimerBindingSiteFinder.this);
                                parameters.enrichHistoryEntryWithAllParameters(entry, getApplicationContext());
                                s.addHistory(entry);
                            }
                            s.endUndoAndEventBlock();
                            return null;
                        }
                    });
                } else if (((anObj instanceof Alignment)) && (((Alignment) anObj).getSequence(0) instanceof NucleotideSequence)) {
                    // Only alignments whose first sequence is a nucleotide sequence are taken;
                    // their sequences are handled exactly as a sequence list, inside the same pair
                    // of blocks.
                    final Alignment alignment = (Alignment) anObj;
                    callableExecutor.execute(new Callable() {
                        @Override
                        public Object call() throws Exception {
                            alignment.startNoChildHistoriesBlock();
                            alignment.startUndoAndEventBlock(getName());
                            return null;
                        }
                    });
                    Iterator<Sequence> iterator = alignment.getBasicSequenceAccessor().getSequenceIterator(SequenceType.ALL);
                    while (iterator.hasNext()) {
                        Sequence tmp = iterator.next();
                        List res = processSequence(output, callableExecutor, tmp, getActivity().getChildActivity(1.0D / count));
                        collectResults(output, allBindingSiteTables, allFragmentTables, res, tmp.getName());
                    }

                    callableExecutor.execute(new Callable() {
                        @Override
                        public Object call() throws Exception {
                            alignment.endNoChildHistoriesBlock();
                            if (parameters.getBindingSiteAnnotation()) {
                                HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(alignment, PrimerBindingSiteFinder.this);
                                parameters.enrichHistoryEntryWithAllParameters(entry, getApplicationContext());
                                alignment.addHistory(entry);
                            }
                            alignment.endUndoAndEventBlock();
                            return null;
                        }
                    });

                } else if ((anObj instanceof Sequence)) {
                    // A bare sequence needs no blocks around it; buildBindingSiteTable opens its
                    // own undo block when it annotates.
                    Sequence tmp = (Sequence) anObj;
                    List<ClcObject> list = processSequence(output, callableExecutor, tmp, getActivity().getChildActivity(1.0D / count));
                    collectResults(output, allBindingSiteTables, allFragmentTables, list, tmp.getName());
                }
            }

            // Every fragment is copied with the name of the sequence it came from, so one table
            // can hold fragments from all sequences.
            if (!allFragmentTables.isEmpty()) {

                List<HistoryEntry> allHistoryEntries = new ArrayList<HistoryEntry>();
                List<Fragment> allTables = new ArrayList<Fragment>();
                for (Pair<String, PcrFragmentTable> p : allFragmentTables) {
                    PcrFragmentTable table = p.right();
                    // Overwritten on each pass, so after the loop it holds the history of the last
                    // per-sequence table, whose final entry is cloned below.
                    allHistoryEntries = table.getHistory().getEntries();
                    for (Fragment f : table.fragments()) {
                        Fragment f2 = new Fragment(f, p.left());
                        allTables.add(f2);
                    }
                }
                PcrFragmentTable complete = new PcrFragmentTable(allTables);
                complete.startNoUndoBlock();
                complete.setName("Fragments");
                complete.endNoUndoBlock();
                // The new table has no history of its own, so the last entry of the last
                // per-sequence table is reused as its history.
                if (complete.getHistory().isEmpty()) {

                    complete.addHistory(allHistoryEntries.get(allHistoryEntries.size() - 1).clone());
                }
                List<ClcObject> outputList = CreateList.of(complete);
                output.postOutputObjects(outputList, this);
                foundFragments = true;
            }

            // Each per-sequence binding-site table is added under its sequence name, and the
            // joined table takes the last history entry of the first table only, because the check
            // succeeds just once.
            if (!allBindingSiteTables.isEmpty()) {
                JoinedTable completeTable = new JoinedTable();
                completeTable.startNoUndoBlock();
                completeTable.setName("Binding sites");
                completeTable.endNoUndoBlock();

                for (Pair<String, GeneralClcTabular> p : allBindingSiteTables) {
                    GeneralClcTabular table = p.right();
                    completeTable.addTableObject(table, p.left());
                    if (completeTable.getHistory().isEmpty()) {
                        List<HistoryEntry> allHistoryEntries = table.getHistory().getEntries();
                        completeTable.addHistory(allHistoryEntries.get(allHistoryEntries.size() - 1).clone());
                    }
                }
                List<ClcObject> outputList = CreateList.of(completeTable);
                output.postOutputObjects(outputList, this);
                foundBindingSites = true;
            }
        } else {

            // Single-sequence path: the outputs from processSequence are posted directly after the
            // fragment tables are renamed.
            out = new ArrayList<ClcObject>();
            // Ends up holding the last sequence processed; with at most one input sequence that is
            // the only one, and its name is stamped on the fragments below.
            Sequence s = null;
            for (Iterator it = getInputObjectsIterator(); it.hasNext(); ) {
                ClcObject anObj = (ClcObject) it.next();
                if ((anObj instanceof NucleotideSequenceSource)) {
                    Iterator<Sequence> iterator = ((NucleotideSequenceSource) anObj).getBasicSequenceAccessor().getSequenceIterator(SequenceType.ALL);
                    while (iterator.hasNext()) {
                        s = iterator.next();
                        out.addAll(processSequence(output, callableExecutor, s, getActivity()));
                    }
                } else if ((anObj instanceof Alignment)) {
                    Alignment alignment = (Alignment) anObj;
                    Iterator<Sequence> iterator = alignment.getBasicSequenceAccessor().getSequenceIterator(SequenceType.ALL);
                    while (iterator.hasNext()) {
                        s = iterator.next();
                        out.addAll(processSequence(output, callableExecutor, s, getActivity()));
                    }
                } else if ((anObj instanceof SequenceList)) {
                    MovableSequenceIterator msi = ((SequenceList) anObj).getSequenceIterator();
                    while (msi.hasNext()) {
                        s = msi.next();
                        out.addAll(processSequence(output, callableExecutor, s, getActivity()));
                    }
                } else {
                    // Any input that matches none of the branches above is treated as a sequence.
                    s = (Sequence) anObj;
                    out.addAll(processSequence(output, callableExecutor, s, getActivity()));
                }
            }

            // Each fragment table is replaced by a copy whose fragments carry the sequence name,
            // titled Fragments and given the first history entry of the original. Any non-fragment
            // tabular output counts as a binding-site result.
            for (Iterator oit = out.iterator(); oit.hasNext(); ) {
                ClcObject obj = (ClcObject) oit.next();
                if ((obj instanceof PcrFragmentTable)) {
                    PcrFragmentTable table = (PcrFragmentTable) obj;
                    List<Fragment> fragments = table.fragments();
                    List<Fragment> newFragments = new ArrayList<Fragment>();

                    for (Fragment f : fragments) {
                        Fragment f2 = new Fragment(f, s.getName());
                        newFragments.add(f2);
                    }
                    PcrFragmentTable newTable = new PcrFragmentTable(newFragments);
                    newTable.startNoUndoBlock();
                    newTable.setName("Fragments");
                    newTable.addHistory(table.getHistory().getEntries().get(0));
                    newTable.endNoUndoBlock();
                    out.remove(obj);
                    out.add(newTable);
                    foundFragments = true;
                } else if ((obj instanceof GeneralClcTabular)) {
                    foundBindingSites = true;
                }
            }
            output.postOutputObjects(out, this);
        }


        // Output switches are read again here to pick the closing message; extra outputs collected
        // in the multi-sequence path are posted before any message.
        EpcrParameters params = new EpcrParameters(getParameters());
        if (extraOutputs != null) {
            output.postOutputObjects(extraOutputs, this);
        }
        // When both tables were requested and neither was produced, one combined message is posted
        // and no further message follows.
        if ((!foundFragments) && (params.getFragmentTable()) && (!foundBindingSites) && (params.getBindingSiteTable())) {
            output.postMessage("No fragments or binding sites found with the given parameters", this);
            return;
        } else if ((!foundFragments) && (params.getFragmentTable())) {

            output.postMessage("No fragments found with the given parameters", this);
            return;
        }
        // Reached when fragments were found or not requested; hasMatch reflects hits from every
        // sequence in this run.
        if (!hasMatch) {
            output.postMessage("No binding sites found with the given parameters", this);
        }
    }

    /**
     * Sorts one sequence's outputs into the two accumulators, pairing each table with the sequence
     * name. Anything else goes to extraOutputs, which calculate posts once at the end.
     */
    private void collectResults(OutputHandler output, List<Pair<String, GeneralClcTabular>> allBindingSiteTables, List<Pair<String, PcrFragmentTable>> allFragmentTables, List<ClcObject> list, String name) throws AlgoException, InterruptedException {
        for (Iterator iterator1 = list.iterator(); iterator1.hasNext(); ) {
            ClcObject anObj1 = (ClcObject) iterator1.next();
            if ((anObj1 instanceof PcrFragmentTable)) {
                PcrFragmentTable table = (PcrFragmentTable) anObj1;
                Pair<String, PcrFragmentTable> tableObject = Pair.of(name, table);
                allFragmentTables.add(tableObject);
            } else if ((anObj1 instanceof GeneralClcTabular)) {
                GeneralClcTabular table = (GeneralClcTabular) anObj1;
                Pair<String, GeneralClcTabular> tableObject = Pair.of(name, table);
                allBindingSiteTables.add(tableObject);
            } else {
                if (extraOutputs == null) {
                    extraOutputs = new ArrayList<ClcObject>();
                }
                extraOutputs.add(anObj1);
            }
        }
    }

    /**
     * Full pipeline for one sequence: find hits for every primer, turn their encoded positions
     * into 0-based starts, split them by strand, build fragments, post match statistics and return
     * the requested output objects. Progress runs to about half for primer searches, 0.6 before
     * splitting, 0.3 of the activity for fragments, then 0.95 and 1.0.
     */
    private List<ClcObject> processSequence(OutputHandler output, CallableExecutor callableExecutor, Sequence theS, Activity activity) throws AlgoException, InterruptedException {

        Sequence s = theS;

        // Circular sequences are wrapped in CircularSequenceHelper, and later steps use that type
        // both to detect circularity and to recover the original sequence and its length.
        if (!s.isLinear()) {
            s = new CircularSequenceHelper(s);
        }

        // Both count maps belong to the sequence being processed; without clearing them, hit and
        // fragment counts would add up across sequences.
        idMatchCounts.clear();
        pairFragmentCounts.clear();
        List<RnaFoldResult> fwdHits = null;
        List<RnaFoldResult> revHits = null;
        List<Fragment> tableData = null;
        Sequence seq = s;

        EpcrParameters parameters = new EpcrParameters(getParameters());
        ClcObject[] primersFromUser;
        try {
            // Any failure fetching primers is rethrown as AlgoException, so the run stops instead
            // of searching with no primers.
            primersFromUser = parameters.getPrimers(getApplicationContext());
        } catch (Exception ex) {
            throw new AlgoException("The selected primer could not be fetched.", ex);
        }
        List<RnaFoldResult> allHits = new ArrayList<RnaFoldResult>();

        List<ClcObject> outputObjectList;

        activity.setCurrentActivity("Searching for primer matches");
        // Selected primers are flattened through DeepObjectList before searching; only entries
        // that are Sequence objects are searched below.
        DeepObjectList primers = new DeepObjectList(false);
        for (int i = 0; i < primersFromUser.length; i++) {
            ClcObject clo = primersFromUser[i];
            primers.addObject(clo);
        }

        for (Iterator it = primers.iterator(); it.hasNext(); ) {
            checkStop();
            ClcObject anObj = (ClcObject) it.next();
            // The primer count splits the first half of progress; with 5 primers each search gets
            // 0.1 of the activity.
            int size = primers.size();

            List<RnaFoldResult> hits;
            if ((anObj instanceof Sequence)) {
                Sequence primer = (Sequence) anObj;
                hits = findPrimerMatches(seq, primer, activity.getChildActivity(.5 / size));
                allHits.addAll(hits);
                if (!hasMatch) {
                    if (!hits.isEmpty()) {
                        hasMatch = true;
                    }

                }

            }
        }
        int size = allHits.size();

        List<RnaFoldResult> loopHits = allHits;

        activity.setCurrentActivity("Creating fragments");
        // Hits are sorted before splitting, and RnaFoldResult's own ordering decides the order in
        // which createFragments pairs them.
        Collections.sort(loopHits);

        fwdHits = new ArrayList<RnaFoldResult>();
        revHits = new ArrayList<RnaFoldResult>();
        activity.setProgress(0.6);
        // Each hit is rebuilt with a 0-based start and its label's entry from idMatchCounts as the
        // third argument, which buildBindingSiteTable later reads as the number of other hits. The
        // endPosition field is carried over unchanged and holds the mismatch count.
        for (int i = 0; i < size; i++) {
            RnaFoldResult current = loopHits.get(i);
            String currentLabel = current.label;

            checkStop();
            if (loopHits.get(i).reversed) {
                // Reverse hits were stored as -(pos+1); negating and subtracting 1 gives the
                // window start back. For a window at pos 41: stored -42, then -(-42)-1 = 41.
                int startP = -loopHits.get(i).startPosition - 1;
                RnaFoldResult newResult = new RnaFoldResult(startP, loopHits.get(i).endPosition, (int) idMatchCounts.get(currentLabel),
                        loopHits.get(i).name, loopHits.get(i).sequence, currentLabel, loopHits.get(i).reversed, loopHits.get(i).score,
                        loopHits.get(i).energy, loopHits.get(i).comment, loopHits.get(i).ensembleEnergy, loopHits.get(i).centroidEnergy, loopHits.get(i).diversity, loopHits.get(i).structure);
                revHits.add(newResult);
            } else {
                // Forward hits were stored as pos+1, so subtracting 1 gives the 0-based window
                // start: pos 41 stored as 42 gives 41.
                RnaFoldResult newResult = new RnaFoldResult(loopHits.get(i).startPosition - 1, loopHits.get(i).endPosition, (int) idMatchCounts.get(currentLabel),
                        loopHits.get(i).name, loopHits.get(i).sequence, currentLabel, loopHits.get(i).reversed, loopHits.get(i).score,
                        loopHits.get(i).energy, loopHits.get(i).comment, loopHits.get(i).ensembleEnergy, loopHits.get(i).centroidEnergy, loopHits.get(i).diversity, loopHits.get(i).structure);
                fwdHits.add(newResult);
            }
        }
        // Reverse hits are flipped after the sort so they reach createFragments in the opposite
        // order from the sorted list.
        Collections.reverse(revHits);
        // Fragments are built before the binding-site table, and createFragments fills
        // pairFragmentCounts while it runs.
        tableData = createFragments(seq, fwdHits, revHits, activity.getChildActivity(0.3));
        int fragmentCount = tableData.size();

        activity.setCurrentActivity("Create output");

        output.postStatus("Sequence: " + seq.getName(), this);
        int totalNumberOfMatches = 0;
        for (Iterator it = primers.iterator(); it.hasNext(); ) {
            ClcObject anObj = (ClcObject) it.next();
            if ((anObj instanceof Sequence)) {
                Sequence primer = (Sequence) anObj;
                String id = primer.getId();
                int currentCount = 0;
                // Counts stored here are matches minus one, so 1 is added back; a primer absent
                // from the map has 0 matches, and one stored as 2 reports 3 matches.
                if (idMatchCounts.containsKey(id)) {
                    currentCount = (int) idMatchCounts.get(id) + 1;
                }
                // per-primer status lines are only posted for up to 50 primers
                if (primers.size() <= 50) {
                    output.postStatus(primer.getName() + ": " + currentCount + (currentCount == 1 ? " match" : " matches"), this);
                }
                totalNumberOfMatches += currentCount;
            }
        }
        output.postStatus("Total primer matches: " + totalNumberOfMatches, this);

        outputObjectList = new ArrayList<ClcObject>();

        List<Sequence> sequenceList;


        // For annotation, the sequence itself is returned as an output, unwrapped from
        // CircularSequenceHelper so the original object carries the new features.
        if (parameters.getBindingSiteAnnotation()) {
            sequenceList = new ArrayList<Sequence>();
            if ((s instanceof CircularSequenceHelper)) {
                sequenceList.add(((CircularSequenceHelper) s).getOrgSequence());
            } else {
                sequenceList.add(s);
            }

            outputObjectList.addAll(sequenceList);
        }

        activity.setProgress(0.95);
        GeneralClcTabular bindingSitesTable = null;
        // The table is also built when only annotation is requested, because buildBindingSiteTable
        // adds the features; it returns null unless the table switch is on.
        if ((parameters.getBindingSiteTable()) || (parameters.getBindingSiteAnnotation())) {

            bindingSitesTable = buildBindingSiteTable(fwdHits, revHits, seq, callableExecutor, parameters.getBindingSiteTable(), parameters.getBindingSiteAnnotation());

            // A binding-site table is only emitted when it holds at least one hit; it gets a
            // history entry with all parameters inside a no-undo block.
            if ((parameters.getBindingSiteTable()) && (((fwdHits.size() > 0) || (revHits.size() > 0)))) {

                bindingSitesTable.startNoUndoBlock();
                HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(bindingSitesTable, this);
                parameters.enrichHistoryEntryWithAllParameters(entry, getApplicationContext());
                bindingSitesTable.addHistory(entry);
                outputObjectList.addAll(CreateList.of(bindingSitesTable));
                bindingSitesTable.endNoUndoBlock();
            }
        }
        // An empty fragment list produces no fragment table, and calculate's messages rely on
        // that.
        if ((parameters.getFragmentTable()) && (fragmentCount != 0)) {

            PcrFragmentTable fragmentTable = new PcrFragmentTable(tableData);
            fragmentTable.startNoUndoBlock();
            fragmentTable.setName(seq.getName() + " - fragments");

            HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(fragmentTable, this);
            parameters.enrichHistoryEntryWithAllParameters(entry, getApplicationContext());
            fragmentTable.addHistory(entry);
            outputObjectList.addAll(CreateList.of(fragmentTable));
            fragmentTable.endNoUndoBlock();
        }
        activity.setProgress(1.0D);
        return outputObjectList;
    }

    /**
     * Turns strand-split hits into table rows and/or PRIMER_BINDING_SITE features, one per hit.
     * Forward rows come first, then reverse rows. Features are added to the sequence in one
     * undoable callable, and the built table is returned, or null when createTable is false.
     */
    private GeneralClcTabular buildBindingSiteTable(List<RnaFoldResult> fwdHits, List<RnaFoldResult> revHits, final Sequence s, CallableExecutor callableExecutor, boolean createTable, boolean addAnnotation) throws AlgoException, InterruptedException {


        boolean isCircular = false;
        int sequenceLength = 0;
        // For a wrapped circular sequence the length used for regions and cut-offs is the original
        // length, not the helper's.
        if ((s instanceof CircularSequenceHelper)) {
            Sequence org = ((CircularSequenceHelper) s).getOrgSequence();
            sequenceLength = org.getLength();
            isCircular = true;
        } else {
            sequenceLength = s.getLength();
        }
        int nFwd = fwdHits.size();
        int ttl = nFwd + revHits.size();
        final List<Feature> features;

        if (addAnnotation) {
            features = new ArrayList<Feature>();
        } else {
            features = null;
        }

        GeneralClcTabular.Builder tableBuilder = null;
        if (createTable) {
            // One flag per column for the 13 column headers below; the order must match the row
            // arrays passed to addRow.
            boolean[] hidden = {true, true, true, true, true, true, false, false, false, false, false, false, false};
            tableBuilder = GeneralClcTabular.createBuilder(s.getName() + " - binding sites", "Binding sites", new String[]{"Primer name", "Primer Sequence", "Orientation", "Region", "Mismatches", "Number of other hits on the same sequence", "Melt. temp.", "Self annealing", "Self annealing alignment", "Self end-annealing", "GC content", "Secondary structure score", "Secondary structure" }, hidden);
        }


        for (int i = 0; i < nFwd; i++) {
            RnaFoldResult fwd = fwdHits.get(i);
            // Region end is start plus primer length; a primer of 20 at start 95 covers 95 to 115,
            // exclusive end.
            int start = fwd.startPosition;
            int end = start + fwd.sequence.length();
            int other = fwd.length;
            int mismatches = 0;
            String name = fwd.name;
            String sequence = fwd.sequence;
            // The endPosition field carries the mismatch count (primer length minus matches) set
            // in findPrimerMatches, not a coordinate.
            mismatches = fwd.endPosition;
            Region region;
            // On a circular sequence a site running past the end is circularized against the
            // original length; for example, 4990 to 5010 on a 5000-long sequence wraps across the
            // origin.
            if ((end > sequenceLength) && (isCircular)) {

                region = new Region(start, end, Region.STRAND_PLUS);
                region = RegionTools.getCircularized(region, sequenceLength);

            } else {
                region = new Region(start, end, Region.STRAND_PLUS);
            }
            String bindingRegion = region.toUserString();
            double currentScore = fwd.score;
            double currentEnergy = fwd.energy;
            // The comment field holds the self-annealing alignment text; it is wrapped in
            // small/pre tags so the alignment keeps its spacing.
            HtmlString currentHtmlString = new HtmlString(fwd.comment, new String[] { "small", "pre" });
            double currentEnsembleEnergy = fwd.ensembleEnergy;
            double currentCentroidEnergy = fwd.centroidEnergy;
            double currentDiversity = fwd.diversity;
            RnaSecondaryStructure current2DStructure = fwd.structure;


            if (createTable) {
                // Row values follow the column order: score is melt temperature, energy self
                // annealing, comment the self-annealing alignment, ensembleEnergy self
                // end-annealing, centroidEnergy GC content and diversity the secondary structure
                // score, the same argument order used when findPrimerMatches built the hit.
                tableBuilder.addRow(s, region, new Serializable[]{name, sequence, "fwd", bindingRegion, Integer.valueOf(mismatches), Integer.valueOf(other), currentScore, currentEnergy, currentHtmlString, currentEnsembleEnergy, currentCentroidEnergy, currentDiversity, current2DStructure});
            }
            if (addAnnotation) {
                // The feature name includes the mismatch count, and the notes repeat primer,
                // mismatches, number of other matches and the user-facing region.
                Feature f = new Feature(name + " (mismatches: " + mismatches + ")", region, FeatureTypes.PRIMER_BINDING_SITE);
                f.addAnnotation("note", "Primer: " + fwd.sequence);
                f.addAnnotation("note", "Number of mismatches: " + mismatches);
                f.addAnnotation("note", "Number of other matches on " + s.getName() + ": " + other);
                f.addAnnotation("note", "Primer binding region: " + bindingRegion);

                features.add(f);
            }

        }

        int k = 0;
        // k walks revHits from 0 while i runs from nFwd to the total, so every reverse hit is
        // visited at most once.
        for (int i = nFwd; i < ttl; i++) {
            RnaFoldResult rev = revHits.get(k);
            k++;
            int start = rev.startPosition;
            String sequence = rev.sequence;
            int end = start + rev.sequence.length();
            // A reverse hit starting past the sequence length stops the loop, and the reverse hits
            // after it are not reported either.
            if (start > sequenceLength) {
                break;
            }
            String name = rev.name;
            Region region;
            if ((end > sequenceLength) && (isCircular)) {

                region = new Region(start, end, Region.STRAND_MINUS);


                region = RegionTools.getCircularized(region, sequenceLength);
            } else {
                region = new Region(start, end, Region.STRAND_MINUS);
            }
            int other = rev.length;
            int mismatches = 0;
            mismatches = rev.endPosition;
            String bindingRegion = region.toUserString();
            double currentScore = rev.score;
            double currentEnergy = rev.energy;
            // Reverse alignments are wrapped in a black span in addition to the small/pre tags
            // used for forward rows.
            HtmlString currentHtmlString = new HtmlString("<span style=\"color: #000\">" + rev.comment + "</span>", new String[] { "small", "pre" });
            double currentEnsembleEnergy = rev.ensembleEnergy;
            double currentCentroidEnergy = rev.centroidEnergy;
            double currentDiversity = rev.diversity;
            RnaSecondaryStructure current2DStructure = rev.structure;


            if (createTable) {
                tableBuilder.addRow(s, region, new Serializable[]{name, sequence, "rev", bindingRegion, Integer.valueOf(mismatches), Integer.valueOf(other), currentScore, currentEnergy, currentHtmlString, currentEnsembleEnergy, currentCentroidEnergy, currentDiversity, current2DStructure});
            }

            if (addAnnotation) {
                Feature f = new Feature(name + " (mismatches: " + mismatches + ")", region, FeatureTypes.PRIMER_BINDING_SITE);
                f.addAnnotation("note", "Primer: " + rev.sequence);
                f.addAnnotation("note", "Number of mismatches: " + mismatches);
                f.addAnnotation("note", "Number of other hits on " + s.getName() + ": " + other);
                f.addAnnotation("note", "Primer binding region: " + bindingRegion);
                features.add(f);
            }

        }

        if (addAnnotation) {
            // All features are added in one callable and one undo/event block, with a single
            // history entry carrying all parameters.
            callableExecutor.execute(new Callable() {
                @Override
                public Object call() throws Exception {

                    s.startUndoAndEventBlock("Annotate sequence");
                    HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(s, PrimerBindingSiteFinder.this);
                    EpcrParameters parameters = new EpcrParameters(getParameters());
                    parameters.enrichHistoryEntryWithAllParameters(entry, getApplicationContext());
                    s.addFeatures(features, entry, "EPCR");
                    s.endUndoAndEventBlock();
                    return null;
                }
            });
        }
        if (createTable) {


            // The builder exists only when createTable is true, so finish is only called then.
            return tableBuilder.finish();
        }
        return null;
    }

    /**
     * Pairs each forward hit with downstream reverse hits to form fragments whose length lies
     * between the minimum and maximum fragment length parameters. Circular sequences get extra
     * handling for fragments crossing the origin. After pairing, each fragment is told how many
     * other fragments share its primer pair.
     */
    private List<Fragment> createFragments(Sequence s, List<RnaFoldResult> fwdHits, List<RnaFoldResult> revHits, Activity activity) {
        int totalRev = revHits.size();
        List<Fragment> table = new ArrayList<Fragment>();
        boolean isCircular = false;
        List<String> objectIds = new ArrayList<String>();
        // Ids for each fragment: the sequence id, with the container's id placed in front when the
        // sequence sits inside another object.
        objectIds.add(s.getId());
        ClcObject container = s.getContainerObject();


        if (container != null) {
            objectIds.add(0, container.getId());
        }

        EpcrParameters parameters = new EpcrParameters(getParameters());
        int minLength = parameters.getMinFragmentLength();
        int maxLength = parameters.getMaxFragmentLength();
        // Index of the first reverse hit still worth trying; reverse hits found lying at or before
        // a forward start move it forward, so later forward hits skip them.
        int next = 0;
        int nFwd = fwdHits.size();

        int sequenceLength = 0;
        if ((s instanceof CircularSequenceHelper)) {
            Sequence org = ((CircularSequenceHelper) s).getOrgSequence();
            sequenceLength = org.getLength();
            isCircular = true;
        } else {
            sequenceLength = s.getLength();
        }

        int i = 0;
        // Progress is the share of forward hits handled; with 8 forward hits, the fourth one (i =
        // 3) sets 0.375.
        while (i < nFwd) {
            activity.setProgress((double) i / nFwd);

            RnaFoldResult fwdData = fwdHits.get(i);
            int startPos = fwdData.startPosition;
            // A forward hit starting past the sequence length ends the search for all later
            // forward hits.
            if (startPos > sequenceLength) {
                break;
            }
            String fwdName = fwdData.name;
            String fwdSequence = fwdData.sequence;
            int fwdOther = fwdData.endPosition;
            double fwdScore = fwdData.score;
            String fwdLabel = fwdData.label;

            int j = next;
            while (j < totalRev) {
                RnaFoldResult revData = revHits.get(j);
                // line is the reverse start, cd2 the reverse end and cd3 the fragment length from
                // the forward start. Linear example: forward at 100, reverse at 400 with a 20-long
                // primer gives cd2 = 420 and cd3 = 320.
                int line = revData.startPosition;
                int cd2 = line + revData.sequence.length();
                int cd3 = cd2 - startPos;
                int revLength = 0;
                int fwdLength = 0;
                boolean alsoOpen = false;
                // On a linear sequence a fragment needs the reverse site to start after the
                // forward start.
                boolean postWrap = startPos < line;
                // on a circular sequence a reverse hit before the forward hit may close a fragment across the origin
                if ((isCircular) && (!postWrap)) {
                    fwdLength = fwdData.sequence.length();
                    revLength = revData.sequence.length();
                    cd3 += sequenceLength;
                    // For the circular case the length gets a full sequence length added, and the
                    // pair is kept only if both conditions hold, the second being that the reverse
                    // end lies after the forward start.
                    postWrap = (startPos - line + fwdLength + revLength > 0) && (cd2 - startPos > 0);
                    alsoOpen = true;
                }
                if (postWrap) {
                    // Only lengths inside the minimum and maximum length parameters become
                    // fragments; with a range of 50 to 1000, the 320 above is accepted.
                    if ((minLength <= cd3) && (cd3 <= maxLength)) {

                        // On a circular sequence a fragment may not be longer than the sequence
                        // plus both primer lengths; exceeding it stops scanning reverse hits for
                        // this forward hit.
                        if ((!isCircular) || (cd3 <= sequenceLength + fwdLength + revLength)) {

                            String revName = revData.name;
                            String revSequence = revData.sequence;
                            int revOther = revData.endPosition;
                            double revScore = revData.score;
                            String revLabel = revData.label;
                            Region r;
                            if (alsoOpen) {
                                // Wrapping case: the region is built from two intervals, forward
                                // start to sequence end and 0 to the reverse end, then
                                // circularized.
                                Region wholeRegion = new Region(CreateList.of(new SimpleInterval(startPos, sequenceLength), new SimpleInterval(0, cd2)));
                                wholeRegion = RegionTools.getCircularized(wholeRegion, sequenceLength);
                                r = wholeRegion;
                            } else if ((cd2 > sequenceLength) && (isCircular)) {

                                // Reverse end past the original length on a circular sequence: for
                                // example 4900 to 5100 on a 5000-long sequence is circularized
                                // against 5000.
                                r = new Region(startPos, cd2, Region.STRAND_PLUS);
                                r = RegionTools.getCircularized(r, sequenceLength);
                            } else {
                                r = new Region(startPos, cd2, Region.STRAND_PLUS);
                            }

                            // The fragment takes both starts, the length cd3 and each hit's
                            // mismatch count from endPosition; 0 is passed where the
                            // other-fragment count goes, and the loop after pairing sets it.
                            Fragment fragmentData = new Fragment(startPos, line, cd3, 0, fwdOther, revOther, fwdScore, revScore, fwdName, revName, fwdSequence, revSequence, r, objectIds, fwdLabel, revLabel);
                            // Counted under the concatenated pair id, the same key the final loop
                            // reads back.
                            incrementPairCount(fwdLabel, revLabel);
                            table.add(fragmentData);
                        } else {
                            break;
                        }
                    } else if ((cd3 > maxLength) || (cd3 > sequenceLength)) {
                        // A length over the maximum, or over the sequence length, stops the scan
                        // of further reverse hits for this forward hit; a length under the minimum
                        // just moves on.
                        break;
                    }
                } else {
                    // Not past the forward start, so later forward hits start scanning after this
                    // reverse hit.
                    next++;
                }


                j++;
            }

            i++;
        }


        // Every fragment's pair key was counted when it was created, so the lookup finds a value;
        // a pair with 3 fragments stores 2, giving each fragment 2 others.
        for (Fragment f : table) {

            String fwdLabel = f.fwdPrimerId;
            String revLabel = f.revPrimerId;
            String label = fwdLabel + revLabel;
            int extra = pairFragmentCounts.get(label);
            f.setOtherFragment(extra);
        }
        return table;
    }

    /**
     * The first call for a key stores 0 and later calls add 1, so the stored value is occurrences
     * minus one.
     */
    private void incrementPairCount(String fwdLabel, String revLabel) {
        String index = fwdLabel + revLabel;
        if (pairFragmentCounts.containsKey(index)) {
            int count = pairFragmentCounts.get(index);
            pairFragmentCounts.put(index, count + 1);
        } else {
            pairFragmentCounts.put(index, 0);
        }
    }

    /**
     * Slides a primer-long window over the sequence and checks every position for a forward match,
     * comparing from the primer's 3' end, and for a reverse match against the reverse complement.
     * A hit needs at least the 3'-end minimum and the overall minimum of matches before any
     * mismatch can end the comparison. Each hit carries thermodynamic and structure values of the
     * primer and the primer text with mismatched bases in lower case. Forward hits store pos+1,
     * reverse hits -(pos+1).
     */
    public List<RnaFoldResult> findPrimerMatches(Sequence s, Sequence primer, Activity activity) throws InterruptedException {

        // The read cache is reset for each scan, since the previous call may have used another
        // sequence.
        cachedWindow = null;
        windowStart = 0;
        int start = 0;
        byte[] primerSymbols = primer.getSymbols();
        String primerName = primer.getName();

        String primerSequence = primer.getString();
        String primerLabel = primer.getId();

        String seqString = primerSequence.toUpperCase();

        Alphabet alphabet = s.getAlphabet();
        // Primer symbols are resolved in place with the target's alphabet before any comparison.
        alphabet.resolveSynonyms(primerSymbols);

        EpcrParameters parameters = new EpcrParameters(getParameters());
        int min3EndMatches = parameters.getMin3endMatches();
        int minMatches = parameters.getMinMatches();
        // An exact match sets both thresholds to the primer length, so every base must match.
        if (parameters.getExactMatch()) {
            min3EndMatches = primerSymbols.length;
            minMatches = primerSymbols.length;
        }
        List<RnaFoldResult> matchList = new ArrayList<RnaFoldResult>();


        int sequenceLength = s.getLength();


        boolean isCircular = false;
        int realSequenceLength = 0;
        if ((s instanceof CircularSequenceHelper)) {
            isCircular = true;
            Sequence org = ((CircularSequenceHelper) s).getOrgSequence();
            realSequenceLength = org.getLength();
        } else {
            realSequenceLength = sequenceLength;
        }


        // A linear scan starts a full primer length before the sequence and runs to the last
        // position, so partial windows at both ends are tried with padding. A circular scan relies
        // on the helper to read across the origin and stops one primer length before the end.
        start = isCircular ? 0 : -primerSymbols.length;
        int end = isCircular ? sequenceLength - primerSymbols.length : sequenceLength;

        // Matches are only counted when pos lies in this range. With a primer of 20 and a 3'-end
        // minimum of 5 the range is -15 to length minus 5.
        int last3endRange = -(primerSymbols.length - min3EndMatches);
        int first3endRange = sequenceLength - min3EndMatches;

        for (int pos = start; pos <= end; pos++) {


            checkStop();

            // Progress is pos over the number of full windows; positions below 0 in the linear
            // scan give negative values.
            activity.setProgress(pos / (double) (sequenceLength - primerSymbols.length));

            byte[] readSequence = null;

            // Windows fully inside the sequence, and all windows on a circular sequence, are read
            // straight through the cache.
            if (((pos >= 0) && (pos <= sequenceLength - primerSymbols.length)) || (isCircular)) {
                readSequence = readWindow(s, pos, primerSymbols.length);

            } else if (pos < 0) {
                // the part in front of the sequence start is padded with -1
                int readFrom = primerSymbols.length + pos;
                // For a primer of 20 at pos -5, the first 15 sequence symbols are read after 5
                // padding bytes; a sequence shorter than 15 is padded on both sides up to 20.
                int readTo = Math.min(s.getLength(), readFrom);

                if (readTo >= readFrom) {

                    readSequence = ArrayTools.concatenate(new byte[][]{
                            ArrayTools.createFilled(-pos, (byte) -1), readWindow(s, 0, readTo)
                    });
                } else {

                    readSequence = ArrayTools.concatenate(new byte[][]{
                            ArrayTools.createFilled(-pos, (byte) -1), readWindow(s, 0, readTo), ArrayTools.createFilled(readFrom - readTo, (byte) -1)
                    });
                }


            } else {


                // Window running past the end: the remaining sequence-length minus pos symbols are
                // read and padding fills up to the primer length, e.g. 3 read and 17 padded for a
                // primer of 20 at length-3.
                readSequence = ArrayTools.concatenate(new byte[][]{
                        readWindow(s, pos, sequenceLength - pos), ArrayTools.createFilled(pos + primerSymbols.length - sequenceLength, (byte) -1)
                });
            }


            // windows with two adjacent N symbols are skipped
            boolean containsHiddenN = false;

            // Both strands are skipped for such a window, so a run of N never produces a hit.
            for (int i = 1; i < readSequence.length; i++) {
                if ((readSequence[(i - 1)] == nSymbolIndex) &&
                        (readSequence[i] == nSymbolIndex)) {
                    containsHiddenN = true;
                    break;
                }
            }


            if (!containsHiddenN) {
                int matches = 0;
                RnaFoldResult hit = null;

                List<Integer> otherListF = new ArrayList<Integer>();

                // forward strand, compared from the 3' end of the primer
                for (int i = primerSymbols.length - 1; i >= 0; i--) {
                    // Window index i lines up with primer index i, so the loop starts at the
                    // primer's 3' end and moves toward its 5' end.
                    byte other = primerSymbols[i];
                    byte given = readSequence[i];
                    if (alphabet.couldBeIdentical(given, other)) {
                        // Outside the allowed range matches stay 0, so no hit can form for windows
                        // with too little of the 3' end on the sequence.
                        if ((pos >= last3endRange) && (pos <= first3endRange)) {
                            matches++;
                        }
                    } else {
                        otherListF.add(i);
                        // A mismatch before the 3'-end minimum is reached ends the comparison;
                        // later mismatches are only recorded for lower-casing.
                        if (matches < min3EndMatches) {
                            break;
                        }
                    }
                    // The hit is built once, when both thresholds are first met; the loop keeps
                    // going so the final matches count and mismatch list cover the whole primer.
                    if ((hit == null) && (matches >= min3EndMatches) && (matches >= minMatches)) {
                        int realEndPos = pos + 1;
                        // A forward hit whose end position would pass the original length, as can
                        // happen in a circular scan, stops the comparison with no hit.
                        if (realEndPos > realSequenceLength) {
                            break;
                        }
                        // The thermodynamic model takes the salt parameter divided by 1000 and the
                        // primer concentration parameter divided by 10^9.
                        double meltTemp = computeMeltTemp(primer, new SantaLucia98ThermoModel(parameters.getSaltConcentration() / 1000D, parameters.getPrimerConcentration() / 1000000000D), s, realEndPos, alphabet);
                        Primer primerClass = new Primer();
                        primerClass.setSymbols(primerSymbols);
                        primerClass.setSelfAnneal(AnnealingTools.saSimple(primerSymbols));
                        primerClass.setSelfAnnealAlignment(AnnealingTools.getAlign(primerSymbols, primerSymbols));
                        primerClass.setSelfEndAnneal(AnnealingTools.seaSimple(primerSymbols));
                        primerClass.setGcContent(computeGcContent(primerSymbols, alphabet));
                        // Self-annealing, self end-annealing, GC content and structure values
                        // depend only on the primer, so every hit of the same primer gets the same
                        // values.
                        NussinovPrediction np = new NussinovPrediction(primerClass.getSeqString(), primerClass
                                .getSeqString().length(), 2,
                                new ScoreMatrix(ScoreMatrix.DNA2));
                        primerClass.setSecondaryStructureScore(np.getScore());
                        primerClass.setSecondaryStructure(np.backtrack());
                        // The -1 arguments are placeholders: the count is filled in later by
                        // processSequence and endPosition is overwritten with the mismatch count
                        // below.
                        hit = new RnaFoldResult(realEndPos, -1, -1, primerName, seqString, primerLabel, false, meltTemp, primerClass.getSelfAnneal(), primerClass.getSelfAnnealAlignment(), primerClass.getSelfEndAnneal(), primerClass.getGcContent(), primerClass.getSecondaryStructureScore(), primerClass.getSecondaryStructure());
                    }
                }
                // Mismatched primer positions are lower-cased in the displayed primer text; with
                // mismatches at 3 and 17, ACGTAC... shows position 3 and 17 in lower case.
                if (hit != null) {
                    StringBuilder sb = new StringBuilder(seqString);
                    String seqUp = null;
                    String seqLower = null;
                    if (otherListF.size() > 0) {
                        for (Iterator iterator = otherListF.iterator(); iterator.hasNext(); ) {
                            int ind = (Integer) iterator.next();
                            seqUp = seqString.substring(ind, ind + 1);
                            seqLower = seqUp.toLowerCase();
                            sb.replace(ind, ind + 1, seqLower);
                        }
                        hit.setSequence(sb.toString());
                    }
                    incrementMatchCount(primerLabel);
                    // Mismatches are the primer length minus the matches counted; a 20-long primer
                    // with 18 matches records 2.
                    hit.setEndPosition(primerSymbols.length - matches);
                    matchList.add(hit);
                }


                // reverse strand, using the reverse complement of the primer
                matches = 0;
                hit = null;
                otherListF = new ArrayList<Integer>();
                // The reverse complement is made on a copy so the forward symbols stay intact for
                // the primer values computed below.
                byte[] reversePrimerSymbols = new byte[primerSymbols.length];
                System.arraycopy(primerSymbols, 0, reversePrimerSymbols, 0, primerSymbols.length);
                AlphabetTools.reverseComplement(reversePrimerSymbols, alphabet);
                // Marks a reverse hit whose end passes the original length; unlike the forward
                // case the hit is still kept, but it is not counted in idMatchCounts.
                boolean beyondEnd = false;

                // Index 0 of the reverse complement pairs with the primer's 3' end, so comparing
                // upward again starts from the 3' end.
                for (int i = 0; i < reversePrimerSymbols.length; i++) {
                    byte other = reversePrimerSymbols[i];
                    byte given = readSequence[i];
                    if (alphabet.couldBeIdentical(given, other)) {
                        if ((pos >= last3endRange) && (pos <= first3endRange)) {
                            matches++;
                        }
                    } else {
                        // Indices are mapped back to primer coordinates; a mismatch at complement
                        // index 2 of a 20-long primer marks primer index 17.
                        otherListF.add(reversePrimerSymbols.length - i - 1);
                        if (matches < min3EndMatches) {
                            break;
                        }
                    }
                    // Until both thresholds are met, or once the hit exists, the loop just
                    // continues counting.
                    if ((hit != null) || (matches < min3EndMatches) || (matches < minMatches)) {
                        continue;
                    }
                    int realEndPos = pos + 1;
                    if (realEndPos > realSequenceLength) {
                        beyondEnd = true;
                    }
                    double meltTemp = computeMeltTemp(primer, new SantaLucia98ThermoModel(parameters.getSaltConcentration() / 1000D, parameters.getPrimerConcentration() / 1000000000D), s, realEndPos, alphabet);
                    Primer primerClass = new Primer();
                    primerClass.setSymbols(primerSymbols);
                    primerClass.setSelfAnneal(AnnealingTools.saSimple(primerSymbols));
                    primerClass.setSelfAnnealAlignment(AnnealingTools.getAlign(primerSymbols, primerSymbols));
                    primerClass.setSelfEndAnneal(AnnealingTools.seaSimple(primerSymbols));
                    primerClass.setGcContent(computeGcContent(primerSymbols, alphabet));
                    NussinovPrediction np = new NussinovPrediction(primerClass.getSeqString(), primerClass
                            .getSeqString().length(), 2,
                            new ScoreMatrix(ScoreMatrix.DNA2));
                    primerClass.setSecondaryStructureScore(np.getScore());
                    primerClass.setSecondaryStructure(np.backtrack());
                    // The negative start marks a reverse-strand hit; processSequence turns
                    // -(pos+1) back into pos.
                    hit = new RnaFoldResult(-realEndPos, -1, -1, primerName, seqString, primerLabel, true, meltTemp, primerClass.getSelfAnneal(), primerClass.getSelfAnnealAlignment(), primerClass.getSelfEndAnneal(), primerClass.getGcContent(), primerClass.getSecondaryStructureScore(), primerClass.getSecondaryStructure());
                }
                if (hit != null) {
                    if (!beyondEnd) {
                        incrementMatchCount(primerLabel);
                    }

                    StringBuilder sb = new StringBuilder(seqString);

                    String seqUp = null;
                    String seqLower = null;
                    if (otherListF.size() > 0) {
                        for (Iterator iterator = otherListF.iterator(); iterator.hasNext(); ) {
                            int ind = (Integer) iterator.next();
                            seqUp = seqString.substring(ind, ind + 1);
                            seqLower = seqUp.toLowerCase();
                            sb.replace(ind, ind + 1, seqLower);
                        }
                        hit.setSequence(sb.toString());
                    }

                    hit.setEndPosition(primerSymbols.length - matches);
                    matchList.add(hit);
                }
            }
        }
        return matchList;
    }

    /**
     * The first id seen gets 0, so each stored value is matches minus one; processSequence adds 1
     * back for its status lines.
     */
    private void incrementMatchCount(String id) {
        if (idMatchCounts.containsKey(id)) {
            int count = idMatchCounts.get(id);
            idMatchCounts.put(id, count + 1);
        } else {
            idMatchCounts.put(id, 0);
        }
    }

    /**
     * Sequence position of the first symbol in cachedWindow.
     */
    private int windowStart = 0;

    // reads symbols through a cached block of up to 10000 symbols
    private byte[] readWindow(Sequence s, int start, int length) {
        // A request is served from the cached block when it lies entirely inside it; otherwise a
        // new block of up to 10000 symbols is read from the requested start. With a block at 0, a
        // request for 20 symbols at 9990 ends at 10010 and triggers a reload from 9990.
        final int blockSize = 10000;
        if ((cachedWindow == null) || (start < windowStart) || (start + length > windowStart + blockSize)) {
            // The block is cut at the sequence length, so near the end it is shorter than 10000.
            cachedWindow = s.getSymbols(start, Math.min(s.getLength(), start + blockSize));
            // Synonyms are resolved once per block, so every window copied from it is already
            // resolved.
            s.getAlphabet().resolveSynonyms(cachedWindow);
            windowStart = start;
        }
        byte[] out = new byte[length];
        // Copies the requested slice so callers get their own array, independent of the cache.
        System.arraycopy(cachedWindow, start - windowStart, out, 0, length);
        return out;
    }

    @Override
    public String getName() {
        return "Find Binding Sites and Create Fragments";
    }

    /**
     * Builds the template strand as the base-by-base complement of the primer, adds up to one
     * template base on each side, pads the primer with -1 on each flanked side so both arrays have
     * equal length, and asks the model for the melt temperature with mismatches. For a 20-long
     * primer with both flanks, both arrays are 22 long.
     */
    private double computeMeltTemp(Sequence primer, SantaLucia98ThermoModel model, Sequence s, int position, Alphabet alphabet) {
        byte[] symbols = primer.getSymbols();
        String primerSequence = primer.getString();

        int l = primer.getLength();
        String beforeTemplate = "";
        String afterTemplate = "";
        // position is the stored end value, pos+1, so position-2 is the base just before the
        // window and position+primer length-1 the base just after it.
        if ((s instanceof CircularSequenceHelper)) {
            if (position - 2 >= 0) {
                beforeTemplate = Character.toString(alphabet.getSymbol(s.getSymbolIndexAt(position - 2)).getCharName());
            } else {
                // On a circular sequence a flank before the origin wraps around using the original
                // length: with position 1 and length 5000 it reads index 4999.
                beforeTemplate = Character.toString(alphabet.getSymbol(s.getSymbolIndexAt(position - 2 + ((CircularSequenceHelper) s).getOrgSequence().getLength())).getCharName());
            }

            afterTemplate = Character.toString(alphabet.getSymbol(s.getSymbolIndexAt(position + primerSequence.length() - 1)).getCharName());
        } else {

            int primerLength = primerSequence.length();
            if (position - 2 >= 0) {
                beforeTemplate = Character.toString((alphabet.getSymbol(s
                        .getSymbolIndexAt(position - 2))).getCharName());
            }
            // On a linear sequence the after-flank is added only when both checks hold.
            if ((position + primerLength - 1 < l) && (position + primerLength <= s.getLength())) {
                afterTemplate = Character.toString((alphabet
                        .getSymbol(s.getSymbolIndexAt(position + primerLength - 1))).getCharName());
            }
        }
        String templateString = "";
        StringBuffer sb = new StringBuffer();

        // The complement is taken in primer order, not reversed, so template index i pairs with
        // primer index i.
        for (MovableByteIterator mbi = primer.getSymbolIterator(); mbi.hasNext(); ) {
            byte b = mbi.next();
            sb.append((alphabet.getSymbol(alphabet.getComplement(b))).getCharName());
        }
        templateString = sb.toString();
        templateString = beforeTemplate + templateString + afterTemplate;

        byte[] templateSymbols = new byte[templateString.length()];
        for (int i = 0; i < templateSymbols.length; i++) {
            templateSymbols[i] = alphabet.getSymbolIndex(templateString.charAt(i));
        }
        double meltTemp;
        // The padding case is chosen by flank count: none uses the bare primer, two pad both ends,
        // and one pads only the side that has a flank.
        if (beforeTemplate.length() + afterTemplate.length() == 0) {
            meltTemp = model.getMeltTempMismatches(symbols, templateSymbols);
        } else if (beforeTemplate.length() + afterTemplate.length() == 2) {
            byte[] primerSequence2 = new byte[symbols.length + 2];
            primerSequence2[0] = -1;
            primerSequence2[(primerSequence2.length - 1)] = -1;
            System.arraycopy(symbols, 0, primerSequence2, 1, symbols.length);
            meltTemp = model.getMeltTempMismatches(primerSequence2, templateSymbols);
        } else {
            byte[] primerSequence2 = new byte[symbols.length + 1];
            if (beforeTemplate.length() == 1) {
                primerSequence2[0] = -1;
                System.arraycopy(symbols, 0, primerSequence2, 1, symbols.length);
            } else {
                primerSequence2[(primerSequence2.length - 1)] = -1;
                System.arraycopy(symbols, 0, primerSequence2, 0, symbols.length);
            }
            meltTemp = model.getMeltTempMismatches(primerSequence2, templateSymbols);
        }
        return meltTemp;
    }

    /**
     * Percentage of primer symbols whose synonym index is 1 or 2. With 9 of 20 counted the result
     * is 45.0, and an empty primer gives 0/0, which is NaN in double arithmetic.
     */
    private double computeGcContent(byte[] primerSymbols, Alphabet alphabet) {
        int totalNumber = 0;
        int gcNumber = 0;
        for (int i = 0; i < primerSymbols.length; i++) {
            byte symbol = alphabet.getSynonym(primerSymbols[i]);
            totalNumber++;
            if (symbol < 4 && (symbol == 1 || symbol == 2)) {
                gcNumber++;
            }
        }
        return (double) gcNumber * 100.0 / (double) totalNumber;

    }


    @Override
    public String getClassKey() {
        // Fixed key for this algorithm, returned together with its name and version.
        return "find_primer_binding_sites";
    }

    @Override
    public double getVersion() {
        return 1.0D;
    }

}
