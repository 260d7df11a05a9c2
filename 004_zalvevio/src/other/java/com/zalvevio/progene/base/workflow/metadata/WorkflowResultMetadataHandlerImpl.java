/*
 * Attaches metadata to each result object of a workflow run through a
 * WorkflowResultMetadataBuilder. Objects reached through a connection get the constant entries
 * plus "Produced by" and "From output"; objects without a connection get only the constants.
 * Values sent to the MetadataValueReceiver are held back until finish. Then they are written into
 * every row this handler caused to be created, after which each registered consumer receives the
 * constant and contributed entries for every queued object. Consumers must be registered before
 * any metadata is added.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.metadata.DefaultMetadataColumnAndValue;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataValueReceiver;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultConstantMetadataSource;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilder;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilder.MetadataColumnValuesBuilder;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilder.MetadataForObjectBuilder;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilder.MetadataValueBuilderCallback;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilder.ResultRowIdentifier;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilderException;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataHandler;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

@ClcObfuscationExclude
public class WorkflowResultMetadataHandlerImpl implements WorkflowResultMetadataHandler {
	
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkflowResultMetadataHandlerImpl.class);
	private final WorkflowResultMetadataBuilder resultMetadataBuilder;
	private final WorkflowResultConstantMetadataSource resultConstantMetadataSource;
	private final Workflow originalWorkflow;
	/**
	 * Filled by recordMoveToRealOutput and read in addConnectionMetadata to translate
	 * cross-workflow output names.
	 */
	private final Map<String, WorkflowElement> crossToRealOutput = new HashMap<String, WorkflowElement>();
	private final Collection<MetadataConsumer> consumers = new ArrayList<MetadataConsumer>();
	private final MetadataValueReceiver metadataValueReceiver = new ValueReceiver();
	private final MetadataValueBuilderCallback metadataBuilderCallback = new RowAddedCallback();
	private final Collection<MetadataColumnAndValue> contributedEntries = new ArrayList<MetadataColumnAndValue>();
	/**
	 * Filled by RowAddedCallback, so it holds only rows newly created for this handler's objects,
	 * not rows reused from an equal value combination; finish updates just these.
	 */
	private final Collection<ResultRowIdentifier> rowsAddedByThis = new ArrayList<ResultRowIdentifier>();
	/**
	 * Objects are queued only while at least one consumer is registered.
	 */
	private final Collection<ClcObject> notifyConsumersForObjects = new ArrayList<ClcObject>();
	private boolean hasAddedMetadata = false;
	/**
	 * When true, a cross-workflow output with no recorded real element is still recorded under its
	 * cross-workflow name instead of being skipped.
	 */
	private boolean dontIgnoreCrossOutput = false;
	private boolean hasNotifiedConsumers = false;
	private boolean hasFinished = false;

	public WorkflowResultMetadataHandlerImpl(WorkflowResultMetadataBuilder resultMetadataBuilder, WorkflowResultConstantMetadataSource resultConstantMetadataSource, Workflow originalWorkflow) {
		this.resultMetadataBuilder = resultMetadataBuilder;
		this.resultConstantMetadataSource = resultConstantMetadataSource;
		this.originalWorkflow = originalWorkflow;
	}

	@Override
	public void addMetadata(ClcObject resultObject, WorkflowConnection originatingConnection) {
		ensureNotFinished();
		addConnectionMetadata(resultObject, originatingConnection);
		this.hasAddedMetadata = true;
		queueForNotification(resultObject);
	}

	/**
	 * Writes no row for the copy; it is only queued so consumers hear about it at finish.
	 */
	@Override
	public void addMetadataToCopy(ClcObject source, ClcObject copy, WorkflowConnection originatingConnection) {
		ensureNotFinished();
		queueForNotification(copy);
	}

	@Override
	public void addMetadataMissingConnection(ClcObject resultObject) {
		ensureNotFinished();
		addConstantMetadata(resultObject);
		this.hasAddedMetadata = true;
		queueForNotification(resultObject);
	}
	
	@Override
	public void registerConstantMetadataConsumer(MetadataConsumer consumer) {
		// A duplicate is logged and ignored before the state checks, so re-registering never
		// throws.
		if (this.consumers.contains(consumer)) {
			LOGGER.warn("Already registered consumer " + consumer);
			return; // don't add new instance
		}
		// Objects added while no consumer exists are never queued, so a consumer registered after
		// that would miss them.
		if (this.hasAddedMetadata) {
			throw new IllegalStateException("Has already started adding metadata - too late to add consumers");
		}
		if (this.hasNotifiedConsumers) {
			throw new IllegalStateException("Has already started notifying consumers - too late to add new ones");
		}
		ensureNotFinished();
		this.consumers.add(consumer);
	}
	
	@Override
	public MetadataValueReceiver asMetadataValueReceiver() {
		return this.metadataValueReceiver;
	}
	
	/**
	 * Contributed entries go into the rows before consumers are notified.
	 */
	@Override
	public void finish() {
		applyContributedEntries();
		notifyConsumers();
	}

	private void ensureNotFinished() {
		if (this.hasFinished) {
			throw new IllegalStateException("Has already finished, so too late");
		}
	}

	/**
	 * Uses the connection's source name as producer and its target name as output. An output
	 * starting with "cross-workflow" is replaced by the recorded real element's name, with its
	 * producer looked up in the original workflow. If no real element is recorded, the object is
	 * skipped unless dontIgnoreCrossOutput is set.
	 */
	private void addConnectionMetadata(ClcObject resultObject, WorkflowConnection originatingConnection) {
		String producer = originatingConnection.getSource().getName();
		String output = originatingConnection.getTarget().getName();
		
		if (StringUtils.startsWith(output, "cross-workflow")) {
			WorkflowElement realElement = this.crossToRealOutput.get(output);
			if (realElement == null) { // no match, so don't add
				if (!this.dontIgnoreCrossOutput) {
					return;
				}
				// if dontIgnoreCrossOutput, we record table as-is
			} else {
				output = realElement.getName();
				producer = findProducer(realElement);
			}
		}

		MetadataColumnValuesBuilder builder = newBuilder(resultObject);
		addConstantEntries(builder);
		setProducerAndOutput(builder, producer, output);
		// A failure is logged rather than thrown, so one object's failure does not stop the
		// others.
		try {
			builder.finish();
		} catch (WorkflowResultMetadataBuilderException e) {
			LOGGER.warn("Failed to associate " + resultObject + " with result metadata", e);
		}
	}

	private String findProducer(WorkflowElement jobElement) {
		return findProducerIn(jobElement, this.originalWorkflow);
	}
	
	/**
	 * Returns the source name of the first connection, in collection order, whose target equals
	 * the element, or a fixed placeholder when none does.
	 */
	static String findProducerIn(WorkflowElement jobElement, Workflow workflow) {
		Collection<? extends WorkflowConnection> workflowConnections = workflow.getWorkflowConnections();
		for (WorkflowConnection conn : workflowConnections) {
			if (jobElement.equals(conn.getTarget())) {
				return conn.getSource().getName();
			}
		}
		return "-Failed to find original producer-";
	}

	private void addConstantMetadata(ClcObject resultObject) {
		MetadataColumnValuesBuilder builder = newBuilder(resultObject);
		addConstantEntries(builder);
		try {
			builder.finish();
		} catch (WorkflowResultMetadataBuilderException e) {
			LOGGER.warn("Failed to associate " + resultObject + " with result metadata", e);
		}
	}

	/**
	 * Attaching RowAddedCallback is what fills rowsAddedByThis when this object's values create a
	 * new row.
	 */
	private MetadataColumnValuesBuilder newBuilder(ClcObject resultObject) {
		MetadataForObjectBuilder builder = this.resultMetadataBuilder.forObject(resultObject);
		builder.setCallback(this.metadataBuilderCallback);
		return builder;
	}

	private void setProducerAndOutput(MetadataColumnValuesBuilder builder, String producer, String output) {
		// Set after the constant entries, so with a builder that keeps the last value per column,
		// these two win over a constant of the same name.
		builder.setMetadataValue("Produced by", MetadataValue.stringValue(producer));
		builder.setMetadataValue("From output", MetadataValue.stringValue(output));
	}

	private void addConstantEntries(MetadataColumnValuesBuilder builder) {
		Collection<MetadataColumnAndValue> entries = this.resultConstantMetadataSource.getConstantMetadataEntries();
		putEntries(entries, builder);
	}

	private static void putEntries(Collection<MetadataColumnAndValue> entries, MetadataColumnValuesBuilder builder) {
		for (MetadataColumnAndValue entry : entries) {
			builder.setMetadataValue(entry.getColumnName(), entry.getColumnValue());
		}
	}

	private void queueForNotification(ClcObject resultObject) {
		if (this.consumers.isEmpty()) {
			return;
		}
		this.notifyConsumersForObjects.add(resultObject);
	}

	/**
	 * Does nothing unless values were contributed; otherwise each recorded row gets every
	 * contributed entry. For example, two added rows and one entry give two row updates.
	 */
	private void applyContributedEntries() {
		if (this.contributedEntries.isEmpty()) {
			return;
		}
		for (ResultRowIdentifier rowIdentifier : this.rowsAddedByThis) {
			MetadataColumnValuesBuilder modifyRow = this.resultMetadataBuilder.modifyRow(rowIdentifier);
			putEntries(this.contributedEntries, modifyRow);
			modifyRow.finish();
		}
	}

	/**
	 * Marks notification as started even with no consumers, so later registrations are rejected.
	 * Each consumer gets every entry for every queued object; two consumers, three objects and
	 * four entries give 24 recordMetadata calls.
	 */
	private void notifyConsumers() {
		this.hasNotifiedConsumers = true;
		if (this.consumers.isEmpty()) {
			return;
		}
		Collection<MetadataColumnAndValue> allEntries = new ArrayList<MetadataColumnAndValue>();
		allEntries.addAll(this.resultConstantMetadataSource.getConstantMetadataEntries());
		allEntries.addAll(this.contributedEntries);
		for (MetadataConsumer consumer : this.consumers) {
			for (ClcObject resultObject : this.notifyConsumersForObjects) {
				for (MetadataColumnAndValue entry : allEntries) {
					consumer.recordMetadata(resultObject, entry.getColumnName(), entry.getColumnValue());
				}
			}
		}
	}

	@Override
	public void recordMoveToRealOutput(String crossWorkflowOutputName, WorkflowElement realOutput) {
		this.crossToRealOutput.put(crossWorkflowOutputName, realOutput);
	}
	
	@Override
	public void setDontIgnoreCrossOutput(boolean dontIgnoreCrossOutput) {
		this.dontIgnoreCrossOutput = dontIgnoreCrossOutput;
	}
	
	/**
	 * Records each newly created row so finish can add contributed entries to it.
	 */
	private class RowAddedCallback implements MetadataValueBuilderCallback {

		@Override
		public void onNewRowAdded(ResultRowIdentifier row) {
			WorkflowResultMetadataHandlerImpl.this.rowsAddedByThis.add(row);
		}
		
	}

	/**
	 * Each value is only stored here; it reaches rows and consumers at finish.
	 */
	private class ValueReceiver implements MetadataValueReceiver {

		@Override
		public void setMetadataValue(String columnName, MetadataValue metadataValue) {
			WorkflowResultMetadataHandlerImpl.this.contributedEntries.add(new DefaultMetadataColumnAndValue(columnName, metadataValue));
		}
		
	}

}
