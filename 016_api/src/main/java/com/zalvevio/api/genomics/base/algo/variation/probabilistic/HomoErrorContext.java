/*
 * Picks a SiteModel for a read position from the run of identical read symbols it borders. The
 * model is keyed by the run's symbol, by the run's length clamped into minLength..maxLength, and
 * by whether the position lies at the run's start or end, with separate tables for bases and gaps.
 * getModel reads the symbols around the position from PositionInfo, measures runs with two scan
 * helpers, and returns null when no qualifying run applies. Every other method applies one
 * operation slot by slot across the four tables.
 */
package com.zalvevio.api.genomics.base.algo.variation.probabilistic;

import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;

import java.io.PrintStream;

public class HomoErrorContext implements ErrorContext
{
    /**
     * Sentinel lengthLimit that lets the scan helpers run until the symbol changes or the read
     * ends.
     */
    private static final int MAX_LENGTH_UNSET = -1;

    /**
     * Indexed [symbol 0..3][run length - minLength]; the Nuc pair serves bases and the Del pair
     * serves gaps, and all four tables have the same shape, which every slot-by-slot loop relies
     * on.
     */
    private SiteModel[][] startNucModels, endNucModels;
    private SiteModel[][] startDelModels, endDelModels;

    /**
     * Inclusive run-length range that has models; for example 2 and 5 give four slots per symbol,
     * for lengths 2 to 5.
     */
    private int minLength, maxLength;


    /**
     * Base models for symbol i start at 0.95 for entry i and at 0.01 for the other entries and for
     * deletion; gap models start at 0.01 for every entry and 0.95 for deletion.
     */
    public HomoErrorContext(int minLength, int maxLength)
    {
        this.minLength = minLength;
        this.maxLength = maxLength;
        final double same = 0.95;
        final double diff = 0.01;
        final double[] nucProbs = new double[]{diff, diff, diff, diff, diff};
        final double[] delProbs = new double[]{diff, diff, diff, diff, diff};
        startNucModels = new SiteModel[4][];
        endNucModels = new SiteModel[4][];
        startDelModels = new SiteModel[4][];
        endDelModels = new SiteModel[4][];
        for(int i = 0; i < startNucModels.length; i++)
        {
            // Entry i is raised only while symbol i's models are built and is lowered again
            // afterwards, so each symbol starts from all-0.01 values.
            nucProbs[i] = same;
            startNucModels[i] = new SiteModel[maxLength-minLength+1];
            endNucModels[i] = new SiteModel[maxLength-minLength+1];
            startDelModels[i] = new SiteModel[maxLength-minLength+1];
            endDelModels[i] = new SiteModel[maxLength-minLength+1];
            for(int j = 0; j < startNucModels[i].length; j++)
            {
                startNucModels[i][j] = new SiteModel("homoStaNuc" + i + " " + (minLength+j), nucProbs, diff);
                endNucModels[i][j] = new SiteModel("homoEndNuc" + i + " " + (minLength+j), nucProbs, diff);
                startDelModels[i][j] = new SiteModel("homoStaDel" + i + " " + (minLength+j), delProbs, same);
                endDelModels[i][j] = new SiteModel("homoEndDel" + i + " " + (minLength+j), delProbs, same);
            }
            nucProbs[i] = diff;
        }
    }

    /**
     * Counts symbols equal to nuc from pos onward until a mismatch, the read end or lengthLimit;
     * gives 0 if readSymbols[pos] differs or if pos is past the end.
     */
    private int getForwardLength(PositionInfo info, byte nuc, int pos, int lengthLimit)
    {
        final byte[] readSymbols = info.getReadSymbols();
        int i;
        for(i = 0; (lengthLimit == MAX_LENGTH_UNSET || i < lengthLimit) && pos + i < readSymbols.length && readSymbols[pos+i] == nuc; i++);
        return i;
    }
    /**
     * Mirror of getForwardLength that walks toward index 0; gives 0 for a negative pos.
     */
    private int getBackwardLength(PositionInfo info, byte nuc, int pos, int lengthLimit)
    {
        final byte[] readSymbols = info.getReadSymbols();
        int i;
        for(i = 0; (lengthLimit == MAX_LENGTH_UNSET || i < lengthLimit) && pos - i >= 0 &&readSymbols[pos-i] == nuc; i++);
        return i;
    }

    /**
     * Always throws, since choosing a model here needs the neighbouring read symbols that only the
     * PositionInfo overload has.
     */
    public SiteModel getModel(byte refNuc, int quality)
    {
        throw new IllegalArgumentException("Model cannot be accessed in simple way");
    }

