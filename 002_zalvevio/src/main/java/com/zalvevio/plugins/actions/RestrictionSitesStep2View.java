/*
 * Builds and drives the second wizard step of a restriction-site analysis, where the user picks
 * which enzymes to display by how many times they cut the sequence. getUI creates the Swing
 * controls once and restores them from the model's State. It also wires listeners that keep the
 * enabled controls consistent and recompute whether the step may be committed. commit writes the
 * eight settings back into the same State under the same keys. The "any number" and "custom range"
 * options each disable the fixed-count checkboxes, and the min/max spinners are enabled only for
 * the custom range; getUI must run before commit or resetUI, since the controls are created there.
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

/**
 * Setup the restriction sites analysis
 */
public class RestrictionSitesStep2View extends ClcWizardStepView {

	// components
	
	private ClcWizardStepLayout secondStep = null;

	/**
	 * True until getUI has built the controls; later calls return the same layout instead of
	 * rebuilding it and re-reading State.
	 */
	private boolean uiInit = true;

	private StandardLayout midPanel = null;

    private JPanel customPanel = null;
	
	// model
	//
	private RestrictionSitesStep2 currentModel = null;

	private JCheckBox selectNonCutters = null;

	private JCheckBox selectSingleCutters = null;

	private JCheckBox selectDoubleCutters = null;

	private JCheckBox selectTripleCutters = null;

	private JCheckBox selectCustomCutters = null;

	/**
	 * Range spinners for the custom option; their change listeners keep the minimum non-negative
	 * and not above the maximum.
	 */
	private ClcSpinner scaleMinCutters = null;

	private ClcSpinner scaleMaxCutters = null;

	private JLabel minLabel = null;

	private JLabel maxLabel = null;

	private JCheckBox selectAnyCutters = null;

	/**
	 * Keeps a typed reference to the model so the listeners can read its State and toggle whether
	 * the step is commitable.
	 */
	public RestrictionSitesStep2View(RestrictionSitesStep2 model) {
		super(model);
		currentModel = model;
	}

	/**
	 * Copies every checkbox and both spinner values into the model's State, using the keys getUI
	 * reads back; it returns true unconditionally, while an empty selection is handled through
	 * setCommitable.
	 */
	@Override
	public boolean commit() {
		// retrieve the settings
		//
		State state = currentModel.getState();
		state.put("checknoncutters", selectNonCutters.isSelected());
		state.put("checksinglecutters", selectSingleCutters.isSelected());
		state.put("checkdoublecutters", selectDoubleCutters.isSelected());
		state.put("checktriplecutters", selectTripleCutters.isSelected());
		state.put("checkcustomcutters", selectCustomCutters.isSelected());
		state.put("checkanycutters", selectAnyCutters.isSelected());
		state.put("minscale", scaleMinCutters.getValue());
		state.put("maxscale", scaleMaxCutters.getValue());

		return true;
	}
	
	/**
	 * True when at least one of the six checkboxes is selected; a disabled checkbox still counts
	 * if its selected flag is set, so a box left checked while "any" is on still makes the result
	 * true.
	 */
	private boolean allowCommit() {
		return selectNonCutters.isSelected()
			|| selectSingleCutters.isSelected()
			|| selectDoubleCutters.isSelected()
			|| selectTripleCutters.isSelected()
			|| selectCustomCutters.isSelected()
			|| selectAnyCutters.isSelected();
				
	}

