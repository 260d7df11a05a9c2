/*
 * Collects, per nested iterate chain, the files found under each chain of group levels, checks
 * that every chain yields the same groups, files and join groups, and turns the first chain's
 * groups into input groupings with their files. Callers run beginIterateChain, addFileInGroup for
 * each file and then endIterateChain, once per chain, and call finish last. The first chain to end
 * is kept as the reference; each later chain is compared against it and then dropped. Level lists
 * are keyed by group names only, so when files of one group carry different auxiliary values,
 * those values are narrowed to the ones in common and the group is not split.
 */
package com.zalvevio.progene.base.workflow.control.importer;

import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.AuxiliaryGroupings;
import com.zalvevio.progene.base.workflow.control.iterateunit.AbstractGroupValue;
import com.zalvevio.progene.base.workflow.control.iterateunit.AuxiliaryGroupingUtils;
import com.zalvevio.progene.base.workflow.control.util.CompensateForExplodedInnerComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

class NamedInputGroupingBuilder {
    /**
     * Used for its element name in error messages and passed to each NamedInputGrouping built in
     * finish.
     */
    private final DownstreamElement iterateElement;
    // groups of the first iterate chain, used to build the result
    private FilesPerLevelMap forFirst;
    // report errors if last does not agree with first
    private FilesPerLevelMap forCurrent;

    public NamedInputGroupingBuilder(DownstreamElement iterateElement) {
        this.iterateElement = iterateElement;
    }

    /**
     * Starts a fresh map for this chain; every level list added to the chain must have exactly
     * depth entries, or putFile throws IllegalArgumentException.
     */
    public void beginIterateChain(int depth){
        forCurrent = new FilesPerLevelMap(depth);
    }

    /**
     * The first chain to end becomes the reference and is never replaced, and forCurrent keeps
     * pointing at that same map until the next beginIterateChain. Each later chain must match the
     * reference or an AutomaticImportRewriteException is thrown.
     */
    public void endIterateChain() throws AutomaticImportRewriteException {
        if(forFirst == null){
            forFirst = forCurrent;
        }else{
            // checkEquivalent always treats the deeper map as lhs, so the two calls differ only
            // when depths are equal; then each side's groups are looked up in the other, which
            // catches a group missing from either chain.
            checkEquivalent(forFirst, forCurrent);
            checkEquivalent(forCurrent, forFirst);
            forCurrent = null;
        }
    }

    /**
     * Needs beginIterateChain first, since forCurrent is null before the first chain. If a file
     * with the same group names was already added in this chain, the join groups of both level
     * lists must agree level by level before the file is stored.
     */
    public void addFileInGroup(List<NamedInputGrouping.PerLevel> forLevels, ClcFileUrl file){
        List<NamedInputGrouping.PerLevel> existing = forCurrent.getExistingSameLevelsIfExist(forLevels);
        if(existing != null){
            checkUniqueness(forLevels, existing);
        }
        forCurrent.putFile(forLevels, file);
    }

    /**
     * Builds the result from the first chain alone, since later chains had to match it; throws
     * IllegalStateException if no chain has ended.
     */
    public Collection<InputGroupingAndFiles> finish(){
        if(forFirst == null){
            throw new IllegalStateException("Nothing underneath " + iterateElement.getElementName());
        }
        // Level lists in first-seen order, with auxiliary values narrowed wherever files of a
        // group disagreed.
        Collection<List<NamedInputGrouping.PerLevel>> explodedOrder = forFirst.getForAllLevelsResolveAmbiguousAuxiliary();
        List<List<NamedInputGrouping.PerLevel>> unexplodedOrder = new ArrayList<>(explodedOrder);
        // Sorts a copy by group names; the comparator is built from the first-seen order, and the
        // actual ordering rule comes from CompensateForExplodedInnerComparator.
        Collections.sort(unexplodedOrder, new PerLevelCompensateForExplodedComparator(explodedOrder));
        Collection<InputGroupingAndFiles> result = new ArrayList<>(unexplodedOrder.size());
        for(List<NamedInputGrouping.PerLevel> forLevels : unexplodedOrder){
            NamedInputGrouping inputGrouping = new NamedInputGrouping(forLevels, iterateElement);
            // The resolved levels still find the files, because keys compare group names only and
            // ignore the narrowed auxiliary values.
            List<ClcFileUrl> files = forFirst.getFiles(forLevels);
            result.add(new InputGroupingAndFiles(inputGrouping, files));
        }
        return result;
    }

