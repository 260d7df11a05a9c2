package com.zalvevio.api.clc.graphics.framework;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.border.Border;

/**
 * Lays out a grid of views, with one column per horizontal bounds and one row per vertical bounds.
 * Horizontal scroll bars go below the grid and vertical ones to its right.
 */
public class ClcScrollPaneLayout implements LayoutManager {

    public void removeLayoutComponent( Component comp ) {
    }

    public void addLayoutComponent( String name, Component comp ) {
    }

    public Dimension minimumLayoutSize( Container parent ) {
        // Fixed size, independent of the contents.
        return new Dimension( 80, 80 );
    }

    public Dimension preferredLayoutSize( Container parent ) {
        return new Dimension( 80, 80 );
    }

    public void layoutContainer( Container parent ) {

        // The parent must be a ClcScrollPane, and both bounds lists must be non-empty because the
        // first entries give the scroll bar thickness.
        ClcScrollPane csp = (ClcScrollPane) parent;
        List<ClcCanvasView> views = csp.getViews();

        List<ViewBounds> horizontal = csp.getHorizontalViewBounds();
        List<ViewBounds> vertical = csp.getVerticalViewBounds();

        double zoom = csp.getCanvas().getZoomFactor();

        int bheight = horizontal.get( 0 ).scrollBar.getPreferredSize().height;
        int bwidth = vertical.get( 0 ).scrollBar.getPreferredSize().width;

        int height = parent.getHeight();
        int width = parent.getWidth();

        int startx = 0;
        int starty = 0;
        Border b = ( (JComponent)parent ).getBorder();
        if ( b != null ) {
            Insets ins = b.getBorderInsets( parent );
            
            height -= ins.top + ins.bottom;
            width -= ins.left + ins.right;
            
            startx = ins.left;
            starty = ins.top;
        }

        // we have a simple algorithm whereby we decide which scrollbars to
        // show - it basically maximizes the space available for the views and
        // if there is room for them we just show the scroll bars
        boolean showHorizontalScrollBars = csp.isReserveSpaceForHorizontalScrollBars()
                || !isRoom( horizontal, width );
        boolean showVerticalScrollBars = csp.isReserveSpaceForVerticalScrollBars() || !isRoom( vertical, height );

        // one may now think if the other scroll bar arrangement will always fit
        // if the first one does as we get more room in the other dimension, but
        // if the reverse dimension is reserved for scroll bars, we may get
        // false guesses - therefore we need this additional test

        if ( !showHorizontalScrollBars && showVerticalScrollBars ) {
            showHorizontalScrollBars = isRoom( horizontal, width - bwidth );
        } else if ( showHorizontalScrollBars && !showVerticalScrollBars ) {
            showVerticalScrollBars = isRoom( vertical, height - bheight );
        }

        // Space used by the scroll bars is taken away from the views.
        if ( showHorizontalScrollBars )
            height -= bheight;
        if ( showVerticalScrollBars )
            width -= bwidth;

        int[] horizontalSizes = getSizes( horizontal, width );
        int[] verticalSizes = getSizes( vertical, height );

        // place the views
        placeViews( views, startx, starty, horizontalSizes, verticalSizes );

        // place the scrollbars
        // place scrollbar visibility, size and position
        placeScrollbars( horizontal, startx, horizontalSizes, starty + height, zoom, csp );
        placeScrollbars( vertical, starty, verticalSizes, startx + width, zoom, csp );

    }

    /**
     * True when the summed content sizes fit within w.
     */
    private boolean isRoom( List<ViewBounds> bs, int w ) {
        int size = 0;
        for ( ViewBounds b : bs )
            size += b.getSize();
        return size <= w;
    }

    /**
     * Views are consumed row by row, left to right. The list needs at least rows × columns
     * entries.
     */
    private void placeViews( List<ClcCanvasView> views, int startx, int starty, int[] widths, int[] heights ) {
        Iterator<ClcCanvasView> it = views.iterator();
        int y = starty;
        for ( int row = 0; row < heights.length; row++ ) {
            int x = startx;
            for ( int col = 0; col < widths.length; col++ ) {
                Component c = it.next();
                c.setBounds( x, y, widths[col], heights[row] );
                x += widths[col];
            }
            y += heights[row];
        }
    }

