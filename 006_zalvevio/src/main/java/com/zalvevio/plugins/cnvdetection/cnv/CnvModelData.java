/*
 * Base class for CNV data on a single target or on a joined region: it holds the chromosome, the
 * region, the regression-adjusted log ratio and a p-value. Null or NaN marks a field as unset.
 * Chromosome, region and adjusted ratio can each be set through their setter only once. Subclasses
 * supply the output Feature and the text form used in the setters' error messages.
 */
package com.zalvevio.plugins.cnvdetection.cnv;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

/**
 *
 * This is the superclass for classes that hold data about CNVs that will painted in the resulting output track.
 *
 */
public abstract class CnvModelData {
  
  /**
   * Annotation keys shared by the subclasses when they build output features.
   */
  public static final String FDR_CORRECTED_P_VALUE = "FDR-corrected P-value";
  
  public static final String MINIMUM_CNV_LENGTH = "Minimum CNV length";
  public static final String CONFIDENCE_TEXT = "Confidence";
  
  public static final String CONSEQUENCE = "Consequence";
  
  public static final String COMMENTS = "Comments";
  
  protected Chromosome chr = null;
  protected Region region = null;
  
  /*
   * RLR after the regression correction has been applied
   */
  protected double adjustedRlr = Double.NaN;
  
  /*
   * p-values for deletions and duplications
   */
  protected double pValue = Double.NaN;
  
  
  public abstract Feature getFeature();

  
  /**
   * Turns the log2 ratio into a signed fold change: r > 0 gives 2^r, otherwise -2^-r. For example
   * 1 gives 2, -1 gives -2, and 0 gives -1, because 0 falls into the negative branch. NaN stays
   * NaN.
   */
  protected double getFoldChangeAdjusted() {
    return adjustedRlr > 0 ? Math.pow(2, adjustedRlr) : -Math.pow(2, -adjustedRlr);
  }
  
  public double getAdjustedRlr() {
    return adjustedRlr;
  }
  
  public Chromosome getChromosome() {
    return chr;
  }
  
  public double getPValue() {
    return pValue;
  }
  
  public Region getRegion() {
    return region;
  }
  
  /**
   * NaN marks the value as unset, so passing NaN leaves it settable and a later call can still
   * succeed. Any other second call throws.
   */
  public void setAdjustedRlr(final double adjustedRlr) {
    
    if(Double.isNaN(this.adjustedRlr)) {
      this.adjustedRlr = adjustedRlr;
    } else {
      throw new IllegalStateException("Adjusted RLR has already been set for target: " + toString());
    }
    
  }
  
  /**
   * Write-once with null as the unset marker. Subclasses that assign the field directly in their
   * constructors make a later call here throw.
   */
  public void setChromosome(final Chromosome chr) {
    
    if(this.chr == null) {
      this.chr = chr;
    } else {
      throw new IllegalStateException("Chromosome has already been set for target: " + toString());
    }
    
  }
  
  /**
   * Unlike the other setters, the p-value may be overwritten any number of times.
   */
  public void setPValue(final double val) {
    pValue = val;
  }
  
  public void setRegion(final Region region) {
    
    if(this.region == null) {
      this.region = region;
    } else {
      throw new IllegalStateException("Region has already been set for target: " + toString());
    }
    
  }
  
  public abstract String toString();
  

}
