package com.zalvevio.progene.base.workflow.passthrough;

import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.clc.base.workflow.passthrough.PassThroughAlgoMarker;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.plugins.workflow.AlgoWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of {@link EditableWorkflowHandler} for connected pass-through nodes.
 * <p>
 * In case of pass-through algorithms the types of the handler are determined from the connected handlers and the
 * types the algorithm accepts. In case of the pass-through channels the types are the union of the types of the
 * connected handlers.
 */
class ConnectedPassThroughWorkflowHandler extends PassThroughWorkflowHandlerBase {

	private final Collection<EditableWorkflowHandler> connectedHandlers;
	private final List<String> types;
	private final Multiplicity multiplicity;
	private final boolean modifying;

	/**
	 * Callers must pass at least one connected handler. Collections.max below would otherwise fail
	 * on an empty set.
	 */
	private ConnectedPassThroughWorkflowHandler(EditableWorkflowElement passThroughElement, EditableWorkflowHandler passThroughHandler,
			Collection<EditableWorkflowHandler> connectedHandlers, Set<String> unionOfTypes) {
		if(connectedHandlers.isEmpty()) {
			throw new IllegalArgumentException("There must be at least one handler");
		}
		this.connectedHandlers = connectedHandlers;
		Set<Multiplicity> unionOfMultiplicities = new HashSet<Multiplicity>();
		for(EditableWorkflowHandler connectedHandler : connectedHandlers) {
			unionOfMultiplicities.add(connectedHandler.getMultiplicity());
		}
		// Copied from a HashSet, so the order of the types is not defined.
		this.types = new ArrayList<String>(unionOfTypes);
		// The widest multiplicity among the connected handlers wins, by Multiplicity's natural
		// ordering.
		this.multiplicity = Collections.max(unionOfMultiplicities);
		// Only forwarding algorithm elements take the modifying flag from their connections. A
		// single modifying connection makes the whole handler modifying.
		boolean forwarding = (passThroughElement instanceof AlgoWorkflowElement) && ((AlgoWorkflowElement)passThroughElement).isForwarding();
		if(forwarding) {
			// Go through, take what the connected channels have
			boolean anyModifying = false;
			for(EditableWorkflowHandler connectedHandler : connectedHandlers) {
				if(connectedHandler.isModifying()) anyModifying = true;
			}
			this.modifying = anyModifying;
		} else {
			// Use what the element can have
			this.modifying = passThroughHandler.isModifying();
		}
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
		return "pass-through";
	}

	@Override
	public String toString() {
		return "ConnectedPassThroughWork" + "[types = " + types + ", connectedHandlers = " + connectedHandlers + "]";
	}

	/**
	 * Pass-through channels do not inherit the types of the pass-through handler, but take the union of the types
	 * of the handlers they are connected to.
	 * <p>
	 * This factory method accepts the handlers connected to the pass-through handler.
	 */
	public static ConnectedPassThroughWorkflowHandler forUnrestrictedPassThrough(EditableWorkflowElement passThroughElement,
			EditableWorkflowHandler passThroughHandler, Collection<EditableWorkflowHandler> connectedToHandlers) {
		// Handlers with an empty type list contribute nothing. Duplicates collapse in the set.
		Set<String> unionOfTypes = new HashSet<String>();
		for(EditableWorkflowHandler connectedHandler : connectedToHandlers) {
			unionOfTypes.addAll(connectedHandler.getTypes());
		}
		return new ConnectedPassThroughWorkflowHandler(passThroughElement, passThroughHandler, connectedToHandlers, unionOfTypes);
	}

	/**
	 * Pass-through algorithms combine the types of the handlers they are connected to with the types the
	 * pass-through algorithm accepts, using common sub-types where there are any.
	 * <p>
	 * This factory method accepts the handlers connected to the pass-through handler.
	 */
	public static ConnectedPassThroughWorkflowHandler forRestrictedPassThrough(EditableWorkflowElement passThroughElement,
			EditableWorkflowHandler passThroughHandler, Collection<EditableWorkflowHandler> connectedToHandlers) {
		Set<String> unionOfTypes = new HashSet<String>();
		List<String> passThroughTypes = passThroughHandler.getTypes();
		for(EditableWorkflowHandler connectedHandler : connectedToHandlers) {
			List<String> connectedToTypes = connectedHandler.getTypes();
			// List equality depends on order, so the same types in a different order still go
			// through the sub-type lookup.
			if(!passThroughTypes.equals(connectedToTypes)) {
				try {
					// Classes may be different but there might be sub-types in common:
					List<Class<?>> passThroughClasses = WorkflowBaseTool.asListClasses(passThroughTypes);
					List<Class<?>> connectedToClasses = WorkflowBaseTool.asListClasses(connectedToTypes);
					// Common sub-types are computed per connected handler. Results from several
					// handlers accumulate in one set rather than being intersected.
					Collection<Class<?>> commonSubTypes = WorkflowBaseTool.getCommonSubTypes(Arrays.asList(passThroughClasses, connectedToClasses));
					if(commonSubTypes.isEmpty()) {
						// No common sub-types: keep the types of both sides
						unionOfTypes.addAll(passThroughTypes);
						unionOfTypes.addAll(connectedToTypes);
					} else {
						// Only the common sub-types are used
						for(Class<?> commonSubType : commonSubTypes) {
							unionOfTypes.add(commonSubType.getName());
						}
					}
				} catch (ClassNotFoundException e) {
					// Unknown classes: keep the types of both sides
					unionOfTypes.addAll(passThroughTypes);
					unionOfTypes.addAll(connectedToTypes);
				}
			} else {
				// Same types on both sides
				unionOfTypes.addAll(passThroughTypes);
			}
		}
		return new ConnectedPassThroughWorkflowHandler(passThroughElement, passThroughHandler, connectedToHandlers, unionOfTypes);
	}

	/**
	 * Creates the handler for a connected pass-through node.
	 * <ul>
	 * <li>Pass-through <em>Channels</em> accept anything, so the types are the union of the connected types.</li>
	 * <li>Pass-through <em>Algorithms</em> accept a limited set of classes, so the types are restricted to what the
	 * algorithm accepts.</li>
	 * </ul>
	 */
	public static ConnectedPassThroughWorkflowHandler forConnectedPassThrough(EditableWorkflowElement passThroughElement,
			EditableWorkflowHandler passThroughHandler, Collection<EditableWorkflowHandler> connectedToHandlers) {
		if(isRestricted(passThroughHandler)) {
			return forRestrictedPassThrough(passThroughElement, passThroughHandler, connectedToHandlers);
		} else {
			return forUnrestrictedPassThrough(passThroughElement, passThroughHandler, connectedToHandlers);
		}
	}

	/**
	 * Unrestricted only when the handler has exactly one type and that type is the channel marker
	 * class. An empty type list counts as restricted.
	 */
	private static boolean isRestricted(EditableWorkflowHandler passThroughHandler) {
		List<String> types = passThroughHandler.getTypes();
		if(types.size() != 1) {
			return true;
		}
		String type = types.iterator().next();
		return !PassThroughAlgoMarker.CHANNEL_CLASS.getName().equals(type);
	}
}
