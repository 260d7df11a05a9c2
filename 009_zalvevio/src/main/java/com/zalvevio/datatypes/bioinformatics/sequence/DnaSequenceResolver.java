/*
 * Pairs the stored DNASequenceValue class with a new NucleotideSmartContainerSequence from its
 * no-argument constructor, for the list in DefaultSequenceFactory.allResolvers.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.DNASequenceValue;
import com.zalvevio.data.persistence.Resolvable;

final class DnaSequenceResolver
  implements Resolvable
{
  @Override
  public Class<?> getValueObjectClass()
  {
    return DNASequenceValue.class;
  }
  
  @Override
  public Replaceable getReplaceable()
  {
    return new NucleotideSmartContainerSequence();
  }
}
