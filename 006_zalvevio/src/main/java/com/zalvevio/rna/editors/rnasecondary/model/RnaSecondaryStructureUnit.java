package com.zalvevio.rna.editors.rnasecondary.model;

/**
 * Matches are compared by identity in the model code. The regularizer treats a null getMatch() as
 * an unpaired unit.
 */
public interface RnaSecondaryStructureUnit
{

    /**
     * @return the position of this unit where this unit starts relative to
     *         sequence. If {@code isOpeningMatch() == true }, the start is
     *         the left end of the cluster, else it is the right end.
     * 
     */
    int getSequencePositionStart();

    /**
     * @return the position of this unit where this unit ends relative to
     *         sequence. If {@code isOpeningMatch() == true }, the end is
     *         the right end of the cluster, else it is the left end.
     * 
     */
    int getSequencePositionEnd();

    /**
     * @return the size of this unit
     * 
     */
    int getSize();

    /**
     * @return {@code true} if this unit is the opening side of a match. 
     * 
     */
    boolean isOpeningMatch();

    /**
     * @return {@code true} if this unit is the closing side of a match.
     * 
     */
    boolean isClosingMatch();

    /**
     * @return the corresponding match element
     * 
     */
    RnaSecondaryStructureUnit getMatch();

}
