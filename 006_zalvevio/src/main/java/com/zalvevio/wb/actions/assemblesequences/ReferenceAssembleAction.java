/*
 * Runs a reference assembly of the selected nucleotide sequences by creating a
 * ReferenceAssembleAlgo. A selection restrictor caps the whole selection at 10000 sequences and
 * warns about long single sequences. The wizard is built from two prepended steps, one for the
 * reference and its options and one for alignment, conflict and trimming settings. Both steps read
 * and write the wizard state's parameters through a ReferenceAssembleParameters view. After a run,
 * the history entry lists the referred objects and is enriched with the parameters that class
 * picks as relevant.
 */
package com.zalvevio.wb.actions.assemblesequences;

import com.zalvevio.api.base.algo.assemblesequences.ReferenceAssembleParameters;
import com.zalvevio.api.base.algo.assemblesequences.enums.ConflictMode;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.math.misc.Sources;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.clc.gui.wizard.WizardGroupAppender;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardPrepender;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.base.algo.assemblesequences.ReferenceAssembleAlgo;
import com.zalvevio.plugins.actions.actiongrouplugins.AssemblyAnalysisGroup;

import java.util.Map;

public class ReferenceAssembleAction extends RemoteAlgoAction {

  private static final long serialVersionUID = 7663391676411016020L;

  public final static String PLUGIN_GROUP = "free";

  public String getName() {
    return "Assemble Sequences to Reference";
  }

  public String getClassKey() {
    return "reference_assemble_sanger_sequences";
  }

  public String getToolTip() {
    return "Assemble sequencing data into a contig sequence using an existing sequence as reference";
  }

  public ClcIcon createIcon() {
    return new DefaultClcIcon("actions/assemble");
  }

  protected String getHelpPropertyID() {
    return "ReferenceAssemblyAction";
  }

  /**
   * Registers the action in the assembly analysis group, looked up by that group's ID.
   */
  protected void addToActionGroup() {
    manager.getActionManager().findActionGroup(AssemblyAnalysisGroup.ID).addAction(this);
  }

  /**
   * Position of this action within its menu group.
   */
  public int getPreferredMenuLocation() {
    return 3;
  }

  public Algo createAlgo() {
    return new ReferenceAssembleAlgo(getManager()) ;
  }

