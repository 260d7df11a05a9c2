package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.variants;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

/**
 * A "model" for how variants in reference mode are to be drawn.
 */
public interface VariantFilterModeModel extends TrackSessionViewModel {

  /**
   * The id does not follow the interface name. Look this model up by this exact string.
   */
  public final static String ID = "VariantReferenceMode";

  /**
   * This key contains a space. Lookups must match it exactly.
   */
  public static final String REFERENCE_FILTER_MODE_PROPERTY = "filter mode";

  public enum FilterMode {
    Hidden, Dimmed, Visible;
    /**
     * Dimmed is the default, between hiding filtered-out variants and drawing them normally.
     */
    public final static FilterMode DEFAULT = Dimmed;
  }

  /**
   * Whether a variant is hidden, visible, or displayed with a reduced opacity (dimmed) when filter is set to "variants
   * only" or the equivalent. Display mode "Hidden" means that variants that are filtered out by their reference base
   * are not drawn at all, "Visible" means that they are drawn in the default way, if there is a frequency source
   * present, or "Dimmed", in which case such variants are grayed out.
   * 
   * @param v the variant
   * @return the mode in which the variant is displayed
   */
  FilterMode filterMode(Variant v);

}
