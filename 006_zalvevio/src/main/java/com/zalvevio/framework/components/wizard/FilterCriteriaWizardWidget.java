/*
 * Swing wizard widget that edits a list of filter criteria (attribute, comparison operator, value)
 * and a match-all/match-any choice, both held by a FilterCriteriaKey. The rows live in
 * criterionRows and are shown through an inner table model with per-column editors and a renderer;
 * updateWidget rebuilds the rows from the key's setup, and updateParameters writes them back as a
 * new setup. The user may pick a template element, whose table model is loaded in the background
 * into predefinedFields; the column names and their allowed operators then restrict the attribute
 * and comparison editors and accepted pastes. Every edit goes through criteriaChanged, which tells
 * the wizard state unless a widget update is running. Changes made between
 * begin/endMultipleCriteriaChanges are collapsed into a single notification.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algo.parameter.keys.FilterCriteriaKey;
import com.zalvevio.api.clc.base.algo.filtercustomcriteria.SubsettableByTableRowsRegistry;
import com.zalvevio.api.clc.datatypes.bioinformatics.ClcFactoryManager;
import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.api.clc.filter.FilterCriteriaOperator;
import com.zalvevio.api.clc.gui.components.table.ComboBoxCellEditor;
import com.zalvevio.api.clc.gui.components.table.DelegatingTableCellEditor;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.clc.plugins.editors.table.TableFilterTools;
import com.zalvevio.api.clc.util.NonNegativeCount;
import com.zalvevio.api.clc.util.filter.FilterCriteriaSetup;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.AsynchronousClcTableModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.PersistenceMultiStructureBrowser;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;

/**
 * The widget is itself capable of showing appropriate filter operators based on
 * the column data type such that the user can't make invalid choices. But it is not enforced and <b>should be
 * validated before filtering</b>.
 */
@SuppressWarnings("serial")
public final class FilterCriteriaWizardWidget extends AbstractKeyWizardWidget<String, FilterCriteriaKey> {

  /**
   * The four columns are attribute, comparison, value and a remove icon, in the order given by the
   * index constants below.
   */
  private static final int COLUMN_COUNT = 4;

  /**
   * One click is enough to start editing in the text-field editors.
   */
  private static final int CELL_EDITOR_CLICK_COUNT_START = 1;

  /**
   * The remove column deliberately has an empty header.
   */
  private static final String ATTRIBUTE_CAPTION = "Attribute", COMPARISON_CAPTION = "Comparison", VALUE_CAPTION = "Value", REMOVE_CAPTION = "";

  /**
   * These indices are shared by the table model, renderer, cell editors and mouse listener, so
   * they must stay consistent with COLUMN_COUNT.
   */
  private static final int ATTRIBUTE_INDEX = 0, COMPARISON_INDEX = 1, VALUE_INDEX = 2, REMOVE_INDEX = 3;

  private static final DefaultClcIcon REMOVE_ICON = new DefaultClcIcon("editoractions/remove_parameter");

  /**
   * Every column reports String as its class, so the single renderer registered for String draws
   * all cells, including comparison cells that actually hold operators.
   */
  private static final Class<?> COLUMN_CLASS = String.class;

  /****************************
   * Fields
   */
  
  private final WorkbenchManager manager;

  /**
   * null means, we will use whatever object is currently selected.
   */
  private ClcObject selectedObject;

  /**
   * true if selectedObject has been set by the user.
   */
  private boolean selectedObjectHasBeenSetByUser = false;

  /**
   * The object for which attributes have been loaded. null if attributes have not been loaded yet.
   */
  private ClcObject attributesForObject;

  /**
   * Checks if a passed object differs from the object for which the attributes have been loaded.
   * 
   * @param input
   *          Clc object that needs to be checked.
   * @return <code>true</code> if no attributes have been loaded or they were loaded for another object, otherwise
   *         <code>false</code>.
   */
  private boolean isNewClcObject(ClcObject input) {
    // Uses equals, so selecting an object equal to the loaded one does not count as new and does
    // not re-enable loading.
    return attributesForObject == null || !attributesForObject.equals(input);
  }

  /**
   * Holds the guidance row, the criteria table and the bottom panel; it is the component handed to
   * the wizard container.
   */
  private final JPanel root;

  /**
   * One instance is shared by the button and by the code that enables or disables loading.
   */
  private final LoadAttributesAction loadAttributesAction = new LoadAttributesAction();

  private JPanel guidanceLayout;

  private GuidanceTrackBrowser guidanceTrackBrowser;

  private JRadioButton matchAllButton, matchAnyButton;

  /**
   * Copy and paste work on the whole criteria list through getCriteriaFromRows and
   * updateToReflectCriteria.
   */
  private final FilterCriteriaCopyPasteHelper copyPasteHelper = new FilterCriteriaCopyPasteHelperImpl();

  private final AddAction addAction = new AddAction();

  private final ClearAction clearAction = new ClearAction();

  private final JTable criteriaTable;

  /**
   * Table row index equals list index. Clearing, removing and rebuilding all add a blank row when
   * the list would be empty, so the table shows at least one row after each of them.
   */
  private final List<CriterionRow> criterionRows = new ArrayList<>();

  /**
   * updatingWidgetCount suppresses notifications while updateWidget runs; multipleChangesCount
   * tracks open batches. Both are counters, so nested calls balance correctly.
   */
  private final NonNegativeCount updatingWidgetCount = new NonNegativeCount(), multipleChangesCount = new NonNegativeCount();

  /**
   * Counts changes seen while a batch is open; reset only when the outermost batch begins.
   */
  private int changeCountWhileMultipleChanges = 0;

  /**
   * The loaded column names & suited operators. being null means we don't want to verify the input of the user to the
   * criterion. Otherwise the user can only select from a list of attributes, and operators can be validated before
   * being set.
   */
  private PredefinedFields predefinedFields = null;

  /*****************************
   * Constructor
   */

