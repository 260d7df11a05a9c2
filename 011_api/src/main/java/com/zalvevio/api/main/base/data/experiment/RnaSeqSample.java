package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ClusterBasedReadMappingObject;

/**
 * A RnaSeqSample represents the general transcriptome sequencing
 * experiments where results can be seen at several levels such as
 * exon, transcript or gene.
 */
public interface RnaSeqSample extends ClcObjectExperimentalSample<ClcObject>, ClusterBasedReadMappingObject {

	public final static String BASE_NAME = "RNA-Seq";
	/**
	 * Built from BASE_NAME, so this gives "RNA-Seq sample". Changing BASE_NAME changes both names.
	 */
	public final static String OBJECT_NAME = BASE_NAME + " sample";
}
