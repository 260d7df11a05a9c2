/*
 * Pairs the stored ProteinSmartContainerSequenceValue class with a new
 * ProteinSmartContainerSequence from its no-argument constructor, one of the resolvers listed in
 * DefaultSequenceFactory.allResolvers.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinSmartContainerSequenceValue;
import com.zalvevio.data.persistence.Resolvable;

final class ProteinSmartContainerSequenceResolver
  implements Resolvable
{
  @Override
  public Class<?> getValueObjectClass()
  {
    return ProteinSmartContainerSequenceValue.class;
  }
  
  @Override
  public Replaceable getReplaceable()
  {
    return new ProteinSmartContainerSequence();
  }
}
