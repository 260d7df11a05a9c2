/*
 * Keeps an ordered, undoable list of trim adapters that also serves as a table and can be
 * iterated. The add, remove and replace operations first post a ClcUndoableEdit whose undo calls
 * the opposite operation, then change the list, fire a TrimAdapterListEvent carrying the affected
 * index and mark the object dirty. The bulk getter and setter copy each adapter through
 * createObject, while getTrimLinker and the iterator expose the stored objects themselves.
 * Persistence goes through TrimAdapterListValue: writeReplace fills one in, and REPLACER builds a
 * new list from one via restoreState.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.trim;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.trim.TrimAdapterListValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/** Represents an adapter list element
 *
 */
public final class TrimAdapterList extends AbstractClcObject implements Replaceable, Tabular, Iterable<TrimAdapter> {
  
  private static final long serialVersionUID = -3219966797378347427L;
  private static final String CLASS_ID = "com.zalvevio.api.base.bioninformatics.trim.TrimLinkerLibrary";
  private List<TrimAdapter> linkers = new ArrayList<TrimAdapter>();
  
  /**
   * Returns a new list of per-element copies, so changes to it or its adapters do not reach this
   * list.
   */
  public List<TrimAdapter> getTrimLinkers() {
    return createClone(linkers);
  }
  

  /**
   * Returns the stored adapter itself, not a copy; an index outside 0..size()-1 throws the usual
   * List IndexOutOfBoundsException.
   */
  public TrimAdapter getTrimLinker(int index) {
    return linkers.get(index);
  }

  
  /**
   * trimLinker must be in the list, found through indexOf by equals, so the first equal adapter is
   * the one replaced; undo runs the same method with the arguments swapped.
   */
  public void replace(final TrimAdapter trimLinker, final TrimAdapter linker) {
    postEdit(new ClcUndoableEdit(this) {
      private static final long serialVersionUID = -4208159456316555102L;

      @Override
      protected void performUndo() throws CannotUndoException {
        replace(linker, trimLinker);
        
      }
      
      @Override
      protected void performRedo() throws CannotRedoException {
        replace(trimLinker, linker);
        
      }
    });
    int index = linkers.indexOf(trimLinker);
    setTrimLinker(index, linker);
    fireEvent(new TrimAdapterListEvent(this, TrimAdapterListEvent.TrimEventType.MODIFY, index));
    setDirty(true);
  }
  
  public int size() {
    return linkers.size();
  }
  
  /**
   * Stores copies of the given adapters; unlike add, remove and replace, it posts no undo edit and
   * fires no event.
   */
  public void setTrimLinkers(List<TrimAdapter> linkers) {
    this.linkers = createClone(linkers);
    setDirty(true);
  }
  /**
   * Sets the slot directly with no undo edit and no event; replace supplies those around its call
   * to this method.
   */
  public void setTrimLinker(int index, TrimAdapter linker) {
    linkers.set(index, linker);
    setDirty(true);
  }

  /**
   * The index is taken before removal so undo can reinsert the adapter at its old position;
   * List.remove drops only the first equal element.
   */
  public void removeTrimLinker(final TrimAdapter linker) {
    final int index = linkers.indexOf(linker);
    postEdit(new ClcUndoableEdit(this) {
      private static final long serialVersionUID = -5361924760232317825L;

      @Override
      protected void performUndo() throws CannotUndoException {
        addTrimLinker(linker, index);
      }

      @Override
      protected void performRedo() throws CannotRedoException {
        removeTrimLinker(linker);
      }
    });
    linkers.remove(linker);
    fireEvent(new TrimAdapterListEvent(this, TrimAdapterListEvent.TrimEventType.DELETE, index));
    setDirty(true);
  }

  /**
   * Appends, so the undo edit records size() as the position to re-add at.
   */
  public void addTrimLinker(TrimAdapter linker) {
    addTrimLinker(linker, linkers.size());
  }
  
  /**
   * Index must lie in 0..size(); undo removes the adapter again by equality.
   */
  private void addTrimLinker(final TrimAdapter  linker, final int index) {
    postEdit(new ClcUndoableEdit(this) {
      private static final long serialVersionUID = -3105740486103124377L;

      @Override
      protected void performUndo() throws CannotUndoException {
        removeTrimLinker(linker);
      }
      
      @Override
      protected void performRedo() throws CannotRedoException {
        addTrimLinker(linker, index);
      }
    });
    linkers.add(index, linker);
    fireEvent(new TrimAdapterListEvent(this, TrimAdapterListEvent.TrimEventType.ADD, index));
    setDirty(true);
  }
  
  @Override
  public String getClassKey() {
    return CLASS_ID;
  }

  @Override
  public String getTypeName() {
    return "Trim Adapter List";
  }

  
  /**
   * Rebuilds a list from a TrimAdapterListValue, wrapping any ObjectStreamException from
   * restoreState in the unchecked PersistenceExceptionUnchecked.
   */
  public static final Replacer<TrimAdapterListValue> REPLACER = new AbstractReplacer<TrimAdapterListValue>(TrimAdapterList.class, TrimAdapterListValue.class) {
    @Override
    public Replaceable getReplacementFor(TrimAdapterListValue value) {
      TrimAdapterList trimListCopy = new TrimAdapterList();
      try {
        trimListCopy.restoreState(value);
        return trimListCopy;
      } catch (ObjectStreamException e) {
        throw new PersistenceExceptionUnchecked(e);
      }
    }
    
    public int getTypeVersion() {
      return 1;
    }
  };

  @Override
  public Icon getIcon() {
    return IconLoader.loadIcon("clcobjects/adapter_list_16_n_p.png");
  }

  /**
   * Copies element by element through createObject, keeping the order.
   */
  private static List<TrimAdapter> createClone(List<TrimAdapter> orig) {
    List<TrimAdapter> clone = new ArrayList<TrimAdapter>(orig.size());
    for (TrimAdapter linker : orig) {
      clone.add(linker.createObject());
    }
    return clone;
  }

  @Override
  public ClcTableModel getTableModel() {
    return TrimAdapterTools.getInstance().createTableModel(this);
  }
  
  /**
   * Delegates to the backing list's iterator; remove marks the list dirty but fires no event and
   * posts no undo edit.
   */
  private class TrimAdapterIterator implements Iterator<TrimAdapter> {
    
    private final Iterator<TrimAdapter> iterator;
    
    private TrimAdapterIterator() {
      iterator = linkers.iterator();
    }

    @Override
    public boolean hasNext() {
      return iterator.hasNext();
    }

    @Override
    public TrimAdapter next() {
      return iterator.next();
    }

    @Override
    public void remove() {
      setDirty(true);
      iterator.remove();
    }
    
  }

  @Override
  public Iterator<TrimAdapter> iterator() {
    return new TrimAdapterIterator();
  }

  /**
   * Saves the base object state first, then the backing list itself.
   */
  @Override
  public Object writeReplace() throws ObjectStreamException {
    TrimAdapterListValue value = new TrimAdapterListValue();
    super.writeReplaceClcObject(value);
    value.linkers = linkers;
    return value;
  }

  /**
   * Restores the base state and then adopts the value's list as the backing list.
   */
  public void restoreState(Object value) throws ObjectStreamException {
    TrimAdapterListValue tllv = (TrimAdapterListValue) value;
    super.restoreStateClcObject(tllv);
    linkers = tllv.linkers;
  }
}
