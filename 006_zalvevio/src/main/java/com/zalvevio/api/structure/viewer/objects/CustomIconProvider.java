/*
 * Lets an object supply its own open, close and leaf icons and say whether it is checkable.
 */
package com.zalvevio.api.structure.viewer.objects;

import javax.swing.Icon;

public interface CustomIconProvider {

	public boolean providesCustomIcons();
	public Icon getOpenIcon();
	public Icon getCloseIcon();
	public Icon getLeafIcon();
	public boolean isCheckable();
}
