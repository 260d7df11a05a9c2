package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.clc.util.datastructures.AbstractHeap;

/**
 * An abstract heap implementation that calculates the running median over a window
 * This is for internal use only
 **/
abstract class AbstractRunningMedianHeap<T> extends AbstractHeap<T>{

	/**
	 * Marks a window slot whose value is not held in the heap. It can never equal a real heap
	 * index, because those are always below maxSize.
	 */
	private static final int IGNORED = Integer.MAX_VALUE;

	/**
	 * Maps each window slot, in arrival order, to where its value sits in the shared storage.
	 * heapToPos is the inverse, so every swap must update both arrays together.
	 */
	private final int[] posToHeap;
	private final int[] heapToPos;
	private int currentPos;

	/**
	 * Storage layout for maxSize 5: indices 0-1 hold the smaller-values heap, index 2 holds the
	 * median, and indices 3-4 hold the greater-values heap.
	 */
	private final int medianIdx;

	private final int greaterHeapStartIdx;

	/**
	 * Lets the subclass decide what values to ignored
	 * This can for instance rules out NaN values
	 * @param value the value to evaluate
	 * @return true if the value should be ignored
	 */
	abstract boolean ignoreValue(T value);


    /**
     * An heap that only looks at one side of the given values. It is used as a submodule of the running median
     */
    private abstract static class InternalAbstractHeap<T> extends AbstractHeap<T>{

		protected abstract void swap(int idx1, int idx2);

		protected void bubbleUp(int index){
			super.bubbleUp(index);
		}

		protected void bubbleDown(int index){
			super.bubbleDown(index);
		}

		protected void decrementSize(){
			--n;
		}

    };


	/**
	 * Both subheaps read and write this heap's own storage, smallerVals from offset 0 and
	 * greaterVals from greaterHeapStartIdx.
	 */
	private final InternalAbstractHeap<T> smallerVals;
	private final InternalAbstractHeap<T> greaterVals;

	/**
	 *
	 * @param maxSize the maximum size of the heap (as opposed to the average effective size)
	 */
	public AbstractRunningMedianHeap(final int maxSize){

		posToHeap = new int[maxSize];
		heapToPos = new int[maxSize];
		for(int k=0; k<maxSize; ++k){
			posToHeap[k] = IGNORED;
		}
		currentPos = 0;

		medianIdx = maxSize/2;
		greaterHeapStartIdx = medianIdx+1;

		smallerVals = new InternalAbstractHeap<T>(){

			@Override
			protected void swap(final int idx1, final int idx2){
				final T tmp = get(idx1);
				set(idx1, get(idx2));
				set(idx2, tmp);
				final int posOfIdx2 = heapToPos[idx2];
				final int posOfIdx1 = heapToPos[idx1];
				posToHeap[posOfIdx2] = idx1;
				posToHeap[posOfIdx1] = idx2;
				heapToPos[idx1] = posOfIdx2;
				heapToPos[idx2] = posOfIdx1;
			}

			@Override
			protected int compare(T t1, T t2){
				// inverted because this is a smaller-values heap
				return AbstractRunningMedianHeap.this.compare(t2, t1);
			}

			@Override
			protected T get(int index){
				// Subheaps are transparent
				return AbstractRunningMedianHeap.this.get(index);
			}

			@Override
			protected void set(int index, T value){
				// Subheaps are transparent
				AbstractRunningMedianHeap.this.set(index, value);
			}

			@Override
			public void add(T value){
				// The mapping is written before super.add so that any swap made while the new
				// value settles moves a valid entry.
				posToHeap[currentPos] = size();
				heapToPos[size()] = currentPos;
				super.add(value);
			}

		};

		greaterVals = new InternalAbstractHeap<T>(){

			@Override
			protected void swap(final int idx1, final int idx2){
				final T tmp = get(idx1);
				set(idx1, get(idx2));
				set(idx2, tmp);
				final int posOfIdx2 = heapToPos[greaterHeapStartIdx+idx2];
				final int posOfIdx1 = heapToPos[greaterHeapStartIdx+idx1];
				posToHeap[posOfIdx2] = greaterHeapStartIdx+idx1;
				posToHeap[posOfIdx1] = greaterHeapStartIdx+idx2;
				heapToPos[greaterHeapStartIdx+idx1] = posOfIdx2;
				heapToPos[greaterHeapStartIdx+idx2] = posOfIdx1;
			}

			@Override
			protected int compare(T t1, T t2){
				// Subheaps leave things untouched
				return AbstractRunningMedianHeap.this.compare(t1, t2);
			}

			@Override
			protected T get(int index){
				// Index -1 lands on medianIdx, so greaterVals.swap(0, -1) exchanges its root with
				// the median.
				return AbstractRunningMedianHeap.this.get(index+greaterHeapStartIdx);
			}

			@Override
			protected void set(int index, T value){
				AbstractRunningMedianHeap.this.set(index+greaterHeapStartIdx, value);
			}

			@Override
			public void add(T value){
				posToHeap[currentPos] = greaterHeapStartIdx + size();
				heapToPos[greaterHeapStartIdx + size()] = currentPos;
				super.add(value);
			}

		};

		// The outer n counts every held value, the median included; each subheap keeps its own
		// size.
		n = 0;
	}

	/**
	 * Adds a value to the running median heap and influences the returned median to
	 * its peek() output
	 * @param value the value to add
	 */
	public T addAndShift(T value){
		// Every branch advances currentPos by one, so the window spans the last maxSize calls,
		// ignored values included.
		if(ignoreValue(value))
			skip();
		else if(posToHeap[currentPos] != IGNORED)
			replace(value);
		else
			add(value);
		return peek();
	}

