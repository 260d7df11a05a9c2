package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.genomics.base.gis.algo.AbstractVariantOverlapAlgo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 6)
public class ControlVariationFilterAlgo extends AbstractVariantOverlapAlgo {

    public static final String NAME = "Remove Variants Present in Control Reads";
    public static final String NAME_KEY = "control_variation_filter_name";
    // Class by which to identify this algorithm.
    private static final String ID = "filter_against_control_reads";
    private static final double VERSION = 1.6;
    public static long algoVersionUID = 132444731865916L;

    /**
     * The parameter track (mapped wild-type reads) to filter against
     */
    List<ClcObject> matchTracks;
    ThreadLocal<ListsForChromosome> listsForCurrentChromosome = new ThreadLocal<ListsForChromosome>() {
        @Override
        protected ListsForChromosome initialValue() {
            return new ListsForChromosome();
        }
    };

    /**
     * Specifies track input type.
     */
    public static final ChannelDescription<VariantTrack> INPUT_TRACK = new ChannelDescription<VariantTrack>("Variant Track", "Variant Track", VariantTrack.class, "input-track-control-variation", Multiplicity.ONE);

    /**
     * Specifies track output type - same as input type VariantTrack.
     */
    public static final ChannelDescription<VariantTrack> OUTPUT_TRACK = new ChannelDescription<VariantTrack>("Annotated Variant Track", "Annotated Variant Track", VariantTrack.class, "refined-track-control-variation");

    public ControlVariationFilterAlgo(ApplicationContext context, ClcLocalizable parent) {
        super(context, parent);
        addInputChannel(INPUT_TRACK.createDefaultInputChannel());
        addOutputChannel(OUTPUT_TRACK.createDefaultOutputChannel());
    }

    public ControlVariationFilterAlgo(ApplicationContext context) {
        this(context, null);
    }


    @Override
    public void calculate(OutputHandler objectOutputHandler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        // check mapping track null, throw an algo exception
        matchTracks = getInterpreter(getParameters()).parameterTrack.getClcObjects(getApplicationContext());
        if (matchTracks == null) {
            throw new AlgoException("Could not get mapping track");
        }
        super.calculate(objectOutputHandler, objectModificationExecutor);
    }

    public Variant processVariant(TrackItem<Variant> variantItem, List<Iterator<TrackItem<?>>> readsIteratorsList) {
        Variant variantOriginal = (Variant)variantItem.get();
        // Annotations go onto the object from createObject, not onto the variant held by the track
        // item.
        Variant variant = (Variant) ((ClcObject) variantOriginal).createObject();

        Chromosome chr = variantItem.getTracklet().getChromosome();

        // Each thread keeps its own cache, because up to six threads may process variants at once.
        // The cache is rebuilt only when this thread moves to a different chromosome.
        ListsForChromosome chrLists = listsForCurrentChromosome.get();
        if (!chrLists.areBuiltForChromosome(chr)) {
            // Time to construct new lists: one for each tracklet on the current chromosome
            chrLists.buildNew(chr, matchTracks);
        }

        // Now we iterate over all the reads and estimate the frequencies of the negative control sample
        byte[] variantSymbols = variant.getSequenceAlteration().getAlternativeSymbols();
        // Counted as an insertion when the item has zero length or is shorter than the alternative
        // symbols. For example, start 100 and end 100, or start 100 and end 101 with two
        // alternative symbols. A null symbol array counts as length 0 here.
        boolean isInsertion = ((variantItem.getEnd() == variantItem.getStart()) || ((variantItem.getEnd() - variantItem.getStart()) < ((variantSymbols == null) ? 0 : variantSymbols.length)));
        int matchingReads = 0;
        int coveringReads = 0;

        // Index i selects both a read iterator and the cached match list and alignment, so
        // readsIteratorsList must be in the same order as matchTracks.
        for (int i = 0; i < readsIteratorsList.size(); ++i) {
            Iterator<TrackItem<?>> readIterator = readsIteratorsList.get(i);
            while (readIterator.hasNext()) {
                ScatteredLocalAlignment readItem = (ScatteredLocalAlignment) readIterator.next().get();
                int matchNo = chrLists.getMatchList(i).getMatchNumber(readItem);

                // NOTE the positions of the variant with respect to the alignment - this must be inclusive of "the other side" of the position iff
                // the variant is an insertion, because the positions in the annotations are made off the consensus while the coverings are made
                // relative to the alignment.
                DoubleInt ints = toAlignmentPos(chrLists.getGa(i), variantItem.getStart(), variantItem.getEnd(), isInsertion);
                // A read counts towards coverage if any of its coverings spans the range. It
                // counts as matching only if every covering carries the variant symbols.
                boolean covers = covers(chrLists.getGa(i),matchNo, ints.n1, ints.n2);

                coveringReads += covers ? 1 : 0;
                if (covers && hasSymbols(chrLists.getGa(i), chrLists.getMatchList(i), readItem, variantSymbols, ints.n1, ints.n2)) {
                    ++matchingReads;
                }
            }
        }

        boolean fails = false;
        Integer matchingReadsInteger = matchingReads;
        // If no read covers the range this is 0/0 in floating point, so the frequency is NaN
        // rather than an exception.
        Double annotatedFrequency = 100.0 * matchingReads / coveringReads;
        // The variant is kept only when fewer control reads than the threshold carry it. With the
        // default of 2, zero or one matching read keeps it.
        if (matchingReads < getInterpreter(getParameters()).threshold.get()) {
            fails = true;
        }
        // A kept variant carries the control counts. Otherwise null is returned and nothing is
        // annotated.
        if (fails) {
            variant.addAnnotation("Control count", matchingReadsInteger);
            variant.addAnnotation("Control coverage", coveringReads);
            variant.addAnnotation("Control frequency", annotatedFrequency);
            return variant;
        }
        return null;
    }

