/*
 * Keeps sample-id values as a string parameter stored under this key's unique id. write and
 * writeAll build a new parameter from the key's option, descriptions, mandatory flag and a fresh
 * value definition, and get and getAll read the single value or the value list back from that
 * parameter.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import java.util.List;
import java.util.regex.Pattern;

public class SampleIdKeyImpl extends AbstractKey<String> implements SampleIdKey {

    private Pattern pattern;

    {
        // Set to ANY, so every string matches, in line with the "Any string" description.
        pattern = ANY;
    }

    protected SampleIdKeyImpl(final AbstractKeyBuilder<String, ?> builder) {
        super(String.class, builder);
    }

    @Override
    public String get() {
        return parameters.getStringParameter(uniqueKey).getValue();
    }


    @Override
    public List<String> getAll() {
        return parameters.getStringParameter(uniqueKey).getValues();
    }

    @Override
    public void write(final String value) {
        this.parameters.putStringParameter(uniqueKey, pf.createStringParameter(
                option,
                shortDescription,
                longDescription,
                pf.createStringParameterValueDefinition(),
                isMandatory,
                value
        ));
    }

    @Override
    public void writeAll(final List<String> list) {
        // Identical to write except that the whole list is passed as the parameter's values.
        this.parameters.putStringParameter(uniqueKey, pf.createStringParameter(
                option,
                shortDescription,
                longDescription,
                pf.createStringParameterValueDefinition(),
                isMandatory,
                list
        ));
    }

    @Override
    public Pattern getValuePattern() {
        return pattern;
    }

    @Override
    public String getValuePatternDescription() {
        return "Any string";
    }
}
