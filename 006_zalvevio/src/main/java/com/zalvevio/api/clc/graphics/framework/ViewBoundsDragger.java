/*
 * An invisible drag handle on the leading edge of the next scroll bar, placed between two adjacent
 * ViewBounds on the same axis. A press records the pointer coordinate in scroll pane space,
 * together with both bars' pixel lengths and weights. A drag moves pixels from one bar to the
 * other and clamps the move so neither bar drops below a minimum or grows past its content's
 * on-screen size. It then divides the combined starting weight in proportion to the new lengths
 * and re-lays out the scroll pane. The owner calls setBounds and setVisibility after layout and
 * visibility changes.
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

/**
 * A widget which sits between a new ViewBounds and an old ViewBounds.
 * Lets the user drag to share the space between the two.
 */
public final class ViewBoundsDragger extends JLabel {
	private static final long serialVersionUID = 2691253812737744341L;
	private static final int DRAGGER_SIZE = 4;
	private static final int MINIMUM_SCROLLPANE_SIZE;

	static {
		// UIManager.getInt yields 0 when the key has no integer value, so the max with 17 keeps
		// the minimum at 34 or more.
		int width = UIManager.getInt("Scrollbar.width");
		MINIMUM_SCROLLPANE_SIZE = 2*Math.max(17,width); // Enough to show both scroll bars
	}
	private final ClcScrollPane scrollPane;
	private final ViewBounds previous, next;
	private final boolean isHorizontal;

	public ViewBoundsDragger(ClcScrollPane scrollPane, ViewBounds previous, ViewBounds next) {
		this.scrollPane = scrollPane;
		this.previous = previous;
		this.next = next;
		// previous.scrollBar must already exist; its orientation decides the cursor and which
		// coordinate the drag uses.
		this.isHorizontal = previous.scrollBar.getOrientation() == JScrollBar.HORIZONTAL;
		setCursor(Cursor.getPredefinedCursor(isHorizontal ? Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR));
		final DragListener dragListener = new DragListener();
		addMouseListener(dragListener);
		addMouseMotionListener(dragListener);
	}

	/**
	 * Call when next has changed size. Places the dragger on the leading edge of next's scroll bar.
	 */
	public void setBounds() {
		if (isHorizontal) {
			// Subtracting 2 centres the 4-pixel handle on next's leading edge, spanning x-2 to
			// x+2.
			setBounds(next.scrollBar.getX() - 2, next.scrollBar.getY(), DRAGGER_SIZE, next.scrollBar.getPreferredSize().height);
		} else {
			setBounds(next.scrollBar.getX(), next.scrollBar.getY() - 2, next.scrollBar.getPreferredSize().width, DRAGGER_SIZE);
		}
	}

	/**
	 * Call when next has changed visibility.
	 */
	public void setVisibility() {
		// Visible when either bar shows, hidden only when both are hidden.
		setVisible(previous.scrollBar.isVisible() || next.scrollBar.isVisible());
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Nothing is painted; the label only serves as a drag handle
	}

	private final class DragListener extends MouseInputAdapter {
		private int dragStart, previousSizeStart, nextSizeStart;
		private double previousWeightStart, nextWeightStart;

		@Override
		public void mousePressed(MouseEvent event) {
			event.consume();
			// Points are taken in scroll pane coordinates because revalidation moves the dragger
			// during a drag, which would shift a local origin.
			final Point scrollPanePoint = SwingUtilities.convertPoint(ViewBoundsDragger.this, event.getPoint(), scrollPane);
			if (isHorizontal) {
				dragStart = scrollPanePoint.x;
				previousSizeStart = previous.scrollBar.getWidth();
				nextSizeStart = next.scrollBar.getWidth();
			} else {
				dragStart = scrollPanePoint.y;
				previousSizeStart = previous.scrollBar.getHeight();
				nextSizeStart = next.scrollBar.getHeight();
			}
			previousWeightStart = previous.getWeight();
			nextWeightStart = next.getWeight();
		}

		@Override
		public void mouseDragged(MouseEvent event) {
			event.consume();
			//update all the bounds based on the change in weight
			final Point scrollPanePoint = SwingUtilities.convertPoint(ViewBoundsDragger.this, event.getPoint(), scrollPane);
			int delta = isHorizontal ? scrollPanePoint.x - dragStart : scrollPanePoint.y - dragStart;
			// Example: bar lengths 100 and 200, minimum 34, delta -80. 100-80 is below 34, so
			// delta becomes -66. If next's content is only 250 pixels, which is under 266, delta
			// becomes -50, giving lengths 50 and 250.
			if (delta < 0) {
				if (previousSizeStart + delta < MINIMUM_SCROLLPANE_SIZE) {
					delta = MINIMUM_SCROLLPANE_SIZE - previousSizeStart;
				}
				if (next.getSize() < nextSizeStart - delta) {
					delta = nextSizeStart - (int) Math.ceil(next.getSize());
				}
			} else if (0 < delta) {
				if (nextSizeStart - delta < MINIMUM_SCROLLPANE_SIZE) {
					delta = nextSizeStart - MINIMUM_SCROLLPANE_SIZE;
				}
				if (previous.getSize() < previousSizeStart + delta) {
					delta = (int) Math.ceil(previous.getSize()) - previousSizeStart;
				}
			}
			// These are the target pixel lengths after clamping; they are used only to form the
			// weight ratio below.
			final int newPreviousSize = previousSizeStart + delta;
			final int newNextSize = nextSizeStart - delta;
			final double totalWeightStart = previousWeightStart + nextWeightStart;
			final int totalSizeStart = previousSizeStart + nextSizeStart;
			//proportional update will work with pixels or graph values
			previous.setWeight(totalWeightStart*newPreviousSize/totalSizeStart);
			next.setWeight(totalWeightStart*newNextSize/totalSizeStart);
			// The revalidate call makes the layout size the bars from the new weights.
			ViewBoundsDragger.this.scrollPane.revalidate();
			ViewBoundsDragger.this.scrollPane.repaint();
		}

		/**
		 * The remaining handlers only mark their events consumed.
		 */
		@Override
		public void mouseEntered(MouseEvent event) {
			event.consume();
		}

		@Override
		public void mouseExited(MouseEvent event) {
			event.consume();
		}

		@Override
		public void mouseMoved(MouseEvent event) {
			event.consume();
		}

		@Override
		public void mouseClicked(MouseEvent event) {
			event.consume();
		}

		@Override
		public void mouseReleased(MouseEvent event) {
			event.consume();
		}
	}
}