    /**
     * z is the fixed coordinate on the other axis: the y position of horizontal bars or the x
     * position of vertical ones.
     */
    private void placeScrollbars( List<ViewBounds> bs, int start, int[] sizes, int z, double zoom, ClcScrollPane csp ) {
        Iterator<ViewBounds> it = bs.iterator();
        int x = start;
        for ( int i = 0; i < sizes.length; i++ ) {
            ViewBounds b = it.next();
            // Saved before the model is reset so that the position can be restored afterwards.
            double position = b.getPosition();
            JScrollBar bar = b.scrollBar;
            // how much space do the contents need?
            double min = b.getSize();

            // for each scroll bar either show it or not
            bar.setVisible( min > sizes[i] );

            // if we show it, see how much space we are given
            double val = Math.min( min, sizes[i] );

            // The scroll bar model must be a DoubleBoundedRangeModel. Its range is 0 to the
            // content size, and the extent is the visible part.
            DoubleBoundedRangeModel model = (DoubleBoundedRangeModel) bar.getModel();  
            model.setDoubleRangeProperties( 0, val, min, false );

            // we now need to scale all our values to the zoom level at which
            // this scrollbar is controlling
            bar.setUnitIncrement( model.toInt( csp.getStepAmount() * zoom ) );
            // One step smaller than the visible extent, so block scrolling keeps an overlap, e.g.
            // 400 - 10 × 2 = 380.
            bar.setBlockIncrement( model.toInt( val - csp.getStepAmount() * zoom ) );

            // after zooming, we typically need to restore our positions as values
            // are typically scaled
            b.setPosition( position );

            if ( bar.getOrientation() == JScrollBar.HORIZONTAL ) {
                bar.setBounds( x, z, sizes[i], bar.getPreferredSize().height );
            } else {
                bar.setBounds( z, x, bar.getPreferredSize().width, sizes[i] );
            }

            // now update the bounds of the dragger, if any
            ViewBoundsDragger dragger = b.dragger;
            if ( dragger != null ) {
                dragger.setBounds();
            }

            // increment the position
            x += sizes[i];
        }
        // we do this last as we need all bounds for dragger settings, and they
        // should appear in the order the scroll bars appear in
        for ( ViewBounds b : bs ) {
            if ( b.dragger != null ) {
                b.dragger.setVisibility();
            }
        }
    }

    /**
     * Splits amount by weight. Each bounds takes round(weight / remaining weight × remaining
     * amount), and non-rubber bounds are capped at ceil of their size. For example, 300 pixels
     * with two weight-1 bounds of size 50 and 500 gives 50, then 250.
     */
    private int[] getSizes( List<ViewBounds> bs, int amount ) {

        // start assigning from the smaller sizes

        // sort so rubber bands go first
        List<ViewBounds> list = new ArrayList<ViewBounds>( bs );
        // Rubber bounds come first. The others follow in ascending size, so capped space passes to
        // larger bounds, and ties are broken by num.
        Collections.sort( list, new Comparator<ViewBounds>() {

            public int compare( ViewBounds b1, ViewBounds b2 ) {

                if ( b1.isRubber() && !b2.isRubber() ) {
                    return -1;
                }
                if ( b2.isRubber() && !b1.isRubber() ) {
                    return 1;
                }

                // so if this did not work out, we do regular comparison on absolute
                // sizes
                int res = Double.compare( b1.getSize(), b2.getSize() );

                if ( res != 0 )
                    return res;

                // if it is the same size, take the num comparison
                return b1.num - b2.num;
            }

        } );

        // the total of all weights - we assign on-the-fly by looking this up
        // before adding the weight of the current guy
        double total = 0;
        for( ViewBounds b: list ) total += b.getWeight();

        // Indexed by num, so nums must be distinct and lie between 0 and the number of bounds
        // minus 1.
        int[] array = new int[bs.size()];
        for ( ViewBounds b : list ) {

            // If the remaining weights are all zero, 0/0 gives NaN, which rounds to 0, so the
            // residue below takes the whole amount.
            int div = (int)Math.round( b.getWeight() / total * amount );

            // rubber bands take their whole share, other bounds are limited
            // to their size
            double min = b.isRubber() ? div : b.getSize();

            if ( div > min ) {
                div = (int)Math.ceil( min );
            }

            // tag it
            array[b.num] = div;

            // adjust sizes
            amount -= div;

            // adjust total
            total -= b.getWeight();
        }

        // to get a precise fit, we manually compensate the last bar with the
        // residue
        array[bs.size() - 1] += amount;

        return array;
    }
}
