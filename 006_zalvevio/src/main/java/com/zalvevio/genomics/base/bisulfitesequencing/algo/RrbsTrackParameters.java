/*
 * Defines the three user parameters of the RRBS fragment track: the restriction enzymes, plus a
 * minimum and maximum fragment length. The enzyme choices are limited to database cutters with one
 * cut on each strand. The keys are built as field initialisers and gathered into a KeyContainer in
 * the constructor, and getKeys, setToDefault and getKeyObjects all delegate to that container. The
 * key checker enables every key and flags the minimum when it is not below the maximum.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.TokenKey;
import com.zalvevio.api.base.algorithm.parameter.keys.TokenKeyBuilder;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterDB;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class RrbsTrackParameters extends AlgoParametersInterpreter {

	/**
	 * Built in the constructor, after the field initialisers have created the three keys it holds.
	 */
	public final KeyContainer keys;

	// parameter group
	public final ParameterGroup settings = ParameterGroup.topLevel("Settings", "Settings");

	private final ParameterGroup enzymeGroup = ParameterGroup.childOf(settings, "Enzymes");
	private final ParameterGroup fragmentGroup = ParameterGroup.childOf(settings, "Enzymes");

	/**
	 * Between one and three enzyme names can be chosen, and only tokens from
	 * RestrictionEnzymes.ENZYME_NAMES are offered.
	 */
	public final TokenKey restrictionEnzymes = (TokenKey) Keys.newTokenKey(this, "restriction-enzymes")
			.withTokens(RestrictionEnzymes.ENZYME_NAMES)
			.withOptionKey("restriction-enzymes")
			.labelled("Restriction enzymes").describedAs("The enzymes used in Reduced-Represention Bisulfite-Sequencing.")
			.defaultsTo("MspI").withMultiplicity(1,3)
			.inGroup(enzymeGroup)
			.done();

	/**
	 * The key is bounded below by 0, so a minimum of 0 also admits zero-length fragments between
	 * coinciding cuts.
	 */
	public final IntegerKey minFragmentLength = (IntegerKey) Keys.newIntegerKey(this, "minFragmentLength")
			.withOptionKey("min-fragment-length").labelled("Minimum fragment length")
			.describedAs("Suppress shorter fragments in output.").defaultsTo(40).minMax(0, Integer.MAX_VALUE)
			.inGroup(fragmentGroup)
			.done();

	public final IntegerKey maxFragmentLength = (IntegerKey) Keys.newIntegerKey(this, "maxFragmentLength")
			.withOptionKey("max-fragment-length").labelled("Maximum fragment length")
			.describedAs("Suppress longer fragments in output.").defaultsTo(220).minMax(0, Integer.MAX_VALUE)
			.inGroup(fragmentGroup)
			.done();



	/**
	 * Constructor.
	 *
	 * @param pAlgoParameters The algorithm parameters.
	 */
	public RrbsTrackParameters(AlgoParameters pAlgoParameters) {
		super(pAlgoParameters);
		keys = new KeyContainer(restrictionEnzymes, minFragmentLength, maxFragmentLength);
	}

	/**
	 * Gets the keys corresponding to the parameter objects of the algorithm.
	 *
	 * @return the keys corresponding to the parameter objects of the algorithm.
	 */
	public Set<String> getKeys() { return keys.getKeySet(); }


	@Override
	public void setToDefault() { keys.setToDefault(); }


	public String getClassKey() { return "com.zalvevio.plugins.bisulfitesequencing.algo.RrbsTrackParameters"; }


	@Override
	public List<Key<?>> getKeyObjects() { return keys.getKeys(); }


	@Override
	public KeyChecker createKeyChecker(ApplicationContext pContext) {
		return new CachingKeyChecker(super.getAlgoParameters()) {

			public boolean isEnabled(Key<?> pKey, AlgoInputSelection pInput, Activity pActivity) throws InterruptedException {
				// Every key is reported as enabled, whatever the input or the other values.
				return true;
			}

			public void validate(Collection<? extends Key<?>> pModifiedKeys, AlgoInputSelection pInput, ParameterValidationHandler pHandler, Activity pActivity) throws InterruptedException {
				// The cross-check runs only when both lengths are positive; if either is 0, the
				// pair is accepted as it is.
				if (minFragmentLength.get() > 0 && maxFragmentLength.get() > 0) {
					// Equal values are also rejected, so a minimum of 220 with a maximum of 220 is
					// flagged on the minimum key.
					if (minFragmentLength.get() >= maxFragmentLength.get()) {
						pHandler.postInvalidParameter("must be smaller than " + maxFragmentLength.getShortDescription(), minFragmentLength);
					}
				}
			}
		};
	}

	static final class RestrictionEnzymes {
		/**
		 * The case-insensitive ordering makes lookups by get ignore case, and keeps the names
		 * sorted regardless of case.
		 */
		private static final Map<String,SequenceCutter> ENZYMES = new TreeMap<String,SequenceCutter>(String.CASE_INSENSITIVE_ORDER);
		private static final String[] ENZYME_NAMES;

		static {
			for (SequenceCutter cutter : SequenceCutterDB.getAllSequenceCutters()) {
				// Only cutters that pass isSimpleCutter are offered; all others never reach the
				// name list or lookups.
				if (isSimpleCutter(cutter)) {
					// Two cutter names that differ only in case share one entry, and the later put
					// replaces the earlier value.
					ENZYMES.put(cutter.getName(), cutter);
				}
			}
			// Filled after the loop, so the token list holds exactly the filtered names in
			// case-insensitive order.
			ENZYME_NAMES = names().toArray(new String[ENZYMES.size()]);
		}

		public static List<SequenceCutter> asList() {
			// Returns a new list, so changes to it do not reach the map.
			return new ArrayList<SequenceCutter>(ENZYMES.values());
		}

		public static Map<String,SequenceCutter> asMap() {
			// A read-only view of the shared map rather than a copy.
			return Collections.unmodifiableMap(ENZYMES);
		}

		public static List<String> names() {
			return CreateList.from(ENZYMES.keySet());
		}

		public static SequenceCutter get(final String pName) {
			// Returns null for a name that is not in the filtered set.
			return ENZYMES.get(pName);
		}

		public static boolean isSimpleCutter(SequenceCutter pCutter) {
			// True only when the cutter has exactly one cut position on each strand.
			return pCutter.getCutsOnPlusStrand().length == 1 && pCutter.getCutsOnMinusStrand().length == 1;
		}
	}
}
