/*
 * Supplies an RNA-seq read-mapping variant with its executable settings. It finds a named mapper
 * executable through CommandLineCall and reports itself available only if that file exists. It
 * also gives a fixed reference index ID, a linear index-size estimate, and a command line on which
 * the maximum alignment count passed to the constructor is set.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.implementor;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.util.exec.CommandLineCall;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;

import java.io.File;

public class RnaSeqReadMappingAlgoExecutableVariant implements ReadMappingAlgoExecutableVariant {

	private final int maxAlignments;
	
	public RnaSeqReadMappingAlgoExecutableVariant(int maxAlignments) {
		super();
		this.maxAlignments = maxAlignments;
	}
	
	@Override
	public File getExecutable(ApplicationContext appContext) {
		return CommandLineCall.getExecutableFile(appContext,
                "clc_mapper_ilo");
	}

	@Override
	public boolean isAvailable(ApplicationContext appContext) {
		return getExecutable(appContext).exists();
	}

	@Override
	public long estimateReferenceIndexFileSize(long genomeLength) {
		// Adds a fixed 1000 to 0.96 per genome unit, truncated to long; e.g. genomeLength
		// 1,000,000 gives 1000 + 960,000 = 961,000.
		return (long)(1000+genomeLength*0.96);
	}
	@Override
	public String getReferenceIndexID() {
		return "affine_read_mapper";
	}

	@Override
	public void setCustomCommandLineParameters(
			ReadMapperCommandLine commandLine,
			AlgoParameters parameters) {
		commandLine.setMaxAlignments(maxAlignments);
	}

	@Override
	public ReadMapperCommandLine createReadMapperCommandLine() {
		return new ReadMapperCommandLine(ReadMapperCommandLine.PlatformHints.SUPPORTED);
	}
}
