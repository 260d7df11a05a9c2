/*
 * Represents one distinct reference sequence together with every chain and segment id that shares
 * it. A ReferenceSegmentBuilder starts from the first sequence, accepts further sequences with the
 * same string, and checks that their segment type and motif position agree. The build call then
 * fixes the identifier. All fields are final, and the symbol array is fetched once in the
 * constructor.
 */
package com.zalvevio.genomics.base.immune.references;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireException;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.ReferenceSegment;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;

public class ReferenceSegmentImpl implements ReferenceSegment {

	/* Immutable */

	/** Identifier is equivalent to index in a collection of ReferenceSegmentImpl */
	private final int identifier;
	private final BasicSequence sequence;
	private final SegmentType segmentType;
	/**
	 * Maps each chain to its segment ids for this sequence. One chain can hold several ids, and a
	 * repeated id is kept twice.
	 */
	private final Map<Chain, List<String>> chainAndIds;
	/**
	 * This is present only when the segment type says it should have a motif position. For J
	 * segments it is already shifted by 3.
	 */
	private final OptionalInt motifPos;
	/**
	 * Cached once, and the getter returns this same array, so callers must not write into it.
	 */
	private final byte[] sequenceAsSymbols;

	private ReferenceSegmentImpl(ReferenceSegmentBuilder builder) {
		identifier = builder.identifier;
		sequence = builder.sequence;
		segmentType = builder.segmentType;
		// The map view cannot be changed, but the id lists inside it are the builder's own lists.
		chainAndIds = Collections.unmodifiableMap(builder.chainAndIds);
		motifPos = builder.motifPos;
		sequenceAsSymbols = sequence.getSymbols();
	}

	@Override
	public BasicSequence getSequence() {
		return sequence;
	}

	@Override
	public SegmentType getSegmentType() {
		return segmentType;
	}

	public Set<Chain> getChains() {
		return chainAndIds.keySet();
	}

	@Override
	public List<String> getSegmentIds(Chain chain) {
		List<String> segmentIds = chainAndIds.get(chain);
		if (segmentIds == null) {
			// Callers should take chains from getChains(), because any other chain throws.
			throw new IllegalStateException("Reference segment is not for chain " + chain);
		}
		return segmentIds;
	}

	@Override
	public OptionalInt getMotifPos() {
		return motifPos;
	}

	public int getLength() {
		return sequence.getLength();
	}

	public byte[] getSequenceAsSymbols() {
		return sequenceAsSymbols;

	}

	public int getIdentifier() {
		return identifier;
	}

	@Override
	public String toString() {
		return "ReferenceSegment [identifier=" + identifier + ", segmentType=" + segmentType + ", chainNamesAndIds=" + chainAndIds + "]";
	}

	public static class ReferenceSegmentBuilder {
		private final BasicSequence sequence;
		private final SegmentType segmentType;
		private final Map<Chain, List<String>> chainAndIds;
		private final OptionalInt motifPos;
		private int identifier;

		/**
		 * The type and motif position are taken from the first sequence. add() then records its
		 * chain and id, re-checking that sequence against itself.
		 */
		public ReferenceSegmentBuilder(BasicSequence segment) throws ImmuneRepertoireException {
			sequence = segment;
			segmentType = ReferenceSegmentAnnotationTools.getSegmentType(segment);
			if (segmentType.shouldHaveMotifPos()) {
				motifPos = OptionalInt.of(getMotifPos(segment));
			} else {
				motifPos = OptionalInt.empty();
			}
			chainAndIds = new HashMap<>();
			add(segment);
		}

		public void add(BasicSequence segment) throws ImmuneRepertoireException {
			// Sequences are matched by their residue string only.
			if (!sequence.getString().equals(segment.getString())) {
				throw new IllegalArgumentException("Trying to add a different sequence to this reference segment");
			}
			// Verifies that segment associated with this ReferenceSegmentBuilder has the right segment type
			SegmentType segmentType = ReferenceSegmentAnnotationTools.getSegmentType(segment);
			if (segmentType != this.segmentType) {
				throw new IllegalArgumentException("Found segment types for the same sequence that do not agree: " + segmentType);
			}
			Chain chain = ReferenceSegmentAnnotationTools.getChain(segment);
			String segmentId = ReferenceSegmentAnnotationTools.getSegmentId(segment);
			List<String> segmentIds = chainAndIds.computeIfAbsent(chain, c -> new ArrayList<>());
			segmentIds.add(segmentId);
			if (segmentType.shouldHaveMotifPos()) {
				int pos = getMotifPos(segment);
				// Every later copy must give the same motif position as the first. A mismatch
				// rejects the whole reference list.
				if (pos != motifPos.getAsInt()) {
					throw new IllegalArgumentException("Found motif positions for the same sequence that do not agree: " + pos + " and " + motifPos.getAsInt());
				}
			}

		}



		// J segment motif positions are shifted by 3
		private int getMotifPos(BasicSequence segment) {
			// get() throws NoSuchElementException when the "MotifPos" feature is missing. For
			// example, a J feature starting at 17 gives 20.
			return ReferenceSegmentAnnotationTools.getMotifPositionFeature(segment).get().getRegion().getFirstPos().getMin() + (segmentType == SegmentType.J ? 3 : 0);
		}

		/**
		 * Each call creates a new segment that wraps the same chain-to-id map.
		 */
		public ReferenceSegmentImpl build(int identifier) {
			this.identifier = identifier;
			return new ReferenceSegmentImpl(this);
		}
	}
}
