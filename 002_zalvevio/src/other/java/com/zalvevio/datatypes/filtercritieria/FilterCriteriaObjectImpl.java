/*
 * Keeps an ordered list of filter criteria plus a match-all flag, and makes every change to them
 * undoable. Each mutator follows the same order: it posts a ClcUndoableEdit whose undo and redo
 * call the opposite and the same mutator, then changes the state, fires a CriteriaObjectEvent
 * naming the kind of change, and marks the object dirty. Edits to a single criterion go through
 * this object rather than the criterion's own setters, so that they get undo, events and the dirty
 * flag. Serialization goes through a CriteriaObjectValue that also carries the base-class state.
 */
package com.zalvevio.datatypes.filtercritieria;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.filter.CriteriaObjectEvent;
import com.zalvevio.api.clc.filter.CriteriaObjectEvent.ChangeType;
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

public class FilterCriteriaObjectImpl extends AbstractClcObject implements FilterCriteriaObject, Replaceable {

	/**
	 * Starts empty. getCriterias returns this same list, so changes made directly on it skip undo,
	 * events and the dirty flag.
	 */
	private List<FilterCriteria> criterias = CreateList.of();
	private boolean matchAll = true;
	
	@Deprecated
	public FilterCriteriaObjectImpl() {
	}

	@Override
	public String getClassKey() {
		return "criteria_object";
	}

	@Override
	public Icon getIcon() {
		return IconLoader.loadIcon("clcobjects/cancer/create_filter_criteria_16_n_p.png");
	}

	@Override
	public boolean isMatchAll() {
		return matchAll;
	}

	@Override
	public List<FilterCriteria> getCriterias() {
		return criterias;
	}

	@Override
	public void setMatchAll(final boolean matchAll) {
		postEdit(new ClcUndoableEdit(this) {
			
			private static final long serialVersionUID = -4814090643658187801L;

			protected void performUndo() throws CannotUndoException {
				// Undo passes the negation of the value that was set; for example, undoing
				// setMatchAll(false) calls setMatchAll(true).
				setMatchAll(!matchAll);
			}
			
			protected void performRedo() throws CannotRedoException {
				setMatchAll(matchAll);
			}
		});
		this.matchAll = matchAll;
		fireEvent(new CriteriaObjectEvent(this, ChangeType.MATCH));
		setDirty(true);
	}

	public Object writeReplace() throws ObjectStreamException {
		CriteriaObjectValue value = new CriteriaObjectValue();
		// The live list is put into the value itself rather than a copy of it.
		value.criterias = criterias;
		value.matchAll = matchAll;
		writeReplaceClcObject(value);
		return value;
	}

	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		CriteriaObjectValue value = (CriteriaObjectValue) state;
		criterias = value.criterias;
		matchAll = value.matchAll;
		restoreStateClcObject(value);
	}

	@Override
	public void removeCriteria(final FilterCriteria criteria) {
		postEdit(new ClcUndoableEdit(this) {
			
			private static final long serialVersionUID = 6200728868006657731L;

			protected void performUndo() throws CannotUndoException {
				// Undo re-adds through addCriterias, which appends, so a criterion removed from
				// the middle comes back at the end of the list.
				addCriterias(criteria);
			}
			
			protected void performRedo() throws CannotRedoException {
				removeCriteria(criteria);
			}
		});
		// List.remove drops only the first element equal to criteria and changes nothing if there
		// is none.
		criterias.remove(criteria);
		fireEvent(new CriteriaObjectEvent(this, ChangeType.REMOVE));
		setDirty(true);
	}

	@Override
	public void addCriterias(final FilterCriteria criteria) {
		postEdit(new ClcUndoableEdit(this) {
			
			private static final long serialVersionUID = 3443398242537958671L;

			protected void performUndo() throws CannotUndoException {
				removeCriteria(criteria);
			}
			
			protected void performRedo() throws CannotRedoException {
				addCriterias(criteria);
			}
		});
		// Appends at the end, with no check for a criterion already present.
		criterias .add(criteria);
		fireEvent(new CriteriaObjectEvent(this, ChangeType.ADD));
		setDirty(true);
	}

	@Override
	public void setOperator(final FilterCriteria criteria, final FilterCriteriaOperator operator) {
		// The old operator is read before the edit is posted, so undo can put it back.
		final FilterCriteriaOperator oldOperator = criteria.getOperator();
		postEdit(new ClcUndoableEdit(this) {
			
			private static final long serialVersionUID = -8679221263417072795L;

			protected void performUndo() throws CannotUndoException {
				setOperator(criteria, oldOperator);
			}
			
			protected void performRedo() throws CannotRedoException {
				setOperator(criteria, operator);
			}
		});
		criteria.setOperator(operator);
		fireEvent(new CriteriaObjectEvent(this, ChangeType.CRITERIA));
		setDirty(true);
	}

	@Override
	public void setCriteriaName(final FilterCriteria criteria, final Object name) {
		final String oldName = criteria.getField();
		postEdit(new ClcUndoableEdit(this) {
			
			private static final long serialVersionUID = 7361981759072269906L;

			protected void performUndo() throws CannotUndoException {
				setCriteriaName(criteria, oldName);
			}
			
			protected void performRedo() throws CannotRedoException {
				setCriteriaName(criteria, name);
			}
		});
		// name may be any object and is stored through String.valueOf, so null becomes the text
		// "null".
		criteria.setField(String.valueOf(name));
		fireEvent(new CriteriaObjectEvent(this, ChangeType.CRITERIA));
		setDirty(true);
	}

	@Override
	public void setCriteria(final FilterCriteria criteria, final String value) {
		// The previous criteria text is captured before the change, so undo can restore it.
		final String oldValue = criteria.getCriteria();
		postEdit(new ClcUndoableEdit(this) {

			private static final long serialVersionUID = 9045403629126993246L;

			protected void performUndo() throws CannotUndoException {
				setCriteria(criteria, oldValue);
			}
			
			protected void performRedo() throws CannotRedoException {
				setCriteria(criteria, value);
			}
		});
		criteria.setCriteria(value);
		fireEvent(new CriteriaObjectEvent(this, ChangeType.CRITERIA));
		setDirty(true);
	}
}
