package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.math.misc.RandomTools;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.bioinformatics.lazycontainer.AbstractLazyIoListBlockValue;
import com.zalvevio.data.bioinformatics.lazycontainer.AbstractLazyIoListBlockValue2;
import com.zalvevio.data.bioinformatics.lazycontainer.AbstractLazyIoListBlockValue3;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

/**
 * An array-backed List, similar to the JDK ArrayList, that can estimate its own memory use and can
 * save its state to, or restore it from, separate value objects.
 */
public abstract class AbstractLazyIoListBlock<E> extends AbstractList<E> implements List<E>, RandomAccess, SizeEstimateable
{
  // An array of objects
  E[] elementData;

  // The number of elements in the list
  int size;

   // Constructs an empty list with the specified initial capacity.
   protected AbstractLazyIoListBlock(int initialCapacity)
   {
      super();
      // A negative capacity leaves the array null. Of the methods here, only toString and
      // getEstimatedSizeInBytes check for a null array.
      if (initialCapacity < 0)
      {
         elementData = null;
      }
      else
      {
         elementData = (E[])new Object[initialCapacity];
      }
   }


    // Grows the backing array so that it can hold at least minCapacity elements.

    void ensureCapacity(int minCapacity)
    {
      modCount++;
      int oldCapacity = elementData.length;
      if (minCapacity > oldCapacity) {
        Object oldData[] = elementData;
        // The array grows by half plus one, so a capacity of 10 becomes 16 and 0 becomes 1. If the
        // caller needs more than that, as addAll can, minCapacity is used instead.
        int newCapacity = (oldCapacity * 3)/2 + 1;
        if (newCapacity < minCapacity)
          newCapacity = minCapacity;
        elementData = (E[])new Object[newCapacity];
        // Only the first size slots are copied. The new slots beyond them start as null.
        System.arraycopy(oldData, 0, elementData, 0, size);
      }
    }

    // Hook for subclasses, called after the contents have been deserialized.
    void contentsDeserialized() {};


    // Returns the number of elements in this list.
    public int size()
    {
      return size;
    }

    // Tests if this list has no elements.

    public boolean isEmpty() {
      try {
        return size == 0;
      } catch(IndexOutOfBoundsException e) {
        throw rethrow(e);
      }

    }


    // Returns true if this list contains the specified element.

    public boolean contains(Object o)
    {
      try {
        return indexOf(o) >= 0;
      } catch(IndexOutOfBoundsException e) {
        throw rethrow(e);
      }
    }


    // Searches for the first occurence of the given argument, testing
    // for equality using the equals method.

    public int indexOf(Object elem)
    {
       int index = 0;
       // Null elements are matched with ==, because equals cannot be called on null.
       if (elem == null)
       {
          try {
              for (; index < size; index++)
                if (elementData[index]==null)
                   return index;
          } catch (IndexOutOfBoundsException e) {
             throw rethrow(e);
          }
       }
       else
       {
          try {
              for (; index < size; index++)
                if (elem.equals(elementData[index]))
                   return index;
          } catch (IndexOutOfBoundsException e) {
             throw rethrow(e);
          }
       }
       return -1;
    }


    // Returns the index of the last occurrence of the specified object in
    // this list.

    public int lastIndexOf(Object elem)
    {
      // On an empty list the index starts at -1, so the loop is skipped and the method returns -1.
      int index = size - 1;

      if (elem == null)
      {
          try {
              for (; index >= 0; index--)
                if (elementData[index]==null)
                   return index;
          } catch (IndexOutOfBoundsException e) {
             throw rethrow(e);
          }
      }
      else
      {
          try {
              for (; index >= 0; index--)
                if (elem.equals(elementData[index]))
                   return index;
          } catch (IndexOutOfBoundsException e) {
             throw rethrow(e);
          }
      }

       return -1;
    }


   // Returns an array containing all of the elements in this list
   // in the correct order.

   public Object[] toArray()
   {
     Object[] result = new Object[size];
     System.arraycopy(elementData,0,result,0,size);
     return result;
   }


   // Returns an array containing all of the elements in this list in the
   // correct order; the runtime type of the returned array is that of the
   // specified array.

