/*
 * Builds SequenceListKey instances around an inner ClcObjectKeyBuilder created for the same
 * parameters and unique key and limited to the SequenceList type. The key implementation finishes
 * that inner builder and delegates value handling to the result.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

public class SequenceListKeyBuilder extends AbstractKeyBuilder<ClcUrlBean, SequenceListKeyBuilder> {

    final ClcObjectKeyBuilder delegatorBuilder;
    /**
     * Set only by excludeFromWorkflowInput and read by the key implementation when it is built.
     */
    boolean wizardOnly;

    public SequenceListKeyBuilder(AlgoParameters parameters, String uniqueKey) {
        super(parameters, uniqueKey);
        delegatorBuilder = new ClcObjectKeyBuilder(parameters, uniqueKey);
        delegatorBuilder.allowedTypes(SequenceList.class);
        delegatorBuilder.allowedTypesDescription("Sequence List");
        workflowSettings( WorkflowSettingsForKey.UNLOCKED_IN_WORKFLOWS_BY_DEFAULT );
    }

    public SequenceListKeyBuilder(SequenceListKey key) {
        super(key, SequenceListKeyImpl.class);
        // The cast requires the given key to be a SequenceListKeyImpl; any other implementation
        // throws ClassCastException.
        delegatorBuilder = new ClcObjectKeyBuilder(((SequenceListKeyImpl)key).delegatorKey);
    }

    public SequenceListKeyBuilder excludeFromWorkflowInput() {
        this.wizardOnly = true;
        return this;
    }

    @Override
    public SequenceListKey done() {
        return new SequenceListKeyImpl(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public SequenceListKeyBuilder defaultsTo(ClcUrlBean... defaultValues) {

        // Defaults go to the inner builder, not this one, and the multiplicity bounds n1 and n2
        // are first read from a freshly built key so the inner builder uses the same bounds.
        delegatorBuilder.withMultiplicity(done().getMultiplicity().n1, done().getMultiplicity().n2);

        delegatorBuilder.defaultsTo(defaultValues);

        return this;
    }

}
