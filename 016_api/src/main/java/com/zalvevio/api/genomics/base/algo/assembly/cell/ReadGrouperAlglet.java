/*
 * Consumes ReadSetDescription inputs and emits two streams: ReadMapperCall jobs and reads
 * providers of the type CasReaderAlglet accepts.
 */
package com.zalvevio.api.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.algorithm.Alglet;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;

public interface ReadGrouperAlglet extends Alglet {

	InputChannel<ReadSetDescription> getReadsInputChannel();
	
	OutputChannel<ReadMapperCall> getReadMapperCallsOutputChannel();
	
	OutputChannel<MatchCasBuilder.ReadsProvider> getReadsProviderOutputChannel();
}
