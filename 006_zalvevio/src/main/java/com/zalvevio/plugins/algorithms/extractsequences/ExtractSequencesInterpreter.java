/*
 * Declares two optional boolean parameters, single-sequence extraction (default false) and new
 * list (default true), and wraps them in typed getters and setters. A KeyContainer holds both keys
 * in display order and serves defaulting and key listing. ExtractSequencesAlgo reads only
 * isExtractToSequences; when it is false, output goes to sequence lists.
 */
package com.zalvevio.plugins.algorithms.extractsequences;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.util.StringTools;

import java.util.Collection;
import java.util.Set;

public class ExtractSequencesInterpreter extends AlgoParametersInterpreter {

    /**
     * Exposed under option key "single-sequences". The default false means output goes to lists
     * unless the user sets it.
     */
    public final BooleanKey extractSequences = ((BooleanKeyBuilder) Keys.newBooleanKey(this, "UKEY_EXTRACT_SEQUENCES")
            .withOptionKey("single-sequences").defaultsTo(false).labelled("Extract to single sequences").
                    describedAs("Extract to single sequences").optional()).done();

    /**
     * Exposed under option key "sequencelist", default true.
     */
    public final BooleanKey newList = ((BooleanKeyBuilder) Keys.newBooleanKey(this, "UKEY_NEW_LIST")
            .withOptionKey("sequencelist").defaultsTo(true).labelled("Extract to new sequence list").
                    describedAs("Extract to new sequence list").optional()).done();

    /**
     * The key container with keys in the preferred order.
     */
    private KeyContainer container = new KeyContainer(extractSequences, newList);

    /**
     * Constructs a ExtractSequencesInterpreter
     *
     * @param algoParameters the algoParameters to be interpreted
     */
    public ExtractSequencesInterpreter(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    /**
     * The tooltip text is derived from the key's long description, here the same text as its
     * label.
     */
    public String getToolTip(Key<?> key) {
        return StringTools.getTooltipText(key.getLongDescription());
    }

    /**
     * @see com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter#setToDefault()
     */
    public void setToDefault() {
        // Resets both keys to their defaults through the container: false for single sequences,
        // true for new list.
        container.setToDefault();
    }

    /**
     * @see com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter#getKeys()
     */
    public Set<String> getKeys() {
        // Returns the key names from the container.
        return container.getKeySet();
    }

    /**
     * @see com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter#getKeyObjects()
     */
    public Collection<Key<?>> getKeyObjects() {
        return container.getKeys();
    }

    /**
     * get() is cast to Boolean and then unboxed to a primitive.
     */
    public boolean isExtractToSequences() {
        return (Boolean)extractSequences.get();
    }

    /**
     * Stores the choice that the private calculate in ExtractSequencesAlgo reads once per input.
     */
    public void setExtractToSequences(boolean selected) {
        extractSequences.put(selected);
    }

    public boolean isExtractToList() {
        return (Boolean)newList.get();
    }

    /**
     * Stores the new-list choice under the "sequencelist" key.
     */
    public void setExtractToList(boolean selected) {
        newList.put(selected);
    }

    /**
     * Gets the class key for this class.
     *
     * @return the class key for this class as a String.
     */
    public String getClassKey() {
        // This key differs from the algorithm's own class key, "extract_sequences".
        return "ExtractSequencesInterpreter";
    }
}
