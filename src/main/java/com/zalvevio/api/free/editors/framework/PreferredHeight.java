package com.zalvevio.api.free.editors.framework;

/**
 * A table cell renderer that can tell the height it needs for a cell without the table preparing
 * the renderer for it.
 */
public interface PreferredHeight {

	/**
	 * @param row the view row
	 * @param col the view column
	 * @return the height in pixels the cell needs
	 */
	public int getPreferredHeight(int row, int col);
}
