package com.zalvevio.api.clc.datatypes.bioinformatics.experiment;

import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A representation of a grouping of samples in an experiment into factors and groups within those factors.
 * Each factor corresponds to some dimension of the experiment. Sometimes, this is precisely one factor, for example
 * the disease state factor, but sometimes the experiment spans multiple dimensions, e.g. a treatment and a disease
 * state, and then is represented as two factors.
 * <p>
 * Each factor in an experiment then consists of some groups of samples, for example control and test samples.
 * <p>
 * Groups are represented as names (strings) of the groups and the corresponding samples in each group.
 *
 */
//Class is intended for immutability, moreover any internal data of a group are never modified.
public final class FactorGroupStructure {

    public static final String TWO_GROUP_FACTOR_NAME = "Group";
    private final List<Factor> factors;

    private FactorGroupStructure(List<Factor> factors) {
        // The wrapper blocks changes through this object, but the list is not copied; the
        // factories pass fresh lists they keep no hold of.
        this.factors = Collections.unmodifiableList(factors);
    }

    public static FactorGroupStructure createForTwoGroups(final List<TagProvider> studyExpressionList,
                                                          final List<TagProvider> controlExpressionList) {
        final List<Factor> factorsList = new ArrayList<>();
        final String factorName = TWO_GROUP_FACTOR_NAME;
        final MapOfLists<String, TagProvider> groupNameToSamples = MapOfLists.createEmpty();
        // An empty study or control list produces no group of that name. If both are empty, the
        // single factor has no groups.
        for (TagProvider input : studyExpressionList) {
            groupNameToSamples.add(TwoGroupStructure.STUDY_GROUP.getName(), input);
        }
        for (TagProvider input : controlExpressionList) {
            groupNameToSamples.add(TwoGroupStructure.CONTROL_GROUP.getName(), input);
        }

        final List<Group> groups = new ArrayList<>();
        for (Map.Entry<String, List<TagProvider>> e : groupNameToSamples.asMap().entrySet()) {
            groups.add(new Group(e.getKey(), e.getValue()));
        }

        factorsList.add(new Factor(factorName, groups));
        return new FactorGroupStructure(factorsList);
    }

    public static FactorGroupStructure createFromTagProviders(final List<TagProvider> expressionSourceList,
                                                              final MetadataLookup metadataLookup,
                                                              final Collection<String> userChosenFactors) {

        final List<Factor> factorsList = new ArrayList<>();
        final Collection<String> columnNames = metadataLookup.getColumnNames();
        // Factors follow the metadata column order. Chosen names that are not columns are ignored
        // without notice.
        for (String columnName : columnNames) {
            if (!userChosenFactors.contains(columnName)) {
                continue;
            }
            final String factorName = columnName;
            final MapOfLists<String, TagProvider> groupNameToSamples = MapOfLists.createEmpty();
            for (TagProvider input : expressionSourceList) {
                // A sample whose value is null is left out of every group of this factor.
                // Otherwise it joins exactly one group, keyed by the value's string form.
                final MetadataValue metadataValue = metadataLookup.getValueOrFail(input.getObject(), columnName);
                if (metadataValue != null) {
                    String groupName = metadataValue.getStringValue();
                    groupNameToSamples.add(groupName, input);
                }
            }

            final List<Group> groups = new ArrayList<>();
            for (Map.Entry<String, List<TagProvider>> e : groupNameToSamples.asMap().entrySet()) {
                groups.add(new Group(e.getKey(), e.getValue()));
            }
            factorsList.add(new Factor(factorName, groups));
        }
        return new FactorGroupStructure(factorsList);
    }

    public List<Factor> getFactors() {
        // Returns a copy, so callers may change the list without affecting this structure.
        return new ArrayList<>(factors);
    }

    public enum TwoGroupStructure {
        /**
         * Group
         */
        CONTROL_GROUP("control"),
        /**
         * Group
         */
        STUDY_GROUP("study");

        private String name;

        TwoGroupStructure(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static final class Factor {
        private final String factorName;
        private final List<Group> groups;

        public Factor(String factorName,
                      List<Group> groups) {
            this.factorName = factorName;
            // Stored as passed, not copied; getGroups hands out copies.
            this.groups = groups;
        }

        public List<Group> getGroups() {
            return new ArrayList<>(groups);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append(factorName);
            sb.append(" = [");
            sb.append(groups.stream().map(x -> ", " + x.groupName).collect(Collectors.joining()));
            sb.append(" ]");
            return sb.toString();
        }

        /**
         * The name has the same semantics as {@link Describable} name.
         *
         * @return
         */
        public String getName() {
            return factorName;
        }
    }

    public static final class Group {
        private final String groupName;
        private final List<TagProvider> samples;

        public Group(String groupName, List<TagProvider> samples) {
            this.groupName = groupName;
            this.samples = samples;
        }

        /**
         * A copy each call; changing it does not affect the group.
         */
        public List<TagProvider> getSamples() {
            return new ArrayList<>(samples);
        }

        @Override
        public String toString() {
            return String.format("%s = %s", groupName, samples);

        }

        /**
         * The name has the same semantics as {@link Describable} name.
         *
         * @return
         */
        public String getName() {
            return groupName;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Uses the same two fields as equals. Samples compare as lists, so the same samples in
            // a different order give a different group.
            result = prime * result + ((groupName == null) ? 0 : groupName.hashCode());
            result = prime * result + ((samples == null) ? 0 : samples.hashCode());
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
            // Exact class match; Group is final, so no subclass can be equal.
            if (getClass() != obj.getClass()) {
                return false;
            }

            final Group other = (Group) obj;
            if (!Null.equals(this.groupName, other.groupName)) {
                return false;
            }
            if (!Null.equals(this.samples, other.samples)) {
                return false;
            }
            return true;
        }
    }
}
