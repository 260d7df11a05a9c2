/*
 * Provides the search editor: users pick a location, build one or more attribute/text search
 * lines, and see matching persistence structures in a sortable, pageable table.
 * `initEditorInstance` creates the buttons and listeners and restores lines from the stored search
 * expression. Later, `createModelView` builds the table, side panels and page controller and calls
 * `updateView` to lay everything out. Pressing Search first writes the inputs back into the search
 * object and then snapshots the lines. The page controller calls back into `search`, which runs a
 * full-text query on one container or on all models. An asynchronous handler fills the table and
 * swaps the centre panel between the searching, no-results and result views.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceListener;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.tools.FileSizeString;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.persistence.fulltextsearch.LuceneSearchUtility;
import com.zalvevio.api.clc.persistence.fulltextsearch.SearchException;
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
import com.zalvevio.api.clc.search.ui.SearchResultPageController;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardAction;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.datatypes.ClcObject;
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
import com.zalvevio.api.free.framework.searching.SearchValueComparator;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.JTextFieldHints;
import com.zalvevio.api.free.gui.components.ClcPersistenceStructureTable;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.gui.components.ObjectVisibilityControllerCheckBoxView;
import com.zalvevio.api.free.gui.components.ScrollPaneTools;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.gui.focus.ClcFocusPanel;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconButton;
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
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.OptionalLong;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Editor for displaying search results.
 */

public final class SearchEditor extends AbstractEditor implements ClcPrintable {

  public static final String PLUGIN_GROUP = "progene";

  /**
   * Root panel returned by `createModelView`. Its CENTER slot is swapped between the result
   * scroller, the searching panel and the no-results panel as a search progresses.
   */
  private JPanel view = null;

  /**
   * Recreated on every `updateView`. `SearchLine.addToUI` always adds into whichever panel is
   * current, so lines must be re-added after each rebuild.
   */
  private JPanel searchLinePanel;

  /**
   * The search object being edited. Its expression seeds the search lines at init and is replaced
   * by `updateInputObject` when the inputs differ from it.
   */
  private PersistenceModelSearchObject object;

  /**
   * Shared grid cursor for search lines. `addToUI` advances `gridx` for each component and `gridy`
   * once per line, and `updateView` resets it to the origin.
   */
  private GridBagConstraints constraints;

  /**
   * Stacks the rows of the top panel. `gridy` is incremented after each row is added.
   */
  private GridBagConstraints viewConstraints;

  /**
   * Lines currently on screen, changed by the add button, each line's remove button and init.
   */
  private final List<SearchLine> searchLines = new ArrayList<SearchLine>();

  /**
   * Copy of `searchLines` taken when a search starts. Paging through results therefore uses the
   * terms that were in effect then, even if lines are added or removed afterwards.
   */
  private final List<SearchLine> searchLinesUsed = new ArrayList<SearchLine>();

  private JButton addSearchParameter;

  private JButton searchButton;

  private ClcTable resultTable;

  private JPanel searchingPanel;

  private JPanel noResultsPanel;

  private SearchResultPageController searchPageController;

  /**
   * The first item is the "All Locations" label string and the rest are active persistence models.
   * Any non-model selection means searching every model.
   */
  private JComboBox<Object> pModelCombo;

  private JScrollPane resultScroller;

  private JScrollPane pane;

  private SearchTableModel resultTableModel;

  /**
   * Registered in `initEditorInstance` and removed in `cleanupInner`, like `persistenceListener`
   * below.
   */
  private PreferenceSubscriber subscriber;

  private PersistenceListener persistenceListener;

  private GeneralTableEditor.TableColumnResizer tableResizer;

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean canEdit(final Class<?>[] types) {
    // A null or empty type list is refused, and only the first type is checked.
    if (types == null || types.length == 0) {
      return false;
    }
    return PersistenceModelSearchObject.class.isAssignableFrom(types[0]);
  }

  /**
   * {@inheritDoc}
   */

