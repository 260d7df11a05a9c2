/*
 * Builds the sub-containers of a symbol container as LazySubSymbolContainer instances and links
 * them into the lazy-reference tree: getLazyChildren reports the references whose symbol arrays
 * are currently lazy, and setLazyReferenceParent makes this container the user of each
 * sub-container's reference. Serialization goes through LazySymbolContainerValue by way of the
 * superclass saveTo and loadFrom. Size estimates count either the inline byte array or one object
 * per sub-container.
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
import java.util.List;
import java.util.SortedSet;

public class LazySymbolContainer
    extends AbstractSymbolContainer
    implements LazyReferenceUser, PerishableReferencedObject, Replaceable, SizeEstimateable {

  private static final long serialVersionUID = -6345981218459936126L;

  /**
   * {@inheritDoc}
   */
  @Override
  protected SubSymbolContainer createContainer() {
    return new LazySubSymbolContainer(this);
  }

  protected SubSymbolContainer createContainer(byte[] symbols) {
    return new LazySubSymbolContainer(this, symbols);
  }

  @Override
  protected SubSymbolContainer createContainer(
      SymbolBlock sequenceSymbolContainer) {
    // Copying from another lazy sub-container checks its checked-out data into a fresh reference
    // with a new unique id; any other block is copied through its symbol bytes.
    if (sequenceSymbolContainer instanceof LazySubSymbolContainer) {
      return new LazySubSymbolContainer(this,
          ((LazySubSymbolContainer) sequenceSymbolContainer));
    } else {
      return createContainer(sequenceSymbolContainer.getSymbols());
    }
  }

  transient LazyReference<?> lazyParent;

  @Override
  public List<LazyReference<?>> getLazyChildren() {
    if (containers == null) {
      return Collections.emptyList();
    } else {
      List<LazyReference<?>> children = new ArrayList<LazyReference<?>>();

      for (LazySubSymbolContainer container : (SortedSet<LazySubSymbolContainer>) (SortedSet) containers) {
        // Only lazy references are reported; arrays held eagerly stay inside this container's own
        // state.
        if (container != null && container.symbolArray.isLazy()) {
          children.add(container.symbolArray);
        }
      }
      return children;
    }
  }

  public LazyReference<?> getLazyReferenceParent() {
    return lazyParent;
  }

  @Override
  public void setLazyReferenceParent(LazyReference<?> parent) {
    // An unchanged parent or an absent container set needs no walk; otherwise each sub-container's
    // reference takes this object as its user.
    if (lazyParent == parent)
      return;
    lazyParent = parent;
    if (containers == null) {
      return;
    }

    for (LazySubSymbolContainer c : (SortedSet<LazySubSymbolContainer>) (SortedSet) containers) {
      c.setLazySymbolContainer(this);
    }
  }

  public boolean referenceIsEmpty() {
    return bytes == null && containers.isEmpty();
  }

  @Override
  public int getEstimatedSizeInBytes() {
    return SizeUnit.OBJECTS.toBytes(1)
        + (bytes == null
            ? SizeUnit.OBJECTS.toBytes(containers.size())
            : bytes.length);
  }

  @Override
  public void restoreState(Object object) throws ObjectStreamException {
    super.loadFrom((LazySymbolContainerValue) object);
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
    LazySymbolContainerValue value = new LazySymbolContainerValue();
    super.saveTo(value);
    return value;
  }

}
