package com.zalvevio.api.clc.graphics.framework;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

/**
 * A view for the canvas. It displays only the part of the canvas that is currently chosen by the viewbounds.
 */
public class ClcCanvasView extends JPanel {

    private static final long serialVersionUID = 5676075458147996974L;
    private final ClcCanvas canvas;
    private final ViewBounds boundsX;
    private final ViewBounds boundsY;
    /**
     * Used only by paint2. A null value forces a full redraw on the next paint2.
     */
    private Image bufferImage = null;

    /**
     * NaN never equals any zoom, so the first paint2 always redraws the whole buffer.
     */
    double oldZoom = Double.NaN;
    int oldX = Integer.MAX_VALUE;
    int oldY = Integer.MAX_VALUE;

    /**
     * Constructs a view for a canvas
     * @param canvas The canvas to display
     * @param boundsX Bounds information for horizontal dimension
     * @param boundsY Bounds information for vertical dimension
     */
    public ClcCanvasView( final ClcCanvas canvas, final ViewBounds boundsX, final ViewBounds boundsY ) {
        setBackground( Color.WHITE );
        this.canvas = canvas;
        this.boundsX = boundsX;
        this.boundsY = boundsY;
    }

    /**
     * Makes this view repaint the buffered canvas as soon as possible
     */
    public void invalidateBuffer() {
        bufferImage = null;
    }

