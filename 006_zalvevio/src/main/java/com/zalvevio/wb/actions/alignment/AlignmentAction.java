/*
 * Adds the menu command that aligns sequences the user selects and runs the alignment algorithm on
 * them. The action places itself in the alignment analysis group and gets a Shift plus menu-key
 * plus A shortcut. A restrictor asks the alignment facade to check each object as it is added and
 * the whole selection when it is confirmed. The wizard gets one "Set parameters" step, built by a
 * chain of static builders: the prepender adds the step, the step appender adds two groups, and
 * each group appender adds widgets for AlignmentParameters keys. Two predicates switch the redo
 * and fix-point options on only when the current input supports them.
 */
package com.zalvevio.wb.actions.alignment;

import com.zalvevio.api.base.algo.alignment.AlignmentAlgoFacade;
import com.zalvevio.api.base.algo.alignment.AlignmentParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.clc.gui.wizard.WizardGroupAppender;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardPrepender;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardStepAppender;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.wb.actions.AlgoActionFacade;
import com.zalvevio.plugins.actions.actiongrouplugins.AlignmentAnalysisGroup;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import javax.swing.Action;
import javax.swing.KeyStroke;

public class AlignmentAction extends RemoteAlgoAction {

    private static final long serialVersionUID = 1L;
    public static final String PLUGIN_GROUP = "free";

    public AlignmentAction() {

    }

