/*
 * Keeps one SiteModel for each pair of read quality (-1 to 255) and reference symbol (gap or one
 * of four bases) in a flat array, and returns a model by arithmetic index. Each model starts
 * near-diagonal, with 0.95 for its own symbol and 0.01 for the rest. After counts are
 * re-estimated, updateProbs blends the starting values back into models whose own-symbol entry
 * fell to zero. done resets whole quality levels to Phred-derived values when any entry is zero,
 * and the other operations apply to every model in turn.
 */
package com.zalvevio.api.genomics.base.algo.variation.probabilistic;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;

import java.io.PrintStream;

public class QualityErrorContext implements ErrorContext
{
    private static final int TOTAL_QUAL_VALUES = 257;
    private static final int TOTAL_SYM_VALUES = 5; //ACGT-
    private static final double INITIAL_PROBABILITY_SAME_BASE = 0.95;
    private static final double INITIAL_PROBABILITY_DIFFERENT_BASE = 0.01;
    
    /**
     * Five models per quality level, the gap model then bases 0 to 3, so quality q and symbol s
     * sit at (q+1)*5+s+1; quality 30 with symbol 2 is index 158.
     */
    private final SiteModel[] models;

    public QualityErrorContext()
    {
        models = new SiteModel[TOTAL_QUAL_VALUES*TOTAL_SYM_VALUES];
        int index = 0;
        for(int qual = -1; qual < 256; qual++)
        {
            // Each quality level builds one array and reuses it for its five models, raising entry
            // i to 0.95 only while base i's model is made.
            final double[] nucProbs = new double[]{INITIAL_PROBABILITY_DIFFERENT_BASE, INITIAL_PROBABILITY_DIFFERENT_BASE,
                INITIAL_PROBABILITY_DIFFERENT_BASE, INITIAL_PROBABILITY_DIFFERENT_BASE, INITIAL_PROBABILITY_DIFFERENT_BASE};
            models[index++] = new SiteModel("del_q" + qual, nucProbs, INITIAL_PROBABILITY_SAME_BASE);
            for(int i = 0; i < 4; i++)
            {
                nucProbs[i] = INITIAL_PROBABILITY_SAME_BASE;
                models[index++] = new SiteModel(AlphabetTools.convertDnaToString(new byte[]{(byte) i}) + "_q" + qual, nucProbs, INITIAL_PROBABILITY_DIFFERENT_BASE);
                nucProbs[i] = INITIAL_PROBABILITY_DIFFERENT_BASE;
            }
        }
    }
        
    /**
     * Used by clone to wrap the copied models.
     */
    private QualityErrorContext(SiteModel[] models)
    {
        this.models = models;
    }
        
    /**
     * Only quality -1..255 and refNuc -1..3 map to their own model; other values reach another
     * pair's slot or fall outside the array.
     */
    public SiteModel getModel(byte refNuc, int quality)
    {
        return models[(quality+1)*5+refNuc+1];
    }

    /**
     * Same index formula, with the quality taken from the position.
     */
    public SiteModel getModel(PositionInfo info, byte refNuc)
    {
        return models[(info.getQuality()+1)*5+refNuc+1];
    }

    public void resetNonBaseCounts()
    {
        for(SiteModel model : models)
        {
            model.resetCounts();
        }
    }

    public void resetBaseCounts()
    {
        for(SiteModel model : models)
        {
            model.resetBaseCounts();
        }
    }

    /**
     * context must be a QualityErrorContext; models pair up by index.
     */
    public void transferBaseCounts(ErrorContext context)
    {
        final QualityErrorContext simpleContext = (QualityErrorContext) context;
        for(int i = 0; i < models.length; i++)
        {
            models[i].transferBaseCounts(simpleContext.models[i]);
        }
    }

    public void transferNonBaseCounts(ErrorContext context)
    {
        final QualityErrorContext simpleContext = (QualityErrorContext) context;
        for(int i = 0; i < models.length; i++)
        {
            models[i].transferNonBaseCounts(simpleContext.models[i]);
        }
    }

    /**
     * The fallback runs after each update, so own-symbol entries driven to zero by the new counts
     * regain part of their starting value.
     */
    public void updateProbs()
    {
        for(SiteModel model : models)
        {
            model.update();
        }

        fixModelDiagonalsWhenNotEnoughData();
    }

    /**
     * The Phred-based reset runs only here, not on each update.
     */
    public void done()
    {
        fixModelTransitionsWhenNotEnoughData();
    }

