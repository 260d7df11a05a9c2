/*
 * Builder for ViewSettingsKeyImpl that records a view settings class key and default strings. done
 * passes the builder to the key's constructor, which reads the class key from it.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

import java.util.Arrays;

public class ViewSettingsKeyBuilder extends AbstractKeyBuilder<String, ViewSettingsKeyBuilder> {

    String viewSettingsClassKey;

    /** Regular constructor */
    ViewSettingsKeyBuilder(AlgoParameters parameters, String uniqueKey) {
        super(parameters, uniqueKey);
    }

    /** Copying constructor for when adapting an existing key */
    ViewSettingsKeyBuilder(ViewSettingsKey copyKey) {
        super(copyKey, ViewSettingsKeyImpl.class);
    }

    public ViewSettingsKeyBuilder viewSettingsClassKey(String viewSettingsClassKey) {
        this.viewSettingsClassKey = viewSettingsClassKey;
        return this;
    }

    @Override
    public ViewSettingsKey done() {
        return new ViewSettingsKeyImpl(this);
    }

    @Override
    public ViewSettingsKeyBuilder defaultsTo(String... defaultValues) {
        // The varargs array is cloned, and unlike TokenKeyBuilder, done applies no check to these
        // defaults.
        this.defaultValues = Arrays.asList(defaultValues.clone());
        return this;
    }

}
