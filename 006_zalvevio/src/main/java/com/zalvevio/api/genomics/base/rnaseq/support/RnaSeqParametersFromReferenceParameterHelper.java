/*
 * Implements each RnaSeqParameters getter shown here by reading the matching field of a reference
 * parameter helper, so implementers supply only getReferenceParameterHelper. Stored values are
 * cast to the types the getters return, and the spike-in getter also honours the stored spike-in
 * setting.
 */
package com.zalvevio.api.genomics.base.rnaseq.support;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqReferenceParameterHelper;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControl;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqParameters;

import java.util.List;

/**
 * Wraps a {@link RnaSeqReferenceParameterHelper}.
 */
public interface RnaSeqParametersFromReferenceParameterHelper extends RnaSeqParameters {

	/**
	 * Called afresh by each default method, so values are read at call time rather than cached.
	 */
	public RnaSeqReferenceParameterHelper getReferenceParameterHelper();

	@Override
	public default RnaSeqInterpreter.ReferenceType getReferenceType() {
		// A stored value of any other type fails here with ClassCastException.
		return (RnaSeqInterpreter.ReferenceType) getReferenceParameterHelper().referenceType.get();
	}

	@Override
	public default List<ClcObject> getReferences(ApplicationContext applicationContext) {
		return getReferenceParameterHelper().references.getClcObjects(applicationContext);
	}

	@Override
	public default FeatureTrack getGeneTrack(ApplicationContext applicationContext) {
		return (FeatureTrack) getReferenceParameterHelper().geneTrack.getClcObject(applicationContext);
	}

	@Override
	public default FeatureTrack getMrnaTrack(ApplicationContext applicationContext) {
		return (FeatureTrack) getReferenceParameterHelper().mRnaTrack.getClcObject(applicationContext);
	}

	@Override
	public default SpikeInControl getSpikeIn(ApplicationContext applicationContext) {

		RnaSeqReferenceParameterHelper parameterHelper = getReferenceParameterHelper();

		RnaSeqInterpreter.SpikeInSettings spikeInOptions = (RnaSeqInterpreter.SpikeInSettings) parameterHelper.spikeInOptions
				.get();
		// NONE yields null, meaning no spike-in control; SPIKE_IN resolves the stored spike-in
		// object; any other setting is rejected, and a null setting throws NullPointerException
		// from the switch.
		switch (spikeInOptions) {
		case NONE:
			return null;
		case SPIKE_IN:
			return (SpikeInControl) parameterHelper.spikeIn.getClcObject(applicationContext);
		default:
			throw new IllegalArgumentException("Unexpected spike-in options " + spikeInOptions);
		}
	}
}
