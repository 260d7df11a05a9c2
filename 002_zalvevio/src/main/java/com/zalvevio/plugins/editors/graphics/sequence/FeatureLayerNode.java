/*
 * Draws one strand's worth of sequence features as shapes along a sequence track and routes mouse
 * events on them to a feature listener. Both layout and drawing fill visibleFeatures through
 * loadFeatures, which records the position range and scale it loaded. internalDraw reloads only
 * when the visible range grows past that record, the scale or font changes, or the node was built
 * for full relayout. The box and shape tools are shared by drawing and hit-testing, so each hit
 * test rewrites the box tool's offset. With stacked names, a child label node is built in
 * doLayoutWithPresentScaling and filled by layoutLabels, and its vertical reach feeds getMinY and
 * getMaxY.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.TextDrawingContext;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.framework.ScalingSensitiveLayouter;
import com.zalvevio.api.clc.graphics.util.HorizontalAlignment;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.FeatureListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.FeatureMotionListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.FeatureOnSequence;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.FeatureBoxTool;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.FeatureShapeTool;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeaturePositionMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.SelectionLines;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.MouseInputAdapter;

/**
 * Receives mouse events from its own stacked label node through the SequenceNameListener callbacks
 * near the end.
 */
public final class FeatureLayerNode extends SequentialChildNode implements ScalingSensitiveLayouter, SequenceNameListener {
  private final TextDrawingContext context;
  private final SequenceProvider sequenceProvider;
  private final FeatureShowModel showModel;
  private final FeatureProvider featureCollector;
  private final FeatureStrandMode strandMode;
  private final FeatureBoxTool boxTool;
  private final FeatureShapeTool shapeTool;
  private final FeatureRenderSettings renderSettings;
  /**
   * Created only for selection layers, otherwise null; it is cleared at each draw, passed to every
   * drawFeature call and then handed to the selection-lines overlay.
   */
  private final List<Double> selectionOffsets;
  /**
   * Position range last loaded; a skipped load sets it to the inverted range MAX_VALUE..MIN_VALUE,
   * so the next draw's range test always forces a reload.
   */
  private int cachedStart;
  private int cachedEnd;
  /**
   * NaN never equals any scale, so the scale comparison in internalDraw forces a load until one
   * has succeeded.
   */
  private double cachedScale = Double.NaN;
  private final List<FeatureInfo> visibleFeatures = new ArrayList<FeatureInfo>();
  /**
   * Highest rank seen among loaded features; loadFeatures takes the max with the old value, so it
   * only grows, and getHalfExtent multiplies the spread offset by it.
   */
  private int maxRank;
  /**
   * Largest half extent computed so far; getHalfExtent never lets it shrink.
   */
  private double maxExtent;
  /**
   * True only through the constructor without a size tracker; then every draw reloads features.
   */
  private final boolean fullRelayout;
  /**
   * Up to two visible entries whose feature is the highlighted one, found during the last draw;
   * hit-testing checks them first because they are drawn on top.
   */
  private FeatureInfo selectedFeature = null;
  private FeatureInfo secondSelectedFeature = null;
  private final FeatureListener featureListener;
  private Font font;
  private LabelLayer stackedLabels;
  private LabelLayer2 stackedNameNode;
  private final ChildSizeTracker sizeTracker;
  /**
   * Set by a label click and cleared by a label popup; while set, featureAt returns it for any
   * mouse position.
   */
  private FeatureInfo hoveredFeature;



  /**
   * With a size tracker, features reload only when the cache no longer fits, and outward growth is
   * reported to the tracker.
   */
  public FeatureLayerNode(TextDrawingContext context, FeatureShowModel showModel, PositionProvider startPositionProvider, PositionProvider endPositionProvider, FeatureProvider featureCollector, FeatureStrandMode strandMode, SequenceProvider sequenceProvider, FeatureRenderSettings renderSettings, FeatureListener featureListener, ChildSizeTracker sizeTracker) {
    this(context, showModel, startPositionProvider, endPositionProvider, featureCollector, strandMode, sequenceProvider, renderSettings, featureListener, sizeTracker, false);
  }


