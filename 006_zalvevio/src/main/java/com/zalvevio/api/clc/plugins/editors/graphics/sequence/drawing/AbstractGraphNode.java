/*
 * Draws a per-position numeric track along a sequence in one of three styles, chosen by the
 * provider's show mode: a filled line plot, a row of bars (box plot), or a horizontal
 * colour-gradient strip. internalDraw paints a light background for the two plot styles and picks
 * a sampling step from the horizontal scale. It then snaps the range to that step, clips, hands
 * off to one private drawer, and finishes with black top and bottom rules. Subclasses supply the
 * length, the min/max limits and the per-sample values, colours and aggregates. Values map to y
 * through (v-min)/(max-min), so the maximum limit sits at y=0 and the minimum at y=height.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderConstants;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderConstants.ShowMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.PlotInfoProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractGraphNode extends ScaledLetterBoxNode
{
    /**
     * Stroke width for the line and box plots; the box plot also pushes each bar top down by this
     * amount.
     */
    private static final float LINE_WIDTH = 0.5f;

    private final SequenceTypeCanvasRendererContext canvasRendererContext;
    private final PlotInfoProviderModel dataProvider;

    protected AbstractGraphNode( final SequenceTypeCanvasRendererContext canvasRendererContext,
                                 final PositionProvider letterPositionProvider,
                                 final PositionProvider linePositionProvider,
                                 final PlotInfoProviderModel dataProvider )
    {
        // The superclass gets a vertical extent of 0 to the provider's graph height as it is at
        // construction; the drawing code below re-reads the height from the provider on each call.
        super( letterPositionProvider, linePositionProvider, 0, dataProvider.getGraphHeight().getHeight() );
        this.canvasRendererContext = canvasRendererContext;
        this.dataProvider = dataProvider;
    }

    @Override
    protected DrawingResult internalDraw( final Graphics2D g2d, final boolean drawOutline, final DrawingLayer drawingLayer, final int start, final int end, final double offset )
    {
        // The superclass draws first, so everything plotted below is painted over its output.
        super.internalDraw( g2d, drawOutline, drawingLayer, start, end, offset );
        // An empty range plots nothing, but the superclass has still drawn its part.
        if( start == end ) {
            return DrawingResult.NORMAL;
        }

        // At this zoom the step below would be at least 10000 positions per sample, so only a
        // plain box is drawn.
        if( getScaleX() < 1e-4 ) {
            drawBox( g2d, start, end, offset );
            return DrawingResult.NORMAL;
        }

        final float height = dataProvider.getGraphHeight().getHeight();
        ShowMode mode = dataProvider.getShowMode();

        // A light gray backdrop covers the whole range for the two plot styles; colour mode covers
        // the area with its own strip instead.
        if( mode == ShowMode.MODE_LINE_PLOT || mode == ShowMode.MODE_BOX_PLOT ) {
            g2d.setStroke( new BasicStroke( 1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND ) );
            final GeneralPath gp = new GeneralPath();
            gp.moveTo( (float)( currentPositionProvider.getCoordinate( start, scaleX )-offset ), height );
            gp.lineTo( (float)( currentPositionProvider.getCoordinate( end, scaleX )-offset ), height );
            gp.lineTo( (float)( currentPositionProvider.getCoordinate( end, scaleX )-offset ), 0 );
            gp.lineTo( (float)( currentPositionProvider.getCoordinate( start, scaleX )-offset ), 0 );
            g2d.setColor( new Color( 0.9f, 0.9f, 0.9f ));
            g2d.fill( gp );
        }

        int step = 0;

        // The step is the number of positions per plotted sample. With outline about one sample
        // per unit of scale, otherwise five: at scaleX 0.05 outline gives ceil(20)=20 and
        // non-outline ceil(4)=4; at scaleX 1 or more both give 1.
        if( drawOutline ) {
            step = (int) Math.ceil( 1 / scaleX );
        } else {
            step = (int) Math.ceil( 0.2d / scaleX );
        }
        // Snaps the start down onto a multiple of step so samples fall on the same grid whatever
        // the visible range: start 13, step 4 gives 12/4*4=12. Start 0 with step 1 gives -1, hence
        // the clamp.
        int plotStart = (start-1)/step*step;
        if( plotStart < 0 ) {
            plotStart = 0;
        }
        // Rounds end up to a multiple of step (end 13, step 4 gives 16); if that reaches the
        // length, it backs off one step (length 16 gives 12), which can leave plotEnd below end.
        int plotEnd = end+step-1;
        plotEnd = plotEnd/step*step;
        if( plotEnd >= getLength() ) {
            plotEnd -= step;
        }

        // Clips to the node's horizontal span with a very tall vertical range, so plot parts
        // spilling past either end of the sequence are cut off.
        clip( g2d, offset );
        // With step 1 each sample is a single position, so no aggregates are used; otherwise the
        // provider's supported set decides whether the line plot draws min/avg/max bands.
        final Set<Aggregate> aggregates = step == 1 ? EnumSet.noneOf( Aggregate.class ) : dataProvider.getSupportedAggregates();
        if( mode == ShowMode.MODE_BOX_PLOT ) {
            drawBoxPlot( g2d, plotStart, plotEnd, offset, step );
        } else if( mode == ShowMode.MODE_LINE_PLOT ) {
            drawLinePlot( g2d, plotStart, plotEnd, offset, step, aggregates );
        } else if( mode == ShowMode.MODE_COLORS ) {
            drawColorPlot( g2d, plotStart, plotEnd, offset, step );
        }

        g2d.setColor( Color.BLACK );
        g2d.setStroke( new BasicStroke( 1 ) );
        // Two separate subpaths (moveTo between them) give just the top and bottom rules, with no
        // vertical edges.
        final GeneralPath gp = new GeneralPath();
        gp.moveTo( (float)( currentPositionProvider.getCoordinate( start, scaleX )-offset ), height );
        gp.lineTo( (float)( currentPositionProvider.getCoordinate( end, scaleX )-offset ), height );
        gp.moveTo( (float)( currentPositionProvider.getCoordinate( start, scaleX )-offset ), 0 );
        gp.lineTo( (float)( currentPositionProvider.getCoordinate( end, scaleX )-offset ), 0 );
        g2d.draw( gp );
        return DrawingResult.NORMAL;
    }

    /**
     * Each path starts on the baseline under the first sample, rises to every sample's y and drops
     * back to the baseline under end, so filling it shades the area under the curve. When the
     * aggregate set holds all of MINIMUM, AVERAGE and MAXIMUM, three such paths are built instead
     * of one.
     */
    private void drawLinePlot( final Graphics2D g2d, final int start, final int end, final double offset, final int step, Set<Aggregate> aggregates )
    {
        final float height = dataProvider.getGraphHeight().getHeight();
        Color bgColor = dataProvider.getGraphColor();
        g2d.setStroke( new BasicStroke( LINE_WIDTH, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND ) );
        final float min = getMinimumLimit();
        final float max = getMaximumLimit();
        final float diff = max-min;
        if( !aggregates.containsAll( EnumSet.of( Aggregate.MINIMUM, Aggregate.AVERAGE, Aggregate.MAXIMUM ) ) ) {
            final GeneralPath gp = new GeneralPath();
            gp.moveTo( (float)( currentPositionProvider.getCenterCoordinate( start, scaleX )-offset ), height );
            for( int i = start; i <= end; i += step ) {
                float v = getValueNoNan( i, step );
                // Example: min 0, max 10, v 7.5, height 40 gives v 0.75 and y 40*(1-0.75)=10.
                v = (v-min)/diff;
                final float y = height*( 1-v );
                gp.lineTo( (float)( currentPositionProvider.getCenterCoordinate( i, scaleX )-offset ), y );
            }
            gp.lineTo( (float)( currentPositionProvider.getCenterCoordinate( end, scaleX )-offset ), height );
            g2d.setColor( bgColor );
            g2d.fill( gp );
            g2d.setColor( Color.BLACK );
            g2d.draw( gp );
        } else {
            final GeneralPath minPath = new GeneralPath();
            final GeneralPath avgPath = new GeneralPath();
            final GeneralPath maxPath = new GeneralPath();
            minPath.moveTo( (float)( currentPositionProvider.getCenterCoordinate( start, scaleX )-offset ), height );
            avgPath.moveTo( (float)( currentPositionProvider.getCenterCoordinate( start, scaleX )-offset ), height );
            maxPath.moveTo( (float)( currentPositionProvider.getCenterCoordinate( start, scaleX )-offset ), height );
            Map<Aggregate,Float> values = new EnumMap<>( Aggregate.class );
            for( int i = start; i <= end; i += step ) {
                // Refills the same map for the positions from i up to i+step, so the three get
                // calls below rely on the override putting all three keys.
                getAggregateValuesNoNan( i, i+step, values );
                float minV = (values.get( Aggregate.MINIMUM )-min)/diff;
                float avgV = (values.get( Aggregate.AVERAGE )-min)/diff;
                float maxV = (values.get( Aggregate.MAXIMUM )-min)/diff;
                float minY = height*(1-minV);
                float avgY = height*(1-avgV);
                float maxY = height*(1-maxV);
                minPath.lineTo( (float)( currentPositionProvider.getCenterCoordinate( i, scaleX )-offset ), minY );
                avgPath.lineTo( (float)( currentPositionProvider.getCenterCoordinate( i, scaleX )-offset ), avgY );
                maxPath.lineTo( (float)( currentPositionProvider.getCenterCoordinate( i, scaleX )-offset ), maxY );
            }
            minPath.lineTo( (float)( currentPositionProvider.getCenterCoordinate( end, scaleX )-offset ), height );
            avgPath.lineTo( (float)( currentPositionProvider.getCenterCoordinate( end, scaleX )-offset ), height );
            maxPath.lineTo( (float)( currentPositionProvider.getCenterCoordinate( end, scaleX )-offset ), height );
            // The max area is filled brighter first and the min area goes on top in the base
            // colour, so the band between min and max shows brighter; the average is then drawn as
            // a gray line over both.
            g2d.setColor( bgColor.brighter() );
            g2d.fill( maxPath );
            g2d.setColor( bgColor );
            g2d.fill( minPath );
            g2d.setColor( Color.BLACK );
            g2d.draw( maxPath );
            g2d.draw( minPath );
            g2d.setColor( Color.GRAY );
            g2d.draw( avgPath );
        }
    }

    private void clip( final Graphics2D g2d, final double offset )
    {
        // Graphics2D.clip intersects with the current clip, so this can only narrow what is
        // already allowed.
        g2d.clip( new Rectangle2D.Double( -offset, -20000, currentPositionProvider.getEndCoordinate( scaleX ), 40000 ) );
    }

    private void drawColorPlot( final Graphics2D g2d, final int start, final int end, final double offset, final int step )
    {
        final float height = dataProvider.getGraphHeight().getHeight();
        final Object oldAntialiasing = g2d.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
        // Antialiasing is turned off so adjacent gradient rectangles meet without faint seams, and
        // it is restored to the saved hint at the end.
        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
        // Each rectangle spans from sample i's centre to the next sample's centre; the condition
        // stops before a sample whose successor would pass end.
        for( int i = start; i+step <= end; i += step ) {
            final float startX = (float)(currentPositionProvider.getCenterCoordinate( i, scaleX )-offset);
            final float endX = (float)(currentPositionProvider.getCenterCoordinate( i+step, scaleX )-offset);
            final Color startColor = getGraphColor( i, step );
            final Color endColor = getGraphColor( i+1, step );
            // For PDF output the gradient is built from 0.5-wide slices, each filled with a linear
            // mix taken at the slice midpoint. Example: startX 0, endX 2, first slice 0 to 0.5,
            // midpoint 0.25, frac=(2-0.25)/2=0.875, so 87.5% start colour.
            if( canvasRendererContext.isPdf() ) {
                //PDF output - don't use gradient paint:
                float[] startRgb = startColor.getColorComponents( null );
                float[] endRgb = endColor.getColorComponents( null );

                float xStep = 0.5f;
                for( float x = startX; x < endX; x+= xStep ) {
                    float x2 = x+xStep;
                    // The last slice is trimmed so it ends exactly at endX.
                    x2 = x2 > endX ? endX : x2;
                    final float frac = (endX-(x+x2)/2)/(endX-startX);
                    g2d.setColor( new Color( startRgb[0]*frac+endRgb[0]*(1-frac), startRgb[1]*frac+endRgb[1]*(1-frac), startRgb[2]*frac+endRgb[2]*(1-frac) ) );
                    final GeneralPath gp = new GeneralPath();
                    gp.moveTo( x, 0 );
                    gp.lineTo( x, height );
                    gp.lineTo( x2, height );
                    gp.lineTo( x2, 0 );
                    gp.closePath();
                    g2d.fill( gp );
                }
            } else {
                g2d.setPaint( new GradientPaint( startX, 0, startColor, endX, 0, endColor ) );
                final GeneralPath gp = new GeneralPath();
                gp.moveTo( startX, 0 );
                gp.lineTo( startX, height );
                gp.lineTo( endX, height );
                gp.lineTo( endX, 0 );
                gp.closePath();
                g2d.fill( gp );
            }
        }
        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, oldAntialiasing );
    }

    /**
     * Draws one bar per sample, from the value's y down to the baseline, inset by scaleX on each
     * side. NaN samples are skipped, and so are bars whose top, after the LINE_WIDTH shift, falls
     * below the baseline. Example: v equal to min gives y=height, then height+0.5, so the bar is
     * skipped.
     */
    private void drawBoxPlot( final Graphics2D g2d, final int start, final int end, final double offset, final int step )
    {
        final float height = dataProvider.getGraphHeight().getHeight();
        final Color bgColor = dataProvider.getGraphColor();
        g2d.setStroke( new BasicStroke( LINE_WIDTH ) );
        final float margin = (float) scaleX;
        final float min = getMinimumLimit();
        final float max = getMaximumLimit();
        for( int i = start; i <= end; i += step ) {
            float v = getValue( i, step );
            if( Float.isNaN( v ) ) {
                continue;
            }
            v = (v-min)/(max-min);
            float y = height*( 1-v );
            y = y+LINE_WIDTH;
            if( y > height ) {
                continue;
            }
            // The left edge uses the forward-direction coordinate of i and the right edge the
            // backward-direction coordinate of i+step, so the bar covers the step's positions
            // before the inset.
            final float startX = (float)( currentPositionProvider.getCoordinate( i, RenderPosition.DIRECTION_FORWARD, scaleX )-offset )+margin;
            final float endX = (float)( currentPositionProvider.getCoordinate( i+step, RenderPosition.DIRECTION_BACKWARD, scaleX )-offset )-margin;
            final GeneralPath gp = new GeneralPath();
            gp.moveTo( startX, y );
            gp.lineTo( endX, y );
            gp.lineTo( endX, height );
            gp.lineTo( startX, height );
            gp.closePath();
            g2d.setColor( bgColor );
            g2d.fill( gp );
            g2d.setColor( Color.BLACK );
            g2d.draw( gp );
        }
    }

    /**
     * Default NaN makes the box plot skip every sample unless a subclass overrides this.
     */
    protected float getValue( final int pos, final int step ) {
        return Float.NaN;
    }

    /**
     * Default is the midpoint of the limits, so the line plot becomes a flat line at half height.
     */
    protected float getValueNoNan( final int pos, final int step ) {
        return (getMinimumLimit()+getMaximumLimit())/2;
    }

    protected Color getGraphColor( final int pos, final int step ) {
        return Color.GRAY;
    }

    /**
     * Default makes the min-to-max band fill the full height, with the average line in the middle.
     */
    protected void getAggregateValuesNoNan( final int minPos, final int maxPos, final Map<Aggregate, Float> aggregates )
    {
        aggregates.put( Aggregate.MINIMUM, getMinimumLimit() );
        aggregates.put( Aggregate.AVERAGE, (getMinimumLimit()+getMaximumLimit())/2 );
        aggregates.put( Aggregate.MAXIMUM, getMaximumLimit() );
    }

    protected abstract int getLength();

    protected abstract float getMinimumLimit();

    protected abstract float getMaximumLimit();

    @Override
    protected final SequenceTypeEditorModel getEditorModel() {
        return canvasRendererContext.getEditorModel();
    }

    @Override
    protected final InfoProviderConstants.GraphHeight getGraphHeight() {
        return dataProvider.getGraphHeight();
    }

    @Override
    protected final String getMininumString() {
        return dataProvider.getFormattedValue( getMinimumLimit() );
    }

    @Override
    protected final String getMaximumString() {
        return dataProvider.getFormattedValue( getMaximumLimit() );
    }

    @Override
    protected final boolean showScale() {
        // The scale is shown unless the graph height is FLAT or the colour strip is shown, since
        // that strip draws no y axis.
        return dataProvider.getGraphHeight() != InfoProviderConstants.GraphHeight.FLAT && dataProvider.getShowMode() != InfoProviderConstants.ShowMode.MODE_COLORS;
    }

    @Override
    protected boolean isInside( final double x, final double y )
    {
        // A hit needs the superclass test and an x between 0 and the end coordinate of the
        // sequence.
        if( super.isInside( x, y ) && x >= 0 && x <= currentPositionProvider.getEndCoordinate( scaleX ) ) {
            return true;
        } else {
            return false;
        }
    }
}
