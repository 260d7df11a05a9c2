/*
 * Builds Swing rows through createCriteriaRow, whose value widgets come from widgetProvider: a
 * plain text-field provider at first, replaced by a column-combo provider once LoadTask has read
 * the selected track's table model. The load runs off the event thread under a busy dialog started
 * by LoadButtonListener, then posts a rebuild of all rows back to the event thread.
 * Package-visible fields let the helper listener classes reach the panel, the listener and
 * criteriaById, which maps each visible row to its criteria and is cleared on every rebuild.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.algo.parameter.keys.FilterCriteriaKey;
import com.zalvevio.api.clc.datatypes.bioinformatics.ClcFactoryManager;
import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.api.clc.filter.FilterCriteriaOperator;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.clc.util.filter.FilterCriteriaSetup;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.gui.components.PersistenceMultiStructureBrowser;
import com.zalvevio.api.free.gui.focus.ClcFocusLabel;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.components.FilterChangeListener;
import com.zalvevio.framework.components.ValueComponent;
import com.zalvevio.framework.components.ValueComponentFactory;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;
import java.util.UUID;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Wizard widget that edits the FilterCriteriaSetup held by the key, with a track picker, a match
 * all/any choice and one row per criteria. Every edit goes straight into that object through
 * criteriaListener; updateParameters only hands it back to the key.
 */
public final class FilterCriteriaEditor extends KeyWidget<String, FilterCriteriaKey>
{
    final WorkbenchManager workbenchManager;
    /**
     * Set by TrackBrowser from the first selected object and read by LoadTask when the load button
     * runs.
     */
    VariantTrack selectedTrack;
    /**
     * Track whose table model was last initialized; it is null until the first load, which makes
     * isTrackChanged true for any selection.
     */
    private VariantTrack loadedTrack;
    private JPanel containerPanel;

    private JPanel browserPanel;
    JButton loadButton;

    private PersistenceMultiStructureBrowser trackBrowser;

    private JPanel matchPanel;
    private JRadioButton matchAllButton;
    private JRadioButton matchAnyButton;

    JPanel criteriaPanel;
    private FilterCriteriaSetup filterObject;
    /**
     * Maps each shown row's random id to its criteria; RemoveCriteriaListener uses its size to
     * keep at least one row, so it must be cleared whenever the rows are rebuilt.
     */
    final Map<String, FilterCriteria> criteriaById = CreateMap.of();
    /**
     * Decides the value component of new rows: DefaultCriteriaProvider until a load, then the
     * ColumnCriteriaProvider built by LoadTask.
     */
    private ValueComponentFactory widgetProvider;
    FilterChangeListener criteriaListener;
    /**
     * Model of the loaded track, initialized in LoadTask and read by ColumnCriteriaProvider; it is
     * reused as is when the same track is loaded again.
     */
    VariantTableModel tableModel;

    /**
     * Determines if the selected VariantTrack differs from the loaded one
     * @param track the new VariantTrack
     * @return true if track has changed else false
     */
    boolean isTrackChanged(final VariantTrack track)
    {
        // Compares by equals, so with track A loaded, selecting an equal A gives false and
        // disables the load button, while selecting B, or anything before a first load, gives
        // true.
        return loadedTrack == null || !loadedTrack.equals(track);
    }

