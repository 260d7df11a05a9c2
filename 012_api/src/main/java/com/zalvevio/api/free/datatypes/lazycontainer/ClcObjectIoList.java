/*
 * Keeps a lazily loaded, block-based list of ClcObject components tied to one container object.
 * Blocks are created with that container and a replacer. Each time a block is checked out or set,
 * its entries are resolved through the UsageCache, reattached to the container and given a single
 * ObjectChangedListener. That listener records the lazy reference, the block index and the
 * check-in count. A later change to the object is then written back into its block, either
 * directly into the bulk update block or by checking the block out and in again. A container must
 * have been supplied through setTransientContext before any block is checked out.
 */
package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectComponent;
import com.zalvevio.api.free.datatypes.ClcObjectContainer;
import com.zalvevio.api.free.datatypes.ClcObjectListener;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.lazycontainer.ClcObjectIoListValue;

import java.io.ObjectStreamException;

public final class ClcObjectIoList<E extends ClcObjectComponent>
		extends AbstractHookPointLazyIoList<E>
        implements Replaceable {
	private static final long serialVersionUID = 2032810994982556914L;
	
	/**
	 * Context for every block, replacer id and reattached object. It is null only after the
	 * no-argument constructor, until setTransientContext is called.
	 */
	private ClcObject containerObject;
	/**
	 * When set, block entries are ClcObjectContainer wrappers and this strategy reads or replaces
	 * the ClcObject inside them. When null, objectChanged writes the changed object straight into
	 * the block slot.
	 */
	private BlockAccessStrategy bas;
	
	/**
	 * Leaves the block access strategy null, so changed objects replace their block entries
	 * directly.
	 */
	public ClcObjectIoList(ClcObject containerObject) {
		setTransientContext(containerObject, null);
	}

	public ClcObjectIoList(ClcObject containerObject, BlockAccessStrategy bas) {
		setTransientContext(containerObject, bas);
	}
	
	public ClcObjectIoList(ClcObject containerObject, BlockAccessStrategy bas,
			int maxBlockSize) {
		super(maxBlockSize);
		setTransientContext(containerObject, bas);
	}

	/**
	 * Called for each entry read back into a block, so container entries point at this list's
	 * container object again.
	 */
	protected void objectDeserialized(E object) {
		if (object instanceof ClcObjectContainer)
			((ClcObjectContainer) object).reestablishContainerObject(
					containerObject);			
	}
	
	/**
	 * Each new block gets the container and a replacer bound to its own lazy reference. The
	 * reference must be a HookPointLazyReference or the cast fails.
	 */
	protected AbstractLazyIoListBlock<E> createBlock(
			LazyReference<AbstractLazyIoListBlock<E>> lazyReference) {
		return ClcObjectLazyIoListBlock.createBlock(
				lazyReference,
				createReplacer((HookPointLazyReference) lazyReference),
				containerObject);
	}
	
	protected AbstractLazyIoListBlock<E> createBlock(
			LazyReference<AbstractLazyIoListBlock<E>> lazyReference,
			int capacity) {
		return ClcObjectLazyIoListBlock.createBlock(
				lazyReference,
				createReplacer((HookPointLazyReference) lazyReference),
				containerObject,
				capacity);
	}

	/**
	 * A perishable block gets a replacer but no container object.
	 */
	protected AbstractLazyIoListBlock<E> createPerishableBlock(
			LazyReference<AbstractLazyIoListBlock<E>> lazyReference) {
		return ClcObjectLazyIoListBlock.createPerishableBlock(
				lazyReference,
				createReplacer((HookPointLazyReference) lazyReference));
	}

	/**
	* Create a replacer. If the containerObject is set the replace ID will contain
	* that as a prefix
	* @param reference Lazy reference to as the "owner" of this replacer. All objects
	* checked out or checked in using this replacer will update this lazy references' 
	* to be notified when the object changes
	* @return Replacer to be used when using the block
	*/
	private ClcObjectReplacer createReplacer(
			AbstractHookPointLazyIoList<E>.HookPointLazyReference reference) {
		// registerReplacement treats a placeholder's replacement as checked out with replaceEntry
		// true, so later changes to it overwrite slot index. Ids are prefixed with the container
		// id, for example container "c1" and local id "7" give "c1#7".
		ClcObjectReplacer replacer = new ClcObjectReplacer() {
			
			@Override
			public void registerReplacement(Object original, int index, ClcObject replacement) {
				checkingOutClcObject(reference, replacement, index, true);
			}
			
			@Override
			public String getGloballyUniqueId(String localId) {
				String res = localId;
				if (containerObject != null) {
					res = containerObject.getId() + "#" + res;
				}
				return res;
			}
		};
		return replacer;
	}
	
	/**
	 * Rejects a null container with NullPointerException. A null strategy is allowed.
	 */
	public void setTransientContext(ClcObject containerObject, BlockAccessStrategy bas) {
		if (containerObject == null)
			throw new NullPointerException("null containerObject");
		this.containerObject = containerObject;
		this.bas = bas;
	}
	
	
	/**
	 * Prepares a block handed out by lazyReference: installs the container and a fresh replacer,
	 * then resolves every entry, all while holding the block's lock so concurrent check-outs of
	 * the same block do not interleave.
	 */
	protected void checkingOutBlock(
			AbstractHookPointLazyIoList<E>.HookPointLazyReference lazyReference,
			AbstractLazyIoListBlock<E> block ) {
		if (containerObject == null)
			throw new IllegalStateException( "cannot check out block of ClcObjects when transient context is not set" );

		ClcObjectLazyIoListBlock<E> clcObjectBlock = (ClcObjectLazyIoListBlock<E>)block;
		
		synchronized (block) {
			// The block is already prepared for this same reference, so nothing is redone.
			// contentsDeserialized clears this marker, so freshly read contents are always
			// processed.
			if (clcObjectBlock.getCheckOuter() == lazyReference) return;
			clcObjectBlock.setContainerObject(containerObject);
			clcObjectBlock.setReplacer(createReplacer(lazyReference));
			
			// One cache query decides whether the per-placeholder cache lookups below are needed
			// at all.
			boolean anyReplacementInUsageCache = UsageCache.getInstance().isAnyCached(block, containerObject);

			int n = block.size();
			for ( int i=0; i < n; i++ ) {
				checkingOutObject(lazyReference, clcObjectBlock, i, anyReplacementInUsageCache);
			}
			// Set only after every entry is processed, so a failure part way through leaves the
			// block to be processed again on the next check-out.
			clcObjectBlock.setCheckOuter(lazyReference);
		}
	}

	private void checkingOutObject(
			AbstractHookPointLazyIoList<E>.HookPointLazyReference lazyReference,
			ClcObjectLazyIoListBlock<E> block,
			int index,
			boolean checkReplacement) {
		// Placeholders learn their replacer and slot. If the cache already holds their
		// replacement, that object gets a listener that will overwrite this slot when it changes.
		ClcObjectComponent entry = block.get(index);
		if ( entry instanceof ClcObjectPlaceHolder ) {
			ClcObjectPlaceHolder placeHolder = (ClcObjectPlaceHolder)entry;
			placeHolder.setReplaceInfo( block.getReplacer(), index );
			if ( checkReplacement ) {
				ClcObject replacement = UsageCache.getInstance().getCached( placeHolder );
				if ( replacement != null )
					updateListener( replacement, lazyReference, index, true );
			}
		}
		// The resolved object may be a different instance from the stored one. It is then put into
		// the slot, or into the container entry through the strategy.
		if ( entry instanceof ClcObject ) {
			E replacement = (E)checkingOutClcObject(lazyReference, (ClcObject)entry, index, false);
			if ( replacement != entry )
				block.set( index, replacement );
		} else if ( entry instanceof ClcObjectContainer ) {
			ClcObject object = bas.getClcObjectFromBlockEntry((ClcObjectContainer)entry);
			if ( object != null ) {
				ClcObject replacement = checkingOutClcObject(lazyReference, object, index, false);
				if ( replacement != object )
					bas.setClcObjectInBlockEntry((ClcObjectContainer)entry, replacement);
			}
			((ClcObjectContainer)entry).setContainerObject(containerObject);
		}
	}

	/**
	 * Resolves the object against the UsageCache for this container. If it belongs elsewhere, it
	 * is moved to this container and gains it as permission controller when possible. It is then
	 * linked to the lazy reference and given the change listener.
	 */
	private ClcObject checkingOutClcObject(
			AbstractHookPointLazyIoList<E>.HookPointLazyReference lazyReference,
			ClcObject object,
			int blockIndex,
			boolean replaceEntry) {
		ClcObject resolvedObject = UsageCache.getInstance().resolve(object, containerObject);
		if ( resolvedObject.getContainerObject() != containerObject ) {
			resolvedObject.getObjectHolder().setContainerObject( containerObject, resolvedObject, false );
			if (containerObject instanceof PermissionController)
				resolvedObject.addPermissionController((PermissionController)containerObject);
		}
		if (resolvedObject instanceof LazyReferenceUser)
			((LazyReferenceUser)resolvedObject).setLazyReferenceParent(lazyReference);
		updateListener(resolvedObject, lazyReference, blockIndex, replaceEntry);
		return resolvedObject;
	}


	/**
	 * Runs when a block is set through a reference. It attaches each entry's object to the
	 * container, caches it and registers its listener, but does not mark the block as checked out.
	 */
	protected void settingBlock(
			AbstractHookPointLazyIoList<E>.HookPointLazyReference lazyReference,
			AbstractLazyIoListBlock<E> block) {
		ClcObject container = containerObject;
		
		ClcObjectLazyIoListBlock<E> clcObjectBlock = (ClcObjectLazyIoListBlock<E>)block;
		
		synchronized (block) {
			clcObjectBlock.setContainerObject(container);
			clcObjectBlock.setReplacer(createReplacer(lazyReference));
			
			boolean anyReplacementInUsageCache = UsageCache.getInstance().isAnyCached(block, containerObject);

			ClcObjectReplacer replacer = clcObjectBlock.getReplacer();
			int n = block.size();
			for ( int i=0; i < n; i++ ) {
				E entry = (E)block.get(i);
				boolean isClcObject = entry instanceof ClcObject;
				boolean isObjectContainer = entry instanceof ClcObjectContainer;
				if ( isClcObject ) {
					((ClcObject)entry).getObjectHolder().setContainerObject( container, (ClcObject)entry, false );
				} else if ( isObjectContainer ) {
					ClcObject object = bas.getClcObjectFromBlockEntry((ClcObjectContainer)entry);
					if ( object != null )
						object.getObjectHolder().setContainerObject( container, object, false );
					((ClcObjectContainer)entry).setContainerObject(containerObject);
				}

				checkingInObject(lazyReference, entry, replacer, i, anyReplacementInUsageCache, isClcObject, isObjectContainer);
			}
		}
	}	
	
	/**
	 * Handles placeholders as on check-out, then registers the entry's object in the UsageCache
	 * that checkingOutClcObject resolves against. Its listener never replaces the slot, since the
	 * object is already stored there.
	 */
	private void checkingInObject(
			AbstractHookPointLazyIoList<E>.HookPointLazyReference lazyReference,
			E entry,
			ClcObjectReplacer replacer,
			int index,
			boolean checkReplacement,
			boolean isClcObject,
			boolean isObjectContainer) {
		if ( entry instanceof ClcObjectPlaceHolder ) {
			ClcObjectPlaceHolder placeHolder = (ClcObjectPlaceHolder)entry;
			placeHolder.setReplaceInfo( replacer, index );
			if ( checkReplacement ) {
				ClcObject replacement = UsageCache.getInstance().getCached( placeHolder );
				if ( replacement != null )
					updateListener( replacement, lazyReference, index, true );
			}
		}
		if ( isClcObject ) {
			UsageCache.getInstance().cache((ClcObject)entry);
			updateListener((ClcObject)entry, lazyReference, index, false);
		} else if ( isObjectContainer ) {
			ClcObject object = bas.getClcObjectFromBlockEntry((ClcObjectContainer)entry);
			if ( object != null ) {
				UsageCache.getInstance().cache(object);
				updateListener(object, lazyReference, index, false);
			}
		}
	}	
	
	
	/**
	 * Keeps at most one ObjectChangedListener per object, found by exact class. An existing one is
	 * re-pointed instead of adding another. The captured check-in count lets changes be ignored
	 * once the reference has been checked in again without re-registering.
	 */
	private void updateListener(
			ClcObject clcObject,
			AbstractHookPointLazyIoList<E>.HookPointLazyReference lazyReference,
			int blockIndex,
			boolean replaceEntry) {
		ClcObjectListener[] clcObjectListeners = clcObject.getClcObjectListeners();
		for ( int i=0; i < clcObjectListeners.length; i++ ) {
			if ( clcObjectListeners[i].getClass() == ObjectChangedListener.class ) {
				final ObjectChangedListener ocl = (ObjectChangedListener)clcObjectListeners[i];
				ocl.lazyReference = lazyReference;
				ocl.lazyReferenceVersion = lazyReference.getCheckInCount();
				ocl.blockIndex = blockIndex;
				ocl.replaceEntry = replaceEntry;
				return;
			}
		}
		clcObject.addClcObjectListener(new ObjectChangedListener(
				lazyReference,
				blockIndex,
				replaceEntry));
	}

	/**
	 * Points the change listeners of the direct ClcObject entries of block at updateBlock. Objects
	 * held inside container entries are not visited.
	 */
	private void updateExistingListenerWithBulkBlock(
			AbstractLazyIoListBlock<E> block,
			AbstractLazyIoListBlock<E> updateBlock
			) {
		for (E e : block) {
			if(e instanceof ClcObject) {
				ClcObjectListener[] clcObjectListeners = ((ClcObject) e).getClcObjectListeners();
				for ( int i=0; i < clcObjectListeners.length; i++ ) {
					if ( clcObjectListeners[i].getClass() == ObjectChangedListener.class ) {
						final ObjectChangedListener ocl = (ObjectChangedListener)clcObjectListeners[i];
						ocl.bulkUpdateBlock = updateBlock;
					}
				}
			}
		}
	}

    /**
     * The listener update must happen before the super call. When clearing, it needs the current
     * bulkUpdateBlock from the superclass to find the listeners to reset to null.
     */
    void setBulkUpdateBlock(AbstractLazyIoListBlock<E> block) {
    	if(block != null) {
    		updateExistingListenerWithBulkBlock(block, block);
    	} else {
    		updateExistingListenerWithBulkBlock(bulkUpdateBlock, block);
    	}
		super.setBulkUpdateBlock(block);
	}

    /**
     * Lives on a changed object and writes it back into slot blockIndex of the block reached
     * through lazyReference, only while the recorded check-in count still matches.
     */
    private final class ObjectChangedListener extends ClcObjectListenerAdapter {
		
		HookPointLazyReference lazyReference;
		int blockIndex;
		int lazyReferenceVersion;
		boolean replaceEntry;
		AbstractLazyIoListBlock<E> bulkUpdateBlock;
		
		public ObjectChangedListener(HookPointLazyReference lazyReference, int blockIndex, boolean replaceEntry) {
			this.lazyReference = lazyReference;
			this.lazyReferenceVersion = lazyReference.getCheckInCount();
			this.blockIndex = blockIndex;
			this.replaceEntry = replaceEntry;
		}

		@Override
		public void objectChanged(ClcObject object) {
			// Stale listener: the reference was checked in again since this listener was last
			// updated.
			if (lazyReference.getCheckInCount() != lazyReferenceVersion) return;
			// The object now belongs to another container, so this list no longer owns it.
			if (object.getContainerObject() != containerObject) return; 
			
			invalidateIndexCursors();
			
			// During a bulk update the block is already held by this same reference, so the entry
			// is written in place without another check-out and check-in.
			if( (bulkUpdateBlock != null) && 
					(((ClcObjectLazyIoListBlock) bulkUpdateBlock).getCheckOuter() == lazyReference) 
					) {
				if ( replaceEntry ) {
					if ( bas == null ) {
						bulkUpdateBlock.set(blockIndex, (E) object);
					} else {
						ClcObjectContainer entry = (ClcObjectContainer)bulkUpdateBlock.get(blockIndex);
						bas.setClcObjectInBlockEntry(entry, object);
					}
				}
			}else{
				// Otherwise the block is checked out, updated and checked in, so the reference
				// sees the change even when replaceEntry is false.
				ClcObjectLazyIoListBlock<E> block = (ClcObjectLazyIoListBlock<E>)lazyReference.checkOut();
				if ( replaceEntry ) {
					if ( bas == null ) {
						block.set(blockIndex, (E) object);				
					} else {
						ClcObjectContainer entry = (ClcObjectContainer)block.get(blockIndex);
						bas.setClcObjectInBlockEntry(entry, object);
					}
				}
				lazyReference.checkIn(block);
			}
		}

		
		
	}
    
	
	/**
	 * Leaves containerObject null. checkingOutBlock throws IllegalStateException until
	 * setTransientContext is called.
	 */
	public ClcObjectIoList() { }

	
	/**
	 * Rebuilds the list from its serialized value form. Anything other than a ClcObjectIoListValue
	 * fails the cast.
	 */
	public void restoreState(Object obj) throws ObjectStreamException {
		super.restoreStateLazyIoList((ClcObjectIoListValue)obj);
	}
	
	/**
	 * Serializes the list as a ClcObjectIoListValue filled in by the superclass.
	 */
	public Object writeReplace() throws ObjectStreamException {		
		ClcObjectIoListValue value = new ClcObjectIoListValue();
		super.writeReplaceLazyIoList(value);
		return value;		
	}
	
}
