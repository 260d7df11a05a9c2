/*
 * Shows an object's history as a table of entries with a details pane below it, where the selected
 * rows are rendered as description, version, user, parameters, an editable comment and the objects
 * the entry refers to. The editor reads the history through the shared hist field, so
 * initEditorInstance sets hist before it calls the superclass, and createTableModel builds its
 * model from it. Each selection change ends in updateDetails, which rebuilds the details pane and
 * hands the referenced objects to a single background thread. That thread resolves them and posts
 * loadedObject or failedToLoadObject back to the event thread to swap in the final widgets.
 * cleanupInner detaches the history listener and stops that thread.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.bioinformatics.PersistenceStructureResolver;
import com.zalvevio.api.clc.plugins.editors.table.GeneralTableEditor;
import com.zalvevio.api.clc.print.PrintDialog;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.clc.print.fo.HistoryPrinter;
import com.zalvevio.api.clc.print.fo.HistoryPrinterGraphical;
import com.zalvevio.api.clc.util.ColorToolsInternal;
import com.zalvevio.api.free.datatypes.BusyClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcStackListener;
import com.zalvevio.api.free.datatypes.framework.history.History;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.components.HyperLinkLabel;
import com.zalvevio.api.free.gui.components.JTextAreaNotPasteable;
import com.zalvevio.api.free.gui.components.ScrollPaneTools;
import com.zalvevio.api.free.gui.dialog.EditDialog;
import com.zalvevio.api.free.gui.focus.ClcFocusScrollPane;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.datatypes.search.PersistenceModelSearchObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.apache.commons.text.StringEscapeUtils;

// CHECKSTYLE:OFF
public final class HistoryEditor extends GeneralTableEditor {
    /**
     * canEdit rejects these types, and through isAssignableFrom it also rejects any subclass of
     * them.
     */
    private static final Collection<Class<?>> UNSUPPORTED_FOR_TYPES = Arrays.asList(FileObject.class, BusyClcObject.class, FolderObject.class, PersistenceModelSearchObject.class);
    /**
     * The table goes in the top half and the scrollable details pane in the bottom half.
     */
    private final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

    private ClcObject[] objects;
    private History hist;
    private ClcStackListener<HistoryEntry> slistener;
    /**
     * GridBagConstraints keeps this Insets object rather than a copy, so addHeadline's temporary
     * change to top reaches this field, which is why addHeadline sets top back to 2 afterwards.
     */
    private final Insets insets = new Insets(2, 2, 0, 2);
    /**
     * Present only when the object carries a String workflow name and a Double workflow version;
     * it decides whether the workflow side panel is added.
     */
    private Optional<WorkflowAnnotations> workflowAnnotations;
    /**
     * A single thread, so references are resolved one at a time in the order their runnables were
     * submitted; cleanupInner shuts it down.
     */
    private ExecutorService loadHistoryReferencesExecutor;
    /**
     * Holds the row selection as well as the data, and updateDetails reads the selection from
     * here.
     */
    private HistoryTableModel tableModel;
    /**
     * Emptied and refilled on every updateDetails call.
     */
    private JPanel detailsView;

    @Override
    protected void selectionMade() {
        // updateDetails reads whatever selection tableModel last recorded through rowsSelected.
        super.selectionMade();
        updateDetails();
    }

    @Override
    protected RepaintableTableModel createTableModel() {
        // Built once and then reused, so repeated calls return the same model; it wraps hist,
        // which must already be set.
        if (tableModel == null) {
            tableModel = new HistoryTableModel(hist);
        }
        return tableModel;
    }

    @Override
    public boolean canEdit(Class<?>[] types) {
        // Only a single non-null type can be edited, so null, an empty array or two types all give
        // false.
        if (types == null) {
            return false;
        }

        if (types.length != 1) {
            return false;
        }

        Class<?> type = types[0];

        // check not contained in UNSUPPORTED_FOR_TYPES
        for (Class<?> unsupportedType : UNSUPPORTED_FOR_TYPES) {
            // For example, a subclass of FolderObject matches here and is refused.
            if (unsupportedType.isAssignableFrom(type)) {
                return false;
            }
        }

        return true;
    }

    public String getSideTitle() {
        return getName();
    }

    public String getName() {
        return "History";
    }

    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/history");
    }

    public boolean isDefaultEditor() {
        return false;
    }

    @Override
    protected JComponent createModelView() {
        // Uses tableModel, so createTableModel must have run before this view is built.
        detailsView = new JPanel(new GridBagLayout());

        final ClcFocusScrollPane scrollPanel = new ClcFocusScrollPane(detailsView);
        // A width of 0 leaves the horizontal size to the split pane, and the height asks for room
        // to show several detail blocks.
        scrollPanel.setPreferredSize(new Dimension(0, 620));
        ScrollPaneTools.speedUpVerticalScrolling(scrollPanel);

        int rowCount = tableModel.getRowCount();
        // The table's share of extra height grows with the row count, capped at 0.8; 10 rows give
        // 0.1 + 0.2 = 0.3, and 35 or more rows reach the cap.
        splitPane.setResizeWeight(Math.min(0.8, 0.1 + rowCount * 0.02));
        splitPane.setTopComponent(super.createModelView());
        splitPane.setBottomComponent(scrollPanel);

        final JPanel outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());
        outerPanel.add(splitPane, BorderLayout.CENTER);

        // table SelectionMade not called when view is built.
        if (rowCount > 0) {
            table.setRowSelectionInterval(0, 0);
        }
        // Called directly so the pane is filled even with no rows, when it shows the "No entries
        // found" message instead of a selection.
        updateDetails();

        return outerPanel;
    }

    @Override
    public void initEditorInstance(WorkbenchManager manager, ClcObject[] models, Workspace ws) {

        // Kept for getEditingObjects and for the printer, which uses the first element.
        objects = models;
        // hist and workflowAnnotations are set before super.initEditorInstance so that anything
        // the superclass builds can already use them.
        hist = getObject().getHistory();
        workflowAnnotations = createWorkflowAnnotations(getObject());
        loadHistoryReferencesExecutor = Executors.newSingleThreadExecutor(r -> new Thread(r, "history-editor-load"));

        // repaint the table whenever there are changes
        slistener = new ClcStackListener<HistoryEntry>() {
            public void update(List<HistoryEntry> stackContents) {
                // The event spans every row and every column, so the table re-reads all values
                // whatever changed; the details pane is not rebuilt here.
                HistoryEditor.this.table.tableChanged(new TableModelEvent(HistoryEditor.this.table.getModel(), 0, Integer.MAX_VALUE, TableModelEvent.ALL_COLUMNS,
                        TableModelEvent.UPDATE));
            }
        };
        // The same listener instance is removed in cleanupInner.
        hist.addListener(slistener);

        super.initEditorInstance(manager, models, ws);

        // The workflow side panel appears only when both required annotations had the right types.
        if (workflowAnnotations.isPresent()) {
            addSidePanelView(new WorkflowInfoView(workflowAnnotations.get()));
        }
    }

    /**
     * Returns the version of the class
     *
     * @return the version of the class
     */
    public double getVersion() {
        return 1.0;
    }

    /**
     * Returns the key for the class.
     *
     * @return the key for the class.
     */
    public String getClassKey() {
        return getClass().getName();
    }

    /**
     * Returns the objects that this editor is allowed to edit.
     *
     * @return the objects that this editor is allowed to edit.
     */
    public ClcObject[] getEditingObjects(boolean isDragging) {
        // isDragging is ignored; the array passed to initEditorInstance is returned as is.
        return objects;
    }

    private void updateDetails() {
        // Cleared first so repeated calls don't stack old blocks under new ones.
        detailsView.removeAll();
        int[] selectedRows = tableModel.getSelectedRows();

        // A null array (no rowsSelected call yet) and an empty one are treated the same: no
        // selection.
        if (selectedRows != null && selectedRows.length > 0) {
            generateDetailsEntry(hist.getEntries(), selectedRows);
        } else if (tableModel.getRowCount() == 0) {
            detailsView.add(new JLabel("No entries found in history for this element"));
        } else {
            detailsView.add(new JLabel("Please select a log entry"));
        }

        // revalidate and repaint are needed because components were removed and added after the
        // pane was shown.
        detailsView.revalidate();
        detailsView.repaint();
    }

    /**
     * Adds one bold, shaded row and advances grid.gridy, so the next component lands on the
     * following row.
     */
    private static void addHeadline(final Container view, final GridBagConstraints grid, final String headline) {
        JLabel label = new JLabel(headline);
        label.setFont(label.getFont().deriveFont(Font.BOLD));

        label.setOpaque(true);
        label.setBackground(ColorToolsInternal.GENERIC_INACTIVE_BACKGROUND_COLOR);

        // A larger top gap separates this headline from the previous entry; restoring 2 matters
        // because grid.insets is the shared insets field.
        grid.insets.top = 5;
        view.add(label, grid);
        grid.insets.top = 2;
        grid.gridy++;
    }

    private static void addSimpleField(final Container view, final GridBagConstraints grid, final String key, final String value) {
        // The key goes into the HTML unescaped, and only the value is escaped so characters such
        // as < show literally; a null value prints as the text null, since escapeHtml4 returns
        // null.
        JLabel label = new JLabel("<html><b>" + key + ": </b>" + StringEscapeUtils.escapeHtml4(value) + "</html>");
        view.add(label, grid);
        grid.gridy++;
    }

    private void generateDetailsEntry(final List<HistoryEntry> entries, final int[] selectedRows) {
        // A one-column grid that stretches horizontally; every helper increments gridy so
        // components stack top to bottom.
        GridBagConstraints grid = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0);

        // One block per selected row, in the order of the array; a row index is used directly as
        // an index into the entry list, matching how HistoryTableModel reads rows.
        for (int selectedRow : selectedRows) {

            final HistoryEntry entry = entries.get(selectedRow);
            // The date here is the Date's own string form, unlike the table, which shows a
            // LocalDateTime.
            addHeadline(detailsView, grid, entry.getDescription() + " (" + entry.getDate() + ")");

            final String versionInfo = entry.getVersionInfo();

            // add version info
            if (versionInfo != null) {
                addSimpleField(detailsView, grid, "Version", versionInfo);
            }

            // add user
            addSimpleField(detailsView, grid, "User", entry.getUserName());

            // add Parameter
            final JLabel parameterLabel = new JLabel("<html><b>Parameters:</b></html>");
            detailsView.add(parameterLabel, grid);
            grid.gridy++;

            // A read-only, word-wrapping monospaced area whose background is matched to the pane,
            // so it reads like a label but its text can still be selected.
            final JTextAreaNotPasteable parameterArea = new JTextAreaNotPasteable();
            parameterArea.setEditable(false);
            parameterArea.setLineWrap(true);
            parameterArea.setWrapStyleWord(true);
            parameterArea.setFont(new Font("Monospaced", 0, 12));
            final String parameterString = entry.getSimpleParameterString();
            parameterArea.setText(parameterString);

            parameterArea.setBackground(detailsView.getBackground());
            detailsView.add(parameterArea, grid);
            grid.gridy++;

            // add comment
            JPanel commentPanel = new JPanel();
            commentPanel.setLayout(new GridBagLayout());

            String comment = entry.getComment();
            // The placeholder is only display text; the edit dialog opens with entry.getComment(),
            // which is still null in that case.
            if (comment == null) {
                comment = "No Comment";
            }

            final JLabel comp = new JLabel("<html><b>Comments:</b></html>");
            commentPanel.add(comp, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 2), 0, 0));
            final JTextAreaNotPasteable commentArea = new JTextAreaNotPasteable();
            commentArea.setEditable(false);
            commentArea.setLineWrap(true);
            commentArea.setWrapStyleWord(true);
            commentArea.setFont(new Font("Monospaced", 0, 12));
            commentArea.setBackground(detailsView.getBackground());

            commentArea.setText(comment);

            // The entry is the link object, so linkClicked receives it and casts it back to
            // HistoryEntry.
            final HyperLinkLabel editLabel = new HyperLinkLabel(entry, "Edit") {
                private static final long serialVersionUID = -209969122324165177L;

                @Override
                protected void linkClicked(Object link) {
                    super.linkClicked(link);
                    final EditDialog dialog = new EditDialog(manager.getCurrentMainFrame(), ((HistoryEntry) link).getComment(), "Edit Comment") {
                        private static final long serialVersionUID = 8299445701649972691L;

                        @Override
                        protected void confirmPressed() {
                            super.confirmPressed();
                            // Editing
                            String text = getText();
                            ((HistoryEntry) link).setComment(text);
                            // The text area is updated in place because the details pane is not
                            // rebuilt after an edit.
                            commentArea.setText(text);
                            // Mark the object as modified
                            getObject().setDirty(true);
                        }
                    };
                    dialog.setVisible(true);
                }
            };
            // Row 0 holds the label, the Edit link and an empty label with weightx 1 that takes
            // the spare width, keeping the first two at the left; row 1 is the comment area
            // spanning all three columns.
            commentPanel.add(editLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            commentPanel.add(new JLabel(), new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            commentPanel.add(commentArea, new GridBagConstraints(0, 1, 3, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            detailsView.add(commentPanel, grid);

            grid.gridy++;

            // add object references
            List<String> refObjs = entry.getReferredObjects();
            // The "Originates from" section is added only when the entry lists at least one
            // reference.
            if ((refObjs != null) && (refObjs.size() > 0)) {
                detailsView.add(new JLabel("<html><b>Originates from: </b>"), grid);
                grid.gridy++;
                int counter = 0;

                // We make this collection, so we have a list of the references we wish to load.
                // We use this collection to load the persistence-structures in a asynchronous way
                Collection<ObjectWidgets> toLoad = new ArrayList<>();

                for (String id : refObjs) {
                    // counter runs from 0 and the test is <=, so up to 101 references get panels;
                    // with 150 references the 102nd reaches the else branch, adds the note and
                    // stops.
                    if (counter <= 100) {
                        ObjectWidgets widgets = new ObjectWidgets(entry, id);
                        //
                        // Store the reference, so we know which object we want to load.
                        //
                        toLoad.add(widgets);

                        JPanel referredPanel = widgets.getReferredPanel();
                        detailsView.add(referredPanel, grid);
                        // Each panel first shows the browse icon and the stored name, so something
                        // is visible before the background lookup finishes.
                        widgets.repaintPanel();
                        grid.gridy++;
                        counter++;
                    } else {
                        detailsView.add(new JLabel("More than 100.. The rest will not be shown"), grid);
                        // The empty label with weighty 1 and fill BOTH takes up leftover vertical
                        // space below the note.
                        grid.weighty = 1;
                        grid.gridy++;
                        grid.fill = GridBagConstraints.BOTH;
                        detailsView.add(new JLabel(), grid);
                        break;
                    }
                }
                //
                // The persistence-structures' human readable names and icons are loaded off the EDT.
                //
                loadHistoryReferencesExecutor.execute(new LoadRunnable(toLoad));
            }
        }

        // The final filler absorbs the leftover height so the rows stay packed at the top of the
        // pane.
        grid.fill = GridBagConstraints.BOTH;
        grid.weighty = 1;
        final JLabel fillerLabel = new JLabel();
        detailsView.add(fillerLabel, grid);
    }

    //
    // Stops listening to the history and stops the background loading of references.
    //
    @Override
    protected void cleanupInner() {
        super.cleanupInner();
        // Both fields are null-checked because cleanup can run when initEditorInstance has not set
        // them.
        if (hist != null) {
            hist.removeListener(slistener);
        }
        if (loadHistoryReferencesExecutor != null) {
            // shutdownNow interrupts a running load, and LoadRunnable also checks isCleanedUp
            // after each lookup.
            loadHistoryReferencesExecutor.shutdownNow();
        }
    }

    /**
     * Runs on the event thread through invokeLater from LoadRunnable, after a reference has
     * resolved.
     */
    private void loadedObject(ObjectWidgets widgets, PersistenceStructure ps) {
        //
        // We have now loaded the persistence-structure and can therefore use both the human readable name and icon
        //
        JLabel iconLabel = widgets.getIconLabel();
        iconLabel.setIcon(ps.getIcon());

        //
        // We remove the old object-label, which holds the stored name, and replace it with a
        // NavigateLabel, which navigates to the object as the user clicks on it
        //
        JPanel referredPanel = widgets.getReferredPanel();
        final JLabel objectLabel = widgets.getObjectLabel();
        // The object label is the last component, so adding the replacement keeps the order
        // spacer, icon, name.
        referredPanel.remove(objectLabel);
        NavigateToObjectLabel newObjectLabel = new NavigateToObjectLabel(ps, widgets);
        newObjectLabel.setToolTipText("Selects the element in the Navigation Area");
        referredPanel.add(newObjectLabel);
        widgets.setObjectLabel(newObjectLabel);

        //
        // Adding navigation to history-label. The user can navigate directly to the history of the component.
        //
        NavigateToHistoryLabel historyLabel = new NavigateToHistoryLabel(ps, widgets);
        // The panel ends as spacer, icon, object link, " (", history link, ")".
        referredPanel.add(new JLabel(" ("));
        referredPanel.add(historyLabel);
        referredPanel.add(new JLabel(")"));
        widgets.repaintPanel();
    }

    /**
     * Called from LoadRunnable when a reference can't be resolved, and from NavigateLabel when a
     * click can't load the object.
     */
    private void failedToLoadObject(ObjectWidgets widgets) {
        JLabel iconLabel = widgets.getIconLabel();
        iconLabel.setIcon(IconLoader.loadIcon("editors/missing_element_16_n_p.png"));
        iconLabel.setToolTipText("The element cannot be found in the navigation area and has probably been deleted");

        final JLabel newObjectLabel = new JLabel();
        HistoryEntry entry = widgets.getEntry();
        String objectId = widgets.getObjectId();
        // Falls back to "Element is deleted" when the entry stored no name for this id.
        String name = entry.getReferredObjectsNameMap().get(objectId);

        if (name != null) {
            newObjectLabel.setText(name);
        } else {
            newObjectLabel.setText("Element is deleted");
        }

        newObjectLabel.setToolTipText("The element cannot be found in the navigation area and has probably been deleted");
        newObjectLabel.setForeground(Color.red);

        widgets.setObjectLabel(newObjectLabel);
        // rebuildPanel clears the panel first, so any navigation links added by loadedObject are
        // dropped and only the spacer, the missing icon and the red label remain.
        widgets.rebuildPanel();
    }

    @Override
    public void doPrint() {
        int options = 1;
        // Each confirm or preview calls createPrinter again, so the printout reflects the history
        // at that moment.
        PrintDialog pDialog = new PrintDialog(getManager().getCurrentMainFrame(), new PrintSetting[] {PrintSetting.VIEW, PrintSetting.CANVAS}, getManager(),
                "Print", "PrintGraphics", options) {
            private static final long serialVersionUID = 1L;

            private HistoryPrinterGraphical getPrinter() {
                return createPrinter();
            }

            protected void confirmPressed() {
                super.confirmPressed();
                getPrinter().print();
            }

            // Preview requested
            public void previewPressed() {
                super.previewPressed();
                getPrinter().preview();
            }
        };
        pDialog.setVisible(true);
    }

    private HistoryPrinterGraphical createPrinter() {
        // The entries are placed in reverse order; for entries [a, b, c] the printer gets [c, b,
        // a].
        HistoryEntry[] entries = hist.getEntries().toArray(new HistoryEntry[0]);
        HistoryPrinter.PrintableHistoryEntry[] printerEntries = new HistoryPrinter.PrintableHistoryEntry[entries.length];
        for (int i = 0; i < entries.length; i++) {
            printerEntries[i] = HistoryPrinter.createPrintableHistoryEntry(getObject(), entries[entries.length - i - 1], true);
        }
        // The printer is built for the first edited object only.
        return new HistoryPrinterGraphical(objects[0], printerEntries, manager);
    }

    public String getClcHelpId() {
        return "history_editor";
    }

    public int getPreferredLocation() {
        return 89;
    }

    @Override
    protected void handleDoubleClick(int viewRow, int viewColumn) {
        // Do nothing when double clicking on the table
    }

    private Optional<WorkflowAnnotations> createWorkflowAnnotations(ClcObject object) {
        // The name must be a String and the version a Double; a version stored as any other type
        // yields no annotations.
        Object name = object.getAnnotation("workflow-name");
        Object version = object.getAnnotation("workflow-version");
        if (name instanceof String && version instanceof Double) {
            WorkflowAnnotations annotations = new WorkflowAnnotations((String) name, (double) version);
            Object buildId = object.getAnnotation("workflow-buildid");
            // The build id is optional, and a value that is not a String is ignored.
            if (buildId instanceof String buildIdStr) {
                annotations.setBuildId(buildIdStr);
            }
            return Optional.of(annotations);
        }
        return Optional.empty();
    }

    /**
     * Just to have a easy way to pass around the workflow annotations
     */
    static class WorkflowAnnotations {
        final String name;
        final double version;
        /**
         * Stays null unless the workflow build id annotation was a String.
         */
        String buildId;

        WorkflowAnnotations(String name, double version) {
            this.name = name;
            this.version = version;
        }

        public void setBuildId(String buildId) {
            this.buildId = buildId;
        }
    }

    //
    // A container class which holds all of the widgets
    //
    private static class ObjectWidgets {
        private final HistoryEntry entry;
        private final String objectId;
        private final JPanel referredPanel;
        private final JLabel iconLabel;
        /**
         * Not final, because loadedObject and failedToLoadObject replace this label.
         */
        private JLabel objectLabel;

        public ObjectWidgets(HistoryEntry entry, String objectId) {
            referredPanel = new JPanel();
            iconLabel = new JLabel(" ");
            objectLabel = new JLabel();
            this.entry = entry;
            this.objectId = objectId;
            iconLabel.setIcon(IconLoader.loadIcon("actions/browse_16_n_p.png"));
            FlowLayout flowl = new FlowLayout(FlowLayout.LEFT);
            // A horizontal gap of 0 makes the components touch, and the leading spaces label from
            // rebuildPanel provides the indent.
            flowl.setHgap(0);
            referredPanel.setLayout(flowl);
            // Without a stored name the label stays blank until the lookup completes.
            String name = entry.getReferredObjectsNameMap().get(objectId);
            if (name != null) {
                objectLabel.setText(name);
            }

            rebuildPanel();
        }

        /**
         * Re-adds the spacer, the icon and the current objectLabel in that fixed order, so calling
         * setObjectLabel and then rebuildPanel swaps in the new label.
         */
        public void rebuildPanel() {
            referredPanel.removeAll();
            referredPanel.add(new JLabel("                  "));
            referredPanel.add(iconLabel);
            referredPanel.add(objectLabel);
            repaintPanel();
        }

        /**
         * Needed after any change to the panel's children so the layout and the display refresh.
         */
        public void repaintPanel() {
            referredPanel.revalidate();
            referredPanel.repaint();
        }

        public HistoryEntry getEntry() {
            return entry;
        }

        public String getObjectId() {
            return objectId;
        }

        public JPanel getReferredPanel() {
            return referredPanel;
        }

        public JLabel getIconLabel() {
            return iconLabel;
        }

        public JLabel getObjectLabel() {
            return objectLabel;
        }

        public void setObjectLabel(final JLabel objectLabel) {
            this.objectLabel = objectLabel;
        }
    }

    /**
     * Resolves the referred objects in the background and updates their widgets.
     */
    private class LoadRunnable implements Runnable {
        private final Collection<ObjectWidgets> toLoad;
        /**
         * The sources passed to the resolver for each reference: the persistence model and the
         * reference.
         */
        private final Collection<PersistenceStructureResolver.ResolveSource> resolveSources = Arrays.asList(PersistenceStructureResolver.ResolveSource.PERSISTENCE_MODEL,
                PersistenceStructureResolver.ResolveSource.REFERENCE);

        public LoadRunnable(final Collection<ObjectWidgets> toLoad) {
            this.toLoad = toLoad;
        }

        /**
         * Loops through all the values in toLoad, where each value contains the reference of the object.
         * We then invokeLater the loadedObject method.
         */
        public void run() {
            // Lookups run one after another on the loader thread; widget changes are posted to the
            // event thread because Swing components must be touched only there.
            for (ObjectWidgets each : toLoad) {
                String objectId = each.getObjectId();
                PersistenceModel pm = getObject().getPersistenceModel();

                PersistenceStructureResolver.ResolvedPersistenceStructure fetched = PersistenceStructureResolver.resolveUsing(objectId, pm, resolveSources);

                // Checked after each lookup, which may take a while, so no updates are posted once
                // the editor has been cleaned up.
                if (isCleanedUp()) {
                    return;
                }

                if (fetched != null) {
                    final PersistenceStructure ps = fetched.getPersistenceStructure();
                    // Update the widgets on the EDT
                    SwingUtilities.invokeLater(() -> loadedObject(each, ps));

                } else {
                    SwingUtilities.invokeLater(() -> failedToLoadObject(each));
                }
            }
        }

    }

    /**
     * Creates a JLabel, which is clickable.
     */
    private abstract class NavigateLabel extends HyperLinkLabel {

        private static final long serialVersionUID = 1L;
        private final PersistenceStructure ps;
        private final ObjectWidgets widgets;

        public NavigateLabel(final PersistenceStructure ps, final ObjectWidgets widgets, final String caption) {
            super(ps.getId(), caption);
            this.ps = ps;
            this.widgets = widgets;
        }

        @Override
        protected void linkClicked(Object link) {
            super.linkClicked(link);

            ClcObject o = null;
            try {
                PersistenceModelManager pmm = PersistenceModelManager.getInstance();
                String id = ps.getId();
                PersistenceModel pm = getObject().getPersistenceModel();
                PersistenceStructure loadedPs = pmm.fetch(id, pm);
                o = loadedPs.getObject();
            } catch (PersistenceException e) {
                // treated as not found below
            }

            if (o != null) {
                objectClicked(o);
            } else {
                failedToLoadObject(widgets);
            }
        }

        /**
         * Subclasses decide what happens with the loaded object.
         */
        protected abstract void objectClicked(ClcObject object);
    }

    /**
     * Label which navigates to an object
     */
    private class NavigateToObjectLabel extends NavigateLabel {
        private static final long serialVersionUID = 1L;

        public NavigateToObjectLabel(final PersistenceStructure ps, final ObjectWidgets widgets) {
            super(ps, widgets, ps.getName());
        }

        @Override
        protected void objectClicked(final ClcObject object) {
            // Selects the object in the navigator of the current workspace.
            manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator().setSelectedStructure(object);
        }

    }

    /**
     * Label which navigates to the object's history
     */
    private class NavigateToHistoryLabel extends NavigateLabel {
        private static final long serialVersionUID = 1L;

        public NavigateToHistoryLabel(final PersistenceStructure ps, final ObjectWidgets widgets) {
            super(ps, widgets, "history");
        }

        @Override
        protected void objectClicked(final ClcObject object) {
            // Opens a separate HistoryEditor on the referenced object in the current workspace.
            HistoryEditor editor = new HistoryEditor();
            ClcObject[] objects = {object};
            manager.getWorkspaceManager().getCurrentWorkspace().edit(objects, editor);
        }

    }

    /**
     * Table model showing the entries of a history.
     */
    static class HistoryTableModel extends RepaintableTableModel {

        private static final long serialVersionUID = 3889531530962090541L;
        private static final int COLUMN_INDEX_DESCRIPTION = 0;
        private static final int COLUMN_INDEX_USERNAME = COLUMN_INDEX_DESCRIPTION + 1;
        private static final int COLUMN_INDEX_DATE = COLUMN_INDEX_USERNAME + 1;
        private static final int COLUMN_INDEX_VERSION = COLUMN_INDEX_DATE + 1;
        private final History history;
        private int[] selectedRows;

        HistoryTableModel(final History history) {
            this.history = history;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // The row index is used directly as an index into the entry list.
            final HistoryEntry entry = history.getEntries().get(rowIndex);
            switch (columnIndex) {
                case COLUMN_INDEX_DESCRIPTION:
                    return entry.getDescription();
                case COLUMN_INDEX_USERNAME:
                    return entry.getUserName();
                case COLUMN_INDEX_DATE:
                    // Converted from Date to LocalDateTime in the system time zone, which matches
                    // the class reported by getColumnClass for this column.
                    return LocalDateTime.ofInstant(entry.getDate().toInstant(), ZoneId.systemDefault());
                case COLUMN_INDEX_VERSION:
                    return entry.getVersionInfo();
                default:
                    // Any column index outside 0 to 3 shows "N/A".
                    return "N/A";
            }
        }

        @Override
        public int getRowCount() {
            return history.getEntries().size();
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case COLUMN_INDEX_DESCRIPTION:
                    return "Description";
                case COLUMN_INDEX_USERNAME:
                    return "User";
                case COLUMN_INDEX_DATE:
                    return "Date";
                case COLUMN_INDEX_VERSION:
                    return "Version";
                default:
                    return "N/A";
            }
        }

        @Override
        public int getColumnCount() {
            return 4;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == COLUMN_INDEX_DATE) {
                return LocalDateTime.class;
            }
            return String.class;
        }

        @Override
        public void rowsSelected(final int[] rowsSelected) {
            // The array is stored as given; it is null until the first call, a case updateDetails
            // handles.
            selectedRows = rowsSelected;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }

        @Override
        public int getTableSelectionMode() {
            // Multiple ranges can be selected, and generateDetailsEntry then shows one block per
            // selected row.
            return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
        }
    }

    /**
     * Builds its panel lazily on first use and keeps it; later getComponent and updateUI calls
     * return or keep the same panel. The name and build id are HTML-escaped, while the version is
     * concatenated as a double, so 2 shows as 2.0.
     */
    static final class WorkflowInfoView extends SidePanelView {
        private static final long serialVersionUID = -2781586752567179087L;
        private final WorkflowAnnotations workflowAnnotations;

        private JPanel panel = null;

        public WorkflowInfoView(WorkflowAnnotations workflowAnnotations) {
            super(new WorkflowInfoModel());
            this.workflowAnnotations = workflowAnnotations;
            // The panel starts expanded.
            getModel().setExpanded(true);
        }

        private void createUI() {
            if (panel == null) {
                panel = new JPanel();
                panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
                panel.add(Box.createRigidArea(new Dimension(3, 0))); // indentation from left edge
                panel.add(new JLabel("<html><b>Name:</b><br>" + StringEscapeUtils.escapeHtml4(workflowAnnotations.name) + "</html>"));
                panel.add(Box.createRigidArea(new Dimension(0, 5)));
                panel.add(new JLabel("<html><b>Version:</b><br>" + workflowAnnotations.version + "</html>"));
                // The build row appears only when Null.isEmpty reports the build id as non-empty.
                if (!Null.isEmpty(workflowAnnotations.buildId)) {
                    panel.add(Box.createRigidArea(new Dimension(0, 5)));
                    panel.add(new JLabel("<html><b>Build:</b><br>" + StringEscapeUtils.escapeHtml4(workflowAnnotations.buildId) + "</html>"));
                }
            }
        }

        @Override
        public JComponent getComponent() {
            createUI();
            return panel;
        }

        public void updateUI(final SidePanelModel model) {
            createUI();
        }
    }

    /**
     * Nothing is persisted: loadModel ignores the given state and saveModel returns a new State
     * with nothing added.
     */
    static final class WorkflowInfoModel extends SidePanelModel {
        public WorkflowInfoModel() {
            super("Workflow details");
        }

        public String getId() {
            // Fixed id for this side panel model.
            return "WorkflowInfo";
        }

        protected void loadModel(com.zalvevio.api.base.util.State state) {}

        protected com.zalvevio.api.base.util.State saveModel() {
            return new com.zalvevio.api.base.util.State();
        }
    }
}
// CHECKSTYLE:ON
