package com.zalvevio.api.clc.base.workflow.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Column header strings shared by the workflow result metadata tables.
 */
public class PredefinedWorkflowResultMetadataColumns {
  /**
   * The column identifying the workflow run.
   */
  public static final String BATCH_IDENTIFIER = "Batch identifier";

  /**
   * Delimiter joining the parts of a nested batch identifier.
   */
  public static final String BATCH_IDENTIFIER_NESTED_DELIMITER = "-";

  /**
   * The column holding the name of the workflow input.
   */
  public static final String PER_INPUT_COLUMN_NAME = "Workflow input name";


  // This column describes where the object came from.
  public static final String PRODUCED_BY = "Produced by";
  // The workflow output the object came from
  public static final String PRODUCED_BY_CHANNEL = "From output";

  /**
   * Joined with ASSOCIATED_OBJECTS_RELATIVE_PATH_DELIMITER, so the segments "a" and "b" give
   * "a/b".
   */
  public static final String ASSOCIATED_OBJECTS_RELATIVE_PATH = "Relative path";

  /**
   * The delimiter used when joining the path-based value.
   */
  public static final String ASSOCIATED_OBJECTS_RELATIVE_PATH_DELIMITER = "/";

  public static final String ASSOCIATED_OBJECTS_ROLE = "Association Role";

  public static final String ASSOCIATED_OBJECTS_TYPE = "Object type";

  public static final String ASSOCIATED_OBJECTS_SUB_TYPE = "Object subtype";

  /**
   * Includes the surrounding spaces: joining "A" and "B" gives "A // B".
   */
  public static final String ASSOCIATED_OBJECTS_DELIMITER = " // ";

  /**
   * Marker used where the object subtype is null.
   */
  public static final String ASSOCIATED_OBJECTS_SUB_TYPE_NULL_PLACEHOLDER = "-";


  /**
   * Arrays.asList gives a fixed-size list, so add or remove throws UnsupportedOperationException.
   */
  public static Collection<String> getResultMetadataColumns() {
    return Arrays.asList(
      BATCH_IDENTIFIER,
      PER_INPUT_COLUMN_NAME,
      PRODUCED_BY,
      PRODUCED_BY_CHANNEL
    );
  }

  /**
   * Fixed-size list in this order, like getResultMetadataColumns.
   */
  public static Collection<String> getAllAssociatedObjectsColumns() {
    return Arrays.asList(
      ASSOCIATED_OBJECTS_RELATIVE_PATH,
      ASSOCIATED_OBJECTS_ROLE,
      ASSOCIATED_OBJECTS_TYPE,
      ASSOCIATED_OBJECTS_SUB_TYPE
    );
  }

  /**
   * Result columns first, then associated-object columns, eight in all. The list is new and
   * modifiable on every call.
   */
  public static Collection<String> getAll() {
    Collection<String> all = new ArrayList<>();
    all.addAll(getResultMetadataColumns());
    all.addAll(getAllAssociatedObjectsColumns());
    return all;
  }
}
