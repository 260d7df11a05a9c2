/*
 * Panel whose preferred height depends on where it sits. When docked, it is capped by a supplier's
 * maximum height. When inside a PaletteDetachedDialog, it takes the dialog's height minus the
 * height reserved for other content. Constructors take either a supplier or a fixed int, which is
 * wrapped in a constant supplier.
 */
package com.zalvevio.api.clc.gui.palette;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class MaxHeightWhenDockedPanel extends JPanel {

	public interface MaxHeightSupplier {
		public int getMaxHeight();
	}
	
	static private class ConstantMaxHeightSupplier implements MaxHeightSupplier {

		private final int maxHeight;
		
		public ConstantMaxHeightSupplier(int maxHeight) {
			this.maxHeight = maxHeight;
		}
		
		@Override
		public int getMaxHeight() {
			return maxHeight;
		}
		
	}
	
	private static final long serialVersionUID = 1L;
	private final MaxHeightSupplier maxHeightSupplier;
	/**
	 * Stays 0 until set, so a detached panel then takes the full window height.
	 */
	private int heightOfOthersInDetachedWindow;
	
	public MaxHeightWhenDockedPanel(LayoutManager layout, MaxHeightSupplier maxHeightSupplier) {
		super(layout);
		this.maxHeightSupplier = maxHeightSupplier;
	}
	
	public MaxHeightWhenDockedPanel(LayoutManager layout, int maxHeight) {
		this(layout, new ConstantMaxHeightSupplier(maxHeight));
	}
	
	/**
	 * Without a layout argument, JPanel's default layout manager is used.
	 */
	public MaxHeightWhenDockedPanel(MaxHeightSupplier maxHeightSupplier) {
		this.maxHeightSupplier = maxHeightSupplier;
	}
	
	public MaxHeightWhenDockedPanel(int maxHeight) {
		this(new ConstantMaxHeightSupplier(maxHeight));
	}
	
	public boolean isDocked() {
		Window window = SwingUtilities.getWindowAncestor(this);
		// A panel with no window ancestor also counts as docked, since null is not an instance of
		// the dialog.
		return !(window instanceof PaletteDetachedDialog);
	}
	
	public Dimension getPreferredSize() {
		Dimension preferredSize = super.getPreferredSize();
		if(isDocked()) {
			int maxHeight = maxHeightSupplier.getMaxHeight();
			// Width is kept and only height is capped: preferred 500 with max 200 returns height
			// 200.
			if(preferredSize.height > maxHeight) {
				return new Dimension(preferredSize.width, maxHeight);
			} else {
				return preferredSize;
			}
		} else {
			Window window = SwingUtilities.getWindowAncestor(this);
			Dimension windowSize = window.getSize();
			// For example, a 600-pixel-high dialog with 150 for other content gives 450, whatever
			// the content's own preferred height is.
			int heightByWindow = windowSize.height - heightOfOthersInDetachedWindow;
			return new Dimension(preferredSize.width, heightByWindow);
		}
	}
	
	public void setHeightOfOthersInDetachedWindow(int heightOfOthersInDetachedWindow) {
		this.heightOfOthersInDetachedWindow = heightOfOthersInDetachedWindow;
	}
}
