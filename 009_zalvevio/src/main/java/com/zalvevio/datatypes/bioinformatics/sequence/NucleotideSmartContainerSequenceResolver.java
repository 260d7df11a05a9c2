/*
 * Pairs the stored NucleotideSmartContainerSequenceValue class with a new
 * NucleotideSmartContainerSequence from its no-argument constructor, one of the resolvers listed
 * in DefaultSequenceFactory.allResolvers.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.NucleotideSmartContainerSequenceValue;
import com.zalvevio.data.persistence.Resolvable;

final class NucleotideSmartContainerSequenceResolver
  implements Resolvable
{
  @Override
  public Class<?> getValueObjectClass()
  {
    return NucleotideSmartContainerSequenceValue.class;
  }
  
  @Override
  public Replaceable getReplaceable()
  {
    return new NucleotideSmartContainerSequence();
  }
}
