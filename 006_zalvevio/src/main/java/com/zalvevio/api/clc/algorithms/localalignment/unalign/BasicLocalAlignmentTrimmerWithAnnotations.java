/*
 * Pairs a BasicLocalAlignmentTrimmer with key-value annotations, which Realigner attaches to each
 * feature it makes from that trimmer's cut regions. The one-argument factory supplies an empty
 * list, so that path never gives null annotations.
 */
package com.zalvevio.api.clc.algorithms.localalignment.unalign;

import com.zalvevio.api.free.datatypes.ClcKeyValue;

import java.util.Collections;
import java.util.List;

public class BasicLocalAlignmentTrimmerWithAnnotations {

	private final BasicLocalAlignmentTrimmer trimmer;
	private final List<ClcKeyValue> annotations;
	
	private BasicLocalAlignmentTrimmerWithAnnotations(BasicLocalAlignmentTrimmer trimmer, List<ClcKeyValue> annotations) {
		this.trimmer = trimmer;
		this.annotations = annotations;
	}
	
	/**
	 * The list is stored as given, so later changes to it show through getAnnotations.
	 */
	public static BasicLocalAlignmentTrimmerWithAnnotations of(BasicLocalAlignmentTrimmer trimmer, List<ClcKeyValue> annotations) {	
		return new BasicLocalAlignmentTrimmerWithAnnotations(trimmer, annotations);
	}
	
	public static BasicLocalAlignmentTrimmerWithAnnotations of(BasicLocalAlignmentTrimmer trimmer) {
		return of(trimmer, Collections.<ClcKeyValue>emptyList());
	}
	
	public BasicLocalAlignmentTrimmer getTrimmer() {
		return trimmer;
	}
	
	public List<ClcKeyValue> getAnnotations() {
		return annotations;
	}
}
