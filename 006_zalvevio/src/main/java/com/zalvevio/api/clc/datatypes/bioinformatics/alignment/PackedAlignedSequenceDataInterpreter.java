package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;

import java.util.Arrays;

/**
 * Methods for working with packed aligned sequence data, which is either a
 * char[] or a JumboPackedData. Each char holds a gap count in its low byte
 * followed by a residue count in its high byte.
 * 
 */
public final class PackedAlignedSequenceDataInterpreter {
	private PackedAlignedSequenceDataInterpreter() {
	}

	/**
	 * Within a char, the gap part comes before the residue part.
	 */
	private enum Field {
		GAP, RESIDUE
	}

	public static int getSequencePosition(Object data, int dataLength, int shift, int alignmentPosition) {
		// Fast path for the last position of a char[]: the last char alone tells residue from gap.
		// Example: dataLength 10, 3 gaps, shift 0 gives 6 for a final residue and ~7 = -8 for a
		// final gap.
		if (data instanceof char[] && 0 < dataLength && alignmentPosition == dataLength - 1) {
			int gapCount = getGapCount(data, dataLength);
			char[] charData = (char[]) data;
			if (charData[charData.length - 1] >> 8 != 0)
				return shift + dataLength - 1 - gapCount; // we are in a final
															// residue
			else
				// we are in a final gap
				return -(dataLength - gapCount) - shift - 1;
		}
		DataPosition localDp = new DataPosition(data, dataLength, shift);
		localDp.moveTo(alignmentPosition);
		return localDp.getSequencePosition();
	}

	/**
	 * @return true if both are 'char[]' and equal with java.util.Arrays.equals
	 *         otherwise forwards to equals()
	 */
	public static boolean equals(Object data1, Object data2) {
		// one is char[] and other is JumboPackedData?
		if (data1 instanceof char[])
			return data2 instanceof char[] && Arrays.equals((char[]) data1, (char[]) data2);
		// A char[] never equals a JumboPackedData here, even with the same content.
		return data1.equals(data2);
	}

	public static int hashCode(Object data) {
		// Content hash for char[], matching equals.
		return data instanceof char[] ? Arrays.hashCode((char[]) data) : data.hashCode();
	}

	/**
	 * @param data
	 *            the internal representation data, either a char[] or
	 *            JumboPackedData
	 * @param reverseInfo
	 *            one entry per position of data; -1 marks a removed gap,
	 *            other values give the number of positions it stands for
	 * @param length
	 *            the length of the alignment before gap removing
	 */
	public static Object reverse(Object data, int[] reverseInfo, int length) {
		// Slots are filled from the end while reverseInfo is read from the start, so the result is
		// mirrored. Entries of 0 and 1 take one slot, -1 takes none and must be a gap. An entry n
		// above 1 writes its top slot and leaves n - 1 slots below as gaps. Example: [1, -1, 3]
		// over length 4 gives [F, F, T, T] when the first and third entries are residues.
		boolean[] residues = new boolean[length];
		int index = residues.length;
		// Built with reverseInfo.length, so the data must hold one alignment position per entry.
		MovableIntegerIterator sequencePositionIterator = getSequencePositionIterator(data, reverseInfo.length, 0);
		for (int i = 0; i < reverseInfo.length; i++) {
			int currentInfo = reverseInfo[i];
			boolean res = sequencePositionIterator.next() >= 0;
			if (currentInfo == -1) {
				if (res)
					throw new IllegalStateException("reverseInfo says 'gap to be removed' at index '" + i
							+ "' but sequence position indicates residue");
			} else {
				if (currentInfo < -1)
					throw new IllegalStateException("currentInfo cannot be smaller than -1, but is '" + currentInfo
							+ "'");
				index--;
				residues[index] = res;
				if (currentInfo > 1)
					index -= currentInfo - 1; // handle repeated
			}
		}
		// The slots taken must add up to exactly length.
		if (index != 0)
			throw new IllegalStateException(
					"We have processed the entire reverseInfo, and should be at index 0, but index is '" + index + "'");
		return createPackedData(residues);
	}