  public FilterCriteriaWizardWidget(WizardState state, FilterCriteriaKey key, WorkbenchManager manager) {
    super(state, key);
    this.manager = manager;
    // Must run before the next two lines because it is what assigns guidanceLayout.
    createGuidanceComponent();
    guidanceLayout.setAlignmentX(Component.LEFT_ALIGNMENT);
    guidanceLayout.setBorder(new EmptyBorder(0, 0, 5, 0));

    // The model reads criterionRows directly, which stays empty until the first updateWidget call
    // fills it.
    criteriaTable = new JTable(new FilterCriteriaTableModel());
    initializeTable();
    final JScrollPane scrollTable = new JScrollPane(criteriaTable);
    // A width of 1 lets the GridBag layout decide the width; only the height of 250 has an effect.
    scrollTable.setPreferredSize(new Dimension(1, 250));
    // Paints the empty viewport area below the rows in the table's own background colour.
    scrollTable.getViewport().setBackground(criteriaTable.getBackground());

    final JPanel bottomPanel = getBottomPanel();

    // Three stacked rows: guidance, the table (weighty 1, so it takes all extra height) and the
    // bottom panel (weighty 0).
    root = new JPanel(new GridBagLayout());
    final GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.weightx = 1;
    root.add(guidanceLayout, constraints);
    constraints.gridy++;
    constraints.weighty = 1;
    constraints.fill = GridBagConstraints.BOTH;
    root.add(scrollTable, constraints);
    constraints.gridy++;
    constraints.weighty = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    root.add(bottomPanel, constraints);
  } // FilterCriteriaWizardWidget(...)

