/*
 * Builds a catalogue of immune reference segments from a nucleotide sequence list. Sequences with
 * identical residue strings are merged into one ReferenceSegmentImpl, numbered in first-seen order
 * so that each identifier equals its index in the segment list. A nested map from chain to segment
 * type to segment id indexes the merged segments. A J-segment SCF set is built once at the end of
 * construction. All lookups read these structures, which are not changed after the constructor
 * returns.
 */
package com.zalvevio.genomics.base.immune.references;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireException;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.ImmuneReferences;
import com.zalvevio.api.genomics.base.immune.references.ReferenceSegment;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;
import com.zalvevio.genomics.base.immune.references.ReferenceSegmentImpl.ReferenceSegmentBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImmuneReferencesImpl implements ImmuneReferences {
	/**
	 * Together with J_SCF_START, this sets the J fragment window. For a stored motif position of
	 * 20, the fragment runs from 17 up to 32, or up to the segment length if that is shorter.
	 */
	public static final int J_SCF_LENGTH = 15;
	public static final int J_SCF_START = -3;

	/**
	 * A merged segment is stored once under each chain it belongs to and once under each of its
	 * ids, so several ids can point to the same instance.
	 */
	private final Map<Chain, Map<SegmentType, Map<String, ReferenceSegmentImpl>>> chainSegmentTypeAndIdToReferenceSegment;

	private final List<ReferenceSegmentImpl> referenceSegments;

	private final SCFSet jScfSet;

	public ImmuneReferencesImpl(NucleotideSequenceList segments) throws ImmuneRepertoireException {
		// Because we are making sure that equal sequences occur next to each,
		// insertion order will be important.
		Map<String, ReferenceSegmentBuilder> sequenceToBuilder = new LinkedHashMap<>();
		// A repeated sequence string goes to the existing builder. The builder throws if that
		// copy's segment type or motif position disagrees with the first one seen.
		for (BasicSequence segment : segments.asIoListofBasicSequences()) {
			String sequenceAsString = segment.getString();
			if (!sequenceToBuilder.containsKey(sequenceAsString)) {
				sequenceToBuilder.put(sequenceAsString, new ReferenceSegmentBuilder(segment));
			} else {
				sequenceToBuilder.get(sequenceAsString).add(segment);
			}
		}

		chainSegmentTypeAndIdToReferenceSegment = new HashMap<>();
		referenceSegments = new ArrayList<>();
		int index = 0;
		// The running index makes each identifier equal to the segment's position in
		// referenceSegments, which getReferenceSegment(int) relies on.
		for (ReferenceSegmentBuilder builder : sequenceToBuilder.values()) {
			ReferenceSegmentImpl refSeg = builder.build(index++); // Identifier for
																// ReferenceSegment
			referenceSegments.add(refSeg);
			for (Chain chain : refSeg.getChains()) {
				Map<SegmentType, Map<String, ReferenceSegmentImpl>> chainMap = chainSegmentTypeAndIdToReferenceSegment.computeIfAbsent(chain, c -> new HashMap<>());
				for (String segmentId : refSeg.getSegmentIds(chain)) {
					Map<String, ReferenceSegmentImpl> segmentTypeMap = chainMap.computeIfAbsent(refSeg.getSegmentType(), t -> new HashMap<>());
					segmentTypeMap.put(segmentId, refSeg);
				}
			}

		}
		// This must run after every segment has been built. With no J segments, the set is empty.
		jScfSet = SCFSet.build(getSegmentsByType(SegmentType.J), J_SCF_START, J_SCF_LENGTH);
	}

	/**
	 * Collects the segments of one type, in identifier order, into a new sequence list. Each
	 * sequence is first passed through the sequence factory.
	 */
	public SequenceList getSegmentsByTypeAsSequenceList(SegmentType segmentType) {
		FactoryManager instance = FactoryManager.getInstance();
		SequenceListBuilder sequenceListBuilder = instance.getSequenceListFactory().createBuilder();
		SequenceFactory sequenceFactory = instance.getSequenceFactory();

		for (ReferenceSegment refSeg : referenceSegments) {
			if (refSeg.getSegmentType() == segmentType) {
				BasicSequence sequence = refSeg.getSequence();
				BasicSequence copy = sequenceFactory.createBasicSequence(sequence);
				sequenceListBuilder.addSequence(copy);
			}
		}
		return sequenceListBuilder.finish();
	}

	public Collection<ReferenceSegmentImpl> getSegmentsByType(SegmentType segmentType) {
		// Returns an unmodifiable list in identifier order.
		return referenceSegments.stream().filter(refSeg -> refSeg.getSegmentType() == segmentType).toList();
	}

	public Collection<ReferenceSegmentImpl> getSegmentsByTypeAndChain(SegmentType segmentType, Chain chain) {
		// Can get duplicates because different segment ids could refer to the same segment
		Map<SegmentType, Map<String, ReferenceSegmentImpl>> chainMap = chainSegmentTypeAndIdToReferenceSegment.get(chain);
		if (chainMap == null)
            return List.of();
		Map<String, ReferenceSegmentImpl> idToReferenceSegment = chainMap.get(segmentType);
		if (idToReferenceSegment == null)
            return List.of();
		// distinct() removes the repeats that come from several ids sharing one instance. The
		// order follows hash-map iteration, not identifiers.
		return idToReferenceSegment.values().stream().distinct().toList();
	}

	public SCFSet getSCFSet(SegmentType segmentType) {
		// Only J segments have a fragment set, and any other type throws.
		if (segmentType != SegmentType.J) {
			throw new IllegalArgumentException("Do not have a SCF set for " + segmentType);
		}
		return jScfSet;
	}

	@Override
	public ReferenceSegmentImpl getReferenceSegment(Chain chain, String segmentId) {
		Map<SegmentType, Map<String, ReferenceSegmentImpl>> chainMap = chainSegmentTypeAndIdToReferenceSegment.get(chain);
		// The chain must already have segments. The id is searched across all segment types of
		// that chain, and the first match found is returned, or null if there is none.
		return chainMap.values().stream().map(map -> map.get(segmentId)).filter(v -> v != null).findAny().orElse(null);
	}

	public ReferenceSegmentImpl getReferenceSegment(int identifier) {
		// The identifier is the list index, so a value outside 0 to size-1 throws
		// IndexOutOfBoundsException.
		return referenceSegments.get(identifier);
	}

	public List<String> getReferenceSegmentIds(Chain chain, SegmentType segmentType) {
		// Both the chain and the segment type must be present. The result is a new modifiable list
		// of ids in hash order.
		Map<String, ReferenceSegmentImpl> idToReferenceSegment = chainSegmentTypeAndIdToReferenceSegment.get(chain).get(segmentType);
		return new ArrayList<>(idToReferenceSegment.keySet());
	}


}
