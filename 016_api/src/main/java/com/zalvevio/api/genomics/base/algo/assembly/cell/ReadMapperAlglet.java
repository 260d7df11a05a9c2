/*
 * Combines FastaFileDescription references with ReadMapperCall jobs and emits CasFileDescription
 * outputs of the type CasReaderAlglet reads.
 */
package com.zalvevio.api.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.algorithm.Alglet;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;

public interface ReadMapperAlglet extends Alglet {

	InputChannel<FastaFileDescription> getReferenceInputChannel();

	InputChannel<ReadMapperCall> getReadMapperCallsInputChannel();
	
	OutputChannel<CasFileDescription> getCasFilesOutputChannel();
}
