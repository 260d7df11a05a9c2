package com.zalvevio.progene.base.workflow;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Marker for indicating that the {@link ClcObject} type is supported as input and output for the handling code and all
 * subclasses of it.
 */
public interface ClcObjectTyped {
	/**
	 * The {@link ClcObject} class type instance
	 */
	public static final Class<ClcObject> objectClass = ClcObject.class;

	/**
	 * Test if all types that are subtypes of {@link ClcObject} are supported for inputs.
	 * 
	 * @return {@code true} if all subtypes are supported for inputs, {@code false} otherwise
	 */
	public default boolean supportsClcObjectInput() {
		// Opt-in: this is false unless an implementer overrides it.
		return false;
	}
}