    /**
     * pos is the symbol before the read position; endPos is the symbol after it for a base, but
     * the read position itself for a deletion.
     */
    public SiteModel getModel(PositionInfo info, byte refNuc)
    {
        final byte[] readSymbols = info.getReadSymbols();
        final int pos = info.getReadPosition() - 1;
        final int endPos = info.getReadPosition() + (info.isDelete() ? 0 : 1);
        // Equal symbols on both sides yield no model, whether or not they match refNuc.
        if(pos >= 0 && endPos < readSymbols.length && readSymbols[pos] == readSymbols[endPos])
        {
            return null;
        }

        int len;
        boolean atEnd = false;
        byte nuc = refNuc;
        // A gap goes to the longer of the unbounded runs before and after it, with ties decided by
        // strand. For read [0,0,0,2,2] and a deletion at read position 3, lenAtStart is 3 and
        // lenAtEnd is 2, so the gap ends a run of 0s with len 3.
        if(refNuc == -1) // gap
        {
            int lenAtEnd= 0;
            int lenAtStart = 0;
            if(endPos < readSymbols.length)
            {
                lenAtEnd = getForwardLength(info, readSymbols[endPos], endPos, MAX_LENGTH_UNSET);
            }
            if(pos >= 0)
            {
                lenAtStart = getBackwardLength(info, readSymbols[pos], pos, MAX_LENGTH_UNSET);
            }
            if(lenAtStart > lenAtEnd)
            {
                atEnd = true;
            }
            else if(lenAtStart == lenAtEnd)
            {
                atEnd = info.isReverse();
            }
            if(atEnd)
            {
                nuc = readSymbols[pos];
                len = lenAtStart;
            }
            else
            {
                nuc = readSymbols[endPos];
                len = lenAtEnd;
            }
            // Symbol 4 has no table row.
            if(nuc == 4) // unknown base
            {
                return null;
            }
            // Gap runs are scanned without a limit, so they are clamped here; base runs are
            // bounded during the scan.
            if(len > maxLength) len = maxLength;
        }
        else if(endPos < readSymbols.length && refNuc == readSymbols[endPos])
        {
            len = getForwardLength(info, refNuc, endPos, maxLength-1) + 1;
        }
        else if(pos >= 0 && refNuc == readSymbols[pos])
        {
            len = getBackwardLength(info, refNuc, pos, maxLength-1) + 1;
            atEnd = true;
        }
        else
        {
            // A base matching neither neighbour is not part of a run.
            return null;
        }
        if(len < minLength)
        {
            return null;
        }
        else
        {
            // Start and end swap when info.isReverse() is true.
            boolean isStart = !atEnd;
            if(info.isReverse()) isStart = !isStart;
            // len becomes the slot index: with minLength 2, len 3 is slot 1, so the base example
            // above gets startNucModels[0][1] on a forward read.
            len -= minLength;
            if(refNuc == -1) // gap
            {
                return isStart ? startDelModels[nuc][len] : endDelModels[nuc][len];
            }
            else
            {
                return isStart ? startNucModels[nuc][len] : endNucModels[nuc][len];
            }
        }
    }

    /**
     * Calls resetCounts on every model in all four tables.
     */
    public void resetNonBaseCounts()
    {
        for(int i = 0; i < startNucModels.length; i++)
        {
            for(int j = 0; j < startNucModels[i].length; j++)
            {
                startNucModels[i][j].resetCounts();
                endNucModels[i][j].resetCounts();
                startDelModels[i][j].resetCounts();
                endDelModels[i][j].resetCounts();
            }
        }
    }

    /**
     * Calls resetBaseCounts on every model in all four tables.
     */
    public void resetBaseCounts()
    {
        for(int i = 0; i < startNucModels.length; i++)
        {
            for(int j = 0; j < startNucModels[i].length; j++)
            {
                startNucModels[i][j].resetBaseCounts();
                endNucModels[i][j].resetBaseCounts();
                startDelModels[i][j].resetBaseCounts();
                endDelModels[i][j].resetBaseCounts();
            }
        }
    }

    /**
     * context must be a HomoErrorContext with the same length range, or the cast or the slot
     * indexing fails; each model takes counts from its counterpart in the same slot.
     */
    public void transferBaseCounts(ErrorContext context)
    {
        final HomoErrorContext homo = (HomoErrorContext) context;
        for(int i = 0; i < startNucModels.length; i++)
        {
            for(int j = 0; j < startNucModels[i].length; j++)
            {
                startNucModels[i][j].transferBaseCounts(homo.startNucModels[i][j]);
                endNucModels[i][j].transferBaseCounts(homo.endNucModels[i][j]);
                startDelModels[i][j].transferBaseCounts(homo.startDelModels[i][j]);
                endDelModels[i][j].transferBaseCounts(homo.endDelModels[i][j]);
            }
        }
    }

