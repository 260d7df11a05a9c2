/*
 * Shows the export plugins added through addExportPlugin in a searchable, sortable table inside a
 * modal dialog, and runs the export action paired with the plugin the user picks. addExportPlugin
 * keeps two things: a name-sorted plugin list that backs the table, and a map from plugin class
 * key to action that launchAction uses. Each call to execute wraps ExporterTableModel in a fresh
 * search model and sorter. The Supported format column is worked out per row against the object
 * types that were selected when execute ran. The last filter text and the last chosen plugin key
 * live in static fields, are saved as user state, and pre-fill and pre-select the next dialog.
 */
package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.plugins.editors.table.SearchTableModel;
import com.zalvevio.api.clc.plugins.editors.table.SearchTableTextField;
import com.zalvevio.api.clc.plugins.editors.table.TableSorter;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * This action provides a top line 'export action' which presents the user with a filtered list of export dialogs
 * found in the pluginmanager and selects the action associated with the plugin chosen by the user when pressing
 * 'select'.
 * 
 * 
 */
public class ExportAlgoSelectorAction extends ClcAction implements UserSettingsStateable {

    public final static String PLUGIN_GROUP = "free";
    private final static String LAST_FILTER_CHOICE_KEY = "last_filter_choice";
    private final static String LAST_EXPORTER_CHOICE_KEY = "last_exporter_choice";
    private static final long serialVersionUID = 1L;
    /**
     * Static, so every instance shares it; execute reads it to pre-fill the search field, writes
     * it back after the dialog closes, and setUserState may set it to null.
     */
    private static String lastFilterChoice = "";
    /**
     * Class key of the plugin last launched; setPreviousSelection matches rows against it, and
     * launchAction updates it.
     */
    private static String lastExporterChoice = "";
    /**
     * Keyed by ExportPlugin.getClassKey(); launchAction looks up the action for the chosen row
     * here.
     */
    private final Map<String, ExportAlgoAction> exporters = new HashMap<>(30);
    /**
     * Row order of ExporterTableModel; re-sorted by plugin name after each addition.
     */
    private final List<ExportPlugin> modelList = new ArrayList<>();
    private final ExporterTableModel tableModel = new ExporterTableModel();
    private SearchTableModel searchTableModel;
    private TableSorter tableSorterModel;
    /**
     * Object types selected when execute last ran; the Supported format column is computed against
     * them on each cell read, and null means every row reads YES.
     */
    private Class<?>[] currentObjectTypes;

    protected ClcIcon createIcon() {
        return new DefaultClcIcon("actions/previous_folder");
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public boolean invokesDialog() {
        return true;
    }

    @Override
    public String getClassKey() {
        return "exportv2_action";
    }

    @Override
    public boolean appliesTo(Class<?>[] typeList) {
        // could be made style specific.
        return true;
    }

    @Override
    public String getName() {
        return "Export";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 21;
    }

    public boolean isInToolBar() {
        return true;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    public JComponent getToolbarComponent() {
        return null;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        StaticActionGroupDefinitions.FILE_EXPORT_GROUP.addAction(this);
        // assign hot keys
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_E, MENU_SHORTCUT_KEY_MASK));
    }

