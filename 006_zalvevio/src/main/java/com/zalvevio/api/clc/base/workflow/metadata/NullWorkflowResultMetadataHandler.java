/*
 * Ignores every call to a result metadata handler: metadata for output objects, for copies, for
 * objects without a connection, and cross-output records are all dropped, and finish does nothing.
 * The receiver views it returns are the shared null receivers, so values sent through them vanish
 * too. It keeps no state, so a single NULL_INSTANCE can serve all callers.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.free.datatypes.ClcObject;

public class NullWorkflowResultMetadataHandler implements WorkflowResultMetadataHandler {
  public static final WorkflowResultMetadataHandler NULL_INSTANCE = new NullWorkflowResultMetadataHandler();

  @Override
  public void addMetadata(ClcObject object, WorkflowConnection connectionToOutput) {

  }

  @Override
  public void addMetadata(ClcObject object, String sourceName, String targetName) {

  }

  @Override
  public void addMetadataToCopy(ClcObject originalObject,
                                ClcObject copyOfObject,
                                WorkflowConnection connectionToOutput) {

  }


  @Override
  public void addMetadataMissingConnection(ClcObject object) {

  }

  @Override
  public void recordAlsoRealOutput(String crossOutputElementName, WorkflowElement originalOutputElement) {

  }

  @Override
  public void recordAlsoRealOutput(String crossOutputElementName,
                                   String outputElementName,
                                   String upstreamElementName) {

  }

  @Override
  public void setDontIgnoreCrossOutput(boolean value) {

  }

  @Override
  public void finish() {

  }

  /**
   * Hands out the discarding column-value receiver rather than null, so callers can use the result
   * without a null check.
   */
  @Override
  public MetadataValueReceiver asMetadataValueReceiver() {
    return NullMetadataValueReceiver.NULL_INSTANCE;

  }

  @Override
  public MetadataValuePerObjectByIdReceiver asMetadataValuePerObjectReceiver() {
    return NullMetadataValuePerObjectReceiver.NULL_INSTANCE;
  }

  /**
   * The consumer is not stored, so it is never called back.
   */
  @Override
  public void registerConstantMetadataConsumer(MetadataConsumer consumer) {

  }

}
