/*
 * Cuts sequences into fragments at restriction hits, pastes sequences into cut sites, and picks
 * display colors for enzymes. Both cutSequence methods turn each pair of neighbouring cut
 * boundaries into a fragment through getSequenceBetweenHits, which also marks overhangs as
 * single-stranded features. On circular sequences an unnamed cutter built with offsets {0} marks a
 * boundary near the origin, and the fragment crossing the origin is joined back into one linear
 * piece. When the shared WorkbenchManager has auditing on, fragments get audit entries at their
 * cut ends. The replace and insert methods remove features, rewrite symbols, then re-add shifted
 * features.
 */
package com.zalvevio.api.clc.util.bioinformatics.restriction;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.audit.AuditEntry;
import com.zalvevio.api.base.util.audit.Auditor;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.StrandTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Utility class for working with restriction sites.
 */
public final class RestrictionSiteTools {

    /**
     * Returns the fragment between a left boundary from hit1 and a right boundary from hit2, or
     * null when the two sites overlap. A null cutter1 puts the left boundary at 0 and a null
     * cutter2 puts the right boundary at the sequence length, so passing nulls gives the piece
     * before the first cut or after the last. The fragment runs from the outer cut of one boundary
     * to the outer cut of the other, so both overhangs stay on it.
     */
    private static Sequence getSequenceBetweenHits(Sequence seq, SequenceCutter cutter1, RestrictionHit hit1, SequenceCutter cutter2, RestrictionHit hit2) {
        // pos1 is the plus-strand cut and minusPos1 the minus-strand cut of the left boundary. A
        // plus-strand hit takes the largest offsets; a minus-strand hit mirrors the smallest
        // offsets across the pattern length, with plus and minus trading places. Example: plus
        // offset 1, minus offset 5 and a plus-strand hit at 10 give pos1 11 and minusPos1 15.
        int pos1 = 0, minusPos1 = 0;
        if (cutter1 != null) {
            if (hit1.isOnPosStrand()) {
                pos1 = cutter1.getMaxPlusPosition() + hit1.getPos();
                minusPos1 = cutter1.getMaxMinusPosition() + hit1.getPos();
            } else {
                pos1 = cutter1.getPattern().length() - cutter1.getMinMinusPosition() + hit1.getPos();
                minusPos1 = cutter1.getPattern().length() - cutter1.getMinPlusPosition() + hit1.getPos();
            }
        }
        // cutStart becomes the larger and cutEnd the smaller of the two left cuts, whichever
        // strand they are on; in the example cutStart is 15 and cutEnd 11.
        int cutStart = pos1, cutEnd = minusPos1;

        if (cutStart < cutEnd) {
            cutStart = minusPos1;
            cutEnd = pos1;
        }

        // The right boundary takes the smallest offsets instead, so the fragment stops at the
        // leftmost cut of hit2; with no cutter2 both cuts sit at the sequence length.
        int pos2 = seq.getLength(), minusPos2 = seq.getLength();
        if (cutter2 != null) {
            if (hit2.isOnPosStrand()) {
                pos2 = cutter2.getMinPlusPosition() + hit2.getPos();
                minusPos2 = cutter2.getMinMinusPosition() + hit2.getPos();
            } else {
                pos2 = cutter2.getPattern().length() - cutter2.getMaxMinusPosition() + hit2.getPos();
                minusPos2 = cutter2.getPattern().length() - cutter2.getMaxPlusPosition() + hit2.getPos();
            }
        }

        // cutStartMinus is the larger and cutEndMinus the smaller right cut, so ending the
        // fragment at cutStartMinus keeps the whole right overhang.
        int cutStartMinus = pos2, cutEndMinus = minusPos2;
        if (cutStartMinus < cutEndMinus) {
            cutStartMinus = minusPos2;
            cutEndMinus = pos2;
        }

        // When the inner left cut lies past the inner right cut the sites overlap and nothing lies
        // between them; callers skip the null result.
        if (cutStart > cutEndMinus) {
            return null;
        }

        // The region runs from the smaller left cut to the larger right cut; in the example the
        // fragment starts at 11.
        Region r = new Region(cutEnd, cutStartMinus);

        // A right boundary shifted past the sequence length, as the callers do for the origin
        // boundary, is folded back so the subsequence wraps through the origin.
        if (!seq.isLinear()) {
            r = RegionTools.getCircularized(r, seq.getLength());
        }

        Sequence subSeq = seq.getSubsequence(r);
        // The name and overhang features below are set inside a no-undo block that is closed just
        // before returning.
        subSeq.startNoUndoBlock();

        // The name comes from cutter1, or from cutter2 when cutter1 is null or unnamed, so the
        // unnamed origin cutter never supplies it; with neither, the suffix after "_" is empty.
        String cutName = "";

        if (cutter1 != null && !cutter1.getName().equals("")) {
            cutName = cutter1.getName();
        } else {
            if (cutter2 != null && !cutter2.getName().equals("")) {
                cutName = cutter2.getName();
            }
        }

        subSeq.setName(seq.getName() + "_" + cutName);

        // Overhang features use coordinates relative to cutEnd, the fragment start. A minus cut
        // right of cutEnd means only the plus strand covers the left overhang; in the example this
        // adds a plus-strand feature from 0 to 4. Otherwise a plus cut right of cutEnd leaves a
        // minus-strand overhang, and equal cuts add nothing.
        if (minusPos1 > cutEnd) {
            Feature f = getSingleStrandedFeature(0, minusPos1 - cutEnd, Region.STRAND_PLUS);
            subSeq.addFeature(f);
        } else {
            if (pos1 > cutEnd) {
                Feature f = getSingleStrandedFeature(0, pos1 - cutEnd, Region.STRAND_MINUS);
                subSeq.addFeature(f);
            }
        }
        // The right end mirrors this: whichever strand is cut left of cutStartMinus is missing
        // there, so the other strand is marked from that cut to the fragment end, both shifted by
        // cutEnd.
        if (minusPos2 < cutStartMinus) {
            Feature f = getSingleStrandedFeature(minusPos2 - cutEnd, cutStartMinus - cutEnd, Region.STRAND_PLUS);
            subSeq.addFeature(f);
        } else {
            if (pos2 < cutStartMinus) {
                Feature f = getSingleStrandedFeature(pos2 - cutEnd, cutStartMinus - cutEnd, Region.STRAND_MINUS);
                subSeq.addFeature(f);
            }
        }
        subSeq.endNoUndoBlock();
        return subSeq;
    }

