/*
 * Maps an object to an iterator over its Sequence objects of the configured type, obtained from
 * the object's basic sequence accessor.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;

import java.util.Iterator;

class SequenceIteratorMapper implements Mapper<ClcObject, Iterator<Sequence>> {
  
  final SequenceType type;
  final BasicSequenceAccessorImpl accessor;
  
  SequenceIteratorMapper(BasicSequenceAccessorImpl accessor, final SequenceType type) {
    this.accessor = accessor;
    this.type = type;
  }

  @Override
  public Iterator<Sequence> getMappingOf(ClcObject arg) {
    // Same guard as the other mappers: a Sequence queried for regular sequences gives an empty
    // iterator, and every other argument must be BasicSequenceAccessible.
    if (this.type == SequenceType.REGULAR && arg instanceof Sequence)
      return IteratorTools.getEmptyIterator();
    return ((BasicSequenceAccessible) arg).getBasicSequenceAccessor().getSequenceIterator(this.type);
  }

}
