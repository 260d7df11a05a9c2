/*
 * Lookup over metadata built by InputObjectMetadataMappingBuilderImpl: a list of input elements by
 * name, each holding value lists keyed by input object index or by the INDEX_WHEN_ALL sentinel.
 * Queries scan the lists linearly and take the first match. A missing element or index yields an
 * empty collection, not null. The lists are held by reference, and getAllInputElementValues
 * exposes them so the builder's copyFrom can reuse them.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMapping;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class InputObjectMetadataMappingImpl implements InputObjectMetadataMapping {

    /**
     * Sentinel index meaning the values apply to every input object of the element; being
     * negative, it cannot equal a real index.
     */
    public static final int INDEX_WHEN_ALL = -1;

    private final List<InputElementValues> allInputElementValues;

    public InputObjectMetadataMappingImpl(List<InputElementValues> allInputElementValues) {
        this.allInputElementValues = allInputElementValues;
    }

    @Override
    public boolean hasAnyForInputElement(String lookForInputElementName) {
        InputElementValues forInputElement = findForInputElement(lookForInputElementName);
        return forInputElement != null;
    }

    @Override
    public Collection<MetadataColumnAndValue> getForInputObject(String lookForInputElementName, int index) {
        InputElementValues forInputElement = findForInputElement(lookForInputElementName);
        if(forInputElement == null) {
            // Absent element and absent index both give an immutable empty set, so callers can
            // iterate without null checks.
            return Collections.emptySet();
        }
        InputObjectValues forIndex = forInputElement.findForIndex(index);
        if(forIndex == null) {
            return Collections.emptySet();
        }
        return forIndex.getColumnNameAndValues();
    }

    private InputElementValues findForInputElement(String lookForInputElementName) {
        for(InputElementValues inputElementValues : allInputElementValues) {
            if(lookForInputElementName.equals(inputElementValues.getInputElementName())) {
                return inputElementValues;
            }
        }
        return null;
    }

    public List<InputElementValues> getAllInputElementValues() { return allInputElementValues; }

    public static class InputElementValues {

        private final String inputElementName;
        private final List<InputObjectValues> allInputObjectValues;

        public InputElementValues(String inputElementName, List<InputObjectValues> allInputObjectValues) {
            this.inputElementName = inputElementName;
            this.allInputObjectValues = allInputObjectValues;
        }

        public String getInputElementName() {
            return inputElementName;
        }

        public List<InputObjectValues> getAllInputObjectValues() {
            return allInputObjectValues;
        }

        /**
         * Returns the first entry that either has the exact index or is an INDEX_WHEN_ALL entry.
         * Example: with a single all-objects entry, findForIndex(5) and findForIndex(0) both
         * return it. The builder never stores both kinds of entry for one element.
         */
        public InputObjectValues findForIndex(int lookForIndex) {
            for(InputObjectValues inputObjectValues : allInputObjectValues) {
                int index = inputObjectValues.getIndex();
                if(lookForIndex == index) {
                    return inputObjectValues;
                }
                if(INDEX_WHEN_ALL == index) {
                    return inputObjectValues;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return "For input element " + inputElementName + ": " + allInputObjectValues;
        }
    }

    public static class InputObjectValues {

        private final int index;
        private final List<MetadataColumnAndValue> columnNameAndValues;

        public InputObjectValues(int index, List<MetadataColumnAndValue> columnNameAndValues) {
            this.index = index;
            this.columnNameAndValues = columnNameAndValues;
        }

        public int getIndex() {
            return index;
        }

        public List<MetadataColumnAndValue> getColumnNameAndValues() {
            return columnNameAndValues;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // The sentinel prints as For all input instead of as index -1.
            if(index == INDEX_WHEN_ALL) {
                sb.append("For all input: ");
            } else {
                sb.append("For input ").append(index).append(": ");
            }
            sb.append(columnNameAndValues);
            return sb.toString();
        }
    }
}
