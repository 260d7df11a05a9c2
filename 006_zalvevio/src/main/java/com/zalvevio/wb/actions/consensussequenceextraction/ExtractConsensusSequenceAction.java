/*
 * Extracts a consensus sequence from one read mapping or BLAST result by creating an
 * ExtractConsensusSequenceAlgo. The wizard, save step, name and icon come from
 * ExtractConsensusSequenceActionDelegate. The action itself handles menu placement, selection
 * checks and the history entry. addToActionGroup sets inAssemblyAnalysis, which
 * getPreferredMenuLocation reads later, so the menu position depends on the group the action was
 * added to.
 */
package com.zalvevio.wb.actions.consensussequenceextraction;

import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutputList;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.actions.publickeys.PublicActionKeys;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceMappingObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.base.algo.consensussequenceextraction.ExtractConsensusSequenceAlgo;
import com.zalvevio.plugins.actions.actiongrouplugins.AssemblyAnalysisGroup;

public class ExtractConsensusSequenceAction extends RemoteAlgoAction {

  private static final long serialVersionUID = 3390298475370849809L;

  public static final String CLASS_KEY = PublicActionKeys.EXTRACT_CONSENSUS_SEQUENCE_ACTION_KEY;
  public static final String PLUGIN_GROUP = "free";
  public static final int PREFERRED_MENU_LOCATION = 90;
  /**
   * Set only when addToActionGroup falls back to the assembly analysis group. It switches the menu
   * location from 90 to 8.
   */
  private boolean inAssemblyAnalysis;
  /**
   * An empty anonymous subclass of the delegate; the wizard, save step and name methods forward to
   * it.
   */
  private final ExtractConsensusSequenceActionDelegate mDelegator = new ExtractConsensusSequenceActionDelegate() {
  };

  public ClcWizardStepModel getFirstStep(AlgoParameters parameters, ClcWizardStepModel nextStep) {
    return mDelegator.getFirstStep(parameters, nextStep);
  }

  @Override
  protected AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(AlgoParameters parms) {
    return mDelegator.getAlgoSaveWizardStepModel(parms, this.getManager());
  }

  @Override
  protected void addToActionGroup() {
    // The variation detection group is tried first; the action is added to only one of the two
    // groups.
    ActionGroup actionGroup = this.manager.getActionManager().findActionGroup(PublicActionGroupKeys.VARIATION_DETECTION_ACTIONGROUP_KEY);
    if (actionGroup != null) {
      actionGroup.addAction(this);
    } else {
      // Without a variation detection group, fall back to the assembly analysis group
      actionGroup = this.manager.getActionManager().findActionGroup(AssemblyAnalysisGroup.ID);
      actionGroup.addAction(this);
      // Records the fallback so getPreferredMenuLocation returns the position used within the
      // assembly analysis group.
      this.inAssemblyAnalysis = true;
    }
  }

  public MultiSelectRestrictor createRestrictor(final AlgoAction.WarningReceptor warningReceptor) {
    return new MultiSelectClassRestrictor(new Class[]{SequenceMappingObject.class}, "Select one read mapping or BLAST result containg nucleotides") {
      @Override
      public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
        // Only one object may be selected: a candidate is accepted only while the selection is
        // empty.
        boolean isValid = currentSelectedObjects.length == 0;
        if (isValid) {
          // Only BLAST outputs and BLAST output lists get extra checks, first for nucleotide
          // content and then for matching query and hit types. Other mapping objects go straight
          // to the superclass check.
          if (
                  ((candidateObject instanceof BlastOutput) || (candidateObject instanceof BlastOutputList))
                  && !ExtractConsensusSequenceActionDelegate.isNucleotide((SequenceMappingObject) candidateObject)
          ) {
            isValid = false;
            warningReceptor.showAddingWarning("Can only process Blast results that contain nucleotides.");
          } else if ((candidateObject instanceof BlastOutput) && !ExtractConsensusSequenceActionDelegate.blastProgramOutputIsSupported((BlastOutput) candidateObject)) {
            isValid = false;
            warningReceptor.showAddingWarning("Unable to process Blast results where query and hits are not of the same type.");
          } else if ((candidateObject instanceof BlastOutputList) && !ExtractConsensusSequenceActionDelegate.blastProgramOutputIsSupported((BlastOutputList) candidateObject)) {
            isValid = false;
            warningReceptor.showAddingWarning("Unable to process Blast results where query and hits are not of the same type.");
          }
        }
        // Rejected candidates never reach the superclass check; accepted ones must also pass its
        // SequenceMappingObject class restriction.
        return isValid && super.canAddObject(currentSelectedObjects, candidateObject);
      }
    };
  }

  protected ClcIcon createIcon() {
    return ExtractConsensusSequenceActionDelegate.createIcon();
  }

  public Algo createAlgo() {
    return new ExtractConsensusSequenceAlgo(getManager());
  }

  protected String getHelpPropertyID() {
    return "ExtractConsensus";
  }

  @Override
  public String getToolTip() {
    return "Extract a consensus sequence for all kinds of read mappings, including those generated from de novo assembly, as from a BLAST result";
  }

  public String getClassKey() {
    return CLASS_KEY;
  }

  @Override
  public int getPreferredMenuLocation() {
    // Returns 8 when placed in the assembly analysis group and PREFERRED_MENU_LOCATION (90)
    // otherwise.
    if (this.inAssemblyAnalysis) {
      return 8;
    } else {
      return PREFERRED_MENU_LOCATION;
    }
  }

  @Override
  public String getName() {
    return mDelegator.getName();
  }

  @Override
  protected HistoryEntry getLogHistoryEntry(AlgoLog algoLog, Algo algo) {
    // The consensus parameters are added to the history entry through the parameter interpreter,
    // which also gets this action's manager.
    final HistoryEntry h = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(algoLog, algo);
    ExtractConsensusSequenceParameterInterpreter p = new ExtractConsensusSequenceParameterInterpreter(algo.getParameters());
    p.enrichHistoryEntryWithRelevantParameters(h, this.getManager(), null);
    return h;
  }
}
