package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.algorithm.Channel;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.workflow.editor.EditableWorkflow;
import com.zalvevio.api.clc.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.api.clc.workflow.editor.EditableWorkflowElement;

/**
 * Factory class for creating implementation classes for interfaces used by the CLC Workflow 
 * Editor. This class does not introduce new methods, but are used internally by the API to
 * create the proper implementation classes.
 * 
 * It is a singleton; the implementation class is loaded by name.
 * 
 */
public abstract class WorkflowFactory {

	/**
	 * The name of the implementation of the WorkflowFactory.
	 */
	private final static String implementationClassName = decode("");

	private static final WorkflowFactory INSTANCE = createInstance();

	// strings are stored XOR-encoded with a five-step key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 73;
				break;
			case 1:
				mask = 96;
				break;
			case 2:
				mask = 122;
				break;
			case 3:
				mask = 76;
				break;
			default:
				mask = 69;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	private static WorkflowFactory createInstance() {
		try {
			return (WorkflowFactory) Class.forName(WorkflowFactory.implementationClassName).newInstance();
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Get the singleton instance of the WorkflowFactory.
	 * 
	 * @return the singleton instance of the factory
	 */
	public static WorkflowFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Create a new WorkflowElement
	 * 
	 * @param pluginId the id of the element to create.
	 * @return a new WorkflowElement object
	 */
	public abstract EditableWorkflowElement newWorkflowElement(String pluginId);
	
	/**
	 * Create a new WorkflowElement from an already existing WorkflowElement. 
	 * 
	 * @param workflowElement the existing element
	 * @return a new WorkflowElement object.
	 */
	public abstract EditableWorkflowElement newWorkflowElement(WorkflowElement workflowElement);

	/**
	 * Create a new WorkflowConnection.
	 *
	 * @param from The element connected and w. endpoint as output
	 * @param to The element connected and w. endpoint as input
	 * @param endpoint1 The source endpoint of the connection
	 * @param endpoint2 The input endpoint
	 * @return a reference to a workflow connection
	 */
	public abstract EditableWorkflowConnection createWorkflowConnection(EditableWorkflowElement from, EditableWorkflowElement to, WorkflowHandler endpoint1, WorkflowHandler endpoint2);
	
	/**
	 * Create a new WorkflowHandler attached to an existing Channel.
	 * 
	 * @param channel The Channel to attach to
	 * @return the new WorkflowHandler object
	 */
	public abstract WorkflowHandler createWorkflowHandler(Channel<?> channel);

	/**
	 * Create a new workflow.
	 * 
	 * @return a new workflow
	 */
	public abstract EditableWorkflow createWorkflow();
}