    /**
     * Cuts at one hit and returns the pieces before and after it; on a circular sequence with both
     * pieces present they become one linear sequence that starts at the cut. pos uses the enzyme's
     * overall largest offset, or the mirrored smallest one for a minus-strand hit, and decides
     * whether the site reaches past the end.
     */
    private static List<Sequence> cutSequence(Sequence seq, SequenceCutter cutter, RestrictionHit hit) {
        List<Sequence> result = new ArrayList<Sequence>();
        Sequence resultSeq1 = null;
        Sequence resultSeq2 = null;

        int pos = cutter.getMaxPosition() + hit.getPos();
        if (!hit.isOnPosStrand()) {
            pos = cutter.getPattern().length() - cutter.getMinPosition() + hit.getPos();
        }

        // A circular hit whose cut lies past the last position means the site wraps through the
        // origin. An unnamed cutter with offsets {0} then marks a boundary at hiddenHit1, and the
        // real hit is reused shifted back by the sequence length, so the two calls produce the
        // pieces on both sides of the wrapped site.
        if (!seq.isLinear() && pos > seq.getLength()) {
            // Hit detected outside of the sequence

            SequenceCutter hiddenCutter = new SequenceCutter("", "", new int[]{0}, new int[]{0}, 1);
            pos = cutter.getMinPosition() + hit.getPos();
            if (!hit.isOnPosStrand()) {
                pos = cutter.getPattern().length() - cutter.getMaxPosition() + hit.getPos();
            }
            RestrictionHit hiddenHit1 = new RestrictionHit(cutter.getMinPosition() + hit.getPos(), true);
            RestrictionHit hiddenHit2 = new RestrictionHit(hit.getPos() - seq.getLength(), hit.isOnPosStrand());

            resultSeq1 = getSequenceBetweenHits(seq, hiddenCutter, hiddenHit1, cutter, hit);
            resultSeq2 = getSequenceBetweenHits(seq, cutter, hiddenHit2, hiddenCutter, hiddenHit1);
        } else {
            // Without wrapping, the first piece runs from 0 to the hit and the second from the hit
            // to the sequence end.
            resultSeq1 = getSequenceBetweenHits(seq, null, null, cutter, hit);
            resultSeq2 = getSequenceBetweenHits(seq, cutter, hit, null, null);
        }

        // The piece before the hit is audited at its end and the piece after it at its start, the
        // two sides the cut made; nothing is recorded without a shared manager or with auditing
        // off.
        WorkbenchManager m = WorkbenchManager.getSharedInstance();
        if (m != null && m.isAuditEnabled()) {
            if (resultSeq1 != null) {
                auditCutEnd(m, cutter, seq, resultSeq1);
            }
            if (resultSeq2 != null) {
                auditCutBeginning(m, cutter, seq, resultSeq2);
            }
        }
        // Put the two circular fragments together into one linear sequence
        if (resultSeq1 != null && resultSeq2 != null && !seq.isLinear()) {
            // resultSeq1's symbols are appended after resultSeq2, which starts at the cut, so the
            // result runs once around the circle starting at the cut. Features over the appended
            // span are cleared and resultSeq1's features are re-added shifted by pos1,
            // resultSeq2's length before the append.
            byte[] symbols = resultSeq1.getSymbols(0, resultSeq1.getLength());
            int pos1 = resultSeq2.getLength();
            resultSeq2.startNoUndoBlock();
            resultSeq2.replaceSymbols(symbols, pos1, pos1);
            FeatureTools.removeFeaturesFromRegion(resultSeq2, pos1, pos1 + symbols.length, null);
            for (Iterator<Feature> it = resultSeq1.getFeatureIterator(); it.hasNext();) {
                Feature f = it.next();
                resultSeq2.addFeature(f.getShiftedFeature(pos1));
            }
            // The joined sequence is marked linear because opening the circle at the cut leaves
            // two free ends.
            resultSeq2.setLinear(true);
            resultSeq2.endNoUndoBlock();

            result.add(resultSeq2);
        } else {
            // If a piece is null, or the sequence is linear, the non-null pieces are returned in
            // left-to-right order.
            if (resultSeq1 != null) {
                result.add(resultSeq1);
            }
            if (resultSeq2 != null) {
                result.add(resultSeq2);
            }
        }

        return result;
    }

