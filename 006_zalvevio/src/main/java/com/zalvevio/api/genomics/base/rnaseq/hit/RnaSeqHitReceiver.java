package com.zalvevio.api.genomics.base.rnaseq.hit;

import com.zalvevio.api.genomics.base.rnaseq.RnaSeqOutputHandler;

/**
 *
 * This abstract interface allows an implementation to receive RNA-Seq output hits
 * and handle them as appropriate.
 *
 */
public interface RnaSeqHitReceiver extends RnaSeqOutputHandler {
    
    /**
     * Called on each observed hit
     */ 
    public void onHit(RnaSeqHit hit);
    
}
