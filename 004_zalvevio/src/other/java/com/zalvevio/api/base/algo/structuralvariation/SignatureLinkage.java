package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.util.CreateList;

import java.util.List;

/**
 * this class keeps track of the links between signatures. Since we do
 * not actually know the distance between the two signatures in advance
 * we can only suggest a link between two signatures. If the signature
 * is sufficiently large we can compare the two sequences with
 * an sequence alignment algo and make the resulting breakpoint candidate
 * more robust, but we typically do not know if the signatures start at
 * different locations.
 */
public class SignatureLinkage implements Comparable<SignatureLinkage> {
	/**
	 * Where did this link come from
	 */
	public enum LinkageEvidence{
		/**
		 * Declaration order matters, because compareTo ranks equal index pairs by ordinal.
		 */
		CROSS_MAP, // comes from aligning long with long
		CLOSE_BREAKPOINTS, // breakpoints that are close 
		SELF_MAPPED // mapped to itself
	}
	/**
	 * Index of first signature. smaller than index2
	 */
	private final int index1;
	/**
	 * index of second signature, greater than index1
	 */
	private final int index2;
	/**
	 * number of times the evidence force this suggested link between the two signatures
	 */
	private final int count;

	/**
	 * where did we get this linkage from
	 */
	private final LinkageEvidence evidence;

	/**
	 * whether the signatures are reversed when compared.
	 */
	private final boolean reversed;
	
	/**
	 * only set for crossmapped sequences, this is the mapping fraction (score) for each
	 * evidence line
	 */
	private final List<Double> mappingScores;
	
	/**
	 * creates self mapped break point
	 * @param index
	 */
	public static SignatureLinkage createSelfMapped(int index){
		// index1 and 2 are the same
		return new SignatureLinkage(index, index, 
				LinkageEvidence.SELF_MAPPED,  // self mapped
				false, // no reversed pair
				1, // count 1.
				null
		);
	}
	
	/**
	 * this factory creates a new linkage that is very close breakpoint-wise
	 * @param closeBP1
	 * @param closeBP2
	 * @return
	 */
	public static SignatureLinkage createCloseBreakPoint(int closeBP1, int closeBP2){
		// find the order...
		try{
			// Equal indices fall through to the swapped call, which yields index1 == index2.
			if(closeBP1<closeBP2){
				return new SignatureLinkage(closeBP1, closeBP2, 
						LinkageEvidence.CLOSE_BREAKPOINTS,  // evidence
						false, // no reversed pair
						1,
						null
				);
			} 
		}catch(IllegalArgumentException e){//NOPMD
			// The constructor's IllegalArgumentException propagates unchanged.
			throw e;
		}
		
		return new SignatureLinkage(closeBP2, closeBP1, // swapped to keep the order
				LinkageEvidence.CLOSE_BREAKPOINTS,  // evidence
				false, // no reversed pair
				1,
				null
		);
	}
	/**
	 * creates a cross mapped pair
	 * 
	 * @param index1 must differ from index2
	 * @param index2
	 * @param reversed is the pair forward/reverse or forward/forward
	 * @param mappingScore
	 */
	public static SignatureLinkage createCrossMapped(int index1,
			int index2,
			Boolean reversed,
			double mappingScore){
		try{
			if(index1==index2){
				throw new IllegalArgumentException("Crossmapped linkages can't be between the same breakpoint");
			}
		}catch(IllegalArgumentException e){//NOPMD
			throw e;
		}
		
		// snap to order
		try{
			if(index1<index2){
				return new SignatureLinkage(index1, index2, 
						LinkageEvidence.CROSS_MAP,  // 1 - 2 in order
						reversed,
						1,
						CreateList.of(mappingScore)
				);
			}
		}catch(IllegalArgumentException e){//NOPMD
			throw e;
		}
		
		// The arguments are swapped so the constructor's index1 <= index2 rule holds.
		return new SignatureLinkage(index2, index1, // 2 - 1 not ordered
				LinkageEvidence.CROSS_MAP,
				reversed,
				1,
				CreateList.of(mappingScore)
		);
	}
	
