/*
 * Builds a graph from counted wildcard patterns and fits node frequencies by repeatedly sharing
 * each non-node pattern's count among compatible nodes. Construction runs buildNodes, then
 * linkNeighbours, then fitCounts. fitCounts needs both maps filled, and normalise needs linked
 * neighbours to compute z-scores. The graph also keeps update and tally counters and a map of bare
 * subgraphs keyed by DoubleInt.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NodeGraph {

  /**
   * Byte length of the reference pattern.
   */
  private int alphabetSize;

  private WildcardSequence reference;

  /**
   * Keys are the original patterns, while the values may hold a pattern with its unknowns
   * replaced.
   */
  private Map<WildcardSequence, GraphNode> nodesByPattern;

  /**
   * For each eliminated pattern, the nodes whose patterns are compatible with it.
   */
  private Map<WildcardSequence, List<GraphNode>> neighboursByPattern;

  private int updateCount;

  private int tally;

  private Map<DoubleInt, NodeGraph> subGraphs;



  public NodeGraph(MapOfCounts<WildcardSequence> counts, WildcardSequence reference) {

    this.reference = reference;
    alphabetSize = reference.getBytes().length;

    subGraphs = CreateMap.of();

    buildNodes(counts.asMap().keySet());
    linkNeighbours();
    fitCounts(counts);

  }

  /**
   * Leaves reference and both maps null; addSubGraph builds graphs this way, so only their
   * counters are usable.
   */
  private NodeGraph() {
  }

  public void incrementUpdates() {
    updateCount++;
  }

  public int getUpdateCount() {
    return updateCount;
  }

  public void addTally(int n) {
    tally += n;
  }

  public int getTally() {
    return tally;
  }

  public WildcardSequence getReference() {
    return reference;
  }

  public int getAlphabetSize() {
    return alphabetSize;
  }

  private void buildNodes(Set<WildcardSequence> patterns) {

    Set<WildcardSequence> eliminated = new HashSet<>();
    neighboursByPattern = new HashMap<>();
    nodesByPattern = new HashMap<>();

    for(WildcardSequence wildcardSequence : patterns) {
      for(WildcardSequence other : patterns) {
        // other is eliminated whenever a different pattern, compared by identity, is compatible
        // with it in this call direction.
        if(wildcardSequence != other && wildcardSequence.isCompatibleWith(other)) {
          eliminated.add(other);
        }
      }
    }

    for(WildcardSequence pattern : patterns) { // for all non-subsumed sequences, add the corresponding node
      if(!eliminated.contains(pattern)) {

        WildcardSequence node = pattern;

        if(pattern.hasUnknown()) { // convert unknowns to the reference symbols
          byte[] bs = pattern.getBytes();
          byte[] uk = Arrays.copyOf(bs, bs.length);
          for(int i = 0; i < uk.length; i++) {
            // Each -3 byte takes the reference byte at the same index, so the reference must be at
            // least as long as the pattern.
            if(uk[i] == -3)
              uk[i] = reference.getBytes()[i];
          }
          node = new WildcardSequence(uk);
        }
        // The key stays the original pattern, so count lookups in fitCounts still match.
        nodesByPattern.put(pattern, new GraphNode(node));
      }
    }

    for(WildcardSequence pattern : patterns) { // for all subsumed sequences, add a mapping to the set of neighbouring nodes
      if(eliminated.contains(pattern)) {
        List<GraphNode> neighbours = new ArrayList<>();
        for(WildcardSequence other : patterns) {
          if(!eliminated.contains(other)) {
            // The call direction here, node against pattern, is the reverse of the elimination
            // test.
            if(other.isCompatibleWith(pattern)) {
              neighbours.add(nodesByPattern.get(other));
            }
          }
        }
        neighboursByPattern.put(pattern, neighbours);
      }
    }

  }

  private void fitCounts(MapOfCounts<WildcardSequence> counts) {

    for(Map.Entry<WildcardSequence, GraphNode> wildcardSequenceGraphNodeEntry : nodesByPattern.entrySet()) {

      // Seeds each node with its own pattern's count before the first normalise.
      int count = counts.get(wildcardSequenceGraphNodeEntry.getKey());
      wildcardSequenceGraphNodeEntry.getValue().addCount(count);
    }

    normalise();

    if(!neighboursByPattern.isEmpty()) {

      // Ten fixed rounds; normalise zeroes every count, so each round rebuilds counts from direct
      // counts and shares.
      for(int iter = 0; iter < 10; iter++) {

        for(WildcardSequence seq : counts.asMap().keySet()) {

          int count = counts.get(seq);
          GraphNode node = nodesByPattern.get(seq); // if we have a node corresponding to this sequence we can simply add the count

          if(node != null) {
            node.addCount(count);
          }
          else {
            List<GraphNode> neighbours = neighboursByPattern.get(seq);

            double sum = 0.0;

            for(GraphNode neighbour : neighbours) {
              sum += neighbour.frequency;
            }

            for(GraphNode neighbour : neighbours) { // distribute the count over the neighbours in proportion to their frequency
              // A pattern count of 10 with neighbour frequencies 0.6 and 0.2 (sum 0.8) gives them
              // 7.5 and 2.5.
              neighbour.addCount(count * neighbour.frequency / sum);
            }
          }
        }

        normalise();

      }
    }


  }

  public void printMaps() {

    System.out.println("Maps:");

    for(Map.Entry<WildcardSequence,GraphNode> e : nodesByPattern.entrySet()) {
      System.out.println("  b " + e.getKey() + "  -->  " + e.getValue().pattern);
    }
    for(Map.Entry<WildcardSequence,List<GraphNode>> e : neighboursByPattern.entrySet()) {
      System.out.print("  a " + e.getKey() + "  -->  ");
      boolean first = true;
      for(GraphNode n : e.getValue()) {
        if(!first) System.out.print(",");
        System.out.print(n.pattern);
        first = false;
      }
      System.out.println();
    }

    System.out.println();
  }

  public Collection<GraphNode> getNodes() {
    return nodesByPattern.values();
  }

  public GraphNode getNode(WildcardSequence seq) {
    return nodesByPattern.get(seq);
  }

  public List<GraphNode> getNeighbours(WildcardSequence seq) {
    return neighboursByPattern.get(seq);
  }

  private void linkNeighbours() {

    Collection<GraphNode> c = nodesByPattern.values();
    // One shared list of all nodes, so every node sees every other node as a neighbour.
    final ArrayList<GraphNode> list = new ArrayList<>(c);

    for(GraphNode node : c) {

      node.linkNeighbours(list);
    }

  }

  public void normalise() {

    double sum = 0.0;
    Collection<GraphNode> c = nodesByPattern.values();

    for(GraphNode node : c)
      sum += node.count;

    // All frequencies are set before any z-score is computed, because each z-score reads the
    // neighbours' new frequencies.
    for(GraphNode node : c)
      node.normalise(sum);

    for(GraphNode node  : c) {
      node.computeZScore();
    }

  }

  @Override
  public String toString() {
    final StringBuilder res = new StringBuilder();
    res.append("Ref:  " + AlphabetTools.convertToString(getReference().getBytes(), AlphabetTools.getDnaAlphabet()) + System.lineSeparator());
    for(final GraphNode node : getNodes()) {
      res.append(node.toString() + System.lineSeparator());
    }
    return res.toString();
  }

  public void addSubGraph(DoubleInt variantId) {
    // Replaces any graph already stored under the same id.
    subGraphs.put(variantId, new NodeGraph());
  }

  public NodeGraph getSubGraph(DoubleInt variantId) {
    return subGraphs.get(variantId);
  }

  public Set<DoubleInt> getSubGraphKeys() {
    return subGraphs.keySet();
  }

}
