/*
 * Builds regular expressions and capturing-group numbers from a tag structure and optional barcode
 * values. Each regex is one term per row of barcode values, and terms are joined by "|". Each term
 * concatenates every linker's regex in structure order, and each barcode linker is fed the row's
 * value from its own barcode column. Group-index methods lay out the same term-by-linker grid and
 * number its barcode and sequence positions. The mate variants shift the barcode column numbering
 * past the first structure's barcodes, so paired reads share one values table.
 */
package com.zalvevio.api.clc.util.multiplexing;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains functions for computing regex-related values associated
 * with a MultiPlexingTagStructureConfig and optionally a values config.
 */
public class MultiPlexingTagRegexes {
	//utility class, only static methods

	public static String getRegex(
			MultiPlexingTagStructureConfig structureConfig,
			MultiplexingTagValuesConfig valuesModel) {
		// Offset 0: the first structure's barcode linkers read values columns 0, 1, 2 and so on.
		return getRegex(structureConfig, 0, valuesModel);
	}

	public static String getMismatchTolerantRegex(
			MultiPlexingTagStructureConfig structureConfig,
			MultiplexingTagValuesConfig valuesConfig) {
		return getMismatchTolerantRegex(structureConfig, 0, valuesConfig);
	}

	public static int[] getBarcodeRegexGroupIdxs(
			MultiPlexingTagStructureConfig structureConfig,
			MultiplexingTagValuesConfig valuesModel) {
		return getBarcodeRegexGroupIdxs(structureConfig, 0, valuesModel);
	}


	public static int[] getSequenceRegexGroupIdxs(
			MultiPlexingTagStructureConfig structureConfig,
			MultiplexingTagValuesConfig valuesModel) {
		return getSequenceRegexGroupIdxs(structureConfig, 0, valuesModel);
	}



	public static String getRegexMate(
			MultiPlexingTagStructureConfig structureConfig,
			MultiPlexingTagStructureConfig mateConfig,
			MultiplexingTagValuesConfig valuesConfig) {
		// The mate's barcodes continue after the first structure's. With two barcodes in
		// structureConfig, the mate's first barcode reads column 2.
		int barcodeOffset = getBarcodeCount(structureConfig);
		return getRegex(mateConfig, barcodeOffset, valuesConfig);
	}

	public static String getMismatchTolerantRegexMate(
			MultiPlexingTagStructureConfig structureConfig,
			MultiPlexingTagStructureConfig mateConfig,
			MultiplexingTagValuesConfig valuesConfig) {
		int barcodeOffset = getBarcodeCount(structureConfig);
		return getMismatchTolerantRegex(mateConfig, barcodeOffset, valuesConfig);
	}

	public static int[] getBarcodeRegexGroupIdxsMate(
			MultiPlexingTagStructureConfig structureConfig,
			MultiPlexingTagStructureConfig mateConfig,
			MultiplexingTagValuesConfig valuesModel) {
		int barcodeOffset = getBarcodeCount(structureConfig);
		return getBarcodeRegexGroupIdxs(mateConfig, barcodeOffset, valuesModel);
	}

	public static int[] getSequenceRegexGroupIdxsMate(
			MultiPlexingTagStructureConfig structureConfig,
			MultiPlexingTagStructureConfig mateConfig,
			MultiplexingTagValuesConfig valuesModel) {
		int barcodeOffset = getBarcodeCount(structureConfig);
		return getSequenceRegexGroupIdxs(mateConfig, barcodeOffset, valuesModel);
	}
		
	//=====================Implementation=================
	private static String getRegex(
			MultiPlexingTagStructureConfig structureConfig,
			int barcodeOffset,
			MultiplexingTagValuesConfig valuesModel) {
		final List<? extends MultiPlexingByTagLinker> linkers =
				structureConfig.getLinkers();
		StringBuffer sb = new StringBuffer();
		final int termCount = getRegexTermCount(structureConfig, barcodeOffset, valuesModel);
		final boolean hasBarcodeValues = valuesModel.hasBarcodeValues();
		for (int i = 0 ; i < termCount ; i++) {
			// Reset for each term, so every term walks the barcode columns from the offset again.
			int curBarcodeIndex = barcodeOffset; 
			for (int j = 0 ; j < linkers.size() ; j++) {
				final MultiPlexingByTagLinker linker = linkers.get(j);
				String barcodeValue;
				if (linker.isBarcode() && hasBarcodeValues) {
					// Row i of this barcode column; each column used must hold at least termCount
					// values or get throws.
					List<String> barcodes = valuesModel.getBarcodes(curBarcodeIndex);
					barcodeValue = barcodes.get(i);
				} else {
					barcodeValue = null;
				}
				// A null value is passed for non-barcode linkers and whenever no values are
				// configured.
				final String regex = linker.getRegex(barcodeValue);
				sb.append(regex);
				if (linker.isBarcode()) {
					curBarcodeIndex++;
				}
			}
			// "|" goes only between terms. Example: [barcode, sequence] with column ["AC","GT"]
			// gives regex(AC)+regex(null)+"|"+regex(GT)+regex(null).
			if (i < termCount - 1) {
				sb.append("|");
			}
		}
		return sb.toString();
	}

