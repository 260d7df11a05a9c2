/*
 * Records match-track drawing calls as command objects and later replays them into another
 * MatchTrackSessionRenderer, clipped to an x range given by mid and end. Each recording method
 * appends one command to a shared list in call order. Replay walks that list in the same order,
 * and each command decides whether and how to forward itself for that range. The list lives until
 * cleanup clears it, so one recording can be replayed many times. Height and the symbol flag are
 * not recorded; they are read from a swappable LayoutInfo, and calls with no command type throw
 * UnsupportedOperationException.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.LineGraphRenderer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class CaptureReplayMatchTrackSessionRenderer implements MatchTrackSessionRenderer {


    /**
     * Holds the recorded commands in call order. Every drawing method that has a command type
     * appends to it, and only cleanup empties it.
     */
    private final List<RenderingCommand> commands = new ArrayList<>();
    /**
     * Held in an AtomicReference so setLayoutInfo can swap it while getHeight and canRenderSymbols
     * read the current value. It is never part of the recording.
     */
    private final AtomicReference<AbstractMatchTrackSessionRendererPresentationModel.LayoutInfo> layoutInfo;

    /**
     * The given layout info must be present before getHeight or canRenderSymbols is called, and
     * setLayoutInfo can replace it later.
     */
    public CaptureReplayMatchTrackSessionRenderer(AbstractMatchTrackSessionRendererPresentationModel.LayoutInfo layoutInfo)
    {
        this.layoutInfo = new AtomicReference<>(layoutInfo);
    }

    public AbstractMatchTrackSessionRendererPresentationModel.LayoutInfo getLayoutInfo()
    {
        return this.layoutInfo.get();
    }

    public void setLayoutInfo(AbstractMatchTrackSessionRendererPresentationModel.LayoutInfo layoutInfo)
    {
        this.layoutInfo.set(layoutInfo);
    }

    /**
     * Runs every recorded command against target in recording order, passing the x range mid..end
     * for each command to clip against. The list is left intact, so calling replay again with
     * another range redraws the same recording. Example: a line recorded from 5 to 50 and replayed
     * with mid 20 and end 40 reaches target as 20 to 40.
     */
    public void replay(MatchTrackSessionRenderer target, int mid, int end)
    {
        for (RenderingCommand renderingCommand : commands)
        {
            renderingCommand.execute(target, mid, end);
        }
    }


    @Override
    public boolean hasScales()
    {
        return true;
    }

    /**
     * Throws; the height is available only through getHeight, which reads the layout info.
     */
    public Property<Double> getHeightProperty()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void doLayout()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cleanup()
    {
        // Drops the whole recording, so a later replay forwards nothing until new calls are
        // recorded.
        commands.clear();
    }


    @Override
    public void setLayout(double totalHeight, int rows, double rowHeight, double rowGap, double graphHeight)
    {
        // The layout is recorded like any drawing call and replayed without a range check. Target
        // therefore receives it before any command recorded after it.
        this.commands.add(new Layout(totalHeight, rows, rowHeight, rowGap, graphHeight));
    }

    @Override
    public void drawCoverageMetadata(Font font, String maxCoverage, boolean isMouseOverGraph)
    {
        this.commands.add(new DrawCoverageMetadata(font, maxCoverage, isMouseOverGraph));
    }

    /**
     * Scroll bars cannot be recorded, so drawing one into this recorder throws
     * UnsupportedOperationException; the same holds for missing data, row highlighting and row
     * selection below.
     */
    @Override
    public void drawScrollBar(int rowNo, int rowStart, int rowEnd)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void drawLine(Color color, Stroke stroke, int leftX, int rightX, double rowNumber)
    {
        commands.add(new DrawLine(color, stroke, leftX, rightX, rowNumber));
    }

    @Override
    public void drawLineBelowRow(Color color, Stroke stroke, int leftX, int rightX, double rowNumber)
    {
        commands.add(new DrawLineBelowRow(color, stroke, leftX, rightX, rowNumber));
    }

    @Override
    public void drawRectangle(Color color, int startPos, int x2, double rowNumber)
    {
        commands.add(new DrawRectangle(color, startPos, x2, rowNumber));
    }

    @Override
    public void renderMissingData(int startPos, int x2, String message, Font font, Color color)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void drawResidue(int startPos, byte basepair, boolean doDraw, Alphabet alphabet, Font font, Color primaryColor, Color secondaryColor, double rowNumber)
    {
        commands.add(new DrawResidue(startPos, basepair, doDraw, alphabet, font, primaryColor, secondaryColor, rowNumber));
    }

    @Override
    public void drawRowHighlighting(int leftX, int rightX, int rowNumber, Color color)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void drawRowSelection(int leftX, int rightX, double rowNumber, Color color)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void drawHiddenInsertion(int startPos, double rowNumber)
    {
        commands.add(new DrawHiddenInsertion(startPos, rowNumber));
    }

    @Override
    public void drawRectangleInCoverageGraph(Color color, int top, int left, int right, int bottom)
    {
        // Arguments are stored in the order they arrive, and the command tests only the first int
        // against the replay range.
        commands.add(new DrawRectangleInExcessReads(color, top, left, right, bottom));
    }

    @Override
    public void drawHiddenInsertionsInCoverageGraph(Color color, int top, int left, int right, int bottom)
    {
        commands.add(new DrawHiddenInsertionsInExcessReads(color, top, left, right, bottom));
    }

    @Override
    public void graphInitialize(int y2, LineGraphRenderer.GraphTypeEnum inGraphType)
    {
        commands.add(new GraphInitialize(y2, inGraphType));
    }

    @Override
    public void graphDrawTo(int y, int x)
    {
        // y and x keep their order: they are stored as position and count and passed back to
        // target in the same places.
        commands.add(new GraphDrawTo(y, x));
    }

    @Override
    public void graphFinalize(Color fillColor, Color fillColor2, boolean b)
    {
        commands.add(new GraphFinalize(fillColor, fillColor2, b));
    }

    @Override
    public void sequenceClippedAtLeftEdge(int rowNumber)
    {
        commands.add(new DrawSequenceClippedAtLeftEdge(rowNumber));
    }

    @Override
    public void sequenceClippedAtRightEdge(int rowNumber)
    {
        commands.add(new DrawSequenceClippedAtRightEdge(rowNumber));
    }

    @Override
    public void circularWrappedAtLeftEdge(int rowNumber)
    {
        commands.add(new DrawWrappedAtLeftEdge(rowNumber));
    }

    @Override
    public void renderRowCountLimited(Font font, String text)
    {
        commands.add(new RenderRowCountLimited(font, text));
    }

    @Override
    public void circularWrappedAtRightEdge(int rowNumber)
    {
        commands.add(new DrawWrappedAtRightEdge(rowNumber));
    }

    @Override
    public DrawingResult renderSessionFailure(String sessionFailureMessage)
    {
        // The failure is recorded and NORMAL is returned at once. Whatever target returns at
        // replay time is dropped.
        commands.add(new RenderSessionFailure(sessionFailureMessage));
        return DrawingResult.NORMAL;
    }

    @Override
    public boolean canRenderSymbols()
    {
        // Reads the current layout info, so a setLayoutInfo call changes the answer. A null layout
        // info makes this throw NullPointerException.
        return this.layoutInfo.get().canRenderSymbols;
    }

    @Override
    public double getHeight()
    {
        return this.layoutInfo.get().height;
    }

    /**
     * One recorded call. execute forwards it to target, or skips or clips it, based on the x range
     * mid to end.
     */
    private static interface RenderingCommand {
        void execute(MatchTrackSessionRenderer target, int mid, int end);
    }

    private class Layout implements RenderingCommand {
        private final double totalHeight;
        private final int rows;
        private final double rowHeight;
        private final double rowGap;
        private final double graphHeight;

        private Layout(double totalHeight, int rows, double rowHeight, double rowGap, double graphHeight)
        {
            this.totalHeight = totalHeight;
            this.rows = rows;
            this.rowHeight = rowHeight;
            this.rowGap = rowGap;
            this.graphHeight = graphHeight;
        }

        @Override
        public void execute(MatchTrackSessionRenderer target, int mid, int end)
        {
            // Forwarded on every replay, because the layout does not depend on the x range.
            target.setLayout(totalHeight, rows, rowHeight, rowGap, graphHeight);
        }
    }

    private static final class DrawCoverageMetadata implements RenderingCommand
    {
        private Font font;
        private final String maxCoverage;
        private boolean isMouseOverGraph;

        public DrawCoverageMetadata(Font font, String maxCoverage, boolean isMouseOverGraph)
        {
            this.font = font;
            this.maxCoverage = maxCoverage;
            this.isMouseOverGraph = isMouseOverGraph;
        }

        @Override
        public void execute(MatchTrackSessionRenderer target, int mid, int end)
        {
            // Coverage metadata is forwarded on every replay, whatever the range.
            target.drawCoverageMetadata(font, maxCoverage, isMouseOverGraph);
        }
    }

    private static final class DrawLine implements RenderingCommand
    {
        private final Color color;
        private final Stroke stroke;
        private final int leftX;
        private final int rightX;
        private final double rowNumber;

        public DrawLine(Color color, Stroke stroke, int leftX, int rightX, double rowNumber)
        {
            this.color = color;
            this.stroke = stroke;
            this.leftX = leftX;
            this.rightX = rightX;
            this.rowNumber = rowNumber;
        }

        @Override
        public void execute(MatchTrackSessionRenderer target, int mid, int end)
        {
            // Skipped when the line lies wholly left of mid or wholly right of end. Both bounds
            // count as inside, so a line ending exactly at mid is still drawn.
            if (leftX > end || rightX < mid)
            {
                return;
            }
            // The ends are clamped into mid..end so target draws only the part inside the range.
            target.drawLine(color, stroke, Math.max(mid, leftX), Math.min(end, rightX), rowNumber);
        }
    }

    private static final class DrawLineBelowRow implements RenderingCommand {
        private final Color color;
        private final Stroke stroke;
        private final int leftX;
        private final int rightX;
        private final double rowNumber;

        public DrawLineBelowRow(Color color, Stroke stroke, int leftX, int rightX, double rowNumber)
        {
            this.color = color;
            this.stroke = stroke;
            this.leftX = leftX;
            this.rightX = rightX;
            this.rowNumber = rowNumber;
        }

        @Override
        public void execute(MatchTrackSessionRenderer target, int mid, int end)
        {
            // Uses the same inclusive overlap test and clamping as DrawLine.
            if (leftX > end || rightX < mid)
            {
                return;
            }
            target.drawLineBelowRow(color, stroke, Math.max(mid, leftX), Math.min(end, rightX), rowNumber);
        }
    }

    private static final class DrawRectangle implements RenderingCommand {
        private final Color color;
        private final int startPos;
        private final int x2;
        private final double rowNumber;

        public DrawRectangle(Color color, int startPos, int x2, double rowNumber)
        {
            this.color = color;
            this.startPos = startPos;
            this.x2 = x2;
            this.rowNumber = rowNumber;
        }

        @Override
        public void execute(MatchTrackSessionRenderer target, int mid, int end)
        {
            // Unlike the lines, an overlapping rectangle is forwarded with its full, unclamped
            // coordinates.
            if (startPos > end || x2 < mid)
            {
                return;
            }
            target.drawRectangle(color, startPos, x2, rowNumber);
        }
    }

    private static final class DrawResidue implements RenderingCommand {
        private final int startPos;
        private final byte basepair;
        private final boolean doDraw;
        private final Alphabet alphabet;
        private final Font font;
        private final Color primaryColor;
        private final Color secondaryColor;
        private final double rowNumber;

        public DrawResidue(int startPos, byte basepair, boolean doDraw, Alphabet alphabet, Font font, Color primaryColor, Color secondaryColor, double rowNumber)
        {
            this.startPos = startPos;
            this.basepair = basepair;
            this.doDraw = doDraw;
            this.alphabet = alphabet;
            this.font = font;
            this.primaryColor = primaryColor;
            this.secondaryColor = secondaryColor;
            this.rowNumber = rowNumber;
        }

        @Override
        public void execute(MatchTrackSessionRenderer target, int mid, int end)
        {
            // Half-open test: a residue at mid is drawn but one at exactly end is skipped. With
            // mid 0 and end 100, startPos 100 is left out; with mid 100 it would be drawn.
            if (startPos >= end || startPos < mid)
            {
                return;
            }
            target.drawResidue(startPos, basepair, doDraw, alphabet, font, primaryColor, secondaryColor, rowNumber);
        }
    }

    private static final class DrawHiddenInsertion implements RenderingCommand {
        private final int startPos;
        private final double rowNumber;

        public DrawHiddenInsertion(int startPos, double rowNumber)
        {
            this.startPos = startPos;
            this.rowNumber = rowNumber;
        }

        @Override
        public void execute(MatchTrackSessionRenderer target, int mid, int end)
        {
            // Both bounds are inclusive, unlike DrawResidue, so an insertion at exactly end is
            // drawn.
            if (startPos > end || startPos < mid)
            {
                return;
            }
            target.drawHiddenInsertion(startPos, rowNumber);
        }
    }

    /**
     * Built from drawRectangleInCoverageGraph's top, left, right and bottom in that order. The
     * value tested against the range is therefore the first int passed in, stored here as insPos.
     */
    private static final class DrawRectangleInExcessReads implements RenderingCommand {
        private final Color color;
        private final int insPos;// x position
        private final int rowFrom;
        private final int rowTo;
        private final int maxRows;

        public DrawRectangleInExcessReads(Color color, int insPos, int rowFrom, int rowTo, int maxRows)
        {
            this.color = color;
            this.insPos = insPos;
            this.rowFrom = rowFrom;
            this.rowTo = rowTo;
            this.maxRows = maxRows;
        }

        @Override
        public void execute(MatchTrackSessionRenderer target, int mid, int end)
        {
            // Forwarded only when that first int lies in mid..end inclusive; the other values pass
            // through untouched.
            if (insPos > end || insPos < mid)
            {
                return;
            }
            target.drawRectangleInCoverageGraph(color, insPos, rowFrom, rowTo, maxRows);
        }
    }

    /**
     * Follows the same rule as DrawRectangleInExcessReads: only the first int is checked,
     * inclusively, against the range.
     */
    private static final class DrawHiddenInsertionsInExcessReads implements RenderingCommand {
        private final Color color;
        private final int inGapBeforeInsPos;
        private final int rowFrom;
        private final int rowTo;
        private final int maxRows;

        public DrawHiddenInsertionsInExcessReads(Color color, int inGapBeforeInsPos, int rowFrom, int rowTo, int maxRows)
        {
            this.color = color;
            this.inGapBeforeInsPos = inGapBeforeInsPos;
            this.rowFrom = rowFrom;
            this.rowTo = rowTo;
            this.maxRows = maxRows;
        }

        @Override
        public void execute(MatchTrackSessionRenderer target, int mid, int end)
        {
            if (inGapBeforeInsPos > end || inGapBeforeInsPos < mid)
            {
                return;
            }
            target.drawHiddenInsertionsInCoverageGraph(color, inGapBeforeInsPos, rowFrom, rowTo, maxRows);
        }
    }

    private static class DrawSequenceClippedAtLeftEdge implements RenderingCommand {
        private final int rowNumber;

        public DrawSequenceClippedAtLeftEdge(int rowNumber)
        {
            this.rowNumber = rowNumber;
        }

        @Override
        public void execute(MatchTrackSessionRenderer target, int mid, int end)
        {
            // Forwarded only when replay starts at x 0, so the left-edge mark appears for a range
            // that begins at the left edge and for no other range.
            if (mid == 0)
            {
                target.sequenceClippedAtLeftEdge(rowNumber);
            }
        }
    }

    private static class DrawSequenceClippedAtRightEdge implements RenderingCommand {
        private final int rowNumber;

        public DrawSequenceClippedAtRightEdge(int rowNumber)
        {
            this.rowNumber = rowNumber;
        }

        @Override
        public void execute(MatchTrackSessionRenderer target, int mid, int end)
        {
            // No range test applies, so the right-edge mark is forwarded on every replay.
            target.sequenceClippedAtRightEdge(rowNumber);
        }
    }

    private static class DrawWrappedAtLeftEdge implements RenderingCommand {
        private final int rowNumber;

        public DrawWrappedAtLeftEdge(int rowNumber)
        {
            this.rowNumber = rowNumber;
        }

        @Override
        public void execute(MatchTrackSessionRenderer target, int mid, int end)
        {
            // Follows the same mid == 0 rule as the clipped left-edge mark.
            if (mid == 0)
            {
                target.circularWrappedAtLeftEdge(rowNumber);
            }
        }
    }

    private static class DrawWrappedAtRightEdge implements RenderingCommand {
        private final int rowNumber;

        public DrawWrappedAtRightEdge(int rowNumber)
        {
            this.rowNumber = rowNumber;
        }

        @Override
        public void execute(MatchTrackSessionRenderer target, int mid, int end)
        {
            // Forwarded on every replay, like the clipped right-edge mark.
            target.circularWrappedAtRightEdge(rowNumber);
        }

    }

    /**
     * All three graph commands are forwarded unconditionally. Target therefore sees initialize,
     * each drawTo and finalize in their recorded order, whatever the range.
     */
    private static final class GraphInitialize implements RenderingCommand {
        private final int maxCount;
        private final LineGraphRenderer.GraphTypeEnum type;

        public GraphInitialize(int maxCount, LineGraphRenderer.GraphTypeEnum type)
        {
            this.maxCount = maxCount;
            this.type = type;
        }

        @Override
        public void execute(MatchTrackSessionRenderer target, int mid, int end)
        {
            target.graphInitialize(maxCount, type);
        }
    }

    private static final class GraphDrawTo implements RenderingCommand {
        private final int position;
        private final int count;

        public GraphDrawTo(int position, int count)
        {
            this.position = position;
            this.count = count;
        }

        @Override
        public void execute(MatchTrackSessionRenderer target, int mid, int end)
        {
            target.graphDrawTo(position, count);
        }
    }

    private static final class GraphFinalize implements RenderingCommand {
        private final Color lineColor;
        private final Color fillColor;
        private final boolean highlight;

        public GraphFinalize(Color lineColor, Color fillColor, boolean highlight)
        {
            this.lineColor = lineColor;
            this.fillColor = fillColor;
            this.highlight = highlight;
        }

        @Override
        public void execute(MatchTrackSessionRenderer target, int mid, int end)
        {
            target.graphFinalize(lineColor, fillColor, highlight);
        }
    }

    private static final class RenderSessionFailure implements RenderingCommand {
        private final String message;

        public RenderSessionFailure(String message)
        {
            this.message = message;
        }

        @Override
        public void execute(MatchTrackSessionRenderer target, int mid, int end)
        {
            // Target's DrawingResult is ignored here.
            target.renderSessionFailure(message);
        }
    }

    private static final class RenderRowCountLimited implements RenderingCommand {
        private Font font;
        private final String text;

        public RenderRowCountLimited(Font font, String text)
        {
            this.font = font;
            this.text = text;
        }

        @Override
        public void execute(MatchTrackSessionRenderer target, int mid, int end)
        {
            // Forwarded on every replay without a range test.
            target.renderRowCountLimited(font, text);
        }
    }
}
