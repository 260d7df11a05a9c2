/*
 * Draws the rows of a match track, where each read is placed against a global alignment and
 * painted either as individual symbols or as wide lines. createMatchRenderingAnalysis walks one
 * local alignment column by column, comparing reference and read bytes, and builds a
 * MatchRenderingAnalysis of unaligned symbols, matches, mismatches and gaps; drawMatch then paints
 * that analysis. Screen columns come from globalAlignment, which maps reference main positions to
 * alignment columns; the start and end column methods use it to place reads and the lines joining
 * paired reads. Several base-class hooks are left empty or map rows and columns unchanged.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.MatchTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;

import java.awt.Color;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

public final class MatchTrackRenderer extends RenderContext
{

    /**
     * Set once in the constructor from the session. MainPositionConverter also reads it directly
     * through its package access.
     */
    final GlobalAlignment globalAlignment;

    public MatchTrackRenderer(ActiveRenderingContext activeRenderingContext, BackgroundRenderingContext backgroundRenderingContext, MatchTrackSession trackSession, TrackSessionViewModelProvider trackViewSettings)
    {
        super(activeRenderingContext, backgroundRenderingContext, trackSession, trackViewSettings);
        globalAlignment = trackSession.getGlobalAlignment();
    }

    /**
     * matchColor is derived from the row colour and is used for unaligned parts of the read;
     * visibleMatches selects per-symbol drawing over line drawing.
     */
    @Override
    protected void drawMatch(RenderTarget renderTarget,MatchRenderingAnalysis mra,int y,Color color,boolean showMatches,boolean visibleMatches)
    {
        Color matchColor=getMatchColor(color);
        if(visibleMatches)
            drawSymbolRow(renderTarget,mra,y,color,matchColor,showMatches);
        else
            drawLineRow(renderTarget, mra, y, color, matchColor, showMatches);
    }

    /**
     * The unaligned intervals are read through one forward-only iterator kept in step with i, so
     * they must come in ascending, non-overlapping order. For intervals [0,3) and [10,12), indices
     * 0 to 2 are unaligned; at i=3 the iterator moves to [10,12), and since 3 < 10 the index
     * counts as aligned again.
     */
    private void drawSymbolRow(RenderTarget renderTarget,MatchRenderingAnalysis mra,int y,Color color,Color matchColor,boolean showMatches)
    {
        Iterator<DoubleInt> it=mra.getUnalignedIntervals().iterator();
        DoubleInt currentRange=it.hasNext()?it.next() : null;
        boolean showMismatches=MatchStackSettings.isShowMismatches();
        // draw only symbols which are shown in screen
        int endColumn = computeEndColumnLimit();
        for(int i=0;i < mra.getLength();i++)
        {
            if(currentRange!=null&&i >= currentRange.n2)
                currentRange=it.hasNext()?it.next() : null;
            int column=mra.getStart(true) + i;
            // Columns grow with i, so once one reaches the visible limit, every later symbol is
            // off screen too.
            if(column>=endColumn)
                break;
            boolean unaligned=currentRange!=null&&i >= currentRange.n1;
            if(unaligned)
            {
                // Unaligned symbols are drawn only when showMatches is on, and never at negative
                // columns, which lie left of the reference start.
                if(showMatches&&column >= 0)
                {
                    renderTarget.drawSymbol(column,mra.getCharacters().get(i),MatchStackSettings.isShowMatchingAsDot(),AlphabetTools.getDnaAlphabet(),fontProvider.getFont(),matchColor,null,y);
                }
            }
            else
            {
                boolean mismatch=mra.getMismatchIndices().contains(i);
                byte symbol=mra.getCharacters().get(i);
                // With mismatch display on, a mismatch is drawn in black over a semi-transparent
                // background taken from its symbol colour. Otherwise it uses the row colour with
                // no background, and only non-mismatches may be drawn as dots.
                Color foreground=showMismatches&&mismatch?Color.BLACK : color;
                Color symbolBackground=showMismatches&&mismatch?RenderTarget.getSemiTransparentSymbolColor(symbol) : null;
                renderTarget.drawSymbol(column,symbol,!mismatch&&MatchStackSettings.isShowMatchingAsDot(),AlphabetTools.getDnaAlphabet(),fontProvider.getFont(),foreground,symbolBackground,y);
            }
        }
    }

    /**
     * Aligned stretches between unaligned intervals are drawn in the row colour, and the intervals
     * themselves in matchColor, clipped to 0..refLength. For start 100, length 20 and one interval
     * [0,5): no aligned line comes before it, a match line spans 100..105, then an aligned line
     * runs 105 to getEnd(true). Mismatch and gap marks are filled afterwards so they sit on top of
     * the lines.
     */
    private void drawLineRow(RenderTarget renderTarget,MatchRenderingAnalysis mra,int y,Color color,Color matchColor,boolean showMatches)
    {
        int refLength=globalAlignment.getLength(false);
        int currentPosition=0;
        int refStartPos=mra.getStart(true);
        for(DoubleInt di : mra.getUnalignedIntervals())
        {
            if(currentPosition < di.n1)
            {
                renderTarget.drawLine(color,LineType.LINE.createStroke(LineWidth.WIDE),refStartPos + currentPosition,refStartPos + di.n1,y);
            }
            if(showMatches)
            {
                renderTarget.drawLine(matchColor,LineType.LINE.createStroke(LineWidth.WIDE),Math.max(0,refStartPos + di.n1),Math.min(refLength,refStartPos + di.n2),y);
            }
            currentPosition=di.n2;
        }
        if(currentPosition < mra.getLength())
        {
            renderTarget.drawLine(color,LineType.LINE.createStroke(LineWidth.WIDE),refStartPos + currentPosition,mra.getEnd(true),y);
        }
        if(MatchStackSettings.isShowMismatches())
        {
            for(Integer mismatchIndex : mra.getMismatchIndices())
            {
                Color symbolColor=RenderTarget.getSymbolColor(mra.getCharacters().get(mismatchIndex));
                renderTarget.fillRange(symbolColor,refStartPos + mismatchIndex,refStartPos + mismatchIndex + 1,y);
            }
            for(Integer gapIndex : mra.getGapIndices())
            {
                renderTarget.fillRange(gapColor,refStartPos + gapIndex,refStartPos + gapIndex + 1,y);
            }
        }
    }

    /**
     * Returns null when the alignment or sequence is missing. refResidues and matchResidues flag,
     * per alignment column, whether that side holds a residue; refIndex and matchIndex advance
     * only on a residue, so they index into the compacted byte arrays.
     */
    @Override
    protected MatchRenderingAnalysis createMatchRenderingAnalysis(BasicLocalAlignment la,BasicSequence sequence,int start,int end,BulkByteIterator seqIterator,int offset)
    {
        if(la==null||sequence==null)
            return null;
        Alphabet alphabet=sequence.getAlphabet();
        int refStart=la.getMainStartPosition();
        int refEnd=la.getMainEndPosition();
        // The main range must not end before it starts, or the array size is negative.
        byte[] refBytes=new byte[refEnd - refStart];
        seqIterator.moveTo(refStart);
        seqIterator.fill(refBytes);
        // Reference synonyms are resolved up front, and read bytes are resolved per comparison
        // below, so both sides are compared in one form.
        alphabet.resolveSynonyms(refBytes);
        int matchStart=la.getMatchStartPosition();
        int matchEnd=la.getMatchEndPosition();
        byte[] matchBytes=sequence.getSymbols(matchStart,matchEnd);
        int alignmentLength=la.getMatchLength();
        boolean[] refResidues=la.getMainResidues(0,alignmentLength);
        boolean[] matchResidues=la.getMatchResidues(0,alignmentLength);
        // the index in the ref and matchBytes
        int refIndex=0;
        int matchIndex=0;
        // Find the start of the read alignment
        int column=getAlignmentStartColumn(la,start,true);
        MatchRenderingAnalysis matchRenderingAnalysis=new MatchRenderingAnalysis(column+offset,sequence.getAlphabet());
        // Add unaligned read symbols
        byte[] unaligned=sequence.getSymbols(start,matchStart);
        for(byte unalignedByte : unaligned)
        {
            matchRenderingAnalysis.appendUnalignedSymbol(unalignedByte);
            column++;
        }
        for(int i=0;i < alignmentLength;i++)
        {
            Byte refByte=refResidues[i]?Byte.valueOf(refBytes[refIndex]) : null;
            Byte matchByte=matchResidues[i]?Byte.valueOf(matchBytes[matchIndex]) : null;
            // Leading columns with neither residue are dropped without moving column; both
            // counters are zero only before the first residue.
            if((matchIndex==0)&&(refIndex==0)&&(!refResidues[i])&&(!matchResidues[i]))    // Skip gap at alignment start
            {
                continue;
            }
            if(refResidues[i])
            {
                // Pads with gaps until column reaches the global column of this reference
                // position, so insertions from other reads line up. With column 10 and global
                // position 12, two gaps are added and column becomes 12.
                while(column < globalAlignment.getAlignmentPositionMain(false,refStart + refIndex,true))
                {
                    matchRenderingAnalysis.appendGap();
                    column++;
                }
                if(matchResidues[i])
                {
                    if(refByte.byteValue()==alphabet.getSynonym(matchByte.byteValue()))
                    {
                        // match
                        matchRenderingAnalysis.appendSymbol(matchByte.byteValue());
                    }
                    else
                    {
                        // mismatch
                        matchRenderingAnalysis.appendMismatch(matchByte.byteValue());
                    }
                }
                else
                {
                    // match deletion
                    matchRenderingAnalysis.appendGap();
                }
            }
            else if((!refResidues[i])&&(matchResidues[i]))
            {
                // match insertion
                matchRenderingAnalysis.appendMismatch(matchByte.byteValue());
            }
            else if((!refResidues[i])&&(!matchResidues[i]))
            {
                // match gap
                matchRenderingAnalysis.appendGap();
            }
            if(refResidues[i])
                refIndex++;
            if(matchResidues[i])
                matchIndex++;
            column++;
        }
        // Trailing symbols from matchEnd to end are appended as unaligned; column is no longer
        // needed after the loop.
        byte[] seqEndSymbols=sequence.getSymbols(matchEnd,end);
        for(byte symbol : seqEndSymbols)
        {
            matchRenderingAnalysis.appendUnalignedSymbol(symbol);
        }
        return matchRenderingAnalysis;
    }

    /**
     * Each child k starts at separator k. With no children the result stays Integer.MAX_VALUE.
     */
    @Override
    public int getStartColumn(CompoundLocalAlignment clal,boolean forcePixelOffset)
    {
        // take the minimum of the children's start positions
        // already adjusted with the alignment offsets
        int minStart=Integer.MAX_VALUE;
        for(int k=0;k < clal.getChildLocalAlignmentCount();k++)
        {
            BasicLocalAlignment la=clal.getChildLocalAlignment(k);
            int s=clal.getChildLocalAlignmentSeparator(k);
            minStart=Math.min(minStart,getAlignmentStartColumn(la,s,forcePixelOffset));
        }
        return minStart;
    }

    @Override
    public int getAlignmentStartColumn(BasicLocalAlignment la,int alignmentStart,boolean forcePixelOffset)
    {
        int start;
        if(forcePixelOffset)
            start=computeStartColumn(la,alignmentStart);
        else
            start=computeMainStartColumn(la,alignmentStart);
        return start;
    }

    /**
     * Shifts the main column left by the unaligned prefix length: main column 50, match start 8
     * and alignmentStart 5 give 47.
     */
    private int computeStartColumn(BasicLocalAlignment la,int alignmentStart)
    {
        return computeMainStartColumn(la,alignmentStart)-(la.getMatchStartPosition()-alignmentStart);
    }

    /**
     * With a positive match start offset, the lookup is made with its last flag false, then 1 is
     * subtracted and the offset added; otherwise the lookup alone is used.
     */
    private int computeMainStartColumn(BasicLocalAlignment la,int alignmentStart)
    {
        if(la.getMatchStartOffset()>0)
            return globalAlignment.getAlignmentPositionMain(false,la.getMainStartPosition(),false)-1+la.getMatchStartOffset();
        else
            return globalAlignment.getAlignmentPositionMain(false,la.getMainStartPosition(),true);
    }

    /**
     * Child k ends at separator k+1, so separators bracket the children. With no children the
     * result is 0.
     */
    @Override
    public int getEndColumn(CompoundLocalAlignment clal,boolean forcePixelOffset)
    {
        int maxEnd=0;
        for(int k=0;k < clal.getChildLocalAlignmentCount();k++)
        {
            BasicLocalAlignment la=clal.getChildLocalAlignment(k);
            int s=clal.getChildLocalAlignmentSeparator(k + 1);
            maxEnd=Math.max(maxEnd,getAlignmentEndColumn(la,s,forcePixelOffset));
        }
        return maxEnd;
    }

    @Override
    public int getAlignmentEndColumn(BasicLocalAlignment la,int alignmentStart,boolean forcePixelOffset)
    {
        int end;
        if(forcePixelOffset)
            end=computeEndColumn(la,alignmentStart);
        else
            end=computeMainEndColumn(la,alignmentStart);
        return end;
    }

    /**
     * Extends the main end by alignmentStart minus the match end: main end 80, separator 30 and
     * match end 27 give 83.
     */
    private int computeEndColumn(BasicLocalAlignment la,int alignmentStart)
    {
        return computeMainEndColumn(la,alignmentStart)+(alignmentStart-la.getMatchEndPosition());
    }

    private int computeMainEndColumn(BasicLocalAlignment la,int alignmentStart)
    {
        return globalAlignment.getAlignmentPositionMain(false,la.getMainEndPosition(),false)+la.getMatchEndOffset();
    }

    /**
     * Joins the end of the first read to the start of the second with a thin line, both shifted by
     * rowIndex; renderLevel is passed on as the scale multiplier.
     */
    @Override
    protected void drawPairConnection(RenderTarget renderTarget,CompoundLocalAlignment clal1,CompoundLocalAlignment clal2,Color color,int renderLevel,boolean forcePixelOffset,int rowIndex)
    {
        int startPos=rowIndex + getEndColumn(clal1,forcePixelOffset);
        int endPos=rowIndex + getStartColumn(clal2,forcePixelOffset);
        Stroke stroke=LineType.LINE.createStroke(LineWidth.THIN);
        drawLine(renderTarget,color,stroke,startPos,endPos,renderLevel);
    }

    /**
     * Columns and rows pass through unchanged in this renderer.
     */
    @Override
    protected int mapColumn(int col)
    {
        return col;
    }

    @Override
    protected int mapRow(int row)
    {
        return row;
    }

    @Override
    protected void handleMouseEvent(MouseEvent e,Integer rowIndex)
    {
    }

    @Override
    protected String getTooMuchDataMessage()
    {
        return "Too much data for rendering. Zoom in to view data.";
    }

    @Override
    protected ScaleModel.PositionConverter createPositionConverter()
    {
        return new MainPositionConverter(this);
    }

    @Override
    protected void prepareRange(int start,int end)
    {
    }

    @Override
    protected void finishRange(int start,int end)
    {
    }

    @Override
    protected void drawBlock(RenderTarget renderTarget,Color color,int start,int top,int height,int row)
    {
        renderTarget.fillBlock(color,start,top,top + height,row);
    }

    /**
     * Fills one block per symbol in consecutive columns starting at start.
     */
    @Override
    protected void drawSymbolColors(RenderTarget renderTarget,int start,List<Byte> symbols,int top,int height,int row,int visibleStart,int visibleEnd)
    {
        int end=start + symbols.size();
        for(int i=start;i < end;i++)
        {
            if(i - start < symbols.size())
                renderTarget.fillBlock(getColorForSymbol(symbols.get((i - start)).byteValue()),i,top,top + height,row);
        }
    }

    @Override
    protected void beforeRender(CompoundLocalAlignment alignment,com.zalvevio.plugins.editors.graphics.RenderContext.RenderState2 state)
    {
    }

    @Override
    protected void afterRender(CompoundLocalAlignment alignment,com.zalvevio.plugins.editors.graphics.RenderContext.RenderState2 state)
    {
    }

    private void drawLine(RenderTarget renderTarget,Color color,Stroke stroke,int start,int end,double scaleMult)
    {
        renderTarget.drawLine(color,stroke,start,end,scaleMult);
    }

    @Override
    protected void drawRange(RenderTarget renderTarget,Color color,int start,int end,double scaleMult)
    {
        renderTarget.fillRange(color,start,end,scaleMult);
    }

    /**
     * values is indexed relative to start, so it needs at least end - start entries.
     */
    @Override
    protected void drawValues(RenderTarget renderTarget,int start,int end,int[] values)
    {
        for(int i=start;i < end;i++)
        {
            renderTarget.drawValue(i,values[i - start]);
        }
    }
}
