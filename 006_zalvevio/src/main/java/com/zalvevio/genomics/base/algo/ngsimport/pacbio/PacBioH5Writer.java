/*
 * Writes a sequence list into an HDF5 file in the layout that the reader's base-call path expects.
 * Each sequence gets one entry in the hole number, event length and status int arrays under the
 * read type's group, and its bases and qualities are appended to two concatenated byte datasets.
 * writeRegions stores a region matrix at the HQ region path, and finish closes the file.
 */
package com.zalvevio.genomics.base.algo.ngsimport.pacbio;

import ch.systemsx.cisd.hdf5.HDF5FactoryProvider;
import ch.systemsx.cisd.hdf5.IHDF5Writer;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;

import java.io.File;
import java.util.Arrays;

/**
 * Utility class to write sequence list to h5 files
 */
public class PacBioH5Writer {
	File f;
	IHDF5Writer writer;

	public PacBioH5Writer(File f) {
		this.f = f;
		writer = HDF5FactoryProvider.get().open(f);
	}

	public void writeSequenceList(PacBioH5Reader.ReadType readType, SequenceList sequenceList) {
		int n = sequenceList.size();
		String callGroup = readType.getPath();
		int[] holeNumber = new int[n];
		int[] eventLength = new int[n];
		int[] holeStatus = new int[n];
		byte[] basecallsB  = new byte[1024 * 1024];
		byte[] qualsB  = new byte[1024 * 1024];
		int bases = 0;
		for (int i = 0; i < n; i++) {
			Sequence s = sequenceList.getSequence(i);
			String name = s.getName();
			String seq = s.getString();
			byte[] quals = TraceDataTools.getAllQualityScores(s);
			// The hole number is the second '/'-separated field of the name, so "movie/42/0_100"
			// gives 42; a name with no '/' makes this throw.
			int hole = Integer.parseInt(name.split("/")[1]);
			holeNumber[i] = hole;
			eventLength[i] = s.getLength();
			// Every hole is marked SEQUENCING, so the reader's only-sequencing filter keeps all of
			// them.
			holeStatus[i] = PacBioH5Reader.ZMWHoleType.SEQUENCING.ordinal();
			if (bases + s.getLength() > basecallsB.length) {
				// The buffer doubles, or grows to fit exactly if one sequence is larger. For
				// example, at 1,048,000 bases plus a 1,000-base read, the new size is
				// max(2,097,152, 1,049,000). Both buffers grow together so their indices stay
				// aligned.
				int size = Math.max(basecallsB.length * 2, bases + s.getLength());
				basecallsB = Arrays.copyOf(basecallsB, size);
				qualsB = Arrays.copyOf(qualsB, size);
			}
			for (int j = 0; j < s.getLength(); j++) {
				basecallsB[bases] = (byte) seq.charAt(j);
				qualsB[bases] = quals[j];
				bases++;
			}
		}
		writer.writeIntArray(callGroup + "/" + PacBioH5Reader.HOLE_NUMBER, holeNumber);
		writer.writeIntArray(callGroup + "/" + PacBioH5Reader.NUM_EVENT, eventLength);
		writer.writeIntArray(callGroup + "/" + PacBioH5Reader.HOLE_STATUS, holeStatus);
		// Trimming to the number of bases makes each dataset's length equal the sum of
		// eventLength, which the reader's running offsets depend on.
		writer.writeByteArray(callGroup + "/" + PacBioH5Reader.BASE, Arrays.copyOfRange(basecallsB,0, bases));
		writer.writeByteArray(callGroup + "/" + PacBioH5Reader.QUALITY, Arrays.copyOfRange(qualsB,0, bases));
	}

	public IHDF5Writer getHDF5Writer() {
		return writer;
	}

	public void writeRegions(int[][] regions) {
		writer.writeIntMatrix(PacBioH5Reader.ReadType.HQ_REGIONS.getPath(), regions);
	}

	public void finish() {
		writer.close();
	}
}
