package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A superclass to the lazy container which allows subscription to block updates. To subscribe to changes provide an
 * implementation of BlockChangeListener to the method setBlockChangeListener. The listener is told when a block is
 * checked in, discarded or receives a new unique id. Subclasses may override checkingOutBlock and settingBlock to
 * intercept block check-outs and check-ins.
 *
 * @param <E> the type of the Lazy IO List.
 */
public abstract class AbstractHookPointLazyIoList<E> extends AbstractLazyIoList<E> {

    /**
     * Null means no listener, so every notification below checks for null first.
     */
    private BlockChangeListener<E> blockChangeListener;

    public AbstractHookPointLazyIoList() {
        super();
    }

    /**
     * @see AbstractLazyIoList#AbstractLazyIoList(int)
     */
    public AbstractHookPointLazyIoList(final int maxBlockSize) {
        super(maxBlockSize);
    }

    /**
     * A non-null listener is also told which list it observes. Passing null only detaches it and
     * sends no notification.
     */
    public final void setBlockChangeListener(final BlockChangeListener<E> blockChangeListener) {
        this.blockChangeListener = blockChangeListener;

        if (blockChangeListener != null) {
            blockChangeListener.setBlockChangeSubject(this);
        }
    }

    public final void resetBlockChangeListener() {
        if (blockChangeListener == null) {
            return;
        }
        // Hands the listener the full current block list so it can rebuild its state. This does
        // nothing when no listener is set.
        blockChangeListener.blocksChanged(getBlocks());
    }

    /**
     * @return implementation to intercept events and notify the block change listener
     */
    @Override
    protected final LazyReference<AbstractLazyIoListBlock<E>> createLazyReferenceToBlock(final String uniqueId) {
        // Every block reference is a HookPointLazyReference, so the hooks and notifications cover
        // all blocks of this list.
        return new HookPointLazyReference(this, uniqueId);
    }

    /**
     * Called when a block is checked out of a LazyReference and is available for local write before any changes are
     * applied.
     *
     * @param lazyReference   the LazyReference
     * @param lazyIoListBlock the checked out Block
     */
    protected void checkingOutBlock(final HookPointLazyReference lazyReference,
            final AbstractLazyIoListBlock<E> lazyIoListBlock) {
        // template-method
    }

    /**
     * Called when a block is being checked in to a LazyReference.
     *
     * @param lazyReference   the LazyReference
     * @param lazyIoListBlock the Block being checked in
     */
    protected void settingBlock(final HookPointLazyReference lazyReference,
            final AbstractLazyIoListBlock<E> lazyIoListBlock) {
        // template-method
    }

    public final class HookPointLazyReference extends LazyReference<AbstractLazyIoListBlock<E>> {

        private static final long serialVersionUID = 1L;

        private final AtomicInteger checkInCount = new AtomicInteger();

        public HookPointLazyReference(final LazyReferenceUser parent, final String uniqueId) {
            super(parent, uniqueId);
        }

        @Override
        public void updateUniqueId() {
            // The old id must be read before super.updateUniqueId replaces it, so the listener
            // receives both the old and the new id.
            final String oldId = getUniqueId();
            super.updateUniqueId();
            if (blockChangeListener != null) {
                blockChangeListener.blockReceivedNewID(oldId, getUniqueId());
            }
        }

        @Override
        public AbstractLazyIoListBlock<E> checkOut() throws PersistenceExceptionUnchecked {
            final AbstractLazyIoListBlock<E> checkedOut = super.checkOut();
            // The hook runs after the block is loaded but before the caller gets it, so it sees
            // the block before any change.
            checkingOutBlock(this, checkedOut);
            return checkedOut;
        }

        @Override
        public void checkIn(final AbstractLazyIoListBlock<E> lazyIoListBlock) throws PersistenceExceptionUnchecked {
            // The settingBlock hook and the check-in count run before the block is stored. The
            // listener is notified only after super.checkIn has finished.
            setContextOn(lazyIoListBlock);
            super.checkIn(lazyIoListBlock);
            if (blockChangeListener != null) {
                blockChangeListener.blockChanged(getUniqueId(), lazyIoListBlock);
            }
        }

        @Override
        public synchronized void setContextOn(final AbstractLazyIoListBlock<E> object)
                throws PersistenceExceptionUnchecked {
            // Counts every check-in, whether it goes through checkIn or setAsCheckedIn.
            checkInCount.incrementAndGet();
            settingBlock(this, object);
        }

        @Override
        public synchronized void setAsCheckedIn(final AbstractLazyIoListBlock<E> object)
                throws PersistenceExceptionUnchecked {
            // This calls super.checkIn directly, so the settingBlock hook and the count still run,
            // but the listener receives no blockChanged.
            setContextOn(object);
            super.checkIn(object);
        }

        public int getCheckInCount() {
            return checkInCount.get();
        }

        @Override
        protected AbstractLazyIoListBlock<E> createObject() {
            return createBlock(this);
        }

        @Override
        public void discard() {
            // The listener is notified after the discard, using the id the reference reports at
            // that point.
            super.discard();
            if (blockChangeListener != null) {
                blockChangeListener.blockDiscarded(getUniqueId());
            }
        }

        @Override
        public void discardWithChildren() {
            super.discardWithChildren();
            if (blockChangeListener != null) {
                blockChangeListener.blockDiscarded(getUniqueId());
            }
        }
    }

}
