/*
 * Keeps an editable list of filter criteria and a match-all flag. Each mutator follows one
 * pattern: post an undoable edit that captures the old and new value, apply the change, fire a
 * CriteriaObjectEvent tagged with the kind of change, then mark the object dirty. Undo and redo
 * call the same public mutators again, so they also fire events and set the dirty flag.
 * Serialization swaps the object for a CriteriaObjectValue holding the list and the flag, and
 * restoreState copies them back before restoring the inherited state.
 */
package com.zalvevio.datatypes.filtercritieria;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.filter.CriteriaObjectEvent;
import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.api.clc.filter.FilterCriteriaObject;
import com.zalvevio.api.clc.filter.FilterCriteriaOperator;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.filtercriteria.CriteriaObjectValue;

import java.io.ObjectStreamException;
import java.util.List;

import javax.swing.Icon;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class FilterCriteriaObjectImpl extends AbstractClcObject implements FilterCriteriaObject, Replaceable
{
	/**
	 * Starts empty. getCriterias returns this same list rather than a copy, so changes made
	 * directly to it skip the undo edits and events.
	 */
	private List< FilterCriteria > criterias = CreateList.of();
	private boolean matchAll = true;


	@Override
	public String getClassKey()
	{
		return "criteria_object";
	}

	@Override
	public Icon getIcon()
	{
		return IconLoader.loadIcon( "clcobjects/cancer/create_filter_criteria_16_n_p.png" );
	}

	@Override
	public boolean isMatchAll()
	{
		return matchAll;
	}

	@Override
	public List<FilterCriteria> getCriterias()
	{
		return criterias;
	}

	@Override
	public void setMatchAll( boolean matchAll )
	{
		final boolean _matchAll = matchAll;

		// Undo negates the captured new value instead of storing the previous one: after
		// setMatchAll(false), undo calls setMatchAll(true).
		postEdit( new ClcUndoableEdit( this )
		{
			private static final long serialVersionUID = -4814090643658187801L;

			@Override
			protected void performUndo() throws CannotUndoException
			{
				FilterCriteriaObjectImpl.this.setMatchAll(!_matchAll);
			}

			@Override
			protected void performRedo() throws CannotRedoException
			{
				FilterCriteriaObjectImpl.this.setMatchAll(_matchAll);
			}
		} );

		this.matchAll = matchAll;
		fireEvent( new CriteriaObjectEvent( this, CriteriaObjectEvent.ChangeType.MATCH) );
		setDirty( true );
	}

	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		final CriteriaObjectValue result = new CriteriaObjectValue();
		// The value object receives the same list reference, not a copy.
		result.criterias = this.criterias;
		result.matchAll = this.matchAll;

		// The value object is handed to the inherited writeReplaceClcObject before it is returned,
		// mirroring restoreStateClcObject in restoreState.
		writeReplaceClcObject( result );

		return result;
	}

	@Override
	public void restoreState( Object state ) throws ObjectStreamException
	{
		// The cast throws ClassCastException for any state that is not a CriteriaObjectValue.
		final CriteriaObjectValue value = (CriteriaObjectValue) state;

		// The stored list is taken over directly, so later edits change that same list.
		this.criterias = value.criterias;
		this.matchAll = value.matchAll;

		restoreStateClcObject(value);
	}

	@Override
	public void removeCriteria(FilterCriteria criteria)
	{
		final FilterCriteria _criteria = criteria;
		// Undo re-adds the criterion through addCriterias, which appends, so an undone removal
		// puts the criterion at the end of the list instead of its old index.
		postEdit( new ClcUndoableEdit( this )
		{
			private static final long serialVersionUID = 6200728868006657731L;

			@Override
			protected void performUndo() throws CannotUndoException
			{
				addCriterias(_criteria);
			}

			@Override
			protected void performRedo() throws CannotRedoException
			{
				removeCriteria(_criteria);
			}
		} );
		// List.remove drops only the first equal element and does nothing if none is found. The
		// event and the dirty flag follow either way.
		criterias.remove(criteria);
		fireEvent( new CriteriaObjectEvent( this, CriteriaObjectEvent.ChangeType.REMOVE) );
		setDirty( true );
	}

	@Override
	public void addCriterias(FilterCriteria criteria)
	{
		final FilterCriteria _criteria = criteria;
		// Undo calls removeCriteria, which removes the first element equal to the captured
		// criterion.
		postEdit( new ClcUndoableEdit( this ) {
			private static final long serialVersionUID = 3443398242537958671L;

			@Override
			protected void performUndo() throws CannotUndoException
			{
				removeCriteria( _criteria);
			}

			@Override
			protected void performRedo() throws CannotRedoException
			{
				addCriterias( _criteria);
			}
		} );
		// No duplicate check is made, so the same criterion can be added twice.
		criterias.add(criteria);
		fireEvent( new CriteriaObjectEvent( this, CriteriaObjectEvent.ChangeType.ADD) );
		setDirty( true );
	}

	@Override
	public void setOperator(FilterCriteria criteria, FilterCriteriaOperator operator)
	{
		// Read before the change so that undo can put it back. The change mutates the criterion
		// object itself, which the list also holds.
		final FilterCriteriaOperator oldOperator = criteria.getOperator();
		final FilterCriteria _criteria = criteria;
		final FilterCriteriaOperator _operator = operator;
		postEdit( new ClcUndoableEdit( this )
		{
			private static final long serialVersionUID = -8679221263417072795L;

			@Override
			protected void performUndo() throws CannotUndoException
			{
				setOperator(_criteria, oldOperator);
			}

			@Override
			protected void performRedo() throws CannotRedoException
			{
				setOperator(_criteria, _operator);
			}
		} );
		criteria.setOperator( operator );
		fireEvent( new CriteriaObjectEvent( this, CriteriaObjectEvent.ChangeType.CRITERIA) );
		setDirty( true );
	}

	@Override
	public void setCriteriaName(FilterCriteria criteria, Object name)
	{
		final FilterCriteria _criteria = criteria;
		// The old name is captured as a String from getField, while the new name arrives as an
		// Object.
		final String oldName = criteria.getField();
		postEdit( new ClcUndoableEdit( this )
		{
			private static final long serialVersionUID = 7361981759072269906L;

			@Override
			protected void performUndo() throws CannotUndoException
			{
				setCriteriaName(_criteria, oldName);
			}

			@Override
			protected void performRedo() throws CannotRedoException
			{
				setCriteriaName( _criteria, name);
			}
		} );
		// String.valueOf stores the object's toString text, and a null name becomes the text
		// "null".
		criteria.setField(String.valueOf(name));
		fireEvent( new CriteriaObjectEvent( this, CriteriaObjectEvent.ChangeType.CRITERIA) );
		setDirty( true );
	}

	@Override
	public void setCriteria(FilterCriteria criteria, String value)
	{
		// Read before the change so that undo can restore it. The new value is stored as given,
		// null included.
		final String oldValue = criteria.getCriteria();

		final FilterCriteria _criteria = criteria;
		postEdit( new ClcUndoableEdit( this )
		{
			private static final long serialVersionUID = 9045403629126993246L;

			@Override
			protected void performUndo() throws CannotUndoException
			{
				setCriteria(_criteria, oldValue);
			}

			@Override
			protected void performRedo() throws CannotRedoException
			{
				setCriteria(_criteria, value);
			}
		} );

		criteria.setCriteria( value );
		fireEvent( new CriteriaObjectEvent( this, CriteriaObjectEvent.ChangeType.CRITERIA) );
		setDirty( true );
	}

}
