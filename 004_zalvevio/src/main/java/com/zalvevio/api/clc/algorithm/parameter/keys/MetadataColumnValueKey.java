/*
 * A string-valued parameter key that holds values from a metadata column, tied to the
 * column-selection key it derives from, and able to list candidate values for that column.
 */
package com.zalvevio.api.clc.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.session.ApplicationContext;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;

/** Handles values in columns
 */
public interface MetadataColumnValueKey extends Key<String> {

    public MetadataColumnSelectionKey getMetadataSelectionDerivationKey();

    Set<String> getPossibleValues(Function<String, Collection<String>> factLookup, ApplicationContext context);
}
