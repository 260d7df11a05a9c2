/*
 * Holds the immutable settings for a general clonotype merge: the clonotypes, the callback that
 * receives absorbments, a progress activity, the CDR3 merge switch and thresholds, and the
 * missing-C merge switch and weight. Instances come only from the nested Builder, which fills
 * defaults for every setting except clonotypes and callback.
 */
package com.zalvevio.api.genomics.base.immune.merge;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;

import java.util.Collection;

public class ClonotypeMergerInput<C extends MergeableClonotype> {
  
  private final Collection<C> clonotypes;
  private final ClonotypeMergerCallback<C> callback;
  private final Activity activity;
  private final boolean mergeCdr3;
  private final double minCdr3WeightRatio;
  private final int maxCdr3Errors;
  private final int maxLowQualCdr3Errors;
  private final double lowQualCdr3StdDev;
  private final boolean mergeMissingC;
  private final double minWeightC;
  
  /**
   * Private so every instance has passed the null checks in Builder.finish.
   */
  private ClonotypeMergerInput(Collection<C> clonotypes,
                              ClonotypeMergerCallback<C> callback,
                              Activity activity,
                              boolean mergeCdr3,
                              double minCdr3WeightRatio,
                              int maxCdr3Errors,
                              int maxLowQualCdr3Errors,
                              double lowQualCdr3StdDev,
                              boolean mergeMissingC,
                              double minWeightC) {
    this.clonotypes = clonotypes;
    this.callback = callback;
    this.activity = activity;
    this.mergeCdr3 = mergeCdr3;
    this.minCdr3WeightRatio = minCdr3WeightRatio;
    this.maxCdr3Errors = maxCdr3Errors;
    this.maxLowQualCdr3Errors = maxLowQualCdr3Errors;
    this.lowQualCdr3StdDev = lowQualCdr3StdDev;
    this.mergeMissingC = mergeMissingC;
    this.minWeightC = minWeightC;
  }
  
  public Collection<C> getClonotypes() {
    return clonotypes;
  }
  
  public ClonotypeMergerCallback<C> getCallback() {
    return callback;
  }
  
  public Activity getActivity() {
    return activity;
  }
  
  public double getMinCdr3WeightRatio() {
    return minCdr3WeightRatio;
  }
  
  public boolean isMergeCdr3() {
    return mergeCdr3;
  }

  public int getMaxCdr3Errors() {
    return maxCdr3Errors;
  }
  
  public int getMaxLowQualCdr3Errors() {
    return maxLowQualCdr3Errors;
  }
  
  public double getLowQualCdr3StdDev() {
    return lowQualCdr3StdDev;
  }
  
  public boolean isMergeMissingC() {
    return mergeMissingC;
  }
  
  public double getMinWeightC() {
    return minWeightC;
  }
  
  /**
   * The class argument is not used at runtime; it only fixes the type parameter so callers need
   * not spell out the generic type.
   */
  public static <C extends MergeableClonotype> Builder<C> begin(Class<C> clazz) {
    return new Builder<>();
  }
  
  public static class Builder<C extends MergeableClonotype> {
    private Collection<C> clonotypes;
    private ClonotypeMergerCallback<C> callback;
    /**
     * Without an explicit activity, progress goes to the shared no-op activity.
     */
    private Activity activity = NullActivity.INSTANCE;
    /**
     * Defaults: ratio 4.0, at most 1 CDR3 error, 3 low-quality errors, a standard deviation of 1.0
     * and a minimum C weight of 10.0. Both merge switches start on, unlike the correction switches
     * in ClonotypeCorrectorInput.
     */
    private double minCdr3WeightRatio = 4.0;
    private boolean mergeCdr3 = true;
    private int maxCdr3Errors = 1;
    /**
     * Stored under this builder name but passed on as maxLowQualCdr3Errors, so
     * getMaxLowQualCdr3Errors returns this value.
     */
    private int maxCdr3LowQualErrors = 3;
    private double lowQualCdr3StdDev = 1.0;
    private boolean mergeMissingC = true;
    private double minWeightC = 10.0;
    
    public Builder<C> clonotypes(Collection<C> clonotypes) {
      this.clonotypes = clonotypes;
      return this;
    }
    
    public Builder<C> callback(ClonotypeMergerCallback<C> callback) {
      this.callback = callback;
      return this;
    }
    
    public Builder<C> activity(Activity activity) {
      this.activity = activity;
      return this;
    }
    
    public Builder<C> minCdr3WeightRatio(double minCdr3WeightRatio) {
      this.minCdr3WeightRatio = minCdr3WeightRatio;
      return this;
    }
    
    public Builder<C> mergeCdr3(boolean mergeCdr3) {
      this.mergeCdr3 = mergeCdr3;
      return this;
    }

    /**
     * Sets the error limit that getMaxCdr3Errors returns; the value is not checked for range.
     */
    public Builder<C> maxCdr3Errors(int maxErrors) {
      maxCdr3Errors = maxErrors;
      return this;
    }
    
    public Builder<C> maxCdr3LowQualErrors(int maxCdr3LowQualErrors) {
      this.maxCdr3LowQualErrors = maxCdr3LowQualErrors;
      return this;
    }
    
    public Builder<C> lowQualCdr3StdDev(double lowQualCdr3StdDev) {
      this.lowQualCdr3StdDev = lowQualCdr3StdDev;
      return this;
    }
    
    public Builder<C> mergeMissingC(boolean mergeMissingC) {
      this.mergeMissingC = mergeMissingC;
      return this;
    }
    
    public Builder<C> minWeightC(double minWeightC) {
      this.minWeightC = minWeightC;
      return this;
    }
    
    /**
     * Throws IllegalStateException when clonotypes or callback is still null; the numeric settings
     * are passed through unchecked, and the order of the constructor arguments must match the
     * private constructor.
     */
    public ClonotypeMergerInput<C> finish() {
      if (clonotypes == null) {
        throw new IllegalStateException("Clonotypes have not been set");
      }
      if (callback == null) {
        throw new IllegalStateException("Callback has not been set");
      }
      return new ClonotypeMergerInput<C>(clonotypes,
                                         callback,
                                         activity,
                                         mergeCdr3,
                                         minCdr3WeightRatio,
                                         maxCdr3Errors,
                                         maxCdr3LowQualErrors,
                                         lowQualCdr3StdDev,
                                         mergeMissingC,
                                         minWeightC);
    }
  }

}
