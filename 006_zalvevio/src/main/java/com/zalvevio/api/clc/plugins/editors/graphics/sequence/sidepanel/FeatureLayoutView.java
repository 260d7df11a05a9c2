/*
 * Builds the side-panel controls for general annotation display and keeps them in step with a
 * FeatureLayoutModel. Each control's listener writes its value straight into the model given to
 * the constructor. updateUI copies the model back into the controls and rebuilds the position and
 * label choices when the model's mode lists change. Every control except the show-annotations box
 * is enabled only while the model reports annotations as shown.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Side panel view for generic display settings related to features/annotations.
 */
public class FeatureLayoutView extends SidePanelView {

    private static final long serialVersionUID = 5874788838210993999L;
    protected ParameterPanel       panel;

    protected JCheckBox            showFeaturesBox          = new JCheckBox("Show annotations");
    protected JCheckBox            showArrowsBox;
    protected JCheckBox            showGradientsBox;
    private JComboBox<FeatureSpreadMode> featureSpreadBox;
    private JComboBox<FeaturePositionMode> featurePositionBox;
    private JComboBox<FeatureNameMode> featureNameBox;
    protected ParameterPair        featureSpreadPair;
    protected ParameterPair        featurePositionPair;
    protected ParameterPair        featureNamePair;
    /**
     * Mode lists last taken from the model; updateUI compares the model's current lists against
     * these to decide whether a combo box needs new contents.
     */
    private List<FeatureNameMode> featureNameModes;
    private List<FeaturePositionMode> featurePositionModes;

    /**
     * Constructs a new view for the given model.
     * 
     * @param flm The model for the view.
     */
    public FeatureLayoutView(final FeatureLayoutModel flm) {
        super(flm);

        // Check-box listeners pass on the current selection for every item event. setSelected in
        // updateUI fires only when the state really changes, and then writes back the value just
        // read from the model.
        this.showFeaturesBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                flm.setShowFeatures(FeatureLayoutView.this.showFeaturesBox.isSelected());
            }
        });
        this.showArrowsBox = new JCheckBox("Show arrows");
        this.showArrowsBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                flm.setShowArrows(FeatureLayoutView.this.showArrowsBox.isSelected());
            }
        });
        this.showGradientsBox = new JCheckBox("Use gradients");
        this.showGradientsBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                flm.setShowGradients(FeatureLayoutView.this.showGradientsBox.isSelected());
            }
        });
        // Spread choices are read from the model once here; unlike the position and label lists,
        // updateUI never refreshes them.
        this.featureSpreadBox = new JComboBox<>(flm.getFeatureSpreadModes().toArray(new FeatureSpreadMode[0]));
        this.featureSpreadBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Changing a combo selection fires DESELECTED for the old item and SELECTED for
                // the new one; only the latter is forwarded, so the model sees one update per
                // change.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    flm.setFeatureSpread((FeatureSpreadMode) e.getItem());
                }
            }
        });
        this.featurePositionModes = flm.getFeaturePositionModes();
        this.featurePositionBox = new JComboBox<>(this.featurePositionModes.toArray(new FeaturePositionMode[0]));
        this.featurePositionBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    flm.setFeaturePositionMode((FeaturePositionMode) e.getItem());
                }
            }
        });

        this.featureNameModes = flm.getFeatureNameModes();
        this.featureNameBox = new JComboBox<>(this.featureNameModes.toArray(new FeatureNameMode[0]));
        this.featureNameBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    flm.setFeatureNameMode((FeatureNameMode) e.getItem());
                }
            }
        });

        // The pairs add the captions shown beside the combo boxes, and updateUI enables and
        // disables these pairs rather than the boxes alone.
        this.featurePositionPair = new ParameterPair("Position", this.featurePositionBox);
        this.featureSpreadPair = new ParameterPair("Offset", this.featureSpreadBox);
        this.featureNamePair = new ParameterPair("Label", this.featureNameBox);

        // Layout runs last, after every control and pair that setPanel adds exists.
        setPanel();
    }

    /**
     * Sets the parameter panel for this view.
     */
    protected void setPanel() {
        // A new panel replaces any earlier one, and rows appear top to bottom in the order added:
        // the master check box first, then the three choices and the two style boxes that depend
        // on it.
        this.panel = new ParameterPanel();
        this.panel.addPair(this.showFeaturesBox);
        this.panel.addPair(this.featurePositionPair);
        this.panel.addPair(this.featureSpreadPair);
        this.panel.addPair(this.featureNamePair);
        this.panel.addPair(this.showArrowsBox);
        this.panel.addPair(this.showGradientsBox);
    }

    /* (non-Javadoc)
     * @see com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView#getComponent()
     */
    @Override
    public JComponent getComponent() {
        return this.panel;
    }

    /**
     * The parameter is not read; the view's own model supplies every value, so this can run for
     * any side-panel change event.
     */
    public void updateUI(SidePanelModel m) {
        FeatureLayoutModel model = (FeatureLayoutModel) getModel();
        this.showFeaturesBox.setSelected(model.showFeatures());
        this.showArrowsBox.setSelected(model.showArrows());
        this.showGradientsBox.setSelected(model.showGradients());
        this.featureSpreadBox.setSelectedItem(model.getFeatureSpread());
        // List equality compares element by element, so the combo model is replaced only when the
        // offered modes differ. The selection is set afterwards in either case, once the box holds
        // the right items.
        if (!model.getFeaturePositionModes().equals(this.featurePositionModes)) {
            this.featurePositionModes = model.getFeaturePositionModes();
            this.featurePositionBox.setModel(new DefaultComboBoxModel<>(this.featurePositionModes.toArray(new FeaturePositionMode[0])));
        }
        this.featurePositionBox.setSelectedItem(model.getFeaturePositionMode());

        if (!model.getFeatureNameModes().equals(this.featureNameModes)) {
            this.featureNameModes = model.getFeatureNameModes();
            this.featureNameBox.setModel(new DefaultComboBoxModel<>(this.featureNameModes.toArray(new FeatureNameMode[0])));
        }
        this.featureNameBox.setSelectedItem(model.getFeatureNameMode());

        // With annotations off, the dependent controls stay visible but greyed out, while the
        // master box stays enabled so annotations can be switched back on.
        this.showArrowsBox.setEnabled(model.showFeatures());
        this.showGradientsBox.setEnabled(model.showFeatures());
        this.featureSpreadPair.setEnabled(model.showFeatures());
        this.featurePositionPair.setEnabled(model.showFeatures());
        this.featureNamePair.setEnabled(model.showFeatures());

    }

}
