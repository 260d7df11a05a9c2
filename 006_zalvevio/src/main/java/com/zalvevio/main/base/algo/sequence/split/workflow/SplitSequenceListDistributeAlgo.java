/*
 * Routes each input sequence list to the output channel mapped to its "Split Group" annotation.
 * Output channels are not fixed: parametersSet adds one channel per configured channel class key,
 * so parameters must be set before calculate can find any channel. calculate pairs group names
 * with channel class keys by position. Each list then goes through three lookups, from group to
 * key to channel, and is renamed if needed and posted. Failures are collected per stage, reported
 * as status messages after the loop, and then turned into a warning. Lists posted before the
 * warning stay posted.
 */
package com.zalvevio.main.base.algo.sequence.split.workflow;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputChannels;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.HideAlgoFromCommandLineTools;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.channel.DynamicChannelRuntimeAlgo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
Distributes the input sequence lists to the output channels according to their split group names.
*/
@NonExclusive
public class SplitSequenceListDistributeAlgo extends Algo implements HideAlgoFromCommandLineTools, DynamicChannelRuntimeAlgo, DefaultPermissionController {
	
  public static long algoVersionUID = 10040472L;
  
  public static final String CLASS_KEY = "split_sequence_list_dist";
  public static final String NAME_SUFFIX = " Distribute";
  public static final String NAME = "Split Sequence List" + NAME_SUFFIX;
  public static final double VERSION = 1.0;
  
  public static final String INPUT_CHANNEL_CLASS_KEY = "input";
  public static final Class<SequenceList> CHANNEL_OBJECTS_TYPE = SequenceList.class;
  public static final ChannelDescription<SequenceList> INPUT_CHANNEL = ChannelDescription.create("Sequence Lists", CHANNEL_OBJECTS_TYPE, INPUT_CHANNEL_CLASS_KEY);

	
	public SplitSequenceListDistributeAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
		addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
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
  protected SplitSequenceListDistributeParameters getInterpreter(AlgoParameters parameters) {
  	return new SplitSequenceListDistributeParameters(parameters);
  }

  @Override
  protected void parametersSet() {
  	super.parametersSet();
  	SplitSequenceListDistributeParameters p = getInterpreter(getParameters());
  	buildOutputChannels(p);
  }

