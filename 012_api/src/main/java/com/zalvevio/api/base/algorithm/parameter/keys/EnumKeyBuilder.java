/*
 * Collects the settings of a key whose values are constants of one enum type, and builds an
 * EnumKeyImpl in done(). By default values are shown through a string mapper made for that enum.
 * Descriptions come from the constant's own description when it implements Described, and are null
 * otherwise; descriptionFormatter can replace this. The copy constructor takes the enum type and
 * description mapper from an existing key.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.MapperTools;

import java.util.Arrays;

public final class EnumKeyBuilder<E extends Enum<E>> extends AbstractKeyBuilder<E,EnumKeyBuilder<E>> {

    final Class<E> enumType;

    Mapper<E, String> descriptionFormatter;

    public EnumKeyBuilder(AlgoParameters parameters, String uniqueKey, Class<E> enumType) {
        super(parameters, uniqueKey);
        userFormatter = MapperTools.enumStringMapper(enumType);
        descriptionFormatter = DefaultDescriptionFormatter.DEFAULT_INSTANCE;
        this.enumType = enumType;
    }

    @SuppressWarnings("unchecked")
    public EnumKeyBuilder(EnumKey<E> copyKey) {
        // A class literal cannot name the generic type EnumKeyImpl<E>, so the raw class is cast
        // through Class<?>; this is why the warning is suppressed.
        super(copyKey, (Class<EnumKeyImpl<E>>) (Class<?>) EnumKeyImpl.class);
        enumType = copyKey.getType();
        descriptionFormatter = copyKey.getDescriptionFormatter();
    }

    @Override
    @SafeVarargs
    public final EnumKeyBuilder<E> defaultsTo(E ... defaults) {
        // The clone matters because Arrays.asList is backed by the array, so later changes to the
        // caller's array would otherwise reach the defaults.
        defaultValues = Arrays.asList(defaults.clone());
        return this;
    }

    public EnumKeyBuilder<E> descriptionFormatter(Mapper<E,String> descriptionFormatter) {
        this.descriptionFormatter = descriptionFormatter;
        return this;
    }

    @Override
    public EnumKey<E> done() {
        return new EnumKeyImpl<>(this);
    }

    static class DefaultDescriptionFormatter<E extends Enum<E>> implements Mapper<E,String> {

        /**
         * One raw-typed instance is shared by every enum type, since the mapper holds no state.
         */
        public final static Mapper DEFAULT_INSTANCE = new DefaultDescriptionFormatter<>();

        public String getMappingOf(E input) {
            return input instanceof Described ? ((Described) input).getDescription() : null;
        }
    }
}
