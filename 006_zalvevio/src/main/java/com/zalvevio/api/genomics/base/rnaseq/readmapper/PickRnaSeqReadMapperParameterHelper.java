/*
 * Builds a mandatory string key for choosing an RNA-Seq read mapper and later maps the stored
 * choice back to a registrant. The private constructor, reached through Builder.finish, keeps the
 * registrants that pass the requirements check, sorts them by order and turns their captions and
 * descriptions into tokens. getSelectedRegistrant searches the whole registry as it stands at call
 * time, not the filtered list.
 */
package com.zalvevio.api.genomics.base.rnaseq.readmapper;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.TokenKeyBuilder;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqRequirements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Bundle up the parameters for selecting a read mapper algorithm
 */
public class PickRnaSeqReadMapperParameterHelper {
	public static final String LABEL = "Read mapper";
	public static final String DEFAULT_LOCAL_KEY = "read-mapper";
	/**
	 * Allowed values are the captions of the supported registrants, in ascending order.
	 */
	public final Key<String> readMapperSelection;
	private final AlgoParameters algoParameters;
	/**
	 * When true, a value absent from the parameter map is read as the caption "Default".
	 */
	private final boolean allowUnavailable;

	private PickRnaSeqReadMapperParameterHelper(AlgoParameters algoParameters, String uniqueKey, ParameterGroup group, RnaSeqRequirements requirements, boolean allowUnavailable) {
		this.algoParameters = algoParameters;
		this.allowUnavailable = allowUnavailable;
		Collection<? extends RnaSeqReadMapperRegistrant> registrants = RnaSeqReadMapperRegistry.getRegistrants();
		Collection<RnaSeqReadMapperRegistrant> supported = new ArrayList<>();
		for (RnaSeqReadMapperRegistrant registrant : registrants) {
			// A registrant is selectable only if the checker reports no problems; the problem
			// texts are not kept.
			Collection<? extends String> problems = RnaSeqReadMapperRequirementsChecker.checkRequirements(registrant, requirements);
			if (problems.isEmpty()) {
				supported.add(registrant);
			}
		}
		List<RnaSeqReadMapperRegistrant> ordered = new ArrayList<>(supported);
		// For example, orders 30, 10 and 20 are listed as 10, 20, 30, and the order-10 mapper
		// becomes the default below.
		Collections.sort(ordered, Comparator.comparingInt(RnaSeqReadMapperRegistrant::getOrder));
		String[] captions = new String[ordered.size()];
		String[] descriptions = new String[ordered.size()];
		for (int i = 0; i < ordered.size(); i++) {
			RnaSeqReadMapperRegistrant registrant = ordered.get(i);
			captions[i] = registrant.getCaption();
			descriptions[i] = registrant.getDescription();
		}
		TokenKeyBuilder builder = new TokenKeyBuilder(algoParameters, uniqueKey)
			.labelled("Read mapper")
			.withDescribedTokens(captions, descriptions)
			.mandatory();
		// With exactly one supported mapper there is nothing to choose, so the key is hidden in
		// the wizard; zero or several mappers put it in the given group.
		if (ordered.size() != 1) {
			builder.inGroup(group);
		} else {
			builder.inGroup(ParameterGroup.HIDDEN_IN_WIZARD);
		}
		// With no supported mappers the key has no tokens and no default, yet it stays mandatory.
		if (captions.length > 0) {
			builder.defaultsTo(captions[0]);
		}
		readMapperSelection = builder.done();
	}

	public List<? extends Key<?>> getKeys() {
		return List.of(readMapperSelection);
	}
	
	public RnaSeqReadMapperRegistrant getSelectedRegistrant() {
		String caption;
		// The raw map is checked, so the fallback applies only when no value was stored under the
		// unique key.
		if (allowUnavailable && !algoParameters.asMap().containsKey(readMapperSelection.getUniqueKey())) {
			caption = "Default";
		} else {
			caption = readMapperSelection.get();
		}
		Collection<? extends RnaSeqReadMapperRegistrant> registrants = RnaSeqReadMapperRegistry.getRegistrants();
		for (RnaSeqReadMapperRegistrant registrant : registrants) {
			// The match is exact and case-sensitive over all registrants, so a stored caption can
			// select a mapper that failed the requirements.
			if (registrant.getCaption().equals(caption)) {
				return registrant;
			}
		}
		// An unmatched "Default" returns null; any other unmatched caption throws, listing the
		// registered captions.
		if ("Default".equals(caption)) {
			return null;
		} else {
			Collection<String> availables = new ArrayList<>(registrants.size());
			for (RnaSeqReadMapperRegistrant registrant : registrants) {
				availables.add(registrant.getCaption());
			}
			throw new IllegalArgumentException("Unrecognized read mapper " + caption + " - available: " + StringTools.enumerateExamples(availables));
		}
	}

	public static Builder begin() {
		return new Builder();
	}

	/**
	 * Requirements default to RnaSeqRequirements.DEFAULT and allowUnavailable to false; group and
	 * parameters must be set before finish.
	 */
	public static class Builder {
		private AlgoParameters algoParameters;
		private String uniqueKey;
		private RnaSeqRequirements requirements = RnaSeqRequirements.DEFAULT;
		private ParameterGroup group;
		private boolean allowUnavailable;

		public Builder algoParametersAndUniqueKey(AlgoParameters algoParameters, String uniqueKey) {
			this.algoParameters = algoParameters;
			this.uniqueKey = uniqueKey;
			return this;
		}
		
		public Builder interpreter(AlgoParametersInterpreter interpreter) {
			return interpreterAndLocalKey(interpreter, DEFAULT_LOCAL_KEY);
		}
		
		public Builder interpreterAndLocalKey(AlgoParametersInterpreter interpreter, String localKey) {
			return algoParametersAndUniqueKey(interpreter.getAlgoParameters(), interpreter.getUniqueKey(localKey));
		}

		public Builder group(ParameterGroup group) {
			this.group = group;
			return this;
		}

		public Builder requirements(RnaSeqRequirements requirements) {
			this.requirements = requirements;
			return this;
		}

		public Builder allowUnavailable(boolean allowUnavailable) {
			this.allowUnavailable = allowUnavailable;
			return this;
		}
		
		public PickRnaSeqReadMapperParameterHelper finish() {
			if (algoParameters == null) {
				throw new IllegalStateException("Parameters have not been set");
			}
			if (group == null) {
				throw new IllegalStateException("Group has not been set");
			}
			return new PickRnaSeqReadMapperParameterHelper(algoParameters, uniqueKey, group, requirements, allowUnavailable);
		}

	}


}
