/*
 * Combo box model over the constants of one enum type. The list is the constant array, read once
 * in the constructor in declaration order, plus one selected constant. A selection change notifies
 * every registered listener with a CONTENTS_CHANGED event whose indices are -1, -1.
 */
package com.zalvevio.api.free.gui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Standard model for an Enum combo box.
 * 
 * @param <E>
 *            the enum class
 */
public final class EnumComboBoxModel<E extends Enum<E>> implements ComboBoxModel<E> {

	public EnumComboBoxModel( final Class<E> enumClass ) {
		this.enumClass = enumClass;
		enumConstants = enumClass.getEnumConstants();
	}

	private final E enumConstants[];

	private E selectedConstant = null;

	@Override
	public E getSelectedItem() {
		return selectedConstant;
	}

	@Override
	public void setSelectedItem( final Object anObject ) {
		if ( anObject == null ) {
			if ( selectedConstant != null ) {
				selectedConstant = null;
				fireContentsChanged();
			}
		} else {
			/* Check if object is the correct type */
			if ( enumClass.isInstance( anObject ) ) {
				// Setting the constant that is already selected fires no event.
				if ( selectedConstant == null || !selectedConstant.equals( anObject ) ) {
					selectedConstant = enumClass.cast( anObject );
					fireContentsChanged();
				}
			} else {
				// Any other non-null value is rejected, for example a String passed in as typed
				// text.
				throw new IllegalArgumentException( "Argument is not of type " + enumClass.getName() );
			}
		}
	}

	@Override
	public E getElementAt( final int index ) {
		// An index outside 0 to getSize()-1 throws ArrayIndexOutOfBoundsException.
		return enumConstants[ index ];
	}

	@Override
	public int getSize() {
		return enumConstants.length;
	}

	private void fireContentsChanged() {
		for ( final ListDataListener ldl : listeners ) {
			ldl.contentsChanged( new ListDataEvent( this, ListDataEvent.CONTENTS_CHANGED, -1, -1 ) );
		}
	}

	@Override
	public void addListDataListener( final ListDataListener l ) {
		listeners.add( l );
	}

	@Override
	public void removeListDataListener( final ListDataListener l ) {
		listeners.remove( l );
	}

	/**
	 * The copy-on-write list lets a listener add or remove listeners while fireContentsChanged is
	 * iterating, without ConcurrentModificationException.
	 */
	private List<ListDataListener> listeners = new CopyOnWriteArrayList<ListDataListener>();

	private final Class<E> enumClass;

}
