/*
 * Base for coverage sources that read alignments from a match list session on one chromosome.
 * After the inherited copy has filled the window, each copied value is passed through a bounded
 * input normalizer.
 */
package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputNormalizer;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;

public abstract class ReadMappingCoverageSource extends BoundlessDoubleSource {

	protected final MatchListSession mls;
	private final PKSBoundedInputNormalizer quantileNorm;
	
	protected ReadMappingCoverageSource(MatchListSession mls, Chromosome chr, PKSBoundedInputNormalizer quantileNorm) {
		super(chr, 0);
		this.mls = mls;
		this.quantileNorm = quantileNorm;
	}

	@Override
	public void arrayCopy(int position, double[] dest, int offset, int length) {
		
		// The inherited copy must run first, because the loop then rewrites in place the same
		// length slots from offset that it filled.
		super.arrayCopy(position, dest, offset, length);
		
		for (int i = 0; i < length; i++) {
			dest[offset+i] = quantileNorm.normalize(dest[offset+i]);
		}
	}
}
