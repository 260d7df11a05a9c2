/*
 * Static helpers that expose a Swing list model as an iterator, an iterable or a list, reading
 * element by element through getElementAt.
 */
package com.zalvevio.api.clc.gui.components.listselector;

import com.zalvevio.api.base.util.IteratorTools;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.ListModel;

public class ListModelTools {
	
	private ListModelTools() {
		
	}
	
	
	public static <E> Iterator<E> asTypedIterator(final ListModel<E> listModel) {
		
		return new Iterator<E>() {
			
			public boolean hasNext() {
				return index < size;
			}
			
			
			public E next() {
				
				if (index == size)  throw new NoSuchElementException();
				
				return listModel.getElementAt(index++);
			}
			
			
			public void remove() {
				throw new UnsupportedOperationException();
			}
			
			
			private int index = 0;
			
			// The size is read once when the iterator is created, so rows added or removed later
			// are not seen by hasNext. Removal through the iterator is refused.
			private int size  = listModel.getSize();
			
		};
		
	}
	
	
	
	public static <E> Iterable<E> asTypedIterable(final ListModel<E> listModel) {
		return new Iterable<E>() {
			public Iterator<E> iterator() {
				return ListModelTools.asTypedIterator(listModel);
			}
		};
	}
	
	
	
	public static <E> List<E> asTypedList(final ListModel<E> model) {
		return IteratorTools.getList(ListModelTools.asTypedIterator(model));
	}
	

	
}
