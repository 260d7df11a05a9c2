/*
 * Draws the restriction sites of the selected cutters along a sequence track. Each site gets
 * vertical cut lines, triangles on each strand and, depending on the name mode, a name flag or
 * stacked labels. Layout sets the vertical extent from the gap between strands and the name mode.
 * In stacked mode it also builds a label layouter and a child LabelNode, which this node fills
 * through submitLabelInfo. internalDraw rebuilds those labels only when the drawn range, scale,
 * font or cut lists change, then paints plain hits first, selected hits next and the highlighted
 * hit last so that it lands on top. For circular sequences every hit is also tried one sequence
 * length to either side, so sites that span the origin still appear, and label mouse events are
 * passed to the listener and handler the factory supplies.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.framework.ScalingSensitiveLayouter;
import com.zalvevio.api.clc.graphics.util.HorizontalAlignment;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.LabelInfoSource;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.LabelNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.layout.LabelInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.layout.LabelLayouter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.layout.LayeredLabelLayouter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.font.GlyphVector;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RestrictionSiteNode extends SequentialChildNode implements ScalingSensitiveLayouter, LabelInfoSource {
  private static final float T_WIDTH = 3f;
  /**
   * Height of an equilateral triangle whose half-width is T_WIDTH: a base of 6 gives sqrt(3) * 3,
   * about 5.196.
   */
  private static final float T_HEIGHT = (float) Math.sqrt(3.0) * T_WIDTH;
  private static final float LINE_WIDTH = 2f;
  private static final float HALF_LINE_WIDTH = 1f;

  /**
   * Butt caps make cut lines stop exactly at their end points, so the half-line-width offsets used
   * in drawSimple and drawFull control where segments meet.
   */
  private static final Stroke CUT_STROKE = new BasicStroke(LINE_WIDTH, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
  private static final Stroke TRIANGLE_STROKE = new BasicStroke(HALF_LINE_WIDTH);

  private final SequenceTypeCanvasRendererContext canvasRendererContext;
  private final SequenceTypeEditorModel editorModel;
  private final RestrictionSiteInfoProviderModel infoProviderModel;
  private final Sequence sequence;
  private final Source<Double> sequenceDistance;
  private final RestrictionSiteListener siteListener;
  private final RestrictionSiteMouseInputListener mouseHandler;
  private final boolean isSimple;
  private final ChildSizeTracker childSizeTracker;

  private LabelNode labelNode;
  private LabelLayouter labelLayouter;
  private boolean isDoubleStranded;
  /**
   * Distance of the top and bottom strand lines from the node's centre, recomputed on every
   * layout.
   */
  private float dist;
  /**
   * Inputs of the last label submission; internalDraw compares them with the current paint to
   * decide whether labels must be rebuilt. The font and hit lists are compared by reference.
   */
  private int labelInfoCacheStart;
  private int labelInfoCacheEnd;
  private double labelInfoCacheScaleX;
  private Font labelInfoCacheFont;
  private List<RestrictionHit>[] labelInfoCacheHits;

  public RestrictionSiteNode(
      PositionProvider letterPositionProvider,
      PositionProvider linePositionProvider,
      ChildSizeTracker childSizeTracker,
      SequenceTypeCanvasRendererContext canvasRendererContext,
      RestrictionSiteInfoProviderModel infoProviderModel,
      Sequence sequence,
      Source<Double> sequenceDistance,
      boolean isSimple,
      boolean enableSelection,
      InfoProviderCanvasRendererFactory canvasRendererFactory) {
    // setFlagFont reads editorModel, so it must run after editorModel is assigned just above.
    super(letterPositionProvider, linePositionProvider);
    this.canvasRendererContext = canvasRendererContext;
    this.editorModel = canvasRendererContext.getEditorModel();
    this.siteListener = canvasRendererFactory.createRestrictionSiteNodeSiteListener(canvasRendererContext, infoProviderModel);
    this.childSizeTracker = childSizeTracker;
    this.sequenceDistance = sequenceDistance;
    setFlagFont();

    this.infoProviderModel = infoProviderModel;
    this.sequence = sequence;
    this.isSimple = isSimple;
    // The handler receives this node and the site listener built above, so both must exist before
    // this call.
    mouseHandler = canvasRendererFactory.createSequenceRestrictionSiteNodeMouseInputListener(this, canvasRendererContext, sequence, siteListener, enableSelection);
    addMouseInputListener(mouseHandler);
  }

  @Override
  public void doLayoutWithPresentScaling(boolean ensureExactSize) {
    // A previous layout's label node is discarded first, so repeated layouts do not pile up
    // children and labels are rebuilt for the new scale.
    if (labelNode != null) {
      labelNode.cleanup();
      removeChild(labelNode);
      labelLayouter = null;
    }

    double sequenceDistance = this.sequenceDistance.get();
    // A zero gap between strands means the sequence is drawn as a single strand.
    if (sequenceDistance == 0) {
      isDoubleStranded = false;
    } else {
      isDoubleStranded = true;
    }
    // For example, a strand gap of 15 gives dist = 7.5 + 7.5 = 15.
    dist = (float)(sequenceDistance / 2 + 7.5);
    if (infoProviderModel.getNameMode() != NameMode.NONE) {
      // Any name mode other than NONE reserves 22.5 more above for names; with dist 15 the top
      // becomes -22.5 - 15 - 5.196, about -42.7.
      setMinY(-22.5 - dist - T_HEIGHT);
    } else {
      setMinY(-dist - T_HEIGHT);
    }
    setMaxY(dist + T_HEIGHT);

    // Only the STACKED mode on a non-simple node uses a separate label layer; the other modes
    // finish here with the flag space reserved above.
    if (isSimple || infoProviderModel.getNameMode() != NameMode.STACKED) {
      return;
    }

    double labelOffset;
    // Labels are pushed further up (-32.5 instead of -20) when the layout model is ticked and its
    // numbers are not locked.
    if (editorModel.getLayoutModel().isTicked() && !editorModel.getLayoutModel().isNumbersLocked()) {
      labelOffset = -32.5;
    } else {
      labelOffset = -20;
    }
    labelLayouter = new LayeredLabelLayouter(10, -17, labelOffset, currentPositionProvider.getStartCoordinate(scaleX), currentPositionProvider.getEndCoordinate(scaleX));
    labelNode = new LabelNode(canvasRendererContext, labelLayouter, letterPositionProvider, linePositionProvider);
    labelNode.addLabelInfoSource(this);
    addChild(labelNode);
    // When an exact size is required, labels for the whole shown range are submitted now with
    // offset 0, so the label node's extent is known before this layout ends. Otherwise they arrive
    // on the first internalDraw.
    if (ensureExactSize) {
      submitLabelInfo(createDrawingInfo(), currentPositionProvider.getStartPosition().position, currentPositionProvider.getEndPosition().position, 0f);
    }
    labelNode.doLayoutWithPresentScaling(ensureExactSize);
    // Grow the top edge to include the stacked labels; minY is negative upward, so min picks the
    // larger extent.
    setMinY(Math.min(getMinY(), labelNode.getMinY()));
  }

  public RestrictionSiteInfoProviderModel getInfoProviderModel() {
    return infoProviderModel;
  }

  /**
   * Builds the vertical geometry for one paint. With dist 15 and two strands the result is top
   * -15, mid 0 and bottom 15. With one strand on the letter view it is top -15 and mid = bottom =
   * 15. On the line view with one strand all three stay 0, which makes DrawingInfoImpl add a tDist
   * of 1.
   */
  private DrawingInfo createDrawingInfo() {
    float bottomLine = 0;
    float midLine = 0;
    float topLine = 0;
    if (currentPositionProvider == letterPositionProvider || isDoubleStranded) {
      bottomLine = dist;
      topLine = -dist;
      if (!isDoubleStranded) {
        midLine = bottomLine;
      }
    }
    return new DrawingInfoImpl(topLine, midLine, bottomLine);
  }

  /**
   * Follows the same cutter loop as internalDraw, so labels match drawn hits. Index i lines up the
   * cut lists, the cutter array and the colours. It needs labelLayouter to be non-null, which its
   * two callers ensure.
   */
  private void submitLabelInfo(DrawingInfo drawingInfo, int start, int end, double offset) {
    List<RestrictionHit>[] cuts = infoProviderModel.getCutsForSequence(sequence);
    if (cuts == null) {
      return;
    }

    for (int i = 0; i < cuts.length; ++i) {
      if (cuts[i] == null || cuts[i].size() == 0) {
        continue;
      }
      if (!infoProviderModel.isCutterSelectedByIndex(i)) {
        continue;
      }

      SequenceCutter cutter = infoProviderModel.getCutters()[i];
      // Cut offsets for a hit on the reverse strand come from the mirrored info built on the next
      // line.
      RestrictionSiteNodeTools.CutterInfo plusCutterInfo = new RestrictionSiteNodeTools.CutterInfo(cutter, cutter.getCutsOnPlusStrand(), cutter.getCutsOnMinusStrand());
      RestrictionSiteNodeTools.CutterInfo minusCutterInfo = RestrictionSiteNodeTools.getReverseInfo(plusCutterInfo);
      Color backgroundColor = infoProviderModel.getCutterColorByIndex(i);
      for (RestrictionHit hit: cuts[i]) {
        submitLabelForHit(start, end, offset, hit, plusCutterInfo, minusCutterInfo, drawingInfo, backgroundColor);
      }
    }
  }

  private void submitLabelForHit(int start, int end, double offset, RestrictionHit hit, RestrictionSiteNodeTools.CutterInfo plusCutterInfo, RestrictionSiteNodeTools.CutterInfo minusCutterInfo, DrawingInfo drawingInfo, Color backgroundColor) {
    int position = hit.getPos();
    RestrictionSiteNodeTools.CutterInfo info = plusCutterInfo;
    if (!hit.isOnPosStrand()) {
      info = minusCutterInfo;
    }
    int seqLen = sequence.getLength();
    // A hit is skipped only if its cut span misses [start, end] at its own position and also when
    // shifted by one sequence length either way. The shifted tests keep wrapped copies of circular
    // sites.
    if (info.maxCut + position < start || end < info.minCut + position) {
      if (info.maxCut + position - seqLen < start || end < info.minCut + position - seqLen) {
        if (info.maxCut + position + seqLen < start || end < info.minCut + position + seqLen) {
          return;
        }
      }
    }
    SequenceCutter cutter = plusCutterInfo.cutter;

    // Three cases follow: every cut at a single offset, a span narrower than 0.2 pixels in total,
    // or a wide span handled by submitFull.
    if (info.minCut == info.maxCut) {
      if (info.minCut + position <= end && start <= info.maxCut + position) {
        float pos = (float)(currentPositionProvider.getCoordinate(info.minCut+position, scaleX) - offset);
        submitLabelForHit(hit, backgroundColor, offset, cutter, drawingInfo, pos);
      }
      // On a circular sequence, a cut exactly at the end (position seqLen) is also shown at
      // coordinate 0 when the range starts there. For example, with length 100 and minCut +
      // position = 100, a view starting at 0 gets a second label at its left edge.
      if (!sequence.isLinear() && info.minCut + position == seqLen && start == 0) {
        float pos = (float)(currentPositionProvider.getCoordinate(0, scaleX) - offset);
        submitLabelForHit(hit, backgroundColor, offset, cutter, drawingInfo, pos);
      }
      if (!sequence.isLinear() && info.minCut + position == 0 && end == seqLen) {
        float pos = (float)(currentPositionProvider.getCoordinate(seqLen, scaleX) - offset);
        submitLabelForHit(hit, backgroundColor, offset, cutter, drawingInfo, pos);
      }
    } else if (currentPositionProvider.getPositionWidth(scaleX) * Math.abs(info.maxCut - info.minCut) < 0.2) {
      if (info.minCut + position <= end && start <= info.maxCut + position) {
        float minPos = (float) (currentPositionProvider.getCoordinate(info.minCut + position, scaleX) - offset);
        float maxPos = (float) (currentPositionProvider.getCoordinate(info.maxCut + position, scaleX) - offset);
        submitLabelForHit(hit, backgroundColor, offset, cutter, drawingInfo, (minPos + maxPos) / 2);
      }
      // A span running past the end of a circular sequence is also placed one length earlier,
      // where its overhang appears at the start of the range.
      if (!sequence.isLinear() && info.maxCut + position >= seqLen && start <= info.maxCut + position - seqLen) {
        float minPos = (float) (currentPositionProvider.getCoordinate(info.minCut + position - seqLen, scaleX) - offset);
        float maxPos = (float) (currentPositionProvider.getCoordinate(info.maxCut + position - seqLen, scaleX) - offset);
        submitLabelForHit(hit, backgroundColor, offset, cutter, drawingInfo, (minPos + maxPos) / 2);
      }
      if (!sequence.isLinear() && info.minCut + position <= 0 && end >= info.minCut + position + seqLen) {
        float minPos = (float) (currentPositionProvider.getCoordinate(info.minCut + position - seqLen, scaleX) - offset);
        float maxPos = (float) (currentPositionProvider.getCoordinate(info.maxCut + position - seqLen, scaleX) - offset);
        submitLabelForHit(hit, backgroundColor, offset, cutter, drawingInfo, (minPos + maxPos) / 2);
      }
    } else {
      if (info.minCut + position <= end && start <= info.maxCut + position) {
        submitFull(hit, backgroundColor, offset, info, drawingInfo, position);
      }
      if (!sequence.isLinear() && info.maxCut + position >= seqLen && start <= info.maxCut + position - seqLen) {
        submitFull(hit, backgroundColor, offset, info, drawingInfo, position - seqLen);
      }
      if (!sequence.isLinear() && info.minCut + position <= 0 && end >= info.minCut + position + seqLen) {
        submitFull(hit, backgroundColor, offset, info, drawingInfo, position + seqLen);
      }
    }
  }

  /**
   * The hit's cut span is clipped to the shown window and converted back to offsets relative to
   * the hit, so it can be compared with the relative plus-strand cut array.
   */
  private void submitFull(RestrictionHit hit, Color backgroundColor, double offset, RestrictionSiteNodeTools.CutterInfo info, DrawingInfo drawingInfo, int position) {
    int startShow = drawingInfo.getStartShow();
    int endShow = drawingInfo.getEndShow();
    int[] plusCuts = info.plusCuts;
    int startPos = info.minCut + position;
    if (startPos < startShow) {
      startPos = startShow;
    }
    int endPos = info.maxCut + position;
    if (endPos > endShow) {
      endPos = endShow;
    }
    startPos -= position;
    endPos -= position;

    plusCuts = getTrimmedArray(startPos + 1, endPos - 1, info.plusCuts);
    plusCuts = getTrimmedArray(startPos, endPos, info.plusCuts);
    // The label sits at the first plus-strand cut, in array order, that lies inside the clipped
    // span. If no plus cut is visible, no label is submitted for this copy.
    if (0 < plusCuts.length) {
      float c = (float)(currentPositionProvider.getCoordinate(plusCuts[0] + position, scaleX) - offset);
      submitLabelForHit(hit, backgroundColor, offset, info.cutter, drawingInfo, c);
    }
  }


  @Override
  public void cleanup() {
    // The label node is a child but is not removed here; it is cleaned up explicitly.
    super.cleanup();
    if (labelNode != null) {
      labelNode.cleanup();
    }
  }

  private void setFlagFont() {
    // Italic variant of the editor's text font, used both for flags and for stacked labels. It is
    // set only from the constructor.
    flagFont = editorModel.getTextLayoutModel().getFont().deriveFont(Font.ITALIC);
  }

  @Override
  protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, int start, int end, double offset) {
    // An empty range has nothing to draw.
    if (start == end) {
      return DrawingResult.NORMAL;
    }

    DrawingInfo drawingInfo = createDrawingInfo();
    // The mouse handler receives the same geometry used for this paint.
    mouseHandler.setDrawingInfo(drawingInfo);

    List<RestrictionHit>[] cuts = infoProviderModel.getCutsForSequence(sequence);
    if (cuts == null) {
      return DrawingResult.NORMAL;
    }

    // Labels are resubmitted only when something that moves them has changed: range, horizontal
    // scale, font object or cut-list array. Unchanged paints reuse the layouter's current content.
    if (labelLayouter != null && (start != labelInfoCacheStart || end != labelInfoCacheEnd || scaleX != labelInfoCacheScaleX || editorModel.getTextLayoutModel().getFont() != labelInfoCacheFont || cuts != labelInfoCacheHits)) {
      labelLayouter.clear();
      submitLabelInfo(drawingInfo, start, end, offset);
      // Exact sizing is requested only when a size tracker exists to be told about growth.
      labelNode.doLayoutWithPresentScaling(childSizeTracker != null);
      labelInfoCacheStart = start;
      labelInfoCacheEnd = end;
      labelInfoCacheFont = editorModel.getTextLayoutModel().getFont();
      labelInfoCacheHits = cuts;
      labelInfoCacheScaleX = scaleX;
      double newMinY = Math.min(getMinY(), labelNode.getMinY());
      if (newMinY < getMinY()) {
        // The labels need more room: grow and tell the parent that our size has changed.
        setMinY(newMinY);
        if(childSizeTracker != null) {
          childSizeTracker.sizeOfChildChanged(this);
          // The hits are not drawn in this pass; the caller learns that the size changed and lays
          // out again.
          return DrawingResult.REVALIDATED;
        }
      }
    }
    Object highlight = canvasRendererContext.getHighlightedObject();
    RestrictionHit highlightedHit = null;
    int highlightCutter = -1;
    Color selectionColor = SelectionTools.getSelectionFrameColor(canvasRendererContext);
    List<RestrictionSite> selection = canvasRendererContext.getSelectedObjects(RestrictionSite.class);
    List<Pair<Integer, RestrictionHit>> selectedHits = null;
    // First pass: draws every hit that is neither highlighted nor selected, and collects the rest
    // so they can be painted over the plain ones.
    for (int i = 0; i < cuts.length; ++i) {
      if (cuts[i] == null || cuts[i].size() == 0) {
        continue;
      }
      if (!infoProviderModel.isCutterSelectedByIndex(i)) {
        continue;
      }

      SequenceCutter cutter = infoProviderModel.getCutters()[i];
      RestrictionSiteNodeTools.CutterInfo plusCutterInfo= new RestrictionSiteNodeTools.CutterInfo(cutter, cutter.getCutsOnPlusStrand(), cutter.getCutsOnMinusStrand());
      RestrictionSiteNodeTools.CutterInfo minusCutterInfo = RestrictionSiteNodeTools.getReverseInfo(plusCutterInfo);
      Color color = infoProviderModel.getCutterColorByIndex(i);

      for (Iterator<RestrictionHit> j = cuts[i].iterator(); j.hasNext();) {
        RestrictionHit hit = j.next();
        // The highlight matches the hit by identity, while selection in isSelected compares hits
        // with equals.
        boolean highlighted = highlight instanceof RestrictionSite && ((RestrictionSite) highlight).hit == hit;
        boolean selected = isSelected(cutter, hit, selection);
        if (!highlighted && !selected) {
          drawHit(g2d, start, end, offset, hit, plusCutterInfo, minusCutterInfo, drawingInfo, color, false, false, selectionColor);
        }
        if (highlighted) {
          highlightCutter = i;
          highlightedHit = hit;
        }
        if (selected) {
          if (selectedHits == null) {
            selectedHits = new ArrayList<>();
          }
          selectedHits.add(Pair.of(i, hit));
        }
      }
    }

    // Selected hits get the selection colour as their frame. If the highlighted hit is also
    // selected, it is drawn here with both effects and cleared, so the step below does not draw it
    // a second time.
    if (selectedHits != null) {
      for (Pair<Integer, RestrictionHit> pair: selectedHits) {
        SequenceCutter cutter = infoProviderModel.getCutters()[pair.left()];
        RestrictionSiteNodeTools.CutterInfo plusCutterInfo= new RestrictionSiteNodeTools.CutterInfo(cutter, cutter.getCutsOnPlusStrand(), cutter.getCutsOnMinusStrand());
        RestrictionSiteNodeTools.CutterInfo minusCutterInfo = RestrictionSiteNodeTools.getReverseInfo(plusCutterInfo);
        RestrictionHit hit = pair.right();
        Color color = infoProviderModel.getCutterColorByIndex(pair.left());
        drawHit(g2d, start, end, offset, hit, plusCutterInfo, minusCutterInfo, drawingInfo, color, highlightedHit == hit, true, selectionColor);
        if (highlightedHit == hit) {
          highlightCutter = -1;
          highlightedHit = null;
        }
      }
    }

    // A highlighted hit that is not selected is drawn last, on top of everything else.
    if (highlightedHit != null) {
      SequenceCutter cutter = infoProviderModel.getCutters()[highlightCutter];
      RestrictionSiteNodeTools.CutterInfo plusCutterInfo= new RestrictionSiteNodeTools.CutterInfo(cutter, cutter.getCutsOnPlusStrand(), cutter.getCutsOnMinusStrand());
      RestrictionSiteNodeTools.CutterInfo minusCutterInfo = RestrictionSiteNodeTools.getReverseInfo(plusCutterInfo);
      Color color = infoProviderModel.getCutterColorByIndex(highlightCutter);
      drawHit(g2d, start, end, offset, highlightedHit, plusCutterInfo, minusCutterInfo, drawingInfo, color, true, false, selectionColor);
    }

    return DrawingResult.NORMAL;
  }

  /**
   * A selected site matches only if it belongs to this node's sequence and the same cutter
   * instance, and its hit is equal. This is a linear scan for each hit.
   */
  private boolean isSelected(SequenceCutter cutter, RestrictionHit hit, List<RestrictionSite> selection) {
    for (RestrictionSite site: selection) {
      if (site.sequence == sequence) {
        if (site.cutter == cutter) {
          if (site.hit.equals(hit)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Shared by every drawHit call. Each call resets them first, so they hold one hit's geometry,
   * including any wrapped copies, at a time.
   */
  private final GeneralPath hitLinePath = new GeneralPath();
  private final GeneralPath hitTrianglePath = new GeneralPath();
  /**
   * Uses the same culling and the same three-way case split as submitLabelForHit. It collects the
   * line and triangle geometry for every visible copy of the hit into the two paths, then paints
   * them once at the end.
   */
  private void drawHit(Graphics2D g2d, int start, int end, double offset, RestrictionHit hit, RestrictionSiteNodeTools.CutterInfo plusCutterInfo, RestrictionSiteNodeTools.CutterInfo minusCutterInfo, DrawingInfo drawingInfo, Color backgroundColor, boolean highlight, boolean selected, Color selectionColor) {
    int position = hit.getPos();
    RestrictionSiteNodeTools.CutterInfo info = plusCutterInfo;
    if (!hit.isOnPosStrand()) {
      info = minusCutterInfo;
    }

    int seqLen = sequence.getLength();
    if (info.maxCut + position < start || end < info.minCut + position) {
      if (info.maxCut + position - seqLen < start || end < info.minCut + position - seqLen) {
        if (info.maxCut + position + seqLen < start || end < info.minCut + position + seqLen) {
          return;
        }
      }
    }

    hitLinePath.reset();
    hitTrianglePath.reset();

    SequenceCutter cutter = plusCutterInfo.cutter;

    Color frameColor;
    if (selected) {
      frameColor = selectionColor;
    } else {
      frameColor = Color.BLACK;
    }
    if (info.minCut == info.maxCut) {
      if (info.minCut + position <= end && start <= info.maxCut + position) {
        float pos = (float)(currentPositionProvider.getCoordinate(info.minCut+position, scaleX) - offset);
        drawVerySimple(hitLinePath, hitTrianglePath, info, drawingInfo, pos);
        drawFlag(g2d, backgroundColor, frameColor, offset, cutter, drawingInfo, pos, highlight);
      }
      if (!sequence.isLinear() && info.minCut + position == seqLen && start == 0) {
        float pos = (float)(currentPositionProvider.getCoordinate(0, scaleX) - offset);
        drawVerySimple(hitLinePath, hitTrianglePath, info, drawingInfo, pos);
        drawFlag(g2d, backgroundColor, frameColor, offset, cutter, drawingInfo, pos, highlight);
      }
      if (!sequence.isLinear() && info.minCut + position == 0 && end == seqLen) {
        float pos = (float)(currentPositionProvider.getCoordinate(seqLen, scaleX) - offset);
        drawVerySimple(hitLinePath, hitTrianglePath, info, drawingInfo, pos);
        drawFlag(g2d, backgroundColor, frameColor, offset, cutter, drawingInfo, pos, highlight);
      }
    } else if (currentPositionProvider.getPositionWidth(scaleX) * Math.abs(info.maxCut - info.minCut) < 0.2) {
      if (info.minCut + position <= end && start <= info.maxCut + position) {
        float minPos = (float)(currentPositionProvider.getCoordinate(info.minCut+position, scaleX) - offset);
        float maxPos = (float)(currentPositionProvider.getCoordinate(info.maxCut+position, scaleX) - offset);
        drawSimple(hitLinePath, hitTrianglePath, info, position, drawingInfo, (minPos + maxPos) / 2);
        drawFlag(g2d, backgroundColor, frameColor, offset, cutter, drawingInfo, (minPos + maxPos) / 2, highlight);
      }
      if (!sequence.isLinear() && info.maxCut + position >= seqLen && start <= info.maxCut + position - seqLen) {
        float minPos = (float)(currentPositionProvider.getCoordinate(info.minCut+position - seqLen, scaleX) - offset);
        float maxPos = (float)(currentPositionProvider.getCoordinate(info.maxCut+position - seqLen, scaleX) - offset);
        drawSimple(hitLinePath, hitTrianglePath, info, position, drawingInfo, (minPos + maxPos) / 2);
        drawFlag(g2d, backgroundColor, frameColor, offset, cutter, drawingInfo, (minPos + maxPos) / 2, highlight);
      }
      if (!sequence.isLinear() && info.minCut + position <= 0 && end >= info.minCut + position + seqLen) {
        float minPos = (float)(currentPositionProvider.getCoordinate(info.minCut+position - seqLen, scaleX) - offset);
        float maxPos = (float)(currentPositionProvider.getCoordinate(info.maxCut+position - seqLen, scaleX) - offset);
        drawSimple(hitLinePath, hitTrianglePath, info, position, drawingInfo, (minPos + maxPos) / 2);
        drawFlag(g2d, backgroundColor, frameColor, offset, cutter, drawingInfo, (minPos + maxPos) / 2, highlight);
      }
    } else {
      if (info.minCut + position <= end && start <= info.maxCut + position) {
        drawFull(g2d, backgroundColor, frameColor, highlight, hitLinePath, hitTrianglePath, offset, info, drawingInfo, position);
      }
      if (!sequence.isLinear() && info.maxCut + position >= seqLen && start <= info.maxCut + position - seqLen) {
        drawFull(g2d, backgroundColor, frameColor, highlight, hitLinePath, hitTrianglePath, offset, info, drawingInfo, position - seqLen);
      }
      if (!sequence.isLinear() && info.minCut + position <= 0 && end >= info.minCut + position + seqLen) {
        drawFull(g2d, backgroundColor, frameColor, highlight, hitLinePath, hitTrianglePath, offset, info, drawingInfo, position + seqLen);
      }
    }
    // The halo is painted before the shapes so that the lines and triangles stay visible on top of
    // it.
    if (highlight) {
      HighlightTools.highlight(g2d, hitLinePath, 1.0f);
      HighlightTools.highlight(g2d, hitTrianglePath, 1.0f);
    }
    g2d.setColor(frameColor);
    g2d.setStroke(CUT_STROKE);
    g2d.draw(hitLinePath);
    // Triangles are filled with the cutter colour and then outlined in the frame colour; the
    // outline comes after the fill so the fill does not cover it.
    g2d.setColor(backgroundColor);
    g2d.fill(hitTrianglePath);
    g2d.setColor(frameColor);
    g2d.setStroke(TRIANGLE_STROKE);
    g2d.draw(hitTrianglePath);
  }

  private final Rectangle2D flagRect = new Rectangle2D.Float();
  private final GeneralPath flagPath = new GeneralPath();
  private Font flagFont;

  private void drawFlag(Graphics2D g2d, Color backgroundColor, Color frameColor, double offset, SequenceCutter cutter, DrawingInfo drawingInfo, float pos, boolean highlight) {
    // Flags appear only in FLAG name mode and never on a simple node.
    if (!drawingInfo.showFlag() || isSimple) {
      return;
    }
    String name = cutter.getName();
    GlyphVector gv = flagFont.createGlyphVector(g2d.getFontRenderContext(), name);
    // The flag width is the text width plus 4: 2 pixels of padding on each side, matching the text
    // drawn at pos + 2.
    float w = (float)gv.getLogicalBounds().getMaxX()+4;

    flagPath.reset();
    // A flag that would run past the right end of the shown area is shifted left and joined to its
    // site by a curve. For example, with end 500, offset 0, w 60 and pos 470, the box moves to
    // 440. It is clamped at 0 if the name is wider than the area.
    if (pos + w > currentPositionProvider.getEndCoordinate(scaleX) - offset) {
      float newPos = (float)(currentPositionProvider.getEndCoordinate(scaleX) - offset) - w;
      if (newPos < 0) {
        newPos = 0;
      }
      flagPath.moveTo(pos, drawingInfo.getTopLine()-T_HEIGHT-drawingInfo.getTDist());
      flagPath.curveTo(pos, drawingInfo.getTopLine()-15f, newPos, drawingInfo.getTopLine()-T_HEIGHT-drawingInfo.getTDist(), newPos, drawingInfo.getTopLine()-15f);
      pos = newPos;
    } else {
      flagPath.moveTo(pos, drawingInfo.getTopLine()-T_HEIGHT-drawingInfo.getTDist());
      flagPath.lineTo(pos, drawingInfo.getTopLine()-15f);
    }
    // The box spans from topLine - 30 to topLine - 15; the text is centred vertically on their
    // midpoint, topLine - 22.5.
    flagRect.setRect(pos, drawingInfo.getTopLine() - 30, w, 15);

    if (highlight) {
      HighlightTools.highlight(g2d, flagPath, 1.0f);
      HighlightTools.highlight(g2d, flagRect, 1.0f);
    }
    // Fill with a paler variant of the background color that keeps its transparency.
    g2d.setColor(getPaleColor(backgroundColor));
    g2d.fill(flagRect);

    g2d.setColor(frameColor);
    g2d.draw(flagPath);
    g2d.draw(flagRect);
    g2d.setColor(Color.BLACK);
    g2d.drawGlyphVector(gv, pos+2, drawingInfo.getTopLine()-22.5f-(float)gv.getLogicalBounds().getCenterY());
  }

  /**
   * pos already has offset subtracted, so offset + pos gives back the absolute coordinate the
   * layouter expects. The label is anchored at the tip of the top triangle. HitInfo carries the
   * cutter and hit, so label mouse events can rebuild the site.
   */
  private void submitLabelForHit(RestrictionHit hit, Color backgroundColor, double offset, SequenceCutter cutter, DrawingInfo drawingInfo, float pos) {
    RestrictionSiteNodeTools.HitInfo hitInfo = new RestrictionSiteNodeTools.HitInfo(cutter, hit, 0, false);
    RestrictionSite site = new RestrictionSite(cutter, hit, sequence);
    labelLayouter.add(new LabelInfo(site, hitInfo, cutter.getName(), HorizontalAlignment.LEFT, getPaleColor(backgroundColor), Color.BLACK, flagFont, offset+pos, drawingInfo.getTopLine()-T_HEIGHT-drawingInfo.getTDist()));
  }

  /**
   * Used when both strands are cut at the same offset: one full-height line and a triangle on each
   * strand.
   */
  private void drawVerySimple(GeneralPath lineGp, GeneralPath triangleGp, RestrictionSiteNodeTools.CutterInfo info, DrawingInfo drawingInfo, float pos) {
    float topLine = drawingInfo.getTopLine();
    float bottomLine = drawingInfo.getBottomLine();

    lineGp.moveTo(pos, topLine);
    lineGp.lineTo(pos, bottomLine);
    drawBottomTriangle(triangleGp, drawingInfo, pos);
    drawTopTriangle(triangleGp, drawingInfo, pos);
  }

  /**
   * Collapsed-span drawing: each strand is shown only if its own cut range overlaps the shown
   * window. A half-height line stops one half-line-width short of the mid line.
   */
  private void drawSimple(GeneralPath lineGp, GeneralPath triangleGp, RestrictionSiteNodeTools.CutterInfo info, int position, DrawingInfo drawingInfo, float pos) {
    int startShow = drawingInfo.getStartShow();
    int endShow = drawingInfo.getEndShow();

    float topLine = drawingInfo.getTopLine();
    float midLine = drawingInfo.getMidLine();
    float bottomLine = drawingInfo.getBottomLine();

    boolean showPlus = false;
    if (startShow <= position + info.maxPlusCut && position + info.minPlusCut <= endShow) {
      showPlus = true;
    }
    boolean showMinus = false;
    if (startShow <= position + info.maxMinusCut && position + info.minMinusCut <= endShow) {
      showMinus = true;
    }

    if (showMinus && showPlus) {
      lineGp.moveTo(pos, topLine);
      lineGp.lineTo(pos, bottomLine);
    } else if (showMinus) {
      lineGp.moveTo(pos, midLine+HALF_LINE_WIDTH);
      lineGp.lineTo(pos, bottomLine);
    } else if (showPlus) {
      lineGp.moveTo(pos, topLine);
      lineGp.lineTo(pos, midLine-HALF_LINE_WIDTH);
    }
    if (showMinus) {
      drawBottomTriangle(triangleGp, drawingInfo, pos);
    }
    if (showPlus) {
      drawTopTriangle(triangleGp, drawingInfo, pos);
    }
  }

  /**
   * Draws the staircase of a wide cut: a vertical edge at the first cut, a horizontal run along
   * the mid line, and an edge at the last cut. Inner cuts get half-height ticks, every visible cut
   * gets a triangle, and the first visible plus cut gets a flag. For example, with plus cut 1,
   * minus cut 5 and position 100, it draws top-to-mid at 101, mid along to 105, then mid-to-bottom
   * at 105.
   */
  private void drawFull(Graphics2D g2d, Color backgroundColor, Color frameColor, boolean highlight, GeneralPath lineGp, GeneralPath triangleGp, double offset, RestrictionSiteNodeTools.CutterInfo info, DrawingInfo drawingInfo, int position) {
    int startShow = drawingInfo.getStartShow();
    int endShow = drawingInfo.getEndShow();

    int[] plusCuts = info.plusCuts;
    int[] minusCuts = info.minusCuts;

    float topLine = drawingInfo.getTopLine();
    float midLine = drawingInfo.getMidLine();
    float bottomLine = drawingInfo.getBottomLine();

    int startPos = info.minCut + position;
    boolean drawPlus = false;
    boolean drawMinus = false;
    // When the span starts before the window, the edge is clamped to the window start. A strand
    // edge is drawn there only if that strand really cuts at the clamped position.
    if (startPos < startShow) {
      startPos = startShow;
      for (int i = 0; i < plusCuts.length; ++i) {
        if (plusCuts[i] + position == startPos) {
          drawPlus = true;
          break;
        }
      }
      for (int i = 0; i < minusCuts.length; ++i) {
        if (minusCuts[i] + position == startPos) {
          drawMinus = true;
          break;
        }
      }
    } else {
      // Unclipped, the left edge belongs to whichever strands have their first cut at the span's
      // first cut.
      drawPlus = info.minCut == info.minPlusCut;
      drawMinus = info.minCut == info.minMinusCut;
    }
    float c = (float)(currentPositionProvider.getCoordinate(startPos, scaleX) - offset);
    if (drawPlus && drawMinus) {
      lineGp.moveTo(c, topLine);
      lineGp.lineTo(c, bottomLine);
      lineGp.moveTo(c, midLine);
    } else if (drawPlus) {
      lineGp.moveTo(c, topLine);
      lineGp.lineTo(c, midLine);
    } else if (drawMinus) {
      lineGp.moveTo(c, bottomLine);
      lineGp.lineTo(c, midLine);
    } else {
      // With no strand edge at this end, the mid line starts half a line width early so its butt
      // end covers the joint.
      lineGp.moveTo(c-HALF_LINE_WIDTH, midLine);
    }

    int endPos = info.maxCut + position;
    drawPlus = false;
    drawMinus = false;
    if (endPos > endShow) {
      endPos = endShow;
      for (int i = 0; i < plusCuts.length; ++i) {
        if (plusCuts[i] + position == endPos) {
          drawPlus = true;
          break;
        }
      }
      for (int i = 0; i < minusCuts.length; ++i) {
        if (minusCuts[i] + position == endPos) {
          drawMinus = true;
          break;
        }
      }
    } else {
      drawPlus = info.maxCut == info.maxPlusCut;
      drawMinus = info.maxCut == info.maxMinusCut;
    }
    // A span clipped to a single position has no second edge and no horizontal run.
    if (endPos != startPos) {
      c = (float)(currentPositionProvider.getCoordinate(endPos, scaleX) - offset);
      if (drawPlus && drawMinus) {
        lineGp.lineTo(c, midLine);
        lineGp.moveTo(c, topLine);
        lineGp.lineTo(c, bottomLine);
      } else if (drawPlus) {
        lineGp.lineTo(c, midLine);
        lineGp.lineTo(c, topLine);
      } else if (drawMinus) {
        lineGp.lineTo(c, midLine);
        lineGp.lineTo(c, bottomLine);
      } else {
        lineGp.lineTo(c+HALF_LINE_WIDTH, midLine);
      }
    }

    // Converts the clipped ends back to offsets relative to the hit, so they can be compared with
    // the relative cut arrays.
    int oldStartPos = startPos - position;
    int oldEndPos = endPos - position;
    startPos = oldStartPos;
    endPos = oldEndPos;
    // Ticks use the strict interior, start + 1 to end - 1, because cuts at the two ends were
    // already drawn as full edges above.
    plusCuts = getTrimmedArray(startPos + 1, endPos - 1, info.plusCuts);
    minusCuts = getTrimmedArray(startPos + 1, endPos - 1, info.minusCuts);

    for (int i = 0; i < plusCuts.length; ++i) {
      c = (float)(currentPositionProvider.getCoordinate(plusCuts[i] + position, scaleX) - offset);
      lineGp.moveTo(c, topLine);
      lineGp.lineTo(c, midLine);
    }

    for (int i = 0; i < minusCuts.length; ++i) {
      c = (float)(currentPositionProvider.getCoordinate(minusCuts[i] + position, scaleX) - offset);
      lineGp.moveTo(c, bottomLine);
      lineGp.lineTo(c, midLine);
    }

    // Triangles use the inclusive range, so the end cuts get them too.
    plusCuts = getTrimmedArray(startPos, endPos, info.plusCuts);
    minusCuts = getTrimmedArray(startPos, endPos, info.minusCuts);

    for (int i = 0; i < plusCuts.length; ++i) {
      c = (float)(currentPositionProvider.getCoordinate(plusCuts[i] + position, scaleX) - offset);
      drawTopTriangle(triangleGp, drawingInfo, c);
      if (i == 0) {
        drawFlag(g2d, backgroundColor, frameColor, offset, info.cutter, drawingInfo, c, highlight);
      }
    }

    for (int i = 0; i < minusCuts.length; ++i) {
      c = (float)(currentPositionProvider.getCoordinate(minusCuts[i] + position, scaleX)-offset);
      drawBottomTriangle(triangleGp, drawingInfo, c);
    }
  }

  /**
   * Keeps the values in [start, end], bounds included, in their original order. It counts first
   * and then copies. If nothing is removed, the input array itself is returned, so callers must
   * not modify the result.
   */
  private int[] getTrimmedArray(int start, int end, int[] array) {
    int num = 0;
    for (int i = 0; i < array.length; ++i) {
      if (start <= array[i] && array[i] <= end) {
        ++num;
      }
    }
    if (num == array.length) {
      return array;
    }
    int[] newArray = new int[num];
    num = 0;
    for (int i = 0; i < array.length; ++i) {
      if (start <= array[i] && array[i] <= end) {
        newArray[num] = array[i];
        ++num;
      }
    }
    return newArray;
  }

  /**
   * The tip touches the top line at pos and the base lies T_HEIGHT further up. tDist lifts it off
   * the line when both lines coincide.
   */
  private void drawTopTriangle(GeneralPath gp, DrawingInfo drawingInfo, float pos) {
    float topLine = drawingInfo.getTopLine();
    float tDist = drawingInfo.getTDist();
    gp.moveTo(pos, topLine-tDist);
    gp.lineTo(pos-T_WIDTH, topLine-T_HEIGHT-tDist);
    gp.lineTo(pos+T_WIDTH, topLine-T_HEIGHT-tDist);
    gp.closePath();
  }

  /**
   * Mirror of drawTopTriangle: the tip touches the bottom line and the base lies T_HEIGHT further
   * down.
   */
  private void drawBottomTriangle(GeneralPath gp, DrawingInfo drawingInfo, float pos) {
    float bottomLine = drawingInfo.getBottomLine();
    float tDist = drawingInfo.getTDist();
    gp.moveTo(pos, bottomLine+tDist);
    gp.lineTo(pos-T_WIDTH, bottomLine+T_HEIGHT+tDist);
    gp.lineTo(pos+T_WIDTH, bottomLine+T_HEIGHT+tDist);
    gp.closePath();
  }

  /**
   * Mixes 30% of the colour with 70% white and keeps its alpha; for example, pure red (1, 0, 0)
   * becomes (1, 0.7, 0.7).
   */
  private Color getPaleColor(Color color) {
    float[] rgba = color.getRGBComponents(null);
    return new Color(0.7f+0.3f*rgba[0], 0.7f+0.3f*rgba[1], 0.7f+0.3f*rgba[2], rgba[3]);
  }

  /**
   * Snapshot of one paint's geometry. The name mode and the shown position range are captured when
   * it is built, which is why internalDraw creates a fresh one on each paint.
   */
  private class DrawingInfoImpl implements DrawingInfo {
    final float topLine;
    final float midLine;
    final float bottomLine;
    final float tDist;
    final boolean showFlag;
    final int startShow;
    final int endShow;

    DrawingInfoImpl(float topLine, float midLine, float bottomLine) {
      this.topLine = topLine;
      this.midLine = midLine;
      this.bottomLine = bottomLine;

      // When the top and bottom lines coincide, the triangles are pushed out by half the 2-pixel
      // cut line so they clear the line.
      if (bottomLine == topLine) {
        tDist = HALF_LINE_WIDTH;
      } else {
        tDist = 0;
      }

      showFlag = infoProviderModel.getNameMode() == NameMode.FLAG;

      startShow = currentPositionProvider.getStartPosition().position;
      endShow = currentPositionProvider.getEndPosition().position;
    }

    @Override
    public boolean isWithinDrawing(double y) {
      // The vertical band covered by the cut lines and both rows of triangles, tips included.
      return topLine-tDist-T_HEIGHT <= y && y <= bottomLine+tDist+T_HEIGHT;
    }

    @Override
    public int getStartShow() {
      return startShow;
    }

    @Override
    public int getEndShow() {
      return endShow;
    }

    @Override
    public boolean showFlag() {
      return showFlag;
    }

    @Override
    public float getTopLine() {
      return topLine;
    }

    @Override
    public float getMidLine() {
      return midLine;
    }

    @Override
    public float getBottomLine() {
      return bottomLine;
    }

    @Override
    public float getTDist() {
      return tDist;
    }
  }

  private RestrictionSite createSite(RestrictionSiteNodeTools.HitInfo hitInfo) {
    return new RestrictionSite(hitInfo.cutter, hitInfo.hit, sequence);
  }

  @Override
  public void mouseEnteredLabel(LabelInfo info, MouseEvent event) {
    // Only labels built by submitLabelForHit carry HitInfo; any other label is ignored.
    if (info.getInfo() instanceof RestrictionSiteNodeTools.HitInfo) {
      siteListener.siteEntered(this, createSite((RestrictionSiteNodeTools.HitInfo) info.getInfo()), event);
    }
  }

  @Override
  public void mouseClickedOnLabel(LabelInfo info, MouseEvent event) {
    // Clicks are handled only for the primary button; popups below are handled for any button.
    if (event.getButton() == MouseEvent.BUTTON1) {
      if (info.getInfo() instanceof RestrictionSiteNodeTools.HitInfo) {
        mouseHandler.hitClicked((RestrictionSiteNodeTools.HitInfo) info.getInfo(), event);
      }
    }
  }

  @Override
  public void popupInvokedOnLabel(LabelInfo info, MouseEvent event) {
    if (info.getInfo() instanceof RestrictionSiteNodeTools.HitInfo) {
      mouseHandler.hitPopup((RestrictionSiteNodeTools.HitInfo) info.getInfo(), event);
    }
  }

  @Override
  public void mouseExitedLabel(LabelInfo info, MouseEvent event) {
    if (info.getInfo() instanceof RestrictionSiteNodeTools.HitInfo) {
      // Exiting does not name a site, so the listener is told only which node the pointer left.
      siteListener.siteExited(this);
    }
  }

}
