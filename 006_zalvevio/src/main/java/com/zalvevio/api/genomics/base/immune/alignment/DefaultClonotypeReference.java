/*
 * Builds a clonotype reference by concatenating its segment reference sequences into one symbol
 * array, recording each segment's id and start offset. The of and ofSymbols factories lead from
 * segment ids, through reference segments or sequences, to symbol arrays, and end in the
 * validating constructor. The V motif position is passed through unchanged, while the J motif
 * position is converted from J-reference coordinates to clonotype coordinates. Segment types are
 * read back from the first character of each segment id.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireException;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.ImmuneReferences;
import com.zalvevio.api.genomics.base.immune.references.ReferenceSegment;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.util.List;

/**
 * A default implementation of {@link ClonotypeReference}.
 * <p>
 * Instances can also be created with the factory methods {@link #of(List, Chain, ImmuneReferences)}, {@link #of(int, int, List, List)}
 * and {@link #ofSymbols(int, int, List, List)}.
 *
 */
public class DefaultClonotypeReference implements ClonotypeReference {
	
	private final int vMotifPos;
	private final int jMotifPos;
	private final String[] segmentId;
	private final int[] segmentStart;
	private final byte[] symbols;

	/**
	 * Requires exactly one start per segment id and a J motif strictly after the V motif; the
	 * arrays are stored without copying.
	 */
	public DefaultClonotypeReference(int vMotifPos, int jMotifPos, String[] segmentId, int[] segmentStart, byte[] symbols) {
		if(segmentId.length != segmentStart.length) {
			throw new IllegalArgumentException("Segment ids and start do not agree on length, got " + segmentId.length + " and " + segmentStart.length);
		}
		if(jMotifPos <= vMotifPos) {
			throw new IllegalArgumentException("J motif position should be after V motif position");
		}
		
		
		this.segmentId = segmentId;
		this.segmentStart = segmentStart;
		this.symbols = symbols;
		this.vMotifPos = vMotifPos;
		this.jMotifPos = jMotifPos;
	}

	@Override
	public int getVMotifPos() {
		return vMotifPos;
	}

	@Override
	public int getJMotifPos() {
		return jMotifPos;
	}

	@Override
	public byte[] getSymbols() {
		return symbols;
	}

	@Override
	public int getNumberOfSegments() {
		return segmentId.length;
	}

	@Override
	public String[] getSegmentId() {
		return segmentId;
	}

	@Override
	public String getSegmentId(int i) {
		return segmentId[i];
	}

	/**
	 * The first character of the id selects the type; a character that SegmentType cannot map is
	 * rethrown as IllegalStateException.
	 */
	@Override
	public SegmentType getSegmentType(int i) {
		String segmentTypeString = getSegmentId(i).substring(0, 1);
		
		try {
			return SegmentType.fromString(segmentTypeString);
		} catch (ImmuneRepertoireException e) {
			throw new IllegalStateException("Unexpected segment id: " + getSegmentId(i));
		}
		
	}

	@Override
	public SegmentType[] getSegmentTypes() {
		int numberOfSegments = getNumberOfSegments();
		SegmentType[] result = new SegmentType[numberOfSegments];
		for (int i = 0; i < numberOfSegments; i++) {
			result[i] = getSegmentType(i);
		}
		return result;
	}
	
	@Override
	public int[] getSegmentStart() {
		return segmentStart;
	}
	
	@Override
	public int getSegmentStart(int i) {
		return segmentStart[i];
	}

	@Override
	public int getLength() {
		return symbols.length;
	}

	/**
	 * Looks up each id for the chain, takes the V and J motif positions from those segments, and
	 * passes their sequences on in id order.
	 */
	public static ClonotypeReference of(List<String> segmentIds, Chain chain, ImmuneReferences references) {
		List<ReferenceSegment> referenceSegments = segmentIds.stream()
				.map(id -> references.getReferenceSegment(chain, id))
				.toList();
		int vMotifPos = getMotifPos(referenceSegments, SegmentType.V);
		int jMotifPos = getMotifPos(referenceSegments, SegmentType.J);
		List<BasicSequence> referenceSequences = referenceSegments.stream().map(refSeg -> refSeg.getSequence()).toList();
		return of(vMotifPos, jMotifPos, segmentIds, referenceSequences);
	}
	
	/**
	 * @param vMotifPos Motif position in the V sequence reference
	 * @param jMotifPos Motif position in the J sequence reference
	 * @param sortedReferences References in the order of the segment ids
	 */
	public static ClonotypeReference of(int vMotifPos, int jMotifPos, List<String> segmentIds, List<BasicSequence> sortedReferences) {
		List<byte[]> sortedReferencesSymbols = sortedReferences.stream().map(ref -> ref.getSymbols()).toList();
		return ofSymbols(vMotifPos, jMotifPos, segmentIds, sortedReferencesSymbols);
	}
	
	/**
	 * Copies the segments one after another; with lengths 5, 3 and 4 the starts are 0, 5 and 8 and
	 * the total length is 12. Only the first n ids are read, so segmentIds must hold at least as
	 * many entries as there are symbol arrays.
	 */
	public static ClonotypeReference ofSymbols(int vMotifPos, int jMotifPos, List<String> segmentIds, List<byte[]> sortedReferencesSymbols) {
		
		int n = sortedReferencesSymbols.size();
		String[] segmentId = new String[n];
		int[] segmentStart = new int[n];
		int totalLength = sortedReferencesSymbols.stream().mapToInt(ref -> ref.length).sum();
		byte[] symbols = new byte[totalLength];
		int start = 0;
		for(int i = 0; i<sortedReferencesSymbols.size(); i++) {
			byte[] refSymbols = sortedReferencesSymbols.get(i);
			segmentId[i] = segmentIds.get(i);
			segmentStart[i] = start;
			for(int j = 0; j<refSymbols.length; j++) {
				symbols[start+j] = refSymbols[j];
			}
			start += refSymbols.length;
		}
		
		// The shift happens before construction, so the constructor's check compares the J motif
		// in clonotype coordinates with the unshifted V motif.
		int updatedJMotifPos = calculateJMotifPos(jMotifPos, segmentId, segmentStart);
		
		return new DefaultClonotypeReference(vMotifPos, updatedJMotifPos, segmentId, segmentStart, symbols);
	}
	

	/**
	 * The motif position of the J segment reference is relative to the J reference itself.
	 * For a clonotype, we need to know where the motif is in the clonotype reference.
	 */
	private static int calculateJMotifPos(int jMotifPos, String[] segmentId, int[] segmentStart) {
		// The first segment whose id starts with the J symbol is used; in the example above, a J
		// segment starting at 8 with motif 1 gives 9.
		for(int i = 0; i < segmentId.length; i++) {
			if(segmentId[i].startsWith(SegmentType.J.getSymbol())) {
				return segmentStart[i] + jMotifPos;
			}
		}
		throw new IllegalStateException("Could not find J segment");
	}
	
	/**
	 * Throws if the type has no motif, if no segment of that type is present (get on an empty
	 * Optional), or if that segment carries no motif position.
	 */
	private static int getMotifPos(List<ReferenceSegment> referenceSegments, SegmentType segmentTpe) {
		if(!segmentTpe.shouldHaveMotifPos()) {
			throw new IllegalArgumentException("Cannot call this method for a segment type without a motif position");
		}

		// Uses any segment of the given type; there is expected to be only one
		return referenceSegments.stream()
				.filter(refSeg -> refSeg.getSegmentType() == segmentTpe)
				.findAny()
				.get()
				.getMotifPos()
				.getAsInt();
	}
	
}
