/*
 * Computes the conservation of an alignment column as the share of the column held by its most
 * frequent residue. This gives values from 0 to 1, which are shown as percentages.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAlignmentPlotInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.AlignmentColumnEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;

public class ConservationAlignmentPlotInfoProviderModel extends AbstractAlignmentPlotInfoProviderModel {
  public static final String ID = "ConservationAlignmentPlotInfoFactory";

  /**
   * A value of 0.5 is shown as 50.0%.
   */
  private static final NumberFormat USER_FORMAT = new DecimalFormat("0.0%");
  private static final int DEFAULT_SHOW_MODE_INDEX = 1;

  public ConservationAlignmentPlotInfoProviderModel() {
    super(InfoProviderColorGradients.InfoProviderGradientType.PERCENTAGE);
    // The colour gradient runs from 1.0 at the start to 0.0 at the end, the same range restored in
    // setToFactoryInternal.
    fgColorModel.setEnd(0.0F);
    fgColorModel.setStart(1.0F);
    showModeIndex = DEFAULT_SHOW_MODE_INDEX;
  }

  @Override
  public String getName() {
    return "Conservation";
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public ConservationAlignmentPlotInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
    return new ConservationAlignmentPlotInfoProviderModel();
  }

  @Override
  public NumberFormat getUserFormat() {
    return USER_FORMAT;
  }

  @Override
  public float getValue(MultiIndexer indexer, int position, int representedInterval) {
    // An empty indexer yields 0 before any column is read.
    if (indexer.getSequenceCount(false, true) == 0) {
      return 0;
    }
    Alphabet alpha = indexer.getAlphabet();
    int[] counts = new int[alpha.size()];
    int numActive = 0;
    Iterator<AlignmentColumnEntry> it = indexer.getAlignmentColumn(position);
    while (it.hasNext()) {
      AlignmentColumnEntry entry = it.next();
      // Every active position counts toward the denominator, including gaps (negative positions)
      // and residues outside the alphabet, but only in-range residues are tallied.
      for (int seqPos : entry.getSequencePositions()) {
        numActive++;
        if (seqPos >= 0) {
          byte symbol = indexer.getSequence(entry.getSequenceLocator()).getResidueIndexAt(seqPos);
          if (0 <= symbol && symbol < counts.length) {
            counts[symbol]++;
          }
        }
      }
    }
    if (numActive == 0) {
      return 0.0f;
    }
    int maxCount = 0;
    for (int i = 0; i < counts.length; i++) {
      if (counts[i] > maxCount) {
        maxCount = counts[i];
      }
    }
    // Example: a column of A, A, C and a gap gives counts A=2 and C=1 with numActive=4, so the
    // value is 2/4 = 0.5.
    return (float)maxCount / (float)numActive;
  }

  @Override
  public float getMinimumLimit(MultiIndexer indexer) {
    return 0;
  }

  @Override
  public float getMaximumLimit(MultiIndexer indexer) {
    // These bounds match the 0 to 1 fraction range that getValue returns.
    return 1;
  }

  @Override
  protected void setToFactoryInternal() {
    super.setToFactoryInternal();
    fgColorModel.setEnd(0.0F);
    fgColorModel.setStart(1.0F);
    showModeIndex = DEFAULT_SHOW_MODE_INDEX;
  }
}
