/*
 * Lays out a ClcScrollPane as a grid of ClcCanvasViews, one column per horizontal ViewBounds and
 * one row per vertical ViewBounds, with a scrollbar under each column and beside each row.
 * layoutContainer removes the border insets, decides whether to reserve scrollbar strips, splits
 * the width and height among the bounds with getSizes, then places the views and sets the
 * scrollbar models, increments and bounds. The views list needs columns times rows entries in
 * row-major order, because placeViews takes one per cell.
 */
package com.zalvevio.api.clc.graphics.framework;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * Layout implementation for displaying ClcCanvasViews with ViewDraggers.
 *
 */
public class ClcScrollPaneLayout implements LayoutManager {

	@Override
	public void removeLayoutComponent(final Component comp) {}

	@Override
	public void addLayoutComponent(final String name, final Component comp) {}

	@Override
	public Dimension minimumLayoutSize(final Container parent) {
		// The minimum and preferred sizes are a fixed 80 by 80 pixels, whatever the content.
		return new Dimension(80, 80);
	}

	@Override
	public Dimension preferredLayoutSize(final Container parent) {
		return new Dimension(80, 80);
	}

	@Override
	public void layoutContainer(final Container parent) {
		final ClcScrollPane scrollPane = (ClcScrollPane) parent;
		final List<ClcCanvasView> views = scrollPane.getViews();
		final List<ViewBounds> horizontalViewBounds = scrollPane.getHorizontalViewBounds();
		final List<ViewBounds> verticalViewBounds = scrollPane.getVerticalViewBounds();

		final double zoomFactor = scrollPane.getCanvas().getZoomFactor();
		// The first bounds' scrollbar sets the strip size for all of them, so each list needs at
		// least one entry.
		final int prefScrollHeight = horizontalViewBounds.get(0).scrollBar.getPreferredSize().height;
		final int prefScrollWidth = verticalViewBounds.get(0).scrollBar.getPreferredSize().width;

		int height = parent.getHeight();
		int width = parent.getWidth();
		int horPos = 0;
		int verPos = 0;
		final Border border = ((JComponent) parent).getBorder();
		if (border != null) {
			final Insets insets = border.getBorderInsets(parent);
			height -= insets.top + insets.bottom;
			width -= insets.left + insets.right;
			horPos = insets.left;
			verPos = insets.top;
		}
		boolean needsHorizontalScrollbarSpace = scrollPane.isReserveSpaceForHorizontalScrollBars() || !isRoom(horizontalViewBounds, width);
		boolean needsVerticalScrollbarSpace = scrollPane.isReserveSpaceForVerticalScrollBars() || !isRoom(verticalViewBounds, height);
		if (!needsHorizontalScrollbarSpace && needsVerticalScrollbarSpace) {
			needsHorizontalScrollbarSpace = isRoom(horizontalViewBounds, width - prefScrollWidth);
		} else if (needsHorizontalScrollbarSpace && !needsVerticalScrollbarSpace) {
			needsVerticalScrollbarSpace = isRoom(verticalViewBounds, height - prefScrollHeight);
		}
		if (needsHorizontalScrollbarSpace) {
			height -= prefScrollHeight;
		}
		if (needsVerticalScrollbarSpace) {
			width -= prefScrollWidth;
		}
		// Sizes are computed after the strips are removed, so views and scrollbars share the same
		// width and height.
		final int[] horSizes = getSizes(horizontalViewBounds, width);
		final int[] verSizes = getSizes(verticalViewBounds, height);
		placeViews(views, horPos, verPos, horSizes, verSizes);
		// Horizontal scrollbars go directly below the views, inside the strip left by reducing
		// height.
		placeScrollbars(horizontalViewBounds, horPos, horSizes, verPos + height, zoomFactor, scrollPane);
		placeScrollbars(verticalViewBounds, verPos, verSizes, horPos + width, zoomFactor, scrollPane);
	}

	/**
	 * Content fits when the bounds' sizes sum to at most the space; sizes 300 and 200 fit in 500
	 * but not in 499.
	 */
	private boolean isRoom(final List<ViewBounds> bounds, final int available) {
		int total = 0;
		for (final ViewBounds vb: bounds) {
			total += vb.getSize();
		}
		return total <= available;
	}

	/**
	 * Cell (row j, column i) gets width horSizes[i] and height verSizes[j], placed after the cells
	 * to its left and above.
	 */
	private void placeViews(final List<ClcCanvasView> views, final int horPos, final int verPos, final int[] horSizes, final int[] verSizes) {
		final Iterator<ClcCanvasView> iter = views.iterator();
		int v = verPos;
		for (int j = 0; j < verSizes.length; j++) {
			int h = horPos;
			for (int i = 0; i < horSizes.length; i++) {
				final Component comp = iter.next();
				comp.setBounds(h, v, horSizes[i], verSizes[j]);
				h += horSizes[i];
			}
			v += verSizes[j];
		}
	}

