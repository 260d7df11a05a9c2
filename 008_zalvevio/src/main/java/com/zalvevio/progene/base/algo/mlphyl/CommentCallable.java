/*
 * Builds a text summary of a finished likelihood calculation and records it as a history entry on
 * the task's object model, all inside a no-undo block. The likelihood is always included, kappa is
 * included only for substitution models 1 and 2, and the gamma shape is included only when rate
 * variation is both included and estimated.
 */
package com.zalvevio.progene.base.algo.mlphyl;

import com.zalvevio.algorithms.tree.LikelihoodCalculator;
import com.zalvevio.algorithms.tree.Propagator;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.concurrent.Callable;

/**
 * Adds a history entry to the object model whose comment lists the calculated values.
 */
class CommentCallable implements Callable<Object> {

	private static final String LblAlpha = "";
	private static final String LblLikelihood = "";
	private static final String LblKappa = "";

	final LikelihoodCalculator calc;
	final int substitutionModel;
	final double[] equiFreq;
	final Propagator[] propagators;
	final MlPhylParameters parameters;
	final MlPhylTask task;

	CommentCallable(final MlPhylTask task,
	                final LikelihoodCalculator calc, final int substitutionModel,
	                final double[] equiFreq,
	                final Propagator[] propagators,
	                final MlPhylParameters parameters) {
		this.task = task;
		this.calc = calc;
		this.substitutionModel = substitutionModel;
		this.equiFreq = equiFreq;
		this.propagators = propagators;
		this.parameters = parameters;
	}

	public Object call() throws Exception {
		final ProgeneObjectModel objModel = task.objectModel;
		// Start no undo block
		objModel.startNoUndoBlock();
		final HistoryEntry historyEntry = task.createHistoryEntry();
		final StringBuffer b = new StringBuffer();
		b.append(LblLikelihood + task.toString(calc.getLikelihood()));
		if ((substitutionModel == 1) || (substitutionModel == 2)) {
			// Kappa is the last propagator's matrix entry (0,2) divided by equiFreq[2], so an
			// entry of 0.3 with a frequency of 0.25 gives 1.2; a zero frequency yields 0 instead
			// of dividing.
			final double kappaValue = (equiFreq[2] != 0) ? (propagators[propagators.length - 1].matrix.getEntry(0, 2) / equiFreq[2]) : 0;
			b.append(LblKappa + task.toString(kappaValue));
		}
		if (parameters.isIncludeRateVariation()) {
			if (parameters.isEstimateGamma()) {
				b.append(LblAlpha + task.toString(calc.getGammaShape()));
			}

		}
		historyEntry.setComment(b.toString());
		objModel.addHistory(historyEntry);
		// End no undo block
		objModel.endNoUndoBlock();
		// The result carries no value, and callers use the call only for its side effect.
		return null;
	}
}