  @Override
  public ClcObject[] getCurrentObjects(final CurrentObjectsContainer.Modifier modifier) {
    // For SELECTED, each selected table row contributes the object of its column-0 cell. With no
    // selection an empty array is returned rather than null.
    switch (modifier) {
      case SELECTED:
        final int[] row = resultTable.getSelectedRows();
        final List<ClcObject> objects = new ArrayList<ClcObject>();
        if (row.length > 0) {
          for (int i = 0; i < row.length; i++) {
            // Column 0 of the table always holds a `ClcTableCellObject` that wraps the row's
            // structure, so the cast holds for every row.
            final ClcTableCellObject valueAt = (ClcTableCellObject) resultTable.getValueAt(row[i], 0);
            final ClcObject clcObject = valueAt.getRowObject().getObject();
            objects.add(clcObject);
          }
        }
        return objects.toArray(new ClcObject[objects.size()]);
      default:
        return super.getCurrentObjects(modifier);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<?>[] getCurrentObjectTypes(final CurrentObjectsContainer.Modifier modifier) {
    // Mirrors `getCurrentObjects`, returning each selected row's type in the same row order.
    switch (modifier) {
      case SELECTED:
        final int[] row = resultTable.getSelectedRows();
        final List<Class<?>> objects = new ArrayList<Class<?>>();
        if (row.length > 0) {
          for (int i = 0; i < row.length; i++) {
            final ClcTableCellObject valueAt = (ClcTableCellObject) resultTable.getValueAt(row[i], 0);
            objects.add(valueAt.getRowObject().getType());
          }
        }

        return objects.toArray(new Class<?>[objects.size()]);

      default:
        return super.getCurrentObjectTypes(modifier);

    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return "Search";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSideTitle() {
    return getName();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isDefaultEditor() {
    return true;
  }

  /**
   * Side panel model for choosing which columns to show; updates when the table model changes.
   */
  private final class ColumnVisibilitySidepanelModel extends SidePanelModel {

    /**
     * Create the display column side panel model
     */
    private ColumnVisibilitySidepanelModel(final TableModel tableModel, final String title) {
      super(title);

      // Forwards every table model change as a side panel change, so the column checkbox view is
      // rebuilt after `doInit` fires a structure change.
      tableModel.addTableModelListener(new TableModelListener() {
        @Override
        public void tableChanged(final TableModelEvent e) {
          fireModelChanged();
        }
      });

    }

    protected void loadModel(final State model) {
      // This side panel has no state
    }

    /**
     * Returns an empty state, since this side panel keeps nothing to persist.
     */
    protected State saveModel() {
      return new State();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
      return "KJhjkh";
    }

  }

  /**
   * Handle context menu
   */
  @Override
  public void doPopup(final MouseEvent e) {
    super.doPopup(e);
    // Shows the editor's context group popup at the mouse position after the base class has
    // handled the event.
    getContextGroup().getPopup().show((Component) e.getSource(), e.getX(), e.getY());

  }

  /**
   * Builds a new model on each call so every `SearchLine` keeps its own selection. Built-in object
   * attributes come first, followed by the custom attributes of each active persistence model in
   * manager order.
   */
  private DefaultComboBoxModel<SearchAttribute> getFilterModel() {
    final DefaultComboBoxModel<SearchAttribute> filterModel = new DefaultComboBoxModel<SearchAttribute>();
    filterModel.removeAllElements();

    // Descriptions Search Attrib model
    final SearchAttribute[] attrib = SearchDefinitions.CLC_OBJECT_SEARCH_TYPE.getAvailableAttributes();
    for (int i = 0; i < attrib.length; i++) {
      final SearchAttribute searchAttribute = attrib[i];
      filterModel.addElement(searchAttribute);
    }

    // Current Attributes Search Attrib model
    for (final PersistenceModel model : PersistenceModelManager.getInstance().getPersistenceModels()) {
      if (model.isActive()) {
        // Starts empty so that a model whose attributes cannot be read contributes nothing after
        // the error is shown.
        CustomAttribute[] atts = new CustomAttribute[0];
        try {
          atts = model.getAllAttributes();
        }
        catch (final PersistenceException e1) {
          ClcMessages.showError(manager.getCurrentMainFrame(), "Persistence Error", e1.getMessage(), e1, BugSubmission.CLC_URL);
        }
        for (int i = 0; i < atts.length; i++) {
          final CustomAttribute att = atts[i];
          filterModel.addElement(SearchFactory.createSearchAttribute(att));
        }
      }
    }
    return filterModel;
  }

  @Override
  public void initEditorInstance(final WorkbenchManager manager, final ClcObject[] models, final Workspace editorWorkspace) {
    // Components are created here but laid out only in `updateView`, which `createModelView` calls
    // later. `pModelCombo` and `searchLines` must therefore exist before the view is built.
    super.initEditorInstance(manager, models, editorWorkspace);
    // Takes the first model as the search object; `canEdit` only accepts types whose first entry
    // is a search object.
    object = (PersistenceModelSearchObject) models[0];

    searchButton = new ClcIconButton("Search", new DefaultClcIcon("actions/search_database"));
    addSearchParameter = new JButton("Add search parameter");

    // Appends a new line and places it at the shared grid cursor, which puts it on the row below
    // the existing lines.
    final ActionListener searchAL = new ActionListener() {

      @Override
      public void actionPerformed(final java.awt.event.ActionEvent e) {
        final SearchLine sLine = new SearchLine();
        searchLines.add(sLine);
        sLine.addToUI();
      }

    };
    addSearchParameter.addActionListener(searchAL);
    pModelCombo = new JComboBox<Object>();

    searchButton.addActionListener(new java.awt.event.ActionListener() {

      @Override
      public void actionPerformed(final java.awt.event.ActionEvent e) {
        // Copies the on-screen inputs into the search object before searching, so the saved
        // expression matches what is searched.
        updateInputObject();
        startSearch();

      }
    });

    // When preferences are applied, the normal max-hits value becomes the controller's page size.
    // This relies on `createModelView` having created `searchPageController`.
    subscriber = new PreferenceSubscriber("pref_searchhits") {

      protected void preferencesApplied() {
        final int maxHits = ((SearchHitsPreference) manager.getPreferenceManager().getPluginById("pref_searchhits")).getNormalMaxHits();
        searchPageController.setPageSize(maxHits);
      }
    };
    manager.getPreferenceManager().addPreferenceSubscriber(subscriber);

    // Content and structure changes rebuild the location list and the whole layout on the event
    // thread. Dirty and metadata changes are ignored.
    persistenceListener = new PersistenceListener() {

      public void contentChanged() {
        Edt.execute(() -> updateView());
      }

      public void dirtyChanged(final boolean newDirtyValue) {
        /* Empty */
      }

      public void metaDataChanged() {
        /* Empty */
      }

      public void structuresInserted(final PersistenceStructure[] insertedStructures,
                                     final PersistenceStructure beforeStructure) {
        Edt.execute(() -> updateView());
      }

      public void structuresRemoved(final PersistenceStructure[] removedStructures) {
        Edt.execute(() -> updateView());
      }

    };
    PersistenceModelManager.getInstance().addListener(persistenceListener);

    // Recreates one line per stored descriptor, copying its value text and choosing its attribute.
    final SearchDescriptor[] searchDescriptors = object.getSearchExpression().getSearchDescriptors();
    for (final SearchDescriptor sd : searchDescriptors) {

      final SearchLine sLine = new SearchLine();
      sLine.valueField.setText(sd.getValue().getValue());
      int seIndex = -1;
      // Finds the attribute by identifier, because the combo holds attribute objects freshly built
      // by `getFilterModel` rather than the stored ones.
      for (int i = 0; i < sLine.attribBox.getItemCount(); i++) {
        final SearchAttribute itemAt = sLine.attribBox.getItemAt(i);
        if (itemAt.getIdentifier().equals(sd.getAttribute().getIdentifier())) {
          seIndex = i;
          break;
        }
      }
      // With -1 no identifier matched, and the box keeps its default first entry unless the
      // following `setSelectedItem` finds an equal item.
      if (seIndex != -1) {
        sLine.attribBox.setSelectedIndex(seIndex);
      }
      sLine.attribBox.setSelectedItem(sd.getAttribute());
      searchLines.add(sLine);
    }

    // Guarantees at least one input line, so a new search object still shows a field to type into.
    if (searchLines.isEmpty()) {
      searchLines.add(new SearchLine());
    }

  }

  private void updateInputObject() {
    // Selecting "All Locations" leaves `pers` null, so the built expression has no container.
    final Object selectedItem = pModelCombo.getSelectedItem();
    PersistenceModel pers = null;
    if (selectedItem instanceof PersistenceModel) {
      pers = (PersistenceModel) selectedItem;
    }
    final SearchExpressionBuilder builder = SearchExpressionBuilder.createBuilder(SearchDefinitions.CLC_OBJECT_SEARCH_TYPE, pers);
    // A single comparator instance is shared by every descriptor. Each line's text is passed as
    // both arguments of its search value.
    final SearchValueComparator createSearchValueComparator = SearchFactory.createSearchValueComparator("", "");
    for (final SearchLine sl : searchLines) {
      builder.addSearchDescriptor(SearchFactory.createSearchDescriptor((SearchAttribute) sl.attribBox.getSelectedItem(),
                                                                       createSearchValueComparator,
                                                                       SearchFactory.createSearchValue(sl.valueField.getText(),
                                                                                                       sl.valueField.getText())));
    }

    final SearchExpression searchExpression = builder.getSearchExpression();
    // The object is only replaced and marked dirty when the expression differs. Repeating an
    // identical search therefore leaves it clean.
    if (!searchExpressionEquals(object.getSearchExpression(), searchExpression)) {
      object.setExpression(searchExpression);
      object.setDirty(true);
    }

  }

  /**
   * Two expressions are equal when their container IDs match and they have the same number of
   * descriptors with matching attribute identifiers and value texts, position by position.
   * Comparators are not compared. Example: [Name="a", Desc="b"] and [Desc="b", Name="a"] are not
   * equal because order counts.
   */
  private boolean searchExpressionEquals(final SearchExpression a, final SearchExpression b) {

    if (!Null.equals(a.getContainerID(), b.getContainerID())) {
      return false;
    }
    final SearchDescriptor[] sdA = a.getSearchDescriptors();
    final SearchDescriptor[] sdB = b.getSearchDescriptors();

    if (sdA.length != sdB.length) {
      return false;
    }

    for (int i = 0; i < sdA.length; i++) {
      final SearchDescriptor sa = sdA[i];
      final SearchDescriptor sb = sdB[i];
      if (!sa.getAttribute().getIdentifier().equals(sb.getAttribute().getIdentifier())) {
        return false;
      }
      if (!sa.getValue().getValue().equals(sb.getValue().getValue())) {
        return false;
      }
    }
    return true;

  }

  protected void startSearch() {
    // Runs on the event thread. It snapshots the lines and resets paging to page 0; the
    // controller's overridden `search` callback routes to this editor's `search`.
    Edt.execute(() -> {

      searchLinesUsed.clear();
      searchLinesUsed.addAll(searchLines);
      searchPageController.setPage(0);
    });
  }

  /**
   * Return an array including this search object.
   */
  @Override
  public ClcObject[] getEditingObjects(final boolean isDragging) {
    return new ClcObject[] { object };
  }

  /**
   * Tracks both viewport width and height, so inside a scroll pane it is stretched to fill the
   * viewport. Both scroll increments are 10 pixels.
   */
  private static class ScrollableFocusPanel extends ClcFocusPanel implements Scrollable {

    private static final long serialVersionUID = 7384750184844799857L;

    @Override
    public Dimension getPreferredScrollableViewportSize() {
      return null;
    }

    @Override
    public int getScrollableUnitIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
      return 10;
    }

    @Override
    public int getScrollableBlockIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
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
   * Create the editor view.
   */
  protected JComponent createModelView() {
    // Must run after `initEditorInstance`, since `updateView` at the end uses `pModelCombo`,
    // `object` and `searchLines`.
    this.view = new ScrollableFocusPanel();

    view.setLayout(new BorderLayout());

    resultTableModel = new SearchTableModel();
    // The table shows the sorted view. Row indices taken from `resultTable` go through the sorter,
    // so `getValueAt` on the table stays consistent with what the user sees.
    final TableSorter sorter = new TableSorter(resultTableModel);
    // The result table refuses dropped data and only allows the copy clipboard action.
    resultTable = new ClcPersistenceStructureTable(manager, sorter, false) {

      private static final long serialVersionUID = -4310616223071480450L;

      protected boolean canImport(final JComponent comp, final DataFlavor[] transferFlavors) {
        return false;
      }

      @Override
      public boolean canDoClipOperation(final String actionID) {
        return actionID.equals(ClipBoardAction.KEYID_COPY);
      }

    };
    sorter.setTableHeader(resultTable.getTableHeader());

    // Keeps the first column, "Type", narrow.
    resultTable.getColumnModel().getColumn(0).setPreferredWidth(16);

    resultTable.setDragEnabled(true);

    resultTable.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(final MouseEvent e) {
        super.mouseClicked(e);
        // Opens the context popup only when the right-button mask is the only extended modifier
        // set.
        if (e.getModifiersEx() == InputEvent.BUTTON3_DOWN_MASK) {
          getContextMenuActionGroup().getPopup().show((Component) e.getSource(), e.getX(), e.getY());

        }
        // A multi-click with only the left-button mask opens the first selected row's object in a
        // new editor, placed in a bottom split of the current area.
        if (e.getClickCount() > 1) {
          if (e.getModifiersEx() == InputEvent.BUTTON1_DOWN_MASK) {

            final int row = resultTable.getSelectedRow();
            // `getSelectedRow` returns -1 without a selection, so nothing is opened then.
            if (row >= 0) {
              final ClcTableCellObject valueAt = (ClcTableCellObject) resultTable.getValueAt(row, 0);
              final ClcObject cob = ((PersistenceStructure) valueAt.getObject()).getObject();
              final Editor ed = getManager().getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[] { cob });
              getManager().getWorkspaceManager().getCurrentWorkspace().splitCurrentArea(ed, AreaSplitType.BOTTOMSPLIT);
            }
          }
        }

      }

      @Override
      public void mousePressed(final MouseEvent e) {
        // Presses are routed through the same handling as clicks, so the popup and double-click
        // open also react on press.
        mouseClicked(e);

      }

    });

    // Column resizing starts in track-window mode, with its side panel expanded.
    final TableResizeSidePanelModel resizeSidePanelModel = new TableResizeSidePanelModel();
    resizeSidePanelModel.setResizeMode(TableResizeMode.TRACK_WINDOW);
    resizeSidePanelModel.setExpanded(true);

    addSidePanelView(new TableResizeSidePanelView(resizeSidePanelModel));
    tableResizer = new GeneralTableEditor.TableColumnResizer();

    final SidePanelListener resizeSidePanelListener = new SidePanelListener() {

      @Override
      public void modelChanged(final SidePanelModel model, final SidePanelEvent event) {
        // Skips the update while the editor is not valid or before the table exists.
        if (!isValid() || resultTable == null) {
          return;
        }
        resultTable.setAutoResizeMode(((TableResizeSidePanelModel) model).getResizeMode().getSwingConstant());

        // In track-window mode every minimum column width drops to 0, so columns can shrink to fit
        // the window.
        if (((TableResizeSidePanelModel) model).getResizeMode() == TableResizeMode.TRACK_WINDOW) {
          for (int col = 0; col < resultTable.getColumnModel().getColumnCount(); col++) {
            final TableColumn column = resultTable.getColumnModel().getColumn(col);
            column.setMinWidth(0);
          }
        }

        // Columns are only expanded to fill spare room when there are rows.
        if (resultTable.getRowCount() > 0) {
          tableResizer.expandColumnsIfRoom(resultTable);
        }
      }
    };

    // The column visibility side panel rebuilds its checkbox view on each model change. The
    // rebuild is deferred with `invokeLater` because table events can arrive during the table's
    // own update.
    final SidePanelModel sModel = new ColumnVisibilitySidepanelModel(resultTable.getModel(), "Show column");
    addSidePanelView(new SidePanelView(sModel) {

      private static final long serialVersionUID = -3994156263059772992L;

      private final JPanel panel = new JPanel();

      @Override
      public JComponent getComponent() {
        return panel;
      }

      public void updateUI(final SidePanelModel model) {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            panel.removeAll();
            panel.add(new ObjectVisibilityControllerCheckBoxView(resultTable.getColumnVisibilityModel()));
            panel.revalidate();
            panel.repaint();
          }

        });
      }

    });

