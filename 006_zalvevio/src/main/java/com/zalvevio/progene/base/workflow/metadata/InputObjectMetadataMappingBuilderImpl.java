/*
 * Fluent builder for an InputObjectMetadataMappingImpl, nested in three levels: per input element,
 * per input object index or all objects, then column name and value pairs. Calls follow begin/end
 * order: beginForInputElement, then beginForInputObject or beginForAllInputObjects, then
 * setMetadataValue, end and endForInputElement, with finish wrapping the collected list. Each
 * level adds its result to its parent only when it holds at least one value, so empty scopes leave
 * no trace. Duplicate element names, duplicate indexes and mixing all with specific indexes raise
 * InputObjectMetadataMappingException.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.clc.base.workflow.metadata.DefaultMetadataColumnAndValue;
import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMapping;
import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMappingBuilder;
import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMappingException;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.progene.base.workflow.metadata.InputObjectMetadataMappingImpl.InputElementValues;
import com.zalvevio.progene.base.workflow.metadata.InputObjectMetadataMappingImpl.InputObjectValues;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InputObjectMetadataMappingBuilderImpl implements InputObjectMetadataMappingBuilder {

    /**
     * Appended to by inner builders at endForInputElement and handed as-is to the mapping built by
     * finish.
     */
    private final List<InputElementValues> allInputElementValues;

    public InputObjectMetadataMappingBuilderImpl() {
        allInputElementValues = new ArrayList<>();
    }

    @Override
    public ForInputElementBuilderImpl beginForInputElement(String inputElementName) throws InputObjectMetadataMappingException {
        // Only elements already ended with some values are in the list, so this check does not see
        // an element whose builder is still open or was ended empty.
        for(InputElementValues each : allInputElementValues) {
            if(inputElementName.equals(each.getInputElementName())) {
                throw new InputObjectMetadataMappingException("Had already setup metadata for " + inputElementName);
            }
        }
        return new ForInputElementBuilderImpl(inputElementName);
    }

    @Override
    public InputObjectMetadataMappingBuilder copyFrom(InputObjectMetadataMapping mapping) {
        // Accepts only InputObjectMetadataMappingImpl; any other implementation fails the cast.
        // Its element entries are appended as the same objects, without the duplicate-name check
        // in beginForInputElement.
        InputObjectMetadataMappingImpl cast = (InputObjectMetadataMappingImpl) mapping;
        allInputElementValues.addAll(cast.getAllInputElementValues());
        return this;
    }

    @Override
    public InputObjectMetadataMappingImpl finish() {
        // The mapping takes the builder's list itself, so later calls on this builder change the
        // mapping too.
        return new InputObjectMetadataMappingImpl(allInputElementValues);
    }

    public class ForInputElementBuilderImpl implements ForInputElementBuilder {

        private final String inputElementName;
        private final List<InputObjectValues> allInputObjectValues;

        public ForInputElementBuilderImpl(String inputElementName) {
            this.inputElementName = inputElementName;
            this.allInputObjectValues = new ArrayList<>();
        }

        @Override
        public ForInputObjectBuilder beginForAllInputObjects() throws InputObjectMetadataMappingException {
            // Uses the INDEX_WHEN_ALL sentinel (-1), which beginForInputObject can never pass
            // because it rejects negatives.
            return beginFor(InputObjectMetadataMappingImpl.INDEX_WHEN_ALL);
        }

        @Override
        public ForInputObjectBuilder beginForInputObject(int index) throws InputObjectMetadataMappingException {
            if(index < 0) {
                throw new InputObjectMetadataMappingException("The index cannot be negative: " + index);
            }
            return beginFor(index);
        }

        /**
         * Example: after an all-objects scope has ended with values, beginForInputObject(0) meets
         * the -1 entry in the loop and throws. After index 0 has ended with values,
         * beginForAllInputObjects fails the size test. Entries exist only for scopes ended with
         * values, so an empty scope blocks nothing.
         */
        public ForInputObjectBuilder beginFor(int index) {
            if(InputObjectMetadataMappingImpl.INDEX_WHEN_ALL == index) {
                if(allInputObjectValues.size() > 0) {
                    throw new InputObjectMetadataMappingException("It is not valid to set metadata for the same input element multiple times when setting for all");
                }
            }
            for(InputObjectValues each : allInputObjectValues) {
                if(index == each.getIndex()) {
                    throw new InputObjectMetadataMappingException("Already set input for " + index);
                }
                if(InputObjectMetadataMappingImpl.INDEX_WHEN_ALL == each.getIndex()) {
                    throw new InputObjectMetadataMappingException("It is not valid to mix setting for all and for particular inputs");
                }
            }
            return new ForInputObjectBuilderImpl(index, this);
        }

        /**
         * Called by ForInputObjectBuilderImpl.end with a non-empty set of values.
         */
        public void add(InputObjectValues toAdd) {
            allInputObjectValues.add(toAdd);
        }

        @Override
        public InputObjectMetadataMappingBuilderImpl endForInputElement() {
            if(allInputObjectValues.size() > 0) {
                // Otherwise just ignore empty values
                InputElementValues inputElementValues = new InputElementValues(inputElementName, allInputObjectValues);
                allInputElementValues.add(inputElementValues);
            }
            // Returns the outer builder so the chain can go on with another element or finish.
            return InputObjectMetadataMappingBuilderImpl.this;
        }

    }

    private class ForInputObjectBuilderImpl implements ForInputObjectBuilder {

        private final int index;
        private final ForInputElementBuilderImpl owner;
        /**
         * LinkedHashMap keeps columns in first-insertion order; setting a column again replaces
         * its value but keeps its position.
         */
        private final Map<String, MetadataValue> columnNameToValue;

        public ForInputObjectBuilderImpl(int index, ForInputElementBuilderImpl owner) {
            this.index = index;
            this.owner = owner;
            this.columnNameToValue = new LinkedHashMap<>();
        }

        @Override
        public ForInputObjectBuilder setMetadataValue(String columnName, MetadataValue columnValue) {
            columnNameToValue.put(columnName, columnValue);
            return this;
        }

        @Override
        public ForInputElementBuilder end() {
            // Converts the map into DefaultMetadataColumnAndValue entries in that same order.
            List<MetadataColumnAndValue> columnNameAndValues = new ArrayList<>(columnNameToValue.size());
            for(Map.Entry<String, MetadataValue> columnNameAndValue : columnNameToValue.entrySet()) {
                String columnName = columnNameAndValue.getKey();
                MetadataValue columnValue = columnNameAndValue.getValue();
                columnNameAndValues.add(new DefaultMetadataColumnAndValue(columnName, columnValue));
            }
            if(columnNameAndValues.size() > 0) {
                // Otherwise just ignore empty values
                InputObjectValues inputObjectValues = new InputObjectValues(index, columnNameAndValues);
                owner.add(inputObjectValues);
            }
            return owner;
        }
    }

}
