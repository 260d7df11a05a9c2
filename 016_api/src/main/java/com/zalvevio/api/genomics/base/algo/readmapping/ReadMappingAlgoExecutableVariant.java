/*
 * Describes an external read-mapper executable: how to find it and check it is available, which
 * reference index it uses and how big that index may get, and how its command lines are built.
 * Index generation defaults to the static builder, which turns the reference FASTA, its
 * circularity, the output file and platform limits into an argument list.
 */
package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Defines an executable for read mapping
 *
 */
public interface ReadMappingAlgoExecutableVariant {
	public final String REF_INDEX_ID_DEFAULT = "affine_read_mapper";
	public final String REF_INDEX_ID_LIGHTSPEED = "lightspeed_idxver_6";

	public File getExecutable(ApplicationContext context);
	public boolean isAvailable(ApplicationContext context);

	public long estimateReferenceIndexFileSize(long referenceSize);
	public String getReferenceIndexID();
	public void setCustomCommandLineParameters(ReadMapperCommandLine commandLine, AlgoParameters algoParameters);
	public ReadMapperCommandLine createReadMapperCommandLine();
	/**
	 * The default ignores fastaSecondary and builds the arguments from the main FASTA alone.
	 */
	public default List<String> createIndexGenerationCommandLine(File fastaMain, File fastaSecondary, Genome.Circularity circular, File output, AlgoParameters parameters) {
		return createDefaultIndexGenerationCommandLine(fastaMain, circular, output, parameters);
	}
	
	public static List<String> createDefaultIndexGenerationCommandLine(File fasta, Genome.Circularity circularity, File output, AlgoParameters parameters) {
		List<String> cmd = new ArrayList<String>();
		
		// Only ALL_LINEAR and ALL_CIRCULAR are accepted, and any other value throws. For
		// ALL_CIRCULAR with no CPU limit and no memory property, the result is "-z", "-d", the
		// FASTA path, "--indexoutput", the output path and "--interactive-license".
		switch (circularity) {
		case ALL_LINEAR:
			break;
		case ALL_CIRCULAR:
			cmd.add("-z");
			break;
		
		default: throw new IllegalArgumentException("Unsupported circularity " + circularity);
		}
		
		cmd.add("-d");
		cmd.add(fasta.getAbsolutePath());
		cmd.add("--indexoutput");
		cmd.add(output.getAbsolutePath());
		cmd.add("--interactive-license");
		
		// "--cpus" is added only when the platform limits the processor count.
		if (Platform.isMaxProcessorCountRestricted()) {
			cmd.add("--cpus");
			cmd.add(String.valueOf(Platform.getMaxProcessorCount()));
		}

		// The system property value is passed to "--indexmemory" exactly as given, with no check
		// of its format.
		String limitMemory = System.getProperty("clc.mem.mapperindexmemory");
		if (limitMemory != null) {
			cmd.add("--indexmemory");
			cmd.add(limitMemory);
		}
		
		return cmd;
	}
	
	public default boolean indexSupportsMixedCircularity() { return false; }
	public default boolean indexSupportsSplittingChromosomes() { return true; }
}
