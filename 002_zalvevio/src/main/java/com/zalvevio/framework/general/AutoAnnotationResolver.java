/*
 * Resolvable that links the AutoAnnotationValue class to AutoAnnotationObject, so
 * ResolverRegistrator can register the pair with the global resolver.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation.AutoAnnotationObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.autoannotation.AutoAnnotationValue;
import com.zalvevio.data.persistence.Resolvable;

final class AutoAnnotationResolver implements Resolvable {

    /**
     * Returns class of associated ValueObject
     *
     * @return AutoAnnotationValue.class
     */
    @Override
    public Class<?> getValueObjectClass() {
        return AutoAnnotationValue.class;
    }

    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // A new AutoAnnotationObject is built on every call; no instance is cached or shared.
        return new AutoAnnotationObject();
    }


}
