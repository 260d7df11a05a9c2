package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.graphics.export.ClcExportableEditor;
import com.zalvevio.api.clc.print.ClcPrintable;
import com.zalvevio.api.clc.print.PrintDialog;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.clc.print.fo.AbstractPrinterGraphical;
import com.zalvevio.api.clc.print.fo.TablePrinter;
import com.zalvevio.api.clc.util.tabular.TabularTools;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardSupport;
import com.zalvevio.api.free.datatypes.AsynchronousClcTableModel;
import com.zalvevio.api.free.datatypes.ClcImportExportTabular;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.editors.framework.AbstractEditor;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.framework.datatransfer.ClcDataFlavors;
import com.zalvevio.api.free.framework.datatransfer.PersistenceStructureTransferHandler;
import com.zalvevio.api.free.framework.preferences.PreferenceSubscriber;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.gui.focus.ClcFocusScrollPane;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.TableUtil;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;

/**
 * Printing through doPrint and PDF export through toPDF both build a TablePrinter over the
 * currently shown table, so they output the current column order, filtering and sorting.
 */
public class GeneralTableEditor extends AbstractEditor implements ClcPrintable, ClcExportableEditor {

    /**
     * Errors raised while measuring the editor area in getFactoryResizeMode go to this logger, as
     * do renderer failures while painting the header.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "GeneralTableEditor");
    
    /**
     * Used only by getFactoryResizeMode, where it is compared with the column count: a table with
     * no rows and more than 7 columns gets manual resizing.
     */
    private static final int MAX_FILTER_CRITERIA_IN_VIEW = 7;

    /**
     * Integer format for the default locale, used for the row limit in the "Too many rows" message
     * and for the selected-row count posted to the status bar.
     */
    private final NumberFormat nf = NumberFormat.getIntegerInstance();


    /** The number of rows that are allowed before the we start sorting by default. */
    private static final int MAX_NUM_ROWS_FOR_SORTING_BY_DEFAULT = 10000;

    /**
     * Passed as the column to handleDoubleClick when Enter is pressed and the table does not allow
     * column selection.
     */
    public static final int NO_SELECTION = -1;
    public static final int PREFERRED_LOCATION = 45;

    /**
     * One resizer shared by all callers of this editor; it caches per-column widths and recomputes
     * them only when the table's row or column count changes.
     */
    private final TableColumnResizer columnAutoResizer = new TableColumnResizer();
    private final EditorGeneralTableHeaderWidget tableHeaderWidget = new EditorGeneralTableHeaderWidget();
    /**
     * Converts between view and model indices by reading the current table, search model and
     * columns fields on each call, so it keeps working after recreatePanel replaces them.
     */
    private final EditorGeneralTableViewModelTranslator viewModelTranslator = new EditorGeneralTableViewModelTranslator();
    /**
     * Shares the translator above so popup actions act on the same model rows and columns as the
     * rest of the editor.
     */
    private final EditorTablePopupHandler tablePopupHandler = new EditorTablePopupHandler(viewModelTranslator);

    // toplevel panels
    protected JPanel panel;
    /**
     * Its top component is either the simple or the advanced filter panel, and its bottom
     * component is the panel holding the table's scroll pane.
     */
    private JSplitPane topLevelSplitPane;

    // top panel
    private final TopPanel topPanel = new TopPanel();
    // advanced top panel
    private final TopPanel advTopPanel = new TopPanel();

    private ClcFocusScrollPane scroller;
    /**
     * Wraps searchTableModel and, through createTable, is the model of the table; getViewRow casts
     * the table's model back to this type.
     */
    protected TableSorter sorter;
    protected ClcTable table;
    /**
     * The edited object, taken from models[0] in initEditorInstance; the capability checks test
     * whether it is a ClcImportExportTabular.
     */
    protected ClcObject clcTabular;

    /**
     * Model of the column side panel; it holds which columns are used and their order, and the
     * listener in initEditorInstance rebuilds the table's column model from it.
     */
    protected TableSidePanelModel showColumnSidePanelModel = null;
    /**
     * Model of the resize side panel; its resize mode is turned into a Swing auto-resize mode by
     * the listener in initEditorInstance.
     */
    protected TableResizeSidePanelModel resizeSidePanelModel = null;

    private SidePanelListener showColumnSidePanelListener, resizeSidePanelListener;
    private MouseListener tableMouseListener;
    private ListSelectionListener selectionListener;

    /**
     * Every TableColumn of the table as captured when the panel was built or after a structure
     * change, indexed by model column order; hidden columns stay in this array so the side panel
     * can bring them back.
     */
    protected TableColumn[] columns = null;
    /**
     * Per-sorter-column sorting status, filled by getEditorState and setEditorState and applied by
     * recreatePanel only if its length matches the sorter's column count.
     */
    private int[] sortingStatus;
    /**
     * Set from the showColumnSidepanel flag; only when true are drag reorders in the header
     * reported to the side panel model.
     */
    private boolean tableColumnSidePanelUsed;
    private ClcTable.ColumnMovedListener columnMovedListener;
    /**
     * Maps each position in the table's current column model to an index into columns; built by
     * the column side panel listener and kept in step by columnMovedListener when columns are
     * dragged.
     */
    private List<Integer> tableColumnToIndex;

    /**
     * Keys under which getEditorState stores the sorting array and the two side panel models, and
     * under which setEditorState reads them back.
     */
    private static final String SORTING_STATUS = "SORTING_STATUS";
    private static final String SHOW_COLUMN_SIDE_PANEL = "tablesidepanel";
    private static final String RESIZE_SIDE_PANEL = "resizesidepanel";

    /**
     * Filtering layer between tableModel and sorter; recreated by each recreatePanel call.
     */
    protected SearchTableModel searchTableModel;

    /**
     * Cached locale; null means getCurrentLocale reads Locale.getDefault again and GeneralTable
     * rebuilds its number renderer.
     */
    protected Locale locale = null;

    /**
     * Registered in initEditorInstance for the locale preference and removed in cleanupInner.
     */
    private PreferenceSubscriber prefSubscriber;
    /**
     * Listener on tableModel created in recreatePanel; cleanupInner removes it.
     */
    private TableModelListener tableModelListener;


    /**
     * Created on first use by getTableModel and replaced only when recreatePanel is called with
     * forceModelUpdate.
     */
    private RepaintableTableModel tableModel = null;

    /**
     * Informs the user that sorting is unavailable when the table has too many rows.
     */
    private MouseAdapter mouseAdapter;

    /**
     * Read by the header widget to decide whether to offer the filter-to-selection button.
     */
    private final boolean hasFilterToSelectionButton;

    /**
     * Model rows kept by the selection filter; an empty set means that filter is inactive and
     * every row passes it.
     */
    private Set<Integer> filterToSelectedRows = new HashSet<>();

    /** Default constructor. */
    public GeneralTableEditor() {
        // The single-argument constructor shows the filter-to-selection button.
        this(true);
    }

    /**
     * @param hasFilterToSelectionButton
     *            whether to show the filter to selection button in simple filter mode.
     */
    public GeneralTableEditor(boolean hasFilterToSelectionButton) {
        this.hasFilterToSelectionButton = hasFilterToSelectionButton;
    }

    /**
     * Accepts exactly one type; BlastOutput and its subtypes are refused before the general check
     * in TabularTools. A null array or one with two types gives false.
     */
    public boolean canEdit(Class<?>[] types) {
        if (types == null || types.length != 1) {
            return false;
        }
        if (BlastOutput.class.isAssignableFrom(types[0])) {
            // special case: Blast output is not opened in this editor
            return false;
        }
        return TabularTools.shouldBeOpenedWithGeneralTableEditor(types[0]);
    }

    public boolean isDefaultEditor() {
        return false;
    }

    /**
     * Order matters: the loader thread is interrupted first, listeners and helper models are
     * released next, and only then is the table model cleaned, after waiting for the loader so
     * that cleanup cannot overlap a running initialize.
     */
    protected void cleanupInner() {
        super.cleanupInner();

        boolean awaitTableModelInitialize = false;
        // The loader thread's interrupt override also stops its ProgressMeasurer, which lets
        // initialize end early.
        if (tableModelInitializeThread != null && tableModelInitializeThread.isAlive()) {
            tableModelInitializeThread.interrupt();
            awaitTableModelInitialize = true;
        }
        if (table != null) {
            detachSelectionListener();
        }
        if (tableModel != null) {
            tableModel.removeTableModelListener(tableModelListener);
        }

        if (searchTableModel != null) {
            searchTableModel.cleanup();
        }
        if (sorter != null) {
            sorter.cleanup();
        }
        if (showColumnSidePanelModel != null) {
            showColumnSidePanelModel.removeSidePanelListener(showColumnSidePanelListener);
            showColumnSidePanelModel.cleanup();
        }
        if (resizeSidePanelModel != null) {
            resizeSidePanelModel.removeSidePanelListener(resizeSidePanelListener);
            resizeSidePanelModel.cleanup();
        }
        if (table != null) {
            table.removeMouseListener(tableMouseListener);
            table.removeColumnMovedListener(columnMovedListener);
            if (mouseAdapter != null) {
                table.getTableHeader().removeMouseListener(mouseAdapter);
            }
        }

        // The join is done only if the loader was alive at the start, and an interrupt during the
        // wait just goes on to the cleanup.
        if (tableModel instanceof Cleanupable) {
            try {
                if (awaitTableModelInitialize) {
                    tableModelInitializeThread.join();
                }
            } catch (InterruptedException e) {
            }
            ((Cleanupable)tableModel).cleanup();
        }

        // The preference subscriber was added in initEditorInstance, which needs a manager, so
        // there is nothing to remove without one.
        if (manager != null) {
            getManager().getPreferenceManager().removePreferenceSubscriber(prefSubscriber);
        }
    }

