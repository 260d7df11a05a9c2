package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.polymorphism.DnaChangeValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class describing the change from the reference dna to the sample dna.
 */
public final class DnaChange implements Comparable<DnaChange>, Replaceable {
	/**
	 * DNA alphabet for easy access.
	 */
	private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();

	/**
	 * Mapper object to get transcript ids from changes.
	 */
	private static final Mapper<DnaChange, String> TRANSCRIPT_ID_MAPPER = new Mapper<DnaChange, String>() {
		@Override
		public String getMappingOf(DnaChange dnaChange) {
			// Grouping key for toUserString(List). Changes with equal transcript ids end up in the
			// same group.
			return dnaChange.cdsId;
		}
	};

	/**
	 * Creates the object for when there is no change.
	 *
	 * @param cdsId     The transcript id of the mapping object.
	 * @param cdsLength The transcript length.
	 */
	public static DnaChange createNoChange(String cdsId, int cdsLength) {
		// Both symbol arrays stay null here. equals, hashCode and toString use Arrays methods that
		// accept null, and NO_CHANGE formatting ignores the symbols.
		return new DnaChange(cdsId, cdsLength, 0, 0, 0, 0, Change.NO_CHANGE, null, null);
	}

	/**
	 * Creates the object for when the change could not be determined.
	 *
	 * @param cdsId     The transcript id of the mapping object.
	 * @param cdsLength The transcript length.
	 */
	public static DnaChange createUnknown(String cdsId, int cdsLength) {
		return new DnaChange(cdsId, cdsLength, 0, 0, 0, 0, Change.UNKNOWN, null, null);
	}

	/**
	 * Creates the object for an exon insertion.
	 *
	 * @param cdsId      The cds id.
	 * @param cdsLength  The transcript length.
	 * @param position   The position before which the insertion is.
	 * @param newSymbols The symbols that were inserted.
	 */
	public static DnaChange createExonInsertion(String cdsId, int cdsLength, int position, byte[] newSymbols) {
		// See if there is an insertion.
		if (newSymbols.length == 0)
			return createNoChange(cdsId, cdsLength);
		// An insertion lies between two residues, so start is the residue before position and end
		// is the residue at position. Example: position 10 gives startPos 9 and endPos 10, which
		// prints as 10_11insACG after the one-based shift.
		return new DnaChange(cdsId, cdsLength, position - 1, 0, position, 0, Change.INSERTION, null, newSymbols);
	}

	/**
	 * Creates the object for an intron insertion.
	 *
	 * @param cdsId             The cds id.
	 * @param cdsLength         The transcript length.
	 * @param startPos          The start position of the insertion.
	 * @param startIntronOffset The offset from the start position that is described by this object.
	 * @param endPos            The end position of the insertion.
	 * @param endIntronOffset   The offset from the end position that is described by this object.
	 * @param newSymbols        The symbols that were inserted.
	 */
	public static DnaChange createIntronInsertion(String cdsId, int cdsLength, int startPos, int startIntronOffset,
	                                              int endPos, int endIntronOffset, byte[] newSymbols) {
		// See if there is an insertion.
		if (newSymbols.length == 0)
			return createNoChange(cdsId, cdsLength);
		return new DnaChange(cdsId, cdsLength, startPos, startIntronOffset, endPos, endIntronOffset, Change.INSERTION,
		                     null, newSymbols);
	}

	/**
	 * Creates the object for an exon deletion.
	 *
	 * @param cdsId      The cds id.
	 * @param cdsLength  The transcript length.
	 * @param position   The first position that was deleted.
	 * @param oldSymbols The symbols that were deleted.
	 */
	public static DnaChange createExonDeletion(String cdsId, int cdsLength, int position, byte[] oldSymbols) {
		// See if there is an deletion.
		if (oldSymbols.length == 0)
			return createNoChange(cdsId, cdsLength);
		// End is the last deleted residue. Example: position 4 with three symbols spans 4..6 and
		// prints as 5_7delACG.
		return new DnaChange(cdsId, cdsLength, position, 0, position + oldSymbols.length - 1, 0, Change.DELETION,
		                     oldSymbols, ArrayTools.NO_BYTES);
	}

