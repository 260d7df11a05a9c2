/*
 * Builds and manages a wizard step that lets the user pick which enzymes to show by how many times
 * they cut the sequence: zero, one, two or three sites, a custom minimum–maximum range, or any
 * number above zero. getUI creates the controls only once, setting them from the model's step
 * State, and commit writes them back to that State under the same keys. Every checkbox listener
 * recomputes whether the step may be committed and notifies the model. The custom and any
 * checkboxes each disable the other choices while selected. commit and resetUI use controls that
 * only getUI creates, so getUI must run before either of them.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.gui.ClcSpinner;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RestrictionSitesStepView2 extends ClcWizardStepView {
    private ClcWizardStepLayout secondStep = null;
    /**
     * True until getUI has built the controls once; after that getUI returns the same layout and
     * keeps the user's edits.
     */
    private boolean uiInit = true;
    private StandardLayout midPanel = null;
    private JPanel customPanel = null;
    /**
     * Kept with its concrete step type so the view can read and write the step State, set the
     * commitable flag and fire change events.
     */
    private RestrictionSitesAlgorithmStep2 currentModel = null;
    private JCheckBox selectNonCutters = null;
    private JCheckBox selectSingleCutters = null;
    private JCheckBox selectDoubleCutters = null;
    private JCheckBox selectTripleCutters = null;
    private JCheckBox selectCustomCutters = null;
    private ClcSpinner scaleMinCutters = null;
    private ClcSpinner scaleMaxCutters = null;
    private JLabel minLabel = null;
    private JLabel maxLabel = null;
    private JCheckBox selectAnyCutters = null;
    

    public RestrictionSitesStepView2(RestrictionSitesAlgorithmStep2 model) {
        super(model);
        this.currentModel = model;
    }

    /**
     * Copies every control into the shared step State under the keys getUI reads on the next
     * build, so the choices survive leaving and re-entering the step. It always returns true;
     * blocking an empty selection is done through setCommitable instead.
     */
    public boolean commit() {
        
        State controlsStates = this.currentModel.getCurrentStepState();
        controlsStates.put("checknoncutters",this.selectNonCutters.isSelected());
        controlsStates.put("checksinglecutters",this.selectSingleCutters.isSelected());
        controlsStates.put("checkdoublecutters",this.selectDoubleCutters.isSelected());
        controlsStates.put("checktriplecutters",this.selectTripleCutters.isSelected());
        controlsStates.put("checkcustomcutters",this.selectCustomCutters.isSelected());
        controlsStates.put("checkanycutters",this.selectAnyCutters.isSelected());
        // Spinner values are stored as returned by getValue; getUI reads them back as Integer.
        controlsStates.put("minscale",this.scaleMinCutters.getValue());
        controlsStates.put("maxscale",this.scaleMaxCutters.getValue());

        return true;
    }
       
    /**
     * The step may be committed only when at least one of the six checkboxes is selected. For
     * example, if all six are cleared the result is false and the model marks the step as not
     * committable.
     */
    private boolean allowCommit() {
        return this.selectNonCutters.isSelected() ||
        this.selectSingleCutters.isSelected() ||
        this.selectDoubleCutters.isSelected() ||
        this.selectTripleCutters.isSelected() ||
        this.selectCustomCutters.isSelected() ||
        this.selectAnyCutters.isSelected();
    }

    public JComponent getUI() {

        // The controls are built only on the first call, so later calls return the existing layout
        // with its current selections.
        if(this.uiInit) {
            final State controlsInitData = this.currentModel.getCurrentStepState();
            this.secondStep = new ClcWizardStepLayout();
            this.selectNonCutters = new JCheckBox("<html>No restriction site (<b>0</b>)</html>");
            this.selectSingleCutters = new JCheckBox("<html>One restriction site (<b>1</b>)</html>");
            this.selectDoubleCutters = new JCheckBox("<html>Two restriction sites (<b>2</b>)</html>");
            this.selectTripleCutters = new JCheckBox("<html>Three restriction sites (<b>3</b>)</html>");
            this.selectAnyCutters = new JCheckBox("Any number of restriction sites > 0");
            // Each fixed-count checkbox only recomputes commitability and tells the model, so the
            // wizard can refresh its navigation state.
            this.selectNonCutters.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent a) {
                    RestrictionSitesStepView2.this.currentModel.setCommitable(RestrictionSitesStepView2.this.allowCommit());
                    RestrictionSitesStepView2.this.currentModel.fireModelChanged();
                }
            });
            this.selectSingleCutters.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent a) {
                    RestrictionSitesStepView2.this.currentModel.setCommitable(RestrictionSitesStepView2.this.allowCommit());
                    RestrictionSitesStepView2.this.currentModel.fireModelChanged();
                }
            });
            this.selectDoubleCutters.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent a) {
                    RestrictionSitesStepView2.this.currentModel.setCommitable(RestrictionSitesStepView2.this.allowCommit());
                    RestrictionSitesStepView2.this.currentModel.fireModelChanged();
                }
            });
            this.selectTripleCutters.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent a) {
                    RestrictionSitesStepView2.this.currentModel.setCommitable(RestrictionSitesStepView2.this.allowCommit());
                    RestrictionSitesStepView2.this.currentModel.fireModelChanged();
                }
            });
            // Selecting Any disables every other choice, both spinners and both labels, and
            // clearing it enables them again. Their selections are kept, so commit still stores
            // them.
            this.selectAnyCutters.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent a) {
                    RestrictionSitesStepView2.this.selectNonCutters.setEnabled(!RestrictionSitesStepView2.this.selectAnyCutters.isSelected());
                    RestrictionSitesStepView2.this.selectSingleCutters.setEnabled(!RestrictionSitesStepView2.this.selectAnyCutters.isSelected());
                    RestrictionSitesStepView2.this.selectDoubleCutters.setEnabled(!RestrictionSitesStepView2.this.selectAnyCutters.isSelected());
                    RestrictionSitesStepView2.this.selectTripleCutters.setEnabled(!RestrictionSitesStepView2.this.selectAnyCutters.isSelected());
                    RestrictionSitesStepView2.this.selectCustomCutters.setEnabled(!RestrictionSitesStepView2.this.selectAnyCutters.isSelected());
                    RestrictionSitesStepView2.this.scaleMaxCutters.setEnabled(!RestrictionSitesStepView2.this.selectAnyCutters.isSelected());
                    RestrictionSitesStepView2.this.scaleMinCutters.setEnabled(!RestrictionSitesStepView2.this.selectAnyCutters.isSelected());
                    RestrictionSitesStepView2.this.minLabel.setEnabled(!RestrictionSitesStepView2.this.selectAnyCutters.isSelected());
                    RestrictionSitesStepView2.this.maxLabel.setEnabled(!RestrictionSitesStepView2.this.selectAnyCutters.isSelected());
                    RestrictionSitesStepView2.this.currentModel.setCommitable(RestrictionSitesStepView2.this.allowCommit());
                    RestrictionSitesStepView2.this.currentModel.fireModelChanged();
                }
            });
            // setSelected does not fire action events, so these initial values do not recompute
            // commitability; the doClick further down does that.
            this.selectNonCutters.setSelected(controlsInitData.get("checknoncutters",Boolean.class));
            this.selectNonCutters.setToolTipText("<html>Display enzymes which <b>never</b> cut the sequence <br>(Only relevant for the table showing number of cut sites.)</html>");
            this.selectSingleCutters.setSelected(controlsInitData.get("checksinglecutters",Boolean.class));
            this.selectSingleCutters.setToolTipText("<html>Display enzymes which cut the sequence <b>once</b></html>");
            this.selectDoubleCutters.setSelected(controlsInitData.get("checkdoublecutters",Boolean.class));
            this.selectDoubleCutters.setToolTipText("<html>Display enzymes which cut the sequence <b>twice</b></html>");
            this.selectTripleCutters.setSelected(controlsInitData.get("checktriplecutters",Boolean.class));
            this.selectTripleCutters.setToolTipText("<html>Display enzymes which cut the sequence <b>three times</b></html>");
            this.selectAnyCutters.setToolTipText("<html>Display enzymes which cut the sequence <b>at least once</b></html>");
            this.scaleMinCutters = new ClcSpinner();
            this.scaleMinCutters.setValue(controlsInitData.get("minscale",Integer.class));
            this.scaleMinCutters.setMinimumSize(new Dimension(60,17));
            this.scaleMinCutters.setPreferredSize(new Dimension(60,17));
            this.scaleMinCutters.setToolTipText("Minimum number of cuts on the sequence");
            this.scaleMaxCutters = new ClcSpinner();
            this.scaleMaxCutters.setValue(controlsInitData.get("maxscale",Integer.class));
            this.scaleMaxCutters.setMinimumSize(new Dimension(60,17));
            this.scaleMaxCutters.setPreferredSize(new Dimension(60,17));
            this.scaleMaxCutters.setToolTipText("Maximum number of cuts on the sequence");
            // Keeps the minimum at zero or above. When the value the minimum spinner would step to
            // next is above the maximum, the minimum is set equal to the maximum. For example, if
            // the next value is 6 and the maximum is 4, the minimum becomes 4.
            this.scaleMinCutters.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent event) {
                                    if(((Integer)RestrictionSitesStepView2.this.scaleMinCutters.getValue()).intValue()<0) {
                                        RestrictionSitesStepView2.this.scaleMinCutters.setValue(0);
                                    }
                                    if(((Integer)RestrictionSitesStepView2.this.scaleMinCutters.getNextValue()).intValue()>((Integer)RestrictionSitesStepView2.this.scaleMaxCutters.getValue()).intValue()) {
                                        RestrictionSitesStepView2.this.scaleMinCutters.setValue(((Integer)RestrictionSitesStepView2.this.scaleMaxCutters.getValue()).intValue());
                                    }
                }
            });
            // Changing the maximum repeats the zero clamp on the minimum. It then raises the
            // maximum to the minimum when the minimum's next value is above it. For example, with
            // a minimum of 3, lowering the maximum to 2 sets it back to 3.
            this.scaleMaxCutters.addChangeListener(new ChangeListener() {
               public void stateChanged(ChangeEvent event) {
                                    if(((Integer)RestrictionSitesStepView2.this.scaleMinCutters.getValue()).intValue()<0) {
                                       RestrictionSitesStepView2.this.scaleMinCutters.setValue(0);
                                    }
                                    if(((Integer)RestrictionSitesStepView2.this.scaleMinCutters.getNextValue()).intValue()>((Integer)RestrictionSitesStepView2.this.scaleMaxCutters.getValue()).intValue()) {
                                        RestrictionSitesStepView2.this.scaleMaxCutters.setValue(((Integer)RestrictionSitesStepView2.this.scaleMinCutters.getValue()).intValue());
                                    }
                }
            });
            this.minLabel = new JLabel("Minimum # ");
            this.minLabel.setToolTipText("Minimum number of cuts on the sequence");
            this.maxLabel = new JLabel("Maximum # ");
            this.maxLabel.setToolTipText("Maximum number of cuts on the sequence");
            this.selectCustomCutters = new JCheckBox("N restriction sites");
            this.selectCustomCutters.setToolTipText("<html>Display enzymes which cut the sequence the specified number of times (defined by the Minimum and Maximum values)</html>");
            // This is the reverse of the Any listener: the fixed-count boxes and Any are disabled,
            // while the range spinners and labels are enabled only while custom is selected.
            this.selectCustomCutters.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent a) {
                    RestrictionSitesStepView2.this.selectNonCutters.setEnabled(!RestrictionSitesStepView2.this.selectCustomCutters.isSelected());
                    RestrictionSitesStepView2.this.selectSingleCutters.setEnabled(!RestrictionSitesStepView2.this.selectCustomCutters.isSelected());
                    RestrictionSitesStepView2.this.selectDoubleCutters.setEnabled(!RestrictionSitesStepView2.this.selectCustomCutters.isSelected());
                    RestrictionSitesStepView2.this.selectTripleCutters.setEnabled(!RestrictionSitesStepView2.this.selectCustomCutters.isSelected());
                    RestrictionSitesStepView2.this.selectAnyCutters.setEnabled(!RestrictionSitesStepView2.this.selectCustomCutters.isSelected());
                    RestrictionSitesStepView2.this.scaleMaxCutters.setEnabled(RestrictionSitesStepView2.this.selectCustomCutters.isSelected());
                    RestrictionSitesStepView2.this.scaleMinCutters.setEnabled(RestrictionSitesStepView2.this.selectCustomCutters.isSelected());
                    RestrictionSitesStepView2.this.minLabel.setEnabled(RestrictionSitesStepView2.this.selectCustomCutters.isSelected());
                    RestrictionSitesStepView2.this.maxLabel.setEnabled(RestrictionSitesStepView2.this.selectCustomCutters.isSelected());
                    RestrictionSitesStepView2.this.currentModel.setCommitable(RestrictionSitesStepView2.this.allowCommit());
                    RestrictionSitesStepView2.this.currentModel.fireModelChanged();
                }
            });
            // Set the inverse of the stored state, so doClick restores it and runs the listener
            if(controlsInitData.get("checkcustomcutters",Boolean.class)) {
                // Custom takes precedence over Any. When custom was stored as selected, Any keeps
                // the checkbox default (unselected) and its stored value is not used.
                this.selectCustomCutters.setSelected(false);
                this.selectCustomCutters.doClick();
            } else {
                // The click runs even when Any was stored as unselected. This ensures that
                // commitability is computed and the model is notified once after the initial
                // values are set.
                this.selectAnyCutters.setSelected(!controlsInitData.get("checkanycutters",Boolean.class));
                this.selectAnyCutters.doClick();
            }
            // This overrides what the Any listener just did. With Any unselected, that listener
            // enabled the spinners and labels; they are disabled here unless custom is selected.
            this.scaleMaxCutters.setEnabled(this.selectCustomCutters.isSelected());
            this.scaleMinCutters.setEnabled(this.selectCustomCutters.isSelected());
            this.minLabel.setEnabled(this.selectCustomCutters.isSelected());
            this.maxLabel.setEnabled(this.selectCustomCutters.isSelected());
            this.midPanel = new StandardLayout();
            // This panel stacks the custom checkbox above two rows, each a label in column 0 and a
            // spinner in column 1.
            this.customPanel = new JPanel(new GridBagLayout());
            GridBagConstraints customPanelGBC = new GridBagConstraints();
            customPanelGBC.gridy = 0;
            customPanelGBC.gridx = 0;
            customPanelGBC.ipadx=0;
            customPanelGBC.ipady=0;
            this.customPanel.add(this.selectCustomCutters, customPanelGBC);
            customPanelGBC.anchor = GridBagConstraints.CENTER; 
            customPanelGBC.gridy++;
            // A top inset of 6 and a left inset of 50 indent each label under the custom checkbox;
            // the spinner next to it uses no insets.
            customPanelGBC.insets = new Insets(6,50,0,0);
            this.customPanel.add(this.minLabel, customPanelGBC);
            customPanelGBC.gridx++;
            customPanelGBC.insets = new Insets(0,0,0,0);
            this.customPanel.add(this.scaleMinCutters,customPanelGBC);
            customPanelGBC.gridy++;
            // The column goes back to 0 so the maximum row lines up under the minimum row.
            customPanelGBC.gridx--;
            customPanelGBC.insets = new Insets(6,50,0,0);
            this.customPanel.add(this.maxLabel,customPanelGBC);
            customPanelGBC.gridx++;
            customPanelGBC.insets = new Insets(0,0,0,0);
            this.customPanel.add(this.scaleMaxCutters,customPanelGBC);
            // The fixed-count checkboxes come first, then the custom range panel, then Any, all
            // under one titled group.
            this.midPanel.addComp(this.selectNonCutters);
            this.midPanel.addComp(this.selectSingleCutters);
            this.midPanel.addComp(this.selectDoubleCutters);
            this.midPanel.addComp(this.selectTripleCutters);
            this.midPanel.addComp(this.customPanel, 17);
            this.midPanel.addComp(this.selectAnyCutters);
            this.secondStep.addComponentGroup("Display enzymes with...", this.midPanel);
            // Cleared last, only after the whole layout is built.
            this.uiInit = false;
        }

        // Every call returns the same layout instance.
        return this.secondStep;
    }

    public void updateUI() {
    }
    
    /**
     * Restores the default choice of single and double cutters with a range of 1 to 2. The fixed
     * boxes are set directly, which fires no action listener.
     */
    public void resetUI() {
        this.selectNonCutters.setSelected(false);
        this.selectSingleCutters.setSelected(true);
        this.selectDoubleCutters.setSelected(true);
        this.selectTripleCutters.setSelected(false);
        this.scaleMinCutters.setValue(1);
        this.scaleMaxCutters.setValue(2);
        // Clearing custom through doClick, rather than setSelected, runs its listener, so the
        // fixed boxes and Any are enabled again and the spinners are disabled.
        if(this.selectCustomCutters.isSelected()) {
            this.selectCustomCutters.doClick();
        }
        // In the same way, clearing Any through doClick re-enables the controls it had disabled.
        if(this.selectAnyCutters.isSelected()) {
            this.selectAnyCutters.doClick();
        }
        // After the defaults are applied, this is true, because the single and double checkboxes
        // are selected.
        this.currentModel.setCommitable(this.allowCommit());
    }
}
