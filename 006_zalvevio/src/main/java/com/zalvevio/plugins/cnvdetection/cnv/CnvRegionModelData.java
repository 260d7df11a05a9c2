/*
 * Holds a CNV region built from one or more targets. It keeps their names, a consequence impact
 * that can be set only once, user comments, and separate amplification and deletion p-values.
 * getFeature turns this into an output feature that carries the size, p-value, fold change,
 * consequence, a shortened target list and comments. isGain settles the direction from the two
 * p-values, or from the adjusted ratio when they are equal.
 */
package com.zalvevio.plugins.cnvdetection.cnv;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.plugins.cnvdetection.cnv.impact.Impact;

import java.util.ArrayList;
import java.util.List;

public class CnvRegionModelData extends CnvModelData {

  public static final String TARGETS = "Targets";
  public static final String NUMBER_OF_TARGETS = "Number of targets";
  
  /**
   * Filled by addtTargetName and setTargetModelDatas. getFeature uses the first name as the
   * feature name, so at least one name must exist by then.
   */
  private final List<String> targetNames = new ArrayList<String>();
  
  /*
   * List of models from which this region was created
   */
  private List<CnvTargetModelData> targetModelDatas;
  
  private final List<String> notes = new ArrayList<String>();
  private double pValueAmplification;
  private double pValueDeletion;
  
  private Impact impact = Impact.UNKNOWN;
  
  /**
   * Leaves region and the target list null. getFeature, size and get need setTargetModelDatas and
   * a region to be set first.
   */
  public CnvRegionModelData(final Chromosome c) {
    chr = c;
  }
  
  public CnvRegionModelData(final CnvTargetModelData modelData) {
    
    chr = modelData.getChromosome();
    region = modelData.getRegion();
    // Also records the target's name in targetNames.
    setTargetModelDatas(CreateList.of(modelData));
    pValue = Double.NaN;
    // Copies the field directly rather than through the write-once setter.
    adjustedRlr = modelData.adjustedRlr;
    
  }
  
  public void addtTargetName(final String targetNames) {
    this.targetNames.add(targetNames);
  }
  
  @Override
  public Feature getFeature() {

    // The feature is named after the first target, cut to 30 characters.
    Feature f = new Feature(StringTools.truncate(targetNames.get(0), 30), region);

    f.addAnnotation(MINIMUM_CNV_LENGTH, region.getSize());
    
    f.addAnnotation("p-value", pValue);
    f.addAnnotation("Fold-change (adjusted)", getFoldChangeAdjusted());
    f.addAnnotation(CONSEQUENCE, impact.getConsequenceSignificanceText());
    f.addAnnotation("Number of targets", targetNames.size());

    // Joins the names with ", " and stops once the text reaches 100 characters. The trailing
    // separator is then removed, so names A and B give "A, B".
    StringBuilder builder = new StringBuilder();
    for(String name : targetNames) {
      builder.append(name + ", " );
      if(builder.length() >= 100) break;
    }
    
    builder.delete(builder.length()-2, builder.length());

    f.addAnnotation(TARGETS, StringTools.truncate(builder.toString(), 100));

    // Direction here follows the sign of the adjusted ratio, so exactly 0 is labelled a deletion.
    // This can disagree with isGain, which uses the p-values first.
    f.setType(getAdjustedRlr() > 0 ? FeatureTypes.AMPLIFICATION : FeatureTypes.DELETION);
    
    if(notes != null) {
      for(String note : notes) {
        f.addAnnotation(COMMENTS, note);
      }
    }
    
    
    // Only the first target's chromosome class decides whether the coverage comment is added.
    if(targetModelDatas.size() > 0 && targetModelDatas.get(0).isOnAbnormalChromosome()) {
      f.addAnnotation(COMMENTS, "Disproportionate chromosome coverage");
    }
    
    
    return f;
    
  }

  /**
   * Replaces the target list but appends to the name list, so a second call leaves the earlier
   * names in place.
   */
  public void setTargetModelDatas(final List<CnvTargetModelData> r) {
    targetModelDatas = r;

    for(CnvTargetModelData d : r) {
      targetNames.add(d.getName());
    }

  }

  public List<CnvTargetModelData> getTargetModelDatas() {
    return targetModelDatas;
  }

  public int size() {
    return targetModelDatas.size();
  }

  public CnvTargetModelData get(final int i) {
    return targetModelDatas.get(i);
  }


  @Override
  public String toString() {
    if(targetModelDatas == null) return "<region with uninitialized targets>";
    if(targetModelDatas.size() == 0) return "<empty region>";

    CnvTargetModelData first = targetModelDatas.get(0);
    CnvTargetModelData last = targetModelDatas.get(targetModelDatas.size()-1);


    return "[ {" + first.toString()  + "}-{"  + last.toString() +
    		"}, " + getPValue() + ">]";

  }
  
  public void addComment(final String string) {
    notes.add(string);
  }

  public Impact getImpact() {
    return impact;
  }

  public void setImpact(final Impact impact) {
    // Write-once relative to UNKNOWN, so setting UNKNOWN leaves the impact open to a later call.
    if (this.impact == Impact.UNKNOWN) {
      this.impact = impact;
    } else {
      throw new IllegalStateException("Impact has already been set for region: " + toString());
    }
  }
  
  /**
   * A region counts as not filtered only when its impact is both significant and strong.
   */
  public boolean isNotFiltered() {
    return getImpact().isSignificant() && getImpact().isStrong();
  }

  public double getPValueAmplification() {
    return pValueAmplification;
  }

  public void setPValueAmplification(final double pValueAmplification) {
    this.pValueAmplification = pValueAmplification;
  }

  public double getPValueDeletion() {
    return pValueDeletion;
  }

  public void setPValueDeletion(final double pValueDeletion) {
    this.pValueDeletion = pValueDeletion;
  }
  
  List<String> getTargetNames() {
    return targetNames;
    
  }
  
  /**
   * Example: amplification p 0.01 and deletion p 0.2 give a gain. Equal values, including both
   * left at their default 0.0, fall back to the adjusted ratio being at least 0. A NaN p-value
   * makes the comparison false, so the region counts as a loss.
   */
  public boolean isGain() {
    if(pValueAmplification != pValueDeletion) {
      return pValueAmplification < pValueDeletion;
    }  else {
      return getAdjustedRlr() >= 0;
    }
  }

}
