/*
 * Gives the coloring a fixed value range from 0 to 1 and, for each position, the pairing
 * probability of a paired residue, narrowed from double to float.
 */
package com.zalvevio.rna.infoproviders;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractPositionalEvaluator;

final class BasePairProbabilityPositionalEvaluator extends AbstractPositionalEvaluator<RnaStructure>
{
  @Override
  public float getMinimumLimit(RnaStructure structure)
  {
    return 0.0F;
  }

  @Override
  public float getMaximumLimit(RnaStructure structure)
  {
    return 1.0F;
  }

  @Override
  public float getValue(RnaStructure structure, int position, int representedInterval)
  {
    // The null check comes first, so isPaired is never called on a missing structure.
    if ((structure != null) && (structure.isPaired(position)))
    {
      final double probability = structure.getProbability(position);
      return (float)probability;
    }
    else
    {
      // Unpaired positions and a null structure give NaN here, while getValueNoNan gives 0 for the
      // same cases.
      return Float.NaN;
    }
  }

  @Override
  public float getValueNoNan(RnaStructure structure, int position, int representedPositions)
  {
    if ((structure != null) && (structure.isPaired(position)))
    {
      final double probability = structure.getProbability(position);
      return (float)probability;
    }
    else
    {
      return 0.0F;
    }
  }
}
