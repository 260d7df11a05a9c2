/*
 * Creates input channels and moves data into and out of them. The put helpers wrap an item,
 * iterator or collection, or a Source of one, in a provider from InputDataProviders and set it on
 * the channel; each channel accepts one provider only. The take helpers read items and call done()
 * on the channel once they treat it as consumed. Modifying channels wrap their provider, so each
 * item they hand out is a fresh copy of the input object carrying a history entry that points back
 * to the original.
 */
package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Factory methods for input channels and some helper methods for filling channels etc.
 */
public class InputChannels {

    private InputChannels() {
    }

    public static <T> InputChannel<T> createDefaultChannel(String name, String description, Class<T> type, String classKey) {
        // Defaults the multiplicity to ONE.
        return createDefaultChannel(name, description, type, classKey, Multiplicity.ONE);
    }

    public static <T> InputChannel<T> createDefaultChannel(String name, String description, Class<T> type, String classKey, Multiplicity multiplicity) {
        return new DefaultInputChannel<T>(name, description, type, classKey, multiplicity);
    }


    public static <T> ModifyingInputChannel<T> createModifyingInputChannel(String name, String description, Class<T> type, String classKey, Multiplicity multiplicity) {
        return new DefaultModifyingInputChannel<T>(name, description, type, classKey, multiplicity);
    }

    //Put work in channel

    public static <T> void putNothing(final InputChannel<T> channel) {
        // Sets a provider that reports no items; it still counts as a provider for hasProvider().
        channel.setProvider(InputDataProviders.<T>empty());
    }

    public static <T> void putSingleton(final InputChannel<T> channel, T t) {
        channel.setProvider(InputDataProviders.fromItem(t));
    }

    public static <T> void putSingleton(final InputChannel<T> channel, Source<? extends T> t) {
        channel.setProvider(InputDataProviders.fromItemSource(t));
    }

    public static <T> void putIterator(final InputChannel<T> channel, Iterator<? extends T> ts) {
        channel.setProvider(InputDataProviders.fromIterator(ts));
    }

    public static <T> void putIterator(final InputChannel<T> channel, Source<? extends Iterator<? extends T>> ts) {
        channel.setProvider(InputDataProviders.fromIteratorSource(ts));
    }

    public static <T> void putCollection(final InputChannel<T> channel, Collection<? extends T> ts) {
        channel.setProvider(InputDataProviders.fromCollection(ts));
    }

    public static <T> void putCollection(final InputChannel<T> channel, Source<? extends Collection<? extends T>> ts) {
        channel.setProvider(InputDataProviders.fromCollectionSource(ts));
    }

    //Take work from channel

    public static <T> T takeSingleton(final InputChannel<T> channel) {
        // Reads exactly one item and marks the channel done even if more items remain. On an empty
        // channel the result is whatever the provider's next() does, e.g. NoSuchElementException
        // from the empty provider.
        final T t = channel.next();
        channel.done();
        return t;
    }

    /**
     * Does same as takeSingleton and returns null if channel has no input.
     * However the channel is also "done" after if it was null.
     */
    public static <T> T takeSingletonOrNull(final InputChannel<T> channel) {
        // Checks for an item first, so an empty channel yields null and is still marked done.
        if (!channel.hasNext()) {
            channel.done();
            return null;
        } else {
            return takeSingleton(channel);
        }
    }

    public static <T> List<T> takeList(final InputChannel<T> channel) {
        // Drains the whole channel through takeIterator, so done() runs right after the last item
        // is read.
        return IteratorTools.getList(takeIterator(channel));
    }

    public static <T> Iterator<T> takeIterator(final InputChannel<T> channel) {
        return new Iterator<T>() {

            public boolean hasNext() {
                return channel.hasNext();
            }

            // done() fires inside the call that takes the last item. If the channel has no items
            // at all, next() is never reached and this iterator never calls done().
            public T next() {
                T t = channel.next();
                if (!channel.hasNext()) {
                    channel.done();
                }
                return t;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Add a special change to object history when input object of algo (this channel) is copied.
     *
     * @param oldInput  the original object
     * @param copyInput the copy
     * @param modifyingChannel the channel the copy is passed to
     */
    public static void addCopyHistory(ClcObject oldInput, ClcObject copyInput, final ModifyingInputChannel<?> modifyingChannel) {
        // The history entry is added between startNoUndoBlock and endNoUndoBlock on the copy and
        // refers to the original. For an input named A and a channel named B, its text is "Copied
        // A before passing to B".
        copyInput.startNoUndoBlock();
        final HistoryEntry historyEntry = new HistoryEntry("Copied " + oldInput.getName() + " before passing to " + modifyingChannel.getName(), null);
        historyEntry.addReferredObject(oldInput);
        copyInput.addHistory(historyEntry);
        copyInput.endNoUndoBlock();
    }

    private static class DefaultInputChannel<T> extends AbstractChannel<T> implements InputChannel<T> {

        /**
         * Null until setProvider runs. hasNext, next and done all dereference it, so a provider
         * must be set before reading.
         */
        private InputDataProvider<? extends T> dataProvider;

        protected DefaultInputChannel(String name, String description, Class<T> type, String classKey, Multiplicity multiplicity) {
            super(name, description, type, classKey, multiplicity);
        }

        @Override
        public String toString() {
            return "DefaultInputChannel[" + super.toString() + "]";
        }

        public void setProvider(InputDataProvider<? extends T> provider) {
            // Rejects null and any second provider, so the put helpers can be applied once per
            // channel.
            if (provider == null)
                throw new IllegalStateException("provider cannot be null");
            if (dataProvider != null)
                throw new IllegalStateException("Input already set on channel " + this);
            dataProvider = provider;
        }

        public boolean hasProvider() {
            return dataProvider != null;
        }

        public boolean hasNext() {
            return dataProvider.hasNext();
        }

        public T next() {
            return dataProvider.next();
        }

        public void done() {
            dataProvider.done();
        }
    }

    private static class DefaultModifyingInputChannel<T> extends DefaultInputChannel<T> implements ModifyingInputChannel<T> {
        protected DefaultModifyingInputChannel(String name, String description, Class<T> type, String classKey, Multiplicity multiplicity) {
            super(name, description, type, classKey, multiplicity);
        }

        @Override
        public void setProvider(InputDataProvider<? extends T> provider) {
            // The incoming provider is wrapped before the superclass applies its one-provider
            // check.
            super.setProvider(new CopyInputDataProvider(provider));
        }

        private class CopyInputDataProvider implements InputDataProvider<T> {

            private final InputDataProvider<? extends T> delegate;

            public CopyInputDataProvider(InputDataProvider<? extends T> delegate) {
                this.delegate = delegate;
            }

            public boolean hasNext() {
                return delegate.hasNext();
            }

            public T next() {
                // Each item must be a ClcObject. The caller receives the copy made by
                // createObject(), not the original, and getType().cast throws ClassCastException
                // if the copy is not of the channel's type.
                final T o = delegate.next();
                if (o instanceof ClcObject) {
                    final ClcObject object = (ClcObject) o;
                    final ClcObject copyOfObject = object.createObject();
                    InputChannels.addCopyHistory(object, copyOfObject, DefaultModifyingInputChannel.this);
                    final T cast = getType().cast(copyOfObject);
                    return cast;
                } else {
                    throw new IllegalStateException("Expected input to be objects, got " + o);
                }
            }

            public void done() {
                delegate.done();
            }
        }
    }
}
