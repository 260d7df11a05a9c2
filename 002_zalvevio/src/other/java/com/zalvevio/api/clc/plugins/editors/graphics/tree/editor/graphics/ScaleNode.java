package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.components.StringNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;

import javax.swing.event.MouseInputAdapter;

/**
 * A node that draws the scale, and lets the user move it.
 */
class ScaleNode extends ChildDrawingNode {

    // The tree editor
    private final TreeEditorIF editor;
    // The string nodes with the scale text and the warning text
    private StringNode stringNode, warningNode;
    // The trace length of the scale
    private float length = 0;
    // The units of the scale
    private String units = "";
    // A mouse listener that lets the user move the scale around
    private ScaleMover mouseListener;

    private static final String KEY_UNITS = "units";

    /**
     * Constructor
     * 
     * @param editor The editor
     */
    public ScaleNode( TreeEditorIF editor ) {
        this.editor = editor;
        Font f = editor.getNodeLayoutModel().getFont();
        // The font is known to be bold here, so the XOR clears only the bold bit.
        if( f.isBold() )
            f = f.deriveFont( f.getStyle() ^ Font.BOLD );
        // The scale text sits just above the line (offset -1). The warning below uses offset 10,
        // so the two never overlap.
        stringNode = new StringNode( "", 0.5, 1, f, editor.getGraphicsEditor() );
        stringNode.setNeverBold( true );
        stringNode.setOffset( 0, -1 );
        addChild( stringNode );

        warningNode = new StringNode( "", 0.5, 0, f, editor.getGraphicsEditor() );
        warningNode.setNeverBold( true );
        warningNode.setOffset( 0, 10 );
        addChild( warningNode );

        mouseListener = new ScaleMover();
        addMouseInputListener( mouseListener );
    }

    /**
     * Returns a mouse input listener for the scale
     * 
     * @return The mouse input listener
     */
    public ScaleMover getMouseInputListener() {
        return mouseListener;
    }

    /**
     * Updates the trace length of the scale
     * 
     * @param length New length
     */
    public void setLength( float length ) {
        this.length = length;
        // Half the trace length centres both texts over the line, following the zoom.
        stringNode.setScalableOffset( length * 0.5, 0 );
        warningNode.setScalableOffset( length * 0.5, 0 );
        setText();
    }

    /**
     * Returns the trace length of the scale
     * 
     * @return Trace length
     */
    public float getLength() {
        return length;
    }

    // Sets the text to display units and trace length
    private void setText() {
        String s;
        // Always three decimals. For example, 0.05 becomes "0.050"; when units are set, a space
        // and the units are appended.
        DecimalFormat df = new DecimalFormat( "0.000" );
        s = df.format( length );
        if( !units.equals( "" ) )
            s += " " + units;
        stringNode.setString( s );
    }

    /**
     * Returns the state holding the units of the scale
     */
    public State getState() {
        State st = new State();
        st.put( KEY_UNITS, units );
        return st;
    }

    /**
     * Restores the units of the scale from the given state
     */
    public void setState( State state ) {
        // A missing entry keeps the current units.
        String s = (String)state.get( KEY_UNITS, String.class );
        if( s != null )
            units = s;
    }

    /**
     * Longest root-to-leaf sum of branch lengths, including the start node's own branch. Negative
     * lengths count as 0.
     */
    private double getMaxDepth( PhyloNode start ) {
        double res = 0;
        for( int i = 0; i < start.getChildCount(); i++ ) {
            res = Math.max( res, getMaxDepth( start.getChildAt( i ) ) );
        }
        return res + Math.max( 0, start.getBranchLength() );
    }

