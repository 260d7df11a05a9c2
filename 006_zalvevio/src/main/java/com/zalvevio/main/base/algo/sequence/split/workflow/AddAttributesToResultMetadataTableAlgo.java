/*
 * Pushes metadata for one input sequence list into the metadata receiver that the workflow
 * supplies. calculate takes one of two paths. When SplitSequenceListAlgo reports that metadata
 * generation is supported, MetadataGenerator runs and the inner callback forwards each generated
 * cell to the receiver. Otherwise the list's "Split Group" annotation is stored under the column
 * name from the optional parameter. setMetadataValueReceiverSource must be called before
 * calculate, because calculate dereferences the source without a null check.
 */
package com.zalvevio.main.base.algo.sequence.split.workflow;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.HideAlgoFromCommandLineTools;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataContributorAlgo;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataValueReceiver;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataValueReceiverSource;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.main.base.algo.sequence.split.SplitSequenceListAlgo;
import com.zalvevio.main.base.algo.sequence.split.metadata.MetadataGenerator;
import com.zalvevio.main.base.algo.sequence.split.metadata.MetadataGeneratorCallback;

import java.util.Collections;
import java.util.List;

// Attaches the split group of each sequence list to the result metadata of the workflow.
public class AddAttributesToResultMetadataTableAlgo extends Algo implements MetadataContributorAlgo, HideAlgoFromCommandLineTools {

  public static long algoVersionUID = 20120L;

  public static final String NAME_SUFFIX = " Attach Result Metadata";
  public static final String CLASS_KEY = "split_sequence_list_metadata";
  /**
   * Evaluates to "Split Sequence List Attach Result Metadata".
   */
  public static final String NAME = "Split Sequence List" + NAME_SUFFIX;
  public static final double VERSION = 1.0;

  public static final Class<SequenceList> CHANNEL_OBJECTS_TYPE = SequenceList.class;
  public static final String INPUT_CHANNEL_CLASS_KEY = "input";
  /**
   * Single input channel that accepts SequenceList objects under the class key "input".
   */
  public static final ChannelDescription<SequenceList> INPUT_CHANNEL =
  		ChannelDescription.create("Sequence Lists", CHANNEL_OBJECTS_TYPE, INPUT_CHANNEL_CLASS_KEY);

	private MetadataValueReceiverSource metadataValueReceiverSource;

	public AddAttributesToResultMetadataTableAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
		// Registers the one input channel, so getInput in calculate has a source to read from.
		addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
  }

  @Override
  public void setMetadataValueReceiverSource(
			MetadataValueReceiverSource metadataValueReceiverSource) {
		this.metadataValueReceiverSource = metadataValueReceiverSource;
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
  protected AddAttributesToResultMetadataTableParameters getInterpreter(AlgoParameters parameters) {
  	return new AddAttributesToResultMetadataTableParameters(parameters);
  }

  @Override
  public void calculate(OutputHandler handler,
      CallableExecutor objectModificationExecutor) throws AlgoException,
      InterruptedException {
  	// A null receiver is reported as a warning rather than a hard failure, because a receiver is
  	// expected only when running inside a workflow.
  	MetadataValueReceiver metadataValueReceiver = metadataValueReceiverSource.getMetadataValueReceiver();
  	if(metadataValueReceiver == null) {
  		throw new AlgoWarningException("No metadata value receiver set. Expected that when running in a workflow");
  	}
  	// The cast relies on the input channel accepting only SequenceList objects.
  	SequenceList sequenceList = (SequenceList) getInput();
  	Activity activity = getActivity();

  	if(SplitSequenceListAlgo.isSupportGeneratingMetadata()) {
	  	// The same list is passed as both input and output, so the generator describes the list
	  	// that is already present rather than a split result.
	  	List<? extends SequenceList> inputSequenceLists = Collections.singletonList(sequenceList);
	  	List<? extends SequenceList> outputSequenceLists = Collections.singletonList(sequenceList);
	  	AddToResultMetadataGeneratorCallback callback = new AddToResultMetadataGeneratorCallback(metadataValueReceiver);
	  	MetadataGenerator.generate(inputSequenceLists, outputSequenceLists, callback, activity);
  	}
  	else {
	  	AddAttributesToResultMetadataTableParameters p = getInterpreter(getParameters());
	  	// Comes from the iterateColumnName key; when it is unset, nothing is written and calculate
	  	// returns normally.
	  	String attributeName = p.iterateColumnName.get();
			// The column name key is optional, so it may be null.
	  	if(attributeName != null) {
	  		// Uses the same annotation key that the distribute algo uses for routing, so a list
	  		// without it fails in both places.
	  		String groupName = (String) sequenceList.getAnnotation("Split Group");
	      if(groupName == null) {
	      	throw new AlgoWarningException("Failed to get group name for " + sequenceList.getName());
	      }
	      // For example, a column name "Sample" and group "A" give the receiver the value Sample =
	      // A.
	      metadataValueReceiver.setMetadataValue(attributeName, MetadataValue.stringValue(groupName));
	  	}
  	}
  }

  /**
   * Plays both callback roles: beginForSequenceList returns the same object, so cells for every
   * list go straight to the one receiver.
   */
  private class AddToResultMetadataGeneratorCallback implements MetadataGeneratorCallback, MetadataGeneratorCallback.MetadataForSequenceListCallback {
  	private final MetadataValueReceiver metadataValueReceiver;

  	public AddToResultMetadataGeneratorCallback(MetadataValueReceiver metadataValueReceiver) {
  		this.metadataValueReceiver = metadataValueReceiver;
  	}

		@Override
		public MetadataGeneratorCallback.MetadataForSequenceListCallback beginForSequenceList(SequenceList outputSequenceList) {
			return this;
		}

		@Override
		public void cell(String columnName, String columnValue) {
			metadataValueReceiver.setMetadataValue(columnName, MetadataValue.stringValue(columnValue));
		}

		/**
		 * Nothing to flush, since cell writes each value at once.
		 */
		@Override
		public void endForSequenceList() {
		}

  }
}
