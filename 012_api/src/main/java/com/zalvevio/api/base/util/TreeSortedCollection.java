package com.zalvevio.api.base.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * An implementation of {@code SortedCollection} based on an underlying (sorted) {@code TreeMap}.
 * 
 * @param <E>
 *          the type of the element
 */
public final class TreeSortedCollection<E> extends AbstractCollection<E> implements SortedCollection<E> {
  /**
   * All elements form one doubly linked chain in sorted order, with elements that compare equal
   * placed next to each other. For each distinct key, the map holds the first entry of that key's
   * run. Views share this chain. fromEntry is the first entry of this view, and toEntry is the
   * exclusive end (null means the end of the chain).
   */
  private final SortedMap<E, Entry<E>> map;
  private Entry<E> fromEntry;
  private Entry<E> toEntry;
  /**
   * Counts structural changes so that iterators can fail fast.
   */
  private int modCount = 0;
  /**
   * -1 means the size is unknown. Views start at -1 and count the chain on their first call to
   * size().
   */
  private int cachedSize;

  /**
   * Constructs a new {@code TreeSortedCollection}.
   */
  public TreeSortedCollection() {
    this(new TreeMap<E, Entry<E>>(), null, null);
    // The private constructor leaves the size at -1, but a new collection is empty, so 0 is exact.
    this.cachedSize = 0; // TODO can we do this somehow in the base constructor?
  }

  /**
   * Constructs a new {@code TreeSortedCollection} with a comparator.
   */
  public TreeSortedCollection(final Comparator<? super E> comparator) {
    this(new TreeMap<E, Entry<E>>(comparator), null, null);
    this.cachedSize = 0; // TODO can we do this somehow in the base constructor?
  }

  /**
   * Constructs a new {@code TreeSortedCollection} containing the elements of the specified collection, sorted by the
   * natural ordering of its elements.
   * 
   * @param c
   *          the collection whose elements are to be placed into this collection
   */
  public TreeSortedCollection(final Collection<? extends E> c) {
    this(new TreeMap<E, Entry<E>>(), null, null);
    addAll(c);
    // add only counts when cachedSize is not negative, so nothing is counted during addAll. The
    // size is set once here instead. add always succeeds, so every element of c is present.
    this.cachedSize = c.size();
  }

  /**
   * Constructs a new {@code TreeSortedCollection} containing the same elements and using the same ordering as the
   * specified {@code SortedCollection}.
   * 
   * @param s
   *          a sorted set whose elements will comprise the new set
   */
  public TreeSortedCollection(final SortedCollection<E> s) {
    // Reuses the source's comparator, so the ordering matches.
    this(new TreeMap<E, Entry<E>>(s.comparator()), null, null);
    addAll(s);
    this.cachedSize = s.size();
  }

  private TreeSortedCollection(final SortedMap<E, Entry<E>> map, final Entry<E> fromEntry, final Entry<E> toEntry) {
    this.map = map;
    this.fromEntry = fromEntry;
    this.toEntry = toEntry;
    this.cachedSize = -1;
  }

  @Override
  public Comparator<? super E> comparator() {
    // return comparator for encapsulated TreeMap
    return map.comparator();
  }

  @Override
  public E first() {
    // do not just return the first key but perform a query in
    // order to get a tree set optimized implementation
    if (map.isEmpty()) throw new NoSuchElementException();
    final Entry<E> entry = this.map.get(map.firstKey());
    return entry.value;
  }

  @Override
  public E last() {
    // do not just return the last key (last entry in fromEntry chain
    // to support sub maps)
    // but perform a query in order to get a tree set optimized
    // implementation
    if (map.isEmpty()) throw new NoSuchElementException();
    // When several elements compare equal at the end, this returns the first of them in iteration
    // order.
    final Entry<E> entry = this.map.get(map.lastKey());
    return entry.value;
  }

  @Override
  public SortedCollection<E> headCollection(final E toElement) {
    final SortedMap<E, Entry<E>> tailMapTo = map.tailMap(toElement);
    // The first entry at or after toElement becomes the exclusive stop for iteration. It is null
    // if there is none.
    final Entry<E> toEntry = tailMapTo.isEmpty() ? null : tailMapTo.get(tailMapTo.firstKey());
    return new TreeSortedCollection<E>(map.headMap(toElement), this.fromEntry, toEntry);
  }

