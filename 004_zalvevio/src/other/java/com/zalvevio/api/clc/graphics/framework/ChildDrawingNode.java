/*
 * Node in a drawing tree that lives inside a parent node and draws in coordinates relative to it.
 * draw moves the graphics context by this node's full offset and optional rotation, lets
 * internalDraw paint, then draws each child with the resulting transform as its base. It always
 * restores the caller's transform on the way out. Component lookup, repaint requests and global
 * offsets walk up through the parent link, which setParent sets and removeParent clears.
 */
package com.zalvevio.api.clc.graphics.framework;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.util.StringTools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class ChildDrawingNode extends AbstractDrawingNode
{
	private static final Stroke DEFAULT_STROKE = new BasicStroke( 1 );
	private static final Color DEFAULT_COLOR = Color.BLACK;
	
	
	/**
	 * Owning node. It stays null until setParent is called, and until then global offsets and
	 * getComponent cannot be resolved.
	 */
	protected AbstractDrawingNode parent;


	public ChildDrawingNode()
	{
		this( false );
	}
	

	public ChildDrawingNode( final boolean visible )
	{
		super( visible );
		this.parent = null;
	}


	public void dumpBounds( final int depth )
	{
		final String myClsName = getClass().getName();
		
		// Prints the simple class name and offset, then recurses into the children with depth + 1.
		System.out.println( StringTools.fillUp( " ", 2 * depth ) + "ChildDrawingNode:" + myClsName.substring( myClsName.lastIndexOf( '.' ) + 1 ) + ":[+(" + getOffsetX() + ", " + getOffsetY() + ")]" );
		
		for ( final ChildDrawingNode node : getChildren() )
			node.dumpBounds( depth + 1 );
	}
	
	
	public AbstractDrawingNode getParent()
	{
		return parent;
	}
	
	
	protected void setParent( final AbstractDrawingNode newParent )
	{
		removeParent();
		this.parent = newParent;
	}
	
	
	protected void removeParent()
	{
		this.parent = null;
	}
	
	
	@Override
	protected Component getComponent()
	{
		return getParent().getComponent();
	}

	
	@Override
	public double getGlobalFullOffsetX()
	{
		// Adds this node's full offset to the parent's global offset, up to the root, which
		// returns only its own; e.g. a child offset 5 under a root at 20 gives 25.
		return getFullOffsetX() + parent.getGlobalFullOffsetX();
	}
	
	
	@Override
	public double getGlobalFullOffsetY()
	{
		if ( parent == null )
			throw new NullPointerException( "null parent on ChildDrawingNode: " + this );

		return getFullOffsetY() + parent.getGlobalFullOffsetY();
	}

	
	/**
	 * Hook for subclasses. The bounds are the clip rectangle in this node's local coordinates,
	 * after translation and rotation. Returning anything but NORMAL stops the drawing of this
	 * node's children.
	 */
	protected DrawingResult internalDraw( final Graphics2D g2d, final boolean forPrint, final DrawingLayer layer, final double minx, final double maxx, final double miny, final double maxy )
	{
		return DrawingResult.NORMAL;
	}


	@Override
	public final DrawingResult draw( final Graphics2D g2d, final boolean forPrint, final DrawingLayer layer, final AffineTransform initialTransform )
	{
		try
		{
			// Translating and rotating before the clip is read makes the clip bounds passed to
			// internalDraw local.
			validateShapes();
			g2d.translate( getFullOffsetX(), getFullOffsetY() );

			if ( angle != 0 )
				g2d.rotate( -angle );

			final Shape clip = g2d.getClip();
			g2d.setBackground( Color.WHITE );
			// Snapshot of the local transform. It is restored after internalDraw and handed to
			// each child as the transform to return to.
			final AffineTransform transform = new AffineTransform( g2d.getTransform() );
			g2d.setStroke( DEFAULT_STROKE );
			g2d.setPaint( DEFAULT_COLOR );

			final Rectangle2D bounds = clip.getBounds2D();
			final DrawingResult result = internalDraw( g2d, forPrint, layer, bounds.getMinX(), bounds.getMaxX(), bounds.getMinY(), bounds.getMaxY() );
			
			// An early return still runs the finally block, so the caller's transform is restored;
			// the clip, stroke and paint stay as internalDraw left them.
			if ( result != DrawingResult.NORMAL )
				return result;
			
			g2d.setTransform( transform );

			// The clip is reset only if internalDraw changed it, so children start from the clip
			// this node saw.
			if ( ! clip.equals( g2d.getClip() ) )
				g2d.setClip( clip );


			final List<ChildDrawingNode> children = getChildren();

			// The lock is held while iterating, so code that also synchronizes on this list cannot
			// change it mid-loop.
			synchronized ( children )
			{
				try
				{
					for ( int i = 0, size = children.size(); i < size; i++ )
					{
						final AbstractDrawingNode node = children.get( i );
						final DrawingResult nodeResult = node.draw( g2d, forPrint, layer, transform );

						// The first child reporting a non-NORMAL result ends the loop, and later
						// children are not drawn.
						if ( nodeResult != DrawingResult.NORMAL )
							return nodeResult;
					}
				}
				catch ( final PersistenceExceptionUnchecked e )
				{
					// Persistence errors pass through unwrapped. Any other runtime error is
					// wrapped with this class's name, so a failure deep in the tree names the
					// failing node's type.
					throw e;
				}
				catch ( final RuntimeException e )
				{
					throw new RuntimeException( "Error during drawing child of " + getClass().getName(), e );
				}
			}
		}
		finally
		{
			g2d.setTransform( initialTransform );
		}
		
		// drawingDone runs only when the whole subtree drew normally on the topmost layer.
		if ( DrawingLayer.isTopMost( layer ) )
			drawingDone();
		
		return DrawingResult.NORMAL;
	}


	protected void drawingDone()
	{
		
	}
	
	
	@Override
	protected void repaint()
	{
		repaint( DrawingLayer.BASE );
	}


	@Override
	protected void repaint( final DrawingLayer layer )
	{
		// A detached node drops the repaint request; otherwise the request travels up to the root.
		if ( parent != null )
			parent.repaint( layer );
	}
	
	
}