	/**
	 * Get aligned sequence data so that each residue and gap is represented by
	 * a boolean, true for a residue and false for a gap.
	 * 
	 * @param data
	 *            the internal representation data, either a char[] or
	 *            JumboPackedData
	 * @param dataLength
	 *            the alignment length
	 * @param shift
	 *            the offset added to sequence positions
	 * @param start
	 *            the start alignment position
	 * @param end
	 *            the end alignment position
	 * @return a boolean array with values for end - start positions giving
	 *         boolean values starting at alignment position with index start
	 *         and ending at alignment position end - 1.
	 */
	public static boolean[] getResidues(Object data, int dataLength, int shift, int start, int end) {
		if (end < start)
			throw new IllegalArgumentException("end (" + end + ") cannot be smaller than start (" + start + ")");
		if (start < 0 || dataLength < start)
			throw new IndexOutOfBoundsException("start (" + start + ") is out of bounds [0.." + dataLength + "]");
		if (end < 0 || dataLength < end)
			throw new IndexOutOfBoundsException("end (" + end + ") is out of bounds [0.." + dataLength + "]");

		boolean[] residues = new boolean[end - start];
		// For a whole-range char[], start all true and clear each char's gap run. residueIndex
		// advances by the char's full width.
		if (data instanceof char[] && start == 0 && end == dataLength) {
			char[] charData = (char[]) data;
			Arrays.fill(residues, true);
			int residueIndex = 0;
			for (int i = 0; i < charData.length; i++) {
				char c = charData[i];
				int gapCount = c & 0xFF;
				int residueCount = c >> 8;
				if (0 < gapCount)
					Arrays.fill(residues, residueIndex, residueIndex + gapCount, false);
				residueIndex += gapCount + residueCount;
			}
		} else {
			// The array defaults to false, so only residue runs overlapping [start, end) are
			// written, clipped. Gap runs only advance index.
			int index = 0;
			IntegerIterator it = getAlternatingResidueGapCountIterator(data);
			while (it.hasNext()) {
				int count = it.next();
				if (count > 0) { // residue
					if (index < end && start < index + count) {
						Arrays.fill(residues, Math.max(index, start) - start, Math.min(index + count, end) - start,
								true);
					}
					index += count;
				} else { // gaps
					index -= count;
				}
			}
		}

		return residues;
	}

	/**
	 * @param dataObject
	 *            the internal representation data, either a char[] or
	 *            JumboPackedData
	 * @return an {@link IntegerIterator} with semantics like
	 *         {@link #getFirstResidueGapCount(Object)} except
	 *         that each time the iterator is at a gap, the next() iteration
	 *         return the negative of the gap count, and on residues it returns
	 *         the residue count
	 */
	public static IntegerIterator getAlternatingResidueGapCountIterator(Object dataObject) {
		return new IntegerIterator() {
			// A plain char[] is treated as a single chunk so both forms share one walk.
			private final char[][] data = dataObject instanceof char[] ? new char[][] { (char[]) dataObject }
					: ((JumboPackedData) dataObject).jumpTable;
			private int jumpIndex = 0;
			private int dataIndex = 0;
			private Field field;
			{
				// Start with a residue run when the first char has no gaps. Empty data starts as
				// GAP with hasNext false.
				if (this.jumpIndex < this.data.length && this.dataIndex < this.data[this.jumpIndex].length
						&& (this.data[this.jumpIndex][this.dataIndex] & 0xFF) == 0)
					this.field = Field.RESIDUE;
				else
					this.field = Field.GAP;
			}

			@Override
			public boolean hasNext() {
				return this.jumpIndex < this.data.length && this.dataIndex < this.data[this.jumpIndex].length;
			}

			@Override
			public int next() {
				int result = 0;
				// Gap runs continue over chars with no residues, such as runs over 255 or runs
				// split across chunks. A char with residues ends the run without being consumed,
				// so the RESIDUE branch reads its high byte.
				if (this.field == Field.GAP) { // sum up consecutive gap counts
					do {
						result -= this.data[this.jumpIndex][this.dataIndex] & 0xFF;
						if ((this.data[this.jumpIndex][this.dataIndex] >> 8) != 0)
							break;
						// ok here it does not contain values, go to next...
						this.dataIndex++;
						if (this.dataIndex == this.data[this.jumpIndex].length) {
							this.dataIndex = 0;
							this.jumpIndex++;
						}
					} while (this.jumpIndex < this.data.length);
					this.field = Field.RESIDUE;
					return result;
				}
				// here field is RESIDUE
				do {
					// Residue runs continue into following chars that have no gaps. A char with
					// gaps ends the run, since its gaps come first.
					result += this.data[this.jumpIndex][this.dataIndex] >> 8;
					this.dataIndex++;
					if (this.dataIndex == this.data[this.jumpIndex].length) {
						this.dataIndex = 0;
						this.jumpIndex++;
					}
					if (this.jumpIndex >= this.data.length
							|| (this.data[this.jumpIndex][this.dataIndex] & 0xFF) != 0)
						break;
					// continue with the next position
				} while (true);
				this.field = Field.GAP;
				return result;
			}
		};
	}

