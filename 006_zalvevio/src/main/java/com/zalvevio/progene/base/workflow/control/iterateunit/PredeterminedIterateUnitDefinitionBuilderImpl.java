/*
 * Collects the parts of a predetermined iterate unit through chained setters and assembles them
 * into a PredeterminedIterateUnitDefinitionImpl in finish. A group value is the one required part.
 * Join groups, auxiliary groupings, a nested definition and upstream production details are
 * optional. Setters change this builder and return it, so calls can be chained in any order,
 * except that join groups must arrive with non-decreasing channel indexes. Each finish call builds
 * a new definition from the current state.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.AuxiliaryGroupings;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinitionBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PredeterminedIterateUnitDefinitionBuilderImpl implements PredeterminedIterateUnitDefinitionBuilder  {
    // CheckstyleOff
    private AbstractGroupValue groupValue = null;
    /**
     * Handed to the built definition as is, so the definition shares this list with the builder.
     */
    private final List<JoinGroup> joinGroups = new ArrayList<JoinGroup>();
    /**
     * Starts as the empty groupings, so finish passes a non-null value unless auxiliaryGroupings
     * was given null.
     */
    private AuxiliaryGroupings auxiliaryGroupings = EmptyAuxiliaryGroupings.INSTANCE;
    /**
     * Created on the first auxiliaryGrouping call, so null means that method has not been used
     * yet.
     */
    private Map<String, String> values;
    private PredeterminedIterateUnitDefinitionImpl forNested = null;
    private WorkflowElement upstreamElement = null;
    /**
     * Stays null until an upstreamProduces variant runs, which lets finish tell "never set" apart
     * from an empty list.
     */
    private List<UpstreamProducedInput> upstreamProducedObjects = null;
    // CheckstyleOn

    @Override
    public PredeterminedIterateUnitDefinitionBuilderImpl groupValue(String columnName, String columnValue) {
        // Wraps the column and value as a metadata-based group value, replacing any group value
        // set earlier.
        return groupValue(new MetadataGroupValue(columnName, columnValue));
    }

    @Override
    public PredeterminedIterateUnitDefinitionBuilderImpl perInputGroup(String inputName) {
        // Uses a per-input group value in place of a metadata one, replacing any group value set
        // earlier.
        return groupValue(new PerInputElementGroupValue(inputName));
    }

    public PredeterminedIterateUnitDefinitionBuilderImpl groupValue(AbstractGroupValue groupValue) {
        this.groupValue = groupValue;
        return this;
    }

    @Override
    public PredeterminedIterateUnitDefinitionBuilderImpl joinGroup(int joinChannelIndex, String joinColumnName, String joinColumnValue) {
        return joinGroup(joinChannelIndex, new MetadataGroupValue(joinColumnName, joinColumnValue));
    }

    public PredeterminedIterateUnitDefinitionBuilderImpl joinGroup(int joinChannelIndex, AbstractGroupValue joinGroupValue) {
        if (joinGroupValue == null) {
            throw new IllegalArgumentException("The join group value cannot be null");
        }
        // Each new index must be at least as large as every earlier one, and equal indexes are
        // allowed. For example, after indexes 0 and 2, adding 1 meets 2 in this loop and throws "2
        // and then 1".
        for (JoinGroup prev : joinGroups) {
            int prevJoinChannelIndex = prev.getJoinChannelIndex();
            if (joinChannelIndex < prevJoinChannelIndex) {
                throw new IllegalArgumentException("Got join-columns out of order wrt index: " + prevJoinChannelIndex + " and then " + joinChannelIndex);
            }
        }
        joinGroups.add(new JoinGroup(joinChannelIndex, joinGroupValue));
        return this;
    }

    public PredeterminedIterateUnitDefinitionBuilderImpl auxiliaryGroupings(AuxiliaryGroupings auxiliaryGroupings) {
        this.auxiliaryGroupings = auxiliaryGroupings;
        return this;
    }

    @Override
    public PredeterminedIterateUnitDefinitionBuilderImpl auxiliaryGrouping(String column, String value) {
        if (column == null) {
            throw new IllegalArgumentException("The auxiliary columns cannot be null");
        }
        if (value == null) {
            throw new IllegalArgumentException("The value for auxiliary column " + column + " cannot be null");
        }

        // The first call swaps in map-backed groupings over a new LinkedHashMap, discarding any
        // groupings set earlier through auxiliaryGroupings.
        if (values == null) {
            values = new LinkedHashMap<String, String>();
            auxiliaryGroupings = new MapAuxiliaryGroupings(values);
        }

        // A repeated column overwrites its value but keeps the position of its first insertion.
        values.put(column, value);
        return this;
    }

    @Override
    public PredeterminedIterateUnitDefinitionBuilderImpl forNested(PredeterminedIterateUnitDefinition forNested) {
        // The cast accepts only PredeterminedIterateUnitDefinitionImpl, and any other
        // implementation fails with ClassCastException.
        this.forNested = (PredeterminedIterateUnitDefinitionImpl) forNested;
        return this;
    }

    @Override
    public PredeterminedIterateUnitDefinitionBuilderImpl upstreamElement(WorkflowElement upstreamElement) {
        this.upstreamElement = upstreamElement;
        return this;
    }

    @Override
    public PredeterminedIterateUnitDefinitionBuilderImpl upstreamProducesInputsWithNames(String... inputNames) {
        return upstreamProducesInputsWithNames(Arrays.asList(inputNames));
    }

    @Override
    public PredeterminedIterateUnitDefinitionBuilderImpl upstreamProducesInputsWithNames(List<String> inputNames) {
        // Each name becomes a DefaultUpstreamProducedInput, keeping the given order.
        List<DefaultUpstreamProducedInput> inputs = new ArrayList<DefaultUpstreamProducedInput>(inputNames.size());
        for (String inputName : inputNames) {
            inputs.add(new DefaultUpstreamProducedInput(inputName));
        }
        return upstreamProduces(inputs);
    }

    public PredeterminedIterateUnitDefinitionBuilderImpl upstreamProduces(UpstreamProducedInput... inputs) {
        return upstreamProduces(Arrays.asList(inputs));
    }

    public PredeterminedIterateUnitDefinitionBuilderImpl upstreamProduces(List<? extends UpstreamProducedInput> inputs) {
        // Creates an internal mutable list of produced objects
        if (upstreamProducedObjects == null) {
            upstreamProducedObjects = new ArrayList<UpstreamProducedInput>();
        }
        upstreamProducedObjects.addAll(inputs);
        return this;
    }

    @Override
    public PredeterminedIterateUnitDefinitionImpl finish() {
        if (groupValue == null) {
            throw new IllegalStateException("No group value has been set");
        }
        UpstreamIterateUnitProduction upstreamProduction;
        // Production is left out only when neither an upstream element nor produced inputs were
        // set. For example, upstreamProduces() with no arguments still yields a production with an
        // empty list and a null element.
        if (upstreamElement == null && upstreamProducedObjects == null) {
            upstreamProduction = null;
        } else {
            upstreamProduction = new UpstreamIterateUnitProduction(upstreamElement, upstreamProducedObjects);
        }
        return new  PredeterminedIterateUnitDefinitionImpl(groupValue, joinGroups, auxiliaryGroupings, forNested, upstreamProduction);
    }
}
