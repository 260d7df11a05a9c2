/*
 * Holds one axis of scrolling state: a double view position between a min and a max limit, a
 * JScrollBar whose DoubleBoundedRangeModel mirrors that position, and an optional dragger that
 * splits space with the previous instance on the same axis. Once init has attached a scroll pane,
 * the limits are clamped to the canvas range on the scrollbar's axis. Scrollbar moves become a
 * fraction of the scroll travel and then a position. setPosition clamps a position, writes it back
 * into the model while isChanging blocks re-entry, and then notifies BoundsListeners. init must
 * run before setPosition, getSize or any scrollbar event, because they use scrollPane and
 * scrollBar.
 */
package com.zalvevio.api.clc.graphics.framework;

import java.awt.Container;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JScrollBar;

/**
 * Helper class for ClcScrollPane. This is scrollbar, plus
 * information about what it is scrolling, plus double to int
 * rounding stuff.
 */

public class ViewBounds implements ViewBoundsIF
{
	private ClcScrollPane scrollPane;
	/**
	 * Set in the constructor while scrollPane is still null, so it holds the raw minimum; no other
	 * line in this class writes it.
	 */
	public double lastMinLimit;
	public int num;
	/** This is the actual scrollbar drawn on the screen. */
	public JScrollBar scrollBar;
	public ViewBoundsDragger dragger;
	private double minLimit, maxLimit, position;
	/**
	 * True only while setPosition writes the model, so the adjustment listener skips the event
	 * that write causes.
	 */
	private boolean isChanging = false;
	private List<BoundsListener> listeners;
	private double weight;
	/**
	 * Chooses the min limit (true) or the max limit (false) as the default position when
	 * setDefaultPosition has not been called.
	 */
	private final boolean minIsDefaultPosition;
	private boolean isRubber;
	private double defaultPos;
	private boolean hasNonBorderDefaultPosition;

	public ViewBounds(double minl, double maxl, double weight) {
		this(minl,maxl,weight,true);
	}

	public ViewBounds(double minl, double maxl, double weight, boolean minIsDefaultPosition) {
		minLimit = minl;
		lastMinLimit = getMinLimit();
		maxLimit = maxl;
		this.weight = weight;
		this.minIsDefaultPosition = minIsDefaultPosition;
		this.hasNonBorderDefaultPosition = false;
		// scrollPane is null here, so the default comes from the unclamped limits.
		position = getDefaultPosition();
		listeners = new ArrayList<BoundsListener>();
	}
	public void addBottomComponents(Container container) {
		container.add(scrollBar);
	}

	public void addTopComponents(Container container) {
		if ( dragger != null )
			container.add(dragger);
	}

	public void setPositionToDefault() {
		setPosition(getDefaultPosition());
	}

	public void setDefaultPosition(double pos) {
		this.hasNonBorderDefaultPosition = true;
		this.defaultPos = pos;
	}

	private double getDefaultPosition() {
		// An explicit default wins; otherwise, with limits 10 and 90, the default is 10 when
		// minIsDefaultPosition is true and 90 when it is false.
		return this.hasNonBorderDefaultPosition ? defaultPos : minIsDefaultPosition ? getMinLimit() : getMaxLimit();
	}

	public void setRubber(boolean isRubber) {
		this.isRubber = isRubber;
	}

	public boolean isRubber() {
		return isRubber;
	}

	@Override
	public String toString() {
		return "ViewBounds["+minLimit+"-"+maxLimit+", "+getMinLimit()+"-"+getMaxLimit()+", "+position+", "+(scrollBar==null?"no scrollbar":(scrollBar.getOrientation() == JScrollBar.VERTICAL ? "vertical":"horizontal"))+"]";
	}

