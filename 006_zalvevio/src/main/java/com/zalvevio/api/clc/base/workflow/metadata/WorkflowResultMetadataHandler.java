package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Records result metadata for workflow output objects. Instances come from
 * WorkflowResultMetadataHandlerProvider, built from a metadata builder, a constant metadata source
 * and the original workflow.
 */
public interface WorkflowResultMetadataHandler {
	
	/**
	 * Adds metadata for the given output object, produced through the given connection.
	 * 
	 * @param original
	 * @param connection
	 */
	public void addMetadata(ClcObject original, WorkflowConnection connection);
	
	/**
	 * Adds metadata for the given output object, identified by the given names.
	 * 
	 * @param original
	 * @param outputName
	 * @param originElementPath
	 */
	public void addMetadata(ClcObject original, String outputName, String originElementPath);
	
	/**
	 * Adds metadata for the given output object when no connection is known.
	 * 
	 * @param original
	 */
	public void addMetadataMissingConnection(ClcObject original);

	/**
	 * Records that the output with the given name is also a real output of the given element.
	 * 
	 * @param outputName
	 * @param workflowAndElement
	 */
	public void recordAlsoRealOutput(String outputName, WorkflowElement workflowAndElement);
	
	/**
	 * Records that the output with the given name is also a real output of the element
	 * identified by the given workflow name and element path.
	 * 
	 * @param outputName
	 * @param originWorkflowName
	 * @param originElementPath
	 */
	public void recordAlsoRealOutput(String outputName, String originWorkflowName, String originElementPath);
	
	/**
	 * @return a MetadataValueReceiver view of this handler
	 */
	public MetadataValueReceiver asMetadataValueReceiver();
	
	/**
	 * A second view of this handler, alongside asMetadataValueReceiver.
	 */
	public MetadataValuePerObjectByIdReceiver asMetadataValuePerObjectReceiver();
	
	public void finish();
	
	/**
	 * A double negative: true stops cross outputs from being ignored, false keeps ignoring them.
	 */
	public void setDontIgnoreCrossOutput(boolean dontIgnore);
	
	/**
	 * Allows the result metadata handler to ask the consumer to record metadata columns corresponding to the metadata
	 * that is given by the result metadata handler.
	 * 
	 * @param consumer
	 */
	public void registerConstantMetadataConsumer(MetadataConsumer consumer);
	
	/**
	 * Receives one call per object, column name and value.
	 */
	public static interface MetadataConsumer {
		void recordMetadata(ClcObject object, String columnName, MetadataValue metadataValue);
	}
	
	/**
	 * Shared no-op consumer for when no columns need recording.
	 */
	public static class NullConstantMetadataConsumer implements MetadataConsumer {
		public static final MetadataConsumer NULL_INSTANCE = new NullConstantMetadataConsumer();
		
		@Override
		public void recordMetadata(ClcObject object, String columnName, MetadataValue metadataValue) {
			//NOTHING!
		}
	};
	
	/**
	 * Copies all metadata from the original object to the copy.
	 * 
	 * @param origin
	 * @param copy
	 * @param outputConnection
	 */
	public void addMetadataToCopy(ClcObject origin, ClcObject copy, WorkflowConnection outputConnection);
	
}
