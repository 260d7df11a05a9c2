/*
 * Empty component with no layout manager, so children must be positioned by their own bounds.
 */
package com.zalvevio.framework.general;

import javax.swing.JComponent;

public class ClcGlassPane extends JComponent {
    private static final long serialVersionUID = 1L;

	public ClcGlassPane() {
        setLayout(null);
	}
}