	public void init(final ClcScrollPane scrollPane, int orientation,
										int num, ViewBounds previous) {
		this.num = num;
		this.scrollPane = scrollPane;
		scrollBar = new JScrollBar(orientation);
		// The first bounds on an axis has no previous, so it gets no dragger and addTopComponents
		// adds nothing for it.
		dragger = previous == null ? null : new ViewBoundsDragger(scrollPane, previous, this);

		scrollBar.setModel(new DoubleBoundedRangeModel());
		final ClcCanvas canvas = scrollPane.getCanvas();
		MouseListener simpleDrawingListener = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent mouseEvent) {
				canvas.simpleDrawStart();
			}
			@Override
			public void mouseReleased(MouseEvent mouseEvent) {
				canvas.simpleDrawEnd();
			}
		};
		scrollBar.addMouseListener(simpleDrawingListener);
		//find scrollBar thumb (child component that actually pops up)
		//or else thumb won't trigger simple drawing
		for ( int n = scrollBar.getComponentCount(), i = 0; i < n; ++i ) {
			scrollBar.getComponent(i).addMouseListener(simpleDrawingListener);
		}
		scrollBar.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (isChanging) {
					return;
				}
				// frac is the value's share of the scroll travel (maximum minus extent); with
				// value 30, maximum 100 and extent 40 it is 0.5, and it stays 0 when the value is
				// not positive.
				double frac = 0;
				DoubleBoundedRangeModel dbrm = (DoubleBoundedRangeModel)
						scrollBar.getModel();
				if (dbrm.getDoubleValue() > 0) {
					frac = dbrm.getDoubleValue() / (dbrm.getDoubleMaximum()
							- dbrm.getDoubleExtent());
				}

				double zoom = canvas.getZoomFactor();

				// The on-screen content length minus the visible bar length is the scrollable
				// pixel span; dividing it by zoom turns it into data units. Example: limits 0 to
				// 1000 at zoom 2 give 2000, a 400-pixel bar leaves 1600, and frac 0.5 gives
				// position 400.
				double outside = getSize();
				if ( scrollBar.getOrientation() == JScrollBar.HORIZONTAL )
					outside -= scrollBar.getWidth();
				else
					outside -= scrollBar.getHeight();

				setPosition(getMinLimit() + outside*frac/zoom);
				scrollPane.repaint();
			}
		});
	}

	@Override
	public double getPosition() { return position; }
	@Override
	public int getHeight() { return scrollBar.getHeight(); }
	@Override
	public int getWidth() { return scrollBar.getWidth(); }

	/**
	 * Sets the field directly, with no clamping, no model update and no listener notification.
	 */
	public void forcePosition(double d) { position = d; }
	@Override
	public void setPosition(double d) {
		ClcCanvas canvas = scrollPane.getCanvas();
		double zoom = canvas.getZoomFactor();
		int len = 0;
		double minL = getMinLimit();
		double maxL = getMaxLimit();
		if (scrollBar.getOrientation() == JScrollBar.HORIZONTAL) {
			len = scrollBar.getWidth();
		} else {
			len = scrollBar.getHeight();
		}
		// The end clamp runs first and the min clamp runs after it, so min wins when the visible
		// span is wider than the range: with min 0, max 100, len 300 and zoom 1, d becomes -200
		// and then 0.
		if (d + len/zoom > maxL) {
			d = maxL - len/zoom;
		}

		if (d < minL) {
			d = minL;
		}

		// NaN fails both comparisons above, so it is caught separately here.
		if (Double.isNaN(d)) {
			d = minL;
		}

		position = d;
		isChanging = true;
		DoubleBoundedRangeModel dbrm = (DoubleBoundedRangeModel)
				scrollBar.getModel();
		// Maps the position linearly onto 0..model maximum: with limits 0 to 1000, a model maximum
		// of 500 and d 400, v is 200.
		double v = dbrm.getDoubleMaximum()*(d - minL)/(maxL - minL);
		dbrm.setDoubleValue(v);

		isChanging = false;
		firePositionChanged();
	}

	@Override
	public double getMinLimit() { return adjust(minLimit); }
	public void setMinLimit(double minLimit) { this.minLimit = minLimit; }
	@Override
	public double getMaxLimit() { return adjust(maxLimit); }
	public void setMaxLimit(double maxLimit) { this.maxLimit = maxLimit; }
	public void setWeight(double w) { weight = w; }
	public double getWeight() { return weight; }

	/**
	 * Registered listeners are notified when
	 * the position changes.
	 */
	public void addBoundsListener(BoundsListener l) { listeners.add(l); }
	public void firePositionChanged() {
		Iterator<BoundsListener> i = listeners.iterator();
		while (i.hasNext()) {
			BoundsListener l = i.next();
			l.positionChanged();
		}
	}

	/**
	 * This means amount on screen.
	 */
	public double getSize() {
		// With zoom 2 and limits 0 to 1000 this returns 2000.
		return scrollPane.getCanvas().getZoomFactor() *(getMaxLimit() - getMinLimit());
	}

	/**
	 * Before init it returns d unchanged; after init it clamps d to the canvas minX/maxX or
	 * minY/maxY, chosen by the scrollbar's orientation.
	 */
	private double adjust(double d) {
		if (scrollPane == null) {
			return d;
		}
		ClcCanvas canvas = scrollPane.getCanvas();
		if (scrollBar.getOrientation() == JScrollBar.HORIZONTAL) {
			return adjust(d, canvas.minX, canvas.maxX);
		} else {
			return adjust(d, canvas.minY, canvas.maxY);
		}
	}

	private double adjust(double d, double min, double max) {
		if (d < min) {
			return min;
		}
		if (d > max) {
			return max;
		}
		return d;
	}
}
