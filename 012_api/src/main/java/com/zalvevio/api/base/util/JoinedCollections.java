package com.zalvevio.api.base.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * A view of two lists joined end to end. Nothing is copied, so changes to either list show
 * through, and every write lands in one of them.
 */
public class JoinedCollections {

  public static <E> List<E> joinedList(final List<E> front, final List<E> back) {
    return new JoinedList<E>(front, back);
  }

  private static final class JoinedList<E> implements List<E> {

    private final List<E> front;

    private final List<E> back;

    JoinedList(List<E> front, List<E> back) {
      this.front = front;
      this.back = back;
    }


    @Override
    public boolean add(E o) {
      return back.add( o );
    }


    @Override
    public void add(int index, E element) {
      // An index equal to front.size() extends front rather than back. With a front of size 2,
      // index 2 appends to front and index 3 inserts at back position 1.
      if (index <= front.size()) {
        front.add( index, element );
      } else {
        back.add( index - front.size(), element );
      }
    }


    @Override
    public boolean addAll(Collection<? extends E> c) {
      return back.addAll( c );
    }


    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
      if (index <= front.size()) {
        return front.addAll( index, c );
      } else {
        return back.addAll( index - front.size(), c );
      }
    }


    @Override
    public void clear() {
      front.clear();
      back.clear();
    }


    @Override
    public boolean contains(Object o) {
      return front.contains( o ) || back.contains( o );
    }


    @Override
    public boolean containsAll(Collection<?> c) {
      for (Object o : c) {
        if (!contains( o )) {
          return false;
        }
      }
      return true;
    }




    @Override
    public boolean equals(Object obj) {
      return ListImplTools.equals( this, obj );
    }


    /**
     * Looks up the element through nested joined lists. When the element is found the index is set to -1,
     * otherwise it is reduced by the number of elements passed.
     */
    @SuppressWarnings("unchecked")
    private E getInternal(MutableInt index) {
      {
        E val = null;
        if (front instanceof JoinedList) {
          val = ((JoinedList<E>) front).getInternal( index );
          // Only a negative index signals a hit, because the found element may itself be null.
          if (index.intValue() < 0) {
            return val;
          }
        } else {
          int frontSize = front.size();
          if (index.intValue() < frontSize) {
            int frontIndex = index.intValue();
            index.setValue( -1 );
            return front.get( frontIndex );
          }
          // Not in this leaf, so the index is made relative to the elements that follow.
          index.setValue( index.intValue() - frontSize );
        }
      }
      {
        if (back instanceof JoinedList) {
          return ((JoinedList<E>) back).getInternal( index );
        } else {
          int backSize = back.size();
          if (index.intValue() < backSize) {
            int backIndex = index.intValue();
            index.setValue( -1 );
            return back.get( backIndex );
          }
          // A non-negative index here means it lay past the end. Callers check the index, not the
          // null.
          index.setValue( index.intValue() - backSize );
          return null;
        }
      }
    }

    @Override
    public E get(int index) {
      // Nested joined fronts are walked leaf by leaf, subtracting each leaf's size in turn. Index
      // 5 over leaves of sizes 2 and 4 becomes 3 and is read from the second leaf.
      if (front instanceof JoinedList) {
        MutableInt indexVal = new MutableInt( index );
        E val = getInternal( indexVal );
        if (0 <= indexVal.intValue()) {
          throw new IndexOutOfBoundsException( index );
        }
        return val;
      } else {
        if (index < front.size()) {
          return front.get( index );
        } else {
          return back.get( index - front.size() );
        }
      }
    }

    @Override
    public int hashCode() {
      return ListImplTools.hashCode( this );
    }


    @Override
    public int indexOf(Object o) {
      int frontIndex = front.indexOf( o );
      // Front is searched first so the lowest index wins. A hit in back is shifted by
      // front.size().
      if (0 <= frontIndex) {
        return frontIndex;
      } else {
        int backIndex = back.indexOf( o );
        return backIndex < 0 ? -1 : front.size() + backIndex;
      }
    }


    @Override
    public boolean isEmpty() {
      return front.isEmpty() && back.isEmpty();
    }


    @Override
    public Iterator<E> iterator() {
      return Comprehension.flattenIterators( front.iterator(), back.iterator() );
    }



    @Override
    public int lastIndexOf(Object o) {
      int backIndex = back.lastIndexOf( o );
      if (0 <= backIndex) {
        return front.size() + backIndex;
      } else {
        return front.lastIndexOf( o );
      }
    }


    @Override
    public ListIterator<E> listIterator() {
      return ListImplTools.createListIterator( this, 0 );
    }


    @Override
    public ListIterator<E> listIterator(int index) {
      return ListImplTools.createListIterator( this, index );
    }


    @Override
    public E remove(int index) {
      if (index < front.size()) {
        return front.remove( index );
      } else {
        return back.remove( index - front.size() );
      }
    }


    @Override
    public boolean remove(Object o) {
      // This short-circuits, so only one occurrence is removed, taken from front when front has
      // one.
      return front.remove( o ) || back.remove( o );
    }


    @Override
    public boolean removeAll(Collection<?> c) {
      // The non-short-circuit | makes both lists get processed even when front already changed.
      return front.removeAll( c ) | back.removeAll( c );
    }


    @Override
    public boolean retainAll(Collection<?> c) {
      return front.retainAll( c ) | back.retainAll( c );
    }


    @Override
    public E set(int index, E element) {
      if (index < front.size()) {
        return front.set( index, element );
      } else {
        return back.set( index - front.size(), element );
      }
    }


    @Override
    public int size() {
      return front.size() + back.size();
    }


    @Override
    public List<E> subList(int fromIndex, int toIndex) {
      return ListImplTools.createSubList( this, fromIndex, toIndex );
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
    public String toString() {
      return ListImplTools.toString( this );
    }

  }

}
