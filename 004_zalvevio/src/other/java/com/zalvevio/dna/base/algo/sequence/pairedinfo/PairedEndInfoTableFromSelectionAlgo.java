/*
 * Builds a table of broken read pairs in a selected reference range of a read mapping, together
 * with the mates of those pairs. calculate takes the cluster captured by inputObjectsSet and
 * converts the selection to alignment columns. It walks the matches in that range, counting single
 * and paired reads and passing reads that carry a paired-end annotation to a collector. The
 * collector's finish step receives a BrokenPairTableConsumer, whose consume method adds one row
 * per mate pair and labels each side with getFeatureNames using the feature types chosen in
 * Interpreter. The finished table is posted with a history entry of the counts; if there are no
 * rows, a message is posted instead. countReadCategories repeats the scan but only counts.
 */
package com.zalvevio.dna.base.algo.sequence.pairedinfo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.pairedend.PairedEndInfoTable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairEndBrokenPairCollector;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.SequenceClusterIndexer;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.PairEndBrokenPairCollectorImpl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class PairedEndInfoTableFromSelectionAlgo extends Algo implements PermissionController {
    public static long instanceCounter = 0L;
    /**
     * Key of the transient annotation on the cluster that holds the reference selection;
     * countReadCategories reads the same key through a literal string.
     */
    public static final String SELECTION_ON_REFERENCE_KEY = "Selection on reference";
    /**
     * Set only by inputObjectsSet; it stays null when the first input is not an
     * AssemblySequenceCluster, and calculate then throws.
     */
    private AssemblySequenceCluster cluster = null;

    @Override
    public String getClassKey() {
        return "paired_end_info_table_from_selection";
    }

    @Override
    public String getName() {
        return "Find broken pair mates";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    public PairedEndInfoTableFromSelectionAlgo(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void inputObjectsSet() {
        super.inputObjectsSet();
        KnownEndIterator<ClcObject> iterator = getInputObjectsIterator();
        if (iterator.hasNext()) {
            ClcObject object = iterator.next();
            if (object instanceof AssemblySequenceCluster) {
                this.cluster = (AssemblySequenceCluster)object;
            }
        }
    }

    @Override
    public void calculate(OutputHandler outputHandler, CallableExecutor flow) throws AlgoException, InterruptedException {
        // Built from the current parameters; it is read only once a broken pair with an annotation
        // is met, to get the feature types used for row labels.
        Interpreter interpreter = new Interpreter(getParameters());
        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            // Captures the cluster again from the inputs as they are when calculation starts.
            inputObjectsSet();
            if (this.cluster == null) {
                throw new AlgoException("No valid mapping was selected");
            } else {

                String name = this.cluster.getName() + " broken pairs";
                // With no stored selection, the whole reference from 0 to its length is used.
                Region selection = (Region)this.cluster.getTransientAnnotation(SELECTION_ON_REFERENCE_KEY);
                if (selection == null) {
                    BasicSequence refSequence = this.cluster.getMainSequence();
                    selection = new Region(0, refSequence.getLength());
                }

                GlobalAlignment ga = this.cluster.getGlobalAlignment();
                // Intersection queries on the global alignment work in alignment columns, while
                // match start and end are compared on the reference, so both coordinate systems
                // are kept.
                Region alignmentSelection = RegionTools.convertToAlignmentCoordinates(selection, new SequenceClusterIndexer(this.cluster, ga, false).getMainIndexer());
                int firstSelectedPositionInAlignment = alignmentSelection.getFirstPos().getMin();
                int lastSelectedPositionInAlignment = alignmentSelection.getLastPos().getMax();
                int firstSelectedPositionOnReference = selection.getFirstPos().getMin();
                int lastSelectedPositionOnReference = selection.getLastPos().getMax();
                // The complement is taken after all bounds are read, so it changes only the
                // selection text written to the history entry.
                boolean isMinus = selection.getStrand() == Region.STRAND_MINUS;
                if (isMinus) {
                    selection = selection.getComplement();
                }

                // Created lazily at the first annotated broken pair; if none is seen it stays null
                // and null is passed to finish.
                BrokenPairTableConsumer consumer = null;
                PairEndBrokenPairCollector collector = new PairEndBrokenPairCollectorImpl();
                // n1 and n2 are inclusive match indices, so total counts both ends; for example n1
                // = 10 and n2 = 19 gives 10 matches.
                DoubleInt region = ga.getIntersectingMatches(false, firstSelectedPositionInAlignment, lastSelectedPositionInAlignment);

                Activity activity = this.startChildActivity(outputHandler, "Reading matches", 0.2D);
                int count = 0;
                int paired = 0;
                int brokenPairsWithoutMate = 0;
                int brokenPairsWithMate = 0;
                int total = region.n2 - region.n1 + 1;
                int i = 0;

                // i grows in the loop header and p at the bottom, so each pass moves both by one
                // and i always equals p minus n1.
                for(int p = region.n1; p <= region.n2; ++i) {
                    // check for cancellation and report progress every 256 matches
                    if ((i & 255) == 0) {
                        activity.checkStop();
                        activity.setProgress((double)i / (double)total);
                    }

                    // Each index in the range is tested for intersection again before its match is
                    // fetched.
                    if (ga.isIntersecting(false, p, firstSelectedPositionInAlignment, lastSelectedPositionInAlignment)) {
                        ScatteredLocalAlignment match = this.cluster.getMatch(p);
                        // Only matches lying entirely within the reference bounds are counted; a
                        // read that overhangs either end falls into no counter.
                        if (match.getMainStartPosition() >= firstSelectedPositionOnReference && match.getMainEndPosition() <= lastSelectedPositionOnReference) {
                            // A paired-end alignment holds both mates, so it is counted as paired
                            // and never sent to the collector.
                            if (match instanceof PairedEndLocalAlignment) {
                                paired++;
                            } else if (match.getBasicSequence().hasAnnotation("assembly_paired_end_info")) {
                                PairedEndAnnotation ann = (PairedEndAnnotation)match.getBasicSequence().getAnnotation("assembly_paired_end_info");
                                // The annotation key is present but its value is null, so the read
                                // is counted as a broken pair without looking for a mate.
                                if (ann == null) {
                                    brokenPairsWithoutMate++;
                                } else {
                                    Set<String> annotations = interpreter.getSelectedAnnotationsSet();
                                    if (consumer == null) {
                                        consumer = new BrokenPairTableConsumer(name, annotations);
                                    }

                                    // The collector's return value decides which of the two
                                    // broken-pair counters grows.
                                    boolean hasMate = collector.addMatch(match, p);
                                    if (hasMate) {
                                        brokenPairsWithMate++;
                                    } else {
                                        brokenPairsWithoutMate++;
                                    }
                                }
                            } else {
                                // Reads with no paired-end annotation are counted as single reads.
                                count++;
                            }
                        }
                    }

                    p++;
                }

                activity.setProgress(1.0);
                // The two child activities take 0.2 and 0.8 of the overall progress.
                Activity activity2 = this.startChildActivity(outputHandler, "Searching mates", 0.8D);
                // The returned count of mates that were not found also chooses between the two
                // messages when no table is posted.
                int mateNotFound = collector.finish(consumer, activity2);
                activity2.setProgress(1.0);
                // A table is posted only when a consumer exists and it holds at least one row.
                if (consumer != null && consumer.getRowCount() > 0) {
                	PairedEndInfoTable pe = consumer.getTable();
                	// The no-undo block is opened before the history entry and name are set on the
                	// new table.
                	pe.startNoUndoBlock();
                    HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(pe, this);
                    entry.addParameterEntry("Selection = " + selection.toUserString());

                    StringBuilder sb = new StringBuilder();
                    // Summary text for the history comment; the last line is added only when some
                    // mates were not found, and it has no trailing separator.
                    sb.append("Single reads: ").append(count).append(Platform.getLineSeparator());
                    sb.append("Paired reads: ").append(paired).append(Platform.getLineSeparator());
                    sb.append("Broken pairs (mate not mapped): ").append(brokenPairsWithoutMate).append(Platform.getLineSeparator());
                    sb.append("Broken pairs (mate is mapped): ").append(brokenPairsWithMate).append(Platform.getLineSeparator());
                    if (mateNotFound > 0) {
                        sb.append("Broken pairs could not be found: ").append(mateNotFound);
                    }

                    entry.setComment(sb.toString());
                    pe.addHistory(entry);
                    pe.setName(name);
                    outputHandler.postOutputObjects(CreateList.of(pe), this);
                } else {
                    setProgress(1.0D);
                    if (mateNotFound == 0) {
                        outputHandler.postMessage("Selection did not contain broken pairs", this);
                    } else {
                        outputHandler.postMessage("Selection did contain broken pairs, but mates could not be found", this);
                    }
                }
            }
        } finally {
            tom.disposeAll();
        }

    }

    /**
     * Repeats the selection scan from calculate without a collector and returns a pair of (broken
     * pairs with mate, broken pairs without mate), in that order. Here, a non-null paired-end
     * annotation alone counts as having a mate. A null cluster gives (0, 0). Single and paired
     * reads are not counted.
     */
    public static Pair<Integer, Integer> countReadCategories(AssemblySequenceCluster cluster, Activity activity) throws InterruptedException {
        if (cluster == null) {
            return Pair.of(0, 0);
        } else {
            Region selection = (Region)cluster.getTransientAnnotation("Selection on reference");
            if (selection == null) {
                BasicSequence refSequence = cluster.getMainSequence();
                selection = new Region(0, refSequence.getLength());
            }

            GlobalAlignment ga = cluster.getGlobalAlignment();
            Region alignmentSelection = RegionTools.convertToAlignmentCoordinates(selection, new SequenceClusterIndexer(cluster, ga, false).getMainIndexer());
            int firstSelectedPositionInAlignment = alignmentSelection.getFirstPos().getMin();
            int lastSelectedPositionInAlignment = alignmentSelection.getLastPos().getMax();
            int firstSelectedPositionOnReference = selection.getFirstPos().getMin();
            int lastSelectedPositionOnReference = selection.getLastPos().getMax();
            boolean isMinus = selection.getStrand() == Region.STRAND_MINUS;
            if (isMinus) {
                selection.getComplement();
            }

            DoubleInt region = ga.getIntersectingMatches(false, firstSelectedPositionInAlignment, lastSelectedPositionInAlignment);
            int brokenPairsWithoutMate = 0;
            int brokenPairsWithMate = 0;
            int total = region.n2 - region.n1 + 1;
            int i = 0;

            for(int p = region.n1; p <= region.n2; ++i) {
                if ((i & 255) == 0) {
                    activity.checkStop();
                    activity.setProgress((double)i / (double)total);
                }

                if (ga.isIntersecting(false, p, firstSelectedPositionInAlignment, lastSelectedPositionInAlignment)) {
                    ScatteredLocalAlignment match = cluster.getMatch(p);
                    // Combines the checks from calculate: the match lies fully inside the
                    // reference bounds, is not a paired-end alignment, and carries the paired-end
                    // annotation key.
                    if (match.getMainStartPosition() >= firstSelectedPositionOnReference && match.getMainEndPosition() <= lastSelectedPositionOnReference && !(match instanceof PairedEndLocalAlignment) && match.getBasicSequence().hasAnnotation("assembly_paired_end_info")) {
                        if (match.getBasicSequence().getAnnotation("assembly_paired_end_info") == null) {
                            brokenPairsWithoutMate++;
                        } else {
                            brokenPairsWithMate++;
                        }
                    }
                }

                p++;
            }

            activity.setProgress(1.0);
            return Pair.of(brokenPairsWithMate, brokenPairsWithoutMate);
        }
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new Interpreter(parameters);
    }

    /**
     * Takes a child progress measurer weighted by percent and checks for a stop request before any
     * work starts, so cancellation surfaces as InterruptedException. It then sets the activity
     * text and posts the same text as status.
     */
    private Activity startChildActivity(OutputHandler outputhandler, String text, double percent) throws InterruptedException {
        Activity a = this.getChildMeasurer(percent);
        a.checkStop();
        a.setCurrentActivity(text);
        outputhandler.postStatus(text, this);
        return a;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject arg0, Object arg1) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getDeniedPermissions(ClcObject arg0, Object arg1) {
        return Permissions.ALL_PERMISSIONS;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject arg0, Object arg1) {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason() {
        return "Finding broken pair mates";
    }

    public Permissions getWarnPermissions(ClcObject arg0, Object arg1) {
        return Permissions.NO_PERMISSIONS;
    }

    /**
     * Holds two parameters: whether overlapping annotations are shown, and the text listing the
     * feature types to look up.
     */
    public static class Interpreter extends AlgoParametersInterpreter {
        public Interpreter(AlgoParameters params) {
            super(params);
        }

        @Override
        public void setToDefault() {
            this.setOverlappingAnnotation(true);
            this.setSelectedAnnotation(FeatureTypes.GENE);
        }

        public void setSelectedAnnotation(String value) {
            this.putStringParameter("Selected annotations", this.pf.createStringParameter("annotations", "Selected annotations", "selected annotations", this.pf.createStringParameterValueDefinition(), false, value));
        }

        public String getSelectedAnnotations() {
            return (String)this.getStringParameter("Selected annotations").getValue();
        }

        public Set<String> getSelectedAnnotationsSet() {
            // When overlapping annotations are switched off, the set is empty, and consume then
            // writes "-" for both sides of every row.
            if (!this.getOverlappingAnnotation()) {
                return Collections.emptySet();
            } else {
                String str = this.getSelectedAnnotations();
                // Splits on a colon or comma followed by one whitespace character; "gene, mRNA"
                // gives {gene, mRNA}, while "gene,mRNA" stays a single entry.
                String[] split = str.split(":\\s|,\\s");
                if (split.length < 1) {
                    return Collections.emptySet();
                } else {
                    Set<String> set = new HashSet<String>();
                    for(int i = 0; i < split.length; ++i) {
                        set.add(split[i]);
                    }
                    return set;
                }
            }
        }

        public void setOverlappingAnnotation(boolean value) {
            // The boolean parameter defaults to true.
            this.putBooleanParameter("Overlapping annotations", this.pf.createBooleanParameter("show-annotations", "Overlapping annotations", null, this.pf.createBooleanParameterValueDefinition(), true, value));
        }

        public boolean getOverlappingAnnotation() {
            return (Boolean)this.getBooleanParameter("Overlapping annotations").getValue();
        }

        public Set<String> getKeys() {
            return CreateSet.of("Overlapping annotations", "Selected annotations");
        }

        public String getClassKey() {
            return "PairedEndInfoTableAlgo.Interpreter";
        }
    }

    /**
     * Collects mate pairs into a PairedEndInfoTable builder, labelling each side with the names of
     * features of the selected types.
     */
    private static class BrokenPairTableConsumer implements PairEndBrokenPairCollector.PairEndBrokenPairConsumer {
        private final PairedEndInfoTable.Builder builder;
        private final Set<String> selectedAnnotations;

        public BrokenPairTableConsumer(String name, Set<String> selectedAnnotations) {
            this.builder = PairedEndInfoTable.createBuilder();
            this.selectedAnnotations = selectedAnnotations;
        }

        @Override
        public void consume(AssemblySequenceCluster cluster1, ScatteredLocalAlignment match1, AssemblySequenceCluster cluster2, ScatteredLocalAlignment match2) {
            String annotations1;
            String annotations2;
            if (this.selectedAnnotations.isEmpty()) {
                annotations1 = "-";
                annotations2 = "-";
            } else {
                annotations1 = PairedEndInfoTableFromSelectionAlgo.getFeatureNames(cluster1.getMainSequence(), match1.getMainStartPosition(), match1.getMainEndPosition(), this.selectedAnnotations);
                annotations2 = PairedEndInfoTableFromSelectionAlgo.getFeatureNames(cluster2.getMainSequence(), match2.getMainStartPosition(), match2.getMainEndPosition(), this.selectedAnnotations);
            }

            this.builder.addRow(cluster1, match1, annotations1, cluster2, match2, annotations2);
        }

        public PairedEndInfoTable getTable() {
            // Finishes the builder; calculate calls this once, and only after checking that the
            // row count is above zero.
            return this.builder.finish();
        }

        public int getRowCount() {
            return this.builder.getConsumedRows();
        }
    }

    /**
     * Gathers the names of features of the selected types between start and end and joins them
     * with ", ", or returns "-" when there are none. The names go into a TreeSet, so duplicates
     * are dropped and the order is natural string order; for example, features named tp53, abc and
     * abc give "abc, tp53".
     */
    private static String getFeatureNames(BasicSequence sequence, int start, int end, Set<String> selectedSet) {
        Iterator fIterator = sequence.getFeatureIterator(selectedSet, start, end);
        SortedSet<String> annotationNames = new TreeSet<String>();

        while(fIterator.hasNext()) {
            Feature feature = (Feature)fIterator.next();
            annotationNames.add(feature.getName());
        }

        if (annotationNames.isEmpty()) {
            return "-";
        } else {
            StringBuilder sb = new StringBuilder();
            Iterator<String> nameIterator = annotationNames.iterator();

            while(nameIterator.hasNext()) {
                String name = nameIterator.next();
                // A separator is added before every name except the first.
                if (sb.length() > 0) {
                    sb.append(", ");
                }

                sb.append(name);
            }

            return sb.toString();
        }
    }
}
