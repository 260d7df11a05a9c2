/*
 * Counts distinct pseudo-alignments, which are sets of target indexes held as sparse bitsets.
 * Targets that occur together are joined into connected components in a lazily created
 * disjoint-set forest. Targets are transcripts when the builder has them, otherwise genes.
 * countAndUpdateMap is called for each alignment. finish then files each distinct alignment's
 * count under the component holding its targets and builds one statistics object per component.
 * After finish, any modifying call throws IllegalStateException.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.genomics.base.algo.rnaseq.rna.datatypes.LazyDisjointIntegerSetForest;
import com.zalvevio.genomics.base.algo.rnaseq.rna.datatypes.SparseBitSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableInt;

class AmbiguityGraphBuilder {
    private LazyDisjointIntegerSetForest lazyInitialisedDisjointSet;
    /**
     * Number of occurrences of each distinct pseudo-alignment, keyed by the bitset itself;
     * changing a bitset after it is stored here would break its hash lookup.
     */
    private final Map<SparseBitSet, MutableInt> counts = new HashMap<>();
    private boolean finished;
    private int[] lengths;
    private RnaSeqExpressionBuilder builder;

    AmbiguityGraphBuilder(RnaSeqExpressionBuilder builder) {
        this.builder = builder;
    }

    private void checkFinished() {
        if(finished )throw new IllegalStateException("Modifying call after finished not supported");
    }

    /**
     * Empty alignments are ignored. The graph is updated only the first time a given set is seen,
     * because a repeat adds no new connections.
     */
    void countAndUpdateMap(SparseBitSet pseudoAlignment) {
        checkFinished();
        if(pseudoAlignment.isEmpty())return;
        boolean knownAlignment = count(pseudoAlignment);
        if(!knownAlignment) {
            updateGraph(pseudoAlignment);
        }
    }

    void updateGraph(SparseBitSet pseudoAlignment) {
        checkFinished();
        Null.check(pseudoAlignment);
        if(pseudoAlignment.isEmpty())return;
        // Every set bit is merged with the lowest one, which joins all targets of the alignment;
        // e.g. {2,7,9} gives merge(2,7) and merge(2,9). touch is called even when the lowest bit
        // is the only one, so single-target alignments also reach the forest.
        int first = pseudoAlignment.nextSetBit(0);
        ensureDisjointSetInitialised();
        lazyInitialisedDisjointSet.touch(first);
        for(int i = pseudoAlignment.nextSetBit(first+1);i >= 0;i = pseudoAlignment.nextSetBit(i+1)){
            lazyInitialisedDisjointSet.merge(first, i);
        }
    }

    /**
     * The forest is sized to the current target count on first use, so the builder must already
     * know its transcripts or genes at that point.
     */
    private void ensureDisjointSetInitialised() {
        if(lazyInitialisedDisjointSet == null){
            lazyInitialisedDisjointSet = new LazyDisjointIntegerSetForest(getNumberOfTargets());
        }
    }

    /**
     * Increments the count and returns true when the set was seen before; a first sighting stores
     * a count of 1 and returns false.
     */
    private final boolean count(SparseBitSet sparseBitSet) {
        assert !sparseBitSet.isEmpty();
        MutableInt existingCount = counts.get(sparseBitSet);
        if(existingCount == null){
            counts.put(sparseBitSet, new MutableInt(1));
            return false;
        }
        else {
            existingCount.increment();
            return true;
        }
    }

    /**
     * finished is set before the empty check, so later modifying calls fail even when no alignment
     * was ever added and an empty set is returned.
     */
    Set<AmbiguityGraphComponentStatistics> finish(Activity activity) throws InterruptedException {
        finished = true;
        FrequencyDistribution fd = new FrequencyDistribution();
        Set<AmbiguityGraphComponentStatistics> componentStatistics = new HashSet<>();
        if(lazyInitialisedDisjointSet == null){
            return Collections.emptySet();
        }
        Set<SparseBitSet> components = lazyInitialisedDisjointSet.getSparseBitSets();
        List<Map<SparseBitSet, Integer>> componentCountMaps = CreateList.of();
        Map<Integer, Map<SparseBitSet, Integer>> targetToComponentCounts = new HashMap<>();
        for(SparseBitSet c : components){
            Map<SparseBitSet, Integer> componentCounts = new HashMap<>();
            componentCountMaps.add(componentCounts);
            // Points every target of a component at that component's shared count map, so a lookup
            // through any member target finds it.
            for(int i = c.nextSetBit(0);i >= 0;i = c.nextSetBit(i+1)){
                targetToComponentCounts.put(i, componentCounts);
            }
        }
        int[] lengths = getLengths();
        for(Map.Entry<SparseBitSet, MutableInt> count : counts.entrySet()){
            SparseBitSet targets = count.getKey();
            Integer theCount = count.getValue().toInteger();
            // The lowest target of a counted alignment is enough to find its component, because
            // updateGraph merged all of that alignment's targets together.
            Integer representativeTarget = count.getKey().nextSetBit(0);
            Map<SparseBitSet, Integer> componentCounts = targetToComponentCounts.get(representativeTarget);
            componentCounts.put(targets, theCount);
        }
        activity.checkStop();
        for(Map<SparseBitSet, Integer> componentCounts : componentCountMaps){
            componentStatistics.add(new AmbiguityGraphComponentStatistics(componentCounts, lengths));
        }
        for(SparseBitSet component : components){
            fd.add(component.cardinality());
        }
        activity.setProgress(1.0D);
        return componentStatistics;
    }

    /**
     * Target lengths are fetched from the builder once and then cached.
     */
    private int[] getLengths() {
        if(lengths == null){
            lengths = getTargetLengths();
        }
        return lengths;
    }

    private int getNumberOfTargets() {
        if (builder.hasTranscripts())
            return builder.numberOfTranscripts();
        else
            return builder.numberOfGenes();
    }

    int[] getTargetLengths() {
        if (builder.hasTranscripts())
            return builder.getTranscriptLengths();
        else
            return builder.getGeneLengths();
    }

    /**
     * Creates the forest if needed, so this works before any alignment has been added.
     */
    Set<SparseBitSet> getSparseBitSets(){
        ensureDisjointSetInitialised();
        return lazyInitialisedDisjointSet.getSparseBitSets();
    }
}
