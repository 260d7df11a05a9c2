/*
 * Opens a one-step restriction-site wizard listing the enzymes whose ends are compatible with the
 * clicked site's enzyme. Whatever the wizard returns is merged into the side panel's enzyme list.
 * The wizard's step settings are kept in stepStates between runs and are saved and restored
 * through the user-settings interface.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterDB;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterList;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProviderModel;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardDialog;
import com.zalvevio.plugins.actions.RestrictionSitesAlgorithmStep1;
import com.zalvevio.plugins.actions.RestrictionSitesStepView1;
import com.zalvevio.plugins.actions.wizards.restrictionsites.RestrictionSitesUniversalWizardModel;

import javax.swing.Action;
import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddEnzymesWithCompatibleEndsToSidePanelAction extends AbstractSequenceCutterAction implements UserSettingsStateable{

	private static final long serialVersionUID = 2043532540897504370L;

	public static final String PLUGIN_GROUP = "dna"; 
        private static final String HELP_PROPERTY_ID = "AddEnzymesWithCompatibleEndsToSidePanelAction";
        private static final String KEY_STEP_STATES = "step_states"; //$NON-NLS-1$        
        
        /**
         * Wizard step settings carried across runs. They are updated only after a run that returns
         * enzymes and are persisted by getUserState.
         */
        private State stepStates = new State();

        @Override
        public void setContext(SequenceTypeEditor editor,
			RestrictionSiteInfoProviderModel infoProviderModel, RestrictionSite site) {
		super.setContext(editor, infoProviderModel, site);
		// The same lookup is repeated in execute. Here it is used only to disable the action, with
		// a tooltip, when the enzyme has no compatible partner.
		List<SequenceCutter> tmp = SequenceCutterDB.getCompatibleCutters(site.cutter);
		if (tmp.isEmpty()) {
			this.putValue(Action.SHORT_DESCRIPTION, "There are no enzymes with compatible ends");
			setEnabled(false); 
			return; 
		}
		this.putValue(Action.SHORT_DESCRIPTION, null); 
		setEnabled(true); 
	}

	protected void execute(ActionEvent e) throws Exception {

		// The wizard's first step is seeded with the compatible enzymes as input and the clicked
		// enzyme as the single reference.
		RestrictionSitesAlgorithmStep1 model1 = new RestrictionSitesAlgorithmStep1(manager, null, null, 6); 
		model1.setView(new RestrictionSitesStepView1(model1)); 

		List<SequenceCutter> newList = SequenceCutterDB.getCompatibleCutters(site.cutter);
		model1.setInputEnzymes(new SequenceCutterList(newList)); 
		model1.setSingleReferenceEnzyme(site.cutter); 

                
                RestrictionSitesUniversalWizardModel wizardModel = new RestrictionSitesUniversalWizardModel(manager, null, model1, "Show Enzymes with Compatible Ends to " + site.cutter.getName(), HELP_PROPERTY_ID);
                // Earlier settings are loaded before the dialog is shown so that the user's last
                // choices reappear.
                wizardModel.loadStepStates(stepStates);

		ClcWizardDialog dialog = new ClcWizardDialog(getManager().getCurrentMainFrame(), wizardModel);
		dialog.setSize(850, 530);
		dialog.setSingleStep(true);		
		// execute then reads the wizard's output in the lines after this call.
		dialog.setVisible(true);		

		// A null output, or no side-panel model, leaves both the panel and the saved step states
		// unchanged.
		if (model1.getOutputEnzymes() != null && infoProviderModel != null) {
                        stepStates = wizardModel.saveStepStates();
			// Panel enzymes and wizard output are merged as a set, so an enzyme already on the
			// panel is not added twice. For example, {A, B} plus output {B, C} gives {A, B, C}, in
			// set order.
			Set<SequenceCutter> panelCutters = new HashSet<>(Arrays.asList(infoProviderModel.getCutters())); 
			for (SequenceCutter cutter : model1.getOutputEnzymes().getCutters()) {
				if (!panelCutters.contains(cutter)) {
					panelCutters.add(cutter); 
				}
			}

			SequenceCutter[] cuttersAtPanel = new SequenceCutter[panelCutters.size()]; 
			panelCutters.toArray(cuttersAtPanel); 
			infoProviderModel.setCutters(cuttersAtPanel); 

		}
	}

        @Override
	public int getPreferredMenuLocation() {
		return 15;
	}

        @Override
	public double getVersion() {
		return 1.0;
	}

        @Override
	public String getName() {
		return "Show Enzymes with Compatible Ends";
	}

        @Override
	public boolean invokesDialog() {
		return true;
	}

        @Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("editors/restrictionsites_sort_overhang"); 
	}

        @Override
	public String getClassKey() {
                return "AddEnzymesWithCompatibleEndsToSidePanel"; //$NON-NLS-1$ 
	}

	public String getHelpPropertyKey() {
		return "delete_workspace"; //$NON-NLS-1$
	}

        @Override
	public Serializable getUserState() {
		// Wraps the step states under one key so that setUserState can read them back as a child
		// state.
		State state = new State();
		state.put(KEY_STEP_STATES, stepStates);
		return state.asSerializable();
	}

        @Override
	public void setUserState(Serializable s) {
		State state = State.fromSerializable(s);
		stepStates = state.getChild(KEY_STEP_STATES);
	}
}
