/*
 * Wires the secondary peak calling algorithm into the workbench as a remote algorithm action, with
 * its name, icon, menu group, help ID and tooltip. The input restrictor admits only nucleotide
 * sequences or sequence lists that carry trace data, up to a total sequence count. The parameter
 * step offers a fraction setting and one radio button per ambiguous-peak mode, and the save step
 * adds a feature-annotation option. After a run, the history entry records the relevant parameters
 * and refers to every input object.
 */
package com.zalvevio.wb.actions.spc;

import com.zalvevio.api.base.algo.spc.SecondaryPeakCallingParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.iterator.SequenceIterator;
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.RestrictorHelper;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.base.algo.SecondaryPeakCallingAlgo;

import java.util.Iterator;
import java.util.Map;

/**
 * Action for Secondary Peak Calling
 */
public class SecondaryPeakCallingAction
        extends RemoteAlgoAction {

    public static final String PLUGIN_GROUP = "free";

    private static final long serialVersionUID = 1L;

    // register migrations
    static {
        MigrationRegistry.registerMigration("find_open_reading_frames",
                new NoMigration(3.0, 3.1, "The definition of the Secondary Peak Calling algo has changed and can not be updated."));
    }


	@Override
	public String getName() {
		return "Secondary Peak Calling";
	}



	@Override
	public String getClassKey() {
		return "secondary_peak_calling";
	}



	@Override
	public double getVersion() {
		return 1.0d;
	}

	@Override
	protected String getHelpPropertyID() {
	    return "SecondaryPeakCalling";
	}


    /**
     * Each call builds a new algorithm instance bound to this action's manager.
     */
    public Algo createAlgo() {
        return new SecondaryPeakCallingAlgo(getManager());
    }


    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/secondary_peak_calling");
    }

    @Override
    public int getPreferredMenuLocation() {
        return 45;
    }

    @Override
    public String getToolTip() {
        return "Detect secondary peaks - a peak within a peak";
    }

    @Override
    protected void addToActionGroup() {
        // The group lookup result is used without a null check, so that group must already be
        // registered when this runs, or addAction throws a NullPointerException.
        manager.getActionManager().findActionGroup(PublicActionGroupKeys.SEQUENCING_DATA_ANALYSIS_ACTIONGROUP_KEY).addAction(this);
    }

    /**
     * One output object per selected input object: selecting two sequences and one list gives
     * three outputs, because a list counts as a single object here.
     */
    protected int getOutputObjectsCount(AlgoParameters p, ClcObject[] contents) {
        return contents.length;
    }


    /**
     * The returned restrictor runs its checks in a fixed order: the total-size limit first, then
     * the class filter of the superclass, then the trace-data requirement.
     */
    public MultiSelectRestrictor createRestrictor(final AlgoAction.WarningReceptor warningReceptor) {
        return new MultiSelectClassRestrictor(
                    new Class[] { NucleotideSequence.class, NucleotideSequenceList.class },
                        "Select nucleotide sequences with traces") {
                            @Override
                            public boolean canAddObject(ClcObject[] currentList, ClcObject candidate) {
                                // The count includes the candidate, so a selection may hold
                                // exactly 100000 sequences in total. This is the only rejection
                                // that shows a warning to the user.
                                if(RestrictorHelper.getTotalNumberOfSequences(currentList, candidate) > 100000) {
                                    warningReceptor.showAddingWarning("Too many input sequences.");
                                    return false;
                                }
                                if (!super.canAddObject(currentList, candidate)) {
                                    return false;
                                }
                                if (candidate instanceof NucleotideSequence) {
                                    // A single sequence without trace data is rejected silently,
                                    // with no warning.
                                    return TraceDataTools.hasTraceData((NucleotideSequence) candidate);
                                }
                                if (candidate instanceof NucleotideSequenceList) {
                                    // A list is accepted as soon as one of its sequences has trace
                                    // data, and the scan stops there. An empty list, or one with
                                    // no traced sequence, is rejected.
                                    SequenceIterator i = ((NucleotideSequenceList) candidate).getSequenceIterator();
                                    while (i.hasNext()) {
                                        if (TraceDataTools.hasTraceData(i.next())) { return true; }
                                    }
                                    return false;
                                }
                                // Any other class the superclass accepted passes without a trace
                                // check.
                                return true;
                            }
        };
    }


    public void addParameterWidgets(WizardStepBuilder builder, WizardContentsFactory factory) {
        WizardState state = builder.getState();
        // The parameters object is a typed view over the wizard state's parameters, so each widget
        // built from its keys reads and writes the current state.
        final SecondaryPeakCallingParameters p = new SecondaryPeakCallingParameters(state.getParameters());
        WizardGroupBuilder group = builder.appendGroup("Calling parameters");
        group.appendWidget(factory.widget(state, (Key) p.fraction));
        group.appendUnrelated();
        // The factory returns one widget per mode. Looping over values() appends the buttons in
        // the enum's declaration order, not in the map's iteration order.
        Map<SecondaryPeakCallingParameters.PeakAmbiguousMode, WizardWidget> radioButtons = factory.radioButtons(state).forKey(p.ambiguousMode);
        for (SecondaryPeakCallingParameters.PeakAmbiguousMode r : SecondaryPeakCallingParameters.PeakAmbiguousMode.values()) {
            group.appendWidget(radioButtons.get(r));
        }
    }

    public ClcWizardStepModel getFirstStep(AlgoParameters parameters, ClcWizardStepModel nextStep) {
        WizardContentsFactory factory = WizardFacade.getInstance().getWizardContentsFactory();
        WizardBuilder wb = WizardFacade.getInstance().createWizardBuilder(parameters, nextStep);
        // The parameter step is prepended, so it comes before nextStep, and the first step
        // returned is this new step.
        addParameterWidgets(wb.prependStep("set_parameters", "Set parameters"), factory);
        return wb.getFirstStep();
    }


    // Help GUI saving //

    static final WizardGroupAppender wizardAppender = new WizardGroupAppender() {
        public void append(WizardGroupBuilder group, WizardState state, WizardContentsFactory factory) {
            group.appendWidget(factory.widget(state, (Key) new SecondaryPeakCallingParameters(state.getParameters()).addFeatures));
        }
    };

    @Override
    protected AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(AlgoParameters parameters) {
        WizardFacade w = WizardFacade.getInstance();
        WizardSaveStepBuilder b = w.createSaveStepBuilder(parameters);
        // Adds the feature-annotation widget to the standard save step before it is finished.
        b.append(wizardAppender, b.getState(), w.getWizardContentsFactory());
        return b.finish();
    }


    // History //

    @Override
    protected HistoryEntry getLogHistoryEntry(AlgoLog log, Algo algo) {
        final HistoryEntry historyEntry = new HistoryEntry(algo.getName(), getManager());
        final SecondaryPeakCallingParameters p = new SecondaryPeakCallingParameters(algo.getParameters());
        // Only the parameters that the parameters class considers relevant are copied into the
        // entry.
        p.enrichHistoryEntryWithRelevantParameters(historyEntry);
        Iterator iterator = algo.getInputObjectsIteratorProvider().iterator();
        // Each input object the algorithm received becomes a referred object of the entry. The
        // cast assumes the provider yields ClcObject instances.
        while (iterator.hasNext()) {
            historyEntry.addReferredObject((ClcObject) iterator.next());
        }
        return historyEntry;
    }

}