	/**
	 * @param data
	 *            the internal representation data, either a char[] or
	 *            JumboPackedData
	 * @return a positive integer x if there are x residues (non gaps) from
	 *         alignment positions 0 to x - 1 and a negative integer y if there
	 *         are -y gaps from alignment positions 0 to -y - 1.
	 */
	public static int getFirstResidueGapCount(Object data) {
		if (data instanceof JumboPackedData) {
			IntegerIterator it = getAlternatingResidueGapCountIterator(data);
			if (it.hasNext())
				return it.next();
			return 0;
		}
		char[] charData = (char[]) data;

		int gaps = charData[0] & 0xFF;
		if (gaps != 0) {
			// A char's gaps extend the run only if the previous char had no residues. Example: [5,
			// 3 | 2 << 8] gives -8.
			for (int i = 1; i < charData.length && (charData[i - 1] >> 8) == 0; i++) {
				gaps += charData[i] & 0xFF;
			}
			return -gaps;
		}
		// else residues
		int residues = charData[0] >> 8;
		// Residues continue into the next char only if it has no gaps.
		for (int i = 1; i < charData.length && (charData[i] & 0xFF) == 0; i++) {
			residues += charData[i] >> 8;
		}
		return residues;
	}

	/**
	 * @param data
	 *            the internal representation data, either a char[] or
	 *            JumboPackedData
	 * @return a positive integer x if there are x residues (non gaps) from
	 *         alignment positions dataLength - 1 to dataLength - x and a
	 *         negative integer y if there are -y gaps from alignment positions
	 *         dataLength - 1 to dataLength + y.
	 */
	public static int getLastResidueGapCount(Object data) {
		if (data instanceof JumboPackedData) {
			IntegerIterator it = getAlternatingResidueGapCountIterator(data);
			int count = 0;
			while (it.hasNext())
				count = it.next();
			return count;
		}
		char[] charData = (char[]) data;

		int residues = charData[charData.length - 1] >> 8;
		if (residues != 0) {
			// Walking back, char i's residues join only while the char after it has no gaps.
			for (int i = charData.length - 2; 0 <= i && (charData[i + 1] & 0xFF) == 0; i--) {
				residues += charData[i] >> 8;
			}
			return residues;
		}
		// else gaps
		int gaps = charData[charData.length - 1] & 0xFF;
		// Gaps join only from chars with no residues.
		for (int i = charData.length - 2; 0 <= i && (charData[i] >> 8) == 0; i--) {
			gaps += charData[i] & 0xFF;
		}
		return -gaps;
	}

	public static MovableIntegerIterator getSequencePositionIterator(Object data, int dataLength, int shift) {
		DataPosition dp = new DataPosition(data, dataLength, shift);
		// This first next() consumes the virtual position before the start, so the caller's first
		// next() yields alignment position 0.
		dp.next();
		return dp;
	}

	/**
	 * Fills an array with sequence positions for an aligned sequence This is
	 * equivalent to fill
	 * {@link IteratorTools#fill(IntegerIterator, int, int[], int, int)}
	 * called with {@link #getSequencePositionIterator(Object, int, int)}
	 * 
	 * @param data
	 *            the internal representation data, either a char[] or
	 *            JumboPackedData
	 * @param dataLength
	 *            the alignment length
	 * @param shift
	 *            the offset added to sequence positions
	 * @param srcOffset
	 *            the offset to start filling from the data
	 * @param dst
	 *            the array to fill
	 * @param dstOffset
	 *            the offset in dst to start filling at
	 * @param count
	 *            the number of positions to fill
	 */
	public static void fillSequencePositions(Object data, int dataLength, int shift, int srcOffset, int[] dst,
			int dstOffset, int count) {
		if (!(data instanceof char[])) {
			IteratorTools
					.fill(getSequencePositionIterator(data, dataLength, shift), srcOffset, dst, dstOffset, count);
			return;
		}
		// srcOffset and srcOffset + count must lie in [0, dataLength], and dstOffset and dstOffset
		// + count in [0, dst.length].
		IndexOutOfBoundsExceptions.checkIndexInclusive(srcOffset, 0, dataLength);
		IndexOutOfBoundsExceptions.checkIndexInclusive(srcOffset + count, 0, dataLength);
		IndexOutOfBoundsExceptions.checkIndexInclusive(dstOffset, 0, dst.length);
		IndexOutOfBoundsExceptions.checkIndexInclusive(dstOffset + count, 0, dst.length);
		if (count < 0)
			throw new IllegalArgumentException("Count cannot be negative");
		if (count == 0)
			return;
		char[] charData = (char[]) data;
		int dstIndex = dstOffset;
		int seqPos = shift;
		int alignIndex = 0;
		for (int i = 0; i < charData.length; i++) {
			char c = charData[i];
			int gapCount = c & 0xFF;
			for (int j = 0; j < gapCount; j++, alignIndex++)
				if (srcOffset <= alignIndex) {
					// A gap stores ~ of the next residue's position, shift included.
					dst[dstIndex++] = ~seqPos;
					if (dstIndex == dstOffset + count)
						return;
				}
			int resCount = c >> 8;
			for (int j = 0; j < resCount; j++, alignIndex++) {
				if (srcOffset <= alignIndex) {
					dst[dstIndex++] = seqPos;
					if (dstIndex == dstOffset + count)
						return;
				}
				seqPos++;
			}
		}
	}

