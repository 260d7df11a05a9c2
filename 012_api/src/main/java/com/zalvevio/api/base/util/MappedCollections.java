/*
 * Builds mapped views and copies of maps, collections and lists by applying a Mapper to each
 * element. The map and oneWayMapped methods return live wrappers that call the mapper on every
 * read. Those views follow later changes in the base and can remove through to it, but they reject
 * additions because no inverse mapping exists. The createMap methods and mapDetached instead call
 * the mapper once per element and return independent copies. List views wrap base list iterators
 * in OneWayMappedListIterator, so index navigation matches the base list.
 */
package com.zalvevio.api.base.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Static convenience methods for mapped (a.k.a decorated) collections
 */
public final class MappedCollections {

  /**
   * The mapper reads the map on each call, so later changes to the map show through, and a key
   * with no entry maps to null.
   */
  public static <K,V> Mapper<K,V> createMapper( final Map<K,V> map ) {
    return new Mapper<K,V>() {
      public V getMappingOf( K key ) {
        return map.get(key);
      }
    };
  }

  /**
   * Iterates the keys in their own order into a LinkedHashMap, so the result keeps that order and
   * the mapper runs exactly once per key.
   */
  public static <K,V> Map<K,V> createMap( final Set<K> keys, final Mapper<K,V> mapper ) {
    Map<K,V> result = new LinkedHashMap<K, V>(keys.size());
    for ( K key : keys )  result.put(key,mapper.getMappingOf(key)); // result map not necessarily associated with 'keys'
    return result;
  }

  /**
   * Keeps the source keys and runs each value, fetched by source.get, through the mapper; e.g.
   * {a=1} with a doubling mapper gives {a=2}.
   */
  public static <K,S,T> Map<K,T> createMap( final Map<K,S> source, final Mapper<S,T> mapper ) {
    return createMap( source.keySet(), new Mapper<K,T>() {
      public T getMappingOf(K key) { return mapper.getMappingOf(source.get(key)); }
    } );
  }

  /**
   * Lazy list view: each element is looked up in the map whenever it is read, and elements missing
   * from the map read as null.
   */
  public static <S,T> List<T> map(List<S> baseList, final Map<? super S, ? extends T> map) {
    return oneWayMappedList(baseList, new Mapper<S, T>() {
      public T getMappingOf(S source) {
        return map.get(source);
      }
    });
  }

  /**
   * Eager copy: the mapper runs once per element in the base's iteration order, and the returned
   * ArrayList does not follow later changes to the base.
   */
  public static <S,T> List<T> mapDetached( Collection<S> baseCollection, Mapper<? super S,? extends T> mapper ) {
    List<T> result = new ArrayList<T>(baseCollection.size());
    for ( S s : baseCollection)  result.add(mapper.getMappingOf(s));
    return result;
  }

  public static <S,T> Collection<T> map( Collection<S> baseCollection, final Map<? super S,? extends T> map ) {
    return oneWayMappedCollection( baseCollection, new Mapper<S, T>() {
      public T getMappingOf(S s) { return map.get(s); }
    } );
  }

  public static <S,T> Collection<T> oneWayMappedCollection( Collection<S> baseCollection, Mapper<? super S,? extends T> mapper ) {
    return new OneWayMappedCollection<S,T>( baseCollection, mapper );
  }

  public static <S,T> List<T> oneWayMappedList( List<S> baseList, Mapper<? super S,? extends T> mapper ) {
    return new OneWayMappedList<S,T>( baseList, mapper );
  }

  /**
   * Decorated collection that behaves as a backed view of the base collection.
   */
  private static class OneWayMappedCollection<S,T> implements Collection<T> {
    /**
     * Same object that OneWayMappedList also holds typed as a List.
     */
    final Collection<S> baseCollection;
    final Mapper<? super S,? extends T> mapper;

    OneWayMappedCollection( Collection<S> baseCollection, Mapper<? super S, ? extends T> mapper ) {
      this.baseCollection = baseCollection;
      this.mapper = mapper;
    }

