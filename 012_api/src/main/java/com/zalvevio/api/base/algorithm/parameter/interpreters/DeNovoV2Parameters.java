/*
 * Declares the de novo assembly keys as field initializers, grouped under a "De novo options" top
 * group with graph, guidance, contig length and paired reads subgroups. The keys container, built
 * last from those fields, backs getKeys, getKeyObjects and setToDefault. Word size and bubble size
 * each come as an automatic flag plus an explicit value. When writing history, the automatic
 * word-size flag is always dropped, and the explicit word size is also dropped whenever automatic
 * word size is on. The constructor only passes algoParameters up, since every key is already built
 * by then.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parameters relating to de novo assembly.
 */
public class DeNovoV2Parameters extends AlgoParametersInterpreter {

	private final ParameterGroup topDeNovoGroup = ParameterGroup.topLevel("deNovoOptions", "De novo options");
	private final ParameterGroup graphGroup = ParameterGroup.childOf(topDeNovoGroup, "Graph parameters");
	private final ParameterGroup guidanceGroup = ParameterGroup.childOf(topDeNovoGroup, "Guidance only reads");
	private final ParameterGroup contigLengthGroup = ParameterGroup.childOf(topDeNovoGroup, "Contig length");
	private final ParameterGroup pairedReadsGroup = ParameterGroup.childOf(topDeNovoGroup, "Paired reads");

	/**
	 * Paired with bubbleSize below. Unlike the word-size pair, both this flag and bubbleSize stay
	 * in the history whatever this flag's value.
	 */
	public final BooleanKey bubbleSizeAuto = Keys.newBooleanKey(this,
			"bubbleSizeAuto").withOptionKey("bubblesize-auto").defaultsTo(true).
			labelled("Automatic bubble size").describedAs("Bubble size will be calculated.").
			optional().inGroup(graphGroup).done();

	/**
	 * Public static, so other code can read the same upper bound for bubbleSize without an
	 * instance.
	 */
	public static final int MAX_BUBBLE_SIZE = 5000;
	public final IntegerKey bubbleSize = Keys.newIntegerKey(this,
			"bubbleSize").withOptionKey("bubblesize").defaultsTo(50).
			minMax(1, MAX_BUBBLE_SIZE).
			labelled("Bubble size").describedAs("Bubble size used in the de Bruijn-Graph. Increase this when " +
					"expecting many SNP's or systematic errors.").
			optional().inGroup(graphGroup).done();
	/**
	 * minMax(1, null) sets a lower bound of 1 and leaves the upper bound open.
	 */
	public final IntegerKey minContigLength = Keys.newIntegerKey(this,
			"minContigLength").withOptionKey("minimum-contig-length").defaultsTo(200).
			minMax(1, null).
			labelled("Minimum contig length").describedAs("Mininum size of assembled contig.").
			optional().inGroup(contigLengthGroup).done();

	public final BooleanKey wordSizeAuto = Keys.newBooleanKey(this,
			"wordSizeAuto").withOptionKey("wordsize-auto").defaultsTo(true).
			labelled("Automatic word size").describedAs("Word size will be calculated.").
			optional().inGroup(graphGroup).done();
	/**
	 * Recorded in history only when wordSizeAuto is false.
	 */
	public final IntegerKey wordSize = Keys.newIntegerKey(this,
			"wordSize").
			withOptionKey("wordsize").defaultsTo(20).minMax(12, 64).
			labelled("Word size").describedAs("Word size used to construct the de Bruijn-Graph.").
			optional().inGroup(graphGroup).done();

	/**
	 * Has no inGroup call, unlike the other keys, so it gets whatever group the builder assigns
	 * when none is given.
	 */
	public final BooleanKey createReport = Keys.newBooleanKey(this,
			"createReport").
			withOptionKey("create-report").defaultsTo(true).
			labelled("Create report").describedAs("Create a summary report showing contig statistics.").
			optional().done();

	/**
	 * Has no default value, and allowedType limits selections to NucleotideSequenceList objects.
	 */
	public final ClcObjectKey guidanceOnly = Keys.newClcObjectKey(this,
			"guidanceOnly").withOptionKey("guidance-only").
			labelled("Guidance only reads").describedAs("Select reads only used as guidance if they contain " +
					"many errors.").
			optional().allowedTypesDescription("reads to use as guidance only").
			allowedType(NucleotideSequenceList.class).inGroup(guidanceGroup).done();

	public final BooleanKey performScaffolding = Keys.newBooleanKey(this,
		"performScaffolding"
	).withOptionKey("perform-scaffolding").defaultsTo(true).
		labelled("Perform scaffolding").describedAs("Perform scaffolding based on paired reads. If the input data " +
			"does not contain paired data, scaffolding cannot be selected.").
		optional().inGroup(pairedReadsGroup).done();

	public final BooleanKey autoDetectPairedDistances = Keys.newBooleanKey(this,
			"autoDetectPairedDistances").withOptionKey("auto-detect-paired-distances").defaultsTo(true).
			labelled("Auto-detect paired distances").describedAs("Determine appropriate paired distances " +
					"as part of the assembly process. This is done individually for each data set. " +
					"If this option is not selected, the assembler will use the paired distance information " +
					"specified on the input data.").
			optional().inGroup(pairedReadsGroup).done();

	/**
	 * Must stay below all key fields. Field initializers run in textual order, so moving this line
	 * up would pass null keys into the container.
	 */
	private final KeyContainer keys = new KeyContainer(bubbleSizeAuto, bubbleSize, minContigLength, wordSizeAuto,
			wordSize, createReport, guidanceOnly, performScaffolding, autoDetectPairedDistances);

	public DeNovoV2Parameters(AlgoParameters algoParameters) {
		super(algoParameters);

	}

	@Override
	public void setToDefault() {
		keys.setToDefault();
	}

	@Override
	public Set<String> getKeys() {
		return keys.getKeySet();
	}

	@Override
	public List<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}

	@Override
	public String getClassKey() {
		// A fixed literal with a "V2" suffix, independent of the class name.
		return "com.zalvevio.api.base.algorithm.parameter.interpreters.DeNovoV2ParametersV2";
	}

	/**
	 * Example: with wordSizeAuto true, the nine keys lose wordSizeAuto and wordSize, leaving seven
	 * recorded. With wordSizeAuto false, eight are recorded, wordSize among them. The set is
	 * turned into a list, so the order passed on follows HashSet iteration, not declaration order.
	 */
	public void enrichHistoryEntryWithRelevantParameters(HistoryEntry historyEntry, ApplicationContext c) {
		// Copied so the removals below do not touch the set returned by getKeys.
		final Set<String> relevantKeys = new HashSet<>(getKeys());
		relevantKeys.remove(wordSizeAuto.getKey());
		if (wordSizeAuto.get()) {
			relevantKeys.remove(wordSize.getKey());
		}
		enrichHistoryEntryWithParameters(historyEntry, new ArrayList<>(relevantKeys), c);
	}
}
