/*
 * Remembers which objects were posted to workflow outputs so a later step can tell whether an
 * object was already output. When such an object is copied, it also writes a history entry onto
 * the copy. Each post adds a recording keyed by the object's id. Lookups scan those recordings,
 * and the history entry names the element that first output the original and the connection whose
 * output caused the copy.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Collection;

public class WorkflowDuplicatedOutputHandler {
  private final ApplicationContext applicationContext;
  /**
   * Grows with every post and keeps insertion order. Posting the same object twice stores two
   * recordings, and lookups return the earliest.
   */
  private final Collection<Recording> recordings = new ArrayList<Recording>();

  public WorkflowDuplicatedOutputHandler(ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
    ControlWorkflowAsserts.assertMultipleForwardToOutputDuplicates();
  }

  public void recordPostedToOutput(WorkflowElement workflowElement, ClcObject clcObject) {
    recordings.add(new Recording(clcObject.getId(), clcObject.getName(), workflowElement));
  }

  public boolean hasBeenPostedToAnyOutput(ClcObject clcObject) {
    return findRecording(clcObject) != null;
  }

  public void addHistoryExplainingCopy(ClcObject original, ClcObject target, WorkflowConnection connection) {
    HistoryEntry historyEntry = new HistoryEntry("Copied on output", applicationContext);
    historyEntry.setComment("This object has been copied to support outputting twice");
    // If the original was never recorded, the entry lacks the "Originally output from" parameter.
    // A null connection likewise leaves out the "Copy caused by" parameter, so the entry can carry
    // only its title and comment.
    Recording recording = findRecording(original);
    if (recording != null) {
      historyEntry.addParameterEntry("Originally output from", recording.getOutputElementName());
    }
    if (connection != null) {
      historyEntry.addParameterEntry("Copy caused by output from", connection.getSource().getName());
    }
    // The history addition is bracketed by the target's no-undo start and end calls, which must
    // stay paired around it.
    target.startNoUndoBlock();
    target.getHistory().addEntry(historyEntry);
    target.endNoUndoBlock();
  }

  private Recording findRecording(ClcObject original) {
    String originalID = original.getId();
    // Linear search comparing ids with equals, so the cost grows with the number of posts.
    for (Recording recording : recordings) {
      if (recording.getObjectId().equals(originalID))
        return recording;
    }
    return null;
  }

  private static class Recording {
    private final String objectId;
    private final String name;
    private final WorkflowElement producedByElement;

    public Recording(String objectID, String name, WorkflowElement producedByElement) {
      this.objectId = objectID;
      this.name = name;
      this.producedByElement = producedByElement;
    }

    public String getObjectId() {
      return objectId;
    }

    public String getOutputElementName() {
      return producedByElement.getName();
    }

    public String toString() {
      return objectId + " (" + name + " produced by " + producedByElement.getName() + ")";
    }
  }

}
