/*
 * Serves a replaceable list to Swing as a combo-box model, reading elements and size straight from
 * whichever list is current.
 */
package com.zalvevio.api.clc.util.model;

import java.util.List;

public class ListPickModel<T> extends AbstractComboBoxModel<T>
{
    private static final long serialVersionUID = -3847060969438239071L;

    public ListPickModel(List<? extends T> list)
    {
        this.list = list;
    }

    public void setList(List<? extends T> list)
    {
        // Fires removed or added events for the size difference, then a change event over the
        // whole new range; going from 5 to 3 elements fires removed 3..4, then changed 0..2.
        final int nSwing = this.list.size();
        this.list = list;
        final int nNew = this.list.size();
        if (nNew < nSwing)
            fireIntervalRemoved(this, nNew, nSwing-1);
        else if (nSwing < nNew)
            fireIntervalAdded(this, nSwing, nNew-1);
        fireContentsChanged(this, 0, nNew-1);
    }

    public T getElementAt(int index)
    {
        return list.get(index);
    }

    public int getSize()
    {
        return list.size();
    }

    private List<? extends T> list;
}
