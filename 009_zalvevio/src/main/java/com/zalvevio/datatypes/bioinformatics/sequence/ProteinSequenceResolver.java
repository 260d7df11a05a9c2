/*
 * Pairs the stored ProteinSequenceValue class with a new ProteinSmartContainerSequence from its
 * no-argument constructor, for the list in DefaultSequenceFactory.allResolvers.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinSequenceValue;
import com.zalvevio.data.persistence.Resolvable;

final class ProteinSequenceResolver
  implements Resolvable
{
  @Override
  public Class<?> getValueObjectClass()
  {
    return ProteinSequenceValue.class;
  }
  
  @Override
  public Replaceable getReplaceable()
  {
    return new ProteinSmartContainerSequence();
  }
}
