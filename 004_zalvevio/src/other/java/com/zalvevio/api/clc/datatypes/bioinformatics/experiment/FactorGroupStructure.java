/*
 * Builds an experimental design as a list of factors, each a named list of groups of samples
 * (TagProviders). createForTwoGroups makes a single "Group" factor from explicit study and control
 * lists. createFromTagProviders makes one factor per selected metadata column, grouping samples by
 * their value in that column. Both factories bucket samples by group name in a MapOfLists and then
 * turn each bucket into a Group. The outer factor list is unmodifiable, and the getters return
 * copies.
 */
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
 * Class to encapsulate a finite list of categories, each containing a finite
 * set of observations
 *
 */
public final class FactorGroupStructure {

    /**
     * Default name of the factor for two-group statistical comparisons
     */
    public static final String TWO_GROUP_FACTOR_NAME = "Group";

    /**
     * Name of the two groups specific for the two-group statistical comparisons
     */
    public enum TwoGroupStructure {
        CONTROL_GROUP("control"),
        STUDY_GROUP("study");

        /**
         * The lowercase label used as the group name in the two-group structure.
         */
        private String name;

        TwoGroupStructure(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * The list is wrapped as unmodifiable in the constructor, and getFactors returns a fresh copy.
     */
    private final List<Factor> factors;

    /**
     * Create a group structure for one factor with two groups
     */
    public static FactorGroupStructure createForTwoGroups(List<TagProvider> studyGroup, List<TagProvider> controlGroup) {
        List<FactorGroupStructure.Factor> factors = new ArrayList<>();

        final String factorName = TWO_GROUP_FACTOR_NAME;

        // Study samples are added under "study" and control samples under "control". A provider
        // found in both lists ends up in both groups.
        MapOfLists<String, TagProvider> nameToProvider = MapOfLists.createEmpty();

        for (TagProvider tagProvider : studyGroup) {
            nameToProvider.add(TwoGroupStructure.STUDY_GROUP.getName(), tagProvider);
        }

        for (TagProvider tagProvider : controlGroup) {
            nameToProvider.add(TwoGroupStructure.CONTROL_GROUP.getName(), tagProvider);
        }

        List<Group> groups = new ArrayList<>();

        for (Map.Entry<String, List<TagProvider>> entry : nameToProvider.asMap().entrySet()) {
            groups.add(new Group(entry.getKey(), entry.getValue()));
        }

        factors.add(new FactorGroupStructure.Factor(factorName, groups));

        return new FactorGroupStructure(factors);
    }


    private FactorGroupStructure(List<Factor> factors) {
        // This unmodifiable view wraps the list built inside a factory. Both factories drop their
        // own reference after this call, so no caller can change it.
        this.factors = Collections.unmodifiableList(factors);
    }


    /**
     * Factory method to create the FactorGroupStructure.
     */
    public static FactorGroupStructure createFromTagProviders(List<TagProvider> tagProviderList,
                                                              MetadataLookup metadataLookup,
                                                              Collection<String> metaDataColumns) {

        List<FactorGroupStructure.Factor> factors = new ArrayList<>();

        // Factor order follows the lookup's column order, not the order of metaDataColumns.
        // Requested names that the lookup does not list produce no factor.
        for (String metaDataColumn : metadataLookup.getColumnNames()) {

            if (!metaDataColumns.contains(metaDataColumn)) {
                continue;
            }

            String factorName = metaDataColumn;

            MapOfLists<String, TagProvider> nameToProvider = MapOfLists.createEmpty();

            for (TagProvider tagProvider : tagProviderList) {
                MetadataValue metadataValue = metadataLookup.getValueOrFail(tagProvider.getObject(), metaDataColumn);

                // A sample with no value in this column is left out of every group of this factor,
                // though it may still appear in other factors.
                if (metadataValue == null) {
                    continue;
                }

                // Samples are grouped by the string form of their value. For example, values "A",
                // "B", "A" in column "Treatment" give group A with two samples and group B with
                // one.
                String groupName = metadataValue.getStringValue();

                nameToProvider.add(groupName, tagProvider);
            }

            List<Group> groups = new ArrayList<>();

            for (Map.Entry<String, List<TagProvider>> entry : nameToProvider.asMap().entrySet()) {
                groups.add(new Group(entry.getKey(), entry.getValue()));
            }

            // A factor is added even if no sample had a value, in which case its group list is
            // empty.
            factors.add(new FactorGroupStructure.Factor(factorName, groups));
        }

        return new FactorGroupStructure(factors);
    }

    public List<Factor> getFactors() {
        return new ArrayList<>(factors);
    }

    public static final class Factor {

        private final String factorName;

        private final List<Group> groups;

        public Factor(String factorName, List<Group> groups) {
            this.factorName = factorName;
            // The groups list is stored without copying. getGroups returns a copy, so callers
            // cannot change it through the getter.
            this.groups = groups;
        }

        public List<Group> getGroups() {
            return new ArrayList<>(groups);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append(factorName);

            sb.append(" = [");

            // Each name is prefixed with ", ", so groups study and control print as "Group = [,
            // study, control ]".
            sb.append(groups.stream().map((group) -> ", " + group.groupName).collect(Collectors.joining()));

            sb.append(" ]");

            return sb.toString();
        }

        public String getName() {
            return factorName;
        }
    }

    public static final class Group {

        private final String groupName;

        private final List<TagProvider> samples;

        public Group(String name, List<TagProvider> samples) {
            this.groupName = name;
            // The samples list is stored as given. getSamples hands out copies.
            this.samples = samples;
        }

        public List<TagProvider> getSamples() {
            return new ArrayList<>(samples);
        }

        @Override
        public String toString() {
            return String.format("%s = %s", groupName, samples);
        }

        public String getName() {
            return groupName;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((groupName == null) ? 0 : groupName.hashCode());
            result = prime * result + ((samples == null) ? 0 : samples.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Comparing exact classes rather than using instanceof keeps equals symmetric. The
            // class is final, so no subclass exists anyway.
            if (getClass() != obj.getClass())
                return false;
            Group other = (Group) obj;

            if (!Null.equals(groupName, other.groupName)) {
                return false;
            }

            if (!Null.equals(samples, other.samples)) {
                return false;
            }

            return true;
        }


    }
}
