/*
 * Combines three part models (base columns, sequence annotations and custom attributes) as the
 * delegates of one sequence list table. Annotation changes can arrive from list events or from
 * SetAnnotationAction through the annotation callback. Either way, they trigger a column check,
 * and a structure change is fired only when the annotation part reports that its columns changed.
 * Cell menus returned by the superclass are extended with a set-annotation action for the selected
 * rows.
 */
package com.zalvevio.api.clc.util.tabular.sequencelist;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.listener.AnnotationChangedEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;

public class SequenceListRepaintableTableModel extends AbstractSequenceListRepaintableTableModel {

	private static final long serialVersionUID = 1L;

	// The following members do not change, they may change values as new annotations are added
	private final SequenceListBasePartTableModel baseTableModel;
	private final SequenceListSequenceAnnotationPartTableModel annotationTableModel;
	private final SequenceListCustomAttributesPartTableModel customAttributesTableModel;
	private final List<RepaintableTableModel> delegates;

	/**
	 * Field initializers run before the constructor body, so this callback is already set when it
	 * is passed to the annotation part.
	 */
	private final SequenceListAnnotationsUpdatedCallback annotationsUpdatedCallback = new SequenceListAnnotationsUpdatedCallbackImpl();

	public SequenceListRepaintableTableModel(SequenceList list) {
		super(list);
		this.baseTableModel = new SequenceListBasePartTableModel(list, tableUpdatedCallback);
		this.annotationTableModel = new SequenceListSequenceAnnotationPartTableModel(list, annotationsUpdatedCallback);
		this.customAttributesTableModel = new SequenceListCustomAttributesPartTableModel(list, tableUpdatedCallback);
		// Arrays.asList gives a fixed-size list in this order, and the same instance is returned
		// by getDelegates.
		this.delegates = Arrays.asList(baseTableModel, annotationTableModel, customAttributesTableModel);
	}
	@Override
	protected void fireUpdate(SequenceList list, Sequence sequence, ObjectEvent event) {
		super.fireUpdate(list, sequence, event);
		// Every AnnotationChangedEvent triggers the column check, including plain value edits;
		// updateColumns decides whether anything changed.
		if (event instanceof AnnotationChangedEvent) {
			fireAnnotationsAddedOrRemoved();
		}
	}
	@Override
	protected List<? extends RepaintableTableModel> getDelegates() {
		return delegates;
	}
	protected void fireAnnotationsAddedOrRemoved() {
		// The structure change is fired only when updateColumns returns true, which avoids a full
		// table rebuild when the set of annotation columns is unchanged.
		Edt.execute(() -> {
			if (annotationTableModel.updateColumns()) {
				fireTableStructureChanged();
			}
		});
	}
	@Override public ActionGroup getCellActionGroup(int row, int col, int[] selectedRows, JTable table, MouseEvent event) {
		ActionGroup group = super.getCellActionGroup(row, col, selectedRows, table, event);
		// The action is added only when the superclass returns a group, and that group is expected
		// to hold a child named "selectionCellGroupId", since the result is used without a null
		// check.
		if (group != null) {
			SetAnnotationAction setAnnotationAction = new SetAnnotationAction(list, annotationsUpdatedCallback, selectedRows);
			setAnnotationAction.init(getManager());
			// Add the set annotation action to the selection group
			ActionGroup selectionGroup = group.getChildGroup("selectionCellGroupId");
			selectionGroup.addAction(setAnnotationAction);
		}
		return group;
	}

	/**
	 * Routes value edits to a row refresh, and additions or removals to the column check.
	 */
	private class SequenceListAnnotationsUpdatedCallbackImpl implements SequenceListAnnotationsUpdatedCallback {
		@Override
		public void onSelectedRowsEdited() {
			fireSelectedRowsUpdated();
		}
		@Override
		public void onAnnotationsAddedOrRemoved() {
			fireAnnotationsAddedOrRemoved(); // Updates the structure
		}
	}
}
