/*
 * Collects reads over a window from start to end as a fixed row of columns, one per reference
 * position plus its insert columns. Each group of reads sharing an alignment index is handed to
 * the subclass as one merged read. Callers drive it per read with startRead, then handle for each
 * column, then endRead. A change of alignment index in endRead, or done at the last column, merges
 * the buffered group into a consensus, calls processRead and clears the group. done also calls the
 * subclass done and advances round; qualities are kept only from round 1 on.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.framework;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.AbstractVariantFilterFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractRegionCollector implements VarRegion {

	/**
	 * Marks columns a read does not cover; symbols 4 and -2 are stored this way too.
	 */
	public static final byte UNOBSERVED_SYMBOL = -3;

	protected int start;

	protected int end;

	protected int length;

	private byte[] currentSymbols;

	private byte[] currentOrigSymbols;

	private int[] currentQualities;

	private int currentPos;

	private List<byte[]> currentSymbolList;

	private List<byte[]> currentOrigSymbolList;

	private List<int[]> currentQualityList;

	private List<Region.Strand> currentOrigReadStrandList;

	/**
	 * positions and subPositions are parallel: subPosition -1 is the reference column, and 0
	 * upward are insert columns placed before it.
	 */
	protected List<Integer> positions;

	private List<Integer> subPositions;

	private int round;

	/**
	 * -1 means no group is buffered, so the next endRead does not trigger processing.
	 */
	private int lastAlignmentIndex;

	private int bin;

	protected byte[] mainArray;

	protected List<Integer> alignmentStartPosList;

	protected List<Integer> alignmentEndPosList;

	protected boolean isForward;

	protected boolean isReverse;

	protected int readCount;

	/**
	 * Per-bin read counts by strand for the current group; bin comes from startRead and must be 0
	 * to 4.
	 */
	protected int[] fwdBinCounts;

	protected int[] bwdBinCounts;
	
	protected final int chrLength;

	public AbstractRegionCollector(int start, int end, SymbolSource symbols, GlobalAlignment alignment, int lastInsert) {
		this.start = start;
		this.end = end;

		currentSymbols = new byte[0];
		currentOrigSymbols = new byte[0];

		positions = new ArrayList<Integer>();
		subPositions = new ArrayList<Integer>();
		List<Byte> mainSymbols = new ArrayList<Byte>();

		currentSymbolList = new ArrayList<byte[]>();
		currentOrigSymbolList = new ArrayList<byte[]>();
		currentQualityList = new ArrayList<int[]>();

		currentOrigReadStrandList = new ArrayList<Region.Strand>();

		lastAlignmentIndex = -1;

		alignmentStartPosList = new ArrayList<Integer>();
		alignmentEndPosList = new ArrayList<Integer>();
		
		chrLength = symbols.getLength();

		fwdBinCounts = new int[5];
		bwdBinCounts = new int[5];
		
		ByteIterator symbolIter = symbols.getResidueIterator(start, end);
		// Example: start 10, end 12, lastInsert 0, no inserts at 10, two at 11 and three at 12
		// give (10,-1), (11,0), (11,1), (11,-1), (12,0). end adds only insert columns up to
		// lastInsert and no reference column.
		for (int i = start; i <= end; i++) {
			int gapCount = getGapCount(alignment, i);
			for (int j = 0; j < gapCount; j++) {
				if (i < end || j <= lastInsert) {
					positions.add(i);
					subPositions.add(j);
					mainSymbols.add((byte) -1);
				}
			}
			// Reference symbols are read only for positions below end, so the iterator advances
			// end - start times.
			if (i < end) {
				positions.add(i);
				subPositions.add(-1);
				mainSymbols.add(symbolIter.next());
			}
		}

		length = positions.size();

		mainArray = new byte[length];
		
		for (int i = 0; i < mainArray.length; i++) {
			mainArray[i] = mainSymbols.get(i);
		}
		init();
	}

	private int getGapCount(GlobalAlignment alignment, int position) {
		// The number of insert columns at the position: the difference between the two alignment
		// positions the alignment returns for it.
		return alignment.getAlignmentPositionMain(false, position, true) - alignment.getAlignmentPositionMain(false, position, false);
	}

	@Override
	public final int getStart() {
		return start;
	}

	@Override
	public final int getEnd() {
		return end;
	}

	@Override
	public final void startRead(int position, int subPosition, int bin) {
		this.bin = bin;
		// Fresh arrays are needed per read because endRead stores these references in the group
		// lists.
		currentSymbols = new byte[length];
		currentOrigSymbols = new byte[length];
		
		if (round > 0) {
			currentQualities = new int[length];
		}
		currentPos = 0;
		// Columns before the read's first column are unobserved; the pair must exist in the
		// region, or get throws.
		while (positions.get(currentPos) != position || subPositions.get(currentPos) != subPosition) {
			currentSymbols[currentPos] = UNOBSERVED_SYMBOL;
			currentOrigSymbols[currentPos] = UNOBSERVED_SYMBOL;
			if (round > 0) {
				currentQualities[currentPos] = -1;
			}
			currentPos++;
		}
	}

	@Override
	public final boolean hasPosition(int position, int subPosition) {
		// Linear scan over all columns.
		for (int i = 0; i < positions.size(); i++) {
			if (positions.get(i) == position && subPositions.get(i) == subPosition) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final void handle(byte symbol, byte origSymbol, int quality, int subPosition) {
		if (subPosition == -1) {
			// Reaching a reference column marks insert columns the read left unfilled as -1,
			// meaning no inserted base there.
			while (subPositions.get(currentPos) > -1) {
				currentSymbols[currentPos] = -1;
				currentOrigSymbols[currentPos] = -1;
				if (round > 0) {
					currentQualities[currentPos] = -1;
				}
				currentPos++;
			}
		}
		
		// Symbols 4 and -2 are stored as unobserved, so the stored read only holds observed symbols.
		if (symbol == 4 || symbol == -2) {
			symbol = UNOBSERVED_SYMBOL;
		}
		if (origSymbol == 4 || origSymbol == -2) {
			origSymbol = UNOBSERVED_SYMBOL;
		}
		
		currentSymbols[currentPos] = symbol;
		currentOrigSymbols[currentPos] = origSymbol;
		if (round > 0) {
			currentQualities[currentPos] = quality;
		}
		currentPos++;
	}

	protected abstract void processRead(byte[] symbols, int[] quals, boolean[] isFromFirstRead, boolean[] isFromLastRead, Region.Strand firstStrand, Region.Strand lastStrand);

	protected abstract void done();

	private void init() {
		readCount = 0;
		isForward = false;
		isReverse = false;
		currentSymbolList.clear();
		currentOrigSymbolList.clear();
		currentQualityList.clear();
		currentOrigReadStrandList.clear();
		
		for (int i = 0; i < fwdBinCounts.length; i++) {
			fwdBinCounts[i] = 0;
			bwdBinCounts[i] = 0;
		}
		alignmentStartPosList.clear();
		alignmentEndPosList.clear();
		
	}

	@Override
	public final void endRead(boolean readIsReverse, int alignmentStartPos, int alignmentEndPos, int alignmentIndex) {

		// A new alignment index flushes the buffered group before this read is added, so a group
		// holds reads of only one alignment index.
		if (lastAlignmentIndex != -1 && alignmentIndex != lastAlignmentIndex) {
			callProcessRead();
		}
		lastAlignmentIndex = alignmentIndex;

		if (readIsReverse) {
			bwdBinCounts[bin]++;
		} else {
			fwdBinCounts[bin]++;
		}
		
		// Columns after the read's last handled column are unobserved.
		while (currentPos < length) {
			currentSymbols[currentPos] = UNOBSERVED_SYMBOL;
			currentOrigSymbols[currentPos] = UNOBSERVED_SYMBOL;
			if (round > 0) {
				currentQualities[currentPos] = -1;
			}
			currentPos++;
		}

		currentSymbolList.add(currentSymbols);
		currentOrigSymbolList.add(currentOrigSymbols);
		// Quality arrays are listed only from round 1, keeping the quality list the same length as
		// the symbol list for the paired iteration in callProcessRead.
		if (round > 0) {
			currentQualityList.add(currentQualities);
		}
		currentOrigReadStrandList.add(readIsReverse ? Region.Strand.MINUS : Region.Strand.PLUS);
		readCount++;
		isForward |= !readIsReverse;
		isReverse |= readIsReverse;
		
		alignmentStartPosList.add(alignmentStartPos);
		alignmentEndPosList.add(alignmentEndPos);
	}

	private void callProcessRead() {

		byte[] symbols = new byte[length];
		int[] qualities = new int[length];

		// May replace the second-to-last read's symbols before the consensus is built
		resolveLastReadNotCountableAndAllOtherReadsSkipped(symbols);

		// j 2 is the second-to-last read and j 1 the last; with a single read, the j 2 flags are
		// all false and its strand is UNDEFINED.
		boolean[] fromFirstReadOrig = fromRead(2, currentOrigSymbolList, length);
		boolean[] fromLastReadOrig = fromRead(1, currentOrigSymbolList, length);

		Region.Strand firstOrigReadStrand = isForwardFromRead(2, currentOrigReadStrandList);
		Region.Strand lastOrigReadStrand = isForwardFromRead(1, currentOrigReadStrandList);

		for (int i = 0; i < symbols.length; i++) {
			boolean isConflict = false;
			byte cons = UNOBSERVED_SYMBOL;
			int q = 0;
			int qcount = 0;

			Iterator<int[]> qIter = currentQualityList.iterator();
			// The first observed symbol becomes the consensus unless another read disagrees, which
			// makes the column unobserved with quality -1.
			for (byte[] array : currentSymbolList) {
				byte sym = array[i];
				int qual = -1;
				if (round > 0) {
					qual = qIter.next()[i];
				}
				if (sym == UNOBSERVED_SYMBOL) {
					continue;
				}
				if (cons == UNOBSERVED_SYMBOL) {
					cons = sym;
				} else if (cons != sym) {
					cons = UNOBSERVED_SYMBOL;
					q = 0;
					qcount = 0;
					isConflict = true;
					break;
				}
				if (qual != -1) {
					q += qual;
					qcount++;
				}
			}

			// The original symbols are tried the same way only when no resolved symbol observed
			// the column.
			if (cons == UNOBSERVED_SYMBOL && !isConflict) {
				qIter = currentQualityList.iterator();
				for (byte[] array : currentOrigSymbolList) {
					byte sym = array[i];
					int qual = -1;
					if (round > 0) {
						qual = qIter.next()[i];
					}
					if (sym == UNOBSERVED_SYMBOL) {
						continue;
					}
					if (cons == UNOBSERVED_SYMBOL) {
						cons = sym;
					} else if (cons != sym) {
						cons = UNOBSERVED_SYMBOL;
						q = 0;
						qcount = 0;
						isConflict = true;
						break;
					}
					if (qual != -1) {
						q += qual;
						qcount++;
					}
				}
			}
			if (qcount == 0) {
				qualities[i] = -1;
			} else {
				// Integer average of the known qualities of agreeing reads: 30 and 35 give 32. In
				// round 0 no qualities are kept, so every column gets -1.
				qualities[i] = q / qcount;
			}
			symbols[i] = cons;
		}

		processRead(symbols, qualities, fromFirstReadOrig, fromLastReadOrig, firstOrigReadStrand, lastOrigReadStrand);
		// Cleared after processRead, so the subclass sees this group's read count, strand flags,
		// bin counts and alignment positions.
		init();
	}

	private void resolveLastReadNotCountableAndAllOtherReadsSkipped(byte[] symbols) {
		// Needs at least two reads, since only the second-to-last read is rewritten.
		if (currentSymbolList.size() > 1) { 
			for (int i = 0; i < symbols.length; i++) {
				List<PositionInfoValue> positionInfoValues = createPositionInfoValues(i, currentOrigSymbolList, currentSymbolList);
			
				AbstractVariantFilterFactory.resolveLastReadNotCountableAndAllOtherReadsSkipped(positionInfoValues);
				
				int index = currentSymbolList.size() - 2;
				byte newAlt2 = positionInfoValues.get(index).getAlternativeSymbol2();
				// A -2 from the resolver leaves the stored symbol unchanged.
				if (newAlt2 != -2) {
					currentSymbolList.get(index)[i] = newAlt2;
				}
			}
		}
	}

	private boolean[] fromRead(int j, List<byte[]> symbolList, int length) {
		boolean[] fromRead = new boolean[length];
		for (int i = 0; i < fromRead.length; i++) {
			int lasti = symbolList.size() - j;
			if (lasti >= 0) {
				fromRead[i] = symbolList.get(lasti)[i] != UNOBSERVED_SYMBOL;
			}
		}
		return fromRead;
	}

	private Region.Strand isForwardFromRead(int j, List<Region.Strand> currentOrigReadStrandList) {
		int lasti = currentOrigReadStrandList.size() - j;
		if (lasti >= 0) {
			return currentOrigReadStrandList.get(lasti);
		}
		return Region.Strand.UNDEFINED;
	}

	private List<PositionInfoValue> createPositionInfoValues(int i, List<byte[]> origSymbolList, List<byte[]> symbolList) {

		List<PositionInfoValue> positionInfoValues = CreateList.of();

		// Values are added oldest first; j counts down to 1 for the last read.
		for (int j = symbolList.size(); j > 0; j--) { // j is 1 for the last read
			int index = symbolList.size() - j;
			byte origSymbol = convert(origSymbolList.get(index)[i]); 
			byte symbol = convert(symbolList.get(index)[i]);
			positionInfoValues.add(new PositionInfoValue(origSymbol, symbol, j));
		}
		return positionInfoValues;
	}

	private byte convert(byte origSymbol) {
		// Maps the unobserved marker to -2 for the resolver.
		return origSymbol == UNOBSERVED_SYMBOL ? (byte) -2 : origSymbol;
	}

	@Override
	public final boolean done(int position, int subPosition) {
		// Only the last column finishes the round.
		if (position == positions.get(length - 1) && subPosition == subPositions.get(length - 1)) {
			// Reset so the first endRead of the next round does not flush an empty group.
			lastAlignmentIndex = -1;
			callProcessRead();
			done();
			round++;
			return true;
		}
		return false;
	}

	@Override
	public final int getRound() {
		return round;
	}

	@Override
	public String toString() {
		return start + " " + end;
	}

	@Override
	public final int compareTo(Integer pos) {
		// Orders the region against a position by its start: a position after start gives -1.
		if (pos > start)
			return -1;
		if (pos < start)
			return 1;
		return 0;
	}

	@Override
	public final boolean equals(Object obj) {
		// Equality and hash use start only, so two collectors with the same start are equal
		// whatever their end.
		if (obj instanceof AbstractRegionCollector) {
			AbstractRegionCollector o = (AbstractRegionCollector) obj;
			return (compareTo(o.getStart()) == 0);
		} else
			return false;
	}

	@Override
	public final int hashCode() {
		return start;
	}
}
