/*
 * Maps an object to an iterator over its grouped basic sequences of the configured type. It does
 * this by asking the object's own basic sequence accessor for them.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;

import java.util.Iterator;

class BasicSequenceGroupIteratorMapper implements Mapper<ClcObject, Iterator<BasicSequenceAccessor.BasicSequenceGroup>> {
  
  final SequenceType type;
  final BasicSequenceAccessorImpl accessor;
  
  BasicSequenceGroupIteratorMapper(BasicSequenceAccessorImpl accessor, final SequenceType type) {
    this.accessor = accessor;
    this.type = type;
  }

  @Override
  public Iterator<BasicSequenceAccessor.BasicSequenceGroup> getMappingOf(ClcObject arg) {
    // When regular sequences are requested from an object that is itself a Sequence, no groups are
    // produced. Any other argument must implement BasicSequenceAccessible or the cast throws
    // ClassCastException. A null argument passes the cast and then throws NullPointerException on
    // the accessor call.
    if (this.type == SequenceType.REGULAR && arg instanceof Sequence)
      return IteratorTools.getEmptyIterator();
    return ((BasicSequenceAccessible) arg).getBasicSequenceAccessor().getGroupedBasicSequenceIterator(this.type);
  }

}