    /**
     * Records the cut at position 0 of a fragment whose left end the cutter made.
     */
    private static void auditCutBeginning(WorkbenchManager m, SequenceCutter cutter, Sequence originalSeq, Sequence resultSeq) {
        Region interval = new Region(0, 0);
        AuditEntry ae = createCutAuditEntry(m, cutter, originalSeq);

        Auditor.audit(resultSeq, ae, interval);
    }

    /**
     * Records the cut at the fragment's length, its right end, for a fragment whose right end the
     * cutter made.
     */
    private static void auditCutEnd(WorkbenchManager m, SequenceCutter cutter, Sequence originalSeq, Sequence resultSeq) {
        int intervalStart = resultSeq.getLength();
        Region interval = new Region(intervalStart, intervalStart);
        AuditEntry ae = createCutAuditEntry(m, cutter, originalSeq);

        Auditor.audit(resultSeq, ae, interval);
    }

    /**
     * Records the cut at both ends of a middle fragment in one region built from two zero-width
     * intervals.
     */
    private static void auditCutBothEnds(WorkbenchManager m, SequenceCutter cutter, Sequence originalSeq, Sequence resultSeq) {
        int intervalStart = resultSeq.getLength();
        Interval startInterval = Interval.createSimple(0, 0);
        Interval endInterval = Interval.createSimple(intervalStart, intervalStart);
        AuditEntry ae = createCutAuditEntry(m, cutter, originalSeq);

        Region interval = new Region(CreateList.of(startInterval, endInterval));
        Auditor.audit(resultSeq, ae, interval);
    }

    /**
     * Builds the entry shared by the audit methods: current time, the user name from the manager's
     * user context, and parameters naming the cut sequence and the cutter; callers pass a non-null
     * m.
     */
    private static AuditEntry createCutAuditEntry(WorkbenchManager m, SequenceCutter cutter, Sequence originalSeq) {
        AuditEntry ae = new AuditEntry();
        ae.setDate(new Date());
        ae.setUserName(m.getUserContext().getUsername());
        ae.setDescription("Sequence cutted");
        ae.addParameter(Pair.of("note", "Sequence " + originalSeq.getName() + " was cut here"));
        ae.addParameter(Pair.of("cutter name", cutter.getName()));
        return ae;
    }

