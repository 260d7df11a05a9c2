/*
 * Replaces called bases with the alphabet's consensus of competing bases, or with its most
 * ambiguous symbol, wherever a sequence's trace shows a second base peaking under the called peak.
 * The input nucleotide sequences and lists are edited in place. calculate reads the parameters
 * into the peakFraction and ambiguousMode fields. For each input object it then runs callPeaks on
 * every sequence, turns the resulting SequenceChanges into edited symbol arrays with applyChanges
 * and into features with buildFeatures, and submits one executor task per object to write symbols,
 * history and optional features inside an undo block. Sequences without trace data pass through
 * unchanged, and the edited objects are posted to the sequence channel and the output handler.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algo.spc.SecondaryPeakCallingParameters;
import com.zalvevio.api.base.algo.spc.SecondaryPeakCallingParameters.PeakAmbiguousMode;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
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
 * 
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class SecondaryPeakCalling extends Algo implements PermissionController
{
    //
    // Constants
    //
    public static final String NAME = "Secondary Peak Calling";
    /**
     * Kept equal to the literal that getClassKey returns; changing only one makes them disagree.
     */
    public static final String CLASS_KEY = "secondary_peak_calling";
    /**
     * Kept equal to the literal that getVersion returns.
     */
    public static final double VERSION = 3.2;
    public static long SERIAL_ID = 3784355921L;
    /**
     * One description serves as both input and output: the constructor registers it as a combined
     * channel, and calculate posts the edited objects back to it.
     */
    public static final ChannelDescription<NucleotideSequenceSource> SEQUENCE_CHANNEL = new ChannelDescription<NucleotideSequenceSource>("Nucleotide Sequence", "Sequences", NucleotideSequenceSource.class, "input");

    /**
     * Minimum height of a competing base's peak as a fraction of the called peak's height, set by
     * calculate before any callPeaks call; for example 0.3 with a called height of 800 requires at
     * least 240.
     */
    private double peakFraction;
    /**
     * Chooses between the most ambiguous symbol (N) and the consensus of candidates when a
     * secondary peak is accepted; set by calculate before callPeaks reads it.
     */
    private PeakAmbiguousMode ambiguousMode;

    /**
     * Constructor. Calls super
     * 
     * @param ac
     */
    public SecondaryPeakCalling(ApplicationContext ac)
    {
        super(ac);
        addInputOutputChannel(SEQUENCE_CHANNEL.createDefaultInputOutputChannel());
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters)
    {
        return new SecondaryPeakCallingParameters(parameters);
    }

    @Override
    public void checkParametersAndInput(Target<String> notesBuffer)
    {
        // More than 100000 regular sequences only adds a note; the check goes on.
        long nseq = SequenceTools.getSequenceCount(SequenceType.REGULAR, getInputObjectsIterator());
        if(nseq > 100000)
            notesBuffer.put("Too many input sequences.");
        // For each input object, one note is added per sequence that comes before its first
        // sequence with trace data, so an object without any traced sequence gets the same note
        // once for each of its sequences.
        Iterator iterator = this.getInputObjectsIteratorProvider().iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            ClcObject object = (ClcObject)iterator.next();
            Iterator iterator1 = SequenceTools.getBasicSequenceIterable(SequenceType.REGULAR, new Object[] {object
            }).iterator();
            // Reports sequences until the first one that has trace data
            do
            {
                if(!iterator1.hasNext())
                    break;
                BasicSequence sequence = (BasicSequence)iterator1.next();
                if(TraceDataTools.hasTraceData(sequence))
                    break;
                notesBuffer.put((new StringBuilder()).append("Input \"").append(object.getName()).append("\" did not have any trace data").toString());
            }
            while(true);
        }
        while(true);
    }

    @Override
    public void calculate(OutputHandler resultHandler, CallableExecutor executor) throws AlgoException, InterruptedException
    {
        // These fields are read by callPeaks, so they must be set before the loop below.
        SecondaryPeakCallingParameters sppParams = new SecondaryPeakCallingParameters(getParameters());
        peakFraction = ((Double)sppParams.fraction.get()).doubleValue();
        ambiguousMode = (PeakAmbiguousMode)sppParams.ambiguousMode.get();
        final boolean addFeatures = ((Boolean)sppParams.addFeatures.get()).booleanValue();
        StringBuffer statusBuffer = new StringBuffer();
        final List modifiedObjects = new ArrayList();
        final ClcObject inputObjects[] = toArray(getInputObjectsIterator());
        List allSequences = SequenceTools.getSequences(SequenceType.ALL, new Object[] {
            inputObjects, getEmptySequenceFilter()
        });
        // Total length of all non-empty sequences across all inputs; each sequence's progress
        // share is its length over this total, e.g. 300 of 1200 bases gets 0.25.
        double total = 0.0D;
        for(Iterator iterator = allSequences.iterator(); iterator.hasNext();)
            total += sequenceLength((Sequence)iterator.next());

        for(int i = 0; i < inputObjects.length; i++)
        {
            final ClcObject object = inputObjects[i];
            final List sequences = SequenceTools.getSequences(SequenceType.ALL, new Object[] {
                object, getEmptySequenceFilter()
            });
            final List modificationList = new ArrayList();
            final ArrayList featuresList = new ArrayList();
            // Indexed in the same order as sequences, modificationList and featuresList; the task
            // below relies on all four lining up by index.
            final byte modifiedSequences[][] = new byte[sequences.size()][];
            int j = 0;
            for(Iterator iterator1 = sequences.iterator(); iterator1.hasNext();)
            {
                checkStop();
                Sequence seq = (Sequence)iterator1.next();
                Activity subprogressMeasurer = getChildMeasurer(sequenceLength(seq) / total);
                // Null when the sequence has no trace data or no base changed; applyChanges then
                // returns the symbols untouched and buildFeatures an empty list.
                SequenceChanges changes = callPeaks(seq, subprogressMeasurer, resultHandler);
                modifiedSequences[j] = applyChanges(seq.getSymbols(), changes);
                ArrayList features = buildFeatures(seq.getAlphabet(), changes);
                if(subprogressMeasurer != null)
                    subprogressMeasurer.setProgress(1.0D);
                if(changes != null)
                {
                    String changeDescription = changes.describe(seq);
                    if(changeDescription != null)
                        statusBuffer.append(changeDescription).append('\n');
                }
                checkStop();
                modificationList.add(changes);
                featuresList.add(features);
                j++;
            }

            checkStop();
            // All peak calling for this object is finished before its task is handed to the
            // executor, so the task only writes precomputed results.
            executor.execute(new Callable<Object>() {

                @Override
                public Object call() throws Exception
                {
                    // A single sequence object uses only index 0 of the per-object lists; any
                    // other object is handled as a list and every sequence in it is edited.
                    if(object instanceof NucleotideSequence)
                    {
                        int k = 0;
                        NucleotideSequence nseq = (NucleotideSequence)sequences.get(k);
                        SequenceChanges changes = (SequenceChanges)modificationList.get(k);
                        nseq.startUndoAndEventBlock(getActivityName());
                        byte modifiedsymbols[] = modifiedSequences[k];
                        try
                        {
                            // The edited array has the same length as the sequence because changes
                            // only substitute symbols, so replacing the range 0 to getLength
                            // covers it exactly.
                            nseq.replaceSymbols(modifiedsymbols, 0, nseq.getLength());
                            // A history entry is added even when changes is null, recording the
                            // attempt without a comment.
                            nseq.addHistory(createChangeHistoryEntry(changes, object));
                            if(addFeatures)
                                nseq.addFeatures((List)featuresList.get(k));
                        }
                        catch(Exception e)
                        {
                            throw rethrowException(e);
                        }
                        nseq.endUndoAndEventBlock();
                        modifiedObjects.add(nseq);
                    } else
                    {
                        object.startUndoAndEventBlock(getActivityName());
                        // Child histories are suppressed while members are edited; that block is
                        // closed before the list gets its own history entry, and the undo block is
                        // closed last.
                        object.startNoChildHistoriesBlock();
                        for(int k = 0; k < sequences.size(); k++)
                        {
                            NucleotideSequence nseq = (NucleotideSequence)sequences.get(k);
                            SequenceChanges changes = (SequenceChanges)modificationList.get(k);
                            byte modifiedsymbols[] = modifiedSequences[k];
                            try
                            {
                                nseq.replaceSymbols(modifiedsymbols, 0, nseq.getLength());
                                nseq.addHistory(createChangeHistoryEntry(changes, object));
                                if(addFeatures)
                                    nseq.addFeatures((List)featuresList.get(k));
                            }
                            catch(Exception e)
                            {
                                throw rethrowException(e);
                            }
                        }

                        // Any input that is not a NucleotideSequence must be a
                        // NucleotideSequenceList to pass this cast.
                        modifiedObjects.add((NucleotideSequenceList)object);
                        object.endNoChildHistoriesBlock();
                        object.addHistory(createHistoryEntry(object));
                        object.endUndoAndEventBlock();
                    }
                    return null;
                }

                // Returns the exception unchanged so the catch blocks can throw it as-is.
                private Exception rethrowException(Exception e)
                {
                    return e;
                }

            });
        }

        // Only posted when some sequence produced a description.
        if(statusBuffer.length() > 0)
            resultHandler.postMessage(statusBuffer.toString(), this);
        // modifiedObjects is filled by the submitted tasks and is posted to both the channel and
        // the handler after every object has been submitted.
        postToChannel(SEQUENCE_CHANNEL, modifiedObjects);
        resultHandler.postOutputObjects(modifiedObjects, this);
    }

    /**
     * For a reversed trace, base pos reads peak index length-1-pos; in a 100-base sequence, base 0
     * reads peak 99.
     */
    private static int peakPosition(TraceData trace, int pos, int sequenceLength)
    {
        if(trace.isReverse())
            return trace.getPeak((sequenceLength - 1) - pos);
        else
            return trace.getPeak(pos);
    }

    /**
     * For a complemented trace, channel 3 - symbol is read, pairing indices 0 with 3 and 1 with 2.
     */
    private static int getSampleValue(TraceData trace, int sample, int symbol)
    {
        if(trace.isComplemented())
            return trace.getSample(sample, 3 - symbol);
        else
            return trace.getSample(sample, symbol);
    }

    /**
     * Returns the changes for one sequence, or null when it has no trace data or nothing changed.
     * Only bases with symbol index below 4 inside the trim good region are examined. The called
     * peak must rise toward its centre on both sides with average slope at least 1. Each other
     * base's highest sample in the window becomes a candidate when it reaches peakFraction of the
     * called height and its own shape is steep enough relative to the called peak.
     */
    private SequenceChanges callPeaks(Sequence seq, Activity subprogressMeasurer, OutputHandler resultHandler)
    {
        TraceData trace = TraceDataTools.getTraceData(seq);
        if(trace == null)
            return null;
        Alphabet alphabet = seq.getAlphabet();
        SequenceChanges changes = new SequenceChanges(alphabet);
        int slen = seq.getLength();
        Region goodRegion = TrimTools.getGoodRegion(seq);
        ByteIterator sit = seq.getSymbolIterator();
        for(int pos = 0; pos < slen; pos++)
        {
            byte symbol = sit.next();
            if(symbol < 4)
            {
                if(goodRegion.isInRegion(pos, false))
                {
                    int peak = peakPosition(trace, pos, slen);
                    int height = getSampleValue(trace, peak, symbol);
                    // The window runs from the midpoint with the previous base's peak to the
                    // midpoint with the next; peaks at 90, 100 and 112 give 95 to 106. The first
                    // base starts at sample 0, and the last base ends at the final sample.
                    int left = pos <= 0 ? 0 : (peak + peakPosition(trace, pos - 1, slen)) / 2;
                    int right = pos >= slen - 1 ? trace.getNrOfSamples() - 1 : (peak + peakPosition(trace, pos + 1, slen)) / 2;
                    // The called base is the first candidate, so more than one candidate means at
                    // least one secondary peak was accepted.
                    List candidates = CreateList.of(new Peak(symbol, height));
                    double lslope = averageSlope(trace, symbol, peak, height, left, false);
                    double rslope = averageSlope(trace, symbol, peak, height, right, true);
                    // Height 100 with 40 ten samples to the left gives lslope 6, and 50 five
                    // samples to the right gives rslope -10; this passes, while a flat or rising
                    // shape skips the base.
                    if(!(lslope < 1D) && !(rslope > -1D))
                    {
                        for(byte base2 = 0; base2 < 4; base2++)
                        {
                            if(base2 == symbol)
                                continue;
                            int bestH = 0;
                            int bestP = -1;
                            // Strictly greater keeps the leftmost sample on ties, and a channel
                            // that stays at 0 leaves bestP at -1.
                            for(int i = left; i <= right; i++)
                            {
                                int h = getSampleValue(trace, i, base2);
                                if(h > bestH)
                                {
                                    bestH = h;
                                    bestP = i;
                                }
                            }

                            // With peakFraction 0.3 and a called height of 800, a best height
                            // under 240 is rejected.
                            if(bestP == -1 || (double)bestH < peakFraction * (double)height)
                                continue;
                            // The secondary's slope windows have the same widths as the called
                            // peak's left and right halves, centred on bestP and clamped to the
                            // trace.
                            double lslope2 = averageSlope(trace, base2, bestP, bestH, Math.max(bestP - (peak - left), 0), false);
                            double rslope2 = averageSlope(trace, base2, bestP, bestH, Math.min(bestP + (right - peak), trace.getNrOfSamples() - 1), true);
                            // On each side the secondary must be at least factor times as steep as
                            // the called peak, where factor is half its relative height; bestH 400
                            // under height 800 gives 0.25, so with lslope 6 it needs lslope2 of at
                            // least 1.5.
                            double factor = (double)bestH / ((double)height * 2D);
                            if(!(lslope2 < 0.0D) && !(rslope2 > 0.0D) && !(lslope2 < lslope * factor) && !(rslope2 > rslope * factor))
                                candidates.add(new Peak(base2, bestH));
                        }

                        if(candidates.size() != 1)
                        {
                            byte newBase;
                            // In N mode the most ambiguous symbol is used whatever the candidates
                            // are; otherwise the consensus of all candidate symbols, called base
                            // included, is used.
                            if(ambiguousMode == PeakAmbiguousMode.N)
                                newBase = alphabet.getMostAmbiguousSymbolIndex();
                            else
                                newBase = alphabet.getConsensus(toSymbolList(candidates));
                            // A change is recorded only when the new symbol differs from the
                            // called one.
                            if(newBase != symbol)
                                changes.changes.add(new Change(pos, symbol, newBase, height, candidates));
                        }
                    }
                }
            }
        }

        // A message is posted for every sequence with trace data, including one with no changes.
        String name = " on sequence " + seq.getName();
        if(changes.changes.size() == 0)
            resultHandler.postMessage("Changed no residues" + name + " adding attempt to history", this);
        else
        if(changes.changes.size() == 1)
            resultHandler.postMessage("Changed 1 residues" + name, this);
        else
            resultHandler.postMessage("Changed " + changes.changes.size() + " residues" + name, this);
        // Null instead of an empty set tells callers there is nothing to apply.
        if(changes.changes.size() == 0)
            return null;
        else
            return changes;
    }

    /**
     * Steps one sample at a time from center toward end; the summed differences telescope to
     * centerH minus the height at end, giving (centerH - h(end)) / (center - end). To the left
     * this is positive when the peak is higher. To the right center - end is negative, so a higher
     * peak gives a negative value: centerH 100 with 50 five samples right gives -10.
     */
    private static double averageSlope(TraceData trace, byte symbol, int center, int centerH, int end, boolean down)
    {
        double slope = 0.0D;
        int prev = centerH;
        for(int i = center + (down ? 1 : -1); down ? i <= end : i >= end; i += down ? 1 : -1)
        {
            int h = getSampleValue(trace, i, symbol);
            slope += prev - h;
            prev = h;
        }

        return slope / (double)(center - end);
    }

    /**
     * Writes each change's new symbol into the given array and returns that same array; null
     * changes return it untouched.
     */
    private byte[] applyChanges(byte symbols[], SequenceChanges changes)
    {
        if(changes == null)
            return symbols;
        Change change;
        for(Iterator iterator = changes.changes.iterator(); iterator.hasNext(); symbols[change.position] = change.newSymbol)
            change = (Change)iterator.next();

        return symbols;
    }

    /**
     * One VARIATION feature per change covers a single base and notes the original symbol. For
     * each other candidate it also notes the candidate's height over the called peak height,
     * formatted with the default locale; 400 over 800 shows 0.5.
     */
    private ArrayList<Feature> buildFeatures(Alphabet alphabet, SequenceChanges changes)
    {
        if(changes == null)
            return new ArrayList<Feature>();
        ArrayList features = new ArrayList();
        NumberFormat nf = NumberFormat.getNumberInstance();
        for(Iterator iterator = changes.changes.iterator(); iterator.hasNext();)
        {
            Change change = (Change)iterator.next();
            Feature feature = new Feature("Secondary peak", new Region(change.position, change.position + 1), FeatureTypes.VARIATION);
            feature.addAnnotation("note", "Before: " + alphabet.getSymbol(change.originalSymbol).getCharName());
            for(Iterator iterator1 = change.candidates.iterator(); iterator1.hasNext();)
            {
                Peak peak = (Peak)iterator1.next();
                if(peak.symbol == change.originalSymbol)
                    continue;
                String ratio = nf.format((double)peak.height / change.peakHeight);
                feature.addAnnotation("note", "Peak ratio (" + alphabet.getSymbol(peak.symbol).getCharName() + "): " + ratio);
            }
            features.add(feature);
        }

        return features;
    }

    /**
     * Weight used to split progress between sequences; overriding it changes each sequence's
     * share.
     */
    protected double sequenceLength(Sequence seq)
    {
        return (double)seq.getLength();
    }

    /**
     * 
     * @return The filter for removing empty sequence instances from input.
     * Override this if you want to keep empty sequences.
     */
    public SequenceEvaluator getEmptySequenceFilter()
    {
        return SequenceTools.REMOVE_EMPTY;
    }

    /**
     * 
     * @return The activity name which should be used 
     * when starting an undo and event block.
     */
    protected String getActivityName()
    {
        return "secondary peak calling";
    }

    /**
     * Creates the history entry without adding it to any object.
     * 
     * @param mod The sequence or list in which we are adding history.
     * @return The freshly created history entry.
     */
    protected HistoryEntry createHistoryEntry(ClcObject mod)
    {
        HistoryEntry hist = new HistoryEntry(getName(), getApplicationContext());
        SecondaryPeakCallingParameters settings = new SecondaryPeakCallingParameters(getParameters());
        settings.enrichHistoryEntryWithRelevantParameters(hist);
        hist.addReferredObject(mod);
        return hist;
    }

    /**
     * Creates a history entry for a sequence modification which means that it will contain a summary of the changes made.
     * 
     * @param changes The changes made to the sequence, or null.
     * @param mod The modified object.
     * @return The history entry.
     */
    HistoryEntry createChangeHistoryEntry(SequenceChanges changes, ClcObject mod)
    {
        // Positions in the comment are 1-based, so a change at index 4 is written as 5; lines are
        // joined by the platform separator with none after the last, and null changes leave the
        // entry without a comment.
        HistoryEntry hist = createHistoryEntry(mod);
        if(changes != null)
        {
            StringBuffer history = new StringBuffer();
            for(Iterator iterator = changes.changes.iterator(); iterator.hasNext();)
            {
                Change change = (Change)iterator.next();
                history.append("Change: ");
                history.append(change.position + 1);
                history.append(": ");
                history.append(changes.alphabet.getSymbol(change.originalSymbol).getCharName());
                history.append(" -> ");
                history.append(changes.alphabet.getSymbol(change.newSymbol).getCharName());
                if(iterator.hasNext())
                    history.append(Platform.getLineSeparator());
            }

            hist.setComment(history.toString());
        }
        return hist;
    }

    /**
     * One candidate at a base: its symbol index and the trace height used in comparisons.
     */
    private class Peak
    {

        public byte symbol;
        public int height;

        public Peak(byte symbol, int height)
        {
            this.symbol = symbol;
            this.height = height;
        }
    }

    /**
     * One replaced base: its index, old and new symbol, the called peak height that buildFeatures
     * divides by, and every candidate including the called base.
     */
    private class Change
    {

        public int position;
        public byte originalSymbol;
        public byte newSymbol;
        public int peakHeight;
        public List<Peak> candidates;

        public Change(int position, byte originalSymbol, byte newSymbol, int peakHeight, List<Peak> candidates)
        {
            this.position = position;
            this.originalSymbol = originalSymbol;
            this.newSymbol = newSymbol;
            this.peakHeight = peakHeight;
            this.candidates = candidates;
        }
    }

    /**
     * Changes found on one sequence, together with the alphabet needed to print their symbols.
     */
    private class SequenceChanges
    {

        public Alphabet alphabet;
        public List<Change> changes;

        public SequenceChanges(Alphabet alphabet)
        {
            this.alphabet = alphabet;
            changes = new ArrayList();
        }

        public String describe(Sequence seq)
        {
            return null;
        }
    }

    /**
     * Candidate symbol indices in list order, called base first, as input to getConsensus.
     */
    private List<Byte> toSymbolList(List<Peak> peaks)
    {
        List symbols = CreateList.of();
        Peak peak;
        for(Iterator iterator = peaks.iterator(); iterator.hasNext(); symbols.add(Byte.valueOf(peak.symbol)))
            peak = (Peak)iterator.next();

        return symbols;
    }

    /**
     * Residue changes are reported as denied for every object whatever the arguments, while the
     * notify, warn and reserved methods below report no permissions.
     */
    public Permissions getDeniedPermissions(ClcObject sequence, Object otherDeniedPermissions)
    {
        return Permissions.SEQUENCE_CHANGE_RESIDUES;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject object, Object data)
    {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject object, Object data)
    {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject object, Object data)
    {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason()
    {
        return "Secondary peak calling is being performed";
    }

    @Override
    public String getClassKey()
    {
        return "secondary_peak_calling";
    }

    @Override
    public double getVersion()
    {
        return 3.2D;
    }

    /**
     * The array is sized from getElementCount before iterating and filled in iteration order, so
     * the iterator must yield exactly that many elements.
     */
    private ClcObject[] toArray(KnownEndIterator<? extends ClcObject> knownEndIterator)
    {
        ClcObject objects[] = new ClcObject[knownEndIterator.getElementCount()];
        int i = 0;
        while(knownEndIterator.hasNext())
        {
            objects[i] = (ClcObject)knownEndIterator.next();
            i++;
        }
        return objects;
    }

    private static AlgoException unwrapException(AlgoException e)
    {
        return e;
    }

}
