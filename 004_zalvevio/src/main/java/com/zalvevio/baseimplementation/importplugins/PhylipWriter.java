package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

/**
 * A non-instantiable helper class for writing clcSequenceLists (alignments) in phylip format.
 */
public final class PhylipWriter {
	private PhylipWriter() {

	}

	/**
	 * Formats a clcSequenceList (alignment) in phylip format and returns it as a string.
	 * 
	 * @param sequenceList
	 *            the clcSequenceList to write.
	 * @param monitor
	 *            A progress monitor that supports canceling and is progressed at item level
	 */
	public static String toPhylipString(Alignment sequenceList, Activity monitor)
			throws PersistenceException, InterruptedException {
		StringBuffer sb = new StringBuffer();
		int noElements = sequenceList.getSequenceCount();
		// The header is the sequence count, two spaces, then the alignment length, for example "3
		// 120".
		sb.append(noElements + "  ");
		sb.append(sequenceList.getLength() + System.getProperty("line.separator"));
		for (int i = 0; i < noElements; i++) {
			// checkStop can abort with an InterruptedException, in which case no partial string is
			// returned.
			monitor.setProgress(i, noElements);
			monitor.checkStop(); // Will throw an InterruptedException if the user has requested stop
			// Names are cut to 10 characters and padded to 12

			String name = sequenceList.getSequence(i).getName();
			// Names are truncated to 10 characters and padded to 12. "Sequence_12" becomes
			// "Sequence_1" plus 2 spaces. PhylipReader reads only the first 10 columns as the
			// name.
			if (name.length() > 10) {
				name = name.substring(0, 10);
			}
			sb.append(name);
			for (int k = name.length(); k < 12; k++) {
				sb.append(" ");
			}
			sb.append(sequenceList.getSequenceString(i));
			sb.append(System.getProperty("line.separator"));
		}
		return sb.toString();
	}

}
