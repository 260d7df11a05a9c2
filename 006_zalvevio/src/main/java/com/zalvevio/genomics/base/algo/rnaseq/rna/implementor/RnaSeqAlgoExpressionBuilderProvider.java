/*
 * Creates the RNA-seq expression builder once, from the interpreter parameters, genome, optional
 * spike-in control and UMI flag, then returns that same builder on later requests. The instance is
 * stateful. The two-argument getExpressionBuilder must run exactly once and before the no-argument
 * one, otherwise an IllegalStateException is thrown.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.implementor;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControl;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.genomics.base.algo.rnaseq.rna.computer.RnaSeqInterpreterAsRnaSeqParameters;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqExpressionBuilder;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqExpressionBuilderInput;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqExpressionBuilderTools;

public class RnaSeqAlgoExpressionBuilderProvider implements RnaSeqExpressionBuilderProvider, Cleanupable {

	private final RnaSeqInterpreter params;
	private final ApplicationContext applicationContext;
	private RnaSeqExpressionBuilder expressionBuilder;

	public RnaSeqAlgoExpressionBuilderProvider(RnaSeqInterpreter params, ApplicationContext applicationContext) {
		this.params = params;
		this.applicationContext = applicationContext;
	}
	
	public RnaSeqExpressionBuilder getExpressionBuilder(Genome genome, boolean countExpressionValuesFromUmis) {
		if(expressionBuilder != null) throw new IllegalStateException("Only expected this to be called once");
		final RnaSeqExpressionBuilderInput.Builder builder = RnaSeqExpressionBuilderInput.begin();
		builder.genome(genome);
		// The same adapted parameter object is given both to the builder input and to
		// createBuilder, so both see identical settings.
		RnaSeqInterpreterAsRnaSeqParameters rnaSeqParams = new RnaSeqInterpreterAsRnaSeqParameters(params);
		builder.parameters(rnaSeqParams);

		// The spike-in parameter is resolved through the application context; a null result means
		// no spike-in control is added.
		SpikeInControl control = (SpikeInControl) params.spikeIn.getClcObject(applicationContext);
		if(control != null) builder.spikeIns(control);
		builder.countExpressionValuesFromUmi(countExpressionValuesFromUmis);
		
		RnaSeqExpressionBuilderInput builderInput = builder.finish();     

		expressionBuilder = RnaSeqExpressionBuilderTools.createBuilder(rnaSeqParams, builderInput);

		return expressionBuilder;
	}

	/**
	 * Returns the builder created earlier without rebuilding it.
	 */
	public RnaSeqExpressionBuilder getExpressionBuilder() {
		if(expressionBuilder == null) throw new IllegalStateException("Expression builder has not been created");
		return expressionBuilder;
	}
	
	@Override
	public void cleanup() {
		// currently, nothing to do
	}

}
