/*
 * Immutable bundle passed along with posted output: an OutputInfo, a copy callback and two flags,
 * all set through the Builder. Builder fields left unset give a null OutputInfo, the shared empty
 * callback and false flags, so NULL_INSTANCE carries no OutputInfo at all.
 */
package com.zalvevio.api.base.algorithm;

public class OutputPostingInfo {

  /**
   * getOutputInfo returns null on this instance, so code that reads it must handle null.
   */
  public static final OutputPostingInfo NULL_INSTANCE = begin().finish();

  private final OutputInfo outputInfo;
  private final OutputPostingCallback callback;
  private final boolean objectMoved;
  private final boolean objectPersistedButNotPosted;

  private OutputPostingInfo(OutputInfo outputInfo, OutputPostingCallback callback, boolean objectMoved, boolean objectPersistedButNotPosted) {
    this.outputInfo = outputInfo;
    this.callback = callback;
    this.objectMoved = objectMoved;
    this.objectPersistedButNotPosted = objectPersistedButNotPosted;
  }

  public OutputInfo getOutputInfo() {
    return outputInfo;
  }

  public OutputPostingCallback getCallback() {
    return callback;
  }

  public boolean isObjectMoved() {
    return objectMoved;
  }

  public boolean isObjectPersistedButNotPosted() {
    return objectPersistedButNotPosted;
  }

  /**
   * Sets only the OutputInfo; the callback and flags keep their defaults.
   */
  public static OutputPostingInfo fromOutputInfo(OutputInfo outputInfo) {
    return begin()
        .outputInfo(outputInfo)
        .finish();
  }

  public static Builder begin() {
    return new Builder();
  }

  public static class Builder {
    private OutputInfo outputInfo = null;
    private OutputPostingCallback callback = OutputPostingCallback.EmptyOutputPostingCallback.EMPTY_CALLBACK;
    private boolean objectMoved = false;
    private boolean objectPersistedButNotPosted = false;

    public Builder outputInfo(OutputInfo outputInfo) {
      this.outputInfo = outputInfo;
      return this;
    }

    public Builder callback(OutputPostingCallback callback) {
      // No null check is made: passing null replaces the empty callback with null.
      this.callback = callback;
      return this;
    }

    public Builder objectIsMoved() {
      objectMoved = true;
      return this;
    }

    public Builder objectPersistedButNotPosted() {
      objectPersistedButNotPosted = true;
      return this;
    }

    public OutputPostingInfo finish() {
      return new OutputPostingInfo(outputInfo, callback, objectMoved, objectPersistedButNotPosted);
    }

  }

}
