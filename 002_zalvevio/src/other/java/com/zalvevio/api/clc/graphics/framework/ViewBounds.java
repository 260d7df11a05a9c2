/*
 * Models one scrollable segment of an axis: raw content limits, a position in content units, a
 * layout weight and the JScrollBar showing it. Limits read through getMinLimit and getMaxLimit are
 * clamped into the canvas extent for the scrollbar's orientation once init has set the scroll
 * pane. setPosition and getSize read the scroll pane and scrollbar, so init must run before them.
 * setPosition writes the scroll model, and the adjustment listener turns scrollbar moves back into
 * positions; isChanging keeps the first from triggering the second.
 */
package com.zalvevio.api.clc.graphics.framework;

import java.awt.Container;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollBar;

public class ViewBounds {

	// Index of this ViewBounds in its scroll pane.
	public int num;

	private double minLimit;
	private double maxLimit;

	public double lastMinLimit;

	// Position of the ViewBounds
	private double position;

	// To help with not triggering change actions of the scrollbar when it
	// boundschanges.
	private boolean isChanging = false;

	private List<BoundsListener> listeners;

	private double weight;

	// Which boundary is considered the default position.
	private final boolean minIsDefaultPosition;
	private boolean isRubber;

	private double defaultPos;
	private boolean hasNonBorderDefaultPosition;

	// The object responsible for resizing this (if null it is not resizable).
	public ViewBoundsDragger dragger;

	private ClcScrollPane scrollPane;
	public JScrollBar scrollBar;

	public ViewBounds(double minLimit, double maxLimit, double weight) {
		this(minLimit, maxLimit, weight, true);
	}

	public ViewBounds(double minLimit, double maxLimit, double weight,
			boolean minIsDefaultPosition) {
		this.minLimit = minLimit;
		// scrollPane is still null here, so this is the raw minimum limit.
		this.lastMinLimit = getMinLimit();
		this.maxLimit = maxLimit;
		this.weight = weight;

		this.minIsDefaultPosition = minIsDefaultPosition;
		this.hasNonBorderDefaultPosition = false;

		position = getDefaultPosition();

		listeners = new ArrayList<BoundsListener>();
	}

	public void addBottomComponents(Container contents) {
		contents.add(scrollBar);
	}

	public void addTopComponents(Container contents) {
		if (dragger != null) {
			contents.add(dragger);
		}
	}

	public void setPositionToDefault() {
		setPosition(getDefaultPosition());
	}

	public void setDefaultPosition(double defaultPosition) {
		this.hasNonBorderDefaultPosition = true;
		this.defaultPos = defaultPosition;
	}

	/**
	 * A default set through setDefaultPosition wins; otherwise minIsDefaultPosition picks the
	 * minimum or the maximum limit.
	 */
	private double getDefaultPosition() {
		return hasNonBorderDefaultPosition ? defaultPos
				: (minIsDefaultPosition ? getMinLimit() : getMaxLimit());
	}

	public void setRubber(boolean rubber) {
		isRubber = rubber;
	}

	public boolean isRubber() {
		return isRubber;
	}

	@Override
	public String toString() {
		return "ViewBounds["
				+ minLimit
				+ "-"
				+ maxLimit
				+ ", "
				+ getMinLimit()
				+ "-"
				+ getMaxLimit()
				+ ", "
				+ position
				+ ", "
				+ (scrollBar == null ? "no scrollbar" : (scrollBar
						.getOrientation() == JScrollBar.VERTICAL ? "vertical"
						: "horizontal")) + "]";
	}