    protected String getOutputTag() {
        return "CTRL";
    }

    @Override
    public String getName() {
        return getString(NAME_KEY, NAME);
    }



    /**
     * Returns true iff the read has at least one covering of the given alignment range and all of its coverings
     * agree with the given symbols.
     */
    boolean hasSymbols(GlobalAlignment ga, MatchList matchList, ScatteredLocalAlignment sla, byte[] symbols, int alignmentStartPos, int alignmentEndPos) {
        int matchNo = matchList.getMatchNumber(sla);
        // A negative child number means no covering of the range, so a read with no covering never
        // matches.
        int firstChild = ga.findCoveringChild(false, matchNo, alignmentStartPos, alignmentEndPos, 0);
        if (firstChild < 0) return false;
        int nextChild = firstChild;
        while (nextChild >= 0) {
            if (!hasSymbols(ga, sla.getBasicSequence(), matchNo, nextChild, symbols, alignmentStartPos, alignmentEndPos)) return false;
            nextChild = ga.findCoveringChild(false, matchNo, alignmentStartPos, alignmentEndPos, nextChild +1);
        }
        return true;
    }

    /**
     * Returns true if the given covering has the given symbols.
     */
    boolean hasSymbols(GlobalAlignment ga, BasicSequence seq, int matchNo, int childNo, byte[] symbols, int alignmentStartPos, int alignmentEndPos) {
        // Gaps in the read, where getMatchPosition is negative, are stored as -1. countDashes and
        // stripDashes rely on that marker.
        byte[] readSeq = new byte[alignmentEndPos - alignmentStartPos];

        for (int i = alignmentStartPos; i < alignmentEndPos; ++i) {
            int pos = ga.getMatchPosition(false, matchNo, childNo, i);
            if (pos < 0) {
                readSeq[i - alignmentStartPos] = -1;
            } else {
                readSeq[i - alignmentStartPos] = seq.getSymbolIndexAt(pos);
            }
        }

        // Check for simple cases in which the covering symbols exactly matches the symbols that represent the variants
        int readGapSize = countDashes(readSeq);
        // Gaps are removed only when the lengths differ and the read has gaps. The allowed count
        // is the gaps left after shrinking the read to the symbol length. For example, a read of 3
        // with 2 gaps against 1 symbol allows 0 gaps, giving length 1.
        if (symbols.length != readSeq.length && readGapSize > 0){
            // Strip gaps so the read sequence can be compared to the variant symbols
            readSeq = stripDashes(readSeq, readGapSize, readGapSize - (readSeq.length - symbols.length));
        }

        // Lengths can still differ after stripping: when the symbols are longer, or there are too
        // few gaps to remove. Such a read does not match.
        if (symbols.length != readSeq.length) return false;

        for (int i = 0; i < symbols.length; ++i) {
            if (readSeq[i] != symbols[i]) return false;
        }
        return true;
    }

