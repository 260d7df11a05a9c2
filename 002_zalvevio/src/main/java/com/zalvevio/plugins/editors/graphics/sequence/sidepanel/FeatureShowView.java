package com.zalvevio.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicComboPopup;

import org.slf4j.Logger;

/**
 * Displays a list of present annotation types on a sequence view.
 * Allows the user to view or hide annotation types, to
 * select a different color for each annotation type, and to see the locations
 * of individual annotations.
 */
public class FeatureShowView extends SidePanelView {
    static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, FeatureShowView.class.getSimpleName());
    private static final long serialVersionUID = 1647793924065760252L;

    private final WorkbenchManager workbenchManager;
    SequenceTypeEditor sequenceTypeEditor;
    private ParameterPanel parameterPanel;
    private HashMap<String, JCheckBox> typeCheckBoxes;
    private HashMap<String, ColorPickerLabel> typeColorLabels;
    private JButton selectAllButton;
    private JButton deselectAllButton;

    /**
     * The dropdown popup displays the annotations given below the
     * currently selected feature type.
     * Selecting an annotation will jump to it, in the sequence view.
     */
    BasicComboPopup popup;

    // Flag to prevent us from reacting to changes in the selection
    // while we set the selection ourselves.
    boolean updatingSelection = false;

    /**
     * Construct a FeatureShowView
     *
     * @param workbenchManager workbench manager needed for displaying the
     *   color palette
     * @param sequenceTypeEditor the editor whose feature layout model is
     *  listened to
     * @param model model provides methods to retrieve and change hide / show
     *  status
     */
    public FeatureShowView(final WorkbenchManager workbenchManager, final SequenceTypeEditor sequenceTypeEditor,
                           FeatureShowModel model)
    {
        super(model);

        this.workbenchManager = workbenchManager;
        this.sequenceTypeEditor = sequenceTypeEditor;
        // Listen for changes in the feature layout model
        if (sequenceTypeEditor != null) {
            // Any change in the editor's feature layout model refreshes this panel, including the
            // enabled state of its controls. Without an editor, no listener is added and the
            // controls are never disabled.
            SidePanelListener listener = new SidePanelListener() {
                public void modelChanged(SidePanelModel model, SidePanelEvent e)
                {
                    updateUI(getModel());
                }
            };
            sequenceTypeEditor.getEditorModel().getFeatureLayoutModel().addSidePanelListener(listener, true);
        }

        // Builds the panel right away, so typeCheckBoxes and typeColorLabels exist before updateUI
        // can run. updateUI treats a non-null parameterPanel as proof that both maps are filled.
        ensurePanel();
    }

    /* (non-Javadoc)
     * @see com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView#cleanup()
     */
    @Override
    public void cleanup()
    {
        super.cleanup();
        // After cleanup, updateUI no longer changes the enabled state of the controls.
        sequenceTypeEditor = null;
    }

    private void ensurePanel()
    {
        // Built once. Later changes to the set of types go through buildPanel from updateUI
        // instead.
        if (parameterPanel == null) {
            parameterPanel = new ParameterPanel();
            buildPanel();
        }
    }

    private void buildPanel()
    {
        // A rebuild drops all old rows and both maps, so no old check box or color label stays
        // linked to a type.
        parameterPanel.removeAll();
        typeCheckBoxes = new HashMap<String, JCheckBox>();
        typeColorLabels = new HashMap<String, ColorPickerLabel>();

        int row = 0;
        // Display types in sorted order
        List sortedTypes = new ArrayList(((FeatureShowModel)getModel()).getTypes());
        // Case-insensitive sort. Collections.sort is stable, so types that differ only in case
        // keep the model's order.
        Collections.sort(sortedTypes, String.CASE_INSENSITIVE_ORDER);

        // One constraints object is shared by all columns of every row. Each column must set its
        // own gridx, fill and weightx, or the value left by the previous column carries over.
        GridBagConstraints gbc = new GridBagConstraints(0, row, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
        for (Iterator iter = sortedTypes.iterator(); iter.hasNext(); row++) {
            String type = (String)iter.next();

            // Left part consists of a check box and a color choice button
            String displayName = StringTools.truncate(type, 30);
            // The label shows at most 30 characters of the type. The tooltip and the map key use
            // the full type name.
            JCheckBox checkBox = new JCheckBox(displayName);
            checkBox.setToolTipText(type);
            typeCheckBoxes.put(type, checkBox);

            // Correct checkbox listner
            checkBox.addItemListener(new FeatureCheckListener(FeatureShowView.this, type, checkBox));
            // Display the color button
            JPanel displayPanel = new JPanel();
            // The label keeps its type so a color chosen here is written back under that type.
            ColorPickerLabel colorLabel = new FeatureColorLabel(FeatureShowView.this, ((FeatureShowModel)getModel()).getColor(type), "Choose annotation color", workbenchManager, type);
            colorLabel.setText("");
            colorLabel.setPreferredSize(new Dimension(25, 15));
            displayPanel.setLayout(new GridBagLayout());

            // Add color picker
            gbc.gridx = 0;
            // Reset needed because the spring column of the previous row left weightx at 1.0.
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            displayPanel.add(colorLabel, gbc);
            // Add label
            gbc.gridx = 1;
            gbc.fill = GridBagConstraints.NONE;
            displayPanel.add(checkBox, gbc);

            // Add icon to indicate that popup menu exists
            gbc.gridx = 2;
            gbc.fill = GridBagConstraints.NONE;
            JLabel popupLabel = new JLabel(new DefaultClcIcon("editors/annotations_popup"));
            popupLabel.addMouseListener(new IconHoverListener(FeatureShowView.this, popupLabel));
            final int maxNrSequencesScanned = 1000;
            final int maxNrAnnotationsToList = 100000;
            popupLabel.setToolTipText("Click to show list of annotations");

            // Each row gets its own popup listener, which remembers the last annotation picked for
            // that type.
            popupLabel.addMouseListener(new AnnotationPopupListener(FeatureShowView.this, type));
            displayPanel.add(popupLabel, gbc);

            // Add spring
            gbc.gridx = 3;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            displayPanel.add(new JLabel(), gbc);

            // Add the whole panel
            typeColorLabels.put(type, colorLabel);

            // Rows are added in the sorted order, one row per type.
            parameterPanel.addPair(displayPanel);
        }


        selectAllButton = new JButton("Select All");
        selectAllButton.addActionListener(new SelectAllListener(FeatureShowView.this));

        deselectAllButton = new JButton("Deselect All");
        deselectAllButton.addActionListener(new DeselectAllListener(FeatureShowView.this));
        // The Select All and Deselect All buttons always come after every type row.
        parameterPanel.addPair(selectAllButton);
        parameterPanel.addPair(deselectAllButton);
    }

    /**
     * Handle user interface components.
     * @see com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView#getComponent()
     */
    @Override
    public JComponent getComponent()
    {
        ensurePanel();
        return parameterPanel;
    }

    /**
     * Update the user interface
     *
     * @param model_ the model
     */
    public void updateUI(SidePanelModel model_)
    {
        FeatureShowModel model = (FeatureShowModel)model_;
        // Nothing to update until the panel has been built.
        if (parameterPanel == null) {
            return;
        }
        // If the feature types change, rebuild the panel
        // Check if we can keep the current layout
        Collection modelTypes = model.getTypes();
        // Rebuilds only when the two sets of types differ in either direction. Once this check
        // passes, every type in the model has a check box and a color label, so the lookups below
        // find an entry.
        if (!typeCheckBoxes.keySet().containsAll(modelTypes) || !modelTypes.containsAll(typeCheckBoxes.keySet())) {
            buildPanel();
        }

        // Set checks and colors from the model
        for (Iterator iter = modelTypes.iterator(); iter.hasNext();) {
            String type = (String)iter.next();
            // Set checks
            typeCheckBoxes.get(type).setSelected(model.shouldShow(type));
            // Set colors (from model)
            typeColorLabels.get(type).setColor(model.getColor(type));
        }

        // See if the features are shown, and if not, disable the controls
        if (sequenceTypeEditor != null) {
            // While features are hidden, the check boxes, color labels and both buttons are
            // disabled. The popup icons stay active.
            boolean enabled = sequenceTypeEditor.getEditorModel().getFeatureLayoutModel().showFeatures();
            for (JCheckBox box : typeCheckBoxes.values()) {
                box.setEnabled(enabled);
            }
            for (ColorPickerLabel label : typeColorLabels.values()) {
                label.setEnabled(enabled);
            }
            selectAllButton.setEnabled(enabled);
            deselectAllButton.setEnabled(enabled);
        }
    }

    /**
     * Action behind one popup entry: selects the region on its sequence, then asks views to center
     * on it.
     */
    static class SequenceRegionSelector implements ActionListener {
        BasicSequence sequence;
        Region region;
        private final MultiIndexer indexer;

        public SequenceRegionSelector(BasicSequence sequence, MultiIndexer indexer, Region region)
        {
            this.sequence = sequence;
            this.region = region;
            this.indexer = indexer;
        }

        @Override
        public void actionPerformed(ActionEvent eE)
        {
            Sequence targetSequence = null;
            // A Sequence is used as it is. Any other BasicSequence is resolved to its Sequence
            // through the indexer's locator.
            if (sequence instanceof Sequence) {
                targetSequence = (Sequence)sequence;
            } else {
                SequenceLocator locator = indexer.getSequenceLocator(sequence);
                Sequence nSeq = indexer.getSequence(locator);
                targetSequence = nSeq;
            }
            // The selection must be set before the center event fires, so listeners center on the
            // new region.
            targetSequence.getSelection().setRegion(region);
            targetSequence.fireEvent(new SequenceCenterSelectionEvent(targetSequence));
        }
    }
}