	public void init(final ClcScrollPane scrollPane, int orientation, int num,
			ViewBounds previousBounds) {
		this.num = num;
		this.scrollPane = scrollPane;

		scrollBar = new JScrollBar(orientation);

		// The first segment gets no dragger; each later one gets a dragger on the edge it shares
		// with the segment before it.
		dragger = previousBounds == null ? null : new ViewBoundsDragger(
				scrollPane, previousBounds, this);

		scrollBar.setModel(new DoubleBoundedRangeModel());
		final ClcCanvas canvas = scrollPane.getCanvas();

		// Tell canvas we are draging so it won't draw a selection area
		MouseAdapter simpleDragHandler = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				canvas.simpleDrawStart();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				canvas.simpleDrawEnd();
			}
		};
		scrollBar.addMouseListener(simpleDragHandler);

		// The same handler goes on each child component, because a press on a child reaches that
		// child and not the scrollbar.
		for (int i = 0, cnum = scrollBar.getComponentCount(); i < cnum; i++) {
			scrollBar.getComponent(i).addMouseListener(simpleDragHandler);
		}

		scrollBar.addAdjustmentListener(new AdjustmentListener() {

			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				// Skips events caused by setPosition writing the model, which would otherwise
				// overwrite the position it just set.
				if (isChanging)
					return;

				double percent = 0;
				DoubleBoundedRangeModel m = (DoubleBoundedRangeModel) scrollBar
						.getModel();
				// percent is the value's share of the range the model can scroll through (its
				// maximum minus its extent). diff is the content size minus the visible pixels,
				// and dividing by the zoom gives content units: limits 0..1000 at zoom 2 give size
				// 2000, a 400-pixel bar gives diff 1600, and percent 0.5 gives position 400.
				if (m.getDoubleValue() > 0) {
					percent = m.getDoubleValue()
							/ (m.getDoubleMaximum() - m.getDoubleExtent());
				}

				double scale = canvas.getZoomFactor();
				double diff;
				if (scrollBar.getOrientation() == JScrollBar.HORIZONTAL) {
					diff = getSize() - scrollBar.getWidth();
				} else {
					diff = getSize() - scrollBar.getHeight();
				}

				ViewBounds.this.setPosition(getMinLimit() + diff * percent
						/ scale);
				scrollPane.repaint();

			}

		});
	}

	public double getPosition() {
		return position;
	}

	/**
	 * No clamping, scrollbar update or listener notification.
	 */
	public void forcePosition(double pos) {
		position = pos;
	}

	public void setPosition(double pos) {
		double scale = scrollPane.getCanvas().getZoomFactor();
		double min = getMinLimit();
		double max = getMaxLimit();
		int size;
		if (scrollBar.getOrientation() == JScrollBar.HORIZONTAL) {
			size = scrollBar.getWidth();
		} else {
			size = scrollBar.getHeight();
		}

		// The visible window is size divided by zoom in content units: limits 0..1000, zoom 2 and
		// a 400-pixel bar give 200 units, so 900 becomes 800 and the model value becomes 0.8 of
		// its maximum.
		if (pos + size / scale > max) {
			pos = max - size / scale;
		}

		// Checked after the maximum, so a window wider than the limits falls back to the minimum.
		if (pos < min) {
			pos = min;
		}
		// NaN fails both comparisons above, so it is caught here.
		if (Double.isNaN(pos)) {
			pos = min;
		}

		position = pos;

		isChanging = true;

		DoubleBoundedRangeModel model = (DoubleBoundedRangeModel) scrollBar
				.getModel();
		model.setDoubleValue(model.getDoubleMaximum() * (pos - min)
				/ (max - min));

		isChanging = false;

		firePositionChanged();
	}

	public double getMinLimit() {
		return adjust(minLimit);
	}

	public void setMinLimit(double min) {
		minLimit = min;
	}

	public double getMaxLimit() {
		return adjust(maxLimit);
	}

	public void setMaxLimit(double max) {
		maxLimit = max;
	}

	public void setWeight(double w) {
		weight = w;
	}

	public double getWeight() {
		return weight;
	}

	public void addBoundsListener(BoundsListener listener) {
		listeners.add(listener);
	}

	public void firePositionChanged() {
		for (BoundsListener listener : listeners) {
			listener.positionChanged();
		}
	}

	/**
	 * Clamped limit span times the canvas zoom, in pixels.
	 */
	public double getSize() {
		return scrollPane.getCanvas().getZoomFactor()
				* (getMaxLimit() - getMinLimit());
	}

	/**
	 * Without a scroll pane the raw value is returned.
	 */
	private double adjust(double value) {
		if (scrollPane == null) {
			return value;
		}

		ClcCanvas canvas = scrollPane.getCanvas();
		if (scrollBar.getOrientation() == JScrollBar.HORIZONTAL) {
			return adjust(value, canvas.minX, canvas.maxX);
		} else {
			return adjust(value, canvas.minY, canvas.maxY);
		}
	}

	private double adjust(double value, double min, double max) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}
}
