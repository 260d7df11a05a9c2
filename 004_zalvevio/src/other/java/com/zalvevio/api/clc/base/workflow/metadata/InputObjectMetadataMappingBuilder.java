/*
 * Builds an input object mapping as nested scopes. beginForInputElement opens an element scope.
 * Inside it, beginForAllInputObjects or beginForInputObject(index) opens an object scope, where
 * setMetadataValue calls chain. end returns to the element scope, endForInputElement returns to
 * the top-level builder, and finish yields the mapping.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;

public interface InputObjectMetadataMappingBuilder {

    ForInputElementBuilder beginForInputElement( String inputElementName ) throws InputObjectMetadataMappingException;

    /**
     * Delegates to the name-based overload, so the mapping is keyed by the element's name.
     */
    default ForInputElementBuilder beginForInputElement(WorkflowElement inputElement) throws InputObjectMetadataMappingException {
        return beginForInputElement(inputElement.getName());
    }

    InputObjectMetadataMapping finish();

    interface ForInputElementBuilder {

        ForInputObjectBuilder beginForAllInputObjects() throws InputObjectMetadataMappingException ;

        ForInputObjectBuilder beginForInputObject( int inputObjectIndex ) throws InputObjectMetadataMappingException;

        InputObjectMetadataMappingBuilder endForInputElement() throws InputObjectMetadataMappingException;
    }

    interface ForInputObjectBuilder {
        ForInputObjectBuilder setMetadataValue( String columnName, MetadataValue value ) throws InputObjectMetadataMappingException;

        ForInputElementBuilder end() throws InputObjectMetadataMappingException;
    }
}