    /**
     * Cuts the sequence at the restriction hits supplied.
     *
     * @return A <code>List</code> of <code>Sequence</code>s corresponding to the fragments formed
     *         after the cuts.
     */
    public static List<Sequence> cutSequence(Sequence seq, SequenceCutter cutter, List<RestrictionHit> hits) {
        // Sort hits by position
        Comparator<RestrictionHit> c = new Comparator<RestrictionHit>() {

            // Orders hits by position alone, so hits on opposite strands at one position compare
            // equal.
            public int compare(RestrictionHit rh1, RestrictionHit rh2) {
                return rh1.getPos() - rh2.getPos();
            }
        };
        // A TreeSet treats a compare result of 0 as a duplicate, so only one hit per position is
        // kept, and iteration runs in ascending position.
        TreeSet<RestrictionHit> ts = new TreeSet<RestrictionHit>(c);

        List<Sequence> result = new ArrayList<Sequence>();
        // A null or empty hit list returns a one-element list holding the uncut input sequence
        // itself.
        if (Null.isEmpty(hits)) {
            // No cut detected. Return original sequence
            result.add(seq);
            return result;
        }
        ts.addAll(hits);

        // firstSeq keeps the piece before the first cut so that, on a circular sequence, it can be
        // joined after the last piece.
        Sequence firstSeq = null;       // Used to store the first piece of the circular sequence
        RestrictionHit firstHit = null;
        SequenceCutter firstCutter = null;

        // On a circular sequence the origin boundary is computed from the element at index 0 of
        // the given list, using the enzyme's smallest offset, or the mirrored largest offset for a
        // minus-strand hit, and is marked by an unnamed cutter with offsets {0}. It starts the
        // first fragment and, shifted by the length, ends the last.
        if (!seq.isLinear()) {
            RestrictionHit hiddenHit1 = hits.get(0);
            int hiddenPos = hiddenHit1.getPos() + cutter.getMinPosition();
            if (!hiddenHit1.isOnPosStrand()) {
                hiddenPos = hiddenHit1.getPos() + cutter.getPattern().length() - cutter.getMaxPosition();
            }

            firstCutter = new SequenceCutter("", "", new int[]{0}, new int[]{0}, 1);
            firstHit = new RestrictionHit(hiddenPos, true);
        }

        // On a linear sequence lastHit and firstHit both start null, so the first iteration uses a
        // null cutter and yields the piece from 0 to the first hit.
        RestrictionHit lastHit = firstHit;
        SequenceCutter lastCutter = firstCutter;

        for (Iterator<RestrictionHit> it = ts.iterator(); it.hasNext();) {
            RestrictionHit hit = it.next();
            Sequence tempSeq = null;
            // lastHit equals firstHit only on the first iteration, since afterwards it holds a
            // real hit; that first fragment is remembered in firstSeq.
            if (lastHit == firstHit) {
                tempSeq = getSequenceBetweenHits(seq, firstCutter, firstHit, cutter, hit);
                firstSeq = tempSeq;
            } else {
                tempSeq = getSequenceBetweenHits(seq, lastCutter, lastHit, cutter, hit);
            }
            // Overlapping neighbouring sites give null and add no fragment.
            if (tempSeq != null) {
                result.add(tempSeq);
            }
            // Each later fragment starts at the previous hit, so one cutter serves as both
            // boundaries.
            lastHit = hit;
            lastCutter = cutter;
        }

        // Catch the last fragment after the last cut
        if (lastHit != null) {
            // On a circular sequence the origin boundary moves one full length on, so the last
            // fragment runs from the last hit through the end and round to it.
            if (firstHit != null) {
                firstHit = new RestrictionHit(firstHit.getPos() + seq.getLength(), true);
            }

            // On a linear sequence firstCutter is null, so this fragment runs from the last hit to
            // the sequence end.
            Sequence tempSeq = getSequenceBetweenHits(seq, cutter, lastHit, firstCutter, firstHit);
            if (tempSeq != null) {
                // On a circular sequence this fragment and firstSeq are the two halves of the
                // piece spanning the origin. firstSeq's symbols are appended, features over that
                // span cleared, firstSeq's features re-added shifted by pos1, and the merged
                // linear sequence replaces firstSeq, now at the end of the list.
                if (firstSeq != null && firstHit != null) {
                    byte[] symbols = firstSeq.getSymbols(0, firstSeq.getLength());
                    int pos1 = tempSeq.getLength();
                    tempSeq.replaceSymbols(symbols, pos1, pos1);
                    FeatureTools.removeFeaturesFromRegion(tempSeq, pos1, pos1 + symbols.length, null);
                    for (Iterator<Feature> it = firstSeq.getFeatureIterator(); it.hasNext();) {
                        Feature f = it.next();
                        tempSeq.addFeature(f.getShiftedFeature(pos1));
                    }
                    tempSeq.setLinear(true);
                    result.remove(firstSeq);
                    result.add(tempSeq);
                } else {
                    result.add(tempSeq);
                }
            }
        } else {
            // There were no cuts
            result.add(seq);
        }

        // Audits are added once the fragment list is final, so a merged fragment is audited as one
        // sequence.
        WorkbenchManager m = WorkbenchManager.getSharedInstance();
        if (m != null && m.isAuditEnabled()) {
            addCutAudits(m, result, cutter, seq);
        }
        return result;
    }

    /**
     * Audits fragments by their place in the list: the first at its end, middle ones at both ends,
     * the last at its start. One or zero fragments means no cut and nothing is recorded. Example:
     * three fragments get end, both and start audits.
     */
    private static void addCutAudits(WorkbenchManager m, List<Sequence> result, SequenceCutter cutter, Sequence seq) {
        int s = result.size();
        if (s <= 1) {
            // No cuttings
            return;
        }
        int currentSeq = 0;
        for (Sequence resultSeq : result) {
            if (currentSeq == 0) {
                auditCutEnd(m, cutter, seq, resultSeq);
            } else if (currentSeq < s - 1) {
                // Middle sequence
                auditCutBothEnds(m, cutter, seq, resultSeq);
            } else {
                auditCutBeginning(m, cutter, seq, resultSeq);
            }
            currentSeq++;
        }
    }

