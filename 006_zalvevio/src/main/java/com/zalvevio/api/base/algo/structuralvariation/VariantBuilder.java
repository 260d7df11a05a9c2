/*
 * Fluent builder that collects the fields of a StructuralVariant. Callers set the region and type,
 * add breakpoints or merge earlier variants, and then call done. done fails unless both region and
 * type are set. The lists and arrays are handed to the new variant without copying, so they stay
 * shared with this builder.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.algo.structuralvariation.signature.SignatureUnalignedEnd;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.List;

public final class VariantBuilder {
	
	private Region r;
	private StructuralVariantFeatureTypes type;
	private byte[] repeatSequence;
	private byte[] variantSequence;
	private byte[] referenceSequence;
	private String note;
	private int numberOfReads;
	private int numberOfSignatures;
	private double ratio;
	private List<Double> scores;
	
	private List<Integer> leftBreakpoints;
	private List<Integer> rightBreakpoints;
	/**
	 * Starts at 1.0 because each added breakpoint or merged variant multiplies into it.
	 * Breakpoints with complexity 0.5 and 0.8 give 0.4.
	 */
	private double complexity = 1.0;
	
	public VariantBuilder setRegion(Region region) {
		this.r = region;
		return this;
	}

	/**
	 * Same effect as setRegion.
	 */
	public VariantBuilder set(Region region) {
		this.r = region;
		return this;
	}
	
	public VariantBuilder setNumberOfReads(int numberOfReads) {
		this.numberOfReads = numberOfReads;
		return this;
	}
	
	/**
	 * A null repeat leaves any earlier repeat sequence in place.
	 */
	public VariantBuilder setRepeat(RepeatFinder.Repeat repeat) {
		if(repeat != null) {
			repeatSequence = repeat.sequence();
		}
		return this;
	}
		
	public VariantBuilder setVariantSequence(byte[] variant) {
		this.variantSequence = variant;
		return this;
	}

	public VariantBuilder ofType(StructuralVariantFeatureTypes type) {
		this.type = type;
		return this;
	}
	
	public VariantBuilder setReferenceSequence(byte[] reference) {
		this.referenceSequence = reference;
		return this;
	}

	public VariantBuilder setNote(String note) {
		this.note = note;
		return this;
	}
	
	public VariantBuilder setRatio(double ratio) {
		this.ratio = ratio;
		return this;
	}
	
	public StructuralVariant done() {
		if(type == null || r == null) {
			throw new IllegalStateException("Region or type is not set.");
		}
		return new StructuralVariant(r, type, variantSequence, referenceSequence, repeatSequence, note, numberOfSignatures, numberOfReads, ratio,leftBreakpoints,rightBreakpoints,scores,complexity);
	}
	
	public VariantBuilder setNumberOfSignatures(int numberOfSignatures) {
		this.numberOfSignatures = numberOfSignatures;
		return this;
	}

	/**
	 * Creates the score list on first use; repeated calls append to the same list.
	 */
	public VariantBuilder addMappingScores(List<Double> score) {
		if(scores == null) scores = CreateList.of();
		scores.addAll(score);
		return this;
	}
	
	/**
	 * Records the lowest start position of the breakpoint's region. Duplicates are kept.
	 */
	private VariantBuilder addLeftBreakpoint(SignatureUnalignedEnd breakpoint) {
		if(leftBreakpoints == null) leftBreakpoints = CreateList.of();
		leftBreakpoints.add(breakpoint.getRegion().getFirstPos().getMin());
		return this;
	}
	
	private VariantBuilder addRightBreakpoint(SignatureUnalignedEnd breakpoint) {
		if(rightBreakpoints == null) rightBreakpoints = CreateList.of();
		rightBreakpoints.add(breakpoint.getRegion().getFirstPos().getMin());
		return this;
	}
	
	/**
	 * Sorts the breakpoint into the left or right list by isLeftBreakPoint after folding its
	 * complexity into the product.
	 */
	public VariantBuilder addBreakpoint(SignatureUnalignedEnd breakpoint) {
		complexity *= breakpoint.getComplexity();
		if(breakpoint.isLeftBreakPoint()) {
			return addLeftBreakpoint(breakpoint);
		}
		return addRightBreakpoint(breakpoint);
	}
	
	/**
	 * Appends the given variant's breakpoints and scores to this builder's lists and multiplies
	 * its complexity in.
	 */
	public VariantBuilder addVariant(StructuralVariant variant) {
		leftBreakpoints = add(variant.getLeftBreakPoint(), leftBreakpoints);
		rightBreakpoints = add(variant.getRightBreakPoint(), rightBreakpoints);
		scores = add(variant.getMappingScores(), scores);
		complexity *= variant.getComplexity();
		return this;
	}

	/**
	 * The first argument holds the items to append and the second is the builder's own list. If
	 * the first is null, the builder's list is returned unchanged, even when it is null. Otherwise
	 * the builder's list is created when missing, the items are appended, and that list is
	 * returned.
	 */
	private <T extends Number> List<T> add(List<T> oldlist,List<T> newlist) {
		if(oldlist == null) return newlist;
		if(newlist == null) newlist = CreateList.of();
		newlist.addAll(oldlist);
		return newlist;
	}
	
}
