package com.zalvevio.api.clc.algorithms;

import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Flat view over a list of objects, in which sequence containers stand for their contained
 * sequences. Entries that are not ClcObjects count as one each.
 */
public final class DeepObjectList {

  /**
   * Modifies the BasicSequences of a DeepObjectList.
   */
  
  public interface SequenceModifier {
    /**
     * Called by modifyInterval for every BasicSequence in the interval
     *
     * @param bs               BasicSequence being processed
     * @param indexInContainer The index of the BasicSequence within its container, or -1 if it
     *                         is not in a container.
     * @param containerSeqList If the BasicSequence is from a SequenceList, this argument
     *                         refers to this SequenceList.
     * @param index            The index of the BasicSequence in the whole list.
     */
    
    void modify(BasicSequence bs, int indexInContainer, SequenceList containerSeqList, int index);
  }

  /**
   * Interface for performing operations on ClcObjects during a traversal.
   *
   * @param <T> The type of exception thrown
   */
  
  public interface Visitor<T extends Exception> {
    /**
     * Visit a ClcObject. When a ClcObject is visited, see the
     * documentation for {@link #traverse(KnownEndIterator, Visitor)} to see, in which order the
     * ClcObjects are visited.
     *
     * @param obj ClcObject to visit.
     * @throws T             If T becomes thrown
     * @throws InterruptedException If algorithm execution gets cancelled
     * @see #traverse
     */
    
    void visit(ClcObject obj) throws T, InterruptedException;
  }

  private boolean useBasicSequences;
  private List<Object> objects = new ArrayList<Object>();
  /**
   * This counts sequences, not entries in objects, and only addObject updates it.
   */
  private int size;
  private Map<String, String> idMap;
  /**
   * This is the id of the container whose children a DeepIterator is returning. It is a field of
   * the list, so all iterators of this list share it.
   */
  private String parentId = null;

  /**
   * Creates new <code>DeepObjectList</code> containing sequences and other
   * elements.
   *
   * @param useBasicSequences If true, a {@link BasicSequence}'s
   *                          in containers imlementing the {@link BasicSequenceContainer} interface
   *                          will be found during iteration. If false, objects implementing the
   *                          <code>BasicSequenceContainer</code> will be regarded as a single and
   *                          contained <code>BasicSequence</code>'s will not be found during
   *                          iteration.
   */
  
  public DeepObjectList(boolean useBasicSequences) {
    this.useBasicSequences = useBasicSequences;
  }

  /**
   * Creates a list whose iterators fill the given map with the id of each returned object mapped
   * to the id of its parent container.
   */
  
  public DeepObjectList(boolean useBasicSequences, Map<String, String> idMap) {
    this.useBasicSequences = useBasicSequences;
    this.idMap = idMap;
  }

  /**
   * Modifies the sequences in the list within the given interval. The interval is based on the
   * BasicSequences in the list, not the actual objects.
   *
   * @param start           Start index of the range to be modified.
   * @param end             End index (exclusive) of the range to be modified.
   * @param seqModifier     SequenceModifier to perform modification
   * @param monitorInstance Activity - use this to check for cancellation
   * @throws InterruptedException If algorithm gets cancelled
   */
  
  public void modifyInterval(int start, int end, SequenceModifier seqModifier, Activity monitorInstance) throws InterruptedException {
    int index = 0;
    // This assumes every added object is a ClcObject.
    for (ClcObject o : (List<ClcObject>) (List) objects) {

      // index is the whole-list sequence position of the next element. Once it equals end, the
      // remaining objects are not visited.
      index = handleElement(start, end, index, o, seqModifier, monitorInstance);
      if (index == end) {
        break;
      }
    }
  }

  private int handleElement(int start, int end, int index, ClcObject o, SequenceModifier seqModifier, Activity monitorInstance) throws InterruptedException {
    int origIndex = index;
    if (o instanceof BasicSequence) {
      if (index >= start && index < end) {
        BasicSequence bs = (BasicSequence) o;
        seqModifier.modify(bs, -1, null, index);
      }
      index += 1;
    } else {
      // A container occupies seqCount consecutive whole-list indices. Only its overlap with
      // [start, end) is passed on, converted to container-local positions.
      int seqCount = (int) SequenceTools.getSequenceCount(SequenceType.ALL, o);
      // Example: with start 5 and end 8, a container at index 3 holding 10 sequences gets local
      // positions 2 to 4 modified (whole-list 5 to 7), and index becomes 8.
      if (index < start) {
        // The container ends before the interval, so it is skipped entirely.
        if (index + seqCount <= start) {
          index += seqCount;
        } else if (index + seqCount > end) {
          // the container reaches past the interval, so only its part up to end is modified
          modifyInterval(origIndex, start - index, end - index, o, seqModifier,
              monitorInstance);
          index = end;
        } else {
          // The container starts before the interval and ends inside it, so it is modified from
          // start to its last sequence.
          modifyInterval(origIndex, start - index, seqCount, o, seqModifier,
              monitorInstance);
          index += seqCount;
        }
      } else {
        if (index < end) {
          // The container starts inside the interval, so its part is cut off at end.
          int endIndex = Math.min(index + seqCount, end);
          modifyInterval(origIndex, 0, endIndex - index, o, seqModifier,
              monitorInstance);
          index = endIndex;
        } else {
          index += seqCount;
        }

      }
    }
    return index;
  }

