package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

/** Annotation that contains paired end information; see {@link PairedEndInfoTools} for details.
 */
public interface PairedEndAnnotation
{
    /**
     * Reference number meaning the mate lies on the same contig. getNameOfMateChromosome returns
     * null for it.
     */
    public final static int REFERENCE_NR_SAME_CONTIG = -1;

    /** Version where we started to add isLeft. */
    public final static int KNOWS_IS_LEFT = 1;

    /** Version where we started to add mainEnd. */
    public final static int KNOWS_MAIN_END = 1;

    /** Version where we started to add main name. */
    public final static int KNOWS_MAIN_NAME = 2;

    /** Version where we started to add main length. */
    public final static int KNOWS_MAIN_LENGTH = 2;

    public String getPairId(ScatteredLocalAlignment scatteredLocalAlignment);

    /** Only know if version >= {@link #KNOWS_IS_LEFT}. */
    public boolean isLeft();

    /** Only know if version >= {@link #KNOWS_MAIN_END}. */
    public int getMainStart();

    /** Only know if version >= {@link #KNOWS_MAIN_END}. */
    public int getMainEnd();

    /**
     * Determines which getters hold meaningful values. Version 1 adds isLeft and the main start
     * and end, and version 2 adds the reference name and length.
     */
    public int getVersion();

    public boolean getReversed();

    public int getMatchCount();

    public int getReferenceNr();

    /** Only known if version >= {@link #KNOWS_MAIN_NAME}. */
    public String getReferenceName();

    /** Only know if version >= {@link #KNOWS_MAIN_LENGTH}. */
    public int getReferenceLength();
    
    public boolean isMateOnSameChromosome();
    
    /**
     * No reference length is passed, unlike the other stored fields.
     */
    public PairedEndAnnotation getMovedPairedEndAnnotation(
            int mainStart, 
            int mainEnd, 
            int version,
            boolean reversed, 
            boolean isLeft, 
            int matchCount, 
            String referenceName,
            int referenceNr);

}
