/*
 * Combines several resolved handlers that reach a pass-through element into one read-only handler.
 * The constructor computes everything once: the union of all handler types, the largest
 * multiplicity among them, and a modifying flag that is set if any handler modifies. The getters
 * then return these stored values.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class MergedPassThroughHandler extends AbstractPassThroughHandler {

	private final Collection<EditableWorkflowHandler> handlers;
	private final List<String> types;
	private final Multiplicity multiplicity;
	private final boolean modifying;

	public MergedPassThroughHandler(Collection<EditableWorkflowHandler> handlers) {
		super();
		// An empty collection is rejected because Collections.max below needs at least one value;
		// PassThroughResolver creates an unconnected handler in that case instead.
		if (handlers.isEmpty()) {
			throw new IllegalArgumentException("There must be at least one handler");
		}
		this.handlers = handlers;
		Set<String> uniqueTypes = new HashSet<>();
		Set<Multiplicity> uniqueMultiplicities = new HashSet<>();
		boolean anyModifying = false;
		for (EditableWorkflowHandler handler: handlers) {
			uniqueTypes.addAll(handler.getTypes());
			uniqueMultiplicities.add(handler.getMultiplicity());
			if (handler.isModifying()) {
				anyModifying = true;
			}
		}
		// The set removes duplicates across handlers, so handlers with types [A, B] and [B] give
		// two types, in no set order.
		types = new ArrayList<>(uniqueTypes);
		// Takes the greatest multiplicity by its natural ordering.
		multiplicity = Collections.max(uniqueMultiplicities);
		modifying = anyModifying;
	}

	@Override
	public List<String> getTypes() {
		return types;
	}

	@Override
	public Multiplicity getMultiplicity() {
		return multiplicity;
	}

	@Override
	public boolean isModifying() {
		return modifying;
	}

	@Override
	public String getName() {
		// Overrides the throwing base getter with a fixed label.
		return "pass-through";
	}

	@Override
	public String toString() {
		return "PassThrough[" + getClassKey() + "]" + "(" + handlers + ")";
	}

}
