package com.zalvevio.api.clc.graphics.framework;

import java.io.Serializable;
import java.util.EventListener;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Offers a double based BoundedRangeModel, because
 * BoundedRangeModel works with ints, which do not suffice
 * to scroll small to large distances with sufficient precision.
 */
public final class DoubleBoundedRangeModel implements BoundedRangeModel, Serializable {
	private static final long serialVersionUID = 9173701039898552224L;
	private static final int MAX_INT = Integer.MAX_VALUE;
	/**
	 * One shared event object is reused for every notification.
	 */
	private final transient ChangeEvent changeEvent = new ChangeEvent(this);
	private ChangeListener[] changeListeners = new ChangeListener[0];
	private double max;
	private double value;
	private double extent;
	private boolean isAdjusting = false;

	/**
	 * Constructor.
	 */
	public DoubleBoundedRangeModel() {
		value = 0;
		extent = 1.0;
		max = 1.0;
	}

	@Override
	public int getValue() {
		return toInt(value);
	}

	public double getDoubleValue() {
		return value;
	}


	/**
	 * Scales relative to max: with max 1000, x 250 gives a quarter of Integer.MAX_VALUE, truncated
	 * to 536870911, so precision does not depend on the size of the range.
	 */
	public int toInt(final double x) {
		return (int) ((x / max) * (double) MAX_INT);
	}

	/**
	 * Inverse of toInt; because toInt truncates, a round trip can lose a small fraction.
	 */
	public double toDouble(final int y) {
		return ((double) y / (double) MAX_INT) * max;
	}

	@Override
	public int getExtent() {
		return toInt(extent);
	}

	public double getDoubleExtent() {
		return extent;
	}

	@Override
	public int getMinimum() {
		return 0;
	}

	public double getDoubleMinimum() {
		return 0;
	}


	@Override
	public int getMaximum() {
		return toInt(max);
	}

	public double getDoubleMaximum() {
		return max;
	}

	@Override
	public void setValue(final int n) {
		setDoubleValue(toDouble(n));
	}

	public void setDoubleValue(double newValue) {
		// Clamps the value into [0, max - extent]: with max 100 and extent 30, a request of 90
		// becomes 70.
		if (newValue < 0.0) {
			newValue = 0.0;
		}
		if (newValue + extent > max) {
			newValue = max - extent;
		}
		setDoubleRangeProperties(newValue, extent, max, isAdjusting);
	}

	@Override
	public void setExtent(final int n) {
		setDoubleExtent(toDouble(n));
	}

	private void setDoubleExtent(double d) {
		// The extent is clamped so value plus extent stays within max: at value 80 and max 100 a
		// request of 50 becomes 20.
		d = Math.max(0.0, d);
		if (value + d > max) {
			d = max - value;
		}
		setDoubleRangeProperties(value, d, max, isAdjusting);
	}

	@Override
	public void setMinimum(final int n) {
		// The minimum is fixed at 0, so it cannot be set.
		throw new UnsupportedOperationException();
	}

	@Override
	public void setMaximum(final int n) {
		setDoubleMaximum(toDouble(n));
	}


	private void setDoubleMaximum(final double d) {
		// A smaller maximum first shrinks the extent and then moves the value down: value 70,
		// extent 30, new max 50 gives extent 30 and value 20.
		final double dbExtent = Math.min(d, extent);
		final double dbValue = Math.min(d - dbExtent, value);
		setDoubleRangeProperties(dbValue, dbExtent, d, isAdjusting);
	}

	@Override
	public void setValueIsAdjusting(final boolean b) {
		setDoubleRangeProperties(value, extent, max, b);
	}

	@Override
	public boolean getValueIsAdjusting() {
		return isAdjusting;
	}

	@Override
	public void setRangeProperties(final int newValue, final int newExtent, final int newMin, final int newMax, final boolean adjusting) {
		setDoubleRangeProperties(toDouble(newValue), toDouble(newExtent), toDouble(newMax), adjusting);
	}

	public void setDoubleRangeProperties(final double newValue,
			final double newExtent, final double newMax, final boolean adjusting) {
		// No clamping happens here; callers passing values directly must keep them consistent
		// themselves.
		final boolean isChange =
		  (newValue != value)
		  || (newExtent != extent) || (newMax != max)
		  || (adjusting != isAdjusting);
		if (isChange) {
			value = newValue;
			extent = newExtent;
			max = newMax;
			isAdjusting = adjusting;
			fireStateChanged();
		}
	}

	@Override
	public void addChangeListener(final ChangeListener changeListener) {
		// Adding allocates a copy one entry longer; a listener added twice is notified twice.
		final ChangeListener[] newChangeListeners = new ChangeListener[changeListeners.length + 1];
		System.arraycopy(changeListeners, 0, newChangeListeners, 0, changeListeners.length);
		newChangeListeners[changeListeners.length] = changeListener;
		changeListeners = newChangeListeners;
	}

	@Override
	public void removeChangeListener(final ChangeListener changeListener) {
		// Only the first entry identical to the argument is removed; an unknown listener leaves
		// the array unchanged.
		for (int i = 0; i < changeListeners.length; i++) {
			if (changeListeners[i] == changeListener) {
				final ChangeListener[] newChangeListeners = new ChangeListener[changeListeners.length - 1];
				System.arraycopy(changeListeners, 0, newChangeListeners, 0, i);
				System.arraycopy(changeListeners, i + 1, newChangeListeners,
				  i, changeListeners.length - i - 1);
				changeListeners = newChangeListeners;
				break;
			}
		}
	}

	public ChangeListener[] getChangeListeners() {
		return changeListeners.clone();
	}


	/**
	 *  Run each ChangeListener's stateChanged() method.
	 *
	 */
	private void fireStateChanged() {
		// Listeners are notified from last added to first.
		for (int i = changeListeners.length - 1; i >= 0; i--) {
			changeListeners[i].stateChanged(changeEvent);
		}
	}

	@Override
	public String toString() {
		// The text shows the int-scaled values, not the doubles.
		final String modelString =
	    "value=" + getValue() + ", " +
	      "extent=" + getExtent() + ", " +
	      "min=" + getMinimum() + ", " +
	      "max=" + getMaximum() + ", " +
	      "adj=" + getValueIsAdjusting();

		return getClass().getName() + "[" + modelString + "]";
	}

	/**
	 * Only ChangeListener returns entries, as a copy; any other type gives an empty array.
	 */
	public EventListener[] getListeners(final Class<?> listenerType) {
		if (listenerType == ChangeListener.class) {
			return changeListeners.clone();
		} else {
			return new EventListener[0];
		}
	}
}
