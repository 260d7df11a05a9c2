/*
 * Resolvable pairing GoAnnoTableModelValue with GoAnnoTableModel, registered last of all by
 * ResolverRegistrator.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.datatypes.bioinformatics.goanno.GoAnnoTableModel;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.goanno.GoAnnoTableModelValue;
import com.zalvevio.data.persistence.Resolvable;

final class GoAnnoTableModelResolver implements Resolvable {

    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return GoAnnoTableModelValue.class;
    }

    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // Returns a newly created GoAnnoTableModel on every call; the resolver itself holds no
        // state.
        return new GoAnnoTableModel();
    }


}
