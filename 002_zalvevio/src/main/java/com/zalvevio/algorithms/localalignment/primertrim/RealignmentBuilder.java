/*
 * Collects one trimmer per child of a single ScatteredLocalAlignment and realigns the alignment
 * with them. setAlignment must come first, since it allocates the trimmer array by child count and
 * clears the unaligned flag; addTrimmer then fills the slots and realign produces the result.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.clc.algorithms.localalignment.unalign.BasicLocalAlignmentTrimmer;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.BasicLocalAlignmentTrimmerWithAnnotations;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.FeatureFactory;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.Realigner;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

final class RealignmentBuilder {

	private ScatteredLocalAlignment alignment;
	private BasicLocalAlignmentTrimmerWithAnnotations[] trimmers;
	private final FeatureFactory featureFactory;
	/**
	 * Set once any child's trim points are null; realign then returns null and the alignment is
	 * dropped.
	 */
	private boolean unaligned;

	public RealignmentBuilder(FeatureFactory featureFactory) {
		this.featureFactory=featureFactory;
	}

	public void setAlignment(ScatteredLocalAlignment alignment) {
		this.unaligned=false;
		this.alignment=alignment;
		trimmers=new BasicLocalAlignmentTrimmerWithAnnotations[alignment.getChildLocalAlignmentCount()];
	}

	 public ScatteredLocalAlignment getAlignment() {
		return alignment;
	}

	public void addTrimmer(int childIdx,LocalCursor c,TrimPointsWithAnnotations trimPoints) {
		// A null trim means the child's read vanished, so the whole alignment is marked unaligned
		// instead of storing a trimmer.
		if (trimPoints == null) {
			 unaligned=true;
		}else {
			BasicLocalAlignmentTrimmer trimmer = new BasicLocalAlignmentTrimmer(
					c, trimPoints.getTrimPoints(), alignment
					.getChildLocalAlignment(childIdx));
			trimmers[childIdx] = BasicLocalAlignmentTrimmerWithAnnotations.of(trimmer,
					trimPoints.getAnnotations());
		}

	}

	public ScatteredLocalAlignment realign() {
		return unaligned ? null : new Realigner(alignment, trimmers,featureFactory).getScatteredLocalAlignment();
	}

}
