/*
 * Declares the parameters of the metadata association: a mandatory role text, an optional matching
 * scheme and the metadata tables, each bound to a key in a group under one top-level group. The
 * keys are gathered in a KeyContainer, which answers setToDefault, getKeyObjects and getKeys.
 * getTableObjects and getRole turn the stored values into the table objects and role the algorithm
 * uses.
 */
package com.zalvevio.base.algo.metadata;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRole;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class AssociateMetadataParameters extends AlgoParametersInterpreter{

	public static final String ROLE_GROUP_NAME = "Role assignment";
	public static final String ROLE_LABEL = "Role to assign";
	public static final String ROLE_DESCRIPTION = "A label describing the data or its role in your analysis";
	public static final String DEFAULT_ROLE = "Sample data";

	public static final String MATCHING_SCHEME_GROUP_NAME = "Matching scheme";
	public static final String MATCHING_SCHEME_LABEL = "Matching scheme";
	public static final String MATCHING_SCHEME_DESCRIPTION = "Choose whether exact or partial matching should be used when matching data elements to the entries in the key column of the metadata table.";
	
	/**
	 * The role and scheme groups are children of this one, so both settings appear under one
	 * heading.
	 */
	protected final ParameterGroup metadataGroup = ParameterGroup.topLevel("metadata", "Set parameters");
	protected final ParameterGroup roleGroup = ParameterGroup.childOf(metadataGroup, ROLE_GROUP_NAME);
	protected final ParameterGroup schemeGroup = ParameterGroup.childOf(metadataGroup, MATCHING_SCHEME_GROUP_NAME);
	
	public final StringKey role = 
			Keys
				.newStringKey(this, "role")
				.inGroup(roleGroup)
				.labelled(ROLE_LABEL)
				.defaultsTo(DEFAULT_ROLE)
				.describedAs(ROLE_DESCRIPTION)
				.mandatory()
				.done();
	
	/**
	 * Optional key reachable under the option name "match-scheme", with MatchingScheme.getDefault
	 * as its default.
	 */
	public final EnumKey<MatchingScheme> matchingScheme = 
			Keys
				.newEnumKey(this, "matchScheme", MatchingScheme.class)
				.withOptionKey("match-scheme")
				.defaultsTo(MatchingScheme.getDefault())
				.labelled(MATCHING_SCHEME_LABEL)
				.describedAs(MATCHING_SCHEME_DESCRIPTION)
				.optional()
				.inGroup(schemeGroup)
				.done();
	
	/**
	 * Hidden in the wizard, and its multiplicity of 1 to Integer.MAX_VALUE requires at least one
	 * table.
	 */
	public final ClcObjectKey tables = Keys
			.newClcObjectKey(this, "tables")
			.allowedType(MetadataTableObject.class)
			.allowedTypesDescription("metadata tables")
			.allowAddWhen(new SelectionAddConstraint() {
				@Override
				public void check(ClcObject[] inputObjects, ClcObject[] currentSelectedObjects, ClcObject candidateObject, Target<String> errorMessages) {
					// Reuses the algorithm's key-column check, so adding a table without a key
					// column reports the same message as checkParametersAndInput.
					AssociateMetadataAlgo.checkTable((MetadataTableObject)candidateObject, errorMessages);
				}
			})
			.inGroup(ParameterGroup.HIDDEN_IN_WIZARD)
			.labelled("Metadata tables")
			.describedAs("Metadata tables whose rows should be associated to selected input data")
			.withMultiplicity(1, Integer.MAX_VALUE)
			.done();
	
	/**
	 * A new key added to this class must also be listed here; otherwise setToDefault,
	 * getKeyObjects and getKeys will not include it.
	 */
	protected final KeyContainer keys = new KeyContainer(role, matchingScheme, tables);
	
	public AssociateMetadataParameters(AlgoParameters p) {
		super(p);
		keys.addKeysFirst(tables);
	}

	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.metadata.AssociateMetadataParameters";
	}
	
	public List<? extends MetadataTableObject> getTableObjects(ApplicationContext applicationContext) {
		// Returns the objects chosen in the tables key, typed as MetadataTableObject.
		return tables.getClcObjects(applicationContext, MetadataTableObject.class);
	}
	
	@Override
	public void setToDefault() {
		keys.setToDefault();
	}
	
	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}
	
	public Set<String> getKeys(){
		return keys.getKeySet();
	}
	
	public MetadataRole getRole() {
		// The role is converted from the stored text through MetadataRole.valueOf on each call
		// rather than cached.
		return MetadataRole.valueOf(role.get());
	}
}
