/*
 * Top node of a drawing tree that owns the canvas link, the drawn extent and the scale limits.
 * setScale, stretch and the stretch-drag methods clamp requested scales against per-axis limits
 * and an x/y ratio range, then call the abstract setSize(). The protected four-argument setSize
 * stores the extent and notifies the size listeners, which also hear about offset changes. Friend
 * lists tie several roots together so one stretch reaches all of them. Overlay nodes are drawn
 * after the tree in untransformed space.
 */
package com.zalvevio.api.clc.graphics.framework;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

public abstract class RootDrawingNode extends AbstractDrawingNode
{
	private CanvasIF canvas;
	/**
	 * Overlay nodes are drawn after the main tree with an identity transform, so their coordinates
	 * ignore this node's offset and scale.
	 */
	private List<ChildDrawingNode> overlayNodes = new ArrayList<ChildDrawingNode>( 1 );

	/**
	 * The scale limits default to 1, so until the setters widen them every setScale clamps both
	 * scales to 1. The ratio limits default to no constraint for positive scales.
	 */
	private double minScaleX = 1;
	private double maxScaleX = 1;
	private double minScaleY = 1;
	private double maxScaleY = 1;

	private double minScaleRatio = 0;
	private double maxScaleRatio = Double.MAX_VALUE;

	/**
	 * Extent in the node's own coordinates, without the offset; getMinX through getMaxY add the
	 * full offset.
	 */
	private double minX;
	private double maxX;
	private double minY;
	private double maxY;

	private List<SizeChangeListener> sizeListeners;
	protected List<RootDrawingNode> friendsX; // make sure it is always self-contained! (i.e. has self as element)
	/**
	 * Like friendsX, this list should contain this node, otherwise stretchWithFriends does not
	 * stretch it in y.
	 */
	protected List<RootDrawingNode> friendsY;
	private boolean acceptsStretching = true;



	public RootDrawingNode()
	{
		sizeListeners = new ArrayList<SizeChangeListener>();
		friendsX = new ArrayList<RootDrawingNode>();
		// Each node starts as its own only friend, so stretchWithFriends stretches just this node
		// until the lists are replaced.
		friendsX.add( this );
		friendsY = new ArrayList<RootDrawingNode>();
		friendsY.add( this );
	}

	
	protected void dumpBounds()
	{
		final String myClsName = getClass().getName();
		
		System.out.println( "RootDrawingNode:" + myClsName.substring( myClsName.lastIndexOf( '.' ) + 1 ) + ":[+(" + getOffsetX() + ", " + getOffsetY() + "), x=" + minX + ".." + maxX + ", y=" + minY + ".." + maxY + "]" );
		
		for ( final ChildDrawingNode node : getChildren() )
			node.dumpBounds( 1 );
	}
	
	
	public final void addOverlayNode( final ChildDrawingNode overlayNode )
	{
		overlayNodes.add( overlayNode );
	}


	public final void removeOverlayNode( final ChildDrawingNode overlayNode )
	{
		overlayNodes.remove( overlayNode );
	}


	@Override
	public void cleanup()
	{
		super.cleanup();
		// Only the canvas link and the size listeners are released; overlay nodes and friend lists
		// are kept.
		this.canvas = null;
		sizeListeners.clear();
	}


	@Override
	public void setScale( final double scaleX, final double scaleY )
	{
		// x is clamped first, and the clamped value feeds the y ratio check; e.g. with default
		// limits, setScale(3, 0.5) ends as (1, 1).
		final double xScale = validateStretchX( scaleX, scaleY );

		super.setScale( xScale, validateStretchY( xScale, scaleY ) );
		// Subclasses recompute the extent for the new scale here.
		setSize();
	}


	protected abstract void setSize();

	/**
	 * Stretch anchor in view coordinates. It is NaN until the first stretchStart, which then
	 * forces a new anchor.
	 */
	private double currentStretchX = Double.NaN;
	private double currentStretchY = Double.NaN;
	private double currentStretchXOffset = Double.NaN;


	public void stretchStart( final ViewBoundsIF viewBoundsX, final ViewBoundsIF viewBoundsY, final double startX, final double startY, final double x, final double y, final boolean firstOfDrag )
	{
		// This gives the change in view position since the last call, minus the shifts stretchEnd
		// applied itself. E.g. stored offset 40, anchor 100 and view now at 60 give 40 - (100 -
		// 60) = 0.
		final double currentStretchXPosition = currentStretchXOffset - ( currentStretchX - viewBoundsX.getPosition() );

		// A new anchor is taken at the start of a drag, when none exists, or when that change is
		// under one unit. Only the x axis is tested, and y follows its decision.
		if ( firstOfDrag || ( Double.isNaN( currentStretchX ) ) || ( Math.abs( currentStretchXPosition ) < 1 ) )
		{
			this.currentStretchX = startX;
			this.currentStretchY = startY;
		}

		currentStretchXOffset = currentStretchX - viewBoundsX.getPosition();
	}


