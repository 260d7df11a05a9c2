/*
 * Match consumer whose sub-containers are LazySubSymbolContainer instances bound to it, acting as
 * the user of their lazy symbol references. It reports the references that are currently lazy as
 * its lazy children. When its own lazy parent changes, it passes itself to every sub-container
 * again. It estimates its size from either its own symbols or its sub-container count, and leaves
 * serialization to the superclass value mapping.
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

public class LazySymbolContainer extends AbstractMatchConsumer implements LazyReferenceUser, PerishableReferencedObject, Replaceable, SizeEstimateable {
	
	transient LazyReference<?> lazyParent;
	
	private static final long serialVersionUID = -6345981218459936126L;

	@Override
	protected AbstractSubSymbolContainer createContainer() {
		return new LazySubSymbolContainer(this);
	}
	
	@Override
	protected AbstractSubSymbolContainer createContainer(byte[] symbols) {
		return new LazySubSymbolContainer(this,symbols);
	}
	
	@Override
	public List<LazyReference<?>> getLazyChildren() {
		if(subContainers == null) return Collections.<LazyReference<?>>emptyList();
		List<LazyReference<?>> ret = new ArrayList<LazyReference<?>>();
		// Only references currently handled lazily are returned; eager ones and null entries are
		// skipped.
		for(LazySubSymbolContainer r: (SortedSet<LazySubSymbolContainer>) (SortedSet) subContainers) {
			if(r != null && (r).symbolArray.isLazy()) ret.add((r).symbolArray);
		}
		return ret;
	}
	
	public LazyReference<?> getLazyReferenceParent() {
		return lazyParent;
	}

	@Override
	public void setLazyReferenceParent(LazyReference<?> lr) {
		// Setting the same parent again is a no-op; otherwise each sub-container is re-bound to
		// this container, which also resets the user of its symbol reference.
		if(lazyParent == lr) return;
		lazyParent = lr;
		if(subContainers == null) return;
		for(LazySubSymbolContainer r: (SortedSet<LazySubSymbolContainer>) (SortedSet) subContainers) {
			r.setLazySymbolContainer(this);
		}
	}	
	
	public boolean referenceIsEmpty() {
		return symbols==null && subContainers.isEmpty();
	}

	@Override
	public int getEstimatedSizeInBytes() {
		// For example, with no own symbols and 3 sub-containers the estimate is four objects'
		// overhead; with 100 own symbols it is one object's overhead plus 100.
		return SizeUnit.OBJECTS.toBytes(1) +
				(symbols == null ? 
						SizeUnit.OBJECTS.toBytes(subContainers.size()) : symbols.length);
	}
	
	@Override
	public void restoreState(Object state) throws ObjectStreamException {
	    LazySymbolContainerValue v = (LazySymbolContainerValue)state;
	    super.readValue(v);
	  }

	public Object writeReplace() throws ObjectStreamException {
	    LazySymbolContainerValue v = new LazySymbolContainerValue();
	    super.writeValue(v);
	    return v;
	    }
}
