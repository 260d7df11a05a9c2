/*
 * Scores and trains a three-position emission from integer labels, where each of the three
 * consecutive positions can hold a label index or -1 for unlabelled. Each unlabelled position is
 * summed out of the three-dimensional frequency table, so the result covers every value it could
 * take, while a labelled position fixes that index. setDataObject must run before any other call,
 * since it loads labels from a LabelDataObject. The three label values pick exactly one of eight
 * mutually exclusive branches in calculateProbability and in expMaxAdd.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.LabelDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.models.TripleFrequencyModel;

public class FastLabelTriplePositionProbabilityProvider extends TriplePositionProbabilityProvider {

  /**
   * Label index per position from the LabelDataObject; -1 marks an unlabelled position.
   */
  private int[] labels;
  

  public FastLabelTriplePositionProbabilityProvider(TripleFrequencyModel model) {
    super(model);
    
  }

  @Override
  public void setDataObject(SequentialDataObject dataObject) {
    super.setDataObject(dataObject);
    labels = ((LabelDataObject)dataObject).getLabels();
  }

  @Override
  public int getLength() {
    return 3;
  }
  
  @Override
  public double calculateProbability(int position) {
    // Reads position, position+1 and position+2, so position must be at most the label count minus
    // three.
    int label1 = labels[position];
    int label2 = labels[position+1];
    int label3 = labels[position+2];
    // When all three positions are unlabelled, the bare multiplier is returned without summing the
    // table.
    if(label1 == -1 && label2 == -1 && label3 == -1)
      return multiplier;
    // Loop bounds come from expMaxCounts, so it must have the same shape as frequency for every
    // branch below.
    if(label1 == -1 && label2 == -1 && label3 != -1) {
      double sum = 0;
      for(int i = 0; i < expMaxCounts.length; i++) {
        for(int j = 0; j < expMaxCounts[i].length; j++) {
          sum += frequency[i][j][label3]*multiplier;
        }
      }
      return sum;
    }
    if(label1 == -1 && label2 != -1 && label3 == -1) {
      double sum = 0;
      for(int i = 0; i < expMaxCounts.length; i++) {
        for(int j = 0; j < expMaxCounts[i][label2].length; j++) {
          sum += frequency[i][label2][j]*multiplier;
        }
      }
      return sum;
    }
    if(label1 != -1 && label2 == -1 && label3 == -1){
      double sum = 0;
      for(int j = 0; j < expMaxCounts[label1].length; j++) {
        for(int k = 0; k < expMaxCounts[label1][j].length; k++) {
          sum += frequency[label1][j][k]*multiplier;
        }
      }
      return sum;
    }
    if(label1 != -1 && label2 != -1 && label3 == -1){
      double sum = 0;
      for(int k = 0; k < expMaxCounts[label1][label2].length; k++) {
        sum += frequency[label1][label2][k]*multiplier;
      }
      return sum;
    }
    // Example: labels 0, -1, 2 sum frequency[0][j][2] over every middle value j, times multiplier;
    // with frequency[0][0][2]=0.1, frequency[0][1][2]=0.3 and multiplier 1 this returns 0.4.
    if(label1 != -1 && label2 == -1 && label3 != -1){
      double sum = 0;
      for(int i = 0; i < expMaxCounts[label1].length; i++) {
        sum += frequency[label1][i][label3]*multiplier;
      }
      return sum;
    }
    if(label1 == -1 && label2 != -1 && label3 != -1){
      double sum = 0;
      for(int i = 0; i < expMaxCounts.length; i++) {
        sum += frequency[i][label2][label3]*multiplier;
      }
      return sum;
    }
    
    // All three positions are labelled, so the result is a single table lookup.
    return frequency[label1][label2][label3]*multiplier;
  }
  
  @Override
  public void expMaxAdd(int position, double weight) {
    int label1 = labels[position];
    int label2 = labels[position+1];
    int label3 = labels[position+2];
    
    // Each branch adds frequency times weight to every cell that agrees with the labels; cells for
    // other labelled values are left alone, so counts only grow where the data allows.
    if(label1 == -1 && label2 == -1 && label3 == -1) {
      for(int i = 0; i < expMaxCounts.length; i++) {
        for(int j = 0; j < expMaxCounts[i].length; j++) {
          for(int k = 0; k < expMaxCounts[i][j].length; k++) {
            expMaxCounts[i][j][k] += frequency[i][j][k]*weight;
          }
        }
      }
    }
    // The first and second positions are unlabelled, so this updates the column of cells whose
    // third index is label3.
    if(label1 == -1 && label2 == -1 && label3 != -1) {
      for(int i = 0; i < expMaxCounts.length; i++) {
        for(int j = 0; j < expMaxCounts[i].length; j++) {
          expMaxCounts[i][j][label3] += frequency[i][j][label3]*weight;
        }
      }
    }
    if(label1 == -1 && label2 != -1 && label3 == -1) {
      for(int i = 0; i < expMaxCounts.length; i++) {
        for(int k = 0; k < expMaxCounts[i][label2].length; k++) {
          expMaxCounts[i][label2][k] += frequency[i][label2][k]*weight;
        }
      }
    }
    // Example: labels 1, -1, -1 add frequency[1][j][k]*weight for every j and k under first index
    // 1.
    if(label1 != -1 && label2 == -1 && label3 == -1){
      for(int j = 0; j < expMaxCounts[label1].length; j++) {
        for(int k = 0; k < expMaxCounts[label1][j].length; k++) {
          expMaxCounts[label1][j][k] += frequency[label1][j][k]*weight;
        }
      }
    }
    if(label1 != -1 && label2 != -1 && label3 == -1) {
      for(int k = 0; k < expMaxCounts[label1][label2].length; k++) {
        expMaxCounts[label1][label2][k] += frequency[label1][label2][k]*weight;
      }
    }
    if(label1 != -1 && label2 == -1 && label3 != -1) {
      for(int j = 0; j < expMaxCounts[label1].length; j++) {
        expMaxCounts[label1][j][label3] += frequency[label1][j][label3]*weight;
      }
    }
    if(label1 == -1 && label2 != -1 && label3 != -1) {
      for(int i = 0; i < expMaxCounts.length; i++) {
        expMaxCounts[i][label2][label3] += frequency[i][label2][label3]*weight;
      }
    }
    // Only the single matching cell is updated.
    if(label1 != -1 && label2 != -1 && label3 != -1) {
      expMaxCounts[label1][label2][label3] += frequency[label1][label2][label3]*weight;
    }
  }
  
  /**
   * Reads the three labels ending at position (position-2 to position), so position must be at
   * least two. Builds a table of the same shape as frequency that holds frequency times weight in
   * the cells agreeing with the labels and zero elsewhere, using the same eight-branch choice as
   * expMaxAdd.
   */
  public void addPosteriorLabeling(int position, double weight) {
    int label1 = labels[position-2];
    int label2 = labels[position-1];
    int label3 = labels[position];
    // The dimensions come from frequency[0] and frequency[0][0], so the table is taken to be
    // rectangular and non-empty.
    double[][][] post = new double[frequency.length][frequency[0].length][frequency[0][0].length];
    if(label1 == -1 && label2 == -1 && label3 == -1) {
      for(int i = 0; i < expMaxCounts.length; i++) {
        for(int j = 0; j < expMaxCounts[i].length; j++) {
          for(int k = 0; k < expMaxCounts[i][j].length; k++) {
            post[i][j][k] += frequency[i][j][k]*weight;
          }
        }
      }
    }
    if(label1 == -1 && label2 == -1 && label3 != -1) {
      for(int i = 0; i < expMaxCounts.length; i++) {
        for(int j = 0; j < expMaxCounts[i].length; j++) {
          post[i][j][label3] += frequency[i][j][label3]*weight;
        }
      }
    }
    if(label1 == -1 && label2 != -1 && label3 == -1) {
      for(int i = 0; i < expMaxCounts.length; i++) {
        for(int k = 0; k < expMaxCounts[i][label2].length; k++) {
          post[i][label2][k] += frequency[i][label2][k]*weight;
        }
      }
    }
    if(label1 != -1 && label2 == -1 && label3 == -1){
      for(int j = 0; j < expMaxCounts[label1].length; j++) {
        for(int k = 0; k < expMaxCounts[label1][j].length; k++) {
          post[label1][j][k] += frequency[label1][j][k]*weight;
        }
      }
    }
    if(label1 != -1 && label2 != -1 && label3 == -1) {
      for(int k = 0; k < expMaxCounts[label1][label2].length; k++) {
        post[label1][label2][k] += frequency[label1][label2][k]*weight;
      }
    }
    if(label1 != -1 && label2 == -1 && label3 != -1) {
      for(int j = 0; j < expMaxCounts[label1].length; j++) {
        post[label1][j][label3] += frequency[label1][j][label3]*weight;
      }
    }
    if(label1 == -1 && label2 != -1 && label3 != -1) {
      for(int i = 0; i < expMaxCounts.length; i++) {
        post[i][label2][label3] += frequency[i][label2][label3]*weight;
      }
    }
    if(label1 != -1 && label2 != -1 && label3 != -1) {
      post[label1][label2][label3] += frequency[label1][label2][label3]*weight;
    }
    
  }
  
}
