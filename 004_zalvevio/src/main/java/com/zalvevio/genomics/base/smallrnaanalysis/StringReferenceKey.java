/*
 * Holds a String-valued key linked to the reference key passed through the builder that creates
 * it. get and getAll read the single value and the list of values from the string parameter stored
 * under the key's unique key. write and writeAll each build a new string parameter from the key's
 * option, descriptions and mandatory flag, holding one string or a list, and store it under that
 * same unique key.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKey;

import java.util.List;

/**
 * A string-valued parameter key tied to a reference key.
 *
 */
public final class StringReferenceKey extends AbstractKey<String> implements KeyBuilder
{
    private ReferenceKey referenceKey;

    /**
     * Protected in a final class, so only code in this package can create instances, normally
     * through StringListKeyBuilder, whose key field becomes the reference key.
     */
    protected StringReferenceKey(StringListKeyBuilder builder)
    {
        super(String.class, builder);
        referenceKey = builder.key;
    }

    @Override
    public String get()
    {
        return parameters.getStringParameter(uniqueKey).getValue();
    }

    @Override
    public List<String> getAll()
    {
        return parameters.getStringParameter(uniqueKey).getValues();
    }

    @Override
    public ReferenceKey getReferenceKey()
    {
        return referenceKey;
    }

    @Override
    public void write(String s)
    {
        parameters.putStringParameter(uniqueKey,
            pf.createStringParameter(
                option,
                shortDescription,
                longDescription,
                pf.createStringParameterValueDefinition(),
                isMandatory,
                s));
    }

    /**
     * Like write but stores the whole selection list in one parameter, so the list order is kept
     * as given.
     */
    public void writeAll(List<String> selection)
    {
        parameters.putStringParameter(uniqueKey,
            pf.createStringParameter(
                option,
                shortDescription,
                longDescription,
                pf.createStringParameterValueDefinition(),
                isMandatory,
                selection));
    }
}
