/*
 * Menu action that runs the metadata association on one phylogenetic tree, given at construction.
 * It offers that tree as its only input and creates ImportTreeMetadataAlgo with the action's
 * manager. It opens a wizard whose first step is an ImportTreeMetadataStepModel viewed through
 * ImportTreeMetadataStepView, and results are opened when run from the workbench.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.metadataimport;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.AlgoActionResultHandlingOptions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

/**
 * Used for linking from metadata to sequences
 * 
 */

public class ImportTreeMetadataAction extends AlgoAction {

	private static final long serialVersionUID = -3125849860528944520L;

	/**
	 * Plugin designation.
	 */
	public static final String PLUGIN_GROUP = "progene";

	/**
	 * The tree given at construction; it is both the sole input object and the tree shown in the
	 * wizard step view.
	 */
	private PhyloTree tree;

	/**
	 * Creates a new decorating action.
	 * 
	 * @param tree
	 *            the tree in which to decorate the sequences.
	 */
	public ImportTreeMetadataAction(PhyloTree tree) {
		super();
		this.tree = tree;
	}

	public PhyloTree getTree() {
		return tree;
	}

	@Override
	public String getName() {
		return "Associate metadata to sequences";
	}

	public ClcObject[] getInputObjectsFromAction() {
		return new ClcObject[] { tree };
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.free.algorithm.AlgoAction#getClassKey()
	 */
	@Override
	public String getClassKey() {
		// This key identifies the action and differs from the algorithm's own CLASS_KEY.
		return "com.zalvevio.plugins.editors.graphics.tree.actions.metadataimport.ImportTreeMetadataAction";
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.free.algorithm.AlgoAction#getVersion()
	 */
	@Override
	public double getVersion() {
		return 1.0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalvevio.api.free.algorithm.AlgoAction#createAlgo()
	 */
	@Override
	public Algo createAlgo() {
		return new ImportTreeMetadataAlgo(manager);
	}

	protected boolean canDoBatchExecution() {
		// Batch execution is not offered for this action.
		return false;
	}

	@Override
	public int getPreferredMenuLocation() {
		return 200;
	}

	@Override
	public String getToolTip() {
		return "Associate data from a file with sequences in a phylogenetic tree.";
	}

	protected void addToActionGroup() {

	}

	protected ClcIcon createIcon() {
		return new DefaultClcIcon("actions/associate_metadata");
	}

	public MultiSelectRestrictor createRestrictor(WarningReceptor warningReceptor) {
		return null;
	}

	@Override
	public ClcWizardStepModel getFirstStep(AlgoParameters params, ClcWizardStepModel master) {
		// The custom step is built on the incoming master and then passed as master to the
		// superclass, so the superclass steps are chained onto it rather than onto the original
		// master.
		ImportTreeMetadataStepModel step = new ImportTreeMetadataStepModel(params, master);
		step.setView(new ImportTreeMetadataStepView(step, tree, manager));
		return super.getFirstStep(params, step);
	}

	protected int getOutputObjectsCount(AlgoParameters parameters, ClcObject[] confirmedInputs) {
		// One output is counted per confirmed input; with the single tree this is 1.
		return confirmedInputs.length;
	}

	protected void configureResultHandling(AlgoParameters parameters, AlgoActionResultHandlingOptions resultHandler) {
		resultHandler.openResultIfWorkbenchExecution();
	}

	public String getHelpPropertyID() {
		return "Associate_with_Metadata";
	}
}
