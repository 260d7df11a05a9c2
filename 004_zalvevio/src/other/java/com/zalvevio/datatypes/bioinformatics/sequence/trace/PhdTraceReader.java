/*
 * Parses a text phd trace file into trace data and quality scores. read first skips lines up to
 * BEGIN_SEQUENCE. It then scans the comment block up to END_COMMENT, taking the text after
 * PHRED_VERSION as the version. Next it turns each line of the DNA block into a base, a quality
 * byte and a peak position. The result is returned as a ClcPair of the trace data and its quality
 * scores. toString reads the fields that read fills, so it only reports real content after a read.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.api.free.datatypes.ClcPair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.TrimQualityTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads and parses traces in phd format.
 * 
 */
/* package */final class PhdTraceReader {

	private final File file;

	/**
	 * Both fields are null until read runs and are replaced on every call; toString relies on that
	 * null to detect the unread state.
	 */
	private TraceDataImpl traceData;
	private QualityScores qualityScores;

	/**
	 * Create an instance of PhdTraceReader
	 * 
	 * @param file the phd file to open
	 */
	PhdTraceReader(final File file) {
		this.file = file;
	}

	/**
	 * Create an instance of PhdTraceReader
	 * 
	 * @param filename the phd file to open
	 */
	PhdTraceReader(final String filename) {
		this(new File(filename));
	}

	/**
	 * Read the phd file.
	 */
	ClcPair read() throws FileNotFoundException, IOException {
		// Each call builds new result objects, so the pair returned by an earlier read is not
		// reused.
		traceData = new TraceDataImpl(1);
		qualityScores = new QualityScores();
		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(file));
			traceData.comments = "";
			traceData.samples = 0;

			// The BEGIN_SEQUENCE line itself is consumed, so the next readLine starts inside the
			// header.
			String line;
			while (!(line = br.readLine()).startsWith("BEGIN_SEQUENCE"));

			boolean comment_block_done = false;
			while (!comment_block_done) {
				line = br.readLine();
				line = line.trim();
				if (!line.startsWith("BEGIN_COMMENT")) {
					if (line.startsWith("PHRED_VERSION")) {
						// The version is the text between the first and second colon, with the
						// surrounding whitespace trimmed.
						String[] tmp = line.split(":");
						traceData.version = tmp[1].trim();
					}
					// END_COMMENT ends the loop, and the BEGIN_COMMENT line is skipped by the
					// check above.
					if (line.startsWith("END_COMMENT"))
						comment_block_done = true;
					else {
						if (!traceData.comments.isEmpty()) {
							traceData.comments = new StringBuilder().append(traceData.comments).append(line).append("\n").toString();
						}
					}
				}
			}

			boolean sequence_block_done = false;
			traceData.bases = 0;
			List<Byte> confidence = new ArrayList<Byte>();
			List<Integer> peaks = new ArrayList<Integer>();
			while (!sequence_block_done) {
				line = br.readLine();
				line = line.trim();
				if (!line.startsWith("BEGIN_DNA")) {
					if (line.startsWith("END_DNA"))
						sequence_block_done = true;
					else {
						if (line.length() > 0) {
							// A line such as "a 20 153" gives base 'a', quality 20 and peak 153;
							// tokens after the third are ignored.
							String[] tmp = line.split(" ");
							if (tmp.length < 3) {
								throw new IOException("Invalid phd file: illegal line: " + line);
							}
							char base = tmp[0].charAt(0);
							int base_quality = 0;
							int base_position = 0;
							try {
								// Byte.parseByte limits quality to the range -128..127, and a
								// larger value is rethrown as IOException. The count and both
								// lists change only after both numbers parse, so bases, confidence
								// and peaks stay the same length.
								base_quality = Byte.parseByte(tmp[1]);
								base_position = Integer.parseInt(tmp[2]);
								traceData.bases++;
								confidence.add((byte) base_quality);
								peaks.add(base_position);
							} catch (NumberFormatException nfe) {
								throw new IOException("Invalid phd file: illegal number format in line: " + line);
							}
							traceData.sequence.append(base);
						}
					}
				}
			}
			// Both arrays are sized from confidence, which has one entry per entry of peaks.
			byte[] intConf = new byte[confidence.size()];
			traceData.peaks = new int[confidence.size()];
			int count = 0;
			for (Iterator<Byte> iterator = confidence.iterator(); iterator.hasNext();) {
				intConf[count++] = iterator.next().byteValue();
			}
			count = 0;
			for (Iterator<Integer> iterator = peaks.iterator(); iterator.hasNext();) {
				traceData.peaks[count++] = iterator.next().intValue();
			}
			qualityScores.setConfidence(intConf);
			qualityScores.checkConfidence();
			// The toString snapshot is taken only after the confidence is set, because toString
			// trims using it.
			traceData.toString = toString();

			return new ClcPair(traceData, qualityScores);

		} finally {
			// A failure while closing is swallowed, so it cannot replace the returned pair or an
			// exception thrown from the try.
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
			}
		}

	}

	@Override
	public String toString() {
		if (traceData == null) {
			return "PhdTrace[nothing read]";
		}
		// The trim bounds are recomputed on each call from the current confidence and the reverse
		// flag, with firstInt used as the start and secondInt as the end.
		ClcPair p = TrimQualityTools.trim(qualityScores.getConfidence(), qualityScores.isReverse());

		int trim_start = p.firstInt;
		int trim_end = p.secondInt;

		String translation =
				"PhdTrace[\n" + "  trim start = " + trim_start + "\n" + "  trim end = " + trim_end + "\n" + "  version = " + traceData.version + "\n"
						+ "  samples = " + traceData.samples + "\n" + "  comments = " + traceData.comments + "\n" + "  sequence = " + traceData.sequence
						+ "\n" + "  nr of bases = " + traceData.bases + "\n" + "]";
		return translation;
	}
}