    /**
     * Rolls the deeper map up to the shallower depth and requires every rolled-up group to exist
     * in the shallower map with the same set of files and equivalent join groups. Example: lhs at
     * depth 2 holds [A,X] with f1 and [A,Y] with f2, and rhs at depth 1 holds [A] with f1,f2; both
     * lhs entries truncate to key [A], pool f1,f2 and match.
     */
    private void checkEquivalent(FilesPerLevelMap one, FilesPerLevelMap other) throws AutomaticImportRewriteException {
        final FilesPerLevelMap lhs;
        final FilesPerLevelMap rhs;
        if(one.getDepth() < other.getDepth()){
            lhs = other;
            rhs = one;
        }else{
            lhs = one;
            rhs = other;
        }
        final int rhsDepth = rhs.getDepth();
        // Insertion-ordered, so an error reports the first mismatching group in lhs order; lhs
        // entries that share their first rhsDepth group names pool their files here.
        Map<PerLevelNestingKey, List<ClcFileUrl>> lhsAtCommonDepthToFiles = new LinkedHashMap<>();
        Collection<List<NamedInputGrouping.PerLevel>> forAllLevels = lhs.getForAllLevels();
        for(List<NamedInputGrouping.PerLevel> lhsLevelsFullDepth : forAllLevels){
            List<ClcFileUrl> files = lhs.getFiles(lhsLevelsFullDepth);
            // A subList view of the first rhsDepth levels; at equal depths it is the whole list.
            List<NamedInputGrouping.PerLevel> levelsCommonDepth = lhsLevelsFullDepth.subList(0, rhsDepth);
            PerLevelNestingKey key = new PerLevelNestingKey(levelsCommonDepth);
            List<ClcFileUrl> soFar = lhsAtCommonDepthToFiles.get(key);
            if(soFar == null){
                soFar = new ArrayList<>();
                lhsAtCommonDepthToFiles.put(key, soFar);
            }
            soFar.addAll(files);
        }
        for(Map.Entry<PerLevelNestingKey, List<ClcFileUrl>> entry : lhsAtCommonDepthToFiles.entrySet()){
            PerLevelNestingKey key = entry.getKey();
            List<NamedInputGrouping.PerLevel> lhsLevels = key.getForLevels();
            // Gives rhs's first-stored levels for these group names, or null if rhs never saw
            // them.
            List<NamedInputGrouping.PerLevel> rhsLevels = rhs.getExistingSameLevelsIfExist(lhsLevels);
            if(rhsLevels == null){
                List<String> lhsGroupNames = getGroupNames(lhsLevels);
                String msg = "Different groups in nested iterations under " + iterateElement.getElementName()
                        + ": " + NamedInputGrouping.joinGroupNames(lhsGroupNames) + " is not in all";
                throw new AutomaticImportRewriteException(msg);
            }
            List<ClcFileUrl> lhsFiles = entry.getValue();
            List<ClcFileUrl> rhsFiles = rhs.getFiles(rhsLevels);
            // Compares as sets: order and repeats are ignored, so [f1, f1, f2] matches [f2, f1].
            if(lhsFiles.containsAll(rhsFiles) && rhsFiles.containsAll(lhsFiles)){
                // The files agree, so the join groups of the two level lists must agree as well.
                checkUniqueness(lhsLevels, rhsLevels);
            }else{
                List<String> groupNames = getGroupNames(lhsLevels);
                StringBuilder sb = new StringBuilder();
                sb.append("Different input in same group in nested iterations under ");
                sb.append(iterateElement.getElementName()).append(" for grouping ")
                        .append(NamedInputGrouping.joinGroupNames(groupNames));
                sb.append(": ");
                Collection<String> lhsFilesNotInRhs = new ArrayList<>();
                for(ClcFileUrl lhsFile : lhsFiles){
                    if(!rhsFiles.contains(lhsFile)){
                        lhsFilesNotInRhs.add(lhsFile.getName());
                    }
                }
                Collection<String> rhsFilesNotInLhs = new ArrayList<>();
                for(ClcFileUrl rhsFile : rhsFiles){
                    if(!lhsFiles.contains(rhsFile)){
                        rhsFilesNotInLhs.add(rhsFile.getName());
                    }
                }
                // Files are named for both sides when each has extras, otherwise only for the side
                // that has them; at least one side is non-empty here because the set check failed.
                if(lhsFilesNotInRhs.size() > 0 && rhsFilesNotInLhs.size() > 0){
                    sb.append(StringUtils.join(lhsFilesNotInRhs, ", ")).append(" present only in one and ");
                    sb.append(StringUtils.join(rhsFilesNotInLhs, ", ")).append(" only in the other");
                }else{
                    if(lhsFilesNotInRhs.size() > 0){
                        sb.append(StringUtils.join(lhsFilesNotInRhs, ", "));
                    }else{
                        sb.append(StringUtils.join(rhsFilesNotInLhs, ", "));
                    }
                    sb.append(" present only in one");
                }
                String msg = sb.toString();
                throw new AutomaticImportRewriteException(msg);
            }
        }
    }

