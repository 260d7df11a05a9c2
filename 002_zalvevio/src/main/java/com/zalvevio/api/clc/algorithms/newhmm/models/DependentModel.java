/*
 * Combines several model descriptions into one model. For a data object it asks each component, in
 * array order, for its own calculator and wraps them in one DependentProbabilityCalculator. The
 * text form joins every component's text.
 */
package com.zalvevio.api.clc.algorithms.newhmm.models;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;

public class DependentModel extends AbstractModelDescription
{
  private ModelDescription[] modelDescriptions;
  
  public DependentModel(ModelDescription[] modelDescriptions)
  {
    this.modelDescriptions = modelDescriptions;
  }
  
  /**
   * Constructs a calculator for seq.
   */
  public ProbabilityCalculator getCompatibleCalculator(SequentialDataObject seq)
  {
    // Slot i holds the calculator of modelDescriptions[i]. DependentProbabilityCalculator scales
    // calculator i by entry i of the last-residue distribution, so the component order must match
    // that distribution.
    ProbabilityCalculator[] pcs = new ProbabilityCalculator[modelDescriptions.length];
    for (int i = 0; i < pcs.length; i++)
    {
      try
      {
        pcs[i] = modelDescriptions[i].getCompatibleCalculator(seq);
      }
      catch (Exception bioex)
      {
        throw bioex;
      }
    }
    return new DependentProbabilityCalculator(pcs);
  }
  
  public String toString(int indentation)
  {
    StringBuffer sb = new StringBuffer();
    try
    {
      // Each component's text ends with a newline, so an empty array yields an empty string.
      for (int i = 0; i < modelDescriptions.length; i++)
        sb.append(modelDescriptions[i].toString(indentation) + "\n");
    }
    catch (Exception bioex)
    {
      throw bioex;
    }
    return sb.toString();
  }

  public String getClassKey()
  {
    return "DependentModel";
  }


}
