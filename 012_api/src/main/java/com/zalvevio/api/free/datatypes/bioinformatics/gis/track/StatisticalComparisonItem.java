package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.Annotatable;

/**
 * Common parts for track items and non-track items.
 * See {@link StatisticalComparisonTrackItem} and {@link StatisticalComparisonNonTrackItem}.
 *
 */
public interface StatisticalComparisonItem extends Annotatable {

  /** Get Bonferroni corrected p-value */
  double getBonferroniCorrectedPValue();

  /** Get FDR corrected p-value */
  double getFDRCorrectedPValue();

  /** Get uncorrected p-value */
  double getPValue();

  /** For each factor value group: P_i/C_i, where P_i and C_i are the average expression of condition i for gene and control, respectively. **/
  double getFoldChange();
  
  /** For each factor value group: Log2 fold change */ 
  double getLog2FoldChange();
  
  /** (Qualitative)
   * Each gene is assigned to the group with the highest maximum (most expressed condition).
   * The value assigned is the maximum value for the gene **/
  double getMaxGroupMeans();
  
  /** 
   * Name of the item. If the item does not originate from an {@link ExpressionTrack}, this name is stored as
   * an annotation.
   */
  String getName();
  
  /** Item builder to extend */
  interface ItemBuilder {
    
    /**
     * Each setter returns the builder for chaining. Sub-interfaces narrow the return type so a
     * chain keeps the specific builder.
     */
    ItemBuilder withPValue(double pValue);
  
    ItemBuilder withMaxGroupMeans(double maxGroupMeans);
    
    ItemBuilder withLog2FoldChange(double log2FoldChange);
  
    /**
     * Keep this consistent with withLog2FoldChange: a fold change of 4 goes with a log2 fold
     * change of 2.
     */
    ItemBuilder withFoldChange(double foldChange);
  
    ItemBuilder withFdrCorrectedPValue(double fdrCorrectedPValue);

    ItemBuilder withBonferroniCorrectedPValue(double bonferroniCorrectedPValue);

    /**
     * Annotations carry extra key/value data, such as the name of an item that does not come from
     * an ExpressionTrack.
     */
    ItemBuilder withAnnotation(ClcKeyValue annotation);

    /**
     * Ends the chain and returns the built item.
     */
    StatisticalComparisonItem finish();
  }

}
