/*
 * Wraps a DefaultListSelectionModel, forwarding every standard call to it and relaying its events
 * to this model's own listeners with this model as the source. Its addition is setSelection, which
 * replaces the whole selection from a BitSet. While that runs, the relay is detached, so listeners
 * get one event covering the old and new selected ranges instead of one per cleared or added
 * interval. getSelection gives the reverse conversion, so a selection can be read as bits,
 * reordered and written back.
 */
package com.zalvevio.api.clc.util.model;

import java.util.BitSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class BulkListSelectionModel implements PermutableListSelectionModel {

  /**
   * Copy-on-write lets a listener add or remove listeners while fireValueChanged is iterating,
   * without a ConcurrentModificationException.
   */
  private final List<ListSelectionListener> listeners;

  private final DefaultListSelectionModel wrapped;
  private final ListSelectionListener wrappedListener;

  private class PassThroughListener implements ListSelectionListener {
    @Override
    public void valueChanged(final ListSelectionEvent event) {
      // Re-fires with this model as the source, so listeners never see the wrapped model.
      fireValueChanged(event.getFirstIndex(), event.getLastIndex(), event.getValueIsAdjusting());
    }
  }

  public BulkListSelectionModel() {
    this.listeners = new CopyOnWriteArrayList<ListSelectionListener>();
    this.wrapped = new DefaultListSelectionModel();
    this.wrappedListener = new PassThroughListener();
    this.wrapped.addListSelectionListener(this.wrappedListener);
  }


  private void fireValueChanged(final int first, final int last, final boolean isAdjusting) {
    final ListSelectionEvent localEvent = new ListSelectionEvent(this, first, last, isAdjusting);
    for (final ListSelectionListener listener : this.listeners) {
      listener.valueChanged(localEvent);
    }
  }


  /**
   * Scans only the min..max range, e.g. selected {2,3,7} checks 2 through 7 and sets bits 2, 3 and
   * 7; an empty selection returns an empty set.
   */
  public BitSet getSelection() {
    final BitSet result = new BitSet();
    if (this.wrapped.isSelectionEmpty()) {
      return result;
    }
    for (int i = this.wrapped.getMinSelectionIndex(), n = this.wrapped.getMaxSelectionIndex(); i <= n; i++) {
      result.set(i, this.wrapped.isSelectedIndex(i));
    }
    return result;
  }

  @Override
  public void setSelection(final BitSet selection) {
    // Detached so the clear and each added interval below do not reach listeners one by one; it is
    // reattached only after the single summary event.
    this.wrapped.removeListSelectionListener(this.wrappedListener);
    final int firstSetBefore = this.wrapped.getMinSelectionIndex();
    final int lastSetBefore = this.wrapped.getMaxSelectionIndex();
    this.wrapped.clearSelection();
    final int firstSetAfter = selection.nextSetBit(0);
    int end = 0;
    // Each run of set bits becomes one interval, e.g. bits {1,2,5}: start 1, end 3 adds 1..2;
    // start 5, end 6 adds 5..5; nextSetBit(6) is -1 and ends the loop.
    for (int start = firstSetAfter; 0 <= start; start = selection.nextSetBit(end)) {
      end = selection.nextClearBit(start);
      this.wrapped.addSelectionInterval(start, end - 1);
    }
    // For an empty BitSet the loop never runs, end stays 0 and this is -1, the same "nothing
    // selected" value getMaxSelectionIndex uses.
    final int lastSetAfter = end - 1;
    final int firstChange;
    // -1 marks an empty side; otherwise the event spans both ranges, e.g. before 4..9 and after
    // 1..5 fire 1..9; if both are empty the event is -1..-1.
    if (firstSetBefore == -1) {
      firstChange = firstSetAfter;
    } else if (firstSetAfter == -1) {
      firstChange = firstSetBefore;
    } else {
      firstChange = Math.min(firstSetBefore, firstSetAfter);
    }
    final int lastChange;
    if (lastSetBefore == -1) {
      lastChange = lastSetAfter;
    } else if (lastSetAfter == -1) {
      lastChange = lastSetBefore;
    } else {
      lastChange = Math.max(lastSetBefore, lastSetAfter);
    }
    // Fired even when the new selection equals the old one.
    fireValueChanged(firstChange, lastChange, this.wrapped.getValueIsAdjusting());
    this.wrapped.addListSelectionListener(this.wrappedListener);
  }


  @Override
  public void addListSelectionListener(final ListSelectionListener x) {
    // No duplicate check: a listener added twice is notified twice, and each remove drops one of
    // its entries.
    this.listeners.add(x);
  }

  @Override
  public void addSelectionInterval(final int index0, final int index1) {
    // The wrapped model fires, and PassThroughListener relays that event to this model's
    // listeners.
    this.wrapped.addSelectionInterval(index0, index1);
  }

  @Override
  public void clearSelection() {
    this.wrapped.clearSelection();
  }

  @Override
  public int getAnchorSelectionIndex() {
    return this.wrapped.getAnchorSelectionIndex();
  }

  @Override
  public int getLeadSelectionIndex() {
    return this.wrapped.getLeadSelectionIndex();
  }

  @Override
  public int getMaxSelectionIndex() {
    return this.wrapped.getMaxSelectionIndex();
  }

  @Override
  public int getMinSelectionIndex() {
    return this.wrapped.getMinSelectionIndex();
  }

  @Override
  public int getSelectionMode() {
    return this.wrapped.getSelectionMode();
  }

  @Override
  public boolean getValueIsAdjusting() {
    return this.wrapped.getValueIsAdjusting();
  }

  @Override
  public void insertIndexInterval(final int index, final int length, final boolean before) {
    this.wrapped.insertIndexInterval(index, length, before);
  }

  @Override
  public boolean isSelectedIndex(final int index) {
    return this.wrapped.isSelectedIndex(index);
  }

  @Override
  public boolean isSelectionEmpty() {
    return this.wrapped.isSelectionEmpty();
  }

  @Override
  public void moveLeadSelectionIndex(final int leadIndex) {
    this.wrapped.moveLeadSelectionIndex(leadIndex);
  }

  @Override
  public void removeIndexInterval(final int index0, final int index1) {
    this.wrapped.removeIndexInterval(index0, index1);
  }

  @Override
  public void removeListSelectionListener(final ListSelectionListener x) {
    this.listeners.remove(x);
  }

  @Override
  public void removeSelectionInterval(final int index0, final int index1) {
    this.wrapped.removeSelectionInterval(index0, index1);
  }

  @Override
  public void setAnchorSelectionIndex(final int index) {
    this.wrapped.setAnchorSelectionIndex(index);
  }

  @Override
  public void setLeadSelectionIndex(final int index) {
    this.wrapped.setLeadSelectionIndex(index);
  }

  @Override
  public void setSelectionInterval(final int index0, final int index1) {
    this.wrapped.setSelectionInterval(index0, index1);
  }

  @Override
  public void setSelectionMode(final int selectionMode) {
    this.wrapped.setSelectionMode(selectionMode);
  }

  @Override
  public void setValueIsAdjusting(final boolean valueIsAdjusting) {
    this.wrapped.setValueIsAdjusting(valueIsAdjusting);
  }
}
