/*
 * Supplies the standard GFF3 view of a feature to Gff3Converter. The ID is the first value of the
 * ID annotation, the parents are every Parent value converted with toString, and ID, type, source,
 * Parent and score are reported as the tags to skip.
 */
package com.zalvevio.baseimplementation.exportplugins.gff3;

import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implementation of the {@link Gff3Converter} for the GFF3 format.
 */
final class StandardConverter extends Gff3Converter {
	private static final Set<String> SKIPPED_ANNOTATIONS = Collections.unmodifiableSet(
			CreateSet.of(
					"ID",
					"type",
					"source",
					"Parent",
					"score"
			));

	@Override
	String getIdAttribute(final Feature feat) {
		final Object[] ids = feat.getAnnotation("ID");
		if(!Null.isEmpty(ids)) {
			// Extra IDs are reported as a problem rather than rejected, so each feature keeps
			// exactly one ID.
			if(ids.length > 1) {
				logProblem(ProblemType.MULTIPLE_IDS, "Multiple IDs found for feature " + feat.getName() + ". Discarding all but the first.");
			}

			return ids[0].toString();
		}else{
			return "";
		}
	}

	@Override
	Set<String> getSkippedTags() {
		return SKIPPED_ANNOTATIONS;
	}

	@Override
	List<String> getParentTags(final Feature feat) {
		Object[] parents = feat.getAnnotation("Parent");
		return Arrays.stream(parents).map(obj -> obj.toString()).collect(Collectors.toList());
	}
}