    /**
     * Constructs a pseudo-random color for the specified restriction enzyme. A certain number
     * of enzymes have hard-coded colors; all others get a color derived from their name, so
     * the color is the same across different workbenches.
     *
     * @param rec the enzyme to get a color for
     * @return a RGB color for the enzyme.
     */
    public static Color getColor(SequenceCutter rec) {
        // The ten listed names, matched ignoring case, map to fixed colors; any other name falls
        // through to a hash-based color.
        String name = rec.getName();
        if (name.equalsIgnoreCase("sali")) {
            return ColorTools.LIGHT_GRAY;
        } else if (name.equalsIgnoreCase("ecorv")) {
            return ColorTools.BLUE;
        } else if (name.equalsIgnoreCase("xhoi")) {
            return ColorTools.CYAN;
        } else if (name.equalsIgnoreCase("bglii")) {
            return ColorTools.DARK_GRAY;
        } else if (name.equalsIgnoreCase("hindiii")) {
            return ColorTools.GREEN;
        } else if (name.equalsIgnoreCase("xbai")) {
            return ColorTools.MAGENTA;
        } else if (name.equalsIgnoreCase("ecori")) {
            return ColorTools.YELLOW;
        } else if (name.equalsIgnoreCase("smai")) {
            return ColorTools.ORANGE;
        } else if (name.equalsIgnoreCase("psti")) {
            return ColorTools.RED;
        } else if (name.equalsIgnoreCase("bamhi")) {
            return ColorTools.PINK;
        }
        // val is a base-37 polynomial of the name's character codes, the first weighted 1; int
        // overflow wraps, still giving the same value for the same name.
        int val = 0;
        int i = 0;
        int base = 1;
        int MAXVAL = 255;

        for (i = 0; i < name.length(); i++) {
            val += base * (int) name.charAt(i);
            base *= 37;
        }

        // Multiplication binds tighter than &, so each channel is (factor * val) & 255, within 0
        // to 255 even when val is negative. Example: for "A" val is 65, giving red 845 & 255 = 77,
        // green 1495 & 255 = 215 and blue 2795 & 255 = 235.
        char red = (char) (13 * val & MAXVAL);
        char green = (char) ((23 * val) & MAXVAL);
        char blue = (char) ((43 * val) & MAXVAL);

        Color returnColorA = new Color(red, green, blue);
        return returnColorA;
    }

    /**
     * Builds a single-stranded-type feature named "SS" over start to end on the given strand, with
     * a note naming that strand; callers pass the strand that still covers the overhang.
     */
    private static Feature getSingleStrandedFeature(int start, int end, Region.Strand strand) {
        Feature f = new Feature("SS", new Region(start, end, strand));
        f.setType(FeatureTypes.SINGLE_STRANDED);
        f.addAnnotation("note", strand.equals(Region.STRAND_PLUS) ? "single strand: positive strand" : "single strand: negative strand");
        return f;
    }

    /**
     * Cuts a sequence and adds the resulting segments to the sequence list. The sequence on the
     * index specified will be replaced by the segments.
     * <br/>
     * Note that there is no checks to ensure that the hit alreay exists in the sequence, nor is
     * any sanity checks for the index done.
     *
     * @param historyEntry a <code>HistoryEntry</code> describing the cutting. No cutting history
     *                     is added if this is <code>null</code>.
     */
    public static void cutSequenceAtCutter(SequenceList sl, int index, SequenceCutter rec, RestrictionHit hit, WorkbenchManager m, HistoryEntry historyEntry) {
        // The cut is computed before the undo block opens, so only the list edits below form the
        // one undoable "restriction cut" step.
        Sequence seq = sl.getSequence(index);
        List<Sequence> seqs = cutSequence(seq, rec, hit);

        sl.startUndoAndEventBlock("restriction cut");

        // After removal, fragments go in at index, index + 1 and so on, keeping their order in the
        // slot the cut sequence held.
        sl.removeSequence(index);
        for (Sequence s : seqs) {
            sl.addSequence(index, s);
            index++;
        }
        if (historyEntry != null) {
            sl.addHistory(historyEntry);
        }
        sl.endUndoAndEventBlock();
    }

