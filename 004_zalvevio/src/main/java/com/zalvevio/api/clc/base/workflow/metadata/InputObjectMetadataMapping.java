/*
 * Lets callers ask whether an input element has metadata and fetch the column-value pairs for one
 * iteration.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import java.util.Collection;

public interface InputObjectMetadataMapping {

    boolean hasAnyForInputElement( String elementName );

    Collection<?extends MetadataColumnAndValue> getForInputObject( String inputElementName, int iterationIndex );
}