    /**
     * A paint routine using a buffered image and calculating which part of the image to
     * move and which to repaint.
     */
    public void paint2( Graphics g ) {

        // Scroll positions are converted to whole pixels, e.g. position 12.5 at zoom 2.0 gives 25.
        double zoom = canvas.getZoomFactor();
        int x = (int)( boundsX.getPosition() * zoom );
        int y = (int)( boundsY.getPosition() * zoom );
        int w = getWidth();
        int h = getHeight();
        boolean repaint = true;
        Graphics g2 = null;

        // If size has changed, kill bufferImage
        if ( bufferImage != null && ( bufferImage.getHeight( this ) != h || bufferImage.getWidth( this ) != w ) ) {
            bufferImage = null;
        }

        if ( bufferImage != null && zoom == oldZoom ) { // image exists, same zoom
            if ( x == oldX && y == oldY ) {// scroll bar has not moved
                repaint = false;
            } else { // scroll bar has moved
                if ( x == oldX && y != oldY ) { // scroll bar has moved up/down
                    g2 = bufferImage.getGraphics(); // establish graphics
                    // Scrolling down 10 pixels gives diffY = -10. The image moves up 10 rows, and
                    // only the bottom 10-row strip is erased and repainted.
                    int diffY = oldY - y; // diffY defines what to move vertically
                    g2.drawImage( bufferImage, 0, diffY, this ); // move the rect. area
                    g2.setColor( Color.WHITE );
                    if ( diffY > 0 ) { // diffY > 0 defines area to repaint
                        g2.fillRect( 0, 0, w, diffY ); // erase area to repaint
                        g2.setClip( 0, 0, w, diffY ); // restrict image on repainted area
                    } else { // diffY < 0 defines area to repaint
                        g2.fillRect( 0, h + diffY, w, -diffY ); // erase area to repaint
                        g2.setClip( 0, h + diffY, w, -diffY ); // restrict image on repainted area
                    }
                } else if ( x != oldX && y == oldY ) { // scroll bar has moved left/right
                    g2 = bufferImage.getGraphics(); // establish graphics
                    int diffX = oldX - x; // diffX defines what to move horizontally
                    g2.drawImage( bufferImage, diffX, 0, this ); // move the rect. area
                    g2.setColor( Color.WHITE );
                    if ( diffX > 0 ) { // diffX > 0 defines area to repaint
                        g2.fillRect( 0, 0, diffX, h ); // erase area to repaint
                        g2.setClip( 0, 0, diffX, h ); // restrict image on repainted area
                    } else { // diffX < 0 defines area to repaint
                        g2.fillRect( w + diffX, 0, -diffX, h ); // erase area to repaint
                        g2.setClip( w + diffX, 0, -diffX, h ); // restrict image on repainted area
                    }
                } else if ( x != oldX && y != oldY ) { // scroll bar has moved diagonally
                    g2 = bufferImage.getGraphics(); // establish graphics
                    int diffX = oldX - x; // diffX defines what to move horisontally
                    int diffY = oldY - y; // diffY defines what to move vertically
                    g2.drawImage( bufferImage, diffX, diffY, this ); // move the rect. area
                    g2.setColor( Color.WHITE );
                    if ( diffX > 0 ) {
                        g2.fillRect( 0, 0, diffX, h ); // erase area to repaint
                        g2.setClip( 0, 0, diffX, h ); // restrict image on repainted area
                    } else {
                        g2.fillRect( w + diffX, 0, -diffX, h ); // erase area to repaint
                        g2.setClip( w + diffX, 0, -diffX, h ); // restrict image on repainted area
                    }
                    g2.setColor( Color.BLACK );
                    g2.translate( -x, -y );
                    g2.translate( (int)( canvas.minX * zoom ), (int)( canvas.minY * zoom ) );
                    canvas.paint( g2 );
                    // Undoes both translations so that the next clip is set in view pixel
                    // coordinates.
                    g2.translate( -(int)( canvas.minX * zoom ), -(int)( canvas.minY * zoom ) );
                    g2.translate( x, y );
                    g2.setColor( Color.WHITE );
                    if ( diffY > 0 ) { // diffY > 0 defines area to repaint
                        g2.setClip( 0, 0, w, diffY ); // restrict image on repainted area
                        g2.fillRect( 0, 0, w, diffY );
                    } else { // diffY < 0 defines area to repaint
                        g2.setClip( 0, h + diffY, w, -diffY ); // restrict image on repainted area
                        g2.fillRect( 0, h + diffY, w, -diffY );
                    }
                }
                // g2 is non-null only if a scroll case above ran. A changed zoom or a missing
                // buffer falls through to the full repaint.
                if ( g2 != null ) { // if scroll bar has moved
                    g2.setColor( Color.BLACK );
                    g2.translate( -x, -y );
                    g2.translate( (int)( canvas.minX * zoom ), (int)( canvas.minY * zoom ) );
                    canvas.paint( g2 );
                    g2.dispose();
                    repaint = false;
                }
            }
        }
        if ( repaint ) {
            if ( bufferImage == null ) { // image does not exist
                bufferImage = createImage( w, h ); // create an image
            }
            g2 = bufferImage.getGraphics(); // establish graphics
            g2.setColor( Color.WHITE );
            g2.fillRect( 0, 0, w, h ); // erase entire image
            g2.setClip( 0, 0, w, h ); // reset image clip
            g2.setColor( Color.BLACK );
            g2.translate( -x, -y );
            g2.translate( (int)( canvas.minX * zoom ), (int)( canvas.minY * zoom ) );
            canvas.paint( g2 ); // re-paint the entire image
            g2.dispose(); // release the buffer graphics
        }
        g.drawImage( bufferImage, 0, 0, this );
        g.dispose();
        // Stored only after drawing, so the next call compares against what the buffer now shows.
        oldX = x;
        oldY = y;
        oldZoom = zoom;
    }

    static int paintCounter = 0;

    DrawingResult result;

    /**
     * Paints the whole visible area
     * @param g Graphics where to print
     */
    public void paint( Graphics g ) {
        Graphics2D g2 = (Graphics2D)g;

        double zoom = canvas.getZoomFactor();
        // Shifts by the zoomed scroll position, e.g. position 100 at zoom 2 moves the drawing 200
        // pixels left.
        g2.translate( -boundsX.getPosition() * zoom, -boundsY.getPosition() * zoom );
        // The clip is set before the canvas minimum shift, so the limits are in zoomed scroll
        // coordinates.
        g2.clip( new Rectangle2D.Double( boundsX.getMinLimit() * zoom, boundsY.getMinLimit() * zoom, ( boundsX.getMaxLimit() - boundsX.getMinLimit() ) * zoom,
                ( boundsY.getMaxLimit() - boundsY.getMinLimit() )
                        * zoom ) );

        g2.translate( canvas.minX * zoom, canvas.minY * zoom );
        // The canvas result is kept in a field rather than returned, since paint returns void.
        result = canvas.paint( g2 );
    }
}
