/*
 * Holds one pattern's count, normalised frequency, two accumulators and a flag, and treats every
 * other node of a shared list as a neighbour. NodeGraph links all nodes to one list, then
 * alternates count accumulation with normalise, after which computeZScore reads the neighbours'
 * new frequencies.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.iterators.FilterListIterator;

public class GraphNode {

  /**
   * Null until linkNeighbours runs, so computeZScore and toString need that call first.
   */
  private Iterable<GraphNode> neighbours;
  WildcardSequence pattern;
  double frequency;
  double count;
  private double nll1;
  private double nll2;
  boolean flagged;
  private double zScore;
  private double countSnapshot;


  public GraphNode(WildcardSequence pattern) {
    this.pattern = pattern;
    neighbours = null;
  }

  public void addNll1(double delta) {
    nll1 += delta;
  }

  public void addNll2(double delta) {
    nll2 += delta;
  }

  public double getNll1() {
    return nll1;
  }

  public double getNll2() {
    return nll2;
  }

  public WildcardSequence getPattern() {
    return pattern;
  }

  public Iterable<GraphNode> getNeighbours() {
    return neighbours;
  }

  public double getFrequency() {
    return frequency;
  }

  public boolean isFlagged() {
    return flagged;
  }

  public void computeZScore() {

    double sum = 0.0;

    for(GraphNode neighbour : neighbours)
      sum += neighbour.frequency;

    // Own frequency plus neighbour frequency, divided by neighbour frequency: own 0.2 with
    // neighbours 0.5 and 0.3 gives 1.0/0.8 = 1.25.
    zScore = (sum+frequency)/sum;

  }

  public double getZScore() {
    return zScore;
  }

  void linkNeighbours(final ArrayList<GraphNode> list) {
    neighbours = neighboursIn(list);
  }

  // All nodes of the list except this one
  private Iterable<GraphNode> neighboursIn(final ArrayList<GraphNode> list)
  {
    // Each iteration wraps a new list iterator, so the view follows later changes to the list.
    return new Iterable<GraphNode>() {
      @Override
      public Iterator<GraphNode> iterator() {
        return new FilterListIterator<>(list.listIterator(), new Predicate<GraphNode>() {
          @Override
          public boolean evaluate(GraphNode n) {
            return isNotSelf(n);
          }
        });
      }
    };

  }

  public void addCount(double delta) {
    count += delta;
  }

  public void clearFrequency() {
    frequency = 0.0;
  }

  /**
   * Moves the accumulated count into frequency and into a snapshot, then zeroes count for the next
   * round.
   */
  void normalise(double sum) {
    frequency = count / sum;
    countSnapshot = count;
    count = 0.0;
  }

  public void markFlagged() {
    flagged = true;
  }

  @Override
  public String toString() {
    final StringBuilder res = new StringBuilder();
    res.append("Node: " + AlphabetTools.convertToString(getPattern().getBytes(), AlphabetTools.getDnaAlphabet()));
    res.append(" Neigh: ");
    for(final GraphNode neighbour : getNeighbours()) {
      res.append(AlphabetTools.convertToString(neighbour.getPattern().getBytes(), AlphabetTools.getDnaAlphabet()) + " ");
    }
    // After normalise the live count is zero, so the snapshot is printed instead.
    final double count = this.count == 0.0 ? countSnapshot : this.count;
    res.append(" (Count, Freq, Nll1, Nll2, Zf): " + String.format("%5.2f %5.2f %5.2f %5.2f %5.2f", count, getFrequency(), getNll1(), getNll2(), getZScore()));
    return res.toString();
  }

  private boolean isNotSelf(GraphNode node) {
    return node != this;
  }

}
