/*
 * Declares the parameter handling and channels that a signature-finding step must expose. It takes
 * match lists, a reference symbol source and a masking feature track as inputs, and publishes
 * signature lists and variant lists as outputs. Callers pass an AlgoParameters to
 * createParametersInterpreter to get a typed view of the settings.
 */
package com.zalvevio.api.base.algo.structuralvariation.algo;

import com.zalvevio.api.base.algo.structuralvariation.SignatureList;
import com.zalvevio.api.base.algo.structuralvariation.VariantList;
import com.zalvevio.api.base.algorithm.Alglet;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;

/**
 *
 * Provides support to create SignatureFinderAlglets.
 *
 */

public interface SignatureFinderAlglet extends Alglet {
    public AlgoParametersInterpreter createParametersInterpreter(AlgoParameters parameters);

    public InputChannel<MatchList> getMatchListInputChannel();

    public InputChannel<SymbolSource> getReferenceInputChannel();

    /**
     * Returns an input channel typed to FeatureTrack, like the two input getters above.
     */
    public InputChannel<FeatureTrack> getMaskingTrack();
    
    public OutputChannel<SignatureList> getSignatureOutputChannel();

    public OutputChannel<VariantList> getVariantOutputChannel();
}
