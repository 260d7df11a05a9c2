/*
 * Reads a binary Gene Construction Kit file strictly in stream order and builds one DNA sequence
 * with features. doImport skips a header, reads the sequence bytes, then validates and skips the
 * ORF section. It then reads the region and feature tables, each followed by the name and note
 * strings its records point to. Finally isLinear scans the topology data heuristically. Because
 * every section length and record count comes from the stream just before it, a miscount in any
 * step shifts all later reads.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GckImportPlugin extends ImportPlugin {

	protected ClcFileFilter createFileFilter() {
		return new ClcFileFilter(new String[] { "gcc", "gck" }, "Gene Construction Kit File (.gcc)");
	}

	public String getName() {
		return "GCK Importer";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "gck";
	}

	public ClcObject[] doImport(BufferedInputStream input, String id, Activity activity_)
			throws IOException, ParseException, PersistenceException {
		// DataInputStream reads ints and shorts big-endian.
		DataInputStream in = new DataInputStream(input);

		// skip header
		skipBytes(in, 24);
		// The section length counts the 4-byte sequence length, the bases and any padding. With
		// next_length 104 and seq_length 97, the loop below skips 3 padding bytes.
		int next_length = in.readInt(); // length of the sequence section

		// sequence
		int seq_length = in.readInt();
		StringBuffer sequence = new StringBuffer();
		// Each byte becomes one char directly, with no charset decoding.
		for (int i = 0; i < seq_length; i++)
			sequence.append((char) in.readUnsignedByte());

		for (int i = seq_length; i < next_length - 4; i++) {
			in.readUnsignedByte(); // skip padding , if any
		}

		// orfs
		next_length = in.readInt(); // length of this section
		if (in.readInt() != seq_length) // must repeat the sequence length
			throw new ParseException("GCK parse error", 0);
		int nrOrfs = in.readUnsignedShort();
		int record_length = 44;
		// The ORF section holds the 4-byte repeated length, a 2-byte count and 44 bytes per ORF,
		// so 3 ORFs need next_length 138.
		if (record_length * nrOrfs + 6 != next_length)
			throw new ParseException("GCK parse error", 0);
		for (int i = 0; i < nrOrfs; i++) {
			skipBytes(in, 44); // unused data
		}
		
		// regions
		next_length = in.readInt(); // length of this section
		if (in.readInt() != seq_length) // must repeat the sequence length
			throw new ParseException("GCK parse error", 0);
		int nrRegions = in.readUnsignedShort();
		// Region record size is derived from the section rather than fixed. With zero regions the
		// size stays 0, which avoids dividing by zero, and the check then demands next_length 6.
		if( nrRegions > 0 )
			record_length = (next_length - 6) / nrRegions;
		else
			record_length = 0;
		// Rejects sections whose payload does not split evenly. For example, 506 bytes with 10
		// regions gives 50-byte records and passes, while 505 fails.
		if (record_length * nrRegions + 6 != next_length)
			throw new ParseException("GCK parse error", 0);
		int pad = 12;
		if (record_length == 50) // 50-byte records use less padding
			pad = 2;
		int[] startA = new int[nrRegions];
		int[] stopA = new int[nrRegions];
		boolean[] orfA = new boolean[nrRegions];
		boolean[] complementsA = new boolean[nrRegions];
		boolean[] nameA = new boolean[nrRegions];
		boolean[] notesA = new boolean[nrRegions];
		// Each record reads start, stop, 6 skipped bytes, the ORF flag, pad bytes, the complement
		// byte, 17 skipped bytes and two pointers, which is 44 + pad bytes. The rest is skipped,
		// so a 50-byte record with pad 2 skips 4 more.
		for (int i = 0; i < nrRegions; i++) {
			startA[i] = in.readInt();
			stopA[i] = in.readInt();
			skipBytes(in, 6);
			int val = in.readInt();
			if (val != 0) {
				orfA[i] = true;
			}
			skipBytes(in, pad); // unused data
			// read complement byte
			val = in.readUnsignedByte();
			// Only the value 1 marks a region as complementary; any other value leaves it on the
			// plus strand.
			if (val == 1) {
				complementsA[i] = true;
			}
			skipBytes(in, 17); // unused data
			// read Optional name ptr
			val = in.readInt();
			if (val != 0) {
				nameA[i] = true;
			}
			// read Optional notes ptr
			val = in.readInt();
			if (val != 0) {
				notesA[i] = true;
			}
			skipBytes(in, record_length - 44 - pad); // unused data
		}
		String[] namesA = new String[nrRegions];
		String[] notesA2 = new String[nrRegions];
		// Name and note strings follow the whole table, in record order, and exist only where the
		// pointer was nonzero. The name comes first with a one-byte length, then the note with a
		// four-byte length. Reading them out of order would misalign every later section.
		for (int i = 0; i < nrRegions; i++) {
			if (nameA[i])
				namesA[i] = readByteLengthString(in);
			if (notesA[i])
				notesA2[i] = readIntLengthString(in);
		}

		// features
		next_length = in.readInt(); // length of this section
		if (in.readInt() != seq_length) // must repeat the sequence length
			throw new ParseException("GCK parse error", 0);
		int nrFeatures = in.readUnsignedShort();
		if( nrFeatures > 0)
			record_length = (next_length - 6) / nrFeatures;
		else
			record_length = 0;
		if (record_length * nrFeatures + 6 != next_length)
			throw new ParseException("GCK parse error", 0);
		int[] startF = new int[nrFeatures];
		int[] stopF = new int[nrFeatures];
		boolean[] nameF = new boolean[nrFeatures];
		boolean[] notesF = new boolean[nrFeatures];
		// Each feature record reads start, stop, 24 skipped bytes and two pointers, 40 bytes in
		// all; the remainder of record_length is skipped.
		for (int i = 0; i < nrFeatures; i++) {
			startF[i] = in.readInt();
			stopF[i] = in.readInt();
			skipBytes(in, 24);
			// read Optional name ptr
			int val = in.readInt();
			if (val != 0) {
				nameF[i] = true;
			}
			// read Optional notes ptr
			val = in.readInt();
			if (val != 0) {
				notesF[i] = true;
			}
			skipBytes(in, record_length - 40); // unused data
		}
		String[] namesF = new String[nrFeatures];
		String[] notesF2 = new String[nrFeatures];
		for (int i = 0; i < nrFeatures; i++) {
			if (nameF[i])
				namesF[i] = readByteLengthString(in);
			if (notesF[i])
				notesF2[i] = readIntLengthString(in);
		}
		// If the topology section is missing or does not match, the exception is dropped and the
		// sequence stays non-linear.
		boolean linear = false;
		try {
			linear = isLinear(in, seq_length);
		} catch (ParseException | IOException e) {
			// topology could not be read; keep the default
		}
		// Closing the DataInputStream also closes the wrapped input stream.
		in.close();

		// The sequence is built from the raw bases read earlier, using the DNA alphabet type and
		// the caller's id.
		Sequence seq = FactoryManager.getInstance().getSequenceFactory().createSequence(id, sequence.toString(),
				AlphabetTools.DNATYPE);
		seq.setLinear(linear);

		// add features
		for (int i = 0; i < nrFeatures; i++) {
			String name = "";
			if (namesF[i] != null)
				name = namesF[i].trim();
			// File coordinates are passed through RegionTools.getCircularized with the sequence
			// length before use.
			Region region = RegionTools.getCircularized(new Region(startF[i], stopF[i]), seq_length);
			// Every feature record becomes a SITE feature, named by its trimmed name or the empty
			// string.
			Feature feature = new Feature(name, region, FeatureTypes.SITE);
			// A note is attached only when the record pointed to one and that string was read.
			if (notesF[i] && (notesF2[i] != null))
				feature.addAnnotation("note", notesF2[i].trim());
			seq.addFeature(feature);
		}
		// add regions
		for (int i = 0; i < nrRegions; i++) {
			String name = "";
			if (namesA[i] != null)
				name = namesA[i].trim();
			// Regions default to the plus strand and REGION type. The complement byte switches
			// them to the minus strand, and a nonzero ORF flag switches them to ORF type.
			Region.Strand s = Region.STRAND_PLUS;
			if( complementsA[i] )
				s = Region.STRAND_MINUS;
			Region region = RegionTools.getCircularized(new Region(startA[i], stopA[i], s), seq_length);
			String type = FeatureTypes.REGION;
			if( orfA[i] )
				type = FeatureTypes.ORF;
			Feature feature = new Feature(name, region, type);
			
			
			if (notesA[i] && (notesA2[i] != null) )
				feature.addAnnotation("note", notesA2[i].trim());
			seq.addFeature(feature);
		}
		return new ClcObject[] { seq };
	}

	/**
	 * Validates a fixed topology header: length 16, the sequence length, a short equal to 1, a
	 * zero int and the sequence length again. It then skips the counted records, each a
	 * byte-length string plus 233 bytes, or 258 after the first. The remaining bytes are scanned
	 * for a flag block.
	 */
	private static boolean isLinear(DataInputStream in, int seq_length) throws IOException, ParseException {
		if (in.readInt() != 16) // section length
			throw new ParseException("GCK parse error", 0);
		int val = in.readInt(); // sequence length
		if (val != seq_length)
			throw new ParseException("GCK parse error", 0);
		val = in.readUnsignedShort();
		if (val != 1)
			throw new ParseException("GCK parse error", 0);
		if (in.readInt() != 0)
			throw new ParseException("GCK parse error", 0);
		if (in.readInt() != seq_length)
			throw new ParseException("GCK parse error", 0);

		skipBytes(in, 2);
		int record_len = in.readUnsignedShort();
		for (int i = 0; i < record_len; i++) {
			readByteLengthString(in);
			int next_field_length = 233;
			if (i > 0) {
				next_field_length += 25;
			}
			skipBytes(in, next_field_length);
		}

		int b = 0;
		// The rest of the stream is buffered as chars in the range 0 to 255, one per byte, so the
		// scan below can look backwards and forwards freely.
		List data_chars = new ArrayList();
		while ((b = in.read()) != -1) {
			data_chars.add(Character.valueOf((char) b));
		}
		int i = 0;
		char[] data = new char[data_chars.size()];
		for (Iterator iter = data_chars.iterator(); iter.hasNext();) {
			data[i] = ((Character) iter.next()).charValue();
			i++;
		}
		int best_variance = -1;
		int best_position = -1;
		// A candidate is a non-empty short string, then a 4-byte length-prefixed string, then 18
		// bytes whose offsets 0, 1, 4, 5 and 8 through 17 each hold 0 or 1.
		for (int start = 0; start < data.length; start++) { // test every
															// position for the
															// pattern
			int name_end = skipShortString(data, start); // is this a length-prefixed
														// string with valid
														// characters?
			if (name_end == -1 || name_end == (start + 1)) {
				continue;
			}
			int seq_length_end = skipLengthPrefixedString(data, name_end); // is
																			// this
																			// a
																			// length-prefixed
																			// string
																			// with
																			// valid
																			// characters?
			if (seq_length_end == -1) {
				continue;
			}
			if (seq_length_end + 18 >= data.length) { // not enough data left
														// for the flags
				continue;
			}

			if (data[seq_length_end] != 0 && data[seq_length_end] != 1) {
				continue;
			}
			if (data[seq_length_end + 1] != 0 && data[seq_length_end + 1] != 1) {
				continue;
			}
			if (data[seq_length_end + 4] != 0 && data[seq_length_end + 4] != 1) {
				continue;
			}
			if (data[seq_length_end + 5] != 0 && data[seq_length_end + 5] != 1) {
				continue;
			}
			if (data[seq_length_end + 8] != 0 && data[seq_length_end + 8] != 1) {
				continue;
			}
			if (data[seq_length_end + 9] != 0 && data[seq_length_end + 9] != 1) {
				continue;
			}
			if (data[seq_length_end + 10] != 0 && data[seq_length_end + 10] != 1) {
				continue;
			}
			if (data[seq_length_end + 11] != 0 && data[seq_length_end + 11] != 1) {
				continue;
			}
			if (data[seq_length_end + 12] != 0 && data[seq_length_end + 12] != 1) {
				continue;
			}
			if (data[seq_length_end + 13] != 0 && data[seq_length_end + 13] != 1) {
				continue;
			}
			if (data[seq_length_end + 14] != 0 && data[seq_length_end + 14] != 1) {
				continue;
			}
			if (data[seq_length_end + 15] != 0 && data[seq_length_end + 15] != 1) {
				continue;
			}
			if (data[seq_length_end + 16] != 0 && data[seq_length_end + 16] != 1) {
				continue;
			}
			if (data[seq_length_end + 17] != 0 && data[seq_length_end + 17] != 1) {
				continue;
			}

			// Candidates are ranked by distance from offset 700. Starts at 690 and 712 give 10 and
			// 12, so 690 wins; on a tie the earlier start is kept because the comparison is
			// strict.
			int var = Math.abs(start - 700); // actual position vs. expected
												// position
			if (best_variance == -1 || var < best_variance) {
				best_variance = var;
				best_position = seq_length_end;
			}
		}
		// With no candidate found, the sequence is reported as not linear.
		if (best_position == -1) {
			return false;
		}
		// The flag 12 bytes after the second string decides: 0 means linear.
		if (data[best_position + 12] == 0) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * helper methods
	 */

	private static void skipBytes(DataInputStream in, int byteCount) throws IOException {
		in.skipBytes(byteCount);
	}

	private static String readByteLengthString(DataInputStream in) throws IOException {
		int length = in.readUnsignedByte();
		return readFixedString(in, length);
	}

	private static String readIntLengthString(DataInputStream in) throws IOException {
		int length = in.readInt();
		return readFixedString(in, length);
	}

	/**
	 * Each byte becomes one char with no charset decoding.
	 */
	private static String readFixedString(DataInputStream in, int length) throws IOException {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < length; i++)
			buf.append((char) in.readUnsignedByte());
		return buf.toString();
	}

	/**
	 * Returns the index just past a one-byte-length string, or -1 if it would run past the data or
	 * contains a control char other than whitespace, or DEL. For example, bytes 3,'a','b','c' at i
	 * return i+4.
	 */
	private static int skipShortString(char[] data, int i) {
		int b1 = data[i];
		if ((i + 1 + b1) > data.length) {
			return -1;
		}
		for (int s = i + 1; s < i + 1 + b1; s++) {
			if (((data[s] < 32) && !Character.isWhitespace(data[s])) || (data[s] == 127)) {
				return -1;
			}
		}

		return i + b1 + 1;

	}

	private static int skipLengthPrefixedString(char[] data, int i) {
		if (i + 4 > data.length) { // no room for the length prefix
			return -1;
		}
		// Builds a big-endian length from four byte-valued chars; it turns negative only when the
		// first byte is 128 or more.
		int length = data[i] << 24 | data[i + 1] << 16 | data[i + 2] << 8 | data[i + 3];
		if (length < 0) {
			return -1;
		}
		if ((i + 4 + length) > data.length) {
			return -1;
		}
		for (int s = i + 4; s < i + 4 + length; s++) {
			if (((data[s] < 32) && !Character.isWhitespace(data[s])) || (data[s] == 127)) {
				// A control char is tolerated only in the last position, or when the string has
				// length 1. So bytes 0,0,0,2,'x',0 are accepted and return i+6.
				if (length > 1 && s < (i + 4 + length - 1)) {
					return -1;
				}
			}
		}

		return i + length + 4;
	}

}
