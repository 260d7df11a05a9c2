package com.zalvevio.api.clc.base.workflow.cloudobject;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;

import java.util.Collection;

/**
 * Result of the additional rewrites done to resolve cloud object data.
 */
public interface CloudObjectRewriteResult
{
  /**
   * Metadata that one importer supplies for each object it imports. getForImportedObject throws
   * IndexOutOfBoundsException for an index outside the imported objects, and may return an empty
   * collection when nothing was passed in. Get an instance only through getForImporter after
   * hasMetadataForImporter returned true, because getForImporter throws IllegalArgumentException
   * otherwise.
   */
  interface ImporterMetadata
  {
    /**
     * Same (or superset of) column names as for workflows without cloud objects.
     *
     * @return the column names.
     */
    Collection<String> getColumnNames();

    /**
     * Returns the metadata for the imported object at the given index.
     *
     * @param idx index of the object.
     * @return metadata based on what was passed in, possibly empty metadata.
     * @throws IndexOutOfBoundsException if idx is out of range
     */
    Collection<? extends MetadataColumnAndValue> getForImportedObject(int idx) throws IndexOutOfBoundsException;
  }

  /**
   * {@link WorkflowElement} importers that were introduced by the cloud object rewrite.
   *
   * @return the elements, the identity identifying the original resources is available via metadata columns/values.
   */
  Collection<? extends WorkflowElement> getIntroducedImporters();

  /**
   * If importerElement is one of the importers for which the cloud object is the metadata source for object's
   * corresponding metadata.
   *
   * @param importerElement the importer to check.
   * @return true iff getForImporter(importerElement) is acceptable.
   */
  boolean hasMetadataForImporter(WorkflowElement importerElement);

  /**
   * The metadata for an importer in {@link #getIntroducedImporters()}.
   *
   * @param importerElement one of the elements returned by {@link #getIntroducedImporters()}.
   * @return the metadata.
   * @throws IllegalArgumentException if <tt>!hasMetadataForImporter(importerElement)</tt>.
   */
  ImporterMetadata getForImporter(WorkflowElement importerElement) throws IllegalArgumentException;


}
