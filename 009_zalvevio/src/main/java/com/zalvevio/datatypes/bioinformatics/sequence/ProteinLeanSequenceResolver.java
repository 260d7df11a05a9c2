/*
 * Pairs the stored ProteinLeanSequenceValue class with a new ProteinLeanSequence from its
 * no-argument constructor, one of the resolvers listed in DefaultSequenceFactory.allResolvers.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinLeanSequenceValue;
import com.zalvevio.data.persistence.Resolvable;

final class ProteinLeanSequenceResolver
  implements Resolvable
{
  @Override
  public Class<?> getValueObjectClass()
  {
    return ProteinLeanSequenceValue.class;
  }
  
  @Override
  public Replaceable getReplaceable()
  {
    return new ProteinLeanSequence();
  }
}
