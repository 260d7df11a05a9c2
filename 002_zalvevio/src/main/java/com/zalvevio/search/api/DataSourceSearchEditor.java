/*
 * Shows a Search's results in a table below a criteria panel, and lets the user open or save the
 * objects behind chosen rows. Searching runs through SearchLauncher and SearchProcess, which fill
 * resultsModel on the event thread. Fetching runs through a FetchProcess subclass that calls the
 * data source's fetchObjects off the event thread: SaveProcess serves the buttons, menu and double
 * click, and an anonymous subclass serves drag and drop. initEditorInstance must set search and
 * dataSource before the table model, table listener and view are built, because all three read
 * them. On each selection change the data source decides whether Open, Save and its context
 * actions are enabled.
 */
package com.zalvevio.search.api;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.plugins.editors.table.GeneralTableEditor;
import com.zalvevio.api.clc.search.api.DataSource;
import com.zalvevio.api.clc.search.api.DataSourceContextAction;
import com.zalvevio.api.clc.search.api.DataSourceManager;
import com.zalvevio.api.clc.search.api.DataSourceUI;
import com.zalvevio.api.clc.search.api.Field;
import com.zalvevio.api.clc.search.api.FieldVisibility;
import com.zalvevio.api.clc.search.api.ListDataModel;
import com.zalvevio.api.clc.search.api.Search;
import com.zalvevio.api.clc.search.api.SearchResult;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.BusyClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.framework.datatransfer.ClcDataFlavors;
import com.zalvevio.api.free.framework.datatransfer.PersistenceStructureTransferHandler;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.SaveAsPanel;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.TableUtil;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DataSourceSearchEditor<T extends ClcObject> extends GeneralTableEditor {

    public static final String PLUGIN_GROUP = "free";
    private Search<T> search;
    /**
     * Package-private so SearchLauncher, SearchProcess and SearchResultsUpdater can reach the data
     * source; it is set in initEditorInstance.
     */
    DataSource<T> dataSource;
    /**
     * Replaced by buildTableModel each time createTableModel runs; SearchResultsUpdater puts new
     * rows in through this reference.
     */
    DataSourceSearchEditor<T>.SearchResultsTableModel resultsModel;
    /**
     * Stays null when the data source has no DataSourceUI; getContextActions turns that into an
     * empty list for loops.
     */
    private List<DataSourceContextAction> contextActions;
    /**
     * Overridden by the DataSourceUI, if there is one, and handed to the table through
     * SearchResultsTableModel.getTableSelectionMode.
     */
    private int selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
    /**
     * Downloads the selected results and opens them; passing a null container to fetchResults is
     * what makes the fetch open rather than save.
     */
    private final ClcAction openAction = new FetchAction() {

        private static final long serialVersionUID = 1L;

        @Override
        public int getPreferredMenuLocation() {
            return -2;
        }

        protected ClcIcon createIcon() {
            return new DefaultClcIcon("editoractions/download_and_open");
        }

        @Override
        public String getName() {
            return "Open";
        }

        protected void execute(ActionEvent actionevent) throws Exception {
            fetchResults(getSelectedResults(), null);
        }
    };

    /**
     * Asks for a target location first and fetches the selected results into it; if no single
     * location comes back, nothing is fetched.
     */
    private final ClcAction saveAction = new FetchAction() {

        private static final long serialVersionUID = 1L;

        @Override
        public int getPreferredMenuLocation() {
            return -1;
        }

        protected ClcIcon createIcon() {
            return new DefaultClcIcon("editoractions/download_and_save");
        }

        @Override
        public String getName() {
            return "Save";
        }

        protected void execute(ActionEvent actionevent) throws Exception {
            PersistenceContainer persistencecontainer = selectContainer();
            try {
                if (persistencecontainer != null) {
                    fetchResults(getSelectedResults(), persistencecontainer);
                }
            } catch (Exception e) {
                throw e;
            }
        }

        // Resolves the save target: the container of a chosen folder, or the parent of any other
        // chosen element. The result is null if the panel is not created or the selection is not
        // exactly one object; for example, picking two elements gives null.
        protected PersistenceContainer selectContainer() {
            PersistenceContainer persistencecontainer = null;
            SaveAsPanel saveaspanel = SaveAsPanel.getWizardLikeSavePanel(manager.getCurrentMainFrame(), new ClcObject[]{null}, manager, "Select location for element(s)", false, "");
            if (saveaspanel != null) {
                saveaspanel.register();
                ClcObject selectedObjects[] = saveaspanel.getSelectedObjects();
                if (selectedObjects != null && selectedObjects.length == 1) {
                    ClcObject selectedObject = selectedObjects[0];
                    if (selectedObject instanceof FolderObject) {
                        persistencecontainer = ((FolderObject) selectedObject).getPersistenceContainer();
                    } else {
                        persistencecontainer = selectedObject.getParent();
                    }
                }
                // The panel is deregistered and cleaned up after its selection is read, whether or
                // not a location was found.
                saveaspanel.deRegister();
                saveaspanel.cleanNavigators();
                saveaspanel.cleanup();
            }
            return persistencecontainer;
        }
    };

    /**
     * Passes the table's selected rows through getModelRows and then looks those indices up in
     * resultsModel; with nothing selected the list is empty.
     */
    final List<SearchResult> getSelectedResults() {
        int modelRows[] = getModelRows(table.getSelectedRows());
        return resultsModel.resultsAt(modelRows);
    }

    @Override
    public boolean isDefaultEditor() {
        return true;
    }

    @Override
    public String getClassKey() {
        return "DataSourceSearchEditor";
    }

    @Override
    public String getName() {
        return "Search View";
    }

    @Override
    protected ClcTable createTable() {
        ClcTable clctable = super.createTable();
        // Each selection change asks the data source whether the current results may be opened or
        // saved, applies that answer to Open, Save and every context action, and gives each
        // context action the new selection as its context.
        clctable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent listselectionevent) {
                boolean flag = dataSource.enableOpenSave(getSelectedResults());
                openAction.setEnabled(flag);
                saveAction.setEnabled(flag);
                for (DataSourceContextAction datasourcecontextaction : getContextActions()) {
                    datasourcecontextaction.setEnabled(flag);
                    datasourcecontextaction.setContext(getSelectedResults());
                }

            }
        });
        return clctable;
    }

    @Override
    protected void initEditorInstance(WorkbenchManager workbenchmanager, ClcObject[] objects, Workspace workspace) {
        // Relies on canEdit having admitted exactly one Search type, so objects[0] is the search
        // to show.
        search = (Search<T>) objects[0];
        dataSource = search.getDataSource();
        // A data source without a registered UI keeps contextActions null and the default
        // multiple-interval selection mode.
        DataSourceUI datasourceui = DataSourceManager.getInstance().getDataSourceUI(dataSource);
        if (datasourceui != null) {
            contextActions = datasourceui.createContextActions();
            selectionMode = datasourceui.getSelectionMode();

            for (DataSourceContextAction datasourcecontextaction : getContextActions()) {
                datasourcecontextaction.init(workbenchmanager);
                datasourcecontextaction.setEnabled(false);
            }

        }
        // Open and Save start disabled because nothing is selected yet; the selection listener
        // enables them later.
        openAction.init(workbenchmanager);
        saveAction.init(workbenchmanager);
        openAction.setEnabled(false);
        saveAction.setEnabled(false);
        // Called last so that search, dataSource and contextActions are already set if the
        // superclass builds the table model, table and view here, since those read them.
        super.initEditorInstance(workbenchmanager, objects, workspace);
    }

    private List<DataSourceContextAction> getContextActions() {
        if (contextActions == null) {
            return Collections.emptyList();
        } else {
            return contextActions;
        }

    }

    @Override
    public boolean canEdit(Class<?>[] classes) {
        // True only for a single class that is Search or a subtype of it; null or several classes
        // give false.
        return classes != null && classes.length == 1 && Search.class.isAssignableFrom(classes[0]);
    }

    @Override
    protected RepaintableTableModel createTableModel() {
        return buildTableModel(search);
    }

    /**
     * Builds three parallel lists with one entry per shown field, so that column i takes its type,
     * field and default visibility from index i of each. For example, field A visible by default
     * and field B not give visibility [true, false].
     */
    private RepaintableTableModel buildTableModel(Search<?> search1) {
        List searchResultFields = search1.getDataSource().getSearchResultFields();
        List<Field<?>> fieldList = new ArrayList<Field<?>>();
        List<Class<?>> typeList = new ArrayList<Class<?>>();
        List<Boolean> visibleList = new ArrayList<Boolean>();
        for (Field field : (List<Field>) searchResultFields) {
            FieldVisibility fieldvisibility = field.getVisibility();
            // Fields with any other visibility are not shown as columns
            switch (fieldvisibility) {
                case VISIBLE_BY_DEFAULT:
                    typeList.add(field.getType());
                    fieldList.add(field);
                    visibleList.add(true);
                    break;
                case NOT_VISIBLE_BY_DEFAULT:
                    typeList.add(field.getType());
                    fieldList.add(field);
                    visibleList.add(false);
                    break;
            }
        }

        resultsModel = new SearchResultsTableModel(typeList, fieldList, visibleList);
        return resultsModel;
    }

    @Override
    protected JComponent createModelView() {
        JComponent jcomponent = super.createModelView();
        JPanel jpanel = new JPanel();
        jpanel.setLayout(new BorderLayout());
        JComponent jcomponent1 = jcomponent;
        table.setToolTipText("<html>Drag and drop to download<br>Double click to download and view <br>Right click for options</html>");
        table.setDragEnabled(true);
        ListDataModel listdatamodel = search.getCriteria();
        List availableSearchCriteria = search.getDataSource().getAvailableSearchCriteria();
        // The launcher holds the same criteria model that the panel edits, so a search uses
        // whatever the panel contains when the search process runs.
        SearchLauncher searchlauncher = new SearchLauncher(this, listdatamodel);
        SearchCriteriaPanel searchcriteriapanel = new SearchCriteriaPanel(availableSearchCriteria, listdatamodel, searchlauncher);
        jpanel.add(searchcriteriapanel, "North");
        jpanel.add(jcomponent1, "Center");
        JPanel jpanel1 = new JPanel();
        jpanel1.add(new JButton(openAction));
        jpanel1.add(new JButton(saveAction));

        // Each button is built on the shared action object, so the enabling done by the selection
        // listener also shows on these buttons.
        for (DataSourceContextAction datasourcecontextaction : getContextActions()) {
            JButton jbutton2 = new JButton(datasourcecontextaction);
            jpanel1.add(jbutton2);
        }

        jpanel.add(jpanel1, "South");
        return jpanel;
    }

    /**
     * Starts a SaveProcess for the given results; with a null container it opens the fetched
     * objects instead of saving them.
     */
    protected void fetchResults(List<SearchResult> selectedResults, PersistenceContainer persistencecontainer) {
        ProgressMeasurer progressmeasurer = new ProgressMeasurer();
        // 0.0/0.0 is NaN, which FetchProcess.getProgress reports as -1 until a real progress value
        // is set.
        progressmeasurer.setProgress(0.0D / 0.0D);
        (new SaveProcess(this, getManager(), progressmeasurer, selectedResults, persistencecontainer)).start();
    }

    @Override
    protected TransferHandler getTransferHandler() {
        // Export-only handler: dragging rows offers a copy, and any drop onto the table is
        // refused.
        return new PersistenceStructureTransferHandler() {
            private static final long serialVersionUID = 8842532320492626554L;

            @Override
            public int getSourceActions(JComponent jcomponent) {
                // 1 is the value of TransferHandler.COPY.
                return 1;
            }

            @Override
            public boolean canImport(JComponent jcomponent, DataFlavor flavors[]) {
                return false;
            }

            protected void doImport(PersistenceStructure structures[]) {
            }

            @Override
            protected Transferable createTransferable(JComponent jcomponent) {
                return new Transferable() {

                    // Built once, when the transferable is created, so the drop gets the
                    // placeholder made for the rows selected at that moment.
                    final PersistenceStructure structures[] = getPersistenceStructures();

                    @Override
                    public Object getTransferData(DataFlavor dataflavor) throws UnsupportedFlavorException, IOException {
                        // Flavors are matched by identity against the two shared constants, and
                        // any other flavor throws.
                        if (dataflavor == ClcDataFlavors.PersistenceStructureFlavor) {
                            return structures;
                        }
                        if (dataflavor == DataFlavor.stringFlavor) {
                            // Plain-text requests receive the table contents as tab-separated
                            // values instead of objects.
                            return TableUtil.createSeparatedValuesString(DataSourceSearchEditor.this.table, "\t", true, true, true);
                        }
                        throw new UnsupportedFlavorException(dataflavor);
                    }

                    @Override
                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[]{ClcDataFlavors.PersistenceStructureFlavor, DataFlavor.stringFlavor};
                    }

                    @Override
                    public boolean isDataFlavorSupported(DataFlavor dataflavor) {
                        return ClcDataFlavors.PersistenceStructureFlavor == dataflavor || DataFlavor.stringFlavor == dataflavor;
                    }
                };
            }

            protected PersistenceStructure[] getPersistenceStructures() {
                // Returns a placeholder at once; onFetched fills in its contained objects after
                // the controlling fetch process has downloaded the selected results.
                final BusyClcObject busyModel = BusyClcObject.createNamed();
                busyModel.setControllingProcess(new FetchProcess(getManager(), new ProgressMeasurer(), getSelectedResults()) {

                    @Override
                    protected void onFetched(List<? extends T> list) {
                        busyModel.setContainedModel(list.toArray(new ClcObject[list.size()]));
                    }
                });
                return new ClcObject[]{busyModel};
            }
        };
    }

    /**
     * Shared base for Open and Save: it applies to any class and appears in menus but not in the
     * toolbar.
     */
    protected abstract class FetchAction extends ClcAction {

        private static final long serialVersionUID = 1L;

        @Override
        public double getVersion() {
            return 1.0D;
        }

        @Override
        public String getClassKey() {
            return "FetchAction";
        }

        @Override
        public boolean appliesTo(Class<?>[] classes) {
            return true;
        }

        @Override
        public boolean isInMenu() {
            return true;
        }

        public boolean isInToolBar() {
            return false;
        }
    }

    /**
     * Fetches a fixed list of results in the background: run asks the data source for the objects
     * and passes them to onFetched, which subclasses implement to open them, save them or fill a
     * drag placeholder.
     */
    abstract class FetchProcess extends ClcProcess {

        private final Activity activity;
        private final List<SearchResult> results;

        FetchProcess(ApplicationContext applicationcontext, Activity activity1, List<SearchResult> r) {
            super(applicationcontext);
            activity = activity1;
            results = r;
        }

        @Override
        public synchronized void start() {
            // The process is registered with the process area before it starts, and only when the
            // data source asks for that.
            if (dataSource.showFetchProcessInProcessArea()) {
                DataSourceSearchEditor.this.getManager().getProcessManager().addProcess(this);
            }
            super.start();
        }

        @Override
        public void cleanup() {
        }

        @Override
        public Icon getIcon() {
            return new DefaultClcIcon("actions/search_database");
        }

        @Override
        public boolean isSuspendable() {
            return false;
        }

        @Override
        public boolean isStoppable() {
            return true;
        }

        @Override
        public int getProgress() {
            // NaN becomes -1; any other value is scaled to a percentage and truncated, so 0.457
            // gives 45.
            return Double.isNaN(activity.getProgress()) ? -1 : (int) (activity.getProgress() * 100D);
        }

        @Override
        public String getDescription() {
            String s = activity.getCurrentActivity();
            String s1 = dataSource.getName();
            // With no current step the text is "Fetching from <source>"; with a step it is
            // "<source>: <step>".
            return s == null ? (new StringBuilder()).append("Fetching from ").append(s1).toString() : (new StringBuilder()).append(s1).append(": ").append(s).toString();
        }

        public String getDescToolTip() {
            return getDescription();
        }

        @Override
        public void doStop() {
            super.doStop();
            // Also tells the activity that was passed to fetchObjects to stop.
            activity.stopProcess();
        }

        @Override
        public void run() {
            super.run();
            try {
                // onFetched runs on this worker thread, not on the event thread, so subclasses
                // must dispatch their own UI work, as SaveProcess does when opening objects.
                onFetched(dataSource.fetchObjects(results, activity));
            } catch (Exception e) {
                // A fetch failure is shown as an error dialog on the event thread instead of being
                // rethrown.
                Edt.execute(new Runnable() {
                    @Override
                    public void run() {
                        ClcMessages.showError(DataSourceSearchEditor.this.getManager().getCurrentMainFrame(), "Fetch error", e.getLocalizedMessage());
                    }
                });
            } finally {
                // doStop runs after both success and failure, so the activity is always told to
                // stop.
                doStop();
            }
            return;
        }

        protected abstract void onFetched(List<? extends T> list);
    }

    /**
     * Table model over the current search results: each column is one shown field, and each cell
     * is a result's value for that column's field.
     */
    final class SearchResultsTableModel extends RepaintableTableModel {

        private final List<Class<?>> columnClasses;
        private final List<Field<?>> fields;
        private List<? extends SearchResult> results;
        private static final long serialVersionUID = 1L;
        private final boolean defaultColumns[];

        private SearchResultsTableModel(List<Class<?>> classes, List<Field<?>> fieldList, List<Boolean> visibleList) {
            results = new ArrayList<SearchResult>();
            fields = fieldList;
            columnClasses = classes;
            // Visibility is stored as a primitive array for getDefaultColumns; the size checks
            // below reject lists whose lengths do not match.
            defaultColumns = ArrayTools.toPrimitives(visibleList.toArray(new Boolean[visibleList.size()]));
            if (fieldList.size() != classes.size()) {
                throw new IllegalArgumentException();
            }
            if (fieldList.size() != visibleList.size()) {
                throw new IllegalArgumentException();
            } else {
                return;
            }
        }

        @Override
        public int getTableSelectionMode() {
            return selectionMode;
        }

        @Override
        public ActionGroup getCellActionGroup(int i, int j, int rows[], JTable jtable, MouseEvent mouseevent) {
            // Each call builds a new group holding Open, Save and the context actions, and first
            // points the context actions at the rows passed in.
            ActionGroup actiongroup = new ActionGroup(DataSourceSearchEditor.this.getManager(), "id", "name", ActionGroup.VOIDTYPE, null);
            actiongroup.addAction(openAction);
            actiongroup.addAction(saveAction);
            if (contextActions != null) {
                List<SearchResult> list = resultsAt(rows);
                for (DataSourceContextAction datasourcecontextaction : contextActions) {
                    datasourcecontextaction.setContext(list);
                    actiongroup.addAction(datasourcecontextaction);
                }

            }
            return actiongroup;
        }

        public void setResults(List<? extends SearchResult> newResults) {
            // Replaces the whole row list and notifies listeners; SearchResultsUpdater calls this
            // on the event thread.
            results = newResults;
            fireTableDataChanged();
        }

        @Override
        public boolean[] getDefaultColumns() {
            return defaultColumns;
        }

        @Override
        public String getColumnName(int i) {
            return fields.get(i).getName();
        }

        @Override
        public Class<?> getColumnClass(int i) {
            return columnClasses.get(i);
        }

        @Override
        public Object getValueAt(int i, int j) {
            return results.get(i).getValue(fields.get(j));
        }

        @Override
        public int getRowCount() {
            return results.size();
        }

        @Override
        public int getColumnCount() {
            return fields.size();
        }

        @Override
        public void cellClicked(int i, int j, int rows[], MouseEvent mouseevent) {
            super.cellClicked(i, j, rows, mouseevent);
            // Any click count above one, such as a double click, opens the given rows through
            // fetchResults with no container.
            if (mouseevent.getClickCount() > 1) {
                List<SearchResult> list = resultsAt(rows);
                fetchResults(list, null);
            }
        }

        /**
         * Returns the results at the given model indices, in the order given; repeated indices
         * repeat results, and an index outside 0..rowCount-1 makes List.get throw.
         */
        public List<SearchResult> resultsAt(int rows[]) {
            List<SearchResult> list = new ArrayList<SearchResult>();
            for (int i = 0; i < rows.length; i++) {
                int j = rows[i];
                SearchResult searchresult = results.get(j);
                list.add(searchresult);
            }

            return list;
        }
    }
}
