/*
 * RNA structure element that reports, as text, its energy contribution within a colocation for an
 * original sequence.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public interface Colocatable extends RnaStructureElement {
  public String getEnergyContributionForColocation(Colocation stack, Sequence originalSequence);
}
