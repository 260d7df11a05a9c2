/*
 * Draws a sequence's features as bands on a circular map, one ring segment per interval at a
 * radius that grows with the feature's rank, and also hit-tests mouse positions against those
 * bands and supplies their labels to a CircularLabelLayouter. Features are fetched through
 * getFeatureList and cached in featureList; internalDraw, getFeature and submitLabelInfo all fill
 * that cache on first use. Each feature's shapes are rebuilt by fillLists into the shared fillList
 * and drawList fields, which drawFeature and isInside read right after the call. Mouse events on
 * the node and on its labels are turned into calls on the FeatureListener, with a hovered label
 * taking precedence over the mouse position.
 */
package com.zalvevio.plugins.editors.graphics.circular.drawing;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.FeatureListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.FeatureMotionListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.FeatureOnSequence;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.FeatureInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeaturePositionMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.plugins.editors.graphics.circular.layout.CircularLabelInfo;
import com.zalvevio.plugins.editors.graphics.circular.layout.CircularLabelLayouter;
import com.zalvevio.plugins.editors.graphics.circular.layout.CircularLayoutConstants;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

import org.apache.batik.ext.awt.geom.ExtendedGeneralPath;

/**
 * Canvas node for the feature ring; angles come from PositionProvider coordinates mapped through
 * PI minus the coordinate, so a coordinate c lands on the unit point (sin c, -cos c) before
 * scaling by a radius.
 */
public class CircularFeatureNode extends ChildDrawingNode implements CircularLabelInfoSource {

    private final SequenceTypeCanvasRendererContext canvasRendererContext;
    private final Sequence sequence;
    private final PositionProvider positionProvider;
    private final FeatureInfoProvider featureProvider;
    private final FeatureStrandMode showMode;
    private final FeatureRenderSettings renderSettings;
    private final FeatureListener featureListener;

    /**
     * Cached features, null until first loaded; internalDraw reloads it on every pass when
     * rendering a selection.
     */
    private List<FeatureInfo> featureList = null;
    private List<CircularLabelInfo> labelInfoList = null;
    /**
     * Scratch shapes for the feature last passed to fillLists: fillList holds the filled bodies,
     * drawList holds those plus the connector lines, and both are replaced on every fillLists
     * call.
     */
    private List<Shape> fillList = null;
    private List<Shape> drawList = null;

    private final FeatureShowModel featureShowModel;
    /**
     * Set while the mouse is over one of this node's labels; getFeature then returns it without
     * hit-testing.
     */
    private FeatureInfo featureInfoFromLabel;


    public CircularFeatureNode(SequenceTypeCanvasRendererContext canvasRendererContext,
                               FeatureShowModel featureShowModel,
                               Sequence sequence,
                               PositionProvider positionProvider,
                               FeatureInfoProvider featureProvider,
                               FeatureStrandMode showMode,
                               FeatureRenderSettings frs,
                               FeatureListener featureListener
    ) {        
        this.canvasRendererContext = canvasRendererContext;
        this.featureShowModel = featureShowModel;
        this.sequence = sequence;
        this.positionProvider = positionProvider;
        this.featureProvider = featureProvider;
        this.showMode = showMode;
        this.renderSettings = frs;
        this.featureListener = featureListener;

        // No mouse handling is installed without a listener, so a node built with a null listener
        // is display-only.
        if (featureListener != null)
        {

            if (featureListener instanceof FeatureMotionListener) {

                // Motion tracking is added only for listeners that also implement
                // FeatureMotionListener.
                addMouseInputListener(new MouseInputAdapter() {

                    // Remembers the feature found on the last move, so a drag reports the feature
                    // it started over without hit-testing again.
                    FeatureInfo featureInfo = null;

                    public void mouseMoved( MouseEvent event)
                    {
                        featureInfo = getFeature( event);
                        ( ( FeatureMotionListener) featureListener).mouseMoved( sequence, featureInfo, event);
                    }

                    public void mouseDragged( MouseEvent event)
                    {
                        ( ( FeatureMotionListener) featureListener).mouseDragged( sequence, featureInfo, event);
                    }

                    // Leaving the node reports a move onto no feature, which lets the listener
                    // clear any hover state.
                    public void mouseExited( MouseEvent event)
                    {
                        featureInfo = null;
                        ( ( FeatureMotionListener) featureListener).mouseMoved( sequence, null, event);
                    }
                }
                );
            }

            addMouseListener( new MouseInputAdapter() {

                    public void mouseClicked( MouseEvent event)
                    {
                        FeatureInfo featureInfo = getFeature( event);
                        if( featureInfo != null)
                        {
                            featureListener.mouseClicked( sequence, featureInfo, event);
                        }
                    }

                    // Popups are checked on both press and release because isPopupTrigger is true
                    // on different events depending on the platform.
                    public void mousePressed(MouseEvent event) {

                        if (event.isPopupTrigger())
                        {
                            popup(event);
                        }
                    }

                    public void mouseReleased(MouseEvent event) {
                        if (event.isPopupTrigger())
                        {
                            popup(event);
                        }
                    }

                    private void popup(MouseEvent event) {

                        FeatureInfo featureInfo = getFeature( event);
                        if( featureInfo != null)
                        {
                            featureListener.popup( sequence, featureInfo, event);
                            // The event is consumed only when a feature was hit, so a popup over
                            // empty space stays available to other handlers.
                            event.consume();
                        }
                    }

                }
            );
        }

    }


