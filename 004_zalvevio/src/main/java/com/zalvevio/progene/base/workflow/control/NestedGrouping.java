/*
 * Describes the nested grouping of one input as an ordered list of levels, tied to the channel the
 * input belongs to. Each level has a group value, join entries and string parameters.
 * NestedGroupBuilder builds one grouping per group, and GroupingConnectionInjector walks the
 * levels to make a chain of iterate units. Two groupings are equal when they have the same channel
 * and equal levels. A level compares by its unit's equality value and its parameters, and a join
 * compares by depth and unit equality value.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.progene.base.workflow.control.iterateunit.AbstractGroupValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * An input grouping describing nested iterations
 */
class NestedGrouping implements InputGrouping {
    private final List<GroupLevel> levels;

    /**
     * May be null. A null parent equals only another null parent and leaves the channel prefix out
     * of the label.
     */
    private final WorkflowElementChannel parent;

    /**
     *
     * @param levels - all levels
     * @param parent - the parent channel. This makes sure different source inputs are not considered equal.
     */
    public NestedGrouping(List<GroupLevel> levels, WorkflowElementChannel parent) {
        // At least one level means the iterate-unit chain built from this grouping always has a
        // unit to return.
        if (levels.isEmpty()) throw new IllegalArgumentException("There must be at least one level");
        this.levels = levels;
        this.parent = parent;
    }

    public List<String> levelNames() {
        List<String> names = new ArrayList<>(levels.size());
        for (GroupLevel level : levels) {
            String name = level.getUnit().getValue();
            names.add(name);
        }
        return names;
    }

    /**
     * @return some label to identify this grouping in the (same) channel
     */
    @Override
    public String getLabel() {
        // Example: a parent displayed as X with levels a and b gives X-a-b; without a parent, the
        // label is a-b.
        StringBuilder label = new StringBuilder();
        if (parent != null) label.append(parent.getDisplayName()).append("-");
        label.append(joinNames(levelNames()));
        return label.toString();
    }

    public static String joinNames(Collection<String> names) {
        String joined = StringUtils.join(names, "-");
        return joined;
    }

    @Override
    public int hashCode() {
        if (parent != null) {
            // Matches equals: the parent is hashed only when present, and levels hash through
            // GroupLevel.hashCode.
            return Objects.hash(parent, levels);
        } else {
            return levels.hashCode();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NestedGrouping)) return false;
        NestedGrouping other = (NestedGrouping)o;

        if (parent == null && other.parent == null) {
            // both without parent: only the levels decide
        } else if (parent == null || other.parent == null) {
            return false;
        } else if (!parent.equals(other.parent)) {
            return false;
        }
        // List equality compares levels pairwise in order, so the same levels in another order
        // make a different grouping.
        return levels.equals(other.levels);
    }

    @Override
    public String toString() {
        return levels.toString();
    }

    /**
     * @return the levels
     */
    public List<GroupLevel> getLevels() {
        return levels;
    }

    /**
     * Description of a single level
     */
    public static class GroupLevel {
        private final AbstractGroupValue unit;
        private final List<NestedGrouping.JoinEntry> joins;
        private final Map<String,String> params;

        public GroupLevel(AbstractGroupValue unit, List<JoinEntry> joins, Map<String,String> params) {
            this.unit = unit;
            this.joins = joins;
            this.params = params;
        }

        public AbstractGroupValue getUnit() {
            return unit;
        }

        public String getUnitValue() {
            return unit.getValue();
        }

        public List<JoinEntry> getJoins() {
            return joins;
        }

        public Map<String, String> getParams() {
            return params;
        }

        /**
         * Joins are left out of both hash and equality, so levels that differ only in joins are
         * equal; NestedGroupBuilder checks joins separately.
         */
        @Override
        public int hashCode() {
            return Objects.hash(unit.getEquality(), params);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof GroupLevel) {
                GroupLevel other = (GroupLevel) o;
                return unit.getEquality().equals(other.unit.getEquality()) && params.equals(other.params);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            // Joins and parameters are printed only when non-empty, so a level with neither prints
            // as just its unit.
            StringBuilder builder = new StringBuilder();
            builder.append(unit);
            if (joins.size() > 0) {
                builder.append(" (join ").append(joins).append(")");
            }
            if (params.size() > 0) {
                builder.append(" (").append(params).append(")");
            }
            return builder.toString();
        }
    }

    /**
     * Something to join arbitrary elements on
     */
    public static class JoinEntry {
        /**
         * Depth tells which level the join applies at; it is passed unchanged to the iterate unit
         * builder's addJoin.
         */
        private final int depth;
        private final AbstractGroupValue unit;

        public JoinEntry(int depth, AbstractGroupValue unit) {
            this.depth = depth;
            this.unit = unit;
        }

        public int getDepth() {
            return depth;
        }

        public AbstractGroupValue getUnit() {
            return unit;
        }

        public String getUnitValue() {
            return unit.getValue();
        }

        /**
         * Compares by depth and by the unit's equality value, not its display value; equals and
         * hashCode use the same two fields.
         */
        public boolean sameJoin(JoinEntry other) {
            if (depth != other.depth) return false;
            if (!unit.getEquality().equals(other.unit.getEquality())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(depth, unit.getEquality());
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof JoinEntry) {
                JoinEntry other = (JoinEntry)obj;
                return sameJoin(other);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return unit+" at "+depth;
        }
    }
}
