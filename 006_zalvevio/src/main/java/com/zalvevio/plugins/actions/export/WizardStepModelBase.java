package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ColumnSelectableExportAlgoParameters;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.exportplugins.ColumnSelectableExporter;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableModel;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelGroup;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class WizardStepModelBase extends AlgoWizardStepModel {
    private ColumnSelectableExporter exporter;

    public WizardStepModelBase(AlgoParameters defaultParameters, ClcWizardStepModel nextStep, ColumnSelectableExporter exporter) {
        super(defaultParameters, nextStep);
        this.exporter = exporter;
    }

    /**
     * Each call wraps the current parameters afresh; nothing is cached in this class.
     */
    public ColumnSelectableExportAlgoParameters getStepParameters() {
        return new ColumnSelectableExportAlgoParameters(getParameters());
    }

    /**
     * Set the selected column names for export.
     */
    public void setSelectedColumnNames(List<String> selectedColumnNames) {
        getStepParameters().columnsToExport.putAll(selectedColumnNames);
        fireModelChanged();
    }

    public void setExportView(boolean exportView) {
        getStepParameters().exportView.put(exportView);
    }

    public boolean getExportView() {
        return getStepParameters().exportView.get().booleanValue();
    }

    public List<String> getSelectedColumnNames() {
        return getStepParameters().columnsToExport.getAll();
    }

    /**
     * Null puts the default value back instead of storing an object.
     */
    public void setViewObject(ClcObject tableObject) {
        if (tableObject != null) {
            getStepParameters().exportViewFile.putClcObject(tableObject);
        } else {
            getStepParameters().exportViewFile.putDefault();
        }
    }

    /**
     * Returns all objects selected as input for the operation.
     */
    protected ClcObject[] getInputObjects() {
        return getSelectedObjects();
    }

    /**
     * Generates a map of all column names in the input objects along with a boolean representing whether they should be included in the
     * export or not by default. If there is an open editor, the selected columns from the editor are preferred. Can optionally ignore the editor
     * by passing 'disregardEditor=true'. This may be useful to recreate a default selection.
     *
     * In case of any undetermined columns, the method defaults to including the columns - this behavior can be changed by only grabbing columns
     * from the editor.
     */
    protected Map<String, Boolean> getColumnsAndVisibilityFromInputObjects(boolean disregardEditor, boolean localEnv) {
        // Columns are keyed by name across all selected objects, so a column shared by several
        // inputs appears only once.
        Map<String, Boolean> columns = CreateMap.of();

        for (ClcObject o : getSelectedObjects()) {
            ClcTableModel tableModel = exporter.getTableModel(o, localEnv);
            // Plugin defaults exist only for these two model types. Other models fall through to
            // "include everything" unless the editor decides.
            boolean[] defaultColumns = null;
            if (tableModel instanceof VariantTableModel) {
                defaultColumns = ((VariantTableModel) tableModel).getDefaultColumns();
            } else if (tableModel instanceof RepaintableTableModel) {
                defaultColumns = ((RepaintableTableModel) tableModel).getDefaultColumns();
            }

            // First grab columns from open editor, if possible
            Set<String> selectedColumnsFromEditor = getSelectedColumnsFromEditor();

            // Then grab columns from default selection for plugin
            for (int i = 0; i < tableModel.getColumnCount(); i++) {
                String key = tableModel.getColumnName(i);
                Boolean value;
                boolean current = false;
                if (columns.containsKey(key)) {
                    current = columns.get(key);
                }

                // When the editor reports its shown columns and is not disregarded, a column is
                // ticked exactly when the editor shows it.
                if (selectedColumnsFromEditor != null && !disregardEditor) {
                    value = selectedColumnsFromEditor.contains(key);
                } else {
                    if (defaultColumns != null && defaultColumns.length > i) {
                        // For example, if input A marks "QUAL" off and input B marks it on, the
                        // result is on in either order.
                        value = defaultColumns[i] || current; // Stays selected if an earlier input object selected it
                    } else {
                        // Columns without a default, or beyond the end of the defaults array, are
                        // included.
                        value = true;
                    }
                }
                columns.put(key, value);
            }
        }

        return columns;
    }

    protected boolean isEditorOpen() {
        Editor currentEditor = getEditor();
        return (currentEditor != null);
    }

    private Editor getEditor() {
        return WorkbenchManager.getSharedInstance().getEditorManager().getCurrentEditor();
    }

    /**
     * Returns null when there is no editor, no side panel, no "columnNamesUsed" entry, or a set
     * holding a non-String. Callers then use the plugin defaults. The cast below relies on the
     * element check.
     */
    protected Set<String> getSelectedColumnsFromEditor() {
        Editor currentEditor = getEditor();
        if (currentEditor != null) {
            SidePanel sidePanel = currentEditor.getSidePanel();
            if (sidePanel != null) {
                // retrieve current column names
                SidePanelGroup g = sidePanel.getSidePanelGroup();
                State state = g.getSidePanelStates();
                Object retval = getValueFromState("columnNamesUsed", state);
                if (retval instanceof Set<?>) {
                    Set<?> typedRetval = (Set<?>) retval;
                    for (Object o : typedRetval) {
                        if (!(o instanceof String)) {
                            return null;
                        }
                    }
                    return (Set<String>) typedRetval;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns the first match, checking a state's own keys before
     * descending into its children.
     */
    private Object getValueFromState(String key, State state) {
        if (state.asMap().keySet().contains(key)) {
            return state.asMap().get(key);
        } else {
            // go through children
            for (Object child : state.asMap().keySet()) {
                String childKey = child.toString();
                Object res = getValueFromState(key, state.getChild(childKey));
                if (res != null) {
                    return res;
                }
            }
            return null;
        }
    }
}
