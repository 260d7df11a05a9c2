/*
 * Static factory that builds the workflow editor's undo entries, so callers need not name the
 * entry classes, most of which are package-private. Each method passes its arguments straight to
 * one constructor. Paired methods such as add and remove share one class and differ only in the
 * direction flag, where true means the recorded action was an addition. The private constructor
 * keeps the class from being instantiated.
 */
package com.zalvevio.progene.base.workflow.edit;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.migration.WorkflowMigration;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowGroup;
import com.zalvevio.progene.base.workflow.editor.WorkflowLocatable;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.undo.UndoableEdit;

public final class WorkflowEditFactory {

	private WorkflowEditFactory() {
	}

	/**
	 * The argument is the version before the change; the element's current version is read only
	 * when undo first runs.
	 */
	public static ClcUndoableEdit versionUndo(EditableWorkflowElement element, double oldVersion) {
		return new VersionElementUndoableEdit(element, oldVersion);
	}
	
	public static ClcUndoableEdit migrationUndo(EditableWorkflow workflow, WorkflowMigration migration) {
		return new MigrationUndo(workflow, migration);
	}
	
	/**
	 * As with the names and configure edits, the value passed is the one the first undo puts back,
	 * and the element's value at that moment becomes the redo value.
	 */
	public static ClcUndoableEdit lockUnlockUndo(EditableWorkflowElement workflowElement, Map<String, WorkflowRole> stages) {
		return new LockUndoEdit(workflowElement, stages);
	}

	public static ClcUndoableEdit parameterNamesUndo(EditableWorkflowElement element, Map<String, String> names) {
		return new ParameterNamesUndoEdit(element, names);
	}
	
	public static ClcUndoableEdit configureUndo(EditableWorkflowElement workflowElement, WorkflowElementBeanParameterInternal params) {
		return new ConfigureUndoEdit(workflowElement, params);
	}
	
	/**
	 * True, so undo removes these elements and redo adds them again.
	 */
	public static ClcUndoableEdit addElementsUndo(EditableWorkflow workflow, 
			Collection<? extends EditableWorkflowElement> elements) {
		return new AddRemoveUndo(workflow, elements, true);
	}
	
	/**
	 * False, so undo adds the removed elements back.
	 */
	public static ClcUndoableEdit removeElementsUndo(EditableWorkflow workflow, 
			Collection<? extends EditableWorkflowElement> elements) {
		return new AddRemoveUndo(workflow, elements, false);

	}
	
	public static ClcUndoableEdit addConnectionUndo(EditableWorkflow workflow, 
			Collection<EditableWorkflowConnection> workflowConnection) {
		
		return new ConnectUnconnectUndo(workflow, workflowConnection, true);
	}

	public static ClcUndoableEdit removeConnectionUndo(EditableWorkflow workflow, 
			Collection<EditableWorkflowConnection> workflowConnection) {
		return new ConnectUnconnectUndo(workflow, workflowConnection, false);
	}
	
	/**
	 * handler is the handler before the change and newHandler the one after it; undo restores
	 * handler.
	 */
	public static ClcUndoableEdit handlerUndo(EditableWorkflowElement theElement, WorkflowHandler handler,
			WorkflowHandler newHandler, Collection<WorkflowHandler> connectionHandlers) {
		return new HandlerChangeUndo(theElement, handler, newHandler, connectionHandlers);
	}
	
	public static ClcUndoableEdit groupUndo(EditableWorkflow workflow, Collection<EditableWorkflowGroup> groups) {
		return new GroupUndo(workflow, groups, true);
	}
	
	public static ClcUndoableEdit removeGroupUndo(EditableWorkflow workflow, Collection<EditableWorkflowGroup> groups) {
		return new GroupUndo(workflow, groups, false);
	}
	
	/**
	 * old holds the locations undo applies and map the locations redo applies, each keyed by the
	 * moved item.
	 */
	public static ClcUndoableEdit moveUndo(EditableWorkflow workflow, Map<WorkflowLocatable, DoubleDouble> old, Map<WorkflowLocatable, DoubleDouble> map) {
		return new WorkflowMoveUndo(workflow, old, map);
	}
	
	/**
	 * Unlike the other pairs, this one leaves the direction to the caller through adding.
	 */
	public static ClcUndoableEdit groupAddRemoveElement(EditableWorkflowGroup group, EditableWorkflowElement element, List<EditableWorkflowConnection> connections, boolean adding) {
		return new GroupAddRemoveUndo(group, element, connections, adding);
	}

	/**
	 * The input and output factories are declared to return the Swing UndoableEdit rather than
	 * ClcUndoableEdit, so callers see only the Swing interface.
	 */
	public static UndoableEdit addOutputUndo(EditableWorkflow workflow, Collection<? extends EditableWorkflowElement> outputs) {
		return new WorkflowOutputUndo(workflow, outputs, true);
	}

	public static UndoableEdit removeWorkflowOutputUndo(EditableWorkflow workflow, Collection<? extends EditableWorkflowElement> out) {
		return new WorkflowOutputUndo(workflow, out, false);
	}

	public static UndoableEdit addInputUndo(EditableWorkflow workflow, Collection<? extends EditableWorkflowElement> inputs) {
		return new WorkflowInputUndo(workflow, inputs, true);
	}
	
	public static UndoableEdit removeWorkflowInputUndo(EditableWorkflow workflow, Collection<? extends EditableWorkflowElement> inputs) {
		return new WorkflowInputUndo(workflow, inputs, false);
	}
	
	/**
	 * newInputs is the order redo applies and oldInputs the order undo restores; the new list
	 * comes before the old one in the argument order.
	 */
	public static UndoableEdit orderWorkflowInputUndo(EditableWorkflow workflow, List<EditableWorkflowElement> newInputs, List<EditableWorkflowElement> oldInputs) {
		return new OrderInputUndo(workflow, newInputs, oldInputs);
	}
}
