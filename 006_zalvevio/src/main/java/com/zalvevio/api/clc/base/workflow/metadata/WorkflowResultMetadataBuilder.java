package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.base.workflow.persistence.WorkflowPersistenceInvoker;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Builds one metadata table holding a row per result object. Set the persistence invoker and table
 * name first, fill rows with forObject or modifyRow, then call finish exactly once.
 */
public interface WorkflowResultMetadataBuilder {
	public static final String DEFAULT_TABLE_NAME = "Workflow Result Metadata";

	static final String SUB_WORKFLOW_TABLE_NAME_PREFIX = "Partial Workflow Result Metadata";
	
	public static final String METADATA_ROLE = "Result data";

	/**
	 * Sets the persistence invoker. Must be called before calling
	 * forObject() or modifyRow() for the first time.
	 * 
	 * @param persistenceInvoker
	 */
	public void setPersistenceInvoker(WorkflowPersistenceInvoker persistenceInvoker);
	
	/**
	 * Sets the name of the metadata table. Must be called before calling
	 * forObject() or modifyRow() for the first time.
	 * 
	 * @param metadataTableName
	 */
	public void setMetadataTableName(String metadataTableName);
	
	/**
	 * Starts the filling of a new row for the given object. It is recommended to
	 * fill all metadata columns right away, but columns can be added later using
	 * {@link #modifyRow} for the returned ResultRowIdentifier.
	 * Note that this method can only be called for an object once!
	 * 
	 * @param correspondingObject
	 * @return
	 */
	public MetadataForObjectBuilder forObject(ClcObject correspondingObject);
	
	/**
	 * Starts the modification of an existing row, e.g. for adding extra columns. To get a result
	 * row identifier for an existing row, implement a {@link MetadataValueBuilderCallback} and set it
	 * on the {@link MetadataForObjectBuilder} returned by @link #forObject.
	 * 
	 * @param resultRowIdentifier
	 * @return
	 */
	public MetadataColumnValuesBuilder modifyRow(ResultRowIdentifier resultRowIdentifier);
	
	/**
	 * This method *must* be called exactly once when all rows have been filled!
	 */
	public void finish();
	
	/**
	 * Opaque row handle. It is handed out through MetadataValueBuilderCallback.onNewRowAdded and
	 * only ever passed back to modifyRow.
	 */
	public static interface ResultRowIdentifier {
		//marker interface; used to ensure type safety
	}
	
	/**
	 * Only saveNewMetadataTable must be implemented; finishedMetadataTable is an optional hook and
	 * does nothing by default. Saving may throw any checked exception.
	 */
	static interface Callback {
		void saveNewMetadataTable(MetadataTableObject metadataTable) throws Exception;
		
		default void finishedMetadataTable(MetadataTableObject metadataTable) {
			//default do nothing
		}
	}
	
	/**
	 * setMetadataValue returns the builder so calls can be chained before finish.
	 */
	public static interface MetadataColumnValuesBuilder {
		public MetadataColumnValuesBuilder setMetadataValue(String columnName, MetadataValue value);
		
		public void finish() throws WorkflowResultMetadataBuilderException;
	}
	
	/**
	 * The covariant override keeps a chain typed as MetadataForObjectBuilder, so setCallback can
	 * still follow setMetadataValue.
	 */
	public static interface MetadataForObjectBuilder extends MetadataColumnValuesBuilder {
		@Override
		public MetadataForObjectBuilder setMetadataValue(String columnName, MetadataValue value);
		
		public MetadataForObjectBuilder setCallback(MetadataValueBuilderCallback callback);
	}
	
	public static interface MetadataValueBuilderCallback {
		/**
		 * Called as soon as a new row has been added for the corresponding output object.
		 * Until the metadata has been completely filled, and either {@link MetadataColumnValuesBuilder#finish()} method
		 * of the relevant {@link MetadataColumnValuesBuilder} has returned normally or @link {@link WorkflowResultMetadataBuilder#finish()}
		 * has been called (or the id has otherwise been 'closed' for adding more metadata, e.g. by one of the combining analyses)
		 * it is only allowed to use the resultRowIdentifier for calls to @link {@link WorkflowResultMetadataBuilder#modifyRow(ResultRowIdentifier)},
		 * not to add metadata directly for the row.
		 * 
		 * @param resultRowIdentifier
		 */
		void onNewRowAdded(ResultRowIdentifier resultRowIdentifier);
	}
}
