/*
 * Holds one detected structural variant and converts it for output. VariantBuilder creates it
 * through the package-private constructor. asFeature turns it into an annotated Feature. asVariant
 * turns it into a single MappingVariant, but only when it is a pure insertion or deletion.
 * Breakpoint and score lists are kept as passed in and are rendered as sorted, comma-joined text.
 * Instances order by the lowest start position of their region.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.LinkageGroupImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.SequenceAlterationFactory;
import com.zalvevio.api.clc.math.functions.MathTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public final class StructuralVariant implements Serializable, Comparable<StructuralVariant> {
	
	private static final long serialVersionUID = 759357247665167331L;

	private final Region r;
	private final StructuralVariantFeatureTypes type;
	private final byte[] repeatSequence;
	private final byte[] variantSequence;
	private final byte[] referenceSequence;
	private final String note;
	private final int numberOfSignatures;
	private final int numberOfReads;
	private final double ratio;
	private final List<Integer> leftBreakpoints;
	private final List<Integer> rightBreakpoints;
	private final List<Double> mappingScores;
	private final double complexity;
		
	/**
	 * Stores every argument by reference without copying. The arrays and lists stay shared with
	 * the caller, which is normally the VariantBuilder that collected them.
	 */
	StructuralVariant(Region r,StructuralVariantFeatureTypes type,byte[] variantSequence,byte[] referenceSequence,byte[] repeatSequence,String note,
			int numberOfSignatures,int numberOfReads,double ratio,List<Integer> leftBreakpoints,List<Integer> rightBreakpoints,List<Double> scores,
			double complexity) {
		this.r = r;
		this.type = type;
		this.variantSequence = variantSequence;
		this.referenceSequence = referenceSequence;
		this.repeatSequence = repeatSequence;
		this.note = note;
		this.numberOfSignatures = numberOfSignatures;
		this.numberOfReads = numberOfReads;
		this.ratio = ratio;
		this.leftBreakpoints = leftBreakpoints;
		this.rightBreakpoints = rightBreakpoints;
		this.mappingScores = scores;
		this.complexity = complexity;
	}

	/**
	 * The type's getType() value is passed to the Feature constructor twice. Annotations go
	 * through VariantTableColumns.addNote, so null or empty sequences and null strings are left
	 * out, while numeric columns are always written, including zero. The breakpoint and score
	 * strings sort the stored lists as a side effect.
	 */
	public final Feature asFeature() {
		Feature f = new Feature(type.getType(),r,type.getType());
		VariantTableColumns.EVIDENCE.addNote(type.getEvidence(), f);
		VariantTableColumns.LENGTH.addNote(getVariantLength(), f);
		VariantTableColumns.REFERENCE_SEQ.addNote(referenceSequence, f);
		VariantTableColumns.VARIANT_SEQ.addNote(variantSequence, f);
		VariantTableColumns.REPEAT.addNote(repeatSequence, f);
		VariantTableColumns.VARIANT_RATIO.addNote(ratio, f);
		VariantTableColumns.SIGNATURE_COUNT.addNote(numberOfSignatures, f);
		VariantTableColumns.LEFT_BREAKPOINTS.addNote(getLeftBreakPointAsString(), f);
		VariantTableColumns.RIGHT_BREAKPOINTS.addNote(getRightBreakPointAsString(), f);
		VariantTableColumns.MAPPING_SCORES.addNote(getMappingScoresAsString(), f);
		VariantTableColumns.READ_COUNT.addNote(numberOfReads, f);
		VariantTableColumns.COMPLEXITY.addNote(complexity, f);
		return f;		
	}
	
	/**
	 * Returns true only when exactly one of the two sequences is non-empty and the region span is
	 * no longer than the longer sequence. The span is 0 when the first interval is a
	 * BetweenInterval; otherwise it is the bounding interval's max length. For example, an empty
	 * variant sequence with a 12-base reference gives true for a 12-long region and false for a
	 * 15-long one.
	 */
	public boolean isVariantType() {
		final int lenVar = Null.length(variantSequence);
		final int lenRef = Null.length(referenceSequence);
		final int region;
		if(r.iterator().next() instanceof BetweenInterval) {
			region = 0;
		}else {
			region = r.getBoundingInterval().getMaxLength();
		}
		if(region > Math.max(lenVar, lenRef)) return false;
		return (lenVar==0 && lenRef>0) || (lenVar>0 && lenRef==0);
	}
	
	/**
	 * Returns null when isVariantType is false or the factory yields no alteration; otherwise it
	 * returns a one-element array. The alteration starts at the minimum of the region's first
	 * position.
	 */
	public Variant[] asVariant() {
		if(isVariantType()) {
			int startPos = r.getFirstPos().getMin();
						
			SequenceAlteration sequenceAlteration = SequenceAlterationFactory.createHeuristicSequenceAlteration(
					startPos, variantSequence, referenceSequence);
			if(sequenceAlteration == null) return null;
			Variant v = new MappingVariant(sequenceAlteration, LinkageGroupImpl.createLinkageGroupNone());
			v.addAnnotation(VariantTableColumns.EVIDENCE.toString(), type.getEvidence());
			// The repeat annotation is added only when a repeat sequence was set, whereas the
			// ratio, read count and complexity are always added.
			if(repeatSequence != null) {
				v.addAnnotation(VariantTableColumns.REPEAT.toString(), AlphabetTools.convertToString(repeatSequence, AlphabetTools.getDnaAlphabet()));
			}
			v.addAnnotation(VariantTableColumns.VARIANT_RATIO.toString(), ratio);
			v.addAnnotation(VariantTableColumns.READ_COUNT.toString(), numberOfReads);
			v.addAnnotation(VariantTableColumns.COMPLEXITY.toString(), complexity);
			// A ratio below 0.8 counts as heterozygous: 0.5 gives Heterozygous, while 0.8 and
			// above give Homozygous.
			v.setZygosity(ratio < 0.8 ? Zygosity.Heterozygous : Zygosity.Homozygous);
			return new Variant[] { v };
		}
		return null;
	}
	
	/**
	 * Takes the largest of the two sequence lengths and the summed max lengths of all non-between
	 * intervals. For example, a 5-base variant sequence, a null reference and intervals of 3 and 4
	 * give max(5, 0, 7) = 7.
	 */
	public int getVariantLength() {
		int del = variantSequence != null ? variantSequence.length : 0;
		int ins = referenceSequence != null ? referenceSequence.length : 0;
		int region = 0;
		for(Interval i : r) {
			if(!(i instanceof BetweenInterval)) region += i.getMaxLength();
		}
		return MathTools.max(del, ins, region);
	}

	public Region getRegion() {
		return r;
	}

	public String getName() {
		return type.getName();
	}

	public String getType() {
		return type.getType();
	}
	
	public StructuralVariantFeatureTypes getVariantType() {
		return type;
	}

	public byte[] getRepeatSequence() {
		return repeatSequence;
	}

	public byte[] getVariantSequence() {
		return variantSequence;
	}

	public byte[] getReferenceSequence() {
		return referenceSequence;
	}

	public int getNumberOfSignatures() {
		return numberOfSignatures;
	}

	public int getNumberOfReads() {
		return numberOfReads;
	}

	public String getNote() {
		return note;
	}
		
	public String getEvidence() {
		return type.getEvidence();
	}
	
	public double getRatio() {
		return ratio;
	}
	
	/**
	 * Compares only start positions, so two different variants starting at the same position
	 * compare as equal.
	 */
	@Override
	public int compareTo(StructuralVariant o) {
		return r.getFirstPos().getMin() - o.r.getFirstPos().getMin();
	}
	
	public String toString() {
		return "Variant [r=" + r + ", type=" + type + ", note=" + note + "]";
	}
	
	/**
	 * Returns the internal list itself. VariantBuilder.addVariant reads it to merge scores into
	 * another variant.
	 */
	List<Double> getMappingScores() {
		return this.mappingScores;
	}
	
	public String getLeftBreakPointAsString() {
		return convertToString(leftBreakpoints);
	}
	
	public String getRightBreakPointAsString() {
		return convertToString(rightBreakpoints);
	}
	
	public String getMappingScoresAsString() {
		return convertToString(mappingScores);
	}
	
	/**
	 * A null list gives an empty string. Lists with more than one element are sorted in place,
	 * which also reorders any list sharing this reference, and are then joined with commas and no
	 * spaces. For example, [30, 10, 20] becomes "10,20,30".
	 */
	private <T extends Comparable<? super T>> String convertToString(List<T> list) {
		if(list == null) return "";
		if(list.size() > 1) Collections.sort(list);
		StringBuilder sb = new StringBuilder();
		for(Object o : list) {
			if(sb.length() > 0) sb.append(",");
			sb.append(o.toString());
		}
		return sb.toString();
	}
	
	/**
	 * Returns the stored list, not a copy, for merging in VariantBuilder.
	 */
	List<Integer> getLeftBreakPoint() {
		return this.leftBreakpoints;
	}
	
	List<Integer> getRightBreakPoint() {
		return this.rightBreakpoints;
	}
	
	public double getComplexity() {
		return this.complexity;
	}

	
}
