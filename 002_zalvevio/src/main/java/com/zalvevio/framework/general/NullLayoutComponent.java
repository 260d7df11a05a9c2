/*
 * A plain lightweight container whose children need explicit positions and sizes.
 */
package com.zalvevio.framework.general;

import javax.swing.JComponent;

public class NullLayoutComponent extends JComponent {

	private static final long serialVersionUID = 1L;

	public NullLayoutComponent() {
		super();
		setLayout(null);
	}
}
