/*
 * Extends the BlastParameters and Commandable contracts with a thread count, a minimum word size
 * and a best-hit flag.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.interfaces;

public interface LocalBlastParameters extends BlastParameters, Commandable {



    void setNumberOfThreads(int threads);

    int getNumberOfThreads();





    int getMinimumWordSize();





    boolean getUseBestHit();





    void setUseBestHit(boolean useBestHit);

}
