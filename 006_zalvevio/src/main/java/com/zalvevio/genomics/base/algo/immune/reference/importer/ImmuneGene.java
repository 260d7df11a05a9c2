/*
 * Turns one immune receptor gene segment from a reference file into a named sequence with
 * annotations in a SequenceConsumer. Callers fill a Builder field by field and may derive the
 * motif position from the sequence with calculateMotifPos. finish then checks that every field was
 * set and builds the segment id from the type, id and allele. The resulting immutable ImmuneGene
 * gives its chain, segment type and motif position to the reading code, and writes its name,
 * annotations and motif feature through addTo.
 */
package com.zalvevio.genomics.base.algo.immune.reference.importer;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.ReceptorType;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.util.OptionalInt;

class ImmuneGene {
	private final Chain chain;
	private final SegmentType segmentType;
	private final String segmentId;
	/**
	 * Empty for segment types without a motif; when present it is a position in the full sequence,
	 * not in its coding part.
	 */
	private final OptionalInt motifPos;
	
	private ImmuneGene (Chain chain, SegmentType segmentType, String segmentId, OptionalInt motifPos) {
		this.chain = chain;
		this.segmentType = segmentType;
		this.segmentId = segmentId;
		this.motifPos = motifPos;
	}
	
	Chain getChain() {
		return chain;
	}
	
	SegmentType getSegmentType() {
		return segmentType;
	}
	
	OptionalInt getMotifPos() {
		return motifPos;
	}
	
	/**
	 * Joins the chain name and the segment id with a dash, so a chain named TRB and segment id
	 * V-12*01 give TRB-V-12*01.
	 */
	String toGeneName() {
		return String.format("%s-%s", chain.getName(), segmentId);
	}
	
	/**
	 * Sends the gene name first, then the SegmentId, Segment type and Chain annotations, and, only
	 * when a motif position exists, a MotifPos feature spanning that single position.
	 */
	void addTo(SequenceConsumer consumer) {
		consumer.consumeName(toGeneName());
		consumer.consumeAnnotation("SegmentId", segmentId);
		consumer.consumeAnnotation("Segment type", segmentType.getSymbol());
		consumer.consumeAnnotation("Chain", chain.getName());
		if (motifPos.isPresent()) {
			int pos = motifPos.getAsInt();
			Region motifRegion = new Region(pos, pos);
			Feature motifFeature = new Feature("MotifPos", motifRegion);
			consumer.consumeFeature(motifFeature);	
		}
	}
	
	static class Builder {
		private Chain chain;
		private SegmentType segmentType;
		private String segmentTypeAsString; //only used when the receptor type is BCR and segment type is C, otherwise segmentType.getSymbol() is used
		private String id;
		private String allele;
		/**
		 * Null means not yet set, which finish rejects, while an empty OptionalInt means
		 * explicitly no motif.
		 */
		private OptionalInt motifPos = null;
		
		Builder chain(Chain chain) {
			this.chain = chain;
			return this;
		}
		
		Chain getChain() {
			return chain;
		}
		
		Builder segmentType(SegmentType segmentType, String segmentTypeAsString) {
			this.segmentType = segmentType;
			this.segmentTypeAsString = segmentTypeAsString;
			return this;
		}
		
		SegmentType getSegmentType() {
			return segmentType;
		}
		
		Builder id(String id) {
			this.id = id.trim();
			return this;
		}
		
		String getId() {
			return id;
		}
		
		Builder allele(String allele) {
			this.allele = allele.trim();
			return this;
		}
		
