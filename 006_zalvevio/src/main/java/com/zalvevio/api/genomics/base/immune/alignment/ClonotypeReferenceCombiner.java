/*
 * Merges several clonotype references into one whose segments are the union of theirs, ordered by
 * SegmentType declaration order. Each reference's segments are keyed by type, taken from the first
 * character of each id. The first reference to supply a type fixes its id, its symbols cut from
 * that reference and, for V and J, the motif position relative to the segment start. Later
 * references with the same type must agree on all three, otherwise IncompatibleReferencesException
 * is thrown.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireException;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClonotypeReferenceCombiner {
	public static ClonotypeReference getMoreGeneralReference(
			Collection<ClonotypeReference> references) throws IncompatibleReferencesException {

		if(references.isEmpty()) {
			throw new IllegalArgumentException("Cannot get a more general reference for no references");
		}
		// A single reference is returned as is, with no rebuilding or checks.
		if(references.size() == 1) {
			return references.iterator().next();
		}
		Map<SegmentType, String> segmentIdsMap = new HashMap<>();
		Map<SegmentType, byte[]> symbolsMap = new HashMap<>();

		// These stay -1 when no reference has a V or J segment, and are passed on like that.
		int vMotifPos = -1;
		int jMotifPos = -1;

		for (ClonotypeReference reference : references) {
			Map<SegmentType, Pair<Integer, String>> bySegmentType = getSegmentIdsBySegmentType(reference.getSegmentId());

			for (SegmentType segmentType : SegmentType.values()) {
				Pair<Integer, String> pair = bySegmentType.get(segmentType);
				if(pair != null) {
					int index = pair.left();
					String segmentId = pair.right();

					byte[] referenceSymbols = getReferenceSymbols(reference, index);

					String existingSegmentId = segmentIdsMap.get(segmentType);
					if(existingSegmentId == null) {
						segmentIdsMap.put(segmentType, segmentId);
						symbolsMap.put(segmentType, referenceSymbols);

						if(segmentType == SegmentType.V) {
							// Storing the motif relative to the segment start makes it comparable
							// across references that place the segment at different offsets; a V
							// motif at 300 with V starting at 10 is stored as 290.
							vMotifPos = reference.getVMotifPos() - reference.getSegmentStart(index);
						}
						if(segmentType == SegmentType.J) {
							jMotifPos = reference.getJMotifPos() - reference.getSegmentStart(index);
						}
					}
					else {
						// check that references are compatible

						if(!(existingSegmentId.equals(segmentId))) {
							throw new IncompatibleReferencesException("References are not compatible, got for segment type " + segmentType + ": " + existingSegmentId + " and " + segmentId);
						}

						if(!Arrays.equals(symbolsMap.get(segmentType), referenceSymbols)) {
							throw new IncompatibleReferencesException("References are not compatible, got different symbols for segment type " + segmentType);
						}

						if(segmentType == SegmentType.V && (vMotifPos != reference.getVMotifPos() - reference.getSegmentStart(index))) {
							throw new IncompatibleReferencesException("References are not compatible, got different motif positions for V");
						}
						if(segmentType == SegmentType.J && (jMotifPos != reference.getJMotifPos() - reference.getSegmentStart(index))) {
							throw new IncompatibleReferencesException("References are not compatible, got different motif positions for J");
						}

					}
				}
			}
		}

		// Both lists walk SegmentType.values() with the same filter, so entry k of symbols belongs
		// to entry k of segmentIds.
		List<String> segmentIds = Arrays.stream(SegmentType.values())
				.filter(segmentType -> segmentIdsMap.containsKey(segmentType))
				.map(segmentType -> segmentIdsMap.get(segmentType))
				.toList();

		List<byte[]> symbols = Arrays.stream(SegmentType.values())
				.filter(segmentType -> segmentIdsMap.containsKey(segmentType))
				.map(segmentType -> symbolsMap.get(segmentType))
				.toList();

		return DefaultClonotypeReference.ofSymbols(vMotifPos, jMotifPos, segmentIds, symbols);
	}

	/**
	 * Maps each segment type to the index and id of its segment. The type comes from the id's
	 * first character, so an empty id throws StringIndexOutOfBoundsException, and two ids of the
	 * same type in one reference are rejected.
	 */
	private static Map<SegmentType, Pair<Integer, String>> getSegmentIdsBySegmentType(String[] segmentIds) throws IncompatibleReferencesException {
		Map<SegmentType, Pair<Integer, String>> segmentIdsBySegmentType = new HashMap<>();
		int i = 0;
		while (i < segmentIds.length) {
			String segmentId = segmentIds[i];
			String symbol = "" + segmentId.charAt(0);
			try {
				SegmentType segmentType = SegmentType.fromString(symbol);
				if(segmentIdsBySegmentType.containsKey(segmentType)) {
					throw new IncompatibleReferencesException("Found multiple segment ids for the same segment type: " + Arrays.toString(segmentIds));
				}

				segmentIdsBySegmentType.put(segmentType, Pair.of(i, segmentId));

				++i;
			} catch (ImmuneRepertoireException e) {
				// An unrecognised leading character is rethrown as
				// IncompatibleReferencesException, the checked exception the caller declares.
				throw new IncompatibleReferencesException(e.getMessage(), e);
			}

		}
		return segmentIdsBySegmentType;
	}

	/**
	 * Returns a copy of segment i's symbols, running from its start to the next segment's start,
	 * or to getLength for the last segment; starts [0, 300] with length 350 give 0–300 and
	 * 300–350.
	 */
	private static byte[] getReferenceSymbols(ClonotypeReference reference, int i) {
		byte[] symbols = reference.getSymbols();
		int segmentStart = reference.getSegmentStart(i);
		int segmentEnd = (i + 1) < reference.getSegmentId().length
				? reference.getSegmentStart(i + 1)
				: reference.getLength();

		return Arrays.copyOfRange(symbols, segmentStart, segmentEnd);
	}
}
