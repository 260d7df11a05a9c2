/*
 * A signature built from a read end that did not align. It stores the unaligned bases, the main
 * sequence, and the alignment coordinates, which are kept only for single matches. It also stores
 * counts of perfectly mapped, non-perfectly mapped and skipped children, plus a complexity score.
 * The deletion and insertion checks pass the coordinates to SignatureUtil according to the
 * breakpoint side. Those checks drive the label written by addFeatureNotes, the deleted region,
 * and the breakpoint side the wider region extends toward. Equality and hashing extend the base
 * class with every field here.
 */
package com.zalvevio.api.base.algo.structuralvariation.signature;

import com.zalvevio.api.base.algo.structuralvariation.AlignmentCoordinates;
import com.zalvevio.api.base.algo.structuralvariation.SignatureTableColumns;
import com.zalvevio.api.base.algo.structuralvariation.interpreter.SignatureFinderInterpreter;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Arrays;

public abstract  class  AbstractSignatureUnalignedEndImpl  extends AbstractSignatureImpl implements SignatureUnalignedEnd {

	


	/**
	 * May be null, in which case the unaligned length is 0. An empty array marks a mixed
	 * consensus.
	 */
	final byte[] unalignedSequence;


	final byte[] mainSequence;
	final AlignmentCoordinates alignmentCoordinates;






	/**
	 * When true, alignmentCoordinates is null, so the deletion and insertion checks report false.
	 */
	final boolean multiMatch;
	final int numberOfNonPerfectMappedChilds;
	final int numberOfPerfectMappedChilds;

	final int numberOfSkippedMappedChilds;

	final double complexity;


	private static final long serialVersionUID = -42L;

	/**
	 * Sentinel for a mixed consensus. hasMixedConsensus compares contents with Arrays.equals, so
	 * any zero-length unalignedSequence counts as mixed, not only this instance.
	 */
	static final byte[] MIXED_CONSENSUS = new byte[0];
	/**
	 * The arrays are stored as given, not copied. The parameter perfect fills
	 * numberOfPerfectMappedChilds and nPerfect fills numberOfNonPerfectMappedChilds.
	 */
	protected AbstractSignatureUnalignedEndImpl(Region region,
			StructuralVariantFeatureTypes type, double pValue, int reads,
			byte[] unalignedSequence, byte[] mappingSequence,
			AlignmentCoordinates matchPositions,
			boolean multiMatch, int perfect, int nPerfect, int skipped, double complexity) {
		super(region, type, pValue, reads);

		this.unalignedSequence = (unalignedSequence);
		this.mainSequence = mappingSequence;

		// multi-matching signatures carry no single set of alignment coordinates
		if (!multiMatch) {
			this.alignmentCoordinates = matchPositions;
		} else {
			this.alignmentCoordinates = null;
		}
		this.multiMatch = multiMatch;
		this.numberOfNonPerfectMappedChilds = nPerfect;
		this.numberOfPerfectMappedChilds = perfect;
		this.numberOfSkippedMappedChilds = skipped;

		this.complexity = complexity;
	}
	