		/**
		 * Compute the position of the motif in the full sequence  
		 * @param sequence the full sequence
		 * @param codonStart one-indexed start of the coding part of the sequence
		 * @return true if the calculation succeeded and false otherwise
		 */
		boolean calculateMotifPos(String sequence, int codonStart) {
			// Bases before codonStart are skipped, so codonStart 3 drops the first two; a
			// codonStart one past the end gives an empty coding part and returns false.
			String codingSequence = sequence.substring(codonStart - 1); //codonStart is one indexed
			if (codingSequence == null || codingSequence.isBlank()) {
				return false;
			}
			if (segmentType == null) {
				throw new IllegalStateException("Type needs to be set before calculating the motif");
			}
			// Segment types without a motif succeed with an empty position, so finish accepts
			// them.
			if (!segmentType.shouldHaveMotifPos()) {
				motifPos = OptionalInt.empty();
				return true;
			}
			OptionalInt motifPosFromCodingSequence = getMotifPos(segmentType,  codingSequence);
			if (motifPosFromCodingSequence.isPresent()) {
				// Shifts the coding-part position by the codonStart - 1 bases skipped earlier,
				// e.g. 10 in the coding part with codonStart 3 becomes 12 in the full sequence.
				motifPos = OptionalInt.of(motifPosFromCodingSequence.getAsInt() + codonStart - 1);
				return true;
			} else {
				// The motif stays unset here, so finish fails unless a position is supplied
				// through motifPos.
				return false;
			}	
		}
			
		Builder motifPos(OptionalInt motifPos) {
			this.motifPos = motifPos;
			return this;
		}
		
		Builder motifPos(int motifPos) {
			return motifPos((OptionalInt.of(motifPos)));
		}
		
		Builder motifPos(String motifPos) {
			// A blank value means no motif; whitespace around a number is not trimmed, so
			// Integer.parseInt rejects " 12".
			if (motifPos.isBlank()) {
				return motifPos(OptionalInt.empty());
			}
			try {
				return motifPos(Integer.parseInt(motifPos));
			} catch (NumberFormatException e) {
				// Thrown as a parse exception so that the header consumer can prefix it with the
				// offending header line.
				throw new ImmuneFastaReader.ImmuneParseException("Invalid motif position " + motifPos);
			}
		}
		
		ImmuneGene finish() {
			
			// Fields are checked in a fixed order, so the exception names the first unset field in
			// that order.
			if (chain == null) { throw new IllegalStateException("Chain needs to be set"); }
			if (segmentType == null) { throw new IllegalStateException("Type needs to be set"); }
			if (id == null) { throw new IllegalStateException("Id needs to be set"); }
			if (allele == null) { throw new IllegalStateException("Allele needs to be set"); }
			if (motifPos == null) { throw new IllegalStateException("Motif position needs to be set"); }
				
			// An explicitly empty position is still rejected for segment types that require a
			// motif.
			if (segmentType.shouldHaveMotifPos() && motifPos.isEmpty()) {
				throw new IllegalStateException("Cannot add to a sequence consumer without a motif position");				
			}
			
			StringBuilder segmentIdBuilder = new StringBuilder();
			
			if (chain.getReceptorType() == ReceptorType.BCR && segmentType == SegmentType.C) {
				//BCR constant segments keep their full type name (e.g. IGH-G1, IGH-G2)
				segmentIdBuilder.append(segmentTypeAsString);
			} else {
				segmentIdBuilder.append(segmentType.getSymbol());
			}
			// A blank id or allele is left out together with its separator, so type V, id 12 and
			// allele 01 give V-12*01, while an empty allele gives V-12.
			if (!id.isBlank()) {
				segmentIdBuilder.append("-").append(id);
			}
			if (!allele.isBlank()) {
				segmentIdBuilder.append("*").append(allele);
			}
			String segmentId = segmentIdBuilder.toString();
			
			return new ImmuneGene(
					chain,
					segmentType,
					segmentId,
					motifPos);
		}
		
		@Override
		public String toString() {
			return "Builder [chain=" + chain + ", type=" + segmentType + ", id=" + id + ", allele=" + allele + ", motifPos="
					+ motifPos + "]";
		}
		
	}
	
	//motif position within the given sequence, empty for segment types without a motif
	private static OptionalInt getMotifPos(SegmentType segmentType, String sequence) {
		// Only V and J look for a motif through MotifFinder; D and C always give empty, and any
		// other segment type is rejected.
		switch(segmentType) {
			case V:
				return MotifFinder.getVMotifPosition(sequence);
			case J:
				return MotifFinder.getJMotifPosition(sequence);
			case D:
			case C:
				return OptionalInt.empty();
			default:
				throw new IllegalArgumentException("Unrecognized segment type " + segmentType);
		}
	}
}
