/*
 * Builds live views that show an existing Set or List plus one extra element, without copying the
 * base collection. Each view is an AddOneCollection that forwards every call to its current state.
 * At first that state is an adding state, which reports the extra element alongside the base and
 * sends other changes to the base. Later the state is the base collection itself. When a call
 * takes the extra element out of the view (remove, clear, or a removeAll or retainAll that covers
 * it), the adding state calls setState on its holder with the base, and from then on the view is
 * exactly the base. Because the base is shared, changes made through the view land in the base,
 * and the view reads the base's current content.
 */
package com.zalvevio.api.base.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Provides methods for creating various types of collections that add one
 * element to another collection. These classes are particularly useful if 
 * another component relies on a collection and one wants to change both 
 * the collection used by that component and the collection's content.
 */
public final class DeltaCollections
{

	// API methods
	/*--------------------------------------------------*/
	/**
	 * Creates a <code>Set</code> that contains the content of the 
	 * given <code>Set</code> plus one additional element.
	 *
	 * @param baseSet the <code>Set</code> whose content is included 
	 * in the result.
	 * @param added the additional element.
	 *
	 * @return a <code>Set</code> that contains the content of the given
	 * <code>Set</code> plus one additional element.
	 *
	 * @throws NullPointerException if <code>baseSet</code> is null.
	 */

	static public <E> Set<E> additionalElementSet (Set<E> baseSet, E added)
	{
		// The base set is not copied; the view reads and writes it directly. If the base already
		// contains added, the view is the base itself from the start, so neither size nor
		// iteration sees a duplicate.
		return new AddOneSet<E>(baseSet, added);
	}
	
	/*--------------------------------------------------*/
	/**
	 * Creates a <code>List</code> that contains the content of the 
	 * given <code>List</code> plus one additional element.
	 *
	 * @param baseList the <code>List</code> whose content is included 
	 * in the result.
	 * @param index the position of the additional element.
	 * @param added the additional element.
	 *
	 * @return a <code>List</code> that contains the content of the given
	 * <code>List</code> plus one additional element.
	 */

	static public <E> List<E>
		additionalElementList(List<E> baseList, int index, E added)
	{
		// Unlike the set variant, the list view always starts with the extra element present, even
		// when the base holds an equal element, since lists allow duplicates. Base elements at or
		// after index appear one position later in the view.
		return new AddOneList<E>(baseList, index, added);
	}
	
