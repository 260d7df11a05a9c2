/*
 * Holds the consensus track's settings (limit option, gap rule, ambiguous marker) and turns them
 * into a consensus symbol for each alignment column by choosing one of the AlignmentTools
 * consensus routines. A template instance is cloned per editor through createClone, which binds
 * the clone to an editor model, picks the nucleotide or protein option list and fills in the
 * alphabet's most ambiguous symbol. Settings are saved to and loaded from a State under three
 * keys, and the setters fire graph changes. The glyph drawn for ambiguous columns is cached and
 * dropped when the text layout or the chosen marker changes.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.plugins.editors.graphics.sequence.drawing.ConsensusNode;

import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;

public class ConsensusInfoProviderModel extends AbstractInfoProviderModel implements GraphInfoProviderModel, AlignmentGraphNodeProviderModel {
  public static final String ID = "ConsensusInfoProvider";
  public static final String IUPAC_STRING = "IUPAC";

  private static final String KEY_LIMIT = "limit";
  private static final String KEY_GAP = "gap";
  private static final String KEY_AMBIGUOUS = "ambiguous";

  /**
   * Float values corresponding to the limit options
   */
  private float[] limitValues = new float[]{0.0F, 0.5F, 0.6F, 0.7F, 0.8F, 0.9F, 1.0F, 0.0F};

  /**
   * String options for protein consensus
   */
  private static final String[] LIMIT_NAMES_PROTEIN = new String[]{"Majority", "50%", "60%", "70%", "80%", "90%", "100%"};
  /*
   * String options for nucleotide consensus
   */
  private static final String[] LIMIT_NAMES_NUCLEOTIDE = new String[]{"Majority", "50%", "60%", "70%", "80%", "90%", "100%", IUPAC_STRING};

  /**
   * Source of canvas mouse listeners, set from outside by the provider that owns this model.
   */
  private ConsensusInfoProviderFactory consensusInfoProviderFactory;
  /**
   * Either the protein or the nucleotide option list, chosen in createClone; its indexes line up
   * with limitValues, whose eighth entry pairs with the IUPAC option.
   */
  private String[] limitNames;

  /**
   * Entry 0 starts as null and is replaced in each clone; the field initializer gives every
   * instance its own array, so that write does not reach other models.
   */
  private String[] ambiguousGlyphs = new String[]{null, "*", ".", "-", "?"};

  private SequenceTypeEditorModel editorModel;
  private int limitIndex;
  private boolean disallowConsensusGaps;
  private int ambiguousGlyphsIndex;
  /**
   * Cached glyph for the selected marker, built on demand by getAmbiguousGlyph; null means it must
   * be rebuilt.
   */
  private GlyphVector ambiguousGlyph;
  /**
   * Horizontal shift that centres the cached glyph on a drawing position; recomputed only together
   * with the glyph.
   */
  private float ambiguousOffset;

  public ConsensusInfoProviderModel() {
  }

  /**
   * Create a model bound to the given editor model
   *
   * @param editorModel
   */
  private ConsensusInfoProviderModel(SequenceTypeEditorModel editorModel) {
    // Leaves limitNames unset; createClone fills it in before returning the instance.
    this.editorModel = editorModel;
  }


  @Override
  public String getName() {
    return "Consensus";
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public ConsensusInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
    ConsensusInfoProviderModel clone = new ConsensusInfoProviderModel(editorModel);
    Alphabet alphabet = null;
    // The layout's nucleotide flag decides both the alphabet and whether the IUPAC option is
    // offered.
    boolean isNucleotide = editorModel.getLayoutModel().isNucleotide();
    if (isNucleotide) {
      alphabet = AlphabetTools.getDnaAlphabet();
      clone.limitNames = ConsensusInfoProviderModel.LIMIT_NAMES_NUCLEOTIDE;
    } else {
      alphabet = AlphabetTools.getProteinAlphabet();
      clone.limitNames = ConsensusInfoProviderModel.LIMIT_NAMES_PROTEIN;
    }
    // A change in the editor's text layout model may alter the font the glyph is built from, so
    // the clone drops its cached glyph and rebuilds it on next use.
    editorModel.getTextLayoutModel().addSidePanelListener(new SidePanelListener() {
      @Override
      public void modelChanged(SidePanelModel model, SidePanelEvent event) {
        clone.clearAmbiguousGlyph();
      }
    }, true);
    clone.ambiguousGlyphs[0] = "" + alphabet.getSymbol(alphabet.getMostAmbiguousSymbolIndex()).getCharName();
    clone.clearAmbiguousGlyph();
    // Only the factory and the editor-specific fields are carried over; limit, gap and marker
    // settings start at 0, false and 0 in the clone.
    clone.consensusInfoProviderFactory = consensusInfoProviderFactory;
    return clone;
  }

  public boolean disallowConsensusGaps() {
    return disallowConsensusGaps;
  }

  public void setDisallowConsensusGaps(boolean disallowConsensusGaps) {
    this.disallowConsensusGaps = disallowConsensusGaps;
    fireGraphChange();
  }

  public int getLimitIndex() {
    return limitIndex;
  }

  public void setLimitIndex(int limitIndex) {
    this.limitIndex = limitIndex;
    fireGraphChange();
  }

  public int getAmbiguousGlyphsIndex() {
    return ambiguousGlyphsIndex;
  }

  public void setAmbiguousGlyphsIndex(int ambiguousGlyphsIndex) {
    this.ambiguousGlyphsIndex = ambiguousGlyphsIndex;
    // The marker text changed, so the cached glyph and its offset are rebuilt on next use.
    clearAmbiguousGlyph();
    fireGraphChange();
  }

  /**
   * Return the available limit options
   */
  public String[] getLimitNames() {
    return limitNames;
  }

  /**
   * Return the available ambiguous glyph options
   */
  public String[] getAmbiguousGlyphs() {
    return ambiguousGlyphs;
  }

  @Override
  public String getCanvasName(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, LinearSequenceTypeCanvasRendererContext canvasRendererContext, MultiIndexer positionCalculator) {
    return getName();
  }

  @Override
  public SequentialChildNode getSequenceNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, LinearSequenceTypeCanvasRendererContext canvasRendererContext, MultiIndexer multiIndexer) {
    return new ConsensusNode(letterPositionProvider, linePositionProvider, canvasRendererContext, this, multiIndexer);
  }

  /**
   * Return the symbol representing the consensus, computed according to
   * the selected limit and gap options.
   *
   * @param multiIndexer the set of sequences to find consensus for
   * @param position     the column in the alignment to calculate consensus for
   *
   * @return the symbol index representing the consensus, or -1 if there are no sequences
   */
  public byte getSymbol(MultiIndexer multiIndexer, int position) {
    // With no sequences counted there is nothing to summarise, so -1 signals that no symbol
    // applies.
    if (multiIndexer.getSequenceCount(false, true) == 0) {
      return -1;
    }
    // limitValues and limitNames share indexes; for example index 3 gives the name 70% and a
    // required fraction of 0.7, while index 7 on nucleotides is IUPAC with a stored 0.0.
    float limit = limitValues[limitIndex];
    byte symbol = -1;
    // The IUPAC test must come first because that option also stores 0.0, which would otherwise
    // send it to the majority-rule branch.
    if (IUPAC_STRING.equals(limitNames[limitIndex])) {
      symbol = AlignmentTools.getConsensusSymbolIndex(multiIndexer, position);
    } else if (limit == 0.0F) {
      if (disallowConsensusGaps) {
        symbol = AlignmentTools.getConsensusSymbolIndexNoAmbiguousMajorityRuleIgnoreGaps(multiIndexer, position);
      } else {
        symbol = AlignmentTools.getConsensusSymbolIndexNoAmbiguousMajorityRule(multiIndexer, position);
      }
    } else if (disallowConsensusGaps) {
      symbol = AlignmentTools.getConsensusSymbolIndexNoAmbiguousLimitIgnoreGaps(multiIndexer, position, limit);
    } else {
      symbol = AlignmentTools.getConsensusSymbolIndexNoAmbiguousLimit(multiIndexer, position, limit);
    }
    return symbol;
  }

  /**
   * Return a glyph vector for the currently
   * selected ambiguous symbol
   *
   * @param frc the editor font render context
   */
  public GlyphVector getAmbiguousGlyph(FontRenderContext frc) {
    if (ambiguousGlyph == null) {
      ambiguousGlyph = editorModel.getTextLayoutModel().getFont().createGlyphVector(frc, ambiguousGlyphs[ambiguousGlyphsIndex]);
      // Negating the centre of the logical bounds gives the shift that centres the glyph on a
      // point; for bounds spanning 0 to 8 the offset is -4.
      ambiguousOffset = -(float)ambiguousGlyph.getLogicalBounds().getCenterX();
    }
    return ambiguousGlyph;
  }

  /**
   * Return the x offset to use when drawing ambiguous
   * glyph vectors
   */
  public float getAmbiguousOffsetX() {
    // Only meaningful after getAmbiguousGlyph has built the glyph; before that it holds 0 or the
    // value computed for an earlier glyph.
    return ambiguousOffset;
  }

  /**
   * Clear cached glyph for ambiguous symbol
   */
  private void clearAmbiguousGlyph() {
    // ambiguousOffset is left as is; it is overwritten when the glyph is rebuilt.
    ambiguousGlyph = null;
  }

  public void setConsensusInfoProviderFactory(ConsensusInfoProviderFactory consensusInfoProviderFactory) {
    this.consensusInfoProviderFactory = consensusInfoProviderFactory;
  }

  public ConsensusInfoProviderFactory getConsensusInfoProviderFactory() {
    // Fails fast when no provider has injected a factory; the interactive and non-interactive
    // providers each set one in their constructors.
    if (consensusInfoProviderFactory == null) {
      throw new IllegalStateException("ConsensusInfoProviderModel is missing the required injected ConsensusInfoProviderFactory instance");
    }
    return consensusInfoProviderFactory;
  }

  @Override
  public void showGraphChanged(boolean shown) {
  }

  @Override
  protected void loadModelInternal(State model) {
    super.loadModelInternal(model);
    // Stored indexes outside the current option list are ignored and the current value kept, for
    // example a saved 7 (IUPAC) loaded into a protein model with seven options.
    Integer i = model.get(KEY_LIMIT, Integer.class);
    if (i != null) {
      int index = i;
      if (0 <= index && index < limitNames.length) {
        // Assigned directly, so no graph change is fired for the limit here, unlike the marker
        // below.
        limitIndex = i;
      }
    }
    i = model.get(KEY_AMBIGUOUS, Integer.class);
    if (i != null) {
      int index = i;
      if (0 <= index && index < ambiguousGlyphs.length) {
        // Goes through the setter so the cached glyph is cleared and a graph change fired.
        setAmbiguousGlyphsIndex(i);
      }
    }
    Boolean b = model.get(KEY_GAP, Boolean.class);
    if (b != null) {
      // A missing key leaves the current value in place.
      disallowConsensusGaps = b;
    }
  }

  @Override
  protected State saveModelInternal() {
    State model = super.saveModelInternal();
    model.put(KEY_LIMIT, limitIndex);
    model.put(KEY_GAP, disallowConsensusGaps);
    model.put(KEY_AMBIGUOUS, ambiguousGlyphsIndex);
    return model;
  }

  @Override
  protected void setToFactoryInternal() {
    // Resets to the first limit option (Majority), gaps allowed and the first marker; the marker
    // goes through the setter so the glyph cache is cleared.
    limitIndex = 0;
    disallowConsensusGaps = false;
    setAmbiguousGlyphsIndex(0);
  }

}
