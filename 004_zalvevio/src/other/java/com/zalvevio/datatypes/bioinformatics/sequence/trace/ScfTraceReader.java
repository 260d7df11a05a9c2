/*
 * Parses a binary SCF chromatogram. read loads the whole file into one array and checks the ".scf"
 * magic and the 56-byte header. It reads the header's 4-byte fields through bytesToInt32Hi and
 * checks that the comment, base and sample regions lie inside the file. The version digit then
 * selects one of two layouts for peaks, per-base quality (the maximum of four channel values),
 * base calls and four sample channels. Header values are kept in fields so that toString can
 * report them after a read.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.api.free.datatypes.ClcPair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataReaderTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads and parses SCF traces.
 * 
 */
/* package */final class ScfTraceReader {

	private final File file;

	private TraceDataImpl traceData;
	private QualityScores qualityScores;

	/**
	 * These header values are overwritten by each read and are otherwise used only by toString.
	 */
	private int magic;
	private int samplesOffset;
	private int basesLeftClip;
	private int basesRightClip;
	private int basesOffset;
	private int commentsSize;
	private int commentsOffset;
	private int verId;
	private int sampleSize;
	private int codeSet;
	private int privateSize;
	private int privateOffset;

	/**
	 * The header holds fourteen 4-byte slots at offsets 0 through 52, and the version text fills
	 * the slot at 36.
	 */
	private static final int HEADER_SIZE = 56;

	/**
	 * The arithmetic is done in long so that offset + length cannot overflow. For example, offset
	 * 100 with length 20 in a 110-byte file gives 120 > 110 and throws.
	 */
	private static void checkRange(long offset, long length, int total, String filename) throws IOException {
		if (offset < 0 || length < 0 || offset + length > total) {
			throw new IOException("Invalid SCF format in readFile(" + filename + ")");
		}
	}

	/**
	 * Create an instance of ScfTraceReader
	 * 
	 * @param scfFile the scf file to open
	 */
	public ScfTraceReader(File scfFile) {
		this.file = scfFile;
	}

	/**
	 * Create an instance of ScfTraceReader
	 * 
	 * @param file the scf file to open
	 */
	public ScfTraceReader(String file) {
		this(new File(file));
	}

	/**
	 * Read SCF file
	 */
	ClcPair read() throws FileNotFoundException, IOException {
		traceData = new TraceDataImpl(3);
		qualityScores = new QualityScores();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// The whole file is held in memory, and the header fields and regions are then read at
			// fixed or header-given offsets.
			byte[] b = new byte[(int) file.length()];
			String filename = file.getAbsolutePath();
			fis.read(b);
			ByteBuffer bb = ByteBuffer.wrap(b);
			// Checking the length before reading any field keeps every fixed header offset up to
			// 55 inside the array.
			if (b.length < HEADER_SIZE || b[0] != (byte) '.' || b[1] != (byte) 's' || b[2] != (byte) 'c' || b[3] != (byte) 'f') {
				throw new IOException("Invalid SCF format in readFile(" + filename + ")");
			}
			magic = TraceDataReaderTools.bytesToInt32Hi(b, 0);
			traceData.samples = TraceDataReaderTools.bytesToInt32Hi(b, 4);
			samplesOffset = TraceDataReaderTools.bytesToInt32Hi(b, 8);
			traceData.bases = TraceDataReaderTools.bytesToInt32Hi(b, 12);
			basesLeftClip = TraceDataReaderTools.bytesToInt32Hi(b, 16);
			basesRightClip = TraceDataReaderTools.bytesToInt32Hi(b, 20);
			basesOffset = TraceDataReaderTools.bytesToInt32Hi(b, 24);
			commentsSize = TraceDataReaderTools.bytesToInt32Hi(b, 28);
			commentsOffset = TraceDataReaderTools.bytesToInt32Hi(b, 32);
			// The version is four raw bytes at 36..39, decoded with the platform default charset.
			traceData.version = new String(new byte[] {b[36 + 0],
					b[36 + 1], b[36 + 2],
					b[36 + 3]});
			// The comment range is validated before the copy loop indexes into b.
			checkRange(commentsOffset, commentsSize, b.length, filename);
			byte[] commentBuffer = new byte[commentsSize];
			for (int i = 0; i < commentsSize; i++) {
				commentBuffer[i] = b[commentsOffset + i];
			}
			traceData.comments = new String(commentBuffer);
			// Only the first version character counts, so "3.00" gives 3 and "2.10" gives 2.
			verId = b[36 + 0] - (byte) '0';
			sampleSize = TraceDataReaderTools.bytesToInt32Hi(b, 40);
			codeSet = TraceDataReaderTools.bytesToInt32Hi(b, 44);
			privateSize = TraceDataReaderTools.bytesToInt32Hi(b, 48);
			privateOffset = TraceDataReaderTools.bytesToInt32Hi(b, 52);
			// Negative counts are rejected before they are used as array sizes or in the range
			// checks.
			if (traceData.bases < 0 || traceData.samples < 0) {
				throw new IOException("Invalid SCF format in readFile(" + filename + ")");
			}
			if (verId >= 3) {
				// In version 3 each base uses 9 bytes (a 4-byte peak, four quality bytes and one
				// base call), so 100 bases need 900 bytes. Samples take 4 channels times the
				// sample count times 1 or 2 bytes.
				checkRange(basesOffset, 9L * traceData.bases, b.length, filename);
				checkRange(samplesOffset, 4L * traceData.samples * (sampleSize == 1 ? 1 : 2), b.length, filename);
			} else {
				// Before version 3 the sample size must be exactly 1 or 2, whereas version 3
				// treats any value other than 1 as 2 bytes.
				if (sampleSize != 1 && sampleSize != 2) {
					throw new IOException("Invalid SCF format in readFile(" + filename + ")");
				}
				// Each pre-3 base record is 12 bytes, and the loop below reads the first 9 of
				// them.
				checkRange(basesOffset, 12L * traceData.bases, b.length, filename);
				checkRange(samplesOffset, 4L * traceData.samples * sampleSize, b.length, filename);
			}
			byte[] qualityValues = new byte[traceData.bases];
			traceData.peaks = new int[traceData.bases];
			traceData.data = new short[4][traceData.samples];
			if (verId >= 3) {
				for (int i = 0; i < traceData.bases; i++) {
					// Version 3 stores the data by column: all peaks first, then four quality
					// blocks of length bases, then all base calls.
					int posi = TraceDataReaderTools.bytesToInt32Hi(b, basesOffset + i * 4);
					traceData.peaks[i] = posi;
				}
				int qualiOffset = basesOffset + traceData.bases * 4;
				for (int i = 0; i < qualityValues.length; i++) {
					int quali = 0;
					for (int j = 0; j < 4; j++) {
						// For base i, the four candidates sit at qualiOffset + j*bases + i. With
						// 100 bases and i = 5, the reads are at +5, +105, +205 and +305.
						int tmp = TraceDataReaderTools.b2i(bb.get(qualiOffset + j * traceData.bases + i));
						if (tmp > quali) {
							quali = tmp;
						}
					}
					// Version 3 quality is capped at 64, while the pre-3 branch stores the maximum
					// uncapped.
					qualityValues[i] = (byte) (quali > 64 ? 64 : quali);
				}
				// The base calls begin right after the four quality blocks, which take 4 * bases
				// bytes.
				int baseCallOffset = qualiOffset + 4 * qualityValues.length;
				for (int i = 0; i < traceData.bases; i++) {
					byte[] tmpb = new byte[1];
					tmpb[0] = bb.get(baseCallOffset);
					char base = new String(tmpb).charAt(0);
					traceData.sequence.append(base);
					baseCallOffset++;
				}
				int[] samples = new int[traceData.samples * 4];
				if (sampleSize == 1) {
					for (int i = 0; i < traceData.samples * 4; i++) {
						// The samples are stored one channel after another, and each 8-bit value
						// is taken as a signed Java byte.
						samples[i] = b[i + samplesOffset];
					}
				} else {
					for (int i = 0; i < traceData.samples * 4; i++) {
						samples[i] = TraceDataReaderTools.bytesToInt16HiSigned(b, samplesOffset + i * 2);
					}
				}
				// Undo the two-level delta encoding of each channel
				int length = samples.length / 4;
				int offset = 0;
				int sum = 0;
				// Each pass replaces a value with the running sum, and the two passes are applied
				// to each channel separately. For example, stored [1,1,1] becomes [1,2,3] after
				// the first pass and [1,3,6] after the second.
				for (int i = 0; i < 4; i++) {
					offset = i * length;
					sum = 0;
					for (int k = offset; k < offset + length; k++) {
						samples[k] += sum;
						sum = samples[k];
					}
					sum = 0;
					for (int k = offset; k < offset + length; k++) {
						samples[k] += sum;
						sum = samples[k];
					}
				}
				int counter = 0;
				int sample;
				for (int channel = 0; channel < 4; channel++) {
					for (int time = 0; time < traceData.samples; time++) {
						sample = samples[counter];
						if (sample > traceData.maxSample) {
							traceData.maxSample = sample;
						}
						if (sample < traceData.minSample) {
							traceData.minSample = sample;
						}
						// The minimum and maximum keep the full int, but a stored value outside
						// the short range wraps when cast.
						traceData.data[channel][time] = (short) samples[counter];
						counter++;
					}
				}
			} else { // Versions before 3
				// A new StringBuffer is installed before the pre-3 records are appended to it.
				traceData.sequence = new StringBuffer();
				for (int i = 1; i <= traceData.bases; i++) {
					// Record i, counted from 1, starts at basesOffset + (i-1)*12. It holds a
					// 4-byte peak, then four channel values at +4..+7, then the base call at +8.
					int tmp = basesOffset + (i - 1) * 12;
					int posi = TraceDataReaderTools.bytesToInt32Hi(b, tmp);
					int quali = 0;
					tmp += 4;
					for (int j = 0; j < 4; j++) {
						int t = TraceDataReaderTools.b2i(bb.get(tmp + j));
						if (t > quali) {
							quali = t;
						}
					}
					qualityValues[i - 1] = (byte) quali;
					traceData.peaks[i - 1] = posi;
					char base = TraceDataReaderTools.b2c(bb.get(tmp + 4));
					traceData.sequence.append(base);
				}
				// Samples here are interleaved, with four channel values per time point. With
				// sampleSize 2 the stride is 8 bytes and channel j sits at counter + 2j.
				int offset = 4 * sampleSize;
				int counter = samplesOffset;
				int value;
				for (int i = 0; i < traceData.samples; i++) {
					for (int j = 0; j < 4; j++) {
						if (sampleSize == 1) {
							value = TraceDataReaderTools.b2i(b[counter + j]);
						} else {
							value = TraceDataReaderTools.bytesToInt16Hi(b, counter + j * sampleSize);
						}
						traceData.data[j][i] = (short) value;
						if (value > traceData.maxSample) {
							traceData.maxSample = value;
						}
						if (value < traceData.minSample) {
							traceData.minSample = value;
						}
					}
					counter += offset;
				}
			}
			// Both layouts produce one quality byte per base before the scores are set.
			qualityScores.setConfidence(qualityValues);
			qualityScores.checkConfidence();
			traceData.toString = toString();

			return new ClcPair(traceData, qualityScores);
		} finally {
			// Unlike the phd reader, an exception from close is not caught here and propagates to
			// the caller.
			if (fis != null) {
				fis.close();
			}
		}

	}

	/**
	 * Before any read this returns the placeholder; afterwards it reports header offsets and sizes
	 * as well as the parsed content.
	 */
	@Override
			public String toString() {
		if (traceData == null) {
			return "ScfTrace[nothing read]";
		}
		String translation =
				"ScfTrace[\n" + "version = " + traceData.version + "\n" + "samples = " + traceData.samples + "\n" + "samplesOffset = " + samplesOffset
						+ "\n" + "bases = " + traceData.bases + "\n" + "basesOffset = " + basesOffset + "\n" + "commentsSize = " + commentsSize + "\n"
						+ "commentsOffset = " + commentsOffset + "\n" + "sampleSize (1=8bit,2=16bit)= " + sampleSize + "\n" + "privateSize = " + privateSize
						+ "\n" + "privateOffset = " + privateOffset + "\n" + "verId = " + verId + "\n" + "comments = " + traceData.comments + "\n"
						+ "sequence = " + traceData.sequence + "\n" + "]";
		return translation;
	}
}
