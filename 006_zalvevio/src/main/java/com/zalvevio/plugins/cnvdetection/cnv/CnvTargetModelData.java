/*
 * Holds one sequencing target: its log2 case and baseline coverage, raw log ratio, id and length.
 * A model class, defaulting to normal, marks it as low coverage or on an abnormal chromosome. A
 * fitted regression corrects the raw ratio into the adjusted ratio, once only, and the target can
 * be linked to the larger region it belongs to. getFeature builds an annotated copy of the input
 * feature that combines the target's own statistics with the region's fold change, p-value and,
 * for significant and strong regions, consequence and direction.
 */
package com.zalvevio.plugins.cnvdetection.cnv;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.plugins.cnvdetection.statistics.CnvRegression;

public class CnvTargetModelData extends CnvModelData {
  
  private static final String CNV_REGION = "Region (joined targets)";
  
  public static final String CNV_REGION_CONSEQUENCE = "Regional consequence";
  private static final String CNV_REGION_EFFECT_SIZE = "Regional effect size";
  private static final String CNV_REGION_FOLD_CHANGE = "Regional fold-change";
  private static final String CNV_REGION_P_VALUE = "Regional p-value";
  /**
   * Stays NORMAL until setModelDataClass is called.
   */
  private CnvTargetModelDataClass modelDataClass = CnvTargetModelDataClass.NORMAL;
  
  private final double logCaseCoverage, logBaseCoverage;
  private final double rlr;
  private final int targetLength;
  /**
   * -1 until setBinNumber assigns a bin.
   */
  private int binNumber = -1;

  private double stdEst = Double.NaN, meanEst = Double.NaN;
  private final int id;

  private final Feature feature;
  
  private CnvRegionModelData largeCnvRegion;
  
  private double residual = Double.NaN;
  
  private boolean isFoldChangeNaN = false;

  public double getResidual() {
    return residual;
  }

  public void setResidual(final double residual) {
    this.residual = residual;
  }
  
  private double correctedPValue = Double.NaN;



  public CnvTargetModelData(final Feature f, final double logCoverage, final double logBaseCoverage,
      final double rlrs, final int id, final int targetLength, final Chromosome chromosome) {

    // The stored feature supplies the name and serves as the template for each output feature. The
    // region is read from f itself.
    feature = f.createObject();

    this.logCaseCoverage = logCoverage;
    this.rlr = rlrs;
    this.logBaseCoverage = logBaseCoverage;
    this.id = id;
    this.targetLength = targetLength;
    // Assigned directly, so setChromosome would later throw because the chromosome is already set.
    chr = chromosome;
    region = f.getRegion();

  }
  
  /**
   * Low coverage outranks the chromosome check, so (true, false) gives LOW_COVERAGE, not
   * ABNORMAL_CHROMOSOME.
   */
  public void setModelDataClass(final boolean hasLowCoverage, final boolean isInNormalChromosome) {
    
    modelDataClass = CnvTargetModelDataClass.getCnvModelDataClass(hasLowCoverage, isInNormalChromosome);
    
  }
  

  /**
   * Subtracts the regression's prediction at this baseline coverage. Example: rlr 0.5, slope 0.1,
   * log baseline 4 and intercept 0.2 give 0.5 - 0.6 = -0.1. A second call throws.
   */
  public void calculateAdjustedRlr(final CnvRegression regression) {
    
    if(Double.isNaN(adjustedRlr)) {
      adjustedRlr = rlr - (regression.getSlope() * logBaseCoverage + regression.getIntercept());
    } else {
      throw new IllegalStateException("Adjusted RLR values were already set!");
    }

  }
  
  public void setBinNumber(final int binNumber) {
    this.binNumber = binNumber;
  }

  public int getBinNumber() {
    return binNumber;
  }

  public double getLogBaseCoverage() {
    return logBaseCoverage;
  }

  public double getRlr() {
    return rlr;
  }

  public double getLogCaseCoverage() {
    return logCaseCoverage;
  }

  public int getId() {
    return id;
  }

  /**
   * One-based form of the zero-based id, shown as the target number in features.
   */
  public int getUserId() {
    return id + 1;
  }

  public void setMeanEst(final double num) {
    meanEst = num;
  }

  public void setStdEst(final double num) { 
    stdEst = num;
  }

  public double getMeanEst() { 
    return meanEst;
  }

  public double getStdEst() {
    return stdEst;
  }

  public int getTargetLength() {
    return targetLength;
  }

  public String getName() {
    return feature.getName();
  }

  /**
   * Coverage is stored as log2, so a log value of 3 gives 8.
   */
  private double getCaseCoverage() {
    return Math.pow(2.0, getLogCaseCoverage());
  }

  public double getBaseCoverage() {
    return Math.pow(2.0, getLogBaseCoverage());
  }

  public double getCorrectedPValue() {
    return correctedPValue;
  }
  
