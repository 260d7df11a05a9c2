/*
 * Holds the annotation names used for immune reference segments, and registers the chain and
 * segment type names with the known-name and key registries.
 */
package com.zalvevio.api.genomics.base.immune.references;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceAnnotationKeys;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceKnownAnnotationNames;

public class ReferenceSegmentAnnotations {

	public static final String MOTIF_POS = "MotifPos";

	public static final String SEGMENT_TYPE = "Segment type";

	public static final String CHAIN = "Chain";

	public static final String SEGMENT_ID = "SegmentId";

	private static boolean hasBeenRegsitered = false;

	public static void registerAnnotations() {
		// The static flag makes repeat calls do nothing, so the registration runs once while the
		// class stays loaded.
		if (!hasBeenRegsitered) {

			var registeredChain = SequenceKnownAnnotationNames.registerReturn(CHAIN);
			SequenceAnnotationKeys.registerKeyAndName(CHAIN, registeredChain);

			var registeredSegmentType = SequenceKnownAnnotationNames.registerReturn(SEGMENT_TYPE);
			SequenceAnnotationKeys.registerKeyAndName(SEGMENT_TYPE, registeredSegmentType);

			hasBeenRegsitered = true;
		}

	}

}