  @SuppressWarnings("unchecked")
	@Override
  public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) 
  throws AlgoException, InterruptedException {

  	// Get the parameters; 
  	SplitSequenceListDistributeParameters p = getInterpreter(getParameters());
  	List<String> channelClassKeys = p.channelClassKeys.getAll();
  	List<String> groupNames = p.groupNames.getAll();
  	// Pairing is by index, so the two lists must match in length. For example, 3 keys and 2 names
  	// raise a warning before anything is posted.
  	if(channelClassKeys.size() != groupNames.size()) {
  		throw new AlgoWarningException("Number of channels and group names should be the same");
  	}
  	
  	// If a group name appears twice, put keeps the later pairing. Names [A, A] with keys [c1, c2]
  	// map A to c2.
  	Map<String, String> groupNameToChannelClassKey = new HashMap<String, String>();
		for(int i=0; i < channelClassKeys.size(); i++) {
			groupNameToChannelClassKey.put(groupNames.get(i), channelClassKeys.get(i));
		}

  	// Collects every SequenceList on the input channel; calculate processes them in list order.
  	List<SequenceList> sequenceLists = (List<SequenceList>) getInputs(SequenceList.class);
  	Collection<SequenceList> failedToGetGroupNamesFor = new ArrayList<SequenceList>();
  	Collection<String> failedToGetChannelClassKeysForGroupNames = new ArrayList<String>();
  	Collection<String> failedToGetChannelsForChannelClassKeys = new ArrayList<String>();
  	Activity activity = getActivity();
  	int distributedCount = 0;
  	for(int i=0; i < sequenceLists.size(); i++) {
  		// delegate between channels based upon group names
  		SequenceList sequenceList = sequenceLists.get(i);
  		// Null when the list has no "Split Group" annotation.
  		String groupName = getGroupName(sequenceList);
  		if(groupName == null) {
  			failedToGetGroupNamesFor.add(sequenceList);
  		}
  		else {
  			String channelClassKey = groupNameToChannelClassKey.get(groupName);
  			if(channelClassKey == null) {
  				failedToGetChannelClassKeysForGroupNames.add(groupName);
  			}
  			else {
  				OutputChannel<SequenceList> outputChannel = findOutputChannel(channelClassKey);
  				if(outputChannel == null) {
  					failedToGetChannelsForChannelClassKeys.add(channelClassKey);
  				}
  				else {
  					// Renaming happens before posting, so the object sent downstream already has
  					// the adjusted name.
  					workAroundNamingIssueInWorkflows(sequenceList);
  					postToChannel(outputChannel, sequenceList);
  					// Progress and the stop check are updated only for lists that were actually
  					// posted.
  					activity.setProgress(i, sequenceLists.size());
  					activity.checkStop();
  					++distributedCount;
  				}
  			}
  		}
  	}

  	// report any failures and throw an exception if so
		handler.postStatus("Distributed " + distributedCount + " of " + sequenceLists.size() + " sequence lists", this);
  	// Status messages are posted for every failure category before any exception, so all problems
  	// are reported even though only one warning is thrown.
  	if(failedToGetGroupNamesFor.size() > 0) {
  		handler.postStatus("Failed to get group names for " + failedToGetGroupNamesFor, this);
  	}
  	if(failedToGetChannelClassKeysForGroupNames.size() > 0) {
  		handler.postStatus("Failed to get channels for groups " + failedToGetChannelClassKeysForGroupNames + " channels", this);
  	}
  	if(failedToGetChannelsForChannelClassKeys.size() > 0) {
  		handler.postStatus("Failed to get channels " + failedToGetChannelsForChannelClassKeys, this);
  	}
  	// The checks run in pipeline order: a missing group name wins over an unmapped group, which
  	// wins over a missing channel.
  	if(failedToGetGroupNamesFor.size() > 0) {
  		throw new AlgoWarningException("Failed to get group names for " + failedToGetGroupNamesFor.size() + " of " + sequenceLists.size() + " objects");
  	}
  	if(failedToGetChannelClassKeysForGroupNames.size() > 0) {
  		throw new AlgoWarningException("Failed to get channel class keys for " + failedToGetChannelClassKeysForGroupNames.size() + " of " + sequenceLists.size() + " groups");
  	}
  	if(failedToGetChannelsForChannelClassKeys.size() > 0) {
  		throw new AlgoWarningException("Failed to get channels for channel class keys " + failedToGetChannelsForChannelClassKeys);
  	}
  }

  /**
   * Changes the name only when the naming utility returns a different string. The change is
   * wrapped in a no-undo block.
   */
  private void workAroundNamingIssueInWorkflows(SequenceList sequenceList) {
  	String oldName = sequenceList.getName();
  	String newName = SplitSequenceListWorkflowNamingUtil.getNameWorkingAroundWorkflowLimitation(oldName);
  	if(!newName.equals(oldName)) {
  		sequenceList.startNoUndoBlock();
  		sequenceList.setName(newName);
  		sequenceList.endNoUndoBlock();
  	}
	}

	/**
	 * Wraps the single list in a one-element set and posts it with an OutputInfo built through the
	 * builder. The method is protected, so subclasses can change how lists are posted.
	 */
	protected void postToChannel(OutputChannel<SequenceList> outputChannel, SequenceList sequenceList) {
  	// Create a default OutputInfo for use in the postAll-method
  	OutputInfo outputInfo = OutputInfo.begin().objectForwardedOnlyMoveIntermediate().finish();
  	OutputChannels.postAll(outputChannel, Collections.singleton(sequenceList), outputInfo);
  }

	/**
	 * Linear scan that returns the first output channel whose class key matches, or null if none
	 * does. The unchecked cast holds because buildOutputChannels creates every channel for
	 * SequenceList.
	 */
	private OutputChannel<SequenceList> findOutputChannel(String channelClassKey) {
		List<? extends OutputChannel<? extends ClcObject>> outputChannels = getOutputChannels();
		for(OutputChannel<? extends ClcObject> channel : outputChannels) {
			if(channelClassKey.equals(channel.getClassKey())) {
				@SuppressWarnings("unchecked")
				OutputChannel<SequenceList> result = (OutputChannel<SequenceList>) channel;
				return result; 
			}
		}
		return null;
	}

	/**
	 * Each channel is named after its own class key. If a key is configured twice, two channels
	 * are added, and findOutputChannel returns only the first.
	 */
	private void buildOutputChannels(SplitSequenceListDistributeParameters p) {
		List<String> channelClassKeys = p.channelClassKeys.getAll();
		for(String channelClassKey : channelClassKeys) {
			String name = channelClassKey;
			ChannelDescription<SequenceList> description = ChannelDescription.create(name, CHANNEL_OBJECTS_TYPE, channelClassKey);
			OutputChannel<SequenceList> channel = description.createDefaultOutputChannel();
			addOutputChannel(channel);
		}
	}

	/**
	 * Casts the annotation value to String, so a value of any other type would throw
	 * ClassCastException.
	 */
	private static String getGroupName(SequenceList sequenceList) {
		return (String) sequenceList.getAnnotation("Split Group");
	}

}
