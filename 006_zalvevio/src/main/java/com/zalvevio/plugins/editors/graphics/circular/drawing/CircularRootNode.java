/*
 * Draws a sequence as a circle and converts between screen points, angles and sequence positions.
 * redraw rebuilds the position provider, which gives each residue an equal share of 2π radians. It
 * also rebuilds a single CircularChildNode from the feature layout settings. redraw runs at
 * construction, on side panel model changes and when the horizontal scale changes. Around each
 * rebuild the viewport centre is saved as a polar ViewPosition and put back. During a stretch
 * zoom, the point under the cursor is kept at the same screen offset in the same way. Selection
 * drags decide their direction from the angle swept, and keyboard moves stretch the last selected
 * interval, splitting it at the zero offset when it wraps.
 */
package com.zalvevio.plugins.editors.graphics.circular.drawing;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.editors.graphics.sequence.DefaultPositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ViewBoundsIF;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.SequenceTypeEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SpacingMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.AlignmentPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.ForwardBackwardPosition;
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
import com.zalvevio.plugins.editors.graphics.circular.CircularSequenceCanvasRendererFactory;
import com.zalvevio.plugins.editors.graphics.circular.layout.CircularLayoutConstants;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

public class CircularRootNode extends RootDrawingNode implements SequenceTypeEditorRootNode, Cleanupable {

	private final SequenceTypeCanvasRendererContext canvasRendererContext;
	private final Sequence sequence;
	private CircularChildNode childNode;
	private FeatureRenderSettings renderSettings;
	private PositionProvider positionProvider;
	/**
	 * NaN until a drag starts; then it holds the angle of the drag's first point, and later angles
	 * are compared with it to decide the direction.
	 */
	private double startSelectionAngle = Double.NaN;
	/**
	 * null means no selection drag is in progress; DIRECTION_NO means a drag has started but
	 * hasn't swept far enough to choose a direction. clearSelection and addSelectionRegion reset
	 * it to null.
	 */
	private RenderPosition.RenderPositionDirection currentSelectionDirection = null;
    private SidePanelListener sidePanelListener;
	private SequenceInfoListener sequenceInfoListener;
	private MouseAdapter canvasMouseListener;

	/**
	 * Viewport centre captured before a redraw. saveViewPosition only fills it when it is empty,
	 * so an earlier unrestored save wins, and restoreViewPosition empties it again.
	 */
	private ViewPosition savedViewPosition;
	/**
	 * Anchor of a stretch zoom: the polar position of the cursor point at stretchStart, with dx
	 * and dy holding that point's offset from the start of the visible bounds.
	 */
	private ViewPosition stretchViewPosition;
	private double dx, dy;

	public CircularRootNode( SequenceTypeCanvasRendererContext canvasRendererContext, Sequence sequence,
							 CircularSequenceCanvasRendererFactory canvasRendererFactory ) {
		this.canvasRendererContext = canvasRendererContext;
		this.sequence = sequence;

		// This makes all items take only 1/1 pixel in the scaling we do
		setMinScaleRatio( 1.0 );
		setMaxScaleRatio( 1.0 );

        renderSettings = new FeatureRenderSettings();

        // Builds the child and position provider before any listener is registered; false skips
        // revalidate and repaint during construction.
        redraw(false);

        // The rendered instance should update the graphics according to side panel settings
        sidePanelListener = new SidePanelListener() {
            @Override
            public void modelChanged( SidePanelModel model,
                                      SidePanelEvent event ) {
				// Events marked as causing no visual change return early, so they never trigger a
				// full rebuild.
				if ( event instanceof SidePanelNoVisualChangeEvent )
					return;
				redraw(true);
			}
        };

		SequenceTypeEditorModel editorModel = canvasRendererContext.getEditorModel();
		editorModel.getTextLayoutModel().addSidePanelListener( sidePanelListener, false );
        editorModel.getLayoutModel().addSidePanelListener( sidePanelListener, false );
        editorModel.getFeatureLayoutModel().addSidePanelListener( sidePanelListener, false );
        editorModel.getFeatureShowModel().addSidePanelListener( sidePanelListener, false );
        // Listen to the sequence info model if settings are changed
        editorModel.getSequenceInfoModel().addSidePanelListener( sidePanelListener, false );
		sequenceInfoListener = canvasRendererFactory.createCircularSequenceInfoListener(this, canvasRendererContext);
		editorModel.getSequenceInfoModel().addListener(sequenceInfoListener);

		// Make sure that we clear selection when clicking on blank canvas
		canvasMouseListener = new MouseAdapter() {
			@Override
			public void mousePressed( MouseEvent event ) {
				// Only a plain left press in select mode clears; a shift press keeps the selection
				// so it can be extended.
				if ( isSelectEvent( event ) && !event.isShiftDown() ) {
					clearSelection();
				}
			}
		};
		canvasRendererContext.addCanvasMouseListener( canvasMouseListener );

		// Add our special mouse input listener to handle interaction with the circles
		addMouseInputListener(
				canvasRendererFactory.createCircularSequenceRootNodeSelectionMouseInputListener(this,
										canvasRendererContext) );
	}

