package com.zalvevio.baseimplementation.importplugins.parsers.phylip;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

/**
 * Writes alignments in  Phylip alignment (phy) format.
 *
 */

public final class PhylipAlignWriter
{
	private PhylipAlignWriter() {
	}


	/**
	 * Create a string in Phylip alignment format.
	 *
	 * @param alignment the alignment.
	 * @return a string.
	 */

	public static String toPhylip(Alignment alignment, Activity act)
		throws PersistenceException, InterruptedException
	{
		StringBuffer sb = new StringBuffer();
		int numSeq = alignment.getSequenceCount();
		// Header: sequence count, two spaces, then alignment length.
		sb.append(numSeq + "  ");
		sb.append(alignment.getLength() + System.getProperty("line.separator"));

		for (int i = 0; i < numSeq; i++) {
			// Progress is reported and cancellation is checked once per sequence.
			act.setProgress(i, numSeq);
			act.checkStop();
			String seqName = alignment.getSequence(i).getName();
			if (seqName.length() > 10) { // phylip can maximum displays 10 characters in the name
				seqName = seqName.substring(0,10);
			}
			
			sb.append(seqName);
			// Names are padded to 12 columns, so residues start at column 13. For example, "seq1"
			// gets 8 spaces.
			for (int j = seqName.length(); j < 12; j++) {
				sb.append(" ");
			}
			sb.append(alignment.getSequenceString(i));
			sb.append(System.getProperty("line.separator"));

		}
		return sb.toString();
	}

}
