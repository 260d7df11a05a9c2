/*
 * Opens a modal quick-launch dialog that lists the enabled actions of the action group tree in a
 * searchable table and runs the one the user picks. On each execute, entries is rebuilt: toolbox
 * groups are collected and sorted first, then all other top groups are appended. ActionTableModel
 * reads its rows straight from entries, and FilteringTableModel wraps it to filter and reorder
 * rows while the search text changes. Launching and dragging map table rows back into entries
 * through searchModel.modelIndex. The static lastSearch carries the search text from one opening
 * of the dialog to the next.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.HtmlTools;
import com.zalvevio.api.clc.plugins.editors.table.SearchTableModel;
import com.zalvevio.api.clc.plugins.editors.table.SearchTableTextField;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.datatransfer.ClcDataFlavors;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.help.AbstractPluginHelpAction;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class FinderAction extends ClcAction {
    private static final long serialVersionUID = -3314119315363420817L;
    public static final String PLUGIN_GROUP = "free";
    /**
     * Static, so it is shared by all instances. It is written back after the modal dialog closes
     * and put into the search field the first time that field gains focus.
     */
    private static String lastSearch = "";
    /**
     * ActionTableModel row i is entries.get(i), so this list must not change while the dialog is
     * showing.
     */
    private final List<FinderEntry> entries = new ArrayList();
    private final ActionTableModel actionTableModel = new ActionTableModel();
    /**
     * Replaced on every execute; read by launchSelected, getSelectedPlugins and the search field's
     * strategy.
     */
    private SearchTableModel searchModel;

    public boolean appliesTo(Class<?>[] classes) {
        return true;
    }

    public void init(WorkbenchManager manager) {
        super.init(manager);
        this.manager = manager;
        // Key code 84 is KeyEvent.VK_T, and adding 1 (InputEvent.SHIFT_MASK) to the platform menu
        // modifier makes the shortcut menu key plus Shift plus T.
        this.putValue("AcceleratorKey", KeyStroke.getKeyStroke(84, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + 1));
        StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP.addAction(this);
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/launch");
    }

    public String getName() {
        return "Launch";
    }

    public double getVersion() {
        return 1.0D;
    }

    public String getClassKey() {
        return "find_element";
    }

    public int getPreferredMenuLocation() {
        return 0;
    }

    public boolean isInToolBar() {
        return true;
    }

    public boolean isInMenu() {
        return true;
    }

    public boolean isInActionTree() {
        return false;
    }

    public JComponent getToolbarComponent() {
        return null;
    }

    /**
     * Walks the group tree depth first: first the group's own enabled actions, then each child
     * group. Each entry records the group that directly contains its action, which later gives the
     * path column. A null action list is skipped, but child groups are still visited.
     */
    private void collectActions(ActionGroup actionGroup, List<FinderEntry> target) {
        List containedActions = actionGroup.getContainedActions();
        if (containedActions != null) {
            Iterator actionIterator = containedActions.iterator();

            while(actionIterator.hasNext()) {
                ClcAction action = (ClcAction)actionIterator.next();
                // Actions disabled at the moment of opening and help actions are left out.
                if (action.isEnabled() && !((Object)action instanceof AbstractPluginHelpAction)) {
                    FinderEntry entry = new FinderEntry();
                    entry.action = action;
                    entry.group = actionGroup;
                    target.add(entry);
                }
            }
        }

        Iterator groupIterator = actionGroup.getChildGroups().iterator();

        while(groupIterator.hasNext()) {
            ActionGroup childGroup = (ActionGroup)groupIterator.next();
            this.collectActions(childGroup, target);
        }

    }

    protected void execute(final ActionEvent actionEvent) {
        // Cleared first so that opening the dialog again does not list the actions twice.
        this.entries.clear();
        Collection topActionGroups = StaticActionGroupDefinitions.getTopActionGroups();
        Iterator groupIterator = topActionGroups.iterator();

        while(groupIterator.hasNext()) {
            ActionGroup group = (ActionGroup)groupIterator.next();
            if (group.getClassKey().equals("actiongroup.toolbox")) {
                this.collectActions(group, this.entries);
            }
        }

        // Only the toolbox entries are in the list at this point, so only they are sorted. They
        // are ordered by group menu location, then action menu location, then name. For example,
        // two actions in the same group that both have location 5 are ordered by name.
        Collections.sort(this.entries, new Comparator<FinderEntry>() {
            public int compare(FinderEntry first, FinderEntry second) {
                int groupOrder = Integer.valueOf(first.group.getPreferredMenuLocation()).compareTo(second.group.getPreferredMenuLocation());
                if (groupOrder != 0) {
                    return groupOrder;
                } else {
                    ClcAction firstAction = first.action;
                    ClcAction secondAction = second.action;
                    int actionOrder = Integer.valueOf(firstAction.getPreferredMenuLocation()).compareTo(secondAction.getPreferredMenuLocation());
                    return actionOrder != 0 ? actionOrder : firstAction.getName().compareTo(secondAction.getName());
                }
            }
        });
        // Actions of the other top groups are appended after the sort, so they keep the order of
        // the tree walk.
        groupIterator = topActionGroups.iterator();

        while(groupIterator.hasNext()) {
            ActionGroup group = (ActionGroup)groupIterator.next();
            if (!group.getClassKey().equals("actiongroup.toolbox")) {
                this.collectActions(group, this.entries);
            }
        }

        this.searchModel = new FinderAction.FilteringTableModel(this.actionTableModel);
        final ClcTable table = new ClcTable(this.searchModel);
        // Passing null for the forward (0) and backward (1) traversal keys makes the table inherit
        // traversal keys instead of using its own.
        table.setFocusTraversalKeys(0, null);
        table.setFocusTraversalKeys(1, null);
        // The sorter works on the filtered model. Only the path column has a custom comparator;
        // the others use the sorter's defaults.
        TableRowSorter sorter = new TableRowSorter(this.searchModel);
        // paths of ready-to-use entries sort before all others
        sorter.setComparator(3, new Comparator<String>() {
            @Override
            public int compare(String first, String second) {
                String readyToUsePrefix = "[Ready-to-Use";
                // Paths are List.toString output, so a path whose first group name starts with
                // "Ready-to-Use" begins with "[Ready-to-Use". Two such paths compare equal, and
                // one such path sorts before any other, for example before "[Analysis]".
                if (first.startsWith("[Ready-to-Use") && second.startsWith("[Ready-to-Use")) {
                    return 0;
                } else if (first.startsWith("[Ready-to-Use")) {
                    return -1;
                } else if (second.startsWith("[Ready-to-Use")) {
                    return 1;
                } else {
                    return first.compareTo(second);
                }
            }
        });
        table.setRowSorter(sorter);
        // Open launches through the same launchSelected used by Enter and double-click, after the
        // base class has handled the button press.
        final ClcDialog dialog = new ClcDialog(this.manager.getCurrentMainFrame(), "Open", "Cancel", null) {
            private static final long serialVersionUID = -3603141858527243976L;

            protected void confirmPressed() {
                super.confirmPressed();
                FinderAction.this.launchSelected(table, actionEvent);
            }

            protected void cancelPressed() {
                super.cancelPressed();
            }
        };
        // Because the dialog is modal, setVisible at the end of execute blocks until it closes,
        // and only then is the search text saved.
        dialog.setModal(true);
        table.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent keyEvent) {
                // Key code 10 is VK_ENTER. The dialog is disposed before the selected action runs,
                // in the same way as on a double-click.
                if (keyEvent.getKeyCode() == 10) {
                    dialog.dispose();
                    FinderAction.this.launchSelected(table, actionEvent);
                }

            }
        });
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent mouseEvent) {
                super.mouseClicked(mouseEvent);
                if (mouseEvent.getClickCount() == 2) {
                    dialog.dispose();
                    FinderAction.this.launchSelected(table, actionEvent);
                }

            }
        });
        // Open is disabled until one of the listeners below finds something to launch.
        dialog.getConfirmButton().setEnabled(false);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                // Same rule as launchSelected: there is a target if a row is selected or exactly
                // one row is visible.
                boolean canConfirm = table.getRowCount() == 1 || table.getSelectedRow() >= 0;
                dialog.getConfirmButton().setEnabled(canConfirm);
            }
        });
        // Filtering changes the row count without any selection event, so the rule is checked
        // again whenever the model changes.
        this.searchModel.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent event) {
                boolean canConfirm = table.getRowCount() == 1 || table.getSelectedRow() >= 0;
                dialog.getConfirmButton().setEnabled(canConfirm);
            }
        });
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        // Each text change from the field is passed to the filtering model; 10 is the field's
        // column width.
        final JTextField searchField = new SearchTableTextField(new SearchTableTextField.SearchStrategy() {
            public void search(String text) {
                FinderAction.this.searchModel.search(text);
            }
        }, 10);
        searchField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                super.keyReleased(event);
                // Key code 40 is VK_DOWN. invokeLater moves focus into the table and selects the
                // first row only after the current key event has been handled.
                if (event.getKeyCode() == 40) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            table.requestFocus();
                            table.getSelectionModel().setSelectionInterval(0, 0);
                        }
                    });
                }

            }
        });
        table.setRowHeight(30);
        table.addFocusListener(new FocusListener() {
            public void focusLost(FocusEvent event) {
            }

            public void focusGained(FocusEvent event) {
                // When the table gains focus with rows but no selection, the first row is selected
                // so that Enter and Open have a target.
                if (table.getSelectedRow() == -1 && table.getRowCount() > 0) {
                    table.changeSelection(0, 0, false, false);
                }

            }
        });
        // Fill 1 is GridBagConstraints.BOTH. The search field has weighty 0 and so keeps its
        // height, while the table row below takes all extra vertical space.
        constraints.fill = 1;
        constraints.weightx = 1.0D;
        constraints.weighty = 0.0D;
        constraints.gridx = 0;
        constraints.gridy = 0;
        panel.add(searchField, constraints);
        constraints.weightx = 1.0D;
        constraints.weighty = 1.0D;
        constraints.gridx = 0;
        constraints.gridy = 1;
        panel.add(new JScrollPane(table), constraints);
        // Keeps the icon column narrow and makes the path column twice the preferred width of the
        // name column.
        table.getColumnModel().getColumn(0).setMaxWidth(40);
        table.getColumnModel().getColumn(3).setPreferredWidth(table.getColumnModel().getColumn(1).getPreferredWidth() * 2);
        table.setDragEnabled(true);
        // Lets the selected actions be dragged out of the table as plugins.
        table.setTransferHandler(new TransferHandler() {
            private static final long serialVersionUID = 5598005502294849568L;

            public int getSourceActions(JComponent component) {
                // 3 is TransferHandler.COPY_OR_MOVE.
                return 3;
            }

            public Transferable createTransferable(JComponent component) {
                return new Transferable() {
                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[]{ClcDataFlavors.ClcPluginFlavor};
                    }

                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        return ClcDataFlavors.ClcPluginFlavor.equals(flavor);
                    }

                    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                        // Ignores the requested flavor and returns the actions selected at the
                        // moment the data is asked for.
                        return FinderAction.this.getSelectedPlugins(table);
                    }
                };
            }
        });
        dialog.setComponent(panel);
        dialog.setSize(640, 400);
        dialog.setTitle("Quick launch");
        dialog.setLocationRelativeTo(this.manager.getCurrentMainFrame());
        // On the first focus only, the field gets the previous search with all of its text
        // selected, so typing replaces it. The flag keeps later focus changes from resetting the
        // text.
        searchField.addFocusListener(new FocusListener() {
            boolean initialFocus = true;

            public void focusLost(FocusEvent event) {
            }

            public void focusGained(FocusEvent event) {
                if (this.initialFocus) {
                    searchField.setText(FinderAction.lastSearch);
                    searchField.requestFocus();
                    searchField.selectAll();
                    this.initialFocus = false;
                }

            }
        });
        dialog.setVisible(true);
        lastSearch = searchField.getText();
    }

    /**
     * Maps the selected row through searchModel.modelIndex to an index into entries and runs that
     * entry's action with the event that opened the dialog. With no valid selection and exactly
     * one row left, that row is launched. Otherwise nothing happens.
     */
    private void launchSelected(JTable table, ActionEvent event) {
        int selectedRow = table.getSelectedRow();
        int modelIndex;
        if (selectedRow >= 0 && selectedRow < this.searchModel.getRowCount()) {
            modelIndex = this.searchModel.modelIndex(selectedRow);
            ((Action)this.entries.get(modelIndex).action).actionPerformed(event);
        } else if (table.getRowCount() == 1) {
            modelIndex = this.searchModel.modelIndex(0);
            ((Action)this.entries.get(modelIndex).action).actionPerformed(event);
        }

    }

    /**
     * Maps each selected row to its entry in the same way; with no selection the result is an
     * empty array.
     */
    private ClcPlugin[] getSelectedPlugins(JTable table) {
        int[] selectedRows = table.getSelectedRows();
        ClcPlugin[] plugins = new ClcPlugin[selectedRows.length];

        for(int i = 0; i < selectedRows.length; ++i) {
            int modelIndex = this.searchModel.modelIndex(selectedRows[i]);
            plugins[i] = this.entries.get(modelIndex).action;
        }

        return plugins;
    }

    /**
     * Four columns (icon, name, description, path) read directly from entries, so the model has no
     * state of its own.
     */
    private class ActionTableModel extends AbstractTableModel {
        private static final long serialVersionUID = -4141446212961774661L;
        private final String[] columnNames = new String[]{"Icon", "Name", "Description", "Path"};

        private ActionTableModel() {
        }

        public int getColumnCount() {
            return this.columnNames.length;
        }

        public Class<?> getColumnClass(int column) {
            // Declaring column 0 as Icon lets the table render it as an image rather than as text.
            return column == 0 ? Icon.class : String.class;
        }

        public String getColumnName(int column) {
            return this.columnNames[column];
        }

        public int getRowCount() {
            return FinderAction.this.entries.size();
        }

        public Object getValueAt(int row, int column) {
            FinderEntry entry = (FinderEntry)FinderAction.this.entries.get(row);
            switch(column) {
                case 0:
                    return entry.action.getIcon();
                case 1:
                    return entry.action.getName();
                case 2:
                    // Joins the tooltip paragraphs with spaces, turns newlines into spaces, strips
                    // HTML and trims the result. If the result equals the name, an empty string is
                    // shown instead. For example, the paragraph "<b>Trim</b>" for an action named
                    // "Trim" shows nothing.
                    String joined = "";

                    String paragraph;
                    for(Iterator paragraphIterator = entry.action.getToolTipHtmlParagraphs().iterator(); paragraphIterator.hasNext(); joined = joined + paragraph + " ") {
                        paragraph = (String)paragraphIterator.next();
                    }

                    String description = HtmlTools.removeHtml(joined.replace("\n", " ")).trim();
                    return description.equals(entry.action.getName()) ? "" : description;
                case 3:
                    return entry.getPath();
                default:
                    return null;
            }
        }
    }

    private static class FilteringTableModel extends SearchTableModel {
        private static final long serialVersionUID = 1L;

        public FilteringTableModel(TableModel model) {
            super(model);
        }

        /**
         * Wraps the base mapping strategy so results come in three tiers: rows whose word initials
         * equal the search text, then rows whose name starts with it, then whatever the base
         * strategy matches.
         */
        protected void search(final MappingStrategy mappingStrategy) {
            // rows whose initials match come first, then prefix matches, then the remaining matches
            super.search(new MappingStrategy() {
                public void createMapping(Activity activity, final Target<Integer> target) {
                    // Records the rows already emitted, so rows from the first two tiers are not
                    // emitted again by the base strategy.
                    final Set rowsAdded = new HashSet();
                    final ArrayList prefixMatches = new ArrayList();
                    int rowCount = FilteringTableModel.this.orgTableModel.getRowCount();

                    for(int row = 0; row < rowCount; ++row) {
                        // Matches only against column 1, the action name, lowercased; a null name
                        // counts as an empty string.
                        Object value = FilteringTableModel.this.orgTableModel.getValueAt(row, 1);
                        String name = value == null ? "" : value.toString().toLowerCase();
                        if (FilteringTableModel.this.matchesInitials(name)) {
                            target.put(row);
                            rowsAdded.add(row);
                        } else if (FilteringTableModel.this.matchesPrefix(name)) {
                            prefixMatches.add(row);
                        }

                        // When aborted, the loop stops early, but the prefix rows found so far are
                        // still emitted and the base strategy still runs.
                        if (FilteringTableModel.this.abort) {
                            break;
                        }
                    }

                    Iterator prefixIterator = prefixMatches.iterator();

                    while(prefixIterator.hasNext()) {
                        Integer row = (Integer)prefixIterator.next();
                        target.put(row);
                        rowsAdded.add(row);
                    }

                    // Rows from the base strategy pass through this target, which drops any row
                    // that has already been emitted.
                    mappingStrategy.createMapping(activity, new Target<Integer>() {
                        public void put(Integer row) {
                            if (!rowsAdded.contains(row)) {
                                target.put(row);
                            }

                        }
                    });
                }
            });
        }

        /**
         * Takes the first character of each space-separated word, keeping only letters, and
         * requires the result to equal the search string exactly. For example, "create alignment"
         * gives "ca" and "(beta) trim" gives "t". An empty word left by a leading space is
         * skipped.
         */
        private boolean matchesInitials(String name) {
            StringBuilder initials = new StringBuilder();
            String[] words = name.split(" +");
            int wordCount = words.length;

            for(int i = 0; i < wordCount; ++i) {
                String word = words[i];
                if (word.isEmpty()) {
                    continue;
                }
                char first = word.charAt(0);
                if (Character.isAlphabetic(first)) {
                    initials.append(first);
                }
            }

            String initialsString = initials.toString();
            return this.currentSearchString.equals(initialsString);
        }

        /**
         * Plain prefix test on the lowercased name against the current search string.
         */
        private boolean matchesPrefix(String name) {
            return name.startsWith(this.currentSearchString);
        }
    }

    /**
     * One listed action together with the group it was found in.
     */
    private static class FinderEntry {
        public ClcAction action;
        public ActionGroup group;
        private String cachedPath;

        private FinderEntry() {
        }

        /**
         * The path is built on first use and then reused; since entries are rebuilt on each
         * execute, a cached path lasts only for one opening of the dialog.
         */
        public String getPath() {
            if (this.cachedPath == null) {
                this.cachedPath = this.buildPath(this.group).toString();
            }

            return this.cachedPath;
        }

        /**
         * Lists group names from the outermost group down to this one, stopping at a null parent.
         * The toolbox top group stops the walk and is not listed itself. For example, Toolbox >
         * Alignment > Advanced gives "[Alignment, Advanced]", while a group under any other top
         * group also lists that top group's name.
         */
        private List<String> buildPath(ActionGroup actionGroup) {
            if (actionGroup == null) {
                return new ArrayList();
            } else {
                List path = new ArrayList();
                if (actionGroup != StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP) {
                    path.addAll(this.buildPath(actionGroup.getParentGroup()));
                    path.add(actionGroup.getName());
                }

                return path;
            }
        }
    }
}