    /** {@inheritDoc} */
    @Override
    protected DrawingResult internalDraw( Graphics2D g, boolean modelIsChanged, DrawingLayer gse, double x, double y, double width, double height ) {
        // Hide for topology layouts
        if( editor.getTreeLayoutModel().getLayoutStrategy() instanceof TreeLayoutStrategyTopology || //
                editor.getTreeLayoutModel().getLayoutStrategy() instanceof TreeLayoutStrategyCircularTopology ) {
            // Topology layouts show no scale. Both texts are detached, and the check avoids
            // redundant removal.
            if( stringNode.getParent() != null )
                removeAllChildren();
            return DrawingResult.NORMAL;
        }

        if( stringNode.getParent() == null )
            addChild( stringNode );

        // The warning shows only when extra line length is requested and the layout supports it.
        // Otherwise only the scale text is kept.
        if( editor.getBranchLayoutModel().getAddLineLength() > 0 && editor.getTreeLayoutModel().getLayoutStrategy().canAddLineLength() ) {
            if( stringNode.getParent() != null && warningNode.getParent() == null ) {
                addChild( warningNode );
            }
        } else {
            boolean showText = stringNode.getParent() != null;
            removeAllChildren();
            if( showText )
                addChild( stringNode );
        }

        if( warningNode.getParent() != null ) {
            // The extra length is a percentage, scaled by 0.03 of the deepest path. For example,
            // depth 2 with 50 gives 2 × 0.5 × 0.03 = 0.0300.
            double min = getMaxDepth( editor.getTree().getRoot() ) * (editor.getBranchLayoutModel().getAddLineLength() / 100d) * 0.03;
            String s = new DecimalFormat( "0.0000" ).format( min );
            warningNode.setString( "Note: Branches shorter than " + s + " are shown as having length " + s );
        }

        GeneralPath gp = new GeneralPath();
        // Determine corner position
        double minX = editor.getHorizontalViewPosition();
        double minY = editor.getVerticalViewPosition();
        // maxX holds the editor height and bounds corner.y. maxY holds the width and bounds
        // corner.x.
        double maxX = editor.getEditorHeight();
        double maxY = editor.getEditorWidth();
        Point2D.Float corner = editor.getTreeLayoutModel().getScaleCorner();
        // Scale length in pixels: the trace length times the node's horizontal scale.
        float sl = (float)scaleX * length;
        // Keeps the right end 6 pixels inside the right edge, but only when the editor is wider
        // than the scale plus 10. The clamped corner is written back to the model, so later draws
        // and drags start from it.
        if( corner.x + sl > maxY - 5 && maxY > sl + 10 ) {
            editor.getTreeLayoutModel().setScaleCorner( (float)(maxY - 6 - sl), corner.y );
            corner = editor.getTreeLayoutModel().getScaleCorner();
        }
        // At least 5 pixels from the left. This check runs after the right-edge one, so the left
        // edge wins when both apply.
        if( corner.x < 5 ) {
            editor.getTreeLayoutModel().setScaleCorner( 5, corner.y );
            corner = editor.getTreeLayoutModel().getScaleCorner();
        }
        // Kept between 20 pixels from the top and 20 from the bottom. The bottom bound applies
        // only when the editor is taller than 40.
        if( corner.y > maxX - 20 && maxX > 40 ) {
            editor.getTreeLayoutModel().setScaleCorner( corner.x, (float)(maxX - 20) );
            corner = editor.getTreeLayoutModel().getScaleCorner();
        }
        if( corner.y < 20 ) {
            editor.getTreeLayoutModel().setScaleCorner( corner.x, 20 );
            corner = editor.getTreeLayoutModel().getScaleCorner();
        }
        // The corner is relative to the visible area. Adding the view position keeps the scale
        // fixed on screen while the tree scrolls.
        double cornerX = minX + corner.x;
        double cornerY = minY + corner.y;

        // Draw line
        stringNode.setOffset( cornerX, cornerY );
        warningNode.setOffset( cornerX, cornerY );
        gp.moveTo( cornerX, cornerY - 3 );
        gp.lineTo( cornerX, cornerY + 3 );
        gp.moveTo( cornerX, cornerY );
        gp.lineTo( cornerX + sl, cornerY );
        gp.moveTo( cornerX + sl, cornerY - 3 );
        gp.lineTo( cornerX + sl, cornerY + 3 );

        g.draw( gp );

        return DrawingResult.NORMAL;
    }