  /**
   * Without a size tracker the node reloads features on every draw and never reports size changes.
   */
  public FeatureLayerNode(TextDrawingContext context, FeatureShowModel showModel, PositionProvider startPositionProvider, PositionProvider endPositionProvider, FeatureProvider featureCollector, FeatureStrandMode strandMode, SequenceProvider sequenceProvider, FeatureRenderSettings renderSettings, FeatureListener featureListener) {
    this(context, showModel, startPositionProvider, endPositionProvider, featureCollector, strandMode, sequenceProvider, renderSettings, featureListener, null, true);
  }

  private FeatureLayerNode(TextDrawingContext context, FeatureShowModel showModel, PositionProvider startPositionProvider, PositionProvider endPositionProvider, FeatureProvider featureCollector, FeatureStrandMode strandMode, SequenceProvider sequenceProvider, FeatureRenderSettings renderSettings, FeatureListener featureListener, ChildSizeTracker sizeTracker, boolean fullRelayout) {
    // getMaxY keeps the parent's bound for non-negative strands and getMinY keeps it for negative
    // strands; the other side comes from getHalfExtent.
    super(startPositionProvider, endPositionProvider, -7.5, 7.5);
    this.context = context;
    this.showModel = showModel;
    this.featureCollector = featureCollector;
    this.strandMode = strandMode;
    this.renderSettings = renderSettings;
    this.sequenceProvider = sequenceProvider;
    this.featureListener = featureListener;
    this.sizeTracker = sizeTracker;
    this.fullRelayout = fullRelayout;
    if (renderSettings.isSelection) {
      selectionOffsets = new CopyOnWriteArrayList<Double>();
    } else {
      selectionOffsets = null;
    }
    // Both tools draw mirrored for negative strand modes; the strand mode is final, so this holds
    // for the node's life.
    boolean negative = isNegativeStrand();
    boxTool = new FeatureBoxTool();
    boxTool.setRenderSettings(renderSettings);
    boxTool.setDrawMinus(negative);
    boxTool.setPositionProvider(currentPositionProvider);
    shapeTool = new FeatureShapeTool(context, boxTool);
    shapeTool.setRenderSettings(renderSettings);
    shapeTool.setDrawMinus(negative);

    // Without a listener no mouse handlers are installed, so features on this layer ignore clicks
    // and popups.
    if (featureListener != null) {
      if (featureListener instanceof FeatureMotionListener) {
        addMouseInputListener(new MouseInputAdapter() {
          // Feature under the last move; drags reuse it instead of hit-testing again, so a drag
          // keeps reporting the feature found before it began.
          FeatureInfo i = null;

          @Override
          public void mouseMoved(MouseEvent e) {
            i = featureAt(e);
            ((FeatureMotionListener) featureListener).mouseMoved(sequenceProvider.getSequence(), i, e);
          }

          @Override
          public void mouseDragged(MouseEvent e) {
            ((FeatureMotionListener) featureListener).mouseDragged(sequenceProvider.getSequence(), i, e);
          }

          @Override
          public void mouseExited(MouseEvent e) {
            // Leaving the node is reported as a move over no feature.
            i = null;
            ((FeatureMotionListener) featureListener).mouseMoved(sequenceProvider.getSequence(), i, e);
          }
        });
      }
      addMouseListener(new MouseInputAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          // Clicks on empty space are not forwarded.
          FeatureInfo i = featureAt(e);
          if (i != null) {
            featureListener.mouseClicked(sequenceProvider.getSequence(), i, e);
          }
        }

        @Override
        public void mousePressed(final MouseEvent e) {
          // Popup triggers are checked on both press and release because AWT platforms differ in
          // which event carries the trigger.
          if (e.isPopupTrigger()) {
            showPopup(e);
          }
        }

        @Override
        public void mouseReleased(final MouseEvent e) {
          if (e.isPopupTrigger()) {
            showPopup(e);
          }
        }

        private void showPopup(MouseEvent e) {
          FeatureInfo i = featureAt(e);
          if (i != null) {
            featureListener.popup(sequenceProvider.getSequence(), i, e);
            // Only a hit consumes the event; misses are left unconsumed for other listeners.
            e.consume();
          }
        }
      });
    }
  }

  @Override
  public void doLayoutWithPresentScaling(boolean fullRelayout) {
    // Loads the whole current range, then builds a fresh label layout and name node only for a
    // non-selection layer with stacked names.
    loadFeatures(currentPositionProvider.getStartPosition().position, currentPositionProvider.getEndPosition().position, fullRelayout);
    // Double negation: the block runs only when this is not a selection layer and the name mode is
    // STACKED.
    if (!(this.renderSettings.isSelection || this.renderSettings.nameMode != FeatureNameMode.STACKED)) {
      double y;
      if (this.renderSettings.position == FeaturePositionMode.ON_SEQUENCE) {
        y = 35;
      } else if (this.renderSettings.position == FeaturePositionMode.NEXT_TO_SEQUENCE) {
        y = 20;
      } else {
        y = 20;
      }
      // Label y is 35 for names on the sequence and 20 otherwise, with its sign set by strand; the
      // label area spans the canvas coordinates of the current start and end.
      this.stackedLabels = new LayeredLabelLayout(10, isNegativeStrand() ? 15 : -15, isNegativeStrand() ? y : -y, currentPositionProvider.getStartCoordinate(scaleX), currentPositionProvider.getEndCoordinate(scaleX));
      this.stackedNameNode = new LabelLayer2(context, stackedLabels, letterPositionProvider, linePositionProvider);
      // The node listens to its own label node, so the callbacks below receive label mouse events.
      this.stackedNameNode.addListener(this);
      addChild(stackedNameNode);
      // Stores the laid-out font in both the settings and the field; internalDraw compares them by
      // reference to redo labels after a font change.
      renderSettings.font = font = context.getTextLayoutModel().getFont();
      // Labels are built from visibleFeatures, so this must follow loadFeatures.
      layoutLabels();
      this.stackedNameNode.doLayoutWithPresentScaling(fullRelayout);
    }
  }


  /**
   * When advancedLayout is false and the range holds more than 100 features of the shown types,
   * nothing is loaded and the cache record is invalidated; internalDraw always loads with
   * advancedLayout true, so the next draw fills it. Example: 150 features in range during layout
   * gives an empty list and cachedStart MAX_VALUE.
   */
  private void loadFeatures(int start, int end, boolean advancedLayout) {
    visibleFeatures.clear();
    List<FeatureInfo> featureInfoList;
    // Without an advanced layout, skip loading when the range holds too many features
    if (!advancedLayout && sequenceProvider.getSequence().getFeatureCount(showModel.getTypes(), start, end) > 100) {
      featureInfoList = new ArrayList<FeatureInfo>();
      cachedStart = Integer.MAX_VALUE;
      cachedEnd = Integer.MIN_VALUE;
      cachedScale = Double.NaN;
    } else {
      // Otherwise the provider's list is recorded with the range and scale it was loaded for.
      featureInfoList = featureCollector.getFeatures(showModel, strandMode, start, end, scaleX);
      cachedStart = start;
      cachedEnd = end;
      cachedScale = getScaleX();
    }
    for (FeatureInfo fii : featureInfoList) {
      // Kept only when the region touches the range, inclusive at both ends: a region ending at 99
      // stays for start 99 but is dropped for start 100.
      if (fii.region.getLastPos().getMax() >= start && fii.region.getFirstPos().getMin() <= end) {
        maxRank = Math.max(maxRank, fii.rank);
        visibleFeatures.add(fii);
      }
    }
  }


  /**
   * A hovered label's feature wins outright; x outside the sequence's extent gives null; then
   * highlighted entries, then visible features from last to first, so the latest drawn wins where
   * shapes overlap.
   */
  private FeatureInfo featureAt(MouseEvent e) {
    if (hoveredFeature != null) {
      return hoveredFeature;
    }

    // Any other event type fails here with ClassCastException.
    ClcMouseEvent cme = (ClcMouseEvent) e;
    double d = cme.getDoubleX();
    double e2 = cme.getDoubleY();
    if (d < currentPositionProvider.getStartCoordinate(getScaleX()) || d > currentPositionProvider.getEndCoordinate(getScaleX())) {
      return null;
    }

    if (selectedFeature != null) {
      if (isFeatureHit(d, e2, selectedFeature)) {
        return selectedFeature;
      }
    }
    if (secondSelectedFeature != null) {
      if (isFeatureHit(d, e2, secondSelectedFeature)) {
        return secondSelectedFeature;
      }
    }

    for (int i = visibleFeatures.size() - 1; i >= 0; i--) {
      FeatureInfo fii = visibleFeatures.get(i);
      if (isFeatureHit(d, e2, fii)) {
        return fii;
      }
    }

    return null;
  }

  private boolean isFeatureHit(double d, double e2, FeatureInfo fii) {
    // The shape test runs at x 0 with the clip range shifted by the mouse x; the box tool keeps
    // this offset until internalDraw sets it again.
    boxTool.setOffset(d);
    if (shapeTool.isInside(fii, 0, 0, e2, (float) (currentPositionProvider.getStartCoordinate(getScaleX()) - d),
      (float) (currentPositionProvider.getEndCoordinate(getScaleX()) - d))) {
      return true;
    }
    return false;
  }

  @Override
  protected DrawingResult internalDraw(Graphics2D g, boolean simple, DrawingLayer activeLayer, int start, int end, double offset) {

    // An empty or inverted range draws nothing and leaves the cache untouched.
    if (end <= start) {
      return DrawingResult.NORMAL;
    }

    boolean prevGradient = renderSettings.gradient;
    boolean prevSubPixel = renderSettings.allowSubPixelRendering;
    if (context.isPdf()) {
      if (renderSettings.isSelection) {
        return DrawingResult.NORMAL;
      }
      renderSettings.gradient = false;
      renderSettings.allowSubPixelRendering = false;
    }

    try {
      // 20 / scale turns 20 pixels into positions: at scale 2, start 100 gives realStart 90, so
      // shapes starting just off-screen still draw; the result is clamped to the sequence start.
      int realStart = (int) (start - 20 / getScaleX());
      if (realStart < currentPositionProvider.getStartPosition().position) {
        realStart = currentPositionProvider.getStartPosition().position;
      }
      int realEnd = (int) (end + 20 / getScaleX());
      if (realEnd > currentPositionProvider.getEndPosition().position) {
        realEnd = currentPositionProvider.getEndPosition().position;
      }

      boxTool.setPositionProvider(currentPositionProvider);
      boxTool.setScaleX(getScaleX());
      boxTool.setOffset(offset);
      shapeTool.setSimple(simple);
      // Shapes are pale only when placed on the sequence letters themselves in a non-selection
      // layer.
      shapeTool.setPale(currentPositionProvider == letterPositionProvider && !renderSettings.isSelection && renderSettings.position == FeaturePositionMode.ON_SEQUENCE);


      double[] clipInfo = clipToVisible(g, offset);
      renderSettings.font = context.getTextLayoutModel().getFont();
      g.setFont(renderSettings.font);
      Object selectedObject = context.getHighlightedObject();
      boolean selected = false;
      if (renderSettings.isSelection && selectedObject instanceof SequenceSelection) {
        SequenceSelection sra = (SequenceSelection) selectedObject;
        if (sra.getSequence() == sequenceProvider.getSequence()) {
          selected = true;
        }
      }
      // Reload in full relayout mode, when the widened range leaves the cached one, when the scale
      // changed, or, with stacked labels, when the font object differs from the one last laid out.
      if (this.fullRelayout || realStart < cachedStart || cachedEnd < realEnd || scaleX != cachedScale || (stackedLabels != null && renderSettings.font != font)) {
        // Bounds are read before reloading, widened by 0.01, so only growth beyond that counts.
        double oldMinY = getMinY() - 0.01;
        double oldMaxY = getMaxY() + 0.01;
        loadFeatures(realStart, realEnd, true);
        if (stackedLabels != null) {
          stackedLabels.clear();
          font = renderSettings.font;
          layoutLabels();
          stackedNameNode.doLayoutWithPresentScaling(sizeTracker == null);
        }
        // Only outward growth counts: downward for negative strands, upward for others; the
        // tracker is told and the pass ends with REVALIDATED before any feature is drawn.
        if (sizeTracker != null && ((isNegativeStrand() && oldMaxY < getMaxY()) || (!isNegativeStrand() && getMinY() < oldMinY))) {
          sizeTracker.sizeOfChildChanged(this);
          return DrawingResult.REVALIDATED;
        }
      }

      if (renderSettings.isSelection) {
        selectionOffsets.clear();
      }
      Feature selectedFeature;
      // The highlight is matched by feature identity, so one feature loaded into two entries
      // yields two held-back entries.
      if (context.getHighlightedObject() instanceof FeatureOnSequence) {
        selectedFeature = ((FeatureOnSequence) context.getHighlightedObject()).feature;
      } else {
        selectedFeature = null;
      }

      // Reset each draw, so hit-testing prefers only entries highlighted at the last draw.
      this.selectedFeature = null;
      this.secondSelectedFeature = null;

      float clipDrawStart = (float) (currentPositionProvider.getStartCoordinate(getScaleX()) - offset);
      float clipDrawEnd = (float) (currentPositionProvider.getEndCoordinate(getScaleX()) - offset);
      int visibleFeaturesCount = visibleFeatures.size();
      for (int j = 0; j < visibleFeaturesCount; j++) {
        FeatureInfo fii = visibleFeatures.get(j);
        fii.prepareForRendering(context);
        // Highlighted features are drawn last so they end up on top
        if (fii.feature == selectedFeature) {
          if (this.selectedFeature == null) {
            this.selectedFeature = fii;
          } else {
            secondSelectedFeature = fii;
          }
        } else if (overlapsRange(realStart, realEnd, fii)) {
          // Ordinary features draw with the layer-wide selected flag; held-back entries below
          // always draw with true.
          shapeTool.drawFeature(g, offset, fii, clipDrawStart, clipDrawEnd, selected, selectionOffsets);
        }
      }
      if (this.selectedFeature != null) {
        if (overlapsRange(realStart, realEnd, this.selectedFeature)) {
          shapeTool.drawFeature(g, offset, this.selectedFeature, clipDrawStart, clipDrawEnd, true, selectionOffsets);
        }
      }
      if (secondSelectedFeature != null) {
        if (overlapsRange(realStart, realEnd, secondSelectedFeature)) {
          shapeTool.drawFeature(g, offset, secondSelectedFeature, clipDrawStart, clipDrawEnd, true, selectionOffsets);
        }
      }


      // The overlay gets the clipped x bounds and the offsets gathered in this pass.
      if (renderSettings.selectionLinesOverlayNode != null) {
        renderSettings.selectionLinesOverlayNode.submitSelectionLines(this, g.getTransform(), clipInfo[0], clipInfo[1], selectionOffsets, selected);
      }
    } finally {
      // Restores the values saved before the PDF overrides, whichever way the method exits.
      renderSettings.gradient = prevGradient;
      renderSettings.allowSubPixelRendering = prevSubPixel;
    }
    return DrawingResult.NORMAL;
  }

  private boolean overlapsRange(int start, int end, FeatureInfo fii) {
    // Inclusive overlap: the region starts at or before end and ends at or after start.
    return fii.region.getFirstPos().getMin() <= end && start <= fii.region.getLastPos().getMax();
  }

  @Override
  public void cleanup() {
    // Also unregisters this node from the selection-lines overlay it submits to.
    super.cleanup();
    if (renderSettings.selectionLinesOverlayNode != null) {
      renderSettings.selectionLinesOverlayNode.sourceCleanedUp(this);
    }
  }

  /**
   * Returns left and right x bounds, each the tighter of the current clip and this node's extent,
   * and clips the graphics to a rectangle 40000 tall centred on zero starting at the left bound.
   */
  private double[] clipToVisible(Graphics2D g, double offset) {
    double[] info = new double[2];
    Rectangle2D clip = g.getClipBounds();
    info[0] = Math.max(clip.getMinX(), leftClipBound(offset));
    info[1] = Math.min(clip.getMaxX(), rightClipBound(offset));
    g.clip(new Rectangle2D.Double(info[0], -20000, info[1], 40000));
    return info;
  }

  private double leftClipBound(double offset) {
    // One pixel left of where x 0 lands after the offset.
    return -offset - 1;
  }

  private double rightClipBound(double offset) {
    //noinspection UnnecessaryLocalVariable
    double d = currentPositionProvider.getEndCoordinate(getScaleX()) + 2;
    return d;
  }

  /**
   * Reach from the centre line: 2.5 plus half width, plus arrow distance for arrow ends, plus
   * spread offset per rank, plus room for names by mode. Example: half width 5, no arrow, spread
   * offset 10, maxRank 2 and OVER names give 2.5 + 5 + 20 + 10 = 37.5; a smaller later result is
   * ignored.
   */
  private double getHalfExtent() {
    double maxExtent = 2.5 + renderSettings.halfWidth;
    if (renderSettings.frontEndType == FeatureRenderSettings.ARROW_END) {
      maxExtent += renderSettings.arrowDist;
    }
    if (maxRank >= 0) {
      maxExtent += renderSettings.spread.getOffset() * maxRank;
      if (renderSettings.nameMode == FeatureNameMode.OVER) {
        maxExtent += 10;
      } else if (renderSettings.nameMode == FeatureNameMode.FLAG) {
        maxExtent += 22.5;
      } else if (renderSettings.nameMode == FeatureNameMode.STACKED) {
        // Stacked names take the larger of the shape reach and the label node's furthest extent on
        // either side.
        maxExtent = Math.max(maxExtent, Math.abs(stackedNameNode.getMinY()));
        maxExtent = Math.max(maxExtent, Math.abs(stackedNameNode.getMaxY()));
      }
    }
    this.maxExtent = Math.max(this.maxExtent, maxExtent);
    return this.maxExtent;
  }

  private boolean isNegativeStrand() {
    return strandMode == FeatureStrandMode.NEGATIVE || strandMode == FeatureStrandMode.NEGATIVE_AND_UNDEFINED;
  }

  @Override
  public double getMaxY() {
    // Non-negative strands keep the parent's lower bound; negative strands reach down by the half
    // extent. Infinite selection lines make the bound infinite, otherwise lineBottom sets a floor.
    if (!isNegativeStrand()) {
      return Math.max(super.getMaxY(), renderSettings.selectionLines == SelectionLines.INFINITE ? Double.POSITIVE_INFINITY : renderSettings.lineBottom);
    } else {
      return Math.max(getHalfExtent(), renderSettings.selectionLines == SelectionLines.INFINITE ? Double.POSITIVE_INFINITY : renderSettings.lineBottom);
    }
  }

  @Override
  public double getMinY() {
    // Mirror of getMaxY: negative strands keep the parent's upper bound, others reach up by the
    // half extent, with lineTop or infinite selection lines as the limit.
    if (isNegativeStrand()) {
      return Math.min(super.getMinY(), renderSettings.selectionLines == SelectionLines.INFINITE ? Double.NEGATIVE_INFINITY : renderSettings.lineTop);
    } else {
      return Math.min(-getHalfExtent(), renderSettings.selectionLines == SelectionLines.INFINITE ? Double.NEGATIVE_INFINITY : renderSettings.lineTop);
    }
  }

  @Override
  public void mouseEntered(LabelInfo lii, MouseEvent e) {
    // A pointer entering a stacked label is passed to the listener's mouseClicked with the label's
    // feature.
    if (lii.getSecondary() instanceof FeatureInfo) {
      featureListener.mouseClicked(sequenceProvider.getSequence(), (FeatureInfo) lii.getSecondary(), e);
    }
  }

  @Override
  public void popup(LabelInfo lii, MouseEvent e) {
    // Reported to a motion listener as a move over no feature, and the hovered feature is cleared
    // so featureAt hit-tests again.
    if (featureListener instanceof FeatureMotionListener) {
      ((FeatureMotionListener) featureListener).mouseMoved(sequenceProvider.getSequence(), null, e);
      hoveredFeature = null;
    }
  }

  @Override
  public void click(LabelInfo lii, MouseEvent e) {
    // Pins the label's feature as hovered, so later mouse events on this node resolve to it.
    if (lii.getSecondary() instanceof FeatureInfo && featureListener instanceof FeatureMotionListener) {
      hoveredFeature = (FeatureInfo) lii.getSecondary();
      ((FeatureMotionListener) featureListener).mouseMoved(sequenceProvider.getSequence(), (FeatureInfo) lii.getSecondary(), e);
    }
  }

  @Override
  public void mouseExited2(LabelInfo lii, MouseEvent e) {
    // Leaving a label is passed to the listener's popup with the label's feature.
    if (lii.getSecondary() instanceof FeatureInfo) {
      featureListener.popup(sequenceProvider.getSequence(), (FeatureInfo) lii.getSecondary(), e);
    }
  }

  /**
   * One label per visible feature, its name cut to 35 characters. Minus-strand features are
   * right-aligned at their last position and kept within the canvas end; others are left-aligned
   * at their first position and kept within the canvas start.
   */
  private void layoutLabels() {
    double canvasStart = currentPositionProvider.getStartCoordinate(scaleX);
    double canvasEnd = currentPositionProvider.getEndCoordinate(scaleX);
    for (FeatureInfo fii : visibleFeatures) {
      String name = StringTools.truncate(fii.feature.getName(), 35);

      double dy = FeatureShapeTool.getOffsetY(renderSettings, fii, isNegativeStrand());
      // The label sits half a width beyond the feature's row offset, outward on the strand's side.
      double y = isNegativeStrand() ? dy + renderSettings.halfWidth : dy - renderSettings.halfWidth;
      // Half a position inward from the edge for non-empty regions, none for zero-size ones.
      double offset = fii.region.getSize() == 0 ? 0 : 0.5;
      double x;
      HorizontalAlignment align;
      if (fii.region.getStrand() == Region.STRAND_MINUS) {
        x = currentPositionProvider.getCoordinate(fii.region.getLastPos().getMax(), RenderPosition.DIRECTION_BACKWARD, scaleX) - offset;
        x = Math.min(canvasEnd, x);
        align = HorizontalAlignment.RIGHT;
      } else {
        x = currentPositionProvider.getCoordinate(fii.region.getFirstPos().getMin(), RenderPosition.DIRECTION_FORWARD, scaleX) + offset;
        x = Math.max(canvasStart, x);
        align = HorizontalAlignment.LEFT;
      }
      // The feature entry is the label's secondary object, which the label callbacks above read
      // back.
      stackedLabels.addLabel(new LabelInfo(new FeatureOnSequence(sequenceProvider.getSequence(), fii.feature), fii, name, align, null, null, renderSettings.font, x, y));
    }
  }
}
