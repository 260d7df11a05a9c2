/*
 * Scores a fixed-length span: the value at one index is the value stored at the index a span
 * length away times the provider's probability for the positions in between. The lastProbability
 * array serves as a ring buffer with one slot per position in the span, indexed by index modulo
 * the length, and the forward, backward and Viterbi passes each clear and reuse it. Each calculate
 * call reads the slot that the set call for the same index then overwrites, so indices must be
 * visited one by one, calling calculate before set. Expectation-maximization and posterior calls
 * reach the provider only when it implements PositionExpectationMaximizer.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;

import java.util.Arrays;
import java.util.List;

/**
 * A {@link ProbabilityCalculator} for {@link ProbabilityProvider} with a <b>fixed</b> length.
 *
 */
public class SimpleCalculator extends AbstractProbabilityCalculator
implements PositionExpectationMaximizer {

  // The probability provider used for calculating probabilities.
  private ProbabilityProvider probabilityProvider;

  // Here, we store the last probabilities (for when we reach the end of the model, but are still growing)
  private double[] lastProbability;

  public SimpleCalculator(ProbabilityProvider probabilityProvider) {
    this.probabilityProvider = probabilityProvider;
    // The buffer size is fixed at construction from the provider length; with length 0 it is
    // empty, and the length checks below keep modulo by zero from running.
    lastProbability = new double[probabilityProvider.getLength()];
  }

  /**
   * Gets the {@link ProbabilityProvider} associated with this {@link ProbabilityCalculator}.
   */
  public ProbabilityProvider getProbabilityProvider() {
    return probabilityProvider;
  }

  @Override
public void setDataObject(SequentialDataObject dataObject) {
    super.setDataObject(dataObject);
    // The provider gets the same data object, since its span probabilities index positions of that
    // data.
    probabilityProvider.setDataObject(dataObject);
  }

  /**
   * Gives the length of this {@link ProbabilityCalculator}: The length of its associated
   * {@link ProbabilityProvider}.
   */
  public int getLength() {
    return probabilityProvider.getLength();
  }

  /**
   * {@inheritDoc}
   * @return The {@link ProbabilityProvider}'s probability ({@code 1.0} if the length is {@code 0},
   * and otherwise {@code 0}.
   */
  @Override
  public double getZeroLengthProbability() {
      // Only a provider of length 0 can match an empty span, which it does with certainty.
      if (probabilityProvider.getLength() == 0) {
          return 1.0;
      } else {
          return 0.0;
      }
  }

  @Override
  public double getZeroLengthProbability(int index) {
    // The index does not change the answer; every position gets the same zero-length probability.
    return getZeroLengthProbability();
  }

  @Override
  public void initializeForward(int inclStartIndex) {
      super.initializeForward(inclStartIndex);
      Arrays.fill(lastProbability, 0.0);
  }

  @Override
  public double calculateProbabilityForward(int inclStartIndex) {
    super.checkCalculateForward(inclStartIndex);
    // Example with length 3 at index 7: slot 1 holds the value set at index 4, multiplied by the
    // probability of the span over positions 4 to 6. Indices below 3 score 0, since the span would
    // start before 0.
    if (probabilityProvider.getLength() > 0 && inclStartIndex >= probabilityProvider.getLength()) {
        return lastProbability[inclStartIndex%probabilityProvider.getLength()]
               * probabilityProvider.
               calculateProbability(inclStartIndex-probabilityProvider.getLength());
    }
    return 0.0;
  }

  @Override
  public void setProbabilityForward(int index, double probability) {
    super.setProbabilityForward(index, probability);
    if (probabilityProvider.getLength() > 0) {
        // Replaces the value for index minus the length, which calculateProbabilityForward has
        // already read for this index.
        lastProbability[index%probabilityProvider.getLength()] = probability;
    }
  }

  @Override
  public void initializeBackward(int exclEndIndex) {
      super.initializeBackward(exclEndIndex);
      Arrays.fill(lastProbability, 0.0);
  }

  @Override
  public double calculateProbabilityBackward(int exclEndIndex) {
      super.checkCalculateBackward(exclEndIndex);
      if (probabilityProvider.getLength() <= 0) {
          return 0;
      } else {
          double result = 0;
          // Check if length goes to the horizon (one must exist):
          if (exclEndIndex < dataObject.getLength()-(probabilityProvider.getLength()-1)) {
              // Extract the probability:
              result = lastProbability[exclEndIndex%probabilityProvider.getLength()]
                            * probabilityProvider.calculateProbability(exclEndIndex); }
          return result;
      }
  }

  @Override
  public void setProbabilityBackward(int startIndex, double probability) {
      super.setProbabilityBackward(startIndex, probability);
      if (probabilityProvider.getLength() > 0) {
          lastProbability[startIndex%probabilityProvider.getLength()] = probability;
      }
  }

  @Override
public void initializeViterbi(int inclStartIndex) {
      super.initializeViterbi(inclStartIndex);
      Arrays.fill(lastProbability, 0);
  }

  @Override
  public double calculateViterbiProbability(int exclStartIndex) {
      super.checkCalculateViterbi(exclStartIndex);
      if (probabilityProvider.getLength() <= 0) {
          return 0;
      } else {
          double result = 0;
          // Same rule as forward: the index must be at least the span length, or the span would
          // start before 0.
          if (exclStartIndex > probabilityProvider.getLength()-1) {
              result = lastProbability[exclStartIndex%probabilityProvider.getLength()]
                       * probabilityProvider.calculateProbability(exclStartIndex-probabilityProvider.getLength());
          }
          return result;
      }
  }

  @Override
  public void setProbabilityViterbi(int exclStartIndex, double probability) {
      super.setProbabilityViterbi(exclStartIndex, probability);
      if (probabilityProvider.getLength() > 0) {
          lastProbability[exclStartIndex%probabilityProvider.getLength()] = probability;
      }
  }

  @Override
  public int getBestPath(List<PathInformation> pathInformations, int endIndex) {
    pathInformations.add(0,
        new PathInformation(
          PathInformation.EVENT_ENTERED, probabilityProvider.getModel(), endIndex
        )
    );
    // Returns the index where the span started, which is where the walk back continues.
    return endIndex-probabilityProvider.getLength();
  }

  @Override
public void expMaxClear() {
      // Without the interface on the provider, these calls have no effect.
      if (probabilityProvider instanceof PositionExpectationMaximizer) {
          ((PositionExpectationMaximizer)probabilityProvider).
          expMaxClear();
      }
  }

  @Override
public void expMaxAdd(int index, double weight) {
      if (probabilityProvider instanceof PositionExpectationMaximizer) {
          ((PositionExpectationMaximizer)probabilityProvider).
          expMaxAdd(index, weight);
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
  public void addPosteriorLabeling(int index, double weight) {
      if (probabilityProvider instanceof PositionExpectationMaximizer) {
          ((PositionExpectationMaximizer)probabilityProvider).
          addPosteriorLabeling(index, weight);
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
}
