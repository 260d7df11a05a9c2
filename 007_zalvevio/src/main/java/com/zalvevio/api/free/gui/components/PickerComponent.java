/*
 * Shows a read-only text field with an icon action beside it that opens a modal two-list dialog
 * for choosing annotation types from a given set. The selection lives only as text in the field: a
 * plain comma-separated list, or one prefixed with "Include: " or "Exclude: " when the include
 * panel is enabled. The static helpers build and parse that format. Confirming the dialog writes
 * new text back through setSelectedFeatures, which notifies registered ChangeListeners only when
 * the text actually changes, and setAvailableFeatures replaces the offered set and prunes the
 * current selection to it.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.actions.framework.toolbar.ActionIconLabel;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconButton;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;

/**
 * This component shows a picker component. It consists of a small text field
 * and a button. The button opens a dialogue box where the user can mark the annotation types,
 * decide if he wishes to include or exclude the annotation types selected when using them.
 */
public class PickerComponent extends JPanel implements Cleanupable {
    private static final long serialVersionUID = 758955755958510114L;

    /**
     * Sole store of the current selection; getSelectedFeatures parses this text on every call, and
     * init makes it non-editable so only the dialog or the setters change it.
     */
    private JTextField textField;

    /**
     * Kept by reference when replaced through setAvailableFeatures; showBrowser hands it to each
     * new dialog, which copies it into a list before editing.
     */
    private Set<String> featureTypes = new HashSet<String>();  // The possible feature types
    private WorkbenchManager manager;  // The manager
    private DefaultClcAction browseAction;  // The browse action
    private ActionIconLabel browseLabel;  // The browse label
    /**
     * Also picks the text format written on confirm: prefixed with Include or Exclude when true, a
     * plain comma-separated list when false.
     */
    private boolean showIncludePanel; // true if the include button should be added to the browser dialog, false otherwise
    private String toolTipText;
    /**
     * When null, the dialog gets no help button label and no help binding.
     */
    private final String helpId;
    /**
     * Holds only the ChangeListeners added through this class; fireStateChangedEvent reads them
     * from here.
     */
    private final EventListenerList eventListeners;

    /**
     * These three labels are read each time showBrowser builds a dialog, so a change applies from
     * the next opening.
     */
    private String dialogTitle; // titel of the browser dialog
    private String dialogLeftPaneLabel; // label of the left pane in the browser dialog
    private String dialogRightPaneLabel; // label of the right pane in the browser dialog


    public PickerComponent(WorkbenchManager manager) {
        this(manager, true, null);
    }

    public PickerComponent(WorkbenchManager manager, String helpId) {
        this(manager, true, helpId);
    }

    /**
     * Constructor which allow to decide wheter to include the include-exlude panel in the browser dialog.
     *
     * @param manager
     * @param showIncludePanel
     */
    public PickerComponent(WorkbenchManager manager, boolean showIncludePanel) {
        this(manager, showIncludePanel, null);
    }

    /**
     * Constructor which allow to decide wheter to include the include-exlude panel in the browser dialog
     * and to enable help.
     *
     * @param manager
     * @param showIncludePanel
     * @param helpId           help id for the help button of the browser dialog, or null to disable
     */
    public PickerComponent(WorkbenchManager manager, boolean showIncludePanel, String helpId) {
        // The fields are set before init runs, since init initialises the browse action with the
        // manager.
        this.manager = manager;
        this.showIncludePanel = showIncludePanel;
        this.helpId = helpId;
        eventListeners = new EventListenerList();
        init();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The browse action is disabled as well, so a disabled picker cannot open the dialog.
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        browseAction.setEnabled(enabled);
    }

    public void setDialogTitle(String text) {
        dialogTitle = text;
    }

    public String getDialogTitle() {
        return dialogTitle;
    }

    public void addChangeListener(ChangeListener l) {
        eventListeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        eventListeners.remove(ChangeListener.class, l);
    }

    public ChangeListener[] getChangeListeners() {
        return getListeners(ChangeListener.class);
    }

    public <T extends EventListener> T[] getListeners(Class<T> listenerType) {
        return eventListeners.getListeners(listenerType);
    }

    private void fireStateChangedEvent() {
        // getListeners returns an array snapshot, so listeners added or removed by a handler do
        // not change this round; all listeners receive the same ChangeEvent.
        List<ChangeListener> changeListeners = Arrays.asList(eventListeners.getListeners(ChangeListener.class));
        ChangeEvent ce = new ChangeEvent(this);
        for (ChangeListener cl : changeListeners) {
            cl.stateChanged(ce);
        }
    }