    /**
     * Replaces the region between <code>startReplacement</code> and <code>endReplacement</code> of a
     * linear sequence with the source sequence and adds the shifted features and stubs.
     */
    public static void replaceAndInsertSequenceWithStubsOnLinearSequence(Sequence targetSequence, Sequence sourceSeq, int startReplacement, int endReplacement,
            List<Feature> featuresStubLeft, List<Feature> featuresStubRight, List<Feature> recoveredFeaturesVectorStubs, List<Feature> sourceSeqFeaturesSansStubs) {

        byte[] symbolsMiddle = null;

        // The whole source sequence becomes the new middle part.
        symbolsMiddle = sourceSeq.getSymbols(0, sourceSeq.getLength());

        //First remove ALL features form the orginal vector list
        targetSequence.removeFeatures(sourceSeqFeaturesSansStubs);

        // Then remove possible stubs on the target sequence which are within the replacement region
        FeatureTools.removeFeaturesFromRegion(targetSequence, startReplacement, endReplacement, null);

        // Symbols are replaced only after both feature removals, so features are removed at their
        // positions before the edit.
        targetSequence.replaceSymbols(symbolsMiddle, startReplacement, endReplacement);

        //Add the features originally in the source sequence AFTER having shifted them
        for (Iterator<Feature> it = sourceSeq.getFeatureIterator(); it.hasNext();) {
            Feature f = it.next();
            // Source features are in source coordinates; shifting by startReplacement places them
            // over the new symbols, which begin there.
            Feature fCopy = f.getShiftedFeature(startReplacement);
            targetSequence.addFeature(fCopy);
        }

        //Then add any stubs that *partially* overlaps with the originally sourceSeq , first for the stubs on the leftvardtul

        for (int i = 0; i < featuresStubLeft.size(); i++) {
            Feature f = featuresStubLeft.get(i);
            // Stubs are also in source coordinates and get the same shift.
            Feature fCopy = f.getShiftedFeature(startReplacement);
            targetSequence.addFeature(fCopy);
        }

        //Then for the stubs on the right vardtul
        for (int i = 0; i < featuresStubRight.size(); i++) {
            Feature f = featuresStubRight.get(i);
            Feature fCopy = f.getShiftedFeature(startReplacement);
            targetSequence.addFeature(fCopy);
        }

        //Now add the features, where some of the parts are recovered on the fragment being removed
        targetSequence.addFeatures(recoveredFeaturesVectorStubs);

    }

