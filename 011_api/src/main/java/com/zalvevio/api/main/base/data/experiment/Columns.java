/*
 * Adapts int, double and object arrays, Java collections and integer columns to the column types
 * used by experiments, through the static wrap overloads at the end. Each wrapper passes its
 * length to the abstract base constructor once. It then serves values through a movable iterator
 * that can jump to a position before reading, plus an array export. The array wrappers keep the
 * caller's array rather than copying it, so later changes to that array show through the column.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.util.iterator.DoubleArrayIterator;
import com.zalvevio.api.base.util.iterator.IntegerArrayIterator;
import com.zalvevio.api.base.util.iterator.MovableDoubleIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.base.util.iterator.ObjectArrayIterator;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Factory for different implementations of <code>Column</code>.
 */
public final class Columns {

    private Columns() {
        // Empty
    }

    // Specializations

    private static final class IntArrayWrapper extends AbstractIntegerColumn {

        /**
         * Shared with the caller of wrap and never copied here.
         */
        private final int[] wrapped;

        IntArrayWrapper(int[] wrapped) {
            // Fixes the column length to the array length; a null array throws a
            // NullPointerException here.
            super(wrapped.length);
            this.wrapped = wrapped;
        }

        @Override
        public MovableIntegerIterator getMovableIntegerIterator() {
            return new IntegerArrayIterator(wrapped);
        }

        @Override
        public int[] toIntegerArray() {
            // Returns the wrapped array itself, so writes to the result change the column's
            // values.
            return wrapped;
        }

    }

    private static final class DoubleArrayWrapper extends AbstractDoubleColumn {

        private final double[] wrapped;

        DoubleArrayWrapper(double[] wrapped) {
            super(wrapped.length);
            this.wrapped = wrapped;
        }

        @Override
        public MovableDoubleIterator getMovableDoubleIterator() {
            return new DoubleArrayIterator(wrapped);
        }

        @Override
        public double[] toDoubleArray() {
            // As with the int wrapper, the backing array itself is returned.
            return wrapped;
        }

    }

    /**
     * Presents an integer column as a double column without copying: each int is widened as it is
     * read, so {1, 2, 3} reads as 1.0, 2.0, 3.0.
     */
    private static final class IntegerColumnWrapper extends AbstractDoubleColumn {

        private final IntegerColumn wrapped;

        IntegerColumnWrapper(IntegerColumn wrapped) {
            super(wrapped.getLength());
            this.wrapped = wrapped;
        }

        @Override
        public MovableDoubleIterator getMovableDoubleIterator() {
            return new MovableDoubleIterator() {

                // Each double iterator owns its own integer iterator, so moves made through one
                // pass do not affect another.
                private final MovableIntegerIterator inner = wrapped.getMovableIntegerIterator();

                @Override
                public int getPosition() {
                    return inner.getPosition();
                }

                @Override
                public void moveTo(int position) {
                    inner.moveTo(position);
                }

                @Override
                public boolean hasNext() {
                    return inner.hasNext();
                }

                @Override
                public double next() {
                    // The int from the inner iterator is widened to double by Java's implicit
                    // conversion.
                    return inner.next();
                }

            };
        }

        @Override
        public double[] toDoubleArray() {
            // Allocates a new array on every call, sized by the wrapped column's length, and fills
            // it by one full pass of a fresh integer iterator; this assumes the iterator yields
            // exactly getLength() values.
            double[] result = new double[wrapped.getLength()];
            int i = 0;
            MovableIntegerIterator it = wrapped.getMovableIntegerIterator();
            while (it.hasNext()) {
                result[i++] = it.next();
            }
            return result;
        }

    }

    private static final class ObjectArrayWrapper<T> extends AbstractColumn<T> {

        private final T[] wrapped;

        ObjectArrayWrapper(T[] wrapped) {
            super(wrapped.length);
            this.wrapped = wrapped;
        }

        @SuppressWarnings("unchecked")
        @Override
        public MovableObjectIterator<T> getMovableObjectIterator() {
            // ObjectArrayIterator is used untyped and cast to the generic interface, hence the
            // suppressed unchecked warning.
            return (MovableObjectIterator) new ObjectArrayIterator(wrapped);
        }

        @Override
        public Object[] toArray() {
            // Returns the wrapped array itself, whose runtime type is that of the caller's array.
            return wrapped;
        }

        @Override
        public T[] toArray(T[] buffer) {
            // When the buffer is large enough, copies the elements and writes null just past the
            // last one, e.g. 3 elements into a buffer of 5 leave buffer[3] null and buffer[4]
            // untouched; a smaller buffer makes it return the wrapped array itself.
            if (wrapped.length <= buffer.length) {
                System.arraycopy(wrapped, 0, buffer, 0, wrapped.length);
                if (wrapped.length < buffer.length) {
                    buffer[wrapped.length] = null;
                }
                return buffer;
            } else {
                return wrapped;
            }
        }

    }

    private static final class CollectionWrapper<T> extends AbstractColumn<T> {

        private final Collection<? extends T> wrapped;

        CollectionWrapper(Collection<? extends T> wrapped) {
            // The length is read once from the collection size; later additions or removals are
            // not reflected in it.
            super(wrapped.size());
            this.wrapped = wrapped;
        }

        @Override
        public MovableObjectIterator<T> getMovableObjectIterator() {
            // An IoList supplies its own movable iterator starting at position 0 instead of being
            // read through get.
            if (wrapped instanceof IoList) {
                return ((IoList<T>)wrapped).movableIterator(0);
            } else {
                final List<? extends T> list;
                if (wrapped instanceof List) {
                    list = (List<? extends T>)wrapped;
                } else {
                    // Collections without index access are copied into an ArrayList on every call,
                    // so each iterator sees a snapshot taken at that moment.
                    list = new ArrayList<>(wrapped);
                }
                return new MovableObjectIterator<T>() {

                    private final List<? extends T> inner = list;
                    // The end is fixed from the list size when the iterator is made.
                    private final int end = inner.size();
                    private int pos = 0;

                    public int getPosition() {
                        return pos;
                    }

                    @Override
                    public boolean hasNext() {
                        return pos < end;
                    }

                    @Override
                    public void moveTo(int position) {
                        // Any position is accepted; range is checked only by hasNext and by
                        // List.get in next.
                        pos = position;
                    }

                    @Override
                    public T next() {
                        // Reads the current element, then advances, so moveTo(2) followed by
                        // next() returns index 2 and leaves the position at 3.
                        return inner.get(pos++);
                    }

                    public void remove() {
                        throw new UnsupportedOperationException();
                    }

                };
            }
        }

        @Override
        public Object[] toArray() {
            return wrapped.toArray();
        }

        @Override
        public T[] toArray(T[] buffer) {
            return wrapped.toArray(buffer);
        }

    }

    // Factory methods

    public static IntegerColumn wrap(int[] data) {
        return new IntArrayWrapper(data);
    }

    public static DoubleColumn wrap(double[] data) {
        return new DoubleArrayWrapper(data);
    }

    /**
     * Gives a live double view of the integer column rather than a converted copy.
     */
    public static DoubleColumn wrap(IntegerColumn data) {
        return new IntegerColumnWrapper(data);
    }

    public static <T> Column<T> wrap(T[] data) {
        return new ObjectArrayWrapper<T>(data);
    }

    /**
     * A List or IoList is read in place; other collections are copied each time an iterator is
     * made.
     */
    public static <T> Column<T> wrap(Collection<? extends T> data) {
        return new CollectionWrapper<>(data);
    }

}