	//
	// Private classes
	//
	/*==================================================*/
	private static abstract class
		AddingCollectionState<E, S extends Collection<E>>
		implements Collection<E>
	{
		/*--------------------------------------------------*/
		public AddingCollectionState (
			AddOneCollection<E, S> stateHolder, S baseS, E added)
		{
			// stateHolder is the view that forwards to this state; it is kept so the state can
			// replace itself with the base once the added element leaves.
			this.stateHolder = stateHolder;
			this.baseS = baseS;
			this.added = added;
		}
		
		/*--------------------------------------------------*/
		protected final S getBase ()
		{
			return baseS;
		}
		
		// Collection<E>
		/*--------------------------------------------------*/
		// Note: No changes necessary for View.
		
		public boolean add (E o)
		{
			// Plain insertion goes to the base; the set state overrides this so an element equal
			// to the added one is not stored a second time.
			return baseS.add(o);
		}
		
		/*--------------------------------------------------*/
		// Note: No changes necessary for View.
		
		public boolean addAll (Collection<? extends E> c)
		{
			return baseS.addAll(c);
		}
		
		/*--------------------------------------------------*/
		public final void clear ()
		{
			// Clearing must also drop the added element, so the holder is switched to the now
			// empty base; afterwards the view reports size zero instead of one.
			baseS.clear();
			removeAdded();
		}
		
		/*--------------------------------------------------*/
		public final boolean contains (Object o)
		{
			// Null-safe equality against the added element is checked first, so it is found
			// without asking the base.
			if (added == null ? o == null : added.equals(o))
				return true;
			
			return baseS.contains(o);
		}
		
		/*--------------------------------------------------*/
		public final boolean containsAll (Collection<?> c)
		{
			// The added element is satisfied by the view itself, so it is stripped from c before
			// asking the base. Example: base {x, y}, added z, c = {z, x} gives remaining {x}, and
			// the base answers true. The HashSet copy leaves c unchanged.
			if (c.contains(added))
			{
				Set<Object> remaining = new HashSet<Object>(c);
				remaining.remove(added);
				return baseS.containsAll(remaining);
			}
			return baseS.containsAll(c);
		}
		
		/*--------------------------------------------------*/
		public final boolean isEmpty ()
		{
			// This state is current only while the added element is in the view, so the view is
			// never empty here; once that element goes, the holder answers from the base instead.
			return false;
		}
		
		/*--------------------------------------------------*/
		public Iterator<E> iterator ()
		{
			// Yields the added element first, then the base elements in the base iterator's order;
			// the list state replaces this with a positional iterator.
			return new Iterator<E> ()
			{
				/*--------------------------------------------------*/
				public boolean hasNext ()
				{
					// Until the added element has been handed out there is one more element, even
					// when the base is empty.
					if (!hasReturnedAdded)
						return true;
					
					return baseIterator.hasNext();
				}
				
				/*--------------------------------------------------*/
				public E next ()
				{
					if (!hasReturnedAdded)
					{
						// The first call returns the added element and records that a following
						// remove refers to it.
						hasReturnedAdded = true;
						hasJustReturnedAdded = true;
						return added;
					}
					// Every later element comes from the base, so remove must go to the base
					// iterator.
					hasJustReturnedAdded = false;
					return baseIterator.next();
				}
				
				/*--------------------------------------------------*/
				public void remove ()
				{
					// remove is rejected before the first next, and rejected twice in a row on the
					// added element; a repeated remove on a base element is left to the base
					// iterator.
					if (!hasReturnedAdded 
						|| hasJustReturnedAdded && hasRemovedAdded)
					{
						throw new IllegalStateException(
							"next not called since last remove, if any");
					}
					if (hasJustReturnedAdded)
					{
						hasRemovedAdded = true;
						// Removing the added element switches the holder to the base; iteration
						// continues over the same base iterator, which the switch does not touch.
						removeAdded();
					}
					else
						baseIterator.remove();
				}
				
				//
				// Private variables
				//
				private boolean hasReturnedAdded = false;
				private boolean hasJustReturnedAdded = false;
				private boolean hasRemovedAdded = false;
				// Created together with this iterator, so it starts at the base's first element.
				private Iterator<E> baseIterator = baseS.iterator();
			};
		}
		
		/*--------------------------------------------------*/
		public boolean remove (Object o)
		{
			// Removing the added element needs no base change, because switching the holder to the
			// base drops it from the view; true is returned because the view changed.
			if (added == null ? o == null : added.equals(o))
			{
				removeAdded();
				return true;
			}
			
			return baseS.remove(o);
		}
		
		/*--------------------------------------------------*/
		public boolean removeAll (Collection<?> c)
		{
			// If c covers the added element, the view changes regardless of the base, so true is
			// returned even when the base's removeAll removes nothing.
			if (c.contains(added))
			{
				removeAdded();
				baseS.removeAll(c);
				return true;
			}
			
			return baseS.removeAll(c);
		}
		
		/*--------------------------------------------------*/
		public boolean retainAll (Collection<?> c)
		{
			// The added element survives only if c contains it; otherwise it drops out, and a
			// change is reported whatever the base keeps.
			if (!c.contains(added))
			{
				removeAdded();
				baseS.retainAll(c);
				return true;
			}
			
			return baseS.retainAll(c);
		}
		
		/*--------------------------------------------------*/
		public final int size ()
		{
			// The added element is counted on top of the base, e.g. a base of 3 elements gives 4.
			return 1 + baseS.size();
		}
		
		/*--------------------------------------------------*/
		public final Object[] toArray ()
		{
			// Copies in the order of iterator(), which for the list state is list order with the
			// added element at its index.
			return CollectionImplTools.toArray(iterator(), size());
		}
		
		/*--------------------------------------------------*/
		public final <T> T[] toArray (T[] a)
		{
			return CollectionImplTools.toArray(a, iterator(), size());
		}
		
		//
		// Private variables
		//
		/*--------------------------------------------------*/
		final AddOneCollection<E, S> stateHolder;
		private final S baseS;
		/**
		 * Not final because the list state's set can replace the element at the added position.
		 */
		E added;
			
		//
		// Private methods
		//
		private void removeAdded ()
		{
			// After this call the holder no longer reaches this state, and later calls on the view
			// go straight to the base.
			stateHolder.setState(baseS);
		}
	}
	