	private void placeScrollbars(final List<ViewBounds> viewBounds, int pos, final int[] sizes, final int position, final double zoomFactor, final ClcScrollPane scrollPane) {
		final Iterator<ViewBounds> iter = viewBounds.iterator();
		for (int i = 0; i < sizes.length; i++) {
			final ViewBounds vb = iter.next();
			//preserve position and don't allow it to change, even if we change range and extent
			final double p = vb.getPosition();
			final JScrollBar scrollBar = vb.scrollBar;
			final double maxSize = vb.getSize();
			// A scrollbar shows only when its content is larger than its pane; the extent is
			// capped at the pane, so content 1000 in a pane of 400 gives extent 400 of maximum
			// 1000.
			scrollBar.setVisible(maxSize > sizes[i]);
			final double newExtent = Math.min(maxSize, sizes[i]);
			final DoubleBoundedRangeModel dbrm = (DoubleBoundedRangeModel) scrollBar.getModel();
			dbrm.setDoubleRangeProperties(0.0, newExtent, maxSize, false);
			// The increments pass through toInt because the model maps the scrollbar's int range
			// onto the doubles; a block step is a page less one unit step.
			scrollBar.setUnitIncrement(dbrm.toInt(scrollPane.getStepAmount() * zoomFactor));
			scrollBar.setBlockIncrement(dbrm.toInt(newExtent - scrollPane.getStepAmount() * zoomFactor));
			vb.setPosition(p);
			if (scrollBar.getOrientation() == SwingConstants.HORIZONTAL) {
				scrollBar.setBounds(pos, position, sizes[i], scrollBar.getPreferredSize().height);
			} else {
				scrollBar.setBounds(position, pos, scrollBar.getPreferredSize().width, sizes[i]);
			}

			// Each dragger is placed after its scrollbar has its new bounds. Visibility is set in
			// a separate pass, only after every dragger has been placed.
			final ViewBoundsDragger dragger = vb.dragger;
			if (dragger != null) {
				dragger.setBounds();
			}

			pos += sizes[i];

		}
		for (final ViewBounds vb: viewBounds) {
			if (vb.dragger != null) {
				vb.dragger.setVisibility();
			}
		}
	}

	/**
	 * Splits the available pixels in proportion to the weights. Rubber bounds come first, then
	 * others by increasing size, with num as a stable tiebreak. Results are indexed by num, so
	 * nums must be 0 to n-1. Example: 300 pixels, weights 1 and 1, rubber num 1, fixed size 100
	 * num 0: the rubber gets 150, the fixed share 150 is capped to 100, and the 50 left go to
	 * index 1, giving 100 and 200.
	 */
	private int[] getSizes(final List<ViewBounds> bounds, int available) {
		//sort scrollbars: first the rubber ones, then in order of increasing size
		final List<ViewBounds> orderedList = new ArrayList<>(bounds);
		final Comparator<ViewBounds> comparator = new Comparator<ViewBounds> () {
			@Override
			public int compare(final ViewBounds vb1, final ViewBounds vb2) {
				if (vb1.isRubber() && !vb2.isRubber()) {
					return -1;
				} else if (vb2.isRubber() && !vb1.isRubber()) {
					return 1;
				} else {
					// Smaller content is handled first, so when capped panes are reduced the
					// pixels they free pass to the larger ones.
					final int c = Double.compare(vb1.getSize(), vb2.getSize());
					if (c != 0) {
						return c;
					} else {
						return vb1.num - vb2.num;
					}
				}
			}
		};
		Collections.sort(orderedList, comparator);
		double totalWeight = 0.0;
		for (final ViewBounds vb : orderedList) {
			totalWeight += vb.getWeight();
		}
		final int[] sizes = new int[bounds.size()];
		Iterator<ViewBounds> i = orderedList.iterator();
		while (i.hasNext()) {
			final ViewBounds vb = i.next();
			/*
			 * Each pane gets its weighted share of the space that is still
			 * available, so rounding errors are carried over to the remaining panes.
			 */
			int size = (int) Math.round(vb.getWeight() / totalWeight * available);

			// A rubber bound's cap equals its own share, so it is never reduced.
			final double maxSize = vb.isRubber() ? size : vb.getSize();
			if (size > maxSize) {
				//size cannot be larger than scroll size. So we reduce the
				//size, but we have to round in the correct direction
				//in order not to lose width if all panes request more than available
				size = (int) Math.ceil(maxSize);
			}
			sizes[vb.num] = size;
			available -= size;
			totalWeight -= vb.getWeight();
		}
		sizes[bounds.size() - 1] += available;//give any remaining pixels to the last pane
		return sizes;
	}
}
