/*
 * Identifies one input channel of one workflow element by pairing the element bean with the
 * channel's handler bean, and supplies names for messages. Equality and hashing use both beans.
 * Instances can therefore serve as map keys or set members, and two channels of the same element
 * stay distinct.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.clc.base.workflow.control.TandemChannels;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowHandlerBean;

import java.util.Objects;

/**
 * Contains information on the incoming channel of a workflow element
 */
class WorkflowElementChannel {

    private final WorkflowElementBean element;
    private final WorkflowHandlerBean channelReference;

    public WorkflowElementChannel(final WorkflowElementBean element, final WorkflowHandlerBean channelReference) {
        this.element = element;
        this.channelReference = channelReference;
    }

    /**
     * Takes the connection's target element and its input channel reference, so the instance
     * describes where the connection arrives.
     */
    public WorkflowElementChannel(final WorkflowConnectionBean connectionBean) {
        this(connectionBean.getTarget(), connectionBean.getInputChannelReference());
    }

    /**
     * The element name, followed by the channel name unless it is the channel with index 0
     */
    public String getDisplayName() {
        // TandemChannels maps the channel id to an index. Index 0 gives just the element name; any
        // other index appends the channel name after a space. For example, element X on channel Y
        // yields "X Y".
        boolean isOnlyChannel = TandemChannels.getInputChannelIndexByClassKey(channelReference.getId()) == 0;
        if (isOnlyChannel) {
            return element.getName();
        }
        return element.getName() + " " + channelReference.getName();
    }

    public String getElementName() {
        return element.getName();
    }

    @Override
    public int hashCode() {
        // Hashes the same two beans that equals compares, keeping the two methods consistent.
        return Objects.hash(element, channelReference);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof WorkflowElementChannel) {
            WorkflowElementChannel that = (WorkflowElementChannel) obj;
            return element.equals(that.element) && channelReference.equals(that.channelReference);
        }
        return false;
    }

    @Override
    public String toString() {
        return element.getName() + " (" + channelReference.getName() + ")";
    }
}
