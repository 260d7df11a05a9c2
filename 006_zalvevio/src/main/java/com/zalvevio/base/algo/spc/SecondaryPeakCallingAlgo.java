/*
 * Calls secondary peaks from sequence trace data. For each input object it edits the object
 * returned by createObject, renamed with a "Secondary Peaks" tag, and scans every sequence that
 * has a trace. At each called base it looks inside the base's peak interval for another channel
 * with a high enough and well-shaped peak, and where one is found it replaces the base with N or
 * an ambiguity consensus. calculate copies the parameters into the fields fraction,
 * peakSlopeStringency and alwaysN, which getSequenceModification reads, so they must be set before
 * any sequence is scanned. Changes are computed first as one ChangeList per sequence, and the
 * symbols, features and history are written to the objects only inside a Callable handed to
 * objectModificationExecutor.
 */
package com.zalvevio.base.algo.spc;

import com.zalvevio.api.base.algo.spc.SecondaryPeakCallingParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.tools.SequenceEvaluator;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.clc.migration.MigrationRegistry;
import com.zalvevio.api.clc.migration.NoMigration;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Secondary Peak Calling
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class SecondaryPeakCallingAlgo extends Algo implements PermissionController {
    public static final String NAME = "Secondary Peak Calling";
    public static final String CLASSKEY = "secondary_peak_calling";
    /**
     * Returned by getVersion; the static block below registers that workflows moving from 3.2 to
     * 3.3 cannot be migrated automatically.
     */
    public static final double VERSION = 3.4;
    public static long algoVersionUID = 248008905128529L;
    /**
     * Appended to each output object's name through AlgoOutputNamingTools.createExtraTaggedName.
     */
    private final static String SECONDARY_PEAKS_TAG = "Secondary Peaks";
    /**
     * Minimum height of another channel's maximum, as a multiple of the called peak's height, for
     * that channel to count as a secondary peak; assigned at the start of calculate.
     */
    private double fraction;
    /**
     * Multiplier in the slope factor that scales how steep a secondary peak's flanks must be
     * compared with the called peak's flanks.
     */
    private double peakSlopeStringency;
    /**
     * Chooses between always writing the alphabet's most ambiguous symbol (mode N) and writing the
     * consensus of the called and secondary symbols.
     */
    private SecondaryPeakCallingParameters.PeakAmbiguousMode alwaysN;

    /**
     * The input and output descriptions share name, label and type and differ only in their
     * direction string.
     */
    public final static ChannelDescription<NucleotideSequenceSource> SEQUENCE_CHANNEL =
            new ChannelDescription<>("Nucleotide Sequence", "Sequences",
                    NucleotideSequenceSource.class, "input");
    public final static ChannelDescription<NucleotideSequenceSource> SEQUENCE_OUTPUT_CHANNEL =
            new ChannelDescription<>("Nucleotide Sequence", "Sequences",
                    NucleotideSequenceSource.class, "output");

    /**
     * Instantiates the class.
     *
     * @param applicationContext the application context instance
     */
    public SecondaryPeakCallingAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        // One input channel and one output channel are registered; calculate reads the input
        // iterator and posts to SEQUENCE_OUTPUT_CHANNEL.
        addInputChannel(SEQUENCE_CHANNEL.createDefaultInputChannel());
        addOutputChannel(SEQUENCE_OUTPUT_CHANNEL.createDefaultOutputChannel());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "Secondary Peak Calling";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new SecondaryPeakCallingParameters(parameters);
    }

    //*******************************************************************
    // Calculation
    //*******************************************************************

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkParametersAndInput(Target<String> problems) {
        // Counts regular sequences over all inputs; past 100000 a problem is recorded, but the
        // loop below still runs so trace problems are reported as well.
        long totalSequenceCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, getInputObjectsIterator());
        if (totalSequenceCount > 100000) {
            problems.put("Too many input sequences.");
        }
        for (ClcObject inputObject : getInputObjectsIteratorProvider()) {
            // Ends true only when the object has at least one regular sequence and none of them
            // carries trace data; an object with no regular sequences reports nothing.
            boolean missingTraceData = false;
            for (BasicSequence bs : SequenceTools.getBasicSequenceIterable(SequenceType.REGULAR, inputObject)) {
                if (TraceDataTools.hasTraceData(bs)) {
                    missingTraceData = false;
                    break;
                } else {
                    missingTraceData = true;
                }
            }
            if (missingTraceData) {
                problems.put("Input \"" + inputObject.getName() + "\" did not have any trace data");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void calculate(final OutputHandler handler, final CallableExecutor objectModificationExecutor)
            throws AlgoException, InterruptedException {
        SecondaryPeakCallingParameters pm = new SecondaryPeakCallingParameters(getParameters());
        fraction = pm.fraction.get();
        peakSlopeStringency = pm.peakSlopeStringency.get();
        alwaysN = pm.ambiguousMode.get();
        final boolean addFeatures = pm.addFeatures.get();

        StringBuffer unexpectedModificationDescriptions = new StringBuffer();
        final List<NucleotideSequenceSource> modifiedObjects = new ArrayList<>();

        // Materialised into an array because the loop below indexes the objects.
        ClcObject[] objects = getObjects(getInputObjectsIterator());

        List<Sequence> includedSequences = SequenceTools.getSequences(
                SequenceType.ALL, objects, getSequenceEvaluator());
        // Total length of all included sequences over all objects; each sequence's child measurer
        // gets its own length divided by this sum, so sequences of 300 and 700 symbols get shares
        // 0.3 and 0.7.
        double jobLength = 0;
        for (Sequence s : includedSequences) {
            jobLength += getTimeComplexity(s);
        }

        TemporaryObjectManager tom = new TemporaryObjectManager();

        try {
            for (int i = 0; i < objects.length; i++) {
                final ClcObject origObject = objects[i];
                // The object from createObject is what gets renamed, edited and posted; origObject
                // supplies only the old name and the object referred to in the history entries.
                final ClcObject object = origObject.createObject();
                // Registered so the finally block disposes it unless it ends up in modifiedObjects
                // and is deregistered before posting.
                tom.registerClcObject(object);

                String oldname = origObject.getName();
                // The rename happens in a no-undo block.
                object.startNoUndoBlock();
                object.setName(AlgoOutputNamingTools.createExtraTaggedName(oldname, SECONDARY_PEAKS_TAG));
                object.endNoUndoBlock();
                // Sequences come from the new object, so the arrays and changes computed below
                // belong to the objects that the Callable edits.
                List<Sequence> sequences = SequenceTools.getSequences(SequenceType.ALL, object, getSequenceEvaluator());
                final List<ChangeList> modificationList = new ArrayList<>();
                final ArrayList<ArrayList<Feature>> featuresList = new ArrayList<>();
                // modificationList, featuresList and modifiedSequences are parallel: entry k of
                // each belongs to sequences.get(k).
                final byte[][] modifiedSequences = new byte[sequences.size()][];
                int k = 0;
                for (Iterator<Sequence> j = sequences.iterator(); j.hasNext(); k++) {
                    // Checked before and after each sequence so a cancel stops the scan between
                    // sequences.
                    checkStop();
                    Sequence sequence = j.next();
                    double currentJobLength = getTimeComplexity(sequence);
                    Activity childMeasurer = getChildMeasurer(currentJobLength / jobLength);
                    // Null when the sequence has no trace or no residue changed; modifySequence,
                    // createFeatures and createSequenceHistory each treat null as no changes.
                    ChangeList modification = getSequenceModification(sequence, childMeasurer, handler);
                    // modifySequence writes the changes into the array returned by getSymbols and
                    // returns that same array.
                    modifiedSequences[k] = modifySequence(sequence.getSymbols(), modification);
                    ArrayList<Feature> features = createFeatures(sequence.getAlphabet(), modification);
                    if (childMeasurer != null) {
                        childMeasurer.setProgress(1);
                    }
                    if (modification != null) {
                        // ChangeList.getInfoOnUnexpectedModification returns null, so with this
                        // ChangeList nothing is appended here.
                        String unexpectedModificationDescription = modification.getInfoOnUnexpectedModification(sequence);
                        if (unexpectedModificationDescription != null) {
                            unexpectedModificationDescriptions.append(unexpectedModificationDescription).append('\n');
                        }
                    }
                    checkStop();
                    modificationList.add(modification);
                    featuresList.add(features);
                }
                checkStop();
                // Symbols, features and history are written only inside this Callable, after every
                // sequence of the object has been scanned.
                objectModificationExecutor.execute(new Callable<Object>() {

                    @Override
                    public Object call() throws Exception {
                        // For a single sequence object only index 0 of the parallel lists is used;
                        // replacement, history and features share one no-undo block.
                        if (object instanceof NucleotideSequence) {
                            int j = 0;
                            NucleotideSequence sequence = (NucleotideSequence) sequences.get(j);
                            sequence.startNoUndoBlock();
                            ChangeList modification = modificationList.get(j);
                            byte[] newSequence = modifiedSequences[j];
                            sequence.replaceSymbols(newSequence, 0, sequence.getLength());
                            sequence.addHistory(createSequenceHistory(modification, origObject));
                            if (addFeatures) {
                                sequence.addFeatures(featuresList.get(j));
                            }
                            sequence.endNoUndoBlock();
                            modifiedObjects.add(sequence);
                        } else {
                            // For a list, each sequence gets its own history entry inside a
                            // no-child-histories block, and after that block ends the list gets
                            // one entry referring to origObject.
                            object.startNoUndoBlock();
                            object.startNoChildHistoriesBlock();
                            for (int j = 0; j < sequences.size(); j++) {
                                NucleotideSequence sequence = (NucleotideSequence) sequences.get(j);
                                ChangeList modification = modificationList.get(j);
                                byte[] newSequence = modifiedSequences[j];
                                sequence.replaceSymbols(newSequence, 0, sequence.getLength());
                                sequence.addHistory(createSequenceHistory(modification, origObject));
                                if (addFeatures) {
                                    sequence.addFeatures(featuresList.get(j));
                                }
                            }
                            modifiedObjects.add((NucleotideSequenceList) object);
                            object.endNoChildHistoriesBlock();
                            object.addHistory(createSequenceHistory(origObject));
                            object.endNoUndoBlock();
                        }
                        return null;
                    }
                });
            }
            // Messages gathered over all objects are posted once, joined by newlines.
            if (unexpectedModificationDescriptions.length() > 0) {
                handler.postMessage(unexpectedModificationDescriptions.toString(), this);
            }
            // Posted objects are deregistered first so the disposeAll in the finally block leaves
            // them alone.
            tom.deregisterClcObjects(modifiedObjects);
            post(SEQUENCE_OUTPUT_CHANNEL, handler, modifiedObjects);
        } finally {
            tom.disposeAll();
        }
    }

    /**
     * Maps a symbol index to its peak sample; for a reverse trace peaks are read from the other
     * end, so index 0 of a length 10 sequence reads peak 9.
     */
    private static int getPeakSampleFromTraceAtIndex(TraceData trace, int index, int length) {
        if (trace.isReverse()) {
            return trace.getPeak(length - 1 - index);
        } else {
            return trace.getPeak(index);
        }
    }

    /**
     * For a complemented trace channel 3 - nucIndex is read (0 and 3 swap, 1 and 2 swap), so
     * callers can pass the symbol index of the sequence as shown.
     */
    private static int getSampleValueFromTraceAtIndex(TraceData trace, int sample, int nucIndex) {
        if (trace.isComplemented()) {
            return trace.getSample(sample, 3 - nucIndex);
        } else {
            return trace.getSample(sample, nucIndex);
        }
    }

    /**
     * Scans the trace of one sequence and returns the symbol changes for secondary peaks, or null
     * when there is no trace or nothing changed; posts one message per sequence with the count.
     */
    private ChangeList getSequenceModification(Sequence sequence, Activity progressMeasurer, OutputHandler handler) {
        TraceData trace = TraceDataTools.getTraceData(sequence);
        if (trace == null) {
            return null;
        }
        Alphabet alphabet = sequence.getAlphabet();
        ChangeList changes = new ChangeList(alphabet);

        int length = sequence.getLength();
        Region region = TrimTools.getGoodRegion(sequence);
        ByteIterator symbolIterator = sequence.getSymbolIterator();
        for (int i = 0; i < length; i++) {
            byte oldSymbol = symbolIterator.next();
            // Only symbol indices below 4, which match the four trace channels, inside the good
            // region from TrimTools are examined; other symbols are left as they are.
            if (oldSymbol < 4 && region.isInRegion(i, false)) {
                int peakSample = getPeakSampleFromTraceAtIndex(trace, i, length);
                int peakSampleValue = getSampleValueFromTraceAtIndex(trace, peakSample, oldSymbol);
                // The interval runs from midway to the previous peak to midway to the next peak;
                // with peaks at 100, 112 and 125 the base at 112 gets samples 106 to 118. The
                // first base starts at sample 0 and the last ends at the final sample.
                int peakIntervalStart = i > 0
                        ? (peakSample + getPeakSampleFromTraceAtIndex(trace, i - 1, length)) / 2
                        : 0;
                int peakIntervalEnd = i < length - 1
                        ? (peakSample + getPeakSampleFromTraceAtIndex(trace, i + 1, length)) / 2
                        : trace.getNrOfSamples() - 1;

                // Starts with the called base; if no other channel qualifies the list keeps size 1
                // and no change is made.
                List<SampleDetails> symbols = CreateList.of(new SampleDetails(oldSymbol, peakSampleValue));
                // The backward slope is positive when the called channel rises toward its peak,
                // and the forward slope is negative when it falls after it.
                double peakBackwardSlope = avgSlope(trace, oldSymbol, peakSample, peakSampleValue, peakIntervalStart, false);
                double peakForwardSlope = avgSlope(trace, oldSymbol, peakSample, peakSampleValue, peakIntervalEnd, true);

                // Unless the called channel climbs by at least 1 per sample into its peak and
                // drops by at least 1 per sample after it, the base is left unchanged.
                if (peakBackwardSlope < 1 || peakForwardSlope > -1) {
                    // The slope has reversed, so most likely this is just an artifact.

                } else {
                    for (byte nucIndex = 0; nucIndex < 4; nucIndex++) {
                        if (nucIndex != oldSymbol) {
                            // Starting maxSampleValue at 0 means a channel that never rises above
                            // 0 in the interval keeps maxSample -1 and is skipped; on ties the
                            // earliest sample wins.
                            int maxSample = -1;
                            int maxSampleValue = 0;
                            for (int sampleIndex = peakIntervalStart; sampleIndex <= peakIntervalEnd; sampleIndex++) {
                                int sampleValue = getSampleValueFromTraceAtIndex(trace, sampleIndex, nucIndex);
                                if (sampleValue > maxSampleValue) {
                                    maxSample = sampleIndex;
                                    maxSampleValue = sampleValue;
                                }
                            }
                            // With fraction 0.35 and a called peak of 1000, another channel's
                            // maximum must be at least 350.
                            if (maxSample != -1 && maxSampleValue >= peakSampleValue * fraction) {
                                // The secondary peak's slopes use windows as wide as the called
                                // peak's backward and forward half-intervals, moved to centre on
                                // the secondary maximum and clamped to the first and last sample.
                                double backwardsSlope = avgSlope(trace, nucIndex, maxSample, maxSampleValue,
                                        Math.max(maxSample - (peakSample - peakIntervalStart), 0), false);
                                double forwardSlope = avgSlope(trace, nucIndex, maxSample, maxSampleValue,
                                        Math.min(maxSample + (peakIntervalEnd - peakSample), trace.getNrOfSamples() - 1),
                                        true);

                                // With stringency 1, a secondary maximum of 500 and a called peak
                                // of 1000 the factor is 0.25; a called backward slope of 100 then
                                // needs a secondary backward slope of at least 25, and a forward
                                // slope of -90 needs at most -22.5.
                                final double slopeFactor = peakSlopeStringency * maxSampleValue / (peakSampleValue * 2);
                                // A secondary maximum whose flanks do not fall away on both sides
                                // is taken as part of a neighbouring peak or noise and rejected.
                                if (backwardsSlope<0 || forwardSlope>0) {
                                    // The slope has reversed, so most likely this is just an artifact.
                                    continue;
                                }
                                
                                if (backwardsSlope < peakBackwardSlope * slopeFactor) {
                                    continue;
                                }

                                if (forwardSlope > peakForwardSlope * slopeFactor) {
                                    continue;
                                }

                                // The secondary channel qualifies and is recorded with its maximum
                                // height, which createFeatures later uses for the peak ratio.
                                symbols.add(new SampleDetails(nucIndex, maxSampleValue));
                            }
                        }
                    }
                    // At least one secondary channel qualified, so the base becomes ambiguous.
                    if (symbols.size() != 1) {
                        byte newSymbol;
                        if (alwaysN == SecondaryPeakCallingParameters.PeakAmbiguousMode.N) {
                            newSymbol = alphabet.getMostAmbiguousSymbolIndex();
                        } else {
                            newSymbol = alphabet.getConsensus(getSymbolsFromSampleDetails(symbols));
                        }
                        // A change is recorded only when the new symbol differs from the old one.
                        if (newSymbol != oldSymbol) {
                            changes.list.add(new SymbolChange(i, oldSymbol, newSymbol, peakSampleValue, symbols));
                        }
                    }
                }
            }
        }

        // A message is posted even when nothing changed; the history entry is still written for
        // such sequences, only without a change comment.
        String suffix = " on sequence " + sequence.getName();
        if (changes.list.size() == 0) {
            handler.postMessage("Changed no residues" + suffix + " adding attempt to history", this);
        } else if (changes.list.size() == 1) {
            handler.postMessage("Changed 1 residues" + suffix, this);
        } else {
            handler.postMessage("Changed " + changes.list.size() + " residues" + suffix, this);
        }
        // Returning null instead of an empty list tells calculate and its helpers that nothing
        // changed.
        if (changes.list.size() == 0) {
            return null;
        }

        return changes;
    }

    /**
     * The sum of step differences telescopes to (value at the peak minus value at intervalExtreme)
     * divided by (peak minus intervalExtreme); a backward walk from 1000 at sample 112 to 400 at
     * sample 106 gives 600 / 6 = 100, and a forward walk falling to 100 at 118 gives 900 / -6 =
     * -150.
     */
    private static double avgSlope(TraceData trace, byte nucIndex, int maxSample, int maxSampleValue,
                                   int intervalExtreme, boolean forwardDirection) {
        double slopeSum = 0;
        int prevSampleValue = maxSampleValue;
        for (int sampleIndex = maxSample + (forwardDirection ? 1 : -1);
             forwardDirection ? sampleIndex <= intervalExtreme : sampleIndex >= intervalExtreme;
             sampleIndex += forwardDirection ? 1 : -1) {
            int sampleValue = getSampleValueFromTraceAtIndex(trace, sampleIndex, nucIndex);
            slopeSum += (prevSampleValue - sampleValue);
            prevSampleValue = sampleValue;
        }
        return slopeSum / (maxSample - intervalExtreme);
    }

    /**
     * Changes are written in place at their positions and the same array is returned; with null it
     * is returned unchanged.
     */
    private byte[] modifySequence(byte[] sequence, ChangeList modifications) {
        if (modifications == null) {
            return sequence;
        }
        for (Iterator<SymbolChange> i = modifications.list.iterator(); i.hasNext(); ) {
            SymbolChange change = i.next();
            sequence[change.position] = change.newSymbol;
        }

        return sequence;
    }

    /**
     * Builds one variation feature per change, covering only the changed position, with a note
     * giving the old symbol and one note per secondary channel with its peak ratio.
     */
    private ArrayList<Feature> createFeatures(Alphabet alphabet, ChangeList modifications) {
        if (modifications == null) {
            return new ArrayList<>();
        }
        ArrayList<Feature> features = new ArrayList<>();
        NumberFormat nf = NumberFormat.getNumberInstance();
        for (SymbolChange change : modifications.list) {
            Feature feature = new Feature("Secondary peak", new Region(change.position, change.position + 1), FeatureTypes.VARIATION);

            feature.addAnnotation("note", "Before: " + alphabet.getSymbol(change.oldSymbol).getCharName());
            for (SampleDetails details : change.details) {
                // The called base's own entry in details is skipped so only secondary channels get
                // a ratio note.
                if (details.newSymbol == change.oldSymbol) {
                    continue;
                }

                // A secondary maximum of 600 against a called peak of 1000 gives a ratio of 0.6,
                // formatted with the default locale's NumberFormat.
                String peakRatio = nf.format((double) details.newSampleValue / (double) change.oldSampleValue);
                feature.addAnnotation("note", "Peak ratio (" + alphabet.getSymbol(details.newSymbol).getCharName() + "): " + peakRatio);
            }

            features.add(feature);
        }
        return features;
    }

    /**
     * Returns an estimate of the complexity of performing the algorithm on the given Sequence as a number proportional
     * to the expected average runtime. Is used by <CODE>calculate</CODE> for scaling progress reporting.
     *
     * @param sequence The sequence.
     * @return A number proportional to the expected running time for performing the algorithm on the given sequence.
     */
    protected double getTimeComplexity(Sequence sequence) {
        // Symbol count, so progress shares in calculate are proportional to sequence length.
        return sequence.getLength();
    }

    public SequenceEvaluator getSequenceEvaluator() {
        // Used for both getSequences calls in calculate, so the sequences summed into jobLength
        // and the ones scanned are filtered the same way.
        return SequenceTools.REMOVE_EMPTY;
    }

    /**
     * Base history entry holding the algorithm name, the relevant parameters and a reference to
     * the input object; used alone for list objects and extended for single sequences.
     */
    protected HistoryEntry createSequenceHistory(ClcObject inputObject) {
        HistoryEntry entry = new HistoryEntry(getName(), getApplicationContext());
        SecondaryPeakCallingParameters p = new SecondaryPeakCallingParameters(getParameters());
        p.enrichHistoryEntryWithRelevantParameters(entry);
        entry.addReferredObject(inputObject);
        return entry;
    }

    /**
     * Adds a comment with one "Change: position: old -> new" line per change, positions 1-based,
     * with a line separator between lines but none after the last.
     */
    HistoryEntry createSequenceHistory(ChangeList list, ClcObject inputObject) {
        HistoryEntry entry = createSequenceHistory(inputObject);
        if (list != null) {
            StringBuffer sb = new StringBuffer();
            for (Iterator<SymbolChange> i = list.list.iterator(); i.hasNext(); ) {
                SymbolChange change = i.next();
                sb.append("Change: ");
                sb.append(change.position + 1);
                sb.append(": ");
                sb.append(list.alphabet.getSymbol(change.oldSymbol).getCharName());
                sb.append(" -> ");
                sb.append(list.alphabet.getSymbol(change.newSymbol).getCharName());
                if (i.hasNext()) {
                    sb.append(Platform.getLineSeparator());
                }
            }
            entry.setComment(sb.toString());
        }
        return entry;
    }

    /**
     * Holds the changes for one sequence together with the alphabet used to turn symbol indices
     * into names in history comments.
     */
    private class ChangeList {
        public Alphabet alphabet;
        public List<SymbolChange> list;

        public ChangeList(Alphabet alphabet) {
            this.alphabet = alphabet;
            this.list = new ArrayList<>();
        }

        /**
         * Returns null, which calculate reads as nothing to report.
         */
        public String getInfoOnUnexpectedModification(Sequence sequence) {
            return null;
        }
    }

    /**
     * One replaced residue: its 0-based position, old and new symbol indices, the called peak's
     * height and the channels that produced the ambiguity.
     */
    private class SymbolChange {
        public int position;
        public byte oldSymbol;
        public byte newSymbol;
        public int oldSampleValue;
        public List<SampleDetails> details;

        public SymbolChange(int position, byte oldSymbol, byte newSymbol, int oldSampleValue, List<SampleDetails> details) {
            this.position = position;
            this.oldSymbol = oldSymbol;
            this.newSymbol = newSymbol;
            this.oldSampleValue = oldSampleValue;
            this.details = details;
        }
    }

    /**
     * A channel's symbol index with its peak height inside the called base's interval; the first
     * entry of each list is the called base itself.
     */
    private class SampleDetails {
        public byte newSymbol;
        public int newSampleValue;

        public SampleDetails(byte newSymbol, int newSampleValue) {
            this.newSymbol = newSymbol;
            this.newSampleValue = newSampleValue;
        }
    }

    /**
     * Extracts the symbol indices, called base included, for Alphabet.getConsensus.
     */
    private List<Byte> getSymbolsFromSampleDetails(List<SampleDetails> list) {
        List<Byte> result = CreateList.of();
        for (SampleDetails details : list) {
            result.add(details.newSymbol);
        }
        return result;
    }

    /**
     * Returns the permissions this algorithm needs exclusive access to on the given object.
     *
     * @param object           The ClcObject that this algorithm wants exclusive access to
     * @param permissionSeeker Who wants the permissions
     * @return The permissions this algorithm needs exclusive access to on the given object.
     */
    public Permissions getDeniedPermissions(ClcObject object, Object permissionSeeker) {
        // Returns residue change permission for any object, whatever the seeker.
        return Permissions.SEQUENCE_CHANGE_RESIDUES;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject object, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    /**
     * Returns the permissions the calling context should warn the user about if he has.
     *
     * @param object           The ClcObject who might be warned about
     * @param permissionSeeker Who wants the permissions
     * @return The permissions for the context to warn about.
     */
    public Permissions getWarnPermissions(ClcObject object, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    /**
     * Returns the permissions this algorithm temporarily needs OTHERS to not have on the given object.
     *
     * @param object           The ClcObject in which this algorithm makes changes
     * @param permissionSeeker Who wants the permissions
     * @return The permissions this algorithm needs exclusive access to on the given object.
     */
    @Override
    public Permissions getReservedPermissions(ClcObject object, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    /**
     * Returns an explanation of why this algorithm needs the Permissions returned by <code>getDeniedPermissions
     * (ClcObject)</code>.
     *
     * @return An explanation of why this algorithm needs the Permissions
     */
    public String getReason() {
        return "Secondary peak calling is being performed";
    }

    @Override
    public String getClassKey() {
        return CLASSKEY;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    /**
     * Relies on getElementCount matching the number of elements the iterator returns.
     */
    private ClcObject[] getObjects(KnownEndIterator<? extends ClcObject> iterator) {
        ClcObject[] res = new ClcObject[iterator.getElementCount()];
        int i = 0;
        while (iterator.hasNext()) {
            res[i] = iterator.next();
            i++;
        }
        return res;
    }

    static {
        // Declares that versions 3.2 and 3.3 differ in channels, so saved workflows must have this
        // tool replaced by hand.
        MigrationRegistry.registerMigration(CLASSKEY, new NoMigration(3.2, 3.3, "The channels of the Secondary Peak Calling tool have changed, and this tool must be manually replaced in the workflow."));
    }
}