	/**
	 * Creates the object for an intron deletion.
	 *
	 * @param cdsId             The cds id.
	 * @param cdsLength         The transcript length.
	 * @param startPos          The start position of the deletion.
	 * @param startIntronOffset The offset from the start position that is described by this object.
	 * @param endPos            The end position of the deletion.
	 * @param endIntronOffset   The offset from the end position that is described by this object.
	 * @param oldSymbols        The symbols that were deleted.
	 */
	public static DnaChange createIntronDeletion(String cdsId, int cdsLength, int startPos, int startIntronOffset,
	                                             int endPos, int endIntronOffset, byte[] oldSymbols) {
		// See if there is an deletion.
		if (oldSymbols.length == 0)
			return createNoChange(cdsId, cdsLength);
		return new DnaChange(cdsId, cdsLength, startPos, startIntronOffset, endPos, endIntronOffset, Change.DELETION,
		                     oldSymbols, ArrayTools.NO_BYTES);
	}

	/**
	 * Creates the object for an exon indel.
	 *
	 * @param cdsId      The cds id.
	 * @param cdsLength  The transcript length.
	 * @param position   The position of the indel.
	 * @param oldSymbols The deleted DNA.
	 * @param newSymbols The inserted DNA.
	 * @return The indel, or a no-change instance if the old and new symbols are equal.
	 */
	public static DnaChange createExonIndel(String cdsId, int cdsLength, int position, byte[] oldSymbols,
	                                        byte[] newSymbols) {
		// This is checked before the length tests, so two empty arrays give a no-change object
		// rather than an insertion or deletion.
		if (Arrays.equals(oldSymbols, newSymbols))
			return createNoChange(cdsId, cdsLength);
		if (oldSymbols.length == 0) // Insertion.
			return createExonInsertion(cdsId, cdsLength, position, newSymbols);
		if (newSymbols.length == 0) // Deletion.
			return createExonDeletion(cdsId, cdsLength, position, oldSymbols);
		// The span follows the old symbols, as for a deletion, whatever the length of the new
		// ones.
		return new DnaChange(cdsId, cdsLength, position, 0, position + oldSymbols.length - 1, 0, Change.INDEL,
		                     oldSymbols, newSymbols);
	}

	/**
	 * Creates the object for an intron indel.
	 *
	 * @param cdsId             The cds id.
	 * @param cdsLength         The transcript length.
	 * @param startPos          The first position of the indel.
	 * @param startIntronOffset The offset for the first position.
	 * @param endPos            The last position that was changed.
	 * @param endIntronOffset   The offset for the last position.
	 * @param oldSymbols        The deleted symbols.
	 * @param newSymbols        The inserted symbols.
	 * @return The indel, or a no-change instance if the old and new symbols are equal.
	 */
	public static DnaChange createIntronIndel(String cdsId, int cdsLength, int startPos, int startIntronOffset,
	                                          int endPos, int endIntronOffset, byte[] oldSymbols, byte[] newSymbols) {
		// Test special cases first.
		if (Arrays.equals(oldSymbols, newSymbols))
			return createNoChange(cdsId, cdsLength);
		// Unlike the exon variant, an empty old sequence is rejected here instead of being turned
		// into an insertion.
		if (oldSymbols.length == 0) // Insertion.
			throw new IllegalArgumentException("Cannot create pure insertion with indel call");
		if (newSymbols.length == 0) // Deletion.
			return createIntronDeletion(cdsId, cdsLength, startPos, startIntronOffset, endPos, endIntronOffset,
			                            oldSymbols);
		return new DnaChange(cdsId, cdsLength, startPos, startIntronOffset, endPos, endIntronOffset, Change.INDEL,
		                     oldSymbols, newSymbols);
	}

