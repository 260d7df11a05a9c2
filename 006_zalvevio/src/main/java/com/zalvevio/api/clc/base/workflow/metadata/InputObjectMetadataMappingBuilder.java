package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;

/**
 * Fluent builder with nested levels. Begin an input element, begin one input object by index or
 * all of them, set column values, end each level, then call finish to get the mapping.
 */
public interface InputObjectMetadataMappingBuilder {

	/**
     * Starts the metadata specification for the input element with the given element name.
     * 
     * @param elementName the name of the input element receiving/modifying metadata.
     * @return {@link ForInputElementBuilder} for further modifications.
     */
    ForInputElementBuilder beginForInputElement(String elementName) throws InputObjectMetadataMappingException;


    /**
     * Uses only the element's name, so it behaves exactly like calling the String overload with
     * inputElement.getName().
     */
    default ForInputElementBuilder beginForInputElement(WorkflowElement inputElement) throws InputObjectMetadataMappingException {
        return beginForInputElement(inputElement.getName());
    }

    /**
     * Finish the construction and return the resulting {@link InputObjectMetadataMapping}.
     */
    InputObjectMetadataMapping finish();

    /**
     * Starts from the content of an existing mapping and returns a builder for further changes.
     */
    InputObjectMetadataMappingBuilder copyFrom(InputObjectMetadataMapping serializer);

    /**
     * A builder providing methods to specify the input objects for which metadata is to be set.
     */
    interface ForInputElementBuilder {

        /**
         * Begins to specify the metadata columns and values to set for the input object at the given position.
         * 
         * @param index the position of the input object to put the metadata on
         * @return {@link ForInputObjectBuilder}
         * @see ForInputObjectBuilder
         */
        ForInputObjectBuilder beginForInputObject(int index) throws InputObjectMetadataMappingException;

        /**
         * Begins to specify the metadata columns and values to set for all input objects.
         *
         * @return {@link ForInputObjectBuilder}
         * @see ForInputObjectBuilder
         */
        ForInputObjectBuilder beginForAllInputObjects() throws InputObjectMetadataMappingException;

        /**
         * Finishes the specification for the input element and gets the mapping-builder back to specify this for another input element.
         * 
         * @return the builder interface for the {@link InputObjectMetadataMapping}.
         */
        InputObjectMetadataMappingBuilder endForInputElement() throws InputObjectMetadataMappingException;
    }

    /**
     * A builder providing methods for specifying the metadata values to set on input objects.
     */
    interface ForInputObjectBuilder {

        /**
         * Tells that the metadata column with the given name is to be set to the given value.
         * 
         * @param columnName the name of metadata column to set
         * @param columnValue the {@link MetadataValue} to set 
         * @return {@link ForInputObjectBuilder}
         */
        ForInputObjectBuilder setMetadataValue(String columnName, MetadataValue columnValue) throws InputObjectMetadataMappingException;

        /**
         * Finish the objects specification.
         * 
         * @return {@link ForInputElementBuilder}
         * @see ForInputElementBuilder
         */
        ForInputElementBuilder end() throws InputObjectMetadataMappingException;
    }
}
