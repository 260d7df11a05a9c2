/*
 * Provides the workbench action that runs the metadata-association algorithm on the one
 * phylogenetic tree given to its constructor. It supplies that tree as the sole input object and
 * creates ImportTreeMetadataAlgo with the manager. It places an interactive step model and view,
 * built around the tree, into the wizard ahead of the next step. The action does not allow batch
 * execution, joins no action group, returns no selection restrictor, and asks for the result to be
 * opened when it runs on the workbench.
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

public class ImportTreeMetadataAction extends AlgoAction {

	public static final String PLUGIN_GROUP = "progene";
	private static final long serialVersionUID = -3125849860528944520L;

	private PhyloTree tree;
	public ImportTreeMetadataAction(PhyloTree tree) {
		this.tree = tree;
	}

	public PhyloTree getTree() {
		return tree;
	}

	@Override
	public String getName() {
		return ImportTreeMetadataAlgo.NAME;
	}

	/**
	 * Returns a one-element array holding the tree given to the constructor.
	 */
	public ClcObject[] getInputObjectsFromAction() {
		ClcObject[] res = new ClcObject[1];
		res[0] = tree;
		return res;
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.plugins.editors.graphics.tree.actions.metadataimport.ImportTreeMetadataAction";
	}

	public double getVersion() {
		return 1.0;
	}

	@Override
	public Algo createAlgo() {
		return new ImportTreeMetadataAlgo(manager);
	}

	@Override
	protected boolean canDoBatchExecution() {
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

	@Override
	protected ClcIcon createIcon() {
		return new DefaultClcIcon("actions/associate_metadata");
	}

	/**
	 * Overrides to use an interactive step view instead of the auto-parameters step view.
	 */
	@Override
	public ClcWizardStepModel getFirstStep(AlgoParameters parameters, ClcWizardStepModel nextStep) {
		// The custom model takes over nextStep and is passed to the superclass as its next step,
		// so the interactive view follows whatever step the superclass puts first.
		ImportTreeMetadataStepModel model = new ImportTreeMetadataStepModel(parameters, nextStep);
		model.setView(new ImportTreeMetadataStepView(model, tree, manager));
		return super.getFirstStep(parameters, model);
	}

	@Override
	protected int getOutputObjectsCount(AlgoParameters parameters, ClcObject[] selectedObjects) {
		// One output is counted for each selected object.
		return selectedObjects.length;
	}

	@Override
	public String getHelpPropertyID() {
		return "Associate_with_Metadata";
	}
	
	@Override
	protected void addToActionGroup() {
		// Not added to any action group.
	}

	/**
	 * Returns no restrictor for this action.
	 */
	@Override
	public MultiSelectRestrictor createRestrictor(WarningReceptor warningReceptor) {
		return null;
	}
	
	@Override
	protected void configureResultHandling(AlgoParameters parameter, AlgoActionResultHandlingOptions options) {
		// The result is opened only for workbench runs; other execution modes are left to the
		// framework defaults.
		options.openResultIfWorkbenchExecution();
	}
}
