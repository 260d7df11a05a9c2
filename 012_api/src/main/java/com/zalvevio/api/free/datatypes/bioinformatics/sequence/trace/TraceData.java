package com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

/**
 * Data from a trace file.
 */
public interface TraceData {
    /**
     * Get the sampled intensity for a specific channel at a specific sample index.
     *
     * @param sampleIndex
     * @param channel
     * @return
     */
    public int getSample(int sampleIndex, int channel);

    /**
     * Get the fitted peak location in samples for a specific base index.
     *
     * @param baseIndex
     * @return
     */
    public int getPeak(int baseIndex);

    /**
     * Get the fitted peak intensity for a given base index and base.
     *
     * @param baseIndex
     * @param base
     * @return
     */
    public int getValue(int baseIndex, char base);
    
    /**
     * Tells if the trace file was an ABI file.
     *
     * @return
     */
    public boolean isAbi();

    /**
     * Tells if the trace file was an SCF file.
     *
     * @return
     */
    public boolean isScf();

    /**
     * Tells if the trace file was a PHD file.
     *
     * @return
     */
    public boolean isPhd();

    /**
     * Get the called bases.
     *
     * @return
     */
    public String getSequence();

    /**
     * Get the number of bases in the trace file.
     *
     * @return
     */
    public int getNrOfBases();

    /**
     * Are there any samples available? If not, then there is no point in trying to display peaks.
     *
     * @return
     */
    public boolean samplesAvailable();

    /**
     * Get the max value of the samples over all channels.
     *
     * @return
     */
    public int getMaxSample();

    /**
     * Get the min value of the samples over all channels.
     *
     * @return
     */
    public int getMinSample();

    /**
     * Get the number of available samples.
     *
     * @return
     */
    public int getNrOfSamples();

    /**
     * Get the version of the format.
     *
     * @return
     */
    public String getVersion();

    /**
     * Get the comments from the trace file.
     *
     * @return
     */
    public String getComments();

    /**
     * Determines whether getSample returns reversed data.
     */
    public boolean isReverse();

    /**
     * Determines whether getSample returns complemented data.
     */
    public boolean isComplemented();

    /**
     * Check that the information in this TraceData matches the
     * given base sequence.
     *
     * @param sequence
     * @return
     */
    boolean checkValidity(BasicSequence sequence);
}
