/*
 * Combines reading and writing, as two of the add-value tools require.
 */
package com.zalvevio.main.base.algo.sequence.attributes.accessor;

public interface SequencePropertyGetterSetter extends SequencePropertyGetter, SequencePropertySetter {

}
