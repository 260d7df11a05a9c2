/*
 * Collects files into nested groups for one element channel and checks that every nested
 * composition under it splits the files the same way. Callers follow a fixed order: beginDepth
 * starts a composition, addFile records each file with its levels, finish closes the composition,
 * and once all compositions are done buildGroups returns the groups. The first finished
 * composition is kept as the reference. Each later one is compared with it in both directions and
 * then dropped, and a mismatch in groups, files or joins raises ImportTransformerException. Groups
 * are keyed by the unit values of their levels, and per-level parameters are merged across files
 * that share a key.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.clc.base.workflow.control.ImportTransformerException;
import com.zalvevio.progene.base.workflow.control.NestedGrouping.GroupLevel;
import com.zalvevio.progene.base.workflow.control.iterateunit.GroupingUtils;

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

/**
 * A class used to relate incoming files to an input grouping.
 *
 * Note that in order to do this, we need to verify that all different inputs are "grouped the same", which requires
 * a bit of trickery.
 */
class NestedGroupBuilder {

    /**
     * Names the element in error messages and becomes the parent of every NestedGrouping built.
     */
    private final WorkflowElementChannel context;

    /** The first found. Always set unless nothing is found */
    private DepthGroups first;

    /** What's currently being found. */
    private DepthGroups pending;

    /**
     *
     * @param context - the context to build the iterate unit at.
     */
    public NestedGroupBuilder(WorkflowElementChannel context) {
        this.context = context;
    }

    /**
     * Indicate that a new depth composition has been started.
     */
    public void beginDepth(int depth) {
        // Replaces any unfinished composition. addFile depends on this call, because it works on
        // pending.
        pending = new DepthGroups(depth);
    }

    /**
     * Called when a new branch is finished iterated
     */
    public void finish() throws ImportTransformerException {
        // Only the first composition is kept; later ones are used only for the consistency checks
        // and are dropped once they pass.
        if (first == null) {
            // very first file
            first = pending;
        } else {
            // Merge levels to see they are the same
            mergeLevels(first, pending);
            // The second call, with the arguments swapped, only changes the outcome when both
            // depths are equal. In that case mergeLevels treats its second argument as the
            // outside, so the two calls together check each composition against the other.
            mergeLevels(pending, first);
            pending = null;
        }
    }

    public void addFile(List<GroupLevel> levels, ClcFileUrl url) {
        // The lookup runs before the file is added, so it finds a group only if an earlier file in
        // this composition had the same unit values. The joins of that earlier file must then
        // agree with the joins of this one.
        List<GroupLevel> existing = pending.findGroup(levels);
        if (existing != null) {
            verifyJoins(levels, existing);
        }

        pending.addUrl(levels, url);
    }

    /**
     * Builds the groups of the first composition, with their files, in sorted order.
     */
    public Collection<GroupedFiles> buildGroups() {
        // finish must have run at least once, otherwise there is no reference composition.
        if (first == null) throw new IllegalStateException("Nothing underneath "+context.getElementName());

        // Need to sort properly.
        Collection<List<GroupLevel>> allUnsorted = first.allGroupKeys();
        List<List<GroupLevel>> allSorted = new ArrayList<>(allUnsorted);
        Collections.sort(allSorted, new GroupComparator(allUnsorted));

        Collection<GroupedFiles> details = new ArrayList<>(allSorted.size());

        for (List<GroupLevel> levels : allSorted) {
            NestedGrouping grouping = new NestedGrouping(levels, context);
            List<ClcFileUrl> urls = first.getUrls(levels);
            GroupedFiles groupedFiles = new GroupedFiles(grouping, urls);
            details.add(groupedFiles);
        }

        return details;
    }

