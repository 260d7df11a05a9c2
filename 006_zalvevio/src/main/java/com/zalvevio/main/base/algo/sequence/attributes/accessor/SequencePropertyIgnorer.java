package com.zalvevio.main.base.algo.sequence.attributes.accessor;

/**
 * Attributes wanted for presentation (in lists etc) but not matchable/settable.
 */
public interface SequencePropertyIgnorer extends SequencePropertyAccessor {

}
