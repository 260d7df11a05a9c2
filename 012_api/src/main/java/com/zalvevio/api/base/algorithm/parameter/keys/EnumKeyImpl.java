/*
 * Stores an enum-valued key as a string parameter holding constant names, and converts back on
 * read. get and getAll read the string parameter under uniqueKey and map each name to a constant
 * through fromName. write and writeAll go the other way through toName, each time recreating the
 * whole parameter with an enum value definition built from the enum type. The two formatters are
 * taken unchanged from the builder.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.util.Mapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of EnumKey.
 *
 * @param <E>
 *         the underlying enum type
 */
@SuppressWarnings({"RawUseOfParameterizedType", "PublicInnerClass", "NestedMethodCall"})
final class EnumKeyImpl<E extends Enum<E>> extends AbstractKey<E> implements EnumKey<E> {
    private final Mapper<E,String> userFormatter;
    private final Mapper<E,String> descriptionFormatter;


    EnumKeyImpl(EnumKeyBuilder<E> builder) {
        super(builder.enumType, builder);
        this.userFormatter = builder.userFormatter;
        this.descriptionFormatter = builder.descriptionFormatter;
    }

    /** {@inheritDoc} */
    @Override
    public E get() {
        // A null stored value yields null, while a name that matches no constant throws instead of
        // returning null.
        return fromName(parameters.getStringParameter(uniqueKey).getValue());
    }

    /** {@inheritDoc} */
    @Override
    public List<E> getAll() {
        List<String> names = parameters.getStringParameter(uniqueKey).getValues();
        List<E> result = new ArrayList<E>(names.size());
        for (String name : names) {
            E e = fromName(name);
            // Only null names give null here, since unknown names throw; those entries are
            // dropped, so the result can be shorter than the stored list.
            if (e != null) {
                result.add(e);
            }
        }
        return result;
    }

    @Override
    public Mapper<E,String> getUserFormatter() {
        return userFormatter;
    }

    @Override
    public Mapper<E,String> getDescriptionFormatter() {
        return descriptionFormatter;
    }

    /** {@inheritDoc} */
    @Override
    protected void write(E value) {
        parameters.putStringParameter(uniqueKey, pf.createStringParameter(option, shortDescription, longDescription,
                                     pf.createEnumParameterValueDefinition(type),
                                     isMandatory, toName(value)));
    }

    /** {@inheritDoc} */
    @Override
    protected void writeAll(List<E> values) {
        List<String> names;
        // A null list is passed on as null rather than as an empty list.
        if (values == null) {
            names = null;
        } else {
            names = new ArrayList<String>(values.size());
            for (E value : values) {
                names.add(toName(value));
            }
        }

        parameters.putStringParameter(uniqueKey, pf.createStringParameter(option, shortDescription, longDescription,
                                    pf.createEnumParameterValueDefinition(type),
                                    isMandatory, names));
    }

    private E fromName(String name) {
        if (name == null) {
            return null;
        }
        // Matching ignores case, so a stored "abc" resolves to a constant named ABC; the first
        // matching constant in declaration order wins.
        for (E e : type.getEnumConstants()) {
            if (name.equalsIgnoreCase(e.name())) {
                return e;
            }
        }
        throw new UnreadableParameterException("Unknown symbol '" + name + "'");
    }

    private String toName(E value) {
        return value == null ? null : value.name();
    }
}