	public final void stretchWithFriends( final double xFactor, final double yFactor )
	{
		// A node in both lists is stretched twice, once per axis. Each stretch goes through that
		// node's own limits, so friends can end at different scales.
		for ( final RootDrawingNode otherNode : friendsX )
			otherNode.stretch( xFactor, 1 );

		for ( final RootDrawingNode otherNode : friendsY )
			otherNode.stretch( 1, yFactor );
	}

	
	public void stretchEnd( final ViewBoundsIF viewBoundsX, final ViewBoundsIF viewBoundsY, final double x, final double y, final double xFactor, final double yFactor )
	{
		// The shift is the distance from the node offset to the anchor times the growth (factor -
		// 1); e.g. anchor 110, offset 10 and factor 1.5 give a view shift of 50.
		final double dragX = ( currentStretchX - getOffsetX() ) * ( xFactor - 1 );
		final double dragY = ( currentStretchY - getOffsetY() ) * ( yFactor - 1 );

		final double currentXPosition = viewBoundsX.getPosition();
		viewBoundsX.setPosition( currentXPosition + dragX );

		final double currentYPosition = viewBoundsY.getPosition();
		viewBoundsY.setPosition( currentYPosition + dragY );

		// The anchor moves by the position the view reports back rather than by dragX, so it
		// follows whatever position the view accepted.
		currentStretchX = currentStretchX + ( viewBoundsX.getPosition() - currentXPosition );
		currentStretchY = currentStretchY + ( viewBoundsY.getPosition() - currentYPosition );
	}


	public final void stretch( final double xFactor, final double yFactor )
	{
		// The factors multiply the current scales, and the products still pass through the limits
		// in setScale.
		setScale( scaleX * xFactor, scaleY * yFactor );
	}


	private final double validateStretchX( final double xFactor, final double yFactor )
	{
		if ( xFactor < minScaleX )
			return minScaleX;

		if ( xFactor > maxScaleX )
			return maxScaleX;

		return xFactor;
	}


	private final double validateStretchY( final double xFactor, final double yFactor )
	{
		double stretchY = yFactor;

		// Example with y limits 1..4 and ratio 0.5..2: x 1 and y 3 pass the y clamp, but 1 / 3 is
		// under 0.5, so y becomes 1 / 0.5 = 2.
		if ( stretchY < minScaleY )
			stretchY = minScaleY;
		else if ( stretchY > maxScaleY )
			stretchY = maxScaleY;

		// the ratio limits are applied to the already clamped value
		if ( xFactor / stretchY < minScaleRatio )
			stretchY = xFactor / minScaleRatio;
		else if ( xFactor / stretchY > maxScaleRatio )
			stretchY = xFactor / maxScaleRatio;

		return stretchY;
	}


	protected final void setSize( final double minx, final double maxx, final double miny, final double maxy )
	{
		// Unchanged bounds return without notifying listeners. Since all four bounds start at 0, a
		// first call with 0, 0, 0, 0 fires nothing.
		if ( minX == minx && maxX == maxx && minY == miny && maxY == maxy )
			return;

		minX = minx;
		maxX = maxx;
		minY = miny;
		maxY = maxy;

		fireSizeChanged();
	}


	@Override
	public final void setOffset( final double x, final double y )
	{
		super.setOffset( x, y );
		// Listeners are notified on every call, even when the offset did not change.
		fireSizeChanged();
	}


	@Override
	public final double getGlobalFullOffsetX()
	{
		// A root has no parent, so its global offset is its own full offset, and ChildDrawingNode
		// builds on this value.
		return getFullOffsetX();
	}


	@Override
	public final double getGlobalFullOffsetY()
	{
		return getFullOffsetY();
	}


	@Override
	public final void setScalableOffset( final double xOffset, final double yOffset )
	{
		super.setScalableOffset( xOffset, yOffset );
		fireSizeChanged();
	}


	@Override
	public final DrawingResult draw( final Graphics2D g2d, final boolean forPrint, final DrawingLayer layer, final AffineTransform initialTransform )
	{
		// Overlays are drawn even when the main tree did not finish normally, and the two results
		// are merged with DrawingResult.combine.
		DrawingResult result = super.draw( g2d, forPrint, layer, initialTransform );

		if ( ! overlayNodes.isEmpty() )
		{
			final AffineTransform overlayTransform = new AffineTransform();
			g2d.setTransform( overlayTransform );

			try
			{
				final DrawingResult overlayResult = drawChildList( g2d, forPrint, layer, overlayTransform, overlayNodes );
				result = DrawingResult.combine( result, overlayResult );
			}
			finally
			{
				g2d.setTransform( initialTransform );
			}
		}

		// An INVALIDATED result makes the node recompute its extent right after drawing.
		if ( result == DrawingResult.INVALIDATED )
			setSize();

		if ( result == DrawingResult.NORMAL )
		{
			if ( DrawingLayer.isTopMost( layer ) )
				drawingDone();
		}

		return result;
	}

	
	protected void drawingDone()
	{
	}

	
	@Override
	public boolean isInside( final double x, final double y )
	{
		// The test uses the raw bounds without the offset, unlike getMinX; e.g. bounds 0..100 with
		// full offset 20 give getMaxX 120, yet isInside(110, y) is false.
		return minX <= x && x <= maxX && minY <= y && y <= maxY;
	}


