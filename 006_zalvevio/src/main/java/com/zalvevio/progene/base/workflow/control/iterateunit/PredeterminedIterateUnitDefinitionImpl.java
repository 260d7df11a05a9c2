/*
 * Represents one iterate unit definition: a required group value, ordered join groups, auxiliary
 * groupings, an optional nested definition forming a chain, and optional upstream production.
 * Instances come from begin() and the builder, or from groupWithNested, which links a list of
 * group values into that chain. The derive methods return new instances that share the unchanged
 * parts rather than altering this one. The flattened list of group values along the nested chain
 * is computed on first request and cached.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.AuxiliaryGroupings;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.GroupValue;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PredeterminedIterateUnitDefinitionImpl implements PredeterminedIterateUnitDefinition {

    private final AbstractGroupValue groupValue;
    private final List<JoinGroup> joinGroups;
    private final AuxiliaryGroupings auxiliaryGroupings;
    private final PredeterminedIterateUnitDefinitionImpl forNested; // May be null
    private final UpstreamIterateUnitProduction upstreamProduction; // May be null
    /**
     * Lazily filled cache, not passed on to the instances that
     * restrictToUniqueAuxiliaryColumnNames or replaceNested create.
     */
    private List<GroupValue> groupValuesNested;

    // package-private
    PredeterminedIterateUnitDefinitionImpl(
            AbstractGroupValue groupValue,
            List<JoinGroup> joinGroups,
            AuxiliaryGroupings auxiliaryGroupings,
            PredeterminedIterateUnitDefinitionImpl forNested,
            UpstreamIterateUnitProduction upstreamProduction) {

        this.groupValue = groupValue;
        this.joinGroups = joinGroups;
        this.auxiliaryGroupings = auxiliaryGroupings;
        this.forNested = forNested;
        this.upstreamProduction = upstreamProduction;
    }

    public AbstractGroupValue getGroupValue() {
        return groupValue;
    }

    public String getGroupName() {
        return groupValue.getValue();
    }

    public List<GroupValue> getGroupValuesNested() {
        // Built on first call by recursing down the chain, outermost first. For A nesting B
        // nesting C, C yields [C], B yields [B, C] and A yields [A, B, C].
        if (groupValuesNested == null) {
            if (forNested != null) {
                List<GroupValue> groupValuesForNested = forNested.getGroupValuesNested();
                List<GroupValue> result = new ArrayList<GroupValue>(1 + groupValuesForNested.size());
                result.add(groupValue);
                result.addAll(groupValuesForNested);
                groupValuesNested = result;

            } else {
                // A definition without a nested one caches an immutable single-element list.
                groupValuesNested = Collections.<GroupValue>singletonList(groupValue);
            }
        }

        return groupValuesNested;
    }

    /**
     * Builds a new list on each call, in the same outer-to-inner order as getGroupValuesNested.
     */
    public List<String> getGroupNamesNested() {
        List<GroupValue> values = getGroupValuesNested();
        List<String> result = new ArrayList<String>(values.size());
        for (GroupValue value : values) {
            result.add(value.getValue());
        }
        return result;
    }

    public List<JoinGroup> getJoinGroups() {
        return joinGroups;
    }

    public JoinGroup getJoinGroup(int joinChannelIndex) {
        // Linear scan that returns the first join group with the index, or null when none matches.
        // Because the builder allows repeated indexes, later duplicates are never returned.
        for (JoinGroup joinGroup : joinGroups) {
            if (joinChannelIndex == joinGroup.getJoinChannelIndex()) {
                return joinGroup;
            }
        }
        return null;
    }

    public boolean hasJoins() {
        return joinGroups.size() > 0;
    }

    public AuxiliaryGroupings getAuxiliaryGroupings() {
        return auxiliaryGroupings;
    }

    public boolean hasAuxiliaryGroupings() {
        return !auxiliaryGroupings.isEmpty();
    }

    public PredeterminedIterateUnitDefinitionImpl getForNested() {
        // Runs the control workflow assertion on every access, while hasNested checks presence
        // without it.
        ControlWorkflowAsserts.assertConnectionBasedNestedAreExploded();
        return forNested;
    }

    public boolean hasNested() {
        return forNested != null;
    }

    public UpstreamIterateUnitProduction getUpstreamProduction() {
        return upstreamProduction;
    }

    /**
     * Only the auxiliary groupings change, and the result shares the join list, nested definition
     * and upstream production with this one.
     */
    public PredeterminedIterateUnitDefinitionImpl restrictToUniqueAuxiliaryColumnNames(Collection<String> uniqueAuxiliaryColumnNames) {
        AuxiliaryGroupings newAuxiliaryGroupings
                = AuxiliaryGroupingUtils.restrictToUniqueColumns(auxiliaryGroupings, uniqueAuxiliaryColumnNames);
        return new PredeterminedIterateUnitDefinitionImpl(groupValue, joinGroups, newAuxiliaryGroupings, forNested, upstreamProduction);
    }

    public PredeterminedIterateUnitDefinitionImpl replaceNested(PredeterminedIterateUnitDefinitionImpl newNested) {
        // The new instance starts with an empty cache, so its nested group values follow
        // newNested.
        return new PredeterminedIterateUnitDefinitionImpl(groupValue, joinGroups, auxiliaryGroupings, newNested, upstreamProduction);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(groupValue);
        // The nested definition and upstream production are left out of the text.
        if (joinGroups.size() > 0) {
            sb.append(" (join ").append(joinGroups).append(")");
        }
        if (!auxiliaryGroupings.isEmpty()) {
            sb.append(" (").append(auxiliaryGroupings).append(")");
        }
        return sb.toString();
    }

    public static PredeterminedIterateUnitDefinitionBuilderImpl begin() {
        return new PredeterminedIterateUnitDefinitionBuilderImpl();
    }

    public static PredeterminedIterateUnitDefinitionImpl groupWithNested(List<? extends AbstractGroupValue> groupValues) {
        PredeterminedIterateUnitDefinitionImpl previous = null;
        // Walks from the last value back to the first, so each definition can nest the one built
        // just before it. For [A, B, C] it builds C, then B nesting C, then A nesting B, and
        // returns A.
        for (int i = groupValues.size() - 1; i >= 0; i--) {
            AbstractGroupValue groupValue = groupValues.get(i);
            PredeterminedIterateUnitDefinitionBuilderImpl builder = begin().groupValue(groupValue);
            if (previous != null) {
                builder.forNested(previous);
            }
            previous = builder.finish();
        }
        // An empty list leaves previous null, so null is returned.
        return previous;
    }

    public static PredeterminedIterateUnitDefinitionImpl groupWithNested(AbstractGroupValue... groupValues) {
        return groupWithNested(Arrays.asList(groupValues));
    }
}
