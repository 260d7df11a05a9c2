/*
 * Draws a bar chart of a limited data provider's value at each position over a grey band 30 pixels
 * high. Bars rise from the bottom and are scaled between the provider's minimum and maximum
 * limits. They are filled green where the provider reports valid and dark red where it does not.
 * While walking positions it records x-intervals of the provider's region type. It then draws
 * dashed guide lines over each interval: special bounds for inner primer and forward TaqMan probe
 * regions, the provider's minimum and maximum elsewhere. A factory-built mouse listener is
 * attached at construction and removed in cleanup, and setHighlight with setCurrentPosition picks
 * one bar to ring in blue.
 */
package com.zalvevio.gene.editors.primer.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.gene.editors.primer.PrimerCanvasRendererContext;
import com.zalvevio.gene.editors.primer.PrimerInfoProviderFactory;
import com.zalvevio.gene.editors.primer.info.LimitedDataProvider;
import com.zalvevio.gene.editors.primer.info.SpecialLimitedDataProvider;
import com.zalvevio.gene.editors.primer.info.StrandDataProvider;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.MouseInputListener;

/**
 * Class that is responsible for drawing of reverse/forward primer graphs
 */
public class PrimerGraphNode extends AbstractPrimerNode {

    private final PrimerCanvasRendererContext canvasRendererContext;
    private LimitedDataProvider dataProvider;
    private static final float LINE_WIDTH = 0.5f;
    private int length;
    private boolean highLight = false;
    private int curPos = -1;
    private MouseInputListener mouseInputListener;

    @Override
    public void cleanup() {
        super.cleanup();
        this.removeMouseInputListener(mouseInputListener);
    }

    public PrimerGraphNode(PositionProvider letterPositionProvider, 
            PositionProvider linePositionProvider, 
            StrandDataProvider strandProvider, 
            PrimerCanvasRendererContext canvasRendererContext, 
            LimitedDataProvider dataProvider, int length, 
            PrimerInfoProviderFactory primerInfoProviderFactory) {

        // The node's vertical range of 0 to 30 matches the height of the drawn band.
        super(canvasRendererContext.getApplicationContext(), letterPositionProvider, linePositionProvider, strandProvider, 0, 30);
        this.canvasRendererContext = canvasRendererContext;
        this.dataProvider = dataProvider;
        this.length = length;
        mouseInputListener = primerInfoProviderFactory.createPrimerGraphNodeMouseInputListener(this,canvasRendererContext, dataProvider, strandProvider, length, decimalFormat);
        this.addMouseInputListener(mouseInputListener);

    }
    
    public void setHighlight(boolean highlight) {
        this.highLight = highlight;
    }

    public void setCurrentPosition(int currentPosition) {
        this.curPos = currentPosition;
    }

    /**
     * Start and end x of one region-type interval, kept for the dashed guide lines drawn after the
     * bars.
     */
    private class DoubleFloat {

        float f1, f2;

