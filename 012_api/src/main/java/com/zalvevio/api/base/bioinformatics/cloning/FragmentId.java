package com.zalvevio.api.base.bioinformatics.cloning;

/**
 * The identifier used for the fragments between the cut sites
 * or an overhang at a cut site.
 * <p>
 * The {@link #type} determines whether the fragment is a fragment
 * in between the two cut sites in a fragment or an overhang at one
 * of the cuts.
 * The {@link #cutIndex} is that of the cut just before the fragment
 * or overhang. The intervals between the cuts are numbered starting
 * from the cut at zero and increasing with each consecutive cut (by
 * cut position, not by cutSiteIndex).
 * <p>
 * A fragment between 2 cuts will have the index of the first
 * cut upstream from the fragment.
 * A fragment after the last cut or if there is no cut will have
 * {@code cutIndex == cut.size()}.
 * If the {@link FragmentType} is not {@code BETWEEN}, then the
 * {@code cutIndex} refers to the position of the cut that the overhang
 * is attached to.
 * 
 * @see CutSite
 */
public final class FragmentId {
	public final FragmentType type;
	public final int cutIndex;
	
	private FragmentId(FragmentType type, int cutIndex) {
		this.type = type;
		this.cutIndex = cutIndex;
	}
	
	/**
	 * The index counts cuts by position, not by cut site index; a fragment after the last cut, or
	 * on a sequence with no cuts, uses the number of cuts.
	 */
	public static FragmentId followingCut(int cutIndex) {
		return new FragmentId(FragmentType.BETWEEN, cutIndex);
	}
	
	public static FragmentId overhangAtCut(int cutIndex) {
		return new FragmentId(FragmentType.OVERHANG, cutIndex);
	}
	
	@Override
	public String toString() {
		return "FragmentId[" + type + ", " + cutIndex + "]";
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		}
		if(!(obj instanceof FragmentId)) {
			return false;
		}
		FragmentId other = (FragmentId)obj;
		// An id is equal to another only when both the type and the cut index match, so a BETWEEN
		// id and an OVERHANG id at the same cut stay distinct.
		return this.type == other.type
		    && this.cutIndex == other.cutIndex;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal ids always hash equally.
		int result = 19;
		result = 31*result + type.hashCode();
		result = 31*result + cutIndex;
		return result;
	}
}