    /**
     * Adding would need to turn a T back into an S, which a Mapper cannot do, so additions throw;
     * removals work because they act on existing base elements.
     */
    public boolean add( T o ) {
      throw new UnsupportedOperationException();
    }

    public boolean addAll( Collection<? extends T> c ) {
      throw new UnsupportedOperationException();
    }

    /**
     * Clears the base collection itself, not just this view.
     */
    public final void clear() {
      baseCollection.clear();
    }

    /**
     * Linear scan that maps each base element until one matches; equality is null-aware, so
     * contains(null) is true when some element maps to null.
     */
    public boolean contains( Object o ) {
      for ( S s : baseCollection ) {
        T mapped = mapper.getMappingOf(s);
        if ( mapped==null ? o==null : mapped.equals(o) ) return true;
      }
      return false;
    }

    /**
     * An empty argument gives true at once, even when the base is empty.
     */
    public boolean containsAll( Collection<?> c ) {
      if ( c.isEmpty() ) return true;

      // Copying into a HashSet drops duplicates and lets each mapped base value strike out its
      // match; e.g. c=[x,y,x] becomes {x,y}, and the scan stops once both are struck. This relies
      // on consistent hashCode and equals of the mapped values.
      Set<Object> remaining = new HashSet<Object>(c);
      for ( S s : baseCollection ) {
        remaining.remove(mapper.getMappingOf(s));
        if ( remaining.isEmpty() ) return true;
      }

      return false;
    }

    public final boolean isEmpty() {
      return baseCollection.isEmpty();
    }

    /**
     * Maps lazily on each next(); remove() deletes the last returned element from the base
     * collection.
     */
    public final Iterator<T> iterator() {
      return new Iterator<T>() {
        private final Iterator<S> baseIterator = baseCollection.iterator();

        public boolean hasNext() {
          return baseIterator.hasNext();
        }

        public T next() {
          return mapper.getMappingOf( baseIterator.next() );
        }


        public void remove() {
          baseIterator.remove();
        }
      };
    }

    /**
     * Removes only the first base element, in iteration order, whose mapping equals o, using the
     * base iterator to do the removal.
     */
    public boolean remove( Object o ) {
      for ( Iterator<S> iterator = baseCollection.iterator(); iterator.hasNext(); ) {
        T mappedT = mapper.getMappingOf( iterator.next() );
        if ( mappedT==null ? o==null : mappedT.equals(o) ) {
          iterator.remove();
          return true;
        }
      }

      return false;
    }

    /**
     * Tests each mapped value against c and removes matching base elements through the iterator;
     * returns true if at least one was removed.
     */
    public boolean removeAll( Collection<?> c ) {
      boolean modified = false;
      for ( Iterator<S> iterator = baseCollection.iterator(); iterator.hasNext(); ) {
        if ( c.contains(mapper.getMappingOf(iterator.next())) ) {
          iterator.remove();
          modified = true;
        }
      }
      return modified;
    }

    /**
     * Inverse of removeAll: base elements whose mapping is not in c are removed, so an empty c
     * empties the base.
     */
    public boolean retainAll( Collection<?> c ) {
      boolean modified = false;
      for ( Iterator<S> iterator = baseCollection.iterator(); iterator.hasNext(); ) {
        if ( ! c.contains(mapper.getMappingOf(iterator.next())) ) {
          iterator.remove();
          modified = true;
        }
      }
      return modified;
    }

    /**
     * Size and emptiness come from the base without calling the mapper, since mapping never adds
     * or drops elements.
     */
    public final int size() {
      return baseCollection.size();
    }

    /**
     * Fills the array from the mapped iterator, passing the base size alongside it.
     */
    public final Object[] toArray() {
      return CollectionImplTools.toArray( iterator(), size() );
    }

    public final <A> A[] toArray( A[] a ) {
      return CollectionImplTools.toArray( a, iterator(), size() );
    }
  }

  /**
   * Decorated list that behaves as a backed view of the base list.
   */
   private final static class OneWayMappedList<S,T> extends OneWayMappedCollection<S,T> implements List<T> {
     /**
      * Same object as baseCollection, kept typed as a List for the index-based operations.
      */
     private final List<S> baseList;

