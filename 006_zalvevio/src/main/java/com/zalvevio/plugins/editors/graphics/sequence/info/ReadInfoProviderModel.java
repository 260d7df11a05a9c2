/*
 * Holds the settings and data access for a plot that shows read symbol counts per position. The
 * counts come from a transient annotation on each sequence, stored as a list with one int array
 * per position. getValue turns each array into the share taken by its most common symbol.
 * getCounts returns the raw array, flipped for reversed sequences. The chosen color scheme is
 * saved and loaded through State, and a ReadNode is built for each sequence part to be drawn.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractSequencePlotInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.sequence.drawing.ReadNode;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;

/** Whereas most InfoProvider classes are "runtime" classes, this model class will store saved settings for a feature
 * provider. */
public class ReadInfoProviderModel extends AbstractSequencePlotInfoProviderModel implements SequenceGraphNodeProviderModel {

  /** The one-word, unique identifier of this provider */
  public static final String ID = "ReadInfoProvider";

  /**
   * COLOR_DISPLAY_NAMES and COLOR_NAMES are parallel arrays: index 0 ("Black") maps to a null
   * scheme and index 1 ("Rasmol") maps to "rasmol".
   */
  private static final String NAME = "Read count";
  private static final String KEY_COLOR = "readColor";
  /**
   * Key of the transient annotation that holds a List<int[]> of symbol counts, one entry per
   * sequence position.
   */
  private static final String ANNOTATION_ID = "readSymbolCount";
  public static final String[] COLOR_DISPLAY_NAMES = {"Black", "Rasmol"};
  private static final String[] COLOR_NAMES = {null, "rasmol"};
  private static final int DEFAULT_COLOR_INDEX = 1;

  private int colorIndex = DEFAULT_COLOR_INDEX;
  /**
   * Set only by the editor-bound constructor; a model built with the public constructor leaves it
   * false.
   */
  private boolean readInfoPresent;

  public ReadInfoProviderModel() {
    super(InfoProviderColorGradients.InfoProviderGradientType.ZERO_TO_ONE);
  }

  private ReadInfoProviderModel(SequenceTypeEditorModel editorModel) {
    this();
    // If the editor object has too many children, scanning is skipped and readInfoPresent stays
    // false.
    if (editorModel.getObject().getContainedObjects().size() < EditorThresholds.TOO_MANY_CHILDREN) {
      Iterator<Sequence> sequenceIterator = SequenceTools.getSequenceIterator(SequenceType.ALL, new Object[]{editorModel.getObject()});
      while (sequenceIterator.hasNext()) {
        Sequence s = sequenceIterator.next();
        if (s.hasTransientAnnotation(ANNOTATION_ID)) {
          readInfoPresent = true;
          // One annotated sequence is enough, so the scan stops at the first hit.
          return;
        }
      }
    }
    readInfoPresent = false;
  }

  /** Returns the one-word, unique (for this editor) identifier
   * @return one-word identifier */
  public String getId() {
    return ID;
  }

  /** Returns the user-visible title of this plot provider
   * @return the title */
  public String getName() {
    return NAME;
  }

