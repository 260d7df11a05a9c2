/*
 * Keeps the concrete output channel and the input channels by key for a collector element, and
 * converts them to and from workflow handlers when the element is serialised. writeReplace turns
 * each channel into a handler through WorkflowFactory. restoreState loads each handler's type by
 * class name, builds a ChannelDescription and creates a default channel from it, then restores the
 * shared element fields.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.algorithm.Channel;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.workflows.WorkflowFactory;
import com.zalvevio.data.workflow.CollectorElementValue;

import java.io.ObjectStreamException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class implements the "collector".
 * The collector keeps the actual input and output channels of a workflow element so that they can be
 * serialized and restored.
 */
class CollectorWorkflowElement extends AlgoWorkflowElement {

    private OutputChannel<?> theActualOutputChannel;
    private Map<String, InputChannel<?>> theActualInputChannels;

    CollectorWorkflowElement() {
        theActualInputChannels = new HashMap<String, InputChannel<?>>();
    }

    public boolean isValid() {
        return false;
    }

    public Object writeReplace() throws ObjectStreamException {
        final CollectorElementValue target = new CollectorElementValue();
        target.output = create(theActualOutputChannel);
        final Map<String, WorkflowHandler> inputs = new HashMap<String, WorkflowHandler>();
        for (final Map.Entry<String, InputChannel<?>> entry : theActualInputChannels.entrySet()) {
            // Keys are copied unchanged, so the restored map uses the same keys as the original.
            inputs.put((String) entry.getKey(), create(entry.getValue()));
        }
        target.inputs = inputs;
        writeReplace(target);
        return target;
    }

    public void restoreState(final Object source) throws ObjectStreamException {
        final CollectorElementValue sourceValue = (CollectorElementValue)source;
        final DefaultWorkflowHandler oHandler = (DefaultWorkflowHandler) sourceValue.output;
        try {
			ChannelDescription<?> oDescription;
			oDescription = create(oHandler);
			if (oDescription != null) {
				// If the class cannot be loaded, the stack trace is printed and the output channel
				// keeps its previous value, which is null on a new instance.
				theActualOutputChannel = oDescription.createDefaultOutputChannel();
			}
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
        
        for (final Map.Entry<String, WorkflowHandler> entry : sourceValue.inputs.entrySet()) {
        	try {
				theActualInputChannels.put((String) entry.getKey(), create(entry.getValue()).createDefaultInputChannel());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
        }
        
        // The typed argument resolves this call to the overload that takes the value object rather
        // than back to this Object one.
        restoreState(sourceValue);
    }

    private static ChannelDescription<?> create(final WorkflowHandler source) throws ClassNotFoundException {
        if (source == null)
            return null;
        // The type is loaded and initialised through the current thread's context class loader. An
        // unknown name throws ClassNotFoundException, which restoreState catches.
        final Class<?> cls = Class.forName(source.getType(), true, Thread.currentThread().getContextClassLoader());
        return new ChannelDescription(source.getName(), source.getDescription(), cls, source.getClassKey());
    }

    private static WorkflowHandler create(final Channel<?> source) {
        if (source == null)
            return null;
        return WorkflowFactory.getInstance().createWorkflowHandler(source);
    }
}
