package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics;

import com.zalvevio.api.clc.graphics.framework.ViewBounds;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collection;

import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * Panel displaying a minimap of the tree with the visible area marked
 */
public class MinimapPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    public static final int WIDTH_SIZE = 235;
    public static final int HEIGHT_SIZE = 150;
    private final transient TreeEditorIF editor;
    private final transient BufferedImage bi = new BufferedImage( WIDTH_SIZE, HEIGHT_SIZE, BufferedImage.TYPE_INT_RGB );
    private final transient Graphics2D bg2d = bi.createGraphics();

    private transient TreeChildNode childNode;
    private double screenWidth, screenHeight, minX, minY, dx, dy, scaleFactor;
    private double navWidth, navHeight, treeWidth, treeHeight;
    private double curScaleX, curScaleY, ratio, treeMinX, treeMaxX, treeMinY, treeMaxY;
    // A mouse listener for handling mouse events on the minimap
    private transient MouseInputListener mouseListener = new MouseInputAdapter() {
        // Drag events are handled at most once every 50 ms. Starting at -1 lets the first drag
        // through.
        private long lastTime = -1;

        /**
         * Centers the main view on the position clicked by the user
         */
        @Override
        public void mouseDragged( MouseEvent event ) {
            if( System.currentTimeMillis() - lastTime > 50 ) {
                mouseClicked( event );
                lastTime = System.currentTimeMillis();
            }
        }

        /**
         * Centers the main view on the position clicked by the user
         */
        @Override
        public void mousePressed( MouseEvent event ) {
            mouseClicked( event );
        }

        /**
         * Centers the main view on the position clicked by the user
         */
        @Override
        public void mouseReleased( MouseEvent event ) {
            mouseClicked( event );
        }

        /**
         * Centers the main view on the position clicked by the user
         */
        @Override
        public void mouseClicked( MouseEvent event ) {
            double px = event.getX();
            double py = event.getY();
            // Ignores points outside the 235 x 150 image; a drag that leaves the panel reports
            // such coordinates.
            if( px < 0 || py < 0 || px > WIDTH_SIZE - 1 || py > HEIGHT_SIZE - 1 )
                return;
            // Passing null recomputes the mapping fields (dx, dy, navWidth, ratio, tree bounds)
            // from the current tree without painting.
            update( null );
            double mpx = px - dx;
            double mpy = py - dy;
            // This reverses the painting map from minimap pixel to tree coordinate. Dividing by
            // ratio undoes the x stretch applied to the tree bounds.
            double xx = mpx / navWidth * treeWidth / ratio + treeMinX;
            double yy = mpy / navHeight * treeHeight + treeMinY;
            // Shifts by half the window so the clicked point ends up in the middle of the main
            // view.
            double newmx = xx - screenWidth / 2;
            double newmy = yy - screenHeight / 2;
            ((ViewBounds)editor.getGraphicsEditor().getScrollPane().getHorizontalViewBounds().get( 0 )).setPosition( newmx );
            ((ViewBounds)editor.getGraphicsEditor().getScrollPane().getVerticalViewBounds().get( 0 )).setPosition( newmy );

            editor.getGraphicsEditor().repaint();
        }
    };

    /**
     * Creates the panel
     * 
     * @param editor The editor
     */
    public MinimapPanel( final TreeEditorIF editor ) {
        this.editor = editor;
        setPreferredSize( new Dimension( WIDTH_SIZE, HEIGHT_SIZE ) );
        addMouseListener( mouseListener );
        addMouseMotionListener( mouseListener );
    }

    /**
     * Sets the root child node for this panel
     * 
     * @param n Child node
     */
    void setTreeChildNode( TreeChildNode n ) {
        childNode = n;
    }

    /**
     * Sets the size of the window
     * 
     * @param x Width
     * @param y Height
     */
    public void setWindowSize( double x, double y ) {
        screenWidth = x;
        screenHeight = y;
    }

    /**
     * Updates the position of the window
     * 
     * @param x x-coordinate
     * @param y y-coordinate
     */
    public void setPosition( double x, double y ) {
        minX = x;
        minY = y;
    }

    /** {@inheritDoc} */
    @Override
    public void paint( Graphics g ) {
        update( g );
    }

    /** {@inheritDoc} */
    @Override
    public void update( Graphics g ) {
        if( childNode == null )
            return;

        // bg2d is created once and reused, so its transform and stroke are saved here and restored
        // below. Otherwise the translate and scale would add up over repaints.
        AffineTransform af = bg2d.getTransform();
        Stroke stroke = bg2d.getStroke();
        bg2d.setStroke( new BasicStroke( 1f ) );
        bg2d.setColor( Color.WHITE );
        bg2d.fill( new Rectangle( 0, 0, WIDTH_SIZE, HEIGHT_SIZE ) );

        // Determine current scale ratio
        curScaleX = childNode.getCurScaleX();
        curScaleY = childNode.getCurScaleY();
        // The y/x scale ratio is applied to the x bounds, so the minimap keeps the aspect the tree
        // is shown with.
        ratio = curScaleY / curScaleX;

        // Find bounds
        Collection<GeneralPath> shps = editor.getTreeLayoutModel().getLayoutStrategy().getUncollapsedLayout().layoutEdges( editor.getBranchLayoutModel().getCurveRadius() ).values();
        treeMinX = Double.POSITIVE_INFINITY;
        treeMaxX = Double.NEGATIVE_INFINITY;
        treeMinY = Double.POSITIVE_INFINITY;
        treeMaxY = Double.NEGATIVE_INFINITY;
        for( GeneralPath shp : shps ) {
            Rectangle2D r = shp.getBounds2D();
            treeMinX = Math.min( treeMinX, r.getMinX() * ratio );
            treeMaxX = Math.max( treeMaxX, r.getMaxX() * ratio );
            treeMinY = Math.min( treeMinY, r.getMinY() );
            treeMaxY = Math.max( treeMaxY, r.getMaxY() );
        }
        treeWidth = treeMaxX - treeMinX;
        treeHeight = treeMaxY - treeMinY;
        // Returns before the division below when the tree has no width or height.
        if( treeWidth == 0 || treeHeight == 0 ) {
            return;
        }

        // Determine size and position of the rectangles; the tree fills at most 188 x 120 pixels
        scaleFactor = Math.min( 188.0 / treeWidth, 120.0 / treeHeight );
        navWidth = treeWidth * scaleFactor;
        navHeight = treeHeight * scaleFactor;
        dx = (WIDTH_SIZE - navWidth) / 2;
        dy = (HEIGHT_SIZE - navHeight) / 2;

        // Paint the visible area and the tree
        bg2d.translate( dx, dy );
        AffineTransform af2 = bg2d.getTransform();
        // Divided by scaleFactor so the line is about 0.3 pixels wide after the scale below.
        bg2d.setStroke( new BasicStroke( (float)(0.3f / scaleFactor) ) );
        bg2d.scale( ratio * scaleFactor, scaleFactor );
        // The visible-area rectangle is placed relative to the tree's minimum corner, to match the
        // translate by -treeMinX and -treeMinY before the tree lines are drawn.
        double ox = minX - treeMinX;
        double oy = minY - treeMinY;
        Rectangle2D.Double r = new Rectangle2D.Double( ox, oy, screenWidth, screenHeight );
        bg2d.setColor( Color.LIGHT_GRAY );
        bg2d.fill( r );
        bg2d.draw( r );
        bg2d.translate( -treeMinX, -treeMinY );
        bg2d.setColor( Color.BLACK );
        childNode.drawLines( bg2d, false, false );

        // Restore the transform and paint the frame
        bg2d.setTransform( af2 );
        bg2d.setStroke( new BasicStroke( 1.3f ) );

        // The frame is drawn in unscaled image pixels, so the saved original transform is restored
        // first.
        bg2d.setTransform( af );
        bg2d.setColor( Color.BLACK );
        bg2d.setStroke( new BasicStroke( 2f ) );
        bg2d.draw( new Rectangle( 0, 0, WIDTH_SIZE, HEIGHT_SIZE ) );

        bg2d.setStroke( stroke );

        // Null only for the mapping-only call from the mouse handler.
        if( g != null ) {
            ((Graphics2D)g).drawImage( bi, 0, 0, WIDTH_SIZE, HEIGHT_SIZE, null );
        }
    }
}
