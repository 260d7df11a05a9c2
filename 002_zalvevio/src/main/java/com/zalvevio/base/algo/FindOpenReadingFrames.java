/*
 * Finds open reading frames in nucleotide sequences, or in lists of them, and can both annotate
 * the inputs with the frames as features and collect all frames into one table. calculate copies
 * the parameter values into fields and walks every input object. Each sequence goes through
 * findReadingFrames and collectOrfs, and the per-sequence results are kept in input order. Editing
 * of the input is handed to the executor as a Callable that runs inside an undo block, and
 * buildTable later re-walks the inputs in the same order to pair rows with sequences. The history
 * helpers read the parameters field, so they depend on calculate having set it.
 */
package com.zalvevio.base.algo;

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

@NonExclusive(minThreads = 1, maxThreads = 1)
public class FindOpenReadingFrames extends Algo
    implements PermissionController
{
    public static final String CLASS_KEY = "find_open_reading_frames";
    /**
     * Cached on the first LIST-mode lookup in getStartCodons and reused after that, so later
     * changes to the parameter's codon list are not picked up.
     */
    private List<String> startCodonList;
    public static long serialVersionUID = -7278372876387131019L;

    //	Parameters
    private OpenReadingFramesParameters parameters;
    /**
     * The fields from here down are filled at the start of calculate and read by the search,
     * annotation and table steps that follow it.
     */
    private boolean                              addFeatures;
    private boolean                              bothStrands;
    private boolean                              createTable;
    /**
     * Cached on the first CODE-mode lookup in getStartCodons, the same way startCodonList is.
     */
    private TranslationTableEntry                geneticCodeTable;
    private int                                  geneticCodeNumber;
    private int                                  minLength;
    private boolean                              openEndedSequence;
    private OpenReadingFramesParameters.StartCodonMode startCodonMode;
    private boolean                              stopCodonIncluded;

    /**
     * Channel description for the input sequences and the output sequences with features
     */
    public static final ChannelDescription<NucleotideSequenceSource> sequencesChannel =
            new ChannelDescription<>("Sequences", "Sequences or list of sequences", NucleotideSequenceSource.class, "input_sequence_source");
    /**
     * Channel description for the output table.
     */
    public static final ChannelDescription<GeneralClcTabular> tableChannel =
            new ChannelDescription<>("Table", "Annotated sequence or list of sequences", GeneralClcTabular.class,"output_table");

    /**
     * Registers the sequence channel for both input and output, because the annotated inputs are
     * posted back on it, and registers the table channel as output only.
     */
    public FindOpenReadingFrames(ApplicationContext applicationContext)
    {
        super(applicationContext);
        addInputOutputChannel(sequencesChannel.createDefaultInputOutputChannel());
        addOutputChannel(tableChannel.createDefaultOutputChannel());
    }

    /**
     * Switches table creation on only when the table channel is in use, and switches feature
     * annotation on only when the sequence channel is in use. The changes go through an
     * interpreter that wraps getParameters().
     */
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> channelDescriptions, Target<String> target)
    {
        OpenReadingFramesParameters parameters = new OpenReadingFramesParameters(getParameters());
        if (channelDescriptions.contains(tableChannel))
        {
            parameters.createTable.put(true);
        }
        else
        {
            parameters.createTable.put(false);
        }
        if (channelDescriptions.contains(sequencesChannel))
        {
            parameters.addFeatures.put(true);
        }
        else
        {
            parameters.addFeatures.put(false);
        }
    }

    /**
     * Builds the base parameter object and then resets it to the reading-frame defaults through
     * the interpreter.
     */
    @Override
    public AlgoParameters createNewDefaultParameterObject()
    {
        AlgoParameters parameters = super.createNewDefaultParameterObject();
        new OpenReadingFramesParameters(parameters).setToDefault();
        return parameters;
    }

    @Override
    public String getName()
    {
        return "Find Open Reading Frames";
    }

    /** Description method required by Algo */
    @Override
    public String getClassKey()
    {
        return CLASS_KEY;
    }

    /** Description method required by Algo */
    public double getVersion()
    {
        return 1.6;
    }

    /**
     * Runs one pass over every input object: it searches each contained sequence, queues the
     * annotation of that object, posts the object, and finally builds the table if any frame was
     * found at all.
     */
    @Override
    public void calculate(final OutputHandler outputHandler, CallableExecutor executor) throws AlgoException, InterruptedException
    {
        parameters = new OpenReadingFramesParameters(getParameters());
        addFeatures = parameters.addFeatures.get();
        bothStrands = parameters.bothStrands.get();
        createTable = parameters.createTable.get();
        geneticCodeNumber = parameters.geneticCode.getCodeNumber();
        minLength = parameters.minLength.get();
        openEndedSequence = parameters.openEndedSequence.get();
        stopCodonIncluded = parameters.stopCodonIncluded.get();
        startCodonMode = parameters.startCodonMode.get();

        // Used as the denominator for progress, so that each sequence's share of the progress bar
        // is its own length divided by this value.
        final double sequenceCount = SequenceTools.getSequenceLength(SequenceType.ALL, getInputObjectsIterator());
        final OutputChannel outputChannel = getOutputChannel(sequencesChannel);
        // Every input object is posted on the sequence channel between startPosting and
        // endPosting, whether or not it gained features.
        outputChannel.startPosting();
        int featureCountTotal = 0;
        // Holds one entry per sequence across all inputs, in input order, with null where nothing
        // was found. buildTable depends on this order to match entries with sequences.
        List<List<Feature>> allFeatures = new ArrayList<>(); // Table in the end
        Iterator<?> inputObjects = getInputObjectsIteratorProvider().iterator();
        while (inputObjects.hasNext())
        {
            ClcObject object = (ClcObject) inputObjects.next();
            // Indexed like the sequences inside this object. A single Sequence uses only index 0,
            // and a list uses the same index that modifyAll passes to modify.
            final List<ReadingFrameResult> modificationList = new ArrayList<>(); // One result per sequence, null if nothing was found
            for (Sequence sequence : (Iterable<Sequence>) (Iterable) SequenceTools.getSequenceIterable(SequenceType.ALL, object))
            {
                checkStop();
                // Each sequence gets a child activity sized by its share of the total, and its
                // progress is forced to 1.0 once the search is done.
                Activity currentActivity = getChildMeasurer(sequence.getLength() / sequenceCount);
                ReadingFrameResult result = findReadingFrames(sequence, currentActivity);
                if (currentActivity != null) currentActivity.setProgress(1.0);
                modificationList.add(result);
                if (result != null)
                {
                    allFeatures.add(result.features);
                    featureCountTotal += result.features.size();
                }
                else
                {
                    allFeatures.add(null);
                }
            }
            // Copied into a final local so that the anonymous Callable below can capture it.
            final ClcObject object1 = object;
            outputHandler.postStatus(describeCount(modificationList.size()) + " in " + object1.getName(), this);

            checkStop();
            // The actual editing of the input happens in this Callable, after every sequence of
            // the object has been searched. The undo and event block keeps the whole edit as a
            // single undoable step.
            executor.execute(new Callable<Object>()
                             {
                                 @Override
                                 public Object call() throws Exception
                                 {
                                     if (object1 instanceof Sequence)
                                     {
                                         Sequence workingSequence = (Sequence) object1;
                                         // A plain sequence has exactly one search result, which
                                         // is at index 0.
                                         ReadingFrameResult result = modificationList.get(0);

                                         {
                                             workingSequence.startUndoAndEventBlock(getName());
                                             if (result != null)
                                             {
                                                 if (addFeatures)
                                                 {
                                                     addFeaturesTo(workingSequence, result);
                                                 }
                                             }
                                         }
                                         // History is added even when the result is null, in which
                                         // case the comment reads "Found no reading frames".
                                         workingSequence.addHistory(createResultHistory(result, object1));
                                         workingSequence.endUndoAndEventBlock();
                                     }
                                     else  // List
                                     {
                                         SequenceList sequenceList = (SequenceList) object1;
                                         // A mutable flag the anonymous Modifier can set; a plain
                                         // local boolean could not be assigned from inside it.
                                         final SingleBool objectModified = new SingleBool(false);

                                         sequenceList.startUndoAndEventBlock(getName());
                                         sequenceList.startNoChildHistoriesBlock(); // So that the list gets a single history entry
                                         try
                                         {
                                             // Walks every element of the list, from index 0 up to
                                             // its size. Each element receives the result stored
                                             // at the same index, plus its own history entry when
                                             // it is a Sequence.
                                             sequenceList.asIoListofBasicSequences().modifyAll(new IoList.Modifier<BasicSequence, BasicSequence>()
                                             {
                                                 @Override
                                                 public BasicSequence modify(int index, BasicSequence item)
                                                 {
                                                     ReadingFrameResult result = modificationList.get(index);
                                                     if (result != null)
                                                     {
                                                         if (addFeatures)
                                                         {
                                                             addFeaturesTo(item, result);
                                                             objectModified.b = true;
                                                         }
                                                     }
                                                     if (item instanceof Sequence)
                                                     {
                                                         ((Sequence) item).addHistory(createResultHistory(result, object1));
                                                     }
                                                     return item;
                                                 }
                                             }, 0, sequenceList.size(), NullActivity.INSTANCE);
                                         }
                                         catch (InterruptedException e)
                                         {
                                             // Interruption while modifying the list is ignored
                                         }
                                         {
                                             // The child-history block is closed before the list's
                                             // own entry is added, so that entry is recorded on
                                             // the list.
                                             object1.endNoChildHistoriesBlock();
                                             if (objectModified.b) // If one or more sequences were modified, the list gets one history entry
                                             {
                                                 object1.addHistory(createListHistory(modificationList, object1));
                                             }
                                         }
                                         object1.endUndoAndEventBlock();
                                     }
                                     return null;
                                 }
                             });
            // The object is posted to the output handler only when features are being added. It
            // goes to the sequence channel in either case.
            if (addFeatures)
            {
                outputHandler.postOutputObjects(CreateList.of(object1), this);
            }
            outputChannel.postOutputObject((NucleotideSequenceSource) object1);
        }
        outputChannel.endPosting();
        if (createTable)
        {
            // A table is built only when at least one frame was found across all inputs.
            if (featureCountTotal > 0) // There really is anything to report
            {
                GeneralClcTabular table = (GeneralClcTabular) buildTable(allFeatures);
                outputHandler.postOutputObjects(CreateList.of(table), this);
                postToChannel(tableChannel, table);
            }
        }
    }

    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters)
    {
        return new OpenReadingFramesParameters(parameters);
    }

    /**
     * Adds nothing when the list is empty. Results made by findReadingFrames are never empty, so
     * this check only matters for other callers.
     */
    private void addFeaturesTo(BasicSequence sequence, ReadingFrameResult readingFrameResult)
    {
        List<Feature> features = readingFrameResult.features;
        if (!features.isEmpty())
        {
            sequence.addFeatures(features);
        }
    }


    /**
     * Returns null for a sequence without frames, so that a null entry means "nothing found" for
     * all later steps.
     */
    private ReadingFrameResult findReadingFrames(Sequence sequence, Activity activity) throws InterruptedException
    {
        List<Feature> features = collectOrfs(sequence, activity);
        checkStop();
        if (features == null || features.isEmpty())
        {
            return null;
        }
        return new ReadingFrameResult(features);
    }

    /**
      * Collecting the Orfs. But take care of circular sequences
     */
    private List<Feature> collectOrfs(Sequence dna, Activity activity) throws InterruptedException
    {
        // A circular sequence is searched through a CircularSequenceHelper, so frames that cross
        // the origin can be found. The hits are mapped back to the original coordinates at the
        // end.
        List<Feature>   orfs;
        Sequence workingSequence = dna;
        boolean circular = !dna. isLinear();
        if (circular)
        {
            workingSequence = new CircularSequenceHelper(dna);
        }
        // Start codons are resolved again for each sequence, but the table and list they come from
        // are cached in fields.
        List<byte[]> startCodons = getStartCodons();
        Translator               translator  = null;
        // The translator follows the alphabet: "DNA" selects the DNA table, and any other alphabet
        // selects the RNA table. Both use the chosen genetic code number.
        if (workingSequence.getAlphabetType().equals("DNA"))
        {
            translator = TranslatorTools.getDnaToProteinTranslator(geneticCodeNumber);
        }
        else
        {
            translator = TranslatorTools.getRnaToProteinTranslator(geneticCodeNumber);
        }

        // When both strands are searched, each strand gets half of the activity. Otherwise the
        // plus strand uses all of it.
        orfs = ReadingFrameTools.addOrfs(workingSequence, minLength, translator, startCodons,
                stopCodonIncluded, openEndedSequence, bothStrands ? activity.getChildActivity(0.5) : activity, false);
        checkStop();

        if (bothStrands)
        {
            // Minus-strand frames are added to the same list, so later steps see a single combined
            // list.
            orfs.addAll(ReadingFrameTools.addOrfsNegativeStrand(workingSequence, minLength, translator, startCodons,
                    stopCodonIncluded, openEndedSequence, activity.getChildActivity(0.5)));
        }
        if (workingSequence instanceof CircularSequenceHelper)
        {
            CircularSequenceHelper circularSequenceHelper = (CircularSequenceHelper) workingSequence;
            orfs = circularSequenceHelper.adjustToWrapped(orfs);
        }
        return orfs;
    }

    /**
     * Returns start codons as residue-index triplets in one of three ways: taken from the genetic
     * code table, the single fixed AUG triplet, or parsed from the user's codon strings. Any other
     * mode returns null.
     */
    private List<byte[]> getStartCodons()
    {
        List<byte[]> startCodons = null;
        switch (startCodonMode)
        {
            case CODE:
                if (geneticCodeTable == null)
                {
                    geneticCodeTable = parameters.geneticCode.getCode();
                }
                startCodons = geneticCodeTable.startCodons;
                break;
            case AUG:
                startCodons = new ArrayList<byte[]>();
                startCodons.add(new byte[]{0, 3, 2}); // Residue indices of A, U, G
                break;
            // Each string is read letter by letter as RNA residue indices into a three-byte array.
            // A string must be three letters long: a longer one overruns the array, and a shorter
            // one leaves the remaining bytes at 0.
            case LIST:
                startCodons = new ArrayList<byte[]>();
                if (startCodonList == null)
                {
                    startCodonList = parameters.startCodons.getAll();
                }
                for (int codonNumber = 0; codonNumber < startCodonList.size(); ++codonNumber)
                {
                    char[] chars = startCodonList.get(codonNumber).toCharArray();
                    byte[] startCodon = new byte[3];
                    for (int position = 0; position < chars.length; position++)
                    {
                        startCodon[position] = AlphabetTools.getRnaAlphabet().getResidueIndex(chars[position]);
                    }
                    startCodons.add(startCodon);
                }
                break;
            default:
                break;
        }
        return startCodons;
    }

    /**
     * Builds a table with columns Sequence, Start, End, followed by one column per note of a
     * sample frame. It then adds one row per frame and attaches a history entry with the row
     * count.
     */
    private final ClcObject buildTable(List<List<Feature>> allFeatures)
    {
        if (allFeatures.isEmpty()) return null;
        Feature possibleFirst = null;
        // The loop does not stop at the first hit, so the sample frame is the first frame of the
        // last sequence that has any frames.
        for (List<Feature> features : allFeatures)
        {
            if (features == null || features.isEmpty()) continue;
            possibleFirst = features.get(0);
        }

        //	This find all headers for the ClcTabular Object
        if (possibleFirst == null) // No reading frames reported
        {
            return null;
        }
        List<String> columnNames = new ArrayList<String>();
        List<Integer> noteNumbers = new ArrayList<Integer>(); // For columns that hold values of notes
        int noteCount = 0;
        int isNoteCount = 1; // For making names of actual columns.
        // Notes become headers. A note with a colon after its first character is named by the text
        // before that colon and is marked for value parsing. Any other note becomes "Note 1",
        // "Note 2" and so on. For example, the notes ["Length: 300", "frame +1"] give the headers
        // Length and Note 1, with noteNumbers = [0].
        Object[] notesWithoutNull = possibleFirst.getAnnotation("note");
        for (Object note : notesWithoutNull)
        {
            String noteString = (String) note;
            int colon = noteString.indexOf(':');
            if (colon > 0)
            {
                columnNames.add(noteString.substring(0, colon).trim()); // So that the name can be used as a column name
                noteNumbers.add(noteCount); // Note this is a column with values that can be numbers
            }
            else
            {
                columnNames.add("Note " + isNoteCount); // Generic column name for a note without a label
                ++isNoteCount; // For next time
            }
            ++noteCount;
        }
                // Inserting End, then Start, then Sequence at the front gives the order Sequence,
                // Start, End. The final offset of 3 is the index of the first note column.
                columnNames.add(0, "End");
                columnNames.add(0, "Start");
                int offset = 2;
        // The flags are indexed like the columns. Index 0 is the Sequence column, which is
        // deselected when there is exactly one input sequence.
        boolean[] columnSelect = ArrayTools.createFilled(6, true);
                boolean onlyOneInput = SequenceTools.getSequenceCount(SequenceType.ALL, getInputObjectsIterator()) == 1;
                if (onlyOneInput)
                {
                    columnSelect[0] = false; // Sequence column not necessary when there is only one input sequence
                  }
        columnNames.add(0, "Sequence");
        ++offset;

        int numColumns = columnNames.size();
        String[] columns = columnNames.toArray(new String[0]);
        GeneralClcTabular.Builder tabularBuilder = GeneralClcTabular.createBuilder(getName() + " table", "Find reading frame output", columns, columnSelect);
        // Walks the input sequences again, in the same order calculate used. The iterator advances
        // for every entry, including null ones, so each row stays paired with the right sequence.
        Iterator<Sequence> sequenceIterator = SequenceTools.getSequenceIterator(SequenceType.ALL, getInputObjectsIterator());
        for (List<Feature> ORFs : allFeatures)
        {
            Sequence sequence = sequenceIterator.next();
            if (ORFs == null) continue;
            for (Feature orf : ORFs)
            {
        Region region         = orf. getRegion();

                Serializable[] dataPoints = new Serializable[numColumns];
                if (offset > 2)
                {
                    dataPoints[0] = sequence.getName();
                    // Start is shifted by one and End is not. For example, a region whose first
                    // position has min 9 gets a Start of 10.
                    dataPoints[1] = getStartPosition(region) + 1;
                    dataPoints[2] = getEndPosition(region);
                }
                else
                {
                    dataPoints[0] = getStartPosition(region) + 1;
                    dataPoints[1] = getEndPosition(region);
                }
                int workingOffset = offset;

                Object[] noteArray = orf.getAnnotation("note");
                for (Object note : noteArray)
                {
                    String noteString = (String) note;
                    // workingOffset minus offset is the note's index within this frame. That index
                    // is compared against the note positions that were marked as labelled in the
                    // sample frame.
                    if (noteNumbers.contains(workingOffset - offset)) // This is a note that we should format as a column
                    {
                        int colon = noteString.indexOf(':');
                        // When the first colon is the one right after an "http" prefix, the whole
                        // note is stored unchanged rather than split at that colon.
                        if (noteString.indexOf("http:") + "http".length() == colon) // A link is kept as it is
                        {
                            dataPoints[workingOffset] = noteString;
                        }
                        else
                        {
                            String value = noteString.substring(colon + 1).trim();
                            // A value counts as a number only when US-format parsing consumes all
                            // of it. For example, "1,200" becomes 1200, but "12 bp" stops at index
                            // 2 and stays text. An empty value also passes with index 0, and then
                            // the null returned by parse is stored.
                            NumberFormat nf = NumberFormat.getInstance(Locale.US);
                            ParsePosition pp = new ParsePosition(0);
                            Number one = nf.parse(value, pp);
                            if (pp.getIndex() == value.length())
                            {
                                dataPoints[workingOffset] = one; //Is a number
                            }
                            else
                            {
                                dataPoints[workingOffset] = value;
                            }
                        }
                    }
                    else
                    {
                        // Notes without a label are stored trimmed, in their own column.
                        dataPoints[workingOffset] = noteString. trim();
                    }
                    ++workingOffset;
                }
                tabularBuilder.addRow(sequence, region, dataPoints);
            }
        }
        GeneralClcTabular table = tabularBuilder.finish();
        // The history entry is added inside a no-undo block, so it is not recorded as an undoable
        // step, and the table is then marked dirty.
        table.startNoUndoBlock();
        HistoryEntry entry = createCountHistory(table.getRowCount());
        table.addHistory(entry);
        table.endNoUndoBlock();
        table.setDirty(true);
        return table;
    }


    private int getStartPosition(Region region)
    {
        // Uses the smallest position of the first interval, so a region made of several intervals
        // spans from its first piece.
        return region.getIntervalAt(0).getFirstPos().getMin();
    }

    private int getEndPosition(Region region)
    {
        // Uses the largest position of the last interval.
        return region.getIntervalAt(region.numIntervals() - 1).getLastPos().getMax();
    }

    /**
     * Wraps a single result, which may be null, in a list so the list version can build the entry.
     */
    private HistoryEntry createResultHistory(ReadingFrameResult result, ClcObject object)
    {
        return createListHistory(CreateList.of(result), object);
    }

    /**
     * The entry records the relevant parameters, a comment with the total frame count, and the
     * object it refers to. It relies on calculate having set the parameters field.
     */
    private HistoryEntry createListHistory(List<ReadingFrameResult> resultList, ClcObject sequence)
    {
        HistoryEntry entry = new HistoryEntry(getName(), getApplicationContext());
        parameters.enrichHistoryWithRelevantParameters(entry);
        setCommentFromResults(entry, resultList);
        entry.addReferredObject(sequence);
        return entry;
    }

    /**
     * Used for the table, whose history refers to every input object instead of a single one.
     */
    private HistoryEntry createCountHistory(int rowCount)
    {
        HistoryEntry entry = new HistoryEntry(getName(), getApplicationContext());
        parameters.enrichHistoryWithRelevantParameters(entry);
        setCommentForCount(entry, rowCount);
        Iterator<?> objects = getInputObjectsIteratorProvider().iterator();
        while (objects.hasNext())
        {
            entry.addReferredObject((ClcObject) objects.next());
        }
        return entry;
    }


    /**
     * Null results add nothing, so a list with no hits gives a count of 0.
     */
    private void setCommentFromResults(HistoryEntry entry, List<ReadingFrameResult> resultList)
    {
        int count = 0;
        for (ReadingFrameResult result : resultList)
        {
            if (result == null || result.features == null) continue;
            count += result.features.size();
        }
        setCommentForCount(entry, count);
    }


    private void setCommentForCount(HistoryEntry entry, int count)
    {
        entry.setComment(describeCount(count));
    }


    /**
     * Returns "Found 1 reading frame" for 1, "Found no reading frames" for 0, and for any other
     * count, 7 for example, "Found 7 reading frames".
     */
    private String describeCount(int count)
    {
        if (count == 1)
        {
            return "Found 1 reading frame";
        }
        if (count == 0)
        {
            return "Found no reading frames";
        }
        return "Found " + (count) + " reading frames";
    }

    /**
        * Following methods from PermissionController
     */
    public Permissions getDeniedPermissions(ClcObject object, Object activeMonitors)
    {
        // While the tool runs, other code may not change residues or insert and delete them.
        // Either change would invalidate the frame positions found.
        return Permissions.union(Permissions.SEQUENCE_CHANGE_RESIDUES, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES);
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject object, Object activeMonitors)
    {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject object, Object activeMonitors)
    {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getReservedPermissions(ClcObject object, Object activeMonitors)
    {
        // The tool reserves the right to add features, which is the only edit it makes to its
        // inputs.
        return Permissions.SEQUENCE_ADD_FEATURES;
    }

    /**
     * Private class holding the features found in one sequence
     */
    private class ReadingFrameResult
    {
        /**
         * Set once in the constructor. When created by findReadingFrames, the list is never null
         * or empty.
         */
        public List<Feature> features;

        public ReadingFrameResult(List<Feature> features)
        {
            this.features = features;
        }
    }

    /**
     * Short text describing what the tool is doing while it runs.
     */
    public String getReason()
    {
        return "Searching for open reading frames";
    }

}