	/**
	 * Cursor over packed data. An arrayPosition of -1 is the state before position 0, where
	 * fieldPosition counts up from negative. An arrayPosition equal to data.length is past the end
	 * of the last chunk, where fieldPosition counts positions beyond. sequencePosition is the
	 * number of residues before the current position, without shift.
	 */
	static final class DataPosition implements MovableIntegerIterator {
		final int alignmentPositionsPerJumpTableEntry;
		final char[][] jumpTable;
		final int[] sequencePositions;

		char[] data;
		int jumpPosition;
		final int shift;
		int arrayPosition;
		Field field;
		int fieldPosition;

		int sequencePosition;
		int alignmentPosition;

		DataPosition(Object dataObject, int dataLength, int shift) {
			this.alignmentPositionsPerJumpTableEntry = dataObject instanceof char[] ? 0
					: ((JumboPackedData) dataObject).alignmentPositionsPerJumpTableEntry;
			this.jumpTable = dataObject instanceof char[] ? null : ((JumboPackedData) dataObject).jumpTable;
			this.sequencePositions = dataObject instanceof char[] ? null : ((JumboPackedData) dataObject).sequencePositions;
			this.data = dataObject instanceof char[] ? (char[]) dataObject : this.jumpTable[0];
			this.jumpPosition = 0;
			this.shift = shift;
			this.arrayPosition = -1;// initialize to before first position
			this.alignmentPosition = -1;
			this.sequencePosition = 0;
			this.fieldPosition = -1;
			this.field = Field.GAP;
		}

		@Override
		public boolean hasNext() {
			return this.arrayPosition < this.data.length
					|| (this.jumpTable != null && this.jumpPosition < this.jumpTable.length - 1);
		}

		/**
		 * Stepping past a chunk's last char moves to the next chunk. Only past the final chunk
		 * does arrayPosition stay at data.length, the past-end state. A char with no gaps starts
		 * in RESIDUE.
		 */
		private void nextArrayPos() {
			this.arrayPosition++;
			if (this.arrayPosition == this.data.length && this.jumpTable != null
					&& this.jumpPosition < this.jumpTable.length - 1) {
				this.jumpPosition++;
				this.arrayPosition = 0;
				this.data = this.jumpTable[this.jumpPosition];
			}
			this.fieldPosition = 0;
			if (this.arrayPosition < this.data.length && (this.data[this.arrayPosition] & 0xFF) == 0) {
				// we have residues
				this.field = Field.RESIDUE;
			} else {
				this.field = Field.GAP;
			}
		}

		/**
		 * Moving before a chunk's first char goes to the previous chunk's last char. Before the
		 * very first char the cursor returns to the pre-start state.
		 */
		private void prevArrayPos() {
			this.arrayPosition--;
			if (this.arrayPosition < 0 && this.jumpTable != null && 0 < this.jumpPosition) {
				this.jumpPosition--;
				this.data = this.jumpTable[this.jumpPosition];
				this.arrayPosition = this.data.length - 1;
			}
			if (this.arrayPosition < 0) {
				this.field = Field.GAP;
				this.fieldPosition = -1;
			} else if (this.arrayPosition < this.data.length) {
				char d = this.data[this.arrayPosition];
				int residues = d >> 8;
				if (residues > 0) {
					this.field = Field.RESIDUE;
					this.fieldPosition = residues - 1;
					this.sequencePosition--;
				} else {
					this.field = Field.GAP;
					this.fieldPosition = (d & 0xFF) - 1;
				}
			}
		}

