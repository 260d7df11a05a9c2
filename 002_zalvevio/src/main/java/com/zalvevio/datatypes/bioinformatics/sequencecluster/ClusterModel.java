package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumerManager;

/** Abstraction of a structure for consuming and processing local alignments.
 */
public interface ClusterModel
extends MatchConsumerManager
{
    /**
     * Access the consumer at the given position.
     * 
     * @param position
     * @return the consumer at position <code>position</code>
     */
    public ScatteredAlignmentConsumer consumerAt( int position ) ;
    
    /**
     * The proxy is the consumer itself. Implementations that reuse one consumer object hand out
     * that shared object here too.
     */
    @Override
    public default MatchConsumer getMatchConsumerProxy( int index )
    {
        return consumerAt( index ) ;
    }
}
