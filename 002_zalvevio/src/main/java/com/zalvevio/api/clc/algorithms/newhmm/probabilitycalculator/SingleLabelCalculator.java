/*
 * Scores one position per step by multiplying the probability stored by the latest set call with
 * the multiplier and with the frequency of the label at that position, where a label of -1 adds no
 * frequency factor. Forward, backward and Viterbi each read the single value left by the previous
 * set call, so every calculate call must follow the set call for the neighbouring position.
 * Expectation-maximization adds counts per label into the model's count array, then normalizes
 * them into the frequency array.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.DistributionDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.LabelDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.models.SingleFrequencyModel;

import java.util.Arrays;
import java.util.List;

public class SingleLabelCalculator extends AbstractProbabilityCalculator
                                   implements PositionExpectationMaximizer {
  /**
   * Probability per label, indexed by the label value, so every known label must be a valid index
   * here.
   */
  private double[] frequency;
  /**
   * Value from the latest set call of whichever pass is running; each calculate call reads it as
   * the score of the adjacent position.
   */
  private double lastProbability;
  private double[] expMaxCounts;
  /**
   * Label per position taken from the data object; -1 marks an unknown label.
   */
  private int[] labels;

  /**
   * @param model  The model providing the label frequencies and the expectation-maximization counts.
   */
  public SingleLabelCalculator(SingleFrequencyModel model) {
    this.frequency = model.getFrequency();
    this.expMaxCounts = model.getExpMaxCounts();
  }
  
  @Override
  public void setDataObject(SequentialDataObject dataObject) {
    super.setDataObject(dataObject);
    // The data object must be a LabelDataObject, or this cast throws.
    labels = ((LabelDataObject)dataObject).getLabels();
  }

  public int getLength() {
    return 1;
  }

  @Override
  public double getZeroLengthProbability() {
    return 0.0;
  }

  @Override
  public double calculateProbabilityForward(int inclStartIndex) {
    super.checkCalculateForward(inclStartIndex);
    // Index 0 has no preceding position and scores 0. Example: at index 3 with label 1 at position
    // 2, frequency 0.25, lastProbability 0.4 and multiplier 1, the result is 0.1.
    if (inclStartIndex > 0) {
      int l = labels[inclStartIndex-1];
      // -1 marks an unknown label
      if (l == -1) {
        return lastProbability*multiplier;
      } else {
        return lastProbability*multiplier*frequency[l];
      }
    }
    return 0.0;
  }

  @Override
  public void setProbabilityForward(int index, double probability) {
    super.setProbabilityForward(index, probability);
    lastProbability = probability;
  }

  @Override
  public double calculateProbabilityBackward(int exclEndIndex) {
      super.checkCalculateBackward(exclEndIndex);
      // An end index equal to the data length has no position after it, so the result is 0.
      if (exclEndIndex < dataObject.getLength()) {
        int l = labels[exclEndIndex];
        if (l == -1) {
          return lastProbability*multiplier;
        } else {
          return lastProbability*multiplier*frequency[l];
        }
      } else {
          return 0;
      }
  }

  @Override
  public void setProbabilityBackward(int startIndex, double probability) {
      super.setProbabilityBackward(startIndex, probability);
      lastProbability = probability;
  }

  @Override
  public double calculateViterbiProbability(int exclStartIndex) {
      super.checkCalculateViterbi(exclStartIndex);
      if (exclStartIndex > 0) {
        int l = labels[exclStartIndex-1];
        if (l == -1) {
          return lastProbability*multiplier;
        } else {
          return lastProbability*multiplier*frequency[l];
        }
      }
      return 0;
  }

  @Override
  public void setProbabilityViterbi(int exclStartIndex, double probability) {
      super.setProbabilityViterbi(exclStartIndex, probability);
      lastProbability = probability;
  }

  @Override
  public int getBestPath(List<PathInformation> pathInformations, int endIndex) {
    // Each step covers exactly one position, so the path steps back by one.
    return endIndex-1;
  }

  @Override
public void expMaxClear() {
    Arrays.fill(expMaxCounts, 0);
  }

  @Override
public void expMaxAdd(int index, double weight) {
      int l = labels[index];

      // An unknown label adds the current frequency of every label, a total of 1 when the
      // frequencies sum to 1, while a known label adds 1 to its own count.
      if (l == -1) {
        for (int i = 0; i < expMaxCounts.length; i++) {
          expMaxCounts[i] += frequency[i];
        }
      } else {
        expMaxCounts[l] += 1;
      }
   }

  @Override
  public void expMaxUpdate() {
    double sum = 0;
    for (int i = 0; i < expMaxCounts.length; i++) {
      sum += expMaxCounts[i];
    }
    // With no counts the frequencies stay unchanged, avoiding a division by zero; otherwise counts
    // {3, 1} become frequencies {0.75, 0.25}.
    if (sum == 0) {
      return;
    }
    for (int i = 0; i < expMaxCounts.length; i++) {
      frequency[i] = expMaxCounts[i]/sum;
    }
  }

  @Override
  public void addPosteriorLabeling(int index, double probability) {
    int l = labels[index];
    // This local array hides the labels field; an unknown label spreads the probability by
    // frequency, a known one puts it all on that label.
    double[] labels = new double[frequency.length];
    if (l == -1) {
      for (int i = 0; i < expMaxCounts.length; i++) {
        labels[i] += frequency[i]*probability;
      }
    } else {
      labels[l] = probability;
    }
    ((DistributionDataObject)dataObject).addPosterior(index, labels);
  }
}
