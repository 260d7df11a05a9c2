/*
 * Picks a trace-file parser by matching the first line of the stream against stored prefixes, then
 * by the last three characters of the file name, then by a substring of the name, and converts the
 * parser's untyped pair into a typed trace/quality pair. It also builds trace data from four
 * equal-length sample channels with validated peak positions. It moves an old stored trace entry
 * in a map to new objects and registers them as permission controllers. The lookup strings are
 * decoded once, at class load, before any method reads them.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcPair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataFactory;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.data.bioinformatics.sequences.trace.TraceData3Value;
import com.zalvevio.data.persistence.Resolvable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Map;

public final class TraceFileFactory implements TraceDataFactory {
	public static int loadFlag;

	public Pair<TraceData, QualityScores> loadFile(BufferedInputStream input, String fileName) throws FileNotFoundException, IOException {
		// The last three characters of the name, so "sample.xyz" gives "xyz"; names shorter than
		// three characters throw StringIndexOutOfBoundsException here.
		String tags = fileName.substring(fileName.length() - 3);
		BufferedReader bufReader = new BufferedReader(new InputStreamReader(input));
		String firstLine = bufReader.readLine();
		// An empty stream yields null before any parser is tried.
		if (firstLine == null) {
			return null;
		} else {
			// Only the first line is needed, and every parser below gets just the file name, not
			// this stream.
			bufReader.close();
			// Content checks come before the name checks, so a matching first line overrides the
			// name; only the third prefix is compared case-insensitively.
			if (firstLine.startsWith(lookupStrings[17]) || firstLine.startsWith(lookupStrings[11]) || firstLine.toLowerCase().startsWith(lookupStrings[12])) {
				return this.toTracePair((new AbiTraceParser(fileName)).parse());
			} else if (firstLine.startsWith(lookupStrings[15])) {
				return this.toTracePair((new ExpTraceParser(fileName)).parse());
			} else if (firstLine.startsWith(lookupStrings[16])) {
				return this.toTracePair((new ScfTraceParser(fileName)).parse());
			} else if (tags.equalsIgnoreCase(lookupStrings[10]) || tags.equalsIgnoreCase(lookupStrings[13])) {
				return this.toTracePair((new AbiTraceParser(fileName)).parse());
			} else if (tags.equalsIgnoreCase(lookupStrings[14])) {
				return this.toTracePair((new ExpTraceParser(fileName)).parse());
			} else if (tags.equalsIgnoreCase(lookupStrings[18])) {
				return this.toTracePair((new ScfTraceParser(fileName)).parse());
			} else {
				// Last resort: the stored substring may appear anywhere in the name; otherwise no
				// parser applies and null is returned.
				return fileName.contains(lookupStrings[9]) ? this.toTracePair((new ScfTraceParser(fileName)).parse()) : null;
			}
		}
	}

	private Pair<TraceData, QualityScores> toTracePair(ClcPair tracePair) {
		// Null passes through; the casts assume the pair holds trace data first and quality scores
		// second, else ClassCastException.
		return tracePair == null ? null : Pair.of((TraceData)tracePair.first, (QualityScores)tracePair.second);
	}

	public TraceData createTraceData(CharSequence sequence, short[][] data, int[] peaks, boolean isReverse) {
		// Requires one peak per sequence character, exactly four channels, all as long as channel
		// 0.
		if (sequence.length() != peaks.length) {
			throw new IllegalArgumentException(lookupStrings[3]);
		} else if (data.length != 4) {
			throw new IllegalArgumentException(lookupStrings[1] + data.length);
		} else {
			int samples = data[0].length;
			int channelCount = data.length;

			int index;
			for(index = 0; index < channelCount; ++index) {
				short[] channel = data[index];
				if (channel.length != samples) {
					throw new IllegalArgumentException(lookupStrings[0]);
				}
			}

			for(index = 0; index < peaks.length; ++index) {
				// Each peak must be a sample index in [0, samples): with 1000 samples, 999 passes
				// and 1000 throws.
				if (peaks[index] < 0 || samples <= peaks[index]) {
					throw new IndexOutOfBoundsException(lookupStrings[2] + index + lookupStrings[5] + samples + lookupStrings[4] + peaks[index]);
				}
			}

			TraceData3Value value = new TraceData3Value();
			value.data = data;

			for(int channelIndex = 0; channelIndex < channelCount; ++channelIndex) {
				// Compares the positions k, not the sample values, against the starting minSample
				// and maxSample of the new value.
				for(int k = 0; k < data[channelIndex].length; ++k) {
					if (k < value.minSample) {
						value.minSample = k;
					}

					if (k > value.maxSample) {
						value.maxSample = k;
					}
				}
			}

			// The clone copies the peaks, so later caller edits don't reach them, while the data
			// arrays are stored by reference.
			value.peaks = (int[])peaks.clone();
			value.samples = samples;
			value.sequence = sequence.toString();
			value.isReverse = isReverse;
			TraceDataImpl traceData = new TraceDataImpl();
			traceData.restoreState(value);
			return traceData;
		}
	}

	public static void migrateOldTraceData(ClcObject object, Map<Object, Object> map) {
		// Removing the old key means a second call finds nothing and returns at once.
		OldTraceData traceData = (OldTraceData)map.remove(lookupStrings[7]);
		if (traceData == null) {
			return;
		} else {
			TraceDataImpl nuTraceDataObject = traceData.getNuTraceDataObject();
			map.put(lookupStrings[6], nuTraceDataObject);
			// The new trace object is registered as a permission controller before the optional
			// quality scores.
			object.addPermissionController((PermissionController)nuTraceDataObject);
			QualityScores qualityScoresObject = traceData.getQualityScoresObject();
			if (qualityScoresObject == null) {
				return;
			} else {
				map.put(lookupStrings[8], qualityScoresObject);
				object.addPermissionController(qualityScoresObject);
			}
		}
	}

	public static Collection<Resolvable> getResolvables() {
		// Three resolvables, added in the order $2, $1, $0.
		return CreateList.with(new TraceFileFactory$2()).and(new TraceFileFactory$1()).and(new TraceFileFactory$0()).done();
	}

	private static final String[] lookupStrings;

	static {
		String[] baseStrings = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
		String[] decoded = new String[baseStrings.length];
		for(int index = 0; index < baseStrings.length; ++index) {
			decoded[index] = decode(baseStrings[index]);
		}
		lookupStrings = decoded;
	}

	// Undoes the XOR masking of the stored lookup strings.
	private static String decode(String word) {
		char[] chars = word.toCharArray();
		for(int j = 0; j < chars.length; ++j) {
			int mod;
			// The XOR key cycles with period five by character position, and XOR with the same key
			// restores the input.
			switch (j % 5) {
				case 0:
					mod = 77;
					break;
				case 1:
					mod = 108;
					break;
				case 2:
					mod = 37;
					break;
				case 3:
					mod = 46;
					break;
				default:
					mod = 113;
			}

			chars[j] = (char)(chars[j] ^ mod);
		}
		// Interning makes equal decoded strings share one instance.
		return (new String(chars)).intern();
	}
}
