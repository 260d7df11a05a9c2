/*
 * Provides a borderless progress bar whose height comes from a field, 4 px by default, instead of
 * its laid-out bounds. The bar reports zero insets, and a custom basic UI removes cell spacing and
 * takes the preferred inner height from that field. On macOS the UI also makes the bar opaque with
 * a light grey background.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.tools.Platform;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JProgressBar;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class ThinProgressBar extends JProgressBar {
	private int height = 4;

	private static final long serialVersionUID = 7295001348014147521L;

	public ThinProgressBar(int min, int max){
		super(min, max);
		setBorder(null);
		setBorderPainted(false);
		setForeground(new Color(59, 204, 49));
		setBackground(Color.LIGHT_GRAY);
		// At construction getWidth is still the layout width of 0, and getHeight returns the
		// field, so the preferred size starts as 0 by 4.
		setPreferredSize(new Dimension(getWidth(), getHeight()));

		BasicProgressBarUI ui = new BasicProgressBarUI(){


			@Override
			protected int getCellSpacing(){	        	
				return 0;
			}

			@Override
			protected Dimension getPreferredInnerHorizontal() {
				Dimension d = ThinProgressBar.this.getPreferredSize();
				// The UI asks the bar for its preferred size and replaces the height with the
				// field, so setHeight affects later size queries.
				d.height = height;
				return d;
			}

			@Override
			protected void installDefaults() {
				super.installDefaults();
		        if (Platform.isMacOSX()) {
		            progressBar.setOpaque(true);
		            progressBar.setBackground(Color.LIGHT_GRAY);
		        }
			}

		};

		setUI(ui);
	}

	public ThinProgressBar(){
		this(0, 99);
	}



	@Override
	public Insets getInsets() {
		return new Insets(0, 0, 0, 0);
	}

	public void setHeight(int height) {
		this.height = height;

	}

	@Override
	public int getHeight() {
		return height;
	}

}
