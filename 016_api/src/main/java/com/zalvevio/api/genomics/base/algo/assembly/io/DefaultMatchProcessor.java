/*
 * Converts per-read alignment results into calls on a MatchHandler and joins the two mates of a
 * paired read. Reads arrive one at a time through handleMatch or handleNoMatch. For a paired read,
 * the first mate's alignments are buffered in two parallel lists until the second mate arrives,
 * and readInPair records which mate is expected next. Before each handler call, adjustRead orients
 * and annotates the read and corrects its match for trimming and wrapping. The holder fields are
 * scratch state shared by every call on an instance.
 */
package com.zalvevio.api.genomics.base.algo.assembly.io;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder.MatchFlags;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder.MatchInfo;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder.ReferenceInfo;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder.MatchHandler;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder.ReadDescriptor;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder.ReadSource;

import java.util.ArrayList;
import java.util.List;

public class DefaultMatchProcessor implements MatchProcessor {

    /**
     * Shared factory used to copy each incoming read into a new BasicSequence before it is
     * adjusted and passed on.
     */
    private static final SequenceFactory SEQ_FACTORY = FactoryManager.getInstance().getSequenceFactory();

    /**
     * Which mate of a paired read the processor expects on its next call.
     */
    public static enum ReadInPair {
        FIRST, SECOND
    }


    /**
     * @param basicSequenceHolder  (in/out) the read sequence.
     *                             Modified if reversal/conversion/trimming required.
     * @param matchInfoHolder      (in/out) the match info.
     *                             Modified if adjustment required; null if no match
     * @param references           (in) the list of references, may be null
     * @return the change in reference position caused by wrapping
     */
    public static final int adjustRead(final SingleReference<BasicSequence> basicSequenceHolder,
                                       final SingleReference<MatchInfo> matchInfoHolder,
                                       final List<ReferenceInfo> references) {

        // A null match is an unmatched read: the read is left untouched and a shift of 0 is
        // returned.
        MatchInfo matchInfo = matchInfoHolder.r;
        if (null == matchInfo) {
            return 0; // unmatched
        }
        BasicSequence bs = basicSequenceHolder.r;

        // The read is reverse-complemented in place before the trimming adjustment below, so that
        // step works on the read in its matched orientation.
        if (matchInfo.getFlags().contains(MatchFlags.REVERSED)) {
            ReverseTools.reverseComplement(bs);
        }

        if (matchInfo.getFlags().contains(MatchFlags.READ_CONVERSION)) {
            // Only a full Sequence has undo support, so the annotation is added inside a no-undo
            // block only in that case; a plain BasicSequence is annotated directly.
            startNoUndoBlock(bs);
            bs.addAnnotation(AlignmentFlag.READ_CONVERSION.getTunnelName(), null);
            endNoUndoBlock(bs);
        }

        if (matchInfo.getFlags().contains(MatchFlags.REFERENCE_CONVERSION)) {
            startNoUndoBlock(bs);
            bs.addAnnotation(AlignmentFlag.REFERENCE_CONVERSION.getTunnelName(), null);
            endNoUndoBlock(bs);
        }

        // Trimming is adjusted against the read as it now stands, after any reversal.
        matchInfo = matchInfo.adjustedForTrimming(bs);

        byte[] matchData = matchInfo.getMatchData();

        if (CasTools.hasColorSpacePhaseShifts(matchData)) {
            throw new IllegalArgumentException("The supplied .cas file contains color space data with phase shifts. Color space data is unsupported in "
                    + ProgramInfo.getProductName() + " " + ProgramInfo.getVersionString() + ". Please try CLC Genomics Workbench 11 or earlier, or Biomedical Genomics Workbench 5 or earlier.");
        }

        int refAdjust;
        // Without references, no wrapping is applied and the shift is 0. Otherwise, if wrapping
        // moves the position from p to q, the method returns q − p.
        if (null != references) {
            int refPos = matchInfo.getReferencePosition();
            matchInfo = matchInfo.adjustedForWrapping(references.get(matchInfo.getReferenceNumber()));
            refAdjust = matchInfo.getReferencePosition() - refPos;
        } else {
            refAdjust = 0;
        }

        // Both holders are written back so the caller sees the adjusted match and read.
        matchInfoHolder.r = matchInfo;
        basicSequenceHolder.r = bs;
        return refAdjust;
    }


    /**
     * Parallel lists for the first mate's alignments, where index i of each list describes the
     * same alignment. A null match entry marks an unmatched first mate.
     */
    private final List<BasicSequence> firstOfPairsSeqs = new ArrayList<BasicSequence>();
    private final List<MatchInfo> firstOfPairsMatchInfos = new ArrayList<MatchInfo>();

