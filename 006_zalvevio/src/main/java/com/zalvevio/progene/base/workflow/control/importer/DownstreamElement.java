/*
 * Pairs a workflow element with the input handler through which it is connected, and derives
 * display names and identity from that pair. The connection constructor takes the target element
 * and input reference of a WorkflowConnection. Equality compares the element and the channel's
 * class key, so two handler objects with the same class key count as the same channel.
 */
package com.zalvevio.progene.base.workflow.control.importer;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.control.TandemChannels;

import java.util.Objects;

/**
 * A downstream element of an importer, together with the input channel it is connected through.
 */
class DownstreamElement {

	private final WorkflowElement element;
	private final WorkflowHandler inputChannelReference;

	public DownstreamElement(WorkflowElement element, WorkflowHandler inputChannelReference) {
		this.element = element;
		this.inputChannelReference = inputChannelReference;
	}

	public DownstreamElement(WorkflowConnection connection) {
		this(connection.getTarget(), connection.getInputReference());
	}

	/**
	 * The element name, followed by the input channel name unless the channel is the first one.
	 */
	public String getImporterElementNameSuffix() {
		// Index 0 is the first input channel and adds nothing; for any other index the channel
		// name follows, e.g. an element named Trim on its second channel Reads gives "Trim Reads".
		int channelIndex = TandemChannels.getInputChannelIndexByClassKey(inputChannelReference.getClassKey());
		if (channelIndex != 0) {
			return element.getName() + " " + inputChannelReference.getName();
		}
		return element.getName();
	}

	public String getElementName() {
		return element.getName();
	}

	@Override
	public int hashCode() {
		return Objects.hash(element, inputChannelReference);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DownstreamElement) {
			DownstreamElement that = (DownstreamElement) obj;
			return this.element.equals(that.element) && this.inputChannelReference.getClassKey().equals(that.inputChannelReference.getClassKey());
		}
		return false;
	}

	@Override
	public String toString() {
		return element.getName() + " (" + inputChannelReference.getName() + ")";
	}
}
