/*
 * Supplies the shared logic for wizard steps that choose which table columns an export writes. The
 * saved selection is read and written through a ColumnSelectableExportAlgoParameters wrapper over
 * this step's parameters. For each header of the selected objects, a checked or unchecked state is
 * derived from one of two sources. The first is the column names reported by the current editor's
 * side panel. The second is the default columns of a variant table, or every column when the table
 * has no such defaults. The editor names are found by searching the side panel's nested State tree
 * recursively for the key "columnNamesUsed".
 */
package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ColumnSelectableExportAlgoParameters;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableModel;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class AbstractColumnSelectStepModel extends AlgoWizardStepModel {
	
	public AbstractColumnSelectStepModel(AlgoParameters parameters, ClcWizardStepModel previousModel) {
		super(parameters, previousModel);
	}
	
	/**
	 * A new wrapper is built on every call, so callers reach the selection through it rather than
	 * keeping one instance around.
	 */
	public ColumnSelectableExportAlgoParameters getExportParameters() {
		return new ColumnSelectableExportAlgoParameters(super.getParameters(), true);
	}
	
	public void storeColumnSelection(List<String> headers) {
		getExportParameters().columnsToExport.putAll(headers);
		// Notifies listeners so the wizard re-reads the step after the selection changes.
		fireModelChanged();
	}
	
	public List<String> getSavedColumns() {
		return getExportParameters().columnsToExport.getAll();
	}
	
	protected ClcObject[] getInputObjects() {
		return super.getSelectedObjects();
	}
	
	/**
	 * If includeEditorDefaults is false and the current editor reports the columns it uses, those
	 * decide which headers are selected. Otherwise it computes the default columns for each object.
	 * The result is a map where the headers are keys and the values are whether the header should
	 * be selected.
	 */
	protected Map<String, Boolean> computeColumnStates(boolean includeEditorDefaults) {
		Map<String, Boolean> columns = CreateMap.of();
		// Every selected object is cast to Tabular, so a non-tabular selection throws
		// ClassCastException here.
		for (ClcObject object : super.getSelectedObjects()) {
			Tabular tabular = (Tabular) object;
			ClcTableModel tm = tabular.getTableModel();
			// An empty array means the table has no default columns, which makes every column
			// selected in the default branch.
			boolean[] isDefaultColumn = new boolean[0];
			if (tm instanceof VariantTableModel) {
				isDefaultColumn = ((VariantTableModel) tm).getDefaultColumns();
			}
			// Null means the editor reports no usable column names, which sends every header to
			// the default branch below.
			Set<String> editorColumnNames = getEditorColumnNames();
			for (int i = 0; i < tm.getColumnCount(); i++) {
				String headerName = tm.getColumnName(i);
				boolean alreadySelected = false;
				// A header shared by several objects keeps its earlier state. For example, if
				// "QUAL" is a default column of the first object but not of the second, the second
				// variant table still leaves it selected.
				if (columns.containsKey(headerName)) {
					alreadySelected = columns.get(headerName);
				}
				boolean selected;
				if (editorColumnNames == null || includeEditorDefaults) {
					if (isDefaultColumn.length == 0) {
						selected = true;
					} else {
						// Assumes the defaults array lines up index for index with the table's
						// columns.
						selected = isDefaultColumn[i] || alreadySelected;
					}
				} else {
					// When the editor branch is taken, the same set is used for every object, so a
					// repeated header gets the same state each time.
					selected = editorColumnNames.contains(headerName);
				}
				columns.put(headerName, selected);
			}
		}
		return columns;
	}
	
	
	
	protected boolean hasCurrentEditor() {
		return WorkbenchManager.getSharedInstance().getEditorManager().getCurrentEditor() != null;
	}
	
	
	/**
	 * Returns null when there is no current editor, no side panel, no "columnNamesUsed" set, or
	 * when the set holds any non-String element.
	 */
	protected Set<String> getEditorColumnNames() {
		Editor currentEditor = WorkbenchManager.getSharedInstance().getEditorManager().getCurrentEditor();
		if (currentEditor != null) {
			SidePanel sp = currentEditor.getSidePanel();
			if (sp != null) {
				State state = sp.getSidePanelGroup().getSidePanelStates();
				Object obj = findStateValue("columnNamesUsed", state);
				if (obj instanceof Set<?>) {
					Set<?> columnNames = (Set<?>) obj;
					// Make sure it only contains Strings
					for (Object o : columnNames) {
						if (!(o instanceof String)) return null; 
					}
					// This unchecked cast holds because every element was just checked to be a
					// String.
					return (Set<String>) columnNames;
				}
			}
		}
		return null;
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	private Object findStateValue(String key, State s) {
		if (s.asMap().keySet().contains(key)) {
			return s.asMap().get(key);
		}
		Set<String> children = (Set<String>) (Set) s.asMap().keySet();
		for (String childKey : children) {
			Object value = findStateValue(key, s.getChild(childKey));
			if (value != null) {
				return value;
			}
		}
		return null;
	}
}
