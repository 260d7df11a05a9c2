/*
 * Declares a reference for RNA-seq expression work, extending StrandClassifier. It collects
 * features and chromosomes, and takes read results through CasMatchResultFactory, either handed
 * over whole or turned into a CasMatchResult for the caller. It exposes per-entry counts, lengths
 * and offsets, with batching, activity, flush and finish calls around the run.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public interface RnaReference
extends StrandClassifier {
    public void setBatchSize(int batchSize);

    public void addFeature(Feature feature);

    public boolean removeFeature(Feature feature);

    public Collection<String> getSampleNames();

    public Collection<String> getReferenceNames();

    public int getFeatureCount();

    public void addChromosome(Chromosome chromosome);

    public void clearFeatures();

    /**
     * Takes the factory itself, while createMatchResult returns a result built from one.
     */
    public void addMatchResult(CasMatchResultFactory factory);

    public void finish();

    public void setActivity(Activity activity);

    public void flush();

    public CasMatchResult createMatchResult(CasMatchResultFactory factory);

    public Iterator<Feature> iterateFeaturesWithValue(int index, RnaSeqInterpreter.ExpressionValue expressionValue, boolean flag);

    public Iterator<Feature> iterateFeatures(int index, RnaSeqInterpreter.ExpressionValue expressionValue);

    public boolean isStrandSpecific();

    public void addReference(RnaSeqReport report);

    public Integer getFirstIndex(Set<Integer> indices);

    public Integer getLastIndex(Set<Integer> indices);

    public int getReadCount();

    public int getGeneCount();

    public int[] getTranscriptLengths();

    public int[] getOffsets();

    public int getTotalLength();

    public int getSize();

    public int[] getCounts();
}
