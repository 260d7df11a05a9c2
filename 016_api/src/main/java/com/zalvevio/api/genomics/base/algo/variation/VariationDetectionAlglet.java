/*
 * Declares an alglet that takes read mappings on one input channel and emits mapping variants on
 * one output channel, with a factory for its variation-detection parameter interpreter.
 */
package com.zalvevio.api.genomics.base.algo.variation;

import com.zalvevio.api.base.algorithm.Alglet;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.VariationDetectionParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;

public interface VariationDetectionAlglet extends Alglet {

	InputChannel<ReadMapping> getReadMappingInputChannel();
	OutputChannel<MappingVariant> getOutputChannel();
	VariationDetectionParameters createParametersInterpreter(AlgoParameters parameters);
}
