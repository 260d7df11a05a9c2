/*
 * Builds and shows a right-click popup menu for a table cell. handlePopup converts the clicked
 * view cell to model indices through a view/model translator and selects the clicked row if
 * needed. It then collects actions into one top-level group: the table model's cell action group,
 * a filter group placed first, and, only when the model supplies no cell group, the context group
 * extended with copy-cell and export actions. Subclasses supply the table, models, manager, header
 * widget and context group, and preparePopup lets them adjust the group before it is shown at the
 * click point.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPopupMenu;

public abstract class GeneralTablePopupHandler {
    /**
     * Used for every view-to-model index conversion in handlePopup, both for the clicked cell and
     * for the selected rows.
     */
    private final GeneralTableViewModelTranslator viewModelTranslator;

    public GeneralTablePopupHandler(GeneralTableViewModelTranslator viewModelTranslator) {
        this.viewModelTranslator = viewModelTranslator;
    }

    /**
     * The default translator calls back into getTable and getSearchTableModel, so those only need
     * to be ready when a popup is handled, not during construction.
     */
    public GeneralTablePopupHandler() {
        this.viewModelTranslator = new DefaultPopupTableViewModelTranslator();
    }

    public void handlePopup(MouseEvent e) {
        ClcTable table = getTable();
        Component source = e.getComponent();
        // An event from any component other than the table gives -1 and returns without a popup,
        // as does a click below the last row.
        int row = source != table ? -1 : table.rowAtPoint(e.getPoint());
        if (row < 0) {
            return;
        }
        int col = source != table ? -1 : table.columnAtPoint(e.getPoint());
        if (col < 0) {
            return;
        }
        // Passes through the table's sorter and then the search model, so the index refers to the
        // underlying unsorted, unfiltered data.
        int modelRow = viewModelTranslator.getModelRow(row);
        int modelCol = viewModelTranslator.getModelCol(col);
        // Right-clicking an unselected row replaces the selection with just that row, so the
        // selected rows passed to getCellActionGroup include it. Clicking inside an existing
        // multi-row selection keeps that selection.
        if (0 <= row && row < table.getRowCount() && !table.isRowSelected(row)) {
            table.setRowSelectionInterval(row, row);
        }
        ActionGroup group = new ActionGroup(getManager(), "", "", ActionGroup.AREATYPE, null);
        ActionGroup cellGroup = null;
        RepaintableTableModel tableModel = getTableModel();
        if (row >= 0) {
            int[] modelRows = viewModelTranslator.getModelRows(table.getSelectedRows());
            cellGroup = tableModel.getCellActionGroup(modelRow, modelCol, modelRows, table, e);
            if (cellGroup != null) {
                List<ActionGroup> childGroups = cellGroup.getChildGroups();
                // A cell group with child groups is merged into the top-level group, both its
                // children and its direct actions. A cell group without children is added whole as
                // one nested group.
                if (childGroups.size() > 0) {
                    for (ActionGroup childGroup : childGroups) {
                        group.addActionGroup(childGroup);
                    }
                    List<ClcAction> containedActions = cellGroup.getContainedActions();
                    for (ClcAction containedAction : containedActions) {
                        group.addAction(containedAction);
                    }
                } else {
                    group.addActionGroup(cellGroup);
                }
            }
        }
        // Routes filter requests from the filter actions to the header widget, which adds and
        // shows an advanced filter for the given column.
        TableFilterAction.TableFilterer tableFilterer = new TableFilterAction.TableFilterer() {
            @Override
            public void addFilter(int column, SearchTableModel.SearchCriteria.Operator operator, String search) {
                GeneralTableHeaderWidget tableHeaderWidget = GeneralTablePopupHandler.this.getTableHeaderWidget();
                tableHeaderWidget.addAndShowAdvancedFilter(column, operator, search);
            }
        };
        if (row >= 0 && isAddCreateFiltersGroup()) {
            // The column box items are indexed by model column, so their order must match the
            // model's column order.
            String columnName = createNewColumnBox().getItemAt(modelCol);
            ActionGroup tableFiltersGroup = TableFilterAction.createTableFiltersActionGroup(
                    getManager(),
                    tableModel,
                    modelRow,
                    modelCol,
                    columnName,
                    tableFilterer);
            ActionGroup tableFiltersAreaGroup = new ActionGroup(getManager(), "", "", ActionGroup.AREATYPE, null);
            tableFiltersAreaGroup.addActionGroup(tableFiltersGroup);
            tableFiltersAreaGroup.setPreferredMenuLocation(tableFiltersGroup.getPreferredMenuLocation());
            // Index 0 puts the filters before the cell actions. The wrapping area group carries
            // the filter group's preferred menu location.
            group.addActionGroup(0, tableFiltersAreaGroup);
        }
        // The context actions appear only when the model gives no cell group. The cell value is
        // read with the view row and column.
        if (cellGroup == null) {
            Object value = table.getValueAt(row, col);
            Collection<ContextGroupModification> modifications = Arrays.asList(
                    new AddCopyCellModification(value),
                    new AddExportTableModification());
            ActionGroup copyOfContextGroup = getAndModifyContextGroup(modifications);
            group.addActionGroup(copyOfContextGroup);
        }
        preparePopup(group);
        JPopupMenu popup = group.getPopup();
        int x = e.getX();
        int y = e.getY();
        popup.show(source, x, y);
    }

    private interface ContextGroupModification {
        void modifyContextGroup(ActionGroup contextGroup);
    }

    private class AddCopyCellModification implements ContextGroupModification {
        private final Object value;

        public AddCopyCellModification(Object value) {
            this.value = value;
        }

        @Override
        public void modifyContextGroup(ActionGroup contextGroup) {
            // Finds the group anywhere in the context tree. If no group has this key, the
            // modification adds nothing.
            ActionGroup copyGroup = findActionGroup(contextGroup, "editorarea.copy");
            if (copyGroup != null) {
                CopyTableCellAction copyTableCellAction = new CopyTableCellAction(value);
                copyTableCellAction.init(getManager());
                copyGroup.addAction(copyTableCellAction);
            }
        }
    }

    private ActionGroup getAndModifyContextGroup(Collection<ContextGroupModification> modifications) {
        ActionGroup contextGroup = getContextGroup();
        ActionGroup copyOfContextGroup = new ActionGroup(contextGroup, false);
        // Modifications run in collection order: copy-cell first, then export.
        for (ContextGroupModification modification : modifications) {
            modification.modifyContextGroup(copyOfContextGroup);
        }
        return copyOfContextGroup;
    }

    private class AddExportTableModification implements ContextGroupModification {
        @Override
        public void modifyContextGroup(ActionGroup contextGroup) {
            ActionGroup fileGroup = findActionGroup(contextGroup, "editorarea.file");
            if (fileGroup != null) {
                ClcTable table = getTable();
                // The name hint is passed as a lambda, so an overridden getTableNameHint is read
                // when the export action asks for it, not at menu build time.
                ExportTableAction exportAction = new ExportTableAction(table, () -> getTableNameHint());
                exportAction.init(getManager());
                fileGroup.addAction(exportAction);
            }
        }
    }

    protected abstract WorkbenchManager getManager();

    protected abstract RepaintableTableModel getTableModel();

    protected abstract SearchTableModel getSearchTableModel();

    protected abstract ClcTable getTable();

    protected abstract GeneralTableHeaderWidget getTableHeaderWidget();

    protected abstract ActionGroup getContextGroup();

    /**
     * Subclasses return false to leave the filter group out of the popup.
     */
    protected boolean isAddCreateFiltersGroup() {
        return true;
    }

    protected JComboBox<String> createNewColumnBox() {
        RepaintableTableModel tableModel = getTableModel();
        return GeneralTableHeaderWidget.createDefaultNewColumnBox(tableModel);
    }

    /**
     * Called after every group has been added and before the popup menu is built. The default does
     * nothing.
     */
    protected void preparePopup(ActionGroup group) {
    }

    protected String getTableNameHint() {
        return "Table";
    }

    /**
     * Depth-first search that checks a group before its children. It returns the first group whose
     * class key matches, or null if none matches.
     */
    private static ActionGroup findActionGroup(ActionGroup rootAt, String classKey) {
        if (classKey.equals(rootAt.getClassKey())) {
            return rootAt;
        }
        Collection<ActionGroup> childGroups = rootAt.getChildGroups();
        for (ActionGroup childGroup : childGroups) {
            ActionGroup inChild = findActionGroup(childGroup, classKey);
            if (inChild != null) {
                return inChild;
            }
        }
        return null;
    }


    /**
     * An inner class, so each call reads this handler's current table and search model.
     */
    private class DefaultPopupTableViewModelTranslator extends GeneralTableViewModelTranslator {
        @Override
        protected ClcTable getTable() {
            return GeneralTablePopupHandler.this.getTable();
        }

        @Override
        protected SearchTableModel getSearchTableModel() {
            return GeneralTablePopupHandler.this.getSearchTableModel();
        }
    }
}
