/*
 * Factory that hands out new instances of the assembly cell alglets and of the track match
 * consumer index; each call builds a fresh object, so callers never share state through it.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.genomics.base.algo.assembly.cell.AssemblyCellAlgoFacade;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasReaderAlglet;
import com.zalvevio.api.genomics.base.algo.assembly.cell.FastaDumperAlglet;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadGrouperAlglet;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperAlglet;
import com.zalvevio.api.genomics.base.algo.assembly.cell.TrackMatchConsumerIndex;

public class AssemblyCellAlgoFacadeImpl extends AssemblyCellAlgoFacade {

	public AssemblyCellAlgoFacadeImpl() {
	}

	@Override
	public FastaDumperAlglet createFastaDumperAlglet() {
		return new FastaDumperAlgletImpl();
	}

	@Override
	public ReadGrouperAlglet createReadGrouperAlglet() {
		return new ReadGrouperAlgletImpl();
	}

	@Override
	public ReadMapperAlglet createReadMapperAlglet() {
		return new ReadMapperAlgletImpl();
	}

	@Override
	public CasReaderAlglet createCasReaderAlglet() {
		return new CasReaderAlgletImpl();
	}
	
	/**
	 * The no-argument overload builds a CAS reader with a null circularity mapping, while this one
	 * passes the caller's mapping on to the reader.
	 */
	@Override
	public CasReaderAlglet createCasReaderAlglet(
			Mapper<Integer, Boolean> targetReferenceCircularity) {
		return new CasReaderAlgletImpl(targetReferenceCircularity);
	}
	
	@Override
	public TrackMatchConsumerIndex createTrackMatchConsumerIndex(Genome genome) throws InterruptedException {
		return new TrackMatchConsumerIndexImpl(genome);
	}

}
