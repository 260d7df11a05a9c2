package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.clc.util.datastructures.AbstractHeap;

/*
 * Overview
 * ====================
 * This class is a heap implementation specialized for computing running medians
 * over a window of fixed size. The median is kept in the middle of the backing
 * storage, with a max-heap of the smaller values below it and a min-heap of the
 * greater values above it.
 *
 * Implementation
 * ====================
 * - Each window position is either occupied or ignored (IGNORED).
 * - The current pointer cycles through the window positions.
 * - Adding a new element (using add) stores it at the current position and
 *   advances the pointer.
 * - Replacing the element at the current position (using replace) only changes
 *   its value.
 * - Skipping the current position removes its element and marks it as ignored.
 */
abstract class AbstractRunningMedianHeap<T> extends AbstractHeap<T>
{

    /**
     * Sentinel in p2h for a window position holding no value; it can never be a real storage
     * index.
     */
    private final static int IGNORED=Integer.MAX_VALUE;

    /**
     * p2h and h2p are inverse maps for occupied positions, so every swap in either heap must
     * update both.
     */
    private final int[] p2h; // position to heap

    private final int[] h2p; // heap to position

    private int cp; // current position

    private final int medianIdx;

    private final int greaterHeapStartIdx;

    private final InternalAbstractHeap<T> smallerVals;

    private final InternalAbstractHeap<T> greaterVals;

    public AbstractRunningMedianHeap(int size) {
        p2h = new int[size];
        h2p = new int[size];
        for(int i=0; i<size; i++) {
            p2h[i] = IGNORED; 
        }
        cp = 0;

        // Storage layout, e.g. size 5: smaller heap at 0..1, median at 2, greater heap at 3..4.
        medianIdx = size/2;

        greaterHeapStartIdx = medianIdx + 1;

        smallerVals = new InternalAbstractHeap<T>() {
            @Override
            protected void swap(int a, int b) {
                T tmp = get(a);
                set(a, get(b));
                set(b, tmp);

                // Both positions are read before any write, because the writes below would
                // otherwise overwrite the mapping still needed.
                int pa=h2p[b];
                int pb=h2p[a];
                p2h[pa]=a;
                p2h[pb]=b;
                h2p[a]=pa;
                h2p[b]=pb;
            }

            @Override
            protected int compare(T v1, T v2) {
                // Reversed arguments turn the inherited ordering into a max-heap, so the top is
                // the largest of the smaller values.
                return AbstractRunningMedianHeap.this.compare(v2, v1);
            }

            @Override
            protected T get(int i) {
                return AbstractRunningMedianHeap.this.get(i);
            }

            @Override
            protected void set(int i, T value) {
                AbstractRunningMedianHeap.this.set(i, value);
            }

            @Override
            public void add(T value) {
                // The mapping for the new slot is set before super.add, because bubbling up calls
                // swap, which reads h2p at that slot.
                p2h[cp]=size();
                h2p[size()]=cp;

                super.add(value);
            }
        };

        greaterVals = new InternalAbstractHeap<T>() {
            @Override
            protected void swap(int a, int b) {
                T tmp = get(a);
                set(a, get(b));
                set(b, tmp);


                // Local heap indices are shifted by greaterHeapStartIdx, so local index -1 is the
                // median slot.
                int pa=h2p[greaterHeapStartIdx + b];
                int pb=h2p[greaterHeapStartIdx + a];
                p2h[pa]=greaterHeapStartIdx+a;
                p2h[pb]=greaterHeapStartIdx+b;
                h2p[greaterHeapStartIdx+a]=pa;
                h2p[greaterHeapStartIdx+b]=pb;
            }

            @Override
            protected int compare(T v1, T v2) {
                return AbstractRunningMedianHeap.this.compare(v1, v2);
            }

            @Override
            protected T get(int i) {
                return AbstractRunningMedianHeap.this.get(i + greaterHeapStartIdx);
            }

            @Override
            protected void set(int i, T value) {
                AbstractRunningMedianHeap.this.set(i + greaterHeapStartIdx, value);
            }

            @Override
            public void add(T value) {
                p2h[cp]=greaterHeapStartIdx+size();
                h2p[greaterHeapStartIdx+size()]=cp;

                super.add(value);
            }
        };

        n = 0;
    }

    abstract boolean ignoreValue(T value);

    /**
     * @throws IllegalStateException if the heap is full
     */
    public T addAndShift(T v) {
        // If the value is ignored (user dependent):
        if( ignoreValue(v) )
        {
            skip();
        }else if(p2h[cp]!= IGNORED) //If we want to override a position that's already occupied:
        {
            replace(v);
        } else {
            add(v);
        }
        return peek();
    }


    public void replace(T v)
    {
    	// Indices below medianIdx belong to the smaller heap, above it to the greater heap, equal
    	// to the median slot itself.
    	if(p2h[cp]<medianIdx) {
    	    smallerVals.replace(p2h[cp], v);

    	    // A changed value may cross the median; if so it is exchanged with the median, and
    	    // checkIntegrity repairs the other side.
    	    if( compare(smallerVals.peek(), peek()) > 0 )
    		smallerVals.swap( 0, medianIdx );
    	} else if( p2h[cp]>medianIdx ) {
    	    greaterVals.replace(p2h[cp]-greaterHeapStartIdx, v);

    	    // -1 is the median slot in this heap's local indexing.
    	    if( compare(greaterVals.peek(), peek()) < 0 )
    		greaterVals.swap( 0, -1 );
    	} else {
            set( p2h[cp], v );
        }
        checkIntegrity();
        cp = (cp+1) % p2h.length;

    }

