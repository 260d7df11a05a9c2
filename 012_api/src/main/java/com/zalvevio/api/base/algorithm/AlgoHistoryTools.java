/*
 * Builds history entries that record how an algo was run. A header is made from the algo's name,
 * formatted version and, when available, its plugin. Input objects that pass a predicate are added
 * as referred objects, and parameter values are added through each interpreter key. Parameters no
 * interpreter key covered are passed to a helper class loaded by reflection.
 * CreateAlgoHistoryInput and its Builder carry the object and key predicates, and appendEntry
 * merges two finished entries.
 */
package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.api.base.framework.installables.Version;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.history.ParameterEntry;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;

public class AlgoHistoryTools {

    /**
     * Only used to report that the reflective helper class could not be created.
     */
    private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo,AlgoHistoryTools.class);

    /**
     * These two instances act as sentinels: the Builder compares against them by identity to tell
     * whether a predicate has already been set, so they must stay single shared constants.
     */
    private static final Predicate<ClcObject> ALL_INPUT_OBJECTS_PREDICATE = object -> true;
    private static final Predicate<Key<?>> ALL_PARAMETER_KEYS_PREDICATE = parameterKey -> true;

    /**
     * Referred objects are collected first, then parameter values are added to the same entry.
     */
    public static HistoryEntry createEnrichedEntry(Algo algo, CreateAlgoHistoryInput createAlgoHistoryInput) {
        final Predicate<ClcObject> inputObjectPredicate = createAlgoHistoryInput.getInputObjectPredicate();
        HistoryEntry entry = createAlgoHistoryEntryWithReferredObjects(algo, inputObjectPredicate);

        final Predicate<Key<?>> parameterKeyPredicate = createAlgoHistoryInput.getParameterKeyPredicate();
        enrich(entry, algo, parameterKeyPredicate);

        return entry;
    }

    public static HistoryEntry createEnrichedEntry(ClcObject targetObject, Algo algo) {
        // The target is excluded by reference identity, so an equal but distinct object would
        // still be referred to.
        CreateAlgoHistoryInput createAlgoHistoryInput = CreateAlgoHistoryInput.begin().inputObjectPredicate(exceptObjects(Collections.singleton(targetObject))).finish();
        return createEnrichedEntry(algo, createAlgoHistoryInput);
    }

    public static HistoryEntry createEnrichedEntry(Algo algo) {
        CreateAlgoHistoryInput createAlgoHistoryInput = CreateAlgoHistoryInput.begin().finish();
        return createEnrichedEntry(algo, createAlgoHistoryInput);
    }

    public static HistoryEntry createEnrichedEntryIgnoring(ClcObject targetObject, Algo algo, Set<String> keysToIgnore) {
        // keysToIgnore only filters parameters; every input object except targetObject is still
        // added as a referred object.
        HistoryEntry entry = createAlgoHistoryEntryWithReferredObjects(targetObject, algo);
        enrichIgnoring(entry, algo, keysToIgnore);
        return entry;
    }

    public static HistoryEntry createAlgoHistoryEntryWithReferredObjects(ClcObject targetObject, Algo algo) {
        // Uses != so only the very same instance is skipped, not objects that are equal by
        // equals().
        return createAlgoHistoryEntryWithReferredObjects(algo, o -> targetObject != o);
    }

    public static HistoryEntry createAlgoHistoryEntryWithReferredObjects(Algo algo, Predicate<ClcObject> includeFilter) {
        HistoryEntry entry = createHistoryEntry(algo);

        KnownEndIterator<? extends ClcObject> inputObjectsIterator = algo.getInputObjectsIterator();
        // A null iterator gives an entry with just the header and no referred objects.
        if(inputObjectsIterator!=null) {
            KnownEndIterator<? extends ClcObject> iter = inputObjectsIterator;
            while(iter.hasNext()) {
                ClcObject o = iter.next();
                if(includeFilter.test(o)) {
                    entry.addReferredObject(o);
                }
            }
        }
        return entry;
    }

    public static void enrich(HistoryEntry entry, Algo algo) {
        enrich(entry, algo, ALL_PARAMETER_KEYS_PREDICATE);
    }

    /**
     * A key is written only if its interpreter's KeyChecker reports it enabled for the current
     * input selection and the predicate accepts it; the enabled check runs first, so the predicate
     * is not tested for disabled keys.
     */
    private static void enrich(HistoryEntry entry, Algo algo, Predicate<Key<?>> parameterKeyPredicate) {
        AlgoInputSelection input = AlgoInputSelection.of(algo);
        Set<String> keysInInterpreters = new HashSet<>();
        for (AlgoParametersInterpreter interpreter : algo.getInterpreters(algo.getParameters())) {
            KeyChecker keyChecker = interpreter.createKeyChecker(algo.getApplicationContext());
            for (Key<?> key : interpreter.getKeyObjects()) {
                try {
                    if(keyChecker.isEnabled(key, input, NullActivity.INSTANCE) && parameterKeyPredicate.test(key)) {
                        key.enrichHistoryEntry(entry, algo.getApplicationContext());
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and goes on with the next key rather than
                    // aborting the whole entry.
                    Thread.currentThread().interrupt();
                }
                // Recorded whether or not it was written, so disabled or filtered keys are also
                // kept out of the helper pass below.
                keysInInterpreters.add(key.getUniqueKey());
            }
        }
        // DO THE REST:
        Set<String> allKeys = algo.getParameters().asMap().keySet();
        // The helper is called only when the parameter map has more keys than the interpreters
        // covered. For example, with 5 parameters and 3 interpreter keys, the helper runs and is
        // told to skip those 3.
        if (keysInInterpreters.size() < allKeys.size()) {
            enrichEntryWithParameters(entry, algo.getParameters(), keysInInterpreters, algo.getApplicationContext());
        }
    }

    /**
     * Adds parameter info to the history entry, for each of the parameters which are not
     * contained in the set of keys to ignore.
     */
    public static void enrichIgnoring(HistoryEntry entry, Algo algo, Collection<String> keysToIgnore) {
        // Unlike enrich, there is no enabled check here: every interpreter key not in keysToIgnore
        // is written.
        Set<String> keysInInterpreters = new HashSet<>();
        for (AlgoParametersInterpreter interpreter : algo.getInterpreters(algo.getParameters())) {
            for (Key<?> key : interpreter.getKeyObjects()) {
                if(!keysToIgnore.contains(key.getUniqueKey())) {
                    key.enrichHistoryEntry(entry, algo.getApplicationContext());
                }
                keysInInterpreters.add(key.getUniqueKey());
            }
        }
        // DO THE REST:
        keysInInterpreters.addAll(keysToIgnore);
        Set<String> allKeys = algo.getParameters().asMap().keySet();
        if (keysInInterpreters.size()<allKeys.size()) {
            enrichEntryWithParameters(entry, algo.getParameters(), keysInInterpreters, algo.getApplicationContext());
        }
    }

    /**
     * Returns a new HistoryEntry with the parameter values and references
     * from both entry1 and entry2 appended.
     * It is up to the caller to ensure that it makes sense to compare/join
     * the two entries (with all parameter values having the same semantic meaning).
     */
    public static HistoryEntry appendEntry(HistoryEntry entry1, HistoryEntry entry2) {
        // entry2's parameters are added after entry1's, in entry2's list order.
        HistoryEntry result = entry1.clone();
        List<ParameterEntry> l = entry2.getParameterList();
        for (ParameterEntry object : l) {
            result.addParameterEntry(object.getParameterName(), object.getParameterValue());
        }
        List<String> refObjs = entry2.getReferredObjects();
        Map<String, String> nameMap = entry2.getReferredObjectsNameMap();
        for (String id : refObjs) {
            // If entry2's name map has no entry for an id, Map.get yields null and that null is
            // passed as the name.
            result.addReferredObject(id, nameMap.get(id));
        }
        return result;
    }

    /**
     * Scans the collection for each tested object and matches by reference, so cost grows with the
     * number of excluded objects.
     */
    private static Predicate<ClcObject> exceptObjects(Collection<? extends ClcObject> objects) {
        return object -> {
            for (ClcObject testForObject : objects) {
                if (object == testForObject) {
                    return false;
                }
            }

            return true;
        };
    }

    /**
     * Matches on unique key strings, so a different Key instance with the same unique key is also
     * excluded.
     */
    private static Predicate<Key<?>> exceptKeys(Collection<? extends Key<?>> keys) {
        return key -> {
            for (Key<?> testForKey : keys) {
                if (key.getUniqueKey().equals(testForKey.getUniqueKey())) {
                    return false;
                }
            }

            return true;
        };
    }

    interface AlgoHistoryToolsHelper {
        void enrichEntryWithParameters(HistoryEntry entry, AlgoParameters parameters, Collection<String> algoParamKeysToIgnore, ApplicationContext applicationContext);
        void enrichEntryWithParameter(HistoryEntry entry, Object value, String key, ApplicationContext applicationContext);
    }
    /**
     * Filled lazily by getAlgoHistoryToolsHelper; if creation fails it stays null and creation is
     * tried again on the next call.
     */
    private static AlgoHistoryToolsHelper algoHistoryToolsHelper = null;

    private static AlgoHistoryToolsHelper getAlgoHistoryToolsHelper() {
        if(algoHistoryToolsHelper == null) {
            try {
                // Needs the implementation class on the classpath and a no-argument constructor.
                algoHistoryToolsHelper = (AlgoHistoryToolsHelper) Class.forName("com.zalvevio.api.base.algorithm.AlgoHistoryToolsHelperImpl").getDeclaredConstructor().newInstance();
            } catch(ReflectiveOperationException e) {
                LOGGER.error("Could not init 'com.zalvevio.api.base.algorithm.AlgoHistoryToolsHelperImpl'", e);
            }
        }
        return algoHistoryToolsHelper;

    }

    /**
     * Delegates to the helper implementation loaded by reflection.
     */
    @Deprecated
    public static void enrichEntryWithParameters(HistoryEntry entry, AlgoParameters parameters, Collection<String> algoParamKeysToIgnore, ApplicationContext applicationContext) {
        // The ignore collection is passed on as is; enrich and enrichIgnoring pass the unique keys
        // already handled by interpreters.
        getAlgoHistoryToolsHelper().enrichEntryWithParameters(entry, parameters, algoParamKeysToIgnore, applicationContext);
    }

    /**
     * Delegates to the helper implementation loaded by reflection.
     */
    @Deprecated
    public static void enrichEntryWithParameters(HistoryEntry entry, Object value, String key, ApplicationContext applicationContext) {
        // Single-value counterpart, writing one value under the given key.
        getAlgoHistoryToolsHelper().enrichEntryWithParameter(entry, value, key, applicationContext);
    }

    public static HistoryEntry createHistoryEntry(Algo algo) {
        final String algoDescription = calculateAlgoDescription(algo);
        final HistoryEntry newEntry = new HistoryEntry(algoDescription, algo.getApplicationContext());
        return newEntry;
    }

    public static String formatVersion(double version) {
        // "0.0#" keeps one to two decimals, for example 1.0 becomes "1.0", 2.25 stays "2.25" and
        // 3.456 becomes "3.46". Locale.ROOT keeps the decimal point as '.' whatever the default
        // locale is.
        return new DecimalFormat("0.0#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(version);
    }

    private static String calculateAlgoDescription(Algo algo) {
        // Stays empty when no plugin descriptor is found, giving for example "Trim 1.5"; with a
        // plugin it becomes "Trim 1.5 [name version]".
        String pluginDescription = "";
        InstallableDescriptor pluginDesc = getPluginDescription(algo);
        if(pluginDesc!=null) {
            //Add plugin name and version
            String pluginName = pluginDesc.getName();
            Version pluginVersion = pluginDesc.getVersion();
            pluginDescription = " ["+pluginName+" "+pluginVersion+"]";
        }
        return algo.getName() + " " + formatVersion(algo.getVersion())+pluginDescription;
    }


    private static InstallableDescriptor getPluginDescription(Algo algo) {
        // Without an application context or plugin manager there is no way to look up a plugin, so
        // null is returned and the description leaves out the plugin part.
        if(algo.getApplicationContext() == null || algo.getApplicationContext().getPluginManager() == null) {
            return null;
        }
        PluginManager pluginManager = algo.getApplicationContext().getPluginManager();
        InstallableDescriptor pluginDesc = pluginManager.getClcPluginProvider().getInstallableDescriptor(algo);
        return pluginDesc;
    }

    /**
     * Immutable pair of predicates: one chooses which input objects become referred objects and
     * one chooses which parameter keys are written.
     */
    public static class CreateAlgoHistoryInput {
        private final Predicate<ClcObject> inputObjectPredicate;
        private final Predicate<Key<?>> parameterKeyPredicate;

        public CreateAlgoHistoryInput(Predicate<ClcObject> inputObjectPredicate, Predicate<Key<?>> parameterKeyPredicate) {
            this.inputObjectPredicate = inputObjectPredicate;
            this.parameterKeyPredicate = parameterKeyPredicate;
        }

        public Predicate<ClcObject> getInputObjectPredicate() {
            return inputObjectPredicate;
        }

        public Predicate<Key<?>> getParameterKeyPredicate() {
            return parameterKeyPredicate;
        }

        public static Builder begin() {
            return new Builder();
        }

        public static class Builder {
            /**
             * Both default to accepting everything, so begin().finish() records all objects and
             * enabled keys.
             */
            private Predicate<ClcObject> inputObjectPredicate = ALL_INPUT_OBJECTS_PREDICATE;
            private Predicate<Key<?>> parameterKeyPredicate = ALL_PARAMETER_KEYS_PREDICATE;

            public Builder inputObjectPredicate(Predicate<ClcObject> inputObjectPredicate) {
                // Each predicate can be set only once. Passing ALL_INPUT_OBJECTS_PREDICATE itself
                // leaves the field equal to the sentinel, so a later call is still allowed.
                if (this.inputObjectPredicate != ALL_INPUT_OBJECTS_PREDICATE) {
                    throw new IllegalStateException("It is not possible to change the input object predicate twice. Set e.g. a composite predicate instead.");
                }
                this.inputObjectPredicate = inputObjectPredicate;
                return this;
            }

            public Builder exceptObjects(ClcObject... objects) {
                return exceptObjects(Arrays.asList(objects));
            }

            public Builder exceptObjects(Collection<? extends ClcObject> objects) {
                // Goes through inputObjectPredicate, so it counts as the single allowed setting;
                // calling exceptObjects twice, or after inputObjectPredicate, throws
                // IllegalStateException.
                final Predicate<ClcObject> pred = AlgoHistoryTools.exceptObjects(objects);
                return inputObjectPredicate(pred);
            }

            public Builder parameterKeyPredicate(Predicate<Key<?>> parameterKeyPredicate) {
                if (this.parameterKeyPredicate != ALL_PARAMETER_KEYS_PREDICATE) {
                    throw new IllegalStateException("It is not possible to change the parameter predicate twice. Set e.g. a composite predicate instead.");
                }
                this.parameterKeyPredicate = parameterKeyPredicate;
                return this;
            }

            public Builder exceptKeys(Key<?>... keys) {
                return exceptKeys(Arrays.asList(keys));
            }

            public Builder exceptKeys(Collection<? extends Key<?>> keys) {
                // Likewise uses up the single parameter-key setting, so exclusions must be
                // gathered into one call.
                final Predicate<Key<?>> pred = AlgoHistoryTools.exceptKeys(keys);
                return parameterKeyPredicate(pred);
            }


            /**
             * Can be called again; each call returns a new holder with the predicates set so far.
             */
            public CreateAlgoHistoryInput finish() {
                return new CreateAlgoHistoryInput(inputObjectPredicate, parameterKeyPredicate);
            }
        }
    }
}