    /**
     * Merge the two levels into each other, to see that they are compatible.
     *
     * Identical groups will have the file names merged
     * e.g. (a,b,c) will be matched by (a,b) deeper down
     *
     */
    private void mergeLevels(DepthGroups first, DepthGroups second) throws ImportTransformerException {
        // The shallower composition is the outside; when the depths are equal, the second argument
        // becomes the outside.
        DepthGroups deeper;
        DepthGroups outside; // the outside which contains all the deeper elements
        if (first.getDepth() < second.getDepth()) {
            outside = first;
            deeper = second;
        } else {
            outside = second;
            deeper = first;
        }

        int outsideDepth = outside.getDepth();

        // Compute the groups at the outside level
        Map<GroupKey, List<ClcFileUrl>> outsideGroupUrls = new LinkedHashMap<>();
        // Each deeper group is cut to the outside depth, and its files are pooled under that
        // prefix. Example: outside depth 1 has [a] holding x and y; deeper depth 2 has [a,1]
        // holding x and [a,2] holding y. Both prefixes are [a], which pools x and y and matches
        // the outside group.
        for (List<GroupLevel> deeperLevels : deeper.allGroupLists()) {
            // Get the included - merged - levels
            List<ClcFileUrl> urls = deeper.getUrls(deeperLevels);
            // addUrl makes every level list exactly as long as its composition's depth, and the
            // deeper composition's depth is at least the outside depth, so the cut stays within
            // each list.
            List<GroupLevel> mergedLevels = deeperLevels.subList(0, outsideDepth);

            GroupKey deeperKey = new GroupKey(mergedLevels);
            List<ClcFileUrl> existing = outsideGroupUrls.get(deeperKey);
            if (existing == null) {
                existing = new ArrayList<>();
                outsideGroupUrls.put(deeperKey, existing);
            }
            existing.addAll(urls);
        }

        for (Map.Entry<GroupKey, List<ClcFileUrl>> entry : outsideGroupUrls.entrySet()) {
            // So this group in the outer level is expected to have just these urls
            GroupKey key = entry.getKey();
            List<GroupLevel> mergedLevels = key.getLevels();
            // The group is found by unit values, so the outside's own level objects, with their
            // joins, come back for the join check below.
            List<GroupLevel> outsides = outside.findGroup(mergedLevels);

            if (outsides == null) {
                List<String> groups = groupLabels(mergedLevels);
                String message = "Different groups in nested iterations under "+context.getElementName()+": "+NestedGrouping.joinNames(groups)+" is not in all";
                throw new ImportTransformerException(message);
            }

            List<ClcFileUrl> inDeeper = entry.getValue();

            List<ClcFileUrl> outerUrls = outside.getUrls(outsides);

            // Containment is checked in both directions, which compares the file lists as sets:
            // order and repeated entries do not matter.
            if (!inDeeper.containsAll(outerUrls) || !outerUrls.containsAll(inDeeper)) {
                List<String> groups = groupLabels(mergedLevels);
                StringBuilder message = new StringBuilder();
                message.append("Different input in same group in nested iterations under ").append(context.getElementName());
                message.append(" for grouping ").append(NestedGrouping.joinNames(groups)).append(": ");

                Collection<String> onlyInner = new ArrayList<>();
                for (ClcFileUrl url : inDeeper) {
                    if (!outerUrls.contains(url)) onlyInner.add(url.getName());
                }
                Collection<String> onlyOuter = new ArrayList<>();
                for (ClcFileUrl url : outerUrls) {
                    if (!inDeeper.contains(url)) onlyOuter.add(url.getName());
                }
                // The message names the files found only on each side, or on just one side when
                // the other side has no extra files.
                if (onlyInner.size()>0 && onlyOuter.size() > 0) {
                    message
                            .append(StringUtils.join(onlyInner, ", "))
                            .append(" present only in one and ")
                            .append(StringUtils.join(onlyOuter, ", "))
                            .append(" only in the other");
                } else {
                    if (onlyInner.size() > 0) {
                        message.append(StringUtils.join(onlyInner, ", "));
                    } else {
                        message.append(StringUtils.join(onlyOuter, ", "));
                    }
                    message.append(" present only in one");
                }
                throw new ImportTransformerException(message.toString());
            }

            // now check joins
            verifyJoins(mergedLevels, outsides);
        }
    }

    private void verifyJoins(List<GroupLevel> current, List<GroupLevel> other) throws ImportTransformerException {
        checkJoinsMatch(current, other);
    }

