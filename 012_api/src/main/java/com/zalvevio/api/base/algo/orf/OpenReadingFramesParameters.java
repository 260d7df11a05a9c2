/*
 * Defines the settings for an open reading frame search: which strands to search, a minimum
 * length, whether the stop codon is included, an open-ended search, the genetic code, how start
 * codons are chosen, and two output switches. Each setting is a key built with the Keys builder,
 * bound to this interpreter and placed in a display group. One KeyContainer holds all nine keys,
 * so resetting, listing names and listing key objects all go through it. When a history entry is
 * filled, the custom start codon list is recorded only in LIST mode.
 */
package com.zalvevio.api.base.algo.orf;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GeneticCodeKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class OpenReadingFramesParameters extends AlgoParametersInterpreter {


    /**
     * childOf hangs each group under a parent, so the groups form a tree rooted here.
     */
    private final ParameterGroup topLevel = ParameterGroup.topLevel("first_step", "parameters");
    private final ParameterGroup startCodonGroup = ParameterGroup.childOf(topLevel, "Start codon");
    /**
     * This group sits under startCodonGroup with the same label and holds only the custom codon
     * list, one level below the mode choice.
     */
    private final ParameterGroup customStartCodons = ParameterGroup.childOf(startCodonGroup, "Start codon");
    private final ParameterGroup searchGroup = ParameterGroup.childOf(topLevel, "Search");
    private final ParameterGroup geneticCodeGroup = ParameterGroup.childOf(topLevel, "Genetic code");
    private final ParameterGroup includedCodonGroup = ParameterGroup.childOf(topLevel, "Include stop codon");


    public final BooleanKey bothStrands = Keys.newBooleanKey(this, "both-strands")
            .defaultsTo(true)
            .withOptionKey("both-strands")
            .labelled("Both strands")
            .describedAs("Search for ORF's on both strands")
            .inGroup(searchGroup)
            .done();

    /**
     * The lower bound of 1 rejects zero and negative lengths. The default of 100 applies after
     * setToDefault.
     */
    public final IntegerKey minLength = Keys.newIntegerKey(this, "min-length")
            .defaultsTo(100)
            .minMax(1, Integer.MAX_VALUE)
            .withOptionKey("min-length")
            .labelled("Minimum length (codons)")
            .describedAs("Minimal number of amino acids in an open reading frame")
            .inGroup(searchGroup)
            .done();

    public final BooleanKey stopCodonIncluded = Keys.newBooleanKey(this, "include-stop-codon")
            .defaultsTo(true)
            .withOptionKey("stop-codon-included")
            .labelled("Stop codon included in annotation")
            .describedAs("The ORF annotation will also cover the stop codon. " +
                    "Translating the annotation will include a stop character (*) " +
                    "in the protein sequence.")
            .inGroup(includedCodonGroup)
            .done();

    /**
     * This key is built without an option key, unlike most keys in this class.
     */
    public final BooleanKey openEndedSequence = Keys.newBooleanKey(this, "open-ended-sequence")
            .defaultsTo(false)
            .labelled("Open-ended sequence")
            .describedAs("Allows the ORF to start or end outside the sequence. If the sequence studied is a part of a larger sequence, it may be advantageous to allow the ORF to start or end outside the sequence.")
            .inGroup(searchGroup)
            .done();


    /**
     * No default is set here, so the builder alone decides the initial genetic code.
     */
    public final GeneticCodeKey geneticCode = Keys.newGeneticCodeKey(this, "genetic-code")
            .withOptionKey("genetic-code")
            .labelled("Genetic code")
            .describedAs("Genetic code used for translating codons")
            .inGroup(geneticCodeGroup)
            .done();


    /**
     * The default is ANY. Only LIST makes the startCodons key relevant; see
     * enrichHistoryWithRelevantParameters.
     */
    public final EnumKey<StartCodonMode> startCodonMode = Keys.newEnumKey(this, "start-codon-mode",
            StartCodonMode.class)
            .defaultsTo(StartCodonMode.ANY)
            .labelled("Start codons")
            .describedAs("Select possible start codons. AUG, Any, All start codons in genetic code.")
            .inGroup(startCodonGroup)
            .done();


    /**
     * Takes 1 to 64 comma-separated codons, each checked against the three-letter pattern. Both T
     * and U are allowed, so "ATG" passes as well as "AUG", while "AU" or "AUGX" fails the length
     * rule.
     */
    public final StringKey startCodons = Keys.newStringKey(this, "start-codon")
            .defaultsTo("AUG", "CUG", "UUG")
            .withMultiplicity(1, 64)
            .withValueSeparator(',')
            .labelled("Start codon list")
            .describedAs("Custom start codon")
            .inGroup(customStartCodons)
            .matching(Pattern.compile("[ACGUT]{3}"),
                    "must have length three and only contain letters 'A', 'C', 'G', 'U' and 'T'")
            .done();


    public final BooleanKey addFeatures = Keys.newBooleanKey(this, "add-features")
            .defaultsTo(true)
            .labelled("Annotate sequences")
            .describedAs("Annotate sequences with all found read frames")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .done();


    public final BooleanKey createTable = Keys.newBooleanKey(this, "create-table")
            .defaultsTo(true)
            .labelled("Create table")
            .describedAs("Create table containing all the found reading frames")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .done();

    /**
     * Every key that setToDefault, getKeys and getKeyObjects should see must be listed here. A key
     * left out is never reset or listed.
     */
    private final KeyContainer keys =
            new KeyContainer(startCodonMode, startCodons, stopCodonIncluded, addFeatures, bothStrands,
                    openEndedSequence, geneticCode, minLength, createTable);

    public OpenReadingFramesParameters(AlgoParameters parameters) {
        super(parameters);
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    @Override
    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public String getClassKey() {
        // The key is a literal rather than one taken from getClass(), so renaming or moving this
        // class leaves it unchanged.
        return "com.zalvevio.plugins.openreadingframe.OpenReadingFrameParameters";
    }


    /**
     * toString returns the display text, for example CODE prints "All the start codons in genetic
     * code". The built-in name() still returns the constant, such as "LIST".
     */
    public enum StartCodonMode {
        AUG("AUG"), ANY("Any"), CODE("All the start codons in genetic code"), LIST("Other");
        private final String name;


        StartCodonMode(String name) {
            this.name = name;
        }


        @Override
        public String toString() {
            return name;
        }

    }


    @Override
    public List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }


    /**
     * Builds a set from the container's keys and drops startCodons unless the mode is LIST. Each
     * remaining key then writes its own value into the entry.
     */
    public void enrichHistoryWithRelevantParameters(HistoryEntry entry) {
        // This local shadows the keys field. Removing startCodons edits this set, which is built
        // from the list that getKeyObjects returns.
        Set<Key<?>> keys = CreateSet.from(getKeyObjects());
        // The custom start codon list only matters when the LIST mode is chosen
        if (startCodonMode.get() != StartCodonMode.LIST) {
            keys.remove(startCodons);
        }
        for (Key<?> key : keys) {
            key.enrichHistoryEntry(entry);
        }
    }


}
