package com.zalvevio.api.genomics.base.algo.ngsimport.illumina;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class IlluminaTools {

	/** @see #checkIlluminaFastQAssignments(List<File>) */
	public static List<File> checkIlluminaAssignments(List<File> sequences) {
		return checkFastQAssignments(sequences);
	}

	/**
	 * Validate sequences being FastQ files.
	 * @param sequences - list of sequences (files).
	 * @return the offending sequences that are not FastQ files; empty if all are correct.
	 */
	public static List<File> checkIlluminaFastQAssignments(List<File> sequences) {
		return checkFastQAssignments(sequences);
	}

	/**
	 * Returns the pairs that fail isFastQPairsAssignmentCorrect, and an empty list means every
	 * pair passed.
	 */
	public static List<Pair<File, File>> checkIlluminaPairAssignments(List<Pair<File, File>> pairedSequences) {
		return checkSolexaPairAssignments(pairedSequences);
	}

	private static List<File> checkFastQAssignments(List<File> sequences) {
		List<File> result = new ArrayList<File>();
		for (File f : sequences) {
			if (!NgsImportHelper.isFastQFile(f, null)) {
				result.add(f);
			} // else ok
		}
		return result;
	}

	private static List<Pair<File, File>> checkSolexaPairAssignments(List<Pair<File, File>> pairedSequences) {
		List<Pair<File, File>> result = new ArrayList<Pair<File, File>>();
		for (Pair<File, File> f : pairedSequences) {
			if (!isFastQPairsAssignmentCorrect(f.left(), f.right())) {
				result.add(f);
			}
		}
		return result;
	}

	/**
	 * If s1 is accepted by isFastQFile with "/1", s2 must be accepted with "/2" or "/3". Otherwise
	 * both must be accepted with null, and s1 must not be accepted with "/2", so such a file
	 * cannot come first.
	 */
	private static boolean isFastQPairsAssignmentCorrect(File s1, File s2) {
		// test for old header format
		if (NgsImportHelper.isFastQFile(s1, "/1")) {
			return NgsImportHelper.isFastQFile(s2, "/2") || NgsImportHelper.isFastQFile(s2, "/3");
		} else {
			// FIXME, could read 2 in principle be a /something else?
			return NgsImportHelper.isFastQFile(s1, null) && NgsImportHelper.isFastQFile(s2, null) && !NgsImportHelper.isFastQFile(s1, "/2");
		}
	}

	public static String getReadOrientationAsString(PairedSequenceListTools.ReadOrientation readOrientation) {
		// A null readOrientation throws NullPointerException in the switch. Orientations without a
		// label fall back to toString().
		switch(readOrientation) {
		case FORWARD_FORWARD:
			return "Mate pairs (reverse-forward)";
		case FORWARD_REVERSE:
			return "Paired reads (forward-reverse)";
		default:
			return readOrientation.toString();
		}
	}
	/**
	 * Removes the zip extension and the first part matching "_L\d+" from a file name
	 * @param fname the file name
	 * @return the file name without zip extension and lane part
	 */
	static String removeLaneAndZipExtension(String fname) {
		// Only the first match is removed: "s_L001_R1_L002.fastq" becomes "s_R1_L002.fastq".
		return FileUtil.removeZipExtension(fname).replaceFirst("_L\\d+", "");
	}
}
