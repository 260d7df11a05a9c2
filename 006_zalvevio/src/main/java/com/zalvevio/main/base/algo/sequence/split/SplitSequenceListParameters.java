/*
 * Defines the settings for splitting sequence lists, where a mandatory split-mode key chooses one
 * of three modes and each mode has its own group and keys. isEnabled turns a mode's keys on only
 * while that mode is selected. validateInner requires the one key the selected mode cannot run
 * without. The inner key checker sends enablement and validation back to the enclosing instance.
 * createMetadata is added to the key container only when SplitSequenceListAlgo reports metadata
 * support, which the constructor checks once per instance.
 */
package com.zalvevio.main.base.algo.sequence.split;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.LongKey;
import com.zalvevio.api.base.algorithm.parameter.keys.LongKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKey;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKeyBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class SplitSequenceListParameters extends AlgoParametersInterpreter{
	
	public static final String SPLIT_MODE_LABEL = "Define splitting";
	private static final String CLASS_KEY="split_sequence_list_parameters";
	
	/**
	 * Each mode has a child group of top titled with that mode's display name, so the mode labels
	 * and the section titles come from the same enum strings.
	 */
	public final ParameterGroup 
		top=ParameterGroup.topLevel("top", "Settings"),
		splitModeGroup = ParameterGroup.childOf(top, SPLIT_MODE_LABEL),
		fixedNumberOfListsGroup = ParameterGroup.childOf(top, SplitMode.FIXED_NUMBER_OF_LISTS.getName()),
		fixedSequencesPerListGroup = ParameterGroup.childOf(top, SplitMode.FIXED_SEQUENCES_PER_LIST.getName()),
		byAttributeGroup = ParameterGroup.childOf(top, SplitMode.BY_ATTRIBUTE.getName());
	
	public final EnumKey<SplitMode> splitMode = Keys.newEnumKey(this,"splitMode", SplitMode.class)
			.withOptionKey("split-mode")
			.labelled(SPLIT_MODE_LABEL)
			.mandatory()
			.defaultsTo(SplitMode.FIXED_NUMBER_OF_LISTS)
			.inGroup(splitModeGroup)
			.done();
	
	/**
	 * The minimum is 2 and there is no upper bound (null max), so asking for one list fails key
	 * validation rather than producing a single copy.
	 */
	public final IntegerKey  numberOfLists = Keys.newIntegerKey(this, "numberOfLists")
			.withOptionKey("number-of-lists")
			.labelled("Number of lists to create")
			.minMax(2, null)
			.optional()
			.defaultsTo(2)
			.inGroup(fixedNumberOfListsGroup)
			.done();
    
	/**
	 * A long key whose maximum is Integer.MAX_VALUE, so any accepted value fits in an int.
	 */
	public final LongKey sequencesPerList=  Keys.newLongKey(this,"sequencesPerList")
            .withOptionKey("sequences-per-list")
            .labelled("Number of sequences per list")
            .minMax(1l,(long) Integer.MAX_VALUE)
            .optional()
            .defaultsTo(1000L)
            .inGroup(fixedSequencesPerListGroup)
            .done();
	
	/**
	 * One strategy instance serves as both the value source and the description mapper of
	 * attributeName, so descriptions come from the map filled during the last getValues call.
	 */
	private final SplittableAttributesDynamicTokenKeyStrategy attributeNameDynamicTokenKeyStrategy = new SplittableAttributesDynamicTokenKeyStrategy();
	
	public final DynamicTokenKey attributeName = new DynamicTokenKeyBuilder(this, "attributeName")
			.withOptionKey("attribute-name")
			.labelled("Attribute")
			.describedAs("The attribute to use when splitting based on attribute values")
			.optional()
			.strategy(attributeNameDynamicTokenKeyStrategy)
			.inGroup(byAttributeGroup)
			.descriptionMapper(attributeNameDynamicTokenKeyStrategy.asDescriptionMapper())
			.done();
			
	/**
	 * Zero or more values are allowed, entered one per line because the separator is a newline.
	 */
	public final StringKey attributeValues = Keys.newStringKey(this, "attributeValues")
			.withOptionKey("attribute-values")
			.labelled("Attribute values")
			.describedAs("Restrict to the given attribute values. Use ? for matching one character, * for multiple.")
			.optional()
			.withMultiplicity(0, Integer.MAX_VALUE)
			.withValueSeparator('\n')
			.inGroup(byAttributeGroup)
			.done();
	
	public final BooleanKey attributeIncludeNoMatch = Keys.newBooleanKey(this, "attributeIncludeNoMatch")
			.withOptionKey("attribute-include-no-match")
			.labelled("Collect sequences without matches")
			.describedAs("Create a list containing sequences lacking the specified attribute value(s). "
					+ "If no values are provided, create a list containing sequences lacking the specified attribute.")
			.mandatory()
			.defaultsTo(false)
			.inGroup(byAttributeGroup)
			.done();

	/**
	 * Declared for every instance but placed in the key container only by the constructor, and
	 * only when metadata generation is supported.
	 */
	public final BooleanKey createMetadata=Keys.newBooleanKey(this,"createMetadata")
            .withOptionKey("create-metadata")
            .labelled("Create metadata")
            .mandatory()
            .defaultsTo(false)
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .done();
	
	/**
	 * createMetadata is left out here on purpose, because the constructor appends it
	 * conditionally.
	 */
	private final KeyContainer keys=new KeyContainer(splitMode,numberOfLists,sequencesPerList,attributeName,attributeValues,attributeIncludeNoMatch);

	/**
	 * These per-mode collections back getKeysRelevantForSplitMode and isEnabled, and no key
	 * appears in more than one of them.
	 */
	private final Collection<? extends Key<?>> fixedNumberOfListsKeys = Collections.singleton(numberOfLists);
	private final Collection<? extends Key<?>> sequencesPerListKeys = Collections.singleton(sequencesPerList);
	private final Collection<? extends Key<?>> byAttributeKeys = Arrays.asList(attributeName, attributeValues, attributeIncludeNoMatch);

	public SplitSequenceListParameters(AlgoParameters par) {
		super(par);
		if (SplitSequenceListAlgo.isSupportGeneratingMetadata()){
		    keys.addKeys(createMetadata);
		}
	}

	public String getClassKey() {
		return CLASS_KEY;
	}

	public void setToDefault() {
		keys.setToDefault();
	}

	public Collection<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}

	public Set<String> getKeys() {
		return keys.getKeySet();
	}

	public KeyChecker createKeyChecker(ApplicationContext applicationContext) {
		return this.new SplitSequenceListKeyChecker(applicationContext);
	}

	/**
	 * The base checks run first, then exactly one key is required for the chosen mode. In
	 * BY_ATTRIBUTE mode attributeValues and attributeIncludeNoMatch may stay unset.
	 */
	protected void validateInner(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext, Activity activity) throws InterruptedException {
		super.validateInner(validatorHandler, applicationContext, activity);
		SplitMode mode = splitMode.get();
		switch(mode){
		case FIXED_NUMBER_OF_LISTS:
			enforceSet(validatorHandler, numberOfLists);
			break;
			
		case FIXED_SEQUENCES_PER_LIST:
			enforceSet(validatorHandler, sequencesPerList);
			break;
			
		case BY_ATTRIBUTE:
			enforceSet(validatorHandler, attributeName);
			break;
		}
	}

	/**
	 * A key counts as missing when it holds no values at all. The problem is posted to the handler
	 * instead of thrown, so validation continues.
	 */
	private void enforceSet(ParameterValidationHandler validatorHandler, Key<?> key) {
		if (key.getAll().isEmpty()){
			validatorHandler.postMissingParameter(key);
		}
	}

	/**
	 * Returns the shared per-mode collection, not a copy. The trailing throw is reached only for
	 * an enum constant not listed in the switch, and a null mode fails earlier with a
	 * NullPointerException from the switch.
	 */
	public Collection<? extends Key<?>> getKeysRelevantForSplitMode(SplitMode mode) {
		switch(mode){
		case BY_ATTRIBUTE:
			return byAttributeKeys;
			
		case FIXED_NUMBER_OF_LISTS:
			return fixedNumberOfListsKeys;
			
		case FIXED_SEQUENCES_PER_LIST:
			return sequencesPerListKeys;
		}
		throw new IllegalArgumentException("Unexpected split-mode " + mode);		
	}
	
	/**
	 * Always returns an empty set.
	 */
	public Collection<ParameterGroup> getSplitModeIndependentGroups(){
		return Collections.emptySet();
	}

	/**
	 * Scans the modes in declaration order, and the first mode whose collection holds the key
	 * decides: the key is enabled only if that mode is selected. For example, with
	 * FIXED_SEQUENCES_PER_LIST selected, numberOfLists is found under FIXED_NUMBER_OF_LISTS and is
	 * therefore disabled. Keys in no collection, such as splitMode and createMetadata, are always
	 * enabled.
	 */
	public boolean isEnabled(Key<?> key) {
		SplitMode selectedSplitMode = splitMode.get();
		Collection<SplitMode> all = SplitMode.getAll();
		for(SplitMode mode : all){
			Collection<? extends Key<?>> relevantKeys = getKeysRelevantForSplitMode(mode);
			if (relevantKeys.contains(key)){
				return selectedSplitMode==mode;
			}
		}
		return true;
	}

	/**
	 * Non-static, so it can reach the enclosing getAlgoParameters, isEnabled and validate.
	 */
	private class SplitSequenceListKeyChecker extends CachingKeyChecker{
		private ApplicationContext applicationContext;

		public SplitSequenceListKeyChecker(ApplicationContext applicationContext) {
			super(getAlgoParameters());
			this.applicationContext = applicationContext;
		}
		/**
		 * Ignores input and activity, because enablement depends only on the selected split mode.
		 */
		public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
			return SplitSequenceListParameters.this.isEnabled(key);
		}
		/**
		 * Ignores which keys changed and revalidates the whole parameter set, using the
		 * application context captured at construction.
		 */
		public void validate(Collection<? extends Key<?>> keysChanged, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
			SplitSequenceListParameters.this.validate(handler, applicationContext, activity); 
		}
	}

	/**
	 * Each constant's display name also titles its parameter group, and its description is simply
	 * the same name.
	 */
	public static enum SplitMode implements Named, Described{
		FIXED_NUMBER_OF_LISTS("Split into N lists"),
		FIXED_SEQUENCES_PER_LIST("Create lists with N sequences each"),
		BY_ATTRIBUTE("Split based on attribute values");

		private final String name;

		private SplitMode(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return getName();
		}

		/**
		 * Wraps a fresh values() array in declaration order, which fixes the scan order in
		 * isEnabled.
		 */
		public static Collection<SplitMode> getAll(){
			return Arrays.asList(values());
		}
	}
}
