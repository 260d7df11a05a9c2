/*
 * Finds restriction enzyme sites on nucleotide sequences and turns them into three possible
 * results: sequence annotations, a restriction map of sites and fragments, and a list of the
 * enzymes that cut. calculate first counts hits over all sequences and asks the user to confirm
 * when the count passes MAX_SITES. It then hands over to the inherited calculation, which reaches
 * getFeatures. getFeatures handles one sequence per call and counts its calls against
 * getAllSequences to know when the last one is done. Per-run state is shared through fields: the
 * cutter-group lists, the site and fragment counters, the growing map, and the history entry that
 * later feeds the sequence history and the log. instantRestrictionMap is a static path that builds
 * a map for given enzymes and sequences with no wizard and no instance fields.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurable;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.CutterAndSites;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionFragment;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionFragmentTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionMap;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionMapTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterList;
import com.zalvevio.api.free.algorithms.framework.AbstractAddFeaturesAlgorithm;
import com.zalvevio.api.free.algorithms.framework.AlgorithmException;
import com.zalvevio.api.free.algorithms.framework.GuiAlgorithm;
import com.zalvevio.api.free.algorithms.framework.MakeLogAlgorithm;
import com.zalvevio.api.free.algorithms.framework.MayCreateObjectsGuiAlgorithm;
import com.zalvevio.api.free.algorithms.framework.MayModifyObjectsGuiAlgorithm;
import com.zalvevio.api.free.algorithms.framework.ModifyObjectsAlgorithm;
import com.zalvevio.api.free.algorithms.framework.SequenceEvaluatorAlgorithm;
import com.zalvevio.api.free.algorithms.framework.SequenceModification;
import com.zalvevio.api.free.algorithms.framework.StatusAlgorithm;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The flag methods further down map three checkboxes (annotate, create map, create enzyme list)
 * onto the creation and modification arrays. getUserState and setUserState persist those
 * checkboxes under the UKEY_ keys.
 */
