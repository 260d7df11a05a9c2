/*
 * Builds a server algorithm command from a registered command id. It attaches input object
 * references to the command's first input channel, creating a "DEFAULT" channel when there is
 * none. It then copies client parameter values onto the matching server parameter beans and can
 * add a destination folder reference. The reference that CommandHelper returns is changed in place
 * and returned. Both convenience overloads delegate to the map-based method.
 */
package com.zalvevio.api.server.command;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.server.UrlParameterHelper;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelInput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoDestination;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerAlgoCommandFactory {

    /**
     * Converts algoParameters to its map form and delegates. The map-based method makes no use of
     * the application context.
     */
    public static ServerCommandReference createServerAlgoFrom(List<? extends ClcObject> inputObjects,
                                                              AlgoParameters algoParameters,
                                                              String serverAlgoCommandId,
                                                              PersistenceStructure destination,
                                                              ApplicationContext applicationContext,
                                                              boolean useGroupedOutput)
            throws ServiceException, CommandNotFoundException {
        return createServerAlgoFrom(inputObjects, algoParameters.asMap(), serverAlgoCommandId, destination, useGroupedOutput);

    }

    /**
     * Delegates with no input objects and no destination, so only parameter values and the
     * grouped-output flag are applied.
     */
    public static ServerCommandReference createServerAlgoFrom(Map<String, Parameter<?>> clientAlgoParams, String serverAlgoCommandId, boolean useGroupedOutput)
            throws ServiceException {
        return createServerAlgoFrom(null, clientAlgoParams, serverAlgoCommandId, null, useGroupedOutput);
    }

    /**
     * The command parameters must be ServerCommandAlgoParameters or the cast fails.
     * clientAlgoParams must be non-null whenever the server declares parameters, because
     * containsKey is called on it.
     */
    public static ServerCommandReference createServerAlgoFrom(List<? extends ClcObject> inputObjects,
                                                              Map<String, Parameter<?>> clientAlgoParams,
                                                              String serverAlgoCommandId,
                                                              PersistenceStructure destination,
                                                              boolean useGroupedOutput)
            throws ServiceException, CommandNotFoundException {
        final ServerCommandReference cand = CommandHelper.getInstance().getServerCommandReference(serverAlgoCommandId);
        final ServerCommandAlgoParameters params = (ServerCommandAlgoParameters) cand.getCommandParameters();
        ServerAlgoChannelInput inputChannel = null;
        List<ServerAlgoChannelInput> inputChannels = params.getServerAlgoInputChannels();
        // Only the first channel receives the input references; any further channels are left
        // untouched.
        if (inputChannels != null && inputChannels.size() > 0) {
            inputChannel = inputChannels.get(0);
        } else {
            // The new list is stored back on params so that the default channel added below is
            // part of the returned command.
            if (inputChannels == null) {
                inputChannels = new ArrayList<>();
                params.setServerAlgoInputChannels(inputChannels);
            }

            inputChannel = new ServerAlgoChannelInput();
            inputChannel.setName("DEFAULT");
            inputChannels.add(inputChannel);
        }

        final Map<String, AlgoParameterBean> sAlgoBeanParams = params.getAlgoBeanParameters();
        List<ClcUrlParameter> inputObjectReferences = createSourceFrom(inputObjects);
        // References are appended, so any already on the channel stay. With null inputObjects
        // nothing is added, because createSourceFrom returns an empty list.
        inputChannel.getChannelInputObjectReferences().addAll(inputObjectReferences);
        final Set<Map.Entry<String, AlgoParameterBean>> serverParameters = sAlgoBeanParams.entrySet();

        // The loop is driven by the server-declared parameters, so client keys the server does not
        // declare are ignored. A key that is present with a null value leaves the server default
        // as it is and skips the mandatory check. An absent mandatory key throws, but only after
        // the input references were already appended above.
        for (Map.Entry<String, AlgoParameterBean> entry : serverParameters) {
            final String serverParamKey = entry.getKey();

            if (clientAlgoParams.containsKey(serverParamKey)) {
                final Parameter<?> clientVal = clientAlgoParams.get(serverParamKey);
                if (clientVal != null) {
                    applyTo(serverParamKey, clientVal, sAlgoBeanParams);
                }
            } else {
                final boolean paramIsMandatory = entry.getValue().isMandatory();
                if (paramIsMandatory) {
                    throw new ServiceException("Command: " + serverAlgoCommandId + " parameter with key " + serverParamKey + " not found.");
                }
            }
        }

        // Without a destination the existing destination list is left as it is.
        if (destination != null) {
            ServerAlgoDestination serverAlgoDestination = new ServerAlgoDestination();
            ClcUrlParameter urlDest = createDestinationFrom(destination);
            serverAlgoDestination.setDestination(urlDest);
            params.getServerAlgoDestinations().add(serverAlgoDestination);
        }
        params.setUseGroupedOutput(useGroupedOutput);
        return cand;
    }

    /**
     * The destination must be non-null, because getFolderLevel dereferences it when it is not a
     * folder or container.
     */
    public static ClcUrlParameter createDestinationFrom(PersistenceStructure destination) {
        PersistenceStructure destinationFolder = getFolderLevel(destination);
        return CommandHelper.createRef(ServerFacadeImpl.getFacade(), destinationFolder);
    }

    /**
     * Map keys are unique and the caller takes key from this same map, so exactly one entry
     * matches.
     */
    private static void applyTo(String key, Parameter<?> clientParam, Map<String, AlgoParameterBean> sAlgoBeanParams) {
        final Set<Map.Entry<String, AlgoParameterBean>> serverAlgoParamBeans = sAlgoBeanParams.entrySet();
        for (Map.Entry<String, AlgoParameterBean> entry : serverAlgoParamBeans) {
            if (key.equals(entry.getKey())) {
                AlgoParameterBean serverParam = entry.getValue();
                ServerAlgoCommandFactory.applyToExternal(clientParam, serverParam);
            }
        }
    }

    /**
     * Keeps the order of the input list. A null list yields an empty, modifiable list.
     */
    public static List<ClcUrlParameter> createSourceFrom(List<? extends ClcObject> inputObjects) {
        final List<ClcUrlParameter> result = new ArrayList<>();
        if (inputObjects != null) {
            for (ClcObject inputObject : inputObjects) {
                result.add(CommandHelper.createRef(ServerFacadeImpl.getFacade(), inputObject));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void applyToExternal(Parameter<?> internalParam, AlgoParameterBean externalParam) {
        externalParam.getValues().clear();
        if (ClcUrlBean.class.isAssignableFrom(internalParam.getType())) {
            try {
                Parameter<ClcUrlBean> p = (Parameter<ClcUrlBean>) internalParam;
                final List<ClcUrlBean> urls = p.getValues();
                final List<ClcUrlParameter> jaxbBeans = UrlParameterHelper.createFrom(urls);
                externalParam.getValues().addAll(jaxbBeans);
            } catch (Exception e) {
                Logger.getLogger(ServerAlgoCommandFactory.class.getPackage().getName()).log(Level.WARNING, "Could not apply Algo urlbean value for " + internalParam.getLongDescription(), e);
            }
        } else {
            // Values of non-URL types are copied across as they are, with no conversion.
            externalParam.getValues().addAll(internalParam.getValues());
        }
    }

    /**
     * Folders and containers are used directly, and any other element resolves to its parent. For
     * example, an item stored inside folder F gives F as the insertion point.
     */
    private static PersistenceStructure getFolderLevel(PersistenceStructure selectedDestination) {
        PersistenceStructure insertionPoint;
        if (selectedDestination instanceof FolderObject || selectedDestination instanceof PersistenceContainer) {
            insertionPoint = selectedDestination;
        } else {
            insertionPoint = selectedDestination.getParent();
        }
        return insertionPoint;
    }


}
