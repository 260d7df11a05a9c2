/*
 * Workbench action that runs the open reading frame search on nucleotide sequences and nucleotide
 * sequence lists, and builds its parameter wizard and save step. A restrictor limits what may be
 * selected. getFirstStep prepends a parameter step that appendParameterGroups fills. The save step
 * adds the feature and table options through one shared appender. Both wizard parts read and write
 * the same AlgoParameters through OpenReadingFramesParameters views. The expected output count is
 * one object per input plus an optional table, and the history entry records the relevant
 * parameters and every input object.
 */
package com.zalvevio.wb.actions.orf;

import com.zalvevio.api.base.algo.orf.OpenReadingFramesParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.misc.Sources;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.clc.gui.wizard.WizardGroupAppender;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardSaveStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.clc.migration.MigrationRegistry;
import com.zalvevio.api.clc.migration.NoMigration;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.RestrictorHelper;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.help.HelpUser;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.wb.actions.AlgoActionFacade;
import com.zalvevio.base.algo.FindOpenReadingFrames;

import java.util.Map;

public class OpenReadingFramesAction extends RemoteAlgoAction implements HelpUser {

    public static final String PLUGIN_GROUP = "free";

    private final static long serialVersionUID = 1L;

    static {
        // Runs once when the class loads: saved parameters stored under this algorithm name cannot
        // be carried between the two given versions, and the NoMigration holds the message used
        // for that case.
        MigrationRegistry.registerMigration("find_open_reading_frames",
                new NoMigration(1.5, 1.6,
                        "The definition of the Open Reading Frame algo has changed and can not be updated."));
    }

    @Override
    public String getToolTip() {
        return "Predict reading frames and add them to the sequence as annotations";
    }

    @Override
    public String getName() {
        return "Find Open Reading Frames";
    }

    @Override
    protected int getOutputObjectsCount(AlgoParameters parameters, ClcObject[] inputObjects) {
        OpenReadingFramesParameters params = new OpenReadingFramesParameters(parameters);
        // One output per input object, plus one more when the table option is set; for example,
        // three inputs with createTable on gives 3 + 1 = 4.
        int result = 0;
        if (params.createTable.get()) {
            result = 1;
        }
        return inputObjects.length + result;
    }

    @Override
    public String getClassKey() {
        return AlgoActionFacade.OPEN_READING_FRAMES_KEY;
    }

    @Override
    protected void addToActionGroup() {
        manager.getActionManager().findActionGroup(
                PublicActionGroupKeys.NUCLEOTIDE_ANALYSIS_ACTIONGROUP_KEY).addAction(this);
    }

    @Override
    public Algo createAlgo() {
        return new FindOpenReadingFrames(getManager());
    }

    @Override
    public int getPreferredMenuLocation() {
        return 40;
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/orf");
    }

    @Override
    public MultiSelectRestrictor createRestrictor(final AlgoAction.WarningReceptor warningReceptor) {
        return new MultiSelectClassRestrictor(
                new Class[] {NucleotideSequence.class, NucleotideSequenceList.class}, "Select nucleotide sequences") {
            @Override
            public boolean canAddObject(ClcObject[] current, ClcObject candidate) {
                // Thresholds are compared as doubles: more than 100,000 sequences across the
                // current selection plus the candidate rejects the candidate with a warning.
                if (RestrictorHelper.getTotalNumberOfSequences(current, candidate) > 1e5) {
                    warningReceptor.showAddingWarning("Too many selected sequences.");
                    return false;
                }
                // A combined length of current selection plus candidate above 50,000,000 is also
                // rejected; the superclass class check decides only when both size checks pass.
                if (RestrictorHelper.getCurrentLength(current) + RestrictorHelper.getCandidateLength(candidate) > 5e7) {
                    warningReceptor.showAddingWarning("Selected sequences are too long.");
                    return false;
                }
                return super.canAddObject(current, candidate);
            }
        };
    }

