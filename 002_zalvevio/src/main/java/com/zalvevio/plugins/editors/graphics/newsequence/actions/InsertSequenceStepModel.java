/*
 * Keeps the state of a cloning wizard step in which an insert sequence is chosen, and turns each
 * candidate sequence into text that previews its two cut ends. describeSequence does the work: for
 * one sequence it finds the start and end overhangs, the flanking bases around them, a two-line
 * HTML view and the names of cutters compatible with each overhang. It also appends one entry to
 * each of six parallel lists. The index-based setters copy the entry at a given index out of those
 * lists, so they only work once describeSequence has run for that index. The other members store
 * and return the view, next step, commit flag and chosen sequences.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterDB;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.StrandTools;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.util.ArrayList;
import java.util.List;

/**
 * This model is used for the Insert sequence wizard step.
 *
 */
public class InsertSequenceStepModel extends ClcWizardStepModel {

    private ClcWizardStepView view = null;

    private List<Sequence> sequences = null;

    private ClcWizardStepModel nextStep = null;

    private boolean commitable = false;


    /**
     * Only one insert is held: setInsertSequence keeps the first array element, and
     * getInsertSequenceArray wraps it back into a one-element array.
     */
    private Sequence insertSequence = null;

    /**
     * Entries picked out of startRows, endRows, startDetailRows and endDetailRows by the index
     * setters; each stays null until its setter runs.
     */
    private String[] startRow = null;
    private String[] endRow = null;
    private String[] startDetailRow = null;
    private String[] endDetailRow = null;

    /**
     * Cut positions copied out of startPositions and endPositions by setStartPosition and
     * setEndPosition.
     */
    private int startPosition;
    private int endPosition;

    private Sequence vectorSequence = null;


    /**
     * One String[2] per describeSequence call: the top row and the bottom row, each made of the
     * start piece and the end piece joined by "...".
     */
    private List<String[]> startRows;

    /**
     * One String[6] per describeSequence call: left spaces, trimmed text and right spaces for the
     * top row, then the same three for the bottom row.
     */
    private List<String[]> endRows;

    /**
     * Built like startRows, but from the opposite-orientation strings (reverse complement and
     * reverse for a plus-strand piece), with the end piece placed first.
     */
    private List<String[]> startDetailRows;

    /**
     * Detail counterpart of endRows, with the same six-cell layout.
     */
    private List<String[]> endDetailRows;

    /**
     * Each describeSequence call adds b here and a to startPositions, so index i matches index i
     * of the four row lists.
     */
    private List<Integer> endPositions;

    private List<Integer> startPositions;


    public InsertSequenceStepModel() {
        super();
    }


    public final void setView(ClcWizardStepView view) {
        this.view = view;
    }


    @Override
    public ClcWizardStepView getView() {
        return view;
    }


    public String getDescription() {
        return "Choose Insert Sequence";
    }


    @Override
    public String getUniqueStepID() {
        return "CloningInsert1WizardStepModel";
    }


    public void setCommitable(boolean commitable) {
        this.commitable = commitable;
    }


    @Override
    public boolean isCommitable() {
        return commitable;
    }


    public ClcWizardStepModel next() {
        return nextStep;
    }


    public final void setNextStep(ClcWizardStepModel nextStep) {
        this.nextStep = nextStep;
    }


    public List<Sequence> getSequences() {
        return sequences;
    }


    public void setSequences(List<Sequence> sequences) {
        this.sequences = sequences;
    }


    /**
     * Throws NullPointerException if describeSequence has never run, because the list is only
     * created there; i must be below the number of sequences described so far.
     */
    public void setStartRow(int i) {
        startRow = startRows.get(i);
    }


    public void setEndRow(int i) {
        endRow = endRows.get(i);
    }


    public String[] getStartRow() {
        return startRow;
    }


    public String[] getEndRow() {
        return endRow;
    }


    public void setStartDetailRow(int i) {
        startDetailRow = startDetailRows.get(i);
    }


    public void setEndDetailRow(int i) {
        endDetailRow = endDetailRows.get(i);
    }


    public String[] getStartDetailRow() {
        return startDetailRow;
    }


    public String[] getEndDetailRow() {
        return endDetailRow;
    }


