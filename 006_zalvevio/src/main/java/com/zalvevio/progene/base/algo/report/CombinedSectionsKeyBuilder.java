package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.progene.base.algo.report.sectionitems.CombinedSectionItemsStrategy;
import com.zalvevio.progene.base.algo.report.sectionitems.SectionBuildersCombinedSectionItemsStrategy;

import java.util.Arrays;

/**
 * Builds a CombinedSectionsKey. It is optional and takes any number of values, each an encoded
 * exclude unit.
 */
public class CombinedSectionsKeyBuilder extends AbstractKeyBuilder<String, CombinedSectionsKeyBuilder> {

	public static final String CONTENTS_WIZARD_STEP = "Set contents";
	public static final String WIZARD_PARAMETER_GROUP = "Include";
	public static final String EXCLUDE_LABEL = "Exclude";
	public static final String DEFAULT_LOCAL_KEY = "exclude";

	/**
	 * Defaults, which strategy() and orderedReportStrategy() override before done().
	 */
	CombinedSectionItemsStrategy itemsStrategy = SectionBuildersCombinedSectionItemsStrategy.INSTANCE;
	OrderedReportStrategy orderedReportStrategy = SameAsInputOrderedReportStrategy.SAME_AS_INPUT;

	/**
	 * Initializes this builder with the provided algo parameters and unique key.
	 * 
	 * @param algoParameters the AlgoParameters instance for this builder
	 * @param uniqueKey      the unique key for this builder
	 */
	public CombinedSectionsKeyBuilder(AlgoParameters algoParameters, String uniqueKey) {
		super(algoParameters, uniqueKey);
		labelled(EXCLUDE_LABEL);
		withOptionKey(DEFAULT_LOCAL_KEY);
		optional();
		// From zero up, so a key that excludes nothing is valid.
		withMultiplicity(0, Integer.MAX_VALUE);
	}

	/**
	 * Initializes this builder with the given algo parameters interpreter.
	 * 
	 * @param algoParametersInterpreter the algo parameters interpreter for this
	 *                                  builder
	 */
	public CombinedSectionsKeyBuilder(AlgoParametersInterpreter algoParametersInterpreter) {
		this(algoParametersInterpreter, DEFAULT_LOCAL_KEY);
	}

	/**
	 * Initializes this builder with the given algo parameters interpreter and local
	 * key.
	 * 
	 * @param algoParametersInterpreter the algo parameters interpreter for this
	 *                                  builder
	 * @param localKey                  the local key for this builder
	 */
	public CombinedSectionsKeyBuilder(AlgoParametersInterpreter algoParametersInterpreter, String localKey) {
		this(algoParametersInterpreter.getAlgoParameters(), algoParametersInterpreter.getUniqueKey(localKey));
	}

	/**
	 * Initializes this builder with the given existing key.
	 * 
	 * @param keyToLinkTo the key to link to
	 */
	public CombinedSectionsKeyBuilder(CombinedSectionsKey keyToLinkTo) {
		// Runs none of the label, option key or multiplicity setup. Field initializers run after
		// super(), so both strategies always start at their defaults here.
		super(keyToLinkTo, CombinedSectionsKeyImpl.class);
	}

	/**
	 * Sets the default values for this key builder, using a copy of the array.
	 *
	 * @param defaultValue the default values for this key builder
	 * @return the current instance of this key builder
	 */
	@Override
	public CombinedSectionsKeyBuilder defaultsTo(String... defaultValue) {
		// The clone means later changes to the caller's array do not alter the stored defaults.
		setDefaultValues(Arrays.asList(defaultValue.clone()));
		return this;
	}

	/**
	 * Completes the construction of this key.
	 *
	 * @return the constructed key
	 */
	@Override
	public CombinedSectionsKey done() {
		// The key copies both strategies at this point, so setting a strategy after done() does
		// not affect the returned key.
		return new CombinedSectionsKeyImpl(this);
	}

	public CombinedSectionsKeyBuilder strategy(CombinedSectionItemsStrategy itemsStrategy) {
		this.itemsStrategy = itemsStrategy;
		return this;
	}

	public CombinedSectionsKeyBuilder orderedReportStrategy(OrderedReportStrategy orderedReportStrategy) {
		this.orderedReportStrategy = orderedReportStrategy;
		return this;
	}

}