    /**
     * Both lists are expected to have the same length. This holds for every caller, since each
     * pair is matched by a GroupKey of equal size. Joins are compared in list order by depth and
     * unit equality, so the same joins in a different order count as ambiguous.
     */
    private void checkJoinsMatch(List<GroupLevel> current, List<GroupLevel> other) throws ImportTransformerException {
        for (int i=0;i<current.size();i++) {
            GroupLevel aLevel = current.get(i);
            GroupLevel bLevel = other.get(i);

            List<NestedGrouping.JoinEntry> aSet = aLevel.getJoins();
            List<NestedGrouping.JoinEntry> bSet = bLevel.getJoins();
            if (aSet.size() != bSet.size()) {
                String message = "Got different number of join-groups at "+aLevel.getUnitValue()+": "+aSet.size()+" vs "+bSet.size();
                throw new ImportTransformerException(message);
            }
            for (int j=0;j<aSet.size();j++) {
                NestedGrouping.JoinEntry aJoin = aSet.get(j);
                NestedGrouping.JoinEntry bJoin = bSet.get(j);
                if (!aJoin.sameJoin(bJoin)) {
                    String message = "Ambiguous joins for "+aLevel.getUnitValue()+": "+aJoin.getUnitValue()+" vs "+bJoin.getUnitValue();
                    throw new ImportTransformerException(message);
                }
            }
        }

    }

    /**
     * Returns each level's unit value, in level order, for use in messages and sorting.
     */
    private static List<String> groupLabels(List<GroupLevel> levels) {
        List<String> groups = new ArrayList<>(levels.size());
        for (GroupLevel mergedLevel : levels) {
            groups.add(mergedLevel.getUnitValue());
        }
        return groups;
    }

    /**
     * The key used to compare - based on the name only.
     */
    private static class GroupKey {
        /**
         * Keys ignore parameters and joins. Two level lists are equal when they have the same
         * length and the same unit value at each position, and the hash uses exactly those values,
         * so equal keys hash alike.
         */
        private final List<GroupLevel> levels;

        public GroupKey(List<GroupLevel> levels) {
            this.levels = levels;
        }

        public List<GroupLevel> getLevels() {
            return levels;
        }

        @Override
        public int hashCode() {
            HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
            for (GroupLevel level : levels) {
                hashCodeBuilder.append(level.getUnitValue());
            }
            return hashCodeBuilder.toHashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof GroupKey) {
                GroupKey other = (GroupKey)o;
                List<GroupLevel> otherLevels = other.levels;
                if (levels.size() != otherLevels.size()) return false;
                for (int i=0;i<levels.size();i++) {
                    GroupLevel mine = levels.get(i);
                    GroupLevel theirs = otherLevels.get(i);
                    if (!mine.getUnitValue().equals(theirs.getUnitValue())) return false;
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return levels.toString();
        }
    }

    /**
     * Helper class to group identical groups.
     */
    private static class DepthGroups {
        private final int depth;
        /**
         * Holds the files of each group, keyed by unit values; each list keeps the order in which
         * files were added.
         */
        private final Map<GroupKey,List<ClcFileUrl>> urls = new HashMap<>();

        /**
         * Holds the first-seen level entries of each group. The linked map keeps groups in the
         * order they first appeared, and allGroupLists and allGroupKeys return them in that order.
         */
        private final Map<GroupKey,List<GroupEntry>> groups = new LinkedHashMap<>();

        public DepthGroups(int depth) {
            this.depth = depth;
        }

        public int getDepth() {
            return depth;
        }

        public void addUrl(List<GroupLevel> levels, ClcFileUrl url) {
            // Every file in a composition must have exactly the composition's depth of levels.
            // This also makes entries with the same key line up index by index in the merge below.
            if (depth != levels.size()) throw new IllegalArgumentException("Unexpected depth "+levels.size()+" - expected "+depth);

            GroupKey key = new GroupKey(levels);

            List<ClcFileUrl> groupUrls = urls.get(key);
            if (groupUrls == null) {
                groupUrls = new ArrayList<>();
                urls.put(key, groupUrls);
            }
            groupUrls.add(url);

            List<GroupEntry> existing = groups.get(key);
            if (existing != null) {
                // Seen before - merge the parameters of each level.
                for (int i=0;i<existing.size();i++) {
                    GroupEntry entry = existing.get(i);
                    GroupLevel level = levels.get(i);
                    entry.merge(level);
                }
            } else {
                // First time we've seen them.
                existing = new ArrayList<>(levels.size());
                for (GroupLevel level : levels) {
                    GroupEntry entry = new GroupEntry(level);
                    existing.add(entry);
                }
                groups.put(key, existing);
            }
        }

