/*
 * An action that builds a phylogenetic tree from the selected alignments by running
 * TreeConstructionAlgo, and is registered in the alignment analysis action group. The restrictor
 * only admits Alignment objects. getFirstStep builds a wizard with one parameter step placed
 * before nextStep, and createStep fills it with widgets bound to a TreeConstructionParameters view
 * of the wizard's parameters. The nucleotide and protein distance widgets are enabled according to
 * what the selected alignments contain. The bootstrap count widget is enabled only while
 * bootstrapping is switched on.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.algorithms.tree.TreeConstructionAlgo;
import com.zalvevio.api.base.algo.tree.TreeConstructionParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.plugins.actions.actiongrouplugins.AlignmentAnalysisGroup;

/** 
 * 
 * Action for creating a phylogenetic tree
 */
public class TreeConstructionAlgoAction extends RemoteAlgoAction 
{

	public Algo createAlgo() {
		// A new algorithm instance is created on each call, using the manager from getManager.
		return new TreeConstructionAlgo(getManager());
	}

	protected void addToActionGroup() 
	{
		// The action goes into the group looked up by AlignmentAnalysisGroup.ID rather than into a
		// static group definition.
		manager.getActionManager().findActionGroup(
				AlignmentAnalysisGroup.ID
				).addAction(this);
	}

	public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor)  {
		// Only Alignment instances pass; the string is the message given to the restrictor along
		// with that one-class list.
		return new MultiSelectClassRestrictor(new Class[]{Alignment.class}, "Select alignments of same type");
	}

	private void createStep(final WizardStepBuilder wsb, final WizardContentsFactory wcf)
	{
		final WizardState state = wsb.getState();
		// The parameter view wraps the wizard state's parameters, and its keys (algo, distance,
		// distanceProtein, doBootstrap, numBootstraps) are what the widgets below bind to.
		final TreeConstructionParameters p = 
			new TreeConstructionParameters(state.getParameters());

		// add the algorithm group
		WizardGroupBuilder algoGroup = wsb.appendGroup("Tree construction");

		algoGroup.appendWidget(wcf.widget(state, p.algo));

		// This source is evaluated when asked and scans the current selection. It returns true at
		// the first alignment whose first sequence is a NucleotideSequence. Empty alignments are
		// skipped because getSequence(0) is only read when the count is above zero. Example:
		// selecting one protein and one nucleotide alignment makes both this source and hasProtein
		// true.
		Source<Boolean> hasNucleotide = new Source<Boolean>(){
			@Override
			public Boolean get() {
				ClcObject[] obj = state.getStepModel().getSelectedObjects();
				for (ClcObject c : obj){
					if(c instanceof Alignment && ((Alignment)c).getSequenceCount()>0 && ((Alignment)c).getSequence(0) instanceof NucleotideSequence){
						return true;
					}
				}
				return false;
			}
		};
		// Widgets built from this derived state have their enablement tied to hasNucleotide.
		WizardState nuclState = state.enabledWhen(hasNucleotide);

		// This is the same scan as hasNucleotide but tests for ProteinSequence; only the first
		// sequence of each alignment is examined.
		Source<Boolean> hasProtein = new Source<Boolean>(){
			@Override
			public Boolean get() {
				ClcObject[] obj = state.getStepModel().getSelectedObjects();
				for (ClcObject c : obj){
					if(c instanceof Alignment && ((Alignment)c).getSequenceCount()>0 && ((Alignment)c).getSequence(0) instanceof ProteinSequence){
						return true;
					}
				}
				return false;
			}
		};
		WizardState protState = state.enabledWhen(hasProtein);


		// Both distance widgets are always added; the current selection decides which of them is
		// enabled.
		algoGroup.appendWidget(wcf.widget(nuclState, p.distance));
		algoGroup.appendWidget(wcf.widget(protState, p.distanceProtein));

		WizardGroupBuilder bootstrapGroup = 
			wsb.appendGroup("Bootstrapping");

		// doBootstrap is used as a raw Key for its own widget and, in the next step, as a raw
		// Source for enablement, hence the casts.
		bootstrapGroup.appendWidget(wcf.widget(state, (Key) p.doBootstrap));

		// The current value of the bootstrap setting drives whether the bootstrap count widget
		// below is enabled.
		WizardState doBoot = state.enabledWhen((Source) p.doBootstrap);

		bootstrapGroup.appendWidget(wcf.widget(doBoot, (Key) p.numBootstraps));
	}

	/**
	 * The builder works over the given parameters and ends at nextStep; the tree construction step
	 * is prepended so it comes before nextStep, and the builder's first step is returned.
	 */
	public ClcWizardStepModel getFirstStep(AlgoParameters parameters, final ClcWizardStepModel nextStep){
		WizardContentsFactory wcf = WizardFacade.getInstance().getWizardContentsFactory();
		WizardBuilder builder = WizardFacade.getInstance().createWizardBuilder(parameters, nextStep);

		WizardStepBuilder paramsStepBuilder = builder.prependStep("tree_construction_wizard", "Tree Construction"); 
		createStep(paramsStepBuilder, wcf);

		return builder.getFirstStep();
	}

	protected String getHelpPropertyID() 
	{
		return "TreeConstructionAction";
	}

	@Override
	public String getName() 
	{
		return "Create Tree";
	}

	@Override
	public String[] getToolTipHtmlParagraphs() {
		// Each string is returned as a separate tooltip paragraph.
		return new String[]{"Create a phylogenetic tree based on an alignment",
		"of nucleotide or protein sequences"};
	}

	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() 
	{
		return "treeconstructionaction3";
	}

	@Override
	public int getPreferredMenuLocation() {
		return 50;
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("clcobjects/tree");
	}

	private static final long serialVersionUID = -7763343507727332543L;
	public static final String PLUGIN_GROUP = "free";
}
