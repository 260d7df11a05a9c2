package com.zalvevio.api.base.algorithm.blast.parameters.interfaces;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Set;

/**
 * Interface for parameters that are shared between all BLAST applications.
 */
public interface BlastParameters {

    /**
     * Sets the Evalue.
     * The e-value threshold for the results.
     *
     * @param evalue the Evalue to set.
     */
    public void setEvalue(double evalue);

    /**
     * Gets the Evalue.
     * The e-value threshold for the results.
     *
     * @return the Evalue.
     */
    public double getEvalue();

    /**
     * Sets the Word_size.
     * Word size for wordfinder algorithm.
     *
     * @param wordSize the Word_size to set.
     */
    public void setWord_size(int wordSize);

    /**
     * Gets the Word_size.
     * Word size for wordfinder algorithm.
     *
     * @return the Word_size.
     */
    public int getWord_size();

    /**
     * Gets the MaskLowerCase.
     * Specifies whether to mask lower case letters.
     *
     * @return the MaskLowerCase.
     */
    public boolean isMaskLowerCase();

    /**
     * Sets the MaskLowerCase.
     * Specifies whether to mask lower case letters.
     *
     * @param lcaseMask the MaskLowerCase to set.
     */
    public void setMaskLowerCase(boolean lcaseMask);

    /**
     * Gets the MaskLowComplexity.
     * Specifies whether to apply the filter for low complexity sequence.
     *
     * @return the MaskLowComplexity.
     */
    public boolean isMaskLowComplexity();

    /**
     * Sets the MaskLowComplexity.
     * Specifies whether to apply the filter for low complexity sequence.
     *
     * @param lowComplexityMask the MaskLowComplexity to set.
     */
    public void setMaskLowComplexity(boolean lowComplexityMask);

    /**
     * Sets the number of alignments to be reported.
     *
     * @param numAlignments Number of alignments.
     */
    void setMaxNumHits(int numAlignments);

    /**
     * Returns the number of alignments to be reported.
     *
     * @return Number of alignments.
     */
    int getMaxNumHits();

    /**
     * Sets the maximum number of HSPs.
     */
    void setMaxNumHsps(int maxHsps);

    /**
     * Returns the maximum number of HSPs.
     */
    int getMaxNumHsps();

    /**
     * Reset by setting all parameters to default.
     */
    public void setToDefault();

    /**
     * Get keys used by this parameter set.
     *
     * @return keys
     */
    public Set<String> getKeys();

    /**
     * Enrich historyEntry with the parameters.
     */
    void enrichHistoryEntryWithAllParameters(HistoryEntry historyEntry, ApplicationContext context);

}