        public List<GroupLevel> findGroup(List<GroupLevel> levels) {
            GroupKey key = new GroupKey(levels);
            List<GroupEntry> entries = groups.get(key);
            if (entries != null) {
                // Returns the first-seen levels, not the merged ones, so the joins and parameters
                // are those of the first file in the group.
                List<GroupLevel> bases = GroupEntry.unwrapBases(entries);
                return bases;
            } else {
                return null;
            }
        }

        public Collection<List<GroupLevel>> allGroupLists() {
            Collection<List<GroupLevel>> list = new ArrayList<>(groups.size());
            for (List<GroupEntry> entries : groups.values()) {
                List<GroupLevel> levels = GroupEntry.unwrapBases(entries);
                list.add(levels);
            }
            return list;

        }

        /**
         * Unlike allGroupLists, this returns the merged levels, with a new GroupLevel wherever
         * merging changed the parameters.
         */
        public Collection<List<GroupLevel>> allGroupKeys() {
            Collection<List<GroupLevel>> list = new ArrayList<>(groups.size());
            for (List<GroupEntry> entries : groups.values()) {
                List<GroupLevel> merged = new ArrayList<>(entries.size());
                for (GroupEntry entry : entries) {
                    GroupLevel mergedLevle = entry.getMerged();
                    merged.add(mergedLevle);
                }
                list.add(merged);
            }
            return list;
        }

        public List<ClcFileUrl> getUrls(List<GroupLevel> levels) {
            GroupKey key = new GroupKey(levels);
            List<ClcFileUrl> urlsSet = urls.get(key);
            if (urlsSet != null) {
                return urlsSet;
            } else {
                // An unknown group yields an empty immutable list rather than null.
                return Collections.emptyList();
            }
        }
    }

    private static class GroupEntry {
        private final GroupLevel base;
        private final Map<String,String> params;
        private boolean changed = false;

        public GroupEntry(GroupLevel base) {
            this.base = base;
            // The parameters are copied, so merging never alters the base level's own map.
            this.params = new LinkedHashMap<>(base.getParams());
        }

        public void merge(GroupLevel level) {
            Map<String, String> newParams = level.getParams();
            // The first level seen stays the base.
            boolean removed = GroupingUtils.removeUnchanged(params, newParams);
            // changed only ever goes from false to true, and it decides whether getMerged builds a
            // new level.
            if (removed) changed = true;
        }

        public GroupLevel getBase() {
            return base;
        }

        /**
         * @return the merged group level, which differs from the base if merging changed its parameters
         */
        public GroupLevel getMerged() {
            if (changed) {
                // The new level shares the base unit and joins list; only the parameter map
                // differs.
                return new GroupLevel(base.getUnit(), base.getJoins(), params);
            } else {
                return base;
            }
        }

        public static List<GroupLevel> unwrapBases(List<GroupEntry> entries) {
            List<GroupLevel> list = new ArrayList<>(entries.size());
            for (GroupEntry entry : entries) {
                list.add(entry.getBase());
            }
            return list;
        }
    }

    /**
     * Orders groups by the labels of their levels.
     */
    private static class GroupComparator implements Comparator<List<NestedGrouping.GroupLevel>> {
        private final ExplodedPathComparator order;

        /**
         * The label list of every group is computed once, so ExplodedPathComparator is set up with
         * the whole set before any comparison. compare then converts each side to labels again.
         */
        public GroupComparator(Collection<List<GroupLevel>> source) {
            Collection<List<String>> levels = new ArrayList<>(source.size());
            for (List<GroupLevel> groupLevels : source) {
                List<String> names = groupLabels(groupLevels);
                levels.add(names);
            }
            this.order = new ExplodedPathComparator(levels);
        }
        @Override
        public int compare(List<GroupLevel> levels1, List<GroupLevel> levels2) {
            List<String> set1 = groupLabels(levels1);
            List<String> set2 = groupLabels(levels2);
            return order.compare(set1, set2);
        }
    }
}
