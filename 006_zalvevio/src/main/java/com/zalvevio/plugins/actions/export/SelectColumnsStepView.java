/*
 * Provides the column-selection page: a checkbox that exports the table as currently shown, a
 * scrollable list of one checkbox per column, and buttons that apply preset selections. updateUI
 * reloads the column list on a background thread whenever the sorted input objects or the
 * execution environment change. Only the newest loader is allowed to rebuild the checkboxes, on
 * the Swing event thread. While a load runs, the buttons are disabled and the page cannot be
 * committed. commit builds the view table at most once and caches it, records it or clears it in
 * the model, and then stores the ticked column names.
 */
package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.SimpleTableClcObject;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * View for the SelectColumnsStepModel, used to select column from a range of input files to include in the final exported file.
 * Creates a GUI where the user can select columns from a JCheckBox list.
 * Also contains a set of buttons which can be used to recreate default selection/selection from previous exports.
 */
class SelectColumnsStepView extends ClcWizardStepView {
    private final SelectColumnsStepModel model;
    /**
     * Called from commit at most until it returns a non-null table; it yields null when no table
     * editor is open.
     */
    private final Supplier<SimpleTableClcObject> viewTableSupplier;
    private final ClcWizardStepLayout layout = new ClcWizardStepLayout();
    private final JPanel checkBoxPanel = new JPanel(new GridBagLayout());
    private final JPanel buttonPanel = new JPanel(new GridBagLayout());
    /**
     * The last sorted input array, kept for comparison; it starts null so the first updateUI
     * always triggers a load.
     */
    private ClcObject[] inputObjects;
    private boolean localEnv;
    /**
     * Identifies the newest loader thread; results from any older thread are discarded when they
     * arrive.
     */
    private Thread latestLoadHeadersAndUpdateUI;
    private JCheckBox exportView;
    /**
     * Cached after the first successful creation and never cleared, so later commits reuse the
     * same snapshot.
     */
    private SimpleTableClcObject viewTable;

    public SelectColumnsStepView(SelectColumnsStepModel model,
                                 Supplier<SimpleTableClcObject> viewTableSupplier) {
        super(model);
        this.model = model;
        this.viewTableSupplier = viewTableSupplier;
        this.inputObjects = null;
        setupMainPanel();
        createButtonPanel();
    }

    private void setupMainPanel() {
        JScrollPane scrollPane = new JScrollPane(checkBoxPanel);

        JPanel exportViewPanel = new JPanel(new BorderLayout());
        setupExportViewCheckBox();
        exportViewPanel.add(exportView, BorderLayout.BEFORE_LINE_BEGINS);

        layout.addComponentGroup("Export View", exportViewPanel, 2);
        layout.addComponentGroup("Select columns: ", scrollPane, 1);
        layout.addComponentGroup("Predefined column sets: ", buttonPanel, 2);
    }

