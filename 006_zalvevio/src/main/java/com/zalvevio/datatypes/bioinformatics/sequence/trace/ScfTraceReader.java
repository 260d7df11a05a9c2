/*
 * Parses an SCF chromatogram file into a TraceDataImpl holding four signal lanes, base calls and
 * peak positions, and a QualityScores holding per-base confidence, and returns both as a ClcPair.
 * readFile loads the whole file into one byte array and checks the 128-byte header. Each region is
 * checked against the array length through checkRange before it is read. It then branches on the
 * version digit: version 3 and later read base data as separate column blocks and delta-encoded
 * samples stored lane by lane, while older versions read 12-byte base records and interleaved
 * samples. Header values stay in fields so toString can report them after the read.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.free.datatypes.ClcPair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataReaderTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * This class reads SCF traces.
 */
final class ScfTraceReader {

	/**
	 * Header values set by readFile; together with the counts stored on traceData they describe
	 * where each region lies in the buffer.
	 */
	private int magicNumber;
	private int samplesOffset;
	private int basesLeftClip;
	private int basesRightClip;
	private int basesOffset;
	private int commentsSize;
	private int commentsOffset;
	private int verId, sampleSize, codeSet, privateSize, privateOffset;

	/* Constants */
	/** SCF header size */
	private static final int HEADERSIZE = 128;
	/** SCF base info size */
	private static final int BASEINFOSIZE = 12;

	/* Variables */
	private final File file; // For reading

	/**
	 * Replaced with new objects at the start of every readFile call, so a reused reader reports
	 * only its latest read.
	 */
	private TraceDataImpl traceData;
	private QualityScores qualityData;

	/** Creates a new instance of ScfTraceReader for reading SCF traces */
	public ScfTraceReader(File file) {
		// Nothing is read here; the file is opened only when readFile runs.
		this.file = file;
	}

	/** Creates a new instance of ScfTraceReader for reading SCF traces */
	public ScfTraceReader(String filename) {
		this(new File(filename));
	}

