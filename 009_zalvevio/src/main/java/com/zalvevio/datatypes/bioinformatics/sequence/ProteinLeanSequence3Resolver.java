/*
 * Pairs the stored ProteinLeanSequenceValue3 class with a new ProteinLeanSequence from its
 * no-argument constructor, one of the resolvers listed in DefaultSequenceFactory.allResolvers.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinLeanSequenceValue3;
import com.zalvevio.data.persistence.Resolvable;

final class ProteinLeanSequence3Resolver
  implements Resolvable
{
  @Override
  public Class<?> getValueObjectClass()
  {
    return ProteinLeanSequenceValue3.class;
  }
  
  @Override
  public Replaceable getReplaceable()
  {
    return new ProteinLeanSequence();
  }
}
