/*
 * Builds a parameter key that holds references to sequence lists by wrapping a
 * `ClcObjectKeyBuilder` limited to `SequenceList`. `done` produces a `SequenceListKeyImpl`, which
 * reads this builder's object key builder and exclusion flag. The second constructor rebuilds a
 * builder from an existing key by reusing that key's inner object key.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

public class SequenceListKeyBuilder extends AbstractKeyBuilder<ClcUrlBean, SequenceListKeyBuilder> {

    final ClcObjectKeyBuilder objectKeyBuilder;
    boolean excludeFromWorkflow;

    public SequenceListKeyBuilder(AlgoParameters pars, String optionKey) {
        super(pars, optionKey);
        objectKeyBuilder = new ClcObjectKeyBuilder(pars, optionKey);
        objectKeyBuilder.allowedTypes(SequenceList.class);
        objectKeyBuilder.allowedTypesDescription("Sequence List");
        // Only the first constructor sets this; keys built from it are unlocked in workflows by
        // default.
        workflowSettings = WorkflowSettingsForKey.UNLOCKED_IN_WORKFLOWS_BY_DEFAULT;
    }

    public SequenceListKeyBuilder(ReferenceKey key) {
        super(key, SequenceListKeyImpl.class);
        // The cast requires the given key to be a `SequenceListKeyImpl`, since its inner object
        // key is reused.
        SequenceListKeyImpl dr = (SequenceListKeyImpl)key;
        objectKeyBuilder = new ClcObjectKeyBuilder(dr.objectKey);
    }

    public SequenceListKeyBuilder excludeFromWorkflow() {
        excludeFromWorkflow = true;
        return this;
    }

    @Override
    public ReferenceKey done() {
        return new SequenceListKeyImpl(this);
    }

    @Override
    public SequenceListKeyBuilder defaultsTo(ClcUrlBean... value) {
        // Each `done()` call builds a new key only to read its multiplicity, which is copied to
        // the object builder before the defaults are applied; multiplicity must therefore be set
        // on this builder before `defaultsTo` is called.
        objectKeyBuilder.withMultiplicity(done().getMultiplicity().n1, done().getMultiplicity().n2);
        objectKeyBuilder.defaultsTo(value);
        return this;
    }

}
