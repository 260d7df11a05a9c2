/*
 * Fills in segment assignments of clonotypes from other clonotypes with the same chain and
 * identical CDR3 bytes. The public method groups clonotypes by that key, then runs the private
 * overload on each group of two or more. The overload selects candidates that have an ambiguous
 * segment type (more than one id) or no C segment. It collects donors from the group whose segment
 * lists are compatible with the candidate for every segment type. Then it proposes the shortest
 * donor list per type, unless the donors disagree. Corrections are only reported through the
 * callback's CorrectionReceiver; this code reads clonotypes through getters and never writes to
 * them itself.
 */
package com.zalvevio.genomics.base.immune.correct;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.MapOfSets;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.genomics.base.immune.correct.ClonotypeCorrector;
import com.zalvevio.api.genomics.base.immune.correct.ClonotypeCorrectorCallback;
import com.zalvevio.api.genomics.base.immune.correct.ClonotypeCorrectorInput;
import com.zalvevio.api.genomics.base.immune.correct.CorrectableClonotype;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.SegmentId;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ClonotypeCorrectorImpl implements ClonotypeCorrector {

    @Override
    public void correctClonotypes(ClonotypeCorrectorInput input) {
        boolean correctAmbiguousSegments = input.isCorrectAmbiguousSegments();
        boolean correctMissingC = input.isCorrectMissingC();
        Collection<? extends CorrectableClonotype> clonotypes = input.getClonotypes();
        // Groups by GroupKey, which compares CDR3 bytes by content, so separate arrays with equal
        // bytes land in one group.
        MapOfLists<GroupKey, CorrectableClonotype> grouped = MapOfLists.createEmpty();
        
        Activity activity = input.getActivity();
        
        activity.setCurrentActivity("Grouping clonotypes");
        for (CorrectableClonotype clonotype : clonotypes) {
            GroupKey key = new GroupKey(clonotype.getChain(), clonotype.getCdr3Bytes());
            grouped.add(key, clonotype);
        }
        
        activity.setCurrentActivity("Correcting clonotypes");
        Map<GroupKey, List<CorrectableClonotype>> map = grouped.asMap();
        ClonotypeCorrectorCallback callback = input.getCallback();
        int index=0;
        for (List<CorrectableClonotype> inGroup : map.values()) {
            // A singleton group has no donor and is skipped, but it still counts toward progress.
            if (inGroup.size()>1) {
                correctClonotypes(
                        inGroup, 
                        callback,
                        correctAmbiguousSegments,
                        correctMissingC
                );
            }
            // Progress is reported per group as done over total, for example 3 of 10 groups.
            activity.setProgress(++index, map.size());
        }
    }

    private void correctClonotypes(Collection<? extends CorrectableClonotype> inGroup, ClonotypeCorrectorCallback callback,boolean correctAmbiguousSegments, boolean correctMissingC) {
        Collection<CorrectableClonotype> havingAmbSegments;
        if (correctAmbiguousSegments) {
            havingAmbSegments = new ArrayList<>();
            for (CorrectableClonotype clonotype : inGroup) {
                boolean hasAmbiguous = false;
                // Ambiguous means some segment type has more than one id; a single id or an empty
                // list does not count.
                for (SegmentType segmentType : SegmentType.values()) {
                    List<? extends SegmentId> segmentIds = clonotype.getSegmentIds(segmentType);
                    if (segmentIds.size()>1) {
                        hasAmbiguous = true;
                        break;
                    }
                }
                if (hasAmbiguous) {
                    havingAmbSegments.add(clonotype);
                }
            }
        } else {
            // When a correction kind is switched off, an empty collection stands in so the union
            // below adds nothing from it.
            havingAmbSegments = Collections.emptySet();
        }
        
        Collection<CorrectableClonotype> havingMissingCs;
        if (correctMissingC) {
            havingMissingCs = new ArrayList<>();
            for (CorrectableClonotype clonotype : inGroup) {
                List<? extends SegmentId> cSegments = clonotype.getSegmentIds(SegmentType.C);
                if (cSegments.isEmpty()) {
                    havingMissingCs.add(clonotype);
                }
            }
        } else {
            havingMissingCs = Collections.emptySet();
        }
        
        // Nothing in this group needs correcting, so donor search is skipped entirely.
        if (havingAmbSegments.isEmpty() && havingMissingCs.isEmpty()) {
            return;
        }
        
        
        // The set merges both lists so a clonotype that is ambiguous and also lacks C is handled
        // once. It keeps insertion order, ambiguous ones first.
        Set<CorrectableClonotype> correctableCandidates = new LinkedHashSet<>();
        correctableCandidates.addAll(havingAmbSegments);
        correctableCandidates.addAll(havingMissingCs);
        
        for (CorrectableClonotype correctableCandidate : correctableCandidates) {
            List<CorrectableClonotype> canPossiblyBeCorrectedWith = new ArrayList<>();
            for (CorrectableClonotype fellowGroupMember : inGroup) {
                // Reference comparison excludes the candidate itself as its own donor.
                if (correctableCandidate==fellowGroupMember) {
                    continue;
                }
                boolean canPossiblyByCorrected = true;
                // A donor qualifies only if every segment type is compatible. An empty list is
                // contained in any list, so a missing segment never disqualifies. For example,
                // [V1,V2] and [V1] are compatible; [V1,V2] and [V3] are not.
                for (SegmentType segmentType : SegmentType.values()) {
                    List<? extends SegmentId> correctableSegmentIds = correctableCandidate.getSegmentIds(segmentType);
                    List<? extends SegmentId> correctingSegmentIds = fellowGroupMember.getSegmentIds(segmentType);
                    if (!areCompatible(correctableSegmentIds, correctingSegmentIds)) {
                        canPossiblyByCorrected = false;
                        break;
                    }
                }
                if (canPossiblyByCorrected) {
                    canPossiblyBeCorrectedWith.add(fellowGroupMember);
                }
            }
            if (canPossiblyBeCorrectedWith.size()>0) {
                // Collects, for each segment type, the distinct non-empty id lists offered by the
                // qualifying donors; donors with equal lists contribute one entry.
                MapOfSets<SegmentType, List<? extends SegmentId>> perSegmentTypeCandidateSegmentIds = MapOfSets.createEmpty();
                for (CorrectableClonotype correctingCandidate : canPossiblyBeCorrectedWith) {
                    for (SegmentType segmentType : SegmentType.values()) {
                        List<? extends SegmentId> segmentIds = correctingCandidate.getSegmentIds(segmentType);
                        if (segmentIds.size()>0) {
                            perSegmentTypeCandidateSegmentIds.add(segmentType, segmentIds);
                        }
                    }
                }
                
                // A segment type is marked incompatible when the donors' distinct lists are not
                // pairwise nested, for example [J1] and [J2]. That type is then left unchanged for
                // this candidate.
                EnumSet<SegmentType> incompatibleSegmentTypes = EnumSet.noneOf(SegmentType.class);
                for (SegmentType segmentType : SegmentType.values()) {
                    boolean areAllCompatible = true;
                    Set<List<? extends SegmentId>> allCandidateSegmentIds = perSegmentTypeCandidateSegmentIds.get(segmentType);
                    if (allCandidateSegmentIds.size()>1 && !areAllCompatible(allCandidateSegmentIds)) {
                        areAllCompatible = false;
                    }
                    if (!areAllCompatible) {
                        incompatibleSegmentTypes.add(segmentType);
                    }
                }
                
                Collection<Pair<SegmentType, List<? extends SegmentId>>> segmentTypeAndCorrectingSegments = new ArrayList<>();
                if (correctAmbiguousSegments) {
                    
                    for (SegmentType segmentType : SegmentType.getAll()) {
                        if (incompatibleSegmentTypes.contains(segmentType)) {
                            continue;
                        }
                        
                        List<? extends SegmentId> currentSegmentIds = correctableCandidate.getSegmentIds(segmentType);
                        // Only types where the candidate itself has several ids are narrowed here.
                        if (currentSegmentIds.size()<=1) {
                            continue;
                        }
                        Set<List<? extends SegmentId>> candidateSegmentIds = perSegmentTypeCandidateSegmentIds.get(segmentType);
                        if (candidateSegmentIds.isEmpty()) {
                            continue;
                        }
                        // Donor lists for this type are pairwise nested after the check above, so
                        // the shortest is the most specific. For equal lengths, whichever the set
                        // yields first is taken.
                        List<? extends SegmentId> leastAmbiguous = Collections.min(candidateSegmentIds, Comparator.comparingInt(List::size));
                        // Replaces only when the donor list is strictly shorter. With current ids
                        // [V1,V2,V3], a shortest donor list of [V1] is proposed, while [V1,V2,V3]
                        // is skipped.
                        if (leastAmbiguous.size()>=currentSegmentIds.size()) {
                            continue;
                        }
                        segmentTypeAndCorrectingSegments.add(Pair.of(segmentType, leastAmbiguous));
                    }
                   
                }
                
                // The C fill runs even when ambiguous correction is off, and only when the
                // candidate has no C and the donors do not disagree on C.
                if (correctMissingC && !incompatibleSegmentTypes.contains(SegmentType.C)) {
                    List<? extends SegmentId> currentCs = correctableCandidate.getSegmentIds(SegmentType.C);
                    if (currentCs.isEmpty()) {
                        Set<List<? extends SegmentId>> candidateSegmentIds = perSegmentTypeCandidateSegmentIds.get(SegmentType.C);
                        // No C to copy: keep any ambiguous-segment corrections found above
                        if (!candidateSegmentIds.isEmpty()) {
                            List<? extends SegmentId> leastAmbiguous = Collections.min(candidateSegmentIds, Comparator.comparingInt(List::size));
                            segmentTypeAndCorrectingSegments.add(Pair.of(SegmentType.C, leastAmbiguous));
                        }
                    }
                }
                
                // The callback is engaged only when there is at least one change, in the order
                // beginCorrection, forClonotype, one setSegmentIds per type, then endCorrection.
                if (segmentTypeAndCorrectingSegments.size()>0) {
                    ClonotypeCorrectorCallback.CorrectionReceiver correctionReceiver = callback.beginCorrection();
                    correctionReceiver.forClonotype(correctableCandidate);
                    for (Pair<SegmentType, List<? extends SegmentId>> pair : segmentTypeAndCorrectingSegments) {
                        SegmentType segmentType = pair.left();
                        List<? extends SegmentId> segmentIds = pair.right();
                        correctionReceiver.setSegmentIds(segmentType, segmentIds);
                    }
                    correctionReceiver.endCorrection();
                }
                
            }
            
        }
    }

    /**
     * Checks every pair i<j, so the cost grows with the square of the number of lists. Zero or one
     * list gives true.
     */
    private static boolean areAllCompatible(Collection<List<? extends SegmentId>> allSegmentIds) {
        List<List<? extends SegmentId>> asList = new ArrayList<>(allSegmentIds);
        for (int i=0;i<asList.size();i++) {
            List<? extends SegmentId> lhs = asList.get(i);
            for (int j=i+1;j<asList.size();j++) {
                List<? extends SegmentId> rhs = asList.get(j);
                if (!areCompatible(lhs, rhs)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean areCompatible(List<? extends SegmentId> lhs, List<? extends SegmentId> rhs) {
        // Compatible means one list contains all ids of the other; order and repeats are ignored
        // by containsAll, and two empty lists are compatible.
        return lhs.containsAll(rhs) || rhs.containsAll(lhs);
    }
    
    /**
     * Hash key for grouping that pairs a chain with CDR3 bytes. The arrays are compared by content
     * because an array's own equals and hashCode use identity.
     */
    private static class GroupKey {
        
        private final Chain chain;
        private final byte[] cdr3Bytes;
        
        public GroupKey(Chain chain, byte[] cdr3Bytes) {
            this.chain = chain;
            this.cdr3Bytes = cdr3Bytes;
        }

        @Override
        public int hashCode() {
            // Hashes the array's content so equal keys built from different arrays hash alike,
            // matching equals.
            return Objects.hash(
                    chain,
                    Arrays.hashCode(cdr3Bytes)
            );
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof GroupKey that)) {
                return false;
            }
            // Chains are compared with !=, that is, by reference.
            if (this.chain!=that.chain) {
                return false;
            }
            if (!Arrays.equals(this.cdr3Bytes, that.cdr3Bytes)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            // Renders as the chain, a colon, and the CDR3 bytes converted to DNA text.
            return chain + ": " + AlphabetTools.convertDnaToString(cdr3Bytes);
        }
        
    }
    
}
