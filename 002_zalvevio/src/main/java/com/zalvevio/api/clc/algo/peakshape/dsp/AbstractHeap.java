/*
 * Keeps a binary min-heap, ordered by the subclass's compare, in storage reached only through get
 * and set, with n counting live slots from index 0. Insertion, replacement and pop restore order
 * by moving an element up toward the root or down toward its smaller child through swap, which
 * subclasses may override to track where elements move.
 */
package com.zalvevio.api.clc.algo.peakshape.dsp;

/**
 * A method for managing the heap insertion/deletion logic<br>
 * Remember, this is a heap, so performing an in-order traversal won't result in a sorted output
 * 
 */
@SuppressWarnings("JavaDoc")
abstract class AbstractHeap<T> {

  protected int n = 0;

  public final int size() {
    return n;
  }

  public final boolean isEmpty() {
    return n == 0;
  }

  // Tree navigation
  abstract T get(int idx);

  abstract void set(int idx, T obj);

  abstract int compare(T obj1, T obj2);

  final int getParent(int idx) {
    return (idx - 1) / 2;
  }

  final int getLeftChild(int idx) {
    return 2 * idx + 1;
  }

  final int getRightChild(int idx) {
    return 2 * idx + 2;
  }

  final void bubbleUp(int pos) {
    // The root is its own parent, since (0 - 1) / 2 truncates to 0, so the loop stops there: an
    // element compares equal to itself.
    for (; compare(get(getParent(pos)), get(pos)) > 0; pos = getParent(pos)) {
      swap(pos, getParent(pos));
    }
  }

  final void bubbleDown(int pos) {
    while (true) {
      if ((getLeftChild(pos) < n) && compare(get(pos), get(getLeftChild(pos))) > 0) {
        // Ensure we're the lowest
        if ((getRightChild(pos) < n) && compare(get(getLeftChild(pos)), get(getRightChild(pos))) > 0) {
          swap(pos, getRightChild(pos));
          pos = getRightChild(pos);
        } else {
          swap(pos, getLeftChild(pos));
          pos = getLeftChild(pos);
        }
      } else if ((getRightChild(pos) < n) && compare(get(pos), get(getRightChild(pos))) > 0) {
        swap(pos, getRightChild(pos));
        pos = getRightChild(pos);
      } else {
        break;
      }
    }
  }

  // Peeking and navigating
  public void add(T obj) {
    set(n, obj);
    bubbleUp(n);
    // n grows only after bubbleUp, which never reads n.
    n++;
  }

  public final void replace(int pos, T obj) {
    if (compare(get(pos), obj) >= 0) {
      set(pos, obj);
      bubbleUp(pos);
    } else {
      set(pos, obj);
      bubbleDown(pos);
    }
  }

  public T peek() {
    return get(0);
  }

  public T pop() {
    T out = peek();
    swap(n - 1, 0);
    n--;
    bubbleDown(0);
    return out;
  }

  // Management
  void swap(int pos1, int pos2) {
    T tmp = get(pos1);
    set(pos1, get(pos2));
    set(pos2, tmp);
  }

  @Override
  public String toString() {
    StringBuffer out = new StringBuffer();
    out.append("[");
    if (n > 0) {
      out.append(get(0));
    }
    for (int i = 1; i < n; i++) {
      out.append(", ").append(get(i));
    }
    return out.append("]").toString();
  }
}
