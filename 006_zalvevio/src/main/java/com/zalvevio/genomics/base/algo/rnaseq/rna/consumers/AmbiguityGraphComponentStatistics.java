/*
 * Holds the pseudo-alignment counts of one ambiguity-graph component and estimates relative target
 * abundances by expectation–maximisation. The constructor renumbers the component's global target
 * IDs to dense local indexes. It starts theta uniform and splits each alignment evenly over its
 * targets. Each stepEM call recomputes theta from the current splits with length normalisation,
 * then updates the splits from the new theta. It returns the largest relative change so that
 * convergence can be judged. Reads can then be assigned: unique alignments directly, and shared
 * ones by random sampling from the final splits.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.genomics.base.algo.rnaseq.rna.datatypes.SparseBitSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

class AmbiguityGraphComponentStatistics {
    /**
     * Global target IDs of the component; a position in this array is the local index used by
     * theta, targetLengths and the remapped alignments.
     */
    private final int[] targets;
    private final Map<Integer, Integer> targetIDToIndex;
    /**
     * One row per distinct alignment, holding local target indexes once the constructor has
     * remapped them.
     */
    private final int[][] pseudoAlignments;
    private final int[] countA;
    /**
     * For each alignment, the share of its reads given to each of its targets, in the same order
     * as that alignment's pseudoAlignments row.
     */
    private final double[][] pTgivenAtheta;
    private final double[] theta;
    private final int totalCount;
    private final double[] targetLengths;

    AmbiguityGraphComponentStatistics(Map<SparseBitSet, Integer> compCounts, int[] targetLengths){
        int tc = 0;
        this.countA = new int[compCounts.size()];
        this.pTgivenAtheta = new double[countA.length][];
        this.pseudoAlignments = new int[countA.length][];
        int marginalIndex = 0;
        SparseBitSet tmpIndexToTarget = new SparseBitSet();
        for(Map.Entry<SparseBitSet, Integer> bs : compCounts.entrySet()){
            SparseBitSet targetsList = bs.getKey();
            assert !targetsList.isEmpty();
            // OR-ing every alignment collects the union of all targets in the component.
            tmpIndexToTarget.or(targetsList);
            int count = bs.getValue();
            countA[marginalIndex] = count;
            pseudoAlignments[marginalIndex] = targetsList.values();
            tc += count;
            // Starts with an even split; e.g. an alignment over 4 targets gives each target 0.25.
            pTgivenAtheta[marginalIndex] = ArrayTools.createFilled(targetsList.cardinality(), 1.0D / targetsList.cardinality());
            marginalIndex++;
        }
        this.targets = tmpIndexToTarget.values();
        this.targetLengths = new double[targets.length];
        for(int i = 0;i < targets.length;i++){
            int t = targets[i];
            this.targetLengths[i] = targetLengths[t];
        }
        this.targetIDToIndex = new HashMap<Integer, Integer>();
        for(int i = 0;i < targets.length;i++){
            targetIDToIndex.put(targets[i], i);
        }
        this.totalCount = tc;
        // Rewrites global target IDs as local indexes in place, so later loops can index theta and
        // targetLengths directly.
        for(int i = 0;i < pseudoAlignments.length;i++){
            for(int j = 0;j < pseudoAlignments[i].length;j++){
                pseudoAlignments[i][j] = targetIDToIndex.get(pseudoAlignments[i][j]);
            }
        }
        this.theta = ArrayTools.createFilled(targets.length, 1.0D / targets.length);
    }

    /**
     * Expected reads per target are summed from each alignment's count times its current share,
     * then divided by totalCount times the target length and normalised to sum to 1. Example: 10
     * reads on {A} and 10 on {A,B} with an even split give xA=15 and xB=5. With equal lengths,
     * theta becomes 0.75 and 0.25, and the {A,B} split becomes 0.75/0.25.
     */
    double stepEM() {
        double[] xT = new double[targets.length];
        for(int alignmentIndx = 0;alignmentIndx < countA.length;alignmentIndx++){
            for(int targetIndx = 0;targetIndx < pseudoAlignments[alignmentIndx].length;targetIndx++){
                int target = pseudoAlignments[alignmentIndx][targetIndx];
                xT[target] += pTgivenAtheta[alignmentIndx][targetIndx] * countA[alignmentIndx];
            }
        }
        double maxRelativeChange = 0.0D;
        double[] newTheta = new double[theta.length];
        double sum = 0;
        for(int targetId = 0;targetId < theta.length;targetId++){
            double thetaT = xT[targetId] / ((double)(totalCount * targetLengths[targetId]));
            newTheta[targetId] = thetaT;
            sum += thetaT;
        }
        for(int targetId = 0;targetId < newTheta.length;targetId++){
            newTheta[targetId] /= sum;
            // Targets whose previous theta is below 1e-7 are left out of the change measure, to
            // avoid dividing by a near-zero value.
            if(theta[targetId] >= 1.0E-7D){
                double relativeChange = Math.abs(theta[targetId] - newTheta[targetId]) / theta[targetId];
                maxRelativeChange = Math.max(relativeChange, maxRelativeChange);
            }
            theta[targetId] = newTheta[targetId];
        }
        // Each new split is theta restricted to the alignment's targets and renormalised; e.g.
        // theta 0.6, 0.3, 0.1 over targets {0,2} gives about 0.857 and 0.143.
        for(int alignmentIndx = 0;alignmentIndx < countA.length;alignmentIndx++){
            int[] targetIds = pseudoAlignments[alignmentIndx];
            double[] m = Arrays.stream(targetIds).mapToDouble((t) -> theta[t]).toArray();
            double sum1 = Arrays.stream(m).sum();
            m = Arrays.stream(m).map((d) -> d / sum1).toArray();
            pTgivenAtheta[alignmentIndx] = m;
        }
        return maxRelativeChange;
    }

    public int[] getTargets(){
        return Arrays.copyOf(targets, targets.length);
    }

    /**
     * Abundances are in local index order, matching the array from getTargets.
     */
    public double[] getAbundances(){
        return Arrays.copyOf(theta, theta.length);
    }

    /**
     * Counts the alignment rows that contain the target, not reads; an unknown ID gives 0.
     */
    final int getCountForTesting(int targetID) {
        if(!this.targetIDToIndex.containsKey(targetID)){
            return 0;
        }
        int count = 0;
        int target = targetIDToIndex.get(targetID);
        for(int i = 0;i < countA.length;i++){
            for(int t : pseudoAlignments[i]){
                if(t == target)count++;
            }
        }
        return count;
    }

    /**
     * Returns the count of reads that matched only the provided targets
     */
    final int getMarginalCountForTesting(Set<Integer> targets){
        // Comparison is against remapped rows, so the given set must hold local indexes rather
        // than global target IDs.
        for(int i = 0;i < countA.length;i++){
            Set<Integer> marginalTargets = Arrays.stream(pseudoAlignments[i]).boxed().collect(Collectors.toSet());
            if(marginalTargets.equals(targets)){
                return countA[i];
            }
        }
        return 0;
    }

    public int getCount(){
        return totalCount;
    }

    /**
     * Only single-target alignments count here. The alignment sets are distinct, so each target
     * has at most one such row, and assignment is enough.
     */
    final int[] calculateUniqueTargetReads() {
        int[] uniqueTargetReads = new int[targets.length];
        for(int i = 0;i < pseudoAlignments.length;i++){
            if(pseudoAlignments[i].length == 1){
                int t = pseudoAlignments[i][0];
                uniqueTargetReads[t] = countA[i];
            }
        }
        return uniqueTargetReads;
    }

    /**
     * Each shared alignment's reads are drawn one at a time from its current split. Per-target
     * totals therefore vary between runs, but for each alignment they always add up to its count.
     */
    final int[] calculateSharedTargetReads(Random random) {
        int[] sharedTargetReads = new int[targets.length];
        for(int i = 0;i < pseudoAlignments.length;i++){
            if(pseudoAlignments[i].length > 1){
                double[] likelihood = pTgivenAtheta[i];
                int[] randomAssignment = getRandomAssignment(countA[i], likelihood, random);
                for(int j = 0;j < randomAssignment.length;j++){
                    int t = pseudoAlignments[i][j];
                    sharedTargetReads[t] += randomAssignment[j];
                }
            }
        }
        return sharedTargetReads;
    }

    private int[] getRandomAssignment(int count, double[] ds, Random rnd) {
        int[] counts = new int[ds.length];
        for(int i = 0;i < count;i++){
            counts[sample(ds, rnd)]++;
        }
        return counts;
    }

    /**
     * Inverse-CDF sampling returns the first index whose running sum exceeds r; e.g. split 0.7/0.3
     * with r=0.8 returns 1. The last index is the fallback when rounding leaves the sum at or
     * below r.
     */
    private int sample(double[] ds, Random rnd) {
        double r = rnd.nextDouble();
        double total = 0;
        for(int i = 0;i < ds.length;i++){
            total += ds[i];
            if(total > r){
                return i;
            }
        }
        return ds.length - 1;
    }
}
