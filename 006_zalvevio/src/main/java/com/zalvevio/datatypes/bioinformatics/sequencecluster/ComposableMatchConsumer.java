/*
 * Extends the match consumer contract with a method that accepts a mutable scattered local
 * alignment as a match.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;

public interface ComposableMatchConsumer extends MatchConsumer
{
  void addMatch(final MutableScatteredLocalAlignment match);
}
