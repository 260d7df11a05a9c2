/*
 * Implements the filter-criteria key on top of a string parameter. putSetup stores a setup as its
 * toString text through put, and getSetup and getFilterCriteriaObject parse the stored text again
 * with FilterCriteriaSetup.createFromTextualRepresentation on every call. write and writeAll store
 * one value or a whole list under the same unique key, with the same option and descriptions.
 * Validation reports a value as invalid when parsing it returns null.
 */
package com.zalvevio.api.clc.algo.parameter.keys;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKey;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.filter.FilterCriteriaObject;
import com.zalvevio.api.clc.util.filter.FilterCriteriaSetup;

import java.util.List;

public final class FilterCriteriaKeyImpl extends AbstractKey<String> implements FilterCriteriaKey {
    protected FilterCriteriaKeyImpl(FilterCriteriaKeyBuilder builder) {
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
    protected void write(String value) {
        parameters.putStringParameter(
                uniqueKey,
                pf.createStringParameter(
                        option, shortDescription, longDescription,
                        pf.createStringParameterValueDefinition(), isMandatory, value));
    }

    protected void writeAll(List<String> value) {
        parameters.putStringParameter(
                uniqueKey,
                pf.createStringParameter(
                        option, shortDescription, longDescription,
                        pf.createStringParameterValueDefinition(), isMandatory, value));
    }

    @Override
    public FilterCriteriaObject getFilterCriteriaObject() {
        return getSetup().getFilterCriteriaObject();
    }

    @Override
    public void putSetup(FilterCriteriaSetup setup) {
        put(setup.toString());
    }

    @Override
    public FilterCriteriaSetup getSetup() {
        return FilterCriteriaSetup.createFromTextualRepresentation(get());
    }

    @Override
    protected void validateNotNull(String s, ParameterValidationHandler handler, ApplicationContext applicationContext) {
        if (FilterCriteriaSetup.createFromTextualRepresentation(s) == null) {
            handler.postInvalidParameter("is an invalid textual representation", this);
        }
    }

}