	/*==================================================*/
	private static final class AddingSetState<E>
		extends AddingCollectionState<E, Set<E>>
		implements Set<E>
	{
		/*--------------------------------------------------*/
		AddingSetState (AddOneSet<E> stateHolder, Set<E> baseSet, E added)
		{
			super(stateHolder, baseSet, added);
			// Set-typed reference to the same base, used by the overrides below.
			this.baseSet = baseSet;
		}
		
		//
		// Set<E>
		//
		/*--------------------------------------------------*/
		// Note: Changes necessary because of version of addAll.
		
		public boolean add (E o)
		{
			// An element equal to the added one is already in the view; storing it in the base too
			// would make size count it twice, so it is refused with false.
			if (added == null ? o == null : added.equals(o))
				return false;
			
			return baseSet.add(o);
		}
		
		/*--------------------------------------------------*/
		public boolean addAll (Collection<? extends E> c)
		{
			// Strips the added element from c for the same reason. Example: added z, c = {z, w}
			// adds only w to the base, and returns false if w was already there.
			if (c.contains(added))
			{
				Set<E> remaining = new HashSet<E>(c);
				remaining.remove(added);
				return baseSet.addAll(remaining);
			}
			
			return baseSet.addAll(c);
		}
		
		//
		// Private variables
		//
		/*--------------------------------------------------*/
		private final Set<E> baseSet;
	}
	
