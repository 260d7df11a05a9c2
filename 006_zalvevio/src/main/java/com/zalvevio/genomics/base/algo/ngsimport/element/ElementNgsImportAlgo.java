/*
 * Adapts the shared FASTQ import pipeline for Element Biosciences data. It supplies
 * Element-specific parameters, identifiers and the read-group platform, and it groups input files
 * by Illumina-style names. The annotations declare streaming use with exactly one thread.
 * validateInputFilesSelection gives a standalone pre-check of a file selection and runs the same
 * name grouping used at import time.
 */
package com.zalvevio.genomics.base.algo.ngsimport.element;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.NgsImportParamsReadOrientation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.genomics.base.algo.ngsimport.FastqNgsImportAlgo;
import com.zalvevio.genomics.base.algo.ngsimport.FastqNgsImportValidateUtils;
import com.zalvevio.genomics.base.algo.ngsimport.IlluminaLikeFastqNameUtil;

import java.io.File;
import java.util.List;
import java.util.function.Function;

@Streaming
@NonExclusive(minThreads=1, maxThreads=1)
public class ElementNgsImportAlgo extends FastqNgsImportAlgo
{

	public static final String ID = "ngs_import_element";
	private static final double VERSION = 1.0d;
	public static long algoVersionUID = 8680821268916791034L;

	public ElementNgsImportAlgo(ApplicationContext applicationContext)
	{
		super(applicationContext);
	}

	@Override
	protected NgsImportParamsReadOrientation getInterpreter(AlgoParameters parameters) {
		return new ElementNgsImportParameters(parameters);
	}

	@Override
	protected String getInterpretterClassKey() {
		return ElementNgsImportParameters.ID;
	}
	
	@Override
	public String getName() {
		return "Element Biosciences Sequencing Import";
	}

	@Override
	public String getClassKey()
	{
		return ID;
	}

	@Override
	public double getVersion() {
		return VERSION;
	}
	  
	@Override
	public ReadGroupPlatform getReadGroupPlatform() {
		return ReadGroupPlatform.ELEMENT_BIO;
	}

	@Override
	public String getImporterTypeString() {
		return "Element";
	}


	@Override
	protected <F> List<Pair<String, List<F>>> getFileGroups(final List<F> files, final Function<F, String> nameFunction, final AlgoParameters inputAlgoParameters) throws AlgoWarningException {
		return IlluminaLikeFastqNameUtil.getFileGroupsByNames(files, getInterpreter(inputAlgoParameters).pairedEndReads.get(), false,nameFunction);
	}

	/**
	 * Returns the message of the first failing check, or null when the selection passes. The
	 * checks run in order: file count, each file, name grouping, then contents. Contents are not
	 * read when areFilesAccessible is false.
	 */
	public static String validateInputFilesSelection(List<File> files, Function<File, String> getCloudOrLocalPath, boolean paired, boolean areFilesAccessible) {
		// Validate base (number of files)

        String baseValidateMessage = FastqNgsImportValidateUtils.validateBase(files, paired);
		if(baseValidateMessage != null) {
			return baseValidateMessage;
		}

		// Validate files
		String baseFileValidateMessage = FastqNgsImportValidateUtils.validateFiles(files, getCloudOrLocalPath);
		if(baseFileValidateMessage != null) {
			return baseFileValidateMessage;
		}

		// Validate names
		try {
			// The grouping result is discarded; only the AlgoWarningException thrown for names
			// that cannot be grouped matters here.
			IlluminaLikeFastqNameUtil.getFileGroupsByNames(files, paired,false,File::getName);
		} catch (AlgoWarningException e) {
			return e.getMessage();
		}

		// Validate contents
		if(areFilesAccessible) {
			String contentsValidateMessage = validateContentsOfFiles(files, getCloudOrLocalPath);
			if(contentsValidateMessage != null) {
				return contentsValidateMessage;
			}
		}

		return null;
	}

}
