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

/**
 * A drawing node that sits under a parent node. Its offsets are relative to the parent, and
 * component lookup and repaint requests are passed up through the parent.
 */
public class ChildDrawingNode extends AbstractDrawingNode {

    /**
     * Default stroke
     */
    static private final Stroke DEFAULT_STROKE = new BasicStroke( 1.0f );
    /**
     * Default color
     */
    static private final Color DEFAULT_COLOR = Color.BLACK;

    protected AbstractDrawingNode parent = null;

    /**
     * Constructor for a ChildDrawingNode.
     */
    public ChildDrawingNode() {
        this( false );
    }

    /**
     * Constructor for a ChildDrawingNode.
     * @param debug Indicates if the node is in debug mode.
     */
    public ChildDrawingNode( boolean debug ) {
        super( debug );
    }

    /**
     * Dumps the bounds of this node.
     * @param indent Indicates how much spaces the node is indented.
     */
    public void dumpBounds( int indent ) {
        String name = getClass().getName();
        String indentStr = StringTools.fillUp( " ", 2*indent );
        System.out.println( indentStr + "ChildDrawingNode:" + name.substring( name.lastIndexOf( '.' ) + 1 ) + ":[+(" + getOffsetX() + ", " + getOffsetY() + ")]" );

        for( ChildDrawingNode it : getChildren() ) {
            it.dumpBounds( indent + 1 );
        }
    }

    /**
     * @return Returns the parent.
     */
    public AbstractDrawingNode getParent() {
        return parent;
    }

    /**
     * @param parent The parent to set.
     */
    protected void setParent( AbstractDrawingNode parent ) {
        // Goes through removeParent so that a subclass override of it also runs when the parent is
        // replaced.
        removeParent();
        this.parent = parent;
    }

    /**
     * Removes the parent of this node.
     */
    protected void removeParent() {
        parent = null;
    }

    /* (non-Javadoc)
     * @see com.zalvevio.api.clc.graphics.framework.AbstractDrawingNode#getComponent()
     */
    protected Component getComponent() {
        // Requires a parent; calling this on a detached node throws NullPointerException.
        return getParent().getComponent();
    }

    /* (non-Javadoc)
     * @see com.zalvevio.api.clc.graphics.framework.AbstractDrawingNode#getGlobalFullOffsetX()
     */
    public double getGlobalFullOffsetX() {
        // Global offset is this node's full offset plus the parent's global offset, e.g. 5 + 20 =
        // 25. Without a parent this throws NullPointerException.
        return getFullOffsetX() + parent.getGlobalFullOffsetX();
    }

    /* (non-Javadoc)
     * @see com.zalvevio.api.clc.graphics.framework.AbstractDrawingNode#getGlobalFullOffsetY()
     */
    public double getGlobalFullOffsetY() {
        if ( parent == null ) {
            throw new NullPointerException( "null parent on ChildDrawingNode: " + this );
        }
        return getFullOffsetY() + parent.getGlobalFullOffsetY();
    }

    /**
     * Default internal draw - returns DrawingResult.NORMAL. Should be overridden to produce custom drawing code.
     * @param g Graphics2D where the drawing is done.
     * @param debug Indicates if intermediate drawing results should be drawn.
     * @param layer Skip any layers below this layer. Set to DrawingLayer.BASE to draw from the base layer.
     * @param minx Minimal x-coordinate to draw.
     * @param maxx Maximal x-coordinate to draw.
     * @param miny Minimal y-coordinate to draw.
     * @param maxy Maximal y-coordinate to draw.
     * @return The result of drawing.
     */
    protected DrawingResult internalDraw( Graphics2D g, boolean debug, DrawingLayer layer, double minx, double maxx, double miny, double maxy ) {
        return DrawingResult.NORMAL;
    }
    
    /**
     * Draws this node and then its children, in list order. The first non-NORMAL result stops
     * drawing and is returned at once, and drawingDone is skipped. The finally block always
     * restores previousTransform, even on early returns and exceptions.
     */
    public final DrawingResult draw( Graphics2D g, boolean debug, DrawingLayer layer, AffineTransform previousTransform ) {
        try {
            validateShapes();
            g.translate( getFullOffsetX(), getFullOffsetY() );
            if ( angle != 0 ) {
                g.rotate( -angle );
            }
            DrawingResult result;
            Shape clip = g.getClip();
            g.setBackground( Color.WHITE );
            // Copied after the translate and rotate, so every child starts from this node's
            // coordinate system.
            AffineTransform thisTransform = new AffineTransform( g.getTransform() );
            g.setStroke( DEFAULT_STROKE );
            g.setPaint( DEFAULT_COLOR );
            // Requires a clip on g, since getClip returns null when none is set. The bounds are
            // read after the transform, so they are in this node's local coordinates.
            Rectangle2D rect = clip.getBounds2D();
            result = internalDraw( g, debug, layer, rect.getMinX(), rect.getMaxX(), rect.getMinY(), rect.getMaxY() );
            if ( result != DrawingResult.NORMAL ) {
                return result;
            }
            // Undoes any transform or clip changes made by internalDraw before the children are
            // drawn.
            g.setTransform( thisTransform );
            if ( !clip.equals( g.getClip() ) ) {
                g.setClip( clip );
            }
            List list = getChildren();
            // The size is read once, so the list must not change length during the loop. Code that
            // changes the list must also lock on it to be held off here.
            synchronized( list ) {
                try {
                    for( int i = 0, imax = list.size(); i < imax; i++ ) {
                        result = ( (ChildDrawingNode) list.get( i ) ).draw( g, debug, layer, thisTransform );
                        if ( result != DrawingResult.NORMAL ) {
                            return result;
                        }
                    }
                } catch ( PersistenceExceptionUnchecked pe ) {
                    throw pe;
                } catch ( RuntimeException re ) {
                    throw new RuntimeException( "Error during drawing child of " + getClass().getName(), re );
                }
            }
        } finally {
            g.setTransform( previousTransform );
        }
        // Runs only on the topmost layer and only when every child returned NORMAL.
        if ( DrawingLayer.isTopMost( layer ) ) {
            drawingDone();
        }
        return DrawingResult.NORMAL;
    }

    protected void drawingDone() {
    }

    /**
     * Does a repaint on the whole drawing area.
     */
    protected void repaint() {
        repaint( DrawingLayer.BASE );
    }

    /* (non-Javadoc)
     * @see com.zalvevio.api.clc.graphics.framework.AbstractDrawingNode#repaint(DrawingLayer)
     */
    protected void repaint( DrawingLayer layer ) {
        // Repaint requests on a detached node are dropped.
        if ( parent != null ) {
            parent.repaint( layer );
        }
    }
}