		@Override
		public int next() {
			this.alignmentPosition++;
			// The value is taken for the current position before advancing. A gap gives ~(position
			// of the next residue), e.g. a gap before residue 4 with shift 0 gives -5.
			int result = this.field == Field.GAP ? ~(this.sequencePosition + this.shift)
					: this.sequencePosition + this.shift;

			// advancing one position
			if (this.arrayPosition == -1) {
				if (this.fieldPosition == -1) {
					nextArrayPos();
				} else
					this.fieldPosition++;
			} else if (this.arrayPosition == this.data.length)
				this.fieldPosition++;
			else {
				char d = this.data[this.arrayPosition];
				if (this.field == Field.GAP) {
					if (this.fieldPosition < (d & 0xFF) - 1)
						this.fieldPosition++;
					else {
						int residues = d >> 8;
						if (residues > 0) {
							this.field = Field.RESIDUE;
							this.fieldPosition = 0;
						} else
							nextArrayPos();
					}
				} else {
					this.sequencePosition++;
					if (this.fieldPosition < (d >> 8) - 1) {
						this.fieldPosition++;
					} else
						nextArrayPos();
				}
			}
			return result;
		}

		@Override
		public void moveTo(int alignmentPosition) {
			if (this.jumpTable != null) {
				// Jump straight to the chunk holding the target. This assumes chunk k starts at
				// alignment position k * alignmentPositionsPerJumpTableEntry, with
				// sequencePositions[k] residues before it. The loops below then walk the rest, or
				// walk from the current state when the chunk is unchanged.
				int newJumpPosition = alignmentPosition / this.alignmentPositionsPerJumpTableEntry;
				if (newJumpPosition != this.jumpPosition && 0 <= newJumpPosition
						&& newJumpPosition < this.jumpTable.length) {
					this.jumpPosition = newJumpPosition;
					this.data = this.jumpTable[this.jumpPosition];
					this.alignmentPosition = this.jumpPosition * this.alignmentPositionsPerJumpTableEntry;
					this.sequencePosition = this.sequencePositions[this.jumpPosition];
					this.arrayPosition = 0;
					char d = this.data[this.arrayPosition];
					if ((d & 0xFF) == 0) {
						this.field = Field.RESIDUE;
					} else
						this.field = Field.GAP;
					this.fieldPosition = 0;
				}
			}
			while (this.alignmentPosition < alignmentPosition) {
				int toMove = alignmentPosition - this.alignmentPosition;
				int moved = 0;
				if (this.arrayPosition == -1) {
					moved = Math.min(toMove, -this.fieldPosition);
					this.fieldPosition += moved;
					if (this.fieldPosition == 0)
						nextArrayPos();
				} else if (this.arrayPosition < this.data.length) {
					char d = this.data[this.arrayPosition];
					int fieldValue = this.field == Field.GAP ? d & 0xFF : d >> 8;
					// advance inside this field
					moved = Math.min(toMove, fieldValue - this.fieldPosition);
					this.fieldPosition += moved;
					if (this.field == Field.RESIDUE)
						this.sequencePosition += moved;

					// At the end of a field, a residue part, or a char without residues, finishes
					// the char. Otherwise the cursor continues into the same char's residue part.
					if (this.fieldPosition == fieldValue) {
						// we are at end
						if (this.field == Field.RESIDUE || d >> 8 == 0)
							nextArrayPos();
						else {
							this.field = Field.RESIDUE;
							this.fieldPosition = 0;
						}
					}
				} else {
					moved = toMove;
					this.fieldPosition += moved;
				}
				this.alignmentPosition += moved;
			}
			// the same as the opposite direction
			while (alignmentPosition < this.alignmentPosition) {
				int toMove = this.alignmentPosition - alignmentPosition;
				int moved = 0;
				if (this.arrayPosition == -1) {
					moved = toMove;
					this.fieldPosition -= moved;
				} else if (this.arrayPosition < this.data.length) {
					char d = this.data[this.arrayPosition];
					if (this.fieldPosition > 0) {
						moved = Math.min(toMove, this.fieldPosition);
						this.fieldPosition -= moved;
						if (this.field == Field.RESIDUE)
							this.sequencePosition -= moved;
					} else if (this.field != Field.GAP && (d & 0xFF) != 0) {
						// At the first residue of a char that also has gaps, step back to that
						// char's last gap.
						this.field = Field.GAP;
						this.fieldPosition = (d & 0xFF) - 1;
						moved = 1;
					} else {
						// Lands on the last position of the previous char, lowering
						// sequencePosition when that position is a residue.
						prevArrayPos();
						moved = 1;
					}
				} else {
					if (this.fieldPosition > 0) {
						moved = Math.min(toMove, this.fieldPosition);
						this.fieldPosition -= moved;
					} else {
						prevArrayPos();
						moved = 1;
					}
				}
				this.alignmentPosition -= moved;
			}
		}

