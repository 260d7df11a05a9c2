package com.zalvevio.api.base.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Utility functions that help implementing various {@link List} implementations.
 */
public final class ListImplTools {

  private ListImplTools() {}

  /**
   * Checks if the two lists contains the same elements in the same order.
   *
   * @param list the list to check if it is equal to
   * @param o object to check if equal to
   * @return true, if equal
   * @see List#equals(Object)
   */
  public static <T> boolean equals(List<T> list, Object o) {
    if (o==list) {
      return true;
    }
    if (!(o instanceof List<?>))  {
      return false;
    }
    ListIterator<T> e1 = list.listIterator();
    ListIterator<?> e2 = ((List<?>) o).listIterator();
    // Walks both lists in step. They are equal only if they also run out together, so [a] and [a,
    // b] differ.
    while(e1.hasNext() && e2.hasNext()) {
       Object o1 = e1.next();
       Object o2 = e2.next();
       if (o1==null ? o2!=null : !o1.equals(o2)) {
         return false;
       }
    }
    return !(e1.hasNext() || e2.hasNext());
  }

  /**
   * Get the hashcode for the list: The hash code is a function of the objects in the list and the order in which they are.
   *
   * @param list the list of which the hash code should be computed for
   * @return the hashcode
   * @see List#hashCode()
   */
  public static <T> int hashCode(List<T> list) {
    int hashCode = 1;
    for(T t : list) {
      // Same formula as List.hashCode, so results match standard lists. [x] gives 31 +
      // x.hashCode(), and a null element counts as 0.
      hashCode = 31*hashCode + (t==null ? 0 : t.hashCode());
    }
    return hashCode;
  }

  /**
   * Build a default <code>toString()</code> for List implementations
   *
   * @param <T> the elements of the list
   * @param list the list
   * @return a String representing the list
   *
   */
  public static <T> String toString(List<T> list) {
    StringBuffer sb = new StringBuffer("[");
    for (T t : list) {
      sb.append(t).append(", ");
    }
    // Any appended element leaves more than "[", so the trailing ", " is replaced by "]", giving
    // [a, b]. An empty list gives [].
    if (sb.length()>1) {
      sb.replace(sb.length()-2,  sb.length(), "]");
    } else {
      sb.append("]");
    }
    return sb.toString();
  }


  /**
   * Supplies the backing list on each call, so sublists and iterators can sit on another view
   * instead of a plain list.
   */
  public interface BaseListProvider<E> {
    public List<E> getList();
  }


  public static final class DefaultBaseListProvider<E> implements BaseListProvider<E> {
    private final List<E> list;
    public DefaultBaseListProvider(List<E> list) {
      this.list = list;
    }
    @Override
    public List<E> getList() {
      return list;
    }
  }

  public static <T> List<T> createSubList(final List<T> list, final int start, final int end) {
    return new SubList<T>(new DefaultBaseListProvider<T>(list), start, end);
  }

  public static <T> List<T> createSubList(final BaseListProvider<T> baseListProvider, final int start, final int end) {
    return new SubList<T>(baseListProvider, start, end);
  }

  /**
   * Window [start, end) over the provider's list. Only changes made through this sublist move end;
   * changes made directly to the base list are not tracked.
   */
  private static final class  SubList<E> implements List<E> {

    private final BaseListProvider<E> me;
    private final BaseListProvider<E> baseListProvider;
    private int start;
    private int end;

    SubList(final BaseListProvider<E> baseListProvider, final int start, final int end) {
      // Iterators and nested sublists go through this sublist, so their adds and removes also
      // update end here.
      this.me = new DefaultBaseListProvider<E>(this);
      this.baseListProvider = baseListProvider;
      this.start = start;
      this.end = end;
    }

    @Override
    public boolean add(E o) {
      // Inserts just after the last element of the window.
      baseListProvider.getList().add( end, o );
      end++;
      return true;
    }

    @Override
    public void add(int index, E o) {
      checkIndex( index, true);
      baseListProvider.getList().add( start+index, o );
      end++;
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
      baseListProvider.getList().addAll( end, c );
      // end moves by the full size of c, so the base addAll is expected to insert every element.
      end += c.size();
      return !c.isEmpty();
    }


    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
      checkIndex( index, true);
      baseListProvider.getList().addAll( start + index, c );
      end += c.size();
      return !c.isEmpty();
    }

    @Override
    public void clear() {
      ListIterator<E> it = baseListProvider.getList().listIterator(start);
      // Removes by iterator end-start times starting at start, leaving base elements outside the
      // window in place.
      for (int i = 0; i < end-start; ++i) {
        it.next();
        it.remove();
      }
      end = start;
    }

    @Override
    public boolean contains(Object o) {
      ListIterator<E> it = baseListProvider.getList().listIterator(start);
      for (int i = 0; i < end-start; ++i) {
        Object next = it.next();
        if (next == null ? o == null : next.equals( o )) {
          return true;
        }
      }
      return false;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
      if (c.isEmpty()) {
        return true;
      }
      // work on a copy so the given collection is left untouched
      Set<Object> set = new HashSet<Object>( c );
      // Each element of the window strikes its match from the copy. Duplicates in c therefore
      // count once, and elements need consistent hashCode and equals.
      ListIterator<E> it = baseListProvider.getList().listIterator(start);
      for (int i = 0; i < end-start; ++i) {
        set.remove( it.next() );
      }
      return set.isEmpty();
    }

    @Override
    public E get(int index) {
      checkIndex( index, false);
      return baseListProvider.getList().get( start+index );
    }

