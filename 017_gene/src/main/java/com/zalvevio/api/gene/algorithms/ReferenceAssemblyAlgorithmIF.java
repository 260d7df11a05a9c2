/*
 * Declares the configuration contract for assembling input sequences against a reference
 * NucleotideSequence, creating new objects as output. Callers set the reference, then tune minimum
 * length, trimming, stringency and conflict mode. Further options decide whether a reference
 * contig is used, how much of the reference is kept, and whether a new contig is made. Most
 * options come as getter and setter pairs, while setShouldWarn and setInstallConsensus are
 * write-only.
 */
package com.zalvevio.api.gene.algorithms;

import com.zalvevio.api.free.algorithms.framework.CreateObjectsAlgorithm;
import com.zalvevio.api.free.algorithms.framework.InputObjectsAlgorithm;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;

public interface ReferenceAssemblyAlgorithmIF extends InputObjectsAlgorithm, CreateObjectsAlgorithm {
    public NucleotideSequence getReference();

    public void setReference(NucleotideSequence reference);

    public int getMinimumLength();

    public void setMinimumLength(int minimumVerificationLength);

    public boolean useTrim();

    public void setUseTrim(boolean useTrim);

    public String[] getStringencyNames();

    public int getStringency();

    public void setStringency(int stringencyFactor);

    /**
     * The getter is spelled isUseRefenceContig and its setter setUseReferenceContig, so
     * implementations must use both names exactly as declared.
     */
    public boolean isUseRefenceContig();

    public void setUseReferenceContig(boolean useRef);

    public boolean isKeepOnlyPartOfRefernce();

    public void setKeepOnlyPartOfRefernce(boolean keepOnly);

    public int getReferenceContigExtra();

    public void setReferenceContigExtra(int refExtra);

    public boolean isMakeNewContig();

    public void setMakeNewContig(boolean makeContig);

    public ConflictResolutionMode getConflictMode();

    public void setConflictMode(ConflictResolutionMode conflictMode);

    public boolean isUseTableBox();

    public void setUseTableBox(boolean useTableBox);

    public void setShouldWarn(boolean shouldWarn);

    public void setInstallConsensus(boolean installConsensus);

}
