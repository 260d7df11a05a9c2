/*
 * A symbol container whose sub-containers are all made as LazySubSymbolContainer. It reports those
 * children's still-lazy symbol arrays as its lazy children and passes itself down to them when its
 * lazy parent changes. It gives a size estimate for the lazy-reference machinery. For
 * serialization it swaps itself for a LazySymbolContainerValue that the inherited container-value
 * methods fill and read.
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

	// --------------------------------------------
	public List<LazyReference<?>> getLazyChildren() {
		// With no sub-containers there are no lazy children.
		if (subContainers == null) {
			return Collections.emptyList();
		}
		List<LazyReference<?>> result = new ArrayList<LazyReference<?>>();
		// This raw cast relies on every sub-container coming from createContainer here, and both
		// overloads build LazySubSymbolContainer.
		for (LazySubSymbolContainer child : (SortedSet<LazySubSymbolContainer>) (SortedSet) subContainers) {
			// Null entries are skipped. Only children whose symbolArray is still lazy are
			// reported.
			if (child != null && child.symbolArray.isLazy()) {
				result.add(child.symbolArray);
			}
		}
		return result;
	}

	/**
	 * Transient, so it is not serialized and must be set again through setLazyReferenceParent.
	 */
	transient LazyReference<?> lazyParent;

	public LazyReference<?> getLazyReferenceParent() {
		return lazyParent;
	}

	public void setLazyReferenceParent(LazyReference<?> lazyParent) {
		// Setting the same reference again returns early and does not walk the children.
		if (this.lazyParent == lazyParent) {
			return;
		}
		this.lazyParent = lazyParent;
		if (subContainers == null) {
			return;
		}
		for (LazySubSymbolContainer child : (SortedSet<LazySubSymbolContainer>) (SortedSet) subContainers) {
			// Each child is handed this container again after the parent reference changes.
			child.setLazySymbolContainer(this);
		}
	}

	/**
	 * Counts as empty only when there is no flat symbols array and the sub-container set is empty.
	 */
	public boolean referenceIsEmpty() {
		if (symbols != null) {
			return false;
		}
		if (subContainers.isEmpty()) {
			return true;
		}
		return false;
	}

	// --------------------------------------------
	public int getEstimatedSizeInBytes() {
		// Counts one object for this container, plus one byte per symbol when a flat array exists,
		// or else one object per sub-container. With three sub-containers, for example, the result
		// is OBJECTS.toBytes(1) + OBJECTS.toBytes(3).
		int size = SizeUnit.OBJECTS.toBytes(1);
		if (symbols == null) {
			size += SizeUnit.OBJECTS.toBytes(subContainers.size());
		} else {
			size += symbols.length;
		}
		return size;
	}

	public void restoreState(Object s) throws ObjectStreamException {
		restoreFromContainerValue((LazySymbolContainerValue) s);
	}

	public Object writeReplace() throws ObjectStreamException {
		LazySymbolContainerValue v = new LazySymbolContainerValue();
		writeToContainerValue(v);
		return v;
	}
}
