/*
 * Declares the contract for an alglet that reads one paired nucleotide sequence list and produces
 * merged reads, unmerged reads and a report, along with a way to build its parameter interpreter
 * from algorithm parameters.
 */
package com.zalvevio.genomics.base.algo.mergeoverlapping;

import com.zalvevio.api.base.algorithm.Alglet;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.MergeOverlappingPairsInterpreter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.report.Report;

public interface MergeOverlappingPairsAlglet extends Alglet
{

    /**
     * Builds the interpreter that reads this alglet's settings from the given parameters; the
     * implementation returns a new one on each call.
     */
    MergeOverlappingPairsInterpreter createParametersInterpreter( AlgoParameters prms );

    InputChannel<NucleotideSequenceList> getPairedSequenceListInputChannel();

    OutputChannel<NucleotideSequenceList> getMergedPairsOutputChannel();

    OutputChannel<NucleotideSequenceList> getNonMergedPairsOutputChannel();

    OutputChannel<Report> getReportOutputChannel();
    
}
