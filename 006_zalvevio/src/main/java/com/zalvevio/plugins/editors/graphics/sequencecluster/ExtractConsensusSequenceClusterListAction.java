/*
 * Cluster-list action named "Extract Contigs" for de novo result lists and "Extract Consensus"
 * otherwise. For de novo lists, execute hands the selected rows to an
 * ExtractConsensusSequencesAction. For other lists, it runs an inner AlgoAction that feeds the
 * selected clusters to ExtractConsensusSequenceAlgo. In both paths, userState is passed into the
 * delegate action and read back afterwards, so its state carries over to the next run.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.base.algo.consensussequenceextraction.ExtractConsensusSequenceAlgo;
import com.zalvevio.wb.actions.consensussequenceextraction.ExtractConsensusSequenceActionDelegate;

import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.List;

public class ExtractConsensusSequenceClusterListAction extends AbstractSequenceClusterListAction
		implements SequenceClusterListStateAction {
	private static final long serialVersionUID = 1960578744388948410L;
	/**
	 * Opaque state that is handed to whichever delegate action runs and replaced with that
	 * action's state after it finishes.
	 */
	private Serializable userState;
	
	/**
	 * Shared delegate that supplies the inner algo action's name, its first wizard step and its
	 * save step.
	 */
	private static final ExtractConsensusSequenceActionDelegate ACTION_DELEGATE = new ExtractConsensusSequenceActionDelegate() {};

	public static final String CLASS_KEY = "extract_consensus_sequence_cluster_list_action";
	public static final String NAME_CONSENSUS = "Extract Consensus";
	public static final String NAME_CONTIGS = "Extract Contigs";
	

	public ExtractConsensusSequenceClusterListAction(final WorkbenchManager manager, final SequenceClusterList clusterList) {
		super(manager, clusterList);
	}
	
	private boolean clusterListIsDeNovoResult() {
		return clusterList.isDeNovoResult();
	}
	
	@Override
	public Serializable getUserState() {
		return userState;
	}
	
	@Override
	public void setUserState(Serializable state) {
		userState = state;
	}
	
	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}

	@Override
	public String getName() {
		return clusterListIsDeNovoResult() ? NAME_CONTIGS : NAME_CONSENSUS;
	}

	protected void execute(final ActionEvent e) throws Exception {
		if (clusterListIsDeNovoResult()) {
			// De novo results extract their contigs directly
			final ExtractConsensusSequencesAction action = new ExtractConsensusSequencesAction(manager, clusterList);
			// The delegate receives the user state, the manager and the selected rows as context
			// before execute runs. Its state is copied back afterwards.
			action.setUserState(userState);
			action.init(manager);
			action.setContext(selectedRows);
			action.execute(e);
			userState = action.getUserState();
		} else {
			// The inner action is a non-static inner class, so it reads this action's manager,
			// cluster list and selected rows.
			final ExtractConsensusSequenceClusterListAlgoAction action = new ExtractConsensusSequenceClusterListAlgoAction();
			action.setUserState(userState);
			action.init(manager);
			action.actionPerformed(e);
			userState = action.getUserState();
		}
	}

	@Override
	public ClcIcon createIcon() {
		return clusterListIsDeNovoResult() ?
			new DefaultClcIcon("editors/sequencelistgraphicalviewer") :
			ExtractConsensusSequenceActionDelegate.createIcon();
	}
	
	/**
	 * Algo action that extracts the consensus sequences of the selected
	 * clusters of the enclosing cluster list.
	 */
	public class ExtractConsensusSequenceClusterListAlgoAction extends AlgoAction {
		private static final long serialVersionUID = 8144082493544980976L;
		public static final String CLASS_KEY = "extract_consensus_cluster_list_algo_action";
		
		public String getClassKey() {
			return CLASS_KEY;
		}
		
		@Override
		protected void execute(ActionEvent e) throws Exception {
			super.execute(e);
		}
		
		protected void addToActionGroup() {
			// not added to any action group
		}
		
		protected ClcIcon createIcon() {
			return ExtractConsensusSequenceActionDelegate.createIcon();
		}
		
		public String getHelpID() {
			return "ExtractConsensus";
		}
		
		@Override
		public Algo createAlgo() {
			ExtractConsensusSequenceAlgo mAlgo = new ExtractConsensusSequenceAlgo(manager);
			// For a list named "Run1" with 5 clusters and all 5 rows selected, the output is named
			// "Run1 consensuses". With 2 rows selected, it is "Run1 subset consensuses".
			mAlgo.setOutputName(clusterList.getName()+ (clusterList.size() == selectedRows.length ? " " : " subset ") + "consensuses");
			return mAlgo;
		}
		
		public MultiSelectRestrictor createRestrictor(WarningReceptor warningReceptor) {
			return null;
		}

		@Override
		public String getName() {
			return ACTION_DELEGATE.getName();
		}
		
		@Override
		public ClcWizardStepModel getFirstStep(AlgoParameters parameters, ClcWizardStepModel nextStep) {
			return ACTION_DELEGATE.getFirstStep(parameters, nextStep);
		}
		
		@Override
		protected AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(AlgoParameters parameters) {
			return ACTION_DELEGATE.getAlgoSaveWizardStepModel(parameters, getManager());
		}
		
		protected ClcObject[] getInputObjectsFromAction() {
			// Each selected row index picks the cluster at that position of getAllClusters. Inputs
			// follow the order of selectedRows.
			final List<ClcObject> allClusters = clusterList.getAllClusters();
			final ClcObject[] retval = new ClcObject[selectedRows.length];
			for (int i = 0; i < retval.length; ++i) {
				retval[i] = allClusters.get(selectedRows[i]);
			}
			return retval;
		}
	}
}