    /**
     * Fills the given step with four groups: start codon, search, genetic code and stop codon
     * inclusion. Each widget is bound to a key of the parameters view built from the step's state,
     * so editing a widget changes that state's parameters.
     */
    public void appendParameterGroups(WizardStepBuilder stepBuilder, WizardContentsFactory contentsFactory) {
        WizardState state = stepBuilder.getState();
        final OpenReadingFramesParameters parameters = new OpenReadingFramesParameters(state.getParameters());


        {
            WizardGroupBuilder groupBuilder = stepBuilder.appendGroup("Start codon");
            // One radio button per start codon mode, looked up by mode; the loop appends them in
            // the enum's declaration order.
            Map<OpenReadingFramesParameters.StartCodonMode, WizardWidget> radios =
                contentsFactory.radioButtons(state).forKey(parameters.startCodonMode);
            for (OpenReadingFramesParameters.StartCodonMode currentStartCodonMode :
                    OpenReadingFramesParameters.StartCodonMode.values()) {
                groupBuilder.appendWidget(radios.get(currentStartCodonMode));
                if (currentStartCodonMode == OpenReadingFramesParameters.StartCodonMode.LIST) {
                    // The codon list widget sits under the LIST radio and is enabled only while
                    // LIST is the selected mode; its mandatory constraint is created against the
                    // same enabled-when state.
                    WizardState listState =
                        state.enabledWhen(Sources.isSame(currentStartCodonMode, parameters.startCodonMode));
                    // increaseIndent and decreaseIndent must pair up so that later radios return
                    // to the outer indent level.
                    groupBuilder.increaseIndent();
                    groupBuilder.appendWidget(contentsFactory.widget(listState, parameters.startCodons));
                    groupBuilder.addConstraint(contentsFactory.constraints(listState).mandatory(parameters.startCodons));
                    groupBuilder.decreaseIndent();
                }
            }
        }

        {
            WizardGroupBuilder groupBuilder = stepBuilder.appendGroup("Search");
            groupBuilder.appendWidget(contentsFactory.widget(state, parameters.bothStrands));
            groupBuilder.appendWidget(contentsFactory.widget(state, parameters.openEndedSequence));
            groupBuilder.appendWidget(contentsFactory.widget(state, parameters.minLength));
        }

        stepBuilder.appendGroup("Genetic code").appendWidget(
            contentsFactory.widget(state, parameters.geneticCode));

        stepBuilder.appendGroup("Include stop codon").appendWidget(
            contentsFactory.widget(state, parameters.stopCodonIncluded));

    }

    @Override
    public ClcWizardStepModel getFirstStep(AlgoParameters parameters, ClcWizardStepModel nextStep) {
        WizardContentsFactory factory = WizardFacade.getInstance().getWizardContentsFactory();
        WizardBuilder builder = WizardFacade.getInstance().createWizardBuilder(parameters, nextStep);
        // The parameter step is prepended, so it comes before nextStep, and builder.getFirstStep
        // returns it as the wizard's entry point.
        WizardStepBuilder step = builder.prependStep("set_parameters", "Set parameters");

        appendParameterGroups(step, factory);
        return builder.getFirstStep();
    }

    /**
     * A single appender shared by all save steps: each call builds a fresh parameters view from
     * the state it is given, so it keeps no state of its own.
     */
    final static WizardGroupAppender optionsAppender = new WizardGroupAppender() {
        @Override
        public void append(WizardGroupBuilder groupBuilder, WizardState state, WizardContentsFactory factory) {
            OpenReadingFramesParameters params = new OpenReadingFramesParameters(state.getParameters());
            groupBuilder.appendWidget(factory.widget(state, params.addFeatures));
            groupBuilder.appendWidget(factory.widget(state, params.createTable));
        }
    };

    @Override
    protected AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(AlgoParameters parameters) {

        WizardFacade facade = WizardFacade.getInstance();
        WizardSaveStepBuilder builder = facade.createSaveStepBuilder(parameters);
        // Appends the add-features and create-table options to the save step; createTable also
        // decides the extra output counted in getOutputObjectsCount.
        builder.append(optionsAppender, builder.getState(), facade.getWizardContentsFactory());
        return builder.finish();
    }

    @Override
    public String getHelpSetName() {
        return "ZalveVioHelp";
    }

    @Override
    public String getHelpID() {
        return "Find_open_reading_frames";
    }

    @Override
    protected HistoryEntry getLogHistoryEntry(final AlgoLog log, final Algo algo) {
        // The entry is named after the algorithm and gets whichever parameters the parameters
        // class adds, plus a reference to each input object.
        HistoryEntry result = new HistoryEntry(algo.getName(), getManager());
        AlgoParameters parameters = algo.getParameters();
        new OpenReadingFramesParameters(parameters).enrichHistoryWithRelevantParameters(result);

        for (ClcObject clcObject : algo.getInputObjectsIteratorProvider()) {
            result.addReferredObject(clcObject);
        }
        return result;
    }
}
