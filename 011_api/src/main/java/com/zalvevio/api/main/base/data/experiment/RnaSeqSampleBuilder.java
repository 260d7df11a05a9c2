/*
 * Builder for an RNA-Seq sample, taking reference sequences and assembly clusters one at a time
 * plus a transcript-level expression sample.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;

public interface RnaSeqSampleBuilder extends ClcObjectExperimentalSampleBuilder<ClcObject, RnaSeqSample>{

	public void addReference(Sequence reference);
	public void addCluster(AssemblySequenceCluster cluster);
	
	public void setTranscriptLevelSample(TranscriptLevelExpressionSample transcriptLevelSample);
	
}