public class FreeRestrictionSitesAlgorithm extends AbstractAddFeaturesAlgorithm
        implements UserSettingsStateable, // must save state of gui elements
        GuiAlgorithm, // will show GUI
        ProgressMeasurable, // must show progress
        Cleanupable,
        ModifyObjectsAlgorithm, // will modify objects in some cases
        MakeLogAlgorithm, // will create log entries
        PermissionController, SequenceEvaluatorAlgorithm, StatusAlgorithm,
        MayCreateObjectsGuiAlgorithm, MayModifyObjectsGuiAlgorithm {

    /**
     * Keys under which the three checkbox states are stored in the user-settings map. States saved
     * under other keys are ignored and the field defaults are kept.
     */
    private static final String UKEY_STATE_ADD_ANNO = "state_add_anno";
    private static final String UKEY_STATE_MAP = "state_add_map";
    private static final String UKEY_STATE_LIST = "state_add_list";
    /**
     * Integer formatter used only for the hit count shown in the proceed-confirmation message from
     * calculate.
     */
    private final NumberFormat nf = NumberFormat.getIntegerInstance();
    /**
     * Checkbox state for creating the restriction map: index 0 of the creation arrays, default
     * true. The next flag is the annotation checkbox (the only modification entry, default true).
     * The one after is the enzyme-list checkbox (creation index 1, default false).
     */
    private boolean stateRMapClick = true;
    private boolean stateAddAnnoClick = true;
    private boolean stateEnzymesListClick = false;
    /**
     * Set once the log table has received logHistory, so later addLogEntry calls do not add it
     * again. It also adds one to getOutputObjectsCount.
     */
    private boolean logTableHistoryAlreadyWritten = false;

    /**
     * Hit count above which the user is asked before proceeding and enzyme conflicts are not
     * collected for fragments. For example, 15000 hits still collect conflicts, while 15001
     * trigger the question.
     */
    private static final int MAX_SITES = 15000;
    private ClcObject[] inputData = null;
    /**
     * Enzymes to search with, set through setEnzymesSelected. They are also listed as "Enzymes
     * used" in the history entries.
     */
    private SequenceCutter[] enzymesSelected = null;
    /**
     * A value of -1 means no cut-count range is set. The range and the N-cutter group are written
     * to history only when minNumCuts is above -1.
     */
    private int minNumCuts = -1;
    private int maxNumCuts = -1;
    /**
     * Four bits selecting zero, one, two and three cutters, set by setCutterBits. They are passed
     * to both the hit count and the hit search.
     */
    private final BitSet setCutters;
    /**
     * Cutter groups of the sequence being handled: none, one, two, three, and the cut-count range.
     * They are cleared at the start of each getFeatures call, passed to the hit search, and read
     * afterwards as that sequence's groups, so between calls they reflect the latest sequence.
     */
    private final java.util.List<String> nCutter;
    private final java.util.List<String> sCutter;
    private final java.util.List<String> dCutter;
    private final java.util.List<String> tCutter;
    private final java.util.List<String> nfCutter;
    /**
     * Cut count per enzyme name, passed to both the hit search and the feature conversion. It is
     * not cleared between sequences.
     */
    private final Map<String, Integer> enzymeToNumOfCuts;
    /**
     * Cutter groups keyed by sequence name. The history builders look up the current sequence's
     * groups here, and two sequences with the same name share one key.
     */
    private final Map<String, java.util.List<String>> sequenceToNonCutterList;
    private final Map<String, java.util.List<String>> sequenceToSingleCutterList;
    private final Map<String, java.util.List<String>> sequenceToDoubleCutterList;
    private final Map<String, java.util.List<String>> sequenceToTripleCutterList;
    private final Map<String, java.util.List<String>> sequenceToNfoldCutterList;
    /**
     * Site count of the sequence last handled by getFeatures, taken from its feature count and
     * used in that sequence's history comment.
     */
    private int numOfRestrictionHits = 0;
    /**
     * Fragment count of the last sequence for which a map was built. It stays unchanged when the
     * map checkbox is off, so history comments then show the earlier value (0 at start).
     */
    private int numOfRestrictionFragments = 0;
    private boolean collectConflicts;  // set to false when the hit count exceeds MAX_SITES

    // basic algorithm results:
    private RestrictionMap tableRMap = null; //table for all sequences
    /**
     * Enzyme list output, created on the first sequence when the list checkbox is set. It is
     * passed to the hit search for every sequence and dropped again at the end if it has no
     * cutters.
     */
    private SequenceCutterList listCuttingEnzymes = null;
    // to remember history while proceeding
    private HistoryEntry currentEntry = null;

    /**
     * Whether the none, single, double and triple cutter groups are written to history. A group is
     * written only when its list is also non-empty.
     */
    private boolean checkNonCutters = false;
    private boolean checkSingleCutters = false;
    private boolean checkDoubleCutters = false;
    private boolean checkTripleCutters = false;
    /**
     * Last progress text, returned by getStatusDescription.
     */
    private String statusInfo = "";
    private final boolean actionAborted = false;

    /**
     * History entry shared with the log table. It is the most recent table history built, or one
     * built on demand by addLogEntry.
     */
    private HistoryEntry logHistory = null;

    /**
     * Sequences handled so far. Zero marks the first getFeatures call, and equality with
     * getAllSequences().size() marks the last.
     */
    private int countSequences = 0;

    /**
     * Allocates the lists and maps. These final fields are only cleared or written to afterwards,
     * never replaced, so getFeatures and the history builders always see the same objects.
     */
    FreeRestrictionSitesAlgorithm(WorkbenchManager manager) throws InterruptedException {
        super(manager);
        setCutters = new BitSet(4);
        nCutter = new ArrayList<String>();
        sCutter = new ArrayList<String>();
        dCutter = new ArrayList<String>();
        tCutter = new ArrayList<String>();
        nfCutter = new ArrayList<String>();
        enzymeToNumOfCuts = new HashMap<String, Integer>();
        sequenceToNonCutterList = new HashMap<String, java.util.List<String>>();
        sequenceToSingleCutterList = new HashMap<String, java.util.List<String>>();
        sequenceToDoubleCutterList = new HashMap<String, java.util.List<String>>();
        sequenceToTripleCutterList = new HashMap<String, java.util.List<String>>();
        sequenceToNfoldCutterList = new HashMap<String, java.util.List<String>>();

    }

    // MUTATORS:
    //variable "statusInfo" for short status messages
    public void setStatusInfo(String text) {
        statusInfo = text;
    }

    /**
     * The four check flags only decide which cutter groups go into history entries. The hit search
     * takes its choices from setCutters instead.
     */
    public void setCheckNonCutters(boolean chknoncutters) {
        checkNonCutters = chknoncutters;
    }

    public void setCheckSingleCutters(boolean chksinglecutters) {
        checkSingleCutters = chksinglecutters;
    }

    public void setCheckDoubleCutters(boolean chkdoublecutters) {
        checkDoubleCutters = chkdoublecutters;
    }

    public void setCheckTripleCutters(boolean chktriplecutters) {
        checkTripleCutters = chktriplecutters;
    }

    /**
     * Stores the array returned by getInputData; setInputSource fills it from the current input
     * objects.
     */
    public void setInputData(ClcObject[] data) {
        inputData = data;
    }


    /**
     * Throws rather than returning null, so a caller that never set the input fails at this point.
     */
    public ClcObject[] getInputData() throws Exception {
        if (inputData == null) {
            throw new Exception("Array 'InputData* is NULL ");
        } else {
            return inputData;
        }
    }

    // The input data is same as the current working set
    public void setInputSource() {
        setInputData(getInputObjects());
    }

    /**
     * Builds the wizard backwards: step 2 is made first with the given next step, then step 1 is
     * made pointing to step 2. Step 1 is returned as the entry point, and each model gets its view
     * before it is returned.
     */
    @Override
    public ClcWizardStepModel getFirstWizardStepModel(WorkbenchManager theman, ClcWizardStepModel nextStep) {
        RestrictionSitesAlgorithmStep2 model2 = new RestrictionSitesAlgorithmStep2(theman, this, nextStep);
        model2.setView(new RestrictionSitesStepView2(model2));

        RestrictionSitesAlgorithmStep1 model1 = new RestrictionSitesAlgorithmStep1(theman, this, model2, 0);
        model1.setView(new RestrictionSitesStepView1(model1));
        return model1;
    }

    // phrase used in GUI
    @Override
    protected String getFeatureName() {
        return "restriction site";
    }

    // find simple restriction sites for one sequence
    @Override
    protected java.util.List<Feature> getFeatures(Sequence sequence, Activity progressMeasurer)
            throws PersistenceException, AlgorithmException, InterruptedException {

        // the enzyme list collects the cutting enzymes of all sequences,
        // so it is only created for the first sequence
        if (countSequences == 0 && stateEnzymesListClick) {
            // If the list checkbox is off, the field stays as it was and is passed to the hit
            // search unchanged.
            listCuttingEnzymes = new SequenceCutterList();
        }

        Sequence currentSequence = sequence;
        // we got one sequence so clear the lists before a new run:
        nCutter.clear();
        sCutter.clear();
        dCutter.clear();
        tCutter.clear();
        nfCutter.clear();
        // getStatusDescription returns this text while the search runs.
        setStatusInfo(sequence.getName() + ": Searching for restriction sites");
        // The hit search gets a third of this sequence's progress and the fragment step below gets
        // the remaining two thirds.
        Map<SequenceCutter, java.util.List<RestrictionHit>> cutHitMap
                = RestrictionSiteFragmentFinder.calculateHits(enzymesSelected, currentSequence,
                minNumCuts, maxNumCuts, nCutter, sCutter, dCutter, tCutter, nfCutter,
                setCutters, enzymeToNumOfCuts, false, listCuttingEnzymes, progressMeasurer.getChildActivity(0.33));

        // remember the sets of none-, single-, double-, triple-, and "n"-cutters for this sequence
        sequenceToNonCutterList.put(currentSequence.getName(), nCutter);
        sequenceToSingleCutterList.put(currentSequence.getName(), sCutter);
        sequenceToDoubleCutterList.put(currentSequence.getName(), dCutter);
        sequenceToTripleCutterList.put(currentSequence.getName(), tCutter);
        sequenceToNfoldCutterList.put(currentSequence.getName(), nfCutter);
        // get a list of features as result to be added to the sequence object:
        java.util.List<Feature> sitesFeaturesPre;

        // The converted features are copied into a new ArrayList, so later changes to the returned
        // list do not touch the converter's list.
        sitesFeaturesPre = new ArrayList<Feature>(RestrictionSiteFragmentFinder.mapToFeatureList(currentSequence, cutHitMap, enzymeToNumOfCuts));

        // the sites for table
        numOfRestrictionHits = sitesFeaturesPre.size();

        // IF MAP CREATION IS WANTED - it gets its own fragment history!
        // create the fragments for map addition or creation:
        boolean createRestrictionMap = getWillCreateObjects()[0];
        // Index 0 of getWillCreateObjects is the map checkbox. Without it no fragments are
        // computed and numOfRestrictionFragments keeps its previous value.
        if (createRestrictionMap) {
            // put input pairs into arrayList
            java.util.List<Map.Entry<SequenceCutter, java.util.List<RestrictionHit>>> cutHitList
                    = new ArrayList<Map.Entry<SequenceCutter, java.util.List<RestrictionHit>>>(cutHitMap.entrySet());
            // sort the list for enzymes to show up alphabetically
            Collections.sort(cutHitList, new Comparator<Map.Entry<SequenceCutter, java.util.List<RestrictionHit>>>() {

                // Orders entries by enzyme name so the map shows enzymes alphabetically.
                // String.compareTo is case-sensitive, so upper-case names sort before lower-case
                // ones.
                @Override
                public int compare(Map.Entry<SequenceCutter, java.util.List<RestrictionHit>> arg0, Map.Entry<SequenceCutter, java.util.List<RestrictionHit>> arg1) {
                    return arg0.getKey().getName().compareTo(arg1.getKey().getName());
                }
            });

            // One CutterAndSites per entry of the hit map, in name order; this list is used both
            // for the map's enzyme table and for fragment calculation.
            java.util.List<CutterAndSites> cutterAndSites = new ArrayList<CutterAndSites>();
            int numOfRestrictionHits = 0;
            for (Map.Entry<SequenceCutter, java.util.List<RestrictionHit>> entry : cutHitList) {
                numOfRestrictionHits += entry.getValue().size(); //number of sites total
                cutterAndSites.add(new CutterAndSites(sequence, entry.getKey(), entry.getValue()));
            }

            // Starts empty. It is then replaced by the computed list or given a single
            // whole-sequence fragment.
            java.util.List<RestrictionFragment> fragments = new ArrayList<RestrictionFragment>();
            //if there are enzymes > 0
            if (!cutterAndSites.isEmpty()) {
                setStatusInfo(sequence.getName() + ": Assembling restriction fragments");
                // get list of fragments:
                fragments = RestrictionSiteFragmentFinder.calculateFragments(
                        currentSequence, cutterAndSites, collectConflicts,
                        progressMeasurer.getChildActivity(0.67));
                // collectConflicts is false when calculate counted more than MAX_SITES hits across
                // all sequences, so large runs assemble fragments without conflict data.
                numOfRestrictionFragments = fragments.size();
                // overall fragment if list is empty:
                if (numOfRestrictionFragments == 0) {
                    // A fragment from 1 to the sequence length keeps the fragment table from being
                    // empty; a 500-base sequence gets the fragment 1..500 and a count of 1.
                    RestrictionFragment overallSequenceFragment = new RestrictionFragment(false);
                    overallSequenceFragment.setRegionStart(1);
                    overallSequenceFragment.setRegionEnd(currentSequence.getLength());
                    fragments.add(overallSequenceFragment);
                    numOfRestrictionFragments = 1;
                }

            } // no cutting enzymes: one fragment covering the whole sequence
            else {
                // The same whole-sequence fragment is used when the hit map has no entries, and
                // the fragment finder is not called at all.
                RestrictionFragment overallSequenceFragment = new RestrictionFragment(false);
                overallSequenceFragment.setRegionStart(1);
                overallSequenceFragment.setRegionEnd(currentSequence.getLength());
                fragments.add(overallSequenceFragment);
                numOfRestrictionFragments = 1;
            }
            // if this is the first sequence (no table is available), create table,
            // else only add additional information:
            if (tableRMap == null) {
                // The first sequence creates the map with its enzyme table and fragment table.
                // updateCache is called after this and after every later extension of the map.
                tableRMap = new RestrictionMap(currentSequence, fragments, cutterAndSites,
                        new RestrictionMapTableModel(cutterAndSites), new RestrictionFragmentTableModel(currentSequence, fragments));
                tableRMap.getObjectHolder().updateCache(tableRMap);
                // history for the newly created table
                currentEntry = createTableHistory(currentSequence.getName());
                // currentEntry is the map's history entry; later sequences append their sections
                // to this same object.
                currentEntry.addReferredObject(currentSequence);
                tableRMap.addHistory(currentEntry); //adds the entry

            } else {
                // Later sequences extend the existing map with their enzymes and fragments instead
                // of creating a new one.
                tableRMap.addEnzymes(currentSequence, cutterAndSites);
                tableRMap.addFragments(currentSequence, fragments);
                tableRMap.getObjectHolder().updateCache(tableRMap);
                // createAdditionalJointTableHistory returns the entry it was given, so
                // currentEntry remains the same object.
                currentEntry = createAdditionalJointTableHistory(currentSequence.getName(), currentEntry);
                currentEntry.addReferredObject(currentSequence);
            }
        }
        // Incremented after the map work, so the check below treats this sequence as done; with
        // three sequences the enzyme list is finalised on the third call.
        countSequences++;
        // On the last sequence the enzyme list is finalised: dropped when it has no cutters,
        // otherwise given its history.
        if (stateEnzymesListClick && countSequences == getAllSequences().size()) {
            if (listCuttingEnzymes.getCutters().isEmpty()) {
                // empty list: release it so no list is produced
                listCuttingEnzymes.increaseUsage();
                listCuttingEnzymes.decreaseUsage();
                listCuttingEnzymes = null;
            } else {
                // The history is added between startNoUndoBlock and endNoUndoBlock, and these two
                // calls must stay paired.
                listCuttingEnzymes.startNoUndoBlock();
                HistoryEntry entry = new HistoryEntry("New enzyme list created", manager);
                entry.addParameterEntry("Cutting enzymes", cutterListToString(listCuttingEnzymes.getCutters()));
                // The map is recorded as a referred object only when one exists.
                if (tableRMap != null) {
                    entry.addReferredObject(tableRMap);
                }
                listCuttingEnzymes.addHistory(entry);
                listCuttingEnzymes.endNoUndoBlock();
            }
        }
        // Returns the features whether or not annotation is on; modifySequence then decides
        // whether they are written.
        return sitesFeaturesPre;
    }

    /**
     * Shows a Warning confirmation with the hit count formatted by nf, adding a note that
     * conflicts are skipped when a map is being made. Callers proceed only when it returns 3.
     */
    private static int askBeforeProceeding(WorkbenchManager manager, int numOfRestrictionHits,
            boolean isCreatingRestrictionMap, NumberFormat nf) {
        return ClcMessages.showConfirm(manager.getCurrentMainFrame(), "There are up to "
                + StringTools.getCountString(numOfRestrictionHits, "restriction site", nf)
                + ". "
                + (isCreatingRestrictionMap ? "Enzyme conflicts will not be calculated." : "")
                + "\n\nDo you want to proceed?",
                "Warning",
                0);
    }

    // output: list of selected enzymes in one string
    private static String cutterListToString(java.util.List<SequenceCutter> cutter) {
        // Sorts the given list in place by the cutters' natural order. When called with
        // Arrays.asList(enzymesSelected), this also reorders the enzymesSelected array itself,
        // because that list writes through to its array.
        Collections.sort(cutter);
        StringBuffer arraystring = new StringBuffer();
        String tmp = "";
        // Every name except the last gets a trailing ", " and the last is added alone, so A, B, C
        // give "A, B, C". An empty list adds nothing.
        for (int i = 0; i < cutter.size() - 1; i++) {
            tmp = ((SequenceCutter) cutter.get(i)).getName();
            arraystring.append(tmp + ", ");
        }

        if (cutter.size() > 0) {
            arraystring.append(((SequenceCutter) cutter.get(cutter.size() - 1)).getName());
        }
        return arraystring.toString();
    }

    // if annotation is checked, do the additions of the list and sequence,
    // if not, keep the sequence/list unchanged since this is only for the table creation
    @Override
    protected boolean modifySequence(Sequence sequence, SequenceModification modification) throws PersistenceException {
        // With annotation off, super is not called, so nothing is written to the sequence. The
        // result only reports whether the modification carries any features.
        if (!stateAddAnnoClick) {
            return !((FeatureModification) (Object) modification).features.isEmpty();
        }
        return super.modifySequence(sequence, modification);
    }

    @Override
    protected String getPluralFeatureName() {
        return "restriction sites";
    }

    // write history and comment for the annotation history
    @SuppressWarnings("unchecked")
    @Override
    protected HistoryEntry createSequenceHistory(java.util.List<SequenceModification> modifications, boolean isChanged) {
        // Created first but discarded when the list branch below returns.
        HistoryEntry entry = new HistoryEntry("Restriction sites annotation", manager);
        // for a modified nucleotide sequence list, reuse a copy of the table history
        if (currentEntry != null && super.getModifiedObjects() != null
                && super.getModifiedObjects().size() > 0 && ((ClcObject) super.getModifiedObjects().get(0)).getClass().isAssignableFrom(NucleotideSequenceList.class)) {

            // Taken when a map history exists and the first modified object's class is
            // NucleotideSequenceList or a supertype of it. A clone of the map history is returned,
            // so it carries the per-sequence sections rather than this summary.
            return currentEntry.clone();
        }

        // Sorting here reorders enzymesSelected, as in cutterListToString.
        entry.addParameterEntry("Enzymes used", cutterListToString(Arrays.asList(enzymesSelected)));
        if (minNumCuts > -1) {
            entry.addParameterEntry("Minimum number of cuts", Integer.toString(minNumCuts));
            entry.addParameterEntry("Maximum number of cuts", Integer.toString(maxNumCuts));
        }

        // These groups come from the field lists, so they describe only the sequence handled last
        // by getFeatures.
        if (checkNonCutters && nCutter.size() > 0) {
            entry.addParameterEntry("Cutters with NO restriction site", enzymeListToString(nCutter));
        }
        if (checkSingleCutters && sCutter.size() > 0) {
            entry.addParameterEntry("Cutters with ONE restriction site", enzymeListToString(sCutter));
        }
        if (checkDoubleCutters && dCutter.size() > 0) {
            entry.addParameterEntry("Cutters with TWO restriction sites", enzymeListToString(dCutter));
        }
        if (checkTripleCutters && tCutter.size() > 0) {
            entry.addParameterEntry("Cutters with THREE restriction sites", enzymeListToString(tCutter));
        }
        // The N group is written whenever a cut range is set, independent of the four check flags.
        if (minNumCuts > -1 && nfCutter.size() > 0) {
            entry.addParameterEntry("Cutters with N restriction sites", enzymeListToString(nfCutter));
        }

        // comment with detailed info on the history entry
        setComment(entry, modifications);
        // Fragment counts also come from the last map built. A count of zero is reported only
        // while the map checkbox is on; 1 and counts above 1 get their own wording.
        if (numOfRestrictionFragments == 1) {
            entry.setComment(entry.getComment() + "\nFound 1 restriction fragment.");
        } else if (numOfRestrictionFragments == 0) {
            if (stateRMapClick) {
                entry.setComment(entry.getComment() + "\nFound no restriction fragments.");
            }
        } else if (numOfRestrictionFragments > 1) {
            entry.setComment(entry.getComment() + "\nFound " + numOfRestrictionFragments + " restriction fragments.");
        }
        return entry;
    }

    /**
     * Sorts the given list in place before joining. The lists passed in are the stored cutter
     * groups, so their order also changes for later readers.
     */
    private static String enzymeListToString(java.util.List<String> enzymes) {
        Collections.sort(enzymes);
        // comma separated list of the sorted enzyme names:
        StringBuilder sb = new StringBuilder();
        // A separator is added before every name except the first, so the list [B, A] becomes "A,
        // B" after sorting.
        for (int i = 0; i < enzymes.size(); i++) {
            if (0 < sb.length()) {
                sb.append(", ");
            }
            sb.append(enzymes.get(i));
        }
        return sb.toString();
    }

    /**
     * Builds the map's first history entry for one sequence: the enzymes, the optional range, the
     * non-empty groups enabled by the check flags, then a comment with site and fragment counts.
     * The size checks use the field lists, while the text uses the map entry stored under that
     * sequence name.
     */
    private HistoryEntry createTableHistory(String currentSequenceName) {
        HistoryEntry entry = new HistoryEntry("Restriction sites and fragments", manager);
        entry.addParameterEntry("Enzymes used", cutterListToString(Arrays.asList(enzymesSelected)));
        if (minNumCuts > -1) {
            entry.addParameterEntry("Minimum number of cuts", Integer.toString(minNumCuts));
            entry.addParameterEntry("Maximum number of cuts", Integer.toString(maxNumCuts));
        }

        if (checkNonCutters && nCutter.size() > 0) {
            entry.addParameterEntry("Cutters with NO restriction site at " + currentSequenceName,
                    enzymeListToString(sequenceToNonCutterList.get(currentSequenceName)));
        }

        if (checkSingleCutters && sCutter.size() > 0) {
            entry.addParameterEntry("Cutters with ONE restriction site at " + currentSequenceName,
                    enzymeListToString(sequenceToSingleCutterList.get(currentSequenceName)));
        }
        if (checkDoubleCutters && dCutter.size() > 0) {
            entry.addParameterEntry("Cutters with TWO restriction sites at " + currentSequenceName,
                    enzymeListToString(sequenceToDoubleCutterList.get(currentSequenceName)));
        }
        if (checkTripleCutters && tCutter.size() > 0) {
            entry.addParameterEntry("Cutters with THREE restriction sites at " + currentSequenceName,
                    enzymeListToString(sequenceToTripleCutterList.get(currentSequenceName)));
        }
        if (minNumCuts > -1 && nfCutter.size() > 0) {
            entry.addParameterEntry("Cutters with N restriction sites at " + currentSequenceName,
                    enzymeListToString(sequenceToNfoldCutterList.get(currentSequenceName)));
        }
        // more detailed comment for each sequence; this entry is also used for the log
        entry.setComment("Sequence " + currentSequenceName + ":\n  ");
        // The count picks the wording: 1 gives "Found 1 restriction site.", 0 gives "Found no
        // restriction sites." and 7 gives "Found 7 restriction sites.". A negative count adds
        // nothing.
        if (numOfRestrictionHits == 1) {
            entry.setComment(entry.getComment() + "Found 1 restriction site.");
        } else if (numOfRestrictionHits == 0) {
            entry.setComment(entry.getComment() + "Found no restriction sites.");
        } else if (numOfRestrictionHits > 1) {
            entry.setComment(entry.getComment() + "Found " + numOfRestrictionHits + " restriction sites.");
        }
        if (numOfRestrictionFragments == 1) {
            entry.setComment(entry.getComment() + "\n  Found 1 restriction fragment.");
        } else if (numOfRestrictionFragments == 0) {
            entry.setComment(entry.getComment() + "\n  Found no restriction fragments.");
        } else if (numOfRestrictionFragments > 1) {
            entry.setComment(entry.getComment() + "\n  Found " + numOfRestrictionFragments + " restriction fragments.");
        }

        // Kept so addLogEntry can hand this same entry to the log table.
        logHistory = entry;
        return entry;
    }

    // the additional info added for an existing joint history for the table
    private HistoryEntry createAdditionalJointTableHistory(String sequenceName, HistoryEntry entry) {
        // Follows the same group rules as createTableHistory but omits the enzymes and range,
        // which the first sequence already recorded. The comment grows by one "Sequence name:"
        // section per sequence.
        if (checkNonCutters && nCutter.size() > 0) {
            entry.addParameterEntry("Cutters with NO restriction site at " + sequenceName,
                    enzymeListToString(sequenceToNonCutterList.get(sequenceName)));
        }

        if (checkSingleCutters && sCutter.size() > 0) {
            entry.addParameterEntry("Cutters with ONE restriction site at " + sequenceName,
                    enzymeListToString(sequenceToSingleCutterList.get(sequenceName)));
        }
        if (checkDoubleCutters && dCutter.size() > 0) {
            entry.addParameterEntry("Cutters with TWO restriction sites at " + sequenceName,
                    enzymeListToString(sequenceToDoubleCutterList.get(sequenceName)));
        }
        if (checkTripleCutters && tCutter.size() > 0) {
            entry.addParameterEntry("Cutters with THREE restriction sites at " + sequenceName,
                    enzymeListToString(sequenceToTripleCutterList.get(sequenceName)));
        }
        if (minNumCuts > -1 && nfCutter.size() > 0) {
            entry.addParameterEntry("Cutters with N restriction sites at " + sequenceName,
                    enzymeListToString(sequenceToNfoldCutterList.get(sequenceName)));
        }
        // more detailed comment for each sequence:
        entry.setComment(entry.getComment() + "\nSequence " + sequenceName + ":");
        if (numOfRestrictionHits == 1) {
            entry.setComment(entry.getComment() + "\n  Found 1 restriction site.");
        } else if (numOfRestrictionHits == 0) {
            entry.setComment(entry.getComment() + "\n  Found no restriction sites.");
        } else if (numOfRestrictionHits > 1) {
            entry.setComment(entry.getComment() + "\n  Found " + numOfRestrictionHits + " restriction sites.");
        }
        if (numOfRestrictionFragments == 1) {
            entry.setComment(entry.getComment() + "\n  Found 1 restriction fragment.");
        } else if (numOfRestrictionFragments == 0) {
            entry.setComment(entry.getComment() + "\n  Found no restriction fragments.");
        } else if (numOfRestrictionFragments > 1) {
            entry.setComment(entry.getComment() + "\n  Found " + numOfRestrictionFragments + " restriction fragments.");
        }

        // logHistory now points to the joint entry.
        logHistory = entry;
        return entry;
    }

    // COMMITABLE
    public boolean isCommitable() {
        return true;
    }

    public void setEnzymesSelected(SequenceCutter[] cutters) {
        enzymesSelected = cutters;
    }

    public void setMinCuts(int minCuts) {
        minNumCuts = minCuts;
    }

    public void setMaxCuts(int maxCuts) {
        maxNumCuts = maxCuts;
    }

    /**
     * Bits 0 to 3 are set in the order zero, one, two, three cutters. instantRestrictionMap passes
     * an empty BitSet instead of using these bits.
     */
    void setCutterBits(boolean zeroCutters, boolean singleCutters, boolean doubleCutters, boolean tripleCutters) {
        setCutters.set(0, zeroCutters);
        setCutters.set(1, singleCutters);
        setCutters.set(2, doubleCutters);
        setCutters.set(3, tripleCutters);
    }

    @Override
    public String[] getCreationDescriptions() {
        return new String[]{"Create restriction map", "Create list of cutting enzymes"};
    }

    /**
     * Index order matches getCreationDescriptions: map first, enzyme list second.
     */
    @Override
    public boolean[] getWillCreateObjects() {
        return new boolean[]{stateRMapClick, stateEnzymesListClick};
    }

    /**
     * Expects an array of at least two entries, in the same order as getWillCreateObjects.
     */
    @Override
    public void setWillCreateObjects(boolean[] willCreateObjects) {
        stateRMapClick = willCreateObjects[0];
        stateEnzymesListClick = willCreateObjects[1];
    }

    @Override
    public void setWillCreateObjectsToDefault() {
        stateRMapClick = true;
        stateEnzymesListClick = false;
    }

    /**
     * Returns the map, the enzyme list, or both. An enzyme list with no cutters is never returned,
     * and an empty array is returned when neither output exists.
     */
    @Override
    public ClcObject[] getOutputObjects() {
        if (tableRMap != null && listCuttingEnzymes != null && listCuttingEnzymes.getCutters().size() > 0) {
            return new ClcObject[]{tableRMap, listCuttingEnzymes};
        } else if (listCuttingEnzymes != null && listCuttingEnzymes.getCutters().size() > 0) {
            return new ClcObject[]{listCuttingEnzymes};
        } else if (tableRMap != null && (listCuttingEnzymes == null || listCuttingEnzymes.getCutters().size() == 0)) {
            return new ClcObject[]{tableRMap};
        } else {
            return new ClcObject[0];
        }
    }

    @Override
    public int getOutputObjectsCount() {
        // Counts planned outputs from the checkbox states rather than from what was built. The
        // total is the input objects, plus one each for the map and the list, plus one once the
        // log history has been written.
        return getInputObjects().length
                + (stateRMapClick ? 1 : 0)
                + (stateEnzymesListClick ? 1 : 0)
                + (logTableHistoryAlreadyWritten ? 1 : 0);
    }

    @Override
    public void calculate() throws PersistenceException, AlgorithmException, InterruptedException {
        setStatusInfo("Counting restriction sites");
        // Counts hits over all sequences before any per-sequence work. This single count decides
        // both the prompt and collectConflicts for every sequence in the run.
        int hitCount = RestrictionSiteFragmentFinder.countHits(enzymesSelected, getAllSequences(), minNumCuts, maxNumCuts, setCutters,
                false, new ProgressMeasurer());
        collectConflicts = (hitCount <= MAX_SITES);
        // 3 is the confirm answer for proceeding
        int answer = 3;
        // At or below MAX_SITES no prompt is shown and answer stays 3.
        if (MAX_SITES < hitCount) {
            answer = askBeforeProceeding(manager, hitCount, getWillCreateObjects()[0], nf);
        }
        // Any other answer skips the whole calculation, so getFeatures is never called and no map
        // is built.
        if (answer == 3) {
            super.calculate();
            // if the table was calculated we should normalize the gel lanes right away,
            // so not for each separate extension of the table. Same as for instant table!
            if (tableRMap != null) {
                tableRMap.normalizeGelLanes();
            }
        }
    }

    @Override
    public Class<?>[] getOutputTypes() {
        return null;
    }

    @Override
    public String[] getModificationDescriptions() {
        return new String[]{"Add restriction sites as annotations to sequence(s)"};
    }

    @Override
    public boolean getWillModifyObjectsAnyway() {
        return false;
    }

    /**
     * Single entry for the annotation checkbox, which modifySequence reads through
     * stateAddAnnoClick.
     */
    @Override
    public boolean[] getWillModifyObjects() {
        return new boolean[]{stateAddAnnoClick};
    }

    @Override
    public void setWillModifyObjects(boolean[] willPerform) {
        stateAddAnnoClick = willPerform[0];
    }

    @Override
    public void setWillModifyObjectsToDefault() {
        stateAddAnnoClick = true;
    }

    // SETTINGS
    @SuppressWarnings("unchecked")
    @Override
    public Serializable getUserState() {
        // Adds the three flags to the base state. If the base state is not a Map, the flags are
        // not saved.
        Serializable serializable = super.getUserState();
        if (serializable instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) serializable;
            map.put(UKEY_STATE_ADD_ANNO, stateAddAnnoClick);
            map.put(UKEY_STATE_MAP, stateRMapClick);
            map.put(UKEY_STATE_LIST, stateEnzymesListClick);
        }
        return serializable;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setUserState(Serializable state) {
        super.setUserState(state);
        // Each key is applied only when present, so a state saved without it keeps the current
        // field value.
        if (state instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) state;
            Boolean b = null;
            // A value under the key that is not a Boolean makes the cast throw ClassCastException.
            if (null != (b = (Boolean) map.get(UKEY_STATE_ADD_ANNO))) {
                stateAddAnnoClick = b;
            }
            if (null != (b = (Boolean) map.get(UKEY_STATE_MAP))) {
                stateRMapClick = b;
            }
            if (null != (b = (Boolean) map.get(UKEY_STATE_LIST))) {
                stateEnzymesListClick = b;
            }
        }
    }

    @Override
    public void addLogEntry(ClcObject object, String entry) {
        // When no table history exists yet, one is built from the object's name. That requires the
        // object to be a Sequence, because of the cast.
        super.addLogEntry(object, entry);
        if (logHistory == null) {
            logHistory = createTableHistory(((Sequence) object).getName());
        }
        // The history goes into the log table once; later calls only pass through to super.
        if (!logTableHistoryAlreadyWritten) {
            logTable.addHistory(logHistory);
            logTableHistoryAlreadyWritten = true;
        }
    }

    // implementing status algorithm  
    @Override
    public String getStatusDescription() {
        return statusInfo;
    }

    @Override
    public String[] getCreationDescriptionsToolTipText() {
        String tooltip;
        // The product id chooses between a plain one-line tooltip and an HTML tooltip listing
        // three views of the map. The second array entry is the enzyme-list tooltip.
        if (ProgramInfo.getProductId().equalsIgnoreCase("clcfreewb")) {
            tooltip = "The restriction map can be shown as a table of enzymes with their cut "
                    + "positions";
        } else {
            tooltip = "<html>The restriction map can be shown as:<br>"
                    + "- a table of cut sites<br>"
                    + "- a table of fragments with overhangs<br>"
                    + "- a virtual gel</html>";
        }
        return new String[]{tooltip, "Creates a list of all cutting enzymes"};
    }

    @Override
    public String[] getModificationDescriptionsToolTipText() {
        String tooltip = "The restriction sites found on the sequence are added as annotations";
        return new String[]{tooltip};
    }

    /* Builds a restriction map directly, without going through the algorithm dialog.
     * Returns null if no cutters are given or the user chooses not to proceed.
     */
    public static RestrictionMap instantRestrictionMap(java.util.List<SequenceCutter> cutters, java.util.List<Sequence> seqs,
            boolean askToProceed, WorkbenchManager manager) throws InterruptedException {
        // A null list returns null. An empty list still goes on and builds a map, but without any
        // history entry.
        if (cutters == null) {
            return null;
        }
        SequenceCutter[] cutterArray = cutters.toArray(new SequenceCutter[cutters.size()]);

        final NumberFormat nf = NumberFormat.getIntegerInstance();

        // Counts over all sequences with no cut range (-1, -1) and an empty BitSet. This count
        // alone sets collectConflicts for every sequence below.
        int hitCount = RestrictionSiteFragmentFinder.
                countHits(cutterArray, seqs, -1, -1, new BitSet(), true,
                new ProgressMeasurer());
        boolean collectConflicts = (hitCount <= MAX_SITES);
        // 3 is the confirm answer for proceeding
        int answer = 3;
        // Without askToProceed, a large count still turns conflicts off but never prompts.
        if (askToProceed && (MAX_SITES < hitCount)) {
            answer = askBeforeProceeding(manager, hitCount, true, nf);
        }

        // Returns null when the prompt was declined.
        if (answer != 3) {
            return null;
        }

        RestrictionMap result = null;

        Map<String, java.util.List<String>> sequenceToNonCutterList = new HashMap<String, java.util.List<String>>(seqs.size());
        Map<String, java.util.List<String>> sequenceToSingleCutterList = new HashMap<String, java.util.List<String>>(seqs.size());
        Map<String, java.util.List<String>> sequenceToDoubleCutterList = new HashMap<String, java.util.List<String>>(seqs.size());
        Map<String, java.util.List<String>> sequenceToTripleCutterList = new HashMap<String, java.util.List<String>>(seqs.size());
        Map<String, java.util.List<String>> sequenceToNfoldCutterList = new HashMap<String, java.util.List<String>>(seqs.size());

        java.util.List<CutterAndSites> cutterAndSites;
        java.util.List<RestrictionFragment> fragments;

        java.util.List<String> nCutter;
        java.util.List<String> sCutter;
        java.util.List<String> dCutter;
        java.util.List<String> tCutter;
        java.util.List<String> nfCutter;

        HistoryEntry historyEntry = null;

        int i = 0;

        // Each sequence gets new group lists, unlike getFeatures, which clears and reuses its
        // field lists.
        for (Sequence sequence : seqs) {

            nCutter = new java.util.ArrayList<String>();
            sCutter = new java.util.ArrayList<String>();
            dCutter = new java.util.ArrayList<String>();
            tCutter = new java.util.ArrayList<String>();
            nfCutter = new java.util.ArrayList<String>();

            // This overload takes only the enzymes, the sequence and the five group lists: no cut
            // range, bit set, counts map or progress.
            Map<SequenceCutter, java.util.List<RestrictionHit>> hits
                    = RestrictionSiteFragmentFinder.calculateHits(cutterArray, sequence, nCutter, sCutter, dCutter, tCutter, nfCutter);

            // remember the sets of none-, single-, double-, triple-, and "n"-cutters for this sequence
            sequenceToNonCutterList.put(sequence.getName(), nCutter);
            sequenceToSingleCutterList.put(sequence.getName(), sCutter);
            sequenceToDoubleCutterList.put(sequence.getName(), dCutter);
            sequenceToTripleCutterList.put(sequence.getName(), tCutter);
            sequenceToNfoldCutterList.put(sequence.getName(), nfCutter);

            java.util.List<Map.Entry<SequenceCutter, java.util.List<RestrictionHit>>> cutHitList
                    = new ArrayList<Map.Entry<SequenceCutter, java.util.List<RestrictionHit>>>(hits.entrySet());
            Collections.sort(cutHitList, new Comparator<Map.Entry<SequenceCutter, java.util.List<RestrictionHit>>>() {

                @Override
                public int compare(Map.Entry<SequenceCutter, java.util.List<RestrictionHit>> arg0, Map.Entry<SequenceCutter, java.util.List<RestrictionHit>> arg1) {
                    return arg0.getKey().getName().compareTo(arg1.getKey().getName());
                }
            });

            cutterAndSites = new java.util.ArrayList<CutterAndSites>();
            int numOfRestrictionHits = 0;
            for (Map.Entry<SequenceCutter, java.util.List<RestrictionHit>> entry : cutHitList) {

                numOfRestrictionHits += entry.getValue().size(); //number of sites total
                // seqs.get(i) follows the loop position, so i must advance exactly once per
                // sequence, as it does at the end of the loop.
                cutterAndSites.add(new CutterAndSites(seqs.get(i), entry.getKey(), entry.getValue()));
            }

            // get list of fragments:
            fragments = new java.util.ArrayList<RestrictionFragment>();
            //if there is 0 sites - 1 overall fragement
            if (numOfRestrictionHits > 0) {
                //if there is at least one site, calculate fragments:
                fragments = RestrictionSiteFragmentFinder.calculateFragments(
                        sequence, cutterAndSites, collectConflicts);
            } else { // overall fragment 
                // Whole-sequence fragment when the site total is zero; a 2000-base sequence gets
                // 1..2000. The decision here uses the site total, not whether the hit map has
                // entries.
                RestrictionFragment overallSequenceFragment = new RestrictionFragment(false);
                overallSequenceFragment.setRegionStart(1);
                overallSequenceFragment.setRegionEnd(sequence.getLength());
                fragments.add(overallSequenceFragment);
            }

            // Counted after the fallback, so it is 1 whenever no sites were found.
            int numOfRestrictionFragments = fragments.size();
            // if this is the first sequence (no table is available), create table,
            // else only add additional information:
            if (result == null) {
                // The first sequence creates the map. History is attached only when enzymes were
                // given.
                result = new RestrictionMap(sequence, fragments, cutterAndSites,
                        new RestrictionMapTableModel(cutterAndSites),
                        new RestrictionFragmentTableModel(sequence, fragments));
                result.getObjectHolder().updateCache(result);
                // only add the create history if any selected enzymes!
                if (cutters.size() > 0) {
                    historyEntry = createTableHistoryInstant(sequence.getName(), cutters, numOfRestrictionHits, numOfRestrictionFragments, nCutter, sCutter, dCutter, tCutter, nfCutter, manager);
                    historyEntry.addReferredObject(sequence);
                    result.addHistory(historyEntry); //adds the entry
                }

            } else {
                //result must have been already initialized in loop:
                result.addEnzymes(sequence, cutterAndSites);
                // Together with addEnzymes, this extends the existing map, and the cache is
                // refreshed after the change.
                result.addFragments(sequence, fragments);
                result.getObjectHolder().updateCache(result);

                // historyEntry is non-null here, because it was created for the first sequence
                // under the same cutters.size() condition.
                if (cutters.size() > 0) {
                    appendToHistoryInstant(historyEntry, sequence.getName(), numOfRestrictionHits, numOfRestrictionFragments,
                            nCutter, sCutter, dCutter, tCutter, nfCutter);
                    historyEntry.addReferredObject(sequence);
                }
            }
            i++;
        }

        // if the table was calculated we should normalize the gel lanes right away,
        // so not for each separate extension of the table. Same as for calculate
        result.normalizeGelLanes();

        return result;
    }

    /**
     * Static counterpart of createTableHistory. Every non-empty group is written without check
     * flags, no range is recorded, and the last group is labelled "MORE than three" instead of
     * "N".
     */
    private static HistoryEntry createTableHistoryInstant(String sequenceName, java.util.List<SequenceCutter> cutters, int numOfRestrictionHits, int numOfRestrictionFragments, java.util.List<String> nCutter, java.util.List<String> sCutter, java.util.List<String> dCutter, java.util.List<String> tCutter, java.util.List<String> nfCutter, WorkbenchManager manager) {

        HistoryEntry entry = new HistoryEntry("Restriction sites and fragments", manager);
        entry.addParameterEntry("Enzymes used", cutterListToString(cutters));
        if (nCutter.size() > 0) {
            entry.addParameterEntry("Cutters with NO restriction site at " + sequenceName,
                    enzymeListToString(nCutter));
        }

        if (sCutter.size() > 0) {
            entry.addParameterEntry("Cutters with ONE restriction site at " + sequenceName,
                    enzymeListToString(sCutter));
        }
        if (dCutter.size() > 0) {
            entry.addParameterEntry("Cutters with TWO restriction sites at " + sequenceName,
                    enzymeListToString(dCutter));
        }
        if (tCutter.size() > 0) {
            entry.addParameterEntry("Cutters with THREE restriction sites at " + sequenceName,
                    enzymeListToString(tCutter));
        }
        if (nfCutter.size() > 0) {
            entry.addParameterEntry("Cutters with MORE than three restriction sites at " + sequenceName,
                    enzymeListToString(nfCutter));
        }
        // more detailed comment for each sequence:
        entry.setComment("Sequence " + sequenceName + ":\n  ");
        // Same wording rules as createTableHistory: 0, 1, and more than 1 each get their own
        // sentence for sites and for fragments.
        if (numOfRestrictionHits == 1) {
            entry.setComment(entry.getComment() + "Found 1 restriction site.");
        } else if (numOfRestrictionHits == 0) {
            entry.setComment(entry.getComment() + "Found no restriction sites.");
        } else if (numOfRestrictionHits > 1) {
            entry.setComment(entry.getComment() + "Found " + numOfRestrictionHits + " restriction sites.");
        }
        if (numOfRestrictionFragments == 1) {
            entry.setComment(entry.getComment() + "\n  Found 1 restriction fragment.");
        } else if (numOfRestrictionFragments == 0) {
            entry.setComment(entry.getComment() + "\n  Found no restriction fragments.");
        } else if (numOfRestrictionFragments > 1) {
            entry.setComment(entry.getComment() + "\n  Found " + numOfRestrictionFragments + " restriction fragments.");
        }
        return entry;
    }

