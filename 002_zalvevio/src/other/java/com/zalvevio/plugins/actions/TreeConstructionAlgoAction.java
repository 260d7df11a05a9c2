/*
 * Defines the Create Tree algorithm action: it supplies a CreateTreeAlgo, restricts input to
 * alignments, files itself under the alignment analysis group and builds a wizard step for the
 * tree parameters. getFirstStep prepends a step named tree_construction_wizard and fills it
 * through addTreeSteps, which binds widgets to TreeConstructionParameters read from the wizard
 * state. The nucleotide and protein distance widgets are gated by the two alignment checks, and
 * the bootstrap count is gated by the bootstrap switch.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.algorithms.tree.CreateTreeAlgo;
import com.zalvevio.api.base.algo.tree.TreeConstructionParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.plugins.actions.actiongrouplugins.AlignmentAnalysisGroup;

public class TreeConstructionAlgoAction extends RemoteAlgoAction {

	private static final long serialVersionUID = -7763343507727332543L;
public static final String PLUGIN_GROUP = "free";

  /**
   * Each call builds a fresh CreateTreeAlgo bound to this action's workbench manager.
   */
  public Algo createAlgo() {
    return new CreateTreeAlgo(getManager());
  }
  
  /**
   * The target group is looked up by its ID through the action manager rather than taken from a
   * static group definition.
   */
  protected void addToActionGroup() {
    manager.getActionManager().findActionGroup(AlignmentAnalysisGroup.ID).addAction(this);
  }
  
  /**
   * Only Alignment instances can be selected as input, and the given text serves as the selection
   * hint.
   */
  public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor wr) {
    return new MultiSelectClassRestrictor(new Class[]{Alignment.class}, 
                                          "Select alignments of same type");
  }

  private void addTreeSteps(WizardStepBuilder stepBuilder, 
                            WizardContentsFactory factory) {
    WizardState state = stepBuilder.getState();
    TreeConstructionParameters params = 
      new TreeConstructionParameters(state.getParameters());
    
    WizardGroupBuilder treeBuilder = 
      stepBuilder.appendGroup("Tree construction");
    treeBuilder.appendWidget(factory.widget(state, params.algo));

    // The derived state keeps the nucleotide distance widget enabled only while a selected
    // alignment starts with a nucleotide sequence.
    WizardState nucState = 
      state.enabledWhen(new NucleotideAlignmentCheck(this, state));

    // Both checks scan the same selection, so selecting a mix of nucleotide and protein alignments
    // enables both distance widgets.
    WizardState protState = 
      state.enabledWhen(new ProteinAlignmentCheck(this, state));
    
    treeBuilder.appendWidget(factory.widget(nucState, params.distance));
    
    treeBuilder.appendWidget(factory.widget(protState, params.distanceProtein));
    
    WizardGroupBuilder bootstrapBuilder = 
      stepBuilder.appendGroup("Bootstrapping");
    bootstrapBuilder.appendWidget(factory.widget(state, (Key) params.doBootstrap));
    // The bootstrap flag acts both as the key for its own checkbox and as a Source that gates the
    // count field. As a result, the number of bootstraps is editable only while bootstrapping is
    // switched on.
    bootstrapBuilder.appendWidget(factory.widget(state.enabledWhen((Source) params.doBootstrap), 
    											 (Key) params.numBootstraps));
  }

  public ClcWizardStepModel getFirstStep(
      AlgoParameters params, 
      ClcWizardStepModel model) {
    WizardContentsFactory f = 
      WizardFacade.getInstance().getWizardContentsFactory();
    WizardBuilder builder = WizardFacade.getInstance().createWizardBuilder(
        params, model);
    WizardStepBuilder stepBuilder = 
      builder.prependStep("tree_construction_wizard", "Tree Construction");
    addTreeSteps(stepBuilder, f);
    return builder.getFirstStep();
  }

  protected String getHelpPropertyID()
  {
  	// Drug discovery product builds use their own help topic ID.
  	if(ProgramInfo.isDrugDiscoveryProduct())
  		return "CreateTreeInDDWB";
    return "TreeConstructionAction";
  }
  
  public String getName() {
    return "Create Tree";
  }
  
  public String[] getToolTipHtmlParagraphs() {
    return new String[] { 
        "Create a phylogenetic tree based on an alignment", 
        "of nucleotide or protein sequences"
    };
  }

  public double getVersion() {
    return 1.0;
  }
  
  public String getClassKey() {
    return "treeconstructionaction3";
  }
  
  public int getPreferredMenuLocation() {
    return 50;
  }
  
  public ClcIcon createIcon() {
    return new DefaultClcIcon("clcobjects/tree");
  }
}