  private GridBagConstraints getWholeWidthConstraint() {
    // Starts at column 0 with weightx 1 and a 5 px right inset; callers advance gridx and change
    // weightx to place components side by side in one row.
    final GridBagConstraints wholewidth = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0);
    return wholewidth;
  } // getWholeWidthConstraint()

  /**
   * Lays out label, browser and load button in one row, and only the browser (weightx 1.0)
   * stretches.
   */
  private void createGuidanceComponent() {
    final GridBagConstraints wholewidth = getWholeWidthConstraint();
    guidanceLayout = new JPanel(new GridBagLayout());
    final JLabel guidanceLabel = new JLabel("Template element", SwingConstants.LEFT);
    guidanceTrackBrowser = new GuidanceTrackBrowser(manager);
    final JButton loadAttributesButton = new JButton(loadAttributesAction);
    // Stays disabled until an object is chosen that differs from the one whose attributes are
    // loaded.
    loadAttributesAction.setEnabled(false);
    wholewidth.weightx = 0.0;
    guidanceLayout.add(guidanceLabel, wholewidth);
    wholewidth.gridx++;
    wholewidth.weightx = 1.0;
    guidanceLayout.add(guidanceTrackBrowser, wholewidth);
    wholewidth.gridx++;
    wholewidth.weightx = 0.0;
    guidanceLayout.add(loadAttributesButton, wholewidth);

  } // createGuidanceComponent()

  private void initializeTable() {
    criteriaTable.setShowGrid(false);
    criteriaTable.getTableHeader().setReorderingAllowed(false);
    criteriaTable.setDefaultRenderer(COLUMN_CLASS, new FilterCriteriaTableCellRenderer());
    criteriaTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    final TableColumnModel columnModel = criteriaTable.getColumnModel();
    // Worked widths: (490 - 100 - 10) / 2 = 190 each for attribute and value, 100 for comparison
    // and 10 for remove. Auto-resize treats them as starting proportions.
    final int totalWidth = 490;
    final int comparisonWidth = 100;
    final int rest = (totalWidth - comparisonWidth - 10) / 2;
    columnModel.getColumn(ATTRIBUTE_INDEX).setPreferredWidth(rest);
    columnModel.getColumn(COMPARISON_INDEX).setPreferredWidth(comparisonWidth);
    columnModel.getColumn(VALUE_INDEX).setPreferredWidth(rest);
    columnModel.getColumn(REMOVE_INDEX).setPreferredWidth(10);
    columnModel.getColumn(ATTRIBUTE_INDEX).setCellEditor(new AttributeCellEditor());
    columnModel.getColumn(COMPARISON_INDEX).setCellEditor(new ComparisonCellEditor());
    columnModel.getColumn(VALUE_INDEX).setCellEditor(new ValueCellEditor());
    criteriaTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    // Swing client property that ends an edit when the table loses focus, so a half-typed value is
    // not left in an open editor when another control is used.
    criteriaTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    criteriaTable.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(MouseEvent e) {
        // Rows cannot be removed while the wizard is disabled.
        if (!state.isEnabled()) {
          return;
        } // if

        // Relies on the click having already selected the cell; with single selection this is the
        // clicked row and column.
        final int row = criteriaTable.getSelectedRow();
        final int column = criteriaTable.getSelectedColumn();

        if (row < 0) {
          return;
        } // if

        // A click anywhere in the remove column deletes that row.
        if (column == REMOVE_INDEX) {
          removeRow(row);
        } // if
      } // mouseClicked(...)

    }); // criteriaTable.addMouseListener(...)

  } // initializeTable()

  /**
   * Match radio buttons on the left and the copy/paste/add/clear buttons after them, in one row.
   */
  private JPanel getBottomPanel() {
    final GridBagConstraints wholewidth = getWholeWidthConstraint();
    final JPanel bottomPanel = new JPanel(new GridBagLayout());
    final JPanel matchPanel = getMatchPanel();
    final JPanel buttonsPanel = getButtonsPanel();
    bottomPanel.add(matchPanel, wholewidth);
    wholewidth.gridx++;
    bottomPanel.add(buttonsPanel, wholewidth);
    return bottomPanel;
  } // getBottomPanel()

  private JPanel getMatchPanel() {
    matchAllButton = new JRadioButton("Match all");
    final String matchAllTooltip = StringTools.getTooltipText("All criteria must be met for a feature to be included in the output.");
    matchAllButton.setToolTipText(matchAllTooltip);
    // Item listeners fire on both selection and deselection, so one toggle causes two
    // criteriaChanged calls. The setSelected calls in updateWidget are silenced by
    // updatingWidgetCount.
    matchAllButton.addItemListener(e -> criteriaChanged());
    matchAnyButton = new JRadioButton("Match any");
    final String matchAnyTooltip = StringTools.getTooltipText("At least one criteria must be met for a feature to be included in the output.");
    matchAnyButton.setToolTipText(matchAnyTooltip);
    matchAnyButton.addItemListener(e -> criteriaChanged());
    // The group makes the two radio buttons mutually exclusive.
    final ButtonGroup buttonGroup = new ButtonGroup();
    buttonGroup.add(matchAllButton);
    buttonGroup.add(matchAnyButton);
    final JPanel matchPanel = new JPanel();
    matchPanel.setLayout(new BoxLayout(matchPanel, BoxLayout.X_AXIS));
    matchPanel.add(matchAllButton);
    matchPanel.add(matchAnyButton);
    return matchPanel;
  } // getMatchPanel()

  private JPanel getButtonsPanel() {
    final JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonsPanel.add(copyPasteHelper.getCopyButton());
    buttonsPanel.add(copyPasteHelper.getPasteButton());
    buttonsPanel.add(new JButton(addAction));
    buttonsPanel.add(new JButton(clearAction));
    return buttonsPanel;
  } // getButtonsPanel()

  /**
   * Rebuilds every row from the given list inside one batch, so clearing and re-adding yield at
   * most one widgetChanged. For example, three criteria give four counted changes (clear plus
   * three adds) and a single notification. An empty list yields one blank row.
   */
  private void updateToReflectCriteria(List<? extends FilterCriteria> criterias) {
    beginMultipleCriteriaChanges();
    try {
      clearRows();

      if (criterias.isEmpty()) {
        assertLeaveEmptyCriteriaWhenNone();
        addBlankCriterionRow();
      } else {
        for (final FilterCriteria criteria : criterias) {
          final CriterionRow newRow = addBlankCriterionRow();
          // populateBy may swap the field or operator for loaded defaults when the incoming ones
          // are unknown.
          newRow.populateBy(criteria);
        }
      }

      // Row count changes are not announced through model events, so the table is revalidated and
      // repainted instead.
      redrawCriteriaTable();
    } finally {
      endMultipleCriteriaChanges();
    }
  } // updateToReflectCriteria(...)

  /**
   * The new row takes its defaults from predefinedFields at construction time and is appended at
   * the end.
   */
  private CriterionRow addBlankCriterionRow() {
    final CriterionRow newRow = new CriterionRow();
    criterionRows.add(newRow);
    criteriaChanged();
    return newRow;
  } // addBlankCriterionRow()

  /**
   * Not batched: removing the last row fires one change for the removal and one for the blank row
   * that replaces it.
   */
  private void removeRow(int rowIndex) {
    criterionRows.remove(rowIndex);
    criteriaChanged();
    if (criterionRows.isEmpty()) {
      assertLeaveEmptyCriteriaWhenNone();
      addBlankCriterionRow();
    } // if
    redrawCriteriaTable();
  } // removeRow(...)

  private void recreateWidgetsTryPreserveSelection() {
    // The rows are turned into new criteria objects first, because updateToReflectCriteria clears
    // criterionRows before reading the list.
    final List<? extends FilterCriteria> oldCriteria = getCriteriaFromRows();
    // Re-running populateBy against the current predefinedFields replaces fields that are not
    // loaded columns with the first column and resets operators that column does not allow.
    updateToReflectCriteria(oldCriteria);
  } // recreateWidgetsTryPreserveSelection()

  /**
   * This revalidate-and-repaint is how list changes reach the table, since the list changes
   * without model events.
   */
  private void redrawCriteriaTable() {
    criteriaTable.revalidate();
    criteriaTable.repaint();
  } // redrawCriteriaTable()

  /**
   * Leaves exactly one blank row and sends at most one notification for the whole clear.
   */
  private void clearCriteria() {
    beginMultipleCriteriaChanges();
    try {
      clearRows();
      assertLeaveEmptyCriteriaWhenNone();
      addBlankCriterionRow();
      redrawCriteriaTable();
    } finally {
      endMultipleCriteriaChanges();
    }
  } // clearCriteria()

  private void clearRows() {
    criterionRows.clear();
    criteriaChanged();
  } // clearRows()

  /**
   * Each row produces a new criteria object in row order, so the result can be kept while the rows
   * change.
   */
  private List<? extends FilterCriteria> getCriteriaFromRows() {
    final List<FilterCriteria> result = new ArrayList<>();
    for (final CriterionRow row : criterionRows) {
      final FilterCriteria toAdd = row.toCriteria();
      result.add(toAdd);
    } // for
    return result;
  } // getCriteriaFromRows()

  /**
   * Drops the loaded attributes and the template. Because setSelectedObject sets the user flag,
   * updateWidget stops auto-picking from the step selection afterwards.
   */
  private void clearClcObject() {
    predefinedFields = null;
    attributesForObject = null;
    setSelectedObject(null);
    guidanceTrackBrowser.setSelectedObjects(null);
    loadAttributesAction.setEnabled(false);
  } // clearClcObject()

  /**
   * Any call, even with null, marks the selection as user-made.
   */
  private void setSelectedObject(ClcObject objectToSelect) {
    this.selectedObject = objectToSelect;
    selectedObjectHasBeenSetByUser = true;
  }

  private static void assertIsNotEmptyAfterUpdateParameters() {
    assertLeaveEmptyCriteriaWhenNone();
  } // assertIsNotEmptyAfterUpdateParameters()

  @Override
  public void addTo(WizardWidgetContainer wwc) {
    // The widget expands in both directions inside the wizard container.
    wwc.add(root, WizardWidgetContainer.Modifier.BOTH_EXPAND);
  }

  @Override
  public void updateWidget() {
    // Everything inside, including radio listeners and batch ends, runs with notifications
    // suppressed, so pushing the key into the widget never reports a change back.
    updatingWidgetCount.increment();
    try {
      // A null key value means the setup was reset, so any chosen template and its loaded
      // attributes are dropped.
      if (key.get() == null) {
        // The key has been reset, but selectedObject is still set
        if (selectedObject != null) {
          assertIsNotEmptyAfterUpdateParameters();
          clearClcObject();
        } // if
      } // if

      // Until the user picks a template, the first object selected in the wizard step is used, but
      // only if the browser's restrictor accepts it.
      if (!selectedObjectHasBeenSetByUser) {
        final ClcObject[] selectedObjects = state.getStepModel().getSelectedObjects();
        if (selectedObjects != null && selectedObjects.length > 0) {
          final ClcObject object = selectedObjects[0];

          // Identity comparison: the same instance is not processed twice.
          if (selectedObject != object) {
            final ClcObject[] objects = { object };

            // Accepts the object only if it is one of the allowed types, and exactly one object is
            // given.
            if (guidanceTrackBrowser.getMultiSelector().verifySelection(objects)) {

              selectedObject = object;
              guidanceTrackBrowser.setSelectedObjects(objects);
              loadAttributesAction.setEnabled(true);
            } // if
          } // if
        } // if
      } // if

      final FilterCriteriaSetup setup = key.getSetup();

      final boolean matchAll = setup.isMatchAll();
      matchAllButton.setSelected(matchAll);
      final boolean enabled = state.isEnabled();
      matchAllButton.setEnabled(enabled);
      matchAnyButton.setSelected(!matchAll);
      matchAnyButton.setEnabled(enabled);

      copyPasteHelper.setEditEnabled(enabled);
      addAction.setEnabled(enabled);
      clearAction.setEnabled(enabled);

      guidanceTrackBrowser.setEnabled(enabled);
      // Loading is offered only when enabled, an object is chosen and its attributes are not
      // already loaded.
      loadAttributesAction.setEnabled(enabled && selectedObject != null && isNewClcObject(selectedObject));

      final List<? extends FilterCriteria> criteriasByParameter = setup.getCriterias();
      // Rows are rebuilt from the key on every update, so the key's contents replace whatever the
      // rows held.
      updateToReflectCriteria(criteriasByParameter);
    } finally {
      updatingWidgetCount.decrement();
    }
  } // updateWidget()

  @Override
  public void updateParameters(WizardErrorHandler errorHandler) {
    // A fresh setup is built on each call; every row, including blank ones, is added in table
    // order.
    final FilterCriteriaSetup setup = new FilterCriteriaSetup();
    setup.setMatchAll(matchAllButton.isSelected());

    List<? extends FilterCriteria> newCriteria = getCriteriaFromRows();
    for (final FilterCriteria toAdd : newCriteria) {
      assertIsNotEmptyAfterUpdateParameters();
      setup.addCriteria(toAdd);
    } // for

    // Replaces the key's whole setup.
    key.putSetup(setup);
  } // updateParameters(WizardErrorHandler)

  /**
   * While a batch is open the change is only counted; outside batches the wizard state is told
   * only when no widget update is running.
   */
  private void criteriaChanged() {
    if (multipleChangesCount.isNotZero()) {
      changeCountWhileMultipleChanges++;
    } else {
      if (updatingWidgetCount.isZero()) {
        state.widgetChanged(this);
      } // if
    } // if
  } // criteriaChanged()

  private void beginMultipleCriteriaChanges() {
    multipleChangesCount.increment();
    // Only the outermost begin resets the counter, so nested batches share one count.
    if (multipleChangesCount.isOne()) {
      changeCountWhileMultipleChanges = 0;
    } // if
  } // beginMultipleCriteriaChanges()

  private void endMultipleCriteriaChanges() {
    multipleChangesCount.decrement();
    // Only the outermost end sends a notification, and only if a change was counted;
    // criteriaChanged still honours updatingWidgetCount at that point.
    if (multipleChangesCount.isZero() && changeCountWhileMultipleChanges > 0) {
      criteriaChanged();
    } // if
  } // endMultipleCriteriaChanges()
  
  public static void assertLeaveEmptyCriteriaWhenNone() {
  } // assertLeaveEmptyCriteriaWhenNone()

  public static void assertFieldAndCriteriaAreNotNull() {
  } // assertFieldAndCriteriaAreNotNull()

  /*****************************
   * Private classes
   */

  private final class LoadTableModel implements Runnable {
    /**
     * Number of variants copied into the quick subset track when a full load is cancelled.
     */
    private static final int VARIANTS_TO_LOAD = 100;

    /**
     * Progress and stop handle for the loading run, also passed to an asynchronous table model.
     */
    private final Activity activity;

    private LoadTableModel(Activity activity) {
      this.activity = activity;
    }

    @Override
    public void run() {
      // A cancelled load ends quietly, and predefinedFields keeps its previous value.
      try {
        // Assigned on this thread and read later by the editors and rows on the Swing event
        // thread.
        predefinedFields = innerRun();
        this.activity.setProgress(1.0);
        // The rows are rebuilt on the Swing event thread because that touches the table and the
        // browser.
        SwingUtilities.invokeLater(new Runnable() {

          @Override
          public void run() {
            reload();
          }
        });

      } catch (InterruptedException e) {
        /* We will not register an error, if user does stop the process. */
      }
    }

    /**
     * Re-applies the current criteria against the new fields, then shows the chosen object in the
     * browser again.
     */
    private void reload() {
      recreateWidgetsTryPreserveSelection();
      guidanceTrackBrowser.setSelectedObjects(new ClcObject[] { selectedObject });
    }

    /**
     * Records the object as loaded before loading starts; the interruption path resets it so a
     * later attempt counts as new.
     */
    private boolean checkAndSetNewClcObject(ClcObject newlySelectedObject) {
      if (isNewClcObject(newlySelectedObject)) {
        attributesForObject = newlySelectedObject;
        return true;
      } // if
      return false;
    } // checkAndSetNewClcObject

    /**
     * For an object that is already loaded, the existing predefinedFields is returned unchanged
     * without building a table model.
     */
    private PredefinedFields innerRun() throws InterruptedException {
      if (checkAndSetNewClcObject(selectedObject)) {

        final TemporaryObjectManager tom = new TemporaryObjectManager();
        TypedClcTableModel tableModel = null;
        try {
          final Class<? extends ClcObject> selectedClass = selectedObject.getClass();

          // use the registered table model for the selected class, if there is one.
          final SubsettableByTableRowsRegistry.SubsettableByTableRow subsettableByTableRow = SubsettableByTableRowsRegistry.getSubsettableByTableRow(selectedClass);
          // A registered table-row provider for the class takes precedence over the object's own
          // table model.
          if (subsettableByTableRow != null) {
            tableModel = subsettableByTableRow.getTableModel(attributesForObject);
          } else {
            tableModel = (TypedClcTableModel) ((Tabular) attributesForObject).getTableModel();
            if (tableModel instanceof AsynchronousClcTableModel) {
              final AsynchronousClcTableModel asyncClcTableModel = (AsynchronousClcTableModel) tableModel;
              try {
                // An asynchronous model is filled with progress reported to activity. Interrupting
                // a variant track leads to the subset offer; any other type rethrows.
                asyncClcTableModel.initialize(activity);
              } catch (InterruptedException e) {
                if (!(selectedObject instanceof VariantTrack)) {
                  throw e;
                } // if
                tableModel = loadFromSubsetOfVariants(tom, e, (VariantTrack) selectedObject, tableModel);
              }
            } else {
              activity.setProgress(1.0);
            } // if
          } // if
          // Column names and operators are taken now, because the finally block disposes the table
          // model and the objects registered with tom.
          return new PredefinedFields(tableModel);
        } catch (InterruptedException e) {
          // Forgetting the loaded object makes isNewClcObject true again, so loading can be
          // retried.
          attributesForObject = null;
          throw e;
        } finally {
          // The model is disposed together with any temporary objects; PredefinedFields keeps only
          // names and operator lists.
          if (tableModel instanceof Cleanupable) {
            final Cleanupable cleanupable = (Cleanupable) tableModel;
            tom.registerCleanupable(cleanupable);
          } // if
          tom.disposeAll(Object.class);
        } // finally
      } // if
      return predefinedFields;
    }

    /**
     * @return Variant table model made from subset of tracklet. Subset is based on the first
     *         {@value #VARIANTS_TO_LOAD} variants.
     * @throws InterruptedException thrown when the user declines loading the subset or the subset could not be
     *           loaded.
     */
    private TypedClcTableModel loadFromSubsetOfVariants(TemporaryObjectManager tom, InterruptedException e, VariantTrack variantTrack, TypedClcTableModel tableModel) throws InterruptedException {
      // Offers a smaller load after the user cancelled the full one.
      final int answer = ClcMessages.showConfirm(manager.getCurrentMainFrame(), //
          "You have chosen to cancel attribute loading.\n\n" + //
              "Would you like to load attributes from just the first " + VARIANTS_TO_LOAD + " variants?", "Load attributes", 0);

      // Only the reply code 3 continues; any other reply rethrows the original interruption so the
      // load ends as cancelled.
      if (answer != 3) {
        throw e;
      } // if

      // Carries the subset table model out of the lambda; it stays null if the subset run is
      // stopped.
      final AtomicReference<TypedClcTableModel> quickTableModel = new AtomicReference<>(null);

      try {
        // Separate progress: 80% for building the subset and 20% for initialising its table model.
        final Activity quickActivity = new ProgressMeasurer();
        final Runnable loadFromSubset = () -> {
          try {
            final VariantTrackBuilder trackBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackBuilder("subset", variantTrack.getGenome());
            tom.registerCleanupable(trackBuilder);
            final Activity buildSubsetQuickActivity = quickActivity.getChildActivity(0.8);
            final Activity initSubsetQuickActivity = quickActivity.getChildActivity(0.2);
            int variantsAdded = 0;

            // After the cap is reached, each later chromosome still gets an empty tracklet. For
            // example, with 60 variants on the first chromosome and 80 on the second, 60 and 40
            // are copied and the rest add nothing.
            for (Chromosome chromosome : variantTrack.getGenome()) {
              final VariantTrackletBuilder trackletBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(chromosome);
              tom.registerCleanupable(trackletBuilder);
              for (final Variant variant : variantTrack.getTracklet(chromosome)) {
                // Progress and the stop check run before the cap test, so stopping is possible on
                // every visited variant.
                buildSubsetQuickActivity.setProgress(variantsAdded, VARIANTS_TO_LOAD);
                buildSubsetQuickActivity.checkStop();
                if (variantsAdded >= VARIANTS_TO_LOAD) {
                  break;
                } // if
                trackletBuilder.add(variant.createObject());
                variantsAdded++;
              } // inner-for
              trackBuilder.add(trackletBuilder.finish());
              // Finished builders are deregistered; builders still registered when the run is
              // stopped are disposed by tom.
              tom.deregisterCleanupable(trackletBuilder);
            } // outer-for

            final VariantTrack subsetVariantTrack = trackBuilder.finish();
            tom.deregisterCleanupable(trackBuilder);
            // The subset track is registered so innerRun's finally disposes it once
            // PredefinedFields has been built.
            tom.registerClcObject(subsetVariantTrack);
            quickActivity.checkStop();
            quickTableModel.set(subsetVariantTrack.getTableModel());
            ((VariantTableModel) quickTableModel.get()).initialize(initSubsetQuickActivity);
            quickActivity.setProgress(1.0);
            activity.setProgress(1.0);
            // Resetting the loaded object means a later Load Attributes on the same object
            // performs a full load, since this one covered only a subset.
            attributesForObject = null;
          } catch (InterruptedException e1) {
            // not treating it as an error.
          }
        };
        // Runs the busy dialog on the Swing event thread and blocks this thread until that call
        // returns, after which the result holder is read.
        SwingUtilities.invokeAndWait(() -> {
          BusyDialog.showBusyMessageWithProgress("Loading attributes", manager.getCurrentMainFrame(), quickActivity, loadFromSubset);
        });
      } catch (InvocationTargetException e1) {
        // A failure in the dialog call is reported as the original cancellation.
        throw e;
      }
      // No subset model means the subset run was stopped, so the original cancellation propagates.
      if (quickTableModel.get() == null) {
        throw e;
      } else {
        // The partly initialised full model is registered for disposal before it is replaced by
        // the subset model.
        if (tableModel instanceof Cleanupable) {
          final Cleanupable cleanupable = (Cleanupable) tableModel;
          tom.registerCleanupable(cleanupable);
        } // if
        tableModel = quickTableModel.get();
      } // if
      return tableModel;

    } // loadFromSubsetOfVariants(...)

  }

  private class LoadAttributesAction extends DefaultClcAction {
    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
      return "Load Attributes";
    }

    protected void execute(ActionEvent e) throws Exception {
      final Activity activity = new ProgressMeasurer();
      // 10% is shown at once, and LoadTableModel reports into the remaining 90% through the child
      // activity.
      activity.setProgress(0.1);
      final Activity subActivity = activity.getChildActivity(0.9);

      // The same child activity drives the dialog's progress bar and is the one LoadTableModel
      // updates and checks.
      BusyDialog.showBusyMessageWithProgress("Loading attributes", manager.getCurrentMainFrame(), subActivity, new LoadTableModel(subActivity));
    } // execute(...)

  } // LoadAttributesAction

  private class AddAction extends DefaultClcAction {
    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
      return "Add";
    }

    protected void execute(ActionEvent e) {
      // The new row gets loaded defaults when attributes are present.
      addBlankCriterionRow();
      // Selects the new last row, size - 1.
      criteriaTable.getSelectionModel().setSelectionInterval(criterionRows.size() - 1, criterionRows.size() - 1);
      redrawCriteriaTable();
    } // execute(...)

  } // AddAction

  private class ClearAction extends DefaultClcAction {
    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
      return "Clear";
    }

    protected void execute(ActionEvent e) {
      clearCriteria();
    }
  } // ClearAction

  private class FilterCriteriaCopyPasteHelperImpl extends FilterCriteriaCopyPasteHelper {

    @Override
    public JComponent getComponent() {
      // Copy and paste buttons act on the whole widget.
      return root;
    }

    @Override
    protected boolean isCriteriaRecognized(FilterCriteria criteria) {
      if (predefinedFields == null) {
        // without loaded attributes any criteria is accepted
        return true;
      }
      // A criterion is accepted only if its field is a loaded column and its operator is valid for
      // that column.
      final String incomingField = criteria.getField();
      final List<String> columnNames = predefinedFields.getColumnNames();
      if (!columnNames.contains(incomingField)) {
        return false;
      }
      final FilterCriteriaOperator incomingOperator = criteria.getOperator();
      final List<? extends FilterCriteriaOperator> validOperators = predefinedFields.getValidOperators(incomingField);
      if (!validOperators.contains(incomingOperator)) {
        return false;
      }
      return true;
    }

    @Override
    protected void setCriteria(List<? extends FilterCriteria> newCriteria) {
      // A paste replaces all rows and goes through the same rebuild and field checks as
      // updateWidget.
      updateToReflectCriteria(newCriteria);
    }

    @Override
    protected List<? extends FilterCriteria> getCriteria() {
      return getCriteriaFromRows();
    }

  } // private class FilterCriteriaCopyPasteHelperImpl

  private class GuidanceTrackBrowser extends PersistenceMultiStructureBrowser {
    private static final long serialVersionUID = 1L;

    public GuidanceTrackBrowser(WorkbenchManager manager) {
      super(manager);
    } // GuidanceTrackBrowser(...)

    public void objectsSelected(PersistenceStructure[] ps) {
      // The first picked element becomes the template and is marked as chosen by the user.
      setSelectedObject((ClcObject) Null.firstFromArray(ps));
      // Loading is offered only if attributes for this object are not already loaded.
      loadAttributesAction.setEnabled(isNewClcObject(selectedObject));
    } // objectsSelected(...)

    public MultiSelectRestrictor getMultiSelector() {
      final List<Class<?>> types = new ArrayList<>();
      // Allowed types are the four track classes plus every class known to the table-row registry.
      types.addAll(CreateList.of(FeatureTrack.class, VariantTrack.class, ExpressionTrack.class, StatisticalComparisonTrack.class));
      types.addAll(SubsettableByTableRowsRegistry.getKnownClasses());
      return new MultiSelectClassRestrictor(types.toArray(new Class<?>[0]), "Select element with attributes.") //
          .allowDoneWhen((inputObjects, selectedObjects, errorMessages) -> {
            if (selectedObjects.length != 1) {
              errorMessages.put("Please select only one element");
            }
          });
    } // getMultiSelector()

  } // GuidanceTrackBrowser

  private class FilterCriteriaTableModel extends RepaintableTableModel {
    private static final long serialVersionUID = 1L;

    public FilterCriteriaTableModel() { /*noop*/
    }

    @Override
    public Object getValueAt(int row, int column) {
      // Rows map one-to-one onto criterionRows.
      final CriterionRow criterionRow = criterionRows.get(row);
      switch (column) {
      case ATTRIBUTE_INDEX:
        return criterionRow.getField();
      case COMPARISON_INDEX:
        return criterionRow.getOperator();
      case VALUE_INDEX:
        return criterionRow.getValue();
      case REMOVE_INDEX:
        // The remove column has no value; the renderer draws the icon for it.
        return null;
      } // switch
      return null;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      // All cells are read-only while the wizard is disabled, and the remove column is never
      // edited; clicks there are handled by the mouse listener.
      return state.isEnabled() && column != REMOVE_INDEX;
    } // isCellEditable()

    @Override
    public void setValueAt(Object aValue, int row, int column) {
      super.setValueAt(aValue, row, column);

      final CriterionRow criterionRow = criterionRows.get(row);

      switch (column) {
      case ATTRIBUTE_INDEX:
        // Changing the attribute can change the operator when the old one is not valid for the new
        // column. The row is then redrawn so the comparison cell shows the replacement.
        final FilterCriteriaOperator oldOperator = criterionRow.getOperator();
        final String newField = (String) aValue;
        criterionRow.setField(newField);
        final FilterCriteriaOperator newOperator = criterionRow.getOperator();
        if (oldOperator != newOperator) {
          fireTableRowsUpdated(row, row);
        } // if OperatorComparison has changed.
        break;
      case COMPARISON_INDEX:
        final FilterCriteriaOperator newComparison = (FilterCriteriaOperator) aValue;
        criterionRow.setOperator(newComparison);
        break;
      case VALUE_INDEX:
        final String newValue = (String) aValue;
        criterionRow.setValue(newValue);
        break;
      } // switch

      // Every committed edit counts as a change, even if the value is unchanged.
      criteriaChanged();
    } // setValueAt(...)

    @Override
    public int getRowCount() {
      return criterionRows.size();
    } // getRowCount()

    @Override
    public int getColumnCount() {
      return COLUMN_COUNT;
    }

    @Override
    public String getColumnName(int column) {
      switch (column) {
      case ATTRIBUTE_INDEX:
        return ATTRIBUTE_CAPTION;
      case COMPARISON_INDEX:
        return COMPARISON_CAPTION;
      case VALUE_INDEX:
        return VALUE_CAPTION;
      case REMOVE_INDEX:
        return REMOVE_CAPTION;
      } // switch
      return null;
    }

    @Override
    public Class<?> getColumnClass(int column) {
      return COLUMN_CLASS;
    }

  } // FilterCriteriaTableModel

  private class FilterCriteriaTableCellRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;

    private final JLabel deleteLabel = new JLabel(REMOVE_ICON);

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // The remove icon is drawn only when enabled; otherwise the remove cell falls through to
      // default rendering of a null value.
      if (state.isEnabled() && REMOVE_INDEX == column) {
        return deleteLabel;
      } // if

      final JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      label.setHorizontalAlignment(SwingConstants.LEADING);
      label.setHorizontalTextPosition(SwingConstants.TRAILING);

      // Comparison cells are centred and show the operator's user text; a row always holds an
      // operator taken from a non-empty operator list.
      if (COMPARISON_INDEX == column) {
        label.setHorizontalTextPosition(SwingConstants.CENTER);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        final FilterCriteriaOperator operator = (FilterCriteriaOperator) value;
        label.setText(operator.getUserRepresentation());
      } // if

      return label;
    }

  } // FilterCriteriaTableCellRenderer

  /**
   * Picks the editor per edit: a combo of loaded column names when attributes are loaded,
   * otherwise a free text field.
   */
  private class AttributeCellEditor extends DelegatingTableCellEditor {

    private final DefaultCellEditor predefinedCellEditor, freeCellEditor;

    public AttributeCellEditor() {
      predefinedCellEditor = new ComboBoxCellEditor(new JComboBox<String>());
      freeCellEditor = new DefaultCellEditor(new JTextField());
      freeCellEditor.setClickCountToStart(CELL_EDITOR_CLICK_COUNT_START);
    } // AttributeCellEditor(...)

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      // The component comes from whichever delegate getDelegate returns at this moment.
      final Component component = super.getTableCellEditorComponent(table, value, isSelected, row, column);

      if (predefinedFields != null) {
        @SuppressWarnings("unchecked")
        final JComboBox<String> predefinedFieldsComboBox = (JComboBox<String>) component;
        final List<String> columnNames = predefinedFields.getColumnNames();
        final String selectedItem = (String) predefinedFieldsComboBox.getSelectedItem();

        // The combo model is rebuilt on each edit so it reflects the latest load. The previous
        // selection is kept only if it is still a column name.
        predefinedFieldsComboBox.setModel(new DefaultComboBoxModel<>(columnNames.toArray(new String[columnNames.size()])));

        if (selectedItem != null && columnNames.contains(selectedItem)) {
          predefinedFieldsComboBox.setSelectedItem(selectedItem);
        } // if
      } // if
      return component;
    } // getTableCellEditorComponent(...)

    @Override
    protected TableCellEditor getDelegate() {
      if (predefinedFields != null) {
        return predefinedCellEditor;
      } else {
        return freeCellEditor;
      } // if
    } // getDelegate()

  } // AttributeCellEditor

  /**
   * Offers only the operators allowed for the edited row's current field.
   */
  private class ComparisonCellEditor extends ComboBoxCellEditor {
    private static final long serialVersionUID = 1L;

    public ComparisonCellEditor() {
      this(new JComboBox<FilterCriteriaOperator>(FilterCriteriaOperator.values()));
    } // ComparisonCellEditor()

    private ComparisonCellEditor(JComboBox<FilterCriteriaOperator> comboBox) {
      super(comboBox);
    } // ComparisonCellEditor(...)

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      final CriterionRow criterionRow = criterionRows.get(row);
      final List<? extends FilterCriteriaOperator> operators = criterionRow.getOperators();
      @SuppressWarnings("unchecked")
      final JComboBox<FilterCriteriaOperator> comboBox = (JComboBox<FilterCriteriaOperator>) super.getTableCellEditorComponent(table, value, isSelected, row, column);
      final FilterCriteriaOperator selectedItem = (FilterCriteriaOperator) comboBox.getSelectedItem();

      // The combo model is rebuilt for each edit; the previous selection is restored only if the
      // row still allows it.
      comboBox.setModel(new DefaultComboBoxModel<>(operators.toArray(new FilterCriteriaOperator[operators.size()])));

      if (operators.contains(selectedItem)) {
        comboBox.setSelectedItem(selectedItem);
      } // if

      return comboBox;
    } // getTableCellEditorComponent(...)

  } // ComparisonCellEditor

  /**
   * Plain text editor for the value column that starts on one click.
   */
  private static class ValueCellEditor extends DefaultCellEditor {
    private static final long serialVersionUID = 1L;

    public ValueCellEditor() {
      this(new JTextField());
    } // ValueCellEditor()

    private ValueCellEditor(JTextField textField) {
      super(textField);
      setClickCountToStart(CELL_EDITOR_CLICK_COUNT_START);
    } // ValueCellEditor(...)

  } // ValueCellEditor

  /**
   * Column names and, in a parallel list at the same positions, each column's allowed operators,
   * computed once from a table model.
   */
  private static class PredefinedFields {
    private final List<String> columnNames;

    private final List<List<FilterCriteriaOperator>> columnsValidOperators;

    public PredefinedFields(TypedClcTableModel tableModel) {
      // Keeps the list returned by the table model itself.
      columnNames = tableModel.getColumnNames();
      columnsValidOperators = new ArrayList<>();
      for (final String columnName : columnNames) {
        columnsValidOperators.add(calculateValidOperators(columnName, columnNames, tableModel));
      } // for
    } // PredefinedFields(...)

    public List<String> getColumnNames() {
      return columnNames;
    } // getColumnNames()

    public List<FilterCriteriaOperator> getValidOperators(String columnName) {
      // Callers pass a name taken from getColumnNames, or check membership first, as populateBy
      // and isCriteriaRecognized do.
      return columnsValidOperators.get(columnNames.indexOf(columnName));
    } // getValidOperators()

    // TODO, consider better name
    private static List<FilterCriteriaOperator> calculateValidOperators(String columnName, List<String> columnNames, TypedClcTableModel tableModel) {
      // The index is looked up by name, so duplicate column names all get the operators of their
      // first occurrence.
      final int columnIndex = columnNames.indexOf(columnName);
      boolean isNumber;
      boolean isRegion;
      if (columnIndex >= 0) {
        isNumber = TableFilterTools.isFilterableAsNumber(tableModel, columnIndex);
        isRegion = TableFilterTools.isFilterableAsRegion(tableModel, columnIndex);
      } else {
        isNumber = false;
        isRegion = false;
      }
      final List<FilterCriteriaOperator> validOperators = new ArrayList<>();
      // Numeric columns get ten comparisons, and other columns get contains, not contains, equals
      // and not equals. Region columns add the two overlap operators, so a numeric region column
      // has 12 and a plain text column 4. Each list is non-empty.
      if (isNumber) {
        validOperators.add(FilterCriteriaOperator.EQUALS);
        validOperators.add(FilterCriteriaOperator.NOTEQUALS);
        validOperators.add(FilterCriteriaOperator.LESSTHAN);
        validOperators.add(FilterCriteriaOperator.GREATERTHAN);
        validOperators.add(FilterCriteriaOperator.LESSTHANEQUALS);
        validOperators.add(FilterCriteriaOperator.GREATERTHANEQUALS);
        validOperators.add(FilterCriteriaOperator.ABSLESSTHAN);
        validOperators.add(FilterCriteriaOperator.ABSGREATERTHAN);
        validOperators.add(FilterCriteriaOperator.ABSLESSTHANEQUALS);
        validOperators.add(FilterCriteriaOperator.ABSGREATERTHANEQUALS);
      } else {
        validOperators.add(FilterCriteriaOperator.CONTAINS);
        validOperators.add(FilterCriteriaOperator.CONTAINSNOT);
        validOperators.add(FilterCriteriaOperator.EQUALS);
        validOperators.add(FilterCriteriaOperator.NOTEQUALS);
      }
      if (isRegion) {
        validOperators.add(FilterCriteriaOperator.OVERLAPS);
        validOperators.add(FilterCriteriaOperator.OVERLAPSNOT);
      }
      return validOperators;
    } // calculateValidOperators(...)

  } // PredefinedFields

  /**
   * Editable state of one table row. The operator always comes from operators, which starts as
   * every operator value.
   */
  private class CriterionRow {

    /**
     * Not null
     */
    private List<? extends FilterCriteriaOperator> operators = List.of(FilterCriteriaOperator.values());

    /**
     * Blank until a field is set or attributes are loaded.
     */
    private String field = "";

    private FilterCriteriaOperator operator;

    private String value = "";

    /**
     * With loaded attributes, a new row starts on the first column and its operators; otherwise it
     * keeps all operators. In both cases the operator is the first allowed.
     */
    public CriterionRow() {
      if (predefinedFields != null) {
        final List<String> columnNames = predefinedFields.getColumnNames();

        if (columnNames.size() > 0) {
          field = columnNames.iterator().next();
          operators = predefinedFields.getValidOperators(field);
        } // if
      } // if
      operator = getDefaultOperator();
    } // CriterionRow()

    public String getField() {
      return field;
    } // getField()

    /**
     * Acts only on a real change. With loaded attributes the operator list follows the new field,
     * and the operator is kept if still valid, otherwise the first valid one is used. Without
     * loaded attributes only the field changes.
     */
    public void setField(String field) {
      if (!Objects.equals(this.field, field)) {
        this.field = field;

        if (predefinedFields != null) {
          final List<? extends FilterCriteriaOperator> newValidOperators = predefinedFields.getValidOperators(field);
          operators = newValidOperators;
          if (!newValidOperators.contains(operator)) {
            operator = operators.iterator().next();
          } // if
        } // if
      } // if
    } // setField()

    public FilterCriteriaOperator getOperator() {
      return operator;
    } // getOperator()

    public void setOperator(FilterCriteriaOperator operator) {
      this.operator = operator;
    } // setOperator()

    public String getValue() {
      return value;
    } // getValue()

    public void setValue(String value) {
      this.value = value;
    } // setValue()

    public List<? extends FilterCriteriaOperator> getOperators() {
      return operators;
    } // getOperators()

    /**
     * Unknown fields fall back to the first loaded column, or to blank when there are no columns.
     * For example, with columns A and B, an incoming field C with LESSTHAN becomes field A with
     * A's default operator. The value is always copied.
     */
    public void populateBy(FilterCriteria criteria) {
      final String incomingField = criteria.getField();
      final String fieldToSet;

      if (predefinedFields != null && !predefinedFields.getColumnNames().contains(incomingField)) {
        if (predefinedFields.getColumnNames().size() > 0) {
          fieldToSet = predefinedFields.getColumnNames().iterator().next();
        } else {
          fieldToSet = "";
        } // if
      } else {
        fieldToSet = incomingField;
      } // if
      setField(fieldToSet);

      final FilterCriteriaOperator incomingComparison = criteria.getOperator();
      // The incoming operator is kept only if the field was kept and the field's operator list
      // allows it.
      if (incomingField.equals(fieldToSet) && operators.contains(incomingComparison)) {
        setOperator(incomingComparison);
      } else {
        setOperator(getDefaultOperator());
      } // if

      final String incomingValue = criteria.getCriteria();
      setValue(incomingValue);
    } // populateBy(...)

    public FilterCriteria toCriteria() {
      // Builds a new criteria object from the factory on each call, so the returned object is
      // separate from the row.
      final FilterCriteria filterCriterion = ClcFactoryManager.getInstance().getFilterCriteriaFactory().createFilterCriteria();
      filterCriterion.setField(field);
      filterCriterion.setOperator(operator);
      filterCriterion.setCriteria(value);
      return filterCriterion;
    } // toCriteria()

    /**
     * Operators must not be empty
     */
    private FilterCriteriaOperator getDefaultOperator() {
      // Relies on operators being non-empty, which every assignment in this class keeps.
      return operators.iterator().next();
    } // getDefaultOperator()

  } // CriterionRow

} // FilterCriteriaWizardWidget
