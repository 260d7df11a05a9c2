/*
 * Reads and writes four input settings kept as parameters inside an AlgoParameters: whether input
 * may come from persistence, whether auto import is allowed, whether importers are restricted, and
 * the command ids they are restricted to. Each setting's map key combines this class's key with a
 * local key through AlgoParametersInterpreter.getUniqueKey. Setters store a freshly built
 * parameter under that key, while getters fall back to a default when the key is absent, so an
 * empty parameter set behaves like one reset to defaults.
 */
package com.zalvevio.api.clc.base.workflow.control.input;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactory;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.algorithm.parameter.ParameterValueDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class WorkflowInputConfiguredRestrictions {

    private static final String CLASS_KEY = "WorkflowInputConfiguredRestrictions";

    private static final String ALLOW_PERSISTENCE_LOCAL_KEY = "allow-persistence";

    /**
     * The local key alone names the parameter itself; the combined key is what the parameter map
     * is indexed by.
     */
    private static String localKeyToKey(String localKey) {
        return AlgoParametersInterpreter.getUniqueKey(CLASS_KEY, localKey);
    }

    /**
     * Not a compile-time constant, so it is null until this initializer runs; CLASS_KEY is a
     * constant and is already usable here.
     */
    private static final String ALLOW_PERSISTENCE_KEY = localKeyToKey(ALLOW_PERSISTENCE_LOCAL_KEY);
    private static final boolean ALLOW_PERSISTENCE_DEFAULT = true;


    private static final String ALLOW_AUTO_IMPORT_LOCAL_KEY = "allow-auto-import";
    private static final String ALLOW_AUTO_IMPORT_KEY = localKeyToKey(ALLOW_AUTO_IMPORT_LOCAL_KEY);
    private static final boolean ALLOW_AUTO_IMPORT_DEFAULT = true;


    private static final String ANY_RESTRICTION_LOCAL_KEY = "auto-import-any-restriction";
    private static final String ANY_RESTRICTION_KEY = localKeyToKey(ANY_RESTRICTION_LOCAL_KEY);
    private static final boolean ANY_RESTRICTION_DEFAULT = false;

    private static final String RESTRICTED_COMMANDS_LOCAL_KEY = "auto-import-restrict-to";
    private static final String RESTRICTED_COMMANDS_KEY = localKeyToKey(RESTRICTED_COMMANDS_LOCAL_KEY);
    /**
     * An immutable empty set, returned as is when no list is stored, so callers cannot add to it.
     */
    private static final Collection<String> RESTRICTED_COMMANDS_DEFAULT = Collections.emptySet();

    /**
     * Must stay below the four key fields: static initializers run in textual order, and moving
     * this up would fill it with nulls.
     */
    private static final Collection<String> ALL_KEYS = Arrays.asList(
            ALLOW_PERSISTENCE_KEY,
            ALLOW_AUTO_IMPORT_KEY,
            ANY_RESTRICTION_KEY,
            RESTRICTED_COMMANDS_KEY
    );


    public static void setAllowFromPersistence(AlgoParameters algoParameters, boolean allow) {

        setBooleanParameter(algoParameters, ALLOW_PERSISTENCE_KEY, ALLOW_PERSISTENCE_LOCAL_KEY, "Allow input from persistence", allow);
    }

    public static boolean isAllowFromPersistence(AlgoParameters algoParameters) {
        return getBooleanParameter(algoParameters, ALLOW_PERSISTENCE_KEY, ALLOW_PERSISTENCE_DEFAULT);
    }

    public static void setAllowFromAutoImport(AlgoParameters algoParameters, boolean allow) {
        setBooleanParameter(algoParameters, ALLOW_AUTO_IMPORT_KEY, ALLOW_AUTO_IMPORT_LOCAL_KEY, "Allow input from auto import", allow);
    }

    public static boolean isAllowFromAutoImport(AlgoParameters algoParameters) {
        return getBooleanParameter(algoParameters, ALLOW_AUTO_IMPORT_KEY, ALLOW_AUTO_IMPORT_DEFAULT);
    }

    /**
     * Only this flag turns the restriction on; while it is false the importer checks ignore the
     * stored command-id list.
     */
    public static void setRestrictedImporters(AlgoParameters algoParameters, boolean restricted) {
        setBooleanParameter(
                algoParameters, ANY_RESTRICTION_KEY, ANY_RESTRICTION_LOCAL_KEY, "Restrict importers", restricted
        );
    }

    public static boolean isRestrictedImporters(AlgoParameters algoParameters) {
        return getBooleanParameter(algoParameters, ANY_RESTRICTION_KEY, ANY_RESTRICTION_DEFAULT);
    }

    private static boolean getBooleanParameter(AlgoParameters algoParameters, String key, boolean defaultTo) {
        // Looks the parameter up by its combined key; a stored value is returned even when it
        // equals the default.
        Parameter<Boolean> parameter = (Parameter) algoParameters.asMap().get(key);
        if (parameter == null) {
            return defaultTo;
        }
        return (Boolean) parameter.getValue();
    }

    private static void setBooleanParameter(AlgoParameters algoParameters, String key, String localKey, String prose, boolean value) {
        ParameterFactory pf = ParameterFactoryManager.getParameterFactory();
        ParameterValueDefinition<Boolean> definition = pf.createBooleanParameterValueDefinition();
        // The same prose serves as both name and description.
        Parameter<Boolean> parameter = pf.createBooleanParameter(
                localKey,
                prose,
                prose,
                definition,
                true,
                value
        );
        algoParameters.putBooleanParameter(key, parameter);
    }

    public static void setRestrictedToImporters(AlgoParameters algoParameters, Collection<String> importCommandIds) {
        ParameterFactory pf = ParameterFactoryManager.getParameterFactory();
        ParameterValueDefinition<String> definition = pf.createStringParameterValueDefinition();
        // Copying the ids means later changes to the caller's collection do not reach the stored
        // parameter; an empty collection stores an empty list.
        Parameter<String> parameter = pf.createStringParameter(
                RESTRICTED_COMMANDS_LOCAL_KEY,
                "Restrict to importers",
                "Restrict the importers to the given command ids",
                definition,
                false,
                new ArrayList<>(importCommandIds)
        );
        algoParameters.putStringParameter(RESTRICTED_COMMANDS_KEY, parameter);
    }

    public static Collection<String> getRestrictedToImporters(AlgoParameters algoParameters) {
        Parameter<?> parameter = (Parameter) algoParameters.asMap().get(RESTRICTED_COMMANDS_KEY);
        if (parameter == null) {
            return RESTRICTED_COMMANDS_DEFAULT;
        }

        // Each value is cast to String while copying into a new list, so the returned list is the
        // caller's to change.
        List<?> values = parameter.getValues();

        Collection<String> result = new ArrayList<>(values.size());
        for (Object value : values) {
            result.add((String) value);
        }
        return result;
    }

    /**
     * Writes all four settings explicitly rather than removing them, so afterwards every key is
     * present and the getters return the same values as for an empty parameter set.
     */
    public static void resetToDefault(AlgoParameters algoParameters) {
        setAllowFromPersistence(algoParameters, ALLOW_PERSISTENCE_DEFAULT);
        setAllowFromAutoImport(algoParameters, ALLOW_AUTO_IMPORT_DEFAULT);
        setRestrictedImporters(algoParameters, ANY_RESTRICTION_DEFAULT);
        setRestrictedToImporters(algoParameters, RESTRICTED_COMMANDS_DEFAULT);
    }

    /**
     * Lets callers recognise a parameter key, in its combined form, as one of these four settings.
     */
    public static boolean isRelatedToConfiguredRestrictions(String uniqueKey) {
        return ALL_KEYS.contains(uniqueKey);
    }
}
