/*
 * Pairs the stored DnaLeanSequenceValue2 class with a new DnaLeanSequence from its no-argument
 * constructor, one of the resolvers listed in DefaultSequenceFactory.allResolvers.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.DnaLeanSequenceValue2;
import com.zalvevio.data.persistence.Resolvable;

final class DnaLeanSequence2Resolver
  implements Resolvable
{
  @Override
  public Class<?> getValueObjectClass()
  {
    return DnaLeanSequenceValue2.class;
  }
  
  @Override
  public Replaceable getReplaceable()
  {
    return new DnaLeanSequence();
  }
}
