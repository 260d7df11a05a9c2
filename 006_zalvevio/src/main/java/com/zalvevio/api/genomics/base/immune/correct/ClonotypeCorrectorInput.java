/*
 * Holds the immutable settings for one clonotype correction run: the clonotypes, the callback that
 * receives results, a progress activity and two switches. Instances come only from the nested
 * Builder. The Builder starts with a no-op activity and both switches off, and finish rejects a
 * build that lacks clonotypes or a callback.
 */
package com.zalvevio.api.genomics.base.immune.correct;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;

import java.util.Collection;

public class ClonotypeCorrectorInput {
  
  private final Collection<? extends CorrectableClonotype> clonotypes;
  private final ClonotypeCorrectorCallback callback;
  private final Activity activity;
  private final boolean correctAmbiguousSegments;
  private final boolean correctMissingC;
  
  /**
   * Private so that every instance passes the null checks in Builder.finish.
   */
  private ClonotypeCorrectorInput(Collection<? extends CorrectableClonotype> clonotypes,
                                  ClonotypeCorrectorCallback callback,
                                  Activity activity,
                                  boolean correctAbiguousSegments,
                                  boolean correctMissingC) {
    this.clonotypes = clonotypes;
    this.callback = callback;
    this.activity = activity;
    this.correctAmbiguousSegments = correctAbiguousSegments;
    this.correctMissingC = correctMissingC;
  }

  public Collection<? extends CorrectableClonotype> getClonotypes() {
    return clonotypes;
  }

  public ClonotypeCorrectorCallback getCallback() {
    return callback;
  }

  public Activity getActivity() {
    return activity;
  }

  public boolean isCorrectAmbiguousSegments() {
    return correctAmbiguousSegments;
  }
  
  public boolean isCorrectMissingC() {
    return correctMissingC;
  }

  public static Builder begin() {
    return new Builder();
  }
  
  public static class Builder {
    private Collection<? extends CorrectableClonotype> clonotypes;
    private ClonotypeCorrectorCallback callback;
    /**
     * Defaults to the shared no-op activity, so a caller that does not track progress can skip
     * activity(); passing null here replaces that default with null.
     */
    private Activity activity = NullActivity.INSTANCE;
    /**
     * Both correction switches are off unless the caller turns them on.
     */
    private boolean correctAmbiguousSegments = false;
    private boolean correctMissingC = false;
    
    public Builder clonotypes(Collection<? extends CorrectableClonotype> clonotypes) {
      this.clonotypes = clonotypes;
      return this;
    }
    
    public Builder callback(ClonotypeCorrectorCallback callback) {
      this.callback = callback;
      return this;
    }
    
    public Builder activity(Activity activity) {
      this.activity = activity;
      return this;
    }
    
    public Builder correctAmbiguousSegments(boolean correctAmbiguousSegments) {
      this.correctAmbiguousSegments = correctAmbiguousSegments;
      return this;
    }
    
    public Builder correctMissingC(boolean correctMissingC) {
      this.correctMissingC = correctMissingC;
      return this;
    }
    
    /**
     * Clonotypes and callback have no defaults and must be set before this call, or it throws
     * IllegalStateException; activity and the switches may be left at their defaults.
     */
    public ClonotypeCorrectorInput finish() throws IllegalStateException {
      if (clonotypes == null) {
        throw new IllegalStateException("Clonotypes must be set");
      }
      if (callback == null) {
        throw new IllegalStateException("A callback must be set");
      }
      return new ClonotypeCorrectorInput(clonotypes, callback, activity, correctAmbiguousSegments, correctMissingC);
    }
  }
}
