/*
 * Aligns a list of sequences handed in by a caller instead of a user selection. Callers, such as
 * the facade, set the input and a history enricher before running it. The input becomes the
 * action's input objects, and the enricher is passed to the algorithm and applied to the log
 * history entry. After execution both are reset. The action joins no action group, refuses batch
 * execution, offers no restrictor, and reuses AlignmentAction's wizard step.
 */
package com.zalvevio.wb.actions.alignment;

import com.zalvevio.api.base.algo.alignment.AlignmentAlgoFacade;
import com.zalvevio.api.base.algo.alignment.AlignmentParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.HistoryEntryEnricher;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.wb.actions.AlgoActionFacade;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class AlignmentOfKnownInputAction extends AlgoAction {

    private static final long serialVersionUID = 1L;
    public static final String PLUGIN_GROUP = "free";

    /**
     * The list is final and only grows through setInput. Two calls before a run align both lists
     * together.
     */
    private final List<SequenceSource> input = new ArrayList<SequenceSource>();
    private HistoryEntryEnricher enricher = HistoryEntryEnricher.NULL;

    public AlignmentOfKnownInputAction() {
    }

    public void setInput(List<? extends SequenceSource> input) {
        // Appends rather than replaces. A null argument makes ArrayList.addAll throw
        // NullPointerException.
        this.input.addAll(input);
    }

    public void setHistoryEntryEnricher(HistoryEntryEnricher enricher) {
        this.enricher = enricher;
    }

    @Override
    protected void execute(ActionEvent e) throws Exception {
        // The reset below runs only if super.execute returns normally; if it throws, the input and
        // enricher stay in place.
        super.execute(e);
        // The supplied input and enricher apply to a single run only
        input.clear();
        enricher = HistoryEntryEnricher.NULL;
    }

    protected boolean canDoBatchExecution() {
        return false;
    }

    /**
     * The empty body keeps this action out of every action group, so it is reached only through
     * code.
     */
    protected void addToActionGroup() {
    }

    @Override
    public String getName() {
        return "Create Alignment";
    }

    @Override
    public String getClassKey() {
        return AlgoActionFacade.ALIGNMENT_OF_KNOWN_INPUT;
    }

    @Override
    public Algo createAlgo() {
        // Passing the enricher to the algorithm lets it shape its results, on top of its use in
        // getLogHistoryEntry.
        return AlignmentAlgoFacade.getInstance().createAlignmentAlgo(getManager(), enricher);
    }

    /**
     * Copies the list into an array, so later changes to the list do not affect the array already
     * returned.
     */
    protected ClcObject[] getInputObjectsFromAction() {
        return input.toArray(new ClcObject[input.size()]);
    }

    protected String getHelpPropertyID() {
        return "AlignmentAction";
    }

    public double getVersion() {
        return 1.0;
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("clcobjects/alignment");
    }

    protected final HistoryEntry getLogHistoryEntry(AlgoLog algoLog, Algo algo) {
        HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(algoLog, algo);
        AlignmentParameters p = new AlignmentParameters(algo.getParameters());
        p.enrichHistoryEntry(entry);
        // The caller's enricher runs after the parameter settings, so its additions come last in
        // the entry.
        enricher.enrich(entry);
        return entry;
    }

    public MultiSelectRestrictor createRestrictor(final AlgoAction.WarningReceptor warningReceptor) {
        // No restrictor is provided. The objects to align come from setInput through
        // getInputObjectsFromAction.
        return null;
    }

    @Override
    public ClcWizardStepModel getFirstStep(AlgoParameters parameters, ClcWizardStepModel nextStep) {
        WizardFacade wf = WizardFacade.getInstance();
        WizardBuilder builder = wf.createWizardBuilder(parameters, nextStep, new String[0]);
        builder.prepend(AlignmentAction.WIZARD_PREPENDER, wf.getWizardContentsFactory());
        return builder.getFirstStep();
    }
}
