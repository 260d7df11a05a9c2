/*
 * Holds, for one read, the alignments and segment ids per segment type taken from a
 * ClonotypeEntryBuilder. Callers can narrow these to chosen segment ids, and the first alignment
 * of each segment type can be stitched into one alignment. The constructor checks that ids and
 * alignments line up per segment type and keeps only the first id of each candidate list, so the
 * two maps hold parallel lists indexed alike. restrictTo preserves that pairing by filtering both
 * lists with the same indexes. getStichedAlignment computes the stitched result once and caches it
 * together with its segment id presentations, which getSegmentsIdsForStichedAlignment needs.
 */
package com.zalvevio.genomics.base.immune.clonotype;

import com.zalvevio.api.genomics.base.immune.alignment.Alignment;
import com.zalvevio.api.genomics.base.immune.alignment.AlignmentWithScore;
import com.zalvevio.api.genomics.base.immune.alignment.ClonotypeRead;
import com.zalvevio.api.genomics.base.immune.alignment.ClonotypeReference;
import com.zalvevio.api.genomics.base.immune.alignment.DefaultClonotypeReference;
import com.zalvevio.api.genomics.base.immune.output.ClonotypeData;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.ImmuneReferences;
import com.zalvevio.api.genomics.base.immune.references.SegmentId;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;
import com.zalvevio.api.genomics.base.immune.references.SimpleSegmentId;
import com.zalvevio.genomics.base.immune.clonotype.alignment.AlignmentStitcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

public class ClonotypeDataImpl implements ClonotypeData {
	private final ClonotypeRead read;

	/**
	 * The chain of the sequence.
	 */
	private final Chain chain;

	/**
	 * For each segment type, the id at index k belongs to the alignment at index k of the matching
	 * alignments list.
	 */
	private final Map<SegmentType, List<? extends SegmentId>> segmentIds;

	private final Map<SegmentType, List<AlignmentWithScore>> alignments;

	/**
	 * The stitched alignment, computed lazily.
	 */
	private Alignment stitched = null;
	/**
	 * Filled together with stitched; null until the first getStichedAlignment call.
	 */
	private List<String> stitchedSegmentIds = null;

	public ClonotypeDataImpl(
		ClonotypeEntryBuilder builder,
		ImmuneReferences references
	) {
		this.read = builder.getRead();
		this.chain = builder.getChain();

		var builderSegmentIds = builder.getSegmentIds();
		this.alignments = builder.getAlignments();

		// this represents an invalid internal state rather than some user error
		if ( builderSegmentIds == null || alignments == null ) {
			throw new IllegalArgumentException( "Invalid data, should have not gotten here" );
		}
		// This compares the number of segment types in each map; the per-type list sizes are
		// checked below.
		if ( builderSegmentIds.size() != alignments.size() ) {
			throw new IllegalArgumentException( "Segment ids and alignments do not have the same size, got " + builderSegmentIds.size() + " and " + alignments.size() );
		}

		segmentIds = new HashMap<>();
		// Every segment type is visited; a type that is absent from both maps simply gets no
		// entry.
		for ( SegmentType segmentType : SegmentType.values() ) {
			List<List<SimpleSegmentId>> idsForSegmentType = builderSegmentIds.get( segmentType );
			List<AlignmentWithScore> alignmentsForSegmentType = alignments.get( segmentType );

			// Ids and alignments must be either both present or both absent for a segment type.
			if ( (idsForSegmentType == null) != (alignmentsForSegmentType == null) ) {
				throw new IllegalArgumentException( "Segment ids and alignments do not agree to be null for " + segmentType );
			}
			if ( idsForSegmentType == null ) {
				//just don't store any id
				continue;
			}

			// After this check, index k of both lists refers to the same hit; each inner id list
			// must hold at least one id, because only the first is kept.
			if ( idsForSegmentType.size() != alignmentsForSegmentType.size() ) {
				throw new IllegalArgumentException( "Segment ids and alignments do not have the same size for segment type " + segmentType + ", got " + idsForSegmentType.size() + " and " + alignmentsForSegmentType.size() );
			}

			//use only the first segment id of each list
			List<SimpleSegmentId> selectedIds = idsForSegmentType.stream()
				.map( ids -> ids.get( 0 ) )
				.toList();
			segmentIds.put( segmentType, selectedIds );
		}

	}