  @Override
  public SortedCollection<E> subCollection(final E fromElement, final E toElement) {
    final SortedMap<E, Entry<E>> tailMapFrom = map.tailMap(fromElement);
    final Entry<E> fromEntry = tailMapFrom.isEmpty() ? null : tailMapFrom.get(tailMapFrom.firstKey());
    final SortedMap<E, Entry<E>> tailMapTo = map.tailMap(toElement);
    final Entry<E> toEntry = tailMapTo.isEmpty() ? null : tailMapTo.get(tailMapTo.firstKey());
    return new TreeSortedCollection<E>(map.subMap(fromElement, toElement), fromEntry, toEntry);
  }

  @Override
  public SortedCollection<E> tailCollection(final E fromElement) {
    final SortedMap<E, Entry<E>> tailMapFrom = map.tailMap(fromElement);
    final Entry<E> fromEntry = tailMapFrom.isEmpty() ? null : tailMapFrom.get(tailMapFrom.firstKey());
    // Keeps this view's end, so the tail does not run past it.
    return new TreeSortedCollection<E>(tailMapFrom, fromEntry, toEntry);
  }

  @Override
  public boolean add(final E o) {
    this.modCount++;
    Entry<E> newEntry;

    if (fromEntry == null) {
      // first element in a sequence of related elements (equal
      // in terms of comparison)
      fromEntry = newEntry = new Entry<E>(null, o, null);
    } else {
      // see if any other element is related to o
      final Entry<E> oldEntry = map.get(o);
      if (oldEntry != null) {
        // o is related to other elements: make the new
        // element the first related element
        newEntry = new Entry<E>(oldEntry.prev, o, oldEntry);
        // The new element is spliced in front of its equal run and becomes the run head. The put
        // below makes the map point to it.
        if (oldEntry.prev != null) {
          oldEntry.prev.next = newEntry;
        }
        oldEntry.prev = newEntry;
        if (fromEntry == oldEntry) {
          fromEntry = newEntry;
        }
      } else {
        // there is no related element
        final SortedMap<E, Entry<E>> tailMap = map.tailMap(o);
        // tailMap(o) holds keys >= o. No key is equal here, so the first one is strictly larger.
        if (!tailMap.isEmpty()) {
          // there is a larger element: insert into chain
          // prior to larger element
          final Entry<E> nextEntry = tailMap.get(tailMap.firstKey());
          newEntry = new Entry<E>(nextEntry.prev, o, nextEntry);
          if (nextEntry.prev != null) {
            nextEntry.prev.next = newEntry;
          }
          nextEntry.prev = newEntry;
          if (fromEntry == nextEntry) {
            fromEntry = newEntry;
          }
        } else {
          // no larger elements: insert at end of chain
          Entry<E> prevEntry = map.get(map.lastKey());
          // search backwards to the end of the chain to
          // support sub maps
          while (prevEntry.next != null) {
            prevEntry = prevEntry.next; // because map.lastKey() might
                                        // only be the last
            // element in
            // the first sub map
          }
          newEntry = new Entry<E>(prevEntry, o, prevEntry.next);
          prevEntry.next = newEntry;
        }
      }
    }

    if (this.cachedSize >= 0) {
      this.cachedSize++;
    }

    // After this put, the map always points to the newest element of a run, which is the run's
    // head.
    map.put(o, newEntry);

    // Duplicates are allowed, so adding always succeeds.
    return true;
  }

