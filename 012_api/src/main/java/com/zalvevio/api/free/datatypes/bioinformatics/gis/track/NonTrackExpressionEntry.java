package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.Annotatable;

/**
 * An item in an {@link ExpressionTrack} that does not come from a track element, i.e. a global transcript or gene in a
 * transcriptome.
 */
public interface NonTrackExpressionEntry extends Annotatable {

  /** Get the name of this item */
  String getName();

  /** Get the total count contributing to this entry */
  Double getTotalCount();

  /** Get the expression for this non-track item */
  double getExpression();

}
