package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSample;

/**
 * Results of a MicroRNA Annotator run, holding the quantification results as well as statistics.
 */
public class MicroRnaAnnotatorResults {
	/**
	 * All four references are stored as given, with no null checks, so each getter returns null if
	 * null was passed to the constructor.
	 */
	private final SmallRnaMatureSample smallRnaMatureSample;
	private final SmallRnaReferenceSample customDatabaseReferenceSample;
	private final NucleotideSequenceList unmappedReads;
	private final ReportCompositeElement mapAndAnnotateSection;

	/**
	 *
	 * @param smallRnaMatureSample MicroRNA read count results
	 *
	 * @param customDatabaseReferenceSample read count results for the custom database
	 *
	 * @param unmappedReads the reads that did not map to the database
	 *
	 * @param mapAndAnnotateSection statistics on the mapping process
	 */
	public MicroRnaAnnotatorResults(final SmallRnaMatureSample smallRnaMatureSample,
			final SmallRnaReferenceSample customDatabaseReferenceSample,
			final NucleotideSequenceList unmappedReads,
			final ReportCompositeElement mapAndAnnotateSection) {
		this.smallRnaMatureSample = smallRnaMatureSample;
		this.customDatabaseReferenceSample = customDatabaseReferenceSample;
		this.unmappedReads = unmappedReads;
		this.mapAndAnnotateSection = mapAndAnnotateSection;
	}

	public SmallRnaMatureSample getSmallRnaMatureSample() {
		return smallRnaMatureSample;
	}

	public SmallRnaReferenceSample getCustomDatabaseReferenceSample() {
		return customDatabaseReferenceSample;
	}

	public ReportCompositeElement getMapAndAnnotateSection() {
		return mapAndAnnotateSection;
	}

	/**
	 * Returns the same list instance given to the constructor, so changes made through it are seen
	 * by every holder of this result.
	 */
	public NucleotideSequenceList getUnmappedReads() {
		return unmappedReads;
	}
}
