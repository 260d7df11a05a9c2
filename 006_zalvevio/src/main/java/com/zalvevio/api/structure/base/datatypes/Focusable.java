package com.zalvevio.api.structure.base.datatypes;

/**
 * Class that can be focused and used for e.g. selection or removal.
 *
 */
public interface Focusable {
	/**
	 * Text that identifies this item when it is focused for selection or removal.
	 */
	String getDisplayString();
}