    /**
     * Keeps only seq[0]; an empty array throws ArrayIndexOutOfBoundsException.
     */
    public void setInsertSequence(Sequence[] seq) {
        insertSequence = seq[0];
    }


    /**
     * Builds a new one-element array on each call; its element is null until setInsertSequence has
     * run.
     */
    public Sequence[] getInsertSequenceArray() {
        return new Sequence[] { insertSequence };
    }


    /**
     * Reads the a value recorded by the i-th describeSequence call, with the same preconditions as
     * setStartRow.
     */
    public void setStartPosition(int i) {
        startPosition = startPositions.get(i).intValue();
    }


    public void setEndPosition(int i) {
        endPosition = endPositions.get(i).intValue();
    }


    public int getStartPosition() {
        return startPosition;
    }


    public int getEndPosition() {
        return endPosition;
    }


    public Sequence getVectorSequence() {
        return vectorSequence;
    }


    public void setVectorSequence(Sequence vectorSequence) {
        this.vectorSequence = vectorSequence;
    }

    /**
     * Creates a description for a sequence object.
     */
    List<String> describeSequence(Sequence seq) {
        // The six result lists are created on first use and after that only appended to, so each
        // call that completes adds exactly one entry to each and keeps their indexes aligned.
        if (startRows == null) {
            startRows = new ArrayList<String[]>();
        }
        if (endRows == null) {
            endRows = new ArrayList<String[]>();
        }
        if (startDetailRows == null) {
            startDetailRows = new ArrayList<String[]>();
        }
        if (endDetailRows == null) {
            endDetailRows = new ArrayList<String[]>();
        }
        if (startPositions == null) {
            startPositions = new ArrayList<Integer>();
        }
        if (endPositions == null) {
            endPositions = new ArrayList<Integer>();
        }

        String startCut = "";
        String endCut = "";
        String cutA = null;
        String cutB = null;
        List<String> retList = new ArrayList<String>();
        boolean cutsCloseToEachOther = false;

        int a = 0;
        int b = 0;

        // The returned list holds five entries in this order: the name, the length as text, the
        // HTML preview, the cutters compatible with the start overhang and the cutters compatible
        // with the end overhang.
        retList.add(seq.getName());
        retList.add(String.valueOf(seq.getLength()));
        Interval overhangStart = StrandTools.getStartOverhang(seq);
        Interval overhangEnd = StrandTools.getEndOverhang(seq);

        // circularEnd is where the start overhang ends and circularStart is where the end overhang
        // begins; linearEnd and linearStart below are the outer edges of the two overhangs.
        int circularEnd = overhangStart.getLastPos().getMax();
        int circularStart = overhangEnd.getFirstPos().getMin();

        int linearEnd = overhangStart.getFirstPos().getMin();
        int linearStart = overhangEnd.getLastPos().getMax();

        // Up to three flanking bases are shown past each overhang; both values shrink below when
        // the sequence, or the gap between the overhangs, is too short for that.
        int padding5prime = 3;
        int padding3prime = 3;

        // The extensions always equal the paddings, because they are copied again whenever the
        // paddings shrink; they size the HTML padding strings later.
        int overhangExtensionStart = padding5prime;
        int overhangExtensionEnd = padding3prime;

        // End of the start interval and start of the end interval
        int startIntervalEnd;
        int endIntervalStart;

        // When the end overhang starts at or before the point where the start overhang ends, the
        // two overhangs meet or overlap and are treated as one block.
        if (circularStart <= circularEnd) {
            cutsCloseToEachOther = true;
        }

        if (cutsCloseToEachOther) {
            // If the paddings would cover the whole sequence, each becomes half its length: for
            // length 5, 3 + 3 = 6 >= 5, so each becomes 2 and the odd base is left between them.
            if (padding5prime + padding3prime >= seq.getLength()) {
                padding5prime = seq.getLength() / 2;
                padding3prime = seq.getLength() / 2;

                overhangExtensionStart = padding5prime;
                overhangExtensionEnd = padding3prime;
            }

            // In this case both pieces come from the ends of the sequence: the start piece runs
            // from 0 to padding5prime, and the end piece from b to the full length.
            a = padding5prime;
            b = seq.getLength() - padding3prime;

            linearEnd = 0;
            startIntervalEnd = padding5prime;
            endIntervalStart = b;
            linearStart = seq.getLength();

            // The overhangs are replaced by intervals at 0 and at the sequence length that keep
            // only the original strands, so the overhang strings and cutter lookups below are
            // built from these.
            overhangStart = new SimpleInterval(0, 0, overhangStart.getStrand());
            overhangEnd = new SimpleInterval(seq.getLength(), seq.getLength(), overhangEnd.getStrand());
        } else {
            int adaptDistance = Math.abs(circularStart - circularEnd);
            // With a short gap the paddings split it and the odd base goes to the 5' side: a gap
            // of 5 gives 2 and 2, then padding5prime becomes 3, so the two always add up to the
            // gap.
            if (padding5prime + padding3prime >= adaptDistance) {
                adaptDistance = Math.abs(circularEnd - circularStart);
                padding5prime = adaptDistance / 2;
                padding3prime = adaptDistance / 2;
                if (adaptDistance > padding5prime + padding3prime) {
                    padding5prime += (adaptDistance - padding5prime - padding3prime);
                }

                overhangExtensionStart = padding5prime;
                overhangExtensionEnd = padding3prime;
            }
            // The cuts sit padding5prime past the start overhang and padding3prime before the end
            // overhang: with circularEnd 14 and circularStart 40 the gap of 26 keeps both paddings
            // at 3, giving a = 17 and b = 37.
            a = circularEnd + padding5prime;
            b = circularStart - padding3prime;

            startIntervalEnd = circularEnd + padding5prime;
            endIntervalStart = circularStart - padding3prime;


        }

        startPositions.add(new Integer(a));
        endPositions.add(new Integer(b));

        // The start piece runs from the outer edge of the start overhang to startIntervalEnd, and
        // the end piece from endIntervalStart to the outer edge of the end overhang, each on its
        // overhang's strand; with the numbers above and overhangs beginning at 10 and ending at
        // 44, these are 10..17 and 37..44.
        Interval tmpInterval1 = new SimpleInterval(linearEnd, startIntervalEnd, overhangStart.getStrand());
        Interval tmpInterval2 = new SimpleInterval(endIntervalStart, linearStart, overhangEnd.getStrand());

        String overhangString1;
        String overhangString2;

        // Overhang text is the reverse complement for a minus-strand overhang and the plain
        // complement otherwise; its length sets how many characters are cut off the tails below.
        if (overhangStart.getStrand().equals(Region.STRAND_MINUS)) {
            overhangString1 = SequenceTools.getReverseComplement(seq.getSubsequence(new Region(overhangStart))).getString();
        } else {
            overhangString1 = SequenceTools.getComplement(seq.getSubsequence(new Region(overhangStart))).getString();
        }

        if (overhangEnd.getStrand().equals(Region.STRAND_MINUS)) {
            overhangString2 = SequenceTools.getReverseComplement(seq.getSubsequence(new Region(overhangEnd))).getString();
        } else {
            overhangString2 = SequenceTools.getComplement(seq.getSubsequence(new Region(overhangEnd))).getString();
        }

        // The _t and _b strings are the top and bottom rows, _tail marks a row with the overhang
        // cut off, and the leftPad and rightPad strings are runs of spaces as wide as a whole
        // piece, which keep the rows aligned.
        String tmpString1_t = "";
        String tmpString2_t = "";
        String tmpString1_b = "";
        String tmpString2_b = "";

        String tmpString1_t_tail = "";
        String tmpString2_t_tail = "";
        String tmpString1_b_tail = "";
        String tmpString2_b_tail = "";

        String padString1_t = "";
        String padString1_b = "";
        String padString2_t = "";
        String padString2_b = "";

        String padString1_t_tail = "";
        String padString1_b_tail = "";
        String padString2_t_tail = "";
        String padString2_b_tail = "";

        String tmpString1_leftPad_t = "";
        String tmpString1_leftPad_b = "";
        String tmpString2_leftPad_t = "";
        String tmpString2_leftPad_b = "";

        String tmpString1_rightPad_t = "";
        String tmpString2_rightPad_t = "";
        String tmpString1_rightPad_b = "";
        String tmpString2_rightPad_b = "";

        // A piece of zero length leaves all of its strings empty.
        if (tmpInterval1.getMaxLength() > 0) { //Start
            // For a minus-strand start piece the top row is the reverse complement and the bottom
            // row the reverse; the bottom tail loses the overhang's length from its front, while
            // the detail strings trim the top from its end. substring throws if the overhang text
            // is longer than the piece.
            if (tmpInterval1.getStrand().equals(Region.STRAND_MINUS)) {
                tmpString1_t = SequenceTools.getReverseComplement(seq.getSubsequence(new Region(tmpInterval1))).getString();
                tmpString1_b = SequenceTools.getReverse(seq.getSubsequence(new Region(tmpInterval1))).getString();

                tmpString1_t_tail = tmpString1_t;
                tmpString1_b_tail = tmpString1_b.substring(overhangString1.length(), tmpString1_b.length());

                tmpString1_leftPad_b = StringTools.fillUp(" ", tmpString1_b.length());

                padString1_b = SequenceTools.getComplement(seq.getSubsequence(new Region(tmpInterval1))).getString();
                padString1_t = seq.getSubsequence(new Region(tmpInterval1)).getString();

                padString1_b_tail = padString1_b;
                padString1_t_tail = padString1_t.substring(0, padString1_t.length() - overhangString1.length());

                tmpString1_rightPad_t = StringTools.fillUp(" ", padString1_t.length());
            } else {
                // For a plus-strand start piece it is the other way round: the top tail loses the
                // overhang from its front, and the detail bottom tail loses it from its end.
                tmpString1_t = seq.getSubsequence(new Region(tmpInterval1)).getString();
                tmpString1_b = SequenceTools.getComplement(seq.getSubsequence(new Region(tmpInterval1))).getString();

                tmpString1_b_tail = tmpString1_b;
                tmpString1_t_tail = tmpString1_t.substring(overhangString1.length(), tmpString1_t.length());

                tmpString1_leftPad_t = StringTools.fillUp(" ", tmpString1_t.length());

                padString1_b = SequenceTools.getReverse(seq.getSubsequence(new Region(tmpInterval1))).getString();
                padString1_t = SequenceTools.getReverseComplement(seq.getSubsequence(new Region(tmpInterval1))).getString();

                padString1_t_tail = padString1_t;
                padString1_b_tail = padString1_b.substring(0, padString1_b.length() - overhangString1.length());

                tmpString1_rightPad_b = StringTools.fillUp(" ", padString1_b.length());
            }
        }
        if (tmpInterval2.getMaxLength() > 0) { //End
            // The end piece mirrors the start piece, so each trim is taken from the opposite end
            // of its string.
            if (tmpInterval2.getStrand().equals(Region.STRAND_MINUS)) {
                tmpString2_t = SequenceTools.getReverseComplement(seq.getSubsequence(new Region(tmpInterval2))).getString();
                tmpString2_b = SequenceTools.getReverse(seq.getSubsequence(new Region(tmpInterval2))).getString();

                tmpString2_t_tail = tmpString2_t;
                tmpString2_b_tail = tmpString2_b.substring(0, tmpString2_b.length() - overhangString2.length());

                tmpString2_rightPad_b = StringTools.fillUp(" ", tmpString2_b.length());

                padString2_b = SequenceTools.getComplement(seq.getSubsequence(new Region(tmpInterval2))).getString();
                padString2_t = seq.getSubsequence(new Region(tmpInterval2)).getString();

                padString2_b_tail = padString2_b;
                padString2_t_tail = padString2_t.substring(overhangString2.length(), padString2_t.length());

                tmpString2_leftPad_t = StringTools.fillUp(" ", padString2_t.length());
            } else {
                tmpString2_t = seq.getSubsequence(new Region(tmpInterval2)).getString();
                tmpString2_b = SequenceTools.getComplement(seq.getSubsequence(new Region(tmpInterval2))).getString();

                tmpString2_b_tail = tmpString2_b;
                tmpString2_t_tail = tmpString2_t.substring(0, tmpString2_t.length() - overhangString2.length());

                tmpString2_rightPad_t = StringTools.fillUp(" ", tmpString2_t.length());

                padString2_b = SequenceTools.getReverse(seq.getSubsequence(new Region(tmpInterval2))).getString();
                padString2_t = SequenceTools.getReverseComplement(seq.getSubsequence(new Region(tmpInterval2))).getString();

                padString2_t_tail = padString2_t;
                padString2_b_tail = padString2_b.substring(overhangString2.length(), padString2_b.length());

                tmpString2_leftPad_b = StringTools.fillUp(" ", padString2_b.length());
            }
        }

        ////////////////////////////////////End of processing of the comp./orig. sequences, now processing of the paddings ////////////////////////////////////

        if (cutsCloseToEachOther) {
            // When the overhangs meet, the tail and spacing strings are reset according to the
            // start overhang's strand alone: for plus, the top tails are emptied and replaced by
            // spaces as wide as the paddings, while the bottom rows keep the full pieces.
            if (overhangStart.getStrand().equals(Region.STRAND_PLUS)) {
                tmpString2_t_tail = "";
                tmpString1_t_tail = "";
                tmpString2_b_tail = tmpString2_b;
                tmpString1_b_tail = tmpString1_b;

                tmpString2_rightPad_t = StringTools.fillUp(" ", padding3prime);
                tmpString1_leftPad_t = StringTools.fillUp(" ", padding5prime);
                tmpString2_rightPad_b = "";
                tmpString1_leftPad_b = "";

                padString2_b_tail = "";
                padString1_b_tail = "";

                padString2_t_tail = padString2_t;
                padString1_t_tail = padString1_t;

                tmpString2_leftPad_b = StringTools.fillUp(" ", padding5prime);
                tmpString1_rightPad_b = StringTools.fillUp(" ", padding3prime);
                tmpString2_leftPad_t = "";
                tmpString1_rightPad_t = "";
            } else { //minus
                // The minus branch applies the same layout to the other strand.
                tmpString1_b_tail = "";
                tmpString2_b_tail = "";
                tmpString1_t_tail = tmpString1_t;
                tmpString2_t_tail = tmpString2_t;

                tmpString1_leftPad_b = StringTools.fillUp(" ", padding5prime);
                tmpString2_rightPad_b = StringTools.fillUp(" ", padding3prime);
                tmpString1_leftPad_t = "";
                tmpString2_rightPad_t = "";

                padString1_t_tail = "";
                padString2_t_tail = "";

                padString1_b_tail = padString1_b;
                padString2_b_tail = padString2_b;

                tmpString1_rightPad_t = StringTools.fillUp(" ", padding3prime);
                tmpString2_leftPad_t = StringTools.fillUp(" ", padding5prime);
                tmpString1_rightPad_b = "";
                tmpString2_leftPad_b = "";
            }
        }

        // startRows gets the full pieces, and endRows gets the tails framed by their spacing
        // strings, top strand first.
        String[] tmpStart = {tmpString1_t + "..." + tmpString2_t, tmpString1_b + "..." + tmpString2_b};
        startRows.add(tmpStart);

        String[] tmpEnd = {tmpString1_leftPad_t, tmpString1_t_tail + "..." + tmpString2_t_tail, tmpString2_rightPad_t, tmpString1_leftPad_b, tmpString1_b_tail + "..." + tmpString2_b_tail, tmpString2_rightPad_b};
        endRows.add(tmpEnd);

        // The detail rows put the end piece before the start piece.
        String[] tmpStart2 = {padString2_t + "..." + padString1_t, padString2_b + "..." + padString1_b};
        startDetailRows.add(tmpStart2);

        String[] tmpEnd2 = {tmpString2_leftPad_t, padString2_t_tail + "..." + padString1_t_tail, tmpString1_rightPad_t, tmpString2_leftPad_b, padString2_b_tail + "..." + padString1_b_tail, tmpString1_rightPad_b};
        endDetailRows.add(tmpEnd2);

        ///////////////////////Paddings///////////////////////
        //Initializing
        String padString1_0, padString2_1, padString1_2, padString2_3;
        padString1_0 = "";
        padString2_1 = "";
        padString1_2 = "";
        padString2_3 = "";

        //Additions
        String topStartPadding = getStrandSequence(seq, Region.STRAND_PLUS, overhangExtensionStart, overhangString1.length());
        // getStrandSequence takes the length before the start. The start padding is the
        // overhangExtensionStart bases that follow the first overhang-length bases. The end
        // padding is the overhangExtensionEnd bases just before the last overhang-length bases.
        // The bottom versions are complements, and any padding that would run past the sequence
        // comes back empty.
        String topEndPadding = getStrandSequence(seq, Region.STRAND_PLUS, overhangExtensionEnd, seq.getLength() - overhangString2.length() - overhangExtensionEnd);
        String bottomStartPadding = getStrandSequence(seq, Region.STRAND_MINUS, overhangExtensionStart, overhangString1.length());
        String bottomEndPadding = getStrandSequence(seq, Region.STRAND_MINUS, overhangExtensionEnd, seq.getLength() - overhangString2.length() - overhangExtensionEnd);

        // paddingLength is the larger of overhang length plus extension at the two ends: for 4 + 3
        // = 7 against 2 + 3 = 5 it is 7. Both HTML rows are formatted to this width so they line
        // up.
        int paddingLength = 0;

        //Compute maximum padding length of all the paddings
        if (overhangString1.length() + overhangExtensionStart > overhangString2.length() + overhangExtensionEnd) {
            paddingLength = overhangString1.length() + overhangExtensionStart;
        } else {
            paddingLength = overhangString2.length() + overhangExtensionEnd;
        }

        // The overhang text is added to the bottom row when its overhang is on the plus strand and
        // to the top row otherwise; it goes before the start padding and after the end padding.
        if (overhangStart.getStrand().equals(Region.STRAND_PLUS)) {
            bottomStartPadding = overhangString1 + bottomStartPadding;
        } else {
            topStartPadding = overhangString1 + topStartPadding;
        }

        if (overhangEnd.getStrand().equals(Region.STRAND_PLUS)) {
            bottomEndPadding = bottomEndPadding + overhangString2;
        } else {
            topEndPadding = topEndPadding + overhangString2;
        }

        // When the overhangs meet, only the top row is shown, because the bottom paddings and the
        // bottom separator are blanked.
        String firstPadding = "...";
        String lastPadding = "...";

        if (cutsCloseToEachOther) { //Changing the paddings
            lastPadding = "";
            bottomStartPadding = "";
            bottomEndPadding = "";
        }

        StringBuffer strbuff = new StringBuffer();

        // The pre element keeps the spaces from the width formatting, so the two rows split by br
        // stay in columns; start paddings are right-adjusted to paddingLength and end paddings are
        // formatted to the same width.
        String tmpHTML = "<html><pre>" + StringTools.formatHTMLToWidthRightAdjust(topStartPadding, paddingLength) + firstPadding + StringTools.formatHTMLToWidth(topEndPadding, paddingLength) + "<br>" + StringTools.formatHTMLToWidthRightAdjust(bottomStartPadding, paddingLength) + lastPadding + StringTools.formatHTMLToWidth(bottomEndPadding, paddingLength) + "</pre></html>";

        strbuff.append(tmpHTML);

        retList.add(strbuff.toString());

        // Cutters are looked up by the overhang text.
        retList.add(cutterNames(SequenceCutterDB.getCompatibleCutters(overhangString1)));
        retList.add(cutterNames(SequenceCutterDB.getCompatibleCutters(overhangString2)));

        return retList;

    }


    /**
     * Joins the cutter names with ", " in list order; a null or empty list gives an empty string.
     */
    private String cutterNames(List<SequenceCutter> ll) {
        StringBuilder sb = new StringBuilder();
        if (ll != null) {
            for (int i = 0; i < ll.size(); i++) {
                if (0 < i) {
                    sb.append(", ");
                }
                sb.append(ll.get(i).getName());
            }
        }
        return sb.toString();
    }

    /**
     * Returns length bases beginning at start, complemented for the minus strand. It returns an
     * empty string when start + length is past the sequence length or the strand is neither plus
     * nor minus.
     */
    private String getStrandSequence(Sequence seq, Region.Strand s, int length, int start) {
        String retString = "";

        if (seq.getLength() >= start + length) {
            if (s.equals(Region.STRAND_PLUS)) {
                retString = seq.getSubsequence(new Region(start, start + length)).getString();
            } else if (s.equals(Region.STRAND_MINUS)) {
                retString = SequenceTools.getComplement(seq.getSubsequence(new Region(start, start + length))).getString();
            }
        }

        return retString;
    }
}
