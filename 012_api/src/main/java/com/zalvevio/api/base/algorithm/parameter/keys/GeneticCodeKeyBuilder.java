/*
 * Builds genetic-code keys whose values are the toString forms of translation table entries, and
 * provides the static conversions the key implementation shares. A code can be given three ways:
 * as an entry, as its name string, or as its number, where 0 stands for no code. toEntry and
 * fromCodeNumber both search the table from getAvailableCodes linearly and return null when
 * nothing matches.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.translation.TranslationTableEntry;
import com.zalvevio.api.base.translation.TranslatorTools;
import com.zalvevio.api.base.util.MapperTools;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builder class for GeneticCodeKey.
 *
 */
public final class GeneticCodeKeyBuilder extends AbstractKeyBuilder<String,GeneticCodeKeyBuilder> {

    public static final String SHORT_DESCRIPTION = "Genetic code";


    public static List<TranslationTableEntry> getAvailableCodes() {
        return TranslatorTools.getRnaToProteinTranslationTable();
    }

    /**
     * Main constructor
     *
     * @param parameters
     *         the parameters to which this key belongs
     * @param uniqueKey
     *         the unique key
     */
    public GeneticCodeKeyBuilder(AlgoParameters parameters, String uniqueKey) {
        super(parameters, uniqueKey);
        userFormatter = MapperTools.idMapper();
        // The default is the first entry of the available table, in its string form; this relies
        // on the table having at least one entry.
        defaultValues = Collections.singletonList(getAvailableCodes().get(0).toString());
        shortDescription = SHORT_DESCRIPTION;
    }

    /**
     * Builder that initializes the builder state with the value in the given key
     *
     * @param copyKey
     *         the key to copy
     */
    public GeneticCodeKeyBuilder(GeneticCodeKey copyKey) {
        super(copyKey, GeneticCodeKeyImpl.class);
    }

    /** {@inheritDoc} */
    public GeneticCodeKeyBuilder defaultsTo(String... defaults) {
        defaultValues = Arrays.asList(defaults.clone());
        return this;
    }

    public GeneticCodeKeyBuilder defaultsToCode(TranslationTableEntry entry) {
        if (entry == null) {
            defaultValues = Collections.emptyList();
        } else {
            // A null entry clears the defaults instead of storing a null default.
            defaultValues = Collections.singletonList(fromEntry(entry));
        }
        return this;
    }

    public GeneticCodeKeyBuilder defaultsToCodeNumber(int codeNumber) {
        // An unknown number, or 0, gives null here, so the defaults become empty; for example
        // defaultsToCodeNumber(0) leaves no default.
        String entry = fromCodeNumber(codeNumber);
        if (entry == null) {
            defaultValues = Collections.emptyList();
        } else {
            defaultValues = Collections.singletonList(entry);
        }
        return this;
    }

    /** {@inheritDoc} */
    public GeneticCodeKey done() {
        return new GeneticCodeKeyImpl(this);
    }

    static String fromEntry(TranslationTableEntry entry) {
        return entry == null ? null : entry.toString();
    }

    static int toCodeNumber(String name) {
        TranslationTableEntry entry = toEntry(name);
        // Null or unknown names map to 0, the same number that fromCodeNumber treats as no code.
        return entry == null ? 0 : entry.number;
    }

    static TranslationTableEntry toEntry(String name) {
        if (name == null) {
            return null;
        }
        for (TranslationTableEntry entry : getAvailableCodes()) {
            // Names are compared exactly, including case, against each entry's string form.
            if (entry.toString().equals(name)) {
                return entry;
            }
        }
        return null;
    }

    static String fromCodeNumber(int codeNumber) {
        if (codeNumber == 0) {
            return null;
        }
        for (TranslationTableEntry entry : getAvailableCodes()) {
            if (entry.number == codeNumber) {
                return fromEntry(entry);
            }
        }
        return null;
    }
}