  @Override
  public ReadInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
    return new ReadInfoProviderModel(editorModel);
  }

  public boolean isReadInfoPresent() {
    return readInfoPresent;
  }

  public int getColorIndex() {
    return colorIndex;
  }

  public void setColorIndex(int colorIndex) {
    this.colorIndex = colorIndex;
    // No range check is done here; getColorScheme relies on the index staying within COLOR_NAMES.
    fireGraphChange();
  }

  /**
   * The 0 to 1 limits match the ZERO_TO_ONE gradient and the fraction that getValue returns.
   */
  public float getMaximumLimit(BasicIndexer object) {
    return 1;
  }

  public float getMinimumLimit(BasicIndexer object) {
    return 0;
  }

  /**
   * Returns max/total for the counts at a position; for example {2, 6, 0, 2} gives 6/10 = 0.6.
   * All-zero counts give 0/0f, which is NaN, and a sequence without the annotation also gives NaN.
   */
  public float getValue(Sequence s, int position) {
    if (s.hasTransientAnnotation(ANNOTATION_ID)) {
      Object transientAnnotation = s.getTransientAnnotation(ANNOTATION_ID);
      @SuppressWarnings("unchecked")
      List<int[]> readSymbolCount = (List<int[]>) transientAnnotation;
      if (ReverseTools.isReversed(s)) {
        // The counts are stored in forward order, so a reversed sequence mirrors the position;
        // with length 10, position 0 reads entry 9.
        position = s.getLength() - position - 1;
      }
      int[] readSymbols = readSymbolCount.get(position);
      int max = 0;
      int total = 0;
      for (int i = 0; i < readSymbols.length; i++) {
        final int count = readSymbols[i];
        if (count > max) {
          max = count;
        }
        total += count;
      }
      // Casting to float avoids integer division, which would give 0 for any count below the
      // total.
      float f = max / (float)total;
      return f;
    }
    return Float.NaN;
  }

  /**
   * Moves each count to the index of its complement symbol, treating array indexes as the
   * alphabet's byte codes.
   */
  private int[] reverseComplementCounts(Sequence s, int[] counts) {
    int[] rCounts = new int[counts.length];
    for (int i = 0; i < counts.length; i++) {
      byte comp = s.getAlphabet().getComplement((byte) i);
      rCounts[comp] = counts[i];
    }
    return rCounts;
  }

  /** Returns the read counts
   * @param s sequence
   * @param position position
   * @return the counts or null */
  public int[] getCounts(Sequence s, int position) {
    // Returns null when the annotation is missing or the position lies outside 0 to length-1.
    if (s.hasTransientAnnotation(ANNOTATION_ID) && 0 <= position && position < s.getLength()) {
      Object transientAnnotation = s.getTransientAnnotation(ANNOTATION_ID);
      @SuppressWarnings("unchecked")
      List<int[]> readSymbolCount = (List<int[]>) transientAnnotation;
      if (ReverseTools.isReversed(s)) {
        position = s.getLength() - position - 1;
      }
      int[] counts = readSymbolCount.get(position);
      // Counts are complemented only here; getValue does not need it because max/total is the same
      // under any reordering.
      if (ReverseTools.isReversed(s)) {
        counts = reverseComplementCounts(s, counts);
      }
      return counts;
    }
    return null;
  }

  public String getColorScheme() {
    // Gives null for the "Black" choice.
    return COLOR_NAMES[colorIndex];
  }

  @Override
  public NumberFormat getUserFormat() {
    return NumberFormat.getInstance();
  }

  @Override
  public SequenceGraphNodeSpec[] getSequenceGraphNodeSpecs(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, LinearSequenceTypeCanvasRendererContext canvasRendererContext,
                                                          AbstractSequentialEditorRootNode rootNode, MultiIndexer multiIndexer, SequencePart sequencePart) {
    BasicIndexer indexer = new DefaultBasicIndexer(multiIndexer, sequencePart);
    // Sequences that showForSequence rejects get an empty array, so no node is drawn.
    if (!showForSequence(indexer.getSequence())) {
      return new SequenceGraphNodeSpec[] {};
    }
    return SequenceGraphNodeSpec.createArray(new ReadNode(letterPositionProvider, linePositionProvider, canvasRendererContext, indexer, this), getCanvasName());
  }

  @Override
  public boolean showGraphByDefault() {
    return false;
  }

  @Override
  protected void loadModelInternal(State model) {
    super.loadModelInternal(model);
    // A null state or a missing key keeps the current color index.
    if (model != null) {
      Integer i = (Integer) model.asMap().get(KEY_COLOR);
      if (i != null) {
        int index = (Integer) i;
        // An out-of-range saved index is ignored rather than stored.
        if (0 <= index && index < COLOR_NAMES.length) {
          colorIndex = index;
        }
      }
    }
  }

  @Override
  protected State saveModelInternal() {
    State model = super.saveModelInternal();
    // Written under KEY_COLOR, which is where loadModelInternal reads it back.
    model.put(KEY_COLOR, colorIndex);
    return model;
  }

  @Override
  protected void setToFactoryInternal() {
    super.setToFactoryInternal();
    colorIndex = DEFAULT_COLOR_INDEX;
  }
}
