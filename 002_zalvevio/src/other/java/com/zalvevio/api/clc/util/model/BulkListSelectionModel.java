/*
 * Wraps a DefaultListSelectionModel and relays its selection events to listeners of its own, with
 * this model as the event source. Most methods pass straight through to the wrapped model and
 * produce one relayed event per change. getSelection and setSelection exchange the whole selection
 * as a BitSet. setSelection detaches the relay while it rebuilds the selection interval by
 * interval, then fires a single event covering both the old and the new range before reattaching
 * the relay.
 */
package com.zalvevio.api.clc.util.model;

import java.util.BitSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class BulkListSelectionModel implements ListSelectionModel
{
    /**
     * A copy-on-write list lets listeners add or remove listeners while an event is being
     * dispatched, because each dispatch iterates over a snapshot.
     */
    private final List<ListSelectionListener> listeners = new CopyOnWriteArrayList<ListSelectionListener>();
    private final DefaultListSelectionModel wrapped = new DefaultListSelectionModel();
    /**
     * Re-fires each event from the wrapped model, keeping its index range and adjusting flag but
     * changing the source to this model.
     */
    private final ListSelectionListener wrappedListener = new ListSelectionListener() {public void valueChanged(ListSelectionEvent e)
    {
        fireValueChanged(e.getFirstIndex(),e.getLastIndex(), e.getValueIsAdjusting());
    }};

    public BulkListSelectionModel()
    {
        wrapped.addListSelectionListener(wrappedListener);
    }

    private void fireValueChanged(int firstIndex, int lastIndex, boolean valueIsAdjusting)
    {
        final ListSelectionEvent event = new ListSelectionEvent(this, firstIndex, lastIndex, valueIsAdjusting);
        for (ListSelectionListener listener : listeners)
            listener.valueChanged(event);
    }

    public BitSet getSelection()
    {
        final BitSet selection = new BitSet();
        // An empty selection returns an empty BitSet; otherwise only indices from the lowest to
        // the highest selected one are examined.
        if (wrapped.isSelectionEmpty())
            return selection;
        final int minIndex = wrapped.getMinSelectionIndex();
        final int maxIndex = wrapped.getMaxSelectionIndex();
        for (int i=minIndex; i <= maxIndex; i++)
            selection.set(i,wrapped.isSelectedIndex(i));
        return selection;
    }

    public void setSelection(BitSet selection)
    {
        // update model directly, with a single event fired at the end.
        wrapped.removeListSelectionListener(wrappedListener);
        // These are read before clearing, and they are -1 when the previous selection was empty.
        final int previousMinimum = wrapped.getMinSelectionIndex();
        final int previousMaximum = wrapped.getMaxSelectionIndex();
        wrapped.clearSelection();
        int lo = selection.nextSetBit(0);
        final int firstIndex = lo;
        int hi = 0;
        // Adds each run of set bits as one interval. For bits {2,3,4,7}: lo=2, hi=5 adds 2..4;
        // then lo=7, hi=8 adds 7..7; then lo=-1 ends the loop, leaving firstIndex 2 and lastIndex
        // 7.
        while (lo >= 0)
        {
            hi = selection.nextClearBit(lo);
            wrapped.addSelectionInterval(lo,hi-1);
            lo = selection.nextSetBit(hi);
        }
        // For an empty BitSet the loop never runs, so hi stays 0 and both firstIndex and lastIndex
        // are -1.
        final int lastIndex = hi-1;
        // notify the union of the previous and the new selection range
        int notifyFirstIndex, notifyLastIndex;
        // A value of -1 on either side means that selection was empty, so the other side's bound
        // is used; an old range 0..3 and a new range 2..7 give notification over 0..7.
        if (previousMinimum == -1)
            notifyFirstIndex = firstIndex;
        else if (firstIndex == -1)
            notifyFirstIndex = previousMinimum;
        else
            notifyFirstIndex = Math.min(previousMinimum, firstIndex);
        if (previousMaximum == -1)
            notifyLastIndex = lastIndex;
        else if (lastIndex == -1)
            notifyLastIndex = previousMaximum;
        else
            notifyLastIndex = Math.max(previousMaximum, lastIndex);
        // The event is fired even when both selections were empty; in that case both indices are
        // -1.
        fireValueChanged(notifyFirstIndex, notifyLastIndex, wrapped.getValueIsAdjusting());
        wrapped.addListSelectionListener(wrappedListener);
    }

    public void addListSelectionListener(ListSelectionListener x)
    {
        // Listeners registered here receive only events from this model and are never added to the
        // wrapped model.
        listeners.add(x);
    }

    public void addSelectionInterval(int index0, int index1)
    {
        // This and the other mutators below change the wrapped model directly, so listeners hear
        // about each change through the relay.
        wrapped.addSelectionInterval(index0,index1);
    }

    public void clearSelection()
    {
        wrapped.clearSelection();
    }

    public int getAnchorSelectionIndex()
    {
        return wrapped.getAnchorSelectionIndex();
    }

    public int getLeadSelectionIndex()
    {
        return wrapped.getLeadSelectionIndex();
    }

    public int getMaxSelectionIndex()
    {
        return wrapped.getMaxSelectionIndex();
    }

    public int getMinSelectionIndex()
    {
        return wrapped.getMinSelectionIndex();
    }

    public int getSelectionMode()
    {
        return wrapped.getSelectionMode();
    }

    public boolean getValueIsAdjusting()
    {
        return wrapped.getValueIsAdjusting();
    }

    public void insertIndexInterval(int index, int length, boolean before)
    {
        wrapped.insertIndexInterval(index, length, before);
    }

    public boolean isSelectedIndex(int index)
    {
        return wrapped.isSelectedIndex(index);
    }

    public boolean isSelectionEmpty()
    {
        return wrapped.isSelectionEmpty();
    }

    public void moveLeadSelectionIndex(int leadIndex)
    {
        wrapped.moveLeadSelectionIndex(leadIndex);
    }

    public void removeIndexInterval(int index0, int index1)
    {
        wrapped.removeIndexInterval(index0,index1);
    }

    public void removeListSelectionListener(ListSelectionListener x)
    {
        listeners.remove(x);
    }

    public void removeSelectionInterval(int index0, int index1)
    {
        wrapped.removeSelectionInterval(index0, index1);
    }

    public void setAnchorSelectionIndex(int anchorIndex)
    {
        wrapped.setAnchorSelectionIndex(anchorIndex);
    }

    public void setLeadSelectionIndex(int leadIndex)
    {
        wrapped.setLeadSelectionIndex(leadIndex);
    }

    public void setSelectionInterval(int index0, int index1)
    {
        wrapped.setSelectionInterval(index0, index1);
    }

    public void setSelectionMode(int selectionMode)
    {
        wrapped.setSelectionMode(selectionMode);
    }

    public void setValueIsAdjusting(boolean valueIsAdjusting)
    {
        wrapped.setValueIsAdjusting(valueIsAdjusting);
    }
}
