package com.zalvevio.api.base.util.iterator;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

/**
 * A sequence iterator that can be moved to any position.
 */
public interface MovableSequenceIterator extends SequenceIterator, MovableObjectIterator<Sequence> {

}
