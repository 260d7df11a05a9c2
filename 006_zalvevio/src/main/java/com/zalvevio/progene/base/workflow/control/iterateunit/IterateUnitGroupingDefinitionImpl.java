/*
 * Describes one grouping that an iterate control element produces on a channel: the group value,
 * its auxiliary groupings and, optionally, the predetermined definition it came from. Instances
 * are built through the Builder, reached from begin or fromPredetermined, and fields are never
 * reassigned; restrictToUniqueAuxiliaryColumnNames and replacePredetermined return modified
 * copies. Equality and hashing use only the control element, the channel index and the group
 * value's equality, so auxiliary groupings and the predetermined link do not affect matching.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.AuxiliaryGroupings;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitGroupingDefinition;

import java.util.Collection;
import java.util.Objects;

public class IterateUnitGroupingDefinitionImpl implements IterateUnitGroupingDefinition {
    private final WorkflowElement iterateControlElement;
    private final int channelIndex;
    private final AbstractGroupValue groupValue;
    private final AuxiliaryGroupings auxiliaryGroupings;
    private final PredeterminedIterateUnitDefinitionImpl predeterminedIterateUnitDefinition;

    private IterateUnitGroupingDefinitionImpl(WorkflowElement iterateControlElement, int channelIndex, AbstractGroupValue groupValue, AuxiliaryGroupings auxiliaryGroupings, PredeterminedIterateUnitDefinitionImpl predeterminedIterateUnitDefinition) {
        this.iterateControlElement = iterateControlElement;
        this.channelIndex = channelIndex;
        this.groupValue = groupValue;
        this.auxiliaryGroupings = auxiliaryGroupings;
        this.predeterminedIterateUnitDefinition = predeterminedIterateUnitDefinition;
    }

    @Override
    public WorkflowElement getIterateControlElement() {
        return iterateControlElement;
    }

    @Override
    public int getChannelIndex() {
        return channelIndex;
    }

    @Override
    public AbstractGroupValue getGroupValue() {
        return groupValue;
    }

    @Override
    public String getGroupName() {
        return groupValue.getValue();
    }

    @Override
    public AuxiliaryGroupings getAuxiliaryGroupings() {
        return auxiliaryGroupings;
    }

    /**
     * True only when built with a non-null predetermined definition, through the builder,
     * fromPredetermined or replacePredetermined.
     */
    public boolean isPredeterminedGrouping() {
        return predeterminedIterateUnitDefinition != null;
    }

    public PredeterminedIterateUnitDefinitionImpl getPredeterminedIterateUnitDefinition() {
        return predeterminedIterateUnitDefinition;
    }

    /**
     * Returns a copy whose auxiliary groupings keep only the given columns; if none are dropped,
     * the same groupings object is reused.
     */
    public IterateUnitGroupingDefinitionImpl restrictToUniqueAuxiliaryColumnNames(Collection<String> uniqueAuxiliaryColumnNames) {
        AuxiliaryGroupings newAuxiliaryGroupings = AuxiliaryGroupingUtils.restrictToUniqueColumns(auxiliaryGroupings, uniqueAuxiliaryColumnNames);
        return new IterateUnitGroupingDefinitionImpl(iterateControlElement, channelIndex, groupValue, newAuxiliaryGroupings, predeterminedIterateUnitDefinition);
    }

    public IterateUnitGroupingDefinitionImpl replacePredetermined(PredeterminedIterateUnitDefinitionImpl newPredetermined) {
        return new IterateUnitGroupingDefinitionImpl(iterateControlElement, channelIndex, groupValue, auxiliaryGroupings, newPredetermined);
    }

    @Override
    public int hashCode() {
        // Hashes the group value's equality object rather than the value, since the value's own
        // hashCode always throws; this keeps hashCode consistent with equals.
        return Objects.hash(iterateControlElement, channelIndex, groupValue.getEquality());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IterateUnitGroupingDefinitionImpl) {
            IterateUnitGroupingDefinitionImpl that = (IterateUnitGroupingDefinitionImpl) obj;
            // Two definitions that differ only in auxiliary groupings or predetermined source are
            // equal, so a hash set keeps only one of them.
            return Objects.equals(this.iterateControlElement, that.iterateControlElement) &&
                    Objects.equals(this.channelIndex, that.channelIndex) &&
                    Objects.equals(this.groupValue.getEquality(), that.groupValue.getEquality());
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(groupValue);
        // The control element may be null; then the " by" part is left out.
        if (iterateControlElement != null) {
            sb.append(" by " + iterateControlElement.getName());
        }
        // Channel 0 is omitted and other channels are shown one-based: index 2 prints " at channel
        // 3".
        if (channelIndex != 0) {
            sb.append(" at channel ").append(channelIndex + 1);
        }
        return sb.toString();
    }

    public static IterateUnitGroupingDefinitionImpl.Builder begin(WorkflowElement iterateControlElement, int channelIndex) {
        return new Builder(iterateControlElement, channelIndex);
    }

    /**
     * Collects the fields before the definition is created. The control element and channel are
     * fixed at construction, auxiliary groupings default to the shared empty instance, and the
     * predetermined source defaults to null.
     */
    public static class Builder {
        private final WorkflowElement iterateControlElement;
        private final int channelIndex;
        private AbstractGroupValue groupValue = null;
        private AuxiliaryGroupings auxiliaryGroupings = EmptyAuxiliaryGroupings.INSTANCE;
        private PredeterminedIterateUnitDefinitionImpl fromPredetermined = null;

        public Builder(WorkflowElement iterateControlElement, int channelIndex) {
            this.iterateControlElement = iterateControlElement;
            this.channelIndex = channelIndex;
        }

        public IterateUnitGroupingDefinitionImpl.Builder groupValue(AbstractGroupValue groupValue) {
            this.groupValue = groupValue;
            return this;
        }

        public IterateUnitGroupingDefinitionImpl.Builder auxiliaryGroupings(AuxiliaryGroupings auxiliaryGroupings) {
            this.auxiliaryGroupings = auxiliaryGroupings;
            return this;
        }

        public IterateUnitGroupingDefinitionImpl.Builder fromPredetermined(PredeterminedIterateUnitDefinitionImpl fromPredetermined) {
            this.fromPredetermined = fromPredetermined;
            return this;
        }

        /**
         * A group value is required because equals, hashCode and getGroupName read it; finishing
         * without one throws IllegalStateException.
         */
        public IterateUnitGroupingDefinitionImpl finish() {
            if (groupValue == null) {
                throw new IllegalStateException("No group value has been set");
            }
            return new IterateUnitGroupingDefinitionImpl(iterateControlElement, channelIndex, groupValue, auxiliaryGroupings, fromPredetermined);
        }
    }

    /**
     * Copies the group value and auxiliary groupings from the predetermined definition and keeps a
     * link to it, so the result reports isPredeterminedGrouping as true.
     */
    public static IterateUnitGroupingDefinitionImpl fromPredetermined(WorkflowElement iterateControlElement, int channelIndex, PredeterminedIterateUnitDefinitionImpl fromPredetermined) {
        IterateUnitGroupingDefinitionImpl.Builder builder = begin(iterateControlElement, channelIndex)
                .groupValue(fromPredetermined.getGroupValue())
                .auxiliaryGroupings(fromPredetermined.getAuxiliaryGroupings())
                .fromPredetermined(fromPredetermined);
        return builder.finish();
    }
}
