/*
 * Model for a color space encoding graph track in a sequence editor. The public no-arg constructor
 * makes a bare instance, while createClone builds one per editor that probes the editor's object
 * once for encoded sequences; that result decides whether the graph shows by default.
 * getSequenceGraphNodeSpecs yields a ColorSpaceEncodingNode for each encoded sequence part, and
 * the first time it meets an encoding the probe missed it raises the flag and fires a reload. The
 * two display flags are read by the node while drawing, are saved and loaded through State, and
 * are reset by the factory hook; each setter fires a graph change.
 */
package com.zalvevio.gene.editors.sequence.info;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProviderModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.colorspace.ColorSpaceEncodingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.awt.Color;
import java.util.Iterator;

public class ColorSpaceEncodingInfoProviderModel extends AbstractInfoProviderModel implements SequenceGraphNodeProviderModel, GraphInfoProviderModel {

  public static final String ID = "ColorSpaceEncodingInfoProvider";

  /**
   * Indexed by the color code stored in an encoding, so code 0 is blue, 1 green, 2 yellow and 3
   * red, the same order as COLOR_NAMES in ColorSpaceEncodingNode; codes must lie in 0..3.
   */
  public static final Color[] COLOR_SPACE_COLORS = new Color[] {
    ColorTools.DNA_WB_BLUE, ColorTools.PROTEIN_WB_GREEN, ColorTools.MAIN_WB_YELLOW, ColorTools.CLC_LOGO_RED
  };

  /**
   * State keys for the two display flags; loadModelInternal looks values up by these exact
   * strings, so changing them leaves previously saved states without these flags.
   */
  private static final String UKEY_CORRECTIONS = "corrections";
  private static final String UKEY_UNALIGNED = "unaligned";

  private boolean showCorrections, hideUnaligned;
  /**
   * Set by the probe in the per-editor constructor and afterwards only ever raised to true by
   * getSequenceGraphNodeSpecs; nothing sets it back to false.
   */
  private boolean hasColorSpaceEncoding;

  /**
   * An instance made here skips the probe, so hasColorSpaceEncoding stays false and the graph is
   * not shown by default.
   */
  public ColorSpaceEncodingInfoProviderModel() {
  }

  private ColorSpaceEncodingInfoProviderModel(final SequenceTypeEditorModel editorModel) {
    hasColorSpaceEncoding = containsColorSpaceEncoding(editorModel.getObject());
  }

  /**
   * A single sequence is checked directly; clusters, lists and other objects are sampled so the
   * cost stays bounded however many sequences they hold.
   */
  private boolean containsColorSpaceEncoding(final ClcObject object) {
    if (object instanceof Sequence sequence) {
      return ColorSpaceEncodingTools.hasEncoding(sequence);
    }
    final int sequencesToTest;
    final int seqCount;
    if (object instanceof SequenceCluster cluster) {
      // A Boolean stored on the cluster answers the question without scanning any match; an
      // annotation of any other type is ignored and the scan runs.
      final Object b = cluster.getAnnotation("assembly_contains_color_space_data");
      if (b instanceof Boolean) {
        return ((Boolean) b).booleanValue();
      }
      seqCount = cluster.getMatchCount();
      // At most TOO_MANY_CHILDREN matches are tested from the front and, if that did not cover
      // them all, as many again from the back, so the middle of a large cluster is never looked
      // at. If the threshold were 100 and there were 250 matches, indices 0..99 and then 249 down
      // to 150 would be tested.
      sequencesToTest = Math.min(EditorThresholds.TOO_MANY_CHILDREN, seqCount);
      for (int i = 0; i < sequencesToTest; i++) {
        if (ColorSpaceEncodingTools.hasEncoding(cluster.getMatch(i).getBasicSequence())) {
          return true;
        }
      }
      // When every match fitted in the first pass, there is nothing left to test from the back.
      if (sequencesToTest == seqCount) {
        return false;
      }
      for (int i = 0; i < sequencesToTest; i++) {
        if (ColorSpaceEncodingTools.hasEncoding(cluster.getMatch(seqCount - 1 - i).getBasicSequence())) {
          return true;
        }
      }
      return false;
    } else if (object instanceof SequenceList) {
      // Lists use the same front-then-back sampling as clusters, reading BasicSequence entries by
      // index.
      final IoList<BasicSequence> list = ((SequenceList)object).asIoListofBasicSequences();
      seqCount = list.size();
      sequencesToTest = Math.min(EditorThresholds.TOO_MANY_CHILDREN, seqCount);
      for (int i = 0; i < sequencesToTest; i++) {
        if (ColorSpaceEncodingTools.hasEncoding(list.get(i))) {
          return true;
        }
      }
      if (sequencesToTest == seqCount) {
        return false;
      }
      for (int i = 0; i < sequencesToTest; i++) {
        if (ColorSpaceEncodingTools.hasEncoding(list.get(seqCount - 1 - i))) {
          return true;
        }
      }
      return false;
    }
    // Any other object is walked through an iterator over all its sequences, testing only the
    // first TOO_MANY_CHILDREN of them, with no pass from the back.
    final Iterator<BasicSequence> sequences = SequenceTools.getBasicSequenceIterator(SequenceType.ALL, new Object[] {object});
    for (int i = 0; i < EditorThresholds.TOO_MANY_CHILDREN && sequences.hasNext(); i++) {
      if (ColorSpaceEncodingTools.hasEncoding(sequences.next())) {
        return true;
      }
    }
    return false;
  }