    /**
     * A mouse listener that lets the user move the scale around
     */
    private class ScaleMover extends MouseInputAdapter {
        // True if the left mouse button was pressed over the scale in grab mode
        private boolean isActive = false;
        // Offset relative to the scale origin
        private double offsetX = 0, offsetY = 0;
        // True if the scale is currently being moved
        private boolean isDragging = false;
        // True if the mouse currently is over the scale line
        private boolean isOver = false;

        /**
         * Starts moving the scale when the left button is pressed over it in grab mode
         */
        @Override
        public void mousePressed( MouseEvent e ) {
            ClcMouseEvent cme = ClcMouseEvent.cast( e );
            // A drag starts only in grab mode, with the left button, over the line. mouseMoved
            // sets isOver and switches to grab mode.
            isActive = ( editor.getMouseMode() == MouseMode.GRAB_MODE && cme.getButton() == MouseEvent.BUTTON1 && isOver );

            if( !isActive )
                return;

            isDragging = true;

            double mx = cme.getDoubleX();
            double my = cme.getDoubleY();

            // Determine corner position
            double minX = editor.getHorizontalViewPosition();
            double minY = editor.getVerticalViewPosition();

            // Position relative to the visible area
            mx = mx - minX;
            my = my - minY;

            Point2D.Float corner = editor.getTreeLayoutModel().getScaleCorner();

            // Remembers where on the scale it was grabbed, so the scale does not jump to the
            // pointer when the drag starts.
            offsetX = mx - corner.x;
            offsetY = my - corner.y;

            // Consumed so other listeners, such as node handlers, do not act on this press.
            cme.consume();
        }

        /** {@inheritDoc} */
        @Override
        public void mouseClicked( MouseEvent e ) {
        }

        /**
         * Moves the scale
         */
        @Override
        public void mouseDragged( MouseEvent e ) {
            if( !isActive || !isDragging )
                return;

            ClcMouseEvent cme = ClcMouseEvent.cast( e );
            double mx = cme.getDoubleX();
            double my = cme.getDoubleY();

            // The new corner is set without clamping. The next draw pulls it back inside the view
            // edges.
            mx = mx - editor.getHorizontalViewPosition() - offsetX;
            my = my - editor.getVerticalViewPosition() - offsetY;

            editor.getTreeLayoutModel().setScaleCorner( (float)mx, (float)my );

            e.consume();
            repaint();
        }

        /** {@inheritDoc} */
        @Override
        public void mouseReleased( MouseEvent e ) {
            isActive = false;
            isDragging = false;
            repaint();
        }

        /** {@inheritDoc} */
        @Override
        public void mouseMoved( MouseEvent e ) {

            ClcMouseEvent cme = ClcMouseEvent.cast( e );

            double mx = cme.getDoubleX();
            double my = cme.getDoubleY();

            // Position relative to the visible area
            mx = mx - editor.getHorizontalViewPosition();
            my = my - editor.getVerticalViewPosition();

            Point2D.Float corner = editor.getTreeLayoutModel().getScaleCorner();

            mx -= corner.x;
            my -= corner.y;
            // The hit area runs from the corner to the line's right end, within 20 pixels
            // vertically. It counts only while the scale text is shown, so a hidden scale cannot
            // be grabbed.
            if( mx >= 0 && mx <= length * scaleX && Math.abs( my ) < 20 ) {
                isOver = stringNode.getParent() != null;
            } else {
                isOver = false;
            }

            if( isOver ) {
                // remove "over" indication from the other graphics objects, such as leaf nodes
                editor.getNodeListener().mouseLeavingNode();
                editor.setMouseMode( MouseMode.GRAB_MODE );
                e.consume();
            }

        }

    }
}
