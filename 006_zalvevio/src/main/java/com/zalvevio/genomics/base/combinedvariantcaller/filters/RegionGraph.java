/*
 * Builds a graph from the distinct region symbol strings observed over a region, each weighted by
 * its occurrence count, measured against a main symbol string. A string contained in another
 * distinct string becomes an alternative that points to the nodes containing it; every other
 * string becomes a RegionNode. All nodes share one list of nodes as their neighbours. The
 * constructor then estimates node frequencies, sharing the counts of contained strings among their
 * containing nodes over repeated rounds. Separate counters track coverage, read coverage per
 * strand, and sub-region graphs keyed by DoubleInt.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.RegionSymbols;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class RegionGraph {
    /**
     * length comes from the main symbols; coverage changes only through increaseCoverage, and
     * readCoverage and the strand counters change only through increaseReadCoverage.
     */
    private int length, coverage, readCoverage;
    /**
     * True when the main symbols contain a gap; partial insertions are searched for only in that
     * case.
     */
    private boolean hasInsertion;
    private RegionSymbols mainSymbols;
    /**
     * Keyed by the original symbols, while the node itself may hold a copy with -3 entries filled
     * in from the main symbols.
     */
    private Map<RegionSymbols, RegionNode> nodeMap;
    /**
     * Maps each contained symbol string to the nodes whose strings contain it.
     */
    private Map<RegionSymbols, List<RegionNode>> alternatives;
    private int forwardReadCoverage = 0;
    private int reverseReadCoverage = 0;

    /**
     * Values are blank graphs made by the private constructor.
     */
    private Map<DoubleInt, RegionGraph> subRegionToCoverageMap;

    /**
     * connectNodes and setInitialFreqs both read the maps that setMaps fills, so setMaps must run
     * first.
     */
    public RegionGraph(MapOfCounts<RegionSymbols> regions, Set<RegionSymbols> startAnchored, Set<RegionSymbols> endAnchored, RegionSymbols mainSymbols) {
        this.mainSymbols = mainSymbols;
        length = mainSymbols.getSymbols().length;
        hasInsertion = mainSymbols.hasGap();
        subRegionToCoverageMap = CreateMap.of();

        setMaps(regions.asMap().keySet(), startAnchored, endAnchored);
        connectNodes();
        setInitialFreqs(regions);
    }

    /**
     * Leaves the maps, main symbols and sub-region map null, so calls such as getNodes or toString
     * throw NullPointerException; the coverage counters start at zero.
     */
    private RegionGraph() {
        // Determine information later
    }

    public void increaseCoverage() {
        coverage++;
    }

    public int getCoverage() {
        return coverage;
    }

    public int getReadCoverage() {
        return readCoverage;
    }

    public int getForwardReadCoverage() {
        return forwardReadCoverage;
    }

    public int getReverseReadCoverage() {
        return reverseReadCoverage;
    }

    public RegionSymbols getMainSymbols() {
        return mainSymbols;
    }

    public int getLength() {
        return length;
    }

    private void setMaps(Set<RegionSymbols> regSet, Set<RegionSymbols> startAnchored, Set<RegionSymbols> endAnchored) {
        Set<RegionSymbols> contained = new HashSet<>();
        alternatives = new HashMap<>();
        nodeMap = new HashMap<>();

        // Pairs are compared by reference, so a string is never marked as containing itself; a
        // string contained by any other entry is marked, even when that entry is contained in
        // turn.
        for (RegionSymbols symbols1 : regSet) {
            for (RegionSymbols symbols2 : regSet) {
                if (symbols1 != symbols2 && symbols1.contains(symbols2)) {
                    contained.add(symbols2);
                }
            }
        }

        for (RegionSymbols symbols : regSet) {
            if (!contained.contains(symbols)) {
                RegionSymbols newSymbols = symbols;
                // Anchoring is looked up with the original symbols, before the -3 entries are
                // replaced.
                int[] partialInsertions = findPartialInsertions(symbols, startAnchored.contains(symbols), endAnchored.contains(symbols));
                if (symbols.hasUnknown()) {
                    byte[] symbolArray = symbols.getSymbols();
                    // Copies first so the replacement never writes into the array returned by
                    // getSymbols.
                    symbolArray = Arrays.copyOf(symbolArray, symbolArray.length);
                    for (int i = 0; i < symbolArray.length; i++) {
                        // Unknown symbols are replaced by the main symbols
                        if (symbolArray[i] == -3) {
                            symbolArray[i] = mainSymbols.getSymbols()[i];
                        }
                    }
                    newSymbols = new RegionSymbols(symbolArray);
                }
                nodeMap.put(symbols, new RegionNode(newSymbols, partialInsertions));
            }
        }

        // Each contained string collects every node whose string contains it, in set iteration
        // order.
        for (RegionSymbols symbols : regSet) {
            if (contained.contains(symbols)) {
                List<RegionNode> altList = new ArrayList<>();
                for (RegionSymbols symbols2 : regSet) {
                    if (!contained.contains(symbols2) && symbols2.contains(symbols)) {
                        altList.add(nodeMap.get(symbols2));
                    }
                }
                alternatives.put(symbols, altList);
            }
        }
    }

    /**
     * Returns the positions of insertion blocks, which are runs where the main symbols have a gap,
     * that the region only partly observes; null when the main symbols have no gap or no block
     * qualifies. A block with at least one observed non-gap symbol is reported unless it is
     * anchored on both sides and has no unobserved position. Example: main gaps at 1 and 2,
     * observed at 1 but unobserved at 2, gives [1, 2].
     */
    private int[] findPartialInsertions(RegionSymbols symbols, boolean startAnchored, boolean endAnchored) {
        if (!hasInsertion) {
            return null;
        }

        List<Integer> partialInsertionPositions = new ArrayList<>();

        // Collect observed insertions that are not anchored on both sides or contain unobserved positions
        List<Integer> currentInsertion = new ArrayList<>();
        // Begins as startAnchored and turns true once the region observes a non-gap symbol outside
        // an insertion; it is never reset between blocks.
        boolean currentStartAnchor = startAnchored;
        boolean currentHasUnobserved = false;
        boolean currentHasObserved = false;

        // The end anchor holds if the region is end-anchored or if hasAlignedAtOrDownstream is
        // true at the index just after the block.
        Function<Integer, Boolean> hasEndAnchor = k -> {
            if (endAnchored) {
                return true;
            } else {
                if (symbols.hasAlignedAtOrDownstream(k)) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        for (int i = 0; i < symbols.getSymbols().length; i++) {
            if (mainSymbols.isGap(i)) {
                currentInsertion.add(i);
                currentHasUnobserved |= symbols.isUnobserved(i);
                currentHasObserved |= !symbols.isGap(i) && !symbols.isUnobserved(i);
            } else {
                // A non-gap main position closes the current block, which is judged and then
                // cleared.
                if (!currentInsertion.isEmpty()){
                    if (currentHasObserved && !(currentStartAnchor && !currentHasUnobserved && hasEndAnchor.apply(i))) {
                        partialInsertionPositions.addAll(currentInsertion);
                    }
                    currentInsertion.clear();
                    currentHasUnobserved = false;
                    currentHasObserved = false;
                }
                if (!symbols.isGap(i) && !symbols.isUnobserved(i)) {
                    currentStartAnchor = true;
                }
            }
        }
        // A block that runs to the end is judged here, with the string length as the index after
        // it.
        if (!currentInsertion.isEmpty() && currentHasObserved && !(currentStartAnchor && !currentHasUnobserved && hasEndAnchor.apply(symbols.getSymbols().length))) {
            partialInsertionPositions.addAll(currentInsertion);
        }

        int[] result = partialInsertionPositions.isEmpty() ? null : new int[partialInsertionPositions.size()];
        for (int i = 0; i < partialInsertionPositions.size(); i++) {
            result[i] = partialInsertionPositions.get(i);
        }
        return result;
    }

    /**
     * Frequencies first come from the nodes' own counts. In each of 10 rounds, every node's count
     * is added again and each contained string's count is shared out in proportion to current
     * frequencies; the frequencies are then recomputed. setFreqsFromCounts zeroes the counts, so
     * every round starts fresh. Example: a count of 10 shared by frequencies 0.6 and 0.2 adds 7.5
     * and 2.5.
     */
    private void setInitialFreqs(MapOfCounts<RegionSymbols> regions) {

        for (Map.Entry<RegionSymbols, RegionNode> symbols : nodeMap.entrySet()) {
            symbols.getValue().addCount(regions.get(symbols.getKey()));
        }
        setFreqsFromCounts();

        if (!alternatives.isEmpty()) {
            // Iterative EM distributing the counts of contained regions over their alternatives
            for (int i = 0; i < 10; i++) {
                for (RegionSymbols symbols : regions.asMap().keySet()) {
                    int count = regions.get(symbols);
                    RegionNode node = nodeMap.get(symbols);

                    if (node != null) {
                        node.addCount(count);
                    } else {
                        List<RegionNode> list = alternatives.get(symbols);
                        double sum = 0.0;
                        for (RegionNode node2 : list) {
                            sum += node2.freq;
                        }
                        for (RegionNode node2 : list) {
                            node2.addCount(count*node2.freq/sum);
                        }
                    }
                }
                setFreqsFromCounts();
            }
        }
    }

    /**
     * Prints to standard output: b lines map each node key to its node's symbols, and a lines map
     * each contained string to its alternatives.
     */
    public void printMaps() {
        System.out.println("Maps:");

        for (Map.Entry<RegionSymbols, RegionNode> symbols : nodeMap.entrySet()) {
            System.out.println("  b " + symbols.getKey() + "  -->  " + symbols.getValue().symbols);
        }
        for (Map.Entry<RegionSymbols, List<RegionNode>> symbols : alternatives.entrySet()) {
            System.out.print("  a " + symbols.getKey() + "  -->  ");
            boolean first = true;
            for (RegionNode node : symbols.getValue()) {
                if (!first) {
                    System.out.print(",");
                }
                System.out.print(node.symbols);
                first = false;
            }
            System.out.println();
        }
        System.out.println();
    }

    public Collection<RegionNode> getNodes() {
        return nodeMap.values();
    }

    public RegionNode getNode(RegionSymbols symbols) {
        return nodeMap.get(symbols);
    }

    public List<RegionNode> getAlternatives(RegionSymbols symbols) {
        return alternatives.get(symbols);
    }

    /**
     * Every node receives the same list instance, a snapshot of the nodes at this point;
     * getNeighbors filters each node out of it.
     */
    private void connectNodes() {
        Collection<RegionNode> nodes = nodeMap.values();
        List<RegionNode> allNodes = new ArrayList<>(nodes);

        for (RegionNode node : nodes) {
            node.setAllNodes(allNodes);
        }
    }

    /**
     * Gives each node its share of the summed counts, then a zero factor of total frequency over
     * the combined frequency of all other nodes. Example: 0.75 and 0.25 give 1/0.25 = 4 and 1/0.75
     * ≈ 1.33. With a single node the divisor is 0, so the factor is Infinity, or NaN when all
     * counts are 0.
     */
    public void setFreqsFromCounts() {
        double total = 0.0;

        Collection<RegionNode> nodes = nodeMap.values();
        for (RegionNode node : nodes) {
            total += node.count;
        }

        double totalNodeFrequency = 0.0;
        for (RegionNode node : nodes) {
            node.setFreq(total);
            totalNodeFrequency += node.freq;
        }
        for (RegionNode node : nodes) {
            double neighborFrequency = totalNodeFrequency - node.freq;
            node.setZeroFactor(totalNodeFrequency/neighborFrequency);
        }
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Ref:  " + AlphabetTools.convertToString(getMainSymbols().getSymbols(), AlphabetTools.getDnaAlphabet()) + System.lineSeparator());
        for (RegionNode node : getNodes()) {
            stringBuilder.append(node.toString() + System.lineSeparator());
        }
        return stringBuilder.toString();
    }

    /**
     * Replaces any existing sub-graph under the same key with a new blank one, which drops its
     * counts.
     */
    public void addSubRegion(DoubleInt region) {
        subRegionToCoverageMap.put(region, new RegionGraph());
    }

    public RegionGraph getSubRegion(DoubleInt region) {
        return subRegionToCoverageMap.get(region);
    }

    public Set<DoubleInt> getSubRegions() {
        return subRegionToCoverageMap.keySet();
    }

    /**
     * Each read is counted separately, so one call adds 0, 1 or 2 to readCoverage.
     */
    public void increaseReadCoverage(boolean[] firstOrig, boolean[] lastOrig, Region.Strand firstOrigReadStrand, Region.Strand lastOrigReadStrand) {
        increaseReadCoverage(firstOrig, firstOrigReadStrand);
        increaseReadCoverage(lastOrig, lastOrigReadStrand);
    }

    /**
     * A read counts only if at least one flag in orig is true; readCoverage is raised before the
     * strand is checked, so an UNDEFINED strand throws after that increment.
     */
    private void increaseReadCoverage(boolean[] orig,  Region.Strand origReadStrand) {
        if (isAnyTrue(orig)) {
            readCoverage++;
            switch (origReadStrand) {
                case PLUS:
                    forwardReadCoverage++;
                    break;
                case MINUS:
                    reverseReadCoverage++;
                    break;
                case UNDEFINED:
                    throw new IllegalStateException("Invalid read data");
            }
        }
    }

    private static boolean isAnyTrue(boolean[] values) {
        for (boolean value : values) {
            if (value) {
                return true;
            }
        }
        return false;
    }
}