  /**
   * Accepts single nucleotide sequences and nucleotide sequence lists, with count and length
   * checks before the superclass class check.
   */
  public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor) {
    return new MultiSelectClassRestrictor(new Class[]{NucleotideSequence.class, NucleotideSequenceList.class}, "Select some nucleotide sequences") {

      @Override
      public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
        // Counts regular sequences over the existing selection and the candidate together, so the
        // limit applies to the selection as it would be after adding. For example, 9,990 selected
        // plus a list of 20 gives 10,010, which is rejected.
        final long totalSequenceCount = SequenceTools.getSequenceCount(SequenceType.REGULAR,new Object[]{currentSelectedObjects,candidateObject});
        if(totalSequenceCount > 10000){
          // The advice in the rejection message depends on which product is running; both messages
          // are formatted with the same 10000 limit.
          if (ProgramInfo.isGenomicsProduct()) {
            warningReceptor.showAddingWarning(String.format("Max %,d sequences. Use read mapper in Toolbox -> NGS Core Tools.",10000));
          } else {
            warningReceptor.showAddingWarning(String.format("Max %,d sequences. Use CLC Genomics Workbench for more sequences.",10000));
          }
          return false;
        } else if (candidateObject instanceof Sequence) {
          final Sequence seq = (Sequence) candidateObject;
          // A sequence longer than 100000 only triggers a warning; it is not rejected and still
          // goes to the superclass check.
          if (seq.getLength() > 100000) {
            warningReceptor.showAddingWarning("Assembly of these sequences may take a long time.");
          }
        }
        return super.canAddObject(currentSelectedObjects, candidateObject);
      }
    };
  }

  /**
   * Builds the wizard by prepending the two steps in front of nextStep; the order of the two
   * prepend calls decides the order of the steps.
   */
  public ClcWizardStepModel getFirstStep(final AlgoParameters parameters, ClcWizardStepModel nextStep) {
    final WizardContentsFactory wcf = WizardFacade.getInstance().getWizardContentsFactory();
    final WizardBuilder builder = WizardFacade.getInstance().createWizardBuilder(parameters, nextStep);
    builder.prepend(REFERENCE_ASSEMBLE_PARAMETERS_PREPENDER,wcf);
    builder.prepend(REFERENCE_ASSEMBLE_REFERENCE_PREPENDER,wcf);
    return builder.getFirstStep();
  }

  /**
   * Adds the step that holds the assembly parameters, filled in by assembleStep.
   */
  static final WizardPrepender REFERENCE_ASSEMBLE_PARAMETERS_PREPENDER = new WizardPrepender() {
    @Override
    public void prepend(WizardBuilder builder, WizardContentsFactory wcf) {
      final WizardStepBuilder assembleWizardStepBuilder = builder.prependStep("assemble_parameters", "Set assemble parameters");
      assembleStep(assembleWizardStepBuilder, wcf);
    }
  };


  /**
   * Adds the step for choosing the reference and how it is used in the contig.
   */
  static final WizardPrepender REFERENCE_ASSEMBLE_REFERENCE_PREPENDER = new WizardPrepender() {
    @Override
    public void prepend(WizardBuilder builder, WizardContentsFactory wcf) {
      final WizardStepBuilder assembleWizardStepBuilder = builder.prependStep("reference_parameters", "Set reference parameters");
      final WizardState state = assembleWizardStepBuilder.getState();
      final ReferenceAssembleParameters parameters = new ReferenceAssembleParameters(state.getParameters());
      final WizardGroupBuilder referenceGroup = assembleWizardStepBuilder.appendGroup("References");
      referenceGroup.appendWidget(wcf.widget(state, parameters.reference));
      // The reference widget is mandatory, so the wizard cannot go on without a reference.
      referenceGroup.addConstraint(wcf.constraints(state).mandatory(parameters.reference));
      final WizardGroupBuilder optionsGroup = assembleWizardStepBuilder.appendGroup("Reference options");
      // The reference options group is filled by REFERENCE_OPTIONS_GROUP_APPENDER with the same
      // state.
      optionsGroup.append(REFERENCE_OPTIONS_GROUP_APPENDER, state, wcf);
    }
  };

  /**
   * Lays out the include/exclude radio buttons, with the options that apply only to including the
   * reference nested under the include button.
   */
  static final WizardGroupAppender REFERENCE_OPTIONS_GROUP_APPENDER = new WizardGroupAppender() {

    @Override
    public void append(WizardGroupBuilder builder, WizardState state, WizardContentsFactory wcf) {
      final ReferenceAssembleParameters parameters = new ReferenceAssembleParameters(state.getParameters());
      // partState is enabled only while the reference mode is INCLUDE_REFERENCE.
      final WizardState partState = state.enabledWhen(Sources.isSame(ReferenceAssembleParameters.ReferenceMode.INCLUDE_REFERENCE, parameters.useRefenceInContig));
      // residueState is derived from partState, so the extra-residues widget is enabled only when
      // the reference is included and keepOnlyPartOfReference is set.
      final WizardState residueState = partState.enabledWhen(parameters.keepOnlyPartOfReference);
      // Both radio buttons come from one map keyed by mode, so they share the useRefenceInContig
      // parameter.
      final Map<ReferenceAssembleParameters.ReferenceMode, WizardWidget> referenceRadioButtons = wcf.radioButtons(state).forKey(parameters.useRefenceInContig);

      builder.appendWidget(referenceRadioButtons.get(ReferenceAssembleParameters.ReferenceMode.INCLUDE_REFERENCE));
      // Two indent levels place keepOnlyPartOfReference under the include button and
      // referenceContigExtra under keepOnlyPartOfReference; both are undone before the exclude
      // button.
      builder.increaseIndent();
      builder.appendWidget(wcf.widget(partState, parameters.keepOnlyPartOfReference));
      builder.increaseIndent();
      builder.appendWidget(wcf.widget(residueState, parameters.referenceContigExtra));
      builder.decreaseIndent();
      builder.decreaseIndent();

      builder.appendWidget(referenceRadioButtons.get(ReferenceAssembleParameters.ReferenceMode.EXCLUDE_REFERENCE));
    }
  };


  /**
   * Fills a step with alignment, conflict resolution and trimming widgets, all bound to the step's
   * own state.
   */
  static final void assembleStep(final WizardStepBuilder builder, WizardContentsFactory wcf) {
    final WizardState state = builder.getState();
    final ReferenceAssembleParameters parameters = new ReferenceAssembleParameters(state.getParameters());
    final WizardGroupBuilder alignmentGroup = builder.appendGroup("Alignment options");
    alignmentGroup.appendWidget(wcf.widget(state, parameters.minimumLength));
    alignmentGroup.appendWidget(wcf.widget(state, parameters.stringency));

    final WizardGroupBuilder conflictsGroup = builder.appendGroup("Conflicts resolution");
    final Map<ConflictMode, WizardWidget> widgets = wcf.radioButtons(state).forKey(parameters.conflictMode);
    // Appends one radio button per ConflictMode constant, in the enum's declaration order.
    for (ConflictMode w : ConflictMode.values()) {
      conflictsGroup.appendWidget(widgets.get(w));
    }
    final WizardGroupBuilder trimmingGroup = builder.appendGroup("Trimming options");
    trimmingGroup.appendWidget(wcf.widget(state, parameters.useTrim));
  }


  /**
   * Builds the log history entry from the algorithm and its referred objects, then adds the
   * relevant reference assembly parameters to it.
   */
  protected HistoryEntry getLogHistoryEntry(AlgoLog algoLog, Algo algo) {
    HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(algoLog, algo);
    ReferenceAssembleParameters p = new ReferenceAssembleParameters(algo.getParameters());
    p.enrichHistoryEntryWithRelevantParameters(entry, null);
    return entry;
  }

}
