/*
 * A recorder that records nothing. It hands out the shared no-op constant metadata consumer and
 * the shared null metadata lookup.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NullMetadataLookup;

public class NullOutputObjectMetadataRecorder implements OutputObjectMetadataRecorder {

    public static final OutputObjectMetadataRecorder NULL_INSTANCE = new NullOutputObjectMetadataRecorder();

    @Override
    public WorkflowResultMetadataHandler.MetadataConsumer asConstantMetadataConsumer() {
        return WorkflowResultMetadataHandler.NullConstantMetadataConsumer.NULL_INSTANCE;
    }

    @Override
    public MetadataLookup asMetadataLookup() {
        return NullMetadataLookup.NULL_INSTANCE;
    }
}
