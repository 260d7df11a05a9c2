/*
 * Decides whether the column-selection screen is shown during an export, and can turn the table
 * shown in the active editor into a table object for export. When the exporter's "export all
 * columns" flag is set, next() skips straight to the step passed to the constructor. Otherwise it
 * goes to its own SelectColumnsStepModel, which was built with that same next step, so both paths
 * end in the same place. The view of that sub-step gets initColumnSelectableFromView as a
 * supplier, so the table snapshot is built only when the view asks for it. The snapshot is
 * assembled from the Swing table's header and cell values.
 */
package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ColumnSelectableExportAlgoParameters;
import com.zalvevio.api.clc.exportplugins.ColumnSelectableExporter;
import com.zalvevio.api.clc.gui.components.table.ColumnGroup;
import com.zalvevio.api.clc.gui.components.table.GroupableTableHeader;
import com.zalvevio.api.clc.plugins.editors.table.GeneralTableEditor;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.SimpleTableClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Wizard step model to be used as the first step when running export plugins that implement ColumnSelectableExporter.
 * Contains a SelectColumnsStepModel to be used whenever the user choses to export specific columns.
 */
public class SelectColumnsBranchingStep extends WizardStepModelBase {

    private final SelectColumnsStepModel selectColumnsStepModel;
    private final ColumnSelectableExporter exporter;
    private GeneralTableEditor currentTableEditor;

    public SelectColumnsBranchingStep(AlgoParameters defaultParameters,
                                      ColumnSelectableExporter exporter,
                                      ClcWizardStepModel nextStep,
                                      Editor currentEditor,
                                      BooleanSupplier isLocalEnvironment) {
        super(defaultParameters, nextStep, exporter);

        // Only a GeneralTableEditor can supply a table view; for any other editor the field stays
        // null and the snapshot supplier later returns null.
        if (currentEditor instanceof GeneralTableEditor generalTableEditor) {
            currentTableEditor = generalTableEditor;
        }

        // The sub-step receives this step's parameters and the same next step, so both branches
        // hand over the same parameters and continue to the same place.
        selectColumnsStepModel = new SelectColumnsStepModel(parameters,
                nextStep, currentEditor, exporter, isLocalEnvironment);
        // A method reference is passed rather than a ready-made table, so copying the visible
        // table happens only if the view actually needs it.
        selectColumnsStepModel.setView(new SelectColumnsStepView(selectColumnsStepModel, this::initColumnSelectableFromView));
        this.exporter = exporter;
    }

    public String getShortDescription() {
        return "Select columns branching step";
    }

    public String getUniqueStepID() {
        return "select-columns-branching-step";
    }

    public boolean isBranchingStep() {
        return true;
    }

    /**
     * Drops the editor reference and cleans up the sub-step, so a later snapshot attempt yields
     * null until a new step is created.
     */
    protected void cleanupNext() {
        selectColumnsStepModel.cleanup();
        currentTableEditor = null;
    }

    @Override
    public ClcWizardStepModel next() {
        // The exporter interprets the wizard's generic parameters; only the exportAllColumns flag
        // decides the branch here.
        var par = exporter.getParameters(getParameters());
        if (par.exportAllColumns.get()) {
            return super.next();
        }

        return selectColumnsStepModel;
    }

    /**
     * Creates a SimpleTableClcObject representing the current
     * table view shown in the currently open editor. Returns null if no table editor is found.
     */
    private SimpleTableClcObject initColumnSelectableFromView() {
        if (currentTableEditor == null) {
            return null;
        }
        ClcTable tableView = currentTableEditor.getTableView();
        JTableHeader tableHeader = tableView.getTableHeader();
        List<String> columns;
        // Grouped headers need their group labels folded into each column name; plain headers just
        // use each column's own header value.
        if (tableHeader instanceof GroupableTableHeader groupableTableHeader) {
            columns = getColumnsFromGroupableHeader(groupableTableHeader);
        } else {
            columns = getColumnsFromStandardHeader(tableHeader);
        }

        // JTable row and column counts and getValueAt work in view order, so the copy reflects
        // current sorting, filtering and column order. This matches the header column model used
        // for the names, which is in the same order.
        int rows = tableView.getRowCount();
        int cols = tableView.getColumnCount();
        Object[][] values = new Object[rows][cols];

        for (int i = 0; i < rows; i ++) {
            Object[] row = new Object[cols];
            values[i] = row;
            for (int j = 0; j< tableView.getColumnCount(); j++) {
                Object val = tableView.getValueAt(i, j);
                row[j] = val;
            }
        }

        ClcObject currentObject = currentTableEditor.getObject();
        SimpleTableClcObject tableObject = new SimpleTableClcObject(columns.toArray(new String[0]), values);
        // For example, an editor object named "Samples" yields a table named "Samples view".
        tableObject.setName(currentObject.getName() + " view");
        tableObject.increaseUsage();
        return tableObject;

    }

    /**
     * Builds one name per column by joining its group labels and then its own header with " - ".
     * For example, groups "Sample" and "Counts" over column "Total" give "Sample - Counts -
     * Total".
     */
    private List<String> getColumnsFromGroupableHeader(GroupableTableHeader header) {
        List<String> columns = new ArrayList<>();
        List<TableColumn> modelColumns = Collections.list(header.getColumnModel().getColumns());

        for (TableColumn col : modelColumns) {
            StringJoiner columnJoiner = new StringJoiner(" - ");
            Enumeration<ColumnGroup> columnGroups = header.getColumnGroups(col);

            // A column outside any group keeps just its own header text.
            if (columnGroups == null) {
                columnJoiner.add(col.getHeaderValue().toString());
            } else {
                List<ColumnGroup> groups = Collections.list(columnGroups);
                String columnHeaderValue = col.getHeaderValue().toString();
                // Group labels are added in the order the header enumerates them, ahead of the
                // column's own label.
                for (ColumnGroup group : groups) {
                    columnJoiner.add(group.getHeaderValue().toString());
                }

                columnJoiner.add(columnHeaderValue);
            }

            columns.add(columnJoiner.toString());
        }

        return columns;
    }

    private List<String> getColumnsFromStandardHeader(JTableHeader tableHeader) {
        List<String> columns = new ArrayList<>();
        TableColumnModel columnModel = tableHeader.getColumnModel();
        List<TableColumn> tableColumns = Collections.list(columnModel.getColumns());
        for (TableColumn column : tableColumns) {
            columns.add(column.getHeaderValue().toString());
        }

        return columns;
    }
}
