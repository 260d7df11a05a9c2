/*
 * Adds a "Find Open Reading Frames" action to the nucleotide analysis group, which runs an
 * OpenReadingFramesAlgo. It also supplies the wizard, the output count and the history entry for
 * that algo. The restrictor accepts nucleotide sequences and lists, capped by total sequence count
 * and total length. getFirstStep prepends one parameter step and fills it through
 * createParameterStep. The save step adds the output options from OUTPUT_OPTIONS_APPENDER. The
 * createTable flag shown there is also read by getOutputObjectsCount to add one output to the
 * count. After a run, getLogHistoryEntry records the relevant parameters and every input object.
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
import com.zalvevio.base.algo.orf.OpenReadingFramesAlgo;

import java.util.Iterator;
import java.util.Map;

public class OpenReadingFramesAction extends RemoteAlgoAction implements HelpUser {
    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 1;

    static {
        // Runs once when the class loads. It registers a NoMigration between versions 1.5 and 1.6
        // under the "find_open_reading_frames" key, with a message that the older algo definition
        // cannot be updated.
        MigrationRegistry.registerMigration("find_open_reading_frames", new NoMigration(1.5d, 1.6d, "The definition of the Open Reading Frame algo has changed and can not be updated."));
    }

    public String getToolTip() {
        return "Predict reading frames and add them to the sequence as annotations";
    }

    public String getName() {
        return "Find Open Reading Frames";
    }

    protected int getOutputObjectsCount(AlgoParameters p, ClcObject[] selectedObjects) {
        // Wraps the generic parameters in the typed ORF view so the createTable key can be read.
        OpenReadingFramesParameters pp = new OpenReadingFramesParameters(p);
        int createTable = 0;
        // The value is cast to Boolean, so a null or non-Boolean createTable value throws. For
        // example, 3 selected objects give 4 with the table on and 3 with it off.
        if (((Boolean) pp.createTable.get()).booleanValue()) {
            createTable = 0 + 1;
        }
        // One output is counted for each selected object, plus at most one table.
        return selectedObjects.length + createTable;
    }

    public String getClassKey() {
        return AlgoActionFacade.OPEN_READING_FRAMES_KEY;
    }

    protected void addToActionGroup() {
        // Reads the manager field directly, while createAlgo and getLogHistoryEntry go through
        // getManager().
        this.manager.getActionManager().findActionGroup(PublicActionGroupKeys.NUCLEOTIDE_ANALYSIS_ACTIONGROUP_KEY).addAction(this);
    }

    public Algo createAlgo() {
        return new OpenReadingFramesAlgo(getManager());
    }

    public int getPreferredMenuLocation() {
        return 40;
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/orf");
    }

    public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor) {
        // Uses the plain class-array constructor with no subtype map, so any nucleotide type is
        // accepted by class.
        return new MultiSelectClassRestrictor(new Class[]{NucleotideSequence.class, NucleotideSequenceList.class}, "Select nucleotide sequences") {
            public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
                // The count includes the candidate. For example, 99,999 already selected plus a
                // candidate list of 2 gives 100,001, which exceeds the limit and shows a warning.
                long totalSequenceCount = RestrictorHelper.getTotalNumberOfSequences(currentSelectedObjects, candidateObject);
                // The count limit is checked first, then the length limit, and only then the class
                // check. The first failing limit decides which warning appears.
                if (totalSequenceCount > 100000) {
                    warningReceptor.showAddingWarning("Too many selected sequences.");
                    return false;
                }
                // Sums the current selection's length and the candidate's length as longs. The
                // test is strictly greater than, so exactly 50,000,000 is still accepted.
                long totalSequenceLength = RestrictorHelper.getCurrentLength(currentSelectedObjects) + RestrictorHelper.getCandidateLength(candidateObject);
                if (totalSequenceLength > 50000000) {
                    warningReceptor.showAddingWarning("Selected sequences are too long.");
                    return false;
                }
                // The superclass class check runs only when neither limit was exceeded.
                return super.canAddObject(currentSelectedObjects, candidateObject);
            }
        };
    }

    public void createParameterStep(WizardStepBuilder stepBuilder, WizardContentsFactory wcf) {
        WizardState state = stepBuilder.getState();
        // Every widget and constraint below is built from keys of this typed view over the wizard
        // state's parameters.
        OpenReadingFramesParameters p = new OpenReadingFramesParameters(state.getParameters());
        WizardGroupBuilder startCodonGroup = stepBuilder.appendGroup("Start codon");
        // Makes one radio button per StartCodonMode, keyed by mode. The loop appends them in enum
        // declaration order.
        Map<OpenReadingFramesParameters.StartCodonMode, WizardWidget> widgets = wcf.radioButtons(state).forKey(p.startCodonMode);
        OpenReadingFramesParameters.StartCodonMode[] modes = OpenReadingFramesParameters.StartCodonMode.values();
        for (OpenReadingFramesParameters.StartCodonMode w : modes) {
            startCodonGroup.appendWidget(widgets.get(w));
            // Only the LIST mode gets extra content: an indented start codon field placed right
            // after its button.
            if (w == OpenReadingFramesParameters.StartCodonMode.LIST) {
                // The start codon list is only editable while the list mode is selected
                WizardState localState = state.enabledWhen(Sources.isSame(w, p.startCodonMode));
                // The indent is raised and then lowered again, so the following radio buttons and
                // later groups go back to the group's base indent.
                startCodonGroup.increaseIndent();
                startCodonGroup.appendWidget(wcf.widget(localState, p.startCodons));
                // The mandatory constraint on the start codon list uses the same local state as
                // the field itself.
                startCodonGroup.addConstraint(wcf.constraints(localState).mandatory(p.startCodons));
                startCodonGroup.decreaseIndent();
            }
        }
        // The remaining groups are added in this fixed order: Search, Genetic code and Include
        // stop codon, each bound to the shared wizard state.
        WizardGroupBuilder searchGroup = stepBuilder.appendGroup("Search");
        searchGroup.appendWidget(wcf.widget(state, p.bothStrands));
        searchGroup.appendWidget(wcf.widget(state, p.openEndedSequence));
        searchGroup.appendWidget(wcf.widget(state, p.minLength));
        WizardGroupBuilder geneticCodeGroup = stepBuilder.appendGroup("Genetic code");
        geneticCodeGroup.appendWidget(wcf.widget(state, p.geneticCode));
        WizardGroupBuilder stopCodonGroup = stepBuilder.appendGroup("Include stop codon");
        stopCodonGroup.appendWidget(wcf.widget(state, p.stopCodonIncluded));
    }

    public ClcWizardStepModel getFirstStep(AlgoParameters parameters, ClcWizardStepModel finishStep) {
        WizardContentsFactory wcf = WizardFacade.getInstance().getWizardContentsFactory();
        // Builds the wizard around the given parameters and finish step, passing an empty String
        // array.
        WizardBuilder builder = WizardFacade.getInstance().createWizardBuilder(parameters, finishStep, new String[0]);
        WizardStepBuilder wizardStepBuilder = builder.prependStep("set_parameters", "Set parameters");
        // The prepended step is filled before getFirstStep is read, so the step it returns already
        // holds all the parameter widgets.
        createParameterStep(wizardStepBuilder, wcf);
        return builder.getFirstStep();
    }

    @Override
    protected AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(AlgoParameters algoParameters) {
        WizardFacade wf = WizardFacade.getInstance();
        // Builds the save step from the algo parameters and adds the output options through the
        // shared static appender.
        WizardSaveStepBuilder builder = wf.createSaveStepBuilder(algoParameters, new String[0]);
        builder.append(OUTPUT_OPTIONS_APPENDER, builder.getState(), wf.getWizardContentsFactory());
        return builder.finish();
    }

    /**
     * Shared, stateless appender that shows the addFeatures and createTable options. The
     * createTable value picked here changes the count returned by getOutputObjectsCount.
     */
    static final WizardGroupAppender OUTPUT_OPTIONS_APPENDER = new WizardGroupAppender() {
        @Override
        public void append(WizardGroupBuilder groupBuilder, WizardState state, WizardContentsFactory wcf) {
            OpenReadingFramesParameters parameters = new OpenReadingFramesParameters(state.getParameters());
            groupBuilder.appendWidget(wcf.widget(state, parameters.addFeatures));
            groupBuilder.appendWidget(wcf.widget(state, parameters.createTable));
        }
    };

    public String getHelpSetName() {
        return "ZalveVioHelp";
    }

    public String getHelpID() {
        return "Find_open_reading_frames";
    }

    protected HistoryEntry getLogHistoryEntry(AlgoLog algoLog, Algo algo) {
        // The history entry is named after the algo. The ORF parameters view then adds whichever
        // parameters it considers relevant.
        HistoryEntry he = new HistoryEntry(algo.getName(), getManager());
        OpenReadingFramesParameters parameters = new OpenReadingFramesParameters(algo.getParameters());
        parameters.enrichHistoryWithRelevantParameters(he);
        // Each input object from the algo's iterator provider is added as a referred object. With
        // no inputs, the entry holds only the name and parameters.
        Iterator<ClcObject> iterator = algo.getInputObjectsIteratorProvider().iterator();
        while (iterator.hasNext()) {
            ClcObject object = iterator.next();
            he.addReferredObject(object);
        }
        return he;
    }
}
