/*
 * Illumina read import parameters: the read-orientation base plus keys for failed-read removal,
 * quality score encoding, MiSeq demultiplexing, trimming, lane joining and a custom read
 * structure. QualityScoreType pairs each encoding with an allowed byte range and a trim rule.
 * Validation and the getters use IlluminaReadStructureParser only when the custom read structure
 * is switched on. isEnabled ties keys together: trimming depends on the chosen encoding, and the
 * custom structure replaces the paired-end option.
 */
package com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.session.ApplicationContext;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class IlluminaNgsImportParams extends NgsImportParamsReadOrientation {

	public static final String CLASS_KEY = "IlluminaNgsImportParams";

	public static final String ILLUMINA_OPTIONS_GROUP_CAPTION = "Illumina options";
	
	public static final String REMOVE_FAILED_READS_DESCRIPTION = "Fastq files specify whether a read passed the quality filter or not. " + 
			"This option makes it possible to ignore these reads during import.";

	public static final String MISEQ_DEMULTIPLEXING_DESCRIPTION = "The first line of each read often includes an index sequence or sample number. " + 
			"This option produces one output for each unique index or sample.";

	public static final String TRIM_DESCRIPTION = "<html>" +
			"<div>" +
			"Only for <i>Illumina pipeline 1.5 to 1.7:</i> the fastq files from these pipelines contain trimming information."+
			"<br>Select this option if you want to trim the reads." +
			"</div>" +
			"</html>";

	public static final String CUSTOM_READ_STRUCTURE_DESCRIPTION = "<html>" +
			"<div>" +
			"Define a custom read structure for how the reads (R1, R2, I1, I2) from files are imported." +
			"<br>Two comma-separated values imports to a paired sequence list. E.g.:" +
			"<br>'R1, R2' imports paired reads." +
			"<br>'R2' imports only R2 ignoring R1." +
			"<br>'R2 R1, R3' imports paired reads from R1 and R3, where R2 has molecular indices and is added to the beginning of R1." +
			"<br>'I1 I2 R1, R2' imports paired reads from R1 and R2, where I1 and I2 indices are added to the beginning of R1." +
			"<br>'I2 R1, I1 R2' imports paired reads from R1 and R2, where I2 indices are added to the beginning of R1<br>and I1 indices are added to the beginning of R2." +
			"</div>" +
			"</html>";

	/**
	 * getGroupOrHidden decides whether this group is shown or hidden; every Illumina key below is
	 * placed in it.
	 */
	protected final ParameterGroup illuminaGroup = getGroupOrHidden(ParameterGroup.childOf(topGroup, ILLUMINA_OPTIONS_GROUP_CAPTION));
	public final BooleanKey useQSeqFilter = Keys.newBooleanKey(this, "useQSeqFilter")
			.describedAs(REMOVE_FAILED_READS_DESCRIPTION)
			.labelled("Remove failed reads")
			.withOptionKey("discard-failed-reads")
			.defaultsTo(true)
			.inGroup(illuminaGroup)
			.done();

	public final EnumKey<QualityScoreType> qualityScore = Keys.newEnumKey(this, "qualityScore", QualityScoreType.class)
			.describedAs("Quality scores")
			.labelled("Quality scores")
			.withOptionKey("quality-score")
			.inGroup(illuminaGroup)
			.defaultsTo(QualityScoreType.SANGER)
			.done();
	
	public final BooleanKey miSeqDemultiplexing = Keys.newBooleanKey(this, "miSeqDemultiplexing")
			.describedAs(MISEQ_DEMULTIPLEXING_DESCRIPTION)
			.labelled("MiSeq de-multiplexing").withOptionKey("miseq-demultiplexing")
			.defaultsTo(false)
			.inGroup(illuminaGroup)
			.done();

	public final BooleanKey illuminaTrim = Keys.newBooleanKey(this, "illuminaTrim")
			.describedAs(TRIM_DESCRIPTION)
			.labelled("Trim reads").withOptionKey("illumina-trim")
			.defaultsTo(false)
			.inGroup(illuminaGroup)
			.done();

	public final BooleanKey joinLanes = Keys.newBooleanKey(this, "joinLanes")
			.describedAs("Files originating from the same sample, but different lanes on the instrument, will be joined on import")
			.labelled("Join reads from different lanes").withOptionKey("join-lanes")
			.defaultsTo(false)
			.inGroup(illuminaGroup)
			.done();
	
	/**
	 * This key has no option key, unlike the other Illumina keys; it switches readsOptions on and
	 * pairedEndReads off.
	 */
	public final BooleanKey useReadsOptions = Keys.newBooleanKey(this, "use-reads-options")
			.describedAs("Use a custom read structure to import files.")
			.labelled("Custom read structure")
			.defaultsTo(false)
			.inGroup(illuminaGroup)
			.done();	

	/**
	 * Split on commas into one value per read; it defaults to the two values R1 and R2 and
	 * requires at least one value.
	 */
	public final StringKey readsOptions = Keys.newStringKey(this, "reads-options")
			.describedAs(CUSTOM_READ_STRUCTURE_DESCRIPTION)
			.labelled("Structure definition")
			.withValueSeparator(',')
			.defaultsTo("R1", "R2")
			.withMultiplicity(1,Integer.MAX_VALUE)
			.inGroup(illuminaGroup)
			.done();

	/**
	 * Each constant bounds the quality bytes it accepts by the inclusive range from min to max and
	 * supplies its own trim rule.
	 */
	public enum QualityScoreType {
		SANGER("NCBI/Sanger or Illumina Pipeline 1.8 and later", 33, 93),
		ILLUMINA_OLD("Illumina Pipeline 1.2 and earlier", 55, 104),
		ILLUMINA_PHRED("Illumina Pipeline 1.3 and 1.4", 64, 104),
		/**
		 * The only encoding that trims: it drops leading and trailing bytes of value 2 or less.
		 * For example, [2,1,30,31,2] gives start 2 and end 4, so DoubleInt(2,4) keeps the two
		 * middle bytes.
		 */
		ILLUMINA_TRIM("Illumina Pipeline 1.5 to 1.7", 66, 104) {
			@Override
			public DoubleInt trim(byte[] quals) {
				int start = 0;
				while(start < quals.length) {
					if (quals[start]<=2)
						start++;
					else
						break;
				}
				// Without this return an all-low array such as [1,2] would give start 2 and end 0;
				// returning (0,0) keeps start no greater than end.
				if (start==quals.length) {
					return new DoubleInt(0,0);
				}
				int end = quals.length;
				while(end>0) {
					if (quals[end-1]<=2)
						end--;
					else
						break;
				}
				return new DoubleInt(start, end);
			}
			public boolean willTrim() { return true; }
		};

		private final String desc;

		public String toString() {
			return this.desc;
		}

		private int min;
		private int max;

		QualityScoreType(String desc, int min, int max) {
			this.desc = desc;
			this.min = min;
			this.max = max;
		}

		/**
		 * Rejects the array at the first byte outside the range; an empty array is valid.
		 */
		public boolean valid(byte[] quals) {
			for(byte q : quals)
				if (q<this.min || q>this.max)
					return false;
			return true;
		}

		/**
		 * The default keeps the whole read, from 0 to the array length.
		 */
		public DoubleInt trim(byte[] quals) {
			return new DoubleInt(0, quals.length);
		}
		public boolean willTrim() { return false; }
	}

	public IlluminaNgsImportParams(AlgoParameters algoParameters) {
		super(algoParameters, FileFilters.createIlluminaFileFilter());
		this.keys.addKeys(this.useQSeqFilter, this.qualityScore, this.miSeqDemultiplexing, this.illuminaTrim, this.joinLanes, this.useReadsOptions, this.readsOptions);
	}

	/**
	 * Illumina imports start with paired-end reads switched on.
	 */
	@Override
	protected boolean isPairedEndTrueByDefault() {
		return true;
	}

	@Override
	protected void validateKeys(ParameterValidationHandler validatorHandler, ApplicationContext context) {
		super.validateKeys(validatorHandler, context);
		// The read structure is checked only when the custom structure is switched on. The posted
		// text reads "is invalid..." because of the prefix added here.
		if (this.useReadsOptions.get() && getInvalidReadsOptionsError()!=null)
			validatorHandler.postInvalidParameter("is "+getInvalidReadsOptionsError(),this.readsOptions);
	}

	@Override
	public String getClassKey() { return CLASS_KEY; }


	/**
	 * Returns null when the custom read structure is off, so callers must check for null or first
	 * confirm useReadsOptions.
	 */
	public List<List<String>> getReadsOptions() {
		if (!this.useReadsOptions.get())
			return null;
		List<String> readStructureValues = this.readsOptions.getAll();
		return IlluminaReadStructureParser.parseReadStructure(readStructureValues);
	}
	
	/**
	 * Returns null when the structure parses. Any exception thrown by the parser collapses to the
	 * bare word invalid instead of propagating.
	 */
	public String getInvalidReadsOptionsError() {
		try {
			List<String> readStructureValues = this.readsOptions.getAll();
			String validateMessage = IlluminaReadStructureParser.validateReadStructure(readStructureValues);
			if (validateMessage==null) 
				return null;
			else 
				return "invalid. "+validateMessage;
		} catch(Exception e) {
			return "invalid";
		}
	}

	/**
	 * Collects the distinct read names across all groups, for example 'I1 I2 R1, R2' gives I1, I2,
	 * R1 and R2. This requires useReadsOptions to be on, since getReadsOptions returns null
	 * otherwise.
	 */
	public Set<String> getReadsOptionsUsed() {
		return getReadsOptions().stream().flatMap(Collection::stream).collect(Collectors.toSet());
	}

	@Override
	protected boolean isEnabled(Key<?> key) {
		// Trimming can be chosen only with the ILLUMINA_TRIM encoding, the one encoding whose trim
		// rule removes bytes.
		if (key.getKey().equals(this.illuminaTrim.getKey())) {
			return this.qualityScore.get().equals(QualityScoreType.ILLUMINA_TRIM);
		}
		else if (this.readsOptions.equals(key)) {
			// The structure definition and the paired-end switch are mutually exclusive: exactly
			// one of them is enabled, depending on useReadsOptions.
			return this.useReadsOptions.get();
		}
		else if (this.pairedEndReads.equals(key)) {
			return !this.useReadsOptions.get();
		}
		return super.isEnabled(key);
	}
}
