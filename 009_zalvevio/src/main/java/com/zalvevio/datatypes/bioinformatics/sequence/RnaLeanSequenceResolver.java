/*
 * Pairs the stored RnaLeanSequenceValue class with a new RnaLeanSequence from its no-argument
 * constructor, one of the resolvers listed in DefaultSequenceFactory.allResolvers.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.RnaLeanSequenceValue;
import com.zalvevio.data.persistence.Resolvable;

final class RnaLeanSequenceResolver
  implements Resolvable
{
  @Override
  public Class<?> getValueObjectClass()
  {
    return RnaLeanSequenceValue.class;
  }
  
  @Override
  public Replaceable getReplaceable()
  {
    return new RnaLeanSequence();
  }
}
