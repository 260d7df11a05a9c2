package com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport.IlluminaNgsImportParams;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public final class NgsImportHelper {

	private static final Logger LOGGER =
			ClcLogger.getLogger(ClcLogger.Core, NgsImportHelper.class);
	private static final Pattern WHITE_SPACE_PATTERN = Pattern.compile("\\s+");
	private static final Pattern NAME_ID_PATTERN =
			Pattern.compile(">\\s+NAME\\s+[=].*");
	private static final Pattern NAME_ID_REMOVE_PATTERN =
			Pattern.compile(">\\s+NAME\\s+[=]\\s+");
	private static final byte[] SOLEXA_SCORES_TO_QUALITIES =
			tabulateSolexaScoresToQualities();
	private static final Pattern NAME_CASAVA_PATTERN = Pattern
			.compile("(.*\\w_)(R\\d)_(\\d\\d\\d).(fastq|txt|fq)(.zip|.gz)?");
	private static final int DEFAULT_BUFFER_SIZE = 8192;


	private static final Comparator<File> NORMAL_COMPARATOR =
			Comparator.comparing(File::getName);

	/**
	 * Sort key puts the chunk number before the read number, so "s_L001_R1_001.fastq" becomes
	 * "s_L001_001R1" and sorts next to its R2 mate of the same chunk instead of after all R1
	 * chunks.
	 */
	private static final Comparator<File> CASAVA_COMPARATOR = Comparator.comparing(file -> {
		Matcher matcher = NAME_CASAVA_PATTERN.matcher(file.getName());
		if (matcher.find()) {
			return matcher.group(1) + matcher.group(3) + matcher.group(2);
		}
		else {
			return file.getName();
		}
	});

	/**
	 * Creates list of pairs from a paired list of files..
	 */
	public static List<Pair<File, File>> getTupleList(List<File> fileList) {
		Comparator<File> sortOrder;
		// Only the first file's name picks the comparator; the whole list is then sorted by it.
		if (fileList.size() > 0 && NAME_CASAVA_PATTERN.matcher(
				fileList.get(0).getName()).find()) {
			sortOrder = CASAVA_COMPARATOR;
		}
		else {
			sortOrder = NORMAL_COMPARATOR;
		}
		// Sorts the caller's list in place.
		Collections.sort(fileList, sortOrder);

		List<Pair<File, File>> tuples = new ArrayList<>();

		// Files are paired two by two in sorted order; with an odd count the last file is left
		// out.
		for (int i = 0; i < fileList.size() - 1; i += 2) {
			tuples.add(Pair.of(fileList.get(i),
					fileList.get(i + 1)));
		}
		return tuples;
	}

	public static File[] getFilesFromCanonicalPath(String[] paths) {
		File[] files = new File[paths.length];
		for (int i = 0; i < paths.length; i++) {
			files[i] = new File(paths[i]);
		}
		return files;
	}

	public static String[] getCanonicalPathFromFiles(File[] files) throws IOException {
		String[] strings = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			// getCanonicalPath resolves the path against the file system and can throw
			// IOException.
			strings[i] = files[i].getCanonicalPath();
		}
		return strings;
	}

	/**
	 * Helper method to check if a list of files forms a pair- or
	 * chunk-file. Assumes a proper order of the files
	 *
	 * @param files a List of File objects.
	 * @param size Chunksize of the List. If 2, a pair file is expected, if 3
	 * then it is a ChunckDataList.
	 * @return boolean, true if List is a pair file.ChunckDataList.
	 */
	public static boolean checkPairing(List<File> files, int size) {
		// True when the count is a multiple of size; an empty list counts as paired.
		return !(files.size() % size != 0);
	}

	public static String parseFastaName(String s) {
		String name;
		// Headers like "> NAME = x" give everything after the "=" and its spaces.
		if (NAME_ID_PATTERN.matcher(s).find()) {
			name = NAME_ID_REMOVE_PATTERN.matcher(s).replaceFirst("");
		}
		else {
			// The leading '>' is dropped; whitespace right after it gives an empty first token, so
			// the second token is used, e.g. ">read1| desc" gives "read1".
			String[] tokens = WHITE_SPACE_PATTERN.split(s.substring(1));
			if (tokens.length <= 1) {
				name = tokens[0];
			}
			else if (tokens[0].length() == 0) {
				name = tokens[1];
			}
			else {
				name = tokens[0];
				if (name.endsWith("|")) {
					name = name.substring(0, name.length() - 1);
				}
			}
		}
		return name.trim();
	}

	//	Helper method to check if a file is a FastQ file. The file has
	// to start with a line
	// starting in # (optional) following by one line begins with @.
	public static boolean isFastQFile(File filePath) {
		return isFastQFile(filePath, null);
	}

	// Helper method to check if a file is a FastQ file. The file has to start with a line
	// starting in # (optional) following by one line begins with @.
	// If the variable suffix has some information (eg: _F3) then the first line starting in
	// @ is checked to end with the suffix.
	public static boolean isFastQFile(File filePath, String suffix) {
		boolean output = false;
		try {
			BufferedReader read = FileUtil.getBufferedReader(filePath, DEFAULT_BUFFER_SIZE);
			String line;
			// Skips leading "#" lines. The first other line must start with "@" and, when a suffix
			// is given, end with it, e.g. "_F3".
			while ((line = read.readLine()) != null) {
				if (!line.startsWith("#")) {
					break;
				}
			}
			read.close();
			if (line.startsWith("@")) {
				if (suffix != null) {
					if (line.endsWith(suffix)) {
						output = true;
					}
				}
				else {
					output = true;
				}
			}
		}
		catch (Exception ex) {
			// do nothing. Already set with default value
		}
		return output;
	}

	/**
	 * Creates a phred-file format quality scores from a illuminaT&M
	 * file format.
	 */
	public static QualityScores getSolexaQualityScoresFromString(String text,
			IlluminaNgsImportParams.QualityScoreType type) {
		return getSolexaQualityScoresFromString(text, false, type);
	}

	/**
	 * Creates a phred-file format quality scores from a illuminaT&M
	 * file format.
	 * String is reversed if qsRevComp is true.
	 */
	public static QualityScores getSolexaQualityScoresFromString(String qs,
			boolean qsRevComp, IlluminaNgsImportParams.QualityScoreType type) {

		QualityScores qualityScore = null;

		// A space means the scores are written as numbers; otherwise each character is one score.
		if (qs.contains(" ")) {
			try {
				//Solexa with scores seperated by empty spaces
				String[] qsChar = StringTools.split(qs, ' ');
				// Reverses the order of the numbers only; the values are not changed.
				if (qsRevComp) {
					String[] tmp = new String[qsChar.length];
					for (int i = 0; i < tmp.length; ++i) {
						tmp[i] = qsChar[qsChar.length - i - 1];
					}
					qsChar = tmp;
				}
				byte[] arr = new byte[qsChar.length];
				switch (type) {
					case ILLUMINA_OLD:
						for (int i = 0; i < qsChar.length; ++i) {
							// Old Illumina numbers are shifted by 64 into the character form the
							// lookup table expects, e.g. "10" becomes code 74, which gives 10.
							arr[i] =
									(byte) NgsImportHelper.fromSolexaQuality((char) (Byte
											.parseByte(qsChar[i]) + 64));
						}
						qualityScore = new QualityScores(arr);
						break;

					case ILLUMINA_PHRED:
					case ILLUMINA_TRIM:
					case SANGER:
						for (int i = 0; i < qsChar.length; ++i) {
							arr[i] = Byte.parseByte(qsChar[i]);
						}
						qualityScore = new QualityScores(arr);
						break;
				}
			}
			catch (NumberFormatException ex) {
				return null;
			}
		}
		else {
			switch (type) {
				case ILLUMINA_OLD:
					qualityScore = new QualityScores(
							getPhredBytesOfSolexaQualityScores(qs, qsRevComp));
					break;

				case ILLUMINA_PHRED:
				case ILLUMINA_TRIM:
					qualityScore = new QualityScores(
							getPhredBytesOfNewIlluminaQualityScores(qs, qsRevComp));
					break;

				case SANGER:
					qualityScore = new QualityScores(
							getPhredBytesOfSangerQualityScores(qs, qsRevComp));
					break;
			}
		}
		return qualityScore;
	}

	/**
	 * Map Solexa character to Phred quality.
	 *
	 * @param c
	 * 		Solexa character.
	 * @return Phred quality.
	 */
	public static byte fromSolexaQuality(char c) {
		// A character at or above 256 is outside the table and throws.
		return SOLEXA_SCORES_TO_QUALITIES[c];
	}

	protected static byte[] getPhredBytesOfSolexaQualityScores(CharSequence qs,
			boolean qsRevComp) {
		byte[] qsBytes = new byte[qs.length()];
		for (int j = 0, n = qsBytes.length; j < n; ++j) {
			if (qsRevComp) {
				qsBytes[n - j - 1] = NgsImportHelper.fromSolexaQuality(qs.charAt(j));
			}
			else {
				qsBytes[j] = NgsImportHelper.fromSolexaQuality(qs.charAt(j));
			}
		}
		return qsBytes;
	}

	/**
	 * Converts Sanger quality characters (offset 33) to Phred bytes,
	 * in reverse order if qsRevComp is true.
	 */
	public static byte[] getPhredBytesOfSangerQualityScores(CharSequence qs,
			boolean qsRevComp) {
		byte[] qsBytes = new byte[qs.length()];
		for (int j = 0, n = qsBytes.length; j < n; ++j) {
			if (qsRevComp) {
				// Offset 33, e.g. 'I' (73) gives 40. When reversing, the first character fills the
				// last slot.
				qsBytes[n - j - 1] = (byte) (qs.charAt(j) - 33);
			}
			else {
				qsBytes[j] = (byte) (qs.charAt(j) - 33);
			}
		}
		return qsBytes;
	}

	private static byte[] getPhredBytesOfNewIlluminaQualityScores(
			CharSequence qs, boolean qsRevComp) {
		byte[] qsBytes = new byte[qs.length()];
		for (int j = 0, n = qsBytes.length; j < n; ++j) {
			// Offset 64, e.g. 'h' (104) gives 40; characters below '@' are clamped to 0.
			int b = (byte) (qs.charAt(j) - 64);
			if (b < 0) {
				b = 0;
			}
			if (qsRevComp) {
				qsBytes[n - j - 1] = (byte) b;
			}
			else {
				qsBytes[j] = (byte) b;
			}
		}
		return qsBytes;
	}

	/**
	 * Generates a lookup table from character to Phred-score.
	 *
	 * @return Lookup table.
	 */
	private static byte[] tabulateSolexaScoresToQualities() {
		// Index is a character code below 256. Codes 0 to 54 give 0, 55 to 73 come from the fixed
		// entries, and from 74 the value rises by one per code: 74 gives 10, 100 gives 36, 191
		// gives 127.
		byte[] table = new byte[256];
		int i;
		for (i = 0; i < 55; ++i)
			table[i] = 0;
		table[55] = 1;
		table[56] = 1;
		table[57] = 1;
		table[58] = 1;
		table[59] = 1;
		table[60] = 1;
		table[61] = 2;
		table[62] = 2;
		table[63] = 3;
		table[64] = 3;
		table[65] = 4;
		table[66] = 4;
		table[67] = 5;
		table[68] = 5;
		table[69] = 6;
		table[70] = 7;
		table[71] = 8;
		table[72] = 9;
		table[73] = 10;
		byte b = 10;
		for (i = 74; i < 256; ++i) {
			// After 127 the byte wraps negative, so it is reset to Byte.MAX_VALUE; codes 191 to
			// 255 all map to 127.
			if (b < 0) {
				b = Byte.MAX_VALUE;
			}
			table[i] = b++;
		}
		return table;
	}

	/**
	 * Get the correct Buffered Reader for the file.
	 */
	public static BufferedReader getBufferedReader(File f)
			throws IOException {
		return FileUtil.getBufferedReader(f, DEFAULT_BUFFER_SIZE);
	}

	public static String getObjectName(File file) {
		return getObjectName(file.getName());
	}

	public static String getObjectName(String name) {
		String tmp = name.toLowerCase();
		// A compression suffix is dropped first, then one more extension, so "reads.fastq.gz"
		// gives "reads".
		if (tmp.endsWith(".zip") || tmp.endsWith("gz") || tmp.endsWith("bz2")) {
			name = name.substring(0, name.lastIndexOf("."));
		}
		if (name.lastIndexOf('.') == -1) {
			return name;
		}
		return name.substring(0, name.lastIndexOf("."));
	}

	/**
	 * Creates list of pairs from a paired list of files..
	 */
	public static List<Pair<File, File>> getDoubleList(List<File> files)
			throws AlgoException {
		Collections.sort(files, new Comparator<File>() {

			@Override
			public int compare(File o1, File o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});

		List<Pair<File, File>> pairFile = CreateList.of();
		// As in getTupleList, an odd last file is ignored and is not checked for existence.
		for (int i = 0; i < files.size() - 1; i += 2) {
			File f1 = files.get(i);
			File f2 = files.get(i + 1);
			if (!f1.exists()) {
				throw new AlgoException(
						"File error. File " + f1.getName() + " could not be found!");
			}
			if (!f2.exists()) {
				throw new AlgoException(
						"File error. File " + f2.getName() + " could not be found!");
			}
			pairFile.add(Pair.of(f1, f2));
		}
		return pairFile;
	}

	public static boolean checkPairingName(List<Pair<File, File>> files,
			PairedSequenceListTools.ReadOrientation orientationType) {
		boolean correct = true;

		boolean forward = orientationType
				.equals(PairedSequenceListTools.ReadOrientation.FORWARD_FORWARD);

		// check each pair of files by the suffix of the first file name
		for (Pair<File, File> file2File : files) {
			String nameStringFile1 = file2File.left().getName();
			String nameStringFile2 = file2File.right().getName();

			// the first name must carry one of the _F3, _F5, _R3 or _R5 suffixes
			int indexF3 = nameStringFile1.lastIndexOf("_F3");
			int indexF5 = nameStringFile1.lastIndexOf("_F5");
			int indexR3 = nameStringFile1.lastIndexOf("_R3");
			int indexR5 = nameStringFile1.lastIndexOf("_R5");

			// The first file must carry one of the four suffixes; otherwise the check fails at
			// once.
			if (indexF3 == -1 && indexF5 == -1 && indexR3 == -1 && indexR5 == -1) {
				//no known suffix
				return false;
			}

			String nameStringFile1WithoutSuffix = null;
			// Forward-forward pairs _F3 with _R3; every other orientation pairs _F3 with _F5.
			if (forward) {
				// forward-forward: _F3 is paired with _R3
				if (indexF3 != -1) {
					String[] tmpF3 = nameStringFile1.split("_F3");
					// The second name only has to contain the first name's prefix plus the partner
					// suffix, e.g. "run_F3.csfasta" expects "run_R3" in the second name.
					nameStringFile1WithoutSuffix = tmpF3[0] + "_R3";
					if (!nameStringFile2.contains(nameStringFile1WithoutSuffix)) {
						correct = false;
						break;
					}
				}
				else if (indexR3 != -1) {
					String[] tmpR3 = nameStringFile1.split("_R3");
					nameStringFile1WithoutSuffix = tmpR3[0] + "_F3";
					if (!nameStringFile2.contains(nameStringFile1WithoutSuffix)) {
						correct = false;
						break;
					}
				}
				else {
					// wrong name if no _F3 or _R3 is in the file name
					correct = false;
					break;
				}
			}
			else {
				// other orientations: _F3 is paired with _F5
				if (indexF3 != -1) {
					String[] tmpF3 = nameStringFile1.split("_F3");
					nameStringFile1WithoutSuffix = tmpF3[0] + "_F5";
					if (!nameStringFile2.contains(nameStringFile1WithoutSuffix)) {
						correct = false;
						break;
					}
				}
				else if (indexF5 != -1) {
					String[] tmpF5 = nameStringFile1.split("_F5");
					nameStringFile1WithoutSuffix = tmpF5[0] + "_F3";
					if (!nameStringFile2.contains(nameStringFile1WithoutSuffix)) {
						correct = false;
						break;
					}
				}
				else {
					// wrong name if no _F3 or _F5 is in the file name
					correct = false;
					break;
				}
			}
		}
		return correct;
	}

	/**
	 * Check that an assignment of the files is correct such that first file is
	 * always the fasta file. Sometimes the fnt or qual file is chosen as the
	 * first file.
	 *
	 * @param f1
	 * 		The File to check.
	 * @return boolean true if fasta file is first
	 */
	private static boolean isFastaAssignmentCorrect(File f1, String checkName) {

		String line = "";
		String seqName = "";
		try {
			BufferedReader read1 = null;
			try {
				read1 = getBufferedReader(f1);
				String current;
				// Read failures leave line empty, so the file is then not taken as FASTA.
				while ((current = read1.readLine()).startsWith("#")) {
					// skip comment lines
				}
				line = current;
				seqName = read1.readLine();
			}
			catch (Exception ex) {
				//do nothing
			}
			finally {
				if (read1 != null) {
					read1.close();
				}
			}
		}
		catch (Exception ex) {
			//do nothing
		}
		boolean nameOK = true;
		if (checkName != null) {
			nameOK = line.contains(checkName);
		}
		// check if line starts with > and second line starts with A-Z.
		if (!line.startsWith(">")) {
			return false;
		}
		String tmp = seqName.substring(0, 1);
		// The second line must start with a letter; the character class also admits '|'.
		boolean secondOK = tmp.matches("[A-Z|a-z]");

		if (!(secondOK && nameOK)) {
			return false;
		}
		return true;
	}

	/**
	 * Check that an assignment of the files is correct such that first file is
	 * always the fasta file. Sometimes the fnt or qual file is chosen as the
	 * first file.
	 *
	 * @param f1
	 * 		The file to check.
	 * @return boolean true if the quality file is the first file
	 */
	private static boolean isQualityAssignmentCorrect(File f1, String checkName) {
		String line = "";
		String seqName = "";
		try {
			BufferedReader read1 = null;
			try {
				read1 = getBufferedReader(f1);
				String current;
				while ((current = read1.readLine()).startsWith("#")) {
					// skip comment lines
				}
				line = current;
				seqName = read1.readLine();
			}
			catch (Exception ex) {
				//do nothing
			}
			finally {
				if (read1 != null) {
					read1.close();
				}
			}
		}
		catch (Exception ex) {
			//do nothing
		}
		boolean nameOK = true;
		if (checkName != null) {
			nameOK = line.contains(checkName);
		}
		// check if line starts with > and second line starts with 0-9.
		if (line.startsWith(">") && nameOK) {
			// Quality data must start with a digit or '-' after leading whitespace is trimmed.
			String checkString = seqName.trim().substring(0, 1);
			if (checkString.matches("[0-9\\-]")) {
				return true;
			}
			else {
				return false;
			}
		}
		return false;
	}


	public static boolean check454TupleAssignments(List<Pair<File, File>> tupleList) {
		boolean correctAssignments = true;
		for (Pair<File, File> tuple : tupleList) {
			File f1 = tuple.left();
			File f2 = tuple.right();
			BufferedReader r1 = null;
			BufferedReader r2 = null;
			try {
				// Opening both readers checks that the files can be read; an IOException is logged
				// and marks the result false, but the loop goes on.
				r1 = NgsImportHelper.getBufferedReader(f1);
				r2 = NgsImportHelper.getBufferedReader(f2);
				String f1Name = f1.getName();
				String f2Name = f2.getName();
				BufferedReader f1r2 = r1;
				BufferedReader f2r2 = r2;
				// Expects left to be sequence and right to be quality. If right is not quality,
				// left must be; if right is quality, left must look like FASTA or right must.
				if (!NgsImportHelper.isQualityAssignmentCorrect(f2, null)) {
					f1r2 = r2;
					f2r2 = r1;
					String tmpName = f1Name;
					f1Name = f2Name;
					f2Name = tmpName;
					if (!NgsImportHelper.isQualityAssignmentCorrect(f1, null)) {
						// Stops at the first pair where neither order fits.
						correctAssignments = false;
						break;
					}
				}
				else if (!NgsImportHelper.isFastaAssignmentCorrect(f1, null)) {
					f1r2 = r2;
					f2r2 = r1;
					String tmpName = f1Name;
					f1Name = f2Name;
					f2Name = tmpName;
					if (!NgsImportHelper.isFastaAssignmentCorrect(f2, null)) {
						correctAssignments = false;
						break;
					}
				}
			}
			catch (IOException ex) {
				LOGGER.error("Illegal file chosen! " + ex.getMessage());
				correctAssignments = false;
			}
			finally {
				try {
					if (r1 != null) {
						r1.close();
					}
					if (r2 != null) {
						r2.close();
					}
				}
				catch (IOException e) {
				}
			}
		}
		return correctAssignments;
	}


	public static boolean checkHelicosAssignments(List<File> files) {
		boolean correctAssignments = true;
		// Every file must look like FASTA; an empty list gives true.
		for (File f : files) {
			if (!isFastaAssignmentCorrect(f, null)) {
				correctAssignments = false;
				break;
			}
		}
		return correctAssignments;
	}
}