    /**
     * Initializes the editor.<br>
     * May be overridden to add options.
     * 
     * @param showColumnSidepanel
     *            whether to show a side panel with summary info about all columns and help to move and hide columns
     * @param resizeColumnSidepanel
     *            whether to show a side panel for choosing how columns are resized
     */
    protected void initEditorInstance(WorkbenchManager manager, ClcObject[] models, Workspace ws, boolean showColumnSidepanel, boolean resizeColumnSidepanel) {
        // Sets up multi-value cell support with the current locale before the superclass
        // initialization runs.
        MultiValueTableCellWorkbenchInitializer.init(getCurrentLocale());
        super.initEditorInstance(manager, models, ws);
        // The manager field is needed later by getFactoryResizeMode, the selection listener and
        // the transfer handler.
        this.manager = manager;
        tableColumnSidePanelUsed = showColumnSidepanel;
        clcTabular = models[0];

        // recreate resize mode and column model
        resizeSidePanelModel = createTableResizeSidePanelModel();
        // Both side panel models are created even when their views are not shown, because
        // setEditorStateToDefault, getEditorState and setEditorState use them unconditionally.
        resizeSidePanelModel.setExpanded(true);
        if (resizeColumnSidepanel) {
            addSidePanelView(new TableResizeSidePanelView(resizeSidePanelModel));
            // Applies the chosen mode to the table; for TRACK_WINDOW every column's minimum width
            // is dropped to zero so the columns can shrink to fit the window, and the cached
            // content widths are then reapplied.
            resizeSidePanelListener = (model, event) -> {
                // The listener can fire before recreatePanel has built the table or after cleanup,
                // so it does nothing until the table, columns and model all exist and the editor
                // is still valid.
                if (!isValid() || table == null || columns == null || tableModel == null) {
                    return;
                }
                table.setAutoResizeMode(((TableResizeSidePanelModel)model).getResizeMode().getSwingConstant());
                if (((TableResizeSidePanelModel)model).getResizeMode() == TableResizeMode.TRACK_WINDOW) {
                    for (int col = 0; col < table.getColumnModel().getColumnCount(); col++) {
                        final TableColumn column = table.getColumnModel().getColumn(col);
                        column.setMinWidth(0);
                    }
                }
                columnAutoResizer.expandColumnsIfRoom(table);
            };
        }

        // recreate column model
        showColumnSidePanelModel = createTableSidePanelModel();
        // Requesting the table model here creates it, so the side panel starts with the model's
        // default column visibility.
        showColumnSidePanelModel.setTableModel(getTableModel(), getTableModel().getDefaultColumns());
        showColumnSidePanelModel.setExpanded(true);
        if (showColumnSidepanel) {
            addSidePanelView(new TableSidePanelView(showColumnSidePanelModel));
            // Rebuilds the table's column model in the side panel's order, keeping only used
            // columns. Example: columns of length 5, order [2,0,1,4,3] with column 1 unused gives
            // the column model columns[2], columns[0], columns[4], columns[3] and
            // tableColumnToIndex [2,0,4,3].
            showColumnSidePanelListener = (model, event) -> {
                final TableSidePanelModel sidePanelModel = (TableSidePanelModel)model;
                // Events of this kind leave the table's column model as it is.
                if (event instanceof TableSidePanelModel.NoTableUpdateSidePanelEvent) {
                    return;
                }
                if (!isValid() || table == null || columns == null || tableModel == null) {
                    return;
                }
                // If the side panel describes a different number of columns than were captured,
                // the indices would not match, so the rebuild is skipped.
                if (columns.length != sidePanelModel.getColumnCount()) {
                    return;
                }
                final TableColumnModel columnModel = new DefaultTableColumnModel();
                final List<Integer> columnOrderToIndex = sidePanelModel.getColumnOrderToIndex();

                // we need a constant mapping between table columns and index of the table editor structures
                tableColumnToIndex = new ArrayList<>();

                for (int i = 0; i < columns.length; i++) {
                    final Integer index = columnOrderToIndex.get(i);
                    if (sidePanelModel.isColumUsed(index)) {
                        columnModel.addColumn(columns[index]);
                        tableColumnToIndex.add(index);
                    }
                }
                // Replacing the column model drops the previous TableColumn order, which is why
                // tableColumnToIndex is rebuilt alongside it.
                table.setColumnModel(columnModel);

                // In TRACK_WINDOW mode the new set of columns needs its widths spread to the
                // window again.
                if (resizeSidePanelModel.getResizeMode() == TableResizeMode.TRACK_WINDOW) {
                    columnAutoResizer.expandColumnsIfRoom(table);
                }

                // Row heights are recomputed because the visible columns have changed.
                tableModel.getRowHeightMode().setRowHeights(table);
            };
        }
        // Registration is deferred to a later event-queue turn, after createModelView has had the
        // chance to build the table; if the editor was cleaned up in between, no listener is
        // added.
        SwingUtilities.invokeLater(() -> {
            if (!isValid()) {
                return;
            }
            if (showColumnSidepanel) {
                showColumnSidePanelModel.addSidePanelListener(showColumnSidePanelListener, true);
            }
            if (resizeColumnSidepanel) {
                resizeSidePanelModel.addSidePanelListener(resizeSidePanelListener, true);
            }
        });

        // When the locale preference is applied, the cached locale is cleared so the next
        // getCurrentLocale call picks up the new default.
        prefSubscriber = new PreferenceSubscriber("pref_locale") {
            public void preferencesApplied() {
                GeneralTableEditor.this.locale = null; // this has it recreate the right locale
            }
        };
        getManager().getPreferenceManager().addPreferenceSubscriber(prefSubscriber);
    }

    /**
     * {@return a model for the side panel to resize columns}
     */
    protected TableResizeSidePanelModel createTableResizeSidePanelModel() {
        // Subclasses can override this to supply their own resize side panel model.
        return new TableResizeSidePanelModel();
    }

    /**
     * {@return a model for the side panel for showing and ordering columns}
     */
    protected TableSidePanelModel createTableSidePanelModel() {
        // Subclasses can override this to supply their own column side panel model.
        return new TableSidePanelModel();
    }

    protected void initEditorInstance(WorkbenchManager manager, ClcObject[] models, Workspace ws) {
        // The plain initialization shows both the column side panel and the resize side panel.
        initEditorInstance(manager, models, ws, true, true);
    }

    /**
     * @return the tableModel for this editor
     */
    public final RepaintableTableModel getTableModel() {
        // Created at most once; an AsynchronousClcTableModel is told here that its data comes
        // later, from the thread started in createModelView.
        if (tableModel == null) {
            tableModel = createTableModel();
            if (tableModel instanceof AsynchronousClcTableModel) {
                ((AsynchronousClcTableModel)tableModel).willInitializeLater();
            }
        }
        return tableModel;
    }

    /**
     * @return the table for this editor
     */
    public final ClcTable getTableView() {
        return table;
    }

    /**
     * Creates the table model. May not be null.
     * 
     * @return the tableModel
     */
    protected RepaintableTableModel createTableModel() {
        // The default model is the proxy model that TabularTools provides for the edited object.
        return TabularTools.getTableModel(clcTabular).getProxyModel();
    }

    private boolean isAdditionalFilterActive() {
        return !filterToSelectedRows.isEmpty();
    }

    protected SearchTableModel createSearchTableModel() {
        // Needs tableModel to be set, which recreatePanel ensures before calling this.
        return new SearchTableModel(createSelectionFilter(), tableModel);
    }

    protected TableSorter createTableSorter(SearchTableModel searchTableModel) {
        return new TableSorter(searchTableModel);
    }

