/*
 * Holds one block of a ClcObjectIoList and exposes the ClcObjects in its entries as a
 * representation container. The replacer, the container object and the reference that last checked
 * the block out are transient. They are set again by the owning list after the block is read back.
 * Serialization always writes the second value form and reads any of three.
 */
package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectComponent;
import com.zalvevio.api.free.datatypes.ClcObjectContainer;
import com.zalvevio.api.free.datatypes.ClcObjectRepresentationContainer;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.lazycontainer.ClcObjectLazyIoListBlockValue;
import com.zalvevio.data.bioinformatics.lazycontainer.ClcObjectLazyIoListBlockValue2;
import com.zalvevio.data.bioinformatics.lazycontainer.ClcObjectLazyIoListBlockValue3;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ClcObjectLazyIoListBlock<E extends ClcObjectComponent>
		extends AbstractLazyIoListBlock<E>
		implements Replaceable,ClcObjectRepresentationContainer {
	private static final long serialVersionUID = -8768816910589931519L;
	
	private transient ClcObjectReplacer replacer;
	private transient ClcObject container;
	/**
	 * Reference the block was last prepared for. ClcObjectIoList compares it to skip repeated
	 * check-out work.
	 */
	private transient LazyReference<AbstractLazyIoListBlock<E>> checkOuter;

	final LazyReference<AbstractLazyIoListBlock<E>> getCheckOuter() { return checkOuter; }
	final void setCheckOuter(LazyReference<AbstractLazyIoListBlock<E>> lazyReference) { checkOuter = lazyReference; }

	/**
	 * Clearing the marker forces the next check-out to reprocess the newly read entries.
	 */
	void contentsDeserialized() {
		checkOuter = null;
	}
	
	ClcObjectReplacer getReplacer() { return replacer; }
	void setReplacer( ClcObjectReplacer replacer ) { this.replacer = replacer; }
	public void setContainerObject( ClcObject container ) { this.container = container; }
    public void reestablishContainerObject( ClcObject container ) { this.container = container; }
    public ClcObject getContainerObject() { return container; }
    /**
     * Only placeholder entries carry ids to update. Other entries are left untouched.
     */
    public void updateRepresentationIds() {
		int n = size();
		for ( int i=0; i < n; i++ ) {
			Object element = get(i);
			if ( element instanceof ClcObjectPlaceHolder )
				((ClcObjectPlaceHolder)element).updateId();
		}
    }
    /**
     * On an empty block the loop finds nothing and the unmodifiable view of an empty list is
     * returned.
     */
    @SuppressWarnings("unchecked")
    public List<ClcObject> getContainedObjects() {
		boolean allClcObjects = true;
		int n = size();
		for ( int i=0; i < n; i++ ) {
			if ( !(get(i) instanceof ClcObject) ) {
				allClcObjects = false;
				break;
			}
		}
		// When every entry is a ClcObject, the block itself is returned as a read-only live view
		// instead of a copy.
		if ( allClcObjects )
			return Collections.unmodifiableList((List<ClcObject>) (List<?>) this);
		// Mixed block: ClcObject entries are added directly, containers contribute their contained
		// objects, and all other entries are skipped.
		List<ClcObject> result = new ArrayList<ClcObject>(size());
		int count = size();
		for (int i = 0; i < count; i++ ) {
		    addClcObjects(result, get(i));
		}
		return result;	    
	}
	
	/**
	 * Searches entries in order, descending into containers, and returns the first object whose id
	 * equals id, or null if none matches.
	 */
	public ClcObject getContainedObjectById( String id ) {
		final int n = size();
		for ( int i=0; i < n; i++ ) {
			ClcObjectComponent comp = get( i );
			if ( comp instanceof ClcObject ) {
				if ( ((ClcObject)comp).getId().equals(id) )
					return (ClcObject)comp;
			} else if ( comp instanceof ClcObjectContainer ) {
				ClcObject result = ((ClcObjectContainer)comp).getContainedObjectById( id );
				if ( result != null )
					return result;
			}
		}
		return null;
	}
	
	 private void addClcObjects( List<ClcObject> list, Object entry ) {
			if ( entry instanceof ClcObject )
			    list.add( (ClcObject)entry);
			else if ( entry instanceof ClcObjectContainer )
			    list.addAll( ((ClcObjectContainer)entry).getContainedObjects() );
	 }

	 
	public static <T extends ClcObjectComponent> ClcObjectLazyIoListBlock<T> createBlock( 
			LazyReference<AbstractLazyIoListBlock<T>> reference,
			ClcObjectReplacer replacer,
			ClcObject container,
			int capacity ) {
		return new ClcObjectLazyIoListBlock<T>( reference, replacer, container, capacity );		
	}
	
	/**
	 * Uses an initial capacity of 10.
	 */
	public static <T extends ClcObjectComponent> ClcObjectLazyIoListBlock<T> createBlock( 
			LazyReference<AbstractLazyIoListBlock<T>> reference,
			ClcObjectReplacer replacer,
			ClcObject container ) {
		return new ClcObjectLazyIoListBlock<T>( reference, replacer, container, 10 );		
	}

	/**
	 * A perishable block has no container object, and -1 is passed as its capacity.
	 */
	public static <T extends ClcObjectComponent> ClcObjectLazyIoListBlock<T> createPerishableBlock( 
			LazyReference<AbstractLazyIoListBlock<T>> reference,
			ClcObjectReplacer replacer ) {
		return new ClcObjectLazyIoListBlock<T>( 
				reference,
				replacer,
				null,
				-1 );
	}
	
	/**
	 * The creating reference counts as the block's check-out owner from the start.
	 */
	private ClcObjectLazyIoListBlock(
			LazyReference<AbstractLazyIoListBlock<E>> lazyReference,
			ClcObjectReplacer replacer,
			ClcObject container,
			int capacity ) {
		super( capacity );
		this.replacer = replacer;
		this.container = container;
		this.checkOuter = lazyReference;
	}

	public ClcObjectLazyIoListBlock() { }
	
	/**
	 * Accepts the first and second value forms. Any other object is cast to the third form and
	 * fails the cast if it is not one.
	 */
	public void restoreState(Object obj) throws ObjectStreamException {
		if(obj instanceof ClcObjectLazyIoListBlockValue) {
			super.restoreStateAbstractLazyIoListBlock((ClcObjectLazyIoListBlockValue)obj);
		}else if(obj instanceof ClcObjectLazyIoListBlockValue2) {
			super.restoreStateAbstractLazyIoListBlock((ClcObjectLazyIoListBlockValue2)obj);
		}else{
			super.restoreStateAbstractLazyIoListBlock((ClcObjectLazyIoListBlockValue3)obj);
		}
	}
	
	/**
	 * Always writes the second value form, whichever form was read.
	 */
	public Object writeReplace() throws ObjectStreamException {
		ClcObjectLazyIoListBlockValue2 value = new ClcObjectLazyIoListBlockValue2();
		super.writeReplaceAbstractLazyIoListBlock(value);
		return value;
	}
}
