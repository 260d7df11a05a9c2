package com.zalvevio.api.free.datatypes;

import java.util.Iterator;

/**
 * An object whose content can be given as a sequence of ClcStringables, e.g. for export as text.
 */
public interface ClcStringableIteratable {

	/**
	 * Iterates the parts of the content.
	 */
	public Iterator<ClcStringable> clcStringableIterator();
}
