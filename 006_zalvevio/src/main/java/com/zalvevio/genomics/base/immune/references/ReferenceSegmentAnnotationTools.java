/*
 * Reads the annotations a reference segment sequence carries: the "Segment type", "Chain" and
 * "SegmentId" string annotations and the "MotifPos" feature. Type and chain strings are parsed by
 * their enums' fromString methods, which may throw ImmuneRepertoireException.
 */
package com.zalvevio.genomics.base.immune.references;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireException;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.util.Optional;

public final class ReferenceSegmentAnnotationTools {

	private ReferenceSegmentAnnotationTools() { }


	public static SegmentType getSegmentType(BasicSequence segment) throws ImmuneRepertoireException {
		// The annotation value is cast, so a non-String value throws ClassCastException.
		String segmentTypeString = (String) segment.getAnnotation("Segment type");
		return SegmentType.fromString(segmentTypeString);
	}

	public static Chain getChain(BasicSequence segment) throws ImmuneRepertoireException {
		String chainAsString = (String) segment.getAnnotation("Chain");
		return Chain.fromString(chainAsString);
	}

	public static String getSegmentId(BasicSequence segment) {
		return (String) segment.getAnnotation("SegmentId");
	}

	public static Optional<Feature> getMotifPositionFeature(BasicSequence segment) {
		// Feature names are compared exactly. The result is empty when no such feature exists, and
		// if there are several, any one of them is returned.
		return segment.getFeatures().stream().filter(f -> f.getName().equals("MotifPos")).findAny();
	}
}
