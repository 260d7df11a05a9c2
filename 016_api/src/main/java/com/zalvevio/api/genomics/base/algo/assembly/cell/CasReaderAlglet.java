/*
 * Takes cas file descriptions and reads providers on two inputs and emits CasMatchResult objects.
 * The factory builds it with or without an Integer-to-Boolean mapper.
 */
package com.zalvevio.api.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.algorithm.Alglet;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;

public interface CasReaderAlglet extends Alglet {

	InputChannel<CasFileDescription> getCasFilesInputChannel();
	
	InputChannel<MatchCasBuilder.ReadsProvider> getReadsProviderInputChannel();
	
	OutputChannel<CasMatchResult> getMatchOutputChannel();
}
