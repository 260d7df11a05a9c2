/*
 * Pairs the stored RNASequenceValue class with a new NucleotideSmartContainerSequence from its
 * no-argument constructor, for the list in DefaultSequenceFactory.allResolvers.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.RNASequenceValue;
import com.zalvevio.data.persistence.Resolvable;

final class RnaSequenceResolver
  implements Resolvable
{
  @Override
  public Class<?> getValueObjectClass()
  {
    return RNASequenceValue.class;
  }
  
  @Override
  public Replaceable getReplaceable()
  {
    return new NucleotideSmartContainerSequence();
  }
}