    int countDashes(byte[] seq) {
        int counter = 0;
        for (byte element : seq) {
            counter = (element == -1) ? counter + 1 : counter;
        }
        return counter;
    }

    /**
     * Removes <code>numberGaps - allowedGaps</code> gaps from <code>seq</code>, moving the remaining
     * allowed gaps to the end. The numberGaps is the number of gap symbols in seq. Returns new array
     */
    byte[] stripDashes(byte[] seq, int numberGaps, int allowedGaps) {
        // More gaps allowed than present means the symbols are longer than the read, so the read
        // is returned unchanged.
        if (numberGaps < allowedGaps) return seq;

        // A negative allowance means even removing every gap cannot reach the symbol length. For
        // example, 5 bases with 1 gap against 2 symbols gives -2, clamped to 0, so the result is 4
        // long.
        if (allowedGaps < 0) {
            allowedGaps = 0;
        }

        byte[] returnSeq = new byte[seq.length - (numberGaps - allowedGaps)];
        int counter = 0;
        for (byte element : seq) {
            if (element != -1) {
                returnSeq[counter] = element;
                ++counter;
            }
        }

        // Kept gaps move to the end. For example, [A,-1,-1] with one allowed gap becomes [A,-1].
        for (int i = counter; i < returnSeq.length; ++i) {
            returnSeq[i] = -1;
        }

        return returnSeq;
    }

    boolean covers(GlobalAlignment ga, int matchNo, int alignmentStartPos, int alignmentEndPos) {
        int firstChild = ga.findCoveringChild(false, matchNo, alignmentStartPos, alignmentEndPos, 0);
        return firstChild >= 0;
    }

    /**
     * Converts a range of the main/consensus sequence into a pair of positions in the alignment.
     *
     * For insertions the boundaries are taken from the other side of the start and end positions,
     * so that the inserted bases are included in the alignment range.
     *
     * @param startPos marks the start base of the variant in the main/consensus sequence
     * @param endPos marks the end base of the variant in the main/consensus sequence
     * @param inclusive true if the variant is an insertion
     */
    DoubleInt toAlignmentPos(GlobalAlignment ga, int startPos, int endPos, boolean inclusive) {
        int theStart;
        int theEnd;
        // For insertions the start and end are each taken from the opposite side, so inserted
        // alignment columns fall inside the range.
        if (inclusive) {
            theStart = ga.getAlignmentPositionMain(false, startPos, false);
            theEnd = ga.getAlignmentPositionMain(false, endPos, true);
        } else {
            theStart = ga.getAlignmentPositionMain(false, startPos, true);
            theEnd = ga.getAlignmentPositionMain(false, endPos,  false);
        }
        return new DoubleInt(theStart, theEnd);
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    /**
     * Return the output channel for the filter track
     * @return the <code>ChannelDescription</code> for the <code>OUTPUT_TRACK</code>
     */
    protected ChannelDescription<VariantTrack> getTrackOutputChannel() {
        return OUTPUT_TRACK;
    }

    @Override
    protected ControlVariationFilterParameters getInterpreter(AlgoParameters parameters) {
        return new ControlVariationFilterParameters(parameters);
    }


    private static class ListsForChromosome {

        private Chromosome lastSeenChromosome = null;
        private ArrayList<MatchList> matchLists = new ArrayList<MatchList>();
        private ArrayList<GlobalAlignment> gas = new ArrayList<GlobalAlignment>();

        public boolean areBuiltForChromosome(Chromosome chr) {
            // Starts unbuilt, so the first variant on any thread always triggers a build.
            return (lastSeenChromosome != null) && lastSeenChromosome.equals(chr);
        }

        /**
         * Replaces the previous chromosome's lists. Each track must be a MatchTrack with a
         * tracklet for this chromosome.
         */
        public void buildNew(Chromosome chr, List<ClcObject> tracks) {
            matchLists.clear();
            gas.clear();

            matchLists.ensureCapacity(tracks.size());
            gas.ensureCapacity(tracks.size());

            for (ClcObject track: tracks) {
                MatchList matchList = ((MatchTrack) track).getTracklet(chr).asMatchList();
                matchLists.add(matchList);
                gas.add(matchList.getGlobalAlignment());
            }

            // Set last, so the chromosome is only recorded once every list has been added.
            lastSeenChromosome = chr;
        }

        public MatchList getMatchList(int index) {
            return matchLists.get(index);
        }

        public GlobalAlignment getGa(int index) {
            return gas.get(index);
        }

    }

}
