/*
 * Callback interface for clicks, popups, entering and exiting on a label, each given its LabelInfo
 * and MouseEvent.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import java.awt.event.MouseEvent;

public interface SequenceNameListener {
	void click(LabelInfo labelInfo, MouseEvent e) ;
	void popup(LabelInfo labelInfo, MouseEvent e);
	void mouseEntered(LabelInfo labelInfo, MouseEvent e);
	void mouseExited2(LabelInfo labelInfo, MouseEvent e);
}
