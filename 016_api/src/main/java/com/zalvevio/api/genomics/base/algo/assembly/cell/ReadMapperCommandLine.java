/*
 * Collects scoring, indel, similarity, search and output settings plus reference and read file
 * specs, then turns them into an argument array for an external read-mapping executable. Setters
 * and add methods only store values. getCommands rebuilds the array on each call in a fixed order:
 * executable, options, references, reads, output, then an optional hook that may edit the list in
 * place. Several options appear only when they differ from their defaults. PlatformHints is
 * consulted when reads are added, so changing it later leaves reads already added unchanged.
 */
package com.zalvevio.api.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReadMapperCommandLine {
	
	public enum AlignMode {
		GLOBAL("global"),
		LOCAL("local"),
		SEMI_GLOBAL("semi-global");
		
		public final String commandLineSpec;
		
		private AlignMode(String commandLineSpec) {
			this.commandLineSpec = commandLineSpec;
		}
	}
	
	public enum RepeatMode {
		RANDOM("random"),
		IGNORE("ignore");
		
		public final String commandLineSpec;
		
		private RepeatMode(String commandLineSpec) {
			this.commandLineSpec = commandLineSpec;
		}
	}
	
	public enum PairMode {
		FF("ff"),
		FB("fb"),
		BF("bf"),
		BB("bb");
		
		public final String commandLineSpec;
		
		private PairMode(String commandLineSpec) {
			this.commandLineSpec = commandLineSpec;
		}
	}
	
	public enum PairDistMode {
		SS("ss"),
		SE("se"),
		ES("es"),
		EE("ee");
		
		public final String commandLineSpec;
		
		private PairDistMode(String commandLineSpec) {
			this.commandLineSpec = commandLineSpec;
		}
	}
	
	public enum StrandMode {
		FORWARD("f"),
		BACKWARD("b"),
		/**
		 * getCommands skips the strand flag for BOTH, so only FORWARD and BACKWARD produce a flag,
		 * -f or -b.
		 */
		BOTH("");
		
		public final String commandLineSpec;
		
		private StrandMode(String commandLineSpec) {
			this.commandLineSpec = commandLineSpec;
		}
	}
	
	/**
	 * LINEAR emits the plain insertion and deletion costs. AFFINE emits the extend costs as -g/-e
	 * and the open costs as -G/-E.
	 */
	public enum IndelMode {
		LINEAR,
		AFFINE
	}
	
	public enum PlatformHints {
		SUPPORTED,
		NOT_SUPPORTED
	}

	public enum ExecutionMode {
		STANDARD,
		SENSITIVE
	}
	
	/**
	 * --min-seed-length is emitted only when minSeedLength differs from this value.
	 */
	private static final int DEFAULT_MIN_SEED_LENGTH = 15;

	public enum ReadPlatformType {
		NORMAL("normal"),
		PACBIO("pacbio");

		public final String commandLineSpec;

		ReadPlatformType(String commandLineSpec) {
			this.commandLineSpec = commandLineSpec;
		}
	}

	/**
	 * Runs last in getCommands, after -o, on the mutable list. Anything it adds, removes or
	 * reorders ends up in the returned array.
	 */
	public interface CommandLineCustomization {

		void adaptCommands(List<String> commands);
	}

	// Scoring
	private int matchScore = 1;
	/**
	 * Always emitted as -x, whereas matchScore is emitted as -m only when it is not 1.
	 */
	private int mismatchCost = 2;
	
	// Indels
	private IndelMode indelMode = IndelMode.LINEAR;
	/**
	 * These three insertion costs and the three deletion costs below are split by mode: the plain
	 * costs are used only under LINEAR, the open and extend costs only under AFFINE.
	 */
	private int insertionCost = 3;
	private int insertionOpenCost = 2;
	private int insertionExtendCost = 1;
	private int deletionCost = 3;
	private int deletionOpenCost = 2;
	private int deletionExtendCost = 1;
	
	// Similarity
	private double lengthFraction = 0.5;
	private double similarityFraction = 0.8;
	
	// Search
	private StrandMode strandMode = StrandMode.BOTH;
	/**
	 * Emitted as -t only when above 1. Zero or negative values produce no option.
	 */
	private int maxAlignments = 1;
	
	// Output
	private AlignMode alignMode = AlignMode.LOCAL;
	private RepeatMode repeatMode = RepeatMode.RANDOM;
	private ExecutionMode executionMode = ExecutionMode.STANDARD;
	private int minSeedLength = DEFAULT_MIN_SEED_LENGTH;
	
	// Files
	private final List<ReferenceSpec> referenceSpecs = new ArrayList<ReferenceSpec>();
	private final List<ReadSpec> readSpecs = new ArrayList<ReadSpec>();
	/**
	 * Must be set before getCommands. A null value throws NullPointerException when the path is
	 * resolved.
	 */
	private File outputFile;
	private CommandLineCustomization customCommandLine = null;
	
	/**
	 * Decides, at add time, whether a read spec keeps its platform type and so emits --type.
	 */
	private PlatformHints platformHints;
	
	public ReadMapperCommandLine(PlatformHints platformHints) {
		this.platformHints = platformHints;
	}

	public void setPlatformHints(PlatformHints platformHints) {
		this.platformHints = platformHints;
	}
	
	public void setMatchScore(int matchScore) {
		this.matchScore = matchScore;
	}
	
	public void setMismatchCost(int mismatchCost) {
		this.mismatchCost = mismatchCost;
	}
	
	public void setIndelMode(IndelMode indelMode) {
		this.indelMode = indelMode;
	}
	
	public void setInsertionCost(int insertionCost) {
		this.insertionCost = insertionCost;
	}
	
	public void setInsertionOpenCost(int insertionOpenCost) {
		this.insertionOpenCost = insertionOpenCost;
	}
	
	public void setInsertionExtendCost(int insertionExtendCost) {
		this.insertionExtendCost = insertionExtendCost;
	}
	
	public void setDeletionCost(int deletionCost) {
		this.deletionCost = deletionCost;
	}
	
	public void setDeletionOpenCost(int deletionOpenCost) {
		this.deletionOpenCost = deletionOpenCost;
	}
	
	public void setDeletionExtendCost(int deletionExtendCost) {
		this.deletionExtendCost = deletionExtendCost;
	}
	
	public void setLengthFraction(double lengthFraction) {
		this.lengthFraction = lengthFraction;
	}

	public void setMaxAlignments(int maxAlignments) {
		this.maxAlignments = maxAlignments;
	}
	
	public void setSimilarityFraction(double similarityFraction) {
		this.similarityFraction = similarityFraction;
	}
	
	public void setStrandMode(StrandMode strandMode) {
		this.strandMode = strandMode;
	}

	public void setAlignMode(AlignMode alignMode) {
		this.alignMode = alignMode;
	} 

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public void setExecutionMode(ExecutionMode executionMode) {
		this.executionMode = executionMode;
	}

	public void setMinSeedLength(int minSeedLength) {
		this.minSeedLength = minSeedLength;
	}
	
	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}
	
	public void setCustomCommandLine(CommandLineCustomization customCommandLine) {
		this.customCommandLine = customCommandLine;
	}
	
	public void addReferenceSpec(ReferenceSpec referenceSpec) {
		referenceSpecs.add(referenceSpec);
	}

	public void addReference(File file, boolean isCircular) {
		addReferenceSpec(new ReferenceSpec(file, isCircular));
	}

	private void addReadSpec(ReadSpec readSpec) {
		readSpecs.add(readSpec);
	}
	
	/**
	 * Under SUPPORTED the platform type is stored and later emitted as --type. Otherwise it is
	 * dropped.
	 */
	public void addSingleReads(File file, ReadPlatformType platformType) {
		addReadSpec(platformHints == PlatformHints.SUPPORTED 
				? ReadSpec.createSingleWithPlatformHint(file, platformType) : ReadSpec.createSingle(file));
	}
	
	/**
	 * Orientation is mapped to a pair mode and a distance mode. For example, FORWARD_REVERSE with
	 * 200 and 500 later emits -q -p fb ss 200 500 followed by the file path.
	 */
	public void addPairedReads(
			File pairFile, PairedSequenceListTools.ReadOrientation readOrientation, int minDist, int maxDist, ReadPlatformType platformType) {
		addReadSpec(
				platformHints == PlatformHints.SUPPORTED ? 
						ReadSpec.createPairedWithPlatformHint(pairFile, getPairMode(readOrientation), getPairDistMode(readOrientation), minDist, maxDist, platformType)
						: ReadSpec.createPaired(pairFile, getPairMode(readOrientation), getPairDistMode(readOrientation), minDist, maxDist));
	}

	/**
	 * Example with defaults, one non-circular reference, one single-read file, no hints and an
	 * output file: exe -x 2 -g 3 -e 3 -l 0.5 -s 0.8 -a local -r random --interactive-license
	 * --cpus N -d ref -q -p no reads -o out, with all paths absolute.
	 */
	public String[] getCommands(File executable) {
		List<String> commands = new ArrayList<String>();
		commands.add(executable.getAbsolutePath());
	
		if(matchScore != 1) {
			commands.add("-m");
			commands.add(String.valueOf(matchScore));
		}
		
		commands.add("-x");
		commands.add(String.valueOf(mismatchCost));
	
		// With AFFINE and default costs this emits -g 1 -e 1 -G 2 -E 2.
		switch(indelMode) {
		case LINEAR:
			commands.add("-g");
			commands.add(String.valueOf(insertionCost));
			commands.add("-e");
			commands.add(String.valueOf(deletionCost));
			break;

		case AFFINE:
			commands.add("-g");
			commands.add(String.valueOf(insertionExtendCost));
			commands.add("-e");
			commands.add(String.valueOf(deletionExtendCost));
			commands.add("-G");
			commands.add(String.valueOf(insertionOpenCost));
			commands.add("-E");
			commands.add(String.valueOf(deletionOpenCost));
			break;
		}
		
		// Both fractions go through formatDouble, so the decimal separator does not depend on the
		// default locale.
		commands.add("-l");
		commands.add(formatDouble(lengthFraction));
		
		commands.add("-s");
		commands.add(formatDouble(similarityFraction));
		
		if(strandMode != StrandMode.BOTH) {
			commands.add("-" + strandMode.commandLineSpec);
		}
		
		if(1 < maxAlignments) {
			commands.add("-t");
			commands.add(String.valueOf(maxAlignments));
		}
		
		commands.add("-a");
		commands.add(alignMode.commandLineSpec);
		
		commands.add("-r");
		commands.add(repeatMode.commandLineSpec);
		
		if(executionMode == ExecutionMode.SENSITIVE) {
			commands.add("--sensitive");
		}

		if(minSeedLength != DEFAULT_MIN_SEED_LENGTH) {
			commands.add("--min-seed-length");
			commands.add(String.valueOf(minSeedLength));
		}

		commands.add("--interactive-license");

		commands.add("--cpus");
		// The CPU count is read from Platform each time the array is built.
		commands.add(String.valueOf(Platform.getMaxProcessorCount()));
	
		// References come before reads, and each list keeps its insertion order.
		for(ReferenceSpec rs : referenceSpecs) {
			rs.appendTo(commands);
		}
		
		for(ReadSpec rs : readSpecs) {
			rs.appendTo(commands);
		}

		commands.add("-o");
		commands.add(outputFile.getAbsolutePath());
		
		if(customCommandLine != null) {
			customCommandLine.adaptCommands(commands);
		}
		
		return commands.toArray(new String[commands.size()]);
	}

	/**
	 * Locale.US gives a dot separator. At least one fraction digit makes 1 print as 1.0, and 0.75
	 * prints as 0.75. Up to ten fraction digits are kept. Grouping is on, so 1234.5 prints as
	 * 1,234.5.
	 */
	private static String formatDouble(double d) {
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setGroupingUsed(true);
		nf.setMinimumFractionDigits(1);
		nf.setMaximumFractionDigits(10);
		return nf.format(d);
	}

	public static class ReferenceSpec {

		private final File file;
		private final boolean isCircular;

		public ReferenceSpec(File file, boolean isCircular) {
			this.file = file;
			this.isCircular = isCircular;
		}

		/**
		 * Emits -d, then -z only for a circular reference, then the absolute path. For example, a
		 * circular file gives -d -z /abs/path.
		 */
		public void appendTo(List<String> commands) {
			commands.add("-d");
			if(isCircular) {
				commands.add("-z");
			}
			commands.add(file.getAbsolutePath());
		}
	}

	/**
	 * A null pairMode marks single reads. Their minDist and maxDist of -1 are never emitted.
	 */
	private static class ReadSpec {
		
		private final File file1, file2;
		private final PairMode pairMode;
		private final PairDistMode pairDistMode;
		private final int minDist, maxDist;
		private final ReadPlatformType platformType;

		static ReadSpec createSingle(File file) {
			return new ReadSpec(file, null, null, null, -1, -1, null);
		}
		
		static ReadSpec createPaired(
				File file, PairMode pairMode, PairDistMode pairDistMode, int minDist, int maxDist) {
			return new ReadSpec(file, null, pairMode, pairDistMode, minDist, maxDist, null);
		}

		static ReadSpec createSingleWithPlatformHint(File file, ReadPlatformType platformType) {
			return new ReadSpec(file, null, null, null, -1, -1, platformType);
		}

		static ReadSpec createPairedWithPlatformHint(File file, PairMode pairMode,
													 PairDistMode pairDistMode, int minDist, int maxDist, ReadPlatformType platformType) {
			return new ReadSpec(file, null, pairMode, pairDistMode, minDist, maxDist, platformType);
		}

		private ReadSpec(
				File file1, File file2, PairMode pairMode, PairDistMode pairDistMode, int minDist, int maxDist, ReadPlatformType platformType) {
			this.file1 = file1;
			this.file2 = file2;
			this.pairMode = pairMode;
			this.pairDistMode = pairDistMode;
			this.minDist = minDist;
			this.maxDist = maxDist;
			this.platformType = platformType;
		}
		
		/**
		 * Order is an optional --type with its value, then -q -p, then either no for single reads
		 * or pair mode, distance mode, min and max for paired reads, then the file path or paths.
		 */
		private void appendTo(List<String> commands) {
			if (platformType != null) {
				commands.add("--type");
				commands.add(platformType.commandLineSpec);
			}
			commands.add("-q");
			commands.add("-p");
			
			if(pairMode == null) {
				commands.add("no");
			}
			else {
				commands.add(pairMode.commandLineSpec);
				commands.add(pairDistMode.commandLineSpec);

				commands.add(String.valueOf(minDist));
				commands.add(String.valueOf(maxDist));
			}
			
			if(file2 == null) {
				commands.add(file1.getAbsolutePath());
			}
			else {
				commands.add("-i");
				commands.add(file1.getAbsolutePath());
				commands.add(file2.getAbsolutePath());
			}
		}
	}

	/**
	 * UNKNOWN is treated like FORWARD_REVERSE and yields fb. Any constant not listed throws
	 * AssertionError, and a null orientation throws NullPointerException at the switch.
	 */
	public static PairMode getPairMode(PairedSequenceListTools.ReadOrientation readOrientation) {
		switch (readOrientation) {
			case FORWARD_FORWARD:
				return PairMode.FF;
			case FORWARD_REVERSE:
				return PairMode.FB;
			case REVERSE_FORWARD:
				return PairMode.BF;
			case REVERSE_REVERSE:
				return PairMode.BB;
			case UNKNOWN:
				return PairMode.FB;
			default:
				throw new AssertionError();
		}
	}

	/**
	 * Paired with getPairMode: FORWARD_FORWARD yields se, REVERSE_FORWARD yields ee and
	 * REVERSE_REVERSE yields es. UNKNOWN falls back to ss, the same as FORWARD_REVERSE.
	 */
	public static PairDistMode getPairDistMode(PairedSequenceListTools.ReadOrientation readOrientation) {
		switch (readOrientation) {
			case FORWARD_FORWARD:
				return PairDistMode.SE;
			case FORWARD_REVERSE:
				return PairDistMode.SS;
			case REVERSE_FORWARD:
				return PairDistMode.EE;
			case REVERSE_REVERSE:
				return PairDistMode.ES;
			case UNKNOWN:
				return PairDistMode.SS;
			default:
				throw new AssertionError();
		}
	}
}
