package com.zalvevio.framework.components.filter;

/**
 * Supplies the field component that subclasses choose for one attribute kind.
 */
public abstract class AttributesComponentProvider {

	/**
	 * @return the field component that should be used to represent the type of rd that this is
	 *         providing an {@link AttributeFieldComponent} for.
	 */
	public abstract AttributeFieldComponent get();

}
