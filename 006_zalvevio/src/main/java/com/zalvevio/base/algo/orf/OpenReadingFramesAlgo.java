/*
 * Finds open reading frames in nucleotide sequences or sequence lists, adds them to the inputs as
 * features, and can summarise them in a table. calculate copies the run parameters into fields,
 * then for each input object builds one FeatureModification per contained sequence through
 * getFeatures. getFeatures picks a DNA or RNA translator and the start codons, then hands the scan
 * of one or both strands to ReadingFrameTools, routing circular sequences through a helper. The
 * edits are deferred to a Callable run by the object-modification executor, which adds features
 * and history inside one undo and event block. Found features are also collected in input order,
 * with nulls for sequences without hits, so getTable can build one row per frame once all objects
 * are posted.
 */
package com.zalvevio.base.algo.orf;

import com.zalvevio.api.base.algo.orf.OpenReadingFramesParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.SingleBool;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.ReadingFrameTools;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.translation.TranslationTableEntry;
import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.base.translation.TranslatorTools;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.CircularSequenceHelper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 *
 * Algorithm that finds open reading frames.
 *
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class OpenReadingFramesAlgo extends Algo implements PermissionController {
    
    /**
     * Key under which the algorithm is registered; getClassKey returns it.
     */
    public static final String CLASSKEY = "find_open_reading_frames";
    /**
     * The constructor uses this description for both a modifying input channel and the default
     * sequence output channel, so the objects that come in are posted back out after features are
     * added.
     */
    public final static ChannelDescription<NucleotideSequenceSource> SEQUENCE_CHANNEL =
            new ChannelDescription<NucleotideSequenceSource>("Sequences", "Sequences or list of sequences", NucleotideSequenceSource.class, "input_sequence_source");
    /**
     * Optional table output; it is only filled when createTable is set and at least one frame was
     * found.
     */
    public final static ChannelDescription<GeneralClcTabular> TABLE_OUTPUT_CHANNEL =
            new ChannelDescription<GeneralClcTabular>("Table", "Annotated sequence or list of sequences", GeneralClcTabular.class, "output_table");

    /**
     * Public static serial-style number for the algorithm; nothing shown here reads it.
     */
    public static long algoVersionUID = -7278372876387131019L;

    /**
     * Wrapper around the current parameter set, assigned at the start of calculate and read later
     * by getStartCodonList and the history builders, so those must run after calculate has begun.
     */
    private OpenReadingFramesParameters parameters;

    /**
     * Registers one input and two outputs; alignParametersToChannelUse later switches feature
     * addition and table creation to match which of these channels a workflow uses.
     */
    public OpenReadingFramesAlgo(final ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(SEQUENCE_CHANNEL.createModifyingInputChannel());
        addOutputChannel(SEQUENCE_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(TABLE_OUTPUT_CHANNEL.createDefaultOutputChannel());
    }

    @Override
    public void alignParametersToChannelUse(final Set<? extends ChannelDescription<?>> usedChannels, final Target<String> problems) {
        // Wrapping getParameters lets the put calls below write straight into the algorithm's
        // parameter set.
        OpenReadingFramesParameters p = new OpenReadingFramesParameters(getParameters());
        // Table creation follows whether the table output channel is wired.
        if (usedChannels.contains(TABLE_OUTPUT_CHANNEL)) {
            p.createTable.put(true);
        } else {
            p.createTable.put(false);
        }
        //For returning results.
        if (usedChannels.contains(SEQUENCE_CHANNEL)) {
            p.addFeatures.put(true);
        } else {
            p.addFeatures.put(false);
        }
    }

    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        AlgoParameters defaultParameterObject = super.createNewDefaultParameterObject();
        // Make a helping wrapper:
        OpenReadingFramesParameters newDefaultParametersObject = new OpenReadingFramesParameters(defaultParameterObject);
        // Set initial values:
        newDefaultParametersObject.setToDefault();
        // The wrapper writes its defaults into the base object, which is why the base object, not
        // the wrapper, is returned.
        return defaultParameterObject;
    }

    @Override
    public String getName() {
        return "Find Open Reading Frames";
    }

    @Override
    public String getClassKey() {
        return CLASSKEY;
    }

    @Override
    public double getVersion() {
        return 1.7;
    }

    /**
     * Cached start codon strings and translation table; each is loaded from the parameters only
     * while null, so once set it is reused by later runs of the same instance.
     */
    private List<String> startCodonsList;
    private TranslationTableEntry translator;

    private int geneticCodeNumber;
    private int minLength;
    private OpenReadingFramesParameters.StartCodonMode startCodonMode;
    /**
     * Copies of the parameter values taken at the start of calculate; getFeatures and the
     * modification callable read these fields instead of the parameter object.
     */
    private boolean bothStrands, stopCodonIncluded, addFeature, createTable, openEndedSequence;

    @Override
    public void calculate(final OutputHandler handler, final CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        parameters = new OpenReadingFramesParameters(getParameters());

        addFeature = parameters.addFeatures.get();
        bothStrands = parameters.bothStrands.get();
        createTable = parameters.createTable.get();
        geneticCodeNumber = parameters.geneticCode.getCodeNumber();
        minLength = parameters.minLength.get();
        openEndedSequence = parameters.openEndedSequence.get();
        stopCodonIncluded = parameters.stopCodonIncluded.get();
        startCodonMode = (OpenReadingFramesParameters.StartCodonMode) parameters.startCodonMode.get();
        // Total residue count across all inputs; each sequence's progress share is its length
        // divided by this, so a 500-residue sequence in a 2000-residue job gets 0.25.
        final double jobLength = SequenceTools.getSequenceLength(SequenceType.ALL, getInputObjectsIterator());

        final OutputChannel<NucleotideSequenceSource> channel = getOutputChannel(SEQUENCE_CHANNEL);
        channel.startPosting();
        int featureCount = 0;
        // One entry per sequence across all objects, in iteration order, with null where nothing
        // was found; getTable relies on this to stay in step with a fresh sequence iterator.
        final List<List<Feature>> allFeatures = new ArrayList<List<Feature>>();
        for (final ClcObject object : getInputObjectsIteratorProvider()) {

            // One entry per sequence in this object, null where no frame was found; the list
            // modifier below looks entries up by their index.
            final List<FeatureModification> modificationList = new ArrayList<FeatureModification>();
            for (final Sequence seq : SequenceTools.getSequenceIterable(SequenceType.ALL, object)) {
                checkStop();
                final Activity childMeasurer = getChildMeasurer(seq.getLength() / jobLength);
                FeatureModification modification = getSequenceModification(seq, childMeasurer);
                // Marks this sequence's share as complete once its scan returns.
                if (childMeasurer != null) {
                    childMeasurer.setProgress(1.0);
                }

                modificationList.add(modification);

                // A null modification still gets a null placeholder so positions in allFeatures
                // keep matching the sequence order.
                if (modification != null) {
                    allFeatures.add(modification.features);
                    featureCount += modification.features.size();
                } else {
                    allFeatures.add(null);
                }
            }
            handler.postStatus(stringMessage(modificationList.size()) + " in " + object.getName(), this);
            checkStop();
            // The actual edits are deferred to the executor as a callable; the scanning above only
            // reads the sequences.
            objectModificationExecutor.execute(new Callable<Object>() {

                @Override
                public Object call() {
                    // A single sequence uses the first and only modification entry; any other
                    // object is cast to a sequence list.
                    if (object instanceof Sequence) {
                        Sequence sequence = (Sequence) object;
                        FeatureModification modification = modificationList.get(0);

                        // Add features and history using one undo and event block.
                        sequence.startUndoAndEventBlock(getName());

                        if (modification != null && addFeature) {
                            modifySequence(sequence, modification);
                        }
                        // History is added even when no frame was found, with a comment such as
                        // "Found no reading frames".
                        sequence.addHistory(createSequenceHistory(modification, object));

                        sequence.endUndoAndEventBlock();
                    } else { // Sequence list handling

                        // A mutable holder is used because the anonymous modifier cannot assign a
                        // captured local variable.
                        final SingleBool objectModified = new SingleBool(false);
                        SequenceList seqList = (SequenceList) object;
                        // Add features and history using one undo and event block.
                        seqList.startUndoAndEventBlock(getName());
                        // Suppresses child histories while entries are edited; the block is closed
                        // again on the same object after modifyAll.
                        seqList.startNoChildHistoriesBlock();

                        try {
                            // Visits every entry from index 0 to the list size, adding features
                            // and history and returning the same entry.
                            seqList.asIoListofBasicSequences().modifyAll(
                                    new IoList.Modifier<BasicSequence, BasicSequence>() {

                                        @Override
                                        public BasicSequence modify(int index, BasicSequence currentEntry) {
                                            FeatureModification modification = modificationList.get(index);

                                            if (modification != null && addFeature) {
                                                modifySequence(currentEntry, modification);
                                                objectModified.b = true;
                                            }

                                            // Each entry gets its own history entry regardless of
                                            // whether it had findings.
                                            if (currentEntry instanceof Sequence) {
                                                ((Sequence) currentEntry).addHistory(createSequenceHistory(modification, object));
                                            }

                                            return currentEntry;
                                        }

                                    }, 0, seqList.size(), NullActivity.INSTANCE);

                        } //Interruption is ignored here:
                        catch (InterruptedException ex) {
                        }

                        object.endNoChildHistoriesBlock();
                        // The list-level history is added only when at least one entry got
                        // features; its comment totals the frames across all entries.
                        if (objectModified.b) {
                            object.addHistory(createSequenceHistory(modificationList, object));
                        }
                        object.endUndoAndEventBlock();
                    }
                    return null;

                }
            });
            // Posted as result objects only when features were added; the channel posting below
            // happens in every case.
            if (addFeature) {
                handler.postOutputObjects(CreateList.of(object), this);
            }
            channel.postOutputObject((NucleotideSequenceSource) object);
        }
        channel.endPosting();
        // No table is built when nothing was found, even if createTable is set.
        if (createTable && featureCount > 0) {
            GeneralClcTabular table = (GeneralClcTabular) getTable(allFeatures);
            handler.postOutputObjects(CreateList.of(table), this);
            postToChannel(TABLE_OUTPUT_CHANNEL, table);
        }

    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(final AlgoParameters parameters) {
        return new OpenReadingFramesParameters(parameters);
    }

    /**
     * Features are added only for non-empty lists; callers already skip null modifications.
     */
    private void modifySequence(final BasicSequence sequence, FeatureModification modification) {
        List<Feature> features = modification.features;
        if (!features.isEmpty()) {
            sequence.addFeatures(features);
        }
    }

    /**
     * How a sequence (or circular sequence) should be modified.
     *
     */
    private class FeatureModification {

        /**
         * Frames found in one sequence; never empty when built by getSequenceModification.
         */
        public List<Feature> features;

        public FeatureModification(List<Feature> features) {
            this.features = features;
        }
    }

    /**
     * Returns null rather than an empty modification, so callers treat null as nothing found.
     */
    private FeatureModification getSequenceModification(final Sequence sequence, final Activity progressMeasurer) throws InterruptedException {
        List<Feature> features = getFeatures(sequence, progressMeasurer);
        checkStop();
        if (features != null && !features.isEmpty()) {
            return new FeatureModification(features);
        } else {
            return null;
        }
    }

    private List<Feature> getFeatures(final Sequence sequence, final Activity progressMeasurer) throws InterruptedException {

        Sequence tmpSequence = sequence;

        // Circular sequences are scanned through a helper, and the found frames are passed back
        // through its adjustToWrapped before returning.
        if (!sequence.isLinear()) {
            tmpSequence = new CircularSequenceHelper(sequence);
        }

        List<byte[]> startCodons = getStartCodonList();
        Translator translator = null;
        // The alphabet type picks the translator; anything other than "DNA" is treated as RNA.
        if (tmpSequence.getAlphabetType().equals("DNA")) {
            translator = TranslatorTools.getDnaToProteinTranslator(geneticCodeNumber);
        } else {
            translator = TranslatorTools.getRnaToProteinTranslator(geneticCodeNumber);
        }

        Activity p1 = progressMeasurer;
        // With both strands, the forward and reverse scans each get a half-share child activity of
        // the sequence's progress.
        if (bothStrands) {
            p1 = progressMeasurer.getChildActivity(0.5);
        }
        List<Feature> orfs = ReadingFrameTools.addOrfs(tmpSequence, minLength, translator, startCodons, stopCodonIncluded, openEndedSequence, p1, false);
        checkStop();
        if (bothStrands) {
            List<Feature> l = ReadingFrameTools.addOrfsNegativeStrand(tmpSequence, minLength, translator, startCodons, stopCodonIncluded, openEndedSequence, progressMeasurer.getChildActivity(0.5));


            // Reverse-strand frames are appended after forward ones, so the list holds forward
            // frames first.
            orfs.addAll(l);
        }
        if (tmpSequence instanceof CircularSequenceHelper) {
            orfs = ((CircularSequenceHelper) tmpSequence).adjustToWrapped(orfs);
        }
        return orfs;
    }

    private List<byte[]> getStartCodonList() {
        // Start codons as residue index triples: the mode picks a fixed AUG, the genetic code's
        // own start codons, or user-entered strings; the default case leaves the list null.
        List<byte[]> startCodons = null;
        switch (startCodonMode) {
            case AUG:
                startCodons = new ArrayList<byte[]>();
                // Residue indices of A, U, G
                startCodons.add(new byte[]{0, 3, 2});
                break;
            case CODE:
                if (translator == null) {
                    translator = parameters.geneticCode.getCode();
                }
                startCodons = translator.startCodons;
                break;
            case LIST:
                startCodons = new ArrayList<byte[]>();
                if (startCodonsList == null) {
                    startCodonsList = parameters.startCodons.getAll();
                }
                for (int j = 0; j < startCodonsList.size(); j++) {
                    // Each user string is converted character by character into RNA residue
                    // indices, the same form the AUG case uses.
                    char[] chars = startCodonsList.get(j).toCharArray();

                    byte[] codon = new byte[3];

                    for (int k = 0; k < chars.length; k++) {

                        codon[k] = AlphabetTools.getRnaAlphabet().getResidueIndex(chars[k]);

                    }
                    startCodons.add(codon);
                }
                break;
            default:
                break;
        }
        return startCodons;
    }

    /**
     * Builds one table row per found frame, with columns Sequence, Start, End and one per note of
     * a sample feature; returns null when there is nothing to show.
     */
    private final ClcObject getTable(final List<List<Feature>> allFeatures) {
        if (allFeatures.isEmpty()) {
            return null;
        }
        List<String> colNames;
        List<Integer> indices;
        Feature firstFeat = null;

        // Because the loop has no break, the sample is the first feature of the last non-empty
        // list.
        for (List<Feature> tmpList : allFeatures) {
            if (tmpList == null || tmpList.isEmpty()) {
                continue;
            }
            firstFeat = tmpList.get(0);
        }
        if (firstFeat == null) {
            return null;
        }
        colNames = new ArrayList<String>();
        indices = new ArrayList<Integer>();
        int count = 0;
        int noteCount = 1;
        // For example notes "Length: 1,234" and "possible" give columns "Length" and "Note 1", and
        // indices holds only 0, marking the first note as a key-value note.
        for (Object tmp : firstFeat.getAnnotation("note")) {
            String strVal = (String) tmp;
            int colonIndex = strVal.indexOf(':');
            // colonIndex above zero requires a non-empty key; a note that starts with a colon
            // counts as a plain note.
            if (colonIndex > 0) {
                colNames.add(strVal.substring(0, colonIndex).trim());
                indices.add(count);
            } else {
                colNames.add("Note " + noteCount);
                ++noteCount;
            }

            ++count;
        }

        // Inserting at index 0 in reverse order, then adding Sequence at 0 below, yields Sequence,
        // Start, End followed by the note columns.
        colNames.add(0, "End");
        colNames.add(0, "Start");
        int standardColCount = 2;

        boolean defaultColumns[] = ArrayTools.createFilled(6, true);
        // With one input sequence the flag at position 0, which lines up with the Sequence column,
        // is cleared.
        if (SequenceTools.getSequenceCount(SequenceType.ALL, getInputObjectsIterator()) == 1) {
            defaultColumns[0] = false;
        }

        colNames.add(0, "Sequence");
        ++standardColCount;

        GeneralClcTabular.Builder tableBuilder = GeneralClcTabular.createBuilder(getName() + " table", "Find reading frame output",
                colNames.toArray(new String[0]),
                defaultColumns);
        // Fresh iterator over the same inputs; every allFeatures entry, null or not, consumes one
        // sequence so each row is paired with the sequence it came from.
        Iterator<Sequence> seqIt = SequenceTools.getSequenceIterator(SequenceType.ALL, getInputObjectsIterator());
        for (final List<Feature> l : allFeatures) {
            final Sequence seq = seqIt.next();
            if (l == null) {
                continue;
            }
            for (final Feature f : l) {
                final Region region = f.getRegion();
                Serializable[] data = new Serializable[colNames.size()];

                if (standardColCount > 2) {
                    data[0] = seq.getName();
                    // Start is the first interval's minimum plus one and End the last interval's
                    // maximum, so a split region spans from its first to its last interval.
                    data[1] = getFirstPos(region) + 1;
                    data[2] = getLastPos(region);
                } else {
                    data[0] = getFirstPos(region) + 1;
                    data[1] = getLastPos(region);
                }

                int col = standardColCount;
                for (final Object object : f.getAnnotation("note")) {
                    String strVal = (String) object;
                    // Notes are matched to columns by position, so a feature's notes must come in
                    // the same order as the sample's.
                    if (indices.contains(col - standardColCount)) {
                        int colonIndex = strVal.indexOf(':');

                        int httpIndex = strVal.indexOf("http:");

                        // Keep URLs whole instead of splitting at their colon
                        if (httpIndex >= 0 && (httpIndex + "http".length()) == colonIndex) {
                            data[col] = strVal;
                        } else {
                            String str = strVal.substring(colonIndex + 1).trim();
                            // The text after the colon is parsed with US formatting and kept as a
                            // Number only when the whole text parses: "1,234" becomes 1234, while
                            // "12 aa" stops at index 2 and stays a string.
                            NumberFormat nf = NumberFormat.getInstance(Locale.US);
                            ParsePosition parsePosition = new ParsePosition(0);
                            Number number = nf.parse(str, parsePosition);
                            if (parsePosition.getIndex() == str.length()) {
                                data[col] = number;
                            } else {
                                data[col] = str;
                            }
                        }
                    } else {
                        // Plain notes are stored trimmed, without splitting at any colon.
                        data[col] = strVal.trim();
                    }

                    ++col;

                }

                tableBuilder.addRow(seq, region, data);
            }
        }
        GeneralClcTabular table = tableBuilder.finish();
        // The history entry is added outside undo tracking, using the table's final row count.
        table.startNoUndoBlock();
        table.addHistory(createTableHistory(table.getRowCount()));
        table.endNoUndoBlock();
        table.setDirty(true);
        return table;
    }

    private int getFirstPos(Region region) {
        return region.getIntervalAt(0).getFirstPos().getMin();
    }

    private int getLastPos(Region region) {
        return region.getIntervalAt(region.numIntervals() - 1).getLastPos().getMax();
    }

    /**
     * A null modification counts as zero frames in setComment.
     */
    private HistoryEntry createSequenceHistory(FeatureModification modification, ClcObject object) {
        return createSequenceHistory(CreateList.of(modification), object);
    }

    private HistoryEntry createSequenceHistory(List<FeatureModification> modifications, ClcObject object) {
        final HistoryEntry entry = new HistoryEntry(getName(), getApplicationContext());
        // Each entry carries the relevant parameters, a frame count comment and a reference to the
        // modified object.
        parameters.enrichHistoryWithRelevantParameters(entry);
        setComment(entry, modifications);
        entry.addReferredObject(object);
        return entry;

    }

    private HistoryEntry createTableHistory(int count) {
        final HistoryEntry entry = new HistoryEntry(getName(), getApplicationContext());
        parameters.enrichHistoryWithRelevantParameters(entry);
        setComment(entry, count);

        // The table history refers to every input object, since rows may come from any of them.
        for (final ClcObject object : getInputObjectsIteratorProvider()) {
            entry.addReferredObject(object);
        }
        return entry;
    }

    private void setComment(HistoryEntry entry, List<FeatureModification> modifications) {
        int featureCount = 0;
        for (FeatureModification modification : modifications) {
            // Null modifications stand for sequences without hits and add nothing to the total.
            if (modification != null && modification.features != null) {
                featureCount += modification.features.size();
            }
        }
        setComment(entry, featureCount);
    }

    private void setComment(HistoryEntry entry, int modifications) {
        entry.setComment(stringMessage(modifications));
    }

    /**
     * 0 gives "Found no reading frames", 1 the singular form, and any other count such as 3 gives
     * "Found 3 reading frames".
     */
    private String stringMessage(int modifications) {
        if (modifications == 1) {
            return "Found 1 reading frame";
        } else if (modifications == 0) {
            return "Found no reading frames";
        }
        return "Found " + modifications + " reading frames";

    }

    /**
     * Residue changes and residue insertion or deletion are denied for every object and seeker
     * while this controller applies.
     */
    public Permissions getDeniedPermissions(final ClcObject clcObject, final Object permissionSeeker) {
        return Permissions.union(Permissions.SEQUENCE_CHANGE_RESIDUES, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES);
    }

    @Override
    public Permissions getNotifyPermissions(final ClcObject clcObject, final Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(final ClcObject clcObject, final Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    /**
     * These permissions are reserved during the time the algorithm runs.
     */
    @Override
    public Permissions getReservedPermissions(final ClcObject clcObject, final Object permissionSeeker) {
        return Permissions.SEQUENCE_ADD_FEATURES;
    }

    /**
     * Text given as the reason for the permissions this controller imposes.
     */
    public String getReason() {
        return "Searching for open reading frames";
    }
}