		public int getSequencePosition() {
			return this.field == Field.GAP ? ~(this.sequencePosition + this.shift) : this.sequencePosition
					+ this.shift;
		}

		@Override
		public int getPosition() {
			return this.alignmentPosition;
		}

		@Override
		public String toString() {
			return "DataPosition[jp " + this.jumpPosition + ", ap " + this.alignmentPosition + ", sp "
					+ this.sequencePosition + ", dp " + this.arrayPosition + ", " + this.field + ", fp "
					+ this.fieldPosition + "]";
		}

		/**
		 * equals and hashCode compare cursor state only, not the data, chunks or shift.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + this.alignmentPosition;
			result = prime * result + this.arrayPosition;
			result = prime * result + (this.field == null ? 0 : this.field.hashCode());
			result = prime * result + this.fieldPosition;
			result = prime * result + this.jumpPosition;
			result = prime * result + this.sequencePosition;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (this.getClass() != obj.getClass())
				return false;
			DataPosition other = (DataPosition) obj;
			if (this.alignmentPosition != other.alignmentPosition)
				return false;
			if (this.arrayPosition != other.arrayPosition)
				return false;
			if (this.field != other.field)
				return false;
			if (this.fieldPosition != other.fieldPosition)
				return false;
			if (this.jumpPosition != other.jumpPosition)
				return false;
			if (this.sequencePosition != other.sequencePosition)
				return false;
			return true;
		}
	}

	/**
	 * @param data
	 *            the internal representation data, either a char[] or
	 *            JumboPackedData
	 * @param dataLength
	 *            the length indicated by the data
	 * @param shift
	 *            the shift amount indicated by the data
	 * @param startPos
	 *            where the new positions should be inserted. startPos can equal
	 *            dataLength to append
	 * @param endPos
	 *            if the interval [startPos ; endPos[ is not empty, these alignment
	 *            positions will be replaced (will removed before insertion).
	 *            endPos can equal dataLength to also remove the end of the data.
	 *            endPos must be >= startPos
	 * @param newIndices
	 *            the new indices to insert at start, can be empty if only
	 *            replacing
	 * @return a result wrapping the new data array
	 */
	public static ReplaceResult replacePositions(Object data, int dataLength, int shift, int startPos, int endPos,
			boolean[] newIndices) {
		if (startPos > endPos || startPos < 0 || endPos < 0 || startPos > dataLength || endPos > dataLength)
			throw new IllegalArgumentException("Error in replaceIndices positions " + startPos + " " + endPos
					+ "; length is " + dataLength);

		// Works on the flattened chars, so the cursor has no jump table and moveTo walks linearly.
		char[] charData = data instanceof JumboPackedData ? ((JumboPackedData) data).getChars() : (char[]) data;
		DataPosition localDp = new DataPosition(charData, dataLength, shift);

		CharArrayWrapper array1, array2, array3; // the parts of the new array.

		CharArrayWrapper dataArray = new SimpleCharArrayWrapper(charData);
		if (startPos == 0)
			array1 = new SimpleCharArrayWrapper(new char[0]);
		else {
			// Cut the char holding startPos - 1 so it ends there. Example: 3 gaps and 4 residues,
			// with the cursor on the second residue (fieldPosition 1), becomes 3 gaps and 2
			// residues. With the cursor on the second gap it becomes 2 gaps and no residues.
			localDp.moveTo(startPos - 1);// localDp specifies the prev position
			if (localDp.arrayPosition + 1 == dataArray.getLength())
				array1 = dataArray;
			else
				array1 = new SubCharArrayWrapper(dataArray, 0, localDp.arrayPosition + 1);
			char replacement;
			if (localDp.field == Field.GAP)
				replacement = (char) (localDp.fieldPosition + 1);

			else
				replacement = (char) ((localDp.fieldPosition + 1 << 8) + (charData[localDp.arrayPosition] & 0xff));

			if (replacement != charData[localDp.arrayPosition]) {
				array1 = new SingleDifferenceCharArrayWrapper(array1, array1.getLength() - 1, replacement);
			}
			// else last==current so they will be joined later
		}
		array2 = new SimpleCharArrayWrapper(createPackedData(newIndices));

		// The cursor only moves forward from startPos - 1 here, which the check endPos >= startPos
		// allows.
		localDp.moveTo(endPos); // if endPos==dataLength then localDp will have
								// moved position one past the end.
		if (endPos == dataLength)
			array3 = new SimpleCharArrayWrapper(new char[0]);
		else {
			if (localDp.arrayPosition == 0)
				array3 = dataArray;
			else
				array3 = new SubCharArrayWrapper(dataArray, localDp.arrayPosition, dataArray.getLength());
			if (charData.length > 0) {
				char replacement;
				// Cut the char holding endPos so it starts there. In a gap, fieldPosition gaps are
				// dropped and the residues kept. In a residue, all gaps and fieldPosition residues
				// are dropped. Example: 3 gaps and 4 residues at residue fieldPosition 1 becomes 0
				// gaps and 3 residues.
				if (localDp.field == Field.GAP)
					replacement = (char) (charData[localDp.arrayPosition] - localDp.fieldPosition);

				else
					replacement = (char) ((charData[localDp.arrayPosition] & 0xFF00) - (localDp.fieldPosition << 8));

				if (replacement != charData[localDp.arrayPosition])
					array3 = new SingleDifferenceCharArrayWrapper(array3, 0, replacement);
			}
		}

		array1 = PackedArrayTools.joinArrays(array1, array2);
		array1 = PackedArrayTools.joinArrays(array1, array3);
		// Example: replacing 3 positions with 5 new ones gives +2.
		int lengthChange = newIndices.length - (endPos - startPos);

		return new ReplaceResult(array1, dataLength, lengthChange);
	}

