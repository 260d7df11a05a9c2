/*
 * Pairs the stored RnaLeanSequenceValue3 class with a new RnaLeanSequence from its no-argument
 * constructor, one of the resolvers listed in DefaultSequenceFactory.allResolvers.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.RnaLeanSequenceValue3;
import com.zalvevio.data.persistence.Resolvable;

final class RnaLeanSequence3Resolver
  implements Resolvable
{
  @Override
  public Class<?> getValueObjectClass()
  {
    return RnaLeanSequenceValue3.class;
  }
  
  @Override
  public Replaceable getReplaceable()
  {
    return new RnaLeanSequence();
  }
}