	public final double getMinX()
	{
		return minX + getFullOffsetX();
	}


	public final double getMaxX()
	{
		return maxX + getFullOffsetX();
	}


	public final double getMinY()
	{
		return minY + getFullOffsetY();
	}


	public final double getMaxY()
	{
		return maxY + getFullOffsetY();
	}


	/**
	 * Returns the stored bound without the offset added, unlike getMinY.
	 */
	public final double getMinLimitY()
	{
		return minY;
	}


	/** @return the max y limit of the node (see {@link #getMinLimitY()})
	 *
	 */
	public final double getMaxLimitY()
	{
		return maxY;
	}


	public final double getMinScaleX()
	{
		return minScaleX;
	}


	public final void setMinScaleX( final double minScaleX )
	{
		this.minScaleX = minScaleX;
	}


	public final double getMaxScaleX()
	{
		return maxScaleX;
	}


	public final void setMaxScaleX( final double maxScaleX )
	{
		this.maxScaleX = maxScaleX;
	}


	public final double getMinScaleY()
	{
		return minScaleY;
	}


	public final void setMinScaleY( final double minScaleY )
	{
		this.minScaleY = minScaleY;
	}


	public final double getMaxScaleY()
	{
		return maxScaleY;
	}


	public final void setMaxScaleY( final double maxScaleY )
	{
		this.maxScaleY = maxScaleY;
	}


	public final double adjustFactorX( final double xFactor, final double yFactor )
	{
		// Returns the factor that can actually be applied; e.g. scaleX 2, maxScaleX 3 and xFactor
		// 2 give validateStretchX(4) = 3, so 3 / 2 = 1.5.
		return validateStretchX( scaleX * xFactor, scaleY * yFactor ) / scaleX;
	}


	public final double adjustFactorY( final double xFactor, final double yFactor )
	{
		// The ratio check uses the requested x scale scaleX * xFactor, not an x clamped by
		// validateStretchX.
		return validateStretchY( scaleX * xFactor, scaleY * yFactor ) / scaleY;
	}


	public final void addSizeLister( final SizeChangeListener listener )
	{
		this.sizeListeners.add( listener );
	}


	public final void removeSizeLister( final SizeChangeListener listener )
	{
		this.sizeListeners.remove( listener );
	}


	public final void removeAllSizeListers()
	{
		this.sizeListeners.clear();
	}


	/**
	 * Listeners are called in registration order, on the caller's thread.
	 */
	private final void fireSizeChanged()
	{
		for ( final SizeChangeListener listener : sizeListeners )
			listener.sizeChanged();
	}


	public final void setFriendsX( final List<RootDrawingNode> friends )
	{
		// Stores the given list itself, so one list can be shared by all friends. The list must
		// contain this node for stretchWithFriends to stretch it.
		this.friendsX = friends;
	}


	public final void setFriendsY( final List<RootDrawingNode> friends )
	{
		this.friendsY = friends;
	}


	public final List<RootDrawingNode> getFriendsX()
	{
		return this.friendsX;
	}


	public final List<RootDrawingNode> getFriendY()
	{
		return this.friendsY;
	}


	public final boolean acceptsStretching()
	{
		return acceptsStretching;
	}


	public final void setAcceptsStretching( final boolean acceptsStretching )
	{
		this.acceptsStretching = acceptsStretching;
	}


	public final CanvasIF getCanvas()
	{
		return canvas;
	}


	protected final void setCanvas( final CanvasIF canvas )
	{
		this.canvas = canvas;
	}


	@Override
	protected Component getComponent()
	{
		// Returns null when no canvas is set; ChildDrawingNode.getComponent hands this same value
		// to every node below.
		return canvas != null ? canvas.getRootComponent() : null;
	}


	@Override
	protected final void repaint()
	{
		repaint( DrawingLayer.BASE );
	}


	@Override
	protected final void repaint( final DrawingLayer layer )
	{
		// Without a canvas, the repaint request is dropped.
		if ( canvas != null)
			canvas.repaint( layer );
	}


	public final void setMaxScaleRatio( final double maxScaleRatio )
	{
		this.maxScaleRatio = maxScaleRatio;
	}


	public final void setMinScaleRatio( final double minScaleRatio )
	{
		this.minScaleRatio = minScaleRatio;
	}
}
