/*
 * An atomic, colocatable element for a terminal non-GC base pair, stored as two positions in the
 * superclass in the order given. First and last positions come from min and max, so the element
 * behaves the same whether start is below or above end. The region, two single-residue intervals,
 * is built lazily and kept in a transient field. In the full structure array the element is placed
 * at its first position only. Cloning and the deprecated serialization hooks go through a copy
 * constructor and a value object handled by the superclass.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocatable;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.TerminalNonGCBasePairRnaStructureElementValue;

import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

public final class TerminalNonGCBasePairRnaStructureElement extends AbstractRnaStructureElement implements AtomicRnaStructureElement, Colocatable {
	private static final long serialVersionUID = -7735672745863713547L;
	/**
	 * Not serialized and not copied by the copy constructor, so it is null after deserialization
	 * or cloning and is rebuilt by getRegion.
	 */
	private transient Region region;

	/**
	 * Start may be greater than end; both are kept as passed.
	 */
	public TerminalNonGCBasePairRnaStructureElement(int nestingDepth, int start, int end) {
		super(nestingDepth, new int[]{start, end});
	}

	private static final String[] STRINGS;
	static {
		String[] strings = new String[8];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		strings[6] = decode("");
		strings[7] = decode("");
		STRINGS = strings;
	}

	// Strings are stored XOR-encoded with a repeating five-value key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 84;
					break;
				case 1:
					key = 120;
					break;
				case 2:
					key = 34;
					break;
				case 3:
					key = 31;
					break;
				default:
					key = 76;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public String getEnergyContributionDescription(Sequence s) {
		int first = getFirstPosition();
		int last = getLastPosition();
		// Positions are shown one-based: a pair at (5,30) prints as 6 and 31.
		return getSymbolPairString(s, first, last, STRINGS[4]) + STRINGS[3] + (first + 1) + STRINGS[5] + (last + 1) + STRINGS[2] + RnaStructure.formatEnergy(getEnergyContribution());
	}

	@Override
	public String getEnergyContributionForColocation(Colocation colocation, Sequence nucleotideSequence) {
		return STRINGS[1] + RnaStructure.formatEnergy(getEnergyContribution());
	}

	@Override
	public void addReferenceToStructureLists(RnaStructureElement[] fullStructure, RnaStructureElement[] compactStructure, RnaStructureElement[] colocatorStructure) {
		// Registers only in the full array, at the first position, using the COLOCATE_OR_FAIL
		// collision mode; the compact and colocator arrays are left unchanged.
		setAtResiduePosition(fullStructure, getFirstPosition(), CollisionMode.COLOCATE_OR_FAIL);
	}

	@Override
	public Region getRegion() {
		// Lazy build: a null field is rebuilt from the current positions on the next call.
		if (region == null) {
			// Each interval is half-open and covers one residue: pair (5,30) yields [5,6) and
			// [30,31).
			Interval i = new SimpleInterval(getFirstPosition(), (getFirstPosition() + 1));
			Interval j = new SimpleInterval(getLastPosition(), (getLastPosition() + 1));
			List<Interval> intervals = Arrays.asList(new Interval[]{i, j});
			region = new Region(intervals);
		}
		return region;
	}

	@Override
	public Icon getIcon() {
		return IconLoader.loadIcon(STRINGS[6]);
	}

	@Override
	public String toString() {
		return STRINGS[0] + super.toString() + "";
	}

	@Override
	public String getDescription() {
		return STRINGS[7];
	}
	
	/**
	 * Copies state through the superclass only; region stays null and is rebuilt on demand.
	 */
	private TerminalNonGCBasePairRnaStructureElement(TerminalNonGCBasePairRnaStructureElement toClone) {
		super(toClone);
	}
	
	@Override
	public Object clone() {
		return new TerminalNonGCBasePairRnaStructureElement(this);
	}
	
	/**
	 * Returns the start position as passed, which may be greater than the end position.
	 */
	public int getStartPosition() {
		return getPositions()[0];
	}
	
	public int getEndPosition() {
		return getPositions()[1];
	}
	
	/**
	 * Order-independent: positions {30,5} give first 5 and last 30.
	 */
	public int getFirstPosition() {
		return Math.min(getPositions()[0], getPositions()[1]);
	}
	
	public int getLastPosition() {
		return Math.max(getPositions()[0], getPositions()[1]);
	}

	@Deprecated
	public TerminalNonGCBasePairRnaStructureElement() {
	}

	@Deprecated
	public Object writeReplace() {
		TerminalNonGCBasePairRnaStructureElementValue value = new TerminalNonGCBasePairRnaStructureElementValue();
		super.writeReplace(value);
		return value;
	}

	@Deprecated
	public void restoreState(Object o) {
		// Any argument that is not a TerminalNonGCBasePairRnaStructureElementValue throws
		// ClassCastException.
		super.restoreState((TerminalNonGCBasePairRnaStructureElementValue) o);
	}
	
}