    /**
     * Only delegates to the join-group comparison; auxiliary values are not compared.
     */
    private void checkUniqueness(List<NamedInputGrouping.PerLevel> lhs, List<NamedInputGrouping.PerLevel> rhs) throws AutomaticImportRewriteException {
        checkSameJoinColumns(lhs, rhs);
    }

    /**
     * Walks both level lists in parallel. Callers pass lists found under the same name key, so the
     * lengths are equal. At each level the join groups must match in count and then, position by
     * position, by isEquivalentTo.
     */
    private void checkSameJoinColumns(List<NamedInputGrouping.PerLevel> lhs, List<NamedInputGrouping.PerLevel> rhs) throws AutomaticImportRewriteException {
        for(int i = 0; i < lhs.size(); i++){
            NamedInputGrouping.PerLevel lhsPerLevel = lhs.get(i);
            NamedInputGrouping.PerLevel rhsPerLevel = rhs.get(i);
            List<NamedInputGrouping.NamedInputJoinGroup> lhsJoinGroups = lhsPerLevel.getJoinGroups();
            List<NamedInputGrouping.NamedInputJoinGroup> rhsJoinGroups = rhsPerLevel.getJoinGroups();
            if(lhsJoinGroups.size() != rhsJoinGroups.size()){
                String msg = "Got different number of join-groups at " + lhsPerLevel.getGroupName() + ": " + lhsJoinGroups.size() + " vs " + rhsJoinGroups.size();
                throw new AutomaticImportRewriteException(msg);
            }
            for(int j = 0; j < lhsJoinGroups.size(); j++){
                NamedInputGrouping.NamedInputJoinGroup lhsJoinGroup = lhsJoinGroups.get(j);
                NamedInputGrouping.NamedInputJoinGroup rhsJoinGroup = rhsJoinGroups.get(j);
                if(!lhsJoinGroup.isEquivalentTo(rhsJoinGroup)){
                    String mgs = "Ambiguous joins for " + lhsPerLevel.getGroupName() + ": " +
                            lhsJoinGroup.getJoinGroupName() + " vs " + rhsJoinGroup.getJoinGroupName();
                    throw new AutomaticImportRewriteException(mgs);
                }
            }
        }
    }

    /**
     * Projects levels to their group names, in order, for keys, messages and sorting.
     */
    private static List<String> getGroupNames(List<NamedInputGrouping.PerLevel> perLevels){
        List<String> result = new ArrayList<>(perLevels.size());
        for(NamedInputGrouping.PerLevel perLevel : perLevels){
            result.add(perLevel.getGroupName());
        }
        return result;
    }

    /**
     * Map key over a list of levels that compares and hashes only their group names, in order, so
     * levels that differ only in join groups or auxiliary values share one key. The list is held
     * as given.
     */
    private static class PerLevelNestingKey {
        private final List<NamedInputGrouping.PerLevel> forLevels;

        public PerLevelNestingKey(List<NamedInputGrouping.PerLevel> forLevels){
            this.forLevels = forLevels;
        }

        public List<NamedInputGrouping.PerLevel> getForLevels(){
            return forLevels;
        }

        @Override
        public int hashCode(){
            // Hashes the same group names that equals compares, in the same order, so hashCode
            // stays consistent with equals.
            HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
            for(NamedInputGrouping.PerLevel perLevel : forLevels){
                hashCodeBuilder.append(perLevel.getGroupName());
            }
            return hashCodeBuilder.toHashCode();
        }

