/*
 * Acts as the AbstractSymbolContainer variant whose parts are LazySubSymbolContainer objects, and
 * as the lazy-reference user for their symbol arrays. getLazyChildren exposes only those
 * sub-container arrays that are currently lazy. setLazyReferenceParent records the owning
 * reference and rebinds every sub container to this container. Serialization goes through a
 * LazySymbolContainerValue that the superclass fills and restores.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.PerishableReferencedObject;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.symbol.LazySymbolContainerValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A symbol container for sequences and alignments.
 * <br>
 * Currently it is not a PersistentObject
 */
public class LazySymbolContainer extends AbstractSymbolContainer implements LazyReferenceUser, PerishableReferencedObject, Replaceable, SizeEstimateable {
  private static final long serialVersionUID = -6345981218459936126L;

  @Override
  protected AbstractSubSymbolContainer createContainer() {
    return new LazySubSymbolContainer(this);
  }

  @Override
  protected AbstractSubSymbolContainer createContainer(byte[] symbols) {
    return new LazySubSymbolContainer(this, symbols);
  }

  /**
   * A lazy source is copied by checking its reference's content into a new reference. Any other
   * container is rebuilt from its plain symbol array.
   */
  @Override
  protected AbstractSubSymbolContainer createContainer(SubSymbolContainer container) {
    if (container instanceof LazySubSymbolContainer) {
      return new LazySubSymbolContainer(this, (LazySubSymbolContainer) container);
    } else {
      return createContainer(container.getSymbols());
    }
  }


  /**
   * Returns an empty list when there are no sub containers. Null entries and eager arrays are
   * skipped, so only lazily stored arrays are listed.
   */
  @Override
  public List<LazyReference<?>> getLazyChildren() {
    if (subContainers == null) return Collections.emptyList();
    List<LazyReference<?>> children = new ArrayList<LazyReference<?>>();
    Iterator<SubSymbolContainer> it = subContainers.iterator();
    while (it.hasNext()) {
      LazySubSymbolContainer subSymbolContainer = (LazySubSymbolContainer) it.next();
      if (subSymbolContainer != null && subSymbolContainer.symbolArray.isLazy()) {
        children.add(subSymbolContainer.symbolArray);
      }
    }
    return children;
  }

  /**
   * Callback from LazyReference
   */
  transient LazyReference<?> lazyParent;



  public LazyReference<?> getLazyReferenceParent() {
    return lazyParent;
  }


  @Override
  public void setLazyReferenceParent(LazyReference<?> lazyReferenceParent) {
    // Returns early when the same parent is set again, which skips the rebinding loop. Otherwise
    // each sub container is rebound, and that also makes this container the user of the sub
    // container's symbol reference.
    if (lazyParent == lazyReferenceParent) return;
    lazyParent = lazyReferenceParent;

    if (subContainers == null) return;

    Iterator<SubSymbolContainer> it = subContainers.iterator();
    while (it.hasNext()) {
      LazySubSymbolContainer subSymbolContainer = (LazySubSymbolContainer) it.next();
      subSymbolContainer.setLazySymbolContainer(this);
    }
  }

  public boolean referenceIsEmpty() {
    return fastAccessSymbols == null && subContainers.isEmpty();
  }


  /**
   * Counts one object, plus the fast-access array length if there is one. Otherwise it adds one
   * object unit per sub container: with no fast array and three sub containers, this gives
   * OBJECTS.toBytes(1) + OBJECTS.toBytes(3).
   */
  @Override
  public int getEstimatedSizeInBytes() {
    return SizeEstimateable.SizeUnit.OBJECTS.toBytes(1) +
        (fastAccessSymbols == null ?
          SizeEstimateable.SizeUnit.OBJECTS.toBytes(subContainers.size()) :
          fastAccessSymbols.length);
  }



  @Override
  public void restoreState(Object value) throws ObjectStreamException {

    super.restoreState((LazySymbolContainerValue) value);
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
    LazySymbolContainerValue val = new LazySymbolContainerValue();
    super.writeReplace(val);
    return val;
  }
}