	/*==================================================*/
	private static final class AddingListState<E>
		extends AddingCollectionState<E, List<E>>
		implements List<E>
	{
		/*--------------------------------------------------*/
		AddingListState (
			AddOneList<E> stateHolder, List<E> baseList, int indexOfAdded,
			E added)
		{
			super(stateHolder, baseList, added);
			// Positional iterators and sublists go through this provider, which returns whatever
			// the holder currently forwards to, so they see the base list once the holder has
			// switched to it.
			baseListProvider = new ListImplTools.BaseListProvider<E> ()
			{
				public List<E> getList ()
				{
					return stateHolder.getState();
				}
			};
			// indexOfAdded is the added element's position in the view. View index i maps to base
			// index i below it and to i - 1 above it. Only this state's own methods update it, so
			// changes made to the base list directly do not move it.
			this.indexOfAdded = indexOfAdded;
		}
		
		//
		// List<E>
		//
		/*--------------------------------------------------*/
		public void add (int index, E element)
		{
			// Inserting at or before the added position uses the same base index and pushes the
			// added element one place right. Example: with indexOfAdded 2, add(2, x) puts x at
			// base index 2 and moves the added element to 3, while add(4, x) goes to base index 3.
			if (index <= indexOfAdded)
			{
				indexOfAdded += 1;
				getBase().add(index, element);
			}
			else
				getBase().add(index - 1, element);
		}
		
		/*--------------------------------------------------*/
		public boolean addAll (int index, Collection<? extends E> c)
		{
			// Same mapping as add(int, E), except that the added element moves right by the number
			// of inserted elements.
			if (index <= indexOfAdded)
			{
				indexOfAdded += c.size();
				return getBase().addAll(index, c);
			}
			
			return getBase().addAll(index - 1, c);
		}
		
		/*--------------------------------------------------*/
		public boolean equals (Object obj)
		{
			// Computed by ListImplTools over this view rather than over the base, so the added
			// element takes part.
			return ListImplTools.equals(this, obj);
		}
		
		/*--------------------------------------------------*/
		public E get (int index)
		{
			// Example with base [a, b, c] and indexOfAdded 1: get(0) is a, get(1) is the added
			// element, and get(2) is b from base index 1.
			if (index < indexOfAdded)
				return getBase().get(index);
			
			if (index == indexOfAdded)
				return added;
			
			return getBase().get(index - 1);
		}
		
		/*--------------------------------------------------*/
		public int hashCode ()
		{
			return ListImplTools.hashCode(this);
		}
		
		/*--------------------------------------------------*/
		public int indexOf (Object o)
		{	// First search start portion.
			// Base indexes below indexOfAdded keep their view index.
			for (int i = 0; i < indexOfAdded; i += 1)
			{
				Object baseElement = getBase().get(i);
				
				if (baseElement == null ? o == null : baseElement.equals(o))
					return i;
			}
			// Checked before the later base elements so that the first match in view order wins.
			if (added == null ? o == null : added.equals(o))
				return indexOfAdded;
			
			// Then search end portion.
			for (int i = indexOfAdded, n = getBase().size(); i < n; i += 1)
			{
				Object baseElement = getBase().get(i);
				
				// Base index i at or after the added position is view index i + 1.
				if (baseElement == null ? o == null : baseElement.equals(o))
					return i + 1;
			}
			return -1;
		}
		
		/*--------------------------------------------------*/
		public Iterator<E> iterator ()
		{
			// Unlike the collection state's iterator, this yields elements in list order, with the
			// added element at its index.
			return ListImplTools.createListIterator(baseListProvider, 0);
		}
		
		/*--------------------------------------------------*/
		public int lastIndexOf (Object o)
		{	// First search end portion.
			// Walks from the last base element down to indexOfAdded, reporting view indexes
			// shifted by one, then checks the added element, then the front part, so the last
			// match in view order wins.
			for (int i = getBase().size() - 1; i >= indexOfAdded; i -= 1)
			{
				Object baseElement = getBase().get(i);
				
				if (baseElement == null ? o == null : baseElement.equals(o))
					return i + 1;
			}
			if (added == null ? o == null : added.equals(o))
				return indexOfAdded;
			
			// Then search start portion.
			for (int i = indexOfAdded - 1; i >= 0; i -= 1)
			{
				Object baseElement = getBase().get(i);
				
				if (baseElement == null ? o == null : baseElement.equals(o))
					return i;
			}
			return -1;
		}
		
		/*--------------------------------------------------*/
		public ListIterator<E> listIterator ()
		{
			return ListImplTools.createListIterator(baseListProvider, 0);
		}
		
		/*--------------------------------------------------*/
		public ListIterator<E> listIterator (int index)
		{
			return
				ListImplTools.createListIterator(baseListProvider, index);
		}
		
		/*--------------------------------------------------*/
		public boolean remove (Object o)
		{
			// An element equal to the added one is removed by dropping the added element itself,
			// even if an equal base element comes earlier in the view.
			if (added == null ? o == null : added.equals(o))
			{
				removeAdded();
				return true;
			}
			// Index in this list, not in the base list.
			int index = indexOf(o);
			if (index < 0)
				return false;
			
			// indexOf gave a view index, so remove(int) handles both the base index shift and the
			// update of indexOfAdded.
			remove(index);
			return true;
		}
		
		/*--------------------------------------------------*/
		public E remove (int index)
		{
			// Removing before the added element moves it one place left; e.g. with indexOfAdded 2,
			// remove(0) leaves it at 1.
			if (index < indexOfAdded)
			{
				indexOfAdded -= 1;
				return getBase().remove(index);
			}
			
			if (index == indexOfAdded)
			{
				// The holder switches to the base list, which itself is unchanged, and the removed
				// added element is returned.
				removeAdded();
				return added;
			}
			
			return getBase().remove(index - 1);
		}
		
		/*--------------------------------------------------*/
		public boolean removeAll (Collection<?> c)
		{
			// With the added element in c the holder switches to the base, so indexOfAdded no
			// longer matters.
			if (c.contains(added))
			{
				removeAdded();
				getBase().removeAll(c);
				return true;
			}
			// Count removed elements before addition point in base list.
			int removedBeforeAdded = 0;
			// Each base element before the added position that c contains will go, so the added
			// element moves left by that count. Example: base [a, b, c], indexOfAdded 2, c = {a}
			// turns the view [a, b, X, c] into [b, X, c] with indexOfAdded 1.
			for (int i = 0; i < indexOfAdded; i += 1)
			{
				if (c.contains(getBase().get(i)))
					removedBeforeAdded += 1;
			}
			indexOfAdded -= removedBeforeAdded;
			// Must run after the count, which reads base positions that this call changes.
			return getBase().removeAll(c);
		}
		
		/*--------------------------------------------------*/
		public boolean retainAll (Collection<?> c)
		{
			// If c lacks the added element it drops out of the view, so the holder switches to the
			// base and true is returned.
			if (!c.contains(added))
			{
				removeAdded();
				getBase().retainAll(c);
				return true;
			}
			// Count removed elements before addition point in base list.
			int removedBeforeAdded = 0;
			// Mirror of removeAll: counts the front elements that retainAll will drop because c
			// lacks them.
			for (int i = 0; i < indexOfAdded; i += 1)
			{
				if (!c.contains(getBase().get(i)))
					removedBeforeAdded += 1;
			}
			indexOfAdded -= removedBeforeAdded;
			return getBase().retainAll(c);
		}
		
		/*--------------------------------------------------*/
		public E set (int index, E element)
		{
			// Positions map as in get. At the added position the added field itself is replaced
			// instead of writing to the base, and the previous added element is returned.
			if (index < indexOfAdded)
				return getBase().set(index, element);
			
			if (index == indexOfAdded)
			{
				E tmp = added;
				
				added = element;
				return tmp;
			}
			
			return getBase().set(index - 1, element);
		}
		
		/*--------------------------------------------------*/
		public List<E> subList (int fromIndex, int toIndex)
		{
			return 
				ListImplTools.createSubList(
					baseListProvider, fromIndex, toIndex);
		}
		
		/*--------------------------------------------------*/
		public String toString ()
		{
			final StringBuffer sb = new StringBuffer("[");
			
			for (E e : this)
				sb.append(e).append(", ");
			// The trailing ", " after the last element becomes the closing bracket, e.g. "[a, X, "
			// becomes "[a, X]". The added element guarantees at least one entry here.
			if (sb.length() > 1)
				sb.replace(sb.length() - 2, sb.length(), "]");
			return sb.toString();
		}
		
		//
		// Private variables
		//
		/*--------------------------------------------------*/
		private int indexOfAdded;
		private final ListImplTools.BaseListProvider<E> baseListProvider;
			
		//
		// Private methods
		//
		private void removeAdded ()
		{
			// The superclass helper is private, so this state needs its own; it switches the
			// holder to the base list.
			stateHolder.setState(getBase());
		}
	}
	