    // Shown in the centre while a search runs, replacing the result table.
    searchingPanel = new JPanel();
    searchingPanel.setLayout(new BorderLayout());
    searchingPanel.add(new JLabel(new DefaultClcIcon("actions/search_database").deriveIconVariant(ClcIconSize.size48, ClcIconType.NORMAL)),
                       BorderLayout.CENTER);
    searchingPanel.add(new JLabel("  Searching.."), BorderLayout.NORTH);
    searchingPanel.setOpaque(true);
    searchingPanel.setBorder(BorderFactory.createEtchedBorder());

    // Shown in the centre when a first page comes back empty.
    noResultsPanel = new JPanel();
    noResultsPanel.setLayout(new GridLayout(1, 1));
    final JLabel comp = new JLabel("  No results found.");
    comp.setFont(comp.getFont().deriveFont(12.0F));
    noResultsPanel.add(comp);
    noResultsPanel.setOpaque(true);
    noResultsPanel.setBorder(BorderFactory.createEtchedBorder());

    pane = new JScrollPane(view);

    ScrollPaneTools.speedUpVerticalScrolling(pane);
    ScrollPaneTools.speedUpHorizontalScrolling(pane);

    // The page size starts from the normal max-hits preference. The anonymous subclass bridges
    // each page request to this editor's `search(from, to, ...)`.
    final SearchHitsPreference shp = ((SearchHitsPreference) manager.getPreferenceManager().getPluginById("pref_searchhits"));
    searchPageController = new SearchResultPageController(shp.getNormalMaxHits()) {

      private static final long serialVersionUID = 7763971453633605233L;

      @Override
      protected void search(final int from, final int to, final SearchResultPageController.ResultDoneHandler doneHandler) {
        SearchEditor.this.search(from, to, doneHandler);
      }
    };

