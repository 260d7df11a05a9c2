package com.zalvevio.api.clc.util.datastructures;

/**
 * Binary min-heap kept in indices 0..n-1 through get and set; every parent compares <= its
 * children, so index 0 holds the smallest element by compare.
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

    /**
     * Returns the object at 'index' in the heap.
     * @param index index of the object to get.
     * @return the object at 'index' in the heap.
     * @throws IndexOutOfBoundsException if index < 0 or index >= size().
     */
    protected abstract T get(int index);
    /**
     * Sets the object at 'index' in the heap to 'o'.
     * @param index index of the object to set.
     * @throws IndexOutOfBoundsException if index < 0 or index >= size().
     */
    protected abstract void set(int index, T o);
    /**
     * Compares 'o1' and 'o2'.
     * @param o1 first object to compare with.
     * @param o2 second object to compare with.
     * @return < 0 is o2 is 'larger' than o1, = 0 if equal or > 0 if o1 is 'larger' than o2.
     */
    protected abstract int compare(T o1, T o2);

    // -------------------------------------------------------------------------
    //  Default implementation
    // -------------------------------------------------------------------------

    final int getParent(int i)
    {
        // Children of i are 2i+1 and 2i+2, e.g. 1 and 2 for the root. Integer division truncates
        // toward zero, so getParent(0) is 0.
        return (i - 1) / 2;
    }

    final int getLeftChild(int i)
    {
        return i * 2 + 1;
    }

    final int getRightChild(int i)
    {
        return i * 2 + 2;
    }

    protected void bubbleUp(int i)
    {
        // Stops at the root, because getParent(0) is 0 and comparing an element with itself gives
        // 0.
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
            // Swaps with the smaller child so the child moved up is no larger than its sibling;
            // the right child is taken only when it compares below the left one.
            if (getLeftChild(i) < n && compare(get(i), get(getLeftChild(i))) > 0)
            {
                if (getRightChild(i) < n && compare(get(getLeftChild(i)), get(getRightChild(i))) > 0)
                {
                    swap(i, getRightChild(i));
                    i = getRightChild(i);
                }
                else {
                    swap(i, getLeftChild(i));
                    i = getLeftChild(i);
                }
            }
            else if (getRightChild(i) < n && compare(get(i), get(getRightChild(i))) > 0)
            {
                swap(i, getRightChild(i));
                i = getRightChild(i);
            }
            else break;
        }
    }

    public void add(T o)
    {
        set(n, o);
        bubbleUp(n);

        n++;
    }

    public final void replace(int i, T o)
    {
        // A value no larger than the old one can only need to move toward the root; a larger one
        // only toward the leaves.
        if (compare(get(i), o) >= 0)
        {
            set(i, o);
            bubbleUp(i);
        }
        else {
            set(i, o);
            bubbleDown(i);
        }
    }

    public T peek()
    {
        return get(0);
    }

    public T pop()
    {
        T res = peek();

        // Swap last and first.
        swap(n - 1, 0);
        // After the swap the old root sits at n-1, outside the heap, so bubbleDown no longer sees
        // it.
        n--;

        bubbleDown(0);

        return res;
    }

    public void remove(int i)
    {
        // Swap last and i
        swap(n - 1, i);
        n--;

        // Bubble up to maintain invariant
        bubbleUp(i);

        // Bubble down to fix potential leftover
        bubbleDown(i);
    }

    protected void swap(int i, int j)
    {
        T temp = get(i);
        set(i, get(j));
        set(j, temp);
    }

    public String toString()
    {
        StringBuffer res = new StringBuffer();

        res.append("[");

        if (n > 0)
        res.append(get(0));

        for (int i = 1; i < n; i++)
            res.append(", ").append(get(i));

        return res.append("]").toString();
    }
}
