/*
 * Draws one axis of a dot plot, either horizontal below the plot or vertical to its left, with
 * tick marks, shortened labels, optional sub-axis names and an editable title.
 * Orientation-specific geometry and naming are handled by an OrientationDependentProvider chosen
 * in the constructor. That provider is also registered as a DotPlot listener and removed in
 * cleanup. Each sub-axis gets its own ContinuousAxisLayout sized by its share of the plot length.
 * Those layouts are recomputed in validateShapes after a scale change in this axis's direction.
 * After drawing, the measured label thickness is fed into axisSize, and the node reports
 * INVALIDATED when it moves so the layout can make room.
 */
package com.zalvevio.api.clc.graphics.dotplot;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironment;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.graph.ContinuousAxisLayout;
import com.zalvevio.api.clc.graphics.graph.EditableStringNode;
import com.zalvevio.api.clc.graphics.graph.TextNode;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DotPlot;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DotPlotListener;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class DotPlotAxisNode extends ChildDrawingNode {
    
    /**
     * Gap in pixels between the plot edge and the start of a tick line. The tick line length
     * reuses the same value.
     */
    private static final int SPACE_BETWEEN_TICK_AND_PLOT = 5;
    private static final int TICK_LINE_LENGTH = SPACE_BETWEEN_TICK_AND_PLOT;

    private final DotPlot dp;
    private final DotPlotAxisNodeEnvironment environment;
    private final boolean isHorizontal;
    private final List<DotPlotSubAxis> subAxes;

    private EditableStringNode esnTitle;
    
    /**
     * Thickness in pixels of the tick-and-label band, as last measured by internalDraw. The title
     * is offset by it.
     */
    private double axisSize = 0;

    /**
     * Set by invalidateShapes when the scale along this axis changes; cleared once validateShapes
     * has recomputed the layouts.
     */
    private boolean changed = false;
    private final OrientationDependentProvider odp;
    private ChildSizeTracker childSizeTracker;

    public DotPlotAxisNode(final DotPlot dp, final DotPlotAxisNodeEnvironment environment, final boolean isHorizontal, ChildSizeTracker childSizeTracker) {
        this.dp = dp;
        this.environment = environment;
        this.isHorizontal = isHorizontal;
        this.childSizeTracker=childSizeTracker;

        List<Pair<String, Integer>> saxes;
        if (isHorizontal) {
            saxes = dp.getHorizontalSubAxes();
            odp = new HorizontalProvider();
        } else {
            saxes = dp.getVerticalSubAxes();
            odp = new VerticalProvider();
        }
        
        dp.addDotPlotListener(odp);

        // With no sub-axes defined, one axis is used, named after the whole axis and spanning its
        // full length.
        if (saxes.isEmpty()) {
            saxes = List.of(Pair.of(odp.getName(), (int) odp.getMax()));
        }

        subAxes = new ArrayList<>();
        for (Pair<String, Integer> sa : saxes) {

            // Each sub-axis's share of the full length. Example: a length of 1000 split into 600
            // and 400 gives fractions 0.6 and 0.4. The first layout then covers 0 to 600, computed
            // for scale times 0.6.
            double fraction = sa.right() / (double) odp.getMax();

            ContinuousAxisLayout cal = new ContinuousAxisLayout(AxisRange.createNonEmptyRange(0, odp.getMax() * fraction),
                    "axis");

            cal.setMinimumMajorTickInterval(1);
            cal.setMinTickSpacing(10);
            cal.calc(odp.getScale() * fraction);

            subAxes.add(new DotPlotSubAxis(sa.left(), fraction, cal));

        }
        addChildren();
    }

    @Override
    public void cleanup() {
        super.cleanup();
        dp.removeDotPlotListener(odp);
    }

    /**
     * Binary search for the first tick whose screen coordinate reaches coor, with results clamped
     * to 1 or tickCount. startAtLow is true when coordinates grow with tick index, as on the
     * horizontal axis. Example with coordinate 10 times tick, 10 ticks and coor 35: guess 5 (50)
     * moves high to 5; guess 3 (30) moves low to 3; guess 4 gives 40 ≥ 35 with 30 below, so 4 is
     * returned.
     */
    private int findTickForCoor(int tickCount, double coor, Function<Integer, Double> coorFunction, boolean startAtLow) {
        if (startAtLow) {
            if (coorFunction.apply(1) >= coor) {
                return 1;
            }
            if (coorFunction.apply(tickCount) <= coor) {
                return tickCount;
            }
        } else {
            if (coorFunction.apply(1) <= coor) {
                return 1;
            }
            if (coorFunction.apply(tickCount) >= coor) {
                return tickCount;
            }
        }
        int low = 1;
        int high = tickCount;
        int guess = low + (high - low) / 2;

        // The loop keeps low < high and stops once the two are adjacent, returning high.
        while (low + 1 < high) {
            if (coorFunction.apply(guess) >= coor && coorFunction.apply(guess - 1) < coor) {
                return guess;
            }
            boolean startAtLowt;
            if (startAtLow) {
                startAtLowt = (coorFunction.apply(guess) > coor);
            } else {
                startAtLowt = (coorFunction.apply(guess) < coor);
            }
            if (startAtLowt) {
                high = guess;
                guess = low + (high - low) / 2;
            } else {
                low = guess;
                guess = low + (high - low) / 2;
            }
        }
        return high;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g, boolean firstDraw, DrawingLayer currentLayer, double minX, double maxX, double minY, double maxY) {
        // When several view bounds are drawn, an axis whose band lies outside the current bounds
        // is skipped entirely.
        if (environment.hasMultipleViewBounds()) {
            if (!odp.isAxisInsideBounds(minX, maxX, minY, maxY)) {
                return DrawingResult.NORMAL;
            }
        }

        double tx = minX;
        double ty = minY;
        AffineTransform tr = g.getTransform();
        // The graphics is shifted by (minX, minY). The drawing code subtracts tx and ty again, so
        // ticks land at plot coordinates.
        g.translate(tx, ty);

        Font oldFont = g.getFont();
        Font f = environment.getFont();
        g.setFont(f);
            
        // Vertical coordinates start at the bottom edge (scaleY) and run upward, which is why dir
        // is -1 below.
        double coor = isHorizontal ? 0 : scaleY;
        double maxTickLabelLength = 0;

        for (int i=0;i<subAxes.size();i++){
            ContinuousAxisLayout axis = subAxes.get(i).axis;
            double scale = subAxes.get(i).fraction;

            int removeCount = 0;
            String addEnd = "";
            // Labels are shortened by cutting digits and adding a suffix. Example: with a major
            // interval of 5000, the label 15000 becomes 15k; intervals of 999999 or more cut six
            // characters and add M.
            if (axis.getMajorTickInterval() >= 999999) {
                removeCount = 6;
                addEnd = "M";
            } else if (axis.getMajorTickInterval() > 999) {
                removeCount = 3;
                addEnd = "k";
            }

            int tickCount = axis.getTickCount();
            double start = coor;
            double dir = isHorizontal ? 1 : -1;
            // Maps a tick index to a screen coordinate along the axis, offset by where this
            // sub-axis starts and scaled by its fraction.
            Function<Integer, Double> coorFunction = tick -> start + dir * axis.getPosition(tick) * odp.getScale() * scale;

            double minimalCoor = isHorizontal ? minX : maxY;
            double maximalCoor = isHorizontal ? maxX : minY;

            // Finds the tick range that falls inside the visible bounds, so ticks outside the
            // current view are not drawn.
            int minTick = findTickForCoor(tickCount, minimalCoor, coorFunction, isHorizontal);
            int maxTick = findTickForCoor(tickCount, maximalCoor, coorFunction, isHorizontal);

            float maxTickLength = 0;
            for (int tickIndex = minTick; tickIndex < maxTick; tickIndex++) {
                // Only major ticks get a line and label. maxTickLength keeps the thickest band
                // reported by drawTick.
                if (axis.isMajor(tickIndex)) {
                    double drawCoor = coorFunction.apply(tickIndex);
                    String conc = axis.getString(tickIndex);
                    conc = conc.substring(0, conc.length() - removeCount) + addEnd; //a hack for smart formating
                    GlyphVector gv = f.createGlyphVector(g.getFontRenderContext(), conc);
                    maxTickLength = (float) Math.max(maxTickLength, odp.drawTick(g, gv, drawCoor, tx, ty));
                }
            }
            // Sub-axis names are drawn only when there is more than one sub-axis, centred between
            // this sub-axis's start and the coordinate of tick tickCount - 1.
            if (subAxes.size() > 1) {
                //draw name of subaxis
                AffineTransform oldTransform = g.getTransform();
                GlyphVector gv = f.createGlyphVector(g.getFontRenderContext(), subAxes.get(i).title);
                double tw = gv.getLogicalBounds().getWidth();
                double th = gv.getLogicalBounds().getHeight();
                float left, top;

                if (isHorizontal) {
                    left = (float) (coor + (coorFunction.apply(tickCount - 1) - coor) / 2.0);
                    top = (float) (maxTickLength + th);
                    maxTickLabelLength = Math.max(maxTickLabelLength, top);
                } else {
                    // On the vertical axis the name is rotated a quarter turn counter-clockwise,
                    // so left and top here are measured in the rotated frame.
                    g.rotate(-Math.PI / 2, -tx, scaleY - ty);
                    left = (float) (scaleY - (coor + (coorFunction.apply(tickCount - 1) - coor) / 2.0));
                    top = (float) (-maxTickLength - (float) SPACE_BETWEEN_TICK_AND_PLOT);
                    maxTickLabelLength = Math.max(maxTickLabelLength, th + maxTickLength);
                }

                g.drawGlyphVector(gv, (float) (left - 0.5 * tw - tx), (float) (scaleY + top - ty));

                g.setTransform(oldTransform);
            } else {
                maxTickLabelLength = Math.max(maxTickLabelLength, Math.abs(maxTickLength));
            }
            // The next sub-axis starts where this one's tick tickCount - 1 lies, so sub-axes are
            // laid end to end.
            coor = coorFunction.apply(tickCount - 1);
        }

        g.setFont(oldFont);
        g.setTransform(tr);


        // A changed label band moves the title and the parent layout, so this draw reports
        // INVALIDATED and asks for another pass.
        if (updateAxisSize(maxTickLabelLength)) {
            return DrawingResult.INVALIDATED;
        }
        return DrawingResult.NORMAL;
    }

    @Override
    protected void invalidateShapes(boolean horizontalChanged, boolean verticalChanged) {
        super.invalidateShapes(horizontalChanged, verticalChanged);
        // Only changes along this axis's own direction mark the tick layouts as stale.
        changed |= isHorizontal ? horizontalChanged : verticalChanged;
    }

    @Override
    protected void validateShapes() {
        if (changed) {
            for (DotPlotSubAxis subaxis : subAxes) {
                subaxis.axis.calc(odp.getScale() * subaxis.fraction);
            }
            // Rebuilds the title node, so it is repositioned with the new sizes.
            addChildren();
            changed = false;
        }
        super.validateShapes();
    }

    /**
     * Tick band plus title height. esnTitle is created in the constructor, so it is never null
     * here.
     */
    public double getAxisSize() {
        return axisSize + esnTitle.getHeight();
    }

    private boolean updateAxisSize(double maxTickLength) {
        // A one-pixel tolerance keeps rounding jitter in label widths from invalidating every
        // draw.
        if (Math.abs(this.axisSize - maxTickLength) > 1) {
            this.axisSize = maxTickLength;
            odp.setParams(esnTitle);
            childSizeTracker.sizeOfChildChanged(this);
            return true;
        }
        return false;
    }

    /**
     * Replaces all children with a fresh editable title positioned by the provider.
     */
    private void addChildren() {
        removeAllChildren();        
        final String text = odp.getName();
        esnTitle = new EditableStringNode(text, 0.5, 0.5, environment) {
            @Override
            public void handleUpdate() {
                final String historyTitle = odp.getHistoryTitle();
                dp.startUndoBlock(historyTitle);
                HistoryEntry he = new HistoryEntry(historyTitle, environment.getApplicationContext());
                he.addParameterEntry("From:", odp.getName());
                he.addParameterEntry("To:", getString());
                dp.addHistory(he);
                odp.setName(getString());
                dp.endUndoBlock();
            }
        };
        environment.addLayoutSettingListener(() -> {
            Font font = environment.getFont();
            esnTitle.setFont(font);
        });
        odp.setParams(esnTitle);
                
        esnTitle.setActive(environment.isInteractive());

        addChild(esnTitle);
    }

    /**
     * Settings the axis reads from its host: fonts and text layout, interactivity for title
     * editing, the context for history entries, and whether several view bounds are in use.
     */
    public interface DotPlotAxisNodeEnvironment extends DrawingNodeEnvironment, EditableStringNode.EditableStringNodeEnvironment, TextNode.TextNodeEnvironment {
        boolean isInteractive();
        ApplicationContext getApplicationContext();
        boolean hasMultipleViewBounds();    
    }    

    /**
     * Horizontal geometry: ticks run left to right under the plot's bottom edge at scaleY, and the
     * title sits centred below them.
     */
    private class HorizontalProvider implements OrientationDependentProvider {

        @Override
        public double getMax() {
            return DotPlotAxisNode.this.dp.getWidth();
        }

        @Override
        public double getScale() {
            return scaleX;
        }

        @Override
        public String getName() {
            return dp.getHorizontalName();
        }

        @Override
        public void setName(String name) {
            dp.setHorizontalName(name);
        }

        @Override
        public String getHistoryTitle() {
            return "Set X-title";
        }

        @Override
        public void setParams(EditableStringNode esn) {
            esn.setScalableOffset(0.5, 1.0);
            // Places the title below the tick band by axisSize plus its own height.
            esn.setOffset(0, axisSize + esn.getHeight());
        }

        @Override
        public void titleChanged(DotPlot dp) {
        }

        @Override
        public void verticalNameChanged(DotPlot dp) {
        }

        /**
         * Only a horizontal-name change updates this axis's title. The other DotPlot events are
         * ignored.
         */
        @Override
        public void horizontalNameChanged(DotPlot dp) {
            esnTitle.setString(dp.getHorizontalName());
        }

        @Override
        public boolean isAxisInsideBounds(double minX, double maxX, double minY, double maxY) {
            // The band below the plot is visible when the bounds reach past the bottom edge and
            // overlap the plot width, each with a one-pixel margin.
            return maxY > (scaleY + 1) && maxX > 1 && minX < (scaleX - 1);
        }

        @Override
        public double drawTick(Graphics2D g, GlyphVector gv, double coor, double tx, double ty) {
            double tw = gv.getLogicalBounds().getWidth();
            double th = gv.getLogicalBounds().getHeight();

            // The tick line runs from 5 to 10 pixels below the plot, and the label is centred
            // under it. The returned band thickness is 5 + 5 + label height.
            g.drawLine((int) (coor - tx), (int) (scaleY + (double) SPACE_BETWEEN_TICK_AND_PLOT - ty), (int) (coor - tx), (int) (scaleY + (double) SPACE_BETWEEN_TICK_AND_PLOT + (double) TICK_LINE_LENGTH - ty));
            g.drawGlyphVector(gv, (float) (coor - 0.5 * tw - tx), (float) (scaleY + (double) SPACE_BETWEEN_TICK_AND_PLOT + (double) TICK_LINE_LENGTH + th - ty));
            return (double) TICK_LINE_LENGTH + (double) SPACE_BETWEEN_TICK_AND_PLOT + th;
        }
    }

    /**
     * Hides the differences between the two orientations so the drawing and title code can be
     * written once. It also receives DotPlot events to keep the title in sync.
     */
    private interface OrientationDependentProvider extends DotPlotListener {
        double getMax();
        double getScale();
        String getName();
        void setName(String name);
        String getHistoryTitle();
        void setParams(EditableStringNode esn);
        boolean isAxisInsideBounds(double minX, double maxX, double minY, double maxY);
        double drawTick(Graphics2D g, GlyphVector gv, double coor, double tx, double ty);
    }

    /**
     * Vertical geometry: ticks run up the left side of the plot, at negative x, and the title is
     * rotated -90 degrees to their left.
     */
    private class VerticalProvider implements OrientationDependentProvider {

        @Override
        public double getMax() {
            return DotPlotAxisNode.this.dp.getHeight();
        }

        @Override
        public double getScale() {
            return scaleY;
        }

        @Override
        public String getName() {
            return dp.getVerticalName();
        }

        @Override
        public void setName(String name) {
            dp.setVerticalName(name);
        }

        @Override
        public String getHistoryTitle() {
            return "Set Y-title";
        }

        @Override
        public void setParams(EditableStringNode esn) {
            esn.setScalableOffset(0.0, 0.5);
            // Places the title left of the tick band, at axisSize plus its height, and rotates it
            // to read bottom to top.
            esn.setOffset(-axisSize - esn.getHeight(), 0);
            esn.setRotationAngle(-90);
        }

        @Override
        public void titleChanged(DotPlot dp) {
        }

        @Override
        public void verticalNameChanged(DotPlot dp) {
            esnTitle.setString(dp.getVerticalName());
        }

        @Override
        public void horizontalNameChanged(DotPlot dp) {
        }

        @Override
        public boolean isAxisInsideBounds(double minX, double maxX, double minY, double maxY) {
            // The band left of the plot is visible when the bounds extend past x = -1 and overlap
            // the plot height, with one-pixel margins.
            return minX < -1 && maxY > 1 && minY < (scaleY - 1);
        }

        @Override
        public double drawTick(Graphics2D g, GlyphVector gv, double coor, double tx, double ty) {
            double tw = gv.getLogicalBounds().getWidth();
            double th = gv.getLogicalBounds().getHeight();

            int distance = 4;

            // The tick line runs from x = -5 to -10. The label ends 4 pixels further left and is
            // vertically centred on the tick. The returned thickness is 14 plus the label width.
            g.drawLine((int) (-SPACE_BETWEEN_TICK_AND_PLOT - tx), (int) (coor - ty), (int) (-SPACE_BETWEEN_TICK_AND_PLOT - TICK_LINE_LENGTH - tx), (int) (coor - ty));
            g.drawGlyphVector(gv, (float) (-SPACE_BETWEEN_TICK_AND_PLOT - TICK_LINE_LENGTH - distance - tw - tx), (float) (coor + 0.5 * th - ty));
            return (double) TICK_LINE_LENGTH + (double) SPACE_BETWEEN_TICK_AND_PLOT + distance + tw;
        }
    }
}
