/*
 * Builds the single expression builder for an RNA-seq run from the run input, the genome the
 * implementor passes in, and the output handler's capabilities. The implementor calls the
 * two-argument getExpressionBuilder once; afterwards the computer reads the same builder back
 * through the no-argument overload to produce summaries. Creating a second builder, or reading
 * before creation, throws IllegalStateException.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.computer;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControl;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqBarcodeStrategy;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqInput;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqOutputHandler;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqParameters;
import com.zalvevio.api.genomics.base.rnaseq.hit.RnaSeqHitReceiver;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqExpressionBuilder;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqExpressionBuilderInput;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqExpressionBuilderTools;
import com.zalvevio.genomics.base.algo.rnaseq.rna.implementor.RnaSeqExpressionBuilderProvider;

class RnaSeqComputerExpressionBuilderProvider implements RnaSeqExpressionBuilderProvider {
	private final RnaSeqInput input;
	private final RnaSeqOutputHandler outputHandler;
	private final SpikeInOffsetProvider spikeInOffsetProvider;
	private final ApplicationContext applicationContext;

	/**
	 * Null until the builder is created; it marks that creation has happened and keeps the builder
	 * for the later read-back.
	 */
	private RnaSeqExpressionBuilder expressionBuilder;

	public RnaSeqComputerExpressionBuilderProvider(RnaSeqInput input, RnaSeqOutputHandler outputHandler,
												   SpikeInOffsetProvider spikeInOffsetProvider, ApplicationContext applicationContext) {
		this.input = input;
		this.outputHandler = outputHandler;
		this.spikeInOffsetProvider = spikeInOffsetProvider;
		this.applicationContext = applicationContext;
	}

	@Override
	public RnaSeqExpressionBuilder getExpressionBuilder(Genome genome, boolean countExpressionValuesFromUmis) {
		if (expressionBuilder != null) throw new IllegalStateException("Only expected this to be called once");

		RnaSeqExpressionBuilderInput.Builder inputBuilder = RnaSeqExpressionBuilderInput.begin();
		inputBuilder.genome(genome);

		RnaSeqParameters parameters = input.getParameters();
		inputBuilder.parameters(parameters);
		// Spike-ins are added only when the parameters resolve a spike-in control in this
		// application context; otherwise the builder input gets none.
		SpikeInControl control = parameters.getSpikeIn(applicationContext);
		if (control != null) inputBuilder.spikeIns(control);

		inputBuilder.countExpressionValuesFromUmi(countExpressionValuesFromUmis);
		// Whether the input is sorted by barcode is passed on as the sorted-by-UMI flag.
		inputBuilder.sortedByUmi(input.isSortByBarcode());

		// Hits are forwarded only when the output handler also receives hits; the adapter uses the
		// spike-in offset provider that the computer shares with the summaries.
		if (outputHandler instanceof RnaSeqHitReceiver) {
			RnaSeqHitReceiver hitReceiver = (RnaSeqHitReceiver) outputHandler;
			inputBuilder.hitConsumer(new RnaSeqHitReceiverAsRnaSeqHitConsumer(hitReceiver, spikeInOffsetProvider));
		}

		RnaSeqBarcodeStrategy barcodeStrategy = input.getBarcodeStrategyForGrouping();
		inputBuilder.barcodeStrategy(barcodeStrategy);

		inputBuilder.featureIdStrategy(input.getFeatureIdStrategy());

		RnaSeqExpressionBuilderInput builderInput = inputBuilder.finish();

		expressionBuilder = RnaSeqExpressionBuilderTools.createBuilder(parameters, builderInput);

		return expressionBuilder;
	}

	public RnaSeqExpressionBuilder getExpressionBuilder() {
		if (expressionBuilder == null)
			throw new IllegalStateException("Expected expression-builder to have been created at this point");

		return expressionBuilder;
	}
}
