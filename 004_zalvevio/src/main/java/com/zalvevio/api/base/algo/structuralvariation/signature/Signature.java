/*
 * Describes a structural-variant signature: its type, a core region and a wider region, a p-value
 * and a read count. It can be turned into a Feature for a chosen analysis type, and must be
 * serializable and able to report an estimated size.
 */
package com.zalvevio.api.base.algo.structuralvariation.signature;

import com.zalvevio.api.base.algo.structuralvariation.interpreter.SignatureFinderInterpreter;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;

import java.io.Serializable;

public interface Signature extends SizeEstimateable, Serializable {
 

	
	StructuralVariantFeatureTypes getType();
	/**
	 * Wider span around getRegion; implementations decide how far it extends.
	 */
	Region getLargerRegion();
	Region getRegion();

	double getPValue();
	
	Feature asFeature(SignatureFinderInterpreter.AnalysisType a);


	int getReads();

}
