/*
 * Builds a string-valued key that carries a linked `ReferenceKey`, with `done` producing a
 * `StringReferenceKey`. The second constructor copies an existing key builder and takes its
 * reference key.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;

import java.util.Arrays;

public class StringListKeyBuilder extends AbstractKeyBuilder<String, StringListKeyBuilder> {

    protected final ReferenceKey key;

    public StringListKeyBuilder(AlgoParameters pars, String optionKey, ReferenceKey key) {
        super(pars, optionKey);
        this.key = key;
        workflowSettings = WorkflowSettingsForKey.UNLOCKED_IN_WORKFLOWS_BY_DEFAULT;
    }

    public StringListKeyBuilder(KeyBuilder kb) {
        super(kb, StringReferenceKey.class);
        this.key = kb.getReferenceKey();
    }

    @Override
    public StringListKeyBuilder defaultsTo(String... value) {
        // `Arrays.asList` is a view of its array, so cloning first keeps later changes to the
        // caller's array out of the defaults.
        setDefaultValues(Arrays.asList(value.clone()));
        return this;
    }

    @Override
    public KeyBuilder done() {
        return new StringReferenceKey(this);
    }

}
