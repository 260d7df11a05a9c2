/*
 * Draws a sequence as a circular map and turns mouse and keyboard input on the ring into a
 * selection region that may wrap across the origin, kept as an interval up to the sequence length
 * plus an interval from 0. The constructor builds the map through rebuildView and registers
 * listeners on the editor's side panel models, sequence info model and canvas, which cleanup
 * removes again. During a selection drag the mouse handler calls getMouseRange and getPosition2
 * for positions, findAnchor picks the grabbed edge, and dragTo rewrites the region. The shared
 * dragDirection field links these calls and shiftRegion. The scroll position survives rebuilds and
 * stretches because it is stored as an angle and a radius fraction and then re-applied.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.editors.graphics.sequence.DefaultPositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ViewBounds;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoAdapter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SpacingMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelNoVisualChangeEvent;
import com.zalvevio.plugins.editors.graphics.alignment.AbstractSelectionMouseHandler;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentMouseSupport;
import com.zalvevio.plugins.editors.graphics.sequence.AlignmentPosition;
import com.zalvevio.plugins.editors.graphics.sequence.SequenceRange;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class CircularSequenceNode extends RootDrawingNode implements AlignmentMouseSupport, Cleanupable {
  private final AbstractSequenceTypeEditor sequenceEditor;
  private final Sequence sequence;
  private CircularMapNode view;
  private PositionProvider positionProvider;
  /**
   * Angle in radians where the first ring hit of a drag landed; getPosition2 measures later angles
   * against it to choose a direction.
   */
  private double pressAngle = Double.NaN;
  /**
   * Written by getPosition2, findAnchor and shiftSelection and read by dragTo and cursor choice;
   * refresh and setPosition2 reset it to null so the next drag detects its direction again.
   */
  private RenderPosition.RenderPositionDirection dragDirection = null; //null = unknown, NO = stationary, FORWARD = forward
  private SidePanelListener sidePanelListener;
  private SequenceInfoListener sequenceInfoListener;
  private MouseAdapter canvasMouseListener;
  /**
   * View position held across a rebuild; it is null when no capture is pending, so only the first
   * capture before resetStartPosition counts.
   */
  private ViewPosition startPosition;
  /**
   * Point under the stretch's top-left corner, kept from the first stretch event or a midpoint
   * stretch until stretchEnd re-applies it.
   */
  private ViewPosition stretchStartPosition;
  /**
   * Offset of the stretch corner from the scrolled top-left, used by stretchEnd instead of half
   * the visible size.
   */
  private double stretchOffsetX;
  private double stretchOffsetY;
  /**
   * One settings object, refilled from the feature layout model on every rebuild and passed to
   * each new map node.
   */
  private FeatureRenderSettings renderSettings;

  public CircularSequenceNode(AbstractSequenceTypeEditor editor, final Sequence sequence) {
    this.sequenceEditor = editor;
    this.sequence = sequence;
    setMinScaleRatio(1.0);
    setMaxScaleRatio(1.0);
    this.renderSettings = new FeatureRenderSettings();
    // Builds the position provider and map node before any listener exists, without revalidating
    // or repainting the editor.
    rebuildView(false);

    // regenerate the view when the sidepanel changes
    sidePanelListener = new SidePanelListener() {
      public void modelChanged(SidePanelModel model, SidePanelEvent event) {
        // Events that declare no visual change skip the rebuild, which would otherwise cancel
        // mouse activities and rebuild every child.
        if(event instanceof SidePanelNoVisualChangeEvent){
          return;
        }
        rebuildView(true);
      }
    };
    // The same listener goes on five models, and cleanup removes it from each of them.
    editor.getTextLayoutModel().addSidePanelListener(sidePanelListener, false);
    editor.getLayoutModel().addSidePanelListener(sidePanelListener, false);
    editor.getFeatureLayoutModel().addSidePanelListener(sidePanelListener, false);
    editor.getFeatureShowModel().addSidePanelListener(sidePanelListener, false);
    editor.getSequenceInfoModel().addSidePanelListener(sidePanelListener, false);
    // A graph being shown or hidden always counts as a user state change; other graph changes
    // count only when the user made them.
    sequenceInfoListener = new SequenceInfoAdapter() {
      @Override
      public void showGraphChanged(int graphIndex, boolean shown) {
        rebuildView(true);
        editor.userStateChanged();
      }

      @Override
      public void graphChanged(boolean userChanged) {
        rebuildView(true);
        if(userChanged) {
          editor.userStateChanged();
        }
      }
    };

    editor.getSequenceInfoModel().addListener(sequenceInfoListener);
    
    
    canvasMouseListener = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        // A plain left press in select mode drops the selection and drag direction before the
        // handler sees the press; with shift held the selection is kept so it can be extended.
        if(isLeftClickInSelectMode(e) && !e.isShiftDown()){
          refresh();
        }
      }

    };
    editor.getCanvas().addCanvasMouseListener(canvasMouseListener);
    
    
    
    addMouseInputListener(new AbstractSelectionMouseHandler(this) {
            @Override
            protected Cursor getCursorFor(MousePositionRange range) {
              SequenceSelection selection = sequence.getSelection();
              Region region = selection.getRegion();
              if(region == null) {
                return null;
              }

              // Do we have a circular select?
              Iterator<Interval> intervalIterator = region.iterator();
              while(intervalIterator.hasNext()) {
                Interval interval = intervalIterator.next();
                int curMin = interval.getFirstPos().getMin();
                int curMax = interval.getLastPos().getMax();
                boolean isCircular = findWrapPartner(selection, interval) != interval;
                // We can't drag the start at position 0 of a circular interval
                if(range.containsFirstPosition(interval) && (!isCircular || curMin != 0)) {
                  return cursorAt(curMin, false);
                }
                // We can't drag the end at the sequence length of a circular interval
                if(range.containsLastPosition(interval) && (!isCircular || curMax != sequence.getLength())) {
                  return cursorAt(curMax, true);
                }
              }
              return null;
            }

            @Override
            protected boolean isOverDragHandle(MousePositionRange range) {
              // The ring has no separate drag handles, so only edges found by findAnchor start a
              // resize.
              return false;
            }

            @Override
            protected Anchor findAnchor(MousePositionRange range) {
              SequenceSelection selection = sequence.getSelection();
              Region region = selection.getRegion();
              if(region == null) {
                dragDirection = null;
                return null;
              }

              // Do we have a circular select?
              Iterator<Interval> intervalIterator = region.iterator();
              while(intervalIterator.hasNext()){
                Interval interval = intervalIterator.next();
                int curMin = interval.getFirstPos().getMin();
                int curMax = interval.getLastPos().getMax();
                boolean isCircular = findWrapPartner(selection, interval) != interval;
                // We can't drag the start at position 0 of a circular interval
                if(range.containsFirstPosition(interval) && (!isCircular || curMin != 0)) {
                  // Making the grabbed interval the last one is what lets dragTo and shiftRegion
                  // find it through getLastInterval.
                  selection.makeLastInterval(interval);
                  // The anchor is the far end of the whole selection, taken from the wrap partner:
                  // for length 100 with [90,100] and [0,10], grabbing 90 gives partner [0,10],
                  // anchor 10 and a backward drag.
                  AlignmentPosition anchorPosition = new AlignmentPosition(SequencePart.SINGLE, findWrapPartner(selection, interval).getLastPos().getMax(), interval.getStrand());
                  dragDirection = RenderPosition.DIRECTION_BACKWARD;
                  return new Anchor(0, new SequenceRange(anchorPosition, anchorPosition));
                }
                // We can't drag the end at the sequence length of a circular interval
                if(range.containsLastPosition(interval) && (!isCircular || curMax != sequence.getLength())) {
                  selection.makeLastInterval(interval);
                  AlignmentPosition anchorPosition = new AlignmentPosition(SequencePart.SINGLE, findWrapPartner(selection, interval).getFirstPos().getMin(), interval.getStrand());
                  dragDirection = RenderPosition.DIRECTION_FORWARD;
                  return new Anchor(0, new SequenceRange(anchorPosition, anchorPosition));
                }
              }
              // With no edge under the mouse the direction is cleared, so getPosition2 starts
              // fresh direction detection for a new selection.
              dragDirection = null;
              return null;
            }

            // Picks a resize cursor from the sixteenth of the circle the position lies in
            private Cursor cursorAt(int position, boolean forward){
              // Splits the ring into sixteenths and gives each eighth of the circle a diagonal or
              // straight cursor, with a backward edge getting the opposite arrow; for length 160,
              // part is 10 and position 15 gives SE for forward.
              double part = (double)sequence.getLength()/16;
              if(part*1 <= position && position < part*3){
                return Cursor.getPredefinedCursor(forward?Cursor.SE_RESIZE_CURSOR:Cursor.NW_RESIZE_CURSOR);
              }else if(part*3 <= position && position < part*5){
                return Cursor.getPredefinedCursor(forward?Cursor.S_RESIZE_CURSOR:Cursor.N_RESIZE_CURSOR);
              }else if(part*5 <= position && position < part*7){
                return Cursor.getPredefinedCursor(forward?Cursor.SW_RESIZE_CURSOR:Cursor.NE_RESIZE_CURSOR);
              }else if(part*7 <= position && position < part*9){
                return Cursor.getPredefinedCursor(forward?Cursor.W_RESIZE_CURSOR:Cursor.E_RESIZE_CURSOR);
              }else if(part*9 <= position && position < part*11){
                return Cursor.getPredefinedCursor(forward?Cursor.NW_RESIZE_CURSOR:Cursor.SE_RESIZE_CURSOR);
              }else if(part*11 <= position && position < part*13){
                return Cursor.getPredefinedCursor(forward?Cursor.N_RESIZE_CURSOR:Cursor.S_RESIZE_CURSOR);
              }else if(part*13 <= position && position < part*15){
                return Cursor.getPredefinedCursor(forward?Cursor.NE_RESIZE_CURSOR:Cursor.SW_RESIZE_CURSOR);
              }else{
                return Cursor.getPredefinedCursor(forward?Cursor.E_RESIZE_CURSOR:Cursor.W_RESIZE_CURSOR);
              }
            }

            @Override
            protected void dragTo(AlignmentPosition anchor, AlignmentPosition position) {

              // Anchor is the fixed end from findAnchor and pos is the current mouse position,
              // both in bases.
              int anch = anchor.position;
              final int pos = position.position;

              //Mode specific cursor
              if (editor.getMouseMode() == MouseMode.DRAG_SEQUENCE_TYPE_ENDPOINT_MODE) {
                ((AbstractGraphicsEditor) editor).setCursor(cursorAt(pos, dragDirection == RenderPosition.DIRECTION_FORWARD));
              }

              // Do we drag across origin?
              SequenceSelection selection = sequence.getSelection();
              boolean origin = false;
              // Are we moving forwards?
              if(dragDirection == RenderPosition.DIRECTION_FORWARD && anch > pos) {
                // yes
                origin = true;
              }
              // Are we moving backwards?
              else if(dragDirection == RenderPosition.DIRECTION_BACKWARD && anch < pos) {
                // yes
                origin = true;
              }
              // Direction is NO and distance > half circle
              else if(dragDirection == RenderPosition.DIRECTION_NO) {
                int distance = Math.abs(pos - anch);
                if(distance > positionProvider.getEndPosition().position/2) {
                  origin = true;
                }
              }

              int min = anch;
              int max = pos;
              // The active position's direction says only whether pos lies above or below the
              // anchor in number, whatever the drag direction.
              RenderPosition.RenderPositionDirection direction = RenderPosition.DIRECTION_FORWARD;
              if(anch > pos) {
                min = pos;
                max = anch;
                direction = RenderPosition.DIRECTION_BACKWARD;
              }
              selection.setActivePosition(new RenderPosition(pos, direction));
              List<Interval> newIntervals = new ArrayList<Interval>();

              Interval dragInterval = selection.getLastInterval();
              Interval partnerInterval = findWrapPartner(selection, dragInterval);
              // The new intervals take the dragged interval's strand, or undefined strand when
              // there is no last interval.
              Region.Strand strand = dragInterval == null ? Region.STRAND_UNDEFINED : dragInterval.getStrand();

              Region region = selection.getRegion();
              if (region != null) {
                Iterator<Interval> intervalIterator = region.getIntervalIterator();
                // Every interval except the dragged one and its partner is kept, so other parts of
                // a multi-region selection stay in place.
                while(intervalIterator.hasNext()) {
                  Interval curInterval = intervalIterator.next();
                  if (curInterval == dragInterval || curInterval == partnerInterval) {
                    continue;
                  }
                  newIntervals.add(curInterval);
                }
              }

              // Crossing the origin splits the selection in two: min 10 and max 90 on length 100
              // give [90,100] and [0,10]. The end comes from the position provider, which
              // rebuildView sets to the sequence length.
              if (origin) {
                newIntervals.add(new SimpleInterval(max, positionProvider.getEndPosition().position, strand));
                newIntervals.add(new SimpleInterval(0, min, strand));
              } else {
                newIntervals.add(new SimpleInterval(min, max, strand));
              }
              selection.setRegion(new Region(newIntervals));
            }
          });
  }

  @Override
  public void setScale(double newScaleX, double newScaleY) {
    double oldScaleWidth = getScaleX();
    super.setScale(newScaleX, newScaleY);
    // Rebuilds only when the X scale really changed; the rebuild captures and restores the view
    // position so the visible point stays put.
    if(oldScaleWidth!=getScaleX()){
      rebuildView(true);
    }
  }

  public void captureStartPosition(){
    //Capture state before, only when needed
    if(startPosition == null){
      // A null here, from missing bounds, makes resetStartPosition skip restoring.
      startPosition = computeViewPosition();
    }
  }

  private ViewPosition computeViewPosition() {
    if(sequenceEditor.getMainHorizontalBounds() == null){
      return null;
    }
    double zoom = sequenceEditor.getCanvas().getZoomFactor();

    ViewBounds horizontalBounds = sequenceEditor.getMainHorizontalBounds();
    ViewBounds verticalBounds = sequenceEditor.getMainVerticalBounds();
    // Midpoint of the visible area in node coordinates: scroll position plus half the scroll bar's
    // size divided by the zoom factor.
    double visibleRectMidpointX = horizontalBounds.getPosition() + 0.5 * horizontalBounds.scrollBar.getWidth() / zoom;
    double visibleRectMidpointY = verticalBounds.getPosition() + 0.5 * verticalBounds.scrollBar.getHeight() / zoom;
    return toViewPosition(visibleRectMidpointX, visibleRectMidpointY);
  }

  private ViewPosition toViewPosition(double x, double y) {
    // Converts a point to polar form around the node's origin: angle 0 is straight up (negative
    // y), pi/2 is to the right, pi is down. The radius is divided by the scaled outer radius so it
    // stays valid after a scale change, with 1.0 on the ring.
    double r = Math.sqrt(x * x + y * y);
    double a = Math.PI - Math.atan2(x, y);
    return new ViewPosition(a, r / CircularMetrics.OUTER_RADIUS / getScaleX());
  }
  
  public void resetStartPosition(){
    if(startPosition==null){
      return;
    }
    // Restores the captured point to the middle of the visible area, then clears it so the next
    // rebuild captures afresh.
    applyViewPosition(startPosition, true, 0, 0);
    startPosition = null;
  }

  @Override
  public void stretchStart(ViewBounds horizontalBounds, ViewBounds verticalBounds, double topLeftX, double topLeftY,
      double width, double height, boolean midpointStretch) {
    // Stretches caused by the editor's own scale change are ignored; only user stretches move the
    // view.
    if (sequenceEditor.isScalingChangedFromEditor()) {
      return;
    }
    // Later events of one non-midpoint stretch keep the first captured point, so the whole stretch
    // is anchored on one spot.
    if(midpointStretch || stretchStartPosition == null) {
      stretchOffsetX = topLeftX - horizontalBounds.getPosition();
      stretchOffsetY = topLeftY - verticalBounds.getPosition();
      stretchStartPosition = toViewPosition(topLeftX, topLeftY);
    }
  }
  
  @Override
  public void stretchEnd(ViewBounds horizontalBounds, ViewBounds verticalBounds, double topLeftX, double topLeftY,
      double width, double height) {
    if (sequenceEditor.isScalingChangedFromEditor()) {
      return;
    }
    // Puts the stored point back at its old offset from the top-left corner, then clears any
    // pending rebuild capture so it cannot overwrite this scroll.
    applyViewPosition(stretchStartPosition, false, stretchOffsetX, stretchOffsetY);
    startPosition = null;
  }
    
  private void applyViewPosition(ViewPosition viewPosition, boolean isMidpointStretch, double stretchOffsetX, double stretchOffsetY) {
    // Inverse of toViewPosition using the current scales: angle 0 with radius 1.0 gives x 0 and y
    // equal to minus the scaled outer radius, the top of the ring.
    double targetXR = CircularMetrics.OUTER_RADIUS * getScaleX() * viewPosition.radius;
    double xWanted = targetXR * Math.sin(viewPosition.angle);
    double targetYR = CircularMetrics.OUTER_RADIUS * getScaleY() * -viewPosition.radius;
    double yWanted = targetYR * Math.cos(viewPosition.angle);

    //Current state position and dimension (part of canvas size)
    double zoomFactor = sequenceEditor.getCanvas().getZoomFactor();
    ViewBounds horizontalBounds = sequenceEditor.getMainHorizontalBounds();
    ViewBounds verticalBounds = sequenceEditor.getMainVerticalBounds();
    // A midpoint restore centers the point in the visible area; otherwise the stored stretch
    // offsets put it back under the stretch corner.
    double halfWidth = isMidpointStretch ? 0.5 * horizontalBounds.scrollBar.getWidth() / zoomFactor : stretchOffsetX;
    double halfHeight = isMidpointStretch ? 0.5 * verticalBounds.scrollBar.getHeight() / zoomFactor: stretchOffsetY;
    
    double newTopX = xWanted - halfWidth;
    double newTopY = yWanted - halfHeight;
    horizontalBounds.setPosition(newTopX);
    verticalBounds.setPosition(newTopY);
  }
    
  public void shiftSelection(int shift){
    // Keeps the direction shiftRegion returns, so repeated shifts keep moving the same edge.
    dragDirection = shiftRegion(sequence, shift, dragDirection);
  }

  /**
   * Move the selection with shift bases
   * 
   * @param shift Use negative to decrease position
   * @param currentDragDirection Directions of drags that are allready in progress
   * @return New drag direction
   */
  static RenderPosition.RenderPositionDirection shiftRegion(Sequence sequence, int shift, RenderPosition.RenderPositionDirection currentDragDirection) {
    // Returns the direction to keep for later shifts; a stationary direction takes the shift's
    // sign, so +3 means forward.
    RenderPosition.RenderPositionDirection newDragDirection = currentDragDirection;
    //Use the shift's direction when we have no valid dragdirection yet
    if(newDragDirection == RenderPosition.DIRECTION_NO && shift != 0) {
      newDragDirection = shift > 0 ? RenderPosition.DIRECTION_FORWARD : RenderPosition.DIRECTION_BACKWARD;
    }
    
    //Current State
    SequenceSelection selection = sequence.getSelection();
    Region region = selection.getRegion();
    if (region == null){
      return newDragDirection;
    }

    //Circular selection?
    Interval selectedInterval = selection.getLastInterval();
    if (selectedInterval == null) {
      return newDragDirection;
    }
    // Selection ends are taken across the wrap partner, so a wrapping selection is handled as one
    // span.
    Interval otherInterval = CircularSequenceNode.findWrapPartner(selection, selectedInterval);

    // When the last interval is the piece from 0, the two are swapped so start comes from the
    // upper piece and end from the lower: [90,100] with [0,10] on length 100 gives start 90 and
    // end 10.
    if (selectedInterval.getFirstPos().getMin() == 0) {
      Interval tmp = selectedInterval;
      selectedInterval = otherInterval;
      otherInterval = tmp;
    }

    //Selection Positions
    int start = selectedInterval.getFirstPos().getMin();
    int end = otherInterval.getLastPos().getMax();
    
    //If the interval is 0 basepairs wide, then we have no way of moving left or right
    //Make the user specify a direction before this can be done
    if (start == end && (shift > 0) != (newDragDirection == RenderPosition.DIRECTION_FORWARD)) {
      newDragDirection = newDragDirection == RenderPosition.DIRECTION_BACKWARD ? RenderPosition.DIRECTION_FORWARD : RenderPosition.DIRECTION_BACKWARD;
    } else {
      //Swap if we try and change it
      if (newDragDirection == RenderPosition.DIRECTION_BACKWARD) {
        int tmp = start;
        start = end;
        end = tmp;
      } else{
        newDragDirection = RenderPosition.DIRECTION_FORWARD;
      }
    }
    
    //Proposed new position in sequence coordinates
    int newPosition = end + shift;

    //Calculate new position, wrapping around to 0..sequenceLength
    if(newPosition < 0){
      newPosition += sequence.getLength();
    } else if (newPosition > sequence.getLength()) {
      newPosition -= sequence.getLength();
    }
    selection.setActivePosition(new RenderPosition(newPosition, newDragDirection));

    //Strand for the new intervals
    Region.Strand strand = selection.getRegion().getStrand();

    //Other intervals
    List<Interval> newIntervals = new ArrayList<Interval>();
    // Other intervals in the region stay unchanged; only the selection being shifted is rebuilt.
    Iterator<Interval> intervalIterator = region.getIntervalIterator();
    while(intervalIterator.hasNext()) {
      Interval interval = intervalIterator.next();
      if (interval == selectedInterval || interval == otherInterval) {
        continue;
      }
      newIntervals.add(interval);
    }

    //Add intervals
    if(newDragDirection == RenderPosition.DIRECTION_FORWARD && start > newPosition){
      //Left
      if(start < sequence.getLength()){
        newIntervals.add(new SimpleInterval(start, sequence.getLength(), strand));
      }
      if(newPosition>0){
        newIntervals.add(new SimpleInterval(0, newPosition, strand));
      }
    } else if(newDragDirection==RenderPosition.DIRECTION_BACKWARD && start < newPosition){
      //Right
      if(newPosition < sequence.getLength()){
        newIntervals.add(new SimpleInterval(newPosition, sequence.getLength(), strand));
      }
      if(start>0){
        newIntervals.add(new SimpleInterval(0, start, strand));
      }
    }else{
      // Without a wrap the two ends are just ordered into one interval.
      newIntervals.add(new SimpleInterval(Math.min(start, newPosition), Math.max(start, newPosition), strand));
    }

    selection.setRegion(new Region(newIntervals));
    return newDragDirection;
  }

  /**
   * Returns the other piece of a selection wrapping the origin, or the interval itself when it is
   * not such a piece; null input gives null.
   */
  static Interval findWrapPartner(SequenceSelection selection, Interval selectedInterval) {
    if(selectedInterval == null) {
      return null;
    }

    // Do we have a circular select?

    int sequenceLength = selection.getSequence().getLength();
    int curMin = selectedInterval.getFirstPos().getMin();
    int curMax = selectedInterval.getLastPos().getMax();
    boolean containsOrigo = curMin == 0;
    boolean containsSequenceLength = curMax == sequenceLength;

    //Not one half of an interval wrapping the origin
    if (containsOrigo == containsSequenceLength) {
      return selectedInterval;
    }

    // Iterate intervals and find interval containing sister position
    Iterator<Interval> intervalIterator = selection.getRegion().getIntervalIterator();
    // The first interval touching the opposite end is taken; the given interval cannot match
    // because it touches only one end.
    while(intervalIterator.hasNext()) {
      Interval curInterval = intervalIterator.next();
      if(containsOrigo && (curInterval.getLastPos().getMax() == sequenceLength)) {
        return curInterval;
      } else if(containsSequenceLength && (curInterval.getFirstPos().getMin() == 0)) {
        return curInterval;
      }
    }

    // A piece touching one end with no partner is treated as standing alone.
    return selectedInterval;
  }
  
  private boolean isLeftClickInSelectMode(MouseEvent e) {
    if (e.getButton() != MouseEvent.BUTTON1) {
      return false;
    }
    if (sequenceEditor.getMouseMode() != MouseMode.SELECT_MODE) {
      return false;
    }
    return true;
  }

  public void rebuildView(boolean repaint) {
    // Every mouse activity except selection is cancelled, so a selection drag in progress survives
    // the rebuild.
    sequenceEditor.cancelActivities(EnumSet.complementOf(EnumSet.of(DrawingContext.MouseActivity.SELECTION)));
    // The view position is captured before the children are replaced and restored at the end,
    // after setSize has applied the new bounds.
    captureStartPosition();

    // rebuild the view
    int sequenceLength = sequence.getLength();
    RenderPosition startPosition = new RenderPosition(0, RenderPosition.DIRECTION_FORWARD);
    RenderPosition endPosition = new RenderPosition(sequenceLength, RenderPosition.DIRECTION_BACKWARD);
    // One full turn is shared out as 2π divided by length radians per base, so length 1000 gives
    // about 0.00628; an empty sequence uses 2π so there is no division by zero.
    if (sequenceLength == 0) {
      positionProvider = new DefaultPositionProvider(startPosition, endPosition, SpacingMode.NO_SPACING, 2 * Math.PI);
    } else {
      positionProvider = new DefaultPositionProvider(startPosition, endPosition, SpacingMode.NO_SPACING, 2 * Math.PI
          / sequenceLength);
    }
    removeAllChildren();


    if(!sequenceEditor.getFeatureLayoutModel().showArrows()) {
      renderSettings.frontEndType = FeatureRenderSettings.BLUNT_END;
    } else {
      renderSettings.frontEndType = FeatureRenderSettings.ARROW_END;
    }
    renderSettings.gradient = sequenceEditor.getFeatureLayoutModel().showGradients();
    renderSettings.spread = sequenceEditor.getFeatureLayoutModel().getFeatureSpread();
    renderSettings.position = sequenceEditor.getFeatureLayoutModel().getFeaturePositionMode();
    renderSettings.nameMode = sequenceEditor.getFeatureLayoutModel().getFeatureNameMode();

    // Each rebuild makes a new map node from the current provider and settings, replacing the one
    // removed above.
    view = new CircularMapNode(sequenceEditor, sequence, positionProvider, renderSettings);
    addChild(view);

    setSize();
    if(repaint) {
      sequenceEditor.revalidate();
      sequenceEditor.repaint();
    }
    resetStartPosition();
  }

  @Override
  protected void setSize() {
    if(view != null) {
      // The node's size follows the map's own computed bounds, which may extend to negative
      // coordinates around the center.
      Rectangle2D bounds = view.computeBounds();
      setSize(bounds.getMinX(), bounds.getMaxX(), bounds.getMinY(), bounds.getMaxY());
    }
  }

  @Override
  public SequenceTypeEditor getEditor() {
    return sequenceEditor;
  }

  @Override
  public void refresh() {
    // Clears the selection and forgets the drag direction so a new drag starts undecided.
    sequence.getSelection().clear();
    dragDirection = null;
  }

  // --------------------------------------------------------------------------
  // AlignmentMouseSupport
  // --------------------------------------------------------------------------

  /**
   * Returns a zero length range at the position under the mouse, or the whole
   * sequence when the mouse is not on the circle.
   */
  @Override
  public SequenceRange getPosition2(MouseEvent e) {
    AlignmentPosition startPosition = new AlignmentPosition(SequencePart.SINGLE, 0);
    AlignmentPosition endPosition = new AlignmentPosition(SequencePart.SINGLE, sequence.getLength());
    double angle = getAngleAt(e);
    if (!Double.isNaN(angle)) {
      // The first ring hit of a drag sets the direction to stationary and records the angle; the
      // direction is fixed only after the mouse moves more than π/8 around the ring.
      if (dragDirection == null) {  // Moved.
        dragDirection = RenderPosition.DIRECTION_NO;
        pressAngle = angle;
      } else if (dragDirection == RenderPosition.DIRECTION_NO) {
        double distance = angle - pressAngle;
        // If quick drag from 350 to 10, length = -340
        // such movements shold be clockwise, so we fix
        if(distance > Math.PI) {
          distance -= 2 * Math.PI;
        }
        // Protection for inverse fix
        if(distance < -Math.PI) {
          distance = 2 * Math.PI + distance;
        }
        final double LIMIT = Math.PI / 8;
        if (Math.abs(distance) > LIMIT) {  // Moved above the limit.
          if (distance > 0) {
            dragDirection = RenderPosition.DIRECTION_FORWARD;
          } else {
            dragDirection = RenderPosition.DIRECTION_BACKWARD;
          }
        }
      }
      // Both range ends are the base under the angle; off the ring the whole 0..length range is
      // returned.
      int position = positionProvider.getPosition(angle, 1);
      startPosition = new AlignmentPosition(SequencePart.SINGLE, position);
      endPosition = new AlignmentPosition(SequencePart.SINGLE, position);
    }

    return new SequenceRange(startPosition, endPosition);
  }

  @Override
  public MousePositionRange getMouseRange(MouseEvent e) {
    double angle = getAngleAt(e);
    if(Double.isNaN(angle)) {
      return null;
    }

    int position = positionProvider.getPosition(angle, 1);
    // Hit half-width in bases, the sequence length over the ring's scaled diameter: length 10000
    // with a scaled radius of 500 gives 10. The cast truncates, so short sequences or large scales
    // give 0, and the ends are not clamped to the sequence.
    int range = (int) (sequence.getLength() / (2 * CircularMetrics.OUTER_RADIUS * scaleX));
    int minPos = position - range;
    int maxPos = position + range;
    MousePositionRange mouseRange = new MousePositionRange(this, SequencePart.SINGLE, Region.STRAND_UNDEFINED, minPos, maxPos);
    return mouseRange;
  }
  
  /**
   * Returns the angle of the mouse around the circle center, or NaN when the
   * mouse is not near the circle.
   */
  private double getAngleAt(MouseEvent e) {
    // Expects the editor's ClcMouseEvent for its double-precision coordinates; the center is taken
    // from the map node's full offset.
    double x = ((ClcMouseEvent) e).getDoubleX();
    double y = ((ClcMouseEvent) e).getDoubleY();
    double dx = x - view.getFullOffsetX();
    double dy = y - view.getFullOffsetY();
    double r = Math.sqrt(dx * dx + dy * dy);
    final double TOLERANCE = 50;
    // Only points within 50 units inside or outside the scaled outer radius count as on the ring;
    // the angle follows the same convention as toViewPosition.
    if (CircularMetrics.OUTER_RADIUS * scaleX - TOLERANCE <= r && r <= CircularMetrics.OUTER_RADIUS * scaleX + TOLERANCE) {
      double angle = Math.PI - Math.atan2(dx, dy);
      return angle;
    }
    return Double.NaN;
  }

  @Override
  public void setPosition2(SequenceRange range) {
    // Ignore the range.... just update to the latest selection.
    sequence.getSelection().addRegion(null);
    // The range is not used; clearing the direction ends the drag so the next one detects its
    // direction afresh.
    dragDirection = null;
  }

  @Override
  public void cleanup() {
    // Removes every listener the constructor registered; it must be called before the node is
    // dropped, or the models keep rebuilding it.
    sequenceEditor.getCanvas().removeCanvasMouseListener(canvasMouseListener);
    sequenceEditor.getFeatureLayoutModel().removeSidePanelListener(sidePanelListener);
    sequenceEditor.getTextLayoutModel().removeSidePanelListener(sidePanelListener);
    sequenceEditor.getLayoutModel().removeSidePanelListener(sidePanelListener);
    sequenceEditor.getFeatureLayoutModel().removeSidePanelListener(sidePanelListener);
    sequenceEditor.getFeatureShowModel().removeSidePanelListener(sidePanelListener);
    sequenceEditor.getSequenceInfoModel().removeSidePanelListener(sidePanelListener);
    sequenceEditor.getSequenceInfoModel().removeListener(sequenceInfoListener);
  }

  /**
   * Scroll-independent view point: angle in radians with 0 at the top and growing clockwise on
   * screen, and radius as a fraction of the scaled outer ring radius.
   */
  private static class ViewPosition {
    final double angle;
    final double radius;

    ViewPosition(double angle, double radius) {
      this.angle = angle;
      this.radius = radius;
    }

    @Override
    public String toString() {
      return "ViewPosition[" + angle + ", " + radius + "]";
    }
  }
}