	/**
	 * Converts a list of dna changes to a string according to hgvs.
	 *
	 * @param changes The changes to convert.
	 * @return The string representation of the changes.
	 */
	public static String toUserString(List<DnaChange> changes) {
		// There are no effects for an empty list.
		if (changes.isEmpty())
			return "";
		// Group into the different transcripts.
		Map<String, List<DnaChange>> changesPerTranscript = CollectionTools.groupIntoListsBy(changes, TRANSCRIPT_ID_MAPPER);
		// Brackets depend on the total count over all transcripts, so a transcript with a single
		// change is still bracketed when another transcript also has one. Example with two changes
		// in T: T:c.[5A>G];[7delC].
		boolean brackets = 1 < changes.size();
		StringBuilder out = new StringBuilder();
		for (Map.Entry<String, List<DnaChange>> transcriptChanges : changesPerTranscript.entrySet()) {
			List<DnaChange> dnaChanges = transcriptChanges.getValue();
			// Transcripts whose entries are all NO_CHANGE are left out. A transcript with at least
			// one real change still prints "=" for its NO_CHANGE entries.
			if (!hasChange(dnaChanges))
				continue;
			// The separator goes only between transcripts that were actually written, so skipped
			// ones leave no stray "; ".
			if (0 < out.length())
				out.append("; ");
			out.append(transcriptChanges.getKey());
			out.append(':');
			out.append("c.");
			if (brackets)
				out.append('[');
			for (int i = 0, n = dnaChanges.size(); i < n; i++) {
				if (0 < i)
					out.append("];[");
				out.append(dnaChanges.get(i).toUserString());
			}
			if (brackets)
				out.append(']');
		}
		return out.toString();
	}

	/**
	 * Transcript id.
	 */
	private String cdsId;
	/**
	 * Length of the transcript.
	 */
	private int cdsLength;
	/**
	 * The first position of the change in hgvs.
	 */
	private int startPos;
	/**
	 * The intron offset of the first position of the change in hgvs.
	 */
	private int startIntronOffset;
	/**
	 * The last position of the change in hgvs.
	 */
	private int endPos;
	/**
	 * The intron offset of the last position of the change in hgvs.
	 */
	private int endIntronOffset;
	/**
	 * Type of change.
	 */
	private Change change;
	/**
	 * The symbols that were replaced.
	 */
	private byte[] oldSymbols;
	/**
	 * The symbols after the change.
	 */
	private byte[] newSymbols;

	/**
	 * Creates the object with the given data.
	 *
	 * @param cdsId             Id of the transcript.
	 * @param cdsLength         Length of the transcript.
	 * @param startPos          The first position of the change in hgvs.
	 * @param startIntronOffset The intron offset of the first position of the change in hgvs.
	 * @param endPos            The last position of the change in hgvs.
	 * @param endIntronOffset   The intron offset of the last position of the change in hgvs.
	 * @param change            The type of change.
	 * @param oldSymbols        The symbols that were replaced.
	 * @param newSymbols        The symbols after the change.
	 */
	private DnaChange(String cdsId, int cdsLength, int startPos, int startIntronOffset, int endPos,
	                  int endIntronOffset, Change change, byte[] oldSymbols, byte[] newSymbols) {
		this.cdsId = cdsId;
		this.cdsLength = cdsLength;
		this.startPos = startPos;
		this.startIntronOffset = startIntronOffset;
		this.endPos = endPos;
		this.endIntronOffset = endIntronOffset;
		this.change = change;
		this.oldSymbols = oldSymbols;
		this.newSymbols = newSymbols;
	}

	/**
	 * Tells whether this is a change.
	 *
	 * @return The status of this object.
	 */
	public boolean isChange() {
		// UNKNOWN counts as a change here.
		return change != Change.NO_CHANGE;
	}

	/**
	 * Tells whether the collection contains changes.
	 *
	 * @param changes The dna changes.
	 * @return True if there are changes, false otherwise.
	 */
	public static boolean hasChange(Collection<DnaChange> changes) {
		for (DnaChange change : changes)
			if (change.isChange())
				return true;
		return false;
	}

	@Override
	public String toString() {
		return "DnaChange[" + cdsId + ", (" + startPos + ", " + startIntronOffset + "), (" + endPos + ", " +
		       endIntronOffset + "), " + change + ", " + Arrays.toString(oldSymbols) + ", " + Arrays.toString(newSymbols) + "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof DnaChange))
			return false;
		DnaChange other = (DnaChange) obj;
		// cdsId must be non-null for equals, hashCode and compareTo.
		return cdsId.equals(other.cdsId) &&
		       cdsLength == other.cdsLength &&
		       startPos == other.startPos &&
		       startIntronOffset == other.startIntronOffset &&
		       endPos == other.endPos &&
		       endIntronOffset == other.endIntronOffset &&
		       change == other.change &&
		       Arrays.equals(oldSymbols, other.oldSymbols) &&
		       Arrays.equals(newSymbols, other.newSymbols);
	}