	public Sequence getSequence() {
		return sequence;
	}

	public RenderPosition.RenderPositionDirection getCurrentSelectionDirection() {
		return currentSelectionDirection;
	}

	public void setCurrentSelectionDirection( RenderPosition.RenderPositionDirection renderPositionDirection ) {
		currentSelectionDirection = renderPositionDirection;
	}

	public PositionProvider getPositionProvider() {
		return positionProvider;
	}

	@Override
	public void setScale( double scaleX, double scaleY ) {
		double oldScaleX = getScaleX();
		super.setScale( scaleX, scaleY );

		// Only a change of scaleX triggers a rebuild; a call that changes scaleY alone doesn't
		// redraw.
		if ( oldScaleX != getScaleX() ) {
			redraw(true);
		}
	}

	public void saveViewPosition() {
		
		if (savedViewPosition == null)
			savedViewPosition = getViewPosition();
	}

	/**
	 * Returns null when the canvas has no horizontal bounds yet; the saved position is then null
	 * and restoreViewPosition does nothing.
	 */
	private ViewPosition getViewPosition() {

		if ( canvasRendererContext.getMainHorizontalBounds() == null )
			return null;

		// what is the center?
		double zoom = canvasRendererContext.getCanvasZoomFactor();

		ViewBoundsIF boundsX =
				canvasRendererContext.getMainHorizontalBounds();
		ViewBoundsIF boundsY =
				canvasRendererContext.getMainVerticalBounds();

		// Centre of the visible area: the bounds size is divided by the canvas zoom before
		// halving, to express it in the node's coordinates.
		double x = boundsX.getPosition() + 0.5 * boundsX.getWidth() / zoom;
		double y = boundsY.getPosition() + 0.5 * boundsY.getHeight() / zoom;

		return
				getViewPosition( x, y );
	}

	/**
	 * Converts a point to polar form. In screen coordinates with y growing downwards, (0, -r)
	 * gives π - atan2(0, -r) = 0, the top. (r, 0) gives π - π/2 = π/2, the right, so angles grow
	 * clockwise from the top. dist divides by the scaled radius, so the same position can be put
	 * back after the scale changes.
	 */
	private ViewPosition getViewPosition( double x, double y ) {

		// get distance from center:
		double r = Math.sqrt(x*x + y*y);

		ViewPosition result =
				new ViewPosition(
						// angle that is y=0 and increases clockwise
						Math.PI-Math.atan2(x, y),
						// distance where 1 is right at the border of the circle, and 0 is in the center
						r/CircularLayoutConstants.SCALABLE_RADIUS/getScaleX() );
		return result;
	}

	public void restoreViewPosition() {

		if (savedViewPosition == null)
			return;

		// restore saved position
		setViewPosition( savedViewPosition, true, 0, 0 );

		savedViewPosition = null;
	}

	@Override
	public void stretchStart(
			ViewBoundsIF bx, ViewBoundsIF by, double x, double y, double zx, double zy, boolean restart ) {

		// Skipped when the scale change comes from the editor, so only canvas-driven stretching
		// anchors on the cursor point.
		if ( canvasRendererContext.isScalingChangedFromEditor() )
			return;

		// The anchor is taken once per stretch unless restart is set, so repeated calls during one
		// stretch keep the first point.
		if (restart || stretchViewPosition == null) {

			dx = x - bx.getPosition();
			dy = y - by.getPosition();

			stretchViewPosition = getViewPosition( x, y );
		}

	}

