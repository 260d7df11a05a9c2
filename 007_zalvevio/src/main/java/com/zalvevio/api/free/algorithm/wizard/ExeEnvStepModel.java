/*
 * Holds the execution environments an algorithm can run in, tracks which one is selected, and
 * decides whether the wizard may skip this step. The constructor preselects the first active
 * environment. The view changes the selection by name and reports its validity through
 * setValidSelection, which feeds isCommitable. saveState stores the selected name and each
 * environment's user settings and applies the selected environment's object restriction. loadState
 * restores the settings and accepts the saved name only if that environment is active. The step
 * after this one is asked of a NextStepProvider on every call to next().
 */
package com.zalvevio.api.free.algorithm.wizard;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.algorithm.AlgoExecutionEnvironment;
import com.zalvevio.api.free.framework.navigation.TypeRestrictors;
import com.zalvevio.api.free.gui.components.TypeRestrictor;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Model for the ExeEnv Step in the AlgoWizard.
 */
public final class ExeEnvStepModel extends ClcWizardStepModel
{
    private static final Logger LOG = ClcLogger.Algo;

    /**
     * The constructor's list is kept and exposed as is; list order decides which active
     * environment the constructor preselects.
     */
    private final List<AlgoExecutionEnvironment> exeEnvs;
    private NextStepProvider                     nextStepProvider;
    private ExeEnvStepView                       exeEnvStepView;
    /**
     * Null when nothing is selected or when a name lookup found no match, so every reader checks
     * for null first.
     */
    private AlgoExecutionEnvironment selectedAlgoExecutionEnvironment = null;

    private static final String KEY = "AlgoExecutionEnvironment";
    /**
     * Set from the view's checkbox on commit and read by shouldSkipThisStepThisTime.
     */
    private              boolean userPrefersToSkipThisStep            = false;

    /**
     * Child State of per-environment user settings keyed by environment name; loadState replaces
     * the whole object.
     */
    private State executionEnvironmentUserSettingsStates;
    private static final String EXECUTION_ENVIRONMENT_USER_SETTINGS_STATEABLE_KEY = "AlgoExecutionEnvironmentUserSettings";


    private final Source<?> objectProvider;
    /**
     * Whether there is a valid selection.
     */
    private boolean validSelection;

    public ExeEnvStepModel(List<AlgoExecutionEnvironment> exeEnvs, NextStepProvider nextStep, Source<?> objectProvider)
    {
        this.exeEnvs = exeEnvs;
        this.nextStepProvider = nextStep;
        this.objectProvider = objectProvider;
        // Starts valid, so the step can be committed until the view reports otherwise.
        this.validSelection = true;
        this.executionEnvironmentUserSettingsStates = new State();

        // Preselects the first environment in list order that is active for the object provider,
        // e.g. [A inactive, B active, C active] selects B; if none is active the selection stays
        // null.
        for (AlgoExecutionEnvironment algoExecutionEnvironment : exeEnvs)
        {
            if (algoExecutionEnvironment.isActive(this.objectProvider).getValue())
            {
                setSelectedAlgoExecutionEnvironmentName(algoExecutionEnvironment.getName());
                break;
            }
        }
    }

    /**
     * With onlyActive a new filtered list is returned; otherwise an unmodifiable view of the
     * stored list.
     */
    public List<AlgoExecutionEnvironment> getAvailableExecutionEnvironments(boolean onlyActive)
    {
        if (onlyActive)
        {
            return exeEnvs.stream()
                    .filter(e -> e.isActive(objectProvider).getValue())
                    .collect(Collectors.toList());
        } else
        {
            return Collections.unmodifiableList(exeEnvs);
        }
    }

    /**
     * Fires a model change so listeners can react; the view sets its modelUpdate flag around this
     * call to avoid rebuilding itself.
     */
    public void setValidSelection(boolean isValid)
    {
        this.validSelection = isValid;
        fireModelChanged();
    }

    public boolean doesUserPreferToSkipThisStep()
    {
        return userPrefersToSkipThisStep;
    }

    /**
     * When the user chose to skip, the step is skipped only while the selected environment exists
     * and is still active. Otherwise it is never skipped when logged in or when any remote
     * environment is active, and is skipped when a local environment is active. Example: no skip
     * preference, not logged in, no active remote, selected local environment active gives true.
     */
    public boolean shouldSkipThisStepThisTime()
    {

        if (userPrefersToSkipThisStep)
        {
            if (selectedAlgoExecutionEnvironment == null)
            {
                return false;
            } else
            {
                return selectedAlgoExecutionEnvironment.isActive(objectProvider).getValue();
            }
        }
        else
        {
            // Being logged in to the server always shows the step, whatever the selection.
            if (ServerFacadeImpl.getFacade().getLoginManager().isLoggedIn())
            {
                return false;
            }
            /* Check if there are active remote env.
             *  When these are active, we always show the dialog. */
            if (exeEnvs.stream().anyMatch(env -> env.isRemote() && env.isActive(objectProvider).getValue()))
            {
                return false;
            }

            if (this.selectedAlgoExecutionEnvironment == null)
            {
                /*  No selected algo execution environments. If there are local
                 *  active environments then we skip the dialog.
                 *  Otherwise, we do not skip the dialog. */
                return exeEnvs.stream().anyMatch(env -> (!env.isRemote() && env.isActive(objectProvider).getValue()));
            }
            else
            {
                /*  There is a selected execution environment.
                 *  If it is active and local then we skip the dialog. */
                return ((!this.selectedAlgoExecutionEnvironment.isRemote()
                         && this.selectedAlgoExecutionEnvironment.isActive(objectProvider).getValue()));

            }
        }
    }

