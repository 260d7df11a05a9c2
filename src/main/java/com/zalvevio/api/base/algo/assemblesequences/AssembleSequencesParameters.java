package com.zalvevio.api.base.algo.assemblesequences;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

/**
 * Adds the two output keys of de novo assembly on top of the shared assembly keys: whether the
 * contigs with their reads are made, and whether the contig sequences are made. The algorithm
 * sets both from the output channels in use.
 */
public class AssembleSequencesParameters extends SharedAssembleParameters {

	/**
	 * Creates a new parameters instance
	 */
	public AssembleSequencesParameters(final AlgoParameters parameters) {
		super(parameters);
		// The superclass constructor has already created the container. This class's field
		// initializers have run by now, so both keys are non-null here.
		keys.addKeys(fullContigs, consensus);
	}

	private final ParameterGroup topOutputGroup = ParameterGroup.topLevel("assembly-output", "Output options");

	private static final String FULL_CONTIGS_KEY = "full-contigs";

	private static final String CONSENSUS_KEY = "consensus";

	public final BooleanKey fullContigs = Keys.newBooleanKey(this, FULL_CONTIGS_KEY)
	    .labelled("Contigs with reads")
	    .describedAs("The assembled contigs with reads")
	    .defaultsTo(true)
	    .inGroup(topOutputGroup)
	    .done();

	public final BooleanKey consensus = Keys.newBooleanKey(this, CONSENSUS_KEY)
	    .labelled("Contigs")
	    .describedAs("The assembled contigs")
	    .defaultsTo(false)
	    .inGroup(topOutputGroup)
	    .done();

	@Override
	public String getClassKey() {
		return "com.zalvevio.api.base.algo.assemblesequences.AssembleSequencesParameters";
	}

}
