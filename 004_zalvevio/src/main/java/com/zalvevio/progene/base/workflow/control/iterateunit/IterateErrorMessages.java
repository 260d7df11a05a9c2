/*
 * Message prefixes for the IterateUnitException errors thrown by DistributeGroupResolver, which
 * appends element, iterate and column names.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

public class IterateErrorMessages {

  public static final String MULTIPLE_ITERATES_MESSAGE =
    "There are multiple iterates: ";

  public static final String NOT_METADATA_BASED_MESSAGE =
    "Distribute was configured to take column even though the iterate is not metadata based: ";

  public static final String NOT_UNIQUE_COLUMN_MESSAGE = 
    "Distribute refers to a column that is not present or not unique: ";
  
}
