/*
 * Records evidence that two breakpoints, identified by integer indices, belong together, along
 * with how many observations support the link. The static factories build each evidence kind with
 * the smaller index first, which the constructor enforces. createMergedSame folds two linkages of
 * the same pair into one with a summed count and concatenated scores. compareTo sorts by the index
 * pair and then by evidence kind.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.util.CreateList;

import java.util.List;

public class SignatureLinkage implements Comparable<SignatureLinkage> {

    /**
     * Declaration order matters because compareTo uses the ordinal, so for the same pair CROSS_MAP
     * sorts before CLOSE_BREAKPOINTS, which sorts before SELF_MAPPED.
     */
    public enum LinkageEvidence {
        CROSS_MAP,
        CLOSE_BREAKPOINTS,
        SELF_MAPPED;
    }
    private final int index1;
    private final int index2;
    /**
     * Number of single observations folded into this linkage; each factory starts it at 1 and
     * merging adds the counts.
     */
    private final int count;
    /**
     * Scores of the cross-mapped observations; null for self-mapped and close-breakpoint linkages
     * unless they are merged with a linkage that has scores.
     */
    private final List<Double> mappingScores;
    private final LinkageEvidence evidence;
    private final boolean reversed;

    private SignatureLinkage(int index1, int index2, LinkageEvidence evidence, boolean reversed, int count, List<Double> mappingScores) {
        super();
        // Every instance keeps index1 <= index2; equal indices are allowed here.
        if (index2 < index1) {
            throw new IllegalArgumentException("First index should be smaller than second index");
        }
        this.index1 = index1;
        this.index2 = index2;
        this.evidence = evidence;
        this.reversed = reversed;
        this.count = count;
        this.mappingScores = mappingScores;
    }

    public static SignatureLinkage createSelfMapped(int index){
    	return new SignatureLinkage(index, index, LinkageEvidence.SELF_MAPPED, false, 1, null);
    }

    /**
     * The order is normalized, so (7, 3) and (3, 7) build the same linkage.
     */
    public static SignatureLinkage createCloseBreakPoint(int index1, int index2) {
        if (index1 < index2) {
            return new SignatureLinkage(index1, index2, LinkageEvidence.CLOSE_BREAKPOINTS, false, 1, null);
        } else {
            return new SignatureLinkage(index2, index1, LinkageEvidence.CLOSE_BREAKPOINTS, false, 1, null);
        }
    }

    public static SignatureLinkage createCrossMapped(int index1, int index2, Boolean reversed, double score) {
        // Rejects a link from a breakpoint to itself; otherwise it orders the pair and starts the
        // score list with this one score.
        if (index1 == index2) {
            throw new IllegalArgumentException("Crossmapped linkages can't be between the same breakpoint");
        }
        if (index1 < index2) {
            return new SignatureLinkage(index1, index2, LinkageEvidence.CROSS_MAP, reversed, 1, CreateList.of(score));
        } else {
            return new SignatureLinkage(index2, index1, LinkageEvidence.CROSS_MAP, reversed, 1, CreateList.of(score));
        }
    }

    /**
     * Accepts only linkages with the same index pair and reversed flag, ignores evidence, and
     * keeps linkage1's evidence. For example, cross-maps (3, 7) with score 0.8 and (7, 3) with
     * score 0.6 merge into (3, 7) with count 2 and scores [0.8, 0.6]. The score list is null only
     * when both inputs have none.
     */
    public static SignatureLinkage createMergedSame(SignatureLinkage linkage1, SignatureLinkage linkage2) {
        if (linkage1.isLinkSameBreakpoints(linkage2)) {
        	List<Double> mappingScores;
        	if(linkage1.mappingScores == null && linkage2.mappingScores == null){
        		mappingScores = null;
        	} else{
        		mappingScores = CreateList.of();
        		if(linkage1.mappingScores != null){
        			mappingScores.addAll(linkage1.mappingScores);
        		}
        		if(linkage2.mappingScores != null){
        			mappingScores.addAll(linkage2.mappingScores);
        		}
        	}
            return new SignatureLinkage(linkage1.index1, linkage1.index2, linkage1.evidence,
                    linkage1.reversed, (linkage1.count + linkage2.count), mappingScores);
        } else {
            throw new IllegalArgumentException("Linkages are not linking the same breakpoints");
        }
    }

    /**
     * Ignores count, reversed and scores, so two linkages can compare as 0 while equals is false.
     */
    @Override
    public int compareTo(SignatureLinkage o) {
        int c = index1 - o.index1;
        if (c == 0) {
            c = index2 - o.index2;
        }
        if (c == 0) {
            c = evidence.ordinal() - o.evidence.ordinal();
        }
        return c;
    }

    @Override
    public String toString() {
        return "SignatureLinkage [index1=" + index1 + ", index2=" + index2 + ", count=" + count + ", evidence=" + evidence + ", reversed=" + reversed + "]";
    }

    /**
     * equals and hashCode cover count, evidence, both indices and reversed, but not the mapping
     * scores.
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

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SignatureLinkage other = (SignatureLinkage) obj;
        if (count != other.count) {
            return false;
        }
        if (evidence != other.evidence) {
            return false;
        }
        if (index1 != other.index1) {
            return false;
        }
        if (index2 != other.index2) {
            return false;
        }
        if (reversed != other.reversed) {
            return false;
        }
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
     * Unlike equals, this ignores evidence and count and checks only the pair and the orientation.
     */
    public boolean isLinkSameBreakpoints(SignatureLinkage other) {
        return this.index1 == other.index1 && this.index2 == other.index2 && this.reversed == other.reversed;
    }

	public List<Double> getMappingScores() {
		return mappingScores;
	}
}