	private static String getMismatchTolerantRegex(
			MultiPlexingTagStructureConfig structureConfig,
			int barcodeOffset,
			MultiplexingTagValuesConfig valuesModel) {
		final List<? extends MultiPlexingByTagLinker> linkers =
				structureConfig.getLinkers();
		StringBuffer sb = new StringBuffer();
		final int termCount = getRegexTermCount(structureConfig, barcodeOffset, valuesModel);
		final boolean hasBarcodeValues = valuesModel.hasBarcodeValues();
		for (int i = 0 ; i < termCount ; i++) {
			int curBarcodeIndex = barcodeOffset; 
			for (int j = 0 ; j < linkers.size() ; j++) {
				final MultiPlexingByTagLinker linker = linkers.get(j);
				String barcodeValue;
				if (linker.isBarcode() && hasBarcodeValues) {
					List<String> barcodes = valuesModel.getBarcodes(curBarcodeIndex);
					barcodeValue = barcodes.get(i);
				} else {
					barcodeValue = null;
				}
				// Same term layout as getRegex, so group numbering from the index methods applies
				// to both regexes.
				final String regex = linker.getMismatchTolerantRegex(barcodeValue);
				sb.append(regex);
				if (linker.isBarcode()) {
					curBarcodeIndex++;
				}
			}
			if (i < termCount - 1) {
				sb.append("|");
			}
		}
		return sb.toString();
	}

	private static int[] getBarcodeRegexGroupIdxs(
			MultiPlexingTagStructureConfig structureConfig,
			int valuesOffset,
			MultiplexingTagValuesConfig valuesModel) {
		final int termCount = getRegexTermCount(structureConfig, valuesOffset, valuesModel);
		final List<? extends MultiPlexingByTagLinker> linkers =
				structureConfig.getLinkers();
		// Flattened term-major, with position i + j*size, matching the order in which getRegex
		// appends linker regexes.
		final boolean[] barcodeGroups = new boolean[linkers.size() * termCount];
		final boolean[] sequenceGroups = new boolean[linkers.size() * termCount];
		for (int i = 0 ; i < linkers.size() ; i++) {
			for (int j = 0 ; j < termCount ; j++) {
				barcodeGroups[i + j * linkers.size()] = linkers.get(i).isBarcode();
				sequenceGroups[i + j * linkers.size()] = linkers.get(i).isSequence();
			}
		}
		return getRegexGroupIdxs(barcodeGroups, sequenceGroups);
	}

	private static int[] getSequenceRegexGroupIdxs(
			MultiPlexingTagStructureConfig structureConfig, int valuesOffset,
			MultiplexingTagValuesConfig valuesModel) {
		final int termCount = getRegexTermCount(structureConfig, valuesOffset, valuesModel);
		final List<? extends MultiPlexingByTagLinker> linkers = structureConfig.getLinkers();
		final boolean[] barcodeGroups = new boolean[linkers.size() * termCount];
		final boolean[] sequenceGroups = new boolean[linkers.size() * termCount];
		for (int i = 0 ; i < linkers.size() ; i++) {
			for (int j = 0 ; j < termCount ; j++) {
				barcodeGroups[i + j * linkers.size()] = linkers.get(i).isBarcode();
				sequenceGroups[i + j * linkers.size()] = linkers.get(i).isSequence();
			}
		}
		// note reversed order of targetGroup and otherGroup
		return getRegexGroupIdxs(sequenceGroups, barcodeGroups);
	}

	/**
	 * Group numbers start at 1. Each position flagged in either array consumes one number, and
	 * other linkers consume none. Example: [barcode, other, sequence] over 2 terms gives barcode
	 * groups [1,3] and sequence groups [2,4].
	 */
	private static int[] getRegexGroupIdxs(boolean[] targetGroups, boolean[] otherGroups) {
		List<Integer> targetGroupIdxs = new ArrayList<Integer>(targetGroups.length);
		int index = 1;
		for (int i = 0; i < targetGroups.length; i++) {
			if (targetGroups[i]) {
				targetGroupIdxs.add(index);				
			}
			if (targetGroups[i] || otherGroups[i]) {
				index++;
			}
		}
		return targetGroupIdxs.stream().mapToInt(i -> i).toArray();
	}

	private static int getRegexTermCount(
			MultiPlexingTagStructureConfig structureConfig,
			int valuesOffset,
			MultiplexingTagValuesConfig valuesModel) {
		// With no values, a single term is produced and barcode linkers receive null.
		if (!valuesModel.hasBarcodeValues()) {
			return 1;
		}
		final List<? extends MultiPlexingByTagLinker> linkers =
				structureConfig.getLinkers();
		for (MultiPlexingByTagLinker linker : linkers) {
			if (linker.isBarcode()) {
				// Only the first barcode's column at valuesOffset sizes the terms, so the other
				// columns are assumed to be the same length.
				List<String> barcodes = valuesModel.getBarcodes(valuesOffset);
				return barcodes.size();
			}
		}
		// A structure with no barcode linkers gets one term even when values exist.
		return 1;
	}
	private static int getBarcodeCount(MultiPlexingTagStructureConfig structureConfig) {
		int result = 0;
		final List<? extends MultiPlexingByTagLinker> linkers =
				structureConfig.getLinkers();
		for (MultiPlexingByTagLinker linker : linkers) {
			if (linker.isBarcode()) {
				result++;
			}
		}
		return result;
	}
		
}