        public DoubleFloat(float f1, float f2) {
            this.f1 = f1;
            this.f2 = f2;
        }
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, int start, int end, double xoffset) {
        // Below a horizontal scale of 0.2, or without a provider or its data, only the plain box
        // is drawn.
        if (scaleX < 0.2 || dataProvider == null || !dataProvider.isDataAvailable()) {
            drawBox(g2d, start, end, xoffset);
            return DrawingResult.NORMAL;
        }
        final float height = 30;

        // Make paint backGround
        GeneralPath gp = new GeneralPath();
        // A light grey rectangle from y 0 to 30 across the visible range forms the chart
        // background.
        gp.moveTo((float) (currentPositionProvider.getCoordinate(start, scaleX) - xoffset), height);
        gp.lineTo((float) (currentPositionProvider.getCoordinate(end, scaleX) - xoffset), height);
        gp.lineTo((float) (currentPositionProvider.getCoordinate(end, scaleX) - xoffset), 0);
        gp.lineTo((float) (currentPositionProvider.getCoordinate(start, scaleX) - xoffset), 0);
        g2d.setColor(new Color(.9f, .9f, .9f));
        g2d.fill(gp);

        Sequence sequence = canvasRendererContext.getSequence();
        // The limits fix the chart's vertical scale, while getMinimum and getMaximum below give
        // the values for the guide lines.
        final float minLimit = (float) dataProvider.getMinimumLimit(sequence);
        final float maxLimit = (float) dataProvider.getMaximumLimit(sequence);

        final float minValue = (float) dataProvider.getMinimum();
        final float maxValue = (float) dataProvider.getMaximum();


        // Each bar is inset by scaleX on both sides, leaving a gap between neighbouring bars.
        float margin = (float) (scaleX);

        Color graphColor = new Color(100, 255, 100);
        Color boxColor = Color.BLACK;
        Color paleGraphColor = new Color(180, 0, 0);
        Color paleBoxColor = Color.BLACK;

        List<DoubleFloat> specialInterval = new ArrayList<DoubleFloat>();
        List<DoubleFloat> normalInterval = new ArrayList<DoubleFloat>();



        String oldType = null;

        float tmpSpecialFloat = -1;
        float tmpCoveredFloat = -1;

        g2d.setStroke(new BasicStroke(LINE_WIDTH));

        for (int i = start; i < end; i++) {

            // The state is computed before the type tracking, but it is only acted on after that
            // tracking, so irrelevant positions still open and close intervals.
            int state = getState(strandProvider, dataProvider, sequence, i, length);

            final float value = (float) dataProvider.getValue(sequence, i, length);
            // drawValue maps the maximum limit to 0 and the minimum limit to 1. For example,
            // limits 40..60 and a value of 55 give 1 - 15/20 = 0.25, so the bar top lands at y =
            // 30 * 0.25 = 7.5 and the bar reaches down to y 30.
            final float drawValue = 1 - (value - minLimit) / (maxLimit - minLimit);

            // Make path
            gp = new GeneralPath();

            // The forward edge of position i and the backward edge of i + 1 bound the cell for i,
            // before the margin inset is applied.
            final float startX = (float) (currentPositionProvider.getCoordinate(i, RenderPosition.DIRECTION_FORWARD, scaleX) - xoffset) + margin;
            final float endX = (float) (currentPositionProvider.getCoordinate(i + 1, RenderPosition.DIRECTION_BACKWARD, scaleX) - xoffset) - margin;

            String type = dataProvider.getType(sequence, i, length);
            // With no current type, a non-null type opens an interval at this x. Inner primer and
            // forward TaqMan probe types record their start in tmpSpecialFloat; all other types
            // record it in tmpCoveredFloat.
            if (oldType == null) {
                if (type != null) {
                    boolean isInner = 
                            "Forward inner primer region".equals(type) || 
                            "Reverse inner primer region".equals(type) ||
                            "Forward TaqMan probe region".equals(type);
                    if (isInner) {
                        tmpSpecialFloat = startX;
                    } else {
                        tmpCoveredFloat = startX;
                    }
                }

            } else if (!oldType.equals(type)) {
                
                // When the type changes, the interval that just ended is closed at this position's
                // start x. Inner types go to the special list; any other type except "No primers"
                // goes to the normal list.
                boolean wasInner = 
                        "Forward inner primer region".equals(oldType) || 
                        "Reverse inner primer region".equals(oldType) ||
                        "Forward TaqMan probe region".equals(oldType);
                
                boolean wasNormal = !"No primers".equals(oldType) || oldType == null;
                
                if (wasInner) {
                    specialInterval.add(new DoubleFloat(tmpSpecialFloat, startX));
                    
                } else if (wasNormal) {
                    normalInterval.add(new DoubleFloat(tmpCoveredFloat, startX));                                       
                }
            }
            oldType = type;
            // Only STATE_IRRELEVANT skips the bar; OK and INVALID bars are both drawn, and isValid
            // below decides their colour.
            switch (state) {
                case STATE_IRRELEVANT:
                    continue;
                case STATE_OK:
                    break;
                case STATE_INVALID:
                    break;


            }

            // The bar outline runs along the bottom at y 30 and up to y = 30 * drawValue.
            gp.moveTo(startX, height);

            gp.lineTo(endX, height);

            gp.lineTo(endX, height * drawValue);
            gp.lineTo(startX, height * drawValue);
            gp.closePath();

            // The stroke is restored after the halo, but the colour is not, because the fill below
            // sets it again.
            if (highLight && curPos == i) {
                Stroke orgStroke = g2d.getStroke();
                g2d.setColor(new Color(0, 0, 1, 0.2f));
                g2d.setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.draw(gp);
                g2d.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.draw(gp);
                g2d.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.draw(gp);
                g2d.setStroke(orgStroke);
            }

            // Valid cells get a light green fill and invalid ones a dark red fill, both with a
            // black outline.
            if (dataProvider.isValid(sequence, i, length)) {
                g2d.setColor(graphColor);
                g2d.fill(gp);
                g2d.setColor(boxColor);
                g2d.draw(gp);

            } else {
                g2d.setColor(paleGraphColor);
                g2d.fill(gp);
                g2d.setColor(paleBoxColor);
                g2d.draw(gp);

            }
        }



        // An interval still open after the last position is closed at the forward edge of end plus
        // the margin.
        if (oldType != null) {
                
                boolean wasInner = 
                        "Forward inner primer region".equals(oldType) || 
                        "Reverse inner primer region".equals(oldType) ||
                        "Forward TaqMan probe region".equals(oldType);
                
                boolean wasNormal = !"No primers".equals(oldType);
                
                final float startX = (float) (currentPositionProvider.getCoordinate(end, RenderPosition.DIRECTION_FORWARD, scaleX) - xoffset) + margin;
                if (wasInner) {
                    specialInterval.add(new DoubleFloat(tmpSpecialFloat, startX)); 
                } else if (wasNormal) {
                    normalInterval.add(new DoubleFloat(tmpCoveredFloat, startX));                                       
                }
        }       


        //Extra lines for max/min value per area
        g2d.setColor(Color.BLACK);

        g2d.setStroke(new BasicStroke(LINE_WIDTH * 2));
        gp = new GeneralPath();
        // These are the edges of the visible range; startX is reused for the label position at the
        // end.
        final float startX = (float) (currentPositionProvider.getCoordinate(start, scaleX) - xoffset);
        final float endX = (float) (currentPositionProvider.getCoordinate(end, scaleX) - xoffset);
        gp.moveTo(startX, 0);
        gp.lineTo(endX, 0);
        gp.moveTo(startX, height);
        gp.lineTo(endX, height);

        // Guide lines over normal intervals are drawn only when the bound lies strictly inside the
        // limits; a minimum equal to the minimum limit would sit on the bottom edge, so it is
        // skipped.
        boolean drawMinLine = minValue > minLimit;
        boolean drawMaxLine = maxValue < maxLimit;

        float diff = maxLimit - minLimit;

        // This is the same mapping as the bars: y = 30 - (v - minLimit) / (maxLimit - minLimit) *
        // 30. For example, limits 40..60 and a minimum of 50 give y = 15.
        float minLine = height - (-minLimit + minValue) / diff * height;
        float maxLine = height - (-minLimit + maxValue) / diff * height;
        
        
        // A SpecialLimitedDataProvider supplies its own bounds for special intervals, and these
        // are drawn with no inside-limits check.
        if (dataProvider instanceof SpecialLimitedDataProvider) {
            float maxSpecValue = (float) ((SpecialLimitedDataProvider)dataProvider).getSpecialMaximum(sequence);
           
            maxSpecValue = height - (-minLimit + maxSpecValue) / diff * height;
            
            float minSpecValue = (float) ((SpecialLimitedDataProvider)dataProvider).getSpecialMinimum(sequence);
           
            minSpecValue = height - (-minLimit + minSpecValue) / diff * height;

            Iterator<DoubleFloat> iter = specialInterval.iterator();
            while (iter.hasNext()) {
                final DoubleFloat df = iter.next();
                gp = new GeneralPath();
                // The dash pattern is 4 pixels drawn, then 4 pixels skipped.
                g2d.setStroke(new BasicStroke(LINE_WIDTH * 2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{4, 4}, 0));
                gp.moveTo(df.f1, minSpecValue);
                gp.lineTo(df.f2, minSpecValue);
                
                gp.moveTo(df.f1, maxSpecValue);
                gp.lineTo(df.f2, maxSpecValue);
                g2d.draw(gp);
            }
        } else {
            // Other providers reuse the ordinary minimum and maximum lines for special intervals,
            // also without the inside-limits check.
            Iterator<DoubleFloat> iter = specialInterval.iterator();
            while (iter.hasNext()) {
                final DoubleFloat df = iter.next();
                gp = new GeneralPath();
                g2d.setStroke(new BasicStroke(LINE_WIDTH * 2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{4, 4}, 0));
                gp.moveTo(df.f1, minLine);
                gp.lineTo(df.f2, minLine);
                gp.moveTo(df.f1, maxLine);
                gp.lineTo(df.f2, maxLine);
                g2d.draw(gp);
            }
        }

        Iterator<DoubleFloat> iter = normalInterval.iterator();
        while (iter.hasNext()) {
            final DoubleFloat df = iter.next();
            gp = new GeneralPath();
            g2d.setStroke(new BasicStroke(LINE_WIDTH * 2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{4, 4}, 0));
            if (drawMinLine) {
                gp.moveTo(df.f1, minLine);
                gp.lineTo(df.f2, minLine);
            }
            if (drawMaxLine) {
                gp.moveTo(df.f1, maxLine);
                gp.lineTo(df.f2, maxLine);
            }
            g2d.draw(gp);
        }

        // The label starts 75 pixels left of the visible range, with its baseline on the bottom
        // edge at y 30.
        g2d.drawString(dataProvider.getShortName() + " L:" + length, startX - 75, height);
        return DrawingResult.NORMAL;
    }
}
