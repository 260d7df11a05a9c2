/*
 * Maps an object to an iterator over its individual basic sequences of the configured type, taken
 * from that object's own basic sequence accessor.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;

import java.util.Iterator;

class BasicSequenceIteratorMapper implements Mapper<ClcObject, Iterator<BasicSequence>> {
  
  final SequenceType type;
  final BasicSequenceAccessorImpl accessor;
  
  BasicSequenceIteratorMapper(BasicSequenceAccessorImpl accessor, final SequenceType type) {
    this.accessor = accessor;
    this.type = type;
  }

  @Override
  public Iterator<BasicSequence> getMappingOf(ClcObject arg) {
    // A Sequence asked for regular sequences yields an empty iterator. Any other object is cast to
    // BasicSequenceAccessible, so an object that does not implement it throws ClassCastException,
    // and null throws NullPointerException.
    if (this.type == SequenceType.REGULAR && arg instanceof Sequence)
      return IteratorTools.getEmptyIterator();
    return ((BasicSequenceAccessible) arg).getBasicSequenceAccessor().getBasicSequenceIterator(this.type);
  }

}
