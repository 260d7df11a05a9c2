/*
 * Holds one region string of a RegionGraph together with the values computed for it: the count and
 * frequency used by the graph's estimation rounds, the nll1 and nll2 accumulators, a discard flag,
 * a zero factor and a cached probability. Every node of a graph shares one list of all nodes, and
 * getNeighbors yields the others from it.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.RegionSymbols;

import java.util.List;

import org.apache.commons.collections4.iterators.FilterListIterator;

public class RegionNode {

    /**
     * Shared with every node of the same graph; setAllNodes must run before getNeighbors or
     * toString.
     */
    private List<RegionNode> allNodes;
    final RegionSymbols symbols;
    /**
     * Positions as produced by findPartialInsertions, or null when there are none.
     */
    final int[] partialInsertionPositions;
    double freq;
    double count;
    private double nll1, nll2;
    boolean discard;
    /**
     * countBeforeReset keeps the count that setFreq last consumed, so toString can show it.
     */
    private double zeroFactor, countBeforeReset;
    public double cachedProb;

    public RegionNode(RegionSymbols symbols, int[] partialInsertionPositions) {
        this.symbols = symbols;
        this.partialInsertionPositions = partialInsertionPositions;
    }

    // Adds the NLL to the node
    public void addNll1(double nll) {
        nll1 += nll;
    }
    public void addNll2(double nll) {
        nll2 += nll;
    }

    public double getNll1() {
        return nll1;
    }
    public double getNll2() {
        return nll2;
    }
    public RegionSymbols getSymbols() {
        return symbols;
    }
    public List<RegionNode> getAllNodes() {
        return allNodes;
    }
    /**
     * Each iteration gets a fresh iterator over allNodes that skips this node by identity, so a
     * graph of n nodes yields n - 1 neighbours.
     */
    public Iterable<RegionNode> getNeighbors() {
        return () -> new FilterListIterator<>(allNodes.listIterator(), neighbor -> neighbor != RegionNode.this);
    }
    public double getFreq() {
        return freq;
    }
    public boolean isDiscard() {
        return discard;
    }
    public void setZeroFactor(double zeroFactor) {
        this.zeroFactor = zeroFactor;
    }
    public double getZeroFactor() {
        return zeroFactor;
    }

    void setAllNodes(List<RegionNode> allNodes) {
        this.allNodes = allNodes;
    }
    public void addCount(double count) {
        this.count += count;
    }
    public void resetFreq() {
        this.freq = 0;
    }
    /**
     * Converts the accumulated count into a frequency and zeroes count so the next round of
     * addCount starts fresh; a total of 0 gives NaN.
     */
    void setFreq(double total) {
        this.freq = count/total;
        this.countBeforeReset = count;
        this.count = 0.0;
    }
    public void setDiscard() {
        discard = true;
    }

    /**
     * Checks the half-open range from start to end. Example: positions 1 and 2 give true for start
     * 2 and end 5, and false for start 3.
     */
    public boolean hasPartialInsertion(int start, int end) {
        if (partialInsertionPositions == null) {
            return false;
        }
        for (int pos : partialInsertionPositions) {
            if (start <= pos && pos < end) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Node: " + AlphabetTools.convertToString(getSymbols().getSymbols(), AlphabetTools.getDnaAlphabet()));
        stringBuilder.append(" Neigh: ");
        for (RegionNode n : getNeighbors()) {
            stringBuilder.append(AlphabetTools.convertToString(n.getSymbols().getSymbols(), AlphabetTools.getDnaAlphabet()) + " ");
        }
        // After setFreq the count is 0, so the consumed count is shown instead.
        double cnt = count == 0 ? countBeforeReset : count;
        stringBuilder.append(" (Count, Freq, Nll1, Nll2, Zf): " + String.format("%5.2f %5.2f %5.2f %5.2f %5.2f",  cnt,getFreq(), getNll1(), getNll2(), getZeroFactor()));
        return stringBuilder.toString();
    }
}
