/*
 * Base for the handlers computed for pass-through elements. getConnectedType always reports INPUT.
 * Every other method defined here throws UnsupportedOperationException: the class key, name,
 * description, copying and every setter. Subclasses must implement the interface's remaining
 * getters themselves. ConnectedPassThroughWorkflowHandler, for one, returns its stored types,
 * multiplicity and modifying flag and overrides getName.
 */
package com.zalvevio.progene.base.workflow.passthrough;

import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;

import java.util.List;
import java.util.Map;

abstract class PassThroughWorkflowHandlerBase implements EditableWorkflowHandler {

	public PassThroughWorkflowHandlerBase() {
	}

	@Override
	public WorkflowHandler.ConnectedType getConnectedType() {
		// INPUT is reported even for handlers produced by the output walk in
		// PassThroughAlgoHandlerUtil.
		return WorkflowHandler.ConnectedType.INPUT;
	}

	@Override
	public String getClassKey() {
		// These handlers are values derived from the connections. Any caller that reaches one of
		// these methods gets an exception rather than a default or a change to derived state.
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

	@Override
	public void setMultiplicity(Multiplicity multiplicity) {
		// Multiplicity, types and subtypes cannot be set here. A subclass holds whatever it
		// computed at construction.
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

	@Override
	public void setTypes(List<String> types) {
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

	@Override
	public String getName() {
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

	@Override
	public String getDescription() {
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

	@Override
	public void setDescription(String description) {
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

	@Override
	public EditableWorkflowHandler createCopy() {
		// Copying is refused as well, so editor code must not try to duplicate a derived handler
		// through this interface.
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

	@Override
	public void setSubtypes(Map<String, List<String>> subtypes) {
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

}