	/**
	 * Caps how far getLargerRegion reaches toward the unaligned side.
	 */
	private static final int MAX_EXTEND = 100; 

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the base hash, so fields from both levels contribute.
		int result = super.hashCode();
		long temp;
		temp = Double.doubleToLongBits(complexity);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + Arrays.hashCode(mainSequence);
		result = prime
				* result
				+ ((alignmentCoordinates == null) ? 0 : alignmentCoordinates
						.hashCode());
		result = prime * result + (multiMatch ? 1231 : 1237);
		result = prime * result + numberOfNonPerfectMappedChilds;
		result = prime * result + numberOfPerfectMappedChilds;
		result = prime * result + numberOfSkippedMappedChilds;
		result = prime * result + Arrays.hashCode(unalignedSequence);
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		// super.equals has already matched the exact class, so this cast cannot fail.
		AbstractSignatureUnalignedEndImpl other = (AbstractSignatureUnalignedEndImpl) obj;
		if (Double.doubleToLongBits(complexity) != Double.doubleToLongBits(other.complexity))
			return false;
		if (!Arrays.equals(mainSequence, other.mainSequence))
			return false;
		if (alignmentCoordinates == null) {
			if (other.alignmentCoordinates != null)
				return false;
		} else if (!alignmentCoordinates.equals(other.alignmentCoordinates))
			return false;
		if (multiMatch != other.multiMatch)
			return false;
		if (numberOfNonPerfectMappedChilds != other.numberOfNonPerfectMappedChilds)
			return false;
		if (numberOfPerfectMappedChilds != other.numberOfPerfectMappedChilds)
			return false;
		if (numberOfSkippedMappedChilds != other.numberOfSkippedMappedChilds)
			return false;
		if (!Arrays.equals(unalignedSequence, other.unalignedSequence))
			return false;
		return true;
	}


	@Override
	public double ratioOfNonPerfectMapped() {
		// Skipped children are left out of the denominator. For example, 3 non-perfect and 1
		// perfect give 0.75, while 0 and 0 give NaN.
		return (double) numberOfNonPerfectMappedChilds / (numberOfNonPerfectMappedChilds+numberOfPerfectMappedChilds);
	}


	@Override
	protected void addFeatureNotes(Feature feature, SignatureFinderInterpreter.AnalysisType  t) {
		// A mixed consensus writes a text marker instead of bases. The length note below still
		// uses the array length, which is 0 for the sentinel.
		if (hasMixedConsensus()) {
			SignatureTableColumns.UNALIGNED_SEQ.addNote("Mixed consensus", feature, t);
		} else {
			SignatureTableColumns.UNALIGNED_SEQ.addNote(unalignedSequence, feature, t);
		}
		SignatureTableColumns.UNALIGNED_SEQ_LENGTH.addNote(unalignedSequence == null ? 0 : unalignedSequence.length, feature, t);
		SignatureTableColumns.SELF_MAPPED.addNote(selfMappedString(), feature, t);

		SignatureTableColumns.PERFECT_MAPPED.addNote(numberOfPerfectMappedChilds, feature, t);
		SignatureTableColumns.NONPERFECT_MAPPED.addNote(numberOfNonPerfectMappedChilds, feature, t);
		SignatureTableColumns.IGNORED_MAPPED.addNote(numberOfSkippedMappedChilds, feature, t);

		SignatureTableColumns.NONPERFECT_PERC.addNote(ratioOfNonPerfectMapped(), feature, t);


		SignatureTableColumns.COMPLEXITY.addNote(complexity, feature, t);

		SignatureTableColumns.READS.addNote(reads, feature, t);
	}

	/**
	 * The first matching condition wins: multi-match, then deletion, then insertion.
	 */
	private String selfMappedString() {
		if (multiMatch) {
			return "Multimatch";
		} else if (isDeletion()) {
			return "Deletion";
		} else if (isInsertion()) {
			return "Insertion";
		} else if (isSelfMapped()) {
			return "Repeated sequence";
		} else {
			return "";
		}
	}



	@Override
	protected int estimatedSize() {
		// Counts three references, three ints and one byte per array element. A null array adds
		// nothing.
		return	SizeUnit.REFERENCES.toBytes(3)
				+ SizeUnit.INTS.toBytes(3) + (unalignedSequence == null ? 0 : unalignedSequence.length) +
				(mainSequence == null ? 0 : mainSequence.length);
	}




	@Override
	public byte[] getUnaligned() {
		// Returns a copy, so callers cannot change the stored bases.
		return unalignedSequence.clone();
	}

	public boolean hasMixedConsensus() {
		return Arrays.equals(unalignedSequence, MIXED_CONSENSUS);
	}

	@Override
	public DoubleInt getMatchPositions() {
		// Null for multi-match signatures and whenever no coordinates were given.
		return alignmentCoordinates == null ? null : alignmentCoordinates.mappedCoordinates;
	}
	
	@Override
	public Integer getUnalignedBreakpointPosition() {
		return alignmentCoordinates == null ? null : alignmentCoordinates.breakpointPosition;
	}

	@Override
	public boolean isSelfMapped() {
		return isDeletion() | isInsertion();
	}

	@Override
	public byte[] getMainSequence() {
		return mainSequence.clone();
	}

	@Override
	public byte[] getMappedMainSequence() {
		return getMainSequence();
	}


	/**
	 * Fixed 200-position margin on each side of the region. A region spanning 1000..1500 gives 800
	 * here and 1700 in getMainEndPosition.
	 */
	public int getMainStartPosition() {
		return getRegion().getFirstPos().getMin() - 200;
	}

	public int getMainEndPosition() {
		return getRegion().getLastPos().getMax() + 200;
	}

	@Override
	public Region getLargerRegion() {
		// A right breakpoint reaches forward by up to MAX_EXTEND and back by 10. For example,
		// region 1000..1050 with 150 unaligned bases gives 990..1150. Every other type, left
		// breakpoints included, reaches back instead: 40 bases give 960..1060.
		int a = getRegion().getFirstPos().getMin();
		int b = getRegion().getLastPos().getMax();
		if (isRightBreakPoint()) {
			b += Math.min(getUnalignedLength(), MAX_EXTEND);
			a = a - 10;
		} else {
			b +=  10;
			a -= Math.min(getUnalignedLength(), MAX_EXTEND);
		}
		return new Region(a, b);
	}

	@Override
	public boolean isRightBreakPoint() {
		return this.getType() == StructuralVariantFeatureTypes.RIGHT_BREAKPOINT; 
	}

	@Override
	public boolean isLeftBreakPoint() {
		return this.getType() == StructuralVariantFeatureTypes.LEFT_BREAKPOINT;
	}


	@Override
	public boolean isDeletion() {
		// Without coordinates, as with every multi-match, no deletion can be reported. Types other
		// than left or right breakpoint also give false.
		if (alignmentCoordinates == null) {
			return false;
		} else {
			if (this.isRightBreakPoint()) {
				return SignatureUtil.isRightBreakpointDeletion(alignmentCoordinates.mappedCoordinates);
			} else   if (this.isLeftBreakPoint())  {
				return SignatureUtil.isLeftBreakpointDeletion(alignmentCoordinates.mappedCoordinates);
			}
			return false;
		}
	}

	@Override
	public Region getDeletedRegion() {
		// Callers must check isDeletion first.
		if (!isDeletion()) {
			throw new IllegalStateException("Can't return deleted region if there is no deletion");
		}
		int start;
		int end;
		// For a right breakpoint, the region runs from the last position's minimum forward by n1:
		// a minimum of 2000 with n1 300 gives 2000..2300. Otherwise it ends at the last position's
		// maximum and starts at that maximum plus n2.
		if (isRightBreakPoint()) {
			start = getRegion().getLastPos().getMin();
			end = start + alignmentCoordinates.mappedCoordinates.n1;
		} else {
			end = getRegion().getLastPos().getMax();
			start = end + alignmentCoordinates.mappedCoordinates.n2;
		}
		return new Region(start, end);
	}



	@Override
	public boolean isInsertion() {
		if (alignmentCoordinates == null) {
			return false;
		} else {
			if (this.isRightBreakPoint()) {
				return SignatureUtil.isRightBreakpointInsertion(alignmentCoordinates.mappedCoordinates);
			} else if (this.isLeftBreakPoint())  {
				return SignatureUtil.isLeftBreakpointInsertion(alignmentCoordinates.mappedCoordinates);
			}
			return false;
		}
	}

	@Override
	public int getUnalignedLength() {
		// A null sequence counts as length 0, which keeps getLargerRegion and the notes working.
		return unalignedSequence == null ? 0 : unalignedSequence.length;
	}	


	@Override
	public String toString() {
		// The read count is labelled "mean" in this text.
		return "SignatureUnalignedEnd [mappedCoordinates=" + alignmentCoordinates
				+ ", multiMatch=" + multiMatch + ", mean=" + reads
				+ ", isSelfMapped()=" + isSelfMapped() + ", BreakPointType="
				+ (isRightBreakPoint() ? "Right" : "Left") + ", isDeletion()=" + isDeletion() + ", isInsertion()=" + isInsertion()
				+ ", getUnalignedLength()=" + getUnalignedLength() + ", getRegion()=" + getRegion()
				+ ", unalignedEnd=" + (unalignedSequence == null ? "" : AlphabetTools.convertToString(unalignedSequence, AlphabetTools.getDnaAlphabet()))
				+ ", getRegion()=" + getRegion() + "]";
	}

	@Override
	public double getComplexity() {
		return complexity;
	}


	@Override
	public int getNumberOfNonPerfectMappedChilds() {
		return numberOfNonPerfectMappedChilds;
	}


	@Override
	public int getNumberOfPerfectMappedChilds() {
		return numberOfPerfectMappedChilds;
	}

}