   public <T> T[] toArray(T[] array)
   {
      T[] result = array;
      // If the caller's array is too small, a new one is made with the same component type, so the
      // result's runtime type is kept.
      if (result.length < size)
      {
        // Create an array of the requested runtime class and size
         result = (T[]) Array.newInstance(result.getClass().getComponentType(),
                                          size);
      }
      try {
          System.arraycopy(elementData,0,result,0,size);
          // As the List.toArray contract requires, the slot right after the last element is set to
          // null when the array has room to spare.
          if (result.length > size)
          {
            result[size] = null;
          }
          return result;
      } catch (IndexOutOfBoundsException e) {
         throw rethrow(e);
      }
   }


   // Returns the element at the specified position in this list.

   public E get(int index)
   {
      return (E)elementData[index];
   }



   // Replaces the element at the specified position in this list with
   // the specified element.

   public E set(int index, E element)
   {
      E oldValue = (E)elementData[index];
      elementData[index] = element;
      return oldValue;
   }


   // Appends the specified element to the end of this list.

   public boolean add(E e)
   {
     try {
       if (size == elementData.length) {
           ensureCapacity(size + 1);
       }
     } catch(IndexOutOfBoundsException ex) {
        throw rethrow(ex);
     }
     // The element is stored at the old size, and then the count is raised.
     elementData[size++] = e;
     return true;
   }


   // Inserts the specified element at the specified position in this list.

   public void add(int index, E element)
   {
     ensureCapacity(size+1);
     // The tail moves right by one to open a slot at index. For example, with size 4 and index 1,
     // elements 1..3 move to 2..4.
     System.arraycopy(elementData, index, elementData, index + 1,
             size - index);
     elementData[index] = element;
     size++;
   }


   // Removes the element at the specified position in this list.

   public E remove(int index)
   {
     E oldValue = (E)elementData[index];
     // This is the number of elements after index. With size 5 and index 1, three elements shift
     // left.
     int numMoved = size - index - 1;
     try {
         if (numMoved > 0)
         {
           System.arraycopy(elementData, index+1, elementData, index, numMoved);
         }
         elementData[--size] = null; // Let gc do its work
         modCount++;
         return oldValue;
     } catch (IndexOutOfBoundsException e) {
        throw rethrow(e);
     }
   }


   // Removes all of the elements from this list.

   public void clear()
   {
     try {
         for (int i = 0; i < size; i++)
           elementData[i] = null;
     } catch(IndexOutOfBoundsException e) {
        throw rethrow(e);
     }
     size = 0;
     modCount++;
   }


   // Appends all of the elements in the specified Collection to the end
   // of this list

   public boolean addAll(Collection<? extends E> c)
   {
     // The collection is copied once at the start, so its size at that moment decides how many
     // elements are added.
     Object[] array = c.toArray();
     int numNew = array.length;
     try {
         ensureCapacity(size + numNew);  // Increments modCount
         System.arraycopy(array, 0, elementData, size, numNew);
         size += numNew;
         return (numNew != 0);
     } catch (IndexOutOfBoundsException e) {
        throw rethrow(e);
     }
   }


   // Inserts all of the elements in the specified Collection into this list,
   // starting at the specified position.

   public boolean addAll(int index, Collection<? extends E> c)
   {
      try {
          // index == size is allowed and appends at the end.
          if (index > size || index < 0)
            throw new IndexOutOfBoundsException("Index: " + index +
                                      ", Size: " + size);

          Object[] array = c.toArray();
          int numNew = array.length;
          ensureCapacity(size + numNew);  // Increments modCount

          // The tail must shift before the new elements are copied in. With size 4, index 1 and
          // two new elements, elements 1..3 move to 3..5.
          int numMoved = size - index;
          if (numMoved > 0)
          {
             System.arraycopy(elementData, index, elementData, index + numNew,
                              numMoved);
          }
          System.arraycopy(array, 0, elementData, index, numNew);
          size += numNew;
          return (numNew != 0);
      } catch (IndexOutOfBoundsException e) {
         throw rethrow(e);
      }
   }


   // Removes from this List all of the elements whose index is between
   // fromIndex, inclusive and toIndex, exclusive.

