/*
 * A string-valued parameter key that names metadata columns, tied to the table key it draws
 * columns from, with checks for missing or constant values in the chosen columns.
 */
package com.zalvevio.api.clc.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.session.ApplicationContext;

public interface MetadataColumnSelectionKey extends Key<String> {

    MetadataTableObjectKey getMetadataDerivationKey();

    boolean hasMissingValues(ApplicationContext context, AlgoInputSelection algoInput);

    boolean hasConstants(ApplicationContext context, AlgoInputSelection algoInput);

}