  @Override
  public void clear() {
    this.modCount++;
    map.clear();
    toEntry = null;
    fromEntry = null;
    this.cachedSize = 0;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean contains(final Object o) {
    return find((E) o) != null;
  }

  /**
   * This method searches for the provided element o and returns the corresponding entry or null if no entry was found.
   * Note that this is not simply map.get(o), because map.get(o) only returns the first matching entry. This method
   * iterates along the entry chain until it finds an exact match.
   * 
   * @param o
   *          the element to find
   * @return the entry
   */
  private Entry<E> find(final E o) {
    // The walk starts at the run head, ends where the comparison becomes non-zero, and never
    // passes toEntry. A match also requires equals(). For example, with a length comparator, "ab"
    // and "cd" share a run, and find("cd") skips "ab".
    for (Entry<E> entry = map.get(o); entry != null && entry != toEntry; entry = entry.next) {
      if (compare(o, entry.value) != 0) {
        // no match found
        break;
      }
      if (entry.value.equals(o)) {
        // match found
        return entry;
      }
    }
    return null;
  }

  /**
   * Compares its two arguments for order. Returns a negative integer, zero, or a positive integer as the first argument
   * is less than, equal to, or greater than the second.
   * 
   * @param e1
   *          the first object to compare
   * @param e2
   *          the second object to compare
   * @return the comparison value
   * 
   * @see Comparable#compareTo(Object)
   * @see Comparator#compare(Object, Object)
   */
  @SuppressWarnings("unchecked")
  private int compare(final E e1, final E e2) {
    final Comparator<? super E> comparator = this.map.comparator();
    // Without a comparator, the elements must be Comparable.
    if (comparator == null) return ((Comparable<E>) e1).compareTo(e2);
    return comparator.compare(e1, e2);
  }

  @Override
  public boolean isEmpty() {
    return map.isEmpty();
  }

  @Override
  public Iterator<E> iterator() {
    return new Iterator<E>() {
      private E currentValue = null;
      private Entry<E> next = fromEntry;
      // Snapshot of the count. Changes made other than through this iterator make the next call
      // throw.
      private int expectedModCount = modCount;

      @Override
      public boolean hasNext() {
        checkForComodification();
        return next != toEntry;
      }

      @Override
      public E next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        currentValue = next.value;
        next = next.next;
        return currentValue;
      }

      @Override
      public void remove() {
        checkForComodification();
        // A null currentValue stands for "next() not called yet".
        if (currentValue == null) {
          throw new IllegalStateException("next must be called prior to delete"); //$NON-NLS-1$
        }
        TreeSortedCollection.this.remove(currentValue);
        // The removal above raised modCount by one, so this keeps the iterator in step and
        // iteration can continue.
        this.expectedModCount++;
      }

      private void checkForComodification() {
        if (modCount != this.expectedModCount) {
          throw new ConcurrentModificationException();
        }
      }
    };
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean remove(final Object o) {
    final E e = (E) o;
    final Entry<E> entry = find(e);
    if (entry == null) {
      return false;
    }
    this.modCount++;
    final Entry<E> next = entry.next;
    final Entry<E> prev = entry.prev;
    if (next != null) {
      next.prev = prev;
    }
    if (prev != null) {
      prev.next = next;
    }
    // Removing the head of the view moves the view's start forward.
    if (entry == this.fromEntry) {
      this.fromEntry = next;
    }
    // see if the element was also stored in the map
    if (map.get(e) == entry) {
      // must also remove from map
      // check next, if on same level
      if (next != toEntry && compare(e, next.value) == 0) {
        // The removed entry was the run head. The next entry compares equal, so it becomes the
        // head the map points to.
        map.put(e, next);
      } else {
        // The removed entry was the last element with this key, so the key leaves the map.
        map.remove(e);
      }
    }

    if (this.cachedSize >= 0) {
      this.cachedSize--;
    }

    return true;
  }

  @Override
  public int size() {
    // Walks the chain from fromEntry to toEntry once, then caches the count.
    if (this.cachedSize < 0) {
      int size = 0;
      Entry<E> current = fromEntry;
      while (current != toEntry) {
        current = current.next;
        size++;
      }

      this.cachedSize = size;
    }

    return this.cachedSize;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }

    if (!(obj instanceof SortedCollection)) {
      return false;
    }

    // Compares element order, duplicates included, against any SortedCollection.
    return new ArrayList<Object>(this).equals(new ArrayList<Object>((SortedCollection<?>) obj));
  }

  @Override
  public int hashCode() {
    // Based on the same ordered list as equals, so the two stay consistent.
    return new ArrayList<Object>(this).hashCode();
  }

  private static final class Entry<T> {
    private Entry<T> prev;
    private T value;
    private Entry<T> next;

    private Entry(final Entry<T> prev, final T value, final Entry<T> next) {
      this.prev = prev;
      this.value = value;
      this.next = next;
    }
  }
}
