/*
 * A result metadata builder that does nothing. Its setters ignore their arguments, and both
 * forObject and modifyRow return one shared no-op builder. That builder implements both builder
 * interfaces, returns itself from every setter so chained calls still compile and run, and does
 * nothing when finished.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.base.workflow.persistence.WorkflowPersistenceInvoker;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.free.datatypes.ClcObject;

public class NullWorkflowResultMetadataBuilder implements WorkflowResultMetadataBuilder {

    public static final WorkflowResultMetadataBuilder NULL_INSTANCE = new NullWorkflowResultMetadataBuilder();

    @Override
    public void setPersistenceInvoker( WorkflowPersistenceInvoker persistenceInvoker ) {
        // ignore
    }

    @Override
    public void setMetadataTableName(String metadataTableName) {
        // ignore
    }

    @Override
    public MetadataForObjectBuilder forObject(ClcObject resultObject) {
        return NullMetadataColumnValuesBuilder.NULL_INSTANCE;
    }

    @Override
    public MetadataColumnValuesBuilder modifyRow(ResultRowIdentifier rowId) {
        return NullMetadataColumnValuesBuilder.NULL_INSTANCE;
    }

    /**
     * One class serves both builder roles, so one shared instance can be returned from forObject
     * and from modifyRow.
     */
    private static class NullMetadataColumnValuesBuilder
            implements MetadataColumnValuesBuilder, MetadataForObjectBuilder {

        public static final MetadataForObjectBuilder NULL_INSTANCE = new NullMetadataColumnValuesBuilder();

        @Override
        public NullMetadataColumnValuesBuilder setMetadataValue(String columnName, MetadataValue value) {
            return this ;
        }

        @Override
        public NullMetadataColumnValuesBuilder setCallback(MetadataValueBuilderCallback builderCallback) {
            return this ;
        }

        /**
         * Nothing was collected, so finishing never throws WorkflowResultMetadataBuilderException.
         */
        @Override
        public void finish() throws WorkflowResultMetadataBuilderException {
            // ignore
        }
    }

}