    public void setDialogLeftPaneLabel(String text) {
        dialogLeftPaneLabel = text;
    }

    public String getDialogLeftPaneLabel() {
        return dialogLeftPaneLabel;
    }

    public void setDialogRightPaneLabel(String text) {
        dialogRightPaneLabel = text;
    }

    public String getDialogRightPaneLabel() {
        return dialogRightPaneLabel;
    }

    public void setAvailableFeatures(Set<String> types) {
        featureTypes = types;
        // The current selection is re-parsed from the text and intersected with the new set,
        // keeping its order. For example, selected {gene, CDS} with new types {CDS, mRNA} leaves
        // only CDS, written back in the plain comma form; listeners fire only if that text
        // differs.
        Set<String> selection = new LinkedHashSet<String>(Arrays.asList(getSelectedFeatures()));
        selection.retainAll(types);
        setSelectedFeatures(selection.toArray(new String[0]));
    }

    public void setSelectedFeatures(String features) {
        // Comparing against the field first means setting the same text twice sends no event;
        // features must not be null.
        if (!features.equals(textField.getText())) {
            textField.setText(features);
            fireStateChangedEvent();
        }
    }

    public void setSelectedFeatures(String[] features) {
        // Writes the plain comma-separated form, without an Include or Exclude prefix.
        setSelectedFeatures(getSelectedFeaturesAsText(features));
    }

    public String[] getSelectedFeatures() {
        return getSelectedFeatures(getSelectedFeaturesAsText());
    }

    public String getSelectedFeaturesAsText() {
        return textField.getText();
    }

