/*
 * Builds metadata table object keys by wrapping a general object key builder that is limited to
 * MetadataTableObject types, with "Metadata" as their description. Most settings go to the
 * inherited builder state, while type limits, multiplicity and defaults go to the wrapped builder.
 * done() hands both to MetadataTableObjectKeyImpl, which finishes the wrapped builder.
 */
package com.zalvevio.api.clc.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;

public class MetadataTableObjectKeyBuilder
	extends AbstractKeyBuilder<ClcUrlBean, MetadataTableObjectKeyBuilder> {

	public static final String ALLOWED_TYPE_DESCRIPTION = "Metadata";

    final ClcObjectKeyBuilder delegatorBuilder;
    boolean wizardOnly;



    public MetadataTableObjectKeyBuilder(AlgoParametersInterpreter interpreter, String localKey) {

        // The interpreter supplies the shared parameters and turns the local key into the unique
        // key.
        this(interpreter.getAlgoParameters(), interpreter.getUniqueKey(localKey));
    }



    public MetadataTableObjectKeyBuilder(AlgoParameters parameters, String uniqueKey) {

        super(parameters, uniqueKey);
        // The wrapped builder gets the same parameters and unique key as this builder.
        delegatorBuilder = new ClcObjectKeyBuilder(parameters, uniqueKey);
        delegatorBuilder.allowedTypes(MetadataTableObject.class);
        delegatorBuilder.allowedTypesDescription(ALLOWED_TYPE_DESCRIPTION);
        workflowSettings(WorkflowSettingsForKey.UNLOCKED_IN_WORKFLOWS_BY_DEFAULT);
    }



    public MetadataTableObjectKeyBuilder(MetadataTableObjectKey key) {

        super(key, MetadataTableObjectKeyImpl.class);
        // The wrapped key is read directly from the implementation class, so the cast fails with
        // ClassCastException for any other MetadataTableObjectKey.
        delegatorBuilder = new ClcObjectKeyBuilder(((MetadataTableObjectKeyImpl)key).delegatorKey);
    }



    public MetadataTableObjectKeyBuilder excludeFromWorkflowInput() {

        // This flag becomes the built key's excludeFromWorkflowInput value.
        this.wizardOnly = true;
        return this;
    }



    @Override
    public MetadataTableObjectKey done() {

        return new MetadataTableObjectKeyImpl(this);
    }



    @Override
    public MetadataTableObjectKeyBuilder defaultsTo(ClcUrlBean ... defaultValues) {

        // Two temporary keys are built to read the current multiplicity bounds, which are then
        // copied to the wrapped builder. Each done() call also sets the option and label on the
        // wrapped builder. Defaults are stored only on the wrapped builder, not on this one.
        delegatorBuilder.withMultiplicity(done().getMultiplicity().n1, done().getMultiplicity().n2);
        delegatorBuilder.defaultsTo(defaultValues);
        return this;
    }


}