	/**
	 * residueProvider is iterated three times: count, fill and the JumboPackedData constructor. It
	 * must yield the same arrays each time. The arrays pack as one continuous sequence, so runs
	 * crossing array boundaries merge.
	 */
	public static Object createPackedData(Iterable<boolean[]> residueProvider, int alignmentLength) {
		PackedDataSupport pds = new PackedDataSupport();
		for (boolean[] residues : residueProvider)
			pds.count(residues);
		pds.finishCount();
		char[] packedData = new char[pds.position];
		pds.reset();
		for (boolean[] residues : residueProvider)
			pds.fill(residues, packedData);
		pds.finishFill(packedData);
		return new JumboPackedData(residueProvider.iterator(), packedData, alignmentLength);
	}

	public static char[] createPackedData(boolean[] residues) {
		PackedDataSupport pds = new PackedDataSupport();
		pds.count(residues);
		pds.finishCount();
		char[] packedData = new char[pds.position];
		pds.reset();
		pds.fill(residues, packedData);
		pds.finishFill(packedData);
		return packedData;
	}

	public static boolean[] getResidues(char[] data, int length) {
		return getResidues(data, length, 0, 0, length);
	}

	/**
	 * count() and fill() share the same state logic: one sizes the array, the other writes it.
	 * Each char holds a gap run, then a residue run. A switch from residue to gap starts a new
	 * char, and a run over 255 goes on in a new char. Example: 300 residues pack to [255 << 8, 45
	 * << 8] and 300 gaps to [255, 45]. Empty input packs to zero chars.
	 */
	private final static class PackedDataSupport {
		int position = 0;
		boolean isGap = true;
		int count = 0;

		void count(boolean[] residues) {
			for (boolean residue : residues) {
				if (this.isGap) {
					if (residue) {
						// boundary between gap and residues
						this.isGap = false;
						this.count = 0;
					}
				} else {
					// isResidue
					if (!residue) {
						// boundary between residues and gaps => start of new
						// field
						this.isGap = true;
						this.position++;
						this.count = 0;
					}
				}
				this.count++;
				if (this.count > 255) {
					// we overflow one of the counts, so start a new field
					this.position++;
					this.count = 1;
				}
			}
		}

		/**
		 * After the counting(), this must always be called before the position
		 * can be used
		 */
		void finishCount() {
			// Counts the last open char: any pending count, or residue mode, which always holds at
			// least one.
			if (this.count != 0 || !this.isGap)
				this.position++;
		}

		void reset() {
			this.position = 0;
			this.isGap = true;
			this.count = 0;
		}

