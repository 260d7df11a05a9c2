/*
 * Wraps a BasicLocalAlignment built by the shared sequence cluster factory and exposes its
 * positions, residue flags, gapped alignment strings, a size estimate and byte packing. Every
 * constructor except the empty one builds the wrapped alignment from two start positions and two
 * residue arrays. The no-argument constructor leaves it null, so unpack must run before any other
 * method. getStart and getEnd report match coordinates, so the inherited region spans the match
 * side. pack and unpack write and read the same four fields in the same order.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.io.IOException;

/**
 * Based on {@link AlignmentRegion}. The main advantage of this class is that it can be packed
 * to bytes.
 *
 */
public class DefaultAlignment extends AlignmentRegion implements BytePackable, SizeEstimateable, Alignment {
	
	/**
	 * One factory shared by all instances; the constructors and unpack create the wrapped
	 * alignment through it.
	 */
	private static final SequenceClusterFactory SEQ_CLUSTER_FACTORY = FactoryManager.getInstance().getSequenceClusterFactory();
	
	/**
	 * Fixed part of the size estimate; getEstimatedSizeInBytes adds the two residue arrays on top
	 * of it.
	 */
	private static final int BASE_SIZE = SizeUnit.REFERENCES.toBytes(2) +
										 SizeUnit.INTS.toBytes(2);
	
	private BasicLocalAlignment bla;

	public DefaultAlignment() {
	}

	public DefaultAlignment(int matchStart, BasicLocalAlignment bla) {
		this(0, matchStart, bla);
	}
	
	/**
	 * Rebuilds the given alignment shifted by two offsets: mainStart 10 with a main start of 3 in
	 * bla gives 13, and the match side is shifted the same way. Both residue arrays are read over
	 * the range from 0 to the match length of bla.
	 */
	public DefaultAlignment(int mainStart, int matchStart, BasicLocalAlignment bla) {
        int matchLength = bla.getMatchLength();
        
        boolean[] mainResidues = bla.getMainResidues(0, matchLength);
        boolean[] matchResidues = bla.getMatchResidues(0, matchLength);
        
        int mainStartPosition = mainStart + bla.getMainStartPosition();
		int matchStartPosition = matchStart + bla.getMatchStartPosition();
        
        this.bla = SEQ_CLUSTER_FACTORY.createBasicLocalAlignment(
        		mainStartPosition, mainResidues, 
        		matchStartPosition, matchResidues);
	}
	
	public DefaultAlignment(int mainStartPosition, boolean[] mainResidues, int matchStartPosition, boolean[] matchResidues) {
		this.bla = SEQ_CLUSTER_FACTORY.createBasicLocalAlignment(mainStartPosition, mainResidues, matchStartPosition, matchResidues);
	}

	@Override
	public int getMainStartPosition() {
		return bla.getMainStartPosition();
	}
	
	@Override
	public boolean[] getMainResidues() {
		int matchLength = bla.getMatchLength();
		return bla.getMainResidues(0, matchLength);
	}

	@Override
	public int getMatchStartPosition() {
		return bla.getMatchStartPosition();
	}
	
	@Override
	public boolean[] getMatchResidues() {
		int matchLength = bla.getMatchLength();
		return bla.getMatchResidues(0, matchLength);
	}

	@Override
	public int getStart() {
		return bla.getMatchStartPosition();
	}

	@Override
	public int getEnd() {
		return bla.getMatchEndPosition();
	}

	@Override
	public BasicLocalAlignment getBasicLocalAlignment() {
		return bla;
	}

	@Override
	public String getMainAlignment(String sequence) {
		int matchLength = bla.getMatchLength();
		return toAlignment(bla.getMainStartPosition(), bla.getMainResidues(0, matchLength), sequence);
	}

	@Override
	public String getMatchAlignment(String sequence) {
		int matchLength = bla.getMatchLength();
		return toAlignment(getStart(), bla.getMatchResidues(0, matchLength), sequence);
	}
	
	@Override
	public int getMatchLength() {
		return bla.getMatchLength();
	}
	
	/**
	 * Walks the residue flags from position start: a true flag copies the next sequence character
	 * and advances, a false flag writes a gap. For start 2, flags true, false, true and sequence
	 * ACGTA the result is G-T. A true flag past the sequence end throws IllegalStateException.
	 */
	private static String toAlignment(int start, boolean[] residues, String sequence) {
		StringBuilder builder = new StringBuilder();
		int pos = start;
		for (boolean residue : residues) {
			if (residue) {
				if (pos >= sequence.length()) {
					throw new IllegalStateException("Got passed the sequence");
				}
				builder.append(sequence.charAt(pos));
				pos++;
			} else {
				builder.append('-');
			}
		}
		return builder.toString();
	}

	@Override
	public int getEstimatedSizeInBytes() {
		int matchLength = getBasicLocalAlignment().getMatchLength();
		return BASE_SIZE + SizeUnit.BOOLEAN.toBytes(2*matchLength); // main residues + match residues
	}
	
	@Override
	public void pack(BytePackingOutputStream stream) throws IOException {
		int matchLength = bla.getMatchLength();
		
		stream.packInt(bla.getMainStartPosition());
		stream.packBooleanArray(bla.getMainResidues(0, matchLength));
		stream.packInt(bla.getMatchStartPosition());
		stream.packBooleanArray(bla.getMatchResidues(0, matchLength));
	}

	@Override
	public void unpack(BytePackingInputStream stream) throws IOException, ClassNotFoundException {
		int mainStart = stream.unpackInt();
		boolean[] mainResidues = stream.unpackBooleanArray();
		int matchStart = stream.unpackInt();
		boolean[] matchResidues = stream.unpackBooleanArray();
		
		this.bla = SEQ_CLUSTER_FACTORY.createBasicLocalAlignment(
				mainStart, mainResidues,
				matchStart, matchResidues);
	}

}