	@Override
	public int hashCode() {
		int result = 19;
		// This uses the same fields as equals, so equal objects hash alike.
		result = 31 * result + cdsId.hashCode();
		result = 31 * result + cdsLength;
		result = 31 * result + startPos;
		result = 31 * result + startIntronOffset;
		result = 31 * result + endPos;
		result = 31 * result + endIntronOffset;
		result = 31 * result + change.hashCode();
		result = 31 * result + Arrays.hashCode(oldSymbols);
		result = 31 * result + Arrays.hashCode(newSymbols);
		return result;
	}

	/**
	 * Gets the string representation of the change in the scope of the transcript.
	 *
	 * @return The hgvs nomenclature of the change.
	 */
	public String toUserString() {
		return change.format(cdsId, cdsLength, startPos, startIntronOffset, endPos, endIntronOffset, oldSymbols,
		                     newSymbols);
	}

	@Override
	public int compareTo(DnaChange other) {
		// Ordering uses the transcript id, then the positions and offsets only. Length, type and
		// symbols are ignored, so two unequal changes at the same place compare as 0.
		int difference = cdsId.compareTo(other.cdsId);
		if (difference == 0)
			difference = startPos - other.startPos;
		if (difference == 0)
			difference = startIntronOffset - other.startIntronOffset;
		if (difference == 0)
			difference = endPos - other.endPos;
		if (difference == 0)
			difference = endIntronOffset - other.endIntronOffset;
		return difference;
	}

	/**
	 * Leaves every field null or zero. The state is filled in by restoreState.
	 */
	public DnaChange() {
	}

	public Object writeReplace() throws ObjectStreamException {
		DnaChangeValue instance = new DnaChangeValue();
		instance.transcriptId = cdsId;
		instance.cdsLength = cdsLength;
		instance.startPos = startPos;
		instance.startIntronOffset = startIntronOffset;
		instance.endPos = endPos;
		instance.endIntronOffset = endIntronOffset;
		instance.newSymbols = newSymbols;
		instance.oldSymbols = oldSymbols;
		// The type is stored by enum constant name, so renaming a Change constant makes
		// restoreState fail on previously stored data.
		instance.change = change.name();
		return instance;
	}

	@Override
	public void restoreState(Object savedState) throws ObjectStreamException {
		DnaChangeValue deserializedInstance = (DnaChangeValue) savedState;
		this.cdsId = deserializedInstance.transcriptId;
		this.cdsLength = deserializedInstance.cdsLength;
		this.startPos = deserializedInstance.startPos;
		this.startIntronOffset = deserializedInstance.startIntronOffset;
		this.endPos = deserializedInstance.endPos;
		this.endIntronOffset = deserializedInstance.endIntronOffset;
		this.newSymbols = deserializedInstance.newSymbols;
		this.oldSymbols = deserializedInstance.oldSymbols;
		// Enum.valueOf throws IllegalArgumentException for a name that is not a Change constant.
		this.change = Change.valueOf(deserializedInstance.change);
	}