    public void setSkipThisStep(boolean skipThisStep)
    {
        this.userPrefersToSkipThisStep = skipThisStep;
    }


    public AlgoExecutionEnvironment getSelectedAlgoExecutionEnvironment()
    {
        return selectedAlgoExecutionEnvironment;
    }

    public String getSelectedAlgoExecutionEnvironmentName()
    {
        if (selectedAlgoExecutionEnvironment !=null)
        {
            return selectedAlgoExecutionEnvironment.getName();
        } else
        {
            return null;
        }
    }

    //--------------------------------------------------------
    //
    // Boilerplate section
    //
    //--------------------------------------------------------
    public String getShortDescription()
    {
        return "Choose where to run";
    }

    /**
     * Selection is by exact name match; an unknown or null name clears the selection to null
     * instead of keeping the old one.
     */
    public void setSelectedAlgoExecutionEnvironmentName(String selectedAlgoExecutionEnvironment)
    {
        this.selectedAlgoExecutionEnvironment = exeEnvs
                .stream().filter(env -> env.getName().equals(selectedAlgoExecutionEnvironment))
                .findAny().orElse(null);
    }

    @Override
    public ClcWizardStepModel next()
    {
        // The provider is asked on every call, so the next step can depend on the current
        // selection.
        return nextStepProvider.getNextStep();
    }

    public void setNextStepProvider(NextStepProvider nextStepProvider)
    {
        this.nextStepProvider = nextStepProvider;
    }

    //--------------------------------------------------------
    //
    // State interface section
    //
    //--------------------------------------------------------
    @Override
    public State saveState()
    {
        final State toReturn = super.saveState();
        // Saving also applies the selected environment's object restriction as a side effect,
        // after the base state is taken.
        setObjectRestriction();

        if (selectedAlgoExecutionEnvironment != null)
        {
            // Only the name is stored; loadState maps it back onto an environment in the list.
            toReturn.put(KEY, selectedAlgoExecutionEnvironment.getName());
        }

        toReturn.put(EXECUTION_ENVIRONMENT_USER_SETTINGS_STATEABLE_KEY, executionEnvironmentUserSettingsStates);

        return toReturn;
    }

    @Override
    public void loadState(State state)
    {
        super.loadState(state);

        executionEnvironmentUserSettingsStates = state.getChild(EXECUTION_ENVIRONMENT_USER_SETTINGS_STATEABLE_KEY);

        final String environmentName = (String) state.get(KEY, String.class);

        // The selection changes only when the saved name matches an active environment; otherwise
        // the constructor's preselection is kept.
        exeEnvs.stream()
               .filter(env -> Objects.equals(env.getName(), environmentName))
               .filter(env -> env.isActive(objectProvider).getValue())
               .findAny()
               .ifPresent(env -> selectedAlgoExecutionEnvironment = env);
    }

    //--------------------------------------------------------
    //
    // WizardStepView section
    //
    //--------------------------------------------------------
    @Override
    public ClcWizardStepView getView()
    {
        // Created on first use and cached, so the same view instance is returned afterwards.
        if (exeEnvStepView == null)
        {
            exeEnvStepView = new ExeEnvStepView(this, exeEnvs, objectProvider);
        }
        return exeEnvStepView;
    }

    @Override
    public String getUniqueStepID()
    {
        return "getExeEnvStepModel";
    }

    private void setObjectRestriction()
    {
        AlgoExecutionEnvironment selectedAlgoExecutionEnvironment = getSelectedAlgoExecutionEnvironment();

        if (selectedAlgoExecutionEnvironment != null)
        {
            selectedAlgoExecutionEnvironment.setObjectRestriction();
            if (LOG.isDebugEnabled())
            {
                LOG.debug(selectedAlgoExecutionEnvironment.getName() + " object restriction set");
            }
        }
    }

    /**
     * States that will be remembered on the user's system so that the
     * next time this algorithm is run the UI can show or auto select
     * the ones that was used.
     * <p>
     * This is used by {@link UserSettingsStateable}s and UI settings
     * that is known by the step.
     *
     * @param environmentName The environment name.
     * @return If a settings was set previously, the setting is returned, otherwise null.
     */
    public Serializable getExecutionEnvironmentUserSettingsState(String environmentName)
    {
        // Returns whatever was stored under the environment name by
        // setExecutionEnvironmentUserSettingsState or restored by loadState.
        return (Serializable) executionEnvironmentUserSettingsStates.get(environmentName, Serializable.class);
    }

    /**
     * @see ExeEnvStepModel#getExecutionEnvironmentUserSettingsState(String)
     */
    public void setExecutionEnvironmentUserSettingsState(String environmentName, Serializable state)
    {
        this.executionEnvironmentUserSettingsStates.put(environmentName, state);
    }

    public Supplier<TypeRestrictor> asSaveTypeRestrictorSupplier()
    {
        // The selection is read each time the supplier is called, not when it is created; with no
        // selection every type is allowed.
        return () ->

        {
            AlgoExecutionEnvironment env = getSelectedAlgoExecutionEnvironment();
            if (env != null) return env.getSaveTypeRestrictor();
            else return TypeRestrictors.ALL;
        };
    }

    @Override
    public boolean isCommitable()
    {
        // Commitability is just the validSelection flag set by the constructor and by the view.
        return validSelection;
    }
}