    /**
     * Replaces the region between <code>startReplacement</code> and <code>endReplacement</code> of a
     * circular sequence with the source sequence and adds the shifted features and stubs. The
     * replacement may wrap around the end of the sequence.
     */
    public static void replaceAndInsertSequenceWithStubsOnCircularSequence(Sequence targetSequence, Sequence sourceSeq, int startReplacement, int endReplacement, List<Feature> featuresStubLeft, List<Feature> featuresStubRight, List<Feature> recoveredFeaturesVectorStubs, List<Feature> sourceSeqFeaturesSansStubs) {

        //First remove the features from the orginal vector list
        targetSequence.removeFeatures(sourceSeqFeaturesSansStubs);

        // Three cases: a replacement inside the sequence, one starting inside and running past the
        // end, and one starting past the end, which is moved back by the length and handled
        // recursively. Example: length 100, replacement 105 to 112 is redone as 5 to 12.
        if (startReplacement <= targetSequence.getLength()) { // Replacement of first part of sequence

            // Inside the sequence this matches the linear version, except for how right stubs are
            // shifted.
            if (endReplacement <= targetSequence.getLength()) { // Replacement ends before the end of the sequence

                byte[] symbolsMiddle = sourceSeq.getSymbols(0, sourceSeq.getLength());

                FeatureTools.removeFeaturesFromRegion(targetSequence, startReplacement, endReplacement, null);
                // Now paste in the new sequence piece
                targetSequence.replaceSymbols(symbolsMiddle, startReplacement, endReplacement);

                int newStartPos = startReplacement;

                //First add ordinary features
                for (Iterator<Feature> it = sourceSeq.getFeatureIterator(); it.hasNext();) {
                    Feature f = it.next();
                    Feature fCopy = f.getShiftedFeature(newStartPos);
                    targetSequence.addFeature(fCopy);
                }
                //Then addf the stubs that *partially* overlaps with the removed sequence, first stubs on the left vardtul

                for (int i = 0; i < featuresStubLeft.size(); i++) {
                    Feature f = featuresStubLeft.get(i);
                    Feature fCopy = f.getShiftedFeature(newStartPos);
                    targetSequence.addFeature(fCopy);
                }

                //then for stubs on the right vardtul
                for (int i = 0; i < featuresStubRight.size(); i++) {
                    Feature f = featuresStubRight.get(i);
                    Feature fCopy = null;
                    // A right stub that would end past the length after shifting is shifted by
                    // newStartPos minus the length instead. Example: length 100, newStartPos 90,
                    // stub ending at 15 gives 105, so the shift used is -10.
                    if (newStartPos + f.getRegion().getLastPos().getMax() > targetSequence.getLength()) {
                        fCopy = f.getShiftedFeature(newStartPos - targetSequence.getLength());
                    } else {
                        fCopy = f.getShiftedFeature(newStartPos);
                    }
                    targetSequence.addFeature(fCopy);
                }

                //finally add any recovered features stubs

                targetSequence.addFeatures(recoveredFeaturesVectorStubs);
            } else { //Replacement ends after the end of the sequence

                //We have to get the symbols till the end of the sequence, then remove the old
                //symbols from startReplacement and insert the symbols, then remove the old symbols from zero
                //to endReplacement and instert the symbols.

                int orgSeqLen = targetSequence.getLength();
                // The source is split in half, integer division giving any odd symbol to the
                // second half. The first half replaces from startReplacement to the old end, the
                // second replaces from 0 to endReplacement - orgSeqLen, the part that wrapped past
                // the origin.
                byte[] symbolsMiddle = sourceSeq.getSymbols(0, sourceSeq.getLength() / 2);
                FeatureTools.removeFeaturesFromRegion(targetSequence, startReplacement, orgSeqLen, null);
                targetSequence.replaceSymbols(symbolsMiddle, startReplacement, orgSeqLen);
                symbolsMiddle = sourceSeq.getSymbols(sourceSeq.getLength() / 2, sourceSeq.getLength());
                FeatureTools.removeFeaturesFromRegion(targetSequence, 0, endReplacement - orgSeqLen, null);
                targetSequence.replaceSymbols(symbolsMiddle, 0, endReplacement - orgSeqLen);

                int newSeqLen = targetSequence.getLength();
                // Replacing at the front moves everything after it by symbolsMiddle.length -
                // (endReplacement - orgSeqLen), giving where the first half now starts. Example:
                // length 100, replacement 90 to 110, source 30: 15 symbols replace 90 to 100, 15
                // replace 0 to 10, length becomes 110 and newStartPos is 90 + 15 - 10 = 95.
                int newStartPos = startReplacement + symbolsMiddle.length - (endReplacement - orgSeqLen);

                //First add ordinary features
                for (Iterator<Feature> it = sourceSeq.getFeatureIterator(); it.hasNext();) {
                    Feature f = it.next();
                    Feature fCopy = f.getShiftedFeature(newStartPos);
                    // Shifted features can run past newSeqLen and are circularized to wrap into
                    // the start; in the example a source feature spanning 0 to 30 lands at 95 to
                    // 125 and wraps into the first 15 positions.
                    Feature fCopyForReal = fCopy.getFeatureWithRegion(RegionTools.getCircularized(fCopy.getRegion(), newSeqLen));
                    targetSequence.addFeature(fCopyForReal);
                }

                //Then addf the stubs that overlaps with the removed sequence, first stubs on the left vardtul
                for (Iterator<Feature> it = featuresStubLeft.iterator(); it.hasNext();) {
                    Feature f = it.next();
                    Feature fCopy = f.getShiftedFeature(newStartPos);
                    Feature fCopyForReal = fCopy.getFeatureWithRegion(RegionTools.getCircularized(fCopy.getRegion(), newSeqLen));
                    targetSequence.addFeature(fCopyForReal);
                }

                //then for stubs on the right vardtul
                for (Iterator<Feature> it = featuresStubRight.iterator(); it.hasNext();) {
                    Feature f = it.next();
                    Feature fCopy = f.getShiftedFeature(newStartPos);
                    Feature fCopyForReal = fCopy.getFeatureWithRegion(RegionTools.getCircularized(fCopy.getRegion(), newSeqLen));
                    targetSequence.addFeature(fCopyForReal);
                }

                //finally add any recovered features stubs; intervals spanning the end of the
                //wrapped replacement are trimmed to start right after it
                for (Iterator<Feature> it = recoveredFeaturesVectorStubs.iterator(); it.hasNext();) {
                    Feature f = it.next();
                    Feature fCopyForReal = f;
                    // Only recovered features covering endReplacement - orgSeqLen, the old
                    // position where the wrapped replacement ends, are changed; others are added
                    // as they are.
                    if (fCopyForReal.getRegion().isInRegion(endReplacement - orgSeqLen, false)) {
                        List<Interval> listOfIntervals = new ArrayList<Interval>();
                        Iterator<Interval> iter = fCopyForReal.getRegion().getIntervalIterator();
                        while (iter.hasNext()) {
                            Interval cir = iter.next();
                            // An interval starting before that position and reaching it is kept
                            // from that position to its own end. When any exists, the region is
                            // rebuilt from these alone, dropping the other intervals. fCopyForReal
                            // is the list's own object, so setRegion acts on the feature held in
                            // recoveredFeaturesVectorStubs.
                            if (cir.getFirstPos().getMin() < endReplacement - orgSeqLen && cir.getLastPos().getMax() >= endReplacement - orgSeqLen) {
                                listOfIntervals.add(new SimpleInterval(endReplacement - orgSeqLen, cir.getLastPos().getMax(), cir.getStrand()));
                            }
                        }
                        if (listOfIntervals.size() > 0) {
                            fCopyForReal.setRegion(new Region(listOfIntervals));
                        }

                    }
                    targetSequence.addFeature(fCopyForReal);
                }
            }
        } else { //Replacement of last part of sequence
            //First do all processing where x>n =>  (x-n) to (n_end-n) // Recursive call is done
            replaceAndInsertSequenceWithStubsOnCircularSequence(targetSequence, sourceSeq,
                    startReplacement - targetSequence.getLength(),
                    endReplacement - targetSequence.getLength(),
                    featuresStubLeft, featuresStubRight, recoveredFeaturesVectorStubs, sourceSeqFeaturesSansStubs);
        }
    }