        @Override
        public boolean equals(Object obj){
            if(obj instanceof PerLevelNestingKey) {
                PerLevelNestingKey that = (PerLevelNestingKey)obj;
                List<NamedInputGrouping.PerLevel> thatPerLevels = that.forLevels;
                if(this.forLevels.size() != thatPerLevels.size()){
                    return false;
                }
                for(int i = 0; i < this.forLevels.size(); i++){
                    NamedInputGrouping.PerLevel lhs = this.forLevels.get(i);
                    NamedInputGrouping.PerLevel rhs = thatPerLevels.get(i);
                    if(!lhs.getGroupName().equals(rhs.getGroupName())){
                        return false;
                    }
                }
                return true;
            }else{
                return false;
            }
        }

        @Override
        public String toString(){
            return forLevels.toString();
        }
    }

    /**
     * Per-chain store of files and level lists keyed by group names, with a fixed depth for every
     * key.
     */
    private static class FilesPerLevelMap {
        private final int depth;
        // files indexed by the group-names of the PerLevels
        private final Map<PerLevelNestingKey, List<ClcFileUrl>> keyToFiles = new HashMap<>();
        /**
         * Insertion-ordered, so both getForAllLevels variants return groups in first-seen order;
         * each key holds one holder per level.
         */
        private final Map<PerLevelNestingKey, List<PerLevelHolder>> keyToPerLevels = new LinkedHashMap<>();

        public FilesPerLevelMap(int depth){
            this.depth = depth;
        }

        public int getDepth(){
            return depth;
        }

        /**
         * The file is appended even if the list already holds it for this key.
         */
        public void putFile(List<NamedInputGrouping.PerLevel> forLevels, ClcFileUrl file) {
            if(depth != forLevels.size()){
                throw new IllegalArgumentException("Unexpected depth " + forLevels.size() + " - expected " + depth);
            }
            PerLevelNestingKey key = new PerLevelNestingKey(forLevels);
            List<ClcFileUrl> files = keyToFiles.get(key);
            if(files == null){
                files = new ArrayList<>();
                keyToFiles.put(key, files);
            }
            files.add(file);
            // accept mismatching auxiliary columns, keeping only the values in common
            List<PerLevelHolder> existingPerLevelHolders = keyToPerLevels.get(key);
            if(existingPerLevelHolders != null){
                // Equal keys have equal sizes, so holders and incoming levels line up by index.
                for (int i = 0; i < existingPerLevelHolders.size(); i++) {
                    PerLevelHolder perLevelHolder = existingPerLevelHolders.get(i);
                    NamedInputGrouping.PerLevel incoming = forLevels.get(i);
                    perLevelHolder.mergeWith(incoming);
                }
            }else{
                List<PerLevelHolder> newPerLevelHolders = new ArrayList<>(forLevels.size());
                for(NamedInputGrouping.PerLevel forLevel : forLevels){
                    newPerLevelHolders.add(new PerLevelHolder(forLevel));
                }
                keyToPerLevels.put(key, newPerLevelHolders);
            }
        }

        /**
         * Returns the levels as first stored, without the narrowed auxiliary values, or null when
         * these group names are new to the map.
         */
        public List<NamedInputGrouping.PerLevel> getExistingSameLevelsIfExist(List<NamedInputGrouping.PerLevel> forLevels){
            PerLevelNestingKey key = new PerLevelNestingKey(forLevels);
            List<PerLevelHolder> holders = keyToPerLevels.get(key);
            if(holders != null){
                return PerLevelHolder.getPerLevels(holders);
            }else{
                return null;
            }
        }

        /**
         * First-stored levels per key in insertion order; checkEquivalent relies on this.
         */
        public Collection<List<NamedInputGrouping.PerLevel>> getForAllLevels(){
            Collection<List<NamedInputGrouping.PerLevel>> result = new ArrayList<>(keyToPerLevels.size());
            for(List<PerLevelHolder> holders : keyToPerLevels.values()){
                result.add(PerLevelHolder.getPerLevels(holders));
            }
            return result;
        }

        /**
         * Same as getForAllLevels, except that a level whose files disagreed on auxiliary values
         * is replaced by one carrying the narrowed values; finish builds its groupings from this.
         */
        public Collection<List<NamedInputGrouping.PerLevel>> getForAllLevelsResolveAmbiguousAuxiliary(){
            Collection<List<NamedInputGrouping.PerLevel>> result = new ArrayList<>(keyToPerLevels.size());
            for(List<PerLevelHolder> holders : keyToPerLevels.values()){
                List<NamedInputGrouping.PerLevel> resolvedAuxiliary = new ArrayList<>(holders.size());
                for(PerLevelHolder holder : holders){
                    NamedInputGrouping.PerLevel forLevel = holder.getPerLevelResolvedAmbiguousAuxiliary();
                    resolvedAuxiliary.add(forLevel);
                }
                result.add(resolvedAuxiliary);
            }
            return result;
        }

