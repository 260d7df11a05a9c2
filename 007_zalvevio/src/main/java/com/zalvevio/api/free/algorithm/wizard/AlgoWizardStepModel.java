package com.zalvevio.api.free.algorithm.wizard;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.FactoryRestorable;
import com.zalvevio.api.free.algorithm.AlgoInputProvider;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Base model for an algorithm wizard step. It holds the algorithm parameters plus free-form UI
 * settings. On save it writes only the parameters that changed since the last load, and it can put
 * those same parameters back to the values given at construction.
 */
public abstract class AlgoWizardStepModel extends ClcWizardStepModel implements FactoryRestorable
{
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "AlgoWizardStepModel");

    private static final String UKEY_UISETTINGS  = "UI specific settings";
    public static final String  UKEY_ALGOPARAMS  = "Algo parameters";

    protected final AlgoParameters parameters;
    protected AlgoParameters originalParameters;
    private   ClcWizardStepModel   nextStep;
    private   ClcWizardStepView view;

    /**
     * Need both algo parameters and extra values in order to restore state from disk
     */
    private State                  uiSettings = new State();

    private final Set<String> changedKeys = new LinkedHashSet<>();

    /**
     * Snapshot of the parameters taken when the state is loaded, used to find
     * which parameters have been changed since.
     */
    private HashMap<String,Parameter<?>> snapShot;

    public AlgoWizardStepModel(AlgoParameters defaultParameters, ClcWizardStepModel nextStep)
    {
        this.parameters = defaultParameters;
        // Kept as the reference that restoreToFactory writes changed parameters back from.
        this.originalParameters = defaultParameters.createClone();
        this.nextStep = nextStep;
    }

    public abstract String getShortDescription();

    //-------------------------------------------------------------------------------------------------------
    // Boilerplate
    //-------------------------------------------------------------------------------------------------------

    public AlgoParameters getParameters()
    {
        return parameters;
    }

    public ClcWizardStepView getView()
    {
        return view;
    }

    public final void setView(ClcWizardStepView view)
    {
        this.view = view;
    }

    //-------------------------------------------------------------------------------------------------------
    //  State interface
    //-------------------------------------------------------------------------------------------------------

    @Override
    public void loadState(State state)
    {
        super.loadState(state);
        // The snapshot is taken before anything is restored from the state, so it records the
        // values in effect just before loading. saveState and restoreToFactory both compare
        // against it, so loadState has to run before either of them.
        snapShot = parameters.asMap();

        // A state with the UI settings key keeps the parameters under UKEY_ALGOPARAMS. A state
        // without that key is read as one plain parameter map.
        if (state.containsKey(UKEY_UISETTINGS))
        {
            // Try to restore the parameters from their new state.
            HashMap<String, Parameter<?>> algoMap = (HashMap<String, Parameter<?>>) state.get(UKEY_ALGOPARAMS, HashMap.class);
            // If the parameter map is absent, the current parameters stay as they are, but the UI
            // settings are still picked up.
            if (algoMap != null)
            {
                parameters.restoreFromMap(algoMap);
            }
            uiSettings = state.getChild(UKEY_UISETTINGS);
        } else
        {
            parameters.restoreFromMap((HashMap<String, Parameter<?>>) state.asSerializable());
        }
    }

    /**
     * Important to do a deep clone of the parameters used for state save,
     * so the saved values are the ones present when this method is called.
     */
    @Override
    public State saveState()
    {
        State state = super.saveState();

        Set<String> delta = calcDeltaKeys(snapShot, parameters.asMap());

        // changedKeys only grows. A key that differed once keeps being saved, even after it is set
        // back to its snapshot value.
        changedKeys.addAll(delta);

        // Only the changed keys are written, so loading this state leaves every other parameter at
        // whatever value it already has.
        final Map<String, Parameter<?>> parameters = CollectionTools.createDeepCloneOf(this.parameters.asMapForKeys(changedKeys));

        state.put(UKEY_ALGOPARAMS, parameters);
        state.put(UKEY_UISETTINGS, uiSettings);

        return state;
    }

    /**
     * Returns the keys found in both maps whose values or role differ, in newMap order. A key
     * present in only one map is never reported. Example: old {a:1, b:2} and new {a:1, b:3, c:4}
     * give {b}.
     */
    private Set<String> calcDeltaKeys(HashMap<String, Parameter<?>> oldMap, HashMap<String, Parameter<?>> newMap)
    {
        Set<String> delta = new LinkedHashSet<>();

        final Set<Map.Entry<String, Parameter<?>>> entrySet = newMap.entrySet();
        for (Map.Entry<String, Parameter<?>> entry : entrySet)
        {
            final String key = entry.getKey();
            final Parameter<?> old = oldMap.get(key);

            if ( old != null )
            {
                final Parameter<?> newValue = entry.getValue();

                if (old instanceof Parameter)
                {
                    final Parameter<?> oldParam = (Parameter<?>) old;
                    final Parameter<?> newParam = (Parameter<?>) newValue;

                    final Object newValueValues = newParam.getValues();
                    final Object oldValueValues = oldParam.getValues();
                        // Roles are compared null-safely, so two null roles count as equal.
                        if (! ( newValueValues.equals(oldValueValues) && StringUtils.equals(old.getRole(), newValue.getRole()) ) )
                        {
                            delta.add(key);
                        }

                } else if (!old.equals(newValue))
                {
                    delta.add(key);
                }
            }
        }

        return delta;
    }

    // TODO : Should we reuse the state UKEY's used somewhere else ?
    public void putValue(String key, Serializable value)
    {
        uiSettings.put(key, value);
    }

    public Serializable getValue(String key)
    {
        return (Serializable) uiSettings.get(key, Serializable.class);
    }

    /**
     * Get the value of a setting, but with a default value
     * @param key          The key
     * @param type         the type
     * @param defaultValue the default
     * @param <T> the type of the setting
     * @return        the setting
     */
    public <T> T getValue(String key, Class<T> type, T defaultValue)
    {
        return uiSettings.get(key, type, defaultValue);
    }

    /**
     * All classes knows what the next model is. Some classes may
     * decide not to include it.
     */
    public ClcWizardStepModel next()
    {
        return nextStep;
    }

    public final void setNext(ClcWizardStepModel step)
    {
        this.nextStep = step;
    }

    /**
     * Resets only the keys changed since the snapshot or in any earlier save. All other parameters
     * keep their current values.
     */
    public void restoreToFactory()
    {
        Set<String> delta = calcDeltaKeys(snapShot, parameters.asMap());

        changedKeys.addAll(delta);
        parameters.restoreFromMap( originalParameters.asMapForKeys(changedKeys) );
    }

    /**
     * Gets the selected objects from the wizard model, if it is an {@link AlgoInputProvider}.
     * Shows an error and returns null if the objects cannot be loaded.
     *
     * @return The selected objects.
     */
    public final ClcObject[] getSelectedObjects()
    {
        // Returns null in two cases: when the wizard model is not an AlgoInputProvider, and when
        // loading fails (after the error has been shown).
        try
        {
            final ClcObject[] result = getSelectedObjectsIfPresent();
            return result;
        }
        catch (PersistenceException e)
        {
            ClcMessages.showError( null, "ERROR", e.getMessage(), e, BugSubmission.CLC_URL);
            LOGGER.error("", e);
            return null;
        }
    }


    /**
     * Checks if the step knows the selected objects.
     *
     * @return True if it knows the selected objects, false otherwise.
     */
    public boolean knowsSelectedObjects()
    {
        try
        {
            // A load failure counts as not knowing the objects, and no message is shown.
            return getSelectedObjectsIfPresent() != null;
        }
        catch (PersistenceException e)
        {
            return false;
        }
    }

    private ClcObject[] getSelectedObjectsIfPresent() throws PersistenceException
    {
        final ClcWizardModel model = getModel();
        if (model instanceof AlgoInputProvider)
        {
            AlgoInputProvider algoInputProvider = (AlgoInputProvider) model;
            return algoInputProvider.getSelectedObjectsOrBatchPrototype();
        }

        return null;
    }
}