    /**
     * Reusable holders passed to adjustRead. The 1 holders carry the first mate; the 2 holders
     * carry the second mate or a single read.
     */
    private final SingleReference<MatchInfo> matchHolder1 = new SingleReference<MatchInfo>(null);
    private final SingleReference<BasicSequence> readHolder1 = new SingleReference<BasicSequence>(null);
    private final SingleReference<MatchInfo> matchHolder2 = new SingleReference<MatchInfo>(null);
    private final SingleReference<BasicSequence> readHolder2 = new SingleReference<BasicSequence>(null);


    /**
     * Starts at FIRST and flips to SECOND once every alignment of the first mate has been
     * buffered.
     */
    private ReadInPair readInPair = ReadInPair.FIRST;

    @Override
    public void checkWrapping(final MatchInfo matchInfo, final List<ReferenceInfo> references) {
        ReferenceInfo reference = references.get(matchInfo.getReferenceNumber());
        // A match may run past the reference end only if the reference is circular. For example, a
        // match at position 95 with 10 residues on a linear reference of length 100 ends at 105,
        // which is past 100, so the check fails.
        if (!reference.isCircular() && reference.getReferenceLength() < (matchInfo.getReferencePosition() + CasTools.getMainResidueCount(matchInfo.getMatchData()))) {
            throw new AssertionError("Wrapped match vs circularity flag mismatch");
        }
    }

    /**
     * For paired input, an unmatched mate still advances the pairing state, so the FIRST/SECOND
     * sequence stays in step with the read stream.
     */
    @Override
    public void handleNoMatch(final ReadDescriptor currentRead, final List<ReferenceInfo> references,
                              final MatchHandler matchHandler) {

        if (currentRead.isPaired()) {
            if (readInPair == ReadInPair.FIRST) {
                BasicSequence bs = SEQ_FACTORY.createBasicSequence(currentRead.read);
                firstOfPairsSeqs.add(bs);
                // A null match is added so both lists keep the same length.
                firstOfPairsMatchInfos.add(null);
                // An unmatched first mate contributes exactly one entry, so the second mate is
                // expected next.
                readInPair = ReadInPair.SECOND;
            } else {
                if (firstOfPairsSeqs.isEmpty()) {
                    throw new AssertionError("missing first read of pair");
                }
                // Each buffered first-mate alignment is reported as a broken pair with the
                // unmatched second mate. A new copy of the second read is made each time, so every
                // call receives its own sequence.
                for (int i = 0; i < firstOfPairsSeqs.size(); i++) {
                    readHolder1.r = firstOfPairsSeqs.get(i);
                    matchHolder1.r = firstOfPairsMatchInfos.get(i);
                    BasicSequence bs = SEQ_FACTORY.createBasicSequence(currentRead.read);
                    readHolder2.r = bs;
                    matchHolder2.r = null;
                    adjustRead(readHolder1, matchHolder1, references);
                    adjustRead(readHolder2, matchHolder2, references);
                    ReadSource source = currentRead.source;
                    matchHandler.brokenPair(source, matchHolder1.r, readHolder1.r, matchHolder2.r, readHolder2.r);
                }
                // The buffer and state are reset so the next read starts a new pair.
                firstOfPairsSeqs.clear();
                firstOfPairsMatchInfos.clear();
                readInPair = ReadInPair.FIRST;
            }
        } else {
            // An unpaired read with no match is reported as it is, without adjustment.
            ReadSource source = currentRead.source;
            BasicSequence bs = SEQ_FACTORY.createBasicSequence(currentRead.read);
            matchHandler.noMatch(source, bs);
        }
    }