		/**
		 * Values are added with +=, so newData must start zeroed, as a fresh array does.
		 */
		void fill(boolean[] residues, char[] newData) {
			for (boolean residue : residues) {
				if (this.isGap) {
					if (residue) {
						newData[this.position] += this.count;
						// boundary between gap and residues
						this.isGap = false;
						this.count = 0;
					}
				} else {
					// isResidue
					if (!residue) {
						// boundary between residues and gaps => start of new
						// field
						newData[this.position] += (this.count << 8);
						this.isGap = true;
						this.position++;
						this.count = 0;
					}
				}
				this.count++;
				if (this.count > 255) {
					// we overflow one of the counts, so start a new field
					if (this.isGap)
						newData[this.position] += 255;
					else
						newData[this.position] += 255 << 8;
					this.position++;
					this.count = 1;
				}
			}
		}

		void finishFill(char[] newData) {
			if (this.count != 0) {
				if (!this.isGap)
					this.count <<= 8;
				newData[this.position] += this.count;
			}
		}
	}

	/**
	 * The new {@link CharArrayWrapper} together with the old alignment length
	 * and the change in length.
	 */
	public final static class ReplaceResult {
		public final CharArrayWrapper newData;
		public final int oldAlignmentLength;
		public final int lengthChange;

		public ReplaceResult(CharArrayWrapper newData, int oldAlignmentLength, int lengthChange) {
			this.newData = newData;
			this.oldAlignmentLength = oldAlignmentLength;
			this.lengthChange = lengthChange;
		}

		/**
		 * @param oldData the old data
		 * @return the changed data; the same instance for JumboPackedData
		 */
		public Object performDataChange(Object oldData) {
			if (oldData instanceof JumboPackedData) {
				char[] oldChars = ((JumboPackedData) oldData).getChars();
				char[] newChars = (char[]) performDataChange(oldChars);
				((JumboPackedData) oldData).resetChars(newChars, this.oldAlignmentLength + this.lengthChange);
				return oldData;
			}
			char[] result = (char[]) oldData;
			if (this.newData.getLength() != result.length)
				result = new char[this.newData.getLength()];
			this.newData.copyContent(result, 0, 0, result.length);
			return result;
		}

	}

	/**
	 * Validate that the data does not use more residues than the sequence has.
	 * 
	 * @param data
	 *            the internal representation data
	 * @param dataLength
	 *            the alignment length
	 * @param actualLength
	 *            the sequence length
	 */
	public static void validate(Object data, int dataLength, int actualLength) {
		int gapCount = getGapCount(data, dataLength);
		// Residues used are the non-gap positions. Example: dataLength 10 with 3 gaps needs a
		// sequence of at least 7.
		if (actualLength < dataLength - gapCount)
			throw new IllegalArgumentException("Alignment uses excess sequence symbols");
	}

	/**
	 * Return the gap count of this AlignedSequence
	 * 
	 * @param data
	 *            the internal representation data
	 * @param dataLength
	 *            the alignment length
	 * @return the number of gaps in this AlignedSequence
	 */
	public static int getGapCount(Object data, int dataLength) {
		if (data instanceof JumboPackedData)
			return ((JumboPackedData) data).getGapCount(dataLength);
		char[] charData = (char[]) data;
		int gaps = 0;
		for (int i = 0; i < charData.length; i++)
			gaps += charData[i] & 0xFF;
		return gaps;
	}

	/**
	 * @param data
	 *            the internal representation data, either a char[] or
	 *            JumboPackedData
	 * @return the estimated size of the data in bytes
	 */
	public static int sizeOf(Object data) {
		if (data instanceof JumboPackedData)
			return ((JumboPackedData) data).getEstimatedSizeInBytes();
		// Two bytes per char.
		return 2 * ((char[]) data).length;
	}

	/**
	 * @param data
	 *            the internal representation data, either a char[] or
	 *            JumboPackedData
	 * @return a copy of the data
	 */
	public static Object clone(Object data) {
		if (data instanceof JumboPackedData)
			return new JumboPackedData((JumboPackedData) data);
		return ((char[]) data).clone();
	}

	/**
	 * @param data
	 *            the internal representation data, either a char[] or
	 *            JumboPackedData
	 * @return A string describing this object
	 */
	public static String toString(Object data) {
		if (data instanceof JumboPackedData)
			return ((JumboPackedData) data).toString();
		char[] charData = (char[]) data;
		// Printed as ints so packed values read numerically, e.g. 3 gaps and 2 residues show as
		// 515.
		int[] ints = new int[charData.length];
		for (int i = 0; i < charData.length; i++)
			ints[i] = charData[i];
		return Arrays.toString(ints);
	}
}