    /**
     * Package-level shortcut that takes the FeatureShowModel from the context's editor model.
     */
    CircularFeatureNode(SequenceTypeCanvasRendererContext canvasRendererContext,
                        Sequence sequence,
                        PositionProvider positionProvider,
                        FeatureInfoProvider featureProvider,
                        FeatureStrandMode showMode,
                        FeatureRenderSettings frs,
                        FeatureListener featureListener
    ) {
        this(    canvasRendererContext,
            canvasRendererContext.getEditorModel().getFeatureShowModel(),
            sequence,
            positionProvider,
            featureProvider,
            showMode,
            frs,
            featureListener);

    }


    // Implementation..............................................................................

    private FeatureInfo getFeature(MouseEvent event) {

        // A hovered label wins over the pointer position, so clicks and popups while over a label
        // go to that label's feature.
        if (featureInfoFromLabel != null) {
            return featureInfoFromLabel;
        }

        if( featureList == null )
        {
            featureList = getFeatureList();
            if (featureList == null)
            {
                return null;
            }
        }

        // Requires the event to be a ClcMouseEvent, whose double coordinates are in the same space
        // as the built shapes.
        double x = ((ClcMouseEvent) event).getDoubleX();
        double y = ((ClcMouseEvent) event).getDoubleY();

        for( int i = featureList.size() - 1; i >= 0; i--) //we check the highest rank first if they are overlaping.
        {
            FeatureInfo fi = ( FeatureInfo) featureList.get( i);
            if( isInside( x, y, fi))
            {
                return fi;
            }
        }
        return null;
    }

    /**
     * Draws every feature, but holds back the highlighted one and paints it after the loop so its
     * halo lies on top of its neighbours.
     */
    protected DrawingResult internalDraw(Graphics2D g2d,
                                         boolean drawOutline,
                                         DrawingLayer drawingLayer,
                                         double minX, double maxX,
                                         double minY, double maxY) {

        
        // In selection mode the list is fetched afresh on each draw instead of reusing the cache.
        if (featureList == null || renderSettings.isSelection) {

            featureList = getFeatureList();
            if (featureList == null)
            {
                return DrawingResult.NORMAL;
            }
        }

        boolean oldGradient = renderSettings.gradient;
        // PDF output skips the selection overlay entirely and turns off gradients for this pass;
        // the early return happens before gradient is touched, so there is nothing to restore.
        if (canvasRendererContext.isPdf()) {
            if( renderSettings.isSelection) {
                return DrawingResult.NORMAL;
            }
            renderSettings.gradient = false;
        }

        g2d.setFont( canvasRendererContext.getEditorModel().getTextLayoutModel().getFont());

        Object highlighted = canvasRendererContext.getHighlightedObject();

        boolean highlightForSure = false;
        // When a selection overlay is drawn while a SequenceSelection is highlighted, every
        // feature takes the highlighted branch, so highlightedInfo ends as the list's last entry.
        if( renderSettings.isSelection && highlighted instanceof SequenceSelection)
        {
            highlightForSure = true;
        }

        FeatureInfo highlightedInfo = null;
        for (FeatureInfo featureInfo : featureList)
        {
            // Each feature is prepared before the highlight test, including the one held back for
            // later.
            featureInfo.prepareForRendering(canvasRendererContext);
            if( highlightForSure ||
                (highlighted instanceof FeatureOnSequence && featureInfo.feature == ((FeatureOnSequence) highlighted).feature))
            {
                highlightedInfo = featureInfo;
            }
            else
            {
                drawFeature( g2d, featureInfo, drawOutline, false);
            }
        }

        if( highlightedInfo != null)
        {
            drawFeature( g2d, highlightedInfo, drawOutline, true);
        }

        // gradient lives on the shared settings object, so the PDF override is undone here.
        renderSettings.gradient = oldGradient;

        return DrawingResult.NORMAL;
    }