    /**
     * Same slot pairing as transferBaseCounts, applied to the non-base counts.
     */
    public void transferNonBaseCounts(ErrorContext context)
    {
        final HomoErrorContext homo = (HomoErrorContext) context;
        for(int i = 0; i < startNucModels.length; i++)
        {
            for(int j = 0; j < startNucModels[i].length; j++)
            {
                startNucModels[i][j].transferNonBaseCounts(homo.startNucModels[i][j]);
                endNucModels[i][j].transferNonBaseCounts(homo.endNucModels[i][j]);
                startDelModels[i][j].transferNonBaseCounts(homo.startDelModels[i][j]);
                endDelModels[i][j].transferNonBaseCounts(homo.endDelModels[i][j]);
            }
        }
    }

    /**
     * Unlike QualityErrorContext, no fallback step follows the per-model update.
     */
    public void updateProbs()
    {
        for(int i = 0; i < startNucModels.length; i++)
        {
            for(int j = 0; j < startNucModels[i].length; j++)
            {
                startNucModels[i][j].update();
                endNucModels[i][j].update();
                startDelModels[i][j].update();
                endDelModels[i][j].update();
            }
        }
    }

    /**
     * Nothing to finish here.
     */
    public void done()
    {

    }

    /**
     * Stops at the first model that reports use.
     */
    public boolean isUsed()
    {
        for(int i = 0; i < startNucModels.length; i++)
        {
            for(int j = 0; j < startNucModels[i].length; j++)
            {
                if(startNucModels[i][j].isUsed()) return true;
                if(endNucModels[i][j].isUsed()) return true;
                if(startDelModels[i][j].isUsed()) return true;
                if(endDelModels[i][j].isUsed()) return true;
            }
        }
        return false;
    }

    /**
     * Start models come before end models; in each group, lengths form the outer loop and symbols
     * the inner, with each base model followed by that symbol's gap model.
     */
    public void printCounts(PrintStream out)
    {
        for(int i = 0; i < startNucModels[0].length; i++)
        {
            for(int j = 0; j < startNucModels.length; j++)
            {
                startNucModels[j][i].printCounts(out);
                startDelModels[j][i].printCounts(out);
            }
        }
        for(int i = 0; i < startNucModels[0].length; i++)
        {
            for(int j = 0; j < endNucModels.length; j++)
            {
                endNucModels[j][i].printCounts(out);
                endDelModels[j][i].printCounts(out);
            }
        }
    }

    /**
     * Same order as printCounts.
     */
    public void printPars(PrintStream out)
    {
        for(int i = 0; i < startNucModels[0].length; i++)
        {
            for(int j = 0; j < startNucModels.length; j++)
            {
                startNucModels[j][i].printPars(out);
                startDelModels[j][i].printPars(out);
            }
        }
        for(int i = 0; i < startNucModels[0].length; i++)
        {
            for(int j = 0; j < endNucModels.length; j++)
            {
                endNucModels[j][i].printPars(out);
                endDelModels[j][i].printPars(out);
            }
        }
    }

    /**
     * Object.clone copies the length bounds but shares the tables, so the outer and inner arrays
     * are copied and every slot gets a cloned model.
     */
    public ErrorContext clone() throws CloneNotSupportedException
    {
        final HomoErrorContext cloned = (HomoErrorContext) super.clone();
        cloned.startNucModels = (SiteModel[][]) startNucModels.clone();
        cloned.endNucModels = (SiteModel[][]) endNucModels.clone();
        cloned.startDelModels = (SiteModel[][]) startDelModels.clone();
        cloned.endDelModels = (SiteModel[][]) endDelModels.clone();
        for(int i = 0; i < startNucModels.length; i++)
        {
            cloned.startNucModels[i] = (SiteModel[]) startNucModels[i].clone();
            cloned.endNucModels[i] = (SiteModel[]) endNucModels[i].clone();
            cloned.startDelModels[i] = (SiteModel[]) startDelModels[i].clone();
            cloned.endDelModels[i] = (SiteModel[]) endDelModels[i].clone();
            for(int j = 0; j < startNucModels[i].length; j++)
            {
                cloned.startNucModels[i][j] = startNucModels[i][j].clone();
                cloned.endNucModels[i][j] = endNucModels[i][j].clone();
                cloned.startDelModels[i][j] = startDelModels[i][j].clone();
                cloned.endDelModels[i][j] = endDelModels[i][j].clone();
            }
        }
        return cloned;
    }
}