    public void skip()
    {
        int idx = p2h[cp];
        if( idx == IGNORED) {
            cp = (cp+1) % p2h.length;
            return;
        }
        // Removing the only value leaves the median slot stale; with n at 0 the Double variant's
        // peek returns NaN.
        if (n<=1)
        {
            n=0;
        }else{

            if( (n & 0x01) == 1 ) {// With an odd number of values both heaps have the same size
                // The heap that has to shrink to keep the sizes balanced is reduced by one
                // element, swapped with the vacated slot before the size drops.
                smallerVals.swap( smallerVals.size()-1, idx );
                smallerVals.decrementSize();
            } else {
                greaterVals.swap( greaterVals.size()-1, idx-greaterHeapStartIdx );
                greaterVals.decrementSize();
            }
            n--;

            // The element moved into idx may violate the order in either direction, so both bubble
            // operations run, then the median is rechecked.
            if( idx < medianIdx ) {
                smallerVals.bubbleUp( idx );
                smallerVals.bubbleDown( idx );
                if( !smallerVals.isEmpty() && compare(smallerVals.peek(), peek())>0 )
                    smallerVals.swap(0,medianIdx);
            } else {
                greaterVals.bubbleUp( idx-greaterHeapStartIdx );
                greaterVals.bubbleDown( idx-greaterHeapStartIdx );
                if( !greaterVals.isEmpty() && compare(greaterVals.peek(), peek())<0 )
                    greaterVals.swap(0,-1);
            }

        checkIntegrity();

    }
    // Both branches end here, leaving the position empty and advancing the window.
    p2h[cp]= IGNORED;
    cp = (cp+1)%p2h.length;

    }

    @Override
    public final void add(T v) {
        // Throws only when every window position is occupied.
        if (n >= p2h.length)
        {
            throw new IllegalStateException("The heap is full. Max size: "+n);
        }

        if( n==0 ) // The first one goes to the middle
        {
            p2h[cp]=medianIdx;
            h2p[medianIdx] = cp;
            set(medianIdx, v);
            n++;
            

        } else if( (n&0x01)==1 ) {// Run with n odd
            // With n odd the heaps are equal in size, so the greater heap takes the new value;
            // with n even the smaller heap does.
            greaterVals.add( v );
            n++;
            if( compare(greaterVals.peek(), peek())<0 )
                greaterVals.swap(0,-1);

     	checkIntegrity();
        } else {// Run with n even
            smallerVals.add( v );
            n++;
            if( compare(smallerVals.peek(), peek()) > 0 )
                smallerVals.swap( 0, medianIdx );

     	checkIntegrity();
        }

        cp = (cp+1)%p2h.length;

    }

    @Override
    public T pop() {
        T v = peek();
        skip();
        return v;
    }

    /**
     * Restores median order against the top of one heap per call, whichever side is violated
     * first.
     */
    private void checkIntegrity() {
        if( !smallerVals.isEmpty() && compare(get(medianIdx),smallerVals.peek())<0 ) {
            smallerVals.swap( 0, medianIdx );
            smallerVals.bubbleDown( 0 );
        } else if( !greaterVals.isEmpty() && compare(get(medianIdx),greaterVals.peek())>0 ) {
            greaterVals.swap( 0, -1 );
            greaterVals.bubbleDown( 0 );

        }
    }

    @Override
    public T peek() {
        return get(medianIdx);
    }
    @Override
    public String toString() {
            return smallerVals+" "+ (size() > 0 ? peek() : "") +" "+greaterVals;
    }

    /**
     * NaN inputs empty their window position instead of being stored; peek returns NaN while
     * nothing is stored.
     */
    public static final AbstractRunningMedianHeap<Double> getRunningMedian(int wsize) {
        final double[] data = new double[wsize];
        return new AbstractRunningMedianHeap<Double>(wsize) {
            @Override
            protected Double get(int i) {
                return data[i];
            }
            @Override
            protected void set(int i, Double value) {
                data[i] = value;
            }
            @Override
            protected int compare(Double v1, Double v2) {
                return Double.compare(v1, v2);
            }
            @Override
            public boolean ignoreValue(Double value) {
                return Double.isNaN(value);
            }
            @Override
            public Double peek() {
                return isEmpty() ? Double.NaN : super.peek();
            }

        };
    }

    /**
     * Exposes the protected bubbling helpers to the outer class; decrementSize drops the last
     * element without reordering.
     */
    private static abstract class InternalAbstractHeap<T> extends AbstractHeap<T> {

        @Override
        protected abstract void swap(int a, int b);

        @Override
        protected void bubbleUp(int i) { super.bubbleUp(i); }
        @Override
        protected void bubbleDown(int i) { super.bubbleDown(i); }
        protected void decrementSize() { n--; }
    }

}
