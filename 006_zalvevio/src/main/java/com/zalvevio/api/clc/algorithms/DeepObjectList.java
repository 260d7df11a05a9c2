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
 * 
 * A list of objects which can be a mixture of object and {@link ClcObject}.
 * The {@link ClcObject#getContainedObjects()} is on default used for nested lists, which makes it possible to add 
 * Sequence and sequence lists simultaneously, yet retrieving all as single sequences when iterating the data.
 * 
 */
public final class DeepObjectList implements Iterable<Object>
{

	private boolean useBasicSequences;
	private List<Object> objects = new ArrayList<Object>();
	private int size;
	private Map<String, String> idMap;
	private String parentId = null;

	public DeepObjectList(final boolean useBasicSequences)
	{
		this.useBasicSequences = useBasicSequences;
	}

	
	public DeepObjectList(final boolean useBasicSequences, final Map<String, String> processedObjectMap)
	{
		this.useBasicSequences = useBasicSequences;
		this.idMap = processedObjectMap;
	}
	
	/**
	 * Walks the top-level objects while tracking each sequence's position in the flattened list,
	 * and hands every sequence whose position is in [start, end) to the modifier. Every stored
	 * object must be a ClcObject here because of the cast.
	 */
	public void modifyInterval(final int start, final int end, final SequenceModifier modifier, final Activity progressMeasurer) throws InterruptedException
	{
		// Loop over seqs until seq is inside the interval
		int position = 0;
		Iterator<Object> iter = objects.iterator();
		while(iter.hasNext())
		{
			ClcObject co = (ClcObject)iter.next();
			// Process the element
			position = this.handleElement(start, end, position, co, modifier, progressMeasurer);
			// Once the interval's end is reached, the remaining objects are not visited at all.
			if(position==end)
			{
				break;
			}
		}
	}
	
	/**
	 * Returns the flattened position just after this element. Anything that is not a BasicSequence
	 * is treated as a SequenceList. Example: at position 10, a list of 5 with start 12 and end 20
	 * modifies local indices 2 to 5 and returns 15.
	 */
	private int handleElement(final int start, final int end, final int curPosition, final ClcObject co, final SequenceModifier modifier, final Activity progressMeasurer) throws InterruptedException
	{
		
		int newPosition = curPosition;
		// Check if next element is a seq
		if(co instanceof BasicSequence)
		{
			// Do the modification
			if(curPosition>=start&&curPosition<end)
			{
				// A local index of -1 and a null list mark a sequence that is not inside a list.
				modifier.modify((BasicSequence)co, -1, null, curPosition);								
			}
			// Go to the next position
			newPosition++;
		}
		// Otherwise we assume its a seqlist or other container with deep size larger than one
		else
		{
			// How big is the element?
			int curElmSize = (int)SequenceTools.getSequenceCount(SequenceType.ALL, new Object[]{co});
			// Are we at the start yet?
			if(curPosition<start)
			{
				// Will next element move us to the start?
				if(curPosition+curElmSize>start)
				{
					// Is our stop also inside this element?
					if(curPosition+curElmSize>end)
					{
						// All inside this list
						modifyInterval(curPosition, start-curPosition, end-curPosition, co, modifier, progressMeasurer);
						// Update position
						newPosition = end;
					}
					else
					{
						// Process from start to end of element
						modifyInterval(curPosition, start-curPosition, curElmSize, co, modifier, progressMeasurer);
						// Update position 
						newPosition = curPosition+curElmSize;
					}
				}
				else
				{
					newPosition = curPosition + curElmSize;
				}
			}
			// We are inside start and stop
			else if(curPosition<end)
			{
				// Stop at the end of the element or at the end of the interval, whichever comes first
				int endPosition = Math.min(curPosition+curElmSize, end);
				// Do the modifications of elements
				modifyInterval(curPosition, 0, endPosition-curPosition, co, modifier, progressMeasurer);
				// Update position 
				newPosition = endPosition;
			}
			else
			{
				newPosition = curPosition + curElmSize;
			}
			
		}
		return newPosition;
	}
	
	/**
	 * globalIndex is the flattened position of the list's first sequence, so globalIndex+index is
	 * each sequence's deep position. Callers pass localEnd as one past the last local index to
	 * modify.
	 */
	private void modifyInterval(final int globalIndex, final int localStart, final int localEnd, final ClcObject co, final SequenceModifier modifier, final Activity progressMeasurer) throws InterruptedException
	{
		SequenceList sequenceList = (SequenceList)co;
		IoList<BasicSequence> ioList = sequenceList.asIoListofBasicSequences();
		ioList.modifyAll(new IoList.Modifier<BasicSequence, BasicSequence>()
		{
			@Override
			public BasicSequence modify(final int index, final BasicSequence o)
			{
				modifier.modify(o, index, sequenceList, globalIndex+index);
				// The same instance is returned, so the modifier must change the sequence in
				// place.
				return o; 
			}},
			localStart,
			localEnd,
			progressMeasurer
		);
	}
	
	public static interface SequenceModifier
	{
		/**
		 * This function should modify the sequence
		 * @param seq the sequence to modify
		 * @param localIndex The index of the seq within its sequencelist, or -1 if the seq is not inside a list
		 * @param list If the seq is inside a sequencelist this is is the list of seqs, otherwise null
		 * @param globalIndex The position of the seq in the whole deep list
		 */
		public void modify(BasicSequence seq, int localIndex, SequenceList list, int globalIndex);
	}
	
	/**
	 * A non-ClcObject counts as one element. A ClcObject counts as its deep sequence count, so a
	 * list of 3 sequences adds 3. Size only ever grows.
	 */
	public final void addObject(final Object object)
	{
		objects.add(object);
		if(!(object instanceof ClcObject))
		{
			size++;
		}
		else
		{
			size += SequenceTools.getSequenceCount(SequenceType.ALL, new Object[]{(ClcObject)object});
		}
	}
	
	public final Iterator<Object> iterator()
	{
		return new DeepIterator(objects);
	}
	
	/**
	 * Expands only one level: a contained object's own children are returned as they are. When
	 * idMap is set, each returned object's id is mapped to its container's id, or to null for a
	 * top-level object.
	 */
	class DeepIterator implements Iterator<Object>
	{
		private Iterator<Object> iter;
		private Iterator<?> curIter;
		
		public DeepIterator(final List<Object> objects)
		{
			iter = objects.iterator();
		}
		
		public boolean hasNext()
		{
			// Stays true while the current container still has items, even after the top-level
			// objects run out.
			return iter.hasNext()||(curIter!=null&&curIter.hasNext());
		}
	
		public Object next()
		{
			if(!hasNext())
			{
				// Returns null instead of throwing when exhausted.
				return null;
			}
			if(curIter!=null)
			{
				if(curIter.hasNext())
				{
					Object curIterNext = curIter.next();
					if(idMap!=null && curIterNext instanceof BasicSequence)
					{
						idMap.put(((BasicSequence)curIterNext).getId(), parentId);
					}
					else if(idMap!=null && curIterNext instanceof ClcObject)
					{
						idMap.put(((ClcObject)curIterNext).getId(), parentId);
					}
					return curIterNext;
				}
			}
			Object next = iter.next();
			List<?> containedObjects = null;
			// Check if should use basic sequences
			if(useBasicSequences && (next instanceof BasicSequenceContainer))
			{
				containedObjects = ((BasicSequenceContainer)next).getBasicSequences();
				parentId = ((BasicSequenceContainer)next).getId();
			}
			// If not, use the usual getContainedObjects()
			else if(next instanceof ClcObject)
			{
				containedObjects = ((ClcObject)next).getContainedObjects();
				parentId = ((ClcObject)next).getId();
			}
			
			// A null or empty content list yields the object itself, with parentId reset so it
			// maps to null.
			if(Null.isEmpty(containedObjects))
			{
				if(idMap!=null && next instanceof ClcObject)
				{
					parentId = null;
					idMap.put(((ClcObject)next).getId(), parentId);
				}
				return next;
			}
			else
			{
				// The content list is known to be non-empty here, so taking its first item is
				// valid.
				curIter = containedObjects.iterator();
				Object curIterNext = curIter.next();
				if(idMap!=null && curIterNext instanceof BasicSequence)
				{
					idMap.put(((BasicSequence)curIterNext).getId(), parentId);
				}
				else if(idMap!=null && curIterNext instanceof ClcObject)
				{
					idMap.put(((ClcObject)curIterNext).getId(), parentId);
				}
				return curIterNext;
			}
		}
	
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Visitor interface to unpack object structure and visit all objects in it.
	 */
	public static interface Visitor<T extends Exception>
	{
		/**
		 * Called for all objects in the unpacking, after their contained objects.
		 * 
		 * @param object the object
		 * @throws InterruptedException if cancelled by user
		 */
		void visit(ClcObject object) throws T, InterruptedException;
	}

	
	/**
	 * Visits children before their parent. Recursion depth equals the nesting depth.
	 */
	public static <T extends Exception> void traverse(List<ClcObject> objects, final Visitor<T> visitor) throws T, InterruptedException
	{
		for(ClcObject clcObject : objects)
		{
			traverseBottomUp(clcObject, visitor);
		}
	}
	
	/**
	 * Unpacks an object structure, traversing as deep as possible.
	 * 
	 * @param inputObjectsIterator input objects to unpack
	 * @param visitor the visitor called for each object in the unpacked structure
	 */
	public static <T extends Exception> void traverse(KnownEndIterator<? extends ClcObject> inputObjectsIterator, final Visitor<T> visitor) throws T, InterruptedException
	{
			while(inputObjectsIterator.hasNext())
			{
				ClcObject clcObject = inputObjectsIterator.next();
				traverseBottomUp(clcObject, visitor);
			}
	}

	/**
	 * Recursive helper method to traverse the {@link ClcObject}s.
	 */
	private static <T extends Exception> void traverseBottomUp(ClcObject object, Visitor<T> visitor) throws T,
				InterruptedException
	{
			List<ClcObject> containedObjects = object.getContainedObjects();
			if (containedObjects != null && containedObjects.isEmpty() == false)
			{
				for(ClcObject clcObject : containedObjects)
				{
					traverseBottomUp(clcObject, visitor);
				}
			}
			visitor.visit(object);
	}

		
	/**
	 * Returns true if this list contains no objects.
	 *
	 * @return true if this list contains no objects.
	 */
	public final boolean isEmpty()
	{
		// Based on the deep count, so containers holding no sequences leave the list empty.
		return size==0;
	}

	
	/**
	 * Returns the total number of elements when unwrapping ClcObjects.
	 * @return the total number of elements when unwrapping ClcObjects.
	 */
	public final int size()
	{
		return this.size;
	}

	/**
	 * Returns an {@link Iterator} over the specified sublist.
	 *
	 * @param fromIndex index of the first element, inclusive
	 * @param toIndex index of the last element, inclusive
	 * @return an iterator over the elements from fromIndex to toIndex
	 */
	public final Iterator<Object> getSubListIterator(final int fromIndex, final int toIndex)
	{
		// toIndex is inclusive and checked against the deep size. With size 10, the largest
		// allowed toIndex is 9.
		if(fromIndex<0 || toIndex>=this.size() || toIndex<fromIndex)
		{
			throw new IndexOutOfBoundsException();
		}
		return new Iterator<Object>()
		{
			int currentPos = 0;
			Iterator<Object> internalIter = DeepObjectList.this.iterator();
			public boolean hasNext()
			{
				return internalIter.hasNext() && currentPos<=toIndex;
			}
	
			public Object next()
			{
				Object next = null;
				// Elements before fromIndex are skipped lazily on the first call.
				while(currentPos<fromIndex)
				{
					next = internalIter.next();
					currentPos++;
				}
				if(hasNext())
				{
					currentPos++;
					return internalIter.next();
				}
				return next;
			}
	
			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	public final Object[] toArray()
	{
		// Relies on the iterator yielding exactly size() elements, each a ClcObject.
		ClcObject[] clcObjects = new ClcObject[this.size()];
		int i = 0;
		for(Iterator<Object> iter = iterator(); iter.hasNext(); )
		{
			ClcObject o = (ClcObject)iter.next();
			clcObjects[i++] = o;
		}
		return clcObjects;
	}

}
