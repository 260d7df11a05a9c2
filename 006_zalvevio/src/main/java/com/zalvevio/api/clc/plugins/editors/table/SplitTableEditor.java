/*
 * Shows a table editor whose view puts the inherited main table above a details panel, and fills
 * that panel with a second, per-row table when showForIndex is called for a row. The per-row model
 * is fetched by the abstract createTableForSelection on a background thread. The result then goes
 * back to the Swing event queue, where it is wrapped in repaintable, search and sort layers and
 * placed under a filter widget. The fields showingForIndex, loadingForIndex and disposed are
 * shared by both stages and decide whether a finished load is still wanted or is dropped. The
 * current* fields hold the layered models; the OrFail getters throw IllegalStateException until
 * the first load has installed them.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardSupport;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * An editor for table data with a split view with table on one side, and
 * detailed information about the selected entry on the other side.
 */
public abstract class SplitTableEditor extends GeneralTableEditor {

	// Layout
	private JSplitPane splitPane;
	/**
	 * Holds exactly one child at a time, swapped by setContentsOfSelectionPanel: the awaiting
	 * label, the loading label or selectionTableSplitPane.
	 */
	private JPanel selectionPanel;
	private final JLabel selectionAwaitingLabel = createCenteredLabel("Select a row");
	private final JLabel selectionLoadingLabel = createCenteredLabel("Fetching data...");
	
	// State
	private Integer showingForIndex; // Null while nothing is shown
	/**
	 * Set by showForIndex and cleared by hideDetails or by a finished install; a load whose index
	 * no longer matches this value is discarded.
	 */
	private Integer loadingForIndex; // Null except while loading
	/**
	 * Created on the first showForIndex and shut down in cleanupInner.
	 */
	private ExecutorService loadingExecutor;
	/**
	 * Set only in cleanupInner; once true, every pending load aborts in both its background and
	 * event-queue stages.
	 */
	private boolean disposed = false;
	
	// Table
	private final SelectionTableHeaderWidget selectionTableHeaderWidget = new SelectionTableHeaderWidget();
	private final CurrentSelectionPopupHandler currentSelectionPopupHandler = new CurrentSelectionPopupHandler();
	/**
	 * Top holds the simple or advanced filter panel, bottom holds the scroll pane with the current
	 * selection table.
	 */
	private final JSplitPane selectionTableSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	private final SelectionTableSelectionListener selectionTableSelectionListener = new SelectionTableSelectionListener();
	private final SelectionTableMouseListener selectionTableMouseListener = new SelectionTableMouseListener();
	private final SelectionTableKeyListener selectionTableKeyListener = new SelectionTableKeyListener();
	/**
	 * Both filter panels are populated once by initSelectionTopPanelsIfNotDone, guarded by
	 * initializedTopPanel.
	 */
	private JPanel topPanelSimpleSearch = new JPanel();
	private JPanel topPanelAdvSearch = new JPanel();
	private boolean initializedTopPanel = false;
	/**
	 * The current* fields form the chain model, repaintable, searchable, sortable, table; they are
	 * replaced together in LoadedRunnable, and hideDetails leaves them set.
	 */
	private TypedClcTableModel currentSelectionTableModel;
	private RepaintableTableModel currentSelectionRepaintableTableModel;
	private TableSorter currentSelectionSortable;
	private SearchTableModel currentSelectionSearchTableModel;
	private ClcTable currentSelectionTable;
	private String currentSelectionHeader;

	@Override
	protected void cleanupInner() {
		// Setting the flag before shutdownNow means a load already running sees the abort when it
		// finishes, even if the interrupt does not stop createTableForSelection.
		disposed = true;
		if (loadingExecutor != null) {
			loadingExecutor.shutdownNow();
		}
		super.cleanupInner();
	}