    /**
     * Rebuilds the feature's shapes and tests a 2 by 2 box centred on the point, which gives about
     * one unit of tolerance around thin outlines.
     */
    private boolean isInside(double x, double y, FeatureInfo featureInfo)
    {
        fillLists( featureInfo);
        for (Shape shape : fillList) {
            if( shape.intersects( x - 1, y - 1, 2, 2))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns null for an empty sequence or a zero scale, and every caller treats null as nothing
     * to draw.
     */
    private List<FeatureInfo> getFeatureList()
    {

        int len = sequence.getLength();
        if (len == 0)
        {
            return null;
        }

        // The detail scale passed to the provider grows with scaleX and shrinks with sequence
        // length, capped at 1.0; for example scaleX 2 and end position 1000 give 63*2/1000 =
        // 0.126.
        double scale = 63*scaleX/ positionProvider.getEndPosition().position;
        if( scale > 1.0)
        {
            scale = 1.0;
        }

        if( scale == 0)
        {
            return null;
        }


        return featureProvider.getFeatures(featureShowModel, showMode, 0,len,scale);

    }


    /**
     * Fills and outlines one feature; highLight adds a translucent blue halo drawn under the
     * normal fill.
     */
    private void drawFeature(Graphics2D g2d,FeatureInfo featureInfo, boolean drawOutline, boolean highLight)
    {
        // Linearizes the region against the sequence length and writes it back into the feature,
        // so fillLists and later calls see the same region.
        featureInfo.region = RegionTools.getLinearized( featureInfo.region, sequence.getLength());

        Region region = featureInfo.region;

        int start = region.getFirstPos().getMin();
        int end = region.getLastPos().getMax();

        // Angles for the whole feature, built the same way as in drawFeatureShape; after the
        // adjustment below, a1 - a2 is the positive sweep from start to end.
        double a1 = positionProvider.getCoordinate( start, 1.0)*0.9999 + 0.00005;
        a1 = Math.PI - a1;
        double a2 = positionProvider.getCoordinate( end, 1.0)*0.9999 + 0.00005;
        a2 = Math.PI - a2;
        // Position increases as the angle decreases, so a larger a2 means the feature wraps past
        // the origin, and 2*PI is taken off to keep the sweep positive.
        if( a2 > a1)
        {
            a2 -= 2*Math.PI;
        }

        fillLists(featureInfo); 

        if( highLight)
        {

            // The halo strokes the outlines of all intervals and connectors as one path.
            GeneralPath gp = new GeneralPath();
            for (Shape shape : drawList) {
                gp.append(shape, false);
            }

            // Three strokes of widths 4, 3 and 2 at alpha 0.2 overlap, so the colour builds up
            // toward the centre of the halo.
            g2d.setColor(new Color( 0, 0, 1, 0.2f));
            g2d.setStroke( new BasicStroke( 4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2d.draw(gp);
            g2d.setStroke( new BasicStroke( 3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2d.draw(gp);
            g2d.setStroke( new BasicStroke( 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2d.draw(gp);
        }

        g2d.setStroke( new BasicStroke( 1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2.7f));

        // Centre radius of the band, the same value drawFeatureShape uses for rc.
        float rc = (float) scaleX*100.0f + (float) getOffsetY(featureInfo);

        // Gradient fill is used only when gradients are on and this is not an outline-only pass;
        // otherwise the band gets one flat colour.
        if (renderSettings.gradient && !drawOutline)
        {
            Color c = featureInfo.color;
            float[] rgb1 = getColor(c.brighter()).getColorComponents(null);
            float[] rgb2 = getColor(c.darker()).getColorComponents(null);
            // draw final graphic

            Object aa = g2d.getRenderingHint( RenderingHints.KEY_ANTIALIASING);
            // Antialiasing is turned off while filling the clipped wedges, and the old hint is
            // restored afterwards.
            g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

            // The sweep is cut into sections of at most PI/4 radians; a half-circle sweep of PI
            // gives 4 sections, each with its own linear gradient.
            int sections = (int)Math.ceil( ( a1 - a2)/( Math.PI/4.0));

            Shape savedClip = g2d.getClip();
            for( int i = 0; i < sections; i++)
            {
                float fs = ( float) i/( float) sections;
                float fe = ( float) ( i + 1)/( float) sections;

                // Section colours are interpolated between the brighter and darker shades of the
                // feature colour, so the gradient runs from start to end across all sections.
                Color cs = new Color( rgb1[0] + ( rgb2[0] - rgb1[0])*fs, rgb1[1] + ( rgb2[1] - rgb1[1])*fs, rgb1[2] + ( rgb2[2] - rgb1[2])*fs);
                Color ce = new Color( rgb1[0] + ( rgb2[0] - rgb1[0])*fe, rgb1[1] + ( rgb2[1] - rgb1[1])*fe, rgb1[2] + ( rgb2[2] - rgb1[2])*fe);

                double as = a1 + ( a2 - a1)*fs;
                double ae = a1 + ( a2 - a1)*fe;

                float xs = getX( as);
                float ys = getY( as);
                float xe = getX( ae);
                float ye = getY( ae);

                // Each section is clipped to a triangle from the origin out to radius 1.5*rc at
                // the section's two boundary angles, so each section's gradient paints only its
                // own wedge of the band.
                ExtendedGeneralPath clip = new ExtendedGeneralPath();
                clip.moveTo(0,0);
                clip.lineTo( xs*rc*1.5f, ys*rc*1.5f);
                clip.lineTo( xe*rc*1.5f, ye*rc*1.5f);
                g2d.clip(clip);

                g2d.setPaint( new GradientPaint( xs*rc, ys*rc, cs, xe*rc, ye*rc, ce));
                for (Shape shape : fillList) {
                    g2d.fill(shape);
                }

                // The saved clip is restored after each section, because g2d.clip intersects with
                // the current clip and would otherwise shrink with every section.
                g2d.setClip( savedClip);
            }

            g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, aa);
        }
        else
        {
            g2d.setColor(getColor(featureInfo.color));
            for (Shape shape : fillList) {
                g2d.fill(shape);
            }
        }

        // In selection mode the outlines use the selection frame colour instead of black.
        if( renderSettings.isSelection) {
            g2d.setColor(SelectionTools.getSelectionFrameColor( canvasRendererContext));
        }
        else
        {
            g2d.setColor(Color.BLACK);
        }

        for (Shape shape : drawList) {
            g2d.draw( shape);
        }

    }


    /**
     * Builds fillList and drawList for one feature by walking its intervals in order; lastPos
     * stays -1 only for the first interval.
     */
    private void fillLists(final FeatureInfo featureInfo)
    {
        fillList = new ArrayList<Shape>();
        drawList = new ArrayList<Shape>();

        int lastPos = -1;

        // A feature without a region fails here with a NullPointerException carrying a message.
        if( featureInfo.region == null){
            throw new NullPointerException("null feature info region");
        }

        Iterator<Interval> it = featureInfo.region.getIntervalIterator();
        while( it.hasNext())
        {
            Interval interval = it.next();

            boolean drawArrow = false;
            // With arrow ends, a minus-strand feature gets its arrow on the first interval and any
            // other strand gets it on the last, so the tip always sits at the feature's leading
            // end.
            if( renderSettings.frontEndType == FeatureRenderSettings.ARROW_END)
            {
                if( featureInfo.region.getStrand() == Region.STRAND_MINUS)
                {
                    if( lastPos == -1)
                    {
                        drawArrow = true;
                    }
                }
                else
                {
                    if( !it.hasNext())
                    {
                        drawArrow = true;
                    }
                }
            }
            drawFeatureShape( featureInfo, interval.getFirstPos().getMin(), interval.getLastPos().getMax(), drawArrow);

            if( lastPos != -1)
            {
                // Connectors join the end of the previous interval to the start of the current one
                // and go only into drawList, so they are outlined but never filled or hit-tested.
                if( renderSettings.connect)
                {
                    drawConnect( featureInfo, lastPos, interval.getFirstPos().getMin());
                }
            }

            lastPos = interval.getLastPos().getMax();
        }

        // The filled bodies are added last, so drawList outlines both the bodies and the
        // connectors.
        drawList.addAll( fillList);
    }


    /**
     * Builds one interval as a closed path in the band between inner radius r1 and outer radius
     * r2, with three shapes depending on its arc length at the centre radius.
     */
    private void drawFeatureShape(final FeatureInfo featureInfo, int start, int end, boolean drawArrow)
    {

        ExtendedGeneralPath gp = new ExtendedGeneralPath();

        double a1 = positionProvider.getCoordinate( start, 1.0)*0.9999 + 0.00005;
        a1 = Math.PI -a1;
        double a2 = positionProvider.getCoordinate( end, 1.0)*0.9999 + 0.00005;
        a2 = Math.PI -a2;

        float x1,y1,x2,y2;
        float r1, r2, rc;
        float len, aa;

        x1 = getX( a1);
        y1 = getY( a1);
        x2 = getX( a2);
        y2 = getY( a2);

        rc = (float) scaleX*100.0f + (float) getOffsetY(featureInfo);
        r1 = rc - renderSettings.halfWidth;
        r2 = rc + renderSettings.halfWidth;
        // Arc length along the centre line; with rc 100 and a 0.01 radian span it is 1.0.
        len = ( float) Math.abs( a2 - a1)*rc;

        if( len < 0.2)
        {
            // very short intervals are drawn as a quadrilateral instead of arcs
            gp.moveTo(x1*r1,y1*r1);
            gp.lineTo( x2*r1, y2*r1);
            gp.lineTo( x2*r2, y2*r2);
            gp.lineTo( x1*r2, y1*r2);
            gp.closePath();
        }
        else if( !drawArrow || (len < 5))
        {
            gp.moveTo( x1*r1, y1*r1);
            // Because both radii are equal the rotation argument has no effect on the arc; the
            // large-arc flag is set when the span is over PI.
            gp.arcTo( r1, r1, ( float) ( a2 - a1), a1 - a2 > Math.PI, true, x2*r1, y2*r1);
            gp.lineTo(x2*r2,y2*r2);
            gp.arcTo( r2, r2, ( float) ( a2 - a1), a1 - a2 > Math.PI, false, x1*r2, y1*r2);
            gp.closePath();

        }
        else
        {
            // Angular length of the arrow head; for example arrowDist 3, halfWidth 5 and rc 100
            // give 0.08 radians, capped below at the interval's own span.
            aa = ( renderSettings.arrowDist + renderSettings.halfWidth)/rc;

            if( Math.abs( a2 - a1) < aa)
            {
                aa = ( float) Math.abs( a2 - a1 );
            }

            // A minus-strand head points at the start angle a1, with its base at a1 - aa toward
            // the end; the outline goes out along the outer arc, flares out by arrowDist to the
            // tip on the centre line, and returns along the inner arc.
            if( featureInfo.region.getStrand() == Region.STRAND_MINUS)
            {
                float xa = getX( a1 - aa);
                float ya = getY( a1 - aa);

                gp.moveTo(x2*r2,y2*r2);
                gp.arcTo( r2, r2, ( float) ( a2 - a1), a1 - a2 - aa > Math.PI, false, xa*r2, ya*r2);
                gp.lineTo( xa*( r2 + renderSettings.arrowDist), ya*( r2 + renderSettings.arrowDist));
                gp.lineTo(x1*rc,y1*rc);

                gp.lineTo( xa*( r1 - renderSettings.arrowDist), ya*( r1 - renderSettings.arrowDist));
                gp.lineTo( xa*r1, ya*r1);
                gp.arcTo( r1, r1, ( float) ( a2 - a1), a1 - a2 - aa > Math.PI, true, x2*r1, y2*r1);

                gp.closePath();
            }
            else
            {
                // Other strands mirror this: the base sits at a2 + aa toward the start and the tip
                // is at the end angle a2 on the centre line.
                float xa = getX( a2 + aa);
                float ya = getY( a2 + aa);

                gp.moveTo(x1*r1,y1*r1);
                gp.arcTo( r1, r1, ( float) ( a2 - a1), a1 - a2 - aa > Math.PI, true, xa*r1, ya*r1);
                gp.lineTo( xa*( r1 - renderSettings.arrowDist), ya*( r1 - renderSettings.arrowDist));
                gp.lineTo(x2*rc,y2*rc);

                gp.lineTo( xa*( r2 + renderSettings.arrowDist), ya*( r2 + renderSettings.arrowDist));
                gp.lineTo( xa*r2, ya*r2);
                gp.arcTo( r2, r2, ( float) ( a2 - a1), a1 - a2 - aa > Math.PI, false, x1*r2, y1*r2);

                gp.closePath();
            }

        }

        fillList.add( gp);

    }


    /**
     * Builds the line between two intervals just outside the band's outer edge r2, rising to r3 =
     * r2 + topDist in the middle.
     */
    private void drawConnect( final FeatureInfo featureInfo, int start, int end)
    {
        ExtendedGeneralPath gp = new ExtendedGeneralPath();

        double a1 = positionProvider.getCoordinate( start, 1.0)*0.9999 + 0.00005;
        a1 = Math.PI -a1;
        float x1,y1,x2,y2,xc,yc;
        float r2, r3;

        x1 = getX( a1);
        y1 = getY( a1);

        double a2 = positionProvider.getCoordinate( end, 1.0)*0.9999+ 0.00005;
        a2 = Math.PI - a2;

        x2 = getX( a2);
        y2 = getY( a2);


        // a2 is moved below a1 so the pair always runs in the direction of increasing position.
        if( a1 < a2)
        {
            a2 -= 2*Math.PI;
        }

        r2 = ( float) scaleX*100.0f + renderSettings.halfWidth + (float) getOffsetY(featureInfo);
        r3 = r2 + renderSettings.topDist;

        // d is the smaller angular gap between the two points, at most PI.
        double d = Math.abs( a1 - a2);
        if( d > Math.PI)
        {
            d = 2 * Math.PI - d;
        }

        // A straight line from radius r2 to r3 clears the r2 circle only while the half-gap is
        // within acos(r2/r3); with r2 100 and r3 110 that allows gaps up to about 0.86 radians,
        // and wider gaps fall back to an arc along r2.
        if( 2*Math.acos( r2/r3) >= d)
        {
            double avg = ( a1 + a2)/2;
            // If the plain average lies more than PI/2 from a1, the gap is wider than PI, and the
            // average is turned by PI so the peak lands on the other side of the circle.
            if (Math.abs(avg-a1) > Math.PI/2) {
                if (a1 > avg) {
                    avg += Math.PI;

                } else {
                    avg -= Math.PI;
                }
            }
            xc = ( float) getX( avg);
            yc = ( float) getY( avg);
            gp.moveTo(x1*r2,y1*r2);
            gp.lineTo( xc*r3, yc*r3);
            gp.lineTo(x2*r2,y2*r2);
        }
        else
        {
            gp.moveTo(x1*r2,y1*r2);
            gp.arcTo(r2,r2, 0, a1 - a2 > Math.PI, true, x2*r2, y2*r2);
        }

        drawList.add( gp);
    }



    private float getX( double angle) {
        return ( float) Math.sin( angle);
    }

    private float getY( double angle) {
        return ( float) Math.cos( angle);
    }

    /**
     * Radial offset of a band from the base radius; (1 - 0.7^rank) is 0 at rank 0, 0.3 at rank 1
     * and 0.51 at rank 2, approaching FEATURE_OFFSET_FACTOR times the spread offset as rank grows.
     */
    private double getOffsetY(FeatureInfo featureInfo) {

        int rank = featureInfo.rank;
        double offset = ( 1.0 - Math.exp( rank*Math.log( 0.7)))*
                CircularLayoutConstants.FEATURE_OFFSET_FACTOR*renderSettings.spread.getOffset();

        // Positions that come after ON_SEQUENCE in enum order push every band out a further 15
        // units.
        if( FeaturePositionMode.ON_SEQUENCE.compareTo( renderSettings.position) < 0)
        {
            offset += 15.0;
        }

        boolean drawMinus = false;
        if( drawMinus)
        {
            offset = -offset;
        }

        return offset;
    }

    /**
     * A transparency below 1.0 replaces the colour's alpha with that value; at 1.0 or more the
     * colour is returned as is.
     */
    private Color getColor(Color color)
    {
        if( renderSettings.transparency < 1.0)
        {
            float rgb[] = color.getRGBColorComponents( null);
            color = new Color( rgb[0], rgb[1], rgb[2], renderSettings.transparency);
        }

        return color;
    }


    // CircularLabelInfoSource implementation...........................................

    public void submitLabelInfo( final CircularLabelLayouter labelLayouter)
    {

        // With names switched off no labels are submitted at all.
        if (renderSettings.nameMode == FeatureNameMode.NONE)
        {
            return;
        }


        // The label list is built in the same step that first loads featureList, and then reused
        // on later calls.
        if( featureList == null )
        {
            featureList = getFeatureList();
            if (featureList == null)
            {
                return;
            }
            labelInfoList = new ArrayList<CircularLabelInfo>( featureList.size());
            for (FeatureInfo featureInfo : featureList)
            {
                // Entries without a feature get no label.
                if (featureInfo.feature == null)
                {
                    continue;
                }

                int startPos, endPos;

                if( featureInfo.feature.getRegion().getStrand() == Region.STRAND_MINUS)
                {
                    startPos = featureInfo.feature.getRegion().getIntervalAt( 0).getLastPos().getMax();
                    endPos = featureInfo.feature.getRegion().getIntervalAt( 0).getFirstPos().getMin();
                }
                else
                {
                    startPos = featureInfo.feature.getRegion().getIntervalAt( 0).getFirstPos().getMin();
                    endPos = featureInfo.feature.getRegion().getIntervalAt( 0).getLastPos().getMax();
                }

                // Labels are anchored at the middle of the feature's first interval only.
                int pos = ( startPos + endPos)/2;
                // The label angle is PI/2 minus the centre coordinate, raised once by 2*PI when
                // negative; for example a centre coordinate of 2 gives about -0.43, stored as
                // about 5.85.
                double angle = Math.PI/2 - positionProvider.getCenterCoordinate( pos, 1.0);

                if( angle < 0)
                {
                    angle += 2*Math.PI;
                }

                // Names are cut to 35 characters, and the radial offset points at the outer edge
                // of the feature's band.
                CircularLabelInfo labelInfo = new CircularLabelInfo(
                        new FeatureOnSequence( sequence, featureInfo.feature),
                        featureInfo,
                        StringTools.truncate(featureInfo.feature.getName(), 35),
                        getPaleColor( featureInfo),
                        null,
                        canvasRendererContext.getEditorModel().getTextLayoutModel().getFont(),
                        angle,
                        getOffsetY(featureInfo) + renderSettings.halfWidth
                );
                labelInfoList.add( labelInfo);
            }
        }
        for( Iterator<CircularLabelInfo> i = labelInfoList.iterator(); i.hasNext();)
        {
            CircularLabelInfo info = i.next();
            labelLayouter.add( info);
        }

    }

    /**
     * Blends each channel 70 percent toward white and keeps alpha, so pure red (1, 0, 0) becomes
     * (1, 0.7, 0.7).
     */
    private java.awt.Color getPaleColor( FeatureInfo info)
    {
        float[] rgba = info.color.getRGBComponents( null);
        return new Color( 0.7f + 0.3f * rgba[0], 0.7f + 0.3f * rgba[1], 0.7f + 0.3f * rgba[2], rgba[3]);
    }

    public void mouseClickedOnLabel( CircularLabelInfo info, MouseEvent e)
    {
        if( info.getInfo() instanceof FeatureInfo)
        {
            featureListener.mouseClicked( sequence, ( FeatureInfo) info.getInfo(), e);
        }

    }

    /**
     * Clearing featureInfoFromLabel hands hit-testing back to the pointer position.
     */
    public void mouseExitedLabel( CircularLabelInfo info, MouseEvent e)
    {
        if (featureListener instanceof FeatureMotionListener) {
            featureInfoFromLabel = null;
            ( ( FeatureMotionListener) featureListener).mouseMoved( sequence, null, e);
        }

    }

    /**
     * Entering a label pins its feature for getFeature, so node clicks and popups while over the
     * label refer to it.
     */
    public void mouseEnteredLabel( CircularLabelInfo info, MouseEvent e)
    {
        if( info.getInfo() instanceof FeatureInfo && featureListener instanceof FeatureMotionListener)
        {
            featureInfoFromLabel = ( FeatureInfo) info.getInfo();
            ( ( FeatureMotionListener) featureListener).mouseMoved( sequence, ( FeatureInfo) info.getInfo(), e);
        }

    }

    /**
     * Popups on a label go to the listener without the consume step used for node popups.
     */
    public void popupInvokedOnLabel( CircularLabelInfo info, MouseEvent e)
    {
        if( info.getInfo() instanceof FeatureInfo)
        {
            featureListener.popup( sequence, ( FeatureInfo) info.getInfo(), e);
        }
    }

}
