/*
 * Fixes the BLAST options for the structure search as a literal list of command-line arguments
 * returned by getCommands; the setters store nothing, and the getters return zero, false or null
 * whatever has been set.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.LocalBlastParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class StructureBlastParameters implements LocalBlastParameters {

    @Override
    public List<String> getCommands() {
        // Arguments come in flag-value pairs: an E-value cutoff of 0.0001, equal to
        // StructureBlastFilter's threshold, word size 3, up to 2500 target sequences, the BLOSUM62
        // matrix with gap open 11 and extend 1, one thread, and SEG low-complexity masking turned
        // off.
        return Arrays.asList("-evalue", "0.0001", "-word_size", "3", "-max_target_seqs", "2500", "-matrix", "BLOSUM62", "-gapopen", "11", "-gapextend", "1", "-num_threads", "1", "-seg", "no");
    }

    public void setEvalue(double evalue) {

    }

    public double getEvalue() {
        return 0;
    }

    public void setWord_size(int wordSize) {

    }

    @Override
    public int getWord_size() {
        return 0;
    }

    public boolean isMaskLowerCase() {
        return false;
    }

    public void setMaskLowerCase(boolean maskLowerCase) {

    }

    public boolean isMaskLowComplexity() {
        return false;
    }

    public void setMaskLowComplexity(boolean maskLowComplexity) {

    }

    public void setMaxNumHits(int numHits) {

    }

    public int getMaxNumHits() {
        return 0;
    }

    public int getMaxNumHsps() {
        return 0;
    }

    public void setMaxNumHsps(int maxHsps) {

    }

    @Override
    public void setToDefault() {

    }

    public Set<String> getKeys() {
        return null;
    }

    @Override
    public void enrichHistoryEntryWithAllParameters(HistoryEntry historyEntry, ApplicationContext applicationContext) {

    }

    public void setNumberOfThreads(int threads) {

    }

    public int getNumberOfThreads() {
        return 0;
    }

    public int getMinimumWordSize() {
        return 0;
    }

    public boolean getUseBestHit() {
        return false;
    }

    public void setUseBestHit(boolean useBestHit) {

    }
}
