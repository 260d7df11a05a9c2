/*
 * Attaches metadata to workflow result objects and later replays it to registered consumers. Each
 * added object gets a row built from constant entries, entries contributed for its id, and the
 * element and output that produced it. For outputs named "cross-workflow...", a recorded real
 * output supplies those names. Values contributed through the receiver views are stored, then
 * applied in finish() to every row this handler created. Consumers must register before metadata
 * is added, and are notified once finish() runs.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.metadata.DefaultMetadataColumnAndValue;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataValuePerObjectByIdReceiver;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataValueReceiver;
import com.zalvevio.api.clc.base.workflow.metadata.OriginalOutputFinder;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultConstantMetadataSource;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilder;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilder.MetadataColumnValuesBuilder;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilder.MetadataForObjectBuilder;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilder.MetadataValueBuilderCallback;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilder.ResultRowIdentifier;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilderException;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataHandler;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class WorkflowResultMetadataHandlerImpl implements WorkflowResultMetadataHandler {
	
	
    private static final Logger LOGGER = ClcLogger.getLogger(
            ClcLogger.Core,
            WorkflowResultMetadataHandlerImpl.class
    );
	
	
	private final WorkflowResultMetadataBuilder resultMetadataBuilder;
	
	private final WorkflowResultConstantMetadataSource resultConstantMetadataSource;
	
	private final Workflow originalWorkflow;
	
	
	/**
	 * Keyed by cross-workflow output element name and filled by recordAlsoRealOutput; a later call
	 * for the same name replaces the earlier pair.
	 */
	private final Map<String, RealOutput> crossToRealOutput = new HashMap<String, RealOutput>();
	
	/**
	 * Filled only before metadata is added or consumers are notified, as
	 * registerConstantMetadataConsumer enforces.
	 */
	private final Collection<MetadataConsumer> consumers = Collections.synchronizedList(new ArrayList<MetadataConsumer>());
	private final MetadataValueReceiver metadataValueReceiver = new WorkflowResultMetadataHandlerMetadataValueReceiver();
	private final MetadataValuePerObjectByIdReceiver metadataValuePerObjectReceiver = new WorkflowResultMetadataHandlerMetadataValuePerObjectReceiver();
	
	/**
	 * Set on every object builder, so each row the builder creates is recorded in rowsAddedByThis
	 * for finishAddContributedEntries.
	 */
	private final MetadataValueBuilderCallback metadataBuilderCallback = new RecordNewRowsCallback();
	
	/**
	 * Entries for all results, filled through metadataValueReceiver; they reach rows only in
	 * finish(), so values sent after objects were added still arrive.
	 */
	private final Collection<MetadataColumnAndValue> contributedEntries = Collections.synchronizedList(new ArrayList<MetadataColumnAndValue>());
	/**
	 * Entries keyed by object id, read when an object is added, so they must arrive before that
	 * object is added to affect its row.
	 */
	private final MapOfLists<String,MetadataColumnAndValue> perObjectContributedEntries = MapOfLists.createEmpty(); 
	private final Collection<ResultRowIdentifier> rowsAddedByThis = Collections.synchronizedList(new ArrayList<ResultRowIdentifier>());
	/**
	 * Objects queued for consumer notification; stays empty while no consumer is registered.
	 */
	private final Collection<ClcObject> notifyConsumersForObjects = Collections.synchronizedList(new ArrayList<ClcObject>());
	private boolean hasAddedMetadata = false;
	
	/**
	 * When false, objects reaching an unmapped cross-workflow output get no metadata row at all.
	 */
	private boolean dontIgnoreCrossOutput = false;
	
	private boolean hasNotifiedConsumers = false;
	
	private boolean hasFinished = false;
	
	
	public WorkflowResultMetadataHandlerImpl(
			WorkflowResultMetadataBuilder resultMetadataBuilder, 
			WorkflowResultConstantMetadataSource resultConstantMetadataSource, 
			Workflow originalWorkflow) {
		this.resultMetadataBuilder = resultMetadataBuilder;
		this.resultConstantMetadataSource = resultConstantMetadataSource;
		this.originalWorkflow = originalWorkflow;
	}
	
	@Override
	public void addMetadata(ClcObject object, WorkflowConnection connectionToOutput) {
		
		String sourceName = connectionToOutput.getSource().getName();
		String targetName = connectionToOutput.getTarget().getName();
		
		// Only the two element names are passed on; the connection itself is not kept.
		addMetadata(object, sourceName, targetName);
	}
	
	@Override
	public void addMetadata(ClcObject object, String sourceName, String targetName) {
		
		checkNotFinished();
		
		addMetadataToResult(object, sourceName, targetName);
		
		// Set even when addMetadataToResult skips an unmapped cross-workflow output, so consumer
		// registration is closed either way.
		hasAddedMetadata = true;
		
		rememberNotifyConsumers(object);
	}

	/**
	 * Without support for propagating metadata.
	 */
	@Override
	public void addMetadataToCopy(ClcObject originalObject, ClcObject copyOfObject, WorkflowConnection connectionToOutput) {
		
		checkNotFinished();
		
		// Queues the copy for consumers but writes no row and leaves hasAddedMetadata unchanged.
		rememberNotifyConsumers(copyOfObject);
	}
	
	@Override
	public void addMetadataMissingConnection(ClcObject object) {
		
		checkNotFinished();
		
		// Writes constant and contributed entries but no "Produced by" or "From output" values,
		// since there is no connection to name them.
		addMetadataToResultWhenMissingConnection(object);
		
		hasAddedMetadata = true;
		
		rememberNotifyConsumers(object);
	}

	/**
	 * Has to be called before any metadata is added.
	 */
	@Override
	public void registerConstantMetadataConsumer(MetadataConsumer consumer) {
		
		// Checked before the state checks, so registering the same consumer again after metadata
		// was added only logs a warning instead of throwing.
		if (consumers.contains(consumer)) {
			LOGGER.warn("Already registered consumer " + consumer);
			return;
		}
		
		if (hasAddedMetadata) {
			throw new IllegalStateException("Has already started adding metadata - too late to add consumers");
		}
		
		if (hasNotifiedConsumers) {
			throw new IllegalStateException("Has already started notifying consumers - too late to add new ones");
		}
		
		checkNotFinished();
		
		consumers.add(consumer);
	}
	
	@Override
	public MetadataValueReceiver asMetadataValueReceiver() {
		
		return metadataValueReceiver;
	}
	
	@Override
	public MetadataValuePerObjectByIdReceiver asMetadataValuePerObjectReceiver() {
		
		return metadataValuePerObjectReceiver;
	}
	
	/**
	 * Can be called more than once.
	 */
	@Override
	public void finish() {
		
		// Contributed rows are updated before consumers are notified; both steps read the stored
		// entries as they stand at this call.
		finishAddContributedEntries();
		
		finishNotifyMetadataConsumers();
	}
	
	private void checkNotFinished() {
		
		if (hasFinished) {
			throw new IllegalStateException("Has already finished, so too late");
		}
	}
	
	/**
	 * Picks the names written as "Produced by" and "From output". Example: with a recorded pair
	 * ("Reads", "Trim") for target "cross-workflow-out1", the row gets "Produced by" = "Trim" and
	 * "From output" = "Reads"; a target without that prefix uses sourceName and targetName
	 * directly.
	 */
	private void addMetadataToResult(ClcObject object, String sourceName, String targetName) {
		
		String recordSourceChannel;
		String recordSourceName;
		if (StringUtils.startsWith(targetName, "cross-workflow")) {
			
			RealOutput realOutput = crossToRealOutput.get(targetName);
			
			if (realOutput == null) {
				// An unmapped cross-workflow output is skipped, returning before any builder is
				// created.
				if (dontIgnoreCrossOutput == false) {
					return;
				}
				
				// no real output recorded, so keep the cross-workflow names
				recordSourceChannel = targetName;
				recordSourceName = sourceName;
			} else {
				recordSourceChannel = realOutput.getOutputElementName();
				recordSourceName = realOutput.getUpstreamElementName();
			}
		} else {
			recordSourceChannel = targetName;
			recordSourceName = sourceName;
		}
		
		// Non-connection entries are set first, then the connection entries, on the same builder.
		MetadataColumnValuesBuilder forObject = buildForObject(object);
		
		addNonConnectionMetadata(object, forObject);
		
		addConnectionMetadata(forObject, recordSourceName, recordSourceChannel);
		
		// A builder failure is logged and swallowed so adding the remaining results continues.
		try {
			forObject.finish();
		} catch (WorkflowResultMetadataBuilderException e) {
			LOGGER.warn("Failed to associate " + object + " with result metadata", e);
		}
	}
	
	private String tryFindNameOfElementOriginallyConnectedTo(WorkflowElement realOutput) {
		
		return OriginalOutputFinder.tryFindNameOfElementOriginallyConnectedTo(realOutput, originalWorkflow);
	}
	
	/**
	 * Same as addMetadataToResult without the connection columns or the cross-workflow lookup.
	 */
	private void addMetadataToResultWhenMissingConnection(ClcObject object) {
		
		MetadataColumnValuesBuilder forObject = buildForObject(object);
		
		addNonConnectionMetadata(object, forObject);
		
		try {
			forObject.finish();
		} catch (WorkflowResultMetadataBuilderException e) {
			LOGGER.warn("Failed to associate " + object + " with result metadata", e);
		}
	}
	
	/**
	 * The callback is attached before any value is set, so a row created by this object's builder
	 * is captured.
	 */
	private MetadataColumnValuesBuilder buildForObject(ClcObject object) {
		
		MetadataForObjectBuilder forObject = resultMetadataBuilder.forObject(object);
		
		forObject.setCallback(metadataBuilderCallback);
		
		return forObject;
	}

	private void addConnectionMetadata(MetadataColumnValuesBuilder forObject, String recordSourceName, String recordSourceChannel) {
		
		forObject.setMetadataValue(
				"Produced by", 
				MetadataValue.stringValue(recordSourceName));
		forObject.setMetadataValue(
				"From output", 
				MetadataValue.stringValue(recordSourceChannel));
	}

	/**
	 * Constant entries come first, then per-object entries under the full object id; only when
	 * that id has none, and stripping the location prefix changes it, are entries under the
	 * stripped id used instead.
	 */
	private void addNonConnectionMetadata(ClcObject object, MetadataColumnValuesBuilder forObject) {
		
		Collection<? extends MetadataColumnAndValue> constantEntries = 
				resultConstantMetadataSource.getConstantMetadataEntries();
		
		if (constantEntries.size() > 0) {
			addMetadataEntries(constantEntries, forObject);
		}
		
		String objectId = MetadataValuePerObjectByIdReceiver.getObjectId(object);
		Collection<MetadataColumnAndValue> contributed = perObjectContributedEntries.get(objectId);
		if (contributed.size() > 0) {
			addMetadataEntries(contributed, forObject);
		}
		// see if there is some contributed metadata saved under the object id without location
		else {
			String stripLocationObjectId = PersistenceUtil.stripLocationPrepend(objectId);
			if (objectId.equals(stripLocationObjectId) == false) {
				Collection<MetadataColumnAndValue> stripLocationContributed = perObjectContributedEntries.get(stripLocationObjectId);
				if (stripLocationContributed.size() > 0) {
					addMetadataEntries(stripLocationContributed, forObject);
				}
			}
		}
	}
	
	/**
	 * Writes entries in iteration order, one setMetadataValue per entry.
	 */
	private static void addMetadataEntries(Collection<? extends MetadataColumnAndValue> entries, MetadataColumnValuesBuilder builder) {
		
		for (MetadataColumnAndValue entry : entries) {
			builder.setMetadataValue(
					entry.getColumnName(), 
					entry.getColumnValue());
		}
	}
	
	/**
	 * With no consumers, objects are not kept, so nothing accumulates for a notification that
	 * cannot happen.
	 */
	private void rememberNotifyConsumers(ClcObject object) {
		
		if (consumers.isEmpty()) {
			return;
		}
		
		notifyConsumersForObjects.add(object);
	}
	
	/**
	 * Applies every global contributed entry to every row recorded by the callback. Example: rows
	 * r1 and r2 were created and one entry ("Sample", x) was contributed; each row is opened with
	 * modifyRow and gets "Sample" = x.
	 */
	private void finishAddContributedEntries() {
		
		if (contributedEntries.isEmpty()) {
			return;
		}
		
		for (ResultRowIdentifier rowIdentifier : rowsAddedByThis) {
			
			MetadataColumnValuesBuilder forRow = resultMetadataBuilder.modifyRow(rowIdentifier);
			
			addMetadataEntries(contributedEntries, forRow);
			
			forRow.finish();
		}
	}
	
	private void finishNotifyMetadataConsumers() {
		
		// Set before the empty check, so after any finish() no consumer can register even if none
		// were registered.
		hasNotifiedConsumers = true;
		
		if (consumers.isEmpty()) {
			return;
		}
		
		// collect all metadata
		Collection<MetadataColumnAndValue> entries = new ArrayList<MetadataColumnAndValue>();
		
		// include constant metadata
		Collection<? extends MetadataColumnAndValue> constantMetadataEntries = resultConstantMetadataSource.getConstantMetadataEntries();
		
		entries.addAll(constantMetadataEntries);
		
		// include contributed metadata
		entries.addAll(contributedEntries);
		
		// notify every consumer about every object and metadata
		for (MetadataConsumer consumer : consumers) {
			
			for (ClcObject object : notifyConsumersForObjects) {
				
				// common metadata
				notifyConsumer(consumer, object, entries);
				
				// object level contributed metadata
				String objectId = MetadataValuePerObjectByIdReceiver.getObjectId(object);
				List<MetadataColumnAndValue> forObject = 
						perObjectContributedEntries.get(objectId);
				if (forObject.size() > 0) {
					notifyConsumer(consumer, object, forObject);
				}
			}
		}
	}
	
	/**
	 * Sends entries one by one to recordMetadata in collection order.
	 */
	private static void notifyConsumer(MetadataConsumer consumer, ClcObject object, Collection<MetadataColumnAndValue> columnAndValues) {
		
		for (MetadataColumnAndValue columnAndValue : columnAndValues) {
			
			String columnName = columnAndValue.getColumnName();
			MetadataValue columnValue = columnAndValue.getColumnValue();
			
			consumer.recordMetadata(object, columnName, columnValue);
		}
	}


	@Override
	public void recordAlsoRealOutput(String crossOutputElementName, WorkflowElement originalOutputElement) {

		String outputElementName = originalOutputElement.getName();
		// The upstream name comes from looking up the element in the original workflow via
		// OriginalOutputFinder.
		String upstreamElementName = tryFindNameOfElementOriginallyConnectedTo(originalOutputElement);
		recordAlsoRealOutput(crossOutputElementName, outputElementName, upstreamElementName);
	}
	@Override
	public void recordAlsoRealOutput(String crossOutputElementName, String outputElementName, String upstreamElementName) {
		
		// Must be called before the matching addMetadata call, since the lookup happens when the
		// object is added.
		crossToRealOutput.put(crossOutputElementName, new RealOutput(outputElementName, upstreamElementName));
	}
	
	@Override
	public void setDontIgnoreCrossOutput(boolean value) {
		dontIgnoreCrossOutput = value;
	}

	
	
	
	
	/**
	 * Stores each value as a global contributed entry for all rows this handler creates.
	 */
	private class WorkflowResultMetadataHandlerMetadataValueReceiver implements MetadataValueReceiver {
		
		@Override
		public void setMetadataValue(String columnName, MetadataValue columnValue) {
			contributedEntries.add(new DefaultMetadataColumnAndValue(columnName, columnValue));
		}
	}
	
	/**
	 * Stores each value under the given object id, which addNonConnectionMetadata matches against
	 * the result object's id.
	 */
	private class WorkflowResultMetadataHandlerMetadataValuePerObjectReceiver implements MetadataValuePerObjectByIdReceiver {
		
		@Override
		public void setMetadataValue(String objectId, String columnName, MetadataValue columnValue) {
			perObjectContributedEntries.add(objectId, new DefaultMetadataColumnAndValue(columnName, columnValue));
		}
	}
	
	private class RecordNewRowsCallback implements MetadataValueBuilderCallback {
		
		@Override
		public void onNewRowAdded(ResultRowIdentifier rowIdentifier) {
			rowsAddedByThis.add(rowIdentifier);
		}
	}
	
	
	/**
	 * Pairs the output element name with the name of the element originally connected upstream of
	 * it.
	 */
	private static class RealOutput {
		
		private final String outputElementName;
		
		private final String upstreamElementName;
		
		public RealOutput(String outputElementName, String upstreamElementName) {
			this.outputElementName = outputElementName;
			this.upstreamElementName = upstreamElementName;
		}
		
		public String getOutputElementName() {
			return outputElementName;
		}
		
		public String getUpstreamElementName() {
			return upstreamElementName;
		}
	}
}
