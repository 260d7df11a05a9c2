/*
 * Gives enum keys default formatters: a string mapper made from the key's enum type, and a shared
 * description mapper.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.MapperTools;

public interface EnumKey<E extends Enum<E>> extends Key<E> {

    default Mapper<E, String> getUserFormatter() {
        return MapperTools.enumStringMapper(getType());
    }

    default Mapper<E, String> getDescriptionFormatter() {
        return EnumKeyBuilder.DefaultDescriptionFormatter.DEFAULT_INSTANCE;
    }


}
