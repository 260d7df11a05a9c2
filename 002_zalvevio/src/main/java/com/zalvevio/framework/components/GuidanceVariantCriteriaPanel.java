/*
 * Builds a wizard step where the user picks one guidance variant track and edits filter criteria
 * with a match-all or match-any choice. The constructor only stores state, and buildPanel must run
 * before anything touches the match buttons or the criteria panel. Selecting a track enables Load
 * Annotations when that track differs from the applied one. Loading runs AnnotationLoadTask under
 * a busy dialog; the task loads the track's table model, swaps rowEditorFactory from text fields
 * to column combos and rebuilds the whole panel on the event thread.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.filter.FilterCriteriaObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.PersistenceMultiStructureBrowser;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * A panel for selecting a guidance variant track and editing filter criteria.
 */
public class GuidanceVariantCriteriaPanel
{

    private JRadioButton matchAllButton;
    private JRadioButton matchAnyButton;
    CriteriaListPanel criteriaPanel;
    VariantTableModel tableModel;
    VariantTrack guidanceTrack;
    /**
     * The track whose table model was last loaded; it is compared with guidanceTrack to decide
     * whether a reload is needed.
     */
    private VariantTrack appliedTrack;
    private final ClcWizardStepLayout wizardLayout;
    /**
     * Starts as the text-field provider and is replaced by a column provider after a load. Rows
     * are built with whatever it holds at that moment.
     */
    ValueComponentFactory rowEditorFactory;
    JButton loadButton;
    private PersistenceMultiStructureBrowser trackBrowser;
    final WorkbenchManager workbenchManager;
    final FilterCriteriaObject criteriaObject;
    final FilterChangeListener criteriaListener;

	public GuidanceVariantCriteriaPanel(final WorkbenchManager workbenchManager, final FilterCriteriaObject criteriaObject, final FilterChangeListener criteriaListener) 
	{
		this.workbenchManager = workbenchManager;
		this.criteriaObject = criteriaObject;
		this.rowEditorFactory = createCriteriaProvider();
		this.wizardLayout = new ClcWizardStepLayout();
		// Row edits go through this wrapper so the match buttons are refreshed as well.
		this.criteriaListener = wrapListener(criteriaListener);
	}
	
    /**
     * Initializes buttons for choosing whether all or any criteria should match
     */
    private void initMatchButtons()
    {
        final ButtonGroup group = new ButtonGroup();
        matchAllButton = new JRadioButton("Match all", true);
        group.add(matchAllButton);
        matchAnyButton = new JRadioButton("Match any");
        group.add(matchAnyButton);
        // Enablement and selection are set before the item listener is attached, so the initial
        // sync is not reported as a match-mode change.
        this.updateMatchEnabled();
        this.syncMatchSelection();
        matchAllButton.addItemListener(new MatchAllListener(this));

    }

    /**
     * Sets up match button states from the current filter criteria.
     */
    void syncMatchSelection()
    {
        this.matchAllButton.setSelected(criteriaObject.isMatchAll());
        this.matchAnyButton.setSelected(!criteriaObject.isMatchAll());
    }

    /**
     * Check whether the given track is different from the current one.
     */
    boolean isNewTrack(final VariantTrack track)
    {
        // True when nothing has been loaded yet or the track is not equal to the loaded one. For
        // example, first selecting track A gives true. Once A is loaded, selecting A again gives
        // false and keeps the load button disabled.
        return this.appliedTrack == null || !appliedTrack.equals(track);
    }

    /**
     * Creates a criteria factory.
     */
    private ValueComponentFactory createCriteriaProvider()
    {
        return new CriteriaEditorProvider(this);
    }

    /**
     * Creates the track browser for selecting input data.
     */
    private PersistenceMultiStructureBrowser createTrackBrowser()
    {
        return new TrackBrowser(this, workbenchManager);

    }