	@Override
	public JComponent getUI() {

		// One-time construction: State is read only here, so changes to State after the first call
		// are not reflected in the controls.
		if (uiInit) {
			State state = currentModel.getState();
			secondStep = new ClcWizardStepLayout();

			// fill with components
			//
			selectNonCutters = new JCheckBox("<html>No restriction site (<b>0</b>)</html>");
			selectSingleCutters = new JCheckBox("<html>One restriction site (<b>1</b>)</html>");
			selectDoubleCutters = new JCheckBox("<html>Two restriction sites (<b>2</b>)</html>");
			selectTripleCutters = new JCheckBox("<html>Three restriction sites (<b>3</b>)</html>");
			selectAnyCutters = new JCheckBox("Any number of restriction sites > 0");
			
			// add listeners (used to ensure that at least one option is selected)
			//
			selectNonCutters.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					currentModel.setCommitable(allowCommit());
					currentModel.fireModelChanged();
				}
			});
			selectSingleCutters.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					currentModel.setCommitable(allowCommit());
					currentModel.fireModelChanged();
				}
			});
			selectDoubleCutters.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					currentModel.setCommitable(allowCommit());
					currentModel.fireModelChanged();
				}
			});
			selectTripleCutters.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					currentModel.setCommitable(allowCommit());
					currentModel.fireModelChanged();
				}
			});
			// Selecting "any" disables every other option, including the custom range controls;
			// deselecting re-enables them all, spinners included, which getUI corrects after
			// restoring state below.
			selectAnyCutters.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					selectNonCutters.setEnabled(!selectAnyCutters.isSelected());
					selectSingleCutters.setEnabled(!selectAnyCutters.isSelected());
					selectDoubleCutters.setEnabled(!selectAnyCutters.isSelected());
					selectTripleCutters.setEnabled(!selectAnyCutters.isSelected());
					selectCustomCutters.setEnabled(!selectAnyCutters.isSelected());
					scaleMaxCutters.setEnabled(!selectAnyCutters.isSelected());
					scaleMinCutters.setEnabled(!selectAnyCutters.isSelected());
					minLabel.setEnabled(!selectAnyCutters.isSelected());
					maxLabel.setEnabled(!selectAnyCutters.isSelected());					
					currentModel.setCommitable(allowCommit());
					currentModel.fireModelChanged();
				}
			});
			
			// check for saved settings
			//
			selectNonCutters.setSelected(((Boolean) state.get("checknoncutters", Boolean.class)).booleanValue());
			selectNonCutters.setToolTipText("<html>Display enzymes which <b>never</b> cut the sequence <br>(Only relevant for the table showing number of cut sites.)</html>");
			selectSingleCutters.setSelected(((Boolean) state.get("checksinglecutters", Boolean.class)).booleanValue());
			selectSingleCutters.setToolTipText("<html>Display enzymes which cut the sequence <b>once</b></html>");
			selectDoubleCutters.setSelected(((Boolean) state.get("checkdoublecutters", Boolean.class)).booleanValue());
			selectDoubleCutters.setToolTipText("<html>Display enzymes which cut the sequence <b>twice</b></html>");
			selectTripleCutters.setSelected(((Boolean) state.get("checktriplecutters", Boolean.class)).booleanValue());
			selectTripleCutters.setToolTipText("<html>Display enzymes which cut the sequence <b>three times</b></html>");
			selectAnyCutters.setToolTipText("<html>Display enzymes which cut the sequence <b>at least once</b></html>");
			
			// set up scale spinners
			// ensure that minimum value can never be set higher than maximum,
			// and the other way around
			//
			scaleMinCutters = new ClcSpinner();
			// Initial values come from the stored integers; the change listeners are attached only
			// after these calls, so restoring does not trigger the clamping.
			scaleMinCutters.setValue(state.get("minscale", Integer.class));
			scaleMinCutters.setMinimumSize(new Dimension(60, 17));
			scaleMinCutters.setPreferredSize(new Dimension(60, 17));
			scaleMinCutters.setToolTipText("Minimum number of cuts on the sequence");
			scaleMaxCutters = new ClcSpinner();
			scaleMaxCutters.setValue(state.get("maxscale", Integer.class));
			scaleMaxCutters.setMinimumSize(new Dimension(60, 17));
			scaleMaxCutters.setPreferredSize(new Dimension(60, 17));
			scaleMaxCutters.setToolTipText("Maximum number of cuts on the sequence");
			
			scaleMinCutters.addChangeListener(new ChangeListener() { 
				public void stateChanged(ChangeEvent e) {
					// A negative minimum is pushed back to zero.
					if(((Integer) scaleMinCutters.getValue()).intValue()<0){
					    scaleMinCutters.setValue(new Integer(0));
					}
					// Compares the value the minimum would step to next against the maximum;
					// whenever that next step would pass the maximum, the minimum is set equal to
					// the maximum.
					if(((Integer) scaleMinCutters.getNextValue()).intValue() > ((Integer) scaleMaxCutters.getValue()).intValue()){
					    scaleMinCutters.setValue(new Integer(((Integer) scaleMaxCutters.getValue()).intValue()));
					}
					
				}
			});
			// Same checks from the maximum side: editing the max also clamps a negative min, and
			// if the min's next value would exceed the new max, the max is raised to the min
			// rather than the min being lowered.
			scaleMaxCutters.addChangeListener(new ChangeListener() { 
				public void stateChanged(ChangeEvent e) {   
					if(((Integer) scaleMinCutters.getValue()).intValue()<0){
					    scaleMinCutters.setValue(new Integer(0));
					}
					if(((Integer) scaleMinCutters.getNextValue()).intValue() > ((Integer) scaleMaxCutters.getValue()).intValue()){
					    scaleMaxCutters.setValue(new Integer(((Integer) scaleMinCutters.getValue()).intValue()));
					}
				}
			});			
			minLabel = new JLabel("Minimum # ");
			minLabel.setToolTipText("Minimum number of cuts on the sequence");
			maxLabel = new JLabel("Maximum # ");
			maxLabel.setToolTipText("Maximum number of cuts on the sequence");
			selectCustomCutters = new JCheckBox("N restriction sites");
			selectCustomCutters.setToolTipText("<html>Display enzymes which cut the sequence the specified number of times (defined by the Minimum and Maximum values)</html>");
			// Mirror of the "any" handler: custom disables the fixed-count boxes and "any" but
			// enables the range spinners and their labels.
			selectCustomCutters.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					selectNonCutters.setEnabled(!selectCustomCutters.isSelected());
					selectSingleCutters.setEnabled(!selectCustomCutters.isSelected());
					selectDoubleCutters.setEnabled(!selectCustomCutters.isSelected());
					selectTripleCutters.setEnabled(!selectCustomCutters.isSelected());
					selectAnyCutters.setEnabled(!selectCustomCutters.isSelected());
					scaleMaxCutters.setEnabled(selectCustomCutters.isSelected());
					scaleMinCutters.setEnabled(selectCustomCutters.isSelected());
					minLabel.setEnabled(selectCustomCutters.isSelected());
					maxLabel.setEnabled(selectCustomCutters.isSelected());
					currentModel.setCommitable(allowCommit());
					currentModel.fireModelChanged();
				}
			});
			
			// Restores the exclusive option by forcing the opposite state and calling doClick,
			// which toggles it back and fires its ActionListener so enabled states and
			// commitability are applied. Example: saved checkcustomcutters true gives
			// setSelected(false), then doClick makes it true and disables the other options. This
			// relies on every control those listeners touch having been created above.
			if (((Boolean) state.get("checkcustomcutters", Boolean.class)).booleanValue()) {
				selectCustomCutters.setSelected(false);
				selectCustomCutters.doClick();
			}  else {
				// When custom is off, "any" is always clicked; with checkanycutters false the box
				// is set true and clicked back to false, which re-enables the controls and
				// recomputes commitability.
				selectAnyCutters.setSelected(!((Boolean) state.get("checkanycutters", Boolean.class)).booleanValue());
				selectAnyCutters.doClick();
			}
				
			// The "any" handler enables the spinners whenever "any" ends up unchecked, so they are
			// re-derived from the custom box; with both saved flags false they would otherwise
			// stay enabled.
			scaleMaxCutters.setEnabled(selectCustomCutters.isSelected());
			scaleMinCutters.setEnabled(selectCustomCutters.isSelected());
			minLabel.setEnabled(selectCustomCutters.isSelected());
			maxLabel.setEnabled(selectCustomCutters.isSelected());
	
			// panel with spinners
			//
			midPanel = new StandardLayout();		
			// The custom option sits in a three-row grid: the checkbox on row 0, then label and
			// spinner pairs for min and max on rows 1 and 2, with labels indented 50 pixels and 6
			// pixels above.
			customPanel = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridy = 0;
            gbc.gridx = 0;
        	gbc.ipadx = 0;
        	gbc.ipady = 0;	
        	customPanel.add(selectCustomCutters, gbc);
            gbc.anchor = GridBagConstraints.CENTER;
        	gbc.gridy++;
        	gbc.insets = new Insets(6, 50, 0, 0);
        	customPanel.add(minLabel, gbc);
            gbc.gridx++;
        	gbc.insets = new Insets(0, 0, 0, 0);
        	customPanel.add(scaleMinCutters, gbc);
            gbc.gridy++;
        	gbc.gridx--;
        	gbc.insets = new Insets(6, 50, 0, 0);
        	customPanel.add(maxLabel, gbc);
            gbc.gridx++;
        	gbc.insets = new Insets(0, 0, 0, 0);
        	customPanel.add(scaleMaxCutters, gbc);

        	midPanel.addComp(selectNonCutters);
			midPanel.addComp(selectSingleCutters);
			midPanel.addComp(selectDoubleCutters);
			midPanel.addComp(selectTripleCutters);
			midPanel.addComp(customPanel, GridBagConstraints.WEST);		
			midPanel.addComp(selectAnyCutters);							
            secondStep.addComponentGroup("Display enzymes with...", midPanel);

			uiInit = false;
		}
		return secondStep;
	}

	public void updateUI() {
	}
	
	/**
	 * Restores defaults (single and double cutters, range 1 to 2). setSelected does not fire
	 * ActionListeners, so custom and "any" are turned off through doClick to let their handlers
	 * re-enable the other controls; every control must already exist from getUI.
	 */
	public void resetUI() {
		// set default values
		selectNonCutters.setSelected(false);
		selectSingleCutters.setSelected(true);
		selectDoubleCutters.setSelected(true);
		selectTripleCutters.setSelected(false);
		scaleMinCutters.setValue(new Integer(1));
		scaleMaxCutters.setValue(new Integer(2));
		if (selectCustomCutters.isSelected()) {
			selectCustomCutters.doClick();
		}
		if (selectAnyCutters.isSelected()) {
			selectAnyCutters.doClick();
		}
		currentModel.setCommitable(allowCommit());
	}

}
