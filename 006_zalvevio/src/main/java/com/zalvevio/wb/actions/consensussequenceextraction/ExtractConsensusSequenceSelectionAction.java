/*
 * A menu action that runs ExtractConsensusSequenceAlgo on a read mapping. It can run on a region
 * selected on the mapping's main sequence, or from the sequence name with no region. The two
 * setContext overloads decide whether the action is enabled and set the tooltip. They also store
 * inputCluster and selectedRegion, which getInputObjectsFromAction and createAlgo later read, so a
 * setContext call must come before a run. The wizard steps, save step and icon all come from a
 * shared ExtractConsensusSequenceActionDelegate.
 */
package com.zalvevio.wb.actions.consensussequenceextraction;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.SequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.SequenceTypeNameAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConsensus;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.base.algo.consensussequenceextraction.ExtractConsensusSequenceAlgo;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceClusterNameActionGroup;
import com.zalvevio.plugins.editors.graphics.sequencecluster.FreeAssemblyEditor;

/**
 * Extract new consensus sequence of region selection
 */
public class ExtractConsensusSequenceSelectionAction extends AlgoAction implements SequenceTypeFeatureAction,
		SequenceTypeNameAction {
	private static final long serialVersionUID = -2015257660474483844L;

	/**
	 * Written by setContext and read when the algorithm is created; selectedRegion is cleared once
	 * handed to the algorithm.
	 */
	private SequenceCluster inputCluster;
	private Region selectedRegion;

	public static final String CLASS_KEY = "extract_consensus_sequence_selection_action";
	public static final String PLUGIN_GROUP = "free";

	/**
	 * Runs its checks in order, and the first that fails disables the action and returns. Every
	 * failure except the non-cluster case also sets a tooltip explaining why.
	 */
	public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo featureInfo) {

		// Only the first editing object is considered.
		ClcObject input = editor.getEditingObjects(false)[0];

		if ((input instanceof SequenceCluster) == false) {
			// the action should only be available for mapping sequences
			setEnabled(false);
			return;
		}

		// The cluster is stored before the region checks, so it stays set even when a later check
		// disables the action.
		inputCluster = (SequenceCluster) input;

		selectedRegion = sequence.getSelection().getRegion();

		if (selectedRegion == null || selectedRegion.getSize() == 0) {
			putValue(SHORT_DESCRIPTION, "Cannot create consensus from an empty selection");
			setEnabled(false);
			return;
		}

		if (!selectedRegion.isSingleInterval()) {
			putValue(SHORT_DESCRIPTION, "Cannot create consensus from a complex selection");
			setEnabled(false);
			return;
		}

		// Selecting on the consensus gets its own message before the general main-sequence check,
		// which would also reject it.
		if (inputCluster.getConsensus() != null && inputCluster.getConsensus().getSequence() == sequence) {
			putValue(SHORT_DESCRIPTION, "Cannot make new consensus from consensus selection, please select region on main sequence");
			setEnabled(false);
			return;
		}
		if (inputCluster.getMainSequence() != sequence) {
			putValue(SHORT_DESCRIPTION, "Select region on main sequence to extract new consensus sequence");
			setEnabled(false);
			return;
		}

		// A cluster that is also a BlastOutput must come from one of the delegate's supported
		// programs.
		if ((inputCluster instanceof BlastOutput)
				&& !ExtractConsensusSequenceActionDelegate.blastProgramOutputIsSupported((BlastOutput) inputCluster)) {
			setEnabled(false);
			putValue(SHORT_DESCRIPTION, ExtractConsensusSequenceActionDelegate.GENERAL_UNSUPPORTED_BLAST_TOOLTIP);
			return;
		}

		// Marks the chosen region on the reference as a transient annotation before the action is
		// enabled.
		inputCluster.addTransientAnnotation("Selection on reference for consensus computation", selectedRegion);
		putValue(SHORT_DESCRIPTION, "Extract new consensus sequence of selection");
		setEnabled(true);

	}

	public void cleanup() { }

	public int getPreferredMenuLocation() {
		return 9;
	}

	/**
	 * The same instance is added to both groups, so the enabled state and stored region are shared
	 * between them.
	 */
	protected void addToActionGroup() {
		manager.getActionManager().findActionGroup(PublicActionGroupKeys.SEQUENCE_CLUSTER_SELECTION_ACTIONGROUP_KEY)
				.addAction(this);

		manager.getActionManager().findActionGroup(SequenceClusterNameActionGroup.SELECTED_SEQUENCE).addAction(this);
	}

	public MultiSelectRestrictor createRestrictor(WarningReceptor warningReceptor) {
		return null;
	}

	protected ClcObject[] getInputObjectsFromAction() {
		return new ClcObject[] { inputCluster };
	}

	/**
	 * The stored region goes to the algorithm and is then cleared, so a later run without a new
	 * setContext does not reuse an old selection.
	 */
	public Algo createAlgo() {
		ExtractConsensusSequenceAlgo algo = new ExtractConsensusSequenceAlgo(getManager());
		algo.setSelection(selectedRegion);
		selectedRegion = null;
		return algo;
	}

	public String getClassKey() {
		return CLASS_KEY;
	}

	public String getName() {
		return "Extract New Consensus Sequence";
	}

	public ClcWizardStepModel getFirstStep(AlgoParameters parameters, ClcWizardStepModel nextStep) {
		return mDelegator.getFirstStep(parameters, nextStep);
	}

	protected AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(AlgoParameters parms) {
		return mDelegator.getAlgoSaveWizardStepModel(parms, getManager());
	}

	protected ClcIcon createIcon() {
		return ExtractConsensusSequenceActionDelegate.createIcon();
	}

	protected String getHelpPropertyID() {
		return "ExtractConsensus";
	}
	
	
	// facade
	private ExtractConsensusSequenceActionDelegate mDelegator = new ExtractConsensusSequenceActionDelegate() {
	};

	/**
	 * Always starts disabled with no region. It enables only in a FreeAssemblyEditor whose cluster
	 * has a consensus, when the clicked sequence is that consensus or the main sequence.
	 */
	@Override
	public void setContext(SequenceTypeEditor editor, Sequence sequence) {
		setEnabled(false);

		selectedRegion = null;
		if (editor instanceof FreeAssemblyEditor) {
			inputCluster = ((FreeAssemblyEditor) editor).getCluster();
			SequenceClusterConsensus consensus = inputCluster.getConsensus();
			if (consensus != null && (sequence == consensus.getSequence() || sequence == inputCluster.getMainSequence())) {
				setEnabled(true);
				putValue(SHORT_DESCRIPTION, "Extract new consensus sequence from current read mapping");
			}
		} else {
			putValue(SHORT_DESCRIPTION, "Cannot only extract consensus from mapping editors.");
		}
		// A tooltip that is still the empty string after a disabled check is replaced by a usage
		// hint; a null or non-empty tooltip is left as it is.
		if (!isEnabled() && getValue(SHORT_DESCRIPTION) != null && getValue(SHORT_DESCRIPTION).equals("")) {
			putValue(SHORT_DESCRIPTION, "To extract new consensus sequence, right-click on the consensus sequence name.");
		}
	}
}
