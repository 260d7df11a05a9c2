package com.zalvevio.api.clc.graphics;

/**
 * Listener for highlight changes. 
 */

public interface HighlightListener {
	
	/**
	 * Is called after a highlight event.
	 * @param editor the editor producing the event.
	 * @param object the highlighting producing the event.
     * @param newHighlight the value that has been selected
	 */	
	public void objectHighLighted(GraphicsEditor editor, Object object, Object newHighlight);

}
