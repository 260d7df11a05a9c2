/*
 * A borderless green-on-gray JProgressBar whose height comes from barHeight, 4 pixels by default,
 * with no cell spacing or insets.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.tools.Platform;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JProgressBar;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Small progressbar if needed.
 */
public class SlimProgressBar extends JProgressBar {

	private int barHeight = 4;

	private static final long serialVersionUID = 7295001348014147521L;

	public SlimProgressBar(int min, int max) {
		super(min, max);
		setBorder(null);
		setBorderPainted(false);
		setForeground(new Color(59, 204, 49)); 
		setBackground(Color.LIGHT_GRAY);
		// getHeight is overridden to return barHeight, and that field is set before this body
		// runs, so the preferred height set here is 4.
		setPreferredSize(new Dimension(getWidth(), getHeight()));
		setUI(new BasicProgressBarUI() {

			@Override
			protected int getCellSpacing() {
				return 0;
			}

			@Override
			protected Dimension getPreferredInnerHorizontal() {
				// Width follows the bar's preferred size while height is forced to barHeight.
				Dimension preferredSize = SlimProgressBar.this.getPreferredSize();
				preferredSize.height = barHeight;
				return preferredSize;
			}

			@Override
			protected void installDefaults() {
				super.installDefaults();

				// Reapplied after the look and feel installs its defaults, so on macOS the gray
				// background is actually painted.
				if (Platform.isMacOSX()) {
					progressBar.setOpaque(true);
					progressBar.setBackground(Color.LIGHT_GRAY);
				}
			}
		});
	}

	public SlimProgressBar() {
		// Range 0 to 99.
		this(0, 99);
	}

	@Override
	public Insets getInsets() {
		return new Insets(0, 0, 0, 0);
	}

    /**
	 * Sets the height of the progressbar.
	 * @param height
	 */
	public void setBarHeight(int height) {
		barHeight = height;
	}

	@Override
	public int getHeight() {
		return barHeight;
	}
}
