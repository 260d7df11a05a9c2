package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputNormalizer;
import com.zalvevio.api.clc.algo.peakshape.PKSChIPSeqStats;
import com.zalvevio.api.clc.algo.peakshape.util.QuantileNormalization;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;

/**
 * Sums forward and reverse read-end counts, each shifted by half a fragment towards the fragment
 * centre, so both strands pile up at the same place.
 */
public class ReadMappingCoverageSourceAligned extends BoundlessDoubleSource {
	
	ReadMappingCoverageSourceFwd fwd;
	ReadMappingCoverageSourceRev rev;

	private final int halfFragmentSize;
	
	public ReadMappingCoverageSourceAligned(MatchList mls, Chromosome chr, PKSChIPSeqStats stats) {
		// Integer division drops the odd base, so a fragment length of 201 gives a shift of 100.
		this(mls, chr, QuantileNormalization.fromCounts(stats.getCoverageDistributionFwd(chr)),
				QuantileNormalization.fromCounts(stats.getCoverageDistributionRev(chr)),
				stats.getFragmentLength() / 2);
	}
	
	public ReadMappingCoverageSourceAligned(MatchList mls, Chromosome chr, PKSBoundedInputNormalizer fwdQuantileNorm,
			PKSBoundedInputNormalizer revQuantileNorm, int halfFragmentLength) {
		super(chr, 0);
		fwd = new ReadMappingCoverageSourceFwd(mls, chr, fwdQuantileNorm);
		rev = new ReadMappingCoverageSourceRev(mls, chr, revQuantileNorm);
		
		this.halfFragmentSize = halfFragmentLength;
	}
	
	@Override
	public void arrayCopyInner(int position, double[] dest, int offset,
			int length) {
		
		// Reverse counts need their own buffer, because writing them into dest would overwrite the
		// forward counts before they are summed.
		double[] destRev = new double[length];
		
		// The 5' ends will be shifted back by halfFragmentLength,
		// and the 3' ends will also be shifted halfFragmentLength,
		// but in the opposite direction. The current position will thus be
		// an average coincidence of the fwd and rev ends.
		//
		// We compute shifted fwd and rev strand measurements, and add them.
		fwd.arrayCopy(position - halfFragmentSize, dest, offset, length);
		// Each strand is normalized by its own quantile normalizer before the sum. With
		// halfFragmentSize 100 and position 1000, forward starts are read from 900 and reverse
		// ends from 1100.
		rev.arrayCopy(position + halfFragmentSize, destRev, 0, length);
		
		for (int i = 0; i < length; i++) {
			dest[offset+i] += destRev[i];
		}
	}
}
