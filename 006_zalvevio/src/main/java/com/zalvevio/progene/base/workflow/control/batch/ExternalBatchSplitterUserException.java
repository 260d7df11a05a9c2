/*
 * Carries every data problem collected during a metadata split, both as a list for callers and
 * joined with "; " as the exception message.
 */
package com.zalvevio.progene.base.workflow.control.batch;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ExternalBatchSplitterUserException extends ExternalBatchSplitterException {
  private static final long serialVersionUID = 1L;

  private final List<String> messages;

  public ExternalBatchSplitterUserException(List<String> messages) {
    super(StringUtils.join(messages, "; "));
    this.messages = messages;
  }

  public List<String> getMessages() {
    return messages;
  }
}
