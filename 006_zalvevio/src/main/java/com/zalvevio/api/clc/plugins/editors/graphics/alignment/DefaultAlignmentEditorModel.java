/*
 * Adapts an Alignment to the editor model API: the alignment goes to the superclass and is also
 * kept as a typed reference, so the alignment getter, the alphabet and the feature types all read
 * from that one object. The layout model is built from whether the data is nucleotide, plus a
 * fixed true flag.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.alignment;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeaturePositionMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Model for an alignment
 */
public class DefaultAlignmentEditorModel extends AbstractMultiSequenceEditorModel implements AlignmentEditorModel {

  private final Alignment alignment;

  /** Constructs a new model for an alignment. */
  public DefaultAlignmentEditorModel(Alignment alignment) {
    super(alignment);
    this.alignment = alignment;
  }

  @Override
  protected SequenceLayoutModel createSequenceLayoutModel() {
    return new SequenceLayoutModel(isNucleotide(), true);
  }

  @Override
  public Alignment getAlignment() {
    return alignment;
  }

  @Override
  public Alphabet getAlphabet() {
    // Precondition: the alignment holds at least one sequence, since only the sequence at index 0
    // is read to get the alphabet.
    return alignment.getSequence(0).getAlphabet();
  }

  @Override
  public Collection<String> getFeatureTypes() {
    return FeatureTools.getTypes(alignment);
  }

  @Override
  protected List<FeaturePositionMode> getFeaturePositionModes() {
    // Two feature placement modes are offered, on the sequence first and next to it second.
    return Arrays.asList(FeaturePositionMode.ON_SEQUENCE, FeaturePositionMode.NEXT_TO_SEQUENCE);
  }

}