	@Override
	public void stretchEnd(
			ViewBoundsIF bx, ViewBoundsIF by, double x, double y, double zx, double zy ) {

		if ( canvasRendererContext.isScalingChangedFromEditor() )
			return;

		// Puts the anchor point back at offset (dx, dy) inside the visible bounds at the new
		// scale. It then drops any pending saved centre, so a later restoreViewPosition won't move
		// the view back.
		setViewPosition( stretchViewPosition, false, dx, dy );

		savedViewPosition = null;
	}

	/**
	 * Inverse of getViewPosition(x, y): turns angle and relative distance back into coordinates at
	 * the current scale. It then moves the bounds so that point lands in the centre of the view or
	 * at offset (dx, dy). Example: angle π/2 and dist 1 give x = SCALABLE_RADIUS·scaleX and y = 0,
	 * the rightmost point of the circle.
	 */
	private void setViewPosition( ViewPosition viewPosition, boolean center, double dx, double dy ) {


		double x = CircularLayoutConstants.SCALABLE_RADIUS*getScaleX()*viewPosition.dist*Math.sin(viewPosition.angle);
		double y = CircularLayoutConstants.SCALABLE_RADIUS*getScaleY()*-viewPosition.dist*Math.cos(viewPosition.angle);

		double zoom = canvasRendererContext.getCanvasZoomFactor();

		ViewBoundsIF boundsX =
				canvasRendererContext.getMainHorizontalBounds();
		ViewBoundsIF boundsY =
				canvasRendererContext.getMainVerticalBounds();

		double xPos = x - ( center ? 0.5 * boundsX.getWidth() / zoom : dx );
		double yPos = y - ( center ? 0.5 * boundsY.getHeight() / zoom : dy );

		boundsX.setPosition( xPos );
		boundsY.setPosition( yPos );
	}


	public void moveSelection( int deltaPos ) {

		// Keeps the returned direction, so a move that fixes or flips the direction is remembered
		// for the next key press.
		currentSelectionDirection =
				moveSelection( sequence, deltaPos, currentSelectionDirection);
	}