    @SuppressWarnings({"FloatingPointEquality"})
    private void fixModelDiagonalsWhenNotEnoughData()
    {
        final double k = 10.0;
        for(int qual = 0; qual < 256; qual++)
        {
            for(byte sym = -1; sym <= 3; sym++)
            {
                final SiteModel model = getModel(sym, qual);
                if(sym == -1) // Deletion
                {
                    if(model.delProbability == 0.0)
                    {
                        model.delProbability = (model.delProbability*k + INITIAL_PROBABILITY_SAME_BASE)/(1+k);
                        for(int j=0; j < model.nucProbabilities.length; j++)
                        {
                            model.nucProbabilities[j] = (model.nucProbabilities[j]*k + INITIAL_PROBABILITY_DIFFERENT_BASE)/(1+k);
                        }
                    }
                }
                else // base
                {
                    if(model.nucProbabilities[sym] == 0.0)
                    {
                        for(int j=0; j < model.nucProbabilities.length; j++)
                        {
                            if(j == sym)
                            {
                                model.nucProbabilities[j] = (model.nucProbabilities[j]*k + INITIAL_PROBABILITY_SAME_BASE)/(1+k);
                            }
                            else
                            {
                                model.nucProbabilities[j] = (model.nucProbabilities[j]*k + INITIAL_PROBABILITY_DIFFERENT_BASE)/(1+k);
                            }
                        }
                        model.delProbability = (model.delProbability*k + INITIAL_PROBABILITY_DIFFERENT_BASE)/(1+k);
                    }
                }
            }
        }
    }

    /**
     * For each quality 0..255 (qualities below 2 count as 2), the error probability is 10^(-q/10),
     * the same-symbol value is 1 minus that, and each other value is a third of it. If any of the
     * five models at that quality has a zero entry, all five are rewritten and divided by their
     * sum: at q 20, 0.99 plus four times 0.00333 sums to 1.00333, giving 0.9867 and 0.00332.
     */
    private void fixModelTransitionsWhenNotEnoughData()
    {
        final int MIN_QUALITY = 2;
        for(int quality = 0; quality < 256; quality++)
        {
            final int qualitySafe = Math.max(MIN_QUALITY, quality);
            final double qualityWrongProbability = Math.pow(10, qualitySafe / -10.0);
            final double sameBaseProbability = 1.0 - qualityWrongProbability;
            final double diffBaseProbability = qualityWrongProbability / 3;

            boolean hasZero = false;
            outer:
            for(byte toSymbol = -1; toSymbol <= 3; toSymbol++)
            {
                final SiteModel toModel = getModel(toSymbol, quality);
                for(byte fromSymbol = -1; fromSymbol <= 3; fromSymbol++)
                {
                    if(toModel.getNucProbability(fromSymbol) == 0.0)
                    {
                        hasZero = true;
                        break outer;
                    }
                }
            }
            if(hasZero)
            {
                for(byte toSymbol = -1; toSymbol <= 3; toSymbol++)
                {
                    final SiteModel toModel = getModel(toSymbol, quality);
                    double probabilitiesSum = 0;
                    for(byte fromSymbol = -1; fromSymbol <= 3; fromSymbol++)
                    {
                        probabilitiesSum += (toSymbol == fromSymbol ? sameBaseProbability : diffBaseProbability);
                    }
                    for(byte fromSymbol = -1; fromSymbol <= 3; fromSymbol++)
                    {
                        toModel.setNucProbability(fromSymbol, (toSymbol == fromSymbol ? sameBaseProbability : diffBaseProbability) / probabilitiesSum);
                    }
                }
            }
        }
    }

    /**
     * True as soon as any model reports use.
     */
    public boolean isUsed()
    {
        for(SiteModel model : models)
        {
            if(model.isUsed()) return true;
        }
        return false;
    }

    public void printCounts(PrintStream out)
    {
        out.println("Not supported");
    }

    public void printPars(PrintStream out)
    {
        out.println("Not supported");
    }

    /**
     * Each model is cloned into a new array, so the copy holds its own model references.
     */
    public ErrorContext clone() throws CloneNotSupportedException
    {
        final SiteModel[] clonedModels = new SiteModel[models.length];
        for(int i = 0; i < models.length; i++)
        {
            clonedModels[i] = models[i].clone();
        }
        return new QualityErrorContext(clonedModels);
    }
}
