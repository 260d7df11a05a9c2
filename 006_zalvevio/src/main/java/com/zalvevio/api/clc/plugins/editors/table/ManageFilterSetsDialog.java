/*
 * Shows the filter sets held by the TableFilterManager in a one-column table of names, and lets
 * the user delete, apply, export and import them. The manager is the source of truth; the table
 * model is a snapshot of its map that loadTableModel rebuilds after each delete and import. Any
 * selection change calls updateToSelection, which enables Delete for one or more rows and Apply
 * for exactly one, and redraws the details panel for a single selected set. Export opens a nested
 * checkbox dialog and XML-encodes the chosen sets, keyed by name in a State, to a .tfs file.
 * Import decodes such a file and adds every set back into the manager.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.editors.framework.TableFilterManager;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.gui.components.FileChooserFactory;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.MainFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.help.HelpBroker;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Dialog for managing, applying, importing and exporting table filter sets.
 * 
 */
public class ManageFilterSetsDialog extends ClcDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Offered as a choice in both file choosers; the import chooser also makes it the active
     * filter.
     */
    private static final ClcFileFilter FILTER = new ClcFileFilter(new String[]{"tfs"},
            "Table filter sets (.tfs)");
    /**
     * Appended to an export path that lacks it, so a name typed without an extension still yields
     * a .tfs file.
     */
    private static final String EXTENSION = ".tfs";
    /**
     * Fetched once when the class loads and used at the end of the constructor to attach help to
     * the Help button.
     */
    static final HelpBroker HELP_BROKER = HelpFetcher.fetchHelpBrooker("ZalveVioHelp");
    static final String HELP_REFERENCE = HelpFetcher.fetchHelpReference("ManageFilterSetsDialog");
    /**
     * Content rows are indented 15 px from the left with a 5 px gap below and to the right, while
     * HEADER labels sit flush left with 5 px above and below.
     */
    private static final Insets INDENT = new Insets(0, 15, 5, 5);
    private static final Insets HEADER = new Insets(5, 0, 5, 0);

    /**
     * Every change (delete, import) goes to this manager first; the table is then reloaded from
     * it.
     */
    private final TableFilterManager tableFilterManager;
    private final FilterSetsTable table;
    private final FilterSetsTableModel tableModel;
    private final JPanel filterSetDetails;
    private final JButton applyButton;
    private final JButton deleteButton;
    /**
     * Receives the single selected filter set and this dialog's content pane as the component to
     * work against.
     */
    private final BiConsumer<TableFilterManager.TableFilter, Component> applyFilterSetHandler;

    /**
     * Create a filter manager dialog.
     * 
     * @param owner  Parent window
     * @param tableFilterManager  Available filters
     * @param applyFilterSetHandler  Specify how to apply a single filter set
     */
    public ManageFilterSetsDialog(MainFrame owner, TableFilterManager tableFilterManager,
                                  BiConsumer<TableFilterManager.TableFilter, Component> applyFilterSetHandler) {

        // The "Help" label creates the button that getHelpButton returns below; "Close" is the
        // other dialog button.
        super(owner, "Close", null, "Help");

        this.tableFilterManager = tableFilterManager;
        this.applyFilterSetHandler = applyFilterSetHandler;

        setTitle("Manage Filters");

        JPanel rootPanel = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.LINE_START;
        c.fill = GridBagConstraints.NONE;
        c.gridx = 0;
        c.gridy = 0;

        c.insets = HEADER;
        rootPanel.add(new JLabel("Manage available filter sets"), c);

        // The table spans all three grid columns and takes half of any extra vertical space; the
        // details pane further down takes the other half.
        c.gridy++;
        c.insets = INDENT;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 0.5;

        tableModel = new FilterSetsTableModel();
        table = new FilterSetsTable(tableModel);
        ListSelectionModel selectionModel = table.getSelectionModel();
        // Multiple selection lets Delete act on several sets at once, while Apply and the details
        // panel react only when exactly one row is selected.
        selectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        selectionModel.addListSelectionListener((event) -> updateToSelection());
        JScrollPane scrollableTable = new JScrollPane(table);
        scrollableTable.setPreferredSize(new Dimension(500, 150));
        scrollableTable.setMinimumSize(new Dimension(500, 150));
        rootPanel.add(scrollableTable, c);

        c.gridy++;
        c.gridwidth = 1;

        // Delete in column 0 and an empty label in column 1 share the extra width, which pushes
        // Apply in column 2 (weight 0) to the right edge.
        c.gridx = 0;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        deleteButton = new JButton("Delete");
        deleteButton.addActionListener((event) -> deleteFilterSets());
        rootPanel.add(deleteButton, c);

        c.gridx = 1;
        c.weightx = 1.0;
        rootPanel.add(new JLabel(), c);

        c.gridx = 2;
        c.weightx = 0.0;
        applyButton = new JButton("Apply");
        applyButton.addActionListener((event) -> applyFilterSet());
        rootPanel.add(applyButton, c);

        c.gridy++;
        c.gridx = 0;
        c.insets = HEADER;
        rootPanel.add(new JLabel("Filter settings"), c);

        c.gridy++;
        c.gridwidth = 3;
        c.insets = INDENT;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 0.5;
        // Adds 100 px to the details pane's preferred height so a few criteria are visible without
        // scrolling.
        c.ipady = 100;
        filterSetDetails = new JPanel(new GridBagLayout());
        JScrollPane scrollableFilterSetDetails = new JScrollPane(filterSetDetails);
        rootPanel.add(scrollableFilterSetDetails, c);

        c.gridy++;
        // Resets the vertical weight, padding and fill so the export and import buttons keep their
        // natural size; they still span three columns with INDENT insets.
        c.weighty = 0.0;
        c.ipady = 0;
        c.fill = GridBagConstraints.NONE;
        JButton exportButton = new JButton(createExportAction());
        rootPanel.add(exportButton, c);

        c.gridy++;
        JButton importButton = new JButton(createImportAction());
        rootPanel.add(importButton, c);

        // The content must be set before pack so that pack sizes the dialog to it; centering comes
        // last, once the final size is known.
        setComponent(rootPanel);
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        pack();
        setLocationRelativeTo(owner.getRootPane());

        HELP_BROKER.enableHelpOnButton(getHelpButton(), HELP_REFERENCE, HELP_BROKER.getHelpSet());

        // Selecting the first row fires the selection listener. The explicit call afterwards also
        // covers an empty table, where no event fires, so both buttons start disabled.
        loadTableModel();
        if (table.getRowCount() > 0) {
            table.getSelectionModel().setSelectionInterval(0, 0);
        }
        updateToSelection();
    }

    /**
     * Replaces every row with the names of the manager's current sets; any selection the rows had
     * is lost.
     */
    private void loadTableModel() {
        tableModel.setFilters(tableFilterManager.getFilterSets());
    }

    private void deleteFilterSets() {

        // ClcMessages reports a confirmed answer as 3
        final boolean yes = ClcMessages.showConfirm(ManageFilterSetsDialog.this,
                "Are you sure you want to delete the selected filter sets?",
                "Delete Filter Sets",
                JOptionPane.YES_NO_OPTION) == 3;

        if (yes) {
            // Sets are removed from the manager, not from the model, so the selected indices stay
            // valid for the whole loop; the model is rebuilt once afterwards.
            for (int i : table.getSelectedRows()) {
                // The name in model column 0 is the key the manager knows the set by.
                String name = (String) tableModel.getValueAt(table.convertRowIndexToModel(i), 0);
                tableFilterManager.removeFilterSet(name);
            }
            loadTableModel();
        }
    }

    /**
     * Does nothing unless exactly one row is selected, matching the enabled state that
     * updateToSelection gives the Apply button.
     */
    private void applyFilterSet() {
        if (table.getSelectedRowCount() == 1) {
            applyFilterSetHandler.accept(tableModel.getFilterSet(
                    table.convertRowIndexToModel(table.getSelectedRows()[0])), getContentPane());
        }
    }

    /**
     * Rebuilds the details panel from scratch on every call. For one selected set it shows a
     * "Match any"/"Match all" row, then one row per criterion with column name, operator and
     * search string in grid columns 0 to 2. Any other selection count leaves the panel empty.
     */
    private void updateToSelection() {

        deleteButton.setEnabled(table.getSelectedRowCount() > 0);
        applyButton.setEnabled(table.getSelectedRowCount() == 1);

        if (table.getSelectedRowCount() == 1) {
            filterSetDetails.removeAll();
            TableFilterManager.TableFilter filterSet = tableModel.getFilterSet(
                    table.convertRowIndexToModel(table.getSelectedRows()[0]));
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.LINE_START;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridy = 0;
            c.insets = INDENT;
            filterSetDetails.add(new JLabel(filterSet.getMatchAny() ? "Match any" : "Match all"), c);
            c.gridy++;
            for (TableFilterManager.TableFilterCriterion filter : filterSet.getFilterCriteria()) {
                c.gridx = 0;
                filterSetDetails.add(new JLabel(filter.getColumnName()), c);
                c.gridx++;
                // The stored operand is looked up as an operator constant by name, and that
                // operator's text is what the user sees.
                filterSetDetails.add(new JLabel(SearchTableModel.SearchCriteria.Operator.valueOf(filter.getOperand())
                        .toString()), c);
                c.gridx++;
                filterSetDetails.add(new JLabel(filter.getSearchString()), c);
                c.gridy++;
            }
        } else {
            filterSetDetails.removeAll();
        }

        // Components were added or removed after layout, so the dialog must re-lay out and repaint
        // for the change to show.
        revalidate();
        repaint();
    }

    /**
     * Export dialog
     */
    private class ExportFiltersDialog extends ClcDialog {
        private static final long serialVersionUID = 1L;
        /**
         * Every checkbox starts selected, so confirming right away exports all sets.
         */
        private static final boolean INITIAL_SELECTION = true;
        private final JCheckBox toggleCheckBox;
        /**
         * One box per filter set; each box's text is the set's name, which confirmPressed uses to
         * look the set up again.
         */
        private final List<JCheckBox> checkBoxes = new ArrayList<>();
        private Map<String, TableFilterManager.TableFilter> filterSets;

        /**
         * Create a filter set export dialog
         * 
         * @param parent Dialog parent
         * @param filterSets Available filter sets
         */
        public ExportFiltersDialog(JDialog parent, Map<String, TableFilterManager.TableFilter> filterSets) {
            // "Export" is the confirm button, so pressing it runs confirmPressed below.
            super(parent, "Export", "Cancel", null);
            this.filterSets = filterSets;
            JPanel rootPanel = new JPanel(new BorderLayout());

            toggleCheckBox = new JCheckBox("Toggle selection", INITIAL_SELECTION);
            toggleCheckBox.addActionListener((e) -> toggleSelection(toggleCheckBox.isSelected()));
            rootPanel.add(toggleCheckBox, BorderLayout.NORTH);
            JPanel checkBoxPanel = new JPanel();
            checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel, BoxLayout.PAGE_AXIS));
            // Boxes appear in the map's iteration order.
            for (String key : filterSets.keySet()) {
                JCheckBox checkBox = new JCheckBox(key);
                checkBoxes.add(checkBox);
                checkBoxPanel.add(checkBox);
            }
            JScrollPane scrollableCheckBoxes = new JScrollPane(checkBoxPanel);
            // Scrolls 10 px per arrow click instead of the default step.
            scrollableCheckBoxes.getVerticalScrollBar().setUnitIncrement(10);
            rootPanel.add(scrollableCheckBoxes, BorderLayout.CENTER);

            setComponent(rootPanel);
            setTitle("Select Filter Sets");
            setModalityType(ModalityType.APPLICATION_MODAL);
            setSize(400, 300);
            setLocationRelativeTo(parent.getContentPane());
            // Applies the initial state to all boxes and sets the matching tooltip.
            toggleSelection(INITIAL_SELECTION);
        }

        /**
         * By toggling selection the user can toggle selection of all boxes.
         * 
         * @param selected Select or deselect
         */
        private void toggleSelection(boolean selected) {

            // Sets each box to the given value and updates the toggle's tooltip to offer the
            // opposite action.
            checkBoxes.stream().forEach((checkBox) -> checkBox.setSelected(selected));
            toggleCheckBox.setToolTipText(selected ? "Deselect All" : "Select All");
        }

        @Override
        protected void confirmPressed() {

            // Collects only the checked sets, keyed by name; the same key form is read back by the
            // import action.
            State state = new State();
            for (JCheckBox checkBox : checkBoxes) {
                if (checkBox.isSelected()) {
                    String key = checkBox.getText();
                    state.put(key, filterSets.get(key));
                }
            }

            JFileChooser chooser = new FileChooserFactory.JFileChooserBuilder().done();
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setMultiSelectionEnabled(false);
            chooser.addChoosableFileFilter(FILTER);

            // The chooser is shown over this dialog's parent, with "Export" as its approve text.
            int option = chooser.showDialog(getParent(), "Export");
            File file = chooser.getSelectedFile();
            // If the user cancels or picks no file, nothing is written, but super.confirmPressed
            // still runs below.
            if ((file != null) && (option == JFileChooser.APPROVE_OPTION)) {
                String path = file.getAbsolutePath();
                // For example, "/tmp/sets" becomes "/tmp/sets.tfs", while "/tmp/sets.tfs" is left
                // as is.
                if (!path.endsWith(EXTENSION)) {
                    path += EXTENSION;
                }
                final File saveFile = new File(path);
                // The file is written while a busy message is shown.
                BusyWindow.showBusyMessage("Exporting", this, new Runnable() {
                    @Override
                    public void run() {

                        try {
                            OutputStream stream = new FileOutputStream(saveFile);
                            XMLEncoder encoder = new XMLEncoder(stream);
                            // The whole State is written as one serializable object; import
                            // reverses this with State.fromSerializable.
                            encoder.writeObject(state.asSerializable());
                            encoder.close();
                        } catch (FileNotFoundException e) {
                            ClcLogger.UserInterface.error("Failed to export table filters", e);
                            ClcMessages.showError(ExportFiltersDialog.this,
                                    "Error",
                                    String.format("Failed to export table filters (cause: '%s')", e.getMessage()));
                        }
                    }
                });
            }

            // Runs in every case, whether a file was written or not.
            super.confirmPressed();
        }
    }

    /**
     * Create the export action.
     * 
     * @return Action meant for a toolbar or menu item.
     */
    private ClcAction createExportAction() {
        // The class key identifies the action, and the name is the button label ending in an
        // ellipsis.
        return new DefaultClcAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public String getClassKey() {
                return "export_filters_action";
            }

            @Override
            public String getName() {
                return "Export Filters\u2026";
            }

            @Override
            protected void execute(ActionEvent e) throws Exception {

                // The dialog is built from the manager's current sets at click time, so newly
                // imported sets are included.
                ExportFiltersDialog exportFiltersDialog =
                        new ExportFiltersDialog(ManageFilterSetsDialog.this, tableFilterManager.getFilterSets());
                exportFiltersDialog.setVisible(true);

            }
        };
    }

    /**
     * Create the import action.
     * 
     * @return  Action meant for a toolbar or menu item.
     */
    private ClcAction createImportAction() {
        return new DefaultClcAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public String getClassKey() {
                return "import_filters_action";
            }

            @Override
            public String getName() {
                return "Import Filters\u2026";
            }

            @Override
            protected void execute(ActionEvent e) throws Exception {

                // A read-only chooser with the .tfs filter both offered and active.
                JFileChooser chooser = new FileChooserFactory.JFileChooserBuilder().setReadOnly(true).done();
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                chooser.setMultiSelectionEnabled(false);
                chooser.setApproveButtonText("Import");
                chooser.addChoosableFileFilter(FILTER);
                chooser.setFileFilter(FILTER);

                int option = chooser.showOpenDialog(ManageFilterSetsDialog.this);
                final File file = chooser.getSelectedFile();
                // A cancelled chooser or a missing selection leaves the manager untouched.
                if ((file != null) && (option == JFileChooser.APPROVE_OPTION)) {
                    BusyWindow.showBusyMessage("Importing", ManageFilterSetsDialog.this, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InputStream stream = new FileInputStream(file);
                                XMLDecoder decoder = new XMLDecoder(stream);
                                // The file must hold one object that State.fromSerializable can
                                // turn back into a State, as export writes it.
                                Object imported = decoder.readObject();
                                decoder.close();
                                final State state = State.fromSerializable((Serializable)imported);

                                // Every entry is read and cast before any is added, so a bad entry
                                // aborts the import with the manager unchanged.
                                Map<String, TableFilterManager.TableFilter> filterSets = new HashMap<>();
                                for (String key : state.keySet()) {
                                    filterSets.put(key,
                                            (TableFilterManager.TableFilter) state.get(key,
                                            TableFilterManager.TableFilter.class));
                                }
                                filterSets.keySet().stream().forEach(
                                        (k) -> tableFilterManager.addFilterSet(k, filterSets.get(k)));
                                // Refreshes the table so the imported names appear.
                                loadTableModel();
                            } catch (RuntimeException | FileNotFoundException e) {
                                ClcLogger.UserInterface.error("Failed to import table filters", e);
                                ClcMessages.showError(ManageFilterSetsDialog.this,
                                        "Error",
                                        String.format("Failed to import table filters (cause: '%s')", e.getMessage()));
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Filter set table.
     */
    private static class FilterSetsTable extends JTable {

        private static final long serialVersionUID = 1L;

        /**
         * Create a filter set table
         * 
         * @param tableModel A filter set table model
         */
        public FilterSetsTable(final FilterSetsTableModel tableModel) {

            // Rows show no horizontal lines, and the grid color comes from the shared style.
            super(tableModel);
            setGridColor(CLCStyles.COLOR_TABLE_LINE);
            setShowHorizontalLines(false);
            // Applies to every cell because the model reports String for each column.
            setDefaultRenderer(String.class, new ClcTable.DefaultCLCTableCellRenderer());
        }

    }

    /**
     * Filter sets table model. Its rows are replaced on every call to loadTableModel.
     */
    private static class FilterSetsTableModel extends DefaultTableModel {

        private static final long serialVersionUID = 1L;

        /**
         * Holds the same map passed to setFilters; getFilterSet looks sets up by the name stored
         * in a row.
         */
        private Map<String, TableFilterManager.TableFilter> filterSets = new HashMap<>();

        /**
         * Create a filter set model.
         */
        public FilterSetsTableModel() {
            // The single "Name" column is column 0, which delete and getFilterSet read.
            addColumn("Name");
        }

        /**
         * Set filter sets in the model.
         * 
         * @param filterSets  Filter sets
         */
        public void setFilters(Map<String, TableFilterManager.TableFilter> filterSets) {
            // The old rows are cleared first, then one row per map entry is added in the map's
            // iteration order.
            this.filterSets = filterSets;
            setRowCount(0);
            for (Map.Entry<String, TableFilterManager.TableFilter> entry : filterSets.entrySet()) {
                addRow(new Object[] { entry.getKey() });
            }
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // String for every column makes the table use the String renderer set in
            // FilterSetsTable.
            return String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Names are read-only in the table; renaming would break the lookup in getFilterSet.
            return false;
        }

        /**
         * Expects a model index, which is why callers convert the view index first; it returns
         * null for a name no longer in the map.
         */
        public TableFilterManager.TableFilter getFilterSet(int row) {
            return filterSets.get(getValueAt(row, 0));
        }
    }

}