	/**
	 * Extends or shrinks the last selected interval by deltaPos positions on a circular sequence
	 * and returns the direction the move ended in. i1 is the fixed end and i2 the moving one:
	 * forward moves the interval's end, backward moves its start. Without a region or a last
	 * interval, only the direction derived from deltaPos is returned.
	 */
	static RenderPosition.RenderPositionDirection moveSelection(
			Sequence sequence,
			int deltaPos, RenderPosition.RenderPositionDirection currentSelectionDirection ) {

		RenderPosition.RenderPositionDirection dir = currentSelectionDirection;

		// An undecided direction takes its sign from the first non-zero move.
		if ( dir == RenderPosition.DIRECTION_NO && deltaPos != 0 )
			dir =
					( deltaPos > 0 ? RenderPosition.DIRECTION_FORWARD : RenderPosition.DIRECTION_BACKWARD);

		SequenceSelection selection = sequence.getSelection();
		Region region = selection.getRegion();
		if ( region == null )
			return dir;

		Interval ivAlignment = selection.getLastInterval();
		if ( ivAlignment == null )
			return dir;

		// get the buddy, we always assume that the first and last intervals are
		// one if it crosses over origo
		Interval ivAlignment2 = getCrossZeroBuddy(selection, ivAlignment);

		// Orders the pair so ivAlignment is the piece ending at the sequence end and ivAlignment2
		// the piece starting at 0. Example: length 100 with pieces 90–100 and 0–10 gives i1 = 90
		// and i2 = 10, one selection running from 90 across the origin to 10.
		if (ivAlignment.getFirstPos().getMin() == 0) {

			Interval tmp = ivAlignment;
			ivAlignment = ivAlignment2;
			ivAlignment2 = tmp;
		}

		int i1 = ivAlignment.getFirstPos().getMin();
		int i2 = ivAlignment2.getLastPos().getMax();

		// Figure out from where the move should be performed
		// This is important when selection is across the zero offset pos
		// and is one pixel wide on screen.
		if ( i1 == i2 && (deltaPos > 0) != ( dir==RenderPosition.DIRECTION_FORWARD ) ) {

			// actually move in the reverse direction...
			dir = ( dir==RenderPosition.DIRECTION_BACKWARD ? RenderPosition.DIRECTION_FORWARD : RenderPosition.DIRECTION_BACKWARD );

		} else {

			// flip in the direction we're going.
			if ( dir == RenderPosition.DIRECTION_BACKWARD ) {
				// Backward moves the start, so the ends swap; in the example above i1 becomes 10
				// and i2 becomes 90.
				int tmp = i1;
				i1 = i2;
				i2 = tmp;
			} else
				dir = RenderPosition.DIRECTION_FORWARD;
		}

		// Worked numbers: forward from 90→10 with deltaPos 1 gives i2 = 11; backward with deltaPos
		// -1 gives i2 = 89.
		i2 += deltaPos;

		// Wraps once around the origin. A result equal to the length is kept, so an end can sit
		// exactly on the sequence end.
		if ( i2 < 0 )
			i2 += sequence.getLength();
		else if ( i2 > sequence.getLength() )
			i2 -= sequence.getLength();

		// The moved end becomes the active position, carrying the resulting direction.
		selection.setActivePosition( new RenderPosition( i2, dir ) );

		// Keep the untouched intervals and add the moved ones, split at the zero offset if needed
		Region.Strand strand = selection.getRegion().getStrand();

		List<Interval> lst = new ArrayList<>();
		// Compares by identity, so only the one or two pieces being edited are dropped; every
		// other disjoint piece of the region is kept as it was.
		for ( Iterator<Interval> it = region.getIntervalIterator(); it.hasNext(); ) {
			Interval iv = it.next();
			if ( iv != ivAlignment && iv != ivAlignment2 )
				lst.add(iv);
		}

		// A forward selection whose fixed start lies past its moving end wraps the origin and is
		// stored as two pieces, for example 90–100 and 0–11. A piece of zero length at either end
		// is left out.
		if ( dir == RenderPosition.DIRECTION_FORWARD && i1 > i2 ) {

			if ( i1 < sequence.getLength() )
				lst.add( new SimpleInterval(i1, sequence.getLength(), strand) );

			if ( i2 > 0 )
				lst.add( new SimpleInterval( 0, i2, strand ) );

		} else if ( dir == RenderPosition.DIRECTION_BACKWARD && i1 < i2 ) {

			// Backward: i2 is the start and i1 the end, so the wrapping case is i1 < i2, for
			// example 89–100 and 0–10.
			if ( i2 < sequence.getLength() )
				lst.add( new SimpleInterval(i2, sequence.getLength(), strand) );

			if ( i1 > 0 )
				lst.add( new SimpleInterval( 0, i1, strand ) );

		} else {

			// Otherwise the selection doesn't cross the origin and becomes one interval from the
			// smaller end to the larger.
			lst.add( new SimpleInterval( Math.min(i1, i2), Math.max( i1, i2 ), strand ) );
		}
		// replace the region with an updated one
		selection.setRegion( new Region( lst ) );

		return dir;
	}

	/**
	 * Finds the other half of an interval that wraps the origin. For a piece starting at 0 it is
	 * the piece ending at the sequence length, and the reverse. A piece touching neither end or
	 * both, or one with no partner, comes back unchanged, so callers can treat the result as the
	 * same interval. Returns null only for a null interval.
	 */
	public static Interval getCrossZeroBuddy( SequenceSelection selection, Interval ivAlignment ) {
		if ( ivAlignment == null )
			return null;

		final int seqLength = selection.getSequence().getLength();
		final int min = ivAlignment.getFirstPos().getMin();
		final int max = ivAlignment.getLastPos().getMax();

		// Special cases: when stepping across zero offset
		boolean crossMin = min == 0;
		boolean crossMax = max == seqLength;
		if ( crossMin == crossMax )
			return ivAlignment;

		Region region = selection.getRegion();

		for ( Iterator<Interval> it = region.getIntervalIterator(); it.hasNext(); ) {
			Interval ivBuddy = it.next();

			if ( crossMin && ivBuddy.getLastPos().getMax() == seqLength )
				return ivBuddy;

			if ( crossMax && ivBuddy.getFirstPos().getMin() == 0 )
				return ivBuddy;
		}
		return ivAlignment;
	}


    /**
     * A press counts as a selection press only for mouse button 1 while the canvas is in select
     * mode.
     */
    private boolean isSelectEvent( MouseEvent event ) {

		if (event.getButton() != 1)
			return false;

		if (canvasRendererContext.getMouseMode() != MouseMode.SELECT_MODE)
			return false;

		return true;
    }