     OneWayMappedList( List<S> baseList, Mapper<? super S, ? extends T> mapper ) {
       super(baseList, mapper);
       this.baseList = baseList;
     }

     /**
      * Not cached: each get calls the mapper again, so a mapper that builds new objects returns a
      * fresh one every time.
      */
     public final T get( int index ) {
       return mapper.getMappingOf(baseList.get(index));
     }

     public void add( int index, T element ) {
       throw new UnsupportedOperationException();
     }

     public boolean addAll( int index, Collection<? extends T> c ) {
       throw new UnsupportedOperationException();
     }

     /**
      * Scans forward by index with null-aware equality and returns the first match or -1;
      * lastIndexOf does the same from the end.
      */
     @SuppressWarnings({"unchecked"})
     public int indexOf( Object o ) {
       for ( int i=0,n=baseList.size(); i<n; i++ ) {
         T mapped = mapper.getMappingOf(baseList.get(i));
         if ( mapped==null ? o==null : mapped.equals(o) ) return i;
       }
       return -1;
     }

     @SuppressWarnings({"unchecked"})
     public int lastIndexOf( Object o ) {
       for ( int i=baseList.size()-1; i>=0; i-- ) {
         T mapped = mapper.getMappingOf(baseList.get(i));
         if ( mapped==null ? o==null : mapped.equals(o) ) return i;
       }
       return -1;
     }

     public final ListIterator<T> listIterator() {
       return listIterator(0);
     }

     /**
      * Wraps the base list's iterator started at offset, so nextIndex and previousIndex report
      * base indices.
      */
     public ListIterator<T> listIterator( int offset ) {
       return new OneWayMappedListIterator<S,T>(baseList.listIterator(offset), mapper);
     }

     /**
      * Removes from the base list and returns the mapping of the removed element, computed after
      * the removal.
      */
     public final T remove( int index ) {
       return mapper.getMappingOf(baseList.remove(index));
     }

     public T set( int index, T element ) {
       throw new UnsupportedOperationException();
     }

     /**
      * Returns a mapped view of the base sublist with the same mapper, so removals through it also
      * change the base list.
      */
     public List<T> subList( int fromIndex, int toIndex ) {
       return oneWayMappedList( baseList.subList(fromIndex,toIndex), mapper );
     }

     /**
      * Element-wise comparison goes to ListImplTools, while the plain collection view keeps
      * Object's identity equality.
      */
     @Override
     public boolean equals(Object o) {
       return ListImplTools.equals(this,o);
     }

     @Override
     public int hashCode() {
       return ListImplTools.hashCode(this);
     }

     @Override
     public String toString() {
       return ListImplTools.toString(this);
     }
   }


  /**
   * List counterpart of the collection view's iterator: moves and index queries pass straight to
   * the base iterator, values are mapped on the way out, and removal acts on the base list.
   */
  private static class OneWayMappedListIterator<S,T> implements ListIterator<T> {
    final ListIterator<S> baseIterator;
    final Mapper<? super S, ? extends T> mapper;

    private OneWayMappedListIterator( ListIterator<S> baseIterator, Mapper<? super S, ? extends T> mapper ) {
      this.baseIterator = baseIterator;
      this.mapper = mapper;
    }

    public final boolean hasNext() {
      return baseIterator.hasNext();
    }

    public final boolean hasPrevious() {
      return baseIterator.hasPrevious();
    }

    public final T next() {
      return mapper.getMappingOf(baseIterator.next());
    }

    public final T previous() {
      return mapper.getMappingOf(baseIterator.previous());
    }

    public final int nextIndex() {
      return baseIterator.nextIndex();
    }

    public final int previousIndex() {
      return baseIterator.previousIndex();
    }

    public final void remove() {
      baseIterator.remove();
    }

    /**
     * As in the collection view, add and set would need an inverse mapping, so they throw, while
     * remove still works on the base.
     */
    public void add( T o ) {
      throw new UnsupportedOperationException();
    }

    public void set( T o ) {
      throw new UnsupportedOperationException();
    }
  }
}