    @Override
    protected void initInner() {
        super.initInner();
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);
        // The accelerator is Shift plus the platform menu-shortcut modifier plus A. The mnemonic
        // set above only picks the underlined letter in the menu.
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_A, MENU_SHORTCUT_KEY_MASK + InputEvent.SHIFT_DOWN_MASK);
        putValue(Action.ACCELERATOR_KEY, keyStroke);
    }

    @Override
    public final boolean isInMenu() {
        return true;
    }

    /**
     * Looks up the group by AlignmentAnalysisGroup.ID through the manager's action manager, so the
     * manager must already be set when this is called.
     */
    protected void addToActionGroup() {
        manager.getActionManager().findActionGroup(AlignmentAnalysisGroup.ID).addAction(this);
    }

    public final boolean isInToolBar() {
        return false;
    }

    /**
     * No history enricher is passed here, unlike AlignmentOfKnownInputAction, which hands its
     * enricher to the same facade.
     */
    public Algo createAlgo() {
        return AlignmentAlgoFacade.getInstance().createAlignmentAlgo(getManager());
    }

    protected String getHelpPropertyID() {
        return "AlignmentAction";
    }

    @Override
    public String getName() {
        return "Create Alignment";
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return AlgoActionFacade.ALIGNMENT;
    }

    @Override
    public int getPreferredMenuLocation()  {
        return 10;
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("clcobjects/alignment");
    }

    @Override
    public String getToolTip() {
        return "Create an alignment of nucleotide or protein sequences";
    }

    /**
     * Builds the base entry with the objects it refers to, then lets the run's parameters add
     * their own settings to that same entry.
     */
    protected final HistoryEntry getLogHistoryEntry(AlgoLog algoLog, Algo algo) {
        HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(algoLog, algo);
        AlignmentParameters p = new AlignmentParameters(algo.getParameters());
        p.enrichHistoryEntry(entry);
        return entry;
    }

    /**
     * Each candidate must first pass the class filter, which allows only SequenceSource. Then the
     * facade's input validation is applied. A length check after that can only warn; it never
     * rejects.
     */
    public MultiSelectRestrictor createRestrictor(final AlgoAction.WarningReceptor warningReceptor) {
        MultiSelectRestrictor classSelect = new MultiSelectClassRestrictor(new Class[]{SequenceSource.class}, "Select two or more sequences of the same type") {

            @Override
            public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
                if (!super.canAddObject(currentSelectedObjects, candidateObject)) {
                    return false;
                }
                // A non-null result is the reason for rejection. It is shown to the user and the
                // candidate is refused.
                String problem = AlignmentAlgoFacade.getInstance().validateAddingInput(currentSelectedObjects, candidateObject);
                if (problem != null) {
                    warningReceptor.showAddingWarning(problem);
                    return false;
                }
                // This warns but still returns true. For example, if the reported length for the
                // selection plus the candidate is 21000, the warning appears and the object is
                // added. At exactly 20000 there is no warning.
                long totalSequenceLength = SequenceTools.getSequenceLength(SequenceType.REGULAR, new Object[]{currentSelectedObjects, candidateObject});
                if (20000 < totalSequenceLength) {
                    warningReceptor.showAddingWarning("Aligning these sequences may take a long time");
                }
                return true;
            }

            @Override
            public boolean verifySelection(ClcObject[] objs) {
                return AlignmentAlgoFacade.getInstance().validateCompleteInput(objs);
            }
        };
        return classSelect;
    }

    /**
     * Prepending puts the parameters step in front of nextStep, so the step returned here is "Set
     * parameters" and it leads on to nextStep.
     */
    public ClcWizardStepModel getFirstStep(AlgoParameters parameters, ClcWizardStepModel nextStep) {
        WizardFacade wf = WizardFacade.getInstance();
        WizardBuilder builder = wf.createWizardBuilder(parameters, nextStep, new String[0]);
        builder.prepend(WIZARD_PREPENDER, wf.getWizardContentsFactory());
        return builder.getFirstStep();
    }

    /**
     * The facade and AlignmentOfKnownInputAction reuse this prepender, so both actions show the
     * same parameter step.
     */
    static final WizardPrepender WIZARD_PREPENDER = new WizardPrepender() {

        @Override
        public void prepend(WizardBuilder builder, WizardContentsFactory wcf) {
            WizardStepBuilder stepBuilder = builder.prependStep("alignment", "Set parameters");
            stepBuilder.append(PARAMETERS_STEP_APPENDER, wcf);
        }
    };
    static final WizardStepAppender PARAMETERS_STEP_APPENDER = new WizardStepAppender() {

        @Override
        public void append(WizardStepBuilder builder, WizardContentsFactory wcf) {
            // Groups appear in the order they are appended, with gap costs above the alignment
            // options. Both groups share the step builder's state.
            builder.appendGroup("Gap cost settings").append(GAP_GROUP_APPENDER, builder.getState(), wcf);
            builder.appendGroup("Alignment").append(ALIGNMENT_GROUP_APPENDER, builder.getState(), wcf);
        }
    };
    static final WizardGroupAppender GAP_GROUP_APPENDER = new WizardGroupAppender() {

        @Override
        public void append(WizardGroupBuilder builder, WizardState state, WizardContentsFactory wcf) {
            // Wraps the wizard state's parameters to reach the typed keys. Each widget reads and
            // writes the value under its key.
            AlignmentParameters p = new AlignmentParameters(state.getParameters());
            builder.appendWidget(wcf.widget(state, (Key) p.gapOpenCost));
            builder.appendWidget(wcf.widget(state, (Key) p.gapExtensionCost));
            builder.appendWidget(wcf.widget(state, p.endGapCost));
        }
    };
    static final WizardGroupAppender ALIGNMENT_GROUP_APPENDER = new WizardGroupAppender() {

        @Override
        public void append(WizardGroupBuilder builder, WizardState state, WizardContentsFactory wcf) {
            AlignmentParameters p = new AlignmentParameters(state.getParameters());
            // Adds one radio button for each entry the factory returns for the alignment-mode key,
            // in the order values() gives them.
            for (WizardWidget widget : wcf.radioButtons(state).forKey(p.alignmentMode).values()) {
                builder.appendWidget(widget);
            }
            // The widget is enabled only while the predicate holds for the current input.
            builder.appendWidget(wcf.widget(state.enabledWhen(INPUT_CONTAINS_ALIGNMENTS), (Key) p.redoAlignments));
            builder.appendWidget(wcf.widget(state.enabledWhen(INPUT_CONTAINS_FIXPOINTS), (Key) p.useFixPoints));
        }
    };
    /**
     * Returns true at the first Alignment in the input. An empty array gives false, which leaves
     * the redo option disabled.
     */
    static final Predicate<ClcObject[]> INPUT_CONTAINS_ALIGNMENTS = new Predicate<ClcObject[]>() {

        @Override
        public boolean isSatisfiedBy(ClcObject[] input) {
            for (ClcObject o : input) {
                if (o instanceof Alignment) {
                    return true;
                }
            }
            return false;
        }
    };
    /**
     * Whether the input carries fix points is decided entirely by the alignment facade.
     */
    static final Predicate<ClcObject[]> INPUT_CONTAINS_FIXPOINTS = new Predicate<ClcObject[]>() {

        @Override
        public boolean isSatisfiedBy(ClcObject[] input) {
            return AlignmentAlgoFacade.getInstance().containsFixpoints(input);
        }
    };
}