    /**
     * Constructs a new FilterCriteriaEditor
     * @param state the current wizard state
     * @param key the filter criteria key to use in this widget
     * @param workbenchManager the workbench manager to use
     */
    public FilterCriteriaEditor(final WizardState state, final FilterCriteriaKey key, final WorkbenchManager workbenchManager)
    {
        super(state, key);
        this.workbenchManager = workbenchManager;
        containerPanel = new JPanel();
        // The setup object itself is held, and every listener below mutates it directly.
        filterObject = key.getSetup();
        widgetProvider = new DefaultCriteriaProvider(this);
        // Single sink for all row, match and add/remove events; the listener classes read this
        // field when an event arrives.
        criteriaListener = new FilterChangeListener()
        {
            public void onCriteriaRemoved(final FilterCriteria criteria)
            {
                filterObject.removeCriteria(criteria);
            }

            public void onEnabledChanged(final boolean isEnabled)
            {
                // Fed only from the match-all button: picking Match any deselects Match all in the
                // button group, which arrives here as false.
                filterObject.setMatchAll(isEnabled);
            }

            public void onOperatorChanged(final FilterCriteria criteria, final FilterCriteriaOperator selected)
            {
                criteria.setOperator(selected);
            }

            public void onValueChanged(final FilterCriteria criteria, final Object newValue)
            {
                // Stores the reported value's string form as the criteria's field.
                criteria.setField(String.valueOf(newValue));
            }

            public void onTextChanged(final FilterCriteria criteria, final String newFilterText)
            {
                criteria.setCriteria(newFilterText);
            }

            public void onCriteriaChanged(final FilterCriteria criteria)
            {
                // Called for newly created criteria, adding them to the setup; existing criteria
                // shown again by a rebuild are not re-added.
                filterObject.addCriteria(criteria);
            }
        };
        // criteriaListener is assigned before the sub-panels are built, so every listener they
        // register finds it set.
        buildBrowserPanel();
        buildMatchButtons();
        criteriaPanel = new JPanel();
        criteriaPanel.setLayout(new BoxLayout(criteriaPanel, BoxLayout.Y_AXIS));
        containerPanel.setLayout(new BoxLayout(containerPanel, BoxLayout.Y_AXIS));
        // Left alignment on all three parts keeps them flush in the vertical BoxLayout; mixed
        // alignments would offset them horizontally.
        browserPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        matchPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        criteriaPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        containerPanel.add(browserPanel, WizardWidgetContainer.Modifier.HORZ_FILL);
        containerPanel.add(matchPanel, WizardWidgetContainer.Modifier.HORZ_FILL);
        containerPanel.add(criteriaPanel, WizardWidgetContainer.Modifier.HORZ_FILL);
    }

