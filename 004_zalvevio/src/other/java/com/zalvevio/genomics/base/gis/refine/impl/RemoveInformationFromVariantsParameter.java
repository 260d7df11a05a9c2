/*
 * Interprets the parameters of a step that keeps or removes chosen variant annotations. The step
 * takes a list of at least one annotation name and a mode, which defaults to removing the listed
 * annotations. Both keys go into a container built during field initialisation, and that container
 * serves defaults and key listing. The class key is a fixed short string.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;

import java.util.Collection;
import java.util.Set;

public class RemoveInformationFromVariantsParameter extends AlgoParametersInterpreter {

    /**
     * Each constant's toString returns its description, so text built from the enum shows the
     * phrase rather than the constant name.
     */
    public enum RemoveType {
        POSITIVE("keep only selected annotations"),

        NEGATIVE("remove selected annotations");

        private String description;

        RemoveType(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * At least one annotation name is required, and the values are split on newlines.
     */
    public final StringKey annotationsToRemoveKey =
            Keys.newStringKey(this, "annotations")
                    .withMultiplicity(1, Integer.MAX_VALUE)
                    .labelled("Annotations")
                    .describedAs("Annotations to delete")
                    .withValueSeparator('\n')
                    .done();

    /**
     * The mode defaults to NEGATIVE, which removes the listed annotations.
     */
    public final EnumKey<RemoveType> removeTypeKey =
            Keys.newEnumKey(this, "removetype", RemoveType.class)
                    .defaultsTo(RemoveType.NEGATIVE)
                    .describedAs("to keep or remove annotations")
                    .labelled("to keep or remove")
                    .done();

    /**
     * This field must stay below the two keys; because initialisers run in order, moving it up
     * would hand null keys to the container.
     */
    private final KeyContainer container = new KeyContainer(annotationsToRemoveKey, removeTypeKey);

    public RemoveInformationFromVariantsParameter(AlgoParameters params) {
        super(params);
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return container.getKeys();
    }

    public Set<String> getKeys() {
        return container.getKeySet();
    }

    @Override
    public void setToDefault() {
        container.setToDefault();
    }

    public String getClassKey() {
        return "filtertoolparameter";
    }
}