  /**
   * Modify the sequences in the given list from start index to given end index.
   *
   * @param globalIndex  index of the container's first sequence in the whole list. Used in call to
   *                     SequenceModifier.modify.
   * @param start        Start position in the list
   * @param end          End position in the list
   * @param contObj      SequenceList to extract the sequences from
   * @param seqModifier  SequenceModifier to modify the found objects.
   * @param monitor      Activity - use this to check for cancellation
   *
   * @throws InterruptedException If algorithm gets cancelled.
   */
  
  private void modifyInterval(final int globalIndex, int start, int end, ClcObject contObj, final SequenceModifier seqModifier, Activity monitor) throws InterruptedException {
    // Only SequenceList containers are handled. globalIndex plus the local position gives the
    // whole-list index.
    final SequenceList sq = (SequenceList) contObj;
    sq.asIoListofBasicSequences().modifyAll(new IoList.Modifier<BasicSequence, BasicSequence>() {
      
      @Override
      public BasicSequence modify(int position, BasicSequence element) {
        seqModifier.modify(element, position, sq, globalIndex + position);
        // The same element is returned, so a modifier must change the sequence in place.
        return element;
      }
    }, start, end, monitor);
  }

  /**
   * Adds the given object to this list.
   *
   * @param o Object to add
   */
  public final void addObject(Object o) {
    objects.add(o);
    if (!(o instanceof ClcObject)) {
      size++;
    } else {
      // Containers add their sequence count, so size() and the modifyInterval indices count
      // sequences rather than entries.
      size += SequenceTools.getSequenceCount(SequenceType.ALL, (ClcObject) o);
    }
  }

  /**
   * Returns an iterator over the contained sequences.
   *
   * @return an iterator over the contained objects
   */
  public final Iterator<Object> iterator() {
    return new DeepIterator(objects);
  }

  /**
   * Iterator which returns sequences as elements. Default iterator as returned by the
   * {@link DeepObjectList#iterator()}. When an id map is given, the id of every returned
   * object is mapped to the id of its parent.
   */
  class DeepIterator implements Iterator<Object> {

    /**
     * Expansion goes one level deep. Children of a child are not expanded, and a container with
     * children is never returned itself.
     */
    private Iterator<Object> iter;
    private Iterator<?> curIter;

    public DeepIterator(List<Object> objs) {
      iter = objs.iterator();
    }

    @Override
    public boolean hasNext() {
      // Elements remain while either the outer list or the current container's children are
      // unfinished.
      if (iter.hasNext()) {
        return true;
      } else if (curIter != null && curIter.hasNext()) {
        return true;
      }
      return false;
    }

    @Override
    public Object next() {
      if (hasNext()) {
        // The current container's children are finished before the next outer entry is taken.
        if (curIter != null && curIter.hasNext()) {
          Object o = curIter.next();
          if (idMap != null && o instanceof BasicSequence) {
            idMap.put(((BasicSequence) o).getId(), parentId);
          } else if (idMap != null && o instanceof ClcObject) {
            idMap.put(((ClcObject) o).getId(), parentId);
          }
          return o;
        } else {
          Object o = iter.next();
          List l = null;
          // useBasicSequences decides whether a container is replaced by its BasicSequences or by
          // its contained objects.
          if (useBasicSequences && o instanceof BasicSequenceContainer) {
            l = ((BasicSequenceContainer) o).getBasicSequences();
            parentId = ((BasicSequenceContainer) o).getId();
          } else {
            if (o instanceof ClcObject) {
              l = ((ClcObject) o).getContainedObjects();
              parentId = ((ClcObject) o).getId();
            }
          }
          // Entries without children, including non-ClcObjects, are returned themselves. A
          // childless ClcObject is mapped to a null parent.
          if (Null.isEmpty(l)) {
            if (idMap != null && o instanceof ClcObject) {
              parentId = null;
              idMap.put(((ClcObject) o).getId(), parentId);
            }
            return o;
          }

          // For a non-empty container, the first child is returned now and the rest on later
          // calls.
          curIter = l.iterator();
          Object o1 = curIter.next();
          if (idMap != null && o1 instanceof BasicSequence) {
            idMap.put(((BasicSequence) o1).getId(), parentId);
          } else if (idMap != null && o1 instanceof ClcObject) {
            idMap.put(((ClcObject) o1).getId(), parentId);
          }
          return o1;

        }
      } else {
        // Past the end, null is returned instead of throwing.
        return null;
      }
    }

