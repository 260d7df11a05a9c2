package com.zalvevio.progene.base.workflow.metadata.importer;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.base.workflow.forward.ForwardingAlgoMarker;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataPerObjectContributorAlgo;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataValuePerObjectReceiver;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataValuePerObjectReceiverSource;
import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadata;
import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadataException;
import com.zalvevio.api.clc.base.workflow.metadata.importer.NoRowForObjectException;
import com.zalvevio.api.clc.base.workflow.passthrough.PassThroughAlgoMarker;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.progene.base.workflow.control.algo.WorkflowControlAlgoMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads metadata from a the previously imported metadata table and sends it on
 * to a {@link MetadataValuePerObjectReceiver}, to be associated with the
 * objects.
 * <p>
 * The {@link MetadataValuePerObjectReceiver} to send the metadata to is
 * retrieved from the {@link MetadataValuePerObjectReceiverSource} set with
 * {@link #setMetadataValuePerObjectReceiverSource(MetadataValuePerObjectReceiverSource)}.
 * <p>
 * This algo passes objects unmodified from its input channel to its output
 * channel, for subsequent processing.
 */
@NonExclusive
public class ImportMetadataAlgo
	extends AbstractImportMetadataAlgo
	implements WorkflowControlAlgoMarker, ForwardingAlgoMarker, PassThroughAlgoMarker, MetadataPerObjectContributorAlgo, DefaultPermissionController
{
	
	public static long algoVersionUID = 120377491222L;
	
	public static final String NAME = "Import Metadata";
	public static final String CLASS_KEY = "workflow_import_metadata";
	public static final double VERSION = 1.0;

	/** The key for the {@link #OUTPUT_CHANNEL} channel class. */
	public static final String OUTPUT_CHANNEL_CLASS_KEY = "output";

	/**
	 * The <tt>output</tt> output channel. This channel contains the objects associated with
	 * the input objects.
	 */
	public static final ChannelDescription<ClcObject> OUTPUT_CHANNEL =
		ChannelDescription.create("Associated Input", OUTPUT_CHANNEL_CLASS, OUTPUT_CHANNEL_CLASS_KEY);

	/**
	 * Placeholder created failing with "Not set". If the setter is never called, calculate fails
	 * when it asks for the receiver.
	 */
	private MetadataValuePerObjectReceiverSource metadataValuePerObjectReceiverSource = MetadataValuePerObjectReceiverSource.failing("Not set");

	public ImportMetadataAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
		addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
	}

	@Override
	protected ImportMetadataParameters getInterpreter(AlgoParameters parameters) {
		return new ImportMetadataParameters(parameters);
	}
	
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}

	@Override
	public double getVersion() {
		return VERSION;
	}
	
	@Override
	public void setMetadataValuePerObjectReceiverSource(MetadataValuePerObjectReceiverSource metadataValuePerObjectReceiverSource) {
		this.metadataValuePerObjectReceiverSource = metadataValuePerObjectReceiverSource;
	}

	/**
	 * Every input object is forwarded, whether or not its lookup succeeded. Lookup problems are
	 * raised as warnings only after forwarding.
	 */
	@Override
	public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor)
			throws AlgoException, InterruptedException {
		ImportMetadataParameters interpreter = getInterpreter(getParameters());
		// Get the file or embedded metadata from the parameters
		ImportableMetadata importableMetadata;
		try {
			importableMetadata = interpreter.getImportableMetadata();
		} catch (ImportableMetadataException e) {
			throw new AlgoWarningException(e.getMessage(), e);
		}

		// The columns to read. Always read all.
		List<String> columnNames = importableMetadata.getColumnNames();

		// Where to send the metadata
		MetadataValuePerObjectReceiver receiver = this.metadataValuePerObjectReceiverSource.getMetadataValuePerObjectReceiver();

		// The objects we've looked up, that should be forwarded to the output
		Collection<ClcObject> toPost = new ArrayList<ClcObject>();

		// The objects we failed to look up, and need to report as an error
		Collection<ClcObject> missingRowsForObjects = new ArrayList<ClcObject>();
		
		// An iterator over the objects we should receive metadata for
		KnownEndIterator<? extends ClcObject> iterator = getInputObjectsIterator();
		
		// Columns failed to read for objects, for which a warning is to be shown
		MapOfLists<ClcObject, String> failedToGetColumns = MapOfLists.createEmpty();
		
		// Set up progress reporting
		Activity activity = this.getActivity();
		int readCount = 0;
		
		while (iterator.hasNext()) {
			ClcObject object = iterator.next();
			// Added before the lookup, so objects without a row are still forwarded and counted in
			// objectCount.
			toPost.add(object);
			
			activity.setCurrentActivity("Reading metadata for " + object.getName() + "...");
			// Reported before incrementing, so the first of ten objects shows 0 of 10.
			activity.setProgress(readCount, iterator.getElementCount());
			readCount++;
			
			ImportableMetadata.Row row;
			try {
				row = importableMetadata.getRow(object);
			} catch (NoRowForObjectException e) {
				// We will append the object to an error if it is missing, but we keep going for now.
				missingRowsForObjects.add(object);
				// No columns are read for an object without a row.
				continue;
			}
			for (String columnName : columnNames) {
				String value;
				try {
					value = row.getValue(columnName);
					// A null value sets no metadata and is not counted as a failure.
					if (value != null) {
						receiver.setMetadataValue(object, columnName, MetadataValue.stringValue(value));
					}
				} catch (ImportableMetadataException e) {
					// We will create a failure if we failed to read the value.
					// But for now we keep going
					failedToGetColumns.add(object, columnName);
				}
			} // end columns
			
			activity.setCurrentActivity("Read metadata for " + object.getName());
			// Stopping is checked once per object, after all its columns are handled.
			activity.checkStop();
		} // end objects

		OutputChannel<ClcObject> outputChannel = findOutputChannel(OUTPUT_CHANNEL_CLASS_KEY);
		if (outputChannel == null) {
			// A missing output channel is a hard error, not a warning.
			throw new AlgoException("Failed to find output channel");
		}

		int objectCount = toPost.size();
		handler.postStatus("Read metadata for " + objectCount + " objects", this);

		// Forward all input objects
		this.postToChannel(outputChannel, toPost);
		

		// Raise an exception warning about objects being unsuccessfully looked up
		failIfMissing(missingRowsForObjects, objectCount);

		// Raise an exception warning about values that could not be read
		failIfToGetColumns(failedToGetColumns, objectCount);

	}
	
	private void failIfToGetColumns(MapOfLists<ClcObject, String> failedToGetColumns, int objectCount) throws AlgoWarningException {
		Map<ClcObject, List<String>> map = failedToGetColumns.asMap();
		if (map.size() > 0) {
			// Shows up to five objects, each with up to five columns, e.g. "for s1: a, b, for s2:
			// c".
			String examples = enumerateExamples(map.entrySet(), entry -> "for " + entry.getKey().getName() + ": " + enumerateStrings(entry.getValue()));
			// The count is of objects with failures, not of failed columns.
			String msg = "Failed to get values for " + map.size() + " of " + objectCount + " objects: " + examples;
			throw new AlgoWarningException(msg);
		}
	}
}
