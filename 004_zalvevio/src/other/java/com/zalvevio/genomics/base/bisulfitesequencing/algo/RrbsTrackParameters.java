/*
 * Holds the settings for a reduced-representation bisulfite track: one to three restriction
 * enzymes, and minimum and maximum fragment lengths. The key checker enables every key and rejects
 * a minimum that is not below the maximum, but only when both are positive. The nested CutterIndex
 * builds, once at class load, a case-insensitive name map holding only enzymes with exactly one
 * cut per strand. Its names become the tokens allowed for the enzyme key.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.TokenKey;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterDB;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Interprets an AlgoParameters instance through three keys.
 */
public class RrbsTrackParameters extends AlgoParametersInterpreter {

    public final ParameterGroup settings = ParameterGroup.topLevel("Settings", "Settings");
    private final ParameterGroup enzymeGroup =  ParameterGroup.childOf(settings, "Enzymes");
    private final ParameterGroup fragmentGroup =  ParameterGroup.childOf(settings, "Enzymes");

    public final KeyContainer keys;
    /**
     * The allowed tokens come from CutterIndex.CUTTER_NAMES, so creating this key triggers
     * CutterIndex's static initialisation. Between one and three enzymes may be chosen.
     */
    public final TokenKey restrictionEnzymes = Keys.newTokenKey(this, "restriction-enzymes")
            .withTokens(CutterIndex.CUTTER_NAMES)
            .withOptionKey("restriction-enzymes")
            .labelled("Restriction enzymes")
            .describedAs("The enzymes used in Reduced-Represention Bisulfite-Sequencing.")
            .defaultsTo("MspI")
            .withMultiplicity(1, 3)
            .inGroup(enzymeGroup)
            .done();
    /**
     * Zero is allowed by the range, but then validate skips the comparison with the maximum.
     */
    public final IntegerKey minFragmentLength = Keys.newIntegerKey(this, "minFragmentLength")
            .withOptionKey("min-fragment-length")
            .labelled("Minimum fragment length")
            .describedAs("Suppress shorter fragments in output.")
            .defaultsTo(40)
            .minMax(0, Integer.MAX_VALUE)
            .inGroup(fragmentGroup)
            .done();
    public final IntegerKey maxFragmentLength = Keys.newIntegerKey(this, "maxFragmentLength")
            .withOptionKey("max-fragment-length")
            .labelled("Maximum fragment length")
            .describedAs("Suppress longer fragments in output.")
            .defaultsTo(220)
            .minMax(0, Integer.MAX_VALUE)
            .inGroup(fragmentGroup)
            .done();


    public RrbsTrackParameters( AlgoParameters algoParameters) {
        super(algoParameters);
        // Field initialisers have already run by this point, so the container receives the three
        // constructed keys.
        keys = new KeyContainer(
                restrictionEnzymes,
                minFragmentLength,
                maxFragmentLength
                
        );
    }


    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    public String getClassKey() {
        return "com.zalvevio.plugins.bisulfitesequencing.algo.RrbsTrackParameters";
    }

    @Override
    public List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    @Override
    public KeyChecker createKeyChecker(ApplicationContext context) {
        // Caches checks against the wrapped parameters.
        return new CachingKeyChecker( super.getAlgoParameters()) {

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection algoInputSelection, Activity activity) throws InterruptedException {
                // Every key is always enabled, whatever the input.
                return true;
            }

            @Override
            public void validate(Collection<? extends Key<?>> collection, AlgoInputSelection algoInputSelection, ParameterValidationHandler parameterValidationHandler, Activity activity) throws InterruptedException {
                // A non-positive value on either side disables the check, so min 40 with max 0
                // passes.
                if( minFragmentLength.get() <= 0 || maxFragmentLength.get() <= 0 ) {
                    return;
                }
                // Equal values are rejected as well. For min 100 and max 100 the error is posted
                // on the minimum key.
                if( minFragmentLength.get() >= maxFragmentLength.get() ) {
                    parameterValidationHandler.postInvalidParameter(
                        "must be smaller than " + maxFragmentLength.getShortDescription(),
                        minFragmentLength
                    );
                }
            }
        };
    }

    /**
     * Static registry of enzymes that cut exactly once on each strand, keyed by name without
     * regard to case.
     */
    static final class CutterIndex {

        /**
         * Case-insensitive and sorted that way. A name differing only in case matches an existing
         * entry; put keeps the first key's spelling and replaces its value.
         */
        private static final Map<String, SequenceCutter> CUTTERS_BY_NAME = new TreeMap<String, SequenceCutter>(String.CASE_INSENSITIVE_ORDER);
        private static final String[] CUTTER_NAMES;

        static {
            for(SequenceCutter cutter : SequenceCutterDB.getAllSequenceCutters()) {
                if(isSingleCutter(cutter)) {
                    CUTTERS_BY_NAME.put(cutter.getName(), cutter);
                }
            }
            // Names appear in the map's case-insensitive sorted order.
            CUTTER_NAMES = getCutterNames().toArray(new String[CUTTERS_BY_NAME.size()]);
        }

        public static List<SequenceCutter> getAllCutters() {
            // A fresh list, so callers can change it without affecting the index.
            return new ArrayList<SequenceCutter>(CUTTERS_BY_NAME.values());
        }

        public static Map<String, SequenceCutter> getCutterMap() {
            // A read-only view; later changes to the map would show through it.
            return Collections.unmodifiableMap(CUTTERS_BY_NAME);
        }

        public static List<String> getCutterNames() {
            return CreateList.from(CUTTERS_BY_NAME.keySet());
        }

        public static SequenceCutter findCutter(String cutterName) {
            return CUTTERS_BY_NAME.get(cutterName);
        }

        public static boolean isSingleCutter(SequenceCutter cutter) {
            // True only when the enzyme has exactly one cut position on the plus strand and one on
            // the minus strand.
            return cutter.getCutsOnPlusStrand().length == 1 && cutter.getCutsOnMinusStrand().length == 1;
        }

    }

}
