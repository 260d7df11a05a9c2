/*
 * Checks one already-split BED line and turns it into a Feature tagged with its chromosome name,
 * or into a rejection result with null chromosome and feature. parseLine reads the three position
 * columns first. It then walks every later column: known BedColumn positions are recorded or
 * checked against the positions and against each other, and extra columns become numbered
 * annotations. The block columns decide whether the region is a list of intervals, built by
 * simpleIntervalListFromBlocks with the callback's help for circular chromosomes, or one
 * start-to-end span. Name and strand are read last, with defaults for absent or "." values.
 */
package com.zalvevio.base.algo.gis.imports.feature.bed;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.base.algo.gis.imports.feature.FeatureParserCallbackInternal;

import java.util.ArrayList;
import java.util.List;

class StrictBedLineParser extends BedLineParser {
	private static final int MAX_NAME_SIZE = 256;
	/**
	 * Type given to every feature this parser creates.
	 */
	private static final String FEATURE_TYPE_BED = "BED";

	@Override
	BedLineParserResult parseLine(String[] values, int lineNumber, FeatureParserCallbackInternal callback) throws InvalidBedLineException {
		checkNumberOfColumns(values);

		String chromosomeName = parseChromName(values);
		int chromosomeStart = parseChromStart(values);
		int chromosomeEnd = parseChromEnd(values);

		List<Integer> bStarts = new ArrayList<>();
		List<Integer> bSizes = new ArrayList<>();
		List<ClcKeyValue> keyValues = new ArrayList<>();

		boolean featureNameIsTruncated = false;
		// blockCount stays 0 until the BLOCK_COUNT case runs, so a block column visited before it
		// matches only if it has no entries.
		int blockCount = 0;

		// Starts at index 3 because the three position columns were parsed above; the constant is
		// picked by position i, so the enum's order stands for the file's column order.
		for(int i = 3; i < values.length; i++){

			if(i < BedColumn.values().length) {
				BedColumn column = BedColumn.values()[i];

				switch (column){
					case SCORE:
						// Score is kept as text in an annotation, with no numeric check.
						keyValues.add(new ClcKeyValue(column.annotationKey(), values[i]));
						break;

					case BLOCK_COUNT:
						try {
							blockCount = Integer.parseInt(values[BedColumn.BLOCK_COUNT.columnIndex()]);
						} catch (NumberFormatException e) {
							return new BedLineParserResult(null, null, false, false);
						}
						break;

					case BLOCK_SIZES:
						String blockSizes = values[BedColumn.BLOCK_SIZES.columnIndex()];
						if (blockSizes != null) {
							String[] splitBlockSizes = StringTools.split(blockSizes, ',');
							// The number of comma-separated sizes must equal the count read from
							// the BLOCK_COUNT column.
							if (splitBlockSizes.length != blockCount) {
								return new BedLineParserResult(null, null, false, false);
							}

							for (String bSize : splitBlockSizes) {
								if (!StringTools.isJavaInteger(bSize)) {
									return new BedLineParserResult(null, null, false, false);
								}
								try {
									bSizes.add(Integer.parseInt(bSize));
								} catch (NumberFormatException e) {
									throw new AssertionError("Matched pattern for Integer, but a NumberFormatException was thrown when the value was parsed.");
								}
							}
						}
						break;

					case BLOCK_STARTS:
						String blockStarts = values[BedColumn.BLOCK_STARTS.columnIndex()];
						if (blockStarts != null) {

							String[] splitBlockStarts = StringTools.split(blockStarts, ',');
							if (splitBlockStarts.length != blockCount) {
								return new BedLineParserResult(null, null, false, false);
							}

							for (String bStart : splitBlockStarts) {
								if (!StringTools.INTEGER.matcher(bStart).matches()) {
									return new BedLineParserResult(null, null, false, false);
								}
								try {
									bStarts.add(Integer.parseInt(bStart));
								} catch (NumberFormatException e) {
									throw new AssertionError("Matched pattern for Integer, but a NumberFormatException was thrown when the value was parsed.");
								}
							}

							// Block starts are offsets from chromStart: the first must be 0 and
							// the last block must end exactly at chromEnd. Example: chromStart
							// 100, chromEnd 300, starts "0,150", sizes "50,50" gives 150 + 50 =
							// 200 = 300 - 100, so the line is accepted.
							if ((bStarts.isEmpty()) || (bStarts.get(0) != 0)) {
								return new BedLineParserResult(null, null, false, false);
							}
							if (bStarts.get(bStarts.size() - 1) + bSizes.get(bSizes.size() - 1) != chromosomeEnd - chromosomeStart) {
								return new BedLineParserResult(null, null, false, false);
							}
						}
						break;

					case THICK_START:
						String thickStart = values[BedColumn.THICK_START.columnIndex()];
						// Thick start must be an integer not below chromStart; thick end below
						// must be an integer not above chromEnd.
						if(StringTools.isJavaInteger(thickStart)){
							int tStart = Integer.parseInt(thickStart);
							if (tStart < chromosomeStart) {
								return new BedLineParserResult(null, null, false, false);
							}
						} else {
							return new BedLineParserResult(null, null, false, false);
						}
						break;

					case THICK_END:
						String thickEnd = values[BedColumn.THICK_END.columnIndex()];
						if(StringTools.isJavaInteger(thickEnd)){
							int tEnd = Integer.parseInt(thickEnd);
							if (tEnd > chromosomeEnd) {
								return new BedLineParserResult(null, null, false, false);
							}
						} else {
							return new BedLineParserResult(null, null, false, false);
						}
						break;

					default:
						break;
				}

			} else {
				// Columns past the ones BedColumn knows are stored as Var1, Var2 and so on: with n
				// enum constants, column index n becomes "Var1".
				keyValues.add(new ClcKeyValue("Var" + (i + 1 - BedColumn.values().length), values[i]));
			}
		}


		String featureName = parseFeatureName(values);
		// Names longer than 256 characters keep their first 256 and the result reports the
		// truncation.
		if (featureName.length() > MAX_NAME_SIZE) {
			featureName = featureName.substring(0, MAX_NAME_SIZE);
			featureNameIsTruncated = true;
		}

		Region.Strand strand = parseStrand(values);

		Region region;
		// Block intervals are used only when sizes were given and the start and size lists have
		// equal length; otherwise the region is the whole start-to-end span.
		if (!bSizes.isEmpty() && bStarts.size() == bSizes.size()) {
			List<Interval> simpleIntervalList = simpleIntervalListFromBlocks(bStarts, bSizes, chromosomeName, chromosomeStart, strand, callback);
			region = new Region(simpleIntervalList);
		} else {
			region = new Region(chromosomeStart, chromosomeEnd, strand);
		}

		Feature feature = new Feature(featureName, region, FEATURE_TYPE_BED);
		feature.addAnnotations(keyValues);

		return new BedLineParserResult(chromosomeName, feature, featureNameIsTruncated, true);
	}

