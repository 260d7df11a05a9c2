/*
 * Boolean-valued key stored as a boolean parameter under uniqueKey in its AlgoParameters. It adds
 * no validation, so any non-null Boolean passes, and each write replaces the stored parameter with
 * a new one built from the key's settings.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.util.BooleanFormatTools;
import com.zalvevio.api.base.util.Mapper;

import java.util.List;

final class BooleanKeyImpl extends AbstractKey<Boolean> implements BooleanKey {

    /**
     * BooleanKeyBuilder installs this as the default user formatter, so getUserString and history
     * entries show BooleanFormatTools output instead of toString.
     */
    static final Mapper<Boolean, String> YES_NO_MAPPER = new Mapper<Boolean, String>() {

        @Override
        public String getMappingOf(Boolean source) {
            return BooleanFormatTools.formatBoolean(source);
        }
    };

    BooleanKeyImpl(BooleanKeyBuilder builder) {
        super(Boolean.class, builder);
    }

    @Override
    public Boolean get() {
        return (Boolean) parameters.getBooleanParameter(uniqueKey).getValue();
    }

    @Override
    public List<Boolean> getAll() {
        return parameters.getBooleanParameter(uniqueKey).getValues();
    }

    @Override
    protected void write(Boolean t) {
        parameters.putBooleanParameter(uniqueKey, pf.createBooleanParameter(option,
                shortDescription,
                longDescription,
                pf.createBooleanParameterValueDefinition(),
                isMandatory,
                t));
    }

    @Override
    protected void writeAll(List<Boolean> values) {
        // Takes the whole list, so putDefault writes all default values into one parameter.
        parameters.putBooleanParameter(uniqueKey, pf.createBooleanParameter(option,
                shortDescription,
                longDescription,
                pf.createBooleanParameterValueDefinition(),
                isMandatory,
                values));
    }

}
