/*
 * Invisible handle on the edge between two scrollbar segments, resizing them by moving weight
 * between their ViewBounds. On press the listener records the pointer, both scrollbar sizes and
 * both weights; each drag step measures the pointer change from those values, clamps it and splits
 * the combined weight by the new pixel sizes, then revalidates the scroll pane.
 */
package com.zalvevio.api.clc.graphics.framework;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MouseInputAdapter;

public final class ViewBoundsDragger extends JLabel {
	private static final long serialVersionUID = 2691253812737744341L;

	private static final int DRAGGER_SIZE = 4;
	/**
	 * Each segment keeps at least twice the larger of 17 pixels and the scrollbar width from
	 * UIManager.
	 */
	private static final int MINIMUM_SCROLLPANE_SIZE = 2 * Math.max(17, UIManager.getInt("Scrollbar.width"));

	private final ClcScrollPane scrollPane;
	private final ViewBounds previous;
	private final ViewBounds next;
	private final boolean isHorizontal;

	public ViewBoundsDragger(ClcScrollPane scrollPane, ViewBounds previous, ViewBounds next) {
		this.scrollPane = scrollPane;
		this.previous = previous;
		this.next = next;

		// The previous scrollbar's orientation sets the drag axis and the cursor.
		isHorizontal = previous.scrollBar.getOrientation() == JScrollBar.HORIZONTAL;

		// Set cursors
		setCursor(Cursor.getPredefinedCursor(isHorizontal ? Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR));

		// Add listeners
		DragListener listener = new DragListener();
		addMouseListener(listener);
		addMouseMotionListener(listener);
	}

	public void setBounds() {
		if (isHorizontal) {
			// Centres the handle on the next scrollbar's leading edge, spanning its preferred
			// thickness.
			setBounds(next.scrollBar.getX() - (DRAGGER_SIZE / 2), next.scrollBar.getY(), DRAGGER_SIZE, next.scrollBar.getPreferredSize().height);
		} else {
			setBounds(next.scrollBar.getX(), next.scrollBar.getY() - (DRAGGER_SIZE / 2), next.scrollBar.getPreferredSize().width, DRAGGER_SIZE);
		}
	}

	public void setVisibility() {
		setVisible(previous.scrollBar.isVisible() || next.scrollBar.isVisible());
	}

	/**
	 * Paints nothing; the label is only a hit area that shows the resize cursor.
	 */
	@Override
	protected void paintComponent(Graphics g) {}

	private final class DragListener extends MouseInputAdapter {
		private int dragStart;
		private int previousSizeStart;
		private int nextSizeStart;
		private double previousWeightStart;
		private double nextWeightStart;

		@Override
		public void mousePressed(MouseEvent e) {
			e.consume();

			Point d = SwingUtilities.convertPoint(ViewBoundsDragger.this, e.getPoint(), scrollPane);
			if (isHorizontal) {
				dragStart = d.x;
				previousSizeStart = previous.scrollBar.getWidth();
				nextSizeStart = next.scrollBar.getWidth();
			} else {
				dragStart = d.y;
				previousSizeStart = previous.scrollBar.getHeight();
				nextSizeStart = next.scrollBar.getHeight();
			}

			previousWeightStart = previous.getWeight();
			nextWeightStart = next.getWeight();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			e.consume();

			Point d = SwingUtilities.convertPoint(ViewBoundsDragger.this, e.getPoint(), scrollPane);
			// Measured from the press, so each step recomputes sizes from the start state instead
			// of adding up.
			int delta = isHorizontal ? (d.x - dragStart) : (d.y - dragStart);
			// A negative delta shrinks the previous segment; it is limited so that segment keeps
			// the minimum size and the next one grows no larger than its content.
			if (0 > delta) {
				// Make sure that the scrollpanes do not become too small
				if (previousSizeStart + delta < MINIMUM_SCROLLPANE_SIZE) {
					delta = MINIMUM_SCROLLPANE_SIZE - previousSizeStart;
				}

				// Also make sure that moving the divider does not force scaling of the nextScroll pane
				if (next.getSize() < (nextSizeStart - delta)) {
					delta = nextSizeStart - (int) Math.ceil(next.getSize());
				}
			} else if (0 < delta) {
				// Make sure that the scrollpanes do not become too small
				if (nextSizeStart - delta < MINIMUM_SCROLLPANE_SIZE) {
					// Mirror case: the next segment keeps the minimum and the previous one grows
					// no larger than its content.
					delta = nextSizeStart - MINIMUM_SCROLLPANE_SIZE;
				}

				// Also make sure that moving the divider does not force scaling of the previous pane
				if (previous.getSize() < previousSizeStart + delta) {
					delta = (int) Math.ceil(previous.getSize()) - previousSizeStart;
				}
			}

			// New sizes
			int previousH = previousSizeStart + delta;
			int nextH = nextSizeStart - delta;

			// The weights must still add up, while still permitting changes to ripple through
			double wa = previousWeightStart + nextWeightStart;
			int pa = previousSizeStart + nextSizeStart;

			// Scaling the combined weight by each new pixel share keeps the total fixed: sizes 300
			// and 200, weights 1 and 1, and delta +50 give sizes 350 and 150 and weights 1.4 and
			// 0.6.
			previous.setWeight(wa * previousH / pa);
			next.setWeight(wa * nextH / pa);

			// Revalidate and repaint the scrollpane
			scrollPane.revalidate();
			scrollPane.repaint();
		}

		/**
		 * The remaining handlers only consume their events.
		 */
		@Override
		public void mouseEntered(MouseEvent e) {
			e.consume();
		}

		@Override
		public void mouseExited(MouseEvent e) {
			e.consume();
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			e.consume();
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			e.consume();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			e.consume();
		}
	}
}
