/*
 * The read side of an accessor, which returns a column's value as text from one sequence source.
 */
package com.zalvevio.main.base.algo.sequence.attributes.accessor;

import com.zalvevio.main.base.algo.sequence.common.SingleSequenceSource;

public interface SequencePropertyGetter extends SequencePropertyAccessor {

    String getValue(SingleSequenceSource sss, String columnName);

}
