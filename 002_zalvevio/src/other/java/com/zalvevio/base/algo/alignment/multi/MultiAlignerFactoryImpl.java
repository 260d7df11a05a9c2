/*
 * Creates a DNA multiple aligner. It is an AlignmentEngine that uses the default nucleotide
 * scoring and takes the hit count, top N, group size, realignment flag and executor as given.
 */
package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.clc.algorithms.alignment.multi.MultiAlignerFactoryFacade;
import com.zalvevio.api.clc.algorithms.alignment.multi.MultiAlignerInterface;
import com.zalvevio.base.algo.alignment.NucleotideScoring;

public class MultiAlignerFactoryImpl extends MultiAlignerFactoryFacade {
	public static final int UNOBFUSCATED = 0;

	@Override
	public MultiAlignerInterface createDNAMultiAligner(int aHelperHits, int aTopN, int aGroupSize,
			boolean doRealignment, CallableExecutor callableExecutor) {
		return new AlignmentEngine(NucleotideScoring.getDefault(),aHelperHits,aTopN,aGroupSize, doRealignment,callableExecutor);
	}

}
