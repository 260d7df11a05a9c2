/*
 * Declares an alglet that reads a reference symbol source and match lists on two input channels
 * and emits detected dips as mapping variants on one output channel.
 */
package com.zalvevio.api.genomics.base.algo.variation;

import com.zalvevio.api.base.algorithm.Alglet;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.VariationDetectionParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;

public interface DipDetectionAlglet extends Alglet {

	InputChannel<SymbolSource> getReferenceInputChannel();
	InputChannel<MatchList> getMatchListInputChannel();
	OutputChannel<MappingVariant> getDipsOutputChannel();
	/**
	 * Factory that wraps raw algorithm parameters in the variation-detection interpreter this
	 * alglet reads its settings from.
	 */
	VariationDetectionParameters createParametersInterpreter(AlgoParameters parameters);
}
