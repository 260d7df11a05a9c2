/*
 * Pairs the stored NucleotideCompositeSequenceValue class with a new
 * NucleotideSmartContainerSequence from its no-argument constructor, one of the resolvers listed
 * in DefaultSequenceFactory.allResolvers.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.NucleotideCompositeSequenceValue;
import com.zalvevio.data.persistence.Resolvable;

final class NucleotideCompositeSequenceResolver
  implements Resolvable
{
  @Override
  public Class<?> getValueObjectClass()
  {
    return NucleotideCompositeSequenceValue.class;
  }
  
  @Override
  public Replaceable getReplaceable()
  {
    return new NucleotideSmartContainerSequence();
  }
}
