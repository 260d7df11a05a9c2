/*
 * Builds DNA multiple aligners: the gap settings and executor go straight into a new MultiAligner,
 * which scores residues with the default DNA score model from ModelTools.
 */
package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.clc.algorithms.alignment.multi.MultiAlignerFactoryFacade;
import com.zalvevio.api.clc.algorithms.alignment.multi.MultiAlignerInterface;
import com.zalvevio.base.algo.alignment.scoring.ModelTools;

public class MultiAlignerFactoryImpl extends MultiAlignerFactoryFacade{

    public MultiAlignerInterface createDNAMultiAligner(int gapFirstScore, int gapExtensionScore, int maxEndGap, boolean endGapsAreExtensions, CallableExecutor objectModificationExecutor) {
        
        // Each call creates a new aligner; nothing is cached.
        return new MultiAligner(ModelTools.getDefDnaScore(), gapFirstScore, gapExtensionScore, maxEndGap, endGapsAreExtensions, objectModificationExecutor);
    }
    
}