    /**
     * Add an exporter to the model. The exporters are retrieved from the ExportPluginManager which holds a number
     * of <code>ExportPlugin</code>s.
     *
     * @param plugin the plugin
     * @param action the action
     */
    public void addExportPlugin(ExportPlugin plugin, ExportAlgoAction action) {
        // A class key already present is ignored, so the first plugin and action registered under
        // a key win and no duplicate row appears.
        if (exporters.get(plugin.getClassKey()) == null) {
            exporters.put(plugin.getClassKey(), action);
            modelList.add(plugin);
            // Sorts the whole list again on every addition, so rows stay in name order whatever
            // the order of registration.
            Collections.sort(modelList, new Comparator<ExportPlugin>() {
                @Override
                public int compare(ExportPlugin o1, ExportPlugin o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
        }
    }

    protected void execute(final ActionEvent e) throws Exception {
        // Captured before the table is built so that ExporterTableModel column 3 can test the
        // current selection.
        currentObjectTypes = manager.getWorkspaceManager().getCurrentObjectsContainer()
                .getCurrentObjectTypes(CurrentObjectsContainer.Modifier.SELECTED);
        // New search and sort wrappers are created on each opening, but they all wrap the one
        // tableModel, whose rows come straight from modelList.
        searchTableModel = new SearchTableModel(tableModel);
        tableSorterModel = new TableSorter(searchTableModel);
        final ClcTable table = new ClcTable(tableSorterModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        tableSorterModel.setClcTable(table);
        tableSorterModel.setTableHeader(table.getTableHeader());
        // Confirm runs the chosen exporter after the dialog's own confirm handling.
        final ClcDialog dialog = new ClcDialog(manager.getCurrentMainFrame(), "Select", "Cancel", null) {
            private static final long serialVersionUID = -3603141858527243976L;

            @Override
            protected void confirmPressed() {
                super.confirmPressed();
                launchAction(table, e);
            }

            @Override
            protected void cancelPressed() {
                super.cancelPressed();
            }
        };
        // Enter and double-click bypass the confirm button: they dispose the dialog themselves and
        // then launch.
        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent ke) {
                if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
                    dialog.dispose();
                    launchAction(table, e);
                }
            }
        });

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                super.mouseClicked(me);
                if (me.getClickCount() == 2) {
                    dialog.dispose();
                    launchAction(table, e);
                }
            }
        });

        // Stays disabled until a listener below finds a usable row.
        dialog.getConfirmButton().setEnabled(false);

        // Confirm is allowed when a row is selected or when the filter leaves exactly one row,
        // since launchAction falls back to that single row.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                final boolean enableConfirm = table.getRowCount() == 1 || table.getSelectedRow() >= 0;
                dialog.getConfirmButton().setEnabled(enableConfirm);
            }
        });

        // The same check runs when the search model changes, so typing a filter that narrows the
        // list to one row enables confirm with no selection.
        searchTableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                final boolean enableConfirm = table.getRowCount() == 1 || table.getSelectedRow() >= 0;
                dialog.getConfirmButton().setEnabled(enableConfirm);

            }
        });

        final JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // Each search string from the field is passed to searchTableModel, which filters the rows
        // the table shows.
        final JTextField searchField = new SearchTableTextField(new SearchTableTextField.SearchStrategy() {
            @Override
            public void search(String string) {
                searchTableModel.search(string);
            }
        }, 10);

        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                super.keyReleased(e);
                if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    // Deferred to the event queue so the focus change and the selection of the
                    // first row happen after the key event has been handled.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            table.requestFocus();
                            table.getSelectionModel().setSelectionInterval(0, 0);
                        }
                    });
                }
            }
        });

        table.setRowHeight(30);

        // When the table gains focus with nothing selected, row 0 is selected, so keyboard users
        // always have a target for Enter.
        table.addFocusListener(new FocusListener() {
            @Override
            public void focusLost(FocusEvent e) {
            }

            @Override
            public void focusGained(FocusEvent e) {
                if (table.getSelectedRow() == -1 && table.getRowCount() > 0) {
                    table.changeSelection(0, 0, false, false);
                }
            }
        });


        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        panel.add(searchField, gbc);

        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridx = 0;
        gbc.gridy = 1;
        panel.add(new JScrollPane(table), gbc);

        // Indexes 0 to 3 follow the names array; 170 + 350 + 85 + 145 = 750, the same width the
        // dialog is given below.
        table.getColumnModel().getColumn(0).setPreferredWidth(170);  // Name
        table.getColumnModel().getColumn(1).setPreferredWidth(350);  // Description
        table.getColumnModel().getColumn(2).setPreferredWidth(85);   // Ext
        table.getColumnModel().getColumn(3).setPreferredWidth(145);  // Supported

        dialog.setComponent(panel);
        dialog.setSize(750, 480);
        dialog.setTitle("Select export format");
        dialog.setLocationRelativeTo(manager.getCurrentMainFrame());
        dialog.setModal(true);

        // Keyboard handling

        searchField.addFocusListener(new FocusListener() {
            // Only on the first focus gain is the field filled with the saved filter and fully
            // selected, so typing replaces it; later focus changes leave the user's text alone.
            boolean first = true;
            public void focusLost(FocusEvent e) {
            }
            public void focusGained(FocusEvent e) {
                if (first) {
                    searchField.setText(lastFilterChoice);
                    searchField.requestFocus();
                    searchField.selectAll();
                    first = false;
                }
            }
        });

        // With a saved filter, restoring the previous row is put off to the end of the first
        // search, so it runs against the filtered rows and not the full list; without one, it runs
        // at once.
        if (lastFilterChoice != null && lastFilterChoice.length() > 0) {
            searchTableModel.addSearchListener(new SearchTableModel.SearchListener() {
                private boolean first = true;
                public void searchStarted(Activity activity) throws SearchTableModel.CannotSearchInCurrentStateException {}
                public void searchEnded() {
                    if (first) {
                        setPreviousSelection(table);
                        first = false;
                    }
                }
            });
        } else {
            setPreviousSelection(table);
        }

        dialog.setVisible(true);
        // Read after setVisible returns, so the filter typed in this dialog is kept for the next
        // opening and saved in user state.
        lastFilterChoice = searchField.getText();
    }

    /**
     * Stores both static choices in a HashMap under fixed keys; setUserState expects this same
     * shape.
     */
    public Serializable getUserState() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(LAST_FILTER_CHOICE_KEY, lastFilterChoice);
        map.put(LAST_EXPORTER_CHOICE_KEY, lastExporterChoice);
        return map;
    }

    /**
     * Casts the state straight to HashMap; a missing key gives a null value.
     */
    public void setUserState(Serializable state) {
        final HashMap<?, ?> map = (HashMap<?, ?>)state;
        lastFilterChoice = (String)(map.get(LAST_FILTER_CHOICE_KEY));
        lastExporterChoice = (String)map.get(LAST_EXPORTER_CHOICE_KEY);
    }

    private void setPreviousSelection(JTable table) {
        // Asks the sorter to order by the Supported format column, whose values compare by sort
        // order: YES 2, PARTLY 1, NO 0.
        tableSorterModel.setSortingStatus(ExporterTableModel.LAST_COLUMN, -1);
        // Nothing was chosen before, so no row is selected.
        if (lastExporterChoice == null) return;
        int rowCount = tableSorterModel.getRowCount();

        for (int i = 0; i < rowCount; i++) {
            // Column index getColumnCount() (4) is past the visible columns; ExporterTableModel
            // returns the ExportPlugin itself there, read through the sorter so row i is a row as
            // it is shown.
            final ExportPlugin exporter = (ExportPlugin)tableSorterModel.getValueAt(i, tableModel.getColumnCount());
            if (exporter != null && exporter.getClassKey().equals(lastExporterChoice)) {
                table.setRowSelectionInterval(i, i);
                // Scrolls to row i from row height times index: with height 30, row 5 starts at y
                // = 150.
                table.scrollRectToVisible(new Rectangle(0, table.getRowHeight() * i, 1, table.getRowHeight()));
                break;
            }
        }

    }
    
    private void launchAction(JTable table, ActionEvent e) {

        // A selected row is used first; with no selection and exactly one row, that row is used,
        // which matches the rule that enables confirm.
        int sel = table.getSelectedRow();
        String classKey = null;
        if (sel >= 0 && sel < searchTableModel.getRowCount()) {
            final ExportPlugin exporter = (ExportPlugin)tableSorterModel.getValueAt(sel, tableModel.getColumnCount());
            classKey = exporter.getClassKey();
            final ExportAlgoAction exporterAction = exporters.get(classKey);
            if (exporterAction != null) {
                exporterAction.actionPerformed(e);
            }
        } else if (table.getRowCount() == 1) {
            final ExportPlugin exporter = (ExportPlugin)tableSorterModel.getValueAt(0, tableModel.getColumnCount());
            classKey = exporter.getClassKey();
            final ExportAlgoAction exporterAction = exporters.get(classKey);
            if (exporterAction != null) {
                exporterAction.actionPerformed(e);
            }
        }
        // The key is recorded even when no action is mapped to it, so the next dialog selects that
        // plugin again.
        if (classKey != null) {
            lastExporterChoice = classKey;
        }
    }

    /**
     * Reads rows straight from the enclosing modelList and currentObjectTypes, so its rows always
     * match the outer state at call time.
     */
    private class ExporterTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        private final String[] names = new String[] {
                "Name",
                "Description",
                "Extension",
                "Supported format",
        };

        /**
         * Used by the sorter setup and by getColumnClass.
         */
        private static final int LAST_COLUMN = 3; // index of the "Supported format" column

        @Override
        public int getRowCount() {
            return modelList.size();
        }

        @Override
        public int getColumnCount() {
            return names.length;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            final ExportPlugin value = modelList.get(rowIndex);
            switch (columnIndex) {
            case 0:
                return value.getName();
            case 1:
                return value.getDescription();
            case 2:
                final ClcFileFilter extension = value.getExportFormat();
                // Shows the export format's extensions as a bracketed, comma-separated list in
                // Arrays.toString style.
                return Arrays.toString(extension.getFileExtension());
            // Starts at YES and tests each selected type on its own. A supported type turns NO
            // into PARTLY; an unsupported type turns YES into NO. Example: types A (unsupported)
            // then B (supported) give YES, then NO, then PARTLY. No types, or none selected, leave
            // YES.
            case 3:
                // "Supported format" column.  need to cycle through selected objects checking whether they are supported
                CanExportSelectionEnum result = CanExportSelectionEnum.YES;
                if (currentObjectTypes != null) {
                    Class<?>[] selectedObjectTypeArray = new Class[1];
                    for (Class<?> currentObjectType : currentObjectTypes) {
                        selectedObjectTypeArray[0] = currentObjectType;
                        if (value.canExport(selectedObjectTypeArray)) {
                            if (result == CanExportSelectionEnum.NO) {
                                result = CanExportSelectionEnum.PARTLY;
                            }
                        } else {
                            if (result == CanExportSelectionEnum.YES) {
                                result = CanExportSelectionEnum.NO;
                            }
                        }
                    }
                }
                return new CanExportSelectionEnumValue(result);
            // Hidden column: it has no name and no class, but lookups use it to fetch the plugin
            // for a row.
            case 4:
                return value;
            }
            return null;
        }

        @Override
        public String getColumnName(int column) {
            return names[column];
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
            case 0:
                return String.class;
            case 1:
                return String.class;
            case 2:
                return String.class;
            case LAST_COLUMN:
                return CanExportSelectionEnumValue.class;
            }
            return null;
        }
    }

    /**
     * Display text and sort rank for the Supported format column; ranks are YES 2, PARTLY 1, NO 0.
     */
    private enum CanExportSelectionEnum {
        YES("Yes", 2),
        NO("No", 0),
        PARTLY("For some elements", 1);

        private final String value;
        private final Integer sortOrder;

        CanExportSelectionEnum(String value, Integer sortOrder) {
            this.value = value;
            this.sortOrder = sortOrder;
        }

        @Override
        public String toString() {
            return this.value;
        }

        public Integer getSortOrder() {
            return this.sortOrder;
        }
    }

    /**
     * Wraps a CanExportSelectionEnum so the table can sort and store it; ordering follows the
     * enum's sort rank, not its ordinal.
     */
    private static final class CanExportSelectionEnumValue implements Comparable<ExportAlgoSelectorAction.CanExportSelectionEnumValue>, BytePackable, Serializable {
        private static final long serialVersionUID = 1L;

        private ExportAlgoSelectorAction.CanExportSelectionEnum selection;

        public CanExportSelectionEnumValue(ExportAlgoSelectorAction.CanExportSelectionEnum selection) {
            this.selection = selection;
        }

        /**
         * No-argument constructor that leaves selection null until unpack or readObject sets it.
         */
        private CanExportSelectionEnumValue() {

        }

        /**
         * Writes only the ordinal, so the enum constants must keep their declaration order (YES 0,
         * NO 1, PARTLY 2) for stored values to read back the same.
         */
        public void pack(BytePackingOutputStream stream) throws IOException {
            stream.packInt(selection.ordinal());
        }

        public void unpack(BytePackingInputStream stream) throws IOException, ClassNotFoundException {
            // Looks the ordinal up in values(); an int outside 0 to 2 raises
            // ArrayIndexOutOfBoundsException.
            selection = ExportAlgoSelectorAction.CanExportSelectionEnum.values()[stream.unpackInt()];
        }

        @Override
        public String toString() {
            return this.selection.toString();
        }

        /**
         * Custom Java serialization that mirrors pack and unpack, writing the ordinal as an int.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeInt(selection.ordinal());

        }

        private void readObject(ObjectInputStream in) throws IOException,
                ClassNotFoundException {
            selection = ExportAlgoSelectorAction.CanExportSelectionEnum.values()[in.readInt()];
        }

        /**
         * Compares sort ranks: a PARTLY row (1) sorts after a NO row (0) and before a YES row (2)
         * in ascending order.
         */
        public int compareTo(CanExportSelectionEnumValue o) {
            return this.selection.getSortOrder().compareTo(o.selection.getSortOrder());
        }
    }
}
