/*
 * Checks the reference choices in RnaSeqParameters and puts each problem as a message into the
 * given target instead of throwing, so one call can report several problems. Which checks run
 * depends on the reference type.
 */
package com.zalvevio.api.genomics.base.rnaseq.support;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqParameters;

import java.util.List;

public class RnaSeqValidation {

	public static void validateReference(RnaSeqParameters parameters, ApplicationContext applicationContext,
			Target<String> problems) {
		RnaSeqInterpreter.ReferenceType referenceType = parameters.getReferenceType();

		List<ClcObject> referenceObjects = parameters.getReferences(applicationContext);
		// Derived from the chosen reference objects and used as the genome that both tracks must
		// be compatible with.
		Genome referenceGenome = Genome.getReferenceGenome(referenceObjects);

		Track<?> geneTrack = parameters.getGeneTrack(applicationContext);
		Track<?> mRnaTrack = parameters.getMrnaTrack(applicationContext);

		switch (referenceType) {
		case GENOME_ANNOTATED_ONLY_WITH_GENES:
			// The break skips the compatibility check, which would otherwise dereference the
			// missing track.
			if (geneTrack == null) {
				problems.put("Gene track should be selected");
				break;
			}
			if (!geneTrack.getGenome().isCompatible(referenceGenome)) {
				problems.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
			}
			break;
		case GENOME_ANNOTATED_WITH_GENES_AND_TRANSCRIPTS:
			// Both tracks are required; if either is missing, only this message is reported.
			if (geneTrack == null || mRnaTrack == null) {
				problems.put("Gene and Transcript track should be selected");
				break;
			}

			if (!geneTrack.getGenome().isCompatible(referenceGenome)) {
				problems.put("Gene track genome is not compatible with reference genome");
			}
			if (!mRnaTrack.getGenome().isCompatible(referenceGenome)) {
				problems.put("Transcript track genome is not compatible with reference genome");
			}

			// Beyond compatibility, the gene track must be of type GENE in this case; the
			// genes-only case does not check the type.
			if (!FeatureTrackType.GENE.equals(geneTrack.getTrackType())) {
				problems.put("A gene track should be selected when you select a transcript track");
			}
			break;
		// Any other reference type passes without checks.
		default:
			break;
		}
	}
}