    /**
     * Build the track browser panel
     */
    private void buildBrowserPanel()
    {
        // One grid row: the browser at column 0 takes all extra width with weight 1, and a 5 pixel
        // right inset separates it from the button.
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0);
        browserPanel = new JPanel(new GridBagLayout());
        trackBrowser = new TrackBrowser(this, workbenchManager);
        loadButton = new JButton("Load Annotations");
        loadButton.addActionListener(new LoadButtonListener(this));
        // Stays disabled until TrackBrowser reports a selection that differs from the loaded
        // track.
        loadButton.setEnabled(false);
        browserPanel.add(trackBrowser, constraints);
        constraints.gridx++;
        // Zero weight keeps the button at its natural width.
        constraints.weightx = 0;
        browserPanel.add(loadButton, constraints);
    }

    /**
     * Generate both match all/any buttons
     */
    private void buildMatchButtons()
    {
        // The initial radio state mirrors the setup; the button group then keeps exactly one of
        // the two selected.
        boolean matchAll = filterObject.isMatchAll();
        matchAllButton = new JRadioButton("Match all", matchAll);
        matchAnyButton = new JRadioButton("Match any", !matchAll);
        ButtonGroup group = new ButtonGroup();
        group.add(matchAllButton);
        group.add(matchAnyButton);
        // Attached after the buttons are created with their state, so the initial selection is not
        // echoed back to the setup; only Match all is listened to, since its deselection covers
        // the Match any choice.
        matchAllButton.addItemListener(new MatchAllListener(this));
        matchPanel = new JPanel();
        matchPanel.setLayout(new BoxLayout(matchPanel, BoxLayout.X_AXIS));
        matchPanel.add(matchAllButton);
        matchPanel.add(matchAnyButton);
    }

    /**
     * Associates the container panel to the specified container.
     * @param container the container to associate the panel to.
     */
    public void addTo(final WizardWidgetContainer container)
    {
        container.add(containerPanel, WizardWidgetContainer.Modifier.HORZ_EXPAND);
    }

    /**
     * Enable or disable all widget components and rebuild the criteria rows
     */
    public void updateWidget()
    {
        // The enabled state is read from the wizard on each call; the load button is left to
        // TrackBrowser.
        matchAllButton.setEnabled(state.isEnabled());
        matchAnyButton.setEnabled(state.isEnabled());
        // Cleared together with the panel so the row count seen by RemoveCriteriaListener matches
        // the rows about to be built.
        criteriaById.clear();
        trackBrowser.setEnabled(state.isEnabled());
        criteriaPanel.removeAll();
        // An empty setup still gets one blank row, and that criteria is added to the setup so the
        // row has something to edit.
        if (filterObject.getCriterias().isEmpty())
        {
            FilterCriteria criteria = ClcFactoryManager.getInstance().getFilterCriteriaFactory().createFilterCriteria();
            criteriaPanel.add(createCriteriaRow(widgetProvider, criteria, state.isEnabled()));
            criteriaListener.onCriteriaChanged(criteria);
        }
        else
        {
            // Existing criteria keep their values; rows use the current widgetProvider, so after a
            // load they show column combos.
            for (FilterCriteria criteria : filterObject.getCriterias())
            {
                criteriaPanel.add(createCriteriaRow(widgetProvider, criteria, state.isEnabled()));
            }
        }
        // Relayout is needed because the rows were swapped after the panel was shown.
        criteriaPanel.revalidate();
    }

    /**
     * Updates the filter criteria key with values from the widget
     * @param handler error handler
     */
    public void updateParameters(final WizardErrorHandler handler)
    {
        // The key is given the live setup that the rows edit.
        key.putSetup(filterObject);
    }

    /**
     * Creates a new criteria row from the specified factory and criteria
     * @param factory the factory to use for values
     * @param criteria the criteria to add
     * @param isEnabled the enable state of the row
     * @return a new criteria row
     */
    JPanel createCriteriaRow(final ValueComponentFactory factory, final FilterCriteria criteria, final boolean isEnabled)
    {
        // Shared constraints are adjusted per cell; the final columns are value component 0,
        // operator 1, search text 2 (the only one with weight 1), add 3 and remove 4.
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0);
        JPanel innerPanel = new JPanel(new GridBagLayout());
        // Keying by a fresh random id gives each row its own map entry even when two criteria are
        // equal.
        String rowId = UUID.randomUUID().toString();
        criteriaById.put(rowId, criteria);
        // Lists every FilterCriteriaOperator value; the listener is attached before the initial
        // selection is set.
        JComboBox operatorCombo = new JComboBox(FilterCriteriaOperator.values());
        operatorCombo.addItemListener(new OperatorListener(this, operatorCombo, criteria));
        FilterCriteriaOperator operator = criteria.getOperator();
        // A criteria with no operator shows the first operator in the list.
        if (operator != null)
        {
            operatorCombo.setSelectedItem(operator);
        }
        else
        {
            operatorCombo.setSelectedIndex(0);
        }
        // The factory chooses the value widget: a text field by default, a column combo after a
        // load.
        ValueComponent valueComponent = factory.createComponent(criteria, operatorCombo);
        // Value edits reach onValueChanged, which stores them as the criteria's field.
        valueComponent.addListener(criteriaListener);
        String field = criteria.getField();
        // An empty stored field is passed on as null so the component starts blank.
        if (!Null.isEmpty(field))
        {
            valueComponent.setValue(field);
        }
        else
        {
            valueComponent.setValue((String) null);
        }
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.NONE;
        // The value component keeps its own size: no fill and no weight.
        valueComponent.getComponent().setEnabled(isEnabled);
        innerPanel.add(valueComponent.getComponent(), constraints);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.gridx++;
        constraints.weightx = 0;
        operatorCombo.setEnabled(isEnabled);
        innerPanel.add(operatorCombo, constraints);
        constraints.weightx = 1;
        constraints.gridx++;
        // Holds the criteria text; the initial text is set before the document listener is
        // attached, so filling it does not fire onTextChanged.
        JTextField field2 = new JTextField();
        field2.setText(criteria.getCriteria());
        field2.getDocument().addDocumentListener(new SearchTextListener(this, criteria, field2));
        // Width floor 50 and preferred width 300 pixels, with the height taken from the field's
        // own minimum so the row height is unchanged.
        field2.setMinimumSize(new Dimension(50, (int) (field2.getMinimumSize().getHeight())));
        field2.setPreferredSize(new Dimension(300, (int) (field2.getMinimumSize().getHeight())));
        field2.setEnabled(isEnabled);
        innerPanel.add(field2, constraints);
        constraints.gridx++;
        ClcFocusLabel addLabel = new ClcFocusLabel(new DefaultClcIcon("editoractions/add_new_parameter"));
        // A row added from here uses this row's factory and enabled state.
        addLabel.addMouseListener(new AddCriteriaListener(this, factory, isEnabled));
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0;
        addLabel.setEnabled(isEnabled);
        innerPanel.add(addLabel, constraints);
        constraints.gridx++;
        ClcFocusLabel removeLabel = new ClcFocusLabel(new DefaultClcIcon("editoractions/remove_parameter"));
        // The remove listener gets the row id and its panel so it can drop both the map entry and
        // the row.
        removeLabel.addMouseListener(new RemoveCriteriaListener(this, rowId, innerPanel));
        removeLabel.setEnabled(isEnabled);
        innerPanel.add(removeLabel, constraints);
        return innerPanel;
    }

    /**
     * Execution task instance which is used to load the column names for given VariantTable
     */
    final class LoadTask implements Runnable
    {
        /**
         * Parent progress of the load; LoadButtonListener sets it to 0.1 before the task starts,
         * and this task moves it to 0.9 and then 1.
         */
        private final Activity activity;

        /**
         * Constructs a new LoadTask
         * @param activity the activity used to run the task
         */
        LoadTask(final Activity activity)
        {
            this.activity = activity;
        }

        /**
         * Invoked when the thread starts running
         */
        public void run()
        {
            try
            {
                // The table work runs here, off the event thread inside the busy dialog; only the
                // rebuild is posted back.
                widgetProvider = buildColumnProvider();
                activity.setProgress(1);
                // Swing components may only be changed on the event dispatch thread, hence
                // invokeLater.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        rebuildCriteriaPanel();
                    }
                });
            }
            catch (InterruptedException e)
            {
                // On interruption the provider and rows stay as they were and the cancellation is
                // only logged.
                ClcLogger.getLogger(ClcLogger.UserInterface, LoadTask.class).warn("Unexpected interruption", e);
            }
        }

        /**
         * Rebuilds the criteria panel
         */
        private void rebuildCriteriaPanel()
        {
            // Same rebuild as updateWidget, except that rows are always enabled and the track
            // selection is restored afterwards.
            criteriaById.clear();
            criteriaPanel.removeAll();
            if (filterObject.getCriterias().isEmpty())
            {
                FilterCriteria criteria = ClcFactoryManager.getInstance().getFilterCriteriaFactory().createFilterCriteria();
                criteriaPanel.add(createCriteriaRow(widgetProvider, criteria, true));
                criteriaListener.onCriteriaChanged(criteria);
            }
            else
            {
                for (FilterCriteria criteria : filterObject.getCriterias())
                {
                    criteriaPanel.add(createCriteriaRow(widgetProvider, criteria, true));
                }
            }
            // Pushes the loaded track back into the browser as its only selection.
            trackBrowser.setSelectedObjects(new VariantTrack[]{selectedTrack});
            criteriaPanel.revalidate();
            // Repaint as well as revalidate so removed rows leave no stale pixels.
            criteriaPanel.repaint();
        }

        /**
         * Marks the specified VariantTrack as loaded if it differs from the current one
         * @param track the VariantTrack
         * @return true if track was changed
         */
        private boolean loadTrack(final VariantTrack track)
        {
            // Records the track as loaded only when it differs; the return value tells the caller
            // whether its table model must be initialized.
            if (isTrackChanged(track))
            {
                loadedTrack = track;
                return true;
            }
            return false;
        }

        /**
         * Builds the column provider
         * @return ColumnCriteriaProvider
         * @throws InterruptedException if task is cancelled
         */
        private ValueComponentFactory buildColumnProvider() throws InterruptedException
        {
            try
            {
                // When the same track is loaded again, tableModel from the earlier load is reused
                // without initializing it again.
                if (loadTrack(selectedTrack))
                {
                    tableModel = loadedTrack.getTableModel();
                    // Initialization reports into a child activity given 0.8 of this task's
                    // progress.
                    tableModel.initialize(activity.getChildActivity(0.8d));
                }
                activity.setProgress(0.9d);
                // Column names are copied in model order; for example, a model of three columns
                // yields a three-element array indexed 0 to 2.
                String[] columnNames = new String[tableModel.getColumnCount()];
                for (int i = 0; i < tableModel.getColumnCount(); i++)
                {
                    columnNames[i] = tableModel.getColumnName(i);
                }
                // Throws InterruptedException if the load was cancelled, so no provider is built.
                activity.checkStop();
                return new ColumnCriteriaProvider(FilterCriteriaEditor.this, columnNames);
            }
            catch (InterruptedException e)
            {
                throw e;
            }
        }
    }
}