    resizeSidePanelModel.addSidePanelListener(resizeSidePanelListener, true);
    // Lays out the top panel, the table and the pager into `view` before it is returned.
    updateView();
    return view;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ClcIcon getMenuIcon() {
    return new SimpleClcIcon(IconLoader.loadIcon("clcobjects/search_16_n_p.png"));

  }

  /**
   * Built anew for each popup, so its entries reflect the current selection. It contains Open With
   * entries for editors suited to the first selected object's class, Show Location when rows are
   * selected, an Open action and a copy group.
   */
  private final ActionGroup getContextMenuActionGroup() {

    final WorkbenchManager manager = getManager();

    final ActionGroup parent = new ActionGroup(manager, "", "contextMenu", ActionGroup.AREATYPE, null);

    final ActionGroup openGroup = new ActionGroup(manager, "", "openWith", ActionGroup.AREATYPE, parent);
    // Open With actions are added into a group built from the globally registered open-with group.
    final ActionGroup openWithGroup = new ActionGroup(manager.getActionManager().findActionGroup(PublicActionGroupKeys.OPEN_WITH_ACTIONGROUP_KEY), true);

    openGroup.addActionGroup(openWithGroup);

    final EditorManager editorManager = manager.getEditorManager();

    // Open With only considers the first selected structure; with no selection the group gets no
    // editor entries.
    if (getSelectedStructures().size() > 0) {

      final Collection<Editor> editorCol = editorManager.getSuitableEditors(new Class<?>[] { getSelectedStructures().get(0).getObject().getClass() });
      for (final Editor editor : editorCol) {
        final ClcAction action = new OpenWithEditorAction(editor, new ClcObject[] { getSelectedStructures().get(0).getObject() }, false);
        action.init(manager);
        action.setEnabled(true);
        openWithGroup.addAction(action);
      }
    }

    final ActionGroup toolGroup = new ActionGroup(manager, "", "Toolbox", ActionGroup.AREATYPE, parent);
    toolGroup.addActionGroup(StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP);

    // Show Location selects each selected structure in the current navigator, one call per
    // structure in row order.
    final ClcAction showLocAction = new DefaultClcAction() {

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

      protected void execute(final ActionEvent e) throws Exception {
        final List<PersistenceStructure> structs = getSelectedStructures();
        if (structs != null && structs.size() > 0) {
          for (final PersistenceStructure ps : structs) {
            getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator().setSelectedStructure(ps);
          }
        }
      }

      @Override
      public String getClassKey() {
        return null;
      }

    };

    showLocAction.init(manager);

    // Show Location is only offered when at least one row is selected.
    if (getSelectedStructures().size() > 0) {
      openGroup.addAction(showLocAction);
    }

    // Opens all selected objects together through `editMixedObjects`.
    final ClcAction showAction = new OpenAction() {

      private static final long serialVersionUID = 1;

      @Override
      protected void execute(final ActionEvent e) {
        final List<PersistenceStructure> structs = getSelectedStructures();
        if (structs != null && structs.size() > 0) {

          manager.getWorkspaceManager().getCurrentWorkspace()
              .editMixedObjects(structs.stream().map(x -> x.getObject()).collect(Collectors.toList()).toArray(new ClcObject[0]));
        }

      }
    };

    showAction.init(manager);
    showAction.setEnabled(true);
    openGroup.addAction(showAction);
    final ActionGroup copyGroup = new ActionGroup(manager, "", "copyGroup", ActionGroup.AREATYPE, parent);

    copyGroup.addAction(manager.getActionManager().getCopyAction());

    return parent;
  }

