package com.zalvevio.genomics.base.algo.samplereads;

import com.zalvevio.api.base.algorithm.Alglet;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;

/**
 * Samples reads from one list. It takes a SampleRequest on its input channel and emits the sampled
 * list on getSampledReadsChannel.
 */
public interface SampleReadsAlglet extends Alglet {
    ExtractSubSampleOfReadsParametersInterpreter createInterpreter(AlgoParameters alparams);
    InputChannel<SampleRequest> createInputChannel();

    OutputChannel<NucleotideSequenceList> getSampledReadsChannel();
}
