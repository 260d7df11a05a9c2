package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

/**
 * A cursor over the local alignment of one match (or child of a match) against the main
 * sequence. Positions of the local alignment run from 0 to length().
 */
public interface LocalCursor extends BasicLocalAlignmentCursor {

    /**
     * The current position in the local alignment.
     */
    public int localAlignmentPosition();

    /**
     * The number of match residues before the aligned part that stand outside the main sequence.
     */
    public int matchPadding();

    /**
     * The first main sequence position of the alignment.
     */
    public int mainStart();

    /**
     * The main sequence position after the alignment.
     */
    public int mainEnd();

    /**
     * Moves the cursor to the local alignment position of the given main sequence position.
     */
    public void moveToMain(int mainPos);

    /**
     * The first match sequence position of the alignment.
     */
    public int matchStart();

    /**
     * The match sequence position after the alignment.
     */
    public int matchEnd();

    /**
     * Moves the cursor to the local alignment position of the given match sequence position.
     */
    public void moveToMatch(int matchPos);

    /**
     * Moves the cursor to the given local alignment position.
     */
    public void moveTo(int localAlignmentPos);

    /**
     * The number of local alignment positions.
     */
    public int length();
}
