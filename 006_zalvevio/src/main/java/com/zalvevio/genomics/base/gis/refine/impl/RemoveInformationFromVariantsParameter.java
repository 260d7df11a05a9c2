/*
 * Declares the two parameters of the variant-information removal tool: a list of annotation
 * prefixes and a mode saying whether matching annotations are kept or removed. Both keys are bound
 * to this interpreter and grouped in a KeyContainer that answers key lookups and resets them to
 * defaults.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;

import java.util.Collection;
import java.util.Set;

public class RemoveInformationFromVariantsParameter extends AlgoParametersInterpreter {


    /**
     * At least one value is required, with no practical upper bound; multiple values are separated
     * by newlines.
     */
    public final StringKey annotationsToRemoveKey = ((StringKeyBuilder) ((StringKeyBuilder) ((StringKeyBuilder) Keys.newStringKey(this, "annotations").
	    withMultiplicity(1, Integer.MAX_VALUE)).
	    labelled("Selected annotations")).
	    describedAs("Annotations to keep or remove")).
	    withValueSeparator('\n').
	    done();

    /**
     * toString returns the descriptive text rather than the constant name.
     */
    public enum RemoveType {
	POSITIVE("Keep only selected annotations"), NEGATIVE("Remove selected annotations");
	private String text;

	RemoveType(String text) {
	    this.text = text;
	}

	@Override
	public String toString() {
	    return text;
	}
    }

    /**
     * Defaults to NEGATIVE, so unless another mode is chosen the algorithm drops keys that match
     * the selected prefixes.
     */
    public final EnumKey<RemoveType> removeTypeKey = ((EnumKeyBuilder<RemoveType>) ((EnumKeyBuilder<RemoveType>) Keys.newEnumKey(this, "removetype", RemoveType.class).
	    defaultsTo(RemoveType.NEGATIVE)).describedAs("To keep or remove annotations")).
	    labelled("To keep or remove").
	    done();
    /**
     * Must stay below both key fields: field initializers run in textual order, so moving it up
     * would hand null keys to the container.
     */
    private final KeyContainer container = new KeyContainer(annotationsToRemoveKey, removeTypeKey);

    public RemoveInformationFromVariantsParameter(AlgoParameters parameters) {
        super(parameters);
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return container.getKeys();
    }

    public Set<String> getKeys() {
        return container.getKeySet();
    }

    /**
     * Resets both keys through the container; the algorithm's createNewDefaultParameterObject
     * relies on this.
     */
    @Override
    public void setToDefault() {
        container.setToDefault();
    }

    /**
     * Identifier of this parameter set, distinct from the algorithm's class key.
     */
    public String getClassKey() {
        return "filtertoolparameter";
    }


}
