/*
 * Stores the minimum, current and maximum position of each slider in three parallel arrays whose
 * length is fixed at construction. Only setCurSliderPosition clamps the value and notifies
 * listeners; setSliderBounds writes all three values unchecked and fires nothing.
 */
package com.zalvevio.api.free.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Basic Implementation of SlidingTextModel
 * @clcm
 */
public abstract class AbstractSlidingTextModel implements SlidingTextModel {
    private final ChangeEvent ce=new ChangeEvent(this);
    private final List<ChangeListener> list= new CopyOnWriteArrayList<ChangeListener>();
    protected final int[] minPositions;
    protected final int[] curPositions;
    protected final int[] maxPositions;

    /**
     * Package-private, so only classes in this package can subclass it; sliderCount sets the size
     * of all three arrays and starts every position at 0.
     */
    AbstractSlidingTextModel(int sliderCount) {
        minPositions=new int[sliderCount];
        curPositions=new int[sliderCount];
        maxPositions=new int[sliderCount];
    }
    
    public final int getSliderCount() { return minPositions.length; }
    public final int getCurSliderPosition(int index) { return curPositions[index]; }
    public final int getMinSliderPosition(int index) { return minPositions[index]; }
    public final int getMaxSliderPosition(int index) { return maxPositions[index]; }
    /**
     * No check that min <= cur <= max and no change event; callers that need listeners informed
     * must fire themselves.
     */
    public final void setSliderBounds(int index, int min, int cur, int max) { minPositions[index]=min; curPositions[index]=cur; maxPositions[index]=max; }
    public final void setCurSliderPosition(int index, int position) { 
        // Clamps into [min, max]: with min 0 and max 10, 15 becomes 10 and -3 becomes 0. If min
        // exceeds max, the result is always min.
        curPositions[index]=Math.max(minPositions[index], Math.min(maxPositions[index], position)); 
        fireStateChange(); 
    }
    
    public final void addChangeListener(ChangeListener cl) { list.add(cl); }
    public final void removeChangeListener(ChangeListener cl) { list.remove(cl); }
    /**
     * Walks the listeners from last to first, so the most recently added listener hears first;
     * every call reuses the one shared event object.
     */
    protected final void fireStateChange() {
        for (int i=list.size()-1; i>=0; --i) {
            list.get(i).stateChanged(ce);
        }
    }
}