// the additional info added for an existing joint history for the table (instant)
    private static void appendToHistoryInstant(HistoryEntry entry, String sequenceName, int numOfRestrictionHits, int numOfRestrictionFragments,
            java.util.List<String> nCutter, java.util.List<String> sCutter, java.util.List<String> dCutter,
            java.util.List<String> tCutter, java.util.List<String> nfCutter) {

        // Static counterpart of createAdditionalJointTableHistory. It changes the given entry in
        // place and returns nothing, so the caller keeps using its own reference.
        if (nCutter.size() > 0) {
            entry.addParameterEntry("Cutters with NO restriction site at " + sequenceName,
                    enzymeListToString(nCutter));
        }

        if (sCutter.size() > 0) {
            entry.addParameterEntry("Cutters with ONE restriction site at " + sequenceName,
                    enzymeListToString(sCutter));
        }
        if (dCutter.size() > 0) {
            entry.addParameterEntry("Cutters with TWO restriction sites at " + sequenceName,
                    enzymeListToString(dCutter));
        }
        if (tCutter.size() > 0) {
            entry.addParameterEntry("Cutters with THREE restriction sites at " + sequenceName,
                    enzymeListToString(tCutter));
        }
        if (nfCutter.size() > 0) {
            entry.addParameterEntry("Cutters with MORE than three restriction sites at " + sequenceName,
                    enzymeListToString(nfCutter));
        }
        // more detailed comment for each sequence:
        entry.setComment(entry.getComment() + "\nSequence " + sequenceName + ":");
        // Appends under the "Sequence name:" line just added; after two sequences the comment
        // holds two such sections, each with its site and fragment lines.
        if (numOfRestrictionHits == 1) {
            entry.setComment(entry.getComment() + "\n  Found 1 restriction site.");
        } else if (numOfRestrictionHits == 0) {
            entry.setComment(entry.getComment() + "\n  Found no restriction sites.");
        } else if (numOfRestrictionHits > 1) {
            entry.setComment(entry.getComment() + "\n  Found " + numOfRestrictionHits + " restriction sites.");
        }
        if (numOfRestrictionFragments == 1) {
            entry.setComment(entry.getComment() + "\n  Found 1 restriction fragment.");
        } else if (numOfRestrictionFragments == 0) {
            entry.setComment(entry.getComment() + "\n  Found no restriction fragments.");
        } else if (numOfRestrictionFragments > 1) {
            entry.setComment(entry.getComment() + "\n  Found " + numOfRestrictionFragments + " restriction fragments.");
        }
    }
}
