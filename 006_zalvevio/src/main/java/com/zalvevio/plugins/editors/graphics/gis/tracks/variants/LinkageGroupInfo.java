/*
 * Groups variant infos by linkage group id. For each group it keeps the member list, the span from
 * the smallest start to the largest end, and a rank that is set from outside. linkageGroups walks
 * the input once: it creates a group for each new id, extends the group for an id it has seen, and
 * links every variant info back to its group. postProcess then sorts the members by start and then
 * by end.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class that stores information about the variants of one linkage group
 */
public class LinkageGroupInfo {

    private List<VariantInfo> variantInfos = new ArrayList<VariantInfo>();
    private String id;
    private int start;
    private int end;
    private int rank;

    public String getId() {
        return id;
    }

    /**
     * The constructor is private, so groups come only from linkageGroups. Each group is seeded
     * with its first variant, so it is never empty and start and end are always set.
     */
    private LinkageGroupInfo(String groupId, VariantInfo variantInfo) {
        id = groupId;
        variantInfos.add(variantInfo);
        start = variantInfo.getStart();
        end = variantInfo.getEnd();
    }

    public void addVariantInfo(VariantInfo variantInfo) {
        variantInfos.add(variantInfo);
        // Widens the span to cover the new variant. For example, a group spanning 10-20 plus a
        // variant at 5-12 becomes 5-20.
        start = Math.min(variantInfo.getStart(), start);
        end = Math.max(variantInfo.getEnd(), end);
    }

    public List<VariantInfo> getVariantInfos() {
        return variantInfos;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public static Map<String, LinkageGroupInfo> linkageGroups(List<VariantInfo> result) {
        Map<String, LinkageGroupInfo> map = new HashMap<String, LinkageGroupInfo>();
        for (VariantInfo vi : result) {
            String groupId = vi.getLinkageGroupId();
            // If getLinkageGroupId returns null, HashMap accepts that as a key, so all such
            // variants share one group keyed by null.
            LinkageGroupInfo group = map.get(groupId);
            if (group == null) {
                group = new LinkageGroupInfo(groupId, vi);
                map.put(groupId, group);
            }
            else {
                group.addVariantInfo(vi);
            }
            vi.setLinkageGroup(group);
        }
        return map;
    }

    void postProcess() {
        Collections.sort(variantInfos, new Comparator<VariantInfo>() {
            @Override
            public int compare(VariantInfo o1, VariantInfo o2) {
                // Orders members by start position, and breaks ties by end position.
                int dx = o1.getStart() - o2.getStart();
                if (dx != 0) {
                    return dx;
                }
                dx = o1.getEnd() - o2.getEnd();
                return dx;
            }
        });
    }

    public static List<LinkageGroupInfo> linkageGroupList(List<VariantInfo> result) {
        // The list follows HashMap iteration order, which is not tied to the input order or to
        // genome position.
        return new ArrayList<LinkageGroupInfo>(linkageGroups(result).values());
    }

    public int numIntervals() {
        return getVariantInfos().size();
    }

    @Override
    public String toString() {
        return "[" + start + "-" + end + " #variants: " + variantInfos.size() + "]";
    }

    public Color getColor() {
        // Takes the color of the first member, which after postProcess is the member with the
        // smallest start. The list is never empty because the constructor always adds a member.
        return getVariantInfos().get(0).getColor();
    }

    public String getName() {
        return getId();
    }
}
