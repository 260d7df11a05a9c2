/*
 * Walks every read alignment in a match track, chromosome by chromosome, and passes each child
 * alignment to a handler obtained from a factory. For each chromosome the factory supplies a
 * handler and its round count, and every scattered alignment is replayed once per round, with
 * start and end calls around the children. While a child is handed over, the traverser passes
 * itself as the LocalAlignmentInfo, so the handler reads the current child's cursor, prefix and
 * suffix lengths, read group and pair position from fields that are overwritten for the next
 * child. Progress is reported per alignment against the read count multiplied by the round count.
 */
package com.zalvevio.api.clc.algorithms.localalignment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.UnalignedEnds;

import java.util.List;

public final class LocalAlignmentTraverser implements LocalAlignmentInfo {
    /**
     * The paired, firstOfPair and leftOfPair flags describe the alignment being processed.
     * firstOfPair and leftOfPair are assigned only in the paired branch of traverse.
     */
    private boolean paired;
    private boolean firstOfPair;
    private boolean leftOfPair;

    /**
     * The cursor and childIndex below are replaced for every child. A handler must read them
     * during handleChildAlignment, not afterwards.
     */
    private LocalCursor childLocalCursor;
    private int childIndex;

    private LocalAlignmentHandlerFactory factory;

    private ReadGroup readGroup;

    private SymbolSource mainSymbols;
    private LocalAlignmentHandler laHandler;
    /**
     * The number of read positions before the match start and after the match end, measured from
     * the child's separators. Computed in process.
     */
    private int prefixLength;
    private int suffixLength;

    public LocalAlignmentTraverser(LocalAlignmentHandlerFactory factory) {
        this.factory = factory;
    }

    /**
     * The chromosome loop runs over the mapping's indices, and each chromosome's tracklet supplies
     * both the reference symbols and the list of alignments. The factory's startChromosome and
     * endChromosome bracket all work on that chromosome and receive the same child activity.
     */
    public final void traverse(MatchTrack matchTrack, Activity activity) throws InterruptedException {
        ReadMapping mapping = matchTrack.asSequenceMapping();
        long readCount = mapping.getReadCount();
        long readIndex = 0;
        for (int i = 0; i < mapping.size(); i++) {
            Chromosome c = mapping.getChromosome(i);
            laHandler = factory.startChromosome(c, activity.getChildActivity(0));
            int roundCount = laHandler.getRoundCount();
            MatchTracklet matchTracklet = matchTrack.getTracklet(c);
            mainSymbols = matchTracklet.getReferenceSequence();
            MatchList matchList = matchTracklet.asMatchList();

            List<ReadGroup> readGroups = matchList.getReadGroups();

            for (ScatteredLocalAlignment sla : matchList) {
                for (int round = 0; round < roundCount; round++) {
                    final int readGroupIndex = sla.getReadGroupIndex();
                    // Read group index 0 means the alignment has no read group. Any other value is
                    // shifted down by one into the match list's read groups, so index 1 selects
                    // the first group.
                    readGroup = (readGroupIndex == 0)
                            ? null
                            : readGroups.get(readGroupIndex - 1);

                    laHandler.startScatteredLocalAlignment(sla, readGroup, round);

                    paired = sla instanceof PairedEndLocalAlignment;
                    if (paired) {
                        PairedEndLocalAlignment pela = (PairedEndLocalAlignment) sla;
                        // The mate carrying the FIRST_SEGMENT flag is processed first. If the left
                        // alignment has the flag, the left side goes first. Otherwise leftOfPair
                        // starts false and the right side goes first.
                        leftOfPair = isLeftFirst(pela);
                        firstOfPair = true;
                        processPairedRead(pela, round);
                        firstOfPair = false;
                        // Flipping the flag moves the second call to the other mate's child range.
                        leftOfPair = !leftOfPair;
                        processPairedRead(pela, round);
                        // A pair counts as two reads, so readIndex advances in step with a read
                        // count that counts each mate.
                        readIndex += 2;
                    } else {
                        process(sla, round);
                        readIndex += 1;
                    }
                    laHandler.endScatteredLocalAlignment(sla, readGroup, round);
                }
                // Progress is reported once per alignment, after all its rounds. readIndex grows
                // per round, so the total is readCount × roundCount. For example, with 100 reads
                // and 2 rounds, one unpaired alignment gives 2 of 200.
                activity.setProgress(readIndex, readCount * roundCount);
                activity.checkStop();
            }
            factory.endChromosome(c, activity.getChildActivity(0));
        }
    }


    private void process(ScatteredLocalAlignment sla, int round) throws InterruptedException {
        process(sla, 0, sla.getChildLocalAlignmentCount(), round);
    }


    /**
     * The left mate owns children from the left index up to, but not including, the right index.
     * The right mate owns the rest. For example, with left index 0, right index 3 and 5 children,
     * the left mate gets 0–2 and the right mate gets 3–4.
     */
    private void processPairedRead(PairedEndLocalAlignment pela, int round) throws InterruptedException {
        final int startChildIndex = leftOfPair
                ? pela.getLeftAlignmentIndex()
                : pela.getRightAlignmentIndex();
        final int endChildIndex = leftOfPair
                ? pela.getRightAlignmentIndex()
                : pela.getChildLocalAlignmentCount();
        process(pela, startChildIndex, endChildIndex, round);
    }


    private boolean isLeftFirst(PairedEndLocalAlignment pela) {
        CompoundLocalAlignment leftLocalAlignment = pela.getLeftLocalAlignment();
        final boolean leftIsFirst = leftLocalAlignment.hasFlag(AlignmentFlag.FIRST_SEGMENT);
        return leftIsFirst;
    }


    /**
     * Handles the half-open child range [start, end). The handler runs once per child, in index
     * order, after the shared fields have been updated for that child.
     */
    private void process(ScatteredLocalAlignment sla, int startChildIndex, int endChildIndex, int round) throws InterruptedException {
        childIndex = startChildIndex;
        while (childIndex < endChildIndex) {
            final BasicLocalAlignment child = sla.getChildLocalAlignment(childIndex);

            // Separators mark where each child's stretch of the read begins, and the next
            // separator marks where it ends, so index childIndex + 1 is read even for the last
            // child. For example, with separators 0 and 50 and a match from 5 to 45, the prefix is
            // 5 and the suffix is 5.
            prefixLength = child.getMatchStartPosition() - sla.getChildLocalAlignmentSeparator(childIndex);
            suffixLength = sla.getChildLocalAlignmentSeparator(childIndex + 1) - child.getMatchEndPosition();

            childLocalCursor = BasicLocalAlignmentTools.createLocalCursor(mainSymbols, sla,
                    childIndex, UnalignedEnds.EXCLUDE);

            // The handler receives this traverser rather than the values themselves, and reads the
            // current child's state through the getters below.
            laHandler.handleChildAlignment(this, round);
            childIndex++;
        }
    }


    @Override
    public boolean isPaired() {
        return paired;
    }

    @Override
    public LocalCursor getLocalCursor() {
        return childLocalCursor;
    }

    @Override
    public int getPrefixLength() {
        return prefixLength;
    }

    @Override
    public int getSuffixLength() {
        return suffixLength;
    }

    @Override
    public boolean isLeftOfPair() {
        return leftOfPair;
    }

    @Override
    public boolean isFirstOfPair() {
        return firstOfPair;
    }

    @Override
    public int getChildIndex() {
        return childIndex;
    }

    @Override
    public ReadGroup getReadGroup() {
        return readGroup;
    }


}
