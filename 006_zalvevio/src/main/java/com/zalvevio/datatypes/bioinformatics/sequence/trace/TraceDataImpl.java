/*
 * Holds the trace (chromatogram) data attached to a sequence as an annotation: four lanes of
 * 16-bit signal samples, a base string, and one peak sample index per base. The owning sequence
 * reports its edits through the notify callbacks. A residue replacement rewrites the stored base
 * string and peaks and posts an undoable edit that swaps the old state back in, while reversing
 * and complementing only flip flags. The permission methods deny inserting or deleting residues
 * and changing circularity. writeReplace and restoreState convert to and from stored value
 * objects, and the older stored format's sample-major data is transposed by packData.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.CloneableAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceData;
import com.zalvevio.api.free.datatypes.framework.permission.NotifyResiduesReplacedPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.NotifySequenceComplementedPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.NotifySequenceReversedPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.trace.TraceData2Value;
import com.zalvevio.data.bioinformatics.sequences.trace.TraceData3Value;

import java.io.ObjectStreamException;

import javax.swing.undo.CannotRedoException;

import org.slf4j.Logger;

final class TraceDataImpl implements Replaceable,
		NotifyResiduesReplacedPermissionController,
		NotifySequenceReversedPermissionController,
		NotifySequenceComplementedPermissionController, CloneableAnnotation,
		SizeEstimateable, TraceData {
	private static final Logger LOGGER = ClcLogger.getLogger(
			ClcLogger.Core, "TraceDataImpl");

	static final String ANNOTATION_KEY = "nu_trace";
	int samples;
	/**
	 * These start at the opposite extremes of int; restoreState overwrites both with stored
	 * values.
	 */
	int minSample = Integer.MAX_VALUE;
	int maxSample = Integer.MIN_VALUE;
	int bases;
	StringBuffer sequence = new StringBuffer();
	String comments = "";
	int type = 0;

	String version = "";

	static final int PHD = 1;
	static final int ABI = 2;
	static final int SCF = 3;

	static final int BLUE = 0;
	static final int YELLOW = 1;
	static final int GREEN = 2;
	static final int RED = 3;

	/**
	 * Sample index of each base's peak; checkValidity requires its length to equal bases.
	 */
	int[] peaks;
	/**
	 * Lane-major layout, read as data[lane][sample], which is the layout packData produces.
	 */
	short[][] data;

	/**
	 * A base's position in this string is its lane index, so with "ACGT", G reads lane 2.
	 */
	String dnaOrder = "ACGT";

	boolean isReverse = false;
	boolean isComplemented = false;

	String toString = "TraceData";

	/**
	 * The estimate is a fixed 100 bytes plus seven references for the object itself, then each
	 * payload. Every data lane is sized as one reference plus data[0].length shorts, so all lanes
	 * are taken to be as long as the first.
	 */
	public int getEstimatedSizeInBytes() {
		int refSize = SizeEstimateable.SizeUnit.REFERENCES.toBytes(1);
		int objSize = 100 + 7 * refSize;

		objSize += peaks == null ? 0 : SizeEstimateable.SizeUnit.INTS
				.toBytes(peaks.length);
		objSize += comments == null ? 0 : 30 + refSize
				+ SizeEstimateable.SizeUnit.CHARS.toBytes(comments.length());
		objSize += sequence == null ? 0 : 30 + refSize
				+ SizeEstimateable.SizeUnit.CHARS.toBytes(sequence.length());
		objSize += (data == null || data.length == 0) ? 0 : data.length
				* (refSize + SizeEstimateable.SizeUnit.SHORTS
						.toBytes(data[0].length));

		return objSize;
	}

	/**
	 * The 0xFFFF mask reads the stored short as unsigned, so a stored -1 comes back as 65535.
	 */
	public int getSample(int sample, int lane){
		return ((int) getData(sample, lane)) & 0xFFFF;
	}

	void setDnaOrder(String s) {
		dnaOrder = s;
	}

	String getDnaOrder() {
		return dnaOrder;
	}

	/**
	 * Reorders one sample's four values from the current dnaOrder into newDnaOrder. For example,
	 * current "ACGT" and new "TGCA" give tval = {T lane 3, G lane 2, C lane 1, A lane 0}. dnaOrder
	 * itself is left unchanged. A letter absent from dnaOrder gives index -1 and an
	 * ArrayIndexOutOfBoundsException.
	 */
	void convertToDnaOrder(int sample, String newDnaOrder) {
		String s = newDnaOrder.toUpperCase();
		short[] tval = new short[4];

		for (int j = 0; j < 4; j++) {
			char ch = s.charAt(j);
			int index = dnaOrder.indexOf(ch);
			tval[j] = (short) getData(sample, index);
		}

		setData(sample, tval);
	}

	/**
	 * The value is cast to short, so 40000 is stored as a negative short and read back as 40000
	 * through the unsigned mask.
	 */
	public void setValue(int sample, int lane, int value) {
		setData(sample, lane, (short) value);
	}

	/**
	 * A base not in dnaOrder, such as N, gives index -1 and throws ArrayIndexOutOfBoundsException.
	 */
	public int getValue(int sample, char base) {
		char base2 = Character.toUpperCase(base);
		int index = dnaOrder.indexOf(base2);

		return ((int) getData(sample, index)) & 0xFFFF;
	}

	void setValue(int sample, char base, int value) {
		char base2 = Character.toUpperCase(base);
		int index = dnaOrder.indexOf(base2);
		setData(sample, index, (short) value);
	}

	public boolean isAbi() {
		return (type == ABI);
	}

	public boolean isScf() {
		return (type == SCF);
	}

	public boolean isPhd() {
		return (type == PHD);
	}

	@Override
	public String toString() {
		return toString;
	}

	public String getSequence() {
		return sequence.toString().toUpperCase();
	}

	public int getNrOfBases() {
		return bases;
	}

	public boolean samplesAvailable() {
		return samples > 0;
	}

	public int getMaxSample() {
		return maxSample;
	}

	public int getMinSample() {
		return minSample;
	}

	public int getNrOfSamples() {
		return samples;
	}

	public String getVersion() {
		return version;
	}

	public String getComments() {
		return comments;
	}

	public int getPeak(int basenr) {
		return peaks[basenr];
	}

	public TraceDataImpl(int type) {
		this.type = type;
	}

	/**
	 * Inserting or deleting residues and changing circularity are denied. Residue changes only
	 * draw a warning, and replacements are handled by notifyResiduesReplaced.
	 */
	public Permissions getDeniedPermissions(ClcObject clcObject,
			Object permissionSeeker) {
		// can not be changed
		return Permissions.union(Permissions.SEQUENCE_INSERT_DELETE_RESIDUES,
				Permissions.SEQUENCE_CHANGE_CIRCULARITY);
	}

	public Permissions getNotifyPermissions(ClcObject clcObject,
			Object permissionSeeker) {
		return Permissions.SEQUENCE_INSERT_DELETE_RESIDUES;
	}

	public Permissions getWarnPermissions(ClcObject clcObject,
			Object permissionSeeker) {
		return Permissions.union(Permissions.SEQUENCE_INSERT_DELETE_RESIDUES,
				Permissions.SEQUENCE_CHANGE_RESIDUES);
	}

	public Permissions getReservedPermissions(ClcObject clcObject,
			Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	public String getReason() {
		return "The sequence has trace data";
	}

	public void notifyResiduesReplaced(ClcObject object,
			byte[] newSymbols, int start, int end) {
		// If the stored bases or peaks are shorter than the edited range, the edit is skipped with
		// a logged warning, leaving the trace unchanged.
		if (sequence.length() < end || (peaks != null && peaks.length < end)) {
			LOGGER.warn("Trace data length mismatch detected for " + object,
					new Throwable());
			return;
		}

		// The net length change is taken before the range is mirrored, which keeps the width the
		// same.
		int change = newSymbols.length - (end - start);
		// In a reversed sequence the offsets are mirrored into stored orientation. For example,
		// with len 10, [2,5) becomes [5,8).
		if (isReverse()) {
			int len = getNrOfBases();
			int tmp = start;
			start = len - end;
			end = len - tmp;
		}

		if (object != null) {
			// The undo edit keeps references to the current buffer and peak array. Both are
			// replaced by new objects below and never modified in place, so the captured ones keep
			// the pre-edit state.
			object.postEdit(new ChangeEdit(object, bases, sequence, peaks));
		}

		char[] symString = AlphabetTools.getDnaAlphabet().getCharNames(
				newSymbols);
		StringBuffer sb = new StringBuffer();
		sb.append(sequence.substring(0, start));
		sb.append(symString);
		sb.append(sequence.substring(end));

		sequence = sb;

		// A same-length replacement keeps the existing peaks and base count.
		if (change == 0) {
			return;
		}

		// bases still holds the old count here, because it is only updated at the end.
		int len = getNrOfBases();

		if (peaks != null) {
			int[] newPeaks = new int[len + change];

			// The prefix keeps its positions, and the suffix is shifted by change. For example,
			// start 2, end 3 and change +1 move old peaks[3..] to newPeaks[4..].
			System.arraycopy(peaks, 0, newPeaks, 0, start);
			System.arraycopy(peaks, end, newPeaks, end + change, len - end);

			int prevPeak;
			// These are the neighbouring peaks around the range. At an end, the missing neighbour
			// is extrapolated from the two nearest peaks; with peaks {10,20,...} and start 0,
			// prevPeak is 0. A single peak serves as both neighbours.
			if (peaks.length == 1) {
				prevPeak = peaks[0];
			} else if (start == 0) {
				prevPeak = 2 * peaks[0] - peaks[1];
			} else {
				prevPeak = peaks[start - 1];
			}
			int nextPeak;
			if (peaks.length == 1) {
				nextPeak = peaks[0];
			} else if (end == peaks.length) {
				nextPeak = 2 * peaks[peaks.length - 1] - peaks[peaks.length - 2];
			} else {
				nextPeak = peaks[end];
			}

			// New peaks are spaced evenly strictly between the neighbours. For example, prev 100,
			// next 130 and two symbols give 110 and 120. Results are clamped to the range 0 to
			// samples-1.
			for (int i = 0; i < newSymbols.length; i++) {
				newPeaks[i + start] =
						prevPeak + (i + 1) * (nextPeak - prevPeak)
								/ (newSymbols.length + 1);
				if (newPeaks[i + start] < 0) {
					newPeaks[i + start] = 0;
				} else if (newPeaks[i + start] >= getNrOfSamples()) {
					newPeaks[i + start] = getNrOfSamples() - 1;
				}
			}

			peaks = newPeaks;
		}

		bases += change;
	}

	boolean checkValidity(ClcObject object) {
		return checkValidity(object, 0);
	}

	public boolean checkValidity(BasicSequence bs) {
		return checkValidity(bs, 0);
	}

	private boolean checkValidity(ClcObject object, int objectLengthChange) {
		return checkValidity(
				object instanceof BasicSequence ? (BasicSequence) object : null,
				objectLengthChange);
	}

	/**
	 * Checks that bases matches the peak count, the internal sequence length, and the sequence
	 * length plus bsLengthChange. Each failure logs a warning with a stack trace. The callers
	 * shown pass a change of 0.
	 */
	private boolean checkValidity(BasicSequence bs, int bsLengthChange) {
		if (peaks != null && bases != peaks.length) {
			LOGGER.warn("Trace data " + (bs == null ? "" : "of " + bs.getName())
					+ " is internally inconsistent (bases=" + bases
					+ ", peak count=" + peaks.length + ")", new Throwable());
			return false;
		}

		if (sequence != null && bases != sequence.length()) {
			LOGGER.warn("Trace data " + (bs == null ? "" : "of " + bs.getName())
					+ " is internally inconsistent (bases=" + bases
					+ ", internal sequence length=" + sequence.length() + ")",
					new Throwable());
			return false;
		}

		if (bs != null && bases + bsLengthChange != bs.getLength()) {
			LOGGER.warn("Trace data of " + bs.getName()
					+ " is inconsistent with sequence length (bases="
					+ (bases + bsLengthChange)
					+ ", sequence length=" + bs.getLength() + ")",
					new Throwable());
			return false;
		}

		return true;
	}

	/**
	 * Undo and redo perform the same swap of fields with the saved values, so repeated calls
	 * alternate between the two states.
	 */
	private class ChangeEdit extends ClcUndoableEdit {
		private static final long serialVersionUID = 5875552264847524805L;

		private int oldLength;

		private StringBuffer oldSequence;

		private int[] oldPeaks;

		public ChangeEdit(ClcObject object, int oldLength,
				StringBuffer oldSequence, int[] oldPeaks) {
			super(object);
			this.oldLength = oldLength;
			this.oldSequence = oldSequence;
			this.oldPeaks = oldPeaks;
		}

		@Override
		protected void performUndo() throws CannotRedoException {
			int[] iTmp = peaks;
			peaks = oldPeaks;
			oldPeaks = iTmp;

			int lTmp = bases;
			bases = oldLength;
			oldLength = lTmp;

			StringBuffer sTmp = sequence;
			sequence = oldSequence;
			oldSequence = sTmp;
		}

		@Override
		protected void performRedo() throws CannotRedoException {
			performUndo();
		}
	}

	public void notifySequenceReversed(ClcObject object) {
		// Reversing and complementing only toggle flags; the stored data is never transformed, and
		// notifyResiduesReplaced translates offsets using the reverse flag.
		isReverse = !isReverse;
	}

	public void notifySequenceComplemented(ClcObject object) {
		isComplemented = !isComplemented;
	}

	// for Cloneable
	public Object clone() {
		try {
			// super.clone copies field references, so only peaks gets its own copy; data and the
			// sequence buffer stay shared with the original.
			TraceDataImpl clone = (TraceDataImpl) super.clone();
			if (peaks != null) {
				clone.peaks = (int[]) peaks.clone();
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public boolean isReverse() {
		return isReverse;
	}

	public boolean isComplemented() {
		return isComplemented;
	}

	public TraceDataImpl() {
	}

	/**
	 * Notice that this conversion corresponds to a transpose.
	 */
	static short[][] packData(short[][] data) {
		// Turns sample-major input into lane-major output, so data[5]={a,c,g,t} puts a at
		// result[0][5]. A null row, or a row whose length is not 4, stays all zeros.
		if (data == null || data.length == 0) {
			return data;
		} else {
			short[][] result = new short[4][data.length];
			for (int sample = 0; sample < data.length; sample++) {
				if (data[sample] == null || data[sample].length != 4) {
					continue;
				}
				for (int lane = 0; lane < 4; lane++) {
					result[lane][sample] = data[sample][lane];
				}
			}
			return result;
		}
	}

	/**
	 * Notice that this conversion corresponds to a transpose.
	 */
	static short[][] unpackData(short[][] data) {
		if (data == null || data.length == 0) {
			return data;
		} else {
			// This inverts packData. Every lane is read for data[0].length samples, so it assumes
			// all lanes have equal length.
			int n = data[0].length;
			short[][] result = new short[n][4];
			for (int lane = 0; lane < data.length; lane++) {
				for (int sample = 0; sample < n; sample++) {
					result[sample][lane] = data[lane][sample];
				}
			}
			return result;
		}
	}

	

	/**
	 * Callers pass the sample first, but the array is indexed by lane first.
	 */
	private short getData(int sample, int lane){
		return data[lane][sample];
	}

	
	private void setData(int sample, int lane, short value){
		data[lane][sample] = value;
	}

	private void setData(int sample, short[] values) {
		for (int i = 0; i < values.length; i++)
			data[i][sample] = values[i];
	}

	public Object writeReplace() throws ObjectStreamException {
		// bases, dnaOrder and version are not written; on restore, bases is rebuilt from the
		// sequence length. The peak and data arrays are stored by reference.
		TraceData3Value rv = new TraceData3Value();
		rv.peaks = peaks;
		rv.data = data;
		rv.sequence = sequence.toString();
		rv.comments = comments;
		rv.minSample = minSample;
		rv.maxSample = maxSample;
		rv.type = type;
		rv.samples = samples;
		rv.isReverse = isReverse;
		rv.isComplemented = isComplemented;

		return rv;
	}

	public void restoreState(Object value) {
		// In the newer format, a null isComplemented falls back to the reverse flag. Any other
		// value is cast to TraceData2Value, whose sample-major data is packed into lanes, and
		// whose complemented state is taken from the reverse flag.
		if (value instanceof TraceData3Value) {
			TraceData3Value rv = (TraceData3Value) value;
			peaks = rv.peaks;
			data = rv.data;
			sequence = new StringBuffer(rv.sequence);
			comments = rv.comments;
			minSample = rv.minSample;
			maxSample = rv.maxSample;
			type = rv.type;
			samples = rv.samples;
			bases = rv.sequence.length();
			isReverse = rv.isReverse;
			isComplemented = rv.isComplemented == null ? rv.isReverse : rv.isComplemented.booleanValue();

		} else {
			TraceData2Value rv = (TraceData2Value) value;
			peaks = rv.peaks;
			data = packData(rv.data);
			sequence = new StringBuffer(rv.sequence);
			comments = rv.comments;
			minSample = rv.minSample;
			maxSample = rv.maxSample;
			type = rv.type;
			samples = rv.samples;
			bases = rv.sequence.length();
			isReverse = rv.isReverse;
			isComplemented = rv.isReverse;
		}
	}
}