	/**
	 * Pastes insertSequence into sequence between two sites, seg1Interval on the left and
	 * seg2Interval on the right, checked against the insert's start and end overhangs; a null site
	 * means the sequence start or end. Returns false before any change when an overhang does not
	 * fit; otherwise copies the insert's features, makes inner overhangs double-stranded, sets the
	 * selection and returns true.
	 */
	public static boolean insertSequence(Sequence sequence, Interval seg1Interval, Interval seg2Interval, final Sequence insertSequence) {
		Sequence copyOfSequence = insertSequence;
		// When the insert and target are the same object, the object from createObject is read
		// instead while the target is edited.
		if (insertSequence == sequence) {
			copyOfSequence = (Sequence) insertSequence.createObject();
		}

		// The length before editing is kept because replaceSymbols changes it and the end-overhang
		// test below needs the old value.
		int length = sequence.getLength();

		Interval start = StrandTools.getStartOverhang(copyOfSequence);
		Interval end = StrandTools.getEndOverhang(copyOfSequence);
		
		// Each site is checked only when given; a mismatch returns false with the target
		// untouched.
		if (seg1Interval != null && !StrandTools.checkOverhangs(sequence, seg1Interval, copyOfSequence, start)) {
			return false;
		}
		if (seg2Interval != null && !StrandTools.checkOverhangs(sequence, seg2Interval, copyOfSequence, end)) {
			return false;
		}
        
        byte[] insertSymbols = null;
        // With a right site the insert's end overhang is left out, because the replacement stops
        // before seg2Interval and the target's matching overhang stays; without one the whole
        // insert is used.
        if (seg2Interval != null) {
        	insertSymbols = copyOfSequence.getSymbols(0, end.getFirstPos().getMin());
        } else {
        	insertSymbols = copyOfSequence.getSymbols(0, copyOfSequence.getLength());        	
        }

        // The replacement starts at the left site's first position, or 0, and ends at the right
        // site's first position, or the sequence end, so the insert's start overhang takes the
        // place of the left site's symbols.
        int insertPos1 = 0;
        int insertPos2 = sequence.getLength();
        if (seg1Interval != null) {
        	insertPos1 = seg1Interval.getFirstPos().getMin();
        }
        if (seg2Interval != null) {
        	insertPos2 = seg2Interval.getFirstPos().getMin();
        }
        sequence.replaceSymbols(insertSymbols, insertPos1, insertPos2);
        // Features over the span now holding the inserted symbols are cleared, then the insert's
        // features are added shifted to where the insert begins.
        FeatureTools.removeFeaturesFromRegion(sequence, insertPos1, insertPos1+insertSymbols.length, null);
        
        Iterator<Feature> it = copyOfSequence.getFeatureIterator();
		while (it.hasNext()) {
			Feature orgFeature = it.next();
			Feature feature = orgFeature.getShiftedFeature(insertPos1);
			sequence.addFeature(feature);
		}

        List<Interval> doubleStrandedRegion = new ArrayList<Interval>();

        // An overhang is made double-stranded only when its site lies inside the sequence, not at
        // its start or end; the overhang intervals are in insert coordinates, hence the shift by
        // insertPos1.
        if (seg1Interval != null) {
        	if (seg1Interval.getFirstPos().getMin() > 0) {
            doubleStrandedRegion.add(start);
        }
        }

        if (seg2Interval != null) {
        	if (seg2Interval.getLastPos().getMax() < length) {
        	doubleStrandedRegion.add(end);
        }
        }

        if (doubleStrandedRegion.size() > 0) {
            StrandTools.makeDoubleStranded(sequence, new Region(doubleStrandedRegion).getShifted(insertPos1));
        }

        // Give selection to the insert
        List<Interval> selection = new ArrayList<Interval>();
        // The selection is built from both overhangs and the span between them, shifted into
        // target coordinates, and getComplement of that region is what gets set.
        selection.add(start);
        selection.add(end);
        selection.add(new SimpleInterval(start.getLastPos().getMax(), end.getFirstPos().getMin(), Region.STRAND_UNDEFINED));
        Region selectionRegion = new Region(selection);
        sequence.getSelection().setRegion(selectionRegion.getShifted(insertPos1).getComplement());
        return true;
    }
}