	@Override
	public void restrictTo( SegmentType segmentType, Collection<? extends SegmentId> segmentIds ) {
		// An absent or empty id list makes this a no-op, and the alignments for that type are left
		// as they are.
		final List<? extends SegmentId> segmentIdsForSegmentType = this.segmentIds.get( segmentType );
		if ( segmentIdsForSegmentType == null || segmentIdsForSegmentType.isEmpty() ) {
			return;
		}

		// Kept entries follow their original order, e.g. ids [A, B, C] restricted to {C, A} give
		// indexes [0, 2], ids [A, C] and alignments [a0, a2].
		Set<? extends SegmentId> segmentIdsToKeep = new HashSet<>( segmentIds );
		final int[] indexesToKeep = IntStream.range( 0, segmentIdsForSegmentType.size() )
			.filter( i -> segmentIdsToKeep.contains( segmentIdsForSegmentType.get( i ) ) )
			.toArray();
		final List<? extends SegmentId> updatedSegmentIds = getForIndexes( indexesToKeep, segmentIdsForSegmentType );
		this.segmentIds.put( segmentType, updatedSegmentIds );

		// The same index array is applied to the alignments so that both lists stay parallel.
		final List<AlignmentWithScore> updatedAlignments = getForIndexes( indexesToKeep, alignments.get( segmentType ) );
		alignments.put( segmentType, updatedAlignments );

	}

	private <T> List<T> getForIndexes( final int[] indexes, final List<T> values ) {
		return Arrays.stream( indexes ).mapToObj( i -> values.get( i ) ).toList();
	}

	@Override
	public List<? extends SegmentId> getSegmentIds( SegmentType segmentType ) {
		// Returns null for a segment type that has no data.
		return segmentIds.get( segmentType );
	}

	@Override
	public List<AlignmentWithScore> getAlignments( SegmentType segmentType ) {
		return alignments.get( segmentType );
	}

	@Override
	public ClonotypeRead getRead() {
		return read;
	}

	@Override
	public Alignment getStichedAlignment( ImmuneReferences references ) {
		// Computed only once, so later restrictTo calls do not change the cached result.
		if ( stitched == null ) {
			// Segment types are stitched in the order given by getSegmentTypesInOrder, not in map
			// order.
			List<? extends SegmentType> segmentTypesInOrder = SegmentType.getSegmentTypesInOrder( alignments.keySet() );
			List<Alignment> alignmentsToStitch = new ArrayList<>();
			stitchedSegmentIds = new ArrayList<>( );
			for ( SegmentType segmentType : segmentTypesInOrder ) {
				List<AlignmentWithScore> alignmentsForThisSegmentType = alignments.get( segmentType );
				// Types with no alignment, including those emptied by restrictTo, add neither an
				// alignment nor an id.
				if ( alignmentsForThisSegmentType == null || alignmentsForThisSegmentType.isEmpty() ) {
					continue;
				}
				final AlignmentWithScore alignment = alignmentsForThisSegmentType.get( 0 );
				alignmentsToStitch.add( alignment );
				List<? extends SegmentId> segmentIdsForSegmentType = segmentIds.get( segmentType );
				// here we pick the first segment id
				SegmentId segmentId = segmentIdsForSegmentType.get( 0 );
				// The first id pairs with the first alignment chosen above, so the id list matches
				// the order of alignmentsToStitch.
				String presentation = segmentId.getPresentation();
				stitchedSegmentIds.add( presentation );
			}
			// The reference is built from the chosen id presentations and this entry's chain.
			ClonotypeReference reference = DefaultClonotypeReference.of( stitchedSegmentIds, chain, references );

			stitched = AlignmentStitcher.stitch( read, alignmentsToStitch, reference );
		}
		return stitched;
	}

	@Override
	public List<String> getSegmentsIdsForStichedAlignment() {
		// getStichedAlignment must be called first, since it fills stitchedSegmentIds.
		if ( stitched == null ) {
			throw new IllegalStateException( "The stiched alignment needs to be calculated first" );
		}
		return stitchedSegmentIds;
	}

}
