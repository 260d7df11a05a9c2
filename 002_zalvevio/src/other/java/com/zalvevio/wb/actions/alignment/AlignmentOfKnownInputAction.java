/*
 * Runs an alignment on sequences supplied by code rather than chosen by the user. Callers first
 * add sequence sources and optionally set a history enricher; execute then runs the alignment and
 * afterwards resets both. The source list becomes the input through getInputObjectsFromAction. The
 * enricher goes both to the algorithm and into the log's history entry. The wizard reuses
 * AlignmentAction's parameter step, and the state held between set-up and execute means the set-up
 * calls must come first.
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

	/** A key used for grouping similar plugins */
	public static final String PLUGIN_GROUP = "free";
	
	/**
	 * Accumulates across addSequenceSources calls until execute clears it.
	 */
	private final List<SequenceSource> sequenceSources = new ArrayList<SequenceSource>();
	/**
	 * Defaults to HistoryEntryEnricher.NULL so that getLogHistoryEntry can call enrich without
	 * checking for null.
	 */
	private HistoryEntryEnricher historyEntryEnricher = HistoryEntryEnricher.NULL;

	public void addSequenceSources(List<? extends SequenceSource> sequenceSources) {
		// Appends in the given order and keeps any duplicates.
		this.sequenceSources.addAll(sequenceSources);
	}

	/**
	 * Expects a non-null value, since getLogHistoryEntry calls enrich on it directly;
	 * HistoryEntryEnricher.NULL stands for no enrichment.
	 */
	public void setHistoryEntryEnricher(HistoryEntryEnricher historyEntryEnricher) {
		this.historyEntryEnricher = historyEntryEnricher;
	}

	@Override
	protected void execute(ActionEvent event) throws Exception {
		// The reset runs only after super.execute returns normally; if it throws, the sources and
		// enricher stay in place.
		super.execute(event);
		sequenceSources.clear();
		historyEntryEnricher = HistoryEntryEnricher.NULL;
	}

	/**
	 * Returns false: batch execution is disabled for this action.
	 */
	protected boolean canDoBatchExecution() {
		return false;
	}

	/**
	 * Joins no action group.
	 */
	protected void addToActionGroup() {
	}

	public String getName() {
		return "Create Alignment";
	}

	public String getClassKey() {
		return AlgoActionFacade.ALIGNMENT_OF_KNOWN_INPUT;
	}

	public Algo createAlgo() {
		// The enricher is passed to the algorithm as well as used in getLogHistoryEntry.
		return AlignmentAlgoFacade.getInstance().createAlignmentAlgo(getManager(), historyEntryEnricher);
	}

	protected ClcObject[] getInputObjectsFromAction() {
		// An array sized to the list, in insertion order; an empty list gives an empty array.
		return sequenceSources.toArray(new ClcObject[sequenceSources.size()]);
	}

	protected String getHelpPropertyID() {
		return "AlignmentAction";
	}
	
	public double getVersion() {
		return 1.0;
	}

	/**
	 * Creates an icon commonly used by this class.
	 * @return a <code>DefaultClcIcon</code>
	 */
	public ClcIcon createIcon() {
		return new DefaultClcIcon("clcobjects/alignment");
	}

	protected final HistoryEntry getLogHistoryEntry(AlgoLog log, Algo algo) {
		HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(log, algo);
		new AlignmentParameters(algo.getParameters()).enrichHistoryEntry(entry);
		// Runs after the parameter enrichment, so the caller's enricher sees an entry that already
		// holds the parameters.
		historyEntryEnricher.enrich(entry);
		return entry;
    }

	public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor) {
		// Offers no selection restrictor; the input comes from sequenceSources.
		return null;
	}

	public ClcWizardStepModel getFirstStep(AlgoParameters parameters, ClcWizardStepModel nextStep) {
		WizardFacade wizardFacade = WizardFacade.getInstance();
		WizardBuilder wizardBuilder = wizardFacade.createWizardBuilder(parameters, nextStep);
		wizardBuilder.prepend(AlignmentAction.alignmentStepPrepender, wizardFacade.getWizardContentsFactory());
		return wizardBuilder.getFirstStep();
	}

}
