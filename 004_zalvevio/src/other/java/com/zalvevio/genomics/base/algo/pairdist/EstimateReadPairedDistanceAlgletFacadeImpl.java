/*
 * Implements the paired-distance facade by handing every call to one PairedDistanceAlglet built
 * from the constructor arguments. The channel getters return that alglet's own channels, so reads
 * and index files put on them are exactly what calculate consumes, and results appear on the
 * returned output channel.
 */
package com.zalvevio.genomics.base.algo.pairdist;

import com.zalvevio.api.base.algorithm.ActivityProvider;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;
import com.zalvevio.api.genomics.base.pairdist.EstimateReadPairedDistanceAlgletFacade;
import com.zalvevio.api.genomics.base.pairdist.FastaReadFileDescription;
import com.zalvevio.api.genomics.base.pairdist.PairDistResult;

public class EstimateReadPairedDistanceAlgletFacadeImpl implements EstimateReadPairedDistanceAlgletFacade {
	public static final int UNOBFUSCATED = 0;
	/**
	 * Created once per facade, so the getters return the same channels on every call and calculate
	 * runs on the data placed on them.
	 */
	private final PairedDistanceAlglet alglet;

	public EstimateReadPairedDistanceAlgletFacadeImpl(ApplicationContext applicationContext, ReadMapperCommandLine commandLine, ReadMappingAlgoExecutableVariant variant) {
		alglet = new PairedDistanceAlglet(applicationContext, commandLine, variant);
	}

	@Override
	public InputChannel<FastaReadFileDescription> getReadFastaInputChannel() {
		return alglet.getFastaReadsInputChannel();
	}

	@Override
	public InputChannel<FileUtil.TemporaryFileManager> getIndexFileInputChannel() {
		return alglet.getReferenceIndexInputChannel();
	}

	@Override
	public OutputChannel<PairDistResult> getPairDistanceOutputChannel() {
		return alglet.getPairDistanceOutputChannel();
	}

	@Override
	public void calculate(AlgoParameters parameters, TemporaryObjectManager temporaryObjectManager, ActivityProvider activityProvider) throws AlgoException, InterruptedException {
		// Parameters are passed through unchanged; the alglet's calculateInner does not read them.
		alglet.calculate(parameters, temporaryObjectManager, activityProvider);
	}

}
