/*
 * Resolvable pairing IsolateClcObjectsListValue with IsolateClcObjectsList so ResolverRegistrator
 * can hand the pair to the global resolver.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.datatypes.bioinformatics.mlst.IsolateClcObjectsList;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.mlst.IsolateClcObjectsListValue;
import com.zalvevio.data.persistence.Resolvable;

final class IsolateClcObjectsListResolver implements Resolvable {

    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return IsolateClcObjectsListValue.class;
    }

    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // Stateless: every call yields a separate, freshly constructed IsolateClcObjectsList.
        return new IsolateClcObjectsList();
    }


}