        /**
         * Returns the live stored list, or an immutable empty list for unknown group names.
         */
        public List<ClcFileUrl> getFiles(List<NamedInputGrouping.PerLevel> forLevels){
            PerLevelNestingKey key = new PerLevelNestingKey(forLevels);
            List<ClcFileUrl> files = keyToFiles.get(key);
            if(files != null){
                return files;
            }else{
                return Collections.emptyList();
            }
        }
    }

    /**
     * Tracks one level of a key: keeps the first level seen and narrows its auxiliary groupings as
     * more files with the same group names arrive.
     */
    private static class PerLevelHolder {
        private final NamedInputGrouping.PerLevel initialPerLevel;
        private AuxiliaryGroupings auxiliaryGroupings;
        private boolean notAllAuxiliaryColumnsWereUnique = false;

        public PerLevelHolder(NamedInputGrouping.PerLevel initialPerLevel){
            this.initialPerLevel = initialPerLevel;
            this.auxiliaryGroupings = initialPerLevel.getAuxiliaryGroupings();
        }

        /**
         * Keeps only the auxiliary values both sides share; if that changes anything, the holder
         * is marked and the narrowed set kept. The mark is never cleared, so later merges can only
         * narrow further.
         */
        public void mergeWith(NamedInputGrouping.PerLevel incoming){
            AuxiliaryGroupings incomingGroupings = incoming.getAuxiliaryGroupings();
            AuxiliaryGroupings removedAuxiliary = AuxiliaryGroupingUtils.removeAuxiliaryValuesNotInCommon(auxiliaryGroupings, incomingGroupings);
            if(!removedAuxiliary.equals(auxiliaryGroupings)){
                notAllAuxiliaryColumnsWereUnique = true;
                auxiliaryGroupings = removedAuxiliary;
            }
        }

        public NamedInputGrouping.PerLevel getPerLevel(){
            return initialPerLevel;
        }

        /**
         * Only after narrowing does this build a new level from the first level's group value and
         * join groups with the narrowed auxiliary values; otherwise the first level itself is
         * returned.
         */
        public NamedInputGrouping.PerLevel getPerLevelResolvedAmbiguousAuxiliary(){
            if(notAllAuxiliaryColumnsWereUnique){
                AbstractGroupValue groupValue = initialPerLevel.getGroupValue();
                List<NamedInputGrouping.NamedInputJoinGroup> joinGroups = initialPerLevel.getJoinGroups();
                return new NamedInputGrouping.PerLevel(groupValue, joinGroups, auxiliaryGroupings);
            }else{
                return initialPerLevel;
            }
        }

        public static List<NamedInputGrouping.PerLevel> getPerLevels(List<PerLevelHolder> holders){
            List<NamedInputGrouping.PerLevel> result = new ArrayList<>(holders.size());
            for(PerLevelHolder holder : holders){
                result.add(holder.getPerLevel());
            }
            return result;
        }
    }

    /**
     * Orders level lists by their group names, using a CompensateForExplodedInnerComparator seeded
     * with the group names of every list in first-seen order.
     */
    private static class PerLevelCompensateForExplodedComparator implements Comparator<List<NamedInputGrouping.PerLevel>> {
        private final CompensateForExplodedInnerComparator groupNamesComparator;

        public PerLevelCompensateForExplodedComparator(Collection<List<NamedInputGrouping.PerLevel>> encounteredOrder) {
            Collection<List<String>> allGroupNames = new ArrayList<>(encounteredOrder.size());
            for(List<NamedInputGrouping.PerLevel> each : encounteredOrder){
                allGroupNames.add(NamedInputGroupingBuilder.getGroupNames(each));
            }
            this.groupNamesComparator = new CompensateForExplodedInnerComparator(allGroupNames);
        }

        @Override
        public int compare(List<NamedInputGrouping.PerLevel> o1, List<NamedInputGrouping.PerLevel> o2) {
            // Group names are recomputed on every comparison.
            List<String> g1 = NamedInputGroupingBuilder.getGroupNames(o1);
            List<String> g2 = NamedInputGroupingBuilder.getGroupNames(o2);
            return groupNamesComparator.compare(g1, g2);
        }
    }
}