    /**
     * Constructs this panel, which will contain the track browser, the button
     * group and the criteria list.
     */
    public JComponent buildPanel()
    {
        final StandardLayout standardLayoutPanel = new StandardLayout();
        loadButton = new JButton("Load Annotations");
        loadButton.addActionListener(new LoadAnnotationsClickListener(this));
        // Stays disabled until the track browser reports a selection that is new.
        loadButton.setEnabled(false);
        trackBrowser = this.createTrackBrowser();
        standardLayoutPanel.addComps(trackBrowser, loadButton, 2);
        wizardLayout.addComponentGroup("Guidance Variant Track", standardLayoutPanel);
        final StandardLayout criteriaLayoutPanel = new StandardLayout();
        // The match buttons must exist before the criteria panel is filled. Filling an empty list
        // reports a criteria change, and its handler updates the buttons' enabled state.
        initMatchButtons();
        final JPanel matchButtonPanel = new JPanel();
        matchButtonPanel.setLayout(new BoxLayout(matchButtonPanel, BoxLayout.X_AXIS));
        matchButtonPanel.add(matchAllButton);
        matchButtonPanel.add(matchAnyButton);
        criteriaLayoutPanel.addComp(matchButtonPanel, 1);
        criteriaPanel = new CriteriaListPanel(rowEditorFactory, criteriaListener);

        criteriaObject.addListener(new CriteriaChangeListener(this));
        criteriaPanel.setCriteria(criteriaObject.getCriterias(), rowEditorFactory);

        criteriaLayoutPanel.addComp(criteriaPanel.getComponent(), 1);
        wizardLayout.addComponentGroup("Criteria", criteriaLayoutPanel);
        return wizardLayout;
    }

    /**
     * Wrap the given filter helper into something that also updates the UI
     * components
     */
    private FilterChangeListener wrapListener(final FilterChangeListener objectListener)
    {

        return new ForwardingCriteriaListener(this, objectListener);
    }

    /**
     * Update the enabled state of the match buttons
     */
    final void updateMatchEnabled()
    {
        // Both buttons are enabled only when there are at least two criteria; with 0 or 1 criteria
        // both are disabled.
        final int size = criteriaObject.getCriterias().size();
        matchAllButton.setEnabled(size > 1);
        matchAnyButton.setEnabled(size > 1);
    }

    /**
     * A task that loads the columns of the guidance track and rebuilds the panel
     */
    final class AnnotationLoadTask implements Runnable
    {

        /**
         * The parent activity given by the load listener; loading the table model reports to a
         * child of it taken with 0.8.
         */
        private final Activity progress;

        /**
         * Creates the task reporting to the given activity
         * 
         * @param progress
         *            the activity to report progress to
         */
        AnnotationLoadTask(final Activity progress)
        {
            this.progress = progress;
        }

        @Override
        public void run()
        {
            try
            {
                // Runs off the event thread. The panel is rebuilt afterwards through invokeLater,
                // because Swing components are changed on the event dispatch thread.
                rowEditorFactory = createColumnProvider();
                progress.setProgress(1);
                SwingUtilities.invokeLater(new Runnable() {

                    public void run()
                    {
                        refreshPanel();
                    }
                });
            }
            catch (final InterruptedException ex)
            {
                // On interruption the factory and the panel stay as they were, and only a warning
                // is logged.
                ClcLogger.getLogger(ClcLogger.UserInterface, AnnotationLoadTask.class).warn("Unexpected interruption",
                        ex);
            }
        }

        private void refreshPanel()
        {
            // Clearing the layout first lets buildPanel add fresh component groups, now using the
            // column provider for the rows. The browser selection is then set back to the guidance
            // track.
            wizardLayout.removeAll();
            buildPanel();
            trackBrowser.setSelectedObjects(new VariantTrack[] {guidanceTrack});
            wizardLayout.revalidate();
            wizardLayout.repaint();
        }

        private boolean applyTrack(final VariantTrack track)
        {
            // Records the track as applied only when it is new, so loading the same track again
            // skips reloading the table model.
            if (isNewTrack(track))
            {
                appliedTrack = track;
                return true;
            }
            return false;
        }

        /**
         * Loads the table model of the guidance track if it changed and creates
         * a provider for its column names.
         * 
         * @throws InterruptedException
         */
        private ValueComponentFactory createColumnProvider() throws InterruptedException
        {
            try
            {
                // When the track is unchanged, the previously loaded tableModel is reused as is.
                if (applyTrack(guidanceTrack))
                {
                    tableModel = appliedTrack.getTableModel();
                    tableModel.initialize(progress.getChildActivity(0.8));
                }
            }
            catch (final InterruptedException e)
            {
                throw e;
            }
            progress.setProgress(0.9);
            // Column names are copied by index, so columnNames[i] is the model's column i. A model
            // with 0 columns gives an empty array.
            final String[] columnNames = new String[tableModel.getColumnCount()];
            for (int i = 0; i < tableModel.getColumnCount(); i++)
            {
                columnNames[i] = tableModel.getColumnName(i);
            }
            progress.checkStop();
            return new ColumnFilterProvider(GuidanceVariantCriteriaPanel.this, columnNames);
        }
    }
}
