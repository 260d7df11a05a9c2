/*
 * Pairs the stored DnaLeanSequenceValue class with a new DnaLeanSequence from its no-argument
 * constructor, one of the resolvers listed in DefaultSequenceFactory.allResolvers.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.DnaLeanSequenceValue;
import com.zalvevio.data.persistence.Resolvable;

final class DnaLeanSequenceResolver
  implements Resolvable
{
  @Override
  public Class<?> getValueObjectClass()
  {
    return DnaLeanSequenceValue.class;
  }
  
  @Override
  public Replaceable getReplaceable()
  {
    return new DnaLeanSequence();
  }
}
