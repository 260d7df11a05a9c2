package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

/**
 * Parameters for the NGS QC Report algorithm.
 */
public class NgsQcReportAlgoParameters extends AlgoParametersInterpreter {

	/**
	 * Key that determines if the graphical report should be produced.
	 */
	public final BooleanKey createGraphicalReport = ((BooleanKeyBuilder) ((BooleanKeyBuilder) Keys.newBooleanKey(this, "create-graphical-report")
			.withOptionKey("create-graphical-report"))
			.defaultsTo(true)
			.labelled("Create graphical report")
			.describedAs("The graphical report displays plots summarizing the distributions.")
			.inGroup(ParameterGroup.OUTPUT_OPTIONS))
			.done();

	/**
	 * Key that determines if the supplementary result tables should be produced.
	 */
	public final BooleanKey createTextualReport = ((BooleanKeyBuilder) ((BooleanKeyBuilder) Keys.newBooleanKey(this, "create-supplementary-report")
			.withOptionKey("create-supplementary-report"))
			.defaultsTo(true)
			.labelled("Create supplementary report")
			.describedAs("The supplementary report show the full tables with numbers for all the analysis results")
			.inGroup(ParameterGroup.OUTPUT_OPTIONS))
			.done();

	/**
	 * Key that determines if the user should get a sequence list of sequences that was identified as duplicates.
	 */
	public final BooleanKey createDuplSeqList = ((BooleanKeyBuilder) ((BooleanKeyBuilder) Keys.newBooleanKey(this, "create-duplseq-list")
			.withOptionKey("create-duplseq-list"))
			.defaultsTo(true)
			.labelled("Create duplicated sequence list")
			.describedAs("Creates a sequence-list containing sequences identified to be duplicates")
			.inGroup(ParameterGroup.OUTPUT_OPTIONS))
			.done();

	/**
	 * Key that determines the size of the kmer used for the kmer analysis. Kmer's of size smaller than 5 cannot be
	 * used.
	 */
	public final IntegerKey kmerLength = ((IntegerKeyBuilder) ((IntegerKeyBuilder) Keys.newIntegerKey(this, "kmer-length")
			.withOptionKey("kmer-length"))
			.defaultsTo(5)
			.minMax(5, 5)
			.labelled("kmer-length")
			.describedAs("number of nucleotides that make up a kmer")
			.inGroup(ParameterGroup.HIDDEN))
			.done();

	/**
	 * Key that determines the number of nucleotides that are taken into account to distinguish sequences from each
	 * other.
	 */
	public final IntegerKey duplicatedSequencesHashFocus = ((IntegerKeyBuilder) ((IntegerKeyBuilder) Keys.newIntegerKey(this, "duplicated-sequences-hash-focus")
			.withOptionKey("duplicated-sequences-hash-focus"))
			.defaultsTo(50)
			.minMax(50, 50)
			.labelled("hash-focus")
			.describedAs("number of nucleotides that are taken into account when deciding, whether a sequence equals another one or not")
			.inGroup(ParameterGroup.HIDDEN))
			.done();

	/**
	 * Key that determines dictionary size for detecting duplicated sequences.
	 */
	public final IntegerKey duplicatedSequencesDictSize = ((IntegerKeyBuilder) ((IntegerKeyBuilder) Keys.newIntegerKey(this, "duplicated-sequences-dict-size")
			.withOptionKey("duplicated-sequences-dict-size"))
			.defaultsTo(250000)
			.minMax(250000, 250000)
			.labelled("dictionary-size")
			.describedAs("maximum number of potential duplicate sequences kept in memory")
			.inGroup(ParameterGroup.HIDDEN))
			.done();

	/**
	 * Container of all publicly visible keys.
	 */
	private final KeyContainer publicKeys = new KeyContainer(
			createGraphicalReport,
			createTextualReport,
			createDuplSeqList
	);

	/**
	 * Container of all non-publicly visible keys.
	 */
	private final KeyContainer nonPublicKeys = new KeyContainer(
			kmerLength,
			duplicatedSequencesHashFocus,
			duplicatedSequencesDictSize
	);

	/**
	 * Create a new NgsQcReportAlgoParameters object that interprets the supplied AlgoParameters.
	 *
	 * @param algoParameters The AlgoParameters whose content needs to be interpreted.
	 */
	public NgsQcReportAlgoParameters(AlgoParameters algoParameters) {
		super(algoParameters);
	}

	/**
	 * Returns the set of keys that should be exposed (handled via the Keys class) to the 'outside' world (i.e. all
	 * standard user-interfaces).
	 *
	 * @return The set of keys that can be exposed to the 'outside' world.
	 */
	@Override
	public Set<String> getKeys() {
		// Only the three output options are listed, so the kmer and duplicate-detection keys stay
		// hidden from user interfaces. setToDefault still resets them.
		return publicKeys.getKeySet();
	}

	/**
	 * Returns the Key objects exposed to the 'outside' world (see getKeys).
	 *
	 * @return The Key objects exposed to the 'outside' world.
	 */
	@Override
	public Collection<Key<?>> getKeyObjects() {
		// Must return the same keys as getKeys, so both read from publicKeys.
		return publicKeys.getKeys();
	}

	/**
	 * Sets all parameters in this AlgoParameters to default.
	 */
	@Override
	public void setToDefault() {
		// Both containers are reset. Each hidden key has equal min and max (for example kmer
		// length 5 to 5), so its default is the only value in range.
		publicKeys.setToDefault();
		nonPublicKeys.setToDefault();
	}

	/**
	 * Returns the actual class key of this algorithm.
	 *
	 * @return The actual class key for this class.
	 */
	@Override
	public String getClassKey() {
		// This fixed string is the key these parameters are known by. It names a class outside
		// this package, so it must not be replaced with this class's name or getClass().
		return "com.zalvevio.ngsqcreport.algo.NgsQcReportAlgoParameters";
	}
}
