/*
 * Connects a String-valued key to the String parameter held in its AlgoParameters under uniqueKey.
 * Each write replaces that stored parameter with a newly created one, and AbstractKey's put and
 * putAll validate first and notify listeners after. There is no validateNotNull override, so any
 * non-null String passes.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import java.util.List;

/**
 * Partial implementation of a key holding String values.
 */
public abstract class AbstractStringKey extends AbstractKey<String> {

    /**
     * Constructs an AbstractStringKey.
     */
    protected AbstractStringKey(AbstractKeyBuilder<String, ?> builder) {
        super(String.class, builder);
    }

    @Override
    public String get() {
        return (String) parameters.getStringParameter(uniqueKey).getValue();
    }

    @Override
    public List<String> getAll() {
        return parameters.getStringParameter(uniqueKey).getValues();
    }

    @Override
    protected void write(String value) {
        // isMandatory was fixed at construction and goes into every newly created parameter.
        parameters.putStringParameter(uniqueKey, pf.createStringParameter(option,
                shortDescription,
                longDescription,
                pf.createStringParameterValueDefinition(),
                isMandatory,
                value));
    }

    @Override
    protected void writeAll(List<String> values) {
        // putDefault also ends here, passing the defaults list.
        parameters.putStringParameter(uniqueKey, pf.createStringParameter(option,
                shortDescription,
                longDescription,
                pf.createStringParameterValueDefinition(),
                isMandatory,
                values));
    }

}