  public void setCorrectedPValue(final double val) {
    correctedPValue = val;
  }
  
  private static enum CnvTargetModelDataClass {
    
    NORMAL,
    ABNORMAL_CHROMOSOME,
    LOW_COVERAGE;
    
    static CnvTargetModelDataClass getCnvModelDataClass(final boolean hasLowCoverage, final boolean isInNormalChromosome) {
      
      if(hasLowCoverage) {
        return LOW_COVERAGE;
      }
      
      if(!isInNormalChromosome) {
        return ABNORMAL_CHROMOSOME;
      } else {
        return NORMAL;
      }
      
    }
    
  }
  
  /**
   * Only NORMAL targets count as statistically useful; low-coverage and abnormal-chromosome
   * targets do not.
   */
  public boolean isStatisticallyUseful() {
    return modelDataClass.equals(CnvTargetModelDataClass.NORMAL);
  }
  
  public boolean isLowCoverage() {
    return modelDataClass.equals(CnvTargetModelDataClass.LOW_COVERAGE);
  }
  
  public boolean isOnAbnormalChromosome() {
    return modelDataClass.equals(CnvTargetModelDataClass.ABNORMAL_CHROMOSOME);
  }

  @Override
  public Feature getFeature() {
    
    // Each call builds a new feature from the stored template, so annotations do not pile up
    // across calls.
    final Feature f = feature.createObject();
    f.setName(StringTools.truncate(feature.getName(), 30));

    f.addAnnotation("Target number", getUserId());


    double corrPValue = getCorrectedPValue();

    f.addAnnotation("Case coverage", getCaseCoverage());
    f.addAnnotation("Baseline coverage", getBaseCoverage());
    f.addAnnotation("Length", getTargetLength());
    f.addAnnotation("p-value", getPValue());
    f.addAnnotation(FDR_CORRECTED_P_VALUE, corrPValue);
    f.addAnnotation("Fold-change (raw)", getFoldChange());
    f.addAnnotation("Fold-change (adjusted)", getFoldChangeAdjusted());
    f.addAnnotation("Standard deviation", getStdEst());
    f.addAnnotation("Statistically useful", isStatisticallyUseful() ? "Yes" : "No");

    // Region annotations appear only after setLargeCnv has linked a non-null region.
    if(largeCnvRegion != null) {

      f.addAnnotation(CNV_REGION, largeCnvRegion.getRegion().toUserString());

      f.addAnnotation(CNV_REGION_FOLD_CHANGE, largeCnvRegion.getFoldChangeAdjusted());
      f.addAnnotation(CNV_REGION_P_VALUE, largeCnvRegion.getPValue());

      if(largeCnvRegion.isNotFiltered()) {
        f.addAnnotation(CNV_REGION_CONSEQUENCE, largeCnvRegion.getImpact().getConsequenceSignificanceText());
        f.addAnnotation(CNV_REGION_EFFECT_SIZE, largeCnvRegion.getImpact().getEffectSizeText());

        // Flags targets whose own adjusted fold change points against the region's direction, for
        // example a negative fold change inside a gained region.
        if(largeCnvRegion.isGain() && getFoldChangeAdjusted() < 0) {
          f.addAnnotation(COMMENTS, "Atypical fold-change in region");
        } else if(!largeCnvRegion.isGain() && getFoldChangeAdjusted() > 0) {
          f.addAnnotation(COMMENTS, "Atypical fold-change in region");
        }
      }
      
    }
    
    // A comment annotation is always added, and it is an empty string for NORMAL targets.
    final String comment;
    
    switch (modelDataClass) {
    case ABNORMAL_CHROMOSOME:
      comment = "Disproportionate chromosome coverage";
      break;
    case LOW_COVERAGE:
      comment = "Low coverage target";
      break;
    default:
      comment = "";
      break;
    }
    
    f.addAnnotation(COMMENTS, comment);

    // The gain or loss type comes from the region's isGain, not from this target's sign, and stays
    // unset when no region is linked.
    if(largeCnvRegion != null) {
      f.setType(largeCnvRegion.isGain() ? FeatureTypes.AMPLIFICATION : FeatureTypes.DELETION);
    }

    return f;
  }
  
  @Override
  public String toString() {
    return "id=" + id;
  }
  
  /**
   * Raw fold change from the unadjusted ratio, using the same signed mapping as the adjusted one.
   * It returns NaN whenever the flag is set.
   */
  protected double getFoldChange() {

    if(isFoldChangeNaN) {
      return Double.NaN;
    }    
    
    return rlr > 0 ? Math.pow(2, rlr) : -Math.pow(2, -rlr);

  }
  
  public void setFoldChangeNaN(final boolean isFoldChangeNaN) {
    this.isFoldChangeNaN  = isFoldChangeNaN;
  }
  
  public void setLargeCnv(final CnvRegionModelData largeCnv) {
    largeCnvRegion = largeCnv;
  }

}
