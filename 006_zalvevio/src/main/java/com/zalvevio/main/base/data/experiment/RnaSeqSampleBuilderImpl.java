/*
 * Collects reference sequences and assembly clusters as row objects for an RNA-seq sample, then
 * turns them into that sample when finish is called. The builder starts from a new
 * RnaSeqSampleImpl(0) held in the inherited sample field. Rows go through addRowObject until
 * flushToSample produces the result, while the transcript-level sample is set on the sample object
 * directly.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.main.base.data.experiment.RnaSeqSample;
import com.zalvevio.api.main.base.data.experiment.RnaSeqSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.TranscriptLevelExpressionSample;

class RnaSeqSampleBuilderImpl
    extends AbstractClcObjectExperimentalSampleBuilder<ClcObject, RnaSeqSampleImpl, RnaSeqSample>
    implements RnaSeqSampleBuilder
{
    RnaSeqSampleBuilderImpl()
    {
        super( new RnaSeqSampleImpl( 0 ), true );
    }

    public RnaSeqSampleImpl finish( Activity activity )
        throws InterruptedException
    {
        return flushToSample( activity );
    }

    public void addReference( Sequence s )
    {
        addRowObject( s );
    }

    public void addCluster( AssemblySequenceCluster c )
    {
        addRowObject( c );
    }

    public void setTranscriptLevelSample( TranscriptLevelExpressionSample transcriptLevelSample )
    {
        // Bypasses the row objects and writes straight onto the sample being built.
        sample.setTranscriptLevelSample( transcriptLevelSample );
    }
}