	@Override
	protected JComponent createModelView() {
		// Wraps the inherited table panel in a vertical split: the main table on top, the
		// selection panel below, starting with the "Select a row" label.
		JComponent tablePanel = super.createModelView();

		// The components
		selectionPanel = new JPanel(new GridBagLayout());
		setContentsOfSelectionPanel(selectionAwaitingLabel);

		// The same fraction is used as the proportional divider location (a third of the height
		// from the top) and as the share of extra space given to the top component on resize.
		final double bottomFraction = 1.0 / 3;
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setDividerLocation(bottomFraction);
		splitPane.setResizeWeight(bottomFraction);
		splitPane.setTopComponent(tablePanel);
		splitPane.setBottomComponent(selectionPanel);
		
		// Outer panel
		final JPanel outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());
		outerPanel.add(splitPane, BorderLayout.CENTER);
		return outerPanel;
	}
	
	/**
	 * Hide the selection panel
	 */
	protected void hideDetails() {
		// Clearing both indexes makes any in-flight load fail isAbort, and lets a later
		// showForIndex for the same index load again.
		setContentsOfSelectionPanel(selectionAwaitingLabel);
		showingForIndex = null;
		loadingForIndex = null;
	}
	
	protected void showForIndex(int index) {
		Edt.assertOn();
		
		// Example: showing 3 and loading 5, a call for 3 has the first flag false but the second
		// true, so 3 is loaded again and the pending result for 5 is dropped; showing 3 with
		// nothing loading, a call for 3 returns here.
		boolean mustSwitchByCurrentlyShowing = (showingForIndex == null || !showingForIndex.equals(index));
		boolean mustSwitchByCurrentlyLoading = (loadingForIndex != null && !loadingForIndex.equals(index));
		if (!mustSwitchByCurrentlyShowing && !mustSwitchByCurrentlyLoading) {
			return;
		}
		setContentsOfSelectionPanel(selectionLoadingLabel);
		
		// Overwriting this before submitting makes every earlier runnable for another index fail
		// isAbort; earlier loads keep running, only their results are discarded.
		loadingForIndex = index;
		if (loadingExecutor == null) {
			// A cached pool, so a new load need not wait for a slower earlier one to finish.
			loadingExecutor = Executors.newCachedThreadPool(new LoadingThreadFactory());
		}

		loadingExecutor.submit(new LoadingRunnable(index));
	}
	
	private void setContentsOfSelectionPanel(JComponent component) {
		selectionPanel.removeAll();
		
		// A single cell filling both directions with full weight lets the child take all of the
		// panel's space.
		GridBagConstraints selectionPanelConstraints = new GridBagConstraints();
		selectionPanelConstraints.gridx = 0;
		selectionPanelConstraints.gridy = 0;
		selectionPanelConstraints.fill = GridBagConstraints.BOTH;
		selectionPanelConstraints.weightx = 1.0;
		selectionPanelConstraints.weighty = 1.0;
		selectionPanel.add(component, selectionPanelConstraints);

		// Only repaints here; LoadedRunnable schedules the revalidate after installing the table.
		selectionPanel.repaint();
	}
	
	/**
	 * @param index Index of the row that has been selected.
	 * @return Table model with information for the row.
	 */
	protected abstract TypedClcTableModel createTableForSelection(int index);
	
	/**
	 * @param index Index of the row that has been selected.
	 * @return Header of the table for the row.
	 */
	protected abstract String getHeaderForSelection(int index);

	private void initSelectionTopPanelsIfNotDone() {
		if (initializedTopPanel) {
			return;
		}
		
		// Create widget
		selectionTableHeaderWidget.createSimpleFilterAddTo(topPanelSimpleSearch);
		// Each filter widget is built into its own panel once; the simple one is shown first, and
		// later loads keep whichever mode is current.
		selectionTableHeaderWidget.createAdvFilterAddTo(topPanelAdvSearch);
		selectionTableHeaderWidget.showSimpleFilter();
		
		initializedTopPanel = true;
	}
	
	@Override
	protected void doPopup(MouseEvent event) {
		// The base popup runs first; the selection-table handler gets the same event only once a
		// selection table has been installed.
		super.doPopup(event);
		
		if (currentSelectionTable != null) {
			currentSelectionPopupHandler.handlePopup(event);
		}
	}
	
	@Override
	protected void handleDoubleClick(int viewRow, int viewColumn) {
		// Row and column are ignored; any double-click on the main table goes to the hook.
		onLaunchForMainTable();
	}
	
	/**
	 * Called when double-click is done on the main table.
	 */
	protected void onLaunchForMainTable() {
		// Override to enable
	}
	
	/**
	 * Called when a user has double-clicked a row in the table showing details,
	 * or pressed Enter in it.
	 */
	protected void onLaunchForTableForSelection() {
		// Override to enable
	}
	
	/**
	 * Called when the popup menu is prepared on the selection table.
	 * @param group Group to populate with actions.
	 */
	protected void preparePopupForTableForSelection(ActionGroup group) {
		// Override to enable
	}

	/**
	 * Receives the unwrapped per-row model and model row indices already mapped back through the
	 * sort and search layers.
	 */
	protected void onRowOnTableForSelectionSelected(TypedClcTableModel tableModel, int[] rowIndices) {
		// Override to enable
	}
	
	/**
	 * The three factories are overridable and are called in this order from LoadedRunnable, each
	 * wrapping the previous layer.
	 */
	protected RepaintableTableModel createRepaintableTableModelForSelection(TypedClcTableModel tableModel) {
		return new TypedTableModelAsRepaintableTableModel(tableModel);
	}

	protected SearchTableModel createSearchTableModelForSelectable(RepaintableTableModel repaintable) {
		return new SearchTableModel(repaintable);
	}

	protected TableSorter createTableSorterForSelection(SearchTableModel searchable) {
		return new TableSorter(searchable);
	}

	/**
	 * Runs on a loading thread and calls the subclass's createTableForSelection off the event
	 * thread, then hands the result to the event queue. isAbort is checked in both stages because
	 * the selection can change between fetch and install.
	 */
	private class LoadingRunnable implements Runnable {
		private final int index;

		public LoadingRunnable(int index) {
			this.index = index;
		}

		@Override
		public void run() {
			final TypedClcTableModel tableModel = createTableForSelection(index);
			if (isAbort()) {
				return;
			}
			SwingUtilities.invokeLater(new LoadedRunnable(tableModel));
		}

		/**
		 * True when the editor is disposed, or when loadingForIndex is null (hidden or already
		 * installed) or names another row.
		 */
		private boolean isAbort() {
			if (disposed) {
				return true;
			}
			
			if (loadingForIndex == null || !loadingForIndex.equals(index)) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Event-queue stage that builds the layered models and table for the fetched model and
		 * puts them in the panel.
		 */
		private class LoadedRunnable implements Runnable {
			
			private final TypedClcTableModel tableModel;

			public LoadedRunnable(TypedClcTableModel tableModel) {
				this.tableModel = tableModel;
			}

			@Override
			public void run() {
				Edt.assertOn();
				
				if (isAbort()) {
					return;
				}
				// Marking the row as shown first makes a repeated showForIndex for it return
				// early.
				loadingForIndex = null;
				showingForIndex = index;

				final RepaintableTableModel repaintable = createRepaintableTableModelForSelection(tableModel);
				final SearchTableModel searchable = createSearchTableModelForSelectable(repaintable);
				// Keeps the header widget in step whenever the search layer's rows change.
				searchable.addTableModelListener(e -> selectionTableHeaderWidget.updateByCurrentTable());
				
				final TableSorter sortable = createTableSorterForSelection(searchable);
				
				final ClcTable selectionTable = new SelectionTable(sortable);
				// The sorter is wired back to its table and to the header set by the
				// SelectionTable constructor.
				sortable.setClcTable(selectionTable);
				sortable.setTableHeader(selectionTable.getTableHeader());
				selectionTable.getSelectionModel().addListSelectionListener(selectionTableSelectionListener);
				selectionTable.addMouseListener(selectionTableMouseListener);
				selectionTable.addKeyListener(selectionTableKeyListener);
				
				attachPopupTrigger(selectionTable);
				
				// These fields are assigned before the widget calls below, which read the table
				// and models through the OrFail getters and would otherwise throw.
				currentSelectionTableModel = tableModel;
				currentSelectionRepaintableTableModel = repaintable;
				currentSelectionSearchTableModel = searchable;
				currentSelectionSortable = sortable;
				currentSelectionTable = selectionTable;

				final JScrollPane selectionTableScrollPane = new JScrollPane(selectionTable);

				initSelectionTopPanelsIfNotDone();
				selectionTableSplitPane.setBottomComponent(selectionTableScrollPane);
				selectionTableHeaderWidget.updateByCurrentTable();
				// Carries the previous filter over to the new table, so switching rows keeps the
				// user's filter.
				selectionTableHeaderWidget.reapplyLastFiltering();

				// Stored for the popup handler's table-name hint.
				currentSelectionHeader = getHeaderForSelection(index);
				setContentsOfSelectionPanel(selectionTableSplitPane);
				
				// Revalidate once more after the current event has been processed
				SwingUtilities.invokeLater(() -> selectionPanel.revalidate());
			}

		}
	}

	/**
	 * Static so it can be used in field initializers.
	 */
	private static JLabel createCenteredLabel(String text) {
		final JLabel label = new JLabel(text);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		return label;
	}
	
	/**
	 * Names every loading thread after the editor class's simple name.
	 */
	private static class LoadingThreadFactory implements ThreadFactory {
		
		@Override
		public Thread newThread(Runnable r) {
			final String editorClassName = SplitTableEditor.class.getSimpleName();
			final Thread thread = new Thread(r, editorClassName);
			return thread;
		}
		
	}

	/**
	 * Maps each selected view row to a model row; an empty selection gives an empty array, and a
	 * missing table throws IllegalStateException.
	 */
	protected int[] getSelectedModelRowIndicesInSelectionTable() {
		final ClcTable selectionTable = getCurrentSelectionTableOrFail();
		final int[] viewRowIndices = selectionTable.getSelectedRows();
		
		if (viewRowIndices.length == 0) {
			return new int[0];
		}
		
		int[] modelRowIndices = new int[viewRowIndices.length];
		for (int i = 0; i < viewRowIndices.length; i++) {
			final int viewRowIndex = viewRowIndices[i];
			final int modelRowIndex = getModelRowIndexInSelectionTable(viewRowIndex);
			modelRowIndices[i] = modelRowIndex;
		}
		return modelRowIndices;
	}

	/**
	 * The sorter sits above the search layer, so the order matters. Example: view row 0 may map in
	 * the sorter to row 4 of the filtered rows, which the search layer maps to row 9 of the
	 * underlying model.
	 */
	protected int getModelRowIndexInSelectionTable(int viewRowIndex) {
		final TableSorter sortable = getCurrentSelectionSortableOrFail();
		final SearchTableModel searchable = getCurrentSelectionSearchTableModelOrFail();
		
		final int sortableRowIndex = sortable.modelIndex(viewRowIndex);
		final int modelRowIndex = searchable.modelIndex(sortableRowIndex);
		return modelRowIndex;
	}
	
	/**
	 * Returns the view column unchanged; subclasses may override.
	 */
	protected int getModelColumnIndexInSelectionTable(int viewColumnIndex) {
		return viewColumnIndex;
	}
	
	/**
	 * The OrFail getters throw IllegalStateException until a first load has set the field, and
	 * serve the listeners, widget and popup handler.
	 */
	private ClcTable getCurrentSelectionTableOrFail() {
		if (currentSelectionTable == null) {
			throw new IllegalStateException("No table set");
		}
		return currentSelectionTable;
	}

	private SearchTableModel getCurrentSelectionSearchTableModelOrFail() {
		if (currentSelectionSearchTableModel == null) {
			throw new IllegalStateException("No search table model set");
		}
		return currentSelectionSearchTableModel;
	}

	private TableSorter getCurrentSelectionSortableOrFail() {
		if (currentSelectionSortable == null) {
			throw new IllegalStateException("No sort table model set");
		}
		return currentSelectionSortable;
	}

	private RepaintableTableModel getCurrentSelectionRepaintableTableModelOrFail() {
		if (currentSelectionRepaintableTableModel == null) {
			throw new IllegalStateException("No repaintable table model set");
		}
		return currentSelectionRepaintableTableModel;
	}

	private TypedClcTableModel getCurrentSelectionTableModelOrFail() {
		if (currentSelectionTableModel == null) {
			throw new IllegalStateException("No table model set");
		}
		return currentSelectionTableModel;
	}
	
	/**
	 * Null until a first load, since the header is computed in LoadedRunnable.
	 */
	protected String getCurrentSelectionHeaderOrFail() {
		if (currentSelectionHeader == null) {
			throw new IllegalStateException("No current selection set");
		}
		return currentSelectionHeader;
	}
	
	/**
	 * Table used for per-row details, with copy-only clipboard support, a locale-aware Double
	 * renderer and tooltips from the repaintable model.
	 */
	private class SelectionTable extends ClcTable {
		private static final long serialVersionUID = 1L;
		private ClcDoubleRendererMaxDecimal doubleRenderer = null;

		public SelectionTable(TableModel dm) {
			super(SplitTableEditor.this.getManager(), dm);
			setTableHeader(new SelectionTableHeader(this));
		}

		@Override
		public boolean canDoClipOperation(String actionID) {
			// Only copy is allowed, and only where the base table also allows it.
			boolean canCopy = true;
			boolean canCut = false;
			boolean canDelete = false;
			boolean canPaste = false;
			return ClipBoardSupport.getCanDoOperation(canCopy, canCut, canPaste, canDelete, actionID)
					&& super.canDoClipOperation(actionID);
		}

		@Override
		public TableCellRenderer getDefaultRenderer(final Class<?> columnClass) {
			// Double columns get the locale-based renderer; all others use the default lookup.
			if (Double.class.equals(columnClass)) {
				return getDoubleRenderer();
			} else {
				return super.getDefaultRenderer(columnClass);
			}
		}
		
		@Override
		public String getToolTipText(MouseEvent evt) {
			final int row = rowAtPoint(evt.getPoint());
			final int column = columnAtPoint(evt.getPoint());
			// Outside any cell returns null, which shows no tooltip; inside, the model's
			// description wins, then the value's text, then an empty string for a null value.
			if (0 <= column && column < getColumnCount() && 0 <= row && row < getRowCount()) {
				int modelRow = getModelRowIndexInSelectionTable(row);
				int modelCol = getModelColumnIndexInSelectionTable(column);
				final String description = currentSelectionRepaintableTableModel.getDescription(modelRow, modelCol);
				if (description == null) {
					final Object valueAt = getValueAt(row, column);
					if (valueAt == null) {
						return "";
					} else {
						return valueAt.toString();
					}
				} else {
					return description;
				}
			} else {
				return null;
			}
		}

		private ClcDoubleRendererMaxDecimal getDoubleRenderer() {
			// Created once and reused, except that while the editor's locale field is null a new
			// one is built from getCurrentLocale on every call.
			if (doubleRenderer == null || (SplitTableEditor.this.locale == null)) {
				doubleRenderer = new ClcDoubleRendererMaxDecimal(SplitTableEditor.this.getCurrentLocale());
			}
			return doubleRenderer;
		}
	}

	/**
	 * Header whose tooltips come from the repaintable model by model column index.
	 */
	private class SelectionTableHeader extends JTableHeader {
		private static final long serialVersionUID = 1L;

		public SelectionTableHeader(SelectionTable selectionTable) {
			super(selectionTable.getColumnModel());
		}

		@Override
		public String getToolTipText(MouseEvent event) {
			Point p = event.getPoint();
			TableColumnModel selectionColumnModel = getColumnModel();
			int index = selectionColumnModel.getColumnIndexAtX(p.x);
			// getColumnIndexAtX gives -1 past the last column, which shows no tooltip.
			if (index < 0) {
				return null;
			}
			TableColumn column = selectionColumnModel.getColumn(index);
			int modelIndex = column.getModelIndex();
			String toolTip = currentSelectionRepaintableTableModel.getToolTip(modelIndex);
			if (toolTip != null) {
				return toolTip;
			}
			// Falls back to JTableHeader's own tooltip when the model supplies none.
			return super.getToolTipText(event);
		}
	}

	/**
	 * Binds the shared header widget to the current selection table. The filter mode is whichever
	 * panel sits on top of selectionTableSplitPane, and isAdvancedFiltering reads it back from
	 * there.
	 */
	private class SelectionTableHeaderWidget extends GeneralTableHeaderWidget {

		@Override
		protected WorkbenchManager getManager() {
			return SplitTableEditor.this.getManager();
		}

		@Override
		protected ClcTable getTable() {
			return getCurrentSelectionTableOrFail();
		}

		@Override
		protected RepaintableTableModel getTableModel() {
			return getCurrentSelectionRepaintableTableModelOrFail();
		}

		@Override
		protected SearchTableModel getSearchTableModel() {
			return getCurrentSelectionSearchTableModelOrFail();
		}

		@Override
		protected ClcObject getOwner() {
			return SplitTableEditor.this.clcTabular;
		}

		@Override
		protected void showAdvancedFilter() {
			selectionTableSplitPane.setTopComponent(topPanelAdvSearch);
		}

		@Override
		protected void showSimpleFilter() {
			selectionTableSplitPane.setTopComponent(topPanelSimpleSearch);
		}

		@Override
		protected boolean isAdvancedFiltering() {
			return topPanelAdvSearch.equals(selectionTableSplitPane.getTopComponent());
		}

		@Override
		protected void resizeContainingComponent() {
			selectionTableSplitPane.resetToPreferredSizes();
		}

	}

	/**
	 * Popup handler for the selection table; it adds the subclass's actions after the general
	 * ones.
	 */
	private class CurrentSelectionPopupHandler extends GeneralTablePopupHandler {
	
		@Override
		protected WorkbenchManager getManager() {
			return SplitTableEditor.this.getManager();
		}
	
		@Override
		protected RepaintableTableModel getTableModel() {
			return getCurrentSelectionRepaintableTableModelOrFail();
		}
	
		@Override
		protected SearchTableModel getSearchTableModel() {
			return getCurrentSelectionSearchTableModelOrFail();
		}
	
		@Override
		protected ClcTable getTable() {
			return getCurrentSelectionTableOrFail();
		}
	
		@Override
		protected GeneralTableHeaderWidget getTableHeaderWidget() {
			return selectionTableHeaderWidget;
		}
	
		@Override
		protected ActionGroup getContextGroup() {
			return SplitTableEditor.this.getContextGroup();
		}
	
		@Override
		protected void preparePopup(ActionGroup group) {
			super.preparePopup(group);
			preparePopupForTableForSelection(group);
		}
	
		@Override
		protected String getTableNameHint() {
			// Combines the tabular object's name with the selected row's header; throws before any
			// load.
			return SplitTableEditor.this.clcTabular.getName() + " " + getCurrentSelectionHeaderOrFail();
		}
	
	}

	/**
	 * Reports each selection change with model row indices; it is only attached to a table after
	 * the current* fields are set, so the OrFail getters succeed.
	 */
	private class SelectionTableSelectionListener implements ListSelectionListener {

		@Override
		public void valueChanged(ListSelectionEvent e) {
			TypedClcTableModel tableModel = getCurrentSelectionTableModelOrFail();
			int[] modelRowIndices = getSelectedModelRowIndicesInSelectionTable();
			onRowOnTableForSelectionSelected(tableModel, modelRowIndices);
		}

	}

	private class SelectionTableMouseListener extends MouseAdapter {

		@Override
		public void mouseReleased(MouseEvent e) {
			super.mouseReleased(e);
			// Only a left-button release with a click count above one launches.
			if (e.getButton() == MouseEvent.BUTTON1) {
				if (e.getClickCount() > 1) { // double click!
					onLaunchForTableForSelection();
				}
			}
		}

	}

	private class SelectionTableKeyListener extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent e) {
			super.keyPressed(e);
			// Enter is recognised by its newline key character.
			if ('\n' == e.getKeyChar()) {
				onLaunchForTableForSelection();
			}
		}
		

	}

}
