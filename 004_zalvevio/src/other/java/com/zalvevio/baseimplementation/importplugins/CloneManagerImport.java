/*
 * Parses a binary Clone Manager sequence file into one DNA sequence with its annotations. The
 * stream is read strictly in order: two fixed byte checks, a one-byte version, a 16-bit record
 * count, a table of (type, length) pairs, then each record body in table order, and finally an
 * end-of-stream check. The stream readers (readNumber and its wrappers) handle the header. The
 * byte-array readers (readShortAt, readIntAt, readString) walk inside a record body that was read
 * whole. Record types select sequence data, flags, name, description, history or annotation, and
 * annotation records hold their own table of sub-fields that is decoded the same way.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Class for importing files in the .cm5 format for Clone Manager
 */
public class CloneManagerImport extends ImportPlugin {

	/**
	 * Used only to log annotation sub-fields of unknown type, which are skipped rather than
	 * rejected.
	 */
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "CloneManagerImport");
	public static final String PLUGIN_GROUP = "free";

	protected ClcFileFilter createFileFilter() {
		return new ClcFileFilter(new String[]{""}, "Clone Manager files (.cm5)");
	}

	/**
	 * Reads a little-endian encoded number in a certain number of bytes
	 * from a stream
	 */
	private int readNumber(BufferedInputStream is, int nrBytes) throws IOException, ParseException {
		int value = 0;
		for (int i = 0; i < nrBytes; i++) {
			int v = is.read();
			if (v == -1)
				throw new ParseException("Problem reading number", 0);
			// Byte i lands in bits 8*i and up, so the bytes 0x34 then 0x12 give 0x1234; if the
			// stream ends before nrBytes bytes arrive, the result is a ParseException rather than
			// a short value.
			value = value | (int) (v << (8 * i));
		}
		return value;
	}

	/**
	 * Reads a 16 bit little-endian encoded integer from a stream
	 */
	private int readShort(BufferedInputStream is) throws IOException, ParseException {
		return readNumber(is, 2);
	}

	/**
	 * Reads a 32 bit little-endian encoded integer from a stream
	 */
	private int readInt(BufferedInputStream is) throws IOException, ParseException {
		return readNumber(is, 4);
	}

	/**
	 * Reads a 0-terminated string starting at a position in a byte array
	 */
	private String readString(byte[] data, int from) {
		StringBuffer sb = new StringBuffer();
		// Each byte becomes one char as it is, with no charset decoding; scanning stops at the
		// first zero byte or at the array end, so an unterminated string yields the rest of the
		// array.
		while (from < data.length && data[from] != 0) {
			sb.append((char) data[from]);
			from++;
		}
		return sb.toString();
	}

	/**
	 * Reads a little-endian encoded number from a byte array
	 */
	private static int readLittleEndian(byte[] data, int from, int length) {
		int res = 0;
		// Masking with 0xFF keeps a negative byte from sign-extending over the higher bytes: the
		// bytes 0xFF, 0x01 give 0x01FF (511), not -1. The caller must make sure from + length fits
		// in the array.
		for (int i = 0; i < length; i++)
			res |= (data[i + from] & 0xFF) << 8 * i;
		return res;
	}

	/**
	 * Reads a 16 bit little-endian encoded number from a byte array
	 */
	private static int readShortAt(byte[] data, int from) {
		return readLittleEndian(data, from, 2);
	}

	/**
	 * Reads a 32 bit little-endian encoded number from a byte array
	 */
	private static int readIntAt(byte[] data, int from) {
		return readLittleEndian(data, from, 4);
	}

	/**
	 * Reads a certain number of bytes from a stream, and makes sure
	 * they are as expected.
	 */
	private void expectBytes(BufferedInputStream is, byte[] expected) throws ParseException, IOException {
		byte[] b = new byte[expected.length];
		// A single read call must return the whole array; a short read fails even if the remaining
		// bytes would have matched.
		int nr = is.read(b);
		if (nr != b.length)
			throw new ParseException("Problem reading data", 0);
		for (int i=0; i<expected.length; i++) {
			if (b[i] != expected[i])
				throw new ParseException("Wrong data", 0);
		}
	}

	/**
	 * Reads a Clone Manager sequence from a stream
	 */
	@Override
	public ClcObject[] doImport(BufferedInputStream is, String fileName, Activity activity) throws IOException, ParseException, PersistenceException {
		return readSequence(is, fileName);
	}

	/**
	 * Reads a Clone Manager sequence from a stream
	 */
	private ClcObject[] readSequence(BufferedInputStream is, String fileName) throws IOException, ParseException, PersistenceException {
		// reading the file magic
		expectBytes(is, new byte[]{});
		expectBytes(is, new byte[]{});
		// reading the version
		int version = readNumber(is, 1);
		if (version > 1)
			throw new ParseException("Newer version of CM5 not support", version);
		// reading the table of contents
		int contentsCount = readShort(is);
		// Each entry is a pair of 32-bit values, with the record type in n1 and the body length in
		// n2; the bodies follow the whole table in the same order.
		DoubleInt[] tableOfContents = new DoubleInt[contentsCount];
		for (int i = 0; i < contentsCount; i++) {
			int c1 = readInt(is);
			int c2 = readInt(is);
			tableOfContents[i] = new DoubleInt(c1, c2);
		}
		// reading the records
		String sequenceName = null;
		String sequenceNucs = null;
		String sequenceDescription = null;
		String sequenceHistory = null;
		boolean linear = true;
		List features = new ArrayList();
		for (int i = 0; i < contentsCount; i++) {
			int t = tableOfContents[i].n1;
			int l = tableOfContents[i].n2;
			// Type 0xFFFF ends record reading early; the end-of-file check below still requires
			// that no bytes remain.
			if (t == 0xFFFF)
				break;
			// The body is read whole into b so its fields can be decoded by offset; a short read
			// is fatal.
			byte[] b = new byte[l];
			int nr = is.read(b);
			if (nr != b.length)
				throw new ParseException("Problem reading record " + i, 0);
			if (t == 0x408) {
				// annotation
				int j = 0;
				// An annotation body starts with two 16-bit values, the second giving the
				// sub-field count. That many pairs of 32-bit type and length follow, and then the
				// sub-field payloads in the same order; j tracks the current offset through all of
				// it.
				int isVector = readShortAt(b, j);
				j = j + 2;
				int featureCount = readShortAt(b, j);
				j = j + 2;
				DoubleInt[] featureTable = new DoubleInt[featureCount];
				for (int k = 0; k < featureCount; k++) {
					int t2 = readIntAt(b, j);
					j = j + 4;
					int l2 = readIntAt(b, j);
					j = j + 4;
					featureTable[k] = new DoubleInt(t2, l2);
				}
				// reading annotation parameters
				String annotationName = null;
				String annotationDescription = null;
				String annotationKey = null;
				int annotationStart = -1;
				int annotationEnd = -1;
				int complement = -1;
				int annotationType = -1;
				// Each branch must advance j by exactly l2 so the next payload is read at the
				// right offset; fixed-size integer sub-fields insist on a length of 4.
				for (int k = 0; k < featureCount; k++) {
					int t2 = featureTable[k].n1;
					int l2 = featureTable[k].n2;
					if (t2 == 0x800) {
						// annotation key
						annotationKey = readString(b, j);
						if (annotationKey.length() != l2 - 1)
							;
						j = j + l2;
					} else if (t2 == 0x900) {
						// annotation type
						if (l2 == 4) {
							annotationType = readIntAt(b, j);
							j = j + 4;
						} else
							throw new ParseException("Problem reading annotation type index", 0);
					} else if (t2 == 0x901) {
						// annotation start
						if (l2 == 4) {
							annotationStart = readIntAt(b, j);
							j = j + 4;
						} else
							throw new ParseException("Problem reading annotation start", 0);
					} else if (t2 == 0x902) {
						// annotation end
						if (l2 == 4) {
							annotationEnd = readIntAt(b, j);
							j = j + 4;
						} else
							throw new ParseException("Problem reading annotation end", 0);
					} else if (t2 == 0x903) {
						// complement
						if (l2 == 4) {
							complement = readIntAt(b, j);
							j = j + 4;
						} else
							throw new ParseException("Problem reading annotation end", 0);
					} else if (t2 == 0xC00) {
						// annotation name
						annotationName = readString(b, j);
						if (annotationName.length() != l2 - 1)
							;
						j = j + l2;
					} else if (t2 == 0xC01) {
						// annotation description
						annotationDescription = readString(b, j);
						if (annotationDescription.length() != l2 - 1)
							;
						j = j + l2;
					} else if (t2 == 0xF500) {
						// This four-byte sub-field is skipped without being read.
						if (l2 == 4) {
							j = j + 4;
						} else
							throw new ParseException("Problem reading annotation end", 0);
					} else if (t2 == 0xFFFF) {
						break;
					} else {
						// Unknown sub-fields are skipped by their stated length and logged, so
						// they do not fail the import.
						j = j + l2;
						logger.info("Feature unknown: " + Integer.toHexString(t2) + " " + l2);
					}
				}
				// All payload bytes must have been consumed; an early 0xFFFF sub-field stops the
				// loop, so this fails if payload bytes remain after it. Next, a start position is
				// required, and an end position as well unless the type is 1.
				if (j != b.length)
					throw new ParseException("Problem at end of annotation record " + j + " " + b.length, 0);
				// creating annotation
				if (annotationStart == -1 || (annotationEnd == -1 && annotationType != 1))
					throw new ParseException("Problem with annotation position", 0);
				Feature feature;
				Region region;
				// Type 1 becomes a one-base region: start 7 gives the 0-based span 6 to 7,
				// converting the 1-based file position.
				if (annotationType == 1) {
					region = new Region(annotationStart - 1, annotationStart);
				} else {
					Region.Strand strand = Region.STRAND_PLUS;
					// With complement 1 the ends are swapped, so start 10 and end 50 become start
					// 50 and end 10; the branch below then builds the minus-strand interval 9 to
					// 50.
					if (complement == 1) {
						strand = Region.STRAND_MINUS;
						int temp = annotationStart;
						annotationStart = annotationEnd;
						annotationEnd = temp;
					}
					List intervalList = new ArrayList();
					// A start after the end is stored as a minus-strand interval from end-1 to
					// start even when complement was not set, so the interval's low bound stays
					// below its high bound.
					if (annotationStart > annotationEnd) {
						intervalList.add(new SimpleInterval(annotationEnd - 1, annotationStart, Region.STRAND_MINUS));
					} else {
						intervalList.add(new SimpleInterval(annotationStart - 1, annotationEnd, strand));
					}
					region = new Region(intervalList);
				}
				feature = new Feature(annotationName==null ? "No name" : annotationName, region);
				// The checks run in order and the first match wins, so type 5 with key gene
				// becomes a promoter; a type and key that match none of them leave the feature
				// with the type Feature gives it.
				if (annotationType == 0 || "".equals(annotationKey))
					feature.setType(FeatureTypes.CDS);
				else if (annotationType == 1)
					feature.setType(FeatureTypes.SITE);
				else if (annotationType == 2)
					feature.setType(FeatureTypes.REGION);
				else if (annotationType == 5 || "promoter".equals(annotationKey))
					feature.setType(FeatureTypes.PROMOTER);
				else if (annotationType == 6 || "gene".equals(annotationKey))
					feature.setType(FeatureTypes.GENE);
				// The description is kept as a note annotation.
				if (annotationDescription != null)
					feature.addAnnotation("note", annotationDescription);
				features.add(feature);
			} else if (t == 0x800) {
				// sequence data
				if (b[b.length - 1] == 0)
					sequenceNucs = readCString(b);
				else
					sequenceNucs = new String(b);
			} else if (t == 0x900) {
				// sequence flags
				if (l == 4) {
					// Bit value 2 of the first flag byte marks the sequence circular; the other
					// three bytes are not read.
					if ((b[0] & 2) != 0)
						linear = false;
				} else
					throw new ParseException("Problem reading sequence flags", 0);
			} else if (t == 0x901) {
				// sequence length, ignore
				if (l != 4)
					throw new ParseException("Problem reading sequence length", 0);
			} else if (t == 0xC00) {
				// sequence name
				sequenceName = readCString(b);
			} else if (t == 0xC01) {
				// sequence description
				sequenceDescription = readCString(b);
			} else if (t == 0xC02) {
				// sequence history
				sequenceHistory = readCString(b);
			} else {
				// ignore all other records
			}
		}
		// checking for end of file, just for sanity
		int c = is.read();
		// Bytes left after the last record mean the table of contents did not describe the whole
		// file, so the import is rejected.
		if (c != -1)
			throw new ParseException("Problem at end of file", 0);
		// creating the sequence
		Sequence sequence = FactoryManager.getInstance().getSequenceFactory().createSequence(sequenceName, sequenceNucs, AlphabetTools.DNATYPE);
		// setLinear is called only when a flags record cleared linear.
		if (!linear)
			sequence.setLinear(false);
		// Annotations are attached after the sequence exists, in the order their records appeared.
		sequence.addFeatures(features);
		if (sequenceDescription != null)
			sequence.setDescription(sequenceDescription);
		// Every import records a history entry; the file's history text, when present, becomes its
		// comment.
		HistoryEntry historyEntry = new HistoryEntry("Imported from Clone Manager format", getApplicationContext());
		if (sequenceHistory != null)
			historyEntry.setComment(sequenceHistory);
		sequence.addHistory(historyEntry);
		ClcObject[] stringArray = {sequence};
		return stringArray;
	}

	/**
	 * Reads a 0-terminated string from a byte array
	 */
	private String readCString(byte[] cstring) throws ParseException {
		// The text ends at the first zero byte and is decoded with the platform default charset; a
		// record with no zero byte is rejected.
		int index = ArrayTools.indexOf(cstring, (byte) 0);
		if (index == -1)
			throw new ParseException("Problem reading string", 0);
		return new String(cstring, 0, index);
	}

	public double getVersion() {
		return 0.0;
	}

	public String getName() {
		return "Clone Manager import";
	}

	@Override
	public String getClassKey() {
		return "";
	}

}
