package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.symbol;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.Iterator;
import java.util.List;

/**
 * Tools for working with symbol sources and their containers
 */
public final class SymbolSourceTools {
    /**
     * Returns sum of symbol source counts of the given CLC objects
     *
     * @param clcObjects CLC objects to count symbol sources of
     * @return sum of symbol source counts
     */
    public static long getSymbolSourceCount(List<? extends ClcObject> clcObjects) {
        // Sum over the list; an empty list gives 0. A SymbolTrack counts one source per chromosome
        // of its genome, and any other object counts its sequences of every type.
        return clcObjects.stream().mapToLong(SymbolSourceTools::getSymbolSourceCount).sum();
    }

    /**
     * This dispatch must match the iterator variant below, so that the count equals the number of
     * elements the iterator yields.
     */
    private static long getSymbolSourceCount(ClcObject clcObject) {
        if (clcObject instanceof SymbolTrack) return getSymbolSourceCount((SymbolTrack) clcObject);
        return getClcSymbolSourceCount(clcObject);
    }

    private static long getSymbolSourceCount(SymbolTrack symbolTrack) {
        return symbolTrack.getGenome().size();
    }

    private static long getClcSymbolSourceCount(ClcObject clcObject) {
        return SequenceTools.getSequenceCount(SequenceType.ALL, new Object[]{clcObject});
    }

    /**
     * Returns an iterator that includes all symbol sources of the given CLC objects
     *
     * @param clcObjects CLC objects to get iterator of
     * @return iterator of symbol sources
     */
    public static Iterator<SymbolSource> getSymbolSourceIterator(List<? extends ClcObject> clcObjects) {
        // Objects are visited in list order, and each one yields all of its own symbol sources
        // before the next object starts.
        return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(clcObjects.iterator(),
                clcObject -> getSymbolSourceIterator((ClcObject) clcObject)));
    }

    private static Iterator<SymbolSource> getSymbolSourceIterator(ClcObject clcObject) {
        if (clcObject instanceof SymbolTrack) return getSymbolSourceIterator((SymbolTrack) clcObject);
        return getClcSymbolSourceIterator(clcObject);
    }

    private static Iterator<SymbolSource> getSymbolSourceIterator(SymbolTrack symbolTrack) {
        // The size is read once here. Each tracklet is looked up by chromosome index only when
        // next() asks for it.
        return new IndexedIterator<SymbolSource>(symbolTrack.getGenome().size()) {
            @Override
            SymbolSource get(int index) {
                return symbolTrack.getTracklet(symbolTrack.getGenome().chromosome(index)).asSymbolSource();
            }
        };
    }

    private static Iterator<SymbolSource> getClcSymbolSourceIterator(ClcObject clcObject) {
        // Each element is cast to BasicSequence and then to SymbolSource. An element that is not a
        // SymbolSource fails with ClassCastException when it is reached.
        return IteratorTools.getMappedIterator(SequenceTools.getBasicSequenceIterator(SequenceType.ALL,
                new Object[]{clcObject}), sequence -> (SymbolSource) (BasicSequence) sequence);
    }

    /**
     * Yields get(0) through get(size - 1) in order. Removal is unsupported.
     */
    private abstract static class IndexedIterator<T> implements Iterator<T> {
        private final int size;
        private int index = 0;

        public IndexedIterator(int size) {
            this.size = size;
        }

        abstract T get(int index);

        @Override
        public boolean hasNext() {
            return index < size;
        }

        @Override
        public T next() {
            return get(index++);
        }

        /**
         * {@inheritDoc}
         * <p>
         * Not supported by this iterator.
         *
         * @throws UnsupportedOperationException in any case.
         */
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