	/*==================================================*/
	private static abstract class AddOneCollection<E, S extends Collection<E>>
		implements Collection<E>
	{
		/*--------------------------------------------------*/
		public boolean add (E o)
		{
			return state.add(o);
		}

		/*--------------------------------------------------*/
		public boolean addAll (Collection<? extends E> c)
		{
			return state.addAll(c);
		}
		
		/*--------------------------------------------------*/
		public final void clear ()
		{
			state.clear();
		}
		
		/*--------------------------------------------------*/
		public boolean contains (Object o)
		{
			return state.contains(o);
		}
		
		/*--------------------------------------------------*/
		public boolean containsAll (Collection<?> c)
		{
			return state.containsAll(c);
		}
		
		/*--------------------------------------------------*/
		public final boolean isEmpty ()
		{
			return state.isEmpty();
		}
		
		/*--------------------------------------------------*/
		public final Iterator<E> iterator ()
		{
			// Each call forwards to the state current at that moment; an iterator obtained earlier
			// keeps the state it came from.
			return state.iterator();
		}

		/*--------------------------------------------------*/
		public boolean remove (Object o)
		{
			return state.remove(o);
		}
		
		/*--------------------------------------------------*/
		public boolean removeAll (Collection<?> c)
		{
			return state.removeAll(c);
		}
		
		/*--------------------------------------------------*/
		public boolean retainAll (Collection<?> c)
		{
			return state.retainAll(c);
		}
		
		/*--------------------------------------------------*/
		public final int size ()
		{
			return state.size();
		}
		
		/*--------------------------------------------------*/
		public final Object[] toArray ()
		{
			return state.toArray();
		}
		
		/*--------------------------------------------------*/
		public final <T> T[] toArray (T[] a)
		{
			return state.toArray(a);
		}
			
		/*--------------------------------------------------*/
		public final String toString ()
		{
			return state.toString();
		}
		
		//
		// Package-private method
		//
		/*--------------------------------------------------*/
		void setState (S state)
		{
			// Called by the subclass constructors for the initial state, and by an adding state
			// when the added element leaves.
			this.state = state;
		}

		/**
		 * Gives subclasses and the list state's base-list provider typed access to the current
		 * state.
		 */
		S getState ()
		{
			return state;
		}
		
		//
		// Private variables
		//
		private S state;
	}

