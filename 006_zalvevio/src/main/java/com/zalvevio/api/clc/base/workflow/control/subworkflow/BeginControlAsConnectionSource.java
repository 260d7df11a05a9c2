/*
 * A begin-control endpoint that serves as the source of a connection. Its owner key, identifier
 * and original element go to the superclass. It also keeps the original from-channel and
 * to-channel class keys and the control input info. All of these are fixed at construction and
 * returned unchanged by the getters.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;

public class BeginControlAsConnectionSource
		extends
			ConnectionControlEndpointNotCorrespondingToInOutElement
			implements
				ConnectionSourceWithOwner,
				BeginControlConnectionEndpoint,
				ConnectionSourceWithToChannel {

	/**
	 * The from-channel key has no interface behind its getter and also appears in toString; only
	 * the to-channel key is exposed through ConnectionSourceWithToChannel.
	 */
	private final String originalFromChannelClassKey;
	private final String originalToChannelClassKey;
	private final ControlWorkflowInputInfo info;
	
	public BeginControlAsConnectionSource(
			SubWorkflowKey owner,
			String identifier,
			WorkflowElement originalElement,
			String originalFromChannelClassKey,
			String originalToChannelClassKey,
			ControlWorkflowInputInfo info) {
		super(owner, identifier, originalElement);
		this.originalFromChannelClassKey = originalFromChannelClassKey;
		this.originalToChannelClassKey = originalToChannelClassKey;
		this.info = info;
	}


	@Override
	public ControlWorkflowInputInfo getInfo() {
		return info;
	}
	
	
	public String getOriginalFromChannelClassKey() {
		return originalFromChannelClassKey;
	}

	@Override
	public String getOriginalToChannelClassKey() {
		return originalToChannelClassKey;
	}

	@Override
	public String toString() {
		// The description names the from-channel key, not the to-channel key.
		return "input " + info + " channel " + originalFromChannelClassKey + " as source in " + super.toString();
	}
	
}