    /**
     * Not supported
     */
    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Traverses a list of ClcObjects in a bottom up manner - which means a ClcObjects contained
   * objects are visited, recursively, before the object itself. The objects of the list are
   * handled in list order.
   *
   * @param objects the list of root-level objects.
   * @param visitor The visitor to do the visiting.
   * @param <T>     The exception type to throw, if any
   * @throws T             If T becomes thrown by Visitor.visit
   * @throws InterruptedException If the algorithm gets interrupted
   */
  
  public static <T extends Exception> void traverse(List<ClcObject> objects, Visitor<T> visitor) throws T, InterruptedException {
    for (ClcObject obj : objects) {
      traverseBottomUp(obj, visitor);
    }
  }

  /**
   * Traverses the elements in a given iterator. An element is traversed by calling
   * {@link Visitor#visit(com.zalvevio.api.free.datatypes.ClcObject)}.
   * Please see comments on traverse(List<ClcObject>, Visitor)
   *
   * @param elementIterator An iterator
   * @param visitor         The visitor to do the visiting
   * @param <T>             Exception type to throw, if any
   * @throws InterruptedException If algorithm gets cancelled
   *
   * @see Visitor
   */
  
  public static <T extends Exception> void traverse(KnownEndIterator<? extends ClcObject> elementIterator, Visitor<T> visitor) throws T, InterruptedException {
    while (elementIterator.hasNext()) {
      traverseBottomUp(elementIterator.next(), visitor);
    }
  }

  /**
   * Traverses the contained objects of the object followed by applying the visitor on the object itself
   *
   * @param obj object to visit
   * @param v   visitor to use
   * @param <T> the type of exception Visitor might throw
   * @throws InterruptedException if the algorithm running the visitor is cancelled
   */
  
  private static <T extends Exception> void traverseBottomUp(ClcObject obj, Visitor<T> v) throws T, InterruptedException {
    // Recursion depth equals nesting depth, and every child is cast to ClcObject.
    List children = obj.getContainedObjects();
    if (children != null && !children.isEmpty()) {
      for (Object object : children) {
        traverseBottomUp((ClcObject) object, v);
      }

    }
    // Visiting after the children gives post-order: leaves first, each root last.
    v.visit(obj);
  }

  /**
   * Returns true if the contained list has no elements
   *
   * @return boolean
   */
  
  public final boolean isEmpty() {
    return size == 0;
  }

  /**
   * Return number of elements in the contained list.
   *
   * @return int
   */
  
  public final int size() {
    return size;
  }

  /**
   * Returns an iterator of contained elements for the given range. <br>
   *
   * @return An iterator over the elements from fromIndex to toIndex (inclusive).
   */
  
  public final Iterator<Object> getSubListIterator(final int fromIndex, final int toIndex) {
    // toIndex is inclusive and is checked against size(), the sequence count.
    if (fromIndex < 0 || toIndex >= this.size() || toIndex < fromIndex) {
      throw new IndexOutOfBoundsException();
    }


    return new Iterator<Object>() {
      // currentPos is the deep-iteration position of the next element to return.
      int currentPos = 0;
      Iterator<Object> internalIter = iterator();

      @Override
      public boolean hasNext() {
        if (!internalIter.hasNext()) {
          return false;
        }
        if (currentPos > toIndex) {
          return false;
        }
        return true;
      }

      @Override
      public Object next() {
        Object result = null;
        // The first call skips the elements before fromIndex. Example: fromIndex 2 and toIndex 4
        // give positions 2, 3 and 4, then null.
        while (currentPos < fromIndex)
        {
          result = internalIter.next();
          currentPos++;
        }
        if (hasNext()) {
          currentPos++;
          result = internalIter.next();
        }
        return result;
      }

      /**
       * Unsupported
       */
      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
   * Returns an array containing all of the elements in this collection.
   *
   * @return An array containing all of the elements in this collection
   */
  public final Object[] toArray() {
    // The array is sized by size(), the summed sequence count, and its element type is ClcObject.
    Object[] a = new ClcObject[size()];
    final Iterator iter = iterator();
    Object obj;
    int index = 0;
    while (iter.hasNext()) {
      obj = iter.next();
      a[index++] = obj;
    }
    return a;
  }
}
