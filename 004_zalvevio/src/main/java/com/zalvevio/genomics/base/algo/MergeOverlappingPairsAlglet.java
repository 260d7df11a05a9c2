package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.algorithm.Alglet;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.MergeOverlappingPairsInterpreter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.report.Report;

/**
 * Alglet that merges overlapping read pairs. Reads come in on one list where each two consecutive
 * reads form a pair; each pair ends up in either the merged or the not-merged output, and a report
 * summarises the merging.
 */
public interface MergeOverlappingPairsAlglet extends Alglet {
  
  
  // PUBLIC INTERFACE METHODS
  
  
  MergeOverlappingPairsInterpreter createInterpreter(AlgoParameters parameters);


  
  // INPUT AND OUTPUT CHANNELS


  /**
   * Defines the reads to use in the overlap detection and merging.
   * The reads should be ordered such that two consecutive reads form a read pair.
   * @return The reads for overlap detection.
   */
  InputChannel<NucleotideSequenceList> getReadsInput();
    
  /**
   * The reads that were able to be merged via overlap detection.
   *
   * @return The successfully merged reads.
   */
  OutputChannel<NucleotideSequenceList> getMergedOutput();
  
  /**
   * The reads that were not able to be merged via overlap detection.
   * @return The reads that were not merged.
   */
  OutputChannel<NucleotideSequenceList> getNotMergedOutput();

  /**
   * Produce a report summarising the number of merged reads, etc.
   * @return overlap merging report.
   */
  OutputChannel<Report> getReportOutput();
}
