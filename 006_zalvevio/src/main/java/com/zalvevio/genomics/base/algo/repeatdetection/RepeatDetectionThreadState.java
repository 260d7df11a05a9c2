/*
 * Holds the shared per-chromosome results that worker threads fill in and the report generator
 * later reads: variant counts, repeat hits with their offsets, and chromosome names, all indexed
 * by chromosome. Every method is synchronized on the instance, so values written by one worker are
 * visible to threads that call in later. getNextIndex hands out work indices so that each one is
 * claimed by a single caller.
 */
package com.zalvevio.genomics.base.algo.repeatdetection;

import com.zalvevio.api.base.process.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the working threads. Stores info about number of variants, number of repeat locations,
 * and next variant to process. Stores info about repeat locations, number of repeats and names of
 * the contigs. Methods are synchronized to avoid problems in multithreading.
 */
public class RepeatDetectionThreadState {

    private int nextIndexToProcess = 0;
    private final Activity activity;
    /**
     * One list per chromosome, created up front in the constructor, so addRepeat and getRepeat
     * find a list for every index below numberOfChromosomes.
     */
    private List<List<RepeatData>> repeats = new ArrayList<>();
    private final int[] numberOfRepeatsOnEachChromosome;
    private final int[] numberOfVariantsOnEachChromosome;
    private final String[] chromosomeNames;

    public RepeatDetectionThreadState(int numberOfChromosomes, Activity activity) {

        for (int i = 0; i < numberOfChromosomes; i++) {
            repeats.add(new ArrayList<>());
        }

        this.activity = activity;
        numberOfRepeatsOnEachChromosome = new int[numberOfChromosomes];
        numberOfVariantsOnEachChromosome = new int[numberOfChromosomes];
        chromosomeNames = new String[numberOfChromosomes];
    }

    public synchronized void setNumberOfVariants(int chromosomeIndex, int numberOfVariants) {
        numberOfVariantsOnEachChromosome[chromosomeIndex] = numberOfVariants;
    }

    public synchronized void addRepeat(int chromosomeIndex, int variantIndex, int offsetNearestToVariant) {
        repeats.get(chromosomeIndex).add(new RepeatData(variantIndex, offsetNearestToVariant));
        // Kept in step with the list size, so this array and getNumberOfRepeats(int) report the
        // same count.
        numberOfRepeatsOnEachChromosome[chromosomeIndex]++;
    }

    public synchronized int getNumberOfRepeats(int chromosomeIndex) {
        return repeats.get(chromosomeIndex).size();
    }

    public synchronized RepeatData getRepeat(int chromosomeIndex, int repeatIndex) {
        // Returns null only when the chromosome has no repeats; otherwise repeatIndex must lie
        // within the list.
        if(repeats.get(chromosomeIndex).size() == 0){
            return null;
        }
        return  repeats.get(chromosomeIndex).get(repeatIndex);
    }

    public synchronized void setChromosomeName(int chrIndex, String chrName) {
        chromosomeNames[chrIndex] = chrName;
    }

    public synchronized String[] getChromosomeNames() {
        return chromosomeNames;
    }

    /**
     * Returns the internal array itself, so callers see updates made after the call.
     */
    public synchronized int[] getNumberOfRepeats() {
        return numberOfRepeatsOnEachChromosome;
    }

    public synchronized int[] getNumberOfVariants() {
        return numberOfVariantsOnEachChromosome;
    }

    public synchronized Activity getActivity() {
        return activity;
    }

    /**
     * Post-increment under the lock: concurrent callers receive 0, 1, 2, ... with no index given
     * out twice; there is no upper bound here, so callers must compare against their own count.
     */
    public synchronized int getNextIndex() {
        int nextIndex = nextIndexToProcess;
        nextIndexToProcess++;
        return nextIndex;
    }
}