	public void redraw(boolean revalidateEditor) {

		// Interrupt any drawing activity that is ongoing
		canvasRendererContext.cancelActivities( EnumSet.complementOf( EnumSet.of( DrawingContext.MouseActivity.SELECTION ) ) );

		// Save the view position for re-setting it after drawing is completed
		saveViewPosition();

        // A full turn of 2π radians is divided evenly over the residues; for example 360 residues
        // give π/180 radians, one degree, each.
        int seqLen = sequence.getLength();
		RenderPosition start = new RenderPosition(0, RenderPosition.DIRECTION_FORWARD);
        RenderPosition end = new RenderPosition(seqLen, RenderPosition.DIRECTION_BACKWARD);
		// The position provider supports an angle position in radians
		if ( seqLen == 0 ) {
			// Create a (somewhat bogus) position provider that covers a full circle, but has start and end at 0
			positionProvider = new DefaultPositionProvider(start, end, SpacingMode.NO_SPACING, 2*Math.PI);
		} else {
			positionProvider = new DefaultPositionProvider(start, end, SpacingMode.NO_SPACING, 2*Math.PI / seqLen);
		}

		// Now add child which will be the actual renderer
		removeAllChildren();

        // Render settings are refreshed from the feature layout model on every redraw, so a
        // settings change only needs a redraw to appear.
        if ( !canvasRendererContext.getEditorModel().getFeatureLayoutModel().showArrows() )
            renderSettings.frontEndType = FeatureRenderSettings.BLUNT_END;
        else
            renderSettings.frontEndType = FeatureRenderSettings.ARROW_END;
        renderSettings.gradient = canvasRendererContext.getEditorModel().getFeatureLayoutModel().showGradients();
        renderSettings.spread = canvasRendererContext.getEditorModel().getFeatureLayoutModel().getFeatureSpread();
        renderSettings.position = canvasRendererContext.getEditorModel().getFeatureLayoutModel().getFeaturePositionMode();
        renderSettings.nameMode = canvasRendererContext.getEditorModel().getFeatureLayoutModel().getFeatureNameMode();

		childNode = new CircularChildNode(
				canvasRendererContext, sequence, positionProvider, renderSettings);
		addChild(childNode);

		// Called after the child is added, because setSize reads the new child's bounds.
		setSize();

		// Trigger layout and repaint of the editor
        if ( revalidateEditor ) {
            canvasRendererContext.revalidate();
            canvasRendererContext.repaint();
        }

		// Restores the centre saved at the top of this method, or an earlier save that was still
		// pending.
		restoreViewPosition();
	}

	@Override
	protected void setSize() {

        // Does nothing until redraw has created a child.
        if ( childNode != null ) {
            Rectangle2D bounds  = childNode.calculateBounds();
            // size follows the bounds of the child
            setSize( bounds.getMinX(), bounds.getMaxX(), bounds.getMinY(), bounds.getMaxY() );
        }
	}

	@Override
	public SequenceTypeCanvasRendererContext getCanvasRendererContext() {
		return canvasRendererContext;
	}

	@Override
	public void clearSelection() {
		sequence.getSelection().clear();
		// Resetting the direction makes the next drag decide its direction anew.
		currentSelectionDirection = null;
	}

	/**
	 * Returns the position under the pointer as both start and end, or the whole sequence from 0
	 * to its length when the pointer is off the ring. The first call of a drag records its angle;
	 * later calls wrap the difference into -π..π and fix the direction once it exceeds π/8.
	 * Example: start 0.1 and now 6.2 give 6.1, wrapped to about -0.18, still undecided.
	 */
	@Override
	public ForwardBackwardPosition getForwardBackwardPosition( MouseEvent event ) {

        AlignmentPosition start = new AlignmentPosition(SequencePart.SINGLE, 0);
        AlignmentPosition end = new AlignmentPosition(SequencePart.SINGLE, sequence.getLength());

		// We decide on the mouse pointers angle position and create a selection.
		// We also keep the "previous" angle position for determining the directionality
		double angle = getAngleAt( event );
		if ( !Double.isNaN( angle ) ) {

			if ( currentSelectionDirection == null ) {
				currentSelectionDirection = RenderPosition.DIRECTION_NO;
				startSelectionAngle = angle;
			} else if ( currentSelectionDirection == RenderPosition.DIRECTION_NO ) {
				// Already started

				double dx = angle-startSelectionAngle;
				if (dx > Math.PI)
					dx -= Math.PI*2.0;
				if (dx < -Math.PI)
					dx = Math.PI*2.0 + dx;

				// Did we drag more than 1/8 of a circle? Then the direction is decided
				if ( Math.abs( dx ) > Math.PI/8.0 ) {
					if (dx > 0.0)
						currentSelectionDirection = RenderPosition.DIRECTION_FORWARD;
					else
						currentSelectionDirection = RenderPosition.DIRECTION_BACKWARD;
				}
			}

			int pos = positionProvider.getPosition( angle, 1.0 );
			start = new AlignmentPosition(SequencePart.SINGLE, pos);
			end = new AlignmentPosition(SequencePart.SINGLE, pos);
		}
		return new ForwardBackwardPosition(start, end);
	}