	/**
	 * the passed linkages must be linking the same breakpoint if not, an exception will be thrown.
	 * this method merges the two linkages, and creates a new linkage as result.
	 * @param a first linkage
	 * @param b last linkage
	 * @return
	 */
	public static SignatureLinkage createMergedSame(SignatureLinkage a, SignatureLinkage b) {
		try{
			// The result takes indices, evidence and reversed from a. Counts add. Scores are
			// concatenated a then b, and stay null only if both inputs are null.
			if(a.isLinkSameBreakpoints(b)){
				List<Double> newList=null;
				if(a.mappingScores!=null
				   || b.mappingScores!=null){
					// one or two are crossmapped
					newList=CreateList.of();
					if(a.mappingScores!=null){
						newList.addAll(a.mappingScores);
					}
					if(b.mappingScores!=null){
						newList.addAll(b.mappingScores);
					}
				}
				SignatureLinkage result=new SignatureLinkage(
						a.index1,a.index2,
						a.evidence,a.reversed,
						a.count+b.count,
						newList
				);
				return result;
			} else {
				throw new IllegalArgumentException("Linkages are not linking the same breakpoints");
			}
		}catch(IllegalArgumentException e){//NOPMD
			throw e;
		}
		
	}
	
	/**
	 * @param index1
	 * @param index2
	 * @param evidence
	 * @param reversed
	 * @param count
	 * @param mappingScores null or non-null depending of evidence
	 */
	private SignatureLinkage(
			int index1, 
			int index2, 
			LinkageEvidence evidence,
			boolean reversed,
			int count,
			List<Double> mappingScores) {
		// Invariant: index1 <= index2. Equality is allowed only through self-mapped links.
		if (index2 < index1){
			throw new IllegalArgumentException("First index should be smaller than second index");
		}
		this.index1 = index1;
		this.index2 = index2;
		this.evidence = evidence;
		this.reversed = reversed;
		this.count = count;
		this.mappingScores=mappingScores;
	}
	
	/**
	 * sort order
	 */
	@Override
	public int compareTo(SignatureLinkage sl) {
		// Ordering uses index1, then index2, then evidence. reversed and count take no part, so
		// links differing only there compare as 0.
		int comparison = index1 - sl.index1;
		if (comparison == 0) {
			comparison = index2 - sl.index2;
		}
		if (comparison == 0) {
			comparison = evidence.ordinal() - sl.evidence.ordinal();
		}
		return comparison;
	}
	
	@Override
	public String toString() {
		return "SignatureLinkage [index1=" + index1 + ", index2=" + index2
				+ ", count=" + count + ", evidence=" + evidence + ", reversed="
				+ reversed + "]";
	}

	/**
	 * mappingScores is left out, consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + count;
		result = prime * result + ((evidence == null) ? 0 : evidence.hashCode());
		result = prime * result + index1;
		result = prime * result + index2;
		result = prime * result + (reversed ? 1231 : 1237);
		return result;
	}
	
	/**
	 * Equality needs the same count, evidence, indices and reversed flag. Mapping scores are not
	 * compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		SignatureLinkage other = (SignatureLinkage) obj;
		if (count != other.count)
			return false;
		if (evidence != other.evidence)
			return false;
		if (index1 != other.index1)
			return false;
		if (index2 != other.index2)
			return false;
		if (reversed != other.reversed)
			return false;
		return true;
	}

	public int getIndex1() {
		return index1;
	}

	public int getIndex2() {
		return index2;
	}

	public int getCount() {
		return count;
	}

	public LinkageEvidence getEvidence() {
		return evidence;
	}

	public boolean isReversed() {
		return reversed;
	}
	
	/**
	 * return true if the link is linking the same breakpoints.
	 * this does not depend on the evidence that produced the linkage
	 * @param sl
	 * @return
	 */
	public boolean isLinkSameBreakpoints(SignatureLinkage sl){
		try{
			// Evidence and count are ignored, so links from different sources can be merged.
			return index1 == sl.index1 && index2 == sl.index2 && reversed==sl.reversed;
		}catch(IllegalArgumentException e){//NOPMD
			throw e;
		}
	}

	/**
	 * if linkage is cross mapped, these
	 * scores tell how much is mapped.
	 * else the list will be null
	 * 
	 * @return
	 */
	public List<Double> getMappingScores() {
		// Returns the stored list itself, or null when no input was cross mapped.
		return mappingScores;
	}
}
