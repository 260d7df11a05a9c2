package com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.GraphDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;
import com.zalvevio.api.clc.algorithms.sequencegraphs.AbstractSequenceGraphEdge;
import com.zalvevio.api.clc.algorithms.sequencegraphs.SequenceGraph;
import com.zalvevio.api.clc.algorithms.sequencegraphs.SequenceGraphEdgeBlue;
import com.zalvevio.api.clc.algorithms.sequencegraphs.SequenceGraphEdgeRed;
import com.zalvevio.api.clc.algorithms.sequencegraphs.SequenceGraphPath;

import java.util.Arrays;
import java.util.List;

/**
 * A {@link ProbabilityCalculator} for {@link ProbabilityProvider} with a <b>fixed</b> length, used
 * for calculating probabilities when the data is represented as {@link GraphDataObject}.
 */
public class SimpleGraphCalculator extends AbstractProbabilityCalculator
                                   implements PositionExpectationMaximizer {

  // The probability provider used for calculating probabilities.
  private final ProbabilityProvider probabilityProvider;

  // Probabilities stored per node of the graph
  private double[] probabilities;
  /**
   * Per-node sums pushed ahead over red edges, to be added when that node is itself calculated.
   */
  private double[] nextProbabilities;
  private GraphDataObject graphDataObject = null;
  private SequenceGraphPath[] atMostOneRedPaths;
  /**
   * Sum of the all-blue cycle paths found by the last calculate call. It is consumed by the
   * following set call for the same node, so set must come directly after calculate.
   */
  private double blueCyclePathProb = 0;
  private SequenceGraph graph = null;

  /**
   * @param probabilityProvider The {@link ProbabilityProvider} used to calculate the probabilities
   *                            of paths of length {@link #getLength()}.
   */
  public SimpleGraphCalculator(ProbabilityProvider probabilityProvider) {
    this.probabilityProvider = probabilityProvider;
  }

  @Override
  public void setDataObject(SequentialDataObject dataObject) {
    super.setDataObject(dataObject);
    // The data object must be a GraphDataObject; any other type fails this cast.
    this.graphDataObject = (GraphDataObject)dataObject;
    this.graph = graphDataObject.getGraph();
    probabilityProvider.setDataObject(dataObject);
    // Both arrays are indexed by node id and sized to the data length.
    probabilities = new double[dataObject.getLength()];
    nextProbabilities = new double[dataObject.getLength()];
  }

  /**
   * Gives the length of this {@link ProbabilityCalculator}: The length of its associated
   * {@link ProbabilityProvider}.
   */
  public int getLength() {
    return probabilityProvider.getLength();
  }

  /**
   * Gets the {@link ProbabilityProvider} associated with this {@link ProbabilityCalculator}.
   */
  public ProbabilityProvider getProbabilityProvider() {
    return probabilityProvider;
  }

  /**
   * {@inheritDoc}
   * @return The {@link ProbabilityProvider}'s probability ({@code 1.0} if the length is {@code 0},
   * and otherwise {@code 0}.
   */
  @Override
  public double getZeroLengthProbability() {
      if (probabilityProvider.getLength() == 0) {
          return 1.0;
      } else {
          return 0.0;
      }
  }

  @Override
  public double getZeroLengthProbability(int index) {
    // Unlike the no-argument form, this asks the provider for the given index.
    return probabilityProvider.getZeroLengthProbability(index);
  }

  @Override
  public void initializeForward(int start) {
      super.initializeForward(start);
      Arrays.fill(probabilities, 0);
      Arrays.fill(nextProbabilities, 0);
  }

  @Override
  public double calculateProbabilityForward(int inclStartIndex) {
    super.checkCalculateForward(inclStartIndex);
    double newProb = 0.0;
    // Reset so a cycle sum from the previous node is not carried over.
    blueCyclePathProb = 0;
    if (probabilityProvider.getLength() > 0) {

      //Get all paths coming into inclStartIndex that are at Most one Red (that's what we want)
      atMostOneRedPaths = graph.getIncomingPathsStartingAndEndingOnBlueEdge(inclStartIndex, probabilityProvider.getLength());

      //Go through each path
      for (int i = 0; i < atMostOneRedPaths.length; i++) {
        // Only paths that begin and end on a blue edge are returned here; red edges are handled at
        // the start node below.
        SequenceGraphPath path = atMostOneRedPaths[i];

        //Get the indices
        SequenceGraphEdgeBlue[] blueEdges = path.getBlueEdges();
        int[] inds = new int[blueEdges.length];
        for (int j = 0; j < blueEdges.length; j++) {
          inds[j] = blueEdges[j].getId();
        }

        //Calculate the probability of the path passing all nodes in the path
        double pathProb = path.getProbability() * probabilityProvider.calculateProbability(inds);

        //If it is not a cycle, add the probability of the path
        //times the probability of everything up to and including the node at the start of the path
        if (!path.isCycle())
          newProb += pathProb * probabilities[path.getStart().getId()];

        //If the path only contains blue edges, we will also get probabilities for all paths starting with a red edge
        if (blueEdges.length == path.getEdges().size()) {

          // A cycle starts at the node being calculated, whose value is not set yet. Its sum is
          // therefore held back and applied in setProbabilityForward.
          if (!path.isCycle())
            addForwardNextProbability(pathProb, path.getStart().getId(), inclStartIndex);
          else
            blueCyclePathProb += pathProb;

          //But now we need the probabilities for our red paths as well
          double redProb = 0;
          // Adds paths that enter the blue path through a red edge, using the already set values
          // of the red edge starts.
          for (AbstractSequenceGraphEdge edge : path.getStart().getIncomingEdges()) {
            if (edge instanceof SequenceGraphEdgeRed){
              redProb += edge.getProbability()*probabilities[edge.getStart().getId()];
            }
          }

          newProb += pathProb*redProb;
        }
      }

      //increment newProb with the nextProbabilities we had left
      newProb += nextProbabilities[inclStartIndex];
    }
    return newProb;
  }

  /**
   * For each red edge leaving exclEndIndex, adds pathProb * probabilities[start] * edge
   * probability to the edge end. The parameter is not the blueCyclePathProb field.
   */
  private void addForwardNextProbability(double blueCyclePathProb, int start, int exclEndIndex) {

    // Get outgoing edges of the node
    for (AbstractSequenceGraphEdge edge : graph.getNode(exclEndIndex).getOutgoingEdges()) {

      //Add the relevant probabilities to the nextProbabilities map if it is a red edge
      if (edge instanceof SequenceGraphEdgeRed)
        nextProbabilities[edge.getEnd().getId()] += blueCyclePathProb*probabilities[start] * edge.getProbability();
    }
  }

  @Override
  public void setProbabilityForward(int index, double probability) {
    super.setProbabilityForward(index, probability);
    if (probabilityProvider.getLength() > 0) {
      // Must be stored before the call below, which reads probabilities[index] when the cycle sum
      // is applied.
      probabilities[index] = probability;
    }
    // The cycle sum of this node is applied now that its own value is known.
    addForwardNextProbability(blueCyclePathProb, index, index);
  }

  @Override
  public void initializeBackward(int end) {
      super.initializeBackward(end);
      Arrays.fill(probabilities, 0);
      Arrays.fill(nextProbabilities, 0);
  }

  @Override
  public double calculateProbabilityBackward(int exclEndIndex) {
      super.checkCalculateBackward(exclEndIndex);
      double newProb = 0.0;
      blueCyclePathProb = 0;
      if (probabilityProvider.getLength() > 0) {
        //Get all paths going out of exclEndIndex that are at Most one Red (that's what we want)
        atMostOneRedPaths = graph.getOutgoingPathsStartingAndEndingOnBlueEdge(exclEndIndex, probabilityProvider.getLength());

        //Go through each path
        for (int i = 0; i < atMostOneRedPaths.length; i++) {
          SequenceGraphPath path = atMostOneRedPaths[i];

          //Get the indices
          SequenceGraphEdgeBlue[] blueEdges = path.getBlueEdges();
          int[] inds = new int[blueEdges.length];
          for (int j = 0; j < blueEdges.length; j++) {
            inds[j] = blueEdges[j].getId();
          }

          //Calculate the probability of the path passing all nodes in the path
          double pathProb = path.getProbability() * probabilityProvider.calculateProbability(inds);

          //If it is not a cycle, add the probability of the path
          //times the probability of everything from the node at the end of the path onwards
          if (!path.isCycle())
            newProb += pathProb * probabilities[path.getEnd().getId()];

          //If the path only contains blue edges, we will also get probabilities for all paths ending with a red edge
          if (blueEdges.length == path.getEdges().size()) {
            // Mirror of the forward case: a cycle ends at the node being calculated and waits for
            // setProbabilityBackward.
            if (!path.isCycle())
                addBackwardNextProbability(pathProb, exclEndIndex, path.getEnd().getId());
              else
                blueCyclePathProb += pathProb;

            //But now we need the probabilities for our red paths as well
            double redProb = 0;
            for (AbstractSequenceGraphEdge edge : path.getEnd().getOutgoingEdges()) {

              if (edge instanceof SequenceGraphEdgeRed){
                redProb += edge.getProbability()*probabilities[edge.getEnd().getId()];
              }
            }

            newProb += pathProb*redProb;
          }
        }

        //increment newProb with the nextProbabilities we had left
        newProb += nextProbabilities[exclEndIndex];
      }
      return newProb;
  }

  /**
   * For each red edge entering exclEndIndex, adds the weight times probabilities[end] times the
   * edge probability to the edge start.
   */
  private void addBackwardNextProbability(double blueCyclePathProb, int exclEndIndex, int end) {

    // Get incoming edges of the node
    for (AbstractSequenceGraphEdge edge : graph.getNode(exclEndIndex).getIncomingEdges()) {

      //Add the relevant probabilities to the nextProbabilities map if it is a red edge
      if (edge instanceof SequenceGraphEdgeRed)
        nextProbabilities[edge.getStart().getId()] += blueCyclePathProb*probabilities[end] * edge.getProbability();
    }
  }

  @Override
  public void setProbabilityBackward(int startIndex, double probability) {
      super.setProbabilityBackward(startIndex, probability);
      if (probabilityProvider.getLength() > 0) {
        probabilities[startIndex] = probability;
      }
      // Called after the value is stored, as in setProbabilityForward.
      addBackwardNextProbability(blueCyclePathProb, startIndex, startIndex);
  }

  @Override
  public void expMaxClear() {
      if (probabilityProvider instanceof PositionExpectationMaximizer) {
          ((PositionExpectationMaximizer)probabilityProvider).
          expMaxClear();
      }
  }

    @Override
    public void expMaxAdd(int[] indSet, double weight) {

        if (probabilityProvider instanceof PositionExpectationMaximizer) {
            ((PositionExpectationMaximizer) probabilityProvider).expMaxAdd(indSet, weight);
        }
    }

  @Override
  public void expMaxUpdate() {
      if (probabilityProvider instanceof PositionExpectationMaximizer) {
          ((PositionExpectationMaximizer)probabilityProvider).
          expMaxUpdate();
      }
  }

    @Override
    public void addPosteriorLabeling(int[] edgeIds, double weight) {

        if (probabilityProvider instanceof PositionExpectationMaximizer) {
            ((PositionExpectationMaximizer) probabilityProvider).addPosteriorLabeling(edgeIds, weight);
        }
    }

  @Override
  public void setMultiplier(double multiplier) {
    super.setMultiplier(multiplier);
    probabilityProvider.setMultiplier(multiplier);
  }

  @Override
  public String toString() {
      return probabilityProvider.toString();
  }

    @Override
    public double calculateViterbiProbability(int exclStartIndex) {

        //TODO: Viterbi currently not implemented.
        return 0;
    }

    @Override
    public int getBestPath(List<PathInformation> pathInformations, int endIndex) {

        //TODO: Viterbi currently not implemented.
        return 0;
    }
}