    /**
     * @return extra filter active on top of text based filter activated in UI
     */
    protected AdditionalFilter createSelectionFilter() {
        // The filter reads filterToSelectedRows on every call, so filterToSelection and
        // clearSelectionFilter only change the set and ask the search model to update.
        final AdditionalFilter additionalFilter;
        additionalFilter = new AdditionalFilter() {
            public boolean shouldInclude(int row) {
                return filterToSelectedRows.contains(row);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean isActive() {
                return isAdditionalFilterActive();
            }
        };
        return additionalFilter;
    }

    /**
     * Subclasses can override the row threshold below which initial sorting is applied.
     */
    protected int getSortByDefaultThreshold() {
        return MAX_NUM_ROWS_FOR_SORTING_BY_DEFAULT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setEditorStateToDefault() {
        // Brings back default visible columns, default column order, initial sorting and the
        // computed resize mode.
        super.setEditorStateToDefault();
        final boolean[] b = getTableModel().getDefaultColumns();
        // If the model's default column array has a different length than the side panel model,
        // the side panel is pointed at the model again before its columns are set.
        if (b.length != showColumnSidePanelModel.getColumnCount()) {
            showColumnSidePanelModel.setTableModel(getTableModel(), getTableModel().getDefaultColumns()); // this saves the model adjusted defaults
        }
        showColumnSidePanelModel.setColumnsUsed(b);
        // Sorting is reset only below the default threshold, so large tables keep their current
        // ordering.
        if (sorter != null && getTableModel().getRowCount() < getSortByDefaultThreshold()) {
            sorter.setSortingStatus(getInitialSortingColumn(), getInitialSortingStatus());
        }
        showColumnSidePanelModel.setColumnOrderToDefault();
        resizeSidePanelModel.setResizeMode(getFactoryResizeMode());
    }

    /**
     * Returns the resize mode is used by default when to uses click the default button.
     * 
     * @return the resize mode is used by default when to uses click the default button
     */
    protected TableResizeMode getFactoryResizeMode() {
        // Compares the total content width reported by the resizer with the editor area width
        // minus the settings panel width, at least 600. Example: needed 550, area 1000 and side
        // panel 200 give 800, so TRACK_WINDOW; needed 900 gives MANUAL. With no table the mode is
        // MANUAL.
        if (table != null) {
            int tableNeededWidth = columnAutoResizer.expandColumnsIfRoom(table);
            final int tableWidth;
            final int columnCount = table.getColumnCount();
            final int rows = table.getRowCount();
            int editorAreaWidth = 0;
            int sidePanelwidth;
            try {
                // If the lookup through workspace, editor area and current editor throws, the
                // error is logged and editorAreaWidth stays 0, so the 600 minimum is used.
                final EditorArea editorArea = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
                final Editor editor = editorArea.getCurrentEditor();
                sidePanelwidth = 0;
                if (editor != null && editor.getEditorSettingsPanel() != null) {
                    sidePanelwidth = editor.getEditorSettingsPanel().getWidth();
                }
                editorAreaWidth = editorArea.getView().getWidth() - sidePanelwidth;
            } catch (RuntimeException e) {
                LOGGER.error("GeneralTableEditor.getFactoryResizeMode(): calculating editor area width: ", e);
            }

            // use the editor area width, but at least a fixed minimum width
            tableWidth = Math.max(600, editorAreaWidth);
            // special case for table with columns but no rows with content
            if (rows == 0 && columnCount > MAX_FILTER_CRITERIA_IN_VIEW) {
                return TableResizeMode.MANUAL;
            }
            if (tableNeededWidth <= tableWidth) {
                return TableResizeMode.TRACK_WINDOW;
            }
        }
        return TableResizeMode.MANUAL;
    }

    /**
     * The same single object is returned whether or not the request is for dragging.
     */
    public ClcObject[] getEditingObjects(boolean forDragging) {
        return new ClcObject[]{clcTabular};
    }

    public String getSideTitle() {
        return getName();
    }

    public String getName() {
        return "Table";
    }

    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/table");
    }

    protected void preparePopup(ActionGroup group) {
    }

    /**
     * Popup menus are built by tablePopupHandler, which calls back into preparePopup of this
     * editor.
     */
    protected void doPopup(MouseEvent e) {
        tablePopupHandler.handlePopup(e);
    }

    /**
     * Tries and aborts any searching in progress.
     */
    public final void abortSearch() {
        // Safe to call before the panel exists, since nothing is done without a search model.
        if (searchTableModel != null) {
            searchTableModel.abortSearch();
        }
    }

    /**
     * Builds the panel first, because the loader needs searchTableModel for its progress
     * reporting; the thread is stored so cleanupInner can interrupt and join it.
     */
    protected JComponent createModelView() {
        recreatePanel(false);
        if (tableModel instanceof AsynchronousClcTableModel && !((AsynchronousClcTableModel)tableModel).isInitialized()) {
            tableModelInitializeThread = startAsynchLoadThread();
        }
        return topLevelSplitPane;
    }

    protected Thread startAsynchLoadThread() {
        // The search model is marked busy with a progress measurer, then a separate thread fills
        // the model. Back on the event thread the search is ended, the side panel gets the model's
        // columns, a structure change is fired so tableModelListener recaptures the columns, and
        // the resize mode is recomputed.
        final ProgressMeasurer activity = new ProgressMeasurer();
        activity.setCurrentActivity("Building table...");
        startSearch(activity);
        Thread loadThread = new Thread() {
            public void run() {
                try {
                    ((AsynchronousClcTableModel)tableModel).initialize(activity);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and the completion step below still runs so
                    // the search is ended.
                    Thread.currentThread().interrupt();
                }
                Edt.execute(() -> {
                    stopSearch();
                    showColumnSidePanelModel.setTableModel(tableModel, tableModel.getDefaultColumns());
                    tableModel.fireTableStructureChanged();
                    resizeSidePanelModel.setResizeMode(getFactoryResizeMode());
                });
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void interrupt() {
                // Stopping the progress measurer lets initialize notice the stop in addition to
                // the thread interrupt.
                activity.stopProcess();
                super.interrupt();
            }
        };
        loadThread.start();
        return loadThread;
    }

    /**
     * Marks a search as in progress while the table model initializes asynchronously.
     */
    protected void startSearch(ProgressMeasurer activity) {
        // The flag is set before notifying, and a refusal from the search model is rethrown
        // unchecked.
        searchTableModel.searchInProgress = true;
        try {
            searchTableModel.notifySearchStarted(activity);
        } catch (SearchTableModel.CannotSearchInCurrentStateException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This is called when the table model finishes asynchronously and search methods can be allowed to finish their search
     */
    protected void stopSearch() {
        // Clears the in-progress flag set by startSearch and tells the search model the work has
        // ended.
        searchTableModel.searchInProgress = false;
        searchTableModel.notifySearchEnded();
    }

    /**
     * The minimum size is fixed to the preferred size so the split pane cannot shrink the simple
     * filter below its controls.
     */
    protected void createTopPanel() {
        final JPanel view = topPanel.getView();
        tableHeaderWidget.createSimpleFilterAddTo(view);
        tableHeaderWidget.updateByCurrentTable();
        topPanel.setMinimumSize(topPanel.getPreferredSize());
    }

    /**
     * Any running search is aborted first; the selected view rows are then turned into model rows
     * and stored. Example: a selection showing model rows 3 and 7 leaves only those two rows after
     * the deferred update.
     */
    private void filterToSelection() {
        searchTableModel.abortSearch();

        filterToSelectedRows.clear();
        for (final int i : getSelectedModelRows()) {
            filterToSelectedRows.add(i);
        }

        SwingUtilities.invokeLater(searchTableModel::update);
    }

    /**
     * The selection is recorded in model rows before the filter is cleared, because view indices
     * change once the update has run.
     */
    private void clearSelectionFilter() {
        final int[] selectedRows = getSelectedModelRows();

        filterToSelectedRows.clear();

        SwingUtilities.invokeLater(() -> {
            searchTableModel.update();
            if (selectedRows.length > 0) {
                // A row hidden by the text filter has view index -1, and addRowSelectionInterval
                // then throws IllegalArgumentException; it is caught so the other rows are still
                // selected.
                for (final Integer i : selectedRows) {
                    final int viewRow = getViewRow(i);
                    try {
                        table.addRowSelectionInterval(viewRow, viewRow);
                    } catch (IllegalArgumentException e) {
                    }
                }
                // Scrolls to the first selected row in the first column.
                final Rectangle cellRectangle = table.getCellRect(table.getSelectedRow(), 0, true);
                table.scrollRectToVisible(cellRectangle);
            }
        });
    }

    private void updateAdvancedFilter() {
        tableHeaderWidget.updateAdvancedFilter();
    }

    /**
     * The advanced panel may grow automatically to its own preferred height plus room for six
     * criteria rows and 2 pixels, then scrolls. Example: panel height 40 and 25 per criterion give
     * a cap of 192.
     */
    private void createAdvTopPanel() {
        final JPanel advFilterPanel = advTopPanel.getView();
        final GeneralTableHeaderWidget.AdvFilterOutcome advFilterOutcome = tableHeaderWidget.createAdvFilterAddTo(advFilterPanel);
        advTopPanel.setMaxAutoHeight(advFilterPanel.getPreferredSize().height + 6 * advFilterOutcome.getSizePerCriteria().height + 1
                + 1);
        // createAdvTopPanel sets the advanced panel as top component, and recreatePanel then
        // replaces it with the simple panel.
        topLevelSplitPane.setTopComponent(advTopPanel);
        advTopPanel.setMinimumSize(advTopPanel.getPreferredSize());
        tableHeaderWidget.updateByCurrentTable();
    }

    /**
     * Delegates to the header widget.
     */
    public void reapplyLastFiltering() {
        tableHeaderWidget.reapplyLastFiltering();
    }

    /**
     * The platform check is done once for all tables.
     */
    private static final boolean IS_MAC_OS_X = Platform.isMacOSX();
    /**
     * The loader thread started by createModelView, or null; cleanupInner interrupts and joins it.
     */
    private Thread tableModelInitializeThread = null;

    /**
     * {@return the newly created drop down box for choosing the new column to be filtered}
     * This is a very short submethod to allow using different filtering in subclasses.
     */
    protected JComboBox<String> createNewColumnBox() {
        // Used by both the header widget and the popup handler, so an override changes the column
        // choices in both places.
        return GeneralTableHeaderWidget.createDefaultNewColumnBox(tableModel);
    }

    /**
     * Table that adds per-cell tooltips, a locale-aware renderer for Double columns, model-driven
     * background colours and clipboard checks based on the editor's row permissions.
     */
    protected class GeneralTable extends ClcTable {

        private static final int TOOLTIP_WRAP_LENGTH = 120;
        private static final long serialVersionUID = -4142199512413446961L;
        /**
         * Cached renderer for Double cells; it is rebuilt whenever the editor's locale has been
         * cleared.
         */
        private ClcDoubleRendererMaxDecimal clcDoubleRendererMaxDecimal = null;

        protected GeneralTable(WorkbenchManager manager, TableModel dm) {
            super(manager, dm);
        }

        private ClcDoubleRendererMaxDecimal getDoubleRenderer() {
            // A null editor locale means the locale preference changed; getCurrentLocale then sets
            // it again, so the renderer is rebuilt once and reused after that.
            if (clcDoubleRendererMaxDecimal == null || GeneralTableEditor.this.locale == null) {
                clcDoubleRendererMaxDecimal = new ClcDoubleRendererMaxDecimal(GeneralTableEditor.this.getCurrentLocale());
            }
            return clcDoubleRendererMaxDecimal;
        }

        public void addColumn(TableColumn aColumn) {
            super.addColumn(aColumn);
            // Every column added on macOS is limited to a width of 5000.
            if (IS_MAC_OS_X) {
                // limit the max width of columns on mac os x
                aColumn.setMaxWidth(5000);
            }
        }

        /**
         * Only cells inside the table get a tooltip; the model's description for the cell comes
         * first, otherwise the cell value as text, wrapped if long.
         */
        public String getToolTipText(MouseEvent e) {
            int row = rowAtPoint(e.getPoint());
            int column = columnAtPoint(e.getPoint());
            if (!(0 <= column && column < getColumnCount()) || !(0 <= row && row < getRowCount())) {
                return null;
            }
            int modelRow = GeneralTableEditor.this.getModelRow(row);
            int modelCol = GeneralTableEditor.this.getModelCol(column);
            String description = GeneralTableEditor.this.getTableModel().getDescription(modelRow, modelCol);
            if (description != null) {
                return description;
            }
            Object valueAt = getValueAt(row, column);
            if (valueAt == null) {
                return null;
            }
            return wordWrapString(valueAt.toString());
        }

        public TableCellRenderer getDefaultRenderer(final Class<?> columnClass) {
            if (Double.class.equals(columnClass)) {
                return getDoubleRenderer();
            } else {
                return super.getDefaultRenderer(columnClass);
            }
        }

        /**
         * Cut and delete depend on the selected model rows and paste on whether rows can be added;
         * the superclass must also allow the operation.
         */
        public boolean canDoClipOperation(String actionID) {
            int[] selectedRows = GeneralTableEditor.this.getSelectedModelRows();
            boolean canCut = GeneralTableEditor.this.canCutModelRows(selectedRows);
            boolean canDelete = GeneralTableEditor.this.canDeleteModelRows(selectedRows);
            boolean canPaste = GeneralTableEditor.this.canAddRows();
            return ClipBoardSupport.getCanDoOperation(true, canCut, canPaste, canDelete, actionID) && super.canDoClipOperation(actionID);
        }

        /**
         * Clipboard delete from the table goes through the editor, so permissions and the undo
         * block apply.
         */
        public void deleteSelection() {
            GeneralTableEditor.this.deleteSelection();
        }

        /**
         * The model can supply a background per cell. DARKER_1 and DARKER_2 are compared by
         * identity and darken the renderer's own background once or twice, keeping the selection
         * colour on selected cells; any other colour is used as given, darkened once when
         * selected.
         */
        public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
            final Component component = super.prepareRenderer(renderer, row, column);
            int modelRow = GeneralTableEditor.this.getModelRow(row);
            int modelCol = GeneralTableEditor.this.getModelCol(column);

            // Negative indices mean the view cell could not be mapped to the model, so the
            // renderer's colours are kept.
            if (modelRow < 0 || modelCol < 0) {
                return component;
            }
            Color background = GeneralTableEditor.this.getTableModel().getBackgroundColor(modelRow, modelCol, row, column);
            if (background != null) {
                boolean isSelected = isCellSelected(row, column);
                Color componentBackground = component.getBackground();
                if (background == RepaintableTableModel.DARKER_1) {
                    background = isSelected ? componentBackground : ColorTools.getDarker(componentBackground);
                } else if (background == RepaintableTableModel.DARKER_2) {
                    background = isSelected ? componentBackground : ColorTools.getDoubleDarker(componentBackground);
                } else if (isSelected) {
                    background = ColorTools.getDarker(background);
                }
                component.setBackground(background);
            }
            return component;
        }

        /**
         * The name includes the name of the shown object so that it is specific to this table.
         */
        public String getName() {
            // Example: for an object named "Results" the name is
            // "GeneralTableEditorTable_Results".
            return "GeneralTableEditorTable" + "_" + clcTabular.getName();
        }

        /**
         * @param str
         *            a string to be word-wrapped in HTML if long enough
         * @return HTML snippet of the string word-wrapped or null if the string is null
         */
        static String wordWrapString(String str) {
            // Only text longer than 120 characters that is not already HTML is wrapped, at whole
            // words per 120 characters with <br> between lines; shorter text and null pass through
            // unchanged.
            if (str != null && str.length() > TOOLTIP_WRAP_LENGTH && !str.startsWith("<html>")) {
                return "<html>" + StringTools.wrapWholeWord(str, TOOLTIP_WRAP_LENGTH, "<br>") + "</html>";
            }
            return str;
        }
    }

    // -------------------------------------------
    /**
     * Possibility of sub classes to register a selection event
     */
    protected void selectionMade() {
        // do nothing
    }

    /**
     * Requires panel, which only exists after recreatePanel.
     */
    protected void addBelowTable(JComponent component) {
        panel.add(component, BorderLayout.SOUTH);
        panel.revalidate();
    }

    // -------------------------------------------
    public void requestFocus() {
        // Does nothing before the table has been built.
        if (table != null) {
            table.requestFocusInWindow();
        }
    }

    // -------------------------------------------
    // Initialise the table with the data
    /**
     * Recreates the panel.
     * 
     * @param forceModelUpdate
     *            whether to also recreate the data model if it already exists
     */
    protected final void recreatePanel(boolean forceModelUpdate) {
        // Rebuilds the split pane, filter panels, search model, sorter, table and all table
        // listeners; the table model is reused unless forceModelUpdate is set.
        tableMouseListener = new MouseAdapter() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void mouseClicked(MouseEvent evt) {
                if (!isValid()) {
                    return;
                }
                // Clicks outside the cells are ignored; a left double-click opens the row, and
                // every in-bounds click is passed to the model in model coordinates together with
                // the selected model rows.
                final int row = table.rowAtPoint(evt.getPoint());
                final int col = table.columnAtPoint(evt.getPoint());
                if (row < 0 || table.getRowCount() <= row || col < 0 || table.getColumnCount() <= col) {
                    return;
                }
                if (evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() > 1) {
                    handleDoubleClick(row, col);
                }
                getTableModel().cellClicked(getModelRow(row), getModelCol(col), getModelRows(table.getSelectedRows()), evt);
            }
        };
        // The split pane itself does not take focus, so keyboard focus stays with the table or the
        // filter controls.
        topLevelSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        topLevelSplitPane.setFocusable(false);

        // Create a panel to hold all other components
        panel = new JPanel();
        panel.setLayout(new BorderLayout());

        // Row count seen at the last resize; columns are resized on model changes until a change
        // reports 50 or more rows. Example: changes with 10 and then 200 rows both resize, later
        // ones do not.
        final AtomicInteger previousRows = new AtomicInteger(0);
        tableModelListener = new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                Edt.assertOn();
                // adjust column widths while the table has few rows
                if (tableModel != null && previousRows.get() < 50 && e != null) {
                    previousRows.set(tableModel.getRowCount());
                    columnAutoResizer.expandColumnsIfRoom(table);
                }
                if (!isValid()) {
                    return;
                }
                if (tableModel == null) {
                    return;
                }
                // A first row of -1 is TableModelEvent.HEADER_ROW, sent on a structure change, so
                // the columns are recaptured and the side panel is reset to the model's defaults.
                if (e.getFirstRow() == -1) {
                    columns = new TableColumn[table.getColumnCount()];
                    for (int i = 0; i < columns.length; i++) {
                        columns[i] = table.getColumnModel().getColumn(i);
                    }
                    showColumnSidePanelModel.setTableModel(tableModel, tableModel.getDefaultColumns());
                    columnAutoResizer.expandColumnsIfRoom(table);
                }

                // The advanced filter is refreshed on every model change that gets past the checks
                // above.
                updateAdvancedFilter();
            }
        };
        // On the first build the model is created; with forceModelUpdate an existing model is
        // replaced by a fresh one and the side panel is pointed at it.
        if (tableModel == null) {
            getTableModel();
        } else if (forceModelUpdate) {
            tableModel.removeTableModelListener(tableModelListener);
            tableModel = createTableModel();
            showColumnSidePanelModel.setTableModel(tableModel, tableModel.getDefaultColumns());
        }

        tableModel.addTableModelListener(tableModelListener);
        // A new search model is built on each rebuild, and its changes refresh the filter widget
        // while the editor is valid.
        searchTableModel = createSearchTableModel();
        searchTableModel.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                if (!isValid()) {
                    return;
                }
                tableHeaderWidget.updateByCurrentTable();
            }
        });

        // The simple panel must exist before createAdvTopPanel, and the simple panel is made the
        // visible top component afterwards.
        createTopPanel();
        createAdvTopPanel();
        topLevelSplitPane.setTopComponent(topPanel);

        // The sorter must exist before createTable, because the default createTable uses it as the
        // table's model.
        sorter = createTableSorter(searchTableModel);
        sorter.setTableEditor(this);

        table = createTable();

        sorter.setClcTable(table);

        // The transfer handler controls drag, copy, cut and paste for the table.
        table.setTransferHandler(getTransferHandler());
        // Repainting on focus loss refreshes cells whose look depends on focus.
        table.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if (!isValid()) {
                    return;
                }
                if (table != null) {
                    table.repaint();
                }
            }
        });
        table.addMouseListener(tableMouseListener);

        // Keeps the side panel order and tableColumnToIndex in step with header drags. Example:
        // with [2,0,4,3], moving position 0 to 2 places column 2 after column 4 and gives
        // [0,4,2,3]; moving position 3 to 1 places column 3 after column 2 and gives [2,3,0,4].
        columnMovedListener = new ClcTable.ColumnMovedListener() {

            @Override
            public void columnMoved(int from, int to) {
                if (to == 0) {
                    showColumnSidePanelModel.moveColumnFirstNoEditorUpdate(tableColumnToIndex.get(from));
                } else {
                    // A move to the right follows the column now at the target position, a move to
                    // the left follows the one just before it.
                    int movedToFollowIndex = to > from ? tableColumnToIndex.get(to) : tableColumnToIndex.get(to - 1);
                    showColumnSidePanelModel.moveColumnNoEditorUpdate(tableColumnToIndex.get(from), movedToFollowIndex);
                }
                Integer swap = tableColumnToIndex.remove(from);
                tableColumnToIndex.add(to, swap);

            }

        };

        // Drag reorders are only reported when the column side panel is in use.
        if (tableColumnSidePanelUsed) {
            table.addColumnMovedListener(columnMovedListener);
        }

        attachPopupTrigger(table);
        // With the default limit of Integer.MAX_VALUE the header always sorts; below the default
        // threshold the saved sorting is used if its length matches the sorter's column count,
        // otherwise the initial column and status.
        if (table.getRowCount() < getSortingRowLimit()) {
            sorter.setTableHeader(table.getTableHeader());
            if (table.getRowCount() < getSortByDefaultThreshold()) {
                if (sortingStatus == null || sortingStatus.length != sorter.getColumnCount()) {
                    sorter.setSortingStatus(getInitialSortingColumn(), getInitialSortingStatus());
                } else {
                    sorter.setSortingStatus(sortingStatus);
                }
            }
        } else {
            // Above the limit the header gets no sorting, and a header click shows an explanation
            // instead.
            mouseAdapter = new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (!isValid()) {
                        return;
                    }
                    super.mouseClicked(e);
                    ClcMessages.showInformation(getManager().getCurrentMainFrame(), "If the table contains more than " + nf.format(getSortingRowLimit()) + " rows, it cannot be sorted.", "Too many rows");
                }
            };
            table.getTableHeader().addMouseListener(mouseAdapter);
        }

        table.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                if (!isValid()) {
                    return;
                }
                // Enter is consumed so the table's own Enter key binding does not run, and it
                // opens the selected row as a double-click does.
                if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    evt.consume();
                    int rowS = table.getSelectedRow();
                    int colS = table.getColumnSelectionAllowed() ? table.getSelectedColumn() : NO_SELECTION;
                    handleDoubleClick(rowS, colS);
                }
            }
        });

        // scroll to the lead row, keeping the horizontal position
        selectionListener = event -> {
            if (!isValid()) {
                return;
            }
            if (!event.getValueIsAdjusting()) {
                // only find out if there is something to scroll about if we are not scrolling continously
                int rowCount = table.getRowCount();
                int colCount = table.getColumnCount();
                if (0 < rowCount && 0 < colCount) {
                    int lead = table.getSelectionModel().getLeadSelectionIndex();
                    // keep the current horizontal offset within the column at the view position
                    Point pos = scroller.getViewport().getViewPosition();
                    int colAtPos = table.columnAtPoint(pos);
                    final int offsetInCol = pos.x - table.getCellRect(0, colAtPos, true).x;
                    if (0 <= lead && lead < rowCount && 0 <= colAtPos && colAtPos < colCount) {
                        Rectangle rect = table.getCellRect(lead, colAtPos, true);
                        rect.setLocation(rect.x + offsetInCol, rect.y);
                        table.scrollRectToVisible(rect);
                    }
                }
            }
            // careful - may be called very many times when scrolling with a pushed mouse
            if (postInformationWhileAdjusting() || !event.getValueIsAdjusting()) {
                String string = StringTools.getCountString(table.getSelectedRowCount(), "row", nf) + " selected";
                manager.getMainFrame().postInformation(string);
            }
            // The model, the clipboard actions and the subclass hook are notified only once the
            // selection has settled.
            if (!event.getValueIsAdjusting()) {
                // only do this part when we are not adjusting
                getTableModel().rowsSelected(getModelRows(table.getSelectedRows()));
                updateClipBoardActions();

                selectionMade();
            }
        };
        // Escape clears the whole selection.
        table.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    table.clearSelection();
                }
            }

        });
        // The listener goes through an overridable method so it can be detached and attached
        // again; cleanupInner detaches it.
        attachSelectionListener();

        // if able then take on the ability to drag rows around
        if (clcTabular instanceof ClcImportExportTabular) {
            table.setDragEnabled(true);
        }

        // Without registering, the table's getToolTipText would never be asked.
        ToolTipManager.sharedInstance().registerComponent(table);

        // The panel holds the scroll pane in its centre, leaving the south for addBelowTable.
        scroller = new ClcFocusScrollPane(table);
        scroller.setPreferredSize(new Dimension(20, 200));
        panel.add(scroller, BorderLayout.CENTER);

        topLevelSplitPane.setBottomComponent(panel);
        final TableColumnModel columnModel = table.getColumnModel();
        table.getTableHeader().setReorderingAllowed(true);

        // Captures every column in its initial order; the column side panel and the view-model
        // translator rely on this array.
        columns = new TableColumn[table.getColumnCount()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = columnModel.getColumn(i);
        }
        // The selection mode is chosen by the model, for example single or multiple rows.
        table.getSelectionModel().setSelectionMode(getTableModel().getTableSelectionMode());

        // After each sorter change, row heights are recomputed on a later event-queue turn.
        sorter.addTableModelListener(new TableModelListener() {

            @Override
            public void tableChanged(TableModelEvent e) {
                SwingUtilities.invokeLater(() -> {
                    if (!isValid()) {
                        return;
                    }
                    tableModel.getRowHeightMode().setRowHeights(table);
                });
            }

        });

        // Deferred so the scroll pane has had the chance to be laid out; while its width is still
        // 0, setColumnSizes falls back to 75 pixels per column.
        SwingUtilities.invokeLater(() -> {
            if (!isValid()) {
                return;
            }
            setColumnSizes();
        });
        SwingUtilities.invokeLater(table::requestFocusInWindow);
    }

    /**
     * Whether to post the number of selected rows while adjusting. If true, then it is posted when we are adjusting a selection which may result in very many postings.
     */
    protected boolean postInformationWhileAdjusting() {
        // Subclasses can return false to post the selected-row count only once a selection has
        // settled.
        return true;
    }

    /**
     * The status can change the header widget's height, so the split pane is resized to fit it.
     */
    public void statusChanged(String status) {
        tableHeaderWidget.statusChanged(status);
        topLevelSplitPane.resetToPreferredSizes();
    }

    /**
     * Attaches the selection listener to the table's selection model.
     */
    protected void attachSelectionListener() {
        table.getSelectionModel().addListSelectionListener(selectionListener);
    }

    /**
     * Detaches the selection listener from the table's selection model.
     */
    protected void detachSelectionListener() {
        table.getSelectionModel().removeListSelectionListener(selectionListener);
    }

    /**
     * @return a PersistenceStructureTransferHandler
     */
    protected TransferHandler getTransferHandler() {
        // Handles drag, cut, copy and paste; objects are exchanged as persistence structures and
        // rows as tab-separated text.
        return new PersistenceStructureTransferHandler() {

            private static final long serialVersionUID = 1122363737802062119L;

            /**
             * {@inheritDoc}
             */
            @Override
            public int getSourceActions(JComponent c) {
                int result = super.getSourceActions(c);
                // Example: COPY_OR_MOVE with a selection that cannot be cut becomes COPY, so only
                // copying is offered.
                if ((result & MOVE) != 0) {
                    if (!canCutModelRows(getSelectedModelRows())) {
                        return result & ~MOVE;
                    }
                }
                return result;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected void exportDone(JComponent source, Transferable data, int action) {
                // Only a MOVE of this editor's own transferable is handled. If the flag is already
                // set and the data was fetched, the current selection is deleted and the flag
                // cleared; if nothing was fetched yet, the flag is set so the fetch in
                // getTransferData deletes the rows.
                if (action != TransferHandler.MOVE) {
                    return;
                }
                if (!(data instanceof DeleteAfterTransferTransferable)) {
                    return;
                }
                final DeleteAfterTransferTransferable deleteTrans = (DeleteAfterTransferTransferable)data;
                if (deleteTrans.deleteAfterExport && deleteTrans.hasExportedData) {
                    deleteModelRows(getSelectedModelRows());
                    deleteTrans.deleteAfterExport = false;
                } else if (!deleteTrans.hasExportedData) {
                    deleteTrans.deleteAfterExport = true;
                }
            }

            protected Transferable createTransferable(JComponent c) {
                final DeleteAfterTransferTransferable trans;
                trans = new DeleteAfterTransferTransferable() {
                    // Rows and object copies are captured when the transfer is created, so a later
                    // fetch uses them even if the selection has changed since.
                    final int[] selectedModelRows = getSelectedModelRows();
                    final PersistenceStructure[] persistenceStructures = getPersistenceStructures();

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                        // Fetching the persistence flavor deletes the captured rows when
                        // deleteAfterExport is set and records that data was exported.
                        if (flavor == ClcDataFlavors.PersistenceStructureFlavor) {
                            if (deleteAfterExport) {
                                deleteModelRows(selectedModelRows);
                            }
                            hasExportedData = true;
                            return persistenceStructures;
                        } else if (flavor == DataFlavor.stringFlavor) {
                            // The text flavor is built from the table as it is at fetch time, with
                            // tab separators.
                            return TableUtil.createSeparatedValuesString(table, "\t", true, true, true);
                        } else {
                            throw new UnsupportedFlavorException(flavor);
                        }
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public DataFlavor[] getTransferDataFlavors() {
                        // Persistence structures are offered only for tabulars that can export
                        // their elements; other tables offer text only.
                        if (clcTabular instanceof ClcImportExportTabular) {
                            return new DataFlavor[]{ClcDataFlavors.PersistenceStructureFlavor, DataFlavor.stringFlavor};
                        } else {
                            return new DataFlavor[]{DataFlavor.stringFlavor};
                        }
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        if (clcTabular instanceof ClcImportExportTabular) {
                            return ClcDataFlavors.PersistenceStructureFlavor == flavor || DataFlavor.stringFlavor == flavor;
                        } else {
                            return DataFlavor.stringFlavor == flavor;
                        }
                    }
                };
                return trans;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
                // A drop or paste is accepted only if rows may be added and the superclass accepts
                // the flavors.
                return canAddRows() && super.canImport(comp, transferFlavors);
            }

            // Keeps only ClcObjects that the tabular accepts and, when permissions are required,
            // that are allowed; copies of them are inserted in one undo block with a history entry
            // naming each object. Nothing happens when none qualify.
            protected void doImport(PersistenceStructure[] structures) {
                if (!(clcTabular instanceof ClcImportExportTabular)) {
                    return;
                }
                Permissions permissions = ((ClcImportExportTabular)clcTabular).getNecessaryPermissionsToAdd();
                List<ClcObject> tmp = new ArrayList<>();
                for (int i = 0; i < structures.length; i++) {
                    PersistenceStructure structure = structures[i];
                    final Object object = structure.getObject();
                    if (!(object instanceof ClcObject)) {
                        continue;
                    }
                    if (!((ClcImportExportTabular)clcTabular).canImport(object)) {
                        continue;
                    }
                    if (permissions == Permissions.NO_PERMISSIONS || PermissionToolsBasic.isAllowedIfWillNotify(clcTabular, permissions, this)) {
                        tmp.add(((ClcObject)object).createObject());
                    }
                }
                if (!tmp.isEmpty()) {
                    clcTabular.startUndoAndEventBlock("Insert objects");
                    ((ClcImportExportTabular)clcTabular).addClcObjects(tmp);
                    HistoryEntry entry = new HistoryEntry("Objects inserted", GeneralTableEditor.this.manager);
                    for (ClcObject object : tmp) {
                        entry.addParameterEntry("Inserted object", object.getName());
                    }
                    clcTabular.addHistory(entry);
                    clcTabular.endUndoAndEventBlock();
                }
            }

            // Makes a copy of each selected row's object, marked dirty and given a history entry
            // naming this table as its source, inside a no-undo block; rows without a ClcObject
            // leave a null slot. Non-exporting tabulars give null.
            protected PersistenceStructure[] getPersistenceStructures() {
                if (!(clcTabular instanceof ClcImportExportTabular)) {
                    return null;
                }

                final int[] modelSelection = getSelectedModelRows();
                ClcObject[] chosenModels = new ClcObject[modelSelection.length];

                for (int j = 0; j < modelSelection.length; j++) {
                    int selection = modelSelection[j];
                    Object obj = ((ClcImportExportTabular)clcTabular).getElmAt(selection);

                    if (obj != null && obj instanceof ClcObject) {
                        chosenModels[j] = ((ClcObject)obj).createObject();
                        chosenModels[j].startNoUndoBlock();
                        chosenModels[j].setDirty(true);
                        HistoryEntry historyEntry = new HistoryEntry("Extracted from " + clcTabular.getName(), GeneralTableEditor.this.manager);
                        historyEntry.addReferredObject(clcTabular);
                        chosenModels[j].addHistory(historyEntry);
                        chosenModels[j].endNoUndoBlock();
                    }
                }
                return chosenModels;
            }
        };
    }

    /**
     * Scales the model's column sizes, or 75 each when it has none, so their sum equals the larger
     * of the scroll pane width and 75 per column. Example: [100,50,50] in an 800-wide scroller
     * gives 400, 200, 200; with width 0 the factor is 1.125, giving 112, 56, 56.
     */
    private void setColumnSizes() {
        final RepaintableTableModel model = getTableModel();
        final int columnCount = model.getColumnCount();
        if (columnCount > 0) {
            int[] columnSizes = model.getColumnSizes();
            if (columnSizes == null) {
                columnSizes = new int[model.getColumnCount()];
                Arrays.fill(columnSizes, 75);
            }
            int sum = 0;
            for (final int size : columnSizes) {
                sum += size;
            }
            final double normalizingFactor = (double)Math.max(scroller.getWidth(), columnSizes.length * 75) / (double)sum;
            for (int i = 0; i < columnSizes.length; i++) {
                // Sizes beyond the number of columns currently shown are skipped.
                if (i < table.getColumnModel().getColumnCount()) {
                    table.getColumnModel().getColumn(i).setPreferredWidth((int)(columnSizes[i] * normalizingFactor));
                }
            }
        }
    }

    /**
     * Class that helps and has state in the problem of expanding tables to the size of the window.
     */
    public static final class TableColumnResizer {

        /**
         * When true, a header more than half again as wide as the content does not widen its
         * column.
         */
        private boolean truncateHeaders = true;

        /** Expand on Columns call. */
        private boolean expandIsAlreadyCalled;
        /** Expand on Columns call. */
        private int expandLastRows;
        /** Expand on Columns call. */
        private int expandLastCols;
        /** Expand on Columns call. */
        private int[] expandColSizes;
        /** Expand on Columns call. */
        private int expandTotalWidth = 600;

        /**
         * The Constructor.
         */
        public TableColumnResizer() {
            reset();
        }

        /**
         * Sets a policy to truncate long headers (narrow columns). If set and a column header is much wider than the column content, then the column stays narrow.
         * 
         * @param truncateHeaders
         *            whether to truncate headers that are too wide
         */
        public void setPolicyTruncateLongHeaders(boolean truncateHeaders) {
            // Changing the policy clears the cache so the next call measures again.
            if (truncateHeaders != this.truncateHeaders) {
                this.truncateHeaders = truncateHeaders;
                reset();
            }
        }

        /**
         * Resets after new content.
         */
        public synchronized void reset() {
            // Clearing the called flag forces the next expandColumnsIfRoom call to measure again.
            expandIsAlreadyCalled = false;
            expandLastRows = 0;
            expandLastCols = 0;
            expandColSizes = null;
        }

        /**
         * Call this method to analyze a table for the size of each column and then assign preferred widths to columns according to their rendered size.
         * 
         * @param table
         * @return the total width needed
         */
        public synchronized int expandColumnsIfRoom(JTable table) {
            // Measures the header and up to 50 rows of each column; content width gets 7 added and
            // the header 20. Example: header 150 becomes 170, content 60 becomes 67 plus 20 = 87;
            // 170 exceeds 87 by more than 50%, so with truncation the column gets 87, otherwise
            // 170.
            int tableRowMargin = 7;
            // Get some globals
            TableColumnModel tcm = table.getColumnModel();
            int rowCount = table.getRowCount();
            // Measurement runs on the first call, after reset, or when the row or column count has
            // changed; otherwise the cached widths are set again, which assumes the columns are
            // still the same.
            if (expandIsAlreadyCalled == false || expandLastRows != rowCount || table.getColumnCount() != expandLastCols || expandColSizes == null) {
                expandColSizes = new int[table.getColumnCount()];
                expandLastRows = rowCount;
                expandLastCols = table.getColumnCount();
                int totalContentSize = 0;
                for (int col = 0; col < table.getColumnCount(); col++) {
                    int maxHeaderSize = 0;
                    TableCellRenderer headerRenderer = table.getTableHeader().getDefaultRenderer();
                    TableCellRenderer colRendrer = table.getDefaultRenderer(table.getColumnClass(col));
                    TableColumn tc = tcm.getColumn(col);
                    TableCellRenderer rendCol = tc.getHeaderRenderer();
                    if (rendCol == null) {
                        rendCol = headerRenderer;
                    }
                    Component c = rendCol.getTableCellRendererComponent(table, tc.getHeaderValue(), false, false, 0, col);
                    maxHeaderSize = c.getPreferredSize().width;
                    // Now explore the content of the column
                    int maxContentSize = 0;
                    for (int row = 0; row < Math.min(50 /* Look at at most 50 rows */, rowCount); row++) {
                        Component tableCellRendererComponent = colRendrer.getTableCellRendererComponent(table, table.getValueAt(row, col), false, false, row, col);
                        maxContentSize = Math.max(maxContentSize, tableCellRendererComponent.getPreferredSize().width + tableRowMargin);
                    }
                    // Columns narrower than 20 count as 20 toward the total that is returned.
                    if (maxContentSize < 20) {
                        totalContentSize += 20;
                    } else {
                        totalContentSize += maxContentSize;
                    }
                    if (rowCount > 0) {
                        maxContentSize += 20;
                    } else {
                        // No rows, use header size
                        maxContentSize = maxHeaderSize + 20;
                    }
                    maxHeaderSize += 20;
                    if (maxHeaderSize <= maxContentSize || (maxHeaderSize * 100 > maxContentSize * 150 && truncateHeaders)) { // at most accept 50% wider column header
                        // Set content as column header size.
                        maxContentSize = Math.max(maxContentSize, 80);
                        tc.setPreferredWidth(maxContentSize);
                        expandColSizes[col] = maxContentSize;
                    } else {
                        // Set header size as column header size.
                        maxHeaderSize = Math.max(maxHeaderSize, 80);
                        tc.setPreferredWidth(maxHeaderSize);
                        expandColSizes[col] = maxHeaderSize;
                    }
                }
                // The returned total sums the content widths, not the preferred widths, so
                // getFactoryResizeMode compares content against the available width.
                expandTotalWidth = totalContentSize;
                expandIsAlreadyCalled = true;
            } else {
                // Adjust existing columns assuming the numbers in existing columns does not change.
                for (int i = 0; i < expandColSizes.length; i++) {
                    tcm.getColumn(i).setPreferredWidth(expandColSizes[i]);
                }
            }
            return expandTotalWidth;
        }
    }

    /**
     * Lazy-create the locale. This is NOT final and callers should NOT hold onto a returned value.
     * 
     * @return current locale
     */
    protected Locale getCurrentLocale() {
        // Created on first use from the platform default and cleared by the locale preference
        // subscriber.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale;
    }

    /**
     * Creates the table with its header.
     * 
     * @return a new ClcTable for this editor
     */
    protected ClcTable createTable() {
        // The sorter must already exist, since it becomes the table's model.
        final ClcTable table = new GeneralTable(manager, sorter);
        JTableHeader jTableHeader = createTableHeader(table);
        table.setTableHeader(jTableHeader);
        return table;
    }

    /**
     * @return a new tableHeader for the passed
     * 
     * @param table
     */
    protected JTableHeader createTableHeader(ClcTable table) {
        JTableHeader jTableHeader = new JTableHeader(table.getColumnModel()) {
            private static final long serialVersionUID = 1L;

            // Header tooltips use the model column under the mouse, converting the view index to
            // the model index; the model's tooltip comes first, otherwise the column name.
            public String getToolTipText(MouseEvent e) {
                Point p = e.getPoint();
                int index = columnModel.getColumnIndexAtX(p.x);
                if (index < 0) {
                    return null;
                }
                int realIndex = columnModel.getColumn(index).getModelIndex();
                String toolTip = tableModel.getToolTip(realIndex);
                if (toolTip != null) {
                    return toolTip;
                }
                return tableModel.getColumnName(realIndex);
            }

            public void paint(Graphics g) {
                try {
                    // A NullPointerException while painting is logged and, on a later event-queue
                    // turn, the header's default renderer is replaced by a plain one so later
                    // paints can succeed.
                    super.paint(g);
                } catch (NullPointerException e2) {
                    // if painting fails in a renderer, replace the renderer with a default renderer
                    LOGGER.warn("", e2);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            setDefaultRenderer(new DefaultTableCellRenderer());
                        }
                    });
                }
            }
        };
        return jTableHeader;
    }
    
    /**
     * @param col
     * @return the model index for the view index passed
     */
    public int getModelCol(final int col) {
        // Delegates to the translator, which accounts for hidden and reordered columns.
        return viewModelTranslator.getModelCol(col);
    }


    /**
     * By default the table is sorted by the first column
     */
    protected int getInitialSortingColumn() {
        // Subclasses can choose the column used for initial sorting.
        return 0;
    }

    /**
     * By default the table is not sorted.
     */
    protected int getInitialSortingStatus() {
        // A status of 0 leaves the table unsorted at first.
        return 0;
    }

    /**
     * Sort the tabular by a certain column.
     * 
     * @param column
     *            the column to sort by
     * @param sortingStatus
     *            the sortingstatus
     */
    public void setSortingStatus(int column, int sortingStatus) {
        // Reset anything else:
        for (int i = 0; i < sorter.getColumnCount(); i++) {
            // Every column is reset to status 0 first, so only the given column sorts afterwards.
            sorter.setSortingStatus(i, 0);
        }
        sorter.setSortingStatus(column, sortingStatus);
    }

    /**
     * When user double clicked list this method is called with the selected row.
     * 
     * @param viewRow
     *            the row of item to display
     * @param viewColumn
     *            the clicked column, or -1 if none
     **/
    protected void handleDoubleClick(int viewRow, int viewColumn) {
        // Only tabulars that expose their elements can open a row: the row's object, if it is a
        // ClcObject, is shown in a bottom split of the current editor area.
        if (!(clcTabular instanceof ClcImportExportTabular)) {
            return;
        }
        final int modelSelection = getModelRow(viewRow);
        Object obj = ((ClcImportExportTabular)clcTabular).getElmAt(modelSelection);
        if (obj != null && obj instanceof ClcObject) {
            EditorArea ea = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
            if (ea != null) {
                ea.doBottomSplit(new ClcObject[]{(ClcObject)obj});
            }
        }
    }

    /**
     * Call this method to convert from a given model row index to a filtered index.
     * 
     * @param model
     * @return the filtered index for the passed model index
     */
    protected int filterIndex(int model) {
        // A visible model row returns its filtered index. A hidden one is located by binary search
        // over the filtered rows, which relies on their model indices rising with the filtered
        // index. Example: filtered rows for model rows [2,5,9] give 2 for model row 6 and 3 for
        // model row 10.
        int ix = searchTableModel.viewIndex(model);
        if (ix >= 0) {
            return ix;
        }
        int l = 0;
        int h = searchTableModel.getRowCount() - 1;
        while (l <= h) {
            int m = (l + h) / 2;
            int v = searchTableModel.modelIndex(m);
            if (v < model) {
                l = m + 1;
            } else {
                h = m - 1;
            }
        }
        return l;
    }

    /**
     * Selects filtered filtered row intervals. After this method, the interval will be visible(if possible) and selected on the screen. All other indices will be removed from screen
     * selection.
     * 
     * @param intervals
     * @param filteredIndexToClearSelectionAndScrollTo
     *            if no indices are selected at all, this is the row scrolled to.
     */
    protected void selectFilteredRowIntervals(List<DoubleInt> intervals, int filteredIndexToClearSelectionAndScrollTo) {
        // Intervals are half-open [n1, n2) in filtered indices; with none given, the selection is
        // cleared and the view scrolls to the given filtered row as placed by the sorter.
        final ListSelectionModel selectionModel = table.getSelectionModel();
        if (intervals.isEmpty()) {
            // show no rows
            selectionModel.clearSelection();
            scrollRowsVisible(sorter.viewIndex(filteredIndexToClearSelectionAndScrollTo), sorter.viewIndex(filteredIndexToClearSelectionAndScrollTo));
            return;
        }

        // get model rows
        if (sorter.isSorting()) {
            // we have to map back to view rows given the current sort - if more than max rows are involved, only the first row is scrolled to
            final int MAX_ROW_COUNT = 50;

            // When sorting, rows are mapped to view indices one by one. Example: [3,5) and [8,9)
            // with 3→10, 4→2, 8→7 become [2,3), [7,8), [10,11).
            int rowCount = intervals.stream().mapToInt(interval -> interval.n2 - interval.n1).sum();

            // Above 50 rows only the first row is mapped, and as the empty interval (index, index)
            // it selects nothing; the code below only scrolls to it.
            if (rowCount > MAX_ROW_COUNT) {
                int index = sorter.viewIndex(intervals.get(0).n1);
                intervals = Collections.singletonList(new DoubleInt(index, index));
            } else {
                intervals = intervals.stream()
                        .flatMapToInt(interval -> IntStream.range(interval.n1, interval.n2))
                        .map(sorter::viewIndex)
                        .sorted()
                        .mapToObj(index -> new DoubleInt(index, index+1))
                        .collect(Collectors.toList());
            }
        }

        // select all rows and scroll to lead - no effort is made to avoid a new selection if one at this position is already selected
        boolean orgValueIsAdjusting = selectionModel.getValueIsAdjusting();
        // While adjusting, the selection listener does not scroll or notify the model, so the many
        // interval additions lead to one settled event when the old value is restored.
        selectionModel.setValueIsAdjusting(true);
        selectionModel.clearSelection();

        for (DoubleInt interval : intervals) {
            // Intervals with n1 >= n2 select nothing.
            if (interval.n1 < interval.n2) { // ignore empty intervals
                selectionModel.addSelectionInterval(interval.n1, interval.n2 - 1);
            }
        }

        selectionModel.setValueIsAdjusting(orgValueIsAdjusting); // make sure events are fired


        // Scrolls to cover from the first interval's start to the last interval's final row.
        scrollRowsVisible(intervals.get(0).n1, intervals.get(intervals.size() - 1).n2 - 1);
    }

    private void scrollRowsVisible(int r1, int r2) {
        // The viewport switches to backing-store scrolling for the three scrolls and then gets its
        // previous mode back.
        final int orgScrollMode = ((JViewport)table.getParent()).getScrollMode();
        ((JViewport)table.getParent()).setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);

        // Scrolling to three rows before and after leaves some context around the range, and the
        // final scroll to r1 keeps the first row shown when the range is taller than the viewport.
        // Example: r1 100 and r2 104 scroll to rows 97, 107, then 100.
        scrollToRow(r1 - 3);
        scrollToRow(r2 + 3);
        scrollToRow(r1);

        ((JViewport)table.getParent()).setScrollMode(orgScrollMode);
    }

    private void scrollToRow(int row) {
        // Uses the first column, so only the vertical position matters.
        table.scrollRectToVisible(table.getCellRect(row, 0, true));
    }

    /**
     * @param viewRow
     *            table view index
     * @return row index in the table model
     */
    public final int getModelRow(int viewRow) {
        // Delegates to the translator, which goes through the sorter and the search model.
        return viewModelTranslator.getModelRow(viewRow);
    }

    /**
     * @param modelRow
     *            row index in the table model
     * @return row view index (to be used with this table) or -1 if not visible according to current filtering
     */
    public final int getViewRow(int modelRow) {
        // Maps through the filter layer first, then through the sorter; a row hidden by filtering
        // gives -1.
        int viewIndex = searchTableModel.viewIndex(modelRow);
        if (viewIndex == -1) {
            return viewIndex;
        }
        return ((TableSorter)table.getModel()).viewIndex(viewIndex);
    }

    /**
     * @param rows
     *            table view indices
     * @return table model row indices corresponding to the table view indices given
     */
    public final int[] getModelRows(int[] rows) {
        // Converts each view row independently, keeping the order given.
        return viewModelTranslator.getModelRows(rows);
    }

    /**
     * @return selected table rows, in model row indices
     */
    public final int[] getSelectedModelRows() {
        // The selected rows in model indices, in the table's selection order.
        return getModelRows(table.getSelectedRows());
    }

    /**
     * @return whether to allow adding at least one row
     */
    protected boolean canAddRows() {
        // A tabular that cannot take elements, or that reports null add permissions, refuses new
        // rows; any non-null permission value, including NO_PERMISSIONS, allows them.
        if (!(clcTabular instanceof ClcImportExportTabular)) {
            return false;
        }
        if (((ClcImportExportTabular)clcTabular).getNecessaryPermissionsToAdd() == null) { 
            return false;
        }
        return true;
    }

    /**
     * @param modelRows
     * @return whether to allow the cutting of rows
     */
    protected boolean canCutModelRows(int[] modelRows) {
        // Cutting needs the same permission as deleting.
        return canDeleteModelRows(modelRows);
    }

    /**
     * @param modelRows
     * @return whether to allow the deletion of rows
     */
    protected boolean canDeleteModelRows(int[] modelRows) {
        // Refused with no rows, with as many rows as the table has, or when remove permissions are
        // null. Example: selecting all 5 rows of a 5-row table is refused so the table never
        // becomes empty.
        if (!(clcTabular instanceof ClcImportExportTabular)) {
            return false;
        }
        if (modelRows.length == 0) {
            return false;
        }
        if (getTableModel().getRowCount() == modelRows.length) {
            return false;
        }
        if (((ClcImportExportTabular)clcTabular).getNecessaryPermissionsToRemove() == null) { 
            return false;
        }
        return true;
    }

    /**
     * Deletes or cuts the rows given by the set of model rows. If not allowed, a message is given only if all rows of the table would be removed.
     * 
     * @param modelRows
     */
    protected void deleteModelRows(int[] modelRows) {
        // Only a refusal caused by selecting as many rows as the table has produces a message,
        // shown on a later event-queue turn.
        if (!canDeleteModelRows(modelRows)) {
            if (getTableModel().getRowCount() == modelRows.length) {
                SwingUtilities.invokeLater(() -> ClcMessages.showInformation(getManager().getCurrentMainFrame(), "Empty tables not allowed.", "Information"));
            }
            return;
        }
        if (clcTabular instanceof ClcImportExportTabular) {
            Permissions permissions = ((ClcImportExportTabular)clcTabular).getNecessaryPermissionsToRemove();
            int[] actualRows = modelRows;
            // When permissions are required, the user is asked row by row and only allowed rows
            // are kept.
            if (permissions != Permissions.NO_PERMISSIONS) {
                List<Integer> allowedRows = new ArrayList<>();
                for (int i = 0; i < modelRows.length; i++) {
                    Object object = ((ClcImportExportTabular)clcTabular).getElmAt(modelRows[i]);
                    if (PermissionToolsUi.seekPermission(clcTabular, permissions, object, manager.getCurrentMainFrame())) {
                        allowedRows.add(modelRows[i]);
                    }
                }
                if (allowedRows.size() < actualRows.length) {
                    actualRows = new int[allowedRows.size()];
                    for (int i = 0; i < actualRows.length; i++) {
                        actualRows[i] = allowedRows.get(i);
                    }
                }
            }
            // The history entry and removal form one undo step; the entry is added and rows
            // removed only when at least one row is left to remove.
            clcTabular.startUndoAndEventBlock("remove objects");
            HistoryEntry entry = new HistoryEntry("Objects removed", getManager());
            for (int i = 0; i < actualRows.length; i++) {
                Object object = ((ClcImportExportTabular)clcTabular).getElmAt(actualRows[i]);
                if (object instanceof ClcObject) {
                    entry.addParameterEntry("Object", ((ClcObject)object).getName());
                }
            }
            if (actualRows.length > 0) {
                clcTabular.addHistory(entry);
                ((ClcImportExportTabular)clcTabular).removeElmAt(actualRows);
            }
            clcTabular.endUndoAndEventBlock();
        }
    }

    // ---------------------------------------------------
    /**
     * Performs a printing of the current view
     */
    public void doPrint() {
        // The printer is created when print or preview is pressed, so it uses the table as it is
        // at that moment.
        final int options = 1;
        final PrintDialog pDialog = new PrintDialog(getManager().getCurrentMainFrame(), new PrintSetting[]{PrintSetting.VIEW, PrintSetting.CANVAS}, getManager(), "Print", "PrintGraphics",
                options) {
            private static final long serialVersionUID = 1L;

            private AbstractPrinterGraphical getPrinter() {
                return new TablePrinter(new ClcTable[]{GeneralTableEditor.this.table}, GeneralTableEditor.this.manager);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected void confirmPressed() {
                super.confirmPressed();
                getPrinter().print();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void previewPressed() {
                super.previewPressed();
                getPrinter().preview();
            }
        };
        pDialog.setVisible(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void toPDF(File file, PrintSetting exportSetting, TextObservable sink, Activity activity) throws IOException {
        // Writes the current table to the file through TablePrinter, reporting to the given sink
        // and activity.
        final TablePrinter printer = new TablePrinter(new ClcTable[]{table}, manager);
        printer.toPdf(file, sink, activity);
    }

    // -------------------------------------------
    public double getVersion() {
        return 1.0;
    }

    // ----------------------------------------------------
    /**
     * The key under which saved objects of this editor are identified
     */
    public String getClassKey() {
        // Saved editor state for this editor is identified by this key.
        return "com.zalvevio.plugins.editors.GeneralTableEditor_";
    }

    protected State getEditorState() {
        // Besides the side panel models, the sorting status is copied into the field, so a later
        // recreatePanel restores it.
        final State map = super.getEditorState();
        map.put(SHOW_COLUMN_SIDE_PANEL, showColumnSidePanelModel.save());
        map.put(RESIZE_SIDE_PANEL, resizeSidePanelModel.save());
        sortingStatus = new int[sorter.getColumnCount()];
        for (int i = 0; i < sorter.getColumnCount(); i++) {
            sortingStatus[i] = sorter.getSortingStatus(i);
        }
        map.put(SORTING_STATUS, sortingStatus);
        return map;
    }

    /**
     * A missing sorting entry keeps the current sortingStatus; the loaded value takes effect when
     * recreatePanel next runs.
     */
    protected void setEditorState(State map) {
        super.setEditorState(map);
        showColumnSidePanelModel.load(map.getChild(SHOW_COLUMN_SIDE_PANEL));
        resizeSidePanelModel.load(map.getChild(RESIZE_SIDE_PANEL));
        int[] ia = (int[])map.get(SORTING_STATUS, int[].class);
        if (ia != null) {
            sortingStatus = ia;
        }
    }

    public String getClcHelpId() {
        return "table_editor";
    }

    /**
     * Deletes or cuts the rows associated to the selection
     */
    public void deleteSelection() {
        // Removes the selected rows through deleteModelRows, with its checks and permission
        // prompts.
        deleteModelRows(getSelectedModelRows());
    }

    /**
     * Returns PREFERRED_LOCATION.
     */
    public int getPreferredLocation() {
        return PREFERRED_LOCATION;
    }

    /**
     * @return rows limit for enabing sorting
     */
    protected int getSortingRowLimit() {
        // Subclasses can lower this to turn off sorting for large tables; the default means
        // sorting is always offered.
        return Integer.MAX_VALUE;
    }

    /**
     * Adds an advanced filter criterion for a model column and shows the advanced panel, through
     * the header widget.
     */
    protected void addAndShowAdvancedFilter(int selectedColumn, SearchTableModel.SearchCriteria.Operator operator, String string) {
        tableHeaderWidget.addAndShowAdvancedFilter(selectedColumn, operator, string);
    }

    /**
     * A simple name for a component.
     */
    public enum SwingComponentName {
        /**
         * A header label.
         */
        HEADER_LABEL;
    }

    /**
     * EditorGeneralTableViewModelTranslator
     */
    private class EditorGeneralTableViewModelTranslator extends GeneralTableViewModelTranslator {

        /**
         * {@inheritDoc}
         */
        @Override
        protected ClcTable getTable() {
            // Returns the current field, which recreatePanel may replace.
            return table;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected SearchTableModel getSearchTableModel() {
            return searchTableModel;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected boolean isSetOfColumnsModifiable() {
            // Columns can be hidden and reordered in this editor, which the translator has to take
            // into account.
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected TableColumn[] getOriginalColumns() {
            // Includes hidden columns, in the order captured from the model.
            return columns;
        }
    }

    /**
     * EditorTablePopupHandler
     */
    private class EditorTablePopupHandler extends GeneralTablePopupHandler {

        /**
         * Uses the editor's translator so popup actions see the same row mapping.
         */
        public EditorTablePopupHandler(GeneralTableViewModelTranslator viewModelTranslator) {
            super(viewModelTranslator);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected WorkbenchManager getManager() {
            // Delegates to the editor's manager.
            return GeneralTableEditor.this.getManager();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected RepaintableTableModel getTableModel() {
            // Goes through getTableModel, which creates the model if needed.
            return GeneralTableEditor.this.getTableModel();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected SearchTableModel getSearchTableModel() {
            return searchTableModel;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected ClcTable getTable() {
            return GeneralTableEditor.this.table;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected GeneralTableHeaderWidget getTableHeaderWidget() {
            return tableHeaderWidget;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected ActionGroup getContextGroup() {
            return GeneralTableEditor.this.getContextGroup();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected boolean isAddCreateFiltersGroup() {
            // Filter creation entries are offered only while the split pane is shown.
            return topLevelSplitPane != null && topLevelSplitPane.isDisplayable();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected JComboBox<String> createNewColumnBox() {
            return GeneralTableEditor.this.createNewColumnBox();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void preparePopup(ActionGroup group) {
            // The handler's own entries are added first, then this editor's hook, which adds
            // nothing here.
            super.preparePopup(group);
            GeneralTableEditor.this.preparePopup(group);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected String getTableNameHint() {
            // The edited object's name is used as the table name hint.
            return clcTabular.getName();
        }
    }

    /**
     * EditorGeneralTableHeaderWidget
     */
    private class EditorGeneralTableHeaderWidget extends GeneralTableHeaderWidget {

        /**
         * {@inheritDoc}
         */
        @Override
        protected WorkbenchManager getManager() {
            return GeneralTableEditor.this.getManager();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected ClcTable getTable() {
            return table;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected RepaintableTableModel getTableModel() {
            // Reads the field directly, so before the model exists this returns null instead of
            // creating one.
            return GeneralTableEditor.this.tableModel;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected SearchTableModel getSearchTableModel() {
            return searchTableModel;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected JComboBox<String> createNewColumnBox() {
            return GeneralTableEditor.this.createNewColumnBox();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected boolean hasFilterToSelectionButton() {
            // Reports the constructor flag that decides whether the button is shown.
            return GeneralTableEditor.this.hasFilterToSelectionButton;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void filterToSelection() {
            // The widget's buttons call into the editor's selection filter methods.
            GeneralTableEditor.this.filterToSelection();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void clearSelectionFilter() {
            GeneralTableEditor.this.clearSelectionFilter();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected boolean isSelectionFiltering() {
            // True while the selection filter holds rows, matching isAdditionalFilterActive.
            return !filterToSelectedRows.isEmpty();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected ClcObject getOwner() {
            // The edited object is the owner of the filter widget.
            return clcTabular;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void showAdvancedFilter() {
            // Switching panels resets the split so the new panel gets its preferred height.
            topLevelSplitPane.setTopComponent(advTopPanel);
            topLevelSplitPane.resetToPreferredSizes();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void showSimpleFilter() {
            topLevelSplitPane.setTopComponent(topPanel);
            topLevelSplitPane.resetToPreferredSizes();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected boolean isAdvancedFiltering() {
            // The advanced mode is in use exactly when the advanced panel is the top component.
            return topLevelSplitPane.getTopComponent().equals(advTopPanel);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected boolean isIgnoreEvents() {
            // Widget events are ignored once the editor is no longer valid.
            return !GeneralTableEditor.this.isValid();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void revalidatePanel() {
            // Triggered when the widget's layout changes.
            panel.revalidate();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void resizeContainingComponent() {
            // The split pane is reset to its preferred sizes so the top panel's new height takes
            // effect.
            topLevelSplitPane.resetToPreferredSizes();
        }
    }

    /**
     * Data transfer class
     */
    protected static abstract class DeleteAfterTransferTransferable implements Transferable {

        /**
         * Shared between createTransferable and exportDone: deleteAfterExport asks for the rows to
         * be removed on fetch, hasExportedData records that the persistence flavor was fetched.
         */
        boolean deleteAfterExport;
        boolean hasExportedData;
    }

    /**
     * A scrollable top panel holding the filter controls, with a limited automatic height.
     */
    private static class TopPanel extends JScrollPane {

        private static final long serialVersionUID = 1L;

        /**
         * Caps the reported preferred height; above it the panel keeps this height and scrolls
         * vertically.
         */
        private int maxAutoHeight = Integer.MAX_VALUE;
        private JPanel view;

        public TopPanel() {
            setHorizontalScrollBarPolicy(31);
            setVerticalScrollBarPolicy(20);
            // A wheel or arrow step scrolls 10 pixels.
            getVerticalScrollBar().setUnitIncrement(10);
            // The view reports zero preferred width so the filter controls do not add to the
            // panel's preferred width.
            view = new JPanel() {

                private static final long serialVersionUID = 1L;

                @Override
                public Dimension getPreferredSize() {
                    final Dimension size = super.getPreferredSize();
                    size.width = 0;
                    return size;
                }
            };

            setViewportView(view);
        }

        /**
         * Example: a preferred height of 300 with a cap of 192 reports 192.
         */
        public Dimension getPreferredSize() {
            final Dimension preferredSize = super.getPreferredSize();
            if (preferredSize.height > maxAutoHeight) {
                preferredSize.height = maxAutoHeight;
            }
            return preferredSize;
        }

        /**
         * Set by createAdvTopPanel from the size of the advanced filter controls.
         */
        public void setMaxAutoHeight(int maxAutoHeight) {
            this.maxAutoHeight = maxAutoHeight;
        }

        /**
         * The inner panel that the filter controls are added to.
         */
        public JPanel getView() {
            return view;
        }
    }
}