	/**
	 * Private helper class for different types of changes and for formatting.
	 */
	private enum Change {
		/**
		 * Denotes substitution or indel.
		 */
		INDEL {
			@Override
			String format(String transcriptId, int cdsLength, int startPos, int startIntronOffset, int endPos,
			              int endIntronOffset, byte[] oldSymbols, byte[] newSymbols) {
				// A one-for-one base change uses the substitution form, e.g. 5A>G. Everything else
				// becomes delins.
				if (oldSymbols.length == 1 && newSymbols.length == 1)
					return formatResidue(startPos, startIntronOffset, cdsLength) +
					       AlphabetTools.convertToString(oldSymbols, DNA) + '>' +
					       AlphabetTools.convertToString(newSymbols, DNA);
				StringBuilder result = new StringBuilder();
				result.append(formatResidue(startPos, startIntronOffset, cdsLength));
				// The end position is printed only for a multi-base old sequence. Example: old AT
				// and new G at 4..5 give 5_6delATinsG.
				if (1 < oldSymbols.length) {
					result.append("_");
					result.append(formatResidue(endPos, endIntronOffset, cdsLength));
				}
				result.append("del");
				result.append(AlphabetTools.convertToString(oldSymbols, DNA));
				result.append("ins");
				result.append(AlphabetTools.convertToString(newSymbols, DNA));
				return result.toString();
			}
		},
		/**
		 * Denotes insertion.
		 */
		INSERTION {
			@Override
			String format(String transcriptId, int cdsLength, int startPos, int startIntronOffset, int endPos,
			              int endIntronOffset, byte[] oldSymbols, byte[] newSymbols) {
				// Both flanking residues are always printed, matching the start and end set up by
				// the insertion factories.
				return formatResidue(startPos, startIntronOffset, cdsLength) +
				       "_" +
				       formatResidue(endPos, endIntronOffset, cdsLength) +
				       "ins" +
				       AlphabetTools.convertToString(newSymbols, DNA);
			}
		},
		/**
		 * Denotes deletion.
		 */
		DELETION {
			@Override
			String format(String transcriptId, int cdsLength, int startPos, int startIntronOffset, int endPos,
			              int endIntronOffset, byte[] oldSymbols, byte[] newSymbols) {
				String position = formatResidue(startPos, startIntronOffset, cdsLength);
				// A single-base deletion prints one position, e.g. 5delA.
				if (1 < oldSymbols.length)
					position += "_" + formatResidue(endPos, endIntronOffset, cdsLength);
				return position + "del" + AlphabetTools.convertToString(oldSymbols, DNA);
			}
		},
		/**
		 * Denotes a change that could not be determined.
		 */
		UNKNOWN {
			@Override
			String format(String transcriptId, int cdsLength, int startPos, int startIntronOffset, int endPos,
			              int endIntronOffset, byte[] oldSymbols, byte[] newSymbols) {
				return "?";
			}
		},
		/**
		 * Denotes the absence of a change.
		 */
		NO_CHANGE {
			@Override
			String format(String transcriptId, int cdsLength, int startPos, int startIntronOffset, int endPos,
			              int endIntronOffset, byte[] oldSymbols, byte[] newSymbols) {
				return "=";
			}
		};

		/**
		 * Formats this type of change.
		 *
		 * @param cdsId             Id of the transcript.
		 * @param cdsLength         Length of the transcript.
		 * @param startPos          The first position of the change in hgvs.
		 * @param startIntronOffset The intron offset of the first position of the change in hgvs.
		 * @param endPos            The last position of the change in hgvs.
		 * @param endIntronOffset   The intron offset of the last position of the change in hgvs.
		 * @param oldSymbols        The symbols that were replaced.
		 * @param newSymbols        The symbols after the change.
		 * @return The description.
		 */
		abstract String format(String cdsId, int cdsLength, int startPos, int startIntronOffset, int endPos,
		                       int endIntronOffset, byte[] oldSymbols, byte[] newSymbols);

		/**
		 * Formats a single residue for position.
		 *
		 * @param position    The residue.
		 * @param intronOffset The offset from the translated residue.
		 * @param cdsLength    The length of the transcript of this change.
		 * @return The hgvs formatting of the residue.
		 */
		private static String formatResidue(int position, int intronOffset, int cdsLength) {
			// Negative positions are printed unchanged. Positions inside the coding part get a
			// one-based shift. Positions past its end are counted from there with a leading *.
			// Example with cdsLength 300: -3 gives -3, 0 gives 1, and 300 gives *1. A cdsLength of
			// 0 disables the * form.
			String residue;
			// Format the position in hgvs: 5' UTR, normal coding, and 3' UTR.
			if (position < 0)
				residue = String.valueOf(position);
			else if (cdsLength == 0 || position < cdsLength)
				residue = String.valueOf(position + 1);
			else
				residue = '*' + String.valueOf(position - cdsLength + 1);
			// Positive offsets need an explicit +, while negative ones carry their own minus sign.
			// Example: position 9 with offset 2 gives 10+2, and with offset -1 gives 10-1.
			String offset;
			if (intronOffset == 0)
				offset = "";
			else if (intronOffset < 0)
				offset = String.valueOf(intronOffset);
			else
				offset = '+' + String.valueOf(intronOffset);
			return residue + offset;
		}
	}
}
