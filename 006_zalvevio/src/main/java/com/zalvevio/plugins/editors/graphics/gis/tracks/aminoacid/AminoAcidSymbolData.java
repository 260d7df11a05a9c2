/*
 * Holds one amino acid for the track renderer to draw: its symbol byte, protein id and index, plus
 * either the variant that produced it or the plain sequence it came from. The four-argument
 * constructor is for plain sequence symbols, and the six-argument one is for variant symbols. The
 * derived queries all depend on the variant: insertion mapping, frameshift and insertion checks
 * answer empty or false when no variant is set. The counters and the split flag are mutable layout
 * state set by callers, and the renderer sets split when it draws a symbol on both sides of an
 * insertion.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidDuplication;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariantTools;

import java.util.Collections;
import java.util.List;

/**
 * AminoAcidSymbolData. Class for information regarding a aminoAcid symbol that is rendered by the AminoAcidTrackSessionNode
 */

public class AminoAcidSymbolData {

    private byte symbol;
    private AminoAcidVariant aminoAcidVariant;
    private AminoAcidSequence seq;
    private int index = -1;
    private String proteinId;
    private int insertionPositionsStillToBeSkipped;
    private int insertionPositionsHasBeenPlaced;
    private int insertionPositionsLeftInVariant;
    private boolean split;
    /**
     * Upper limit supplied by the caller; plain sequence symbols get Integer.MAX_VALUE.
     */
    private int bound;
    /**
     * Reference start handed to InsertionInfoVisitor; plain sequence symbols get -1, but they
     * never reach the visitor because they have no variant.
     */
    private int refPositionStart;

    public AminoAcidSymbolData(String proteinId, byte symbol, int index, AminoAcidSequence seq) {
        // Chains with no variant, an unlimited bound and a start of -1, then keeps the sequence so
        // the highlight info can refer to it.
        this(proteinId, symbol, null, index, Integer.MAX_VALUE, -1);
        this.seq = seq;
    }

    public AminoAcidSymbolData(final String proteinId, final byte symbol, AminoAcidVariant aminoAcidVariant, final int index, final int bound, final int refPositionStart) {
        this.symbol = symbol;
        this.aminoAcidVariant = aminoAcidVariant;
        this.proteinId = proteinId;
        this.index = index;
        this.bound = bound;
        this.refPositionStart = refPositionStart;
    }

    public byte getSymbol() {
        return symbol;
    }

    public List<InsertionInfo> getMappingInfo() {
        // Plain sequence symbols have no alteration to map, so the result is empty rather than
        // null.
        if (aminoAcidVariant == null) return Collections.emptyList();

        // The alteration's visitor decides the result, so each alteration type produces its own
        // mapping relative to refPositionStart.
        return aminoAcidVariant.getSequenceAlteration().accept(new InsertionInfoVisitor(refPositionStart));
    }

    public boolean isFrameshift() {
        if(aminoAcidVariant == null) return false;
        return AminoAcidVariantTools.isFrameshift(aminoAcidVariant);
    }

    public AminoAcidVariant getAminoAcidVariant() {
        return aminoAcidVariant;
    }

    public int getIndex() {
        return index;
    }

    public String getProteinId() {
        return proteinId;
    }

    public int getInsertionPositionsStillToBeSkipped() {
        return insertionPositionsStillToBeSkipped;
    }

    public void setInsertionPositionsStillToBeSkipped(int stillToBeSkipped) {
        this.insertionPositionsStillToBeSkipped = stillToBeSkipped;
    }

    public int getInsertionPositionsHasBeenPlaced() {
        return insertionPositionsHasBeenPlaced;
    }

    public void setInsertionPositionsHasBeenPlaced(int hasBeenPlaced) {
        this.insertionPositionsHasBeenPlaced = hasBeenPlaced;
    }

    public boolean isSplit() {
        return split;
    }

    public void setSplit(final boolean split) {
        this.split = split;
    }

    public AminoAcidSequence getSeq() {
        return seq;
    }

    public int getInsertionPositionsLeftInVariant() {
        return insertionPositionsLeftInVariant;
    }

    public void setInsertionPositionsLeftInVariant(final int insertionPositionsLeftInVariant) {
        this.insertionPositionsLeftInVariant = insertionPositionsLeftInVariant;
    }

    public int getBound() {
        return bound;
    }

    public boolean isInsertion() {
        if (aminoAcidVariant == null) return false;
        AminoAcidSequenceAlteration alt = aminoAcidVariant.getSequenceAlteration();
        // Duplications count as insertions here, so their index label is drawn blank like other
        // inserted residues.
        return alt instanceof AminoAcidInsertion || alt instanceof AminoAcidDuplication;
    }
}