   protected void removeRange(int fromIndex, int toIndex)
   {
      // With size 10, fromIndex 2 and toIndex 5, elements 5..9 move to 2..6. newSize is then 7,
      // and slots 7..9 are set to null.
      int numMoved = size - toIndex;
      System.arraycopy(elementData, toIndex, elementData, fromIndex,
              numMoved);

      // Let gc do its work
      int newSize = size - (toIndex-fromIndex);
      try {
          while (size != newSize)
            elementData[--size] = null;
      } catch (IndexOutOfBoundsException e) {
         throw rethrow(e);
      }
      modCount++;
   }

  // Return a String representation of this object
  public String toString()
  {
    Object[] array = new Object[size];
    try {
        if (elementData != null)
          System.arraycopy(elementData,0,array,0,size);
    } catch(IndexOutOfBoundsException e) {
       throw rethrow(e);
    }
     return Arrays.toString(array);
  }

  public final int getEstimatedSizeInBytes()
  {
    if (null == elementData)
    {
      return 0;
    }
    int estimate = 16; // Fixed size
    estimate += SizeUnit.REFERENCES.toBytes(elementData.length);
    // The sample is chosen at random, so two calls on the same list can return different
    // estimates.
    if (0 < size)
    {
      // Extrapolate from one randomly sampled element
      int sample = RandomTools.getRandom().nextInt(size);
      estimate += size * EstimateSize.of(elementData[sample]);
    }
    return estimate;
  }

  /**
   * Like getEstimatedSizeInBytes, but every element is taken to be as large as the largest one.
   */
  public final int getWorstCaseEstimateSizeInBytes()
  {
    if (null == elementData)
    {
      return 0;
    }
    int estimate = 16; // Fixed size
    estimate += SizeUnit.REFERENCES.toBytes(elementData.length);
    int largest = 0;
    for (int i = 0; i < size; i++)
    {
      largest = Math.max(largest, EstimateSize.of(elementData[i]));
    }
    estimate += size * largest;
    return estimate;
  }

  /**
   * Copies the elements into array from offset on, and returns their number.
   */
  public final int copyToArray(E[] array, int offset)
  {
    System.arraycopy(elementData, 0, array, offset, size);
    return size;
  }

  /**
   * The array stays null and the size stays 0 until a restore method sets them.
   */
  public AbstractLazyIoListBlock()
  {
  }

   protected final void restoreStateAbstractLazyIoListBlock(AbstractLazyIoListBlockValue value)
   {
      Object[] valueList;
      size = value.size;
      // An empty saved list gets a fresh zero-length array. Otherwise the saved array object
      // itself becomes the backing array.
      if (value.size == 0)
         valueList = new Object[0];
      else
         valueList = value.elements;
      elementData = (E[])valueList;
   }

   protected final void restoreStateAbstractLazyIoListBlock(AbstractLazyIoListBlockValue2 value)
   {
      Object[] valueList;
      size = value.size;
      if (value.size == 0)
         valueList = new Object[0];
      else
         valueList = value.elements;
      elementData = (E[])valueList;
   }

   protected final void restoreStateAbstractLazyIoListBlock(AbstractLazyIoListBlockValue3 value)
   {
      Object[] valueList;
      size = value.size;
      if (value.size == 0)
         valueList = new Object[0];
      else
         valueList = value.elements;
      elementData = (E[])valueList;
   }

   protected final void writeReplaceAbstractLazyIoListBlock(AbstractLazyIoListBlockValue value)
   {
      // The backing array itself is handed over, including any spare capacity past size.
      value.elements = elementData;
      value.size = size;
   }

   protected final void writeReplaceAbstractLazyIoListBlock(AbstractLazyIoListBlockValue2 value)
   {
      value.elements = elementData;
      value.size = size;
   }

   protected final void writeReplaceAbstractLazyIoListBlock(AbstractLazyIoListBlockValue3 value)
   {
      value.elements = elementData;
      value.size = size;
   }

   /**
    * The exception is returned, not thrown, so callers can write "throw rethrow(e)" and the
    * compiler sees that the method ends there.
    */
   private static IndexOutOfBoundsException rethrow(IndexOutOfBoundsException e)
   {
      return e;
   }

}
