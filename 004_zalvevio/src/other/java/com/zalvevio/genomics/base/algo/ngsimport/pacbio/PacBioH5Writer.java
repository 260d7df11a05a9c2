/*
 * Writes sequences and region tables to an HDF5 file in the layout PacBioH5Reader reads. For a
 * dataset group, writeSequences stores the ZMW hole-number, event-count and status arrays together
 * with the concatenated Basecall and QualityValue bytes. Hole numbers are parsed from the second
 * '/' segment of each sequence name, which matches names the reader builds such as "m1/42". Every
 * hole is marked SEQUENCING, so the reader's status filter keeps them all.
 */
package com.zalvevio.genomics.base.algo.ngsimport.pacbio;

import ch.systemsx.cisd.hdf5.HDF5FactoryProvider;
import ch.systemsx.cisd.hdf5.IHDF5Writer;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;

import java.io.File;
import java.util.Arrays;

public class PacBioH5Writer {
	File file;
	IHDF5Writer writer;

	/**
	 * Opens the file through the HDF5 library's writer when the object is constructed; close
	 * releases it.
	 */
	public PacBioH5Writer(File file) {
		this.file = file;
		writer = HDF5FactoryProvider.get().open(file);
	}
	
	public IHDF5Writer getWriter() {
		return writer;
	}

	/**
	 * Rows are stored as given, and the reader expects each row to hold the hole number, region
	 * type, start and end.
	 */
	public void writeHqRegions(int[][] hqRegions) {
		writer.writeIntMatrix(PacBioH5Reader.PulseDataSet.HQ_REGIONS.getPath(), hqRegions);
	}

	/**
	 * Each sequence needs a name with a numeric second segment, otherwise split or parseInt
	 * throws. Each also needs at least one quality score per base.
	 */
	public void writeSequences(PacBioH5Reader.PulseDataSet dataSet, SequenceList sequences) {
		int numSequences = sequences.size();
		
		String basePath = dataSet.getPath();
		int[] holeNumbers = new int[numSequences];
		int[] numEvents = new int[numSequences];
		int[] holeStatuses = new int[numSequences];
		
		// Holds the events of every sequence end to end, so the total length of all sequences must
		// stay within 1 MiB.
		int BUFFER_SIZE = 1024 * 1024;
		byte[] basecallData = new byte[BUFFER_SIZE];
		byte[] qualityData = new byte[BUFFER_SIZE];
		int eventsWritten = 0;
		for (int i=0; i<numSequences; i++) {
			Sequence sequence = sequences.getSequence(i);
			String sequenceName = sequence.getName();
			String symbols = sequence.getString();
			byte[] qualityScores = TraceDataTools.getAllQualityScores(sequence);
			
			holeNumbers[i] = Integer.parseInt(sequenceName.split("/")[1]);
			numEvents[i] = sequence.getLength();
			// SEQUENCING's ordinal is 0, which equals its code, so the reader's filter accepts
			// these holes.
			holeStatuses[i] = PacBioH5Reader.HoleStatus.SEQUENCING.ordinal(); 
			
			for (int j=0; j<sequence.getLength(); j++) {
				// Casting keeps the low 8 bits of each character, giving the one-byte-per-base
				// form the reader decodes as ASCII.
				basecallData[eventsWritten] = (byte)symbols.charAt(j);
				qualityData[eventsWritten] = qualityScores[j];
				eventsWritten ++;
			}
		}
		writer.writeIntArray(basePath + "/" + PacBioH5Reader.holeNumberPath, holeNumbers);
		writer.writeIntArray(basePath + "/" + PacBioH5Reader.numEventPath, numEvents);
		writer.writeIntArray(basePath + "/" + PacBioH5Reader.holeStatusPath, holeStatuses);
		// Only the filled prefix of each buffer is written, so the array lengths match the sum of
		// NumEvent.
		writer.writeByteArray(basePath + "/" + PacBioH5Reader.basecallPath, Arrays.copyOfRange(basecallData, 0, eventsWritten));
		writer.writeByteArray(basePath + "/" + PacBioH5Reader.qualityValuePath, Arrays.copyOfRange(qualityData, 0, eventsWritten));
	}
	
	public void close() {
		writer.close();
	}

}
