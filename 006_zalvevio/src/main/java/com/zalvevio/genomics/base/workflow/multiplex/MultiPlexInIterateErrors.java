/*
 * Message starts for errors about iterates combined with demultiplexing; two end in a space,
 * leaving room for a name after them.
 */
package com.zalvevio.genomics.base.workflow.multiplex;

public class MultiPlexInIterateErrors {

  public static final String MULTIPLE_EXPLODED_ITERATES_DIFFERENT_COLUMNS_PREFIX =
      "It is not possible to have branching nested iterates under demultiplexing";
  public static final String INVALID_ITERATE_COLUMN_PREFIX = "Invalid iterate column ";
  public static final String NO_BARCODE_MAPPINGS_PREFIX = "No barcode mappings set for ";

}