    @Override
    public int indexOf(Object o) {
      ListIterator<E> it = baseListProvider.getList().listIterator(start);
      for (int i = 0; i < end-start; ++i) {
        Object next = it.next();
        if (next == null ? o == null : next.equals( o )) {
          return i;
        }
      }
      return -1;
    }


    @Override
    public boolean isEmpty() {
      return start==end;
    }


    @Override
    public Iterator<E> iterator() {
      return ListImplTools.createListIterator( me, 0 );
    }


    @Override
    public int lastIndexOf(Object o) {
      // Starts after the last element and walks backward, so i is the position within the window.
      ListIterator<E> it = baseListProvider.getList().listIterator(end);
      for (int i = end-start-1; i>=0; --i) {
        Object prev= it.previous();
        if (prev == null ? o == null : prev.equals( o )) {
          return i;
        }
      }
      return -1;
    }


    @Override
    public ListIterator<E> listIterator() {
      return ListImplTools.createListIterator( me, 0 );
    }

    @Override
    public ListIterator<E> listIterator(int index) {
      checkIndex( index, true);
      return ListImplTools.createListIterator( me, index );
    }

    @Override
    public E remove(int index) {
      checkIndex( index, false);
      --end;
      return baseListProvider.getList().remove( start+index );
    }

    @Override
    public boolean remove(Object o) {
      ListIterator<E> it = baseListProvider.getList().listIterator(start);
      for (int i = 0; i < end-start; ++i) {
        E next = it.next();
        if (next == null ? o == null : next.equals( o )) {
          it.remove();
          --end;
          return true;
        }
      }
      return false;
    }


    @Override
    public boolean removeAll(Collection<?> c) {
      int removed = 0;

      ListIterator<E> it = baseListProvider.getList().listIterator(start);
      // end is lowered only after the loop, so the loop visits each original element once.
      // Iterator removal does not skip the following element.
      for (int i = 0; i < end-start; ++i) {
        if (c.contains( it.next() )) {
          it.remove();
          ++removed;
        }
      }
      end -= removed;
      return removed>0;
    }


    @Override
    public boolean retainAll(Collection<?> c) {
      int removed = 0;
      ListIterator<E> it = baseListProvider.getList().listIterator(start);
      for (int i = 0; i < end-start; ++i) {
        if (!c.contains( it.next() )) {
          it.remove();
          ++removed;
        }
      }
      end -= removed;
      return removed>0;
    }

    @Override
    public E set(int index, E o) {
      checkIndex( index, false);
      return baseListProvider.getList().set( start+index, o );
    }

    @Override
    public int size() {
      return end-start;
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
      checkIndex( fromIndex, true);
      checkIndex( toIndex, true);
      return ListImplTools.createSubList( me, fromIndex, toIndex );
    }

    @Override
    public Object[] toArray() {
      return CollectionImplTools.toArray( iterator(), size() );
    }

    @Override
    public <T> T[] toArray(T[] a) {
      return CollectionImplTools.toArray( a, iterator(), size() );
    }

    @Override
    public boolean equals(Object obj) {
      return ListImplTools.equals( this, obj );
    }

    @Override
    public int hashCode() {
      return ListImplTools.hashCode( this );
    }

    @Override
    public String toString() {
      return ListImplTools.toString( this );
    }

    private void checkIndex(int index, boolean includeEnd) {
      // includeEnd allows index == size for insert positions and iterator starts. With size 3, add
      // accepts 0..3 while get accepts 0..2.
      if (0<=index && (includeEnd ? end-start+1 : end-start)>index) {
        return;
      } else {
        throw new IndexOutOfBoundsException("index "+ index +" is out of bounds [0.."+(end-start)+(includeEnd ? "]" : "["));
      }
    }

  }


  public static <T> ListIterator<T> createListIterator(final List<T> list, final int index) {
    return createListIterator( new DefaultBaseListProvider(list), index);
  }

  public static <T> ListIterator<T> createListIterator(final BaseListProvider<T> baseListProvider, final int index) {
    return new ListIterator<T>() {

      private int currentIndex = index;
      // -1 means no element may be set or removed. Only next or previous arm it, and add and
      // remove clear it.
      private int currentSetRemoveIndex = -1;

      @Override
      public void add(T o) {
        currentSetRemoveIndex = -1;
        baseListProvider.getList().add( currentIndex++, o );
      }

      @Override
      public boolean hasNext() {
        // Size is read on every call, so the iterator follows changes to the list.
        return currentIndex < baseListProvider.getList().size();
      }

      @Override
      public boolean hasPrevious() {
        return 0 < currentIndex;
      }

      @Override
      public T next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        currentSetRemoveIndex = currentIndex;
        currentIndex++;
        return baseListProvider.getList().get(currentSetRemoveIndex);
      }

      @Override
      public int nextIndex() {
        return currentIndex;
      }

      @Override
      public T previous() {
        if (!hasPrevious()) {
          throw new NoSuchElementException();
        }
        currentIndex--;
        currentSetRemoveIndex = currentIndex;
        return baseListProvider.getList().get(currentSetRemoveIndex);
      }

      @Override
      public int previousIndex() {
        return currentIndex-1;
      }

      @Override
      public void remove() {
        if (0>currentSetRemoveIndex) {
          throw new IllegalStateException();
        }
        baseListProvider.getList().remove(currentSetRemoveIndex);
        // Moves the cursor onto the removed slot. After next returned index 2 the cursor is 3 and
        // drops back to 2; after previous it stays put.
        currentIndex = currentSetRemoveIndex;
        currentSetRemoveIndex = -1;
      }

      @Override
      public void set(T o) {
        if (0>currentSetRemoveIndex) {
          throw new IllegalStateException();
        }
        baseListProvider.getList().set(currentSetRemoveIndex, o);
      }

    };
  }

}
