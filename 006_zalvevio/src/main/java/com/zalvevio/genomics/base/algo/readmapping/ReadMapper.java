/*
 * Runs an external read mapper that writes a cas file, and checks inputs and parameters before a
 * run. A ReadMapper holds the parameters, application context, temporary object manager and
 * executable variant. mapReads uses all four to build and run the command line and to return the
 * output file. The two static validators do not stop at the first problem: they add each problem
 * they find as a message to the given target and leave the caller to decide what to do with them.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.util.exec.CommandLineCall;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;
import com.zalvevio.api.genomics.base.algo.readmapping.Reads;
import com.zalvevio.api.genomics.base.algo.readmapping.References;

import java.io.IOException;
import java.util.List;

public final class ReadMapper {
	
	/**
	 * A read of exactly 99,999 bp passes validation, while one of 100,000 bp is reported.
	 */
	public static final int MAX_READ_LENGTH = 99999;
	
	public static final int MAX_PAIRED_DISTANCE = 100000;
	
	/**
	 * This limit is checked after all inputs are seen, so 121 inputs produce one extra problem
	 * message.
	 */
	public static final int MAX_INPUT_OBJECTS = 120;
	
	private final ReadMappingParameters p;
	
	private final ApplicationContext context;
	
	private final TemporaryObjectManager tom;

	private ReadMappingAlgoExecutableVariant executableVariant = null;
	
	
	/**
	 * 
	 * @param p The read mapping parameters
	 * @param context The current applicationcontext
	 * @param tom The temporary object manager
	 * @param executableVariant The variant of the mapper executable to run
	 */
	public ReadMapper(ReadMappingParameters p, ApplicationContext context, TemporaryObjectManager tom, ReadMappingAlgoExecutableVariant executableVariant) {
		super();
		this.p = p;
		this.context = context;
		this.tom = tom;
		this.executableVariant = executableVariant;
	}

	
	public FileUtil.TemporaryFileManager mapReads(References references, Reads reads, Activity activity) throws AlgoException, InterruptedException {
		FileUtil.TemporaryFileManager casFile;
		try {
			// The temporary file is registered with the object manager at once, so it is cleaned
			// up with the manager even if the mapper run below fails.
			casFile = new FileUtil.TemporaryFileManager("cas", ".cas");
			tom.registerCleanupable(casFile);
		} catch (IOException e) {
			throw new AlgoException("Could not create temporary file", e);
		}
		String[] cmd = reads.getCommandLine(p, references, casFile, context, executableVariant);
		// A non-null return is taken as the mapper's error message. Success is judged by that and
		// by a non-empty output file.
		String error = CommandLineCall.runCommand(cmd, context, activity, null);
		if(error != null) {
			throw new AlgoException("Could not map reads: Error message from mapper: " + error);
		}
		if(casFile.file.length() == 0) {
			throw new AlgoException("Could not map reads: Empty output from mapper");
		}
		return casFile;
	}
	
	
	public static void validateReadsInput(Iterable<? extends ClcObject> input, Target<String> problems) {
		int inputCount = 0;
		SingleInt max = new SingleInt(0);
		for (ClcObject o : input) {
			// The maximum is reset before each input so the length check uses a value measured for
			// that input alone.
			max.n = 0;
			SequenceTools.getMinMaxSequenceLength(SequenceType.REGULAR, null, max, o);
			if(MAX_READ_LENGTH < max.n) {
				problems.put(String.format("Maximum read length allowed is %,d bp which is violated by input %s", MAX_READ_LENGTH, o.getName()));
			}
			if(PairedSequenceListTools.isValidPairedSequenceList(o) && SequenceTools.getFeatureTypes(SequenceType.REGULAR, o).contains(TrimTools.TRIM_FEATURE_TYPE)) {
				problems.put(String.format("Paired reads with trim annotations are not supported: %s", o.getName()));
			}
			
			// The larger of the pair's minimum and maximum distance is compared, so a setting of,
			// say, 500 to 120,000 is reported even though its minimum is small.
			if(PairedSequenceListTools.isValidPairedSequenceList(o) && Math.max(PairedSequenceListTools.getMinDistance(o), PairedSequenceListTools.getMaxDistance(o)) > MAX_PAIRED_DISTANCE) {
				problems.put(String.format("Maximum paired distance allowed is %,d", ReadMapper.MAX_PAIRED_DISTANCE));
			}
			
			inputCount++;
		}
		if(inputCount > MAX_INPUT_OBJECTS) {
			problems.put(String.format("At most %,d inputs are allowed. Create a new sequence list first", MAX_INPUT_OBJECTS));
		}
				
	}
	

	
	// validate parameters not related to ReadsInput objects
	public static void validateParameterInputs(ReadMappingParameters p, Target<String> problems, ApplicationContext applicationContext) {
		// use and get type of references input
		List<ClcObject> referenceObjects = p.references.getClcObjects(applicationContext);
		long referenceCount = 0;
		
		// Only the first object's type decides the branch: a track reference counts the size of
		// its genome, and anything else counts sequences of all types. With two or more tracks the
		// count stays 0, so the missing-reference message is added as well.
		if(referenceObjects.size() > 0 && referenceObjects.get(0) instanceof Track<?>) {
			if(referenceObjects.size() > 1){
				problems.put("Only one track-based reference is allowed. "+referenceObjects.size()+" tracks were provided.");
			} else {
				referenceCount = ((Track<?>)referenceObjects.get(0)).getGenome().size();
			}
		} else {	
			referenceCount = SequenceTools.getSequenceCount(SequenceType.ALL, referenceObjects);
		}
		
		if(referenceCount == 0) {
			problems.put("Reference sequence is missing");
		}

		if (p.maskingMode.get() != ReadMappingParameters.MaskingMode.NO_MASKING) {
			Track<?> maskingTrack = (Track<?>) p.maskingTrack.getClcObject(applicationContext);
			if (maskingTrack == null) {
				problems.put("Masking track is missing");
			} else {
				boolean compatible = false;
				// Genome sizes are compared first. If they differ, the reference genome is never
				// looked up and the genomes count as incompatible.
				if (maskingTrack.getGenome().size() == referenceCount) {
					Genome refGenome = Genome.getReferenceGenome(referenceObjects);
					compatible = refGenome.isCompatible(maskingTrack.getGenome());
				}
				if (!compatible) {
					problems.put("References and masking track have incompatible genomes");
				};
			}
		}
	}
	
	
}