  /**
   * Reads the view-order selected rows and unwraps the `PersistenceStructure` from each column-0
   * cell. An empty selection gives an empty list.
   */
  private List<PersistenceStructure> getSelectedStructures() {
    final int[] rows = resultTable.getSelectedRows();

    final List<PersistenceStructure> res = new ArrayList<PersistenceStructure>();
    for (final int i : rows) {
      res.add((PersistenceStructure) ((ClcTableCellObject) resultTable.getValueAt(i, 0)).getObject());
    }
    return res;
  }

  /**
   * Rebuilds the location combo from active models and then the whole top layout. It is called
   * from `createModelView` and from the persistence listener, so it must run on the event thread.
   */
  private void updateView() {
    try {
      final Iterator<PersistenceStructure> res = PersistenceModelManager.getInstance().list();
      final DefaultComboBoxModel<Object> lcomboModel = new DefaultComboBoxModel<>();

      lcomboModel.addElement("All Locations");
      while (res.hasNext()) {
        // Each top-level structure listed by the manager is treated as a persistence model.
        final PersistenceModel persistenceModel = (PersistenceModel) res.next();
        if (persistenceModel.isActive()) {
          lcomboModel.addElement(persistenceModel);
        }
      }
      pModelCombo.setModel(lcomboModel);
      try {
        // Reselects the stored container. If it cannot be fetched, the combo falls back to index
        // 0, "All Locations".
        final PersistenceStructure struct = PersistenceModelManager.getInstance().fetch(object.getSearchExpression().getContainerID());

        pModelCombo.setSelectedItem(struct);

      }
      catch (final PersistenceException e) {
        pModelCombo.setSelectedIndex(0);
      }

    }
    catch (final PersistenceException e1) {
      // On a listing failure the error is shown and layout continues with the combo's previous
      // model.
      ClcMessages.showError(manager.getCurrentMainFrame(), "List Error", "Could not list locations");
    }

    // Fresh constraints restart the search-line grid at row 0 in the new `searchLinePanel`.
    constraints = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0);
    viewConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0);
    view.removeAll();
    final JPanel searchDefinitionsPanel = new JPanel();
    searchDefinitionsPanel.setLayout(new GridBagLayout());
    searchDefinitionsPanel.add(new JLabel("Search in Location: "), new GridBagConstraints(0,
                                                                                          0,
                                                                                          1,
                                                                                          1,
                                                                                          0.0,
                                                                                          0.0,
                                                                                          GridBagConstraints.EAST,
                                                                                          GridBagConstraints.NONE,
                                                                                          new Insets(5, 5, 0, 5),
                                                                                          0,
                                                                                          0));
    searchDefinitionsPanel.add(pModelCombo, new GridBagConstraints(1,
                                                                   0,
                                                                   1,
                                                                   1,
                                                                   1.0,
                                                                   0.0,
                                                                   GridBagConstraints.WEST,
                                                                   GridBagConstraints.HORIZONTAL,
                                                                   new Insets(5, 5, 0, 5),
                                                                   0,
                                                                   0));
    final JPanel topPanel = new JPanel();
    topPanel.setLayout(new GridBagLayout());
    // add a search line:
    searchLinePanel = new JPanel();
    searchLinePanel.setLayout(new GridBagLayout());
    topPanel.add(searchDefinitionsPanel, viewConstraints);
    viewConstraints.gridy++;
    topPanel.add(searchLinePanel, viewConstraints);
    viewConstraints.gridy++;
    final JPanel filterPanel = new JPanel();
    filterPanel.setLayout(new GridBagLayout());
    // The blank label indents the row. The two empty panels at weight 0.5 each put equal space on
    // both sides of the add button, and the search button sits at the end.
    filterPanel.add(new JLabel("             "), new GridBagConstraints(0,
                                                                        0,
                                                                        1,
                                                                        1,
                                                                        0.0,
                                                                        0.0,
                                                                        GridBagConstraints.WEST,
                                                                        GridBagConstraints.HORIZONTAL,
                                                                        new Insets(2, 2, 2, 2),
                                                                        0,
                                                                        0));
    filterPanel.add(new JPanel(), new GridBagConstraints(1,
                                                         0,
                                                         1,
                                                         1,
                                                         0.5,
                                                         0.0,
                                                         GridBagConstraints.WEST,
                                                         GridBagConstraints.HORIZONTAL,
                                                         new Insets(2, 2, 2, 2),
                                                         0,
                                                         0));

    filterPanel.add(addSearchParameter, new GridBagConstraints(2,
                                                               0,
                                                               1,
                                                               1,
                                                               0.0,
                                                               0.0,
                                                               GridBagConstraints.WEST,
                                                               GridBagConstraints.HORIZONTAL,
                                                               new Insets(2, 2, 2, 2),
                                                               0,
                                                               0));

    filterPanel.add(new JPanel(), new GridBagConstraints(3,
                                                         0,
                                                         1,
                                                         1,
                                                         0.5,
                                                         0.0,
                                                         GridBagConstraints.WEST,
                                                         GridBagConstraints.HORIZONTAL,
                                                         new Insets(2, 2, 2, 2),
                                                         0,
                                                         0));
    filterPanel.add(searchButton, new GridBagConstraints(4,
                                                         0,
                                                         1,
                                                         1,
                                                         0.0,
                                                         0.0,
                                                         GridBagConstraints.WEST,
                                                         GridBagConstraints.HORIZONTAL,
                                                         new Insets(2, 2, 2, 2),
                                                         0,
                                                         0));

    topPanel.add(filterPanel, viewConstraints);
    resultScroller = new JScrollPane(resultTable);

    view.add(topPanel, BorderLayout.NORTH);
    view.add(resultScroller, BorderLayout.CENTER);
    view.add(searchPageController, BorderLayout.SOUTH);
    // On platforms other than Linux the pager copies the result scroller's border so the two look
    // joined.
    if (!Platform.isLinux()) {
      searchPageController.setBorder(resultScroller.getBorder());
    }

    // Every line is re-added, so the lines appear in the new panel in list order.
    searchLinePanel.removeAll();
    for (final SearchLine line : searchLines) {
      line.addToUI();
    }

    view.revalidate();

  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void cleanupInner() {
    // Unregisters the preference subscriber and the persistence listener added in
    // `initEditorInstance`.
    super.cleanupInner();
    manager.getPreferenceManager().removePreferenceSubscriber(subscriber);
    PersistenceModelManager.getInstance().removeListener(persistenceListener);

  }

  /**
   * Validates the lines and collects non-empty queries from the snapshot. It then records a
   * history entry, shows the searching panel and starts the query for rows from `from` to `to`.
   * The handler later fills the table. If no line has text, the table is cleared and no search is
   * run.
   */
  private void search(final int from, final int to, final SearchResultPageController.ResultDoneHandler doneHandler) {
    if (!validateAllValues()) {
      ClcMessages.showInformation(manager.getCurrentMainFrame(), "Some values do not validate according to type", "Validation Error");
      return;
    }

    final Object o = pModelCombo.getSelectedItem();
    PersistenceContainer container = null;
    if (o instanceof PersistenceModel) {
      container = (PersistenceModel) o;

    }

    boolean foundSearchTerm = false;

    final ArrayList<Pair<String, String>> toSearchFor = new ArrayList<Pair<String, String>>();
    for (final Iterator<SearchLine> iterator = searchLinesUsed.iterator(); iterator.hasNext();) {
      final SearchLine searchLine = iterator.next();
      final Pair<String, String> fieldAndQuery = searchLine.getFieldAndQuery();
      final String query = fieldAndQuery.right();
      // Lines with empty text are dropped. Example: Name="abc" plus an empty description line
      // gives a single pair, (name identifier, "abc").
      if (!query.isEmpty()) {
        toSearchFor.add(fieldAndQuery);
        foundSearchTerm = true;
      }
    }

    if (!foundSearchTerm) {
      resultTableModel.doInit(null);
      return;
    }

    final HistoryEntry entry = new HistoryEntry("Searching performed", manager);
    // "Location" is only recorded when a specific container is chosen; "All Locations" adds no
    // location parameter.
    if (container != null) {
      entry.addParameterEntry("Location", container.getName());
    }
    for (final Pair<String, String> fq : toSearchFor) {
      entry.addParameterEntry(fq.left(), fq.right());
    }
    // The history entry is added inside the object's no-undo block.
    object.startNoUndoBlock();
    object.addHistory(entry);

    object.endNoUndoBlock();
    // Both possible centre panels are removed before the searching panel is added, so exactly one
    // occupies CENTER.
    view.remove(resultScroller);
    view.remove(noResultsPanel);
    view.add(searchingPanel, BorderLayout.CENTER);
    view.revalidate();
    view.repaint();
    final IteratorResultHandlerEventThread handler = new IteratorResultHandlerEventThread() {

      // Clears the model and then adds every returned structure, counting them. The count is
      // reported to the page controller as both values.
      protected void handleResult(final Iterator<PersistenceStructure> res) {
        if (o instanceof PersistenceModel) {
          resultTableModel.doInit((PersistenceModel) o);
        }
        else {
          resultTableModel.doInit(null);
        }
        boolean foundRes = false;
        int counter = 0;
        while (res.hasNext()) {
          final PersistenceStructure persistenceStructure = res.next();
          resultTableModel.addPersistenceStructure(persistenceStructure);
          foundRes = true;
          counter++;
        }

        // On later pages keep showing the result table even without hits
        if (from > 0) {
          foundRes = true;
        }
        // Reports the page's hit count to the controller, which manages the paging state.
        doneHandler.resultReady(counter, counter);
        view.remove(searchingPanel);
        view.remove(noResultsPanel);
        // An empty first page shows the no-results panel instead of the table.
        if (foundRes) {
          view.add(resultScroller, BorderLayout.CENTER);
        }
        else {
          view.add(noResultsPanel, BorderLayout.CENTER);
        }

        if (resultTable.getRowCount() > 0) {
          tableResizer.expandColumnsIfRoom(resultTable);
        }

        view.revalidate();
        view.repaint();
      }

      protected void handleException(final PersistenceException e) {
        // Search errors only show a warning. Other failures go to the exception handler registered
        // for that exception class, then the table is restored and zero results are reported.
        if (e instanceof SearchException) {
          ClcMessages.showWarning(manager.getCurrentMainFrame(), e.getMessage(), "Search Error");
        }
        else {
          final GuiExceptionHandler geh = (GuiExceptionHandler) manager.getExceptionHandlerRegister().getHandler(e.getClass());
          geh.showOperationFailedDialog(manager.getCurrentMainFrame(), e, "Search operation failed", "The search could not be completed.");
          view.remove(searchingPanel);
          doneHandler.resultReady(0, 0);
          view.add(resultScroller, BorderLayout.CENTER);
          view.revalidate();
          view.repaint();
        }
      }

    };
    if (container != null) {
      // The user's field/text pairs become one Lucene query, run either within the chosen
      // container or across all models by the manager.
      container.search(handler, LuceneSearchUtility.getLuceneQueryFromUserText(toSearchFor), from, to);
    }
    else {
      PersistenceModelManager.getInstance().search(handler, LuceneSearchUtility.getLuceneQueryFromUserText(toSearchFor), from, to);
    }

  }

  public double getVersion() {
    return 1.0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean showInEditorList() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getClassKey() {

    return "searchEditor";
  }

  /**
   * Checks the on-screen lines rather than the snapshot. Because of `&&`, `validate` is not called
   * on the remaining lines after the first failure.
   */
  private boolean validateAllValues() {
    boolean res = true;

    for (final Iterator<SearchLine> iterator = this.searchLines.iterator(); iterator.hasNext();) {
      final SearchLine searchLine = iterator.next();
      res = res && searchLine.validate();
    }
    return res;

  }

  /**
   * One search row: an attribute combo, a fixed "contains" label, a hint text field and a remove
   * button. All are placed into the editor's shared `searchLinePanel`.
   */
  private class SearchLine {

    private final JComboBox<SearchAttribute> attribBox;
    private JLabel comparatorBox = new JLabel("contains");
    private final JTextFieldHints valueField;

    private CloseButton removeButton;
    private boolean addedToPanel = false;

    public SearchLine() {
      // Each line gets its own filter model, built fresh by `getFilterModel`.
      attribBox = new JComboBox<SearchAttribute>(getFilterModel());
      valueField = JTextFieldHints.searchField();

      valueField.addKeyListener(new KeyAdapter() {

        @Override
        public void keyPressed(final KeyEvent e) {
          super.keyPressed(e);

          // Pressing Enter in the field calls `startSearch` directly, without the
          // `updateInputObject` step that the Search button performs.
          if (e.getKeyChar() == '\n') {

            startSearch();
          }
        }
      });

    }

    public boolean validate() {
      return true;
    }

    /**
     * Expects `removeButton` to be set, which holds once `addToUI` has run at least once.
     */
    private void removeFromUI() {
      searchLinePanel.remove(attribBox);
      searchLinePanel.remove(comparatorBox);
      searchLinePanel.remove(valueField);
      searchLinePanel.remove(removeButton);
      searchLinePanel.revalidate();

    }

    /**
     * Places the line at the shared cursor, removing it first if it was already added. Trace from
     * (0,0): the combo goes at x=0, the label at x=1 filling horizontally, the field at x=2 with
     * weight 1, and the button at x=3. The cursor then moves to x=0 on the next row.
     */
    private void addToUI() {
      if (addedToPanel) {
        removeFromUI();
      }

      addedToPanel = true;

      searchLinePanel.add(attribBox, constraints);
      constraints.gridx++;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      searchLinePanel.add(comparatorBox, constraints);
      constraints.gridx++;
      constraints.weightx = 1;
      searchLinePanel.add(valueField, constraints);
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0;
      constraints.gridx++;
      // The remove button is created once and reused whenever the line is re-added.
      if (removeButton == null) {
        removeButton = new CloseButton("Remove Filter", null) {

          private static final long serialVersionUID = 4110573654099699303L;

          protected void close(final Object userObject) {
            // Removes the line from the panel and from `searchLines` on the event thread. The
            // snapshot used by the current search keeps it until the next search starts.
            Edt.execute(() -> {
              SearchLine.this.removeFromUI();
              searchLines.remove(SearchLine.this);
            });
          }
        };
      }
      searchLinePanel.add(removeButton, constraints);
      constraints.gridx = 0;
      constraints.gridy++;
      searchLinePanel.revalidate();
      searchLinePanel.repaint();
    }

    /**
     * Returns the selected attribute's identifier paired with the raw field text.
     */
    public Pair<String, String> getFieldAndQuery() {
      return Pair.of(((SearchAttribute) attribBox.getSelectedItem()).getIdentifier(), valueField.getText());
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void doPrint() {
    final int options = 1;

    // The dialog offers view and canvas settings. Print and preview each build a new
    // `TablePrinter` over the result table after the dialog's own handling.
    final PrintDialog pDialog = new PrintDialog(getManager().getCurrentMainFrame(), new PrintSetting[] { PrintSetting.VIEW, PrintSetting.CANVAS }, getManager(),
        "Print", "PrintGraphics", options) {

      private static final long serialVersionUID = 1L;

      private AbstractPrinterGraphical getPrinter() {
        return new TablePrinter(new JTable[] { resultTable }, SearchEditor.this.manager);
      }

      @Override
      protected void confirmPressed() {
        super.confirmPressed();
        getPrinter().print();

      }

      @Override
      public void previewPressed() {
        super.previewPressed();
        getPrinter().preview();
      }

    };
    pDialog.setVisible(true);

  }

  /**
   * Holds result structures in arrival order behind the five columns Type, Name, Path, Size and
   * Description.
   */
  private class SearchTableModel extends ClcTransferableRowTableModel {

    private static final long serialVersionUID = 6472564279379875613L;
    private final List<PersistenceStructure> objects = new ArrayList<PersistenceStructure>();

    public void addPersistenceStructure(final PersistenceStructure structure) {
      objects.add(structure);
      // Announces only the newly appended last row, so the table updates incrementally as results
      // stream in.
      fireTableRowsInserted(objects.size() - 1, objects.size() - 1);
    }

    public void doInit(final PersistenceModel pModel) {
      objects.clear();
      // A structure change resets the table columns and, through its listener, refreshes the
      // column visibility side panel.
      fireTableStructureChanged();
    }

    public boolean[] getDefaultColumns() {
      // Description, the fifth column, is hidden by default.
      final boolean[] defaultColumns = { true, true, true, true, false };

      return defaultColumns;
    }

    @Override
    public int getRowCount() {

      if (objects == null) {
        return 0;
      }
      return objects.size();
    }

    @Override
    public int getColumnCount() {
      return 5;
    }

    @Override
    public String getColumnName(final int columnIndex) {
      switch (columnIndex) {
        case 0:
          return "Type";
        case 1:
          return "Name";
        case 2:
          return "Path";
        case 3:
          return "Size";
        case 4:
          return "Description";
        default:
          return null;
      }

    }

    @Override
    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
      return false;
    }

    public Object getClcValueAt(final int rowIndex, final int columnIndex) {
      final PersistenceStructure struct = objects.get(rowIndex);
      switch (columnIndex) {
        case 0: {
          // The Type column holds the structure itself, which is also what the selection helpers
          // unwrap from column 0.
          return struct;
        }
        case 1: {
          return struct.getName();
        }
        case 2: {
          return getPath(struct);
        }
        case 3: {
          // Uses the known file size when there is one. A container without a size shows 0, and
          // any other structure shows nothing.
          final OptionalLong fileSize = PersistenceUtil.getFileSize(struct);
          if (fileSize.isPresent()) {
            return new FileSizeString(fileSize.getAsLong());
          }
          else {
            if (struct instanceof PersistenceContainer) {
              return new FileSizeString(0L);
            }
          }
          return null;

        }
        case 4: {
          // Only persistence elements carry descriptions. A missing or empty description, and any
          // non-element, shows "-".
          if (struct instanceof PersistenceElement) {
            final String description = ((PersistenceElement) struct).getDescription();

            if (description != null && description.length() > 0) {
              return description;
            }
            else {
              return "-";
            }
          }
          else {
            return "-";
          }
        }

        default: {
          return null;
        }
      }
    }

    /**
     * Intentionally does nothing, since `isCellEditable` returns false for every cell.
     */
    @Override
    public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {}

    protected PersistenceStructure getRowObject(final int rowIndex) {
      return objects.get(rowIndex);
    }

    public String getToolTip(final Object object, final int row, final int col) {
      return StringTools.getTooltipText(object);
    }

  }

  /**
   * Walks the parents up to, but not including, the persistence model manager, reverses them, and
   * joins them with the platform separator, adding a leading and a trailing separator. Example: an
   * item in folder "B" inside model "A", with separator "/", collects [B, A], reverses to [A, B]
   * and gives "/A/B/". A structure with no parent gives just "/".
   */
  private String getPath(final PersistenceStructure pStructure) {
    final StringBuffer sb = new StringBuffer();
    final List<String> l = new ArrayList<String>();
    PersistenceContainer pc = pStructure.getParent();
    while (pc != null) {
      if (pc instanceof PersistenceModelManager) {
        break;
      }
      l.add(pc.getName());
      pc = pc.getParent();
    }
    Collections.reverse(l);
    sb.append(Platform.getFileSeparator());
    for (final Iterator<String> iter = l.iterator(); iter.hasNext();) {
      final String s = iter.next();
      sb.append(s);
      sb.append(Platform.getFileSeparator());
    }

    return sb.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getClcHelpId() {
    return "Advanced_search";
  }

  @Override
  public int getPreferredLocation() {

    return 1;
  }
}