    private void setupExportViewCheckBox() {
        exportView = new JCheckBox("Export table as currently shown");
        exportView.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The flag is written to the model at once. While view export is selected, the
                // per-column checkboxes and preset buttons are disabled because they do not apply.
                model.setExportView(exportView.isSelected());
                for (Component c : checkBoxPanel.getComponents()) {
                    c.setEnabled(!exportView.isSelected());
                }
                for (Component c : buttonPanel.getComponents()) {
                    c.setEnabled(!exportView.isSelected());
                }
            }
        });

        updateExportViewCheckBox();
    }

    private void updateExportViewCheckBox() {
        // Usable only when the open editor is a table and execution is local.
        exportView.setEnabled(model.editorIsTable() && model.isLocalExecutionEnvironment());

        if (!exportView.isEnabled()) {
            // The environment message takes precedence: a non-local run that also lacks a table
            // editor shows the server/grid tooltip.
            if (!model.isLocalExecutionEnvironment()) {
                exportView.setToolTipText("This option is not available when running on server or grid. " +
                        "Change the execution environment to 'Workbench' to use this feature.");
            } else {
                exportView.setToolTipText("This option is disabled because the current open editor is not a table.");
            }
        } else {
            exportView.setToolTipText("This will export the table as shown in the active view, including any filtering, " +
                    "sorting, and dynamically added columns.");
        }
    }

    public boolean commit() {
        boolean commited = true;
        boolean exportSelected = exportView.isSelected();

        // The snapshot is built under a busy dialog, only when view export is chosen and nothing
        // is cached yet.
        if (exportSelected && viewTable == null) {
            BusyDialog.showBusyMessage("Creating table", WorkbenchManager.getSharedInstance().getCurrentMainFrame(), true,
                    () -> viewTable = viewTableSupplier.get(), true);
        }

        if (exportSelected) {
            // Commit fails when view export is chosen but no table could be produced, for example
            // when the open editor is not a table.
            if (viewTable == null) {
                commited = false;
            } else {
                model.setViewObject(viewTable);
            }
        } else {
            model.setViewObject(null);
        }

        // Runs whether or not the commit succeeded, so the checkbox state is always written to the
        // model.
        saveSelectionToModel();
        return commited;
    }

    public void updateUI() {
        updateExportViewCheckBox();

        ClcObject[] inputObjects = model.getInputObjects();

        // Ensure objects are sorted by ID
        Arrays.sort(inputObjects, new Comparator<ClcObject>() {
            @Override
            public int compare(ClcObject o1, ClcObject o2) {
                return o1.getId().compareTo(o2.getId());
            }
        });

        if (!Arrays.equals(inputObjects, this.inputObjects) || localEnv != model.isLocalExecutionEnvironment()) {
            this.inputObjects = inputObjects;
            localEnv = model.isLocalExecutionEnvironment();

            checkBoxPanel.removeAll();
            checkBoxPanel.add(new JLabel("Loading columns, this may take a while..."));

            // The button panel is rebuilt because the "Active View" button exists only while an
            // editor is open.
            createButtonPanel();
            setButtonsEnabled(false);
            // Committing stays blocked until the loader thread has put the checkboxes in place.
            model.setIsCommitable(false);

            Thread loadHeadersAndUpdateUI = new LoadHeadersAndUpdateUIThread();
            latestLoadHeadersAndUpdateUI = loadHeadersAndUpdateUI;
            loadHeadersAndUpdateUI.start();
        }
    }

    private class LoadHeadersAndUpdateUIThread extends Thread {
        public void run() {
            // Runs off the event thread, since reading column models from the exporter may be
            // slow. Passing false lets the open editor's visible columns decide the initial ticks.
            final Map<String, Boolean> map = model.getColumnsAndVisibilityFromInputObjects(false, localEnv);

            Runnable updateUI = new Runnable() {
                public void run() {
                    // A newer updateUI may have started another loader in the meantime; only the
                    // latest one may touch the panel.
                    if (LoadHeadersAndUpdateUIThread.this == latestLoadHeadersAndUpdateUI) {
                        // Each checkbox goes in column 0 with gridy incremented, so the columns
                        // stack one per row in map iteration order.
                        GridBagConstraints g = new GridBagConstraints();
                        g.fill = GridBagConstraints.HORIZONTAL;
                        g.gridx = 0;
                        g.gridy = 0;
                        checkBoxPanel.removeAll();

                        for (Map.Entry<String, Boolean> entry : map.entrySet()) {
                            String column = entry.getKey();
                            boolean selected = entry.getValue();
                            JCheckBox checkBox = new JCheckBox(column, selected);
                            checkBoxPanel.add(checkBox, g);
                            g.gridy++;
                        }

                        setButtonsEnabled(true);
                        model.setIsCommitable(true);
                        model.fireModelChanged();

                        checkBoxPanel.repaint();
                        getUI().validate();
                    }
                }
            };

            // Swing components must be changed on the event dispatch thread, so the rebuild is
            // queued there.
            SwingUtilities.invokeLater(updateUI);
        }
    }

    /**
     * Decides, from a checkbox's label, whether a preset button should tick that column.
     */
    interface DisplayChecker {
        public boolean display(String columnName);
    }

    private void setButtonsEnabled(boolean enabled) {
        // Only JButtons are toggled; any other component in the panel is left alone.
        for (Component button : buttonPanel.getComponents()) {
            if (button instanceof JButton) {
                ((JButton) button).setEnabled(enabled);
            }
        }
    }

    private JButton createButton(String name, final JPanel panel,
                                 final DisplayChecker displayChecker) {
        JButton button = new JButton(name);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Every checkbox in the panel is set to the checker's answer for its label. Other
                // components are skipped.
                for (Component comp : panel.getComponents()) {
                    if (comp instanceof JCheckBox checkBox) {
                        checkBox.setSelected(
                                displayChecker.display(checkBox.getText())
                        );
                    }
                }
            }
        });

        return button;
    }

    private void createButtonPanel() {
        buttonPanel.removeAll();

        // Select all
        JButton selectAll = createButton("All", checkBoxPanel,
                new DisplayChecker() {
                    public boolean display(String name) {
                        return true;
                    }
                });

        // Deselect all
        JButton deselectAll = createButton("None", checkBoxPanel,
                new DisplayChecker() {
                    public boolean display(String name) {
                        return false;
                    }
                });

        // reset to default
        JButton resetToDefault = createButton("Default", checkBoxPanel,
                new DisplayChecker() {
                    // The default map is computed on the first click and then reused for every
                    // later click of this button instance.
                    Map<String, Boolean> map = null;

                    public boolean display(String name) {
                        if (map == null) {
                            // Passing true ignores the editor, so ticks come from the exporter's
                            // default columns, or true where no default is defined.
                            map = model.getColumnsAndVisibilityFromInputObjects(true, model.isLocalExecutionEnvironment());
                        }
                        return map.get(name);
                    }
                });

        // set to last export
        JButton setToLast = createButton("Last export", checkBoxPanel,
                new DisplayChecker() {
                    Set<String> set = null;
                    public boolean display(String name) {
                        if (set == null) {
                            // The model's current column list is read once, on the first click,
                            // and cached in this button's checker.
                            set = CreateSet.from(model.getSelectedColumnNames());
                        }
                        return set.contains(name);
                    }
                });

        buttonPanel.add(selectAll);
        buttonPanel.add(deselectAll);
        buttonPanel.add(resetToDefault);
        buttonPanel.add(setToLast);

        // Whether an editor is open is checked only when the panel is built, which is why updateUI
        // rebuilds it.
        if (model.isEditorOpen()) {
            // reset to editor default
            JButton resetToEditorDefault = createButton("Active View", checkBoxPanel,
                    new DisplayChecker() {
                        Map<String, Boolean> map = null;

                        public boolean display(String name) {
                            if (map == null) {
                                map = model.getColumnsAndVisibilityFromInputObjects(false, model.isLocalExecutionEnvironment());
                            }
                            return map.get(name);
                        }
                    });
            resetToEditorDefault.setToolTipText("Selects the columns that are currently shown in the active view.");
            buttonPanel.add(resetToEditorDefault);
        }
    }

    private void saveSelectionToModel() {
        model.setExportView(exportView.isSelected());

        // When the whole view is exported, the stored column list is left unchanged.
        if (model.getExportView()) {
            return;
        }

        // Collects the labels of ticked checkboxes in panel order; non-checkbox components such as
        // the loading label are skipped.
        List<String> names = CreateList.of();
        for (Component c : checkBoxPanel.getComponents()) {
            if (c instanceof JCheckBox checkbox) {
                if (checkbox.isSelected())
                    names.add(checkbox.getText());
            }
        }
        model.setSelectedColumnNames(names);
    }

    public JComponent getUI() {
        return layout;
    }
}