	/*==================================================*/
	private static class AddOneSet<E> extends AddOneCollection<E, Set<E>>
		implements Set<E>
	{
		/*--------------------------------------------------*/
		AddOneSet (Set<E> baseSet, E added)
		{
			// If the base already has an equal element, adding it again would change nothing, so
			// the view is simply the base.
			if (baseSet.contains(added))
				setState(baseSet);
			else
				setState(new AddingSetState<E>(this, baseSet, added));
		}
				
		//
		// Set<E>
		//
		/*--------------------------------------------------*/
		public boolean equals (Object obj)
		{
			// Equality and hash are those of the current state object.
			return getState().equals(obj);
		}
		
		/*--------------------------------------------------*/
		public int hashCode ()
		{
			return getState().hashCode();
		}
	}
	
	/*==================================================*/
	private static class AddOneList<E> extends AddOneCollection<E, List<E>>
		implements List<E>
	{
		/*--------------------------------------------------*/
		public AddOneList (List<E> baseList, int index, E added)
		{
			// The list view always begins in the adding state.
			setState(new AddingListState<E>(this, baseList, index, added));
		}
		
		//
		// List<E>
		//
		/*--------------------------------------------------*/
		public void add (int index, E element)
		{
			// List-only operations are forwarded to the current state like the Collection ones;
			// their indexes are view positions.
			getState().add(index, element);
		}
		
		/*--------------------------------------------------*/
		public boolean addAll (int index, Collection<? extends E> c)
		{
			return getState().addAll(index, c);
		}
		
		/*--------------------------------------------------*/
		public boolean equals (Object obj)
		{
			return getState().equals(obj);
		}
		
		/*--------------------------------------------------*/
		public E get (int index)
		{
			return getState().get(index);
		}
		
		/*--------------------------------------------------*/
		public int hashCode ()
		{
			return getState().hashCode();
		}
		
		/*--------------------------------------------------*/
		public int indexOf (Object o)
		{
			return getState().indexOf(o);
		}
		
		/*--------------------------------------------------*/
		public int lastIndexOf (Object o)
		{
			return getState().lastIndexOf(o);
		}
		
		/*--------------------------------------------------*/
		public ListIterator<E> listIterator ()
		{
			return getState().listIterator();
		}
		
		/*--------------------------------------------------*/
		public ListIterator<E> listIterator (int index)
		{
			return getState().listIterator(index);
		}
		
		/*--------------------------------------------------*/
		public E remove (int index)
		{
			return getState().remove(index);
		}
		
		/*--------------------------------------------------*/
		public E set (int index, E element)
		{
			return getState().set(index, element);
		}
		
		/*--------------------------------------------------*/
		public List<E> subList (int fromIndex, int toIndex)
		{
			return getState().subList(fromIndex, toIndex);
		}
	}
}
