/*
 * Models an importer input grouping as a non-empty list of iteration levels plus an optional
 * downstream element. Each level carries a group value, join groups and auxiliary groupings. The
 * name suffix joins the element suffix and the levels' group value texts with "-". Equality and
 * hashing compare the levels and, when either side has one, the downstream element. Level equality
 * uses each group value's BatchGroupEquality and the auxiliary groupings rather than the group
 * value itself, and ignores join groups, which only show up in toString.
 */
package com.zalvevio.progene.base.workflow.control.importer;

import com.zalvevio.api.clc.base.workflow.control.iterateunit.AuxiliaryGroupings;
import com.zalvevio.progene.base.workflow.control.iterateunit.AbstractGroupValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A grouping of input given by one group value per iteration level, optionally restricted
 * to a single downstream iterate element.
 */
class NamedInputGrouping implements InputGrouping {

    /**
     * One entry per iteration level in the given order; the caller's list is kept rather than
     * copied.
     */
    private final List<PerLevel> forLevels;
    /**
     * May be null; when set, its suffix prefixes the name suffix and it must match for two
     * groupings to be equal.
     */
    private final DownstreamElement validOnlyForIterateElement;

    public NamedInputGrouping(List<PerLevel> forLevels, DownstreamElement validOnlyForIterateElement) {
        // An empty level list is rejected so that every grouping has at least one group name; a
        // null list fails earlier, with a NullPointerException from isEmpty.
        if (forLevels.isEmpty()) {
            throw new IllegalArgumentException("There must be at least one level");
        }
        this.forLevels = forLevels;
        this.validOnlyForIterateElement = validOnlyForIterateElement;
    }

    /**
     * Returns a new list of each level's group value text in level order, e.g. levels with values
     * Sample1 and Lane2 give [Sample1, Lane2].
     */
    public List<String> getGroupNames() {
        List<String> groupNames = new ArrayList<>(this.forLevels.size());
        for (PerLevel forLevel : forLevels) {
            groupNames.add(forLevel.getGroupValue().getValue());
        }
        return groupNames;
    }


    /**
     * The downstream element suffix, if any, followed by the group names joined with "-".
     */
    @Override
    public String getImporterElementNameSuffix() {
        StringBuilder sb = new StringBuilder();
        // Example: element suffix "Trim" with group names Sample1 and Lane2 gives
        // "Trim-Sample1-Lane2"; with no element it gives "Sample1-Lane2".
        if (validOnlyForIterateElement != null) {
            sb.append(validOnlyForIterateElement.getImporterElementNameSuffix()).append("-");
        }
        sb.append(joinGroupNames(getGroupNames()));
        return sb.toString();
    }

    public static String joinGroupNames(Collection<String> groupNames) {
        // StringUtils.join puts "-" only between items, so a single name comes back unchanged and
        // an empty collection gives an empty string.
        return StringUtils.join(groupNames, "-");
    }

    @Override
    public int hashCode() {
        // The element enters the hash only when it is set, which matches equals: that method
        // compares elements only when at least one side has one.
        if (validOnlyForIterateElement != null) {
            return Objects.hash(validOnlyForIterateElement, forLevels);
        }
        return this.forLevels.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NamedInputGrouping) {
            NamedInputGrouping that = (NamedInputGrouping) obj;
            if (this.validOnlyForIterateElement != null || that.validOnlyForIterateElement != null) {
                // One side tied to an element and the other not means the groupings differ,
                // whatever their levels are.
                if (this.validOnlyForIterateElement == null || that.validOnlyForIterateElement == null) {
                    return false;
                }
                if (!this.validOnlyForIterateElement.equals(that.validOnlyForIterateElement)) {
                    return false;
                }
            }
            return this.forLevels.equals(that.forLevels);
        }
        return false;
    }

    @Override
    public String toString() {
        return forLevels.toString();
    }

    public List<PerLevel> getForLevels() {
        return forLevels;
    }

    /**
     * One iteration level; its join groups are shown by toString but play no part in equals or
     * hashCode.
     */
    public static class PerLevel {

        private final AbstractGroupValue groupValue;
        private final List<NamedInputJoinGroup> joinGroups;
        private final AuxiliaryGroupings auxiliaryGroupings;

        public PerLevel(AbstractGroupValue groupValue, List<NamedInputJoinGroup> joinGroups, AuxiliaryGroupings auxiliaryGroupings) {
            this.groupValue = groupValue;
            this.joinGroups = joinGroups;
            this.auxiliaryGroupings = auxiliaryGroupings;
        }

        public AbstractGroupValue getGroupValue() {
            return groupValue;
        }

        public String getGroupName() {
            return groupValue.getValue();
        }

        public List<NamedInputJoinGroup> getJoinGroups() {
            return joinGroups;
        }

        public AuxiliaryGroupings getAuxiliaryGroupings() {
            return auxiliaryGroupings;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.groupValue.getEquality(), this.auxiliaryGroupings);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof PerLevel) {
                PerLevel that = (PerLevel) obj;
                AbstractGroupValue.BatchGroupEquality thisEquality = this.groupValue.getEquality();
                AbstractGroupValue.BatchGroupEquality thatEquality = that.groupValue.getEquality();
                return thisEquality.equals(thatEquality) && this.auxiliaryGroupings.equals(that.auxiliaryGroupings);
            }
            return false;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(groupValue);
            // The parenthesised parts for joins and auxiliary groupings appear only when they hold
            // something.
            if (joinGroups.size() > 0) {
                sb.append(" (join ").append(joinGroups).append(")");
            }
            if (!auxiliaryGroupings.isEmpty()) {
                sb.append(" (").append(auxiliaryGroupings).append(")");
            }
            return sb.toString();
        }
    }

    /**
     * A group value paired with the index of its join channel; two instances are equal when the
     * index and the value's BatchGroupEquality both match, which isEquivalentTo checks and equals
     * reuses.
     */
    public static class NamedInputJoinGroup {
        private final int joinChannelIndex;
        private final AbstractGroupValue joinGroupValue;

        public NamedInputJoinGroup(int joinChannelIndex, AbstractGroupValue joinGroupValue) {
            this.joinChannelIndex = joinChannelIndex;
            this.joinGroupValue = joinGroupValue;
        }

        public int getJoinChannelIndex() {
            return joinChannelIndex;
        }

        public AbstractGroupValue getJoinGroupValue() {
            return joinGroupValue;
        }

        public String getJoinGroupName() {
            return joinGroupValue.getValue();
        }

        public boolean isEquivalentTo(NamedInputJoinGroup that) {
            // The int comparison runs first, so equality keys are fetched only when the channel
            // indexes match.
            if (this.joinChannelIndex != that.joinChannelIndex) {
                return false;
            }
            AbstractGroupValue.BatchGroupEquality thisEquality = this.joinGroupValue.getEquality();
            AbstractGroupValue.BatchGroupEquality thatEquality = that.joinGroupValue.getEquality();
            if (!thisEquality.equals(thatEquality)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the same two parts that isEquivalentTo compares, so equal join groups get the
            // same hash.
            return Objects.hash(joinChannelIndex, this.joinGroupValue.getEquality());
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof NamedInputJoinGroup) {
                NamedInputJoinGroup that = (NamedInputJoinGroup) obj;
                return this.isEquivalentTo(that);
            }
            return false;
        }

        @Override
        public String toString() {
            return joinGroupValue + " at " + joinChannelIndex;
        }
    }
}
