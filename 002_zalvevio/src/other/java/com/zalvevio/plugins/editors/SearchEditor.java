/*
 * Provides an editor where the user builds a search from a location, a search type and rows of
 * attribute, comparator and value filters, runs it page by page, and browses the hits in a
 * sortable table. initEditorInstance creates the combos and a persistence listener;
 * createModelView builds the table, side panels, status panels and page controller, then calls
 * reloadView to lay out the form and rebuild filter rows from the search object's saved
 * expression. The page controller's search hook forwards to runSearch, which validates the rows,
 * builds and stores a new expression with a history entry, and fills SearchResultTableModel from
 * the result iterator. The filterRows list, the filterConstraints grid cursor and the
 * updatingAttributes flag are shared between the form code and FilterRow.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.attribute_custom.CustomNumberAttribute;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceListener;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.plugins.editors.table.GeneralTableEditor;
import com.zalvevio.api.clc.plugins.editors.table.TableResizeMode;
import com.zalvevio.api.clc.plugins.editors.table.TableResizeSidePanelModel;
import com.zalvevio.api.clc.plugins.editors.table.TableResizeSidePanelView;
import com.zalvevio.api.clc.plugins.editors.table.TableSorter;
import com.zalvevio.api.clc.print.ClcPrintable;
import com.zalvevio.api.clc.print.PrintDialog;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.clc.print.fo.AbstractPrinterGraphical;
import com.zalvevio.api.clc.print.fo.TablePrinter;
import com.zalvevio.api.clc.persistence.fulltextsearch.SearchException;
import com.zalvevio.api.clc.search.ui.SearchResultPageController;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardAction;
import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.AbstractEditor;
import com.zalvevio.api.free.editors.framework.AreaSplitType;
import com.zalvevio.api.free.editors.framework.ClcTableCellObject;
import com.zalvevio.api.free.editors.framework.ClcTransferableRowTableModel;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorManager;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.persistence.IteratorResultHandlerEventThread;
import com.zalvevio.api.free.framework.preferences.PreferenceSubscriber;
import com.zalvevio.api.free.framework.searching.SearchAttribute;
import com.zalvevio.api.free.framework.searching.SearchDefinitions;
import com.zalvevio.api.free.framework.searching.SearchDescriptor;
import com.zalvevio.api.free.framework.searching.SearchExpression;
import com.zalvevio.api.free.framework.searching.SearchExpressionBuilder;
import com.zalvevio.api.free.framework.searching.SearchFactory;
import com.zalvevio.api.free.framework.searching.SearchType;
import com.zalvevio.api.free.framework.searching.SearchValue;
import com.zalvevio.api.free.framework.searching.SearchValueComparator;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.components.ClcPersistenceStructureTable;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.gui.components.ObjectVisibilityControllerCheckBoxView;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.gui.focus.ClcFocusPanel;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.icon.SimpleClcIcon;
import com.zalvevio.api.free.gui.theme.CloseButton;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.datatypes.search.PersistenceModelSearchObject;
import com.zalvevio.plugins.actions.OpenAction;
import com.zalvevio.plugins.actions.OpenWithEditorAction;
import com.zalvevio.plugins.preferences.SearchHitsPreference;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.slf4j.Logger;

public final class SearchEditor extends AbstractEditor implements ClcPrintable {

	/**
	 * Written to only when FilterRow cannot look up whether a custom attribute exists on the
	 * chosen location.
	 */
	private final static Logger log = ClcLogger.getLogger(ClcLogger.Core,
			"SearchEditor");

	/**
	 * Plugin group of this editor.
	 */
	public static final String PLUGIN_GROUP = "progene";

	/**
	 * Root panel returned by createModelView; reloadView rebuilds it, and runSearch swaps its
	 * CENTER slot between the result scroll pane, the searching panel and the no-results panel.
	 */
	JPanel contentPanel = null;

	/**
	 * Holds the filter rows in a GridBagLayout, four cells per row, placed through
	 * filterConstraints; reloadView creates a new one each time.
	 */
	JPanel filterPanel;

	/**
	 * The edited object; reloadView reads its stored expression to restore the form, and runSearch
	 * replaces that expression on each search.
	 */
	private PersistenceModelSearchObject searchObject;

	/**
	 * Grid cursor shared by all filter rows: each FilterRow.addToView places its cells at the
	 * current row and then moves to the next one.
	 */
	private GridBagConstraints filterConstraints;

	/**
	 * Stacks the location panel, filter panel and add-filter panel vertically by incrementing
	 * gridy after each add.
	 */
	private GridBagConstraints topConstraints;

	private JComboBox<SearchType> searchTypeCombo;

	/**
	 * Rows currently shown, in the order they were added; addToView appends, the remove button
	 * deletes, and runSearch and validateFilters walk it.
	 */
	final List<FilterRow> filterRows = new ArrayList<SearchEditor.FilterRow>();

	private final JLabel addFilterLabel = new JLabel("Add filter:");

	/**
	 * Picking an entry here appends a new filter row for that attribute, unless updatingAttributes
	 * is set.
	 */
	JComboBox<SearchAttribute> attributeCombo;

	ClcTable resultTable;

	JPanel searchingPanel;

	JPanel noResultsPanel;

	/**
	 * Paging bar at the bottom of contentPanel; its search hook calls runSearch with the requested
	 * offset and page size.
	 */
	SearchResultPageController resultController;

	/**
	 * Holds the text "All Locations" first and then the active persistence models; any selection
	 * that is not a model means searching across all models.
	 */
	private JComboBox<Object> locationCombo;

	/**
	 * Set while the code itself refills or reselects combos, so the attribute and search-type
	 * listeners do not add or reset filter rows in response.
	 */
	boolean updatingAttributes = false;

	/**
	 * Wraps resultTable; runSearch removes it while searching and adds it back only when there are
	 * hits.
	 */
	JScrollPane resultScrollPane;

	private JScrollPane tableScrollPane;

	SearchResultTableModel resultTableModel;

	private PreferenceSubscriber prefSubscriber;

	/**
	 * Backing model of attributeCombo, refilled by updateAttributeList.
	 */
	private DefaultComboBoxModel<SearchAttribute> attributeListModel;

	/**
	 * Registered with the model manager in initEditorInstance and removed in cleanupInner; content
	 * changes and structure insertions or removals rebuild the form.
	 */
	private PersistenceListener persistenceListener;

	/**
	 * Decides from the first class alone; a null or empty array is refused.
	 */
	@Override
	public boolean canEdit(final Class<?>[] clzs) {
		if (clzs == null || clzs.length == 0) {
			return false;
		}
		return PersistenceModelSearchObject.class.isAssignableFrom(clzs[0]);
	}

	/**
	 * Widens columns to fill spare width after a search or a resize-mode change, and only when the
	 * table has rows.
	 */
	GeneralTableEditor.TableColumnResizer columnResizer;

	@Override
	public ClcObject[] getCurrentObjects(
			final CurrentObjectsContainer.Modifier modifier) {
		// For SELECTED, each selected view row is mapped through the column 0 cell to its row
		// object; an empty selection yields an empty array, and other modifiers go to the
		// superclass.
		switch (modifier) {
		case SELECTED:
			final int[] rows = resultTable.getSelectedRows();
			final List list = new ArrayList();
			if (rows.length > 0) {
				for (int i = 0; i < rows.length; i++) {
					final ClcTableCellObject objectValue = (ClcTableCellObject) resultTable
							.getValueAt(rows[i], 0);
					list.add(objectValue.getRowObject().getObject());
				}
			}
			return (ClcObject[]) list.toArray(new ClcObject[list.size()]);
		default:
			return super.getCurrentObjects(modifier);
		}
	}

	@Override
	public Class<?>[] getCurrentObjectTypes(
			final CurrentObjectsContainer.Modifier modifier) {
		// Same walk as getCurrentObjects, collecting each selected row's type instead of its
		// object.
		switch (modifier) {
		case SELECTED:
			final int[] rows = resultTable.getSelectedRows();
			final List list = new ArrayList();
			if (rows.length > 0) {
				for (int i = 0; i < rows.length; i++) {
					final ClcTableCellObject objectValue = (ClcTableCellObject) resultTable
							.getValueAt(rows[i], 0);
					list.add(objectValue.getRowObject().getType());
				}
			}
			return (Class[]) list.toArray(new Class[list.size()]);
		default:
			return super.getCurrentObjectTypes(modifier);
		}

	}

	@Override
	public String getName() {
		return "Search";
	}

	@Override
	public String getSideTitle() {
		return getName();
	}

	@Override
	public boolean isDefaultEditor() {
		return true;
	}

	/**
	 * Shows the context group at the click point on the component that raised the event.
	 */
	@Override
	public void doPopup(final MouseEvent e) {
		super.doPopup(e);
		final ActionGroup popup = getContextGroup();
		popup.getPopup().show((Component) e.getSource(), e.getX(), e.getY());

	}

	/**
	 * Rebuilds the add-filter list from the selected search type's built-in attributes, followed
	 * by one entry per custom attribute when a specific model is chosen. The flag is raised first
	 * because adding the first element to an empty combo model selects it, which fires
	 * attributeCombo's listener and would add a filter row. The flag is cleared on exit, also when
	 * the caller had set it.
	 */
	private void updateAttributeList() {
		updatingAttributes = true;
		attributeListModel.removeAllElements();
		final SearchType type = (SearchType) searchTypeCombo.getSelectedItem();
		final SearchAttribute[] attributes = type.getAvailableAttributes();
		for (int i = 0; i < attributes.length; i++) {
			attributeListModel.addElement(attributes[i]);
		}

		if (locationCombo.getSelectedItem() instanceof PersistenceModel) {
			final PersistenceModel model = (PersistenceModel) locationCombo
					.getSelectedItem();
			// Stays empty if fetching fails, so after the error dialog only the built-in
			// attributes are listed.
			CustomAttribute[] allAttributes = new CustomAttribute[0];
			try {
				allAttributes = model.getAllAttributes();
			} catch (final PersistenceException ex) {
				ClcMessages.showError(manager.getCurrentMainFrame(),
						"Persistence Error", ex.getMessage(), ex,
						BugSubmission.CLC_URL);
			}
			for (int i = 0; i < allAttributes.length; i++) {
				final CustomAttribute attribute = allAttributes[i];
				attributeListModel.addElement(SearchFactory
						.createSearchAttribute(attribute));
			}
		}
		updatingAttributes = false;
	}

	@Override
	public void initEditorInstance(final WorkbenchManager wManager,
			final ClcObject[] objects, final Workspace w) {
		// objects[0] is cast to the search object; canEdit accepts an editor request only when the
		// first class is that type.
		super.initEditorInstance(wManager, objects, w);
		searchObject = (PersistenceModelSearchObject) objects[0];
		attributeListModel = new DefaultComboBoxModel<SearchAttribute>();
		attributeCombo = new MatchingComboBox<SearchAttribute>(
				attributeListModel);
		final List types = SearchDefinitions.getSearchTypes();
		final DefaultComboBoxModel model = new DefaultComboBoxModel(
				types.toArray(new SearchType[0]));
		searchTypeCombo = new MatchingComboBox<SearchType>(model);
		// A new search type refreshes the attribute list and then replaces all filter rows with
		// one row for the attribute now selected.
		searchTypeCombo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				updateAttributeList();
				resetFilters();
			}
		});
		locationCombo = new MatchingComboBox<Object>();
		// A new location refreshes the attribute list but keeps the existing filter rows.
		locationCombo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				updateAttributeList();
			}
		});
		persistenceListener = new PersistenceListener() {

			@Override
			public void contentChanged() {
				reloadView();
			}

			@Override
			public void dirtyChanged(final boolean dirty) {

			}

			@Override
			public void metaDataChanged() {

			}

			@Override
			public void structuresInserted(
					final PersistenceStructure[] newStructures,
					final PersistenceStructure parent) {
				reloadView();
			}

			@Override
			public void structuresRemoved(final PersistenceStructure[] data) {
				// Rows are dropped before the rebuild so the table no longer lists structures that
				// were removed.
				resultTableModel.clearRows();
				reloadView();
			}
		};
		PersistenceModelManager.getInstance().addListener(persistenceListener);
	}

	@Override
	public ClcObject[] getEditingObjects(final boolean resolve) {
		return new ClcObject[] { searchObject };
	}

	@Override
	protected JComponent createModelView() {
		// Every component reloadView adds must exist before it runs, so the table, status panels
		// and controller are built first and reloadView is called last.
		contentPanel = new ScrollableFocusPanel();
		contentPanel.setLayout(new BorderLayout());
		resultTableModel = new SearchResultTableModel();
		final TableSorter sorter = new TableSorter(resultTableModel);
		// Dropping into the result table is refused, and copy is the only clipboard operation it
		// offers.
		resultTable = new ClcPersistenceStructureTable(manager, sorter, false) {

			private static final long serialVersionUID = -4310616223071480450L;

			protected boolean canImport(final JComponent comp,
					final DataFlavor[] transferFlavors) {
				return false;
			}

			@Override
			public boolean canDoClipOperation(final String keyId) {
				final boolean ok = keyId.equals(ClipBoardAction.KEYID_COPY);
				return ok;
			}
		};
		sorter.setTableHeader(resultTable.getTableHeader());
		// Column 0 holds the structure itself and is kept narrow.
		resultTable.getColumnModel().getColumn(0).setPreferredWidth(16);
		resultTable.setDragEnabled(true);
		resultTable.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(final MouseEvent me) {
				super.mouseClicked(me);
				// Exact equality means the menu opens only for the right button with no modifier
				// key held.
				if (me.getModifiers() == MouseEvent.BUTTON3_MASK) {
					final ActionGroup contextMenu = createContextMenu();
					contextMenu.getPopup().show((Component) me.getSource(),
							me.getX(), me.getY());
				}
				// A left double-click opens the lead selected row's object in the current
				// workspace and shows that editor in a new area split below.
				if (me.getClickCount() > 1
						&& me.getModifiers() == MouseEvent.BUTTON1_MASK) {
					final int row = resultTable.getSelectedRow();
					if (row >= 0) {
						final PersistenceStructure structure = ((PersistenceStructure) ((ClcTableCellObject) resultTable
								.getValueAt(row, 0)).getObject());
						final ClcObject obj = structure.getObject();
						final Editor e = getManager()
								.getWorkspaceManager()
								.getCurrentWorkspace()
								.edit(new ClcObject[] { obj });
						getManager()
								.getWorkspaceManager()
								.getCurrentWorkspace()
								.splitCurrentArea(e, AreaSplitType.BOTTOMSPLIT);
					}
				}

			}

			@Override
			public void mousePressed(final MouseEvent me) {
				// Presses go through the same handling as clicks, so the right-button menu appears
				// as soon as the button goes down.
				mouseClicked(me);
			}
		});
		// The resize side panel starts in track-window mode and expanded.
		final TableResizeSidePanelModel resizeModel = new TableResizeSidePanelModel();
		resizeModel.setResizeMode(TableResizeMode.TRACK_WINDOW);
		resizeModel.setExpanded(true);
		addSidePanelView(new TableResizeSidePanelView(resizeModel));
		columnResizer = new GeneralTableEditor.TableColumnResizer();
		final SidePanelListener resizeListener = new SidePanelListener() {

			@Override
			public void modelChanged(final SidePanelModel model,
					final SidePanelEvent event) {
				// Events that arrive before the editor is valid or before the table exists are
				// ignored.
				if (!SearchEditor.this.isValid() || resultTable == null) {
					return;
				}
				resultTable
						.setAutoResizeMode(((TableResizeSidePanelModel) model)
								.getResizeMode().getSwingConstant());

				if (((TableResizeSidePanelModel) model).getResizeMode() == TableResizeMode.TRACK_WINDOW) {
					for (int i = 0; i < resultTable.getColumnModel()
							.getColumnCount(); i++) {
						final TableColumn tc = resultTable.getColumnModel()
								.getColumn(i);
						// Track-window mode may shrink columns, so the minimum width of each
						// column is set to zero.
						tc.setMinWidth(0); // make sure that we can shrink back
											// to no width
					}
				}
				if (resultTable.getRowCount() > 0) {
					columnResizer.expandColumnsIfRoom(resultTable);
				}
			}
		};
		// Fires a side-panel change whenever the table model changes, for example when
		// loadAttributes changes the column count, so the checkbox view below is rebuilt.
		final ColumnVisibilityModel visibilityModel = new ColumnVisibilityModel(
				resultTable.getModel(), "Show column");
		addSidePanelView(new SidePanelView(visibilityModel) {

			private static final long serialVersionUID = -3994156263059772992L;

			private final JPanel panel = new JPanel();

			@Override
			public JComponent getComponent() {
				return panel;
			}

			@Override
			public void updateUI(final SidePanelModel model) {
				// The rebuild is deferred to the Swing event thread, after the model change in
				// progress has finished.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						panel.removeAll();
						panel.add(new ObjectVisibilityControllerCheckBoxView(
								resultTable.getColumnVisibilityModel()));
						panel.revalidate();
						panel.repaint();
					}
				});
			}
		});
		// Shown in CENTER while a search runs.
		searchingPanel = new JPanel();
		searchingPanel.setLayout(new BorderLayout());
		final Icon searchIcon = new DefaultClcIcon("actions/search_database")
				.deriveIconVariant(ClcIconSize.size48, ClcIconType.NORMAL);
		searchingPanel.add(new JLabel(searchIcon), BorderLayout.CENTER);
		searchingPanel.add(new JLabel("Searching.."), BorderLayout.NORTH);
		searchingPanel.setOpaque(true);
		searchingPanel.setBackground(Color.white);
		// Shown in CENTER when a search returns no rows.
		noResultsPanel = new JPanel();
		noResultsPanel.setLayout(new BorderLayout());
		final JLabel label = new JLabel(
				"No results were found. Try to make your search term more general.");
		label.setFont(label.getFont().deriveFont(12.0F));
		noResultsPanel.add(label, BorderLayout.CENTER);
		noResultsPanel.setOpaque(true);
		noResultsPanel.setBackground(Color.white);

		tableScrollPane = new JScrollPane(contentPanel);
		tableScrollPane.getHorizontalScrollBar().setUnitIncrement(16);
		tableScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		tableScrollPane.getHorizontalScrollBar().setBlockIncrement(100);
		tableScrollPane.getVerticalScrollBar().setBlockIncrement(100);
		// The plugin with id pref_searchhits is cast to SearchHitsPreference; its normal-hits
		// value is the first page size.
		final SearchHitsPreference searchPref = (SearchHitsPreference) manager
				.getPreferenceManager().getPluginById("pref_searchhits");
		resultController = new SearchResultPageController(
				searchPref.getNormalHits()) {

			private static final long serialVersionUID = 7763971453633605233L;

			@Override
			protected void search(final int offset, final int pageSize,
					final ResultDoneHandler handler) {
				runSearch(offset, pageSize, handler);
			}
		};

		resizeModel.addSidePanelListener(resizeListener, true);
		reloadView();
		return contentPanel;
	}

	@Override
	public ClcIcon getMenuIcon() {
		return new SimpleClcIcon(IconLoader.loadIcon("clcobjects/search_16_n_p.png"));
	}

	private final ActionGroup createContextMenu() {
		// The popup has three groups: open-with (editors suited to the first selected object's
		// class, Show Location, and Open), the shared top toolbox group, and copy.
		final WorkbenchManager manager = getManager();
		ActionGroup popup = new ActionGroup(manager, "", "contextMenu",
				ActionGroup.AREATYPE, null);
		ActionGroup openWithGroup = new ActionGroup(manager, "", "openWith",
				ActionGroup.AREATYPE, popup);
		ActionGroup openwithGroupDef = new ActionGroup(manager
				.getActionManager().findActionGroup("actiongroup.openwith"),
				true);
		openWithGroup.addActionGroup(openwithGroupDef);

		final EditorManager editorManager = manager.getEditorManager();
		if (getSelectedStructures().size() > 0) {
			// Only the first selected structure's class is used to find editors, and each editor
			// action opens only that object.
			final List<Editor> editors = editorManager
					.getSuitableEditors(new Class[] { getSelectedStructures()
							.get(0).getObject().getClass() });
			for (final Editor editor : editors) {
				final ClcAction action = new OpenWithEditorAction(editor,
						new ClcObject[] { getSelectedStructures().get(0)
								.getObject() }, false);
				action.init(manager);
				action.setEnabled(true);
				openwithGroupDef.addAction(action);
			}
		}

		final ActionGroup Toolbox = new ActionGroup(manager, "", "Toolbox",
				ActionGroup.AREATYPE, popup);
		final ActionGroup toolboxTopGroupDef = StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP;
		Toolbox.addActionGroup(toolboxTopGroupDef);
		ClcAction action = new DefaultClcAction() {

			private static final long serialVersionUID = 5856700755996341824L;

			@Override
			public String getName() {
				return "Show Location";
			}

			@Override
			public ClcIcon createIcon() {
				return new DefaultClcIcon("actions/find_in_project");
			}

			@Override
			public boolean isInMenu() {
				return true;
			}

			// Passes each selected structure in turn to the current navigator's
			// setSelectedStructure.
			@Override
			protected void execute(final ActionEvent e) throws Exception {
				final List<PersistenceStructure> structures = getSelectedStructures();
				try {
					if ((structures != null) && (structures.size() > 0)) {
						for (PersistenceStructure structure : structures) {
							getManager()
							.getWorkspaceManager()
							.getCurrentWorkspace()
							.getCurrentNavigator()
							.setSelectedStructure(structure);
						}
					}
				} catch (final Exception ex) {
					throw ex;
				}
			}

			@Override
			public String getClassKey() {
				return null;
			}
		};
		action.init(manager);
		// Show Location is added only when rows are selected; Open is added in every case.
		if (getSelectedStructures().size() > 0) {
			openWithGroup.addAction(action);
		}
		action = new OpenAction() {
			private static final long serialVersionUID = 1L;
			@Override
			protected void execute(final ActionEvent event) {
				List<PersistenceStructure> selectedStructures = getSelectedStructures();
				if (selectedStructures != null && selectedStructures.size() > 0) {

					manager.getWorkspaceManager().getCurrentWorkspace()
							.editMixedObjects(
									(ClcObject[]) selectedStructures.stream()
											.map(e -> e.getObject())
											.collect(Collectors.toList())
											.toArray(new ClcObject[0]));
				}
			}
		};
		action.init(manager);
		action.setEnabled(true);
		openWithGroup.addAction(action);
		// Copy uses the application-wide copy action from the action manager.
		new ActionGroup(manager, "", "copyGroup", ActionGroup.AREATYPE, popup)
				.addAction(manager.getActionManager().getCopyAction());
		return popup;
	}

	/**
	 * Returns the structures in the order of the selected view rows, read from the column 0 cell,
	 * or an empty list when nothing is selected.
	 */
	final List<PersistenceStructure> getSelectedStructures() {
		final int[] rows = resultTable.getSelectedRows();
		final List<PersistenceStructure> list = new ArrayList<PersistenceStructure>();
		for (final int element : rows) {
			list.add((PersistenceStructure) ((ClcTableCellObject) resultTable
					.getValueAt(element, 0)).getObject());
		}
		return list;
	}

	/**
	 * Rebuilds the whole form from stored state: the location list, the selected location, the
	 * layout, listeners on the new Search button, and one filter row per descriptor of the saved
	 * expression. It runs at creation and on every persistence change, so filter edits that were
	 * not yet searched are replaced by the saved expression.
	 */
	private void reloadView() {
		try {
			final Iterator iterator = PersistenceModelManager.getInstance()
					.list();
			final DefaultComboBoxModel model = new DefaultComboBoxModel();
			// runSearch treats this non-model entry as a search across all models.
			model.addElement("All Locations");
			while (iterator.hasNext()) {
				final PersistenceModel element = (PersistenceModel) iterator
						.next();
				try {
					if (element.isActive()) {
						model.addElement(element);
					}
				} catch (final PersistenceException ex) {
					throw ex;
				}
			}
			locationCombo.setModel(model);
			try {
				final PersistenceStructure structure = PersistenceModelManager
						.getInstance().fetch(
								searchObject.getSearchExpression()
										.getContainerID());
				// The fetched structure is matched to a combo entry by its text through
				// MatchingComboBox.
				locationCombo.setSelectedItem(structure);
			} catch (final PersistenceException ex) {
				// When the saved container cannot be fetched, the selection falls back to "All
				// Locations".
				locationCombo.setSelectedIndex(0);
			}

		} catch (final PersistenceException ex) {
			ClcMessages.showError(manager.getCurrentMainFrame(), "List Error",
					"Could not list locations");
		}
		final JButton button = new JButton("Search");
		// A fresh cursor at (0, 0) so the restored rows start at the top of the new filter panel.
		filterConstraints = new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(5, 5, 0, 5), 0, 0);
		topConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0);
		contentPanel.removeAll();
		final JPanel locationPanel = new JPanel();
		locationPanel.setLayout(new GridBagLayout());
		locationPanel.add(new JLabel("Search in Location: "),
				new GridBagConstraints(0, 0, 1, 1, 0, 0,
						GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		locationPanel.add(locationCombo, new GridBagConstraints(1, 0, 1, 1, 1.0,
				0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		locationPanel.add(new JLabel("within"), new GridBagConstraints(2, 0, 1,
				1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		locationPanel.add(searchTypeCombo, new GridBagConstraints(3, 0, 1, 1, 0,
				0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		final JPanel topPanel = new JPanel();
		topPanel.setLayout(new GridBagLayout());
		filterPanel = new JPanel();
		filterPanel.setLayout(new GridBagLayout());
		topPanel.add(locationPanel, topConstraints);
		topConstraints.gridy++;
		topPanel.add(filterPanel, topConstraints);
		topConstraints.gridy++;
		final JPanel addFilterPanel = new JPanel();
		try {
			addFilterPanel.setLayout(new GridBagLayout());
			// This empty panel takes all the extra width, pushing the label, combo and button to
			// the right.
			addFilterPanel.add(new JPanel(), new GridBagConstraints(0, 0, 1, 1,
					1.0, 0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
			addFilterPanel.add(addFilterLabel, new GridBagConstraints(1, 0, 1,
					1, 0, 0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
			addFilterPanel.add(attributeCombo, new GridBagConstraints(2, 0, 1,
					1, 0, 0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
			// The Search button sits in column 2 of the next grid row, under the attribute combo.
			addFilterPanel.add(button, new GridBagConstraints(2, 1, 1, 1, 0, 0,
					GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
			button.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					// Asks the controller for the first page, which restarts paging for a new
					// search.
					resultController.setPage(0);
				}
			});
			// When preferences are applied, the controller picks up the new page size from the
			// same preference.
			prefSubscriber = new PreferenceSubscriber("pref_searchhits") {

				@Override
				protected void preferencesApplied() {
					final SearchHitsPreference pref = (SearchHitsPreference) manager
							.getPreferenceManager().getPluginById(
									"pref_searchhits");
					final int pageSize = pref.getNormalHits();
					resultController.setPageSize(pageSize);
				}
			};
			manager.getPreferenceManager().addPreferenceSubscriber(
					prefSubscriber);
			attributeCombo.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					if (!updatingAttributes) {
						final Object item = attributeCombo.getSelectedItem();
						if (item instanceof SearchAttribute) {
							final SearchAttribute searchAttribute = (SearchAttribute) item;
							final FilterRow filterRow = new FilterRow(
									searchAttribute);
							filterRow.addToView();
						}
					}
				}
			});
			topPanel.add(addFilterPanel, topConstraints);
			resultScrollPane = new JScrollPane(resultTable);
			contentPanel.add(topPanel, BorderLayout.NORTH);
			contentPanel.add(resultScrollPane, BorderLayout.CENTER);
			contentPanel.add(resultController, BorderLayout.SOUTH);
			// The controller borrows the scroll pane's border on every platform except Linux.
			if (!Platform.isLinux()) {
				resultController.setBorder(resultScrollPane.getBorder());
			}
		} catch (final PersistenceException ex) {
			throw ex;
		}

		// Keeps the combo listeners from adding or resetting rows while the saved search type is
		// reselected.
		updatingAttributes = true;
		searchTypeCombo.setSelectedItem(searchObject.getSearchExpression()
				.searchableType());

		final SearchDescriptor[] descriptors = searchObject
				.getSearchExpression().getSearchDescriptors();

		// Cleared here after the type selection above, since that selection's listener may already
		// have reset the filters (updateAttributeList clears updatingAttributes on exit).
		filterPanel.removeAll();
		filterRows.clear();
		for (int i = 0; i < descriptors.length; i++) {
			final SearchDescriptor descriptor = descriptors[i];
			// Each saved descriptor becomes a row with its attribute, comparator and value;
			// addToView also adds it to filterRows.
			final FilterRow filterRow = new FilterRow(
					descriptor.getAttribute());
			filterRow.setComparator(descriptor.getComparator());
			filterRow.setValue(descriptor.getValue());
			filterRow.addToView();
		}
		updatingAttributes = false;
		contentPanel.revalidate();
	}

	@Override
	protected void cleanupInner() {
		// Unregisters the preference subscriber and persistence listener so the managers stop
		// calling into this editor after it closes.
		super.cleanupInner();
		manager.getPreferenceManager().removePreferenceSubscriber(prefSubscriber);
		PersistenceModelManager.getInstance().removeListener(
				persistenceListener);
	}

	private void runSearch(final int offset, final int limit,
			final SearchResultPageController.ResultDoneHandler handler) {
		// If any row fails validation, an information dialog is shown and no search is started.
		if (!validateFilters()) {
			ClcMessages.showInformation(manager.getCurrentMainFrame(),
					"Some values do not validate according to type",
					"Validation Error");
			return;
		}
		final Object locObject = locationCombo.getSelectedItem();
		PersistenceContainer container = null;
		if (locObject instanceof PersistenceModel) {
			container = (PersistenceModel) locObject;
		}
		// A null container builds the expression without a location, meaning all models.
		final SearchExpressionBuilder builder = SearchExpressionBuilder
				.createBuilder(
						(SearchType) searchTypeCombo.getSelectedItem(),
						container);

		// expr is fetched before the filter rows are added and is read again below for the history
		// clauses.
		final SearchExpression expr = builder.getSearchExpression();
		searchObject.setExpression(expr);
		// The search object is marked dirty because its stored expression was just replaced.
		searchObject.setDirty(true);
		for (final FilterRow filterRow : filterRows) {
			builder.addSearchDescriptor(filterRow.createDescriptor());
		}
		// The history entry records the type, the location only when one model is chosen, and one
		// Clause per descriptor.
		final HistoryEntry entry = new HistoryEntry("Searching performed",
				manager);
		entry.addParameterEntry("Type", expr.searchableType().getDescription());
		if (container != null) {
			entry.addParameterEntry("Location", container.getName());
		}
		final SearchDescriptor[] descriptors = expr.getSearchDescriptors();
		for (int i = 0; i < descriptors.length; i++) {
			entry.addParameterEntry("Clause",
					descriptors[i].getHumanRepresentation());
		}
		searchObject.startNoUndoBlock();
		searchObject.addHistory(entry);
		searchObject.endNoUndoBlock();
		// Swaps the result table or no-results panel for the searching panel until the handler
		// below runs.
		contentPanel.remove(resultScrollPane);
		contentPanel.remove(noResultsPanel);
		contentPanel.add(searchingPanel, BorderLayout.CENTER);
		contentPanel.revalidate();
		contentPanel.repaint();
		final IteratorResultHandlerEventThread resultHandler = new IteratorResultHandlerEventThread() {

			@Override
			protected void handleResult(
					final Iterator<PersistenceStructure> it) {

				// loadAttributes clears the rows and sets the custom-attribute columns, from the
				// chosen model or from all models, so each page replaces the previous one.
				if (locObject instanceof PersistenceModel) {
					resultTableModel
							.loadAttributes((PersistenceModel) locObject);
				} else {
					resultTableModel.loadAttributes(null);
				}
				boolean hasResults = false;
				int count = 0;
				while (it.hasNext()) {
					final PersistenceStructure structure = it.next();
					resultTableModel.addRow(structure);
					hasResults = true;
					count++;
				}
				// Reports the number of rows on this page for both arguments, e.g. 25 hits gives
				// resultReady(25, 25).
				handler.resultReady(count, count);
				contentPanel.remove(searchingPanel);
				contentPanel.remove(noResultsPanel);
				if (hasResults) {
					contentPanel.add(resultScrollPane, BorderLayout.CENTER);
				} else {
					contentPanel.add(noResultsPanel, BorderLayout.CENTER);
				}
				if (resultTable.getRowCount() > 0) {
					columnResizer.expandColumnsIfRoom(resultTable);
				}
				contentPanel.revalidate();
				contentPanel.repaint();
			}

			@Override
			protected void handleException(final PersistenceException pex) {
				// Search errors get a warning with their message; other persistence failures go to
				// the handler registered for their class, after which the controller is told of
				// zero results and the result table returns.
				if (pex instanceof SearchException) {
					ClcMessages.showWarning(manager.getCurrentMainFrame(),
							pex.getMessage(), "Search Error");
				} else {
					final GuiExceptionHandler h = (GuiExceptionHandler) manager
							.getExceptionHandlerRegister().getHandler(
									pex.getClass());
					h.showOperationFailedDialog(manager.getCurrentMainFrame(),
							pex, "Search operation failed",
							"The search could not be completed.");
					contentPanel.remove(searchingPanel);
					handler.resultReady(0, 0);
					contentPanel.add(resultScrollPane, BorderLayout.CENTER);
					contentPanel.revalidate();
					contentPanel.repaint();
				}
			}

		};
		// A chosen model searches only itself; otherwise the model manager searches across all
		// models, with the same offset and limit.
		if (container != null) {
			container.search(resultHandler, builder.getSearchExpression(),
					offset, limit);
		} else {
			PersistenceModelManager.getInstance().search(resultHandler,
					builder.getSearchExpression(), offset, limit);
		}

	}

	public double getVersion() {
		return 1.0;
	}

	/**
	 * Replaces every filter row with a single row for the attribute now selected in
	 * attributeCombo; does nothing while updatingAttributes is set.
	 */
	private void resetFilters() {
		if (!updatingAttributes) {
			filterPanel.removeAll();
			filterRows.clear();
			new FilterRow((SearchAttribute) attributeCombo.getSelectedItem())
					.addToView();
		}
	}


	@Override
	public boolean showInEditorList() {
		return true;
	}


	@Override
	public String getClassKey() {
		return "searchEditor";
	}

	/**
	 * The && short-circuits, so rows after the first failing row are not validated or recolored:
	 * with rows A valid, B invalid, C invalid, A turns white, B red, and C keeps its colour.
	 */
	private boolean validateFilters() {
		boolean validates = true;
		for (final FilterRow filterRow : filterRows) {
			validates = validates && filterRow.validate();
		}
		return validates;
	}

	/**
	 * Creates and shows a print dialog for the result table
	 */
	@Override
	public void doPrint() {
		// Each print or preview creates a new TablePrinter over the result table as it stands at
		// that moment.
		PrintDialog dialog = new PrintDialog(getManager().getCurrentMainFrame(),
				new PrintSetting[] { PrintSetting.VIEW, PrintSetting.CANVAS },
				getManager(), "Print", "PrintGraphics", 1) {
			private static final long serialVersionUID = 1L;
			private AbstractPrinterGraphical createPrinter() {
				return new TablePrinter(new JTable[] { resultTable }, SearchEditor.this.manager);
			}
			@Override
			protected void confirmPressed() {
				super.confirmPressed();
				createPrinter().print();
			}
			@Override
			public void previewPressed() {
				super.previewPressed();
				createPrinter().preview();
			}
		};
		dialog.setVisible(true);
	}

	/**
	 * Walks up the parent chain until it reaches null or the model manager, then joins the names
	 * from outermost to innermost with leading and trailing separators. E.g. parents "reads" then
	 * "proj" then the manager give "/proj/reads/" where the separator is "/".
	 */
	private String getPathString(final PersistenceStructure structure)
	{
		StringBuffer sb = new StringBuffer();
		List<String> names = new ArrayList<String>();
		PersistenceContainer parent = structure.getParent();
		while( !(parent == null || parent instanceof PersistenceModelManager) )
		{
			names.add(parent.getName());
			parent = parent.getParent();
		}
		Collections.reverse(names);
		sb.append(Platform.getFileSeparator());
		for (final String name : names) {
			sb.append(name);
			sb.append(Platform.getFileSeparator());
		}
		return sb.toString();
	}

	/**
	 * Saves and loads no state; its only role is to fire a change on every table model change so
	 * the column-visibility view is rebuilt.
	 */
	private final class ColumnVisibilityModel extends SidePanelModel {


		private ColumnVisibilityModel(final TableModel tableModel, final String string) {
			super(string);
			tableModel.addTableModelListener(new TableModelListener() {

				@Override
				public void tableChanged(final TableModelEvent e) {
					fireModelChanged();
				}
			});
		}

		@Override
		protected void loadModel(final State state) {

		}

		@Override
		protected State saveModel() {
			return new State();
		}

		@Override
		public String getId() {
			return "KJhjkh";
		}
	}

	@Override
	public String getClcHelpId() {
		return "Advanced_search";
	}

	@Override
	public int getPreferredLocation() {
		return 1;
	}

	/**
	 * One filter line made of a label, comparator combo, value field and remove button;
	 * constructing it places nothing, and addToView places and registers it.
	 */
	class FilterRow {
		final JLabel label;

		final JComboBox<SearchValueComparator> comparatorCombo;

		final JTextField valueField;

		private final SearchAttribute attribute;

		CloseButton removeButton;

		public FilterRow(final SearchAttribute attribute) {
			this.attribute = attribute;
			label = new JLabel(attribute.getDescription());
			// For a custom attribute with a specific location chosen, the label turns red with a
			// tooltip when that model does not define the attribute; a failed lookup is only
			// logged.
			if (attribute.getDomain().isBasedOnCustomAttribute()) {
				final CustomAttribute attrib = attribute.getDomain()
						.getCustomAttribute();
				final Object obj = locationCombo.getSelectedItem();

				if (obj instanceof PersistenceModel) {
					try {
						if (((PersistenceModel) obj).getAttribute(attrib
								.getClassKey()) == null) {
							label.setForeground(Color.red);
							label.setToolTipText("Attribute is not defined on "
									+ obj);
						}
					} catch (final PersistenceException ex) {
						log.error("", ex);
					}
				}
			}
			// Offers the comparators of the attribute's domain.
			final DefaultComboBoxModel model = new DefaultComboBoxModel(
					attribute.getDomain().getComparators());
			comparatorCombo = new MatchingComboBox<SearchValueComparator>(model);
			valueField = new JTextField();
			// Placeholder text that is cleared on focus only while it is unchanged.
			final String defText = "<enter search term>";
			valueField.setText(defText);
			valueField.addKeyListener(new KeyAdapter() {

				@Override
				public void keyPressed(final KeyEvent e) {
					super.keyPressed(e);
					// Enter in the value field restarts the search at page 0, like the Search
					// button.
					if (e.getKeyChar() == '\n') {
						resultController.setPage(0);
					}
				}
			});
			valueField.addFocusListener(new FocusAdapter() {

				@Override
				public void focusGained(final FocusEvent e) {
					super.focusGained(e);
					if (valueField.getText().equals(defText)) {
						valueField.setText("");
					}
				}
			});
		}

		public void setComparator(final SearchValueComparator comparator) {
			// Goes through MatchingComboBox, so the saved comparator is matched by its text.
			comparatorCombo.setSelectedItem(comparator);
		}

		public void setValue(final SearchValue value) {
			// An empty saved value leaves the placeholder in place.
			if (!value.getValue().equals("")) {
				valueField.setText(value.getValue());
			}
		}

		public boolean validate() {
			// Wraps the field text in a search value, asks the attribute's domain whether it
			// validates, and colours the field white or red to match.
			final SearchValue value = SearchFactory.createSearchValue(
					valueField.getText(), "");
			final boolean validates = attribute.getDomain().validates(value);

			if (validates) {
				valueField.setBackground(Color.white);
			} else {
				valueField.setBackground(Color.red);
			}
			return validates;
		}

		/**
		 * Places the four cells across the current grid row, letting only the value field stretch
		 * horizontally, then moves the cursor to column 0 of the next row and registers the row.
		 * E.g. the first row fills (0,0) to (3,0) and leaves the cursor at (0,1).
		 */
		final void addToView() {
			filterPanel.add(label, filterConstraints);
			filterConstraints.gridx++;
			filterConstraints.fill = GridBagConstraints.HORIZONTAL;
			filterPanel.add(comparatorCombo, filterConstraints);
			filterConstraints.gridx++;
			filterConstraints.weightx = 1.0;
			filterPanel.add(valueField, filterConstraints);
			filterConstraints.fill = GridBagConstraints.NONE;
			filterConstraints.weightx = 0;
			filterConstraints.gridx++;
			removeButton = new CloseButton("Remove Filter", null) {

				private static final long serialVersionUID = 4110573654099699303L;

				@Override
				protected void close(final Object source) {
					filterPanel.remove(label);
					filterPanel.remove(comparatorCombo);
					filterPanel.remove(valueField);
					filterPanel.remove(removeButton);
					filterRows.remove(FilterRow.this);
					filterPanel.revalidate();
				}
			};
			filterPanel.add(removeButton, filterConstraints);
			filterConstraints.gridx = 0;
			filterConstraints.gridy++;
			filterPanel.revalidate();
			filterPanel.repaint();
			filterRows.add(this);
		}

		public SearchDescriptor createDescriptor() {
			// Uses the field text for both arguments of the search value, while validate passes an
			// empty string as the second.
			final SearchDescriptor descriptor = SearchFactory
					.createSearchDescriptor(attribute,
							(SearchValueComparator) comparatorCombo
									.getSelectedItem(), SearchFactory
									.createSearchValue(valueField.getText(),
											valueField.getText()));
			return descriptor;
		}
	}

	/**
	 * A combo whose setSelectedItem picks the first model entry whose text equals the value's
	 * text, so a different instance showing the same text still gets selected; with no match the
	 * selection stays unchanged. The value and entries must not be null, because toString is
	 * called on them.
	 */
	private class MatchingComboBox<T> extends JComboBox<T> {
		private static final long serialVersionUID = 1L;

		public MatchingComboBox() {
			super();
		}

		public MatchingComboBox(final ComboBoxModel<T> model) {
			super(model);
		}

		@Override
		public void setSelectedItem(final Object value) {
			for (int i = 0; i < this.getModel().getSize(); i++) {
				final Object item = this.getModel().getElementAt(i);
				if (item.toString().equals(value.toString())) {
					super.setSelectedItem(item);
					break;
				}
			}
		}
	}

	/**
	 * Tracks both the viewport's width and height, so the panel is sized to the viewport instead
	 * of scrolling inside it; scroll steps are 10 pixels.
	 */
	private static class ScrollableFocusPanel extends ClcFocusPanel implements Scrollable {
		private static final long serialVersionUID = 7384750184844799857L;

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return null;
		}

		@Override
		public int getScrollableUnitIncrement(final Rectangle visibleRect,
				final int orientation, final int direction) {
			return 10;
		}

		@Override
		public int getScrollableBlockIncrement(final Rectangle visibleRect,
				final int orientation, final int direction) {
			return 10;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return true;
		}
	}

	/**
	 * Six fixed columns (Type, Name, Description, Length, Organism, Path) followed by one per
	 * loaded custom attribute; e.g. with two attributes there are 8 columns, and column 7 reads
	 * attributes.get(1).
	 */
	class SearchResultTableModel extends ClcTransferableRowTableModel {

		private static final long serialVersionUID = 6472564279379875613L;

		private final List<PersistenceStructure> rows = new ArrayList<PersistenceStructure>();

		private final List<CustomAttribute> attributes = new ArrayList<CustomAttribute>();

		private SearchResultTableModel() {
		}

		public void addRow(final PersistenceStructure structure) {
			rows.add(structure);
			// Announces only the newly appended row, so rows added during a search are shown
			// without rebuilding the table.
			fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
		}

		/**
		 * Clears the rows as well as the columns, so it must run before the rows of a new result
		 * are added; a null model collects the custom attributes of every listed model. On failure
		 * an error is shown and the attributes gathered so far are kept. The structure-changed
		 * event makes the table rebuild its columns.
		 */
		public void loadAttributes(final PersistenceModel model) {
			rows.clear();
			attributes.clear();
			try {
				if (model == null) {
					// add all custom attributes
					final Iterator iterator = PersistenceModelManager
							.getInstance().list();
					while (iterator.hasNext()) {
						final PersistenceModel element = (PersistenceModel) iterator
								.next();
						final CustomAttribute[] attrs = element
								.getAllAttributes();
						try {
							for (int i = 0; i < attrs.length; i++) {
								attributes.add(attrs[i]);
							}
						} catch (final PersistenceException ex) {
							throw ex;
						}
					}
				} else {
					final CustomAttribute[] attrs = model.getAllAttributes();
					try {
						for (int i = 0; i < attrs.length; i++) {
							attributes.add(attrs[i]);
						}
					} catch (final PersistenceException ex) {
						throw ex;
					}
				}

			} catch (final PersistenceException ex) {
				ClcMessages.showError(manager.getCurrentMainFrame(),
						"Attribute Error", ex.getMessage(), ex,
						BugSubmission.CLC_URL);
			}
			fireTableStructureChanged();
		}

		public void clearRows() {
			// Drops all rows but keeps the attribute columns.
			final int length = rows.size();
			rows.clear();
			fireTableRowsDeleted(0, length);
		}

		@Override
		public int getRowCount() {
			try {
				if (rows == null) {
					return 0;
				}
			} catch (final PersistenceExceptionUnchecked ex) {
				throw ex;
			}
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			// The 6 is the count of fixed columns listed in getColumnName.
			return 6 + attributes.size();
		}

		@Override
		public String getColumnName(final int column) {

			try {
				switch (column) {
				case 0:
					return "Type";
				case 1:
					return "Name";
				case 2:
					return "Description";
				case 3:
					return "Length";
				case 4:
					return "Organism";
				case 5:
					return "Path";

				default:
					break;
				}

			} catch (final PersistenceExceptionUnchecked ex) {
				throw ex;
			}
			try {
				// Columns past the fixed six are named after their attribute's description, offset
				// by 6.
				if (column > 5) {
					return attributes.get(column - 6).getDescription();
				} else {
					return null;
				}

			} catch (final PersistenceExceptionUnchecked ex) {
				throw ex;
			}
		}

		@Override
		public boolean isCellEditable(final int rowIndex, final int columnIndex) {
			return false;
		}

		@Override
		public Object getClcValueAt(final int rowIndex, final int columnIndex) {
			final PersistenceStructure structure = rows.get(rowIndex);
			try {
				switch (columnIndex) {
				case 0:
					// Column 0 is the structure itself; getSelectedStructures and the double-click
					// handler read it back from there.
					return structure;
				case 1:
					return structure.getName();
				case 2:
					try {
						if (structure instanceof PersistenceElement) {
							final String desc = ((PersistenceElement) structure)
									.getDescription();
							// A missing or empty description, like any structure that is not an
							// element, shows "-".
							if (desc == null || desc.length() <= 0) {
								return "-";
							} else {
								return desc;
							}
						} else {
							return "-";
						}
					} catch (final PersistenceExceptionUnchecked ex) {
						throw ex;
					}
				case 3:
					// The type is checked before the object is loaded; a non-sequence shows 0, and
					// a failure while loading a sequence shows -1.
					if (Sequence.class.isAssignableFrom(structure.getType())) {
						try {
							return new Integer(((Sequence) structure
									.getObject()).getLength());
						} catch (final PersistenceExceptionUnchecked ex) {
							return -1;
						}
					} else {
						return new Integer(0);
					}
				case 4:
					if (Sequence.class.isAssignableFrom(structure.getType())) {
						try {
							final String latinName = ((Sequence) structure
									.getObject()).getLatinName();
							if (latinName != null) {
								return latinName;
							} else {
								return "-";
							}
						} catch (final PersistenceExceptionUnchecked ex) {
							return "-";
						}
					} else {
						return "-";
					}
				case 5:
					return getPathString(structure);
				default:
					break;
				}
			} catch (final PersistenceExceptionUnchecked ex) {
				throw ex;
			}
			try {
				// Number attributes return their raw value, or NaN when the object lacks it; other
				// attributes return their text, or "N/A" when missing.
				if (columnIndex > 5) {
					final CustomAttribute attrib = attributes.get(columnIndex - 6);
					final AttributeInfo info = structure.getObject().getAttributeInfo(
							attrib.getClassKey());
					try {
						if (info != null) {

							if (attrib instanceof CustomNumberAttribute) {
								return info.getValue();
							} else {
								return info.getValue().toString();
							}
						} else {
							if (attrib instanceof CustomNumberAttribute) {
								return Double.NaN;
							} else {
								return "N/A";
							}
						}
					} catch (final PersistenceExceptionUnchecked ex) {
						throw ex;
					}
				}
				return null;
			} catch (final PersistenceExceptionUnchecked ex) {
				throw ex;
			}
		}

		/**
		 * Edits are ignored; isCellEditable refuses every cell.
		 */
		@Override
		public void setValueAt(final Object aValue, final int rowIndex,
				final int columnIndex) {

		}

		@Override
		protected PersistenceStructure getRowObject(
				final int selectedRow) {
			// The index refers to the model's own row order.
			return rows.get(selectedRow);
		}

		@Override
		public String getToolTip(final Object value, final int row, final int column) {
			return StringTools.getTooltipText(value);
		}
	}
}