	/**
	 * Replaces the oldest value in the running median heap
	 * @param value The new value to be added
	 */
	public void replace(T value){
		// The new value takes the slot of the value it evicts. If that heap's root then crosses
		// the median it trades places with it, and checkIntegrity settles the other side.
		if(posToHeap[currentPos] < medianIdx){
			smallerVals.replace(posToHeap[currentPos], value);
			if( compare(smallerVals.peek(), peek()) > 0)
				smallerVals.swap(0, medianIdx);
		} else if (posToHeap[currentPos] > medianIdx){
			greaterVals.replace(posToHeap[currentPos] - greaterHeapStartIdx, value);
			if( compare(greaterVals.peek(), peek()) < 0)
				greaterVals.swap(0, -1);
		} else
			set(posToHeap[currentPos], value); // Median
		checkIntegrity();
		currentPos = (currentPos+1)%posToHeap.length;
	}

	public void skip(){
		final int heapIdx = posToHeap[currentPos];
		if(heapIdx == IGNORED){
			currentPos = (currentPos+1)%posToHeap.length;
			return;
		}

		// With one value left only the count is cleared; the storage is left as it is.
		if(n <= 1){
			n = 0;
		}else{
			// Odd n means both subheaps are the same size, so smallerVals must shrink to keep
			// greaterVals one ahead; otherwise greaterVals shrinks. The shrinking heap's last
			// element moves into the vacated slot, wherever that slot lies.
			if((n&1) == 1){
				smallerVals.swap(smallerVals.size()-1, heapIdx);
				smallerVals.decrementSize();
			}else{
				greaterVals.swap(greaterVals.size()-1, heapIdx-greaterHeapStartIdx);
				greaterVals.decrementSize();
			}
			--n;
			if(heapIdx < medianIdx){
				smallerVals.bubbleUp(heapIdx);
				smallerVals.bubbleDown(heapIdx);
				if(!smallerVals.isEmpty()){
					if( compare(smallerVals.peek(), peek()) > 0)
						smallerVals.swap(0, medianIdx);
				}
			}else{
				greaterVals.bubbleUp(heapIdx-greaterHeapStartIdx);
				greaterVals.bubbleDown(heapIdx-greaterHeapStartIdx);
				if(!greaterVals.isEmpty()){
					if( compare(greaterVals.peek(), peek()) < 0)
						greaterVals.swap(0, -1);
				}
			}
			checkIntegrity();
		}
		// The slot becomes empty, so the next addAndShift at this position adds instead of
		// replacing.
		posToHeap[currentPos] = IGNORED;
		currentPos = (currentPos+1)%posToHeap.length;
	}

	public final void add(T value){
		if(n >= posToHeap.length)
			throw new IllegalStateException("The heap is full. Max size: " + n);

		if(n==0){
			posToHeap[currentPos] = medianIdx;
			heapToPos[medianIdx] = currentPos;
			set(medianIdx, value);
			++n;
		}else{
			if((n&1) == 1){
				// smallerVals and greaterVals hold the same number of values
				greaterVals.add(value);
				++n;
				if(compare(greaterVals.peek(), peek()) < 0)
					greaterVals.swap(0,-1);
				checkIntegrity();
			}else{
				// greaterVals has 1 more value than smallerVals
				smallerVals.add(value);
				++n;
				if( compare(smallerVals.peek(), peek()) > 0)
					smallerVals.swap(0, medianIdx);
				checkIntegrity();
			}
		}
		currentPos = (currentPos+1)%posToHeap.length;

	}

	public T pop(){
		final T res = peek();
		skip();
		return res;
	}

	/**
	 * Restores the rule that the median is at least the smaller root and at most the greater root,
	 * using one swap and a sift-down of the root that moved.
	 */
	private void checkIntegrity(){
		if(!smallerVals.isEmpty() && (compare(get(medianIdx), smallerVals.peek()) < 0)){
			smallerVals.swap(0, medianIdx);
			smallerVals.bubbleDown(0);
		}else if(!greaterVals.isEmpty() && (compare(get(medianIdx), greaterVals.peek()) > 0)){
			greaterVals.swap(0, -1);
			greaterVals.bubbleDown(0);
		}
	}

	public T peek(){
		return get(medianIdx);
	}

	public String toString(){
		return smallerVals + " " + (size()>0?peek():"") + " " + greaterVals;
	}
    
    /*============================================================
        Static room
        ============================================================*/
    /**
     * Provides an AbstractRunningMedianHeap implementation of doubles
     * @param maxSize the size of the circular buffer
     * @return an AbstractRunningMedianHeap<Double>
     */
    public static final AbstractRunningMedianHeap<Double> getRunningMedian(int maxSize){

        // This one array is the storage for the outer heap and both subheaps.
        final double[] data = new double[maxSize];

        return new AbstractRunningMedianHeap<Double>(maxSize){

			@Override
            protected Double get(final int index){
                return data[index];
            }

			@Override
            protected void set(final int index, final Double value){
                data[index] = value;
            }

			@Override
            protected int compare(final Double val1, final Double val2){
                return Double.compare(val1, val2);
            }
			
			// Double.compare ranks NaN above positive infinity, so a NaN would be ordered as the
			// largest value.
			@Override
			public boolean ignoreValue(Double value){
				return Double.isNaN(value.doubleValue()); // ignore NaN, (infinity is ok for the heap sort)
			}
			
			@Override
			public Double peek(){
				// Old values stay in storage after the last one is removed, so an empty heap
				// reports NaN.
				return isEmpty() ? Double.valueOf(Double.NaN) : super.peek();
			}

        };

    }

}
