package com.zalvevio.api.free.algorithms;

import com.zalvevio.api.free.algorithms.framework.GuiAlgorithm;

/**
 * Finds open reading frames in the input sequences. Its settings are edited in a wizard step.
 */
public interface FindReadingFramesAlgorithm extends GuiAlgorithm {

    boolean isBothStrands();

    void setBothStrands(boolean bothStrands);

    /**
     * @return the least length of a frame reported
     */
    int getMinLength();

    void setMinLength(int minLength);

    /**
     * @return 0 when any codon may start a frame, 1 when only AUG does, 2 when the start codons of
     *         the genetic code do, 3 when the codons of {@link #getStartCodons()} do
     */
    int getStartCodonMode();

    void setStartCodonMode(int startCodonMode);

    String[] getStartCodons();

    void setStartCodons(String[] startCodons);

    boolean isStopCodonIncluded();

    void setStopCodonIncluded(boolean stopCodonIncluded);

    /**
     * @return true if a frame may run to the end of the sequence without a stop codon
     */
    boolean isOpenEndedSequence();

    void setOpenEndedSequence(boolean openEndedSequence);

    /**
     * @return the number of the translation table used
     */
    int getTranslator();

    void setTranslator(int translationTableNumber);
}