    @Override
    public void handleMatch(final ReadDescriptor currentRead, final MatchInfo matchInfo, final List<ReferenceInfo> references,
                            final MatchHandler matchHandler) {

        boolean isPaired = currentRead.isPaired();

        // A paired match on unpaired read data is an inconsistency that cannot be processed.
        if (matchInfo.isPaired() && !isPaired) {
            throw new AssertionError("Pairing flag inconsistency: .cas match is paired when read data is not");
        }

        if (isPaired) {

            if (readInPair == ReadInPair.FIRST) {
                BasicSequence bs = SEQ_FACTORY.createBasicSequence(currentRead.read);
                firstOfPairsSeqs.add(bs);
                firstOfPairsMatchInfos.add(matchInfo);
                // The state stays FIRST until getAlignmentCount alignments have been collected.
                // With a count of 3, the third call for the first mate switches to SECOND.
                if (firstOfPairsSeqs.size() == matchInfo.getAlignmentCount()) {
                    readInPair = ReadInPair.SECOND;
                }
            } else { // ReadInPair.SECOND

                // The second mate's alignment number selects the first-mate alignment with the
                // same index.
                int alignmentNumber = matchInfo.getAlignmentNumber();

                if (alignmentNumber < firstOfPairsSeqs.size()) {
                    readHolder1.r = firstOfPairsSeqs.get(alignmentNumber);
                    matchHolder1.r = firstOfPairsMatchInfos.get(alignmentNumber);
                } else {
                    // no first-read alignment with this number:
                    // use a copy of the first read, unmatched
                    readHolder1.r = SEQ_FACTORY.createBasicSequence(firstOfPairsSeqs.get(0));
                    // With no first-mate alignment at this index, the first buffered read is
                    // copied and treated as unmatched, so the buffered original is not shared or
                    // modified.
                    matchHolder1.r = null;
                }

                readHolder2.r = SEQ_FACTORY.createBasicSequence(currentRead.read);
                matchHolder2.r = matchInfo;

                // A first mate that is unmatched, or whose match is not flagged paired, cannot
                // form a proper pair, so both mates go to brokenPair.
                if (null == matchHolder1.r || !matchHolder1.r.isPaired()) {
                    // first read is NOT properly aligned
                    adjustRead(readHolder1, matchHolder1, references);
                    adjustRead(readHolder2, matchHolder2, references);
                    ReadSource source = currentRead.source;
                    matchHandler.brokenPair(source, matchHolder1.r, readHolder1.r, matchHolder2.r, readHolder2.r);
                } else {
                    // first read is properly aligned
                    int refPosAdjust1 = adjustRead(readHolder1, matchHolder1, references);
                    int refPosAdjust2 = adjustRead(readHolder2, matchHolder2, references);
                    // When wrapping shifts only one mate forward, the other mate is moved by the
                    // same amount so both positions stay in the same frame. For example, with
                    // adjust1 = 0 and adjust2 = 1000, match 1 is moved by 1000.
                    if (0 == refPosAdjust1 && 0 < refPosAdjust2) {
                        matchHolder1.r = matchHolder1.r.adjustedReferencePosition(refPosAdjust2);
                    }
                    if (0 == refPosAdjust2 && 0 < refPosAdjust1) {
                        matchHolder2.r = matchHolder2.r.adjustedReferencePosition(refPosAdjust1);
                    }
                    ReadSource source = currentRead.source;
                    matchHandler.pair(source, matchHolder1.r, readHolder1.r, matchHolder2.r, readHolder2.r);
                }

                // The second mate's last alignment closes the pair.
                if (alignmentNumber == matchInfo.getAlignmentCount() - 1) {
                    // done with pair
                    if (firstOfPairsSeqs.size() > matchInfo.getAlignmentCount()) {
                        // First-mate alignments numbered at or above the second mate's alignment
                        // count never received a partner. Each is reported as a broken pair with
                        // no second match and a fresh copy of the latest second read.
                        for (int i = matchInfo.getAlignmentCount(); i < firstOfPairsSeqs.size(); i++) {
                            readHolder1.r = firstOfPairsSeqs.get(i);
                            matchHolder1.r = firstOfPairsMatchInfos.get(i);
                            adjustRead(readHolder1, matchHolder1, references);
                            readHolder2.r = SEQ_FACTORY.createBasicSequence(readHolder2.r);
                            ReadSource source = currentRead.source;
                            matchHandler.brokenPair(source, matchHolder1.r, readHolder1.r, null, readHolder2.r);
                        }
                    }
                    // The buffer is cleared so the next pair starts empty.
                    firstOfPairsSeqs.clear();
                    firstOfPairsMatchInfos.clear();
                    readInPair = ReadInPair.FIRST;
                }
            }
        } else {
            // single
            readHolder2.r = SEQ_FACTORY.createBasicSequence(currentRead.read);
            matchHolder2.r = matchInfo;
            // An unpaired match is adjusted on its own and reported through single.
            adjustRead(readHolder2, matchHolder2, references);
            ReadSource source = currentRead.source;
            matchHandler.single(source, matchHolder2.r, readHolder2.r);
        }
    }

    /**
     * This has no effect unless the read is a Sequence.
     */
    private static void startNoUndoBlock(final BasicSequence bs) {
        if (bs instanceof Sequence) {
            ((Sequence) bs).startNoUndoBlock();
        }
    }

    /**
     * This closes the block opened by startNoUndoBlock, under the same Sequence check.
     */
    private static void endNoUndoBlock(final BasicSequence bs) {
        if (bs instanceof Sequence) {
            ((Sequence) bs).endNoUndoBlock();
        }
    }

}
