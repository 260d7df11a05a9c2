/*
 * Keeps the first n slots of an indexed store, supplied by subclasses through get, set and
 * compare, as a binary heap with the smallest element by compare at index 0. The add, pop, remove
 * and replace methods change slots with set or swap, then restore the order with bubbleUp or
 * bubbleDown. The shared count n marks where the live elements end.
 */
package com.zalvevio.api.clc.util.datastructures;

/**
 * Abstract base class for Heaps.
 */
public abstract class AbstractHeap<T> implements Heap<T>
{
	protected int n = 0;

	public final int size()
	{
		return n;
	}

	public final boolean isEmpty()
	{
		return n == 0;
	}

	protected abstract T get(int i);

	protected abstract void set(int i, T t);

	protected abstract int compare(T o1, T o2);

	// Heap operations

	/**
	 * Heap property: for each i: compare( parent(i), i ) <= 0 parent(i) = (i-1)/2
	 */
	final int getParent(int i)
	{
		return (i - 1) / 2;
	}

	/**
	 * Heap property: for each i: compare( parent(i), i ) <= 0 leftChild(i) = 2*i+1
	 */
	final int getLeftChild(int i)
	{
		return 2 * i + 1;
	}

	/**
	 * Heap property: for each i: compare( parent(i), i ) <= 0 rightChild(i) = 2*i+2
	 */
	final int getRightChild(int i)
	{
		return 2 * i + 2;
	}

	protected void bubbleUp(int i)
	{
		// At index 0 the parent is (0-1)/2 = 0 under Java's truncating division, so the root is
		// compared with itself and the loop stops.
		while (compare(get(getParent(i)), get(i)) > 0)
		{
			swap(i, getParent(i));
			i = getParent(i);
		}
	}

	protected void bubbleDown(int i)
	{
		while (true)
		{
			// If the left child is smaller than the parent, the right child is chosen only when it
			// is smaller still, so the smaller child moves up.
			if (getLeftChild(i) < n && compare(get(i), get(getLeftChild(i))) > 0)
			{
				if (getRightChild(i) < n && compare(get(getLeftChild(i)), get(getRightChild(i))) > 0)
				{
					swap(i, getRightChild(i));
					i = getRightChild(i);
					continue;
				}
				swap(i, getLeftChild(i));
				i = getLeftChild(i);
				continue;
			}
			if (getRightChild(i) < n && compare(get(i), get(getRightChild(i))) > 0)
			{
				swap(i, getRightChild(i));
				i = getRightChild(i);
				continue;
			}
			break;
		}
	}

	public void add(T t)
	{
		set(n, t);
		bubbleUp(n);
		++n;
	}

	public final void replace(int i, T v)
	{
		if (compare(get(i), v) >= 0)
		{
			set(i, v);
			bubbleUp(i);
		} else
		{
			set(i, v);
			bubbleDown(i);
		}
	}

	public T peek()
	{
		return get(0);
	}

	public T pop()
	{
		T head = peek();
		swap(n - 1, 0);
		--n;
		bubbleDown(0);
		return head;
	}

	public void remove(int i)
	{
		// The element moved in from the end may be smaller or larger than its new neighbors, so
		// both directions are tried.
		swap(n - 1, i);
		--n;
		bubbleUp(i);
		bubbleDown(i);
	}

	protected void swap(int a, int b)
	{
		T tmp = get(a);
		set(a, get(b));
		set(b, tmp);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		if (n > 0) 
			sb.append(get(0));
		for (int i = 1; i < n; ++i)
		{
			sb.append(", ").append(get(i));
		}
		return sb.append("]").toString();
	}
}
