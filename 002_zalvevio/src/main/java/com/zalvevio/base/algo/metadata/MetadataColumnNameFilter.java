/*
 * Keeps a metadata column only when its name equals the given name, ignoring case; a null given
 * name makes each check throw.
 */
package com.zalvevio.base.algo.metadata;

import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;

final class MetadataColumnNameFilter implements Filter<MetadataColumn<?>> {
    final String name;

    MetadataColumnNameFilter(String name) {
        this.name = name;
    }

    @Override
    public boolean doesInclude(MetadataColumn<?> column) {
        return name.equalsIgnoreCase(column.name());
    }

}
