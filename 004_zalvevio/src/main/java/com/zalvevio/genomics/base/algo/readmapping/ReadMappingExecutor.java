/*
 * Runs the external read mapper and checks inputs before a run. runMapper registers a temporary
 * .cas file with the temporary object manager, gets the mapper command line from the reads and
 * runs it. It returns the file only when no error comes back and the file is non-empty. The static
 * validators only add messages to a target and never throw.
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
import java.util.Set;

public final class ReadMappingExecutor {

	/**
	 * Limits used by validateReads: longest read, larger of the paired minimum and maximum
	 * distance, and input count.
	 */
	public static final int MAX_READ_LENGTH = 99999;
	public static final int MAX_PAIRED_DISTANCE = 100000;
	public static final int MAX_INPUT_COUNT = 120;
	
	private final ReadMappingParameters parameters;
	private final ApplicationContext context;
	private final TemporaryObjectManager temporaryObjects;
	private ReadMappingAlgoExecutableVariant mappingVariant = null;
	
	public ReadMappingExecutor( ReadMappingParameters parameters,
			ApplicationContext context,
			TemporaryObjectManager temporaryObjects,
			ReadMappingAlgoExecutableVariant mappingVariant) {
		this.parameters = parameters;
		this.context = context;
		this.temporaryObjects = temporaryObjects;
		this. mappingVariant = mappingVariant;
	}
	
	public FileUtil.TemporaryFileManager runMapper( References references, Reads reads, Activity activity ) throws AlgoException, InterruptedException {
		FileUtil.TemporaryFileManager casFile;
		try {
			casFile = new FileUtil.TemporaryFileManager("cas", ".cas");
			// Registered before the mapper runs, so the file is already handed to the manager if a
			// later step throws.
			temporaryObjects.registerCleanupable(casFile);
		} catch (IOException e) {
			throw new AlgoException("Could not create temporary file", e);
		}
	
		String[] cmd = reads.getCommandLine( parameters, references, casFile, context, mappingVariant );
	
		// A non-null result is taken as the mapper's error message.
		String err = CommandLineCall.runCommand(cmd, context, activity, null);
		if ( err != null ) {
			throw new AlgoException("Could not map reads: Error message from mapper: " + err);
		}
		// A run with no error can still leave an empty file, which is rejected too.
		if ( casFile.file.length() == 0 ) {
			throw new AlgoException("Could not map reads: Empty output from mapper");
		}
		
		return casFile;
	}
	
	public static void validateReads( Iterable<? extends ClcObject> inputs, Target<String> messages ) {
		int inputCount = 0;
		SingleInt maxLength = new SingleInt(0);
		for ( ClcObject input : inputs ) {
		// Reset per input so each input's own maximum is compared.
		maxLength.n = 0;
			SequenceTools.getMinMaxSequenceLength(SequenceType.REGULAR, /*min*/null, maxLength, input);
			if ( MAX_READ_LENGTH < maxLength.n ) {
				messages.put( String.format("Maximum read length allowed is %,d bp which is violated by input %s", MAX_READ_LENGTH, input.getName()));
			}
			if ( PairedSequenceListTools.isValidPairedSequenceList(input) ) {
				Set<String> ft = SequenceTools.getFeatureTypes(SequenceType.REGULAR, input);
				if ( ft.contains(TrimTools.TRIM_FEATURE_TYPE) ) {
					messages.put( String.format("Paired reads with trim annotations are not supported: %s", input.getName()) );
				}
			}
			if ( PairedSequenceListTools.isValidPairedSequenceList(input) ) {
				// Example: minimum 200, maximum 150000 gives 150000, above the 100000 limit.
				long m = Math.max(PairedSequenceListTools.getMinDistance(input), PairedSequenceListTools.getMaxDistance(input));
				if (m > MAX_PAIRED_DISTANCE) {
					messages.put( String.format("Maximum paired distance allowed is %,d", MAX_PAIRED_DISTANCE) );
				}
			}
			inputCount++;
		}
		// The count message is added once, after the loop, e.g. for 121 inputs.
		if ( inputCount > MAX_INPUT_COUNT ) {
			messages.put( String.format("At most %,d inputs are allowed. Create a new sequence list first", MAX_INPUT_COUNT));
		}
	}
	
	public static void validateReferences( ReadMappingParameters parameters, Target<String> messages, ApplicationContext context ) {
		@SuppressWarnings("unchecked")
		List<ClcObject> refList = parameters.references.getClcObjects(context);
		long refCount = 0;
		// A track reference is only taken alone, and its genome's size is the reference count.
		// With several tracks refCount stays 0, so the missing-reference message is added as well.
		if ( refList.size() > 0 && refList.get(0) instanceof Track ) {
			if ( refList.size() > 1 ) {
				messages.put( "Only one track-based reference is allowed. " + refList.size() + " tracks were provided." );
			} else {
				Track read = (Track)refList.get(0);
				refCount = read.getGenome().size();
			}
		} else {
			refCount = SequenceTools.getSequenceCount( SequenceType.ALL, refList );
		}
		
		if ( refCount == 0 ) {
			messages.put( "Reference sequence is missing" );
		}
		if ( parameters.maskingMode.get() != ReadMappingParameters.MaskingMode.NO_MASKING ) {
			Track read = (Track)parameters.maskingTrack.getClcObject(context);
			if ( read == null ) {
				messages.put( "Masking track is missing" );
			} else {
				boolean compatible = false;
				// Genomes of different size are not compared and count as incompatible.
				if ( read.getGenome().size() == refCount ) {
					compatible = Genome.getReferenceGenome(refList).isCompatible(read.getGenome());
				}
				if ( !compatible ) {
					messages.put( "References and masking track have incompatible genomes" );
				}
			}
		}
	}
}