	/** Returns the trace data and the quality scores */
	ClcPair readFile() throws FileNotFoundException, IOException {
		traceData = new TraceDataImpl(3);
		qualityData = new QualityScores();
		InputStream input = null;
		try {
			input = FileUtil.getInputStream(file);
			// The buffer is sized to the length FileUtil reports for the uncompressed content, and
			// Java arrays are int-indexed, so anything beyond Integer.MAX_VALUE bytes is rejected
			// before allocation.
			long len = FileUtil.getUncompressedLength(file);
			if (len > Integer.MAX_VALUE) {
				throw new IOException("Files larger than 2 GB are not supported");
			}
			byte[] buffer = new byte[(int) len];
			String name = file.getAbsolutePath();
			input.read(buffer);
			ByteBuffer bf = ByteBuffer.wrap(buffer);

			// Every fixed header field read below lies within the first 56 bytes, so a buffer of
			// at least HEADERSIZE bytes makes those reads in range.
			if (buffer.length < HEADERSIZE) {
				throw new IOException("Invalid SCF format in readFile(" + name + ")");
			}

			// Check magic number
			if (buffer[0] != (byte) '.' || buffer[1] != (byte) 's' || buffer[2] != (byte) 'c' || buffer[3] != (byte) 'f') {
				throw new IOException("Invalid SCF format in readFile(" + name + ")");
			}

			/* Parse SCF header */
			magicNumber = TraceDataReaderTools.bytesToInt32Hi(buffer, 0);
			traceData.samples = TraceDataReaderTools.bytesToInt32Hi(buffer, 4);
			samplesOffset = TraceDataReaderTools.bytesToInt32Hi(buffer, 8);
			traceData.bases = TraceDataReaderTools.bytesToInt32Hi(buffer, 12);
			basesLeftClip = TraceDataReaderTools.bytesToInt32Hi(buffer, 16);
			basesRightClip = TraceDataReaderTools.bytesToInt32Hi(buffer, 20);
			basesOffset = TraceDataReaderTools.bytesToInt32Hi(buffer, 24);
			commentsSize = TraceDataReaderTools.bytesToInt32Hi(buffer, 28);
			commentsOffset = TraceDataReaderTools.bytesToInt32Hi(buffer, 32);
			byte[] stringbuf = new byte[4];
			stringbuf[0] = buffer[36];
			stringbuf[1] = buffer[37];
			stringbuf[2] = buffer[38];
			stringbuf[3] = buffer[39];
			// Bytes 36 to 39 hold the version text, decoded with the platform default charset.
			traceData.version = new String(stringbuf);

			/* Populate comments string */
			checkRange(commentsOffset, commentsSize, buffer.length, name);
			stringbuf = new byte[commentsSize];
			for (int i = 0; i < commentsSize; i++) {
				stringbuf[i] = buffer[commentsOffset + i];
			}
			traceData.comments = new String(stringbuf);

			// Subtracting 48, the code of '0', turns the first version character into its digit;
			// "3.00" gives 3.
			verId = ((int) buffer[36]) - 48;
			sampleSize = TraceDataReaderTools.bytesToInt32Hi(buffer, 40);
			codeSet = TraceDataReaderTools.bytesToInt32Hi(buffer, 44);
			privateSize = TraceDataReaderTools.bytesToInt32Hi(buffer, 48);
			privateOffset = TraceDataReaderTools.bytesToInt32Hi(buffer, 52);

			// Negative counts are rejected here because they size the arrays below and would
			// otherwise give NegativeArraySizeException.
			if (traceData.bases < 0 || traceData.samples < 0) {
				throw new IOException("Invalid SCF format in readFile(" + name + ")");
			}
			if (verId >= 3) {
				// A version 3 base block takes 9 bytes per base: a 4-byte peak, four 1-byte
				// confidences and a 1-byte symbol; samples take four lanes of 1 or 2 bytes each.
				checkRange(basesOffset, 9L * traceData.bases, buffer.length, name);
				checkRange(samplesOffset, 4L * traceData.samples * (sampleSize == 1 ? 1 : 2), buffer.length, name);
			} else {
				checkRange(basesOffset, (long) BASEINFOSIZE * traceData.bases, buffer.length, name);
				checkRange(samplesOffset, 4L * traceData.samples, buffer.length, name);
				if (traceData.samples > 0) {
					// Offset just past the last byte the interleaved loop touches; for 10 samples
					// of size 2 this is 9*8 + 6 + 2 = 80, equal to 10*4*2.
					long sampleBytes = (traceData.samples - 1) * 4L * sampleSize + 3L * sampleSize + (sampleSize == 1 ? 1 : 2);
					checkRange(samplesOffset, sampleBytes, buffer.length, name);
				}
			}

			byte[] tmpconfidence = new byte[traceData.bases];
			traceData.peaks = new int[traceData.bases];
			traceData.data = new short[4][traceData.samples];

			if (verId >= 3) {
				// Read peaks
				for (int i = 0; i < traceData.bases; i++) {
					final int index = basesOffset + (i * 4);
					final int peak = TraceDataReaderTools.bytesToInt32Hi(buffer, index);
					traceData.peaks[i] = peak;
				}
				// Peaks fill the first 4*bases bytes of the base block; confidences follow them.
				int index = basesOffset + (traceData.bases * 4);

				// read confidence, capped at 64
				for (int l = 0; l < tmpconfidence.length; l++) {
					int localMax = 0;
					for (int i = 0; i < 4; i++) {
						// Confidences are stored as four consecutive arrays of length bases, one
						// per nucleotide, so base l of array i is at index + i*bases + l; the
						// highest of the four becomes the base's quality.
						final int conf = TraceDataReaderTools.b2i(bf.get(index + i * traceData.bases + l));
						if (conf > localMax) {
							localMax = conf;
						}
					}
					tmpconfidence[l] = (byte) (localMax > 64 ? 64 : localMax);
				}
				index += 4 * tmpconfidence.length;

				// read DNA-symbols
				for (int l = 0; l < traceData.bases; l++) {
					final byte[] buf = new byte[1];
					buf[0] = bf.get(index);
					final char ch = new String(buf).charAt(0);
					traceData.sequence.append(ch);
					index++;
				}

				// read samples
				int[] sampleBuffer = new int[traceData.samples * 4];
				if (sampleSize == 1) {
					// 8 bit samples
					for (int i = 0; i < traceData.samples * 4; i++) {
						// Java bytes are signed, so each 8-bit sample is sign-extended on
						// assignment.
						sampleBuffer[i] = buffer[i + samplesOffset];
					}
				} else {
					// 16 bit samples
					for (int i = 0; i < traceData.samples * 4; i++) {
						sampleBuffer[i] = TraceDataReaderTools.bytesToInt16HiSigned(buffer, samplesOffset + i * 2);
					}
				}
				// rebuild the signal
				int len2 = sampleBuffer.length / 4;
				int pSample = 0;
				// Each lane gets two running sums, undoing second-order differences: stored 5,0,0
				// becomes 5,5,5 after the first pass and 5,10,15 after the second.
				for (int j = 0; j < 4; j++) {
					pSample = 0;
					for (int i = j * len2; i < j * len2 + len2; i++) {
						sampleBuffer[i] += pSample;
						pSample = sampleBuffer[i];
					}
					pSample = 0;
					for (int i = j * len2; i < j * len2 + len2; i++) {
						sampleBuffer[i] += pSample;
						pSample = sampleBuffer[i];
					}
				}

				int i = 0;

				// Copies the decoded lanes into data in the same lane-major order while updating
				// the sample extremes.
				for (int j = 0; j < 4; j++) {
					for (int sample = 0; sample < traceData.samples; sample++) {
						final int val = sampleBuffer[i];
						if (val > traceData.maxSample) {
							traceData.maxSample = val;
						}
						if (val < traceData.minSample) {
							traceData.minSample = val;
						}
						traceData.data[j][sample] = (short) sampleBuffer[i];
						i++;
					}
				}
			} else {

				// Older versions append to a fresh StringBuffer here, while the version 3 branch
				// appends to the sequence traceData already holds.
				traceData.sequence = new StringBuffer();

				/* Parse base-info */
				for (int i = 1; i <= traceData.bases; i++) {
					// Each 12-byte record holds a 4-byte peak, four confidences at +4 and the base
					// symbol at +8; unlike version 3, the highest confidence is not capped at 64.
					final int index = basesOffset + ((i - 1) * BASEINFOSIZE);
					final int peak = TraceDataReaderTools.bytesToInt32Hi(buffer, index);

					int index2 = index + 4;
					// Read the four confidence values
					int max = 0;
					for (int j = 0; j < 4; j++) {
						final int conf = TraceDataReaderTools.b2i(bf.get(index2 + j));
						if (conf > max) {
							max = conf;
						}
					}
					tmpconfidence[i - 1] = (byte) max;
					traceData.peaks[i - 1] = peak;

					final char ch = TraceDataReaderTools.b2c(bf.get(index2 + 4));
					traceData.sequence.append(ch);
				}

				/* Parse samples */
				int sampleRecSize = 4 * sampleSize;
				final int startSample = samplesOffset;
				int curOffset;

				for (int i = 0; i < traceData.samples; i++) {
					for (int j = 0; j < 4; j++) {
						final int sampleValue;
						curOffset = startSample + (i * sampleRecSize);
						if (sampleSize == 1) {
							sampleValue = TraceDataReaderTools.b2i(buffer[curOffset + j]);
						} else {
							sampleValue = TraceDataReaderTools.bytesToInt16Hi(buffer, curOffset + j * sampleSize);
						}
						traceData.data[j][i] = (short) sampleValue;
						if (sampleValue > traceData.maxSample) {
							traceData.maxSample = sampleValue;
						}
						if (sampleValue < traceData.minSample) {
							traceData.minSample = sampleValue;
						}
					}
				}
			}
			qualityData.setConfidence(tmpconfidence);
			qualityData.checkConfidence();
			// Stores a snapshot of this reader's header report on the trace object, taken after
			// every field is set.
			traceData.toString = toString();
			return new ClcPair(traceData, qualityData);
		} finally {
			if (input != null) {
				input.close();
			}
		}
	}

	private static void checkRange(long offset, long length, int limit, String name) throws IOException {
		// Parameters are long, so offset + length cannot wrap around; an offset of 2,000,000,000
		// plus a length of 500,000,000 is compared correctly and rejected.
		if (offset < 0 || length < 0 || offset + length > limit) {
			throw new IOException("Invalid SCF format in readFile(" + name + ")");
		}
	}

	@Override
	public String toString() {
		// Before the first readFile call there is no header data to report.
		if (traceData == null) {
			return "ScfTrace[nothing read]";
		}
		return "ScfTrace[\nversion = " + traceData.version + "\nsamples = " + traceData.samples + "\nsamplesOffset = " + samplesOffset + "\nbases = " + traceData.bases
				+ "\nbasesOffset = " + basesOffset + "\ncommentsSize = " + commentsSize + "\ncommentsOffset = " + commentsOffset + "\nsampleSize (1=8bit,2=16bit)= "
				+ sampleSize + "\nprivateSize = " + privateSize + "\nprivateOffset = " + privateOffset + "\nverId = " + verId + "\ncomments = " + traceData.comments
				+ "\nsequence = " + traceData.sequence + "\n]";
	}

}
