/*
 * Single shared entry point that builds the editable workflow parts: workflows, connections,
 * groups, elements and handlers. Element creation picks the concrete element class from the class
 * key. Handler creation turns either an algorithm channel or a parameter key into a handler
 * description, mapping the key's multiplicity pair onto a Multiplicity constant.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.algorithm.Channel;
import com.zalvevio.api.base.algorithm.InputOutputChannel;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowGroup;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;

import java.util.List;
import java.util.UUID;

@ClcObfuscationExclude
public final class WorkflowFactory {

	public static final int UNOBFUSCATED = 0;

	private final static WorkflowFactory INSTANCE = new WorkflowFactory();

	public final static WorkflowFactory getInstance()
	{
		return INSTANCE;
	}

	private WorkflowFactory() {
		//empty
	}

	public EditableWorkflow createWorkflow() {
		return new EditableWorkflowInputOutputImpl();
	}

	public EditableWorkflowConnection createWorkflowConnection(final EditableWorkflowElement source,
			final EditableWorkflowElement target,
			final EditableWorkflowHandler outputHandler,
			final EditableWorkflowHandler inputHandler) {
		return new DefaultWorkflowConnection(source, target, outputHandler, inputHandler);
	}

	public EditableWorkflowGroup createWorkflowGroup(List<EditableWorkflowElement> children,
			List<EditableWorkflowConnection> connections, String name) {
		// Each group gets a fresh random UUID, which the group constructor stores as its class
		// key.
		return new DefaultWorkflowGroup(UUID.randomUUID().toString(), children, connections, name);
	}

	public EditableWorkflowElement createWorkflowElement(String clkey, String name) {
		EditableWorkflowElement workflowElement = null;
		// Input keys are checked before output keys, and anything matching neither becomes an
		// algorithm element. The key and name are set the same way for all three.
		if (WorkflowBaseTool.isInputAction(clkey))
		{
			workflowElement = new InputWorkflowElement();
		} else if (WorkflowBaseTool.isOutputAction(clkey))
		{
			workflowElement = new OutputWorkflowElement();
		} else
		{
			workflowElement = new AlgoWorkflowElement();
		}
		workflowElement.setClassKey(clkey);
		workflowElement.setName(name);
		return workflowElement;
	}

	public EditableWorkflowElement createConstantValueElement(WorkflowElementAdapter<?, ?> firstAdapter,
			List<? extends ClcObject> inputValues) {
		throw new UnsupportedOperationException("will be changed");
	}

	public EditableWorkflowHandler createWorkflowHandler(Channel<?> channel) {
		// A null channel yields null rather than a handler.
		if (channel == null) return null;

		final DefaultWorkflowHandler wch = new DefaultWorkflowHandler();

		wch.setClassKey(channel.getClassKey());
		wch.setName(channel.getName());
		// Channel handlers always carry a single type name.
		wch.setTypes(CreateList.of(channel.getType().getName()));
		wch.setDescription(channel.getDescription());
		// Modifying is true when the channel's class is InputOutputChannel or a subclass of it.
		wch.setModifying(InputOutputChannel.class.isAssignableFrom(channel.getClass()));
		wch.setMultiplicity(channel.getMultiplicity());
		wch.setConnectedType(WorkflowHandler.ConnectedType.INPUT);

		return wch;
	}

	public EditableWorkflowHandler createWorkflowHandler(Key<?> mck) {
		final DefaultWorkflowHandler wch = new DefaultWorkflowHandler();
		wch.setClassKey(mck.getUniqueKey());
		wch.setName(mck.getShortDescription());
		wch.setDescription(mck.getLongDescription());
		wch.setModifying(false);
		wch.setMultiplicity(toMultiplicity(mck.getMultiplicity()));
		wch.setConnectedType(WorkflowHandler.ConnectedType.PARAMETER);

		// Only ClcObjectKey keys get types. For any other key the list stays null, which equals
		// and hashCode treat as a value of its own.
		if (mck instanceof ClcObjectKey)
		{
			wch.setTypes(WorkflowBaseTool.getHandlerTypes((ClcObjectKey) mck));
		}

		return wch;
	}

	/**
	 * Checks run in order. A first field of 0 gives ZERO_OR_ONE when the second is 1, and
	 * ZERO_OR_MORE otherwise. A first field above 1 gives AT_LEAST_TWO whatever the second is.
	 * Otherwise a second field of 1 gives ONE, and anything else gives AT_LEAST_ONE. For example,
	 * (1,5) gives AT_LEAST_ONE and (3,3) gives AT_LEAST_TWO.
	 */
	private Multiplicity toMultiplicity(final DoubleInt multiplicity) {
		if (multiplicity.n1 == 0)
		{
			if (multiplicity.n2 == 1)
			{
				return Multiplicity.ZERO_OR_ONE;
			}
			return Multiplicity.ZERO_OR_MORE;
		}
		if (multiplicity.n1 > 1)
		{
			return Multiplicity.AT_LEAST_TWO;
		}
		if (multiplicity.n2 == 1)
		{
			return Multiplicity.ONE;
		}
		return Multiplicity.AT_LEAST_ONE;
	}
}
