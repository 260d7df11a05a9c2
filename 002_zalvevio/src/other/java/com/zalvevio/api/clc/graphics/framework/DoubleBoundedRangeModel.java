/*
 * Implements Swing's BoundedRangeModel on double value, extent and maximum with the minimum fixed
 * at zero, so Swing code can drive it through the int methods while other callers read and write
 * the exact doubles. Int arguments and results are converted by mapping the double range 0..max
 * linearly onto 0..Integer.MAX_VALUE. Every property setter except setMinimum ends in
 * setDoubleRangeProperties, which stores the values and notifies the change listeners once if any
 * of them differed.
 */
package com.zalvevio.api.clc.graphics.framework;

import java.io.Serializable;
import java.util.EventListener;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** An implementation of BoundedRangeModel that internally uses doubles.
  */
public final class DoubleBoundedRangeModel implements BoundedRangeModel , Serializable
{
    private static final long serialVersionUID = 9173701039898552224L;

    /**
     * One event instance, with this model as its source, is reused for every notification.
     */
    private transient final ChangeEvent changeEvent = new ChangeEvent(this);
    /**
     * Copy-on-write array: add and remove build a new array instead of editing this one.
     */
    private ChangeListener[] changeListeners = new ChangeListener[0];
    private double value;
    private double extent;
    private double max;

    private boolean isAdjusting = false;



    /**
     * Upper end of the int scale; the double maximum always maps onto it.
     */
    private static final int MAX_INT = Integer.MAX_VALUE; // (2^31)-1

    /**
     * Initializes all of the properties with default values.
     * By default, values and extents are doubles, with the properties:
     * <pre>
     * <i>min</i>     = <code>0</code>
     * <i>max</i>     = <code>1</code>
     * <i>value</i>  = <code>0</code>
     * <i>extent</i> = <code>1</code>
     * </pre>
     * A <code>BoundedRangeModel</code> normally has to guarantee that the property:
     * <pre>
     * <i>min</i>  &lt;= <i>value</i> &lt;= <i>value</i> + <i>extent</i>  &lt;= <i>max</i>
     * </pre>
     * However for this very simple implementation, there isn't a well
     * defined notion of a minimum, so that property is always zero.
     */
    public DoubleBoundedRangeModel() {
        // Start state is value 0, extent 1 and max 1, so the visible range covers the whole model.
        value = 0;
        extent = 1;
        max = 1;
    }

    public int getValue()
    {
        return toInt(value);
    }
    public double getDoubleValue()
    {
        return value;
    }

    /**
     * Scales a double against the current max, truncating toward zero; with max 4, the value 1
     * gives 1/4 * 2147483647 = 536870911.
     */
    public int toInt(double a)
    {
        return (int)(a / max * MAX_INT);
    }

    /**
     * Inverse of toInt, so an int coming from Swing is scaled back into 0..max.
     */
    public double toDouble(int a)
    {
        return ((double)a) / MAX_INT * max;
    }

    public int getExtent()
    {
        return toInt(extent);
    }
    public double getDoubleExtent()
    {
        return extent;
    }

    public int getMinimum()
    {
        return 0;
    }
    public double getDoubleMinimum()
    {
        return 0;
    }

    public int getMaximum()
    {
        // As max / max is 1, this gives MAX_INT for any non-zero max.
        return toInt(max);
    }
    
    public double getDoubleMaximum() {
    	return max;
    }

    public void setValue(int newValue)
    {
        setDoubleValue(toDouble(newValue));
    }

    public void setDoubleValue(double newValue)
    {
        // Clamps into 0..max-extent; with max 1 and extent 0.3, a request of 0.9 becomes 0.7.
        if (newValue < 0)
        {
            newValue = 0;
        }
        if ((newValue + extent) > max)
        {
            newValue = max - extent;
        }
        setDoubleRangeProperties(newValue, extent, max, isAdjusting);
    }


    public void setExtent(int newExtent)
    {
        setDoubleExtent(toDouble(newExtent));
    }
    private void setDoubleExtent(double newExtent) {
        // Negative extents become 0 before the extent is fitted against max.
        newExtent = Math.max(0, newExtent);
        double value = this.value;

        // Push the extent up against the maximum.
        if ((value + newExtent) > max)
        {
            // With value 0.6 and max 1, a requested extent of 0.5 is cut to 0.4.
            newExtent = max - value;
        }

        setDoubleRangeProperties(value, newExtent, max, isAdjusting);
    }


