/*
 * Copies the reference settings of any RnaSeqParameters into a reference parameter helper, the
 * reverse of the helper-backed parameters interface. Reference type and references are always
 * written. The gene track, mRNA track and spike-in are written only when the source returns them
 * non-null, so for a null value the target keeps whatever it held before.
 */
package com.zalvevio.api.genomics.base.rnaseq.support;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqReferenceParameterHelper;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControl;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqParameters;

import java.util.List;

public class RnaSeqReferenceParameterHelperPopulator {

	public static void copyFrom(RnaSeqParameters source, RnaSeqReferenceParameterHelper target,
			ApplicationContext applicationContext) {
		target.referenceType.put(source.getReferenceType());

		List<ClcObject> references = source.getReferences(applicationContext);
		target.references.putClcObjects(references);
		FeatureTrack geneTrack = source.getGeneTrack(applicationContext);
		if (geneTrack != null) {
			target.geneTrack.putClcObjects(geneTrack);
		}
		FeatureTrack mrnaTrack = source.getMrnaTrack(applicationContext);
		if (mrnaTrack != null) {
			target.mRnaTrack.putClcObjects(mrnaTrack);
		}
		SpikeInControl spikeIn = source.getSpikeIn(applicationContext);
		if (spikeIn != null) {
			target.spikeIn.putClcObjects(spikeIn);
		}
	}
}
