package com.zalvevio.api.clc.graphics.framework;

/**
 * By default editing is off and editString throws, so an implementation that enables editing must
 * override both methods.
 */
public interface DrawingNodeEnvironmentWithEditString extends DrawingNodeEnvironment {

	/**
	 * Whether the editString() method is implemented.
	 * 
	 * @return true if editString() may be called
	 */
	public default boolean isEditEnabled() {
		return false;
	}

	/**
	 * Request editing of the string.
	 * 
	 * @param string the string to edit
	 * @return the edited string
	 */
	public default String editString(final String string) {
		throw new UnsupportedOperationException("editString must be overridden if isEditEnabled returns true");
	}

}
