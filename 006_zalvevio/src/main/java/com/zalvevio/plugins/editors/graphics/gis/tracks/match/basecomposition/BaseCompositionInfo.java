/*
 * Holds the read composition at one reference position: per-read-type counts for the reference
 * residue, plus one counter object per distinct alternative residue or deletion. Counts start as
 * coverage on the reference residue. Each recorded alteration adds one to its residue and takes
 * one from the reference, so recording it leaves the total unchanged. BaseInfo also formats its
 * counts as short text and orders itself by residue code.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match.basecomposition;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchColorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.collections.api.map.primitive.MutableByteObjectMap;
import org.eclipse.collections.impl.factory.primitive.ByteObjectMaps;

public class BaseCompositionInfo {
	/**
	 * Keyed by residue byte; all deletions share the key DELETION_RESIDUE_INDEX.
	 */
	private final MutableByteObjectMap<BaseInfo> alterations = ByteObjectMaps.mutable.empty();
	private final BaseInfo mainResidue;

	public BaseCompositionInfo(BaseInfo mainResidue) {
		this.mainResidue = mainResidue;
	}

	public int getTotalCount() {
		return alterations.values().stream().mapToInt(BaseInfo::getNTotal).sum() + mainResidue.getNTotal();
	}

	/**
	 * The reference residue is included only when its total is positive. Sorting uses unsigned
	 * residue codes, so deletions (-1, read as 255) come last.
	 */
	public List<BaseInfo> sortedValues() {
		final List<BaseInfo> values = new ArrayList<>(alterations.values());
		if (mainResidue.getNTotal() > 0) {
			values.add(mainResidue);
		}

		Collections.sort(values);

		return values;
	}

	public void addMainResidue(final MatchColorModel.ReadTypeEnum readType, final int count) {
		mainResidue.add(readType, count);
	}

	public void addDeletion(final MatchColorModel.ReadTypeEnum readType) {
		addAlteration(BaseInfo.DELETION_RESIDUE_INDEX, readType);
	}
	
	public void addAlteration(final byte residueIdx, final MatchColorModel.ReadTypeEnum readType) {

		// An alteration to the reference residue itself is ignored, so it neither adds a counter
		// nor lowers the reference count.
		if (residueIdx != mainResidue.residueIdx) {

			alterations.getIfAbsentPut(residueIdx, () -> new BaseInfo(residueIdx)).add(readType, 1);

			// the altered read no longer counts towards the main residue
			mainResidue.add(readType, -1);
		}
	}
	
	@Override
	public String toString() {
		return "BaseCompositionInfo [baseInfos=" + alterations + "]";
	}

	public static class BaseInfo implements Comparable<BaseInfo> {
		public static final byte DELETION_RESIDUE_INDEX = -1;

		private final byte residueIdx;
		/**
		 * One slot per read type, indexed by its ordinal.
		 */
		private final int[] counts = new int[MatchColorModel.ReadTypeEnum.values().length];
		private static final Map<MatchColorModel.ReadTypeEnum, String> READ_TYPE_SYMBOL_MAP = new EnumMap<>(Map.of(
				  MatchColorModel.ReadTypeEnum.FORWARD,        "+"
				, MatchColorModel.ReadTypeEnum.REVERSE,        "-"
				, MatchColorModel.ReadTypeEnum.PAIRED,         "p+"
				, MatchColorModel.ReadTypeEnum.PAIRED_REVERSE, "p-"
				, MatchColorModel.ReadTypeEnum.AMBIGUOUS,      "?"
		));

		public BaseInfo(byte residueIdx) {
			this.residueIdx = residueIdx;
		}

		@Override
		public String toString() {
			// Lists only the read types with nonzero counts; for example, forward 3 and paired
			// reverse 1 give the residue char followed by :(3+, 1p-).
			final char charName = getResidueChar();

			return String.format("%c:%s", charName, Arrays.stream(MatchColorModel.ReadTypeEnum.values())
					.filter(readType -> counts[readType.ordinal()] != 0)
					.map(readType -> counts[readType.ordinal()] + READ_TYPE_SYMBOL_MAP.get(readType))
					.collect(Collectors.joining(", ", "(", ")")));
		}

		public String compositionInfoAsString(int total) {
			final char charName = getResidueChar();

			// Share of the given total: 30 of 120 gives 25.00. With a total of zero, the double
			// division yields NaN or infinity rather than throwing.
			final double percentage = 100d * getNTotal() / total;
			
			return String.format("  %c: %s (%.2f%%, %s)"
					, charName
					, NumberFormat.getInstance().format(getNTotal())
					, percentage
					, Arrays.stream(MatchColorModel.ReadTypeEnum.values())
						.filter(readType -> counts[readType.ordinal()] != 0)
						.map(readType -> NumberFormat.getInstance().format(counts[readType.ordinal()])
								+ READ_TYPE_SYMBOL_MAP.get(readType))
						.collect(Collectors.joining(", ")));
		}

		/**
		 * Deletions print as a figure dash; every other code is looked up in the DNA alphabet.
		 */
		private char getResidueChar() {
			return residueIdx == DELETION_RESIDUE_INDEX
					? '\u2012' // deletion
					: AlphabetTools.getDnaAlphabet().getCharName(residueIdx);
		}

		private void add(MatchColorModel.ReadTypeEnum readType, int count) {
			counts[readType.ordinal()] += count;
		}

		private int getNTotal() {
			return ArrayTools.sum(counts);
		}

		@Override
		public int compareTo(BaseInfo o) {
			return Byte.compareUnsigned(residueIdx, o.residueIdx);
		}
	}
}
