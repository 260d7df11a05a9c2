/*
 * Hands out the two annotations of one read pair and stamps both with one pair id, drawn from
 * PersistenceUtil.getNextId() when the builder is constructed. Calls to one builder must follow an
 * order: at most two succeed, only one of them may be the left read, and after the second call one
 * of them must be the left read.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotationBuilder;

/**
 * Implemetation of the {@link PairedEndAnnotationBuilder} interface.
 *
 */
final class PairedEndAnnotationBuilderImpl implements PairedEndAnnotationBuilder {

	private final String pairId;
	private int createCount;
	private boolean leftSet;

	PairedEndAnnotationBuilderImpl() {
		pairId = PersistenceUtil.getNextId();
	}

	/**
	 * Distance is passed as -1 here. Example: isLeft false and then true succeeds; false and then
	 * false throws on the second call; true and then true throws on the second call before the
	 * counter advances; a third call throws because createCount is already 2.
	 */
	public PairedEndAnnotation createPairedEndAnnotation(int mainStart, int mainEnd, int matchCount, boolean isLeft, boolean reversed, int referenceNr, String referenceName, int referenceLength) throws IllegalStateException {
		if (createCount > 1) {
			throw new IllegalStateException("The first paired end annotation has already been created");
		}
		if (leftSet && isLeft) {
			throw new IllegalStateException("Both paired end annotations cannot have left read set");
		}
		leftSet |= isLeft;
		createCount++;
		if (!leftSet && createCount == 2) {
			throw new IllegalStateException("One of the paired end annotations must have left read set to true");
		}
		return new PairedEndAnnotationImpl(mainStart, mainEnd, matchCount, isLeft, reversed, -1, referenceNr, referenceName, referenceLength, pairId);
	}
}