    public void setMinimum(int newMinimum)
    {
        // The minimum is fixed at zero, so changing it is refused.
        throw new UnsupportedOperationException();
    }


    public void setMaximum(int newMaximum)
    {
        setDoubleMaximum(toDouble(newMaximum));
    }
    
    private void setDoubleMaximum(double newMaximum) {
        // Shrink the extent so it does not exceed the new maximum.
        double newExtent = Math.min(newMaximum, extent);

        // Make sure that maximum >= value + extent
        double newValue = Math.min(newMaximum - newExtent, value);

        // Extent is reduced to at most the new max, then value is pulled down so that value+extent
        // still fits; lowering max from 2 to 1 with extent 0.5 and value 1.8 gives value 0.5.
        setDoubleRangeProperties(newValue, newExtent, newMaximum, isAdjusting);
    }


    public void setValueIsAdjusting(boolean b)
    {
        setDoubleRangeProperties(value, extent, max, b);
    }


    public boolean getValueIsAdjusting()
    {
        return isAdjusting;
    }


    /**
     * newMin is not used because the minimum is always zero.
     */
    public void setRangeProperties(int newValue, int newExtent, int newMin, int newMax, boolean newIsAdjusting)
    {
        // newMin is IGNORED!!
        setDoubleRangeProperties(toDouble(newValue), toDouble(newExtent), toDouble(newMax), isAdjusting);
    }

    /**
     * Stores the given values as they are, without the clamping done by the single-property
     * setters, and fires at most one event per call.
     */
    public void setDoubleRangeProperties(double newValue, double newExtent, double newMax, boolean newIsAdjusting) {
        boolean changeOccurred = false;
        if (newValue != value)
        {
            value = newValue;
            changeOccurred = true;
        }
        if (newExtent != extent)
        {
            extent = newExtent;
            changeOccurred = true;
        }
        if (newMax != max)
        {
            max = newMax;
            changeOccurred = true;
        }
        if (newIsAdjusting != isAdjusting)
        {
            isAdjusting = newIsAdjusting;
            changeOccurred = true;
        }
        
         if (changeOccurred) {
            fireStateChanged();
        }
    }


     /**
      * The same listener can be added twice and is then notified twice.
      */
     public void addChangeListener(ChangeListener l) {
        ChangeListener[] newListeners = new ChangeListener[changeListeners.length + 1];
        System.arraycopy(changeListeners, 0, newListeners, 0, changeListeners.length);
        newListeners[changeListeners.length] = l;
        changeListeners = newListeners;
    }


    /**
     * Only the first matching entry is removed; an unknown listener leaves the array unchanged.
     */
    public void removeChangeListener(ChangeListener l) {
        for (int i = 0; i < changeListeners.length; i++) {
            if (changeListeners[i] == l) {
                ChangeListener[] newListeners = new ChangeListener[changeListeners.length - 1];
                System.arraycopy(changeListeners, 0, newListeners, 0, i);
                System.arraycopy(changeListeners, i + 1, newListeners, i, changeListeners.length - i - 1);
                changeListeners = newListeners;
                return;
            }
        }
    }

    public ChangeListener[] getChangeListeners() {
        // Returns a copy so callers cannot alter the internal array.
        return changeListeners.clone();
    }

    private void fireStateChanged() {
        // Walks the array backwards, so the most recently added listener is notified first.
        for (int i = changeListeners.length - 1; i >= 0; i--) {
            changeListeners[i].stateChanged(changeEvent);
        }
    }

    public String toString()
    {
        // Reports the int-scaled view rather than the underlying doubles.
        String s = "value=" + getValue() + ", " + "extent=" + getExtent() + ", " + "min=" + getMinimum() + ", " + "max=" + getMaximum() + ", " + "adj=" + getValueIsAdjusting();

        return getClass().getName() + "[" + s + "]";
    }

    public EventListener[] getListeners(Class<?> cl)
    {
        // Only ChangeListener is tracked; any other listener type yields an empty array.
        if (cl == ChangeListener.class)
        {
            return changeListeners.clone();
        }
        else
        {
            return new EventListener[0];
        }
    }
}