	/**
	 * Turns block offsets into absolute intervals; example: chromStart 100 with a block at 150 of
	 * size 50 gives the interval 250 to 300.
	 */
	private static List<Interval> simpleIntervalListFromBlocks (List<Integer> bStarts, List<Integer> bSizes, final String chromosomeName,
																final int chromosomeStart, final Region.Strand strand, FeatureParserCallbackInternal callback) {
		List<Interval> simpleIntervalList = new ArrayList<>();

		for (int i = 0; i < bStarts.size(); i++) {
			SimpleInterval simpleInterval = new SimpleInterval(chromosomeStart + bStarts.get(i), chromosomeStart + bStarts.get(i) + bSizes.get(i), strand);
			simpleIntervalList.add(simpleInterval);
		}

		// Applies only to a two-block feature on a circular chromosome whose first block starts at
		// 0 and whose last block ends at the chromosome length, so the region reads as one piece
		// wrapping across the origin.
		if (simpleIntervalList.size() == 2 && callback.isCircular(chromosomeName) && simpleIntervalList.get(0).getFirstPos().getMin() == 0
				&& simpleIntervalList.get(simpleIntervalList.size() - 1).getLastPos().getMax() == callback.getChromosomeLength(chromosomeName)) {
			simpleIntervalList.add(simpleIntervalList.remove(0)); // Put the interval starting at the origin last
		}
		return simpleIntervalList;
	}

	private static Region.Strand parseStrand(String[] columnValues) {
		// A missing strand column and a value fromShortString does not recognize both give
		// UNDEFINED.
		Region.Strand strand = columnValues.length > BedColumn.STRAND.columnIndex() ? Region.Strand.fromShortString(columnValues[BedColumn.STRAND.columnIndex()]) : null;
		if (strand == null) {
			strand = Region.Strand.UNDEFINED;
		}
		return strand;
	}

	private static String parseFeatureName(String[] columnValues) {
		// A missing name column and the BED placeholder "." both give an empty name.
		String featureName = columnValues.length > BedColumn.NAME.columnIndex() ? columnValues[BedColumn.NAME.columnIndex()] : "";
		if (featureName.equals(".")) {
			featureName = "";
		}
		return featureName;
	}
}