  public String getName() {
    return "Color space encoding";
  }

  public String getId() {
    return ID;
  }

  /**
   * The clone is bound to the given editor and runs the encoding probe on that editor's object.
   */
  public ColorSpaceEncodingInfoProviderModel createClone(final SequenceTypeEditorModel editorModel) {
    return new ColorSpaceEncodingInfoProviderModel(editorModel);
  }

  public boolean showGraphByDefault() {
    return hasColorSpaceEncoding;
  }

  public void showGraphChanged(final boolean shown) {
  }

  /**
   * Called for each sequence part on the canvas; the DefaultBasicIndexer built here is handed to
   * the node, which uses it to map alignment positions to sequence positions.
   */
  public SequenceGraphNodeProviderModel.SequenceGraphNodeSpec[] getSequenceGraphNodeSpecs(final PositionProvider letterPositionProvider, final PositionProvider linePositionProvider, final LinearSequenceTypeCanvasRendererContext canvasRendererContext, final AbstractSequentialEditorRootNode rootNode, final MultiIndexer multiIndexer, final SequencePart sequencePart) {
    final BasicIndexer indexer = new DefaultBasicIndexer(multiIndexer, sequencePart);
    final Sequence sequence = indexer.getSequence();
    final boolean hasEncoding = ColorSpaceEncodingTools.hasEncoding(sequence);
    // The probe only samples, so an encoded sequence can surface here first; the flag is raised
    // once and a reload is fired so default visibility is re-evaluated, and the guard keeps later
    // parts from firing again.
    if (!hasColorSpaceEncoding && hasEncoding) {
      hasColorSpaceEncoding = true;
      fireReloadModelEvent();
    }
    // A sequence without an encoding gets an empty array and so no graph row.
    if (hasEncoding) {
      final String canvasName = "Color space";
      return SequenceGraphNodeProviderModel.SequenceGraphNodeSpec.createArray(new ColorSpaceEncodingNode(canvasRendererContext, letterPositionProvider, linePositionProvider, this, indexer), canvasName);
    }
    return SequenceGraphNodeProviderModel.SequenceGraphNodeSpec.createArray();
  }

  /**
   * Each setter fires a graph change so nodes redraw, since they read the flags from this model on
   * every draw.
   */
  public void setShowCorrections(final boolean showCorrections) {
    this.showCorrections = showCorrections;
    fireGraphChange();
  }

  public boolean showCorrections() {
    return showCorrections;
  }

  public void setHideUnaligned(final boolean hideUnaligned) {
    this.hideUnaligned = hideUnaligned;
    fireGraphChange();
  }

  public boolean hideUnaligned() {
    return hideUnaligned;
  }

  protected State saveModelInternal() {
    final State result = super.saveModelInternal();
    result.put(UKEY_CORRECTIONS, showCorrections);
    result.put(UKEY_UNALIGNED, hideUnaligned);
    return result;
  }

  /**
   * A key missing from the state leaves the current value as it was.
   */
  protected void loadModelInternal(final State model) {
    super.loadModelInternal(model);
    Boolean b = (Boolean) model.get(UKEY_CORRECTIONS, Boolean.class);
    if (b != null) {
      showCorrections = b.booleanValue();
    }
    b = (Boolean) model.get(UKEY_UNALIGNED, Boolean.class);
    if (b != null) {
      hideUnaligned = b.booleanValue();
    }
  }

  /**
   * Factory settings show corrections and keep unaligned positions visible.
   */
  protected void setToFactoryInternal() {
    showCorrections = true;
    hideUnaligned = false;
  }
}
