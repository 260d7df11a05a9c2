/*
 * Handler standing for a pass-through element with nothing connected: it takes the ClcObject type,
 * zero or more inputs, and never modifies.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.api.base.algorithm.Multiplicity;

import java.util.Collections;
import java.util.List;

class UnconnectedPassThroughHandler extends AbstractPassThroughHandler {

	/**
	 * A single ClcObject class name, so type checks see any ClcObject subclass as fitting it.
	 */
	private static final List<String> defaultTypes = Collections.singletonList(ClcObjectTyped.objectClass.getName());

	public UnconnectedPassThroughHandler() {
	}

	@Override
	public List<String> getTypes() {
		return defaultTypes;
	}

	@Override
	public Multiplicity getMultiplicity() {
		return Multiplicity.ZERO_OR_MORE;
	}

	@Override
	public boolean isModifying() {
		return false;
	}

	@Override
	public String toString() {
		return "UnconnectedPassThrough[" + getClassKey() + "]";
	}

}