	@Override
	public MousePositionRange getPositionRangeAt( MouseEvent event ) {

		// We need to figure out what range we can grab between when doing a drag
		// with the mouse. This is also used for checking if mouse is inside
		// a stretch or not.

		double angle = getAngleAt( event );
		if ( Double.isNaN( angle ) )
			return null;

		// For example, length 5000 with SCALABLE_RADIUS·scaleX of 250 gives delta = 5000 / 500 =
		// 10, so the grab range runs from pos - 10 to pos + 10.
		int pos = positionProvider.getPosition( angle, 1.0 );
		int delta =
				(int)(sequence.getLength()/(2.0*CircularLayoutConstants.SCALABLE_RADIUS*scaleX));

		return
				new MousePositionRange( this, SequencePart.SINGLE, Region.STRAND_UNDEFINED, pos - delta, pos + delta );
	}

	/**
	 * Measures the angle as in getViewPosition(x, y), but relative to the child's offset. It
	 * returns NaN unless the pointer lies within 50 units inside or outside the scaled radius. The
	 * event must be a ClcMouseEvent, or the cast throws.
	 */
	private double getAngleAt( MouseEvent event ) {

		double x = ((ClcMouseEvent)event).getDoubleX();
		double y = ((ClcMouseEvent)event).getDoubleY();

		// subtract offset of childNode
		x -= childNode.getFullOffsetX();
		y -= childNode.getFullOffsetY();


		// we want a ring around the main circle, so check how far away the mouse is from the center
		double r = Math.sqrt(x*x+y*y);

		double sz = 50.0;

		if (CircularLayoutConstants.SCALABLE_RADIUS*scaleX-sz <= r
				&& r <= CircularLayoutConstants.SCALABLE_RADIUS*scaleX+sz) {

			return Math.PI-Math.atan2(x, y);
		}

		return Double.NaN;
	}

	@Override
	public void addSelectionRegion( ForwardBackwardPosition positions ) {

		// add a new disjoint piece to the selection
		sequence.getSelection().addRegion( null );
		// Resetting the direction lets the drag that fills the new piece decide its own direction.
		currentSelectionDirection = null;
	}

	/**
	 * Viewport position in polar form: angle in radians clockwise from the top, and dist as a
	 * fraction of the scaled circle radius.
	 */
	private static class ViewPosition {
		final double angle, dist;

		ViewPosition(double angle, double dist) {
			this.angle = angle;
			this.dist = dist;
		}

		@Override
		public String toString() {
			return "ViewPosition["+angle+", "+dist+"]";
		}
	}

	/**
	 * Every call throws, since the circular view gives no coordinate for a position here.
	 */
	@Override
	public Optional<Double> getCoordinate( int position, double scale ) {
		throw new UnsupportedOperationException( "This method is not supported for circular rendering of sequences" );
	}

	@Override
	public void cleanup() {

		// Undoes the constructor's registrations with the canvas and the editor models, so the
		// node stops reacting to them after cleanup.
		canvasRendererContext.removeCanvasMouseListener( canvasMouseListener );

		SequenceTypeEditorModel editorModel = canvasRendererContext.getEditorModel();
		editorModel.getFeatureLayoutModel().removeSidePanelListener( sidePanelListener );
		editorModel.getTextLayoutModel().removeSidePanelListener( sidePanelListener );
		editorModel.getLayoutModel().removeSidePanelListener( sidePanelListener );
		editorModel.getFeatureLayoutModel().removeSidePanelListener( sidePanelListener );
		editorModel.getFeatureShowModel().removeSidePanelListener( sidePanelListener );
		editorModel.getSequenceInfoModel().removeSidePanelListener( sidePanelListener );

		editorModel.getSequenceInfoModel().removeListener( sequenceInfoListener );
	}
}