    /**
     * get the features as text, prefixed with whether they are included or excluded
     *
     * @param features
     * @param include
     * @return include features as text
     */
    public static String getSelectedFeaturesAsText(String[] features, boolean include) {
        // An empty array gives "" with no prefix, so the include choice is not kept when nothing
        // is selected.
        if (features.length == 0) {
            return "";
        }
        // Example: {"gene", "CDS"} with include true gives "Include: gene, CDS", and with include
        // false gives "Exclude: gene, CDS".
        StringBuilder sb = new StringBuilder();
        sb.append(include ? "Include: " : "Exclude: ");
        boolean first = true;
        for (String s : features) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(s);
            first = false;
        }
        return sb.toString();
    }

    /**
     * get the features as a comma separated text
     *
     * @param features
     * @return include features as text
     */
    public static String getSelectedFeaturesAsText(String[] features) {
        // Same join as the two-argument form but without a prefix; for example, {"gene", "CDS"}
        // gives "gene, CDS".
        if (features.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String s : features) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(s);
            first = false;
        }
        return sb.toString();
    }

    /**
     * Determines if the selected features should be included or excluded.
     * This must be called with input from <code>getSelectedFeaturesAsText</code>.
     *
     * @param selectedFeaturesText as fetched from <code>getSelectedFeaturesAsText</code> and <code>getSelectedFeaturesAsText(String [], boolean)</code>
     * @return true if the input is set to include the selected features, false otherwise
     */
    public static boolean getIncludeFeatures(String selectedFeaturesText) {
        // Any text without this exact prefix, including a plain list or "", counts as exclude.
        return selectedFeaturesText.startsWith("Include: ");
    }

    /**
     * Finds the selected feature types.
     * This must be called with input from <code>getSelectedFeaturesAsText</code>.
     *
     * @param selectedFeaturesText as fetched from <code>getSelectedFeaturesAsText</code> and <code>getSelectedFeaturesAsText(String [], boolean)</code>
     * @return the selected features
     */
    public static String[] getSelectedFeatures(String selectedFeaturesText) {
        // Null or empty text means no selection.
        if (StringTools.isEmptyOrNull(selectedFeaturesText)) {
            return new String[0];
        }
        // Splitting on the colon separates an Include or Exclude prefix: "Include: gene, CDS"
        // gives ["Include", " gene, CDS"], so the second piece is used, while a plain "gene, CDS"
        // gives one piece that is split as a whole.
        String[] tmp = selectedFeaturesText.split(":");
        String[] features;
        if (tmp.length == 2) {
            features = tmp[1].split(", ");
        } else {
            features = tmp[0].split(", ");
        }
        // split drops trailing empty strings, so text made only of separators yields no pieces.
        if (features.length < 1) {
            return new String[0];
        }

        // Trimming removes the space left after the colon, turning " gene" into "gene".
        for (int i = 0; i < features.length; i++) {
            features[i] = features[i].trim();
        }
        return features;
    }

    @Override
    public void setToolTipText(String s) {
        toolTipText = s;
    }

    @Override
    public String getToolTipText() {
        return toolTipText;
    }

    private void init() {
        textField = new JTextField();
        textField.setColumns(42);

        // Running this action opens the selection dialog; it is initialised with the manager
        // before the icon label is built from it.
        browseAction = new DefaultClcAction() {
            private static final long serialVersionUID = 1L;

            public String getName() {
                return "Select Annotation type";
            }

            public String getClassKey() {
                return "FeatureTypeBrowser";
            }

            public double getVersion() {
                return 1.0;
            }

            public ClcIcon createIcon() {
                return new DefaultClcIcon("editoractions/add_annotation");
            }

            protected void execute(ActionEvent e) {
                showBrowser();
            }
        };
        browseAction.init(manager);
        browseLabel = new ActionIconLabel(browseAction);
        browseLabel.setSize(ClcIconSize.size16);

        // Read-only field, so the selection changes only through the dialog or the setters.
        textField.setEditable(false);
        setLayout(new GridBagLayout());
        // Column 0 holds the text field, which takes all extra width, and the icon goes in column
        // 1 at its natural size.
        GridBagConstraints con = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 0, 0), 0, 0);
        add(textField, con);
        con.gridx++;
        con.weightx = 0;
        con.fill = GridBagConstraints.NONE;
        add(browseLabel, con);
        textField.setToolTipText(toolTipText);
    }

    private void showBrowser() {
        // A new dialog is built on every opening from the current available types and the field
        // text; the field is written only in confirmPressed.
        SelectFeatureDialog dlg = new SelectFeatureDialog(manager, featureTypes, getSelectedFeaturesAsText(), helpId) {
            private static final long serialVersionUID = 1L;

            protected void confirmPressed() {
                // With the include panel shown, the written text carries the radio choice as a
                // prefix; otherwise a plain list is written.
                if (showIncludePanel) {
                    PickerComponent.this.setSelectedFeatures(getSelectedFeaturesAsText(getSelectedFeatures(), isIncludeFeatures()));
                } else {
                    PickerComponent.this.setSelectedFeatures(getSelectedFeatures());
                }
                setVisible(false);
            }
        };
        // The labels are applied after construction because the scroll panes they border are
        // created in the dialog's init.
        dlg.setTitle(dialogTitle);
        dlg.setLeftPaneLabel(dialogLeftPaneLabel);
        dlg.setRightPaneLabel(dialogRightPaneLabel);
        // The dialog is made modal in its init, so this call blocks until the dialog is hidden.
        dlg.setVisible(true);
    }

    public void cleanup() {
    }

    /**
     * Dialog that lets the user pick features.
     */
    class SelectFeatureDialog extends ClcDialog {
        private static final long serialVersionUID = 1L;

        private final WorkbenchManager manager;  // The manager
        /**
         * Available types minus those already chosen; the left table model edits this list
         * directly.
         */
        private final List<String> featureTypes;  // The available types of features
        /**
         * Shared with the right table model, so rows moved by addFeature and removeFeature appear
         * here and in getSelectedFeatures without copying.
         */
        private final List<String> selectedTypes;  // The selected types of features
        private ClcTable leftTable;  // The left table of available features
        private ClcTable rightTable;  // The right table of selected features
        private String userSelection;  // The users selection

        private JRadioButton includeFeatures;  // The include features button
        private JRadioButton excludeFeatures;  // The exclude features button

        private JScrollPane leftTablePane;
        private JScrollPane rightTablePane;

        public SelectFeatureDialog(WorkbenchManager manager, Set<String> featureTypes, String userSelection, String helpId) {
            // The help button label is passed only when a help id is given.
            super(manager.getCurrentMainFrame(), "OK", "Cancel", helpId != null ? "Help" : null);
            this.manager = manager;
            this.userSelection = userSelection;
            // Parses the incoming text, dropping any Include or Exclude prefix, into the starting
            // chosen list.
            selectedTypes = new ArrayList<String>(Arrays.asList(PickerComponent.getSelectedFeatures(userSelection)));
            this.featureTypes = new ArrayList<String>(featureTypes);
            // Removes each already-chosen type from the available list, so no type starts on both
            // sides; a chosen name absent from the available set stays on the right only.
            ListIterator<String> i = this.featureTypes.listIterator();
            while (i.hasNext()) {
                String feature = i.next();
                for (String selected : selectedTypes) {
                    if (selected.equals(feature)) {
                        i.remove();
                        break;
                    }
                }
            }
            // Binds the help button to the help reference looked up for helpId.
            if (helpId != null) {
                manager.getHelpBroker().enableHelpOnButton(getHelpButton(), HelpFetcher.fetchHelpReference(helpId), manager.getHelpBroker().getHelpSet());
            }
            // init runs only after both lists are filled, because it wraps them in the table
            // models.
            init();
        }

        public String[] getSelectedFeatures() {
            return selectedTypes.toArray(new String[0]);
        }

        public boolean isIncludeFeatures() {
            return includeFeatures.isSelected();
        }

        public void setLeftPaneLabel(String text) {
            leftTablePane.setBorder(BorderFactory.createTitledBorder(text));
        }

        public void setRightPaneLabel(String text) {
            rightTablePane.setBorder(BorderFactory.createTitledBorder(text));
        }

        private void init() {
            // Modal, so showBrowser in the outer class waits until the dialog is hidden.
            setModal(true);
            setSize(400, 400);
            setLocationRelativeTo(manager.getCurrentMainFrame());

            // Closing the window takes the same path as the Cancel button.
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent windowEvent) {
                    cancelPressed();
                }
            });

            // The models wrap the dialog's own lists rather than copies.
            EditableTableModel leftTableModel = new EditableTableModel(featureTypes);
            EditableTableModel rightTableModel = new EditableTableModel(selectedTypes);

            leftTable = new ClcTable(leftTableModel);
            leftTablePane = new JScrollPane(leftTable);
            leftTable.addMouseListener(new MouseAdapter() {
                public void mouseReleased(MouseEvent e) {
                    // A double-click in the left table moves its selected rows to the chosen list.
                    if (e.getClickCount() == 2) {
                        addFeature();
                    }
                }
            });

            rightTable = new ClcTable(rightTableModel);
            rightTablePane = new JScrollPane(rightTable);
            rightTable.addMouseListener(new MouseAdapter() {
                public void mouseReleased(MouseEvent e) {
                    // A double-click in the right table moves its selected rows back to the
                    // available list.
                    if (e.getClickCount() == 2) {
                        removeFeature();
                    }
                }
            });

            JButton addButton = new ClcIconButton("", new DefaultClcIcon("buttons/blue_arrow_right"));
            addButton.setToolTipText("Add annotations to list");
            addButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent arg0) {
                    addFeature();
                }
            });

            JButton removeButton = new ClcIconButton("", new DefaultClcIcon("buttons/blue_arrow_left"));
            removeButton.setToolTipText("Remove annotations from list");
            removeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    removeFeature();
                }
            });

            JPanel buttonPanel = new JPanel(new BorderLayout());
            buttonPanel.add(addButton, BorderLayout.PAGE_START);
            buttonPanel.add(removeButton, BorderLayout.PAGE_END);

            // Three columns: both lists share spare width and height equally, while the arrow
            // buttons between them keep their natural size.
            JPanel tablePanel = new JPanel(new GridBagLayout());
            GridBagConstraints grid = new GridBagConstraints();
            grid.weightx = 1;
            grid.weighty = 1;
            grid.gridx = 0;
            grid.gridy = 0;
            grid.fill = GridBagConstraints.BOTH;
            tablePanel.add(leftTablePane, grid);
            grid.gridx = 1;
            grid.weightx = 0;
            grid.weighty = 0;
            grid.fill = GridBagConstraints.NONE;
            tablePanel.add(buttonPanel, grid);
            grid.gridx = 2;
            grid.weighty = 1;
            grid.weightx = 1;
            grid.fill = GridBagConstraints.BOTH;
            tablePanel.add(rightTablePane, grid);


            // The radio panel is always built, so isIncludeFeatures works, but it is added to the
            // dialog only when showIncludePanel is true.
            StandardLayout radioButtonPanel = new StandardLayout();

            includeFeatures = new JRadioButton("Include", true);
            includeFeatures.setToolTipText("<html>Reads will only be mapped to regions<br> covered by annotations of the selected type<html>");
            excludeFeatures = new JRadioButton("Exclude", false);
            excludeFeatures.setToolTipText("<html>Sequence will be masked excluding the regions <br>covered by annotations of the selected type</html>");
            ButtonGroup bg = new ButtonGroup();
            bg.add(includeFeatures);
            bg.add(excludeFeatures);

            // The starting choice follows the prefix of the incoming text; text without "Include:
            // ", such as "" or a plain list, starts on Exclude.
            boolean b = getIncludeFeatures(userSelection);
            includeFeatures.setSelected(b);
            excludeFeatures.setSelected(!b);
            radioButtonPanel.addComp(includeFeatures);
            radioButtonPanel.addComp(excludeFeatures);
            radioButtonPanel.setBorder(BorderFactory.createTitledBorder(""));

            JPanel mainPanel = new JPanel(new BorderLayout());
            mainPanel.add(tablePanel, BorderLayout.CENTER);

            if (showIncludePanel) {
                mainPanel.add(radioButtonPanel, BorderLayout.PAGE_END);
            }
            setComponent(mainPanel);
        }


        /**
         * Removes the feature
         */
        protected void removeFeature() {
            // Nothing to move when no row is selected.
            if (rightTable.getSelectedRowCount() == 0) {
                return;
            }

            EditableTableModel rightModel = (EditableTableModel) rightTable.getModel();
            EditableTableModel leftModel = (EditableTableModel) leftTable.getModel();

            // Values are read before removal because removing shifts the remaining indices; the
            // moved values are appended to the end of the available list.
            int[] selection = rightTable.getSelectedRows();
            String[] selectedFeatures = rightModel.getValues(selection);
            rightModel.remove(selection);
            leftModel.add(selectedFeatures);
        }

        /**
         * Adds the feature
         */
        protected void addFeature() {
            if (leftTable.getSelectedRowCount() == 0) {
                return;
            }

            EditableTableModel rightModel = (EditableTableModel) rightTable.getModel();
            EditableTableModel leftModel = (EditableTableModel) leftTable.getModel();

            // Values are read before removal and appended to the end of the chosen list, so the
            // chosen order is the order of adding, which is the order written to the text.
            int[] selection = leftTable.getSelectedRows();
            String[] selectedFeatures = leftModel.getValues(selection);
            leftModel.remove(selection);
            rightModel.add(selectedFeatures);
        }

        /**
         * Very advance hack used to allow updateting underlying list of data
         */
        class EditableTableModel extends AbstractTableModel {
            private static final long serialVersionUID = 1L;

            /**
             * Not copied, so add and remove change the caller's list itself.
             */
            private List<String> tableData;  // The list of data

            public EditableTableModel(List<String> tableData) {
                this.tableData = tableData;
            }

            public int getColumnCount() {
                return 1;
            }

            public int getRowCount() {
                return tableData.size();
            }

            public Object getValueAt(int row, int column) {
                // The table has a single column, so column is ignored.
                return tableData.get(row);
            }

            public String getColumnName(int column) {
                return "Annotation type";
            }

            /**
             * Returns the values from the internal model
             *
             * @param rows The rows to return
             * @return The internal values
             */
            public String[] getValues(int[] rows) {
                // Indices refer to rows of the current list, as taken from the table selection;
                // values come back in the same order as rows.
                String[] values = new String[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    values[i] = tableData.get(rows[i]);
                }
                return values;
            }

            /**
             * Removes the selected rows from the table
             *
             * @param rows The rows to remove
             */
            public void remove(int[] rows) {
                List<Integer> list = new ArrayList<Integer>();
                for (int row : rows) {
                    list.add(row);
                }
                // Remove from the highest index down so earlier removals don't shift later ones
                Collections.sort(list, new Comparator<Integer>() {
                    public int compare(Integer a, Integer b) {
                        return -a.compareTo(b);
                    }
                });

                for (int row : list) {
                    if (row < 0 && row >= tableData.size()) {
                        throw new IndexOutOfBoundsException("Row (" + row + ") should be between 0 and " + (tableData.size() - 1));
                    }
                    // row is an int, so this removes by index, not by value.
                    tableData.remove(row);
                }
                // A single change event after all removals lets the table redraw once.
                fireTableDataChanged();
            }

            /**
             * Adds rows to the table
             *
             * @param rows The rows to add
             */
            public void add(String[] rows) {
                // Appended in the given order, with no check for duplicates.
                for (String text : rows) {
                    tableData.add(text);
                }
                fireTableDataChanged();
            }
        }
    }
}
