/*
 * Stores two lists of AuxInset primer additions, forward and reverse, as one string each. Each
 * inset is encoded as its symbols alone, or as symbols, name and feature type joined by " / ", and
 * the insets are joined by ", ". The getters parse these strings back into new lists.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.addattbsites;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.util.AuxInset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class PrimerAdditionsParametersInterpreter extends AlgoParametersInterpreter {

    /**
     * String.split treats these separators as regular expressions, but neither contains a
     * metacharacter, so they match literally.
     */
    private static final String INSET_SEP_OUTER = ", ";
    private static final String INSET_SEP_INNER = " / ";

    private final StringKey keyForwardAdditions = Keys.newStringKey(this, "fwd")
            .withOptionKey("forward-primer-additions")
            .labelled("Forward primer additions")
            .describedAs("List of forward primer additions, to be added up-stream of sequence of interest")
            .optional()
            .done();

    private final StringKey keyReverseAdditions = Keys.newStringKey(this, "rev")
            .withOptionKey("reverse-primer-additions")
            .labelled("Reverse primer additions")
            .describedAs("List of reverse primer additions, to be added down-stream of sequence of interest")
            .optional()
            .done();

    private final KeyContainer container = new KeyContainer(keyForwardAdditions, keyReverseAdditions);

    public PrimerAdditionsParametersInterpreter(AlgoParameters algoParameters) {
        super(algoParameters);
    }


    @Override
    public void setToDefault() {
        container.setToDefault();
    }

    public Set<String> getKeys() {
        return container.getKeySet();
    }

    public String getClassKey() {
        return "AddAttBSitesPrimerAdditions";
    }

    public void setForwardAdditions(List<AuxInset> insets) {
        // The for-each in encodeList needs a non-null list; an empty list stores the empty string.
        keyForwardAdditions.put(encodeList(insets));
    }

    public void setReverseAdditions(List<AuxInset> insets) {
        keyReverseAdditions.put(encodeList(insets));
    }

    public List<AuxInset> getForwardPrimerAdditions() {
        return decodeList(keyForwardAdditions.get());
    }

    public List<AuxInset> getReversePrimerAdditions() {
        return decodeList(keyReverseAdditions.get());
    }

    private static List<AuxInset> decodeList(String s) {
        List<AuxInset> result = new ArrayList<AuxInset>();
        if (s == null)
            return result;
        // Empty pieces are skipped, so an empty string, or a stored value with a trailing
        // separator, adds no empty insets.
        for (String inset : s.split(INSET_SEP_OUTER))
            if (0 < inset.length())
                result.add(decode(inset));
        return result;
    }

    private static AuxInset decode(String s) {
        String[] items = s.split(INSET_SEP_INNER);
        // "ACGT / tag / misc" splits into three parts and becomes new AuxInset("tag", "ACGT",
        // "misc"), because the constructor takes the second part first. Any other part count keeps
        // only the first part, so values that contain either separator do not come back the same
        // after storing and reading.
        if (items.length == 3)
            return new AuxInset(items[1], items[0], items[2]);
        else
            return new AuxInset(null, items[0], null);
    }

    private static String encodeList(List<AuxInset> insets) {
        StringBuilder sb = new StringBuilder();
        for (AuxInset inset : insets) {
            // The outer separator goes only between insets, so a single inset is stored without
            // one.
            if (0 < sb.length())
                sb.append(INSET_SEP_OUTER);
            sb.append(encode(inset));
        }
        return sb.toString();
    }

    private static String encode(AuxInset inset) {
        // When the name is null, the feature type is left out as well, and decoding gives back
        // null for both.
        return inset.symbols + (inset.name == null ? "" : INSET_SEP_INNER + inset.name + INSET_SEP_INNER + inset.featureType);
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return container.getKeys();
    }

}
