/*
 * Reads a tab-separated GFF/GTF annotation file into Feature objects grouped by sequence name, and
 * can write a sequence's features back out as GFF lines. getFeatures first scans the file to count
 * lines per sequence and type, then re-reads it once per batch of sequences whose counts of
 * gene-model types stay under a limit; if the scan throws, it reads the file in a single pass
 * instead. Each pass parses lines into features and sorts them into those needing interpretation
 * (CDS, exon, mRNA, gene, protein, transcript) and the rest. It then groups the former by
 * transcript_id, gene_id and Parent attributes to join exons into mRNAs and CDS pieces into single
 * CDS features, and to add gene features. Per-sequence lists move into an IO-backed list once they
 * grow large, so callers release a finished GffImportResult with cleanup.
 */
package com.zalvevio.api.base.tools;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.FilterTools;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.Strand;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class GffTools {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, GffTools.class);

	private static final String FEATURE_TYPE_STOP_CODON = "stop_codon";

	private static final String FEATURE_TYPE_START_CODON = "start_codon";

	public static final String SOURCE_COLUMN = "source";

	public static final String FRAME = "frame";

	/**
	 * Splits the unquoted part of an attribute value into separate values at each comma, dropping
	 * the whitespace around it.
	 */
	private final static Pattern COMMAS = Pattern.compile("\\s*,\\s*");
	/**
	 * The match is greedy, so it runs from the first to the last double quote; in "a","b" the
	 * whole text is one match rather than two.
	 */
	private final static Pattern QUOTED_STRING = Pattern.compile("\".+\"");

	/**
	 * Key of annotations copied from joined exons that handlemRnas skips, compared ignoring case.
	 */
	private final static String PARENT = "parent";
	/**
	 * Group key for features with no Parent annotation in getType2Parent2FeaturesMap; CDS groups
	 * under it are left unjoined.
	 */
	private final static String ORPHAN = "ORPHAN";

	/**
	 * Keys tried in this order when reading a feature's own identifier.
	 */
	private final static String[] ID_KEYS = new String[] { "ID", "Id", "id" };
	/**
	 * Keys whose values are all collected as the parent identifiers of a feature.
	 */
	private final static String[] PARENT_KEYS = new String[] { "Parent", "PARENT", "parent" };

	public static final String TRANSCRIPT = "Transcript";

	/**
	 * One or more hexadecimal digits; decodeString uses it to test the two characters after a
	 * percent sign.
	 */
	private final static Pattern HEX_PATTERN = Pattern.compile("\\p{XDigit}+");

	/**
	 * One parse problem: the reader's line number and a message. Only this class can create one.
	 */
	public static class Error
	{
		public int lineNumber;
		public String description;

		private Error(int lineNumber, String description)
		{
			this.lineNumber = lineNumber;
			this.description = description;
		}

		@Override
		public String toString()
		{
			return "Description: " + description + ". Line: " + lineNumber;
		}

	}

	/**
	 * Holds the outcome of an import: feature lists keyed by sequence name, per-sequence counts of
	 * skipped features, and up to 50 line errors. The lists may be IO-backed, so cleanup must be
	 * called once the features are no longer needed.
	 */
	public static class GffImportResult implements Cleanupable
	{
		private final Map<String, List<Feature>> map = new HashMap<>();
		//key: sequence name, value: number of skipped features
		private final MapOfCounts<String> skippedFeatures = MapOfCounts.createEmpty();
		private final List<Error> errors = CreateList.of();

		/**
		 * Only lists that implement Cleanupable, such as spilled IO lists, are released; plain
		 * in-memory lists are left to the garbage collector.
		 */
		@Override
		public void cleanup()
		{
			if (map != null)
			{
				for (List<Feature> list : map.values())
				{
					if (list instanceof Cleanupable)
					{
						Cleanupable c = (Cleanupable) list;
						c.cleanup();
					}
				}
			}
		}

		/**
		 * Batches must cover disjoint sets of sequence names; a name that is already present
		 * throws instead of overwriting its features.
		 */
		private void add(Map<String, List<Feature>> result)
		{
			for (Entry<String, List<Feature>> entry : result.entrySet())
			{
				String key = entry.getKey();
				List<Feature> features = entry.getValue();
				if (map.containsKey(key))
				{
					throw new IllegalArgumentException("Already found feature for chromosome; " + key);
				}
				map.put(key, features);
			}
		}

		public List<Error> getErrors()
		{
			return errors;
		}

		public MapOfCounts<String> getSkippedFeatures()
		{
			return skippedFeatures;
		}

		public Set<String> getChromosomes()
		{
			return Collections.unmodifiableSet(map.keySet());
		}

		public List<Feature> getFeatures(String chromosome)
		{
			List<Feature> list = map.get(chromosome);
			// Both an unknown name and an empty list give an immutable empty list, so callers need
			// not check for null.
			if (list == null || list.size() == 0)
			{
				return Collections.emptyList();
			}
			return list;
		}

		public int numberOfChromosome()
		{
			return map.size();
		}

		/**
		 * Merges the features, skip counts and errors of another result. The feature merge is done
		 * first, so a duplicate sequence name throws before any counts are added.
		 */
		private void add(GffImportResult result)
		{
			add(result.map);
			if (result.skippedFeatures != null)
			{
				skippedFeatures.add(result.skippedFeatures);
			}
			if (result.errors != null)
			{
				errors.addAll(result.errors);
			}
		}

		/**
		 * The long sum is cast to int, so a total above Integer.MAX_VALUE would wrap.
		 */
		private void addSkipped(String name, long sumForThisName)
		{
			skippedFeatures.add(name, (int) sumForThisName);
		}

		private void addSkipped(String name)
		{
			skippedFeatures.add(name, 1);
		}

		private void addError(Error error)
		{
			// Errors past the first 50 are dropped silently, which keeps the list small when many
			// lines are malformed.
			if (errors.size() < 50)
			{
				errors.add(error);
			}
		}
	}

	/**
	 * Called once per parsed feature after its attributes are read; the returned type is
	 * normalised again by convertToFeatureTypes, and the returned name replaces the name found in
	 * the attributes.
	 */
	public interface FeatureInfoProvider {
		/**
		 * One of FeatureTypes.ALL_FEATURE_TYPES if possible
		 */
		String getType(Feature feature);

		/**
		 * May return null
		 */
		String getName(Feature feature);
	}

	/**
	 * Used during parsing to skip any feature whose start or end lies past the reported length;
	 * each skip counts against that sequence.
	 */
	public interface SequenceLengthProvider {

		int getSequenceLength(String sequenceName);
	}

	/**
	 * Per-sequence pair of buffers: features of the six gene-model types go to interpret, all
	 * others to dontInterpret. Both spill to IO lists once 1000 items are reached.
	 */
	private static class TwoLists implements Cleanupable {
		final MixedBuffer<Feature> interpret;
		final MixedBuffer<Feature> dontInterpret;

		public TwoLists(int limit)
		{
			interpret = new MixedBuffer<>(limit);
			dontInterpret = new MixedBuffer<>(limit);
		}

		@Override
		public void cleanup()
		{
			if (interpret != null)
			{
				interpret.cleanup();
			}
			if (dontInterpret != null)
			{
				dontInterpret.cleanup();
			}
		}
	}

	/**
	 * Convenience entry that keeps each feature's own type and name, accepts every sequence name
	 * and checks no lengths.
	 */
	public static GffImportResult getFeatures(File file, Activity activity) throws IOException, ParseException, InterruptedException {
		FeatureInfoProvider featureInfoProvider = new FeatureInfoProvider() {

			@Override
			public String getType(Feature feature)
			{
				return feature.getType();
			}

			@Override
			public String getName(Feature feature)
			{
				return feature.getName();
			}
		};
		Filter<String> sequenceFilter = FilterTools.noFilter();
		return getFeatures(file, activity, sequenceFilter, featureInfoProvider, null);
	}


	/**
	 * Scan-then-batch entry point. Sequence names rejected by the filter are not parsed; instead
	 * they are reported as skipped with the scan's count of their gene-model lines. The accepted
	 * names are read in batches with a bounded amount of interpretation work, and the batch
	 * results are merged.
	 */
	public static GffImportResult getFeatures(File f, Activity activity, Filter<String> inputSequenceFilter, FeatureInfoProvider featureInfoProvider, SequenceLengthProvider lengthProvider) throws IOException, ParseException, InterruptedException {

		try
		{
			GffImportResult result = new GffImportResult();
			// The scan takes the first tenth of the progress range and the batched parsing the
			// remaining nine tenths.
			ScanResult scanResult = scanFile(f, activity.getChildActivity(0.1));

			//scanning is the first 10% of activity
			Activity parseActivity = activity.getChildActivity(0.9);

			TreeSet<String> includeNameSet = new TreeSet<>();
			for (String string : scanResult.getNameSet())
			{
				if (inputSequenceFilter.doesInclude(string))
				{
					includeNameSet.add(string);
				}
				else
				{
					// For example, an excluded sequence scanned with 5 exon, 3 CDS and 10 repeat
					// lines adds 8 skipped features, because only gene-model types are counted.
					Map<String, SingleInt> countMap = scanResult.getTypeMap().get(string);
					long sumForThisName = countEntriesNeedingInterpretation(countMap);
					result.addSkipped(string, sumForThisName);
				}
			}
			// Batching is used only when at least one scanned name passes the filter; otherwise a
			// single pass runs with the caller's filter and the skip counts are merged.
			if (includeNameSet.isEmpty() == false)
			{
				//import the sequences in sets of limited size
				int limit = 100000;
				GffImportResult total = new GffImportResult();
				List<Set<String>> nameSets = divideIntoSets(scanResult, includeNameSet, limit);
				// Every batch gets an equal share of the parse progress, whatever its size.
				double fraction = 1.0 / nameSets.size();
				for (Set<String> set : nameSets)
				{
					Filter<String> setNameFilter = FilterTools.containsFilter(set);
					GffImportResult featuresForName = getFeaturesIntern(f, parseActivity.getChildActivity(fraction), setNameFilter, featureInfoProvider, lengthProvider);
					total.add(featuresForName);
				}
				// The skip result holds no features, only counts, so merging it cannot collide
				// with a batch's sequence names.
				total.add(result);
				return total;
			}
			GffImportResult internResult = getFeaturesIntern(f, activity, inputSequenceFilter, featureInfoProvider, lengthProvider);
			internResult.add(result);
			return internResult;
		}
		catch (ScanException e)
		{
			// When scanning fails, the whole file is read in one pass with the caller's filter; no
			// skip counts are reported for excluded names in this case.
			return getFeaturesIntern(f, activity, inputSequenceFilter, featureInfoProvider, lengthProvider);
		}

	}


	/**
	 * Sums the scanned counts of the types that needsInterpretation accepts; type strings are the
	 * raw column values, so a line typed stop_codon is not counted here even though parsing turns
	 * it into a CDS.
	 */
	private static long countEntriesNeedingInterpretation(Map<String, SingleInt> countMap)
	{
		long sumForThisName = 0;
		Set<Entry<String, SingleInt>> entrySet = countMap.entrySet();
		for (Entry<String, SingleInt> entry : entrySet)
		{
			String type = entry.getKey();
			if (needsInterpretation(type))
			{
				sumForThisName += entry.getValue().n;
			}
		}
		return sumForThisName;
	}

	/**
	 * Greedy packing in the iteration order of includeNameSet. A name starts a new set when adding
	 * its count would push the current set over the limit. With a limit of 100000 and counts
	 * A=60000, B=50000, C=30000, the sets are {A} and {B, C}. A single name above the limit still
	 * gets a set of its own, because the check only applies to a non-empty set.
	 */
	private static List<Set<String>> divideIntoSets(ScanResult scanResult, Set<String> includeNameSet, int limit)
	{
		List<Set<String>> sets = new ArrayList<>();
		long sumForCurrentSet = 0;
		Set<String> currentSet = new TreeSet<>();
		Map<String, Map<String, SingleInt>> typeMap = scanResult.getTypeMap();
		for (String name : includeNameSet)
		{
			Map<String, SingleInt> countMap = typeMap.get(name);
			long sumForThisName = countEntriesNeedingInterpretation(countMap);
			if (currentSet.isEmpty() == false)
			{
				if (sumForThisName + sumForCurrentSet > limit)
				{
					sets.add(currentSet);
					currentSet = new TreeSet<>();
					sumForCurrentSet = 0;
				}
			}
			currentSet.add(name);
			sumForCurrentSet += sumForThisName;
		}
		if (currentSet.isEmpty() == false)
		{
			sets.add(currentSet);
		}
		return sets;
	}

	/**
	 * Parses every line whose sequence name passes the filter, then interprets gene-model features
	 * per sequence and returns one feature list per sequence name. Reading takes 40% of the
	 * activity and interpreting 60%.
	 */
	private static GffImportResult getFeaturesIntern(File f, Activity activity, Filter<String> sequenceFilter,
			FeatureInfoProvider featureInfoProvider, SequenceLengthProvider lengthProvider) throws IOException, ParseException, InterruptedException {
		GffImportResult result = new GffImportResult();
		activity.setCurrentActivity("Reading");
		Activity readingActivity = activity.getChildActivity(0.4);
		Activity interpretingActivity = activity.getChildActivity(0.6);
		// Zero-based positions of the nine standard GFF columns after splitting on tabs.
		int seqCol = 0;
		int sourceCol = 1;
		int typeCol = 2;
		int startCol = 3;
		int endCol = 4;
		int scoreCol = 5;
		int strandCol = 6;
		int frameCol = 7;
		int firstAttrCol = 8;
		double bytesReadSoFar = 0;
		char delimiterChar = '\t';

		// Used only for the progress fraction; bytes are estimated from character counts.
		double fileSize = FileUtil.getUncompressedLength(f);

		Map<String, TwoLists> featureMap = new HashMap<>();
		LineNumberReader br = null;
		br = new LineNumberReader(FileUtil.getBufferedReader(f));
		br.setLineNumber(1);

		// The most recent CDS (including converted stop codons) is held back rather than stored at
		// once, so that the next line can be compared against it. A 3-base stop codon that ends
		// where it ends is dropped. A CDS that ends where a held stop codon ends discards that
		// stop codon. The held feature is stored when the next CDS arrives or after the last line.
		Feature previousCdsFeature = null;
		TwoLists previousList = null;
		for (String s = br.readLine(); s != null; s = br.readLine())
		{
			// Adds one for the line terminator that readLine strips.
			bytesReadSoFar += s.length() + 1;
			// Masking with 0x3fff means cancellation and progress are checked every 16384 lines
			// rather than on every line.
			if ((br.getLineNumber() & 0x3fff) == 0)
			{
				if (readingActivity.shouldStop())
				{
					// Spilled buffers are released before the interruption propagates, since no
					// result will own them.
					for (TwoLists list : featureMap.values())
					{
						list.cleanup();
					}
					throw new InterruptedException();
				}
				double fraction = bytesReadSoFar / fileSize;
				readingActivity.setProgress(fraction);
			}
			// Lines starting with # (comments and directives) are ignored.
			if (!s.startsWith("#"))
			{
				try
				{
					// Leading whitespace is cut off before splitting; only lines where the index
					// is non-negative are parsed.
					int startIndex = StringTools.indexOf(s, "\\S");
					if (startIndex >= 0)
					{
						String substring = s.substring(startIndex);
						List<String> split = StringTools.splitAsList(substring, delimiterChar);
						String seqName = split.get(seqCol);
						if (sequenceFilter.doesInclude(seqName))
						{
							String type = split.get(typeCol);
							// Captured before normalisation, because convertToFeatureTypes maps
							// stop_codon to CDS and the original type would be lost.
							boolean isCdsStopCodon = type.equalsIgnoreCase(FEATURE_TYPE_STOP_CODON);
							String source = split.get(sourceCol);
							//normalize the type to a known feature type
							type = convertToFeatureTypes(type);
							//Strings
							String start = split.get(startCol);
							String end = split.get(endCol);
							//parse ints
							int startPos = Integer.parseInt(start);
							int endPos = Integer.parseInt(end);

							// The length check runs before the start-codon check, so an
							// out-of-range start codon is still counted as skipped.
							if (lengthProvider != null)
							{
								int seqLength = lengthProvider.getSequenceLength(seqName);
								if (startPos > seqLength || endPos > seqLength)
								{
									result.addSkipped(seqName);
									continue;
								}
							}
							// Start codons are dropped entirely; the comparison ignores case, so a
							// type normalised to any capitalisation still matches.
							if (FEATURE_TYPE_START_CODON.equalsIgnoreCase(type))
							{
								continue;
							}
							String score = split.get(scoreCol);
							String frame = split.get(frameCol);
							boolean isDip = false;
							Region region;
							if (endPos < startPos)
							{
								// An end exactly one below the start, such as start 101 and end
								// 100, marks a zero-length site between two bases; it becomes a
								// region built from the end position twice and is noted as DIP.
								if (endPos + 1 == startPos)
								{
									// handle DIP
									region = new Region(endPos, endPos);
									isDip = true;
								}
								else
								{
									// Any other reversed line is recorded as an error and skipped
									// without stopping the import.
									result.addError(new Error(br.getLineNumber(), "Start position is greater than end position. Line ignored: \"" + s + "\""));
									continue;
								}
							}
							else if (split.get(strandCol).equals("-"))
							{
								// GFF positions are 1-based and inclusive; subtracting one from
								// the start gives the region's form, so 1..3 becomes Region(0, 3).
								// Only "-" selects the minus strand, so ".", "?" and "+" all give
								// plus.
								region = new Region(startPos - 1, endPos, Region.STRAND_MINUS);
							}
							else
							{
								region = new Region(startPos - 1, endPos, Region.STRAND_PLUS);
							}


							// The raw column is checked here because type has already been
							// normalised to CDS.
							if (FEATURE_TYPE_STOP_CODON.equalsIgnoreCase(split.get(typeCol)))
							{
								if (isStopCodonIncludedInCDSFeature(region, previousCdsFeature))
								{
									// already covered by the previous CDS
									continue;
								}
							}

							//drop a preceding stop codon entry that ends where this CDS ends
							if (FeatureTypes.CDS.equalsIgnoreCase(split.get(typeCol)))
							{
								// The held feature came from a stop_codon line; when this CDS
								// shares its end, the held feature is discarded by clearing the
								// fields, so addFeature never stores it.
								if (previousCdsFeature != null && previousCdsFeature.getAnnotation(FEATURE_TYPE_STOP_CODON).length > 0
										&& previousCdsFeature.getAnnotation(FEATURE_TYPE_STOP_CODON)[0].equals("true"))
								{
									if (sharesEndPosition(region, previousCdsFeature.getRegion()))
									{
										previousCdsFeature = null;
										previousList = null;
									}
								}
							}

							// The normalised type is used both as the feature's type and as its
							// initial name; a name found in the attributes replaces it further
							// down.
							Feature feature = new Feature(type, region, type);
							if (isDip)
							{
								feature.addAnnotation("note", "DIP");
							}
							// A "." column means no value, and no annotation is added for it.
							if (score != null && !score.equals("."))
							{
								feature.addAnnotation("score", score);
							}
							if (frame != null && !frame.equals("."))
							{
								feature.addAnnotation(FRAME, frame);
							}
							if (source != null && !source.equals("."))
							{
								feature.addAnnotation(SOURCE_COLUMN, source);
							}
							// Marks features converted from stop_codon lines so the CDS check
							// above can recognise them; joinCdsFeatures removes the mark again.
							if (isCdsStopCodon)
							{
								feature.addAnnotation(FEATURE_TYPE_STOP_CODON, "true");
							}

							// A fresh evaluator per line, so names never carry over between
							// features.
							NameEvaluator nameEvaluator = new NameEvaluator();
							if (split.size() > firstAttrCol)
							{
								String attrCol = split.get(firstAttrCol);
								attrCol = StringTools.removeQuotesOnlyIfPresentInBothEnds(attrCol);
								// A one-character attribute column, typically ".", is ignored.
								if (attrCol.length() > 1)
								{
									List<String> attrs = StringTools.splitAsList(attrCol, ';');
									for (int i = 0; i < attrs.size(); i++)
									{
										String string = attrs.get(i);
										//if whitespace is used instead of '=' in attribute column then we need to do this
										String newString = string.trim();
										// GFF3 attributes use key=value; GTF uses key "value", so
										// a space is the fallback separator. An item with neither
										// becomes a key with an empty value.
										int dividingIndex = newString.indexOf('=');
										if (dividingIndex < 0)
										{
											dividingIndex = newString.indexOf(' ');
											if (dividingIndex < 0)
											{
												feature.addAnnotation(newString, "");
											}
											else
											{
												interpretAnnotations(feature, newString, dividingIndex, nameEvaluator);
											}
										}
										else
										{
											interpretAnnotations(feature, newString, dividingIndex, nameEvaluator);
										}
									}
								}
							}

							// The highest-priority name key wins; see NameEvaluator for the order.
							String bestName = nameEvaluator.getBestName();
							if (bestName != null)
							{
								feature.setName(bestName);
							}

							TwoLists list = featureMap.get(seqName);
							if (list == null)
							{
								// Buffers are created per sequence on first use and move to IO
								// storage at 1000 features.
								list = new TwoLists(1000);
								featureMap.put(seqName, list);
							}

							// The provider's type is applied to the feature, and addFeature
							// decides the buffer from that type. The CDS hold-back below still
							// uses the type parsed from the line.
							if (featureInfoProvider != null)
							{
								feature.setType(convertToFeatureTypes(featureInfoProvider.getType(feature)));
								feature.setName(featureInfoProvider.getName(feature));
							}
							// Storing the previously held CDS before holding this one keeps the
							// features in file order.
							if (FeatureTypes.CDS.equalsIgnoreCase(type))
							{
								addFeature(previousCdsFeature, previousList);
								previousCdsFeature = feature;
								previousList = list;
							}
							else
							{
								addFeature(feature, list);
							}
						}
					}
				}
				catch (Exception e)
				{
					// Any failure on a line, including a line with too few columns or a bad
					// number, aborts the whole import as a ParseException carrying that line
					// number.
					LOGGER.warn("Line " + br.getLineNumber() + " seems to be invalid." + Platform.getLineSeparator()
							+ "Line content below:" + Platform.getLineSeparator() + s, e);
					throw new ParseException(
							"Line " + br.getLineNumber() + " seems to be invalid." + Platform.getLineSeparator()
									+ "Line content below:" + Platform.getLineSeparator() + s,
							br.getLineNumber());
				}
			}
		}

		// Stores the CDS still held after the last line; addFeature ignores null when no CDS was
		// seen.
		addFeature(previousCdsFeature, previousList);

		br.close();

		readingActivity.setProgress(1);

		activity.setCurrentActivity("Interpreting");

		//interpreting
		Map<String, List<Feature>> dontInterpretMap = new HashMap<>();
		Map<String, List<Feature>> interpretMap = new HashMap<>();
		{

			Set<Entry<String, TwoLists>> es = featureMap.entrySet();
			for (Entry<String, TwoLists> entry : es)
			{
				TwoLists value = entry.getValue();
				// getList flushes a spilled buffer, so these lists contain every added feature.
				List<Feature> dontInterpretList = value.dontInterpret.getList();
				List<Feature> interpretList = value.interpret.getList();
				String key = entry.getKey();
				dontInterpretMap.put(key, dontInterpretList);
				interpretMap.put(key, interpretList);
			}
			//clear feature map
			featureMap.clear();

			//now interpret
			for (Entry<String, List<Feature>> entryFeatures : interpretMap.entrySet())
			{
				// Each sequence gets an equal share of 70% of the interpreting progress.
				Activity interpretingChildActivity = interpretingActivity.getChildActivity(0.7 / interpretMap.size());
				List<Feature> features = entryFeatures.getValue();
				// The GTF pass builds mRNAs, transcripts, joined CDSs and genes from transcript_id
				// and gene_id. Its result replaces the sequence's list, and the original buffer is
				// released because it is no longer referenced.
				List<Feature> resultFeatures = doTypicalGtf(features);

				if (features instanceof Cleanupable)
				{
					Cleanupable c = (Cleanupable) features;
					c.cleanup();
				}
				features = resultFeatures;
				entryFeatures.setValue(features);

				interpretingChildActivity.setProgress(0.3);


				// The grouping is taken after the GTF pass, so joined features are grouped by
				// their Parent values, while features without one fall under ORPHAN.
				Map<String, Map<CaseInsensitiveString, List<Feature>>> type2Parent2FeaturesMap = getType2Parent2FeaturesMap(features);
				Map<CaseInsensitiveString, List<Feature>> exonMap = type2Parent2FeaturesMap.get(FeatureTypes.EXON);


				Map<CaseInsensitiveString, List<Feature>> geneMap = type2Parent2FeaturesMap.get(FeatureTypes.GENE);
				Map<CaseInsensitiveString, List<Feature>> mrnaMap = type2Parent2FeaturesMap.get(FeatureTypes.MRNA);
				Map<CaseInsensitiveString, List<Feature>> proteinMap = type2Parent2FeaturesMap.get(FeatureTypes.PROTEIN);
				Map<CaseInsensitiveString, List<Feature>> transcriptMap = type2Parent2FeaturesMap.get(TRANSCRIPT);

				// Transcript features are treated like mRNAs: with no mRNA group the transcript
				// map is used directly; otherwise its lists are merged into the mRNA map under the
				// same parent key.
				if (mrnaMap == null)
				{
					mrnaMap = transcriptMap;
				}
				else
				{
					if (transcriptMap != null)
					{
						//put contents of transcriptMap into mrnaMap.
						Set<Entry<CaseInsensitiveString, List<Feature>>> entrySet = transcriptMap.entrySet();
						for (Entry<CaseInsensitiveString, List<Feature>> entry : entrySet)
						{
							List<Feature> l = mrnaMap.get(entry.getKey());
							if (l != null)
							{
								l.addAll(entry.getValue());
							}
							else
							{
								mrnaMap.put(entry.getKey(), entry.getValue());
							}
						}
						transcriptMap.clear();

					}
				}
				// For each parent group, mRNAs get the name of the gene whose identifier equals
				// that parent, or their own identifier, and absorb their exons. The mRNAs are
				// removed and appended again, so they end up after the other features, while the
				// absorbed exons are only removed.
				if (mrnaMap != null)
				{
					List<Feature> toBeAdded = new ArrayList<>();
					Set<Feature> toBeRemoved = new LinkedHashSet<>();
					for (Entry<CaseInsensitiveString, List<Feature>> entry : mrnaMap.entrySet())
					{
						String mrnaParent = entry.getKey().toString();
						List<Feature> mrnas = entry.getValue();
						Feature gene = getGene(geneMap, mrnaParent);
						if (gene == null)
						{
							handlemRnas(toBeRemoved, exonMap, null, mrnas);
						}
						else
						{
							handlemRnas(toBeRemoved, exonMap, gene.getName(), mrnas);
						}
						toBeRemoved.addAll(mrnas);
						toBeAdded.addAll(mrnas);
					}
					features.removeAll(toBeRemoved);
					features.addAll(toBeAdded);
				}

				interpretingChildActivity.setProgress(0.7);
				//now deal with CDSs.
				Map<CaseInsensitiveString, List<Feature>> cdss = type2Parent2FeaturesMap.get(FeatureTypes.CDS);
				if (cdss != null)
				{
					List<Feature> toBeAdded = new ArrayList<>();
					Set<Feature> toBeRemoved = new HashSet<>();
					Set<Entry<CaseInsensitiveString, List<Feature>>> entrySet = cdss.entrySet();
					for (Entry<CaseInsensitiveString, List<Feature>> entry : entrySet)
					{
						String parent = entry.getKey().toString();
						if (ORPHAN.equals(parent))
						{
							//CDSs without a parent are left as they are
							continue;
						}
						List<Feature> cdsList = entry.getValue();
						Feature cds = joinCdsFeatures(cdsList);
						// Pieces are queued for removal before the protein check, so pieces whose
						// parent is a protein's identifier disappear without a joined CDS being
						// added.
						toBeRemoved.addAll(cdsList);
						Feature protein = getParentMrna(proteinMap, parent);
						if (protein == null)
						{
							Feature mrna = getParentMrna(mrnaMap, parent);

							if (mrna != null)
							{
								// The joined CDS takes the name of the mRNA or transcript whose
								// own identifier equals the CDS parent.
								cds.setName(mrna.getName());
							}
							toBeAdded.add(cds);
						}
					}
					features.removeAll(toBeRemoved);
					features.addAll(toBeAdded);
					interpretingChildActivity.setProgress(1);
				}
			}

		}
		interpretingActivity.setProgress(0.7);

		// Both maps hold the same sequence names, since they were filled together above. The
		// shorter list is appended to the longer one, so fewer elements are copied, and the
		// combined list ends up in interpretMap.
		for (Entry<String, List<Feature>> dontInterpretEntry : dontInterpretMap.entrySet())
		{
			String key = dontInterpretEntry.getKey();
			List<Feature> interpretList = interpretMap.get(key);
			List<Feature> dontInterpretList = dontInterpretEntry.getValue();
			//append to the larger list
			if (interpretList.size() < dontInterpretList.size())
			{
				dontInterpretList.addAll(interpretList);
				interpretList.clear();
				interpretMap.put(key, dontInterpretList);
			}
			else
			{
				interpretList.addAll(dontInterpretList);
				dontInterpretList.clear();
			}
		}
		dontInterpretMap.clear();

		interpretingActivity.setProgress(1.0);
		result.add(interpretMap);
		return result;
	}

	/**
	 * A null feature is ignored, which covers storing an empty CDS hold. Otherwise the buffer is
	 * chosen from the feature's current type.
	 */
	private static void addFeature(Feature feature, TwoLists list) {
		if (feature != null)
		{
			if (needsInterpretation(feature.getType()))
			{
				list.interpret.add(feature);
			}
			else
			{
				list.dontInterpret.add(feature);
			}
		}
	}

	/**
	 * True only when the held feature is a CDS, the candidate spans exactly 3 bases, and both end
	 * at the same strand-aware end.
	 */
	private static boolean isStopCodonIncludedInCDSFeature(Region region, Feature feature) {
		if (feature == null)
		{
			return false;
		}
		if (FeatureTypes.CDS.equalsIgnoreCase(feature.getType()))
		{
			if (region.getSize() == 3)
			{
				return sharesEndPosition(feature.getRegion(), region);
			}
		}

		return false;
	}

	/**
	 * returns true iff the two regions have identical end positions
	 * and the same strand.
	 * @param region1 a region
	 * @param region2 a region
	 * @return true iff the two regions have identical end positions
	 * and the same strand.
	 */
	private static boolean sharesEndPosition(Region region1, Region region2) {
		if (region1.getStrand() != region2.getStrand())
		{
			return false;
		}
		// The end position depends on the strand: last position on plus, first position on minus.
		// Two minus regions 10..100 and 10..12 therefore match.
		if (region1.getStrand() == Strand.PLUS)
		{
			return region1.getLastPos().equals(region2.getLastPos());
		}
		if (region1.getStrand() == Strand.MINUS)
		{
			return region1.getFirstPos().equals(region2.getFirstPos());
		}
		// Regions on any strand other than plus or minus never match.
		return false;

	}

	/**
	 * @param cdsList
	 * @return a feature where all CDS regions are joined into a single feature.
	 * It is ensured that the resulting region is neighbor joined!
	 */
	private static Feature joinCdsFeatures(List<Feature> cdsList) {
		//join the CDS features.
		Collections.sort(cdsList, FeatureTools.ASCENDING_REGION_START_COMPARATOR);
		// Read after sorting by start; the joined region is put back onto this strand after
		// neighbour joining.
		Strand originalStrand = cdsList.get(0).getRegion().getStrand();
		List<String> frames = new ArrayList<>();
		for (Feature tmp : cdsList)
		{
			// Each piece's frame is kept as "region: frame" so per-piece frames survive the join
			// as one list-formatted annotation.
			String frame = (String)tmp.getFirstAnnotation(FRAME);
			if (frame != null)
			{
				frames.add(tmp.getRegion().toUserString() + ": " + frame);
			}
		}
		Feature joinedFeature = FeatureTools.joinFeatures(cdsList);
		// Per-piece frames and the stop-codon marker are removed from the joined feature; the
		// combined frame list is added back below.
		joinedFeature.removeAnnotation(FRAME);
		joinedFeature.removeAnnotation(FEATURE_TYPE_STOP_CODON);
		Region neighborJoined = RegionTools.getNeighborJoined(joinedFeature.getRegion(), true);
		Region neighborJoinedOnCorrectStrand = neighborJoined.getRegionOnStrand(originalStrand);
		joinedFeature.setRegion(neighborJoinedOnCorrectStrand);
		if (frames.isEmpty() == false)
		{
			joinedFeature.addAnnotation(FRAME, frames.toString());
		}
		return joinedFeature;
	}

	/**
	 * Case-insensitive test for the six gene-model types whose features go to the interpret
	 * buffer. The scan counts of these same types decide the batch sizes.
	 */
	private static boolean needsInterpretation(String type)
	{
		if (FeatureTypes.CDS.equalsIgnoreCase(type))
		{
			return true; //cds
		}
		if (FeatureTypes.EXON.equalsIgnoreCase(type))
		{
			return true;//exon
		}
		if (FeatureTypes.MRNA.equalsIgnoreCase(type))
		{
			return true; //mrna
		}
		if (FeatureTypes.GENE.equalsIgnoreCase(type))
		{
			return true; //gene
		}
		if (FeatureTypes.PROTEIN.equalsIgnoreCase(type))
		{
			return true; //protein
		}
		if ("transcript".equalsIgnoreCase(type))
		{
			return true; //transcript
		}
		return false;
	}

	/**
	 * Parses GTF formatted data
	 * @param features
	 */
	private static List<Feature> doTypicalGtf(List<Feature> features) {
		// Features that carry no transcript_id are passed through unchanged; the rest are rebuilt
		// per transcript id.
		MixedBuffer<Feature> result = new MixedBuffer<>(1000);
		Map<CaseInsensitiveString, Map<String, List<Feature>>> transId2Type2FeaturesMap = getTransId2Type2FeaturesMap(features);
		//add features with no transcript annotation
		for (Feature f : features)
		{
			if (f.getFirstAnnotation("transcript_id") == null)
			{
				result.add(f);
			}
		}
		for (Entry<CaseInsensitiveString, Map<String, List<Feature>>> entry : transId2Type2FeaturesMap.entrySet())
		{
			Map<String, List<Feature>> type2Features = entry.getValue();
			List<Feature> exons = null;
			List<Feature> cdsList = null;
			//handle exons and cds
			for (Entry<String, List<Feature>> entry2 : type2Features.entrySet())
			{
				String type = entry2.getKey();
				List<Feature> typeFeatures = entry2.getValue();
				// Type comparisons here are exact; they rely on convertToFeatureTypes having
				// already normalised the case.
				if (type.equals(FeatureTypes.EXON))
				{
					exons = typeFeatures;
				}
				else if (type.equals(FeatureTypes.CDS))
				{
					cdsList = typeFeatures;
				}
				else
				{
					for (Feature f : typeFeatures)
					{
						result.add(f);
					}
				}
			}

			if (exons != null)
			{
				// A transcript with exactly one exon and no CDS becomes a Transcript feature; the
				// copy leaves the original exon unchanged. More exons, or any CDS, make the sorted
				// exons one mRNA.
				if (exons.size() == 1 && cdsList == null)
				{
					//single feature.
					Feature f = exons.get(0);
					f = new Feature(f);
					f.setType(TRANSCRIPT);
					result.add(f);
				}
				else
				{
					//join the exons of this transcript into an mRNA.
					Collections.sort(exons, FeatureTools.ASCENDING_REGION_START_COMPARATOR);
					Feature joinedExons = FeatureTools.joinFeatures(exons);
					joinedExons.setType(FeatureTypes.MRNA);
					result.add(joinedExons);
				}
			}
			// All CDS lines of one transcript, including converted stop codons, are joined into a
			// single CDS.
			if (cdsList != null)
			{
				Feature joinedFeature = joinCdsFeatures(cdsList);
				result.add(joinedFeature);
			}
		}
		transId2Type2FeaturesMap.clear();

		//genes are needed... grouping by gene id
		List<Feature> list = result.getList();
		// Gene features are appended only after the list has been fully read.
		addGenes(list, result);

		return result.getList();
	}

	/**
	 * Searches every parent group for a feature whose first identifier value equals parent;
	 * returns null when there is none or either argument is null.
	 */
	private static Feature getParentMrna(Map<CaseInsensitiveString, List<Feature>> mrnaMap,
			String parent) {
		if (parent != null && mrnaMap != null)
		{
			Collection<List<Feature>> mrnaValues = mrnaMap.values();
			for (List<Feature> mrnas : mrnaValues)
			{
				for (Feature tmp : mrnas)
				{
					Object id = getAnnotation(tmp, ID_KEYS);
					if (parent.equals(id))
					{
						return tmp;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first value under the first key that has one, so ID is preferred over Id and id.
	 */
	private static String getAnnotation(Feature feature, String[] keys) {
		for (int i = 0; i < keys.length; i++)
		{
			String key = keys[i];
			String annotation = (String)feature.getFirstAnnotation(key);
			if (annotation != null)
			{
				return annotation;
			}
		}
		return null;
	}

	/**
	 * Collects every value under every key; Parent=a,b after attribute splitting gives two
	 * parents. Values are cast to String.
	 */
	private static List<String> getAnnotations(Feature feature, String[] keys) {
		List<String> annos = new ArrayList<>();
		for (int i = 0; i < keys.length; i++)
		{
			String key = keys[i];
			Object[] annotation = feature.getAnnotation(key);
			if (annotation != null)
			{
				for (int j = 0; j < annotation.length; j++)
				{
					Object object = annotation[j];
					annos.add((String)object);
				}
			}
		}
		return annos;
	}

	/**
	 * Adds one gene feature per gene_id, unless a gene-type feature with that gene_id already
	 * exists. Its region runs from the smallest start to the largest end among the features with
	 * that gene_id. For example, exons spanning 100..200 and 300..400 give a gene 100..400. The
	 * strand is combined across all of them. The name comes from an mRNA or Transcript with that
	 * gene_id, the last one seen winning.
	 */
	private static void addGenes(List<Feature> features, MixedBuffer<Feature> result) {
		//we are adding genes.
		Map<String, Pair<Integer, Integer>> geneId2RegionBounds = new HashMap<>();
		Map<String, String> geneId2NameMap = new HashMap<>();
		Map<String, Strand> geneId2Strand = new HashMap<>();
		Map<String, Boolean> geneId2FoundGene = new HashMap<>();
		for (Feature feature : features)
		{
			String geneId = getValue(feature, "gene_id");
			if (geneId != null)
			{
				if (FeatureTypes.MRNA.equals(feature.getType()))
				{
					geneId2NameMap.put(geneId, feature.getName());
				}
				else if (TRANSCRIPT.equals(feature.getType()))
				{
					geneId2NameMap.put(geneId, feature.getName());
				}
				else if (FeatureTypes.GENE.equals(feature.getType()))
				{
					geneId2FoundGene.put(geneId, Boolean.TRUE);
				}

				Pair<Integer, Integer> old = geneId2RegionBounds.get(geneId);
				Region region = feature.getRegion();
				int min = region.getFirstPos().getMin();
				int max = region.getLastPos().getMax();
				if (old == null)
				{
					geneId2RegionBounds.put(geneId, Pair.of(min, max));
				}
				else
				{
					int newMin = Math.min(old.left(), min);
					int newMax = Math.max(old.right(), max);
					geneId2RegionBounds.put(geneId, Pair.of(newMin, newMax));
				}
				Strand strand = geneId2Strand.get(geneId);
				if (strand == null)
				{
					geneId2Strand.put(geneId, region.getStrand());
				}
				else
				{
					geneId2Strand.put(geneId, RegionTools.getCombinedStrand(strand, region.getStrand()));
				}
			}
		}
		Set<Entry<String, Pair<Integer, Integer>>> entrySet = geneId2RegionBounds.entrySet();
		for (Entry<String, Pair<Integer, Integer>> entry : entrySet)
		{
			String geneId = entry.getKey();
			String geneName = geneId2NameMap.get(geneId);
			Boolean hasGeneRecord = geneId2FoundGene.get(geneId);
			if (Null.valueOf(hasGeneRecord))
			{
				//we found a gene, so we don't add a gene for this one
				continue;
			}
			// With no mRNA or transcript name the gene_id itself is used as the name.
			if (geneName == null)
			{
				//use gene_id
				geneName = geneId;
			}
			Pair<Integer, Integer> value = entry.getValue();
			Feature gene = new Feature(StringTools.removeQuotes(geneName), new Region(value.left(), value.right(), geneId2Strand.get(geneId)));
			gene.setType(FeatureTypes.GENE);
			gene.addAnnotation("gene_id", geneId);
			result.add(gene);
		}

	}

	/**
	 * Returns the first annotation only when it is a String; any other value counts as absent.
	 */
	private static String getValue(Feature feature, String key) {
		Object res = feature.getFirstAnnotation(key);
		if (res instanceof String)
		{
			String string = (String)res;
			return string;
		}
		return null;
	}

	/**
	 * Returns a map where: key=transcript_id and value=(a map where: key=feature type and value=[features]).
	 * Case is ignored.
	 * @param features The features to create the map from
	 * @return a map where: key=transcript_id and value=(a map where: key=feature type and value=[features])
	 */
	private static Map<CaseInsensitiveString, Map<String, List<Feature>>> getTransId2Type2FeaturesMap(List<Feature> features) {
		//returns a map of transcript ids to types to features
		Map<CaseInsensitiveString, Map<String, List<Feature>>> transId2Type2FeaturesMap = new HashMap<>();
		for (Feature feature : features)
		{
			String type = feature.getType();
			String transcriptId = getValue(feature, "transcript_id");
			if (transcriptId != null)
			{
				// Transcript ids are grouped ignoring case, so TX1 and tx1 fall into one
				// transcript; types inside a group are still compared exactly.
				CaseInsensitiveString key = new CaseInsensitiveString(transcriptId);
				Map<String, List<Feature>> map = transId2Type2FeaturesMap.get(key);
				if (map == null)
				{
					map = new HashMap<>();
					transId2Type2FeaturesMap.put(key, map);
				}
				List<Feature> list = map.get(type);
				if (list == null)
				{
					list = new ArrayList<>(1);
					map.put(type, list);
				}
				list.add(feature);
			}

		}
		return transId2Type2FeaturesMap;
	}

	/**
	 * Names each mRNA after its gene when one was found, otherwise after its own identifier. An
	 * mRNA with an identifier takes its region from the sorted, joined exons whose Parent matches
	 * that identifier, plus all their annotations except Parent. Those exons are queued for
	 * removal.
	 */
	private static void handlemRnas(Collection<Feature> toBeRemoved, Map<CaseInsensitiveString, List<Feature>> exonMap,
			String name, List<Feature> mrnas) {
		for (Feature mrna : mrnas)
		{
			String mrnaId = getAnnotation(mrna, ID_KEYS);
			if (name != null)
			{
				mrna.setName(StringTools.removeQuotes(name));
			}
			else if (mrnaId != null)
			{
				mrna.setName(StringTools.removeQuotes(mrnaId));
			}
			if (mrnaId != null && exonMap != null)
			{
				List<Feature> exons = exonMap.get(new CaseInsensitiveString(mrnaId));
				if (exons != null)
				{
					Collections.sort(exons, FeatureTools.ASCENDING_REGION_START_COMPARATOR);
					Feature joinedFeature = FeatureTools.joinFeatures(exons);
					mrna.setRegion(joinedFeature.getRegion());
					NoRemovalIterator<ClcKeyValue> iter = joinedFeature.getAnnotationIterator();
					while (iter.hasNext())
					{
						ClcKeyValue next = iter.next();
						String key = (String)next.getKey();
						// Parent values of the exons are skipped, because they point at this mRNA
						// itself.
						if (PARENT.equalsIgnoreCase(key))
						{
							continue;
						}
						mrna.addAnnotation(key, next.getValue());
					}
					toBeRemoved.addAll(exons);
				}
			}
		}
	}

	/**
	 * Returns the gene whose first identifier value equals the given parent id, or null when there
	 * is no gene map or no match.
	 */
	private static Feature getGene(Map<CaseInsensitiveString, List<Feature>> geneMap, String mrnaParent) {
		if (geneMap == null)
		{
			return null;
		}
		//only the first group of genes is searched.
		List<Feature> genes = geneMap.values().iterator().next();
		for (Feature gene : genes)
		{
			String id = getAnnotation(gene, ID_KEYS);
			if (mrnaParent.equals(id))
			{
				return gene;
			}
		}
		return null;
	}

	/**
	 * maps features from type to parent to feature list.
	 * @param features The features to create the map from
	 * @return a map where: key=feature type and value=(a map where: key=parent, value=[features]).
	 */
	private static Map<String, Map<CaseInsensitiveString, List<Feature>>> getType2Parent2FeaturesMap(List<Feature> features) {
		Map<String, Map<CaseInsensitiveString, List<Feature>>> map = new HashMap<>();
		for (Feature feature : features)
		{
			String type = feature.getType();
			Map<CaseInsensitiveString, List<Feature>> m = map.get(type);
			if (m == null)
			{
				m = new HashMap<>();
				map.put(type, m);
			}
			//list of all parent ids of the feature.
			List<String> annotation = getAnnotations(feature, PARENT_KEYS);
			// A feature listing several parents is placed in every one of their groups.
			if (annotation.isEmpty() == false)
			{
				for (String parent : annotation)
				{
					List<Feature> list = m.get(new CaseInsensitiveString(parent));
					if (list == null)
					{
						list = new ArrayList<>(1);
						m.put(new CaseInsensitiveString(parent), list);
					}
					list.add(feature);
				}
			}
			else
			{
				//orphan!
				CaseInsensitiveString parent = new CaseInsensitiveString(ORPHAN);
				List<Feature> list = m.get(parent);
				if (list == null)
				{
					list = new ArrayList<>(1);
					m.put(parent, list);
				}
				list.add(feature);
			}
		}

		return map;
	}

	/**
	 * Splits the item at dividingIndex into a trimmed key and value. A note value is kept as one
	 * value, wrapped in quotes and handed on whole, so commas inside it do not split it. Any other
	 * value is split in two ways: the text outside quotes is split on commas, and each quoted part
	 * becomes one more value. For gene_id "g1" the unquoted rest is empty, and the quoted "g1" is
	 * added as g1 once its quotes are removed.
	 */
	private static void interpretAnnotations(Feature feature, String string, int dividingIndex, NameEvaluator nameEvaluator) {
		String key = string.substring(0, dividingIndex).trim();
		String valueString = string.substring(dividingIndex + 1).trim();

		if ("note".equalsIgnoreCase(key) && valueString.length() > 0)
		{
			String removeQuotes = StringTools.removeQuotes(valueString).trim();
			annotateOrRename(feature, key, "\"" + removeQuotes + "\"", nameEvaluator);
		}
		else
		{
			String noQuotes = StringTools.removeMatches(valueString, QUOTED_STRING).trim();
			if (noQuotes.trim().length() > 0)
			{
				String[] values = COMMAS.split(noQuotes);
				for (String val : values)
				{
					annotateOrRename(feature, key, val, nameEvaluator);
				}
			}

			List<String> values = StringTools.findAsList(valueString, QUOTED_STRING, -1);
			for (String val : values)
			{
				annotateOrRename(feature, key, val, nameEvaluator);
			}
		}
	}

	/**
	 * Keeps the best name seen for one line; a lower index in priorityKeys wins. Keys are compared
	 * ignoring case, so a key matches the first entry equal to it in any case. For example, ID=g1
	 * sets priority 6 and name g1. A later Name=ABC matches index 0 and replaces it. After that,
	 * no other key can win, because the loop stops at index 0.
	 */
	private static class NameEvaluator {
		private static String[] priorityKeys = new String[] {
				"NAME", "Name", "name", "gene_name", "gene_id", "locus_tag", "ID", "id", "Id"
		};
		private String bestName = null;
		private int bestPriority = Integer.MAX_VALUE;

		public void addNameCandidate(String key, String name)
		{
			// Empty or null names are never candidates, so a key with no value cannot replace a
			// better one.
			if (name != null && name.length() > 0)
			{
				for (int i = 0; i < priorityKeys.length; i++)
				{
					if (i == bestPriority)
					{
						break;
					}
					String n = priorityKeys[i];
					if (n.equalsIgnoreCase(key))
					{
						bestPriority = i;
						bestName = name;
						return;
					}
				}
			}
		}

		public String getBestName()
		{
			return bestName;
		}
	}

	/**
	 * A non-empty value loses its quotes, is offered as a name candidate and is stored. An empty
	 * value is stored as an empty annotation and never offered as a name.
	 */
	private static void annotateOrRename(Feature feature, String key, String val, NameEvaluator nameEvaluator) {
		if (val != null && val.length() > 0)
		{
			val = StringTools.removeQuotes(val);
			nameEvaluator.addNameCandidate(key, val);
			feature.addAnnotation(key, val);
		}
		else
		{
			feature.addAnnotation(key, "");
		}
	}

	/**
	 * Returns the canonical form of a type: an exact member of ALL_FEATURE_TYPES as is, else a
	 * member equal to it ignoring case, else CDS for stop_codon. Anything else is lower-cased with
	 * a capital first letter, so a type in no list such as myType becomes Mytype.
	 */
	private static String convertToFeatureTypes(String type) {
		//check if interned version exists.
		if (FeatureTypes.ALL_FEATURE_TYPES.contains(type))
		{
			return type;
		}
		for (String s : FeatureTypes.ALL_FEATURE_TYPES)
		{
			if (type.equalsIgnoreCase(s))
			{
				return s;
			}
		}
		//handle a few special cases
		if (FEATURE_TYPE_STOP_CODON.equalsIgnoreCase(type))
		{
			return FeatureTypes.CDS;
		}
		//otherwise, capitalize!
		return StringTools.capitalizeFirstLetter(type.toLowerCase());
	}

	/**
	 * Map key that compares and hashes on the lower-case form while toString returns the text as
	 * given.
	 */
	private static class CaseInsensitiveString {
		private final String string;
		private final String lowerCaseString;

		private CaseInsensitiveString(String string)
		{
			this.string = string;
			this.lowerCaseString = string.toLowerCase();
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj instanceof CaseInsensitiveString)
			{
				CaseInsensitiveString c = (CaseInsensitiveString)obj;
				return lowerCaseString.equalsIgnoreCase(c.lowerCaseString);
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			return lowerCaseString.hashCode();
		}

		@Override
		public String toString()
		{
			return string;
		}
	}

	/**
	 * List that keeps items in an ArrayList until limit items are reached. The items then move
	 * into an IoListBuffer, and every later add goes there. With a limit of 1000, the 1000th add
	 * triggers the switch.
	 */
	private static class MixedBuffer<T> implements Cleanupable {
		private final int limit;
		private List<T> arrayList = new ArrayList<>();
		private IoListBuffer<T> buffer;

		public MixedBuffer(int limit)
		{
			this.limit = limit;
		}

		/**
		 * A spilled buffer is flushed first, so the returned list includes items still pending in
		 * the buffer.
		 */
		public List<T> getList()
		{
			if (isSimple())
			{
				return arrayList;
			}
			buffer.flush();
			return buffer.getList();
		}

		public void add(T t)
		{
			if (isSimple())
			{
				arrayList.add(t);
				if (arrayList.size() == limit)
				{
					//time to change to io list
					buffer = new IoListBuffer<T>(new DefaultIoList<T>(arrayList));
					arrayList.clear();
					// Dropping the in-memory list makes isSimple false from now on, so later adds
					// go to the buffer.
					arrayList = null;
				}
			}
			else
			{
				buffer.add(t);
			}

		}

		protected boolean isSimple()
		{
			return buffer == null;
		}

		@Override
		public void cleanup()
		{
			// Only a spilled buffer is released; the in-memory form has nothing to clean up.
			if (buffer != null)
			{
				buffer.getList().cleanup();
			}
		}

	}

	/**
	 * Result of the pre-scan: for each sequence name, a count for each raw type string, and the
	 * number of lines read.
	 */
	public static class ScanResult {
		private Map<String, Map<String, SingleInt>> typeMap = new HashMap<>();
		private long lineCount = 0;

		public ScanResult(Map<String, Map<String, SingleInt>> typeMap, long lineCount) {
			this.typeMap = typeMap;
			this.lineCount = lineCount;
		}

		public Set<String> getNameSet()
		{
			return typeMap.keySet();
		}

		public Map<String, Map<String, SingleInt>> getTypeMap() {
			return typeMap;
		}

		public long getLineCount()
		{
			return lineCount;
		}

		@Override
		public String toString() {
			return "ScanResult [typeMap=" + typeMap + ", lineCount=" + lineCount + "]";
		}
	}

	/**
	 * Wraps any failure of the pre-scan; getFeatures catches it and falls back to one full pass.
	 */
	public final static class ScanException extends Exception {

		public ScanException(Exception e) {
			super(e);
		}
	}

	/**
	 * Counts lines per sequence name and raw type column without trimming or parsing positions.
	 * Any exception, such as a line with fewer than three tab-separated columns, is wrapped in
	 * ScanException.
	 */
	private static ScanResult scanFile(File f, Activity activity) throws ScanException {
		try
		{
			activity.setCurrentActivity("Scanning file");
			double bytesReadSoFar = 0;

			double fileSize = FileUtil.getUncompressedLength(f);


			BufferedReader br = FileUtil.getBufferedReader(f);

			Map<String, Map<String, SingleInt>> typeMap = new HashMap<>();
			String s = br.readLine();
			long lineCount = 0;
			while (s != null)
			{
				bytesReadSoFar += s.length() + 1;
				if (!s.startsWith("#"))
				{
					List<String> split = StringTools.splitAsList(s, '\t');
					String name = split.get(0);
					String type = split.get(2);
					Map<String, SingleInt> map = typeMap.get(name);
					if (map == null)
					{
						map = new HashMap<>();
						typeMap.put(name, map);
					}
					SingleInt integer = map.get(type);
					if (integer == null)
					{
						map.put(type, new SingleInt(1));
					}
					else
					{
						integer.n++;
					}
				}
				s = br.readLine();
				lineCount++;
				// Progress and the stop check run every 16384 lines, as in the main parser.
				if ((lineCount & 0x3fff) == 0)
				{
					activity.setProgress(bytesReadSoFar / fileSize);
					activity.checkStop();
				}
			}
			br.close();
			activity.setProgress(1);
			return new ScanResult(typeMap, lineCount);
		}
		catch (Exception e)
		{
			throw new ScanException(e);
		}
	}

	/**
	 * Writes one GFF line for each interval of each feature of the sequence, the inverse of the reading above:
	 * sequence name, the source given, feature type, 1-based first and last position, the "score" annotation,
	 * strand, the "frame" annotation ("." where absent) and the other annotations as key=value pairs.
	 */
	public static void printGff(Sequence sequence, String source, OutputStream out) throws IOException {
		StringBuilder sb = new StringBuilder();
		Iterator<Feature> features = sequence.getFeatureIterator();
		while (features.hasNext()) {
			Feature feature = features.next();
			Object score = feature.getFirstAnnotation("score");
			Object frame = feature.getFirstAnnotation(FRAME);
			StringBuilder attributes = new StringBuilder();
			for (Object key : feature.getAnnotationKeys()) {
				// Score and frame are written to their own columns, and the source column comes
				// from the parameter, so these annotations are left out of the attributes.
				if ("score".equals(key) || FRAME.equals(key) || SOURCE_COLUMN.equals(key)) {
					continue;
				}
				for (Object value : feature.getAnnotation(key)) {
					// Items are joined with ';', and a key with several values is written once per
					// value, as key=value each time.
					attributes.append(attributes.length() == 0 ? "" : ";").append(key).append('=').append(value);
				}
			}
			// Anything that is not the minus strand is written as +.
			String strand = feature.getRegion().getStrand() == Region.STRAND_MINUS ? "-" : "+";
			// A feature with several intervals produces one line per interval, all with the same
			// attributes.
			Iterator<Interval> intervals = feature.getRegion().getIntervalIterator();
			while (intervals.hasNext()) {
				Interval interval = intervals.next();
				// Adding one to the first position turns the region back into GFF's 1-based form;
				// the last position is already the inclusive end, so Region(0, 3) is written as 1
				// and 3.
				sb.append(sequence.getName()).append('\t').append(source).append('\t').append(feature.getType())
						.append('\t').append(interval.getFirstPos().getMin() + 1).append('\t').append(interval.getLastPos().getMax())
						.append('\t').append(score == null ? UNDEFINED_VALUE : score).append('\t').append(strand)
						.append('\t').append(frame == null ? UNDEFINED_VALUE : frame)
						.append('\t').append(attributes.length() == 0 ? UNDEFINED_VALUE : attributes).append('\n');
			}
		}
		// The whole text is built in memory and written once as UTF-8.
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Replaces each percent sign followed by two hex digits with the character of that code, as in
	 * URL encoding: a%2Cb becomes a,b. A percent sign followed by non-hex characters is kept as it
	 * stands. So is one with fewer than two characters after it.
	 */
	public static String decodeString(String string) {
		int indexOfEscape = string.indexOf('%');
		if (indexOfEscape >= 0) {
			StringBuilder decodedString = new StringBuilder();
			int indexAfterLastAddedCharacter = 0;
			// The loop stops when fewer than two characters follow the percent sign; the tail is
			// appended as it is after the loop.
			while (indexOfEscape >= 0 && indexOfEscape + 3 <= string.length()) {
				decodedString.append(string.substring(indexAfterLastAddedCharacter, indexOfEscape));
				// Set to the percent sign first, so that when the two characters are not hex the
				// sign and those characters are copied on a later append.
				indexAfterLastAddedCharacter = indexOfEscape;
				int indexAfterEncodedValue = indexOfEscape + 3;
				String encodedValueString = string.substring(indexOfEscape + 1, indexAfterEncodedValue);
				if (HEX_PATTERN.matcher(encodedValueString).matches()) {
					char decodedCharacter = (char) Integer.parseUnsignedInt(encodedValueString, 16);
					decodedString.append(decodedCharacter);
					indexAfterLastAddedCharacter = indexAfterEncodedValue;
				}
				// The search for the next escape resumes after the two-character window, whether
				// or not it was decoded.
				indexOfEscape = string.indexOf('%', indexAfterEncodedValue);
			}
			decodedString.append(string.substring(indexAfterLastAddedCharacter, string.length()));
			return decodedString.toString();
		}
		else {
			return string;
		}
	}

	/**
	 * Decodes each string into a new list of the same order; the input list is not changed.
	 */
	public static List<String> decodeStrings(List<String> strings) {
		List<String> result = new ArrayList<>(strings.size());
		strings.forEach(s -> result.add(decodeString(s)));
		return result;
	}

	/**
	 * Maps the GFF "." placeholder to null and returns any other text unchanged.
	 */
	public static String getValueOrNullIfUndefined(String readValue) {
		if(readValue.equals(UNDEFINED_VALUE)) {
			return null;
		}
		return readValue;
	}

	/**
	 * GFF placeholder for an absent value; printGff writes it for a missing score, frame or
	 * attribute column.
	 */
	public static final String UNDEFINED_VALUE = ".";

}
