/*
 * Static registry that matches remote execution factories with actions registered for remote
 * execution. Each factory added is asked for an environment for every action already registered,
 * and each action registered is offered to every factory already added. Either order of calls
 * therefore ends with the same attachments on the workbench action manager. An environment is
 * attached only if the factory returns one and, for actions that need binary upload, if the
 * environment allows binary upload. Unregistering detaches the action's remote environments and
 * forgets the action.
 */
package com.zalvevio.api.free.algorithm;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public final class RemoteAlgoExecutionEnvironmentFactoryManager
{
    private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "RemoteAlgoExecutionEnvironmentFactoryManager");
    private static final List<RemoteAlgoExecutionEnvironmentFactory> FACTORIES = new ArrayList<RemoteAlgoExecutionEnvironmentFactory>();
    /**
     * Maps an action key to its registration details; registering the same key again replaces the
     * earlier entry.
     */
    private static Map<String, ActionInfo> actions = new HashMap<String, ActionInfo>();

    private RemoteAlgoExecutionEnvironmentFactoryManager() {
        // Hidden constructor, instantiation not allowed.
    }

    /**
     * Offers the new factory to the actions registered so far, then stores it so actions
     * registered later are offered to it too.
     */
    public static void addFactory(RemoteAlgoExecutionEnvironmentFactory factory) {
        ActionManager actionManager = WorkbenchManager.getSharedInstance().getActionManager();
        for (ActionInfo actionInfo : actions.values()) {
            AlgoExecutionEnvironment remoteAlgoExecutionEnvironment = factory.getRemoteAlgoExecutionEnvironment(actionInfo.actionKey, actionInfo.clientServerCompatibilityVersion, actionInfo.stepProvider);
            // A factory with no environment for an action is only logged, and the loop goes on to
            // the next action.
            if (remoteAlgoExecutionEnvironment == null) {
                LOGGER.info("RemoteAlgoExecutionEnvironmentFactory " + factory.getClass().getName() + " does not have a remoteAlgoExecutionEnvironment for actionkey " + actionInfo.actionKey);
            } else {
                // If binary upload is needed but the environment does not allow it, nothing is
                // attached, but the action's icon is still reset below.
                if (actionInfo.needsBinaryUpload) {
                    if (remoteAlgoExecutionEnvironment.isBinaryUploadAllowed()) {
                        actionManager.attachExecutionEnvironmentForAction(actionInfo.actionKey, remoteAlgoExecutionEnvironment);
                    }
                } else {
                    actionManager.attachExecutionEnvironmentForAction(actionInfo.actionKey, remoteAlgoExecutionEnvironment);
                }
                // The icon is refreshed only on this path; registerForRemoteExecution attaches
                // without resetting icons.
                ClcAction action = actionManager.getAction(actionInfo.actionKey);
                if (action != null) {
                    action.resetApplicationIcon();
                }
            }
        }
        FACTORIES.add(factory);
    }

    /**
     * Attaches environments from the factories added so far, then records the action so factories
     * added later can reach it through addFactory.
     */
    public static void registerForRemoteExecution(String actionKey, double clientServerCompatibilityVersion, AlgoExecutionEnvironment.StepProvider stepProvider, boolean needsBinaryUpload) {
        ActionManager actionManager = WorkbenchManager.getSharedInstance().getActionManager();
        for (RemoteAlgoExecutionEnvironmentFactory fac : FACTORIES) {
            AlgoExecutionEnvironment remoteAlgoExecutionEnvironment = fac.getRemoteAlgoExecutionEnvironment(actionKey, clientServerCompatibilityVersion, stepProvider);
            if (remoteAlgoExecutionEnvironment == null) {
                LOGGER.info("RemoteAlgoExecutionEnvironmentFactory " + fac.getClass().getName() + " does not have a remoteAlgoExecutionEnvironment for actionkey " + actionKey);
            } else {
                if (needsBinaryUpload) {
                    if (remoteAlgoExecutionEnvironment.isBinaryUploadAllowed()) {
                        actionManager.attachExecutionEnvironmentForAction(actionKey, remoteAlgoExecutionEnvironment);
                    }
                } else {
                    actionManager.attachExecutionEnvironmentForAction(actionKey, remoteAlgoExecutionEnvironment);
                }
            }
        }
        ActionInfo actionInfo = new ActionInfo(actionKey, clientServerCompatibilityVersion, stepProvider, needsBinaryUpload);
        actions.put(actionKey, actionInfo);
    }

    public static void unregisterForRemoteExecution(String actionKey) {
        ActionManager actionManager = WorkbenchManager.getSharedInstance().getActionManager();

        // Removing execution environment from action. To avoid a ConcurrentModificationException we make copy of executionEnvironmentsForAction.
        List<AlgoExecutionEnvironment> executionEnvironmentsForAction = new ArrayList<AlgoExecutionEnvironment>(actionManager.getExecutionEnvironmentsForAction(actionKey));
        for (AlgoExecutionEnvironment each : executionEnvironmentsForAction) {
            if (each.isRemote()) {
                actionManager.unattachExecutionEnvironmentForAction(actionKey, each);
            }
        }
        // Removing the entry lets getRegisteredInfoForRemoteExecution return null again, so the
        // action can be registered anew.
        actions.remove(actionKey);
    }

    /**
     * Same as the four-argument form with needsBinaryUpload set to false.
     */
    public static void registerForRemoteExecution(String actionKey, double clientServerCompatibilityVersion, AlgoExecutionEnvironment.StepProvider stepProvider) {
        registerForRemoteExecution(actionKey, clientServerCompatibilityVersion, stepProvider, false);
    }

    public static ActionInfo getRegisteredInfoForRemoteExecution(String actionKey) {
        return actions.get(actionKey);
    }

    /**
     * Registration details kept per action key. The fields are read directly by the enclosing
     * manager, and instances are built only there through the private constructor.
     */
    public final static class ActionInfo {
        String actionKey;
        double clientServerCompatibilityVersion;
        AlgoExecutionEnvironment.StepProvider stepProvider;
        private boolean needsBinaryUpload;

        private ActionInfo(String actionKey, double clientServerCompatibilityVersion, AlgoExecutionEnvironment.StepProvider stepProvider, boolean needsBinaryUpload) {
            this.actionKey = actionKey;
            this.clientServerCompatibilityVersion = clientServerCompatibilityVersion;
            this.stepProvider = stepProvider;
            this.needsBinaryUpload = needsBinaryUpload;
        }

        public String getActionKey() {
            return actionKey;
        }

        public double getClientServerCompatibilityVersion() {
            return clientServerCompatibilityVersion;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((actionKey == null) ? 0 : actionKey.hashCode());
            long temp;
            temp = Double.doubleToLongBits(clientServerCompatibilityVersion);
            // Folds the 64 bits of the double into an int by XOR-ing the high half with the low
            // half, which matches the result of Double.hashCode.
            result = prime * result + (int) (temp ^ (temp >>> 32));
            // The constants 1231 and 1237 for true and false are the same values that
            // Boolean.hashCode uses.
            result = prime * result + (needsBinaryUpload ? 1231 : 1237);
            result = prime * result + ((stepProvider == null) ? 0 : stepProvider.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ActionInfo other = (ActionInfo) obj;
            if (actionKey == null) {
                if (other.actionKey != null) {
                    return false;
                }
            } else if (!actionKey.equals(other.actionKey)) {
                return false;
            }
            // Comparing bit patterns makes NaN equal to NaN and makes 0.0 differ from -0.0, which
            // keeps equals in line with hashCode.
            if (Double.doubleToLongBits(clientServerCompatibilityVersion) != Double.doubleToLongBits(other.clientServerCompatibilityVersion)) {
                return false;
            }
            if (needsBinaryUpload != other.needsBinaryUpload) {
                return false;
            }
            if (stepProvider == null) {
                if (other.stepProvider != null) {
                    return false;
                }
            } else if (!stepProvider.equals(other.stepProvider)) {
                return false;
            }
            return true;
        }

    }

}
