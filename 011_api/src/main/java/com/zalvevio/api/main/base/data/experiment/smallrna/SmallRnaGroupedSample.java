/*
 * Joins an experimental sample whose rows are assembly sequence clusters with being a source of
 * those clusters; it adds nothing else.
 */
package com.zalvevio.api.main.base.data.experiment.smallrna;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.main.base.data.experiment.ClcObjectExperimentalSample;

public interface SmallRnaGroupedSample extends ClcObjectExperimentalSample<AssemblySequenceCluster>, AssemblySequenceClusterSource
{
}
