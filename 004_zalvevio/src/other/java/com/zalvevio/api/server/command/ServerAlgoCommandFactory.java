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
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerAlgoCommandFactory {

    /**
     * <p>
     * Creates a ServerAlgoCommand from a algoCommandName and a list of sourceObjects.
     * </p>
     * <p>
     * Note that the list of sourceObjects is added to the first input channel, or to a new channel with key "DEFAULT"
     * if there is none.
     * </p>
     */
    public static ServerCommandReference createServerAlgoFrom(List<? extends ClcObject> sourceObjects,
            AlgoParameters parameters, String commandName, PersistenceStructure destination,
            ApplicationContext context, boolean groupedOutput) throws ServiceException, CommandNotFoundException
    {
        // context is not used. The parameters are passed on as their map.
        return createServerAlgoFrom(sourceObjects, parameters.asMap(), commandName, destination, groupedOutput);

    }

    /**
     * Creates a ServerAlgoCommand without sources or destination that can be sent to the server for execution.
     * 
     * @param parameters - the parameter of the ServerAlgoCommand
     * @param commandName - the name of the ServerAlgoCommand
     * @param groupedOutput - whether the output should be grouped
     */
    public static ServerCommandReference createServerAlgoFrom(Map<String, Parameter<?>> parameters, String commandName,
            boolean groupedOutput) throws ServiceException {
        // With no sources, no input objects are added. With no destination, no destination is
        // added.
        return createServerAlgoFrom(null, parameters, commandName, null, groupedOutput);
    }

    /**
     * Creates a ServerAlgoCommand that can be sent to the server for execution
     * 
     * @param sourceObjects - the sources of the ServerAlgoCommand. These objects should exist on the server
     * @param parameters - the parameter of the ServerAlgoCommand.
     * @param commandName - the name of the ServerAlgoCommand
     * @param destination - where to put the results; its folder level is used.
     * @param groupedOutput - whether the output should be grouped
     */
    public static ServerCommandReference createServerAlgoFrom(List<? extends ClcObject> sourceObjects,
            Map<String, Parameter<?>> parameters, String commandName, PersistenceStructure destination,
            boolean groupedOutput) throws ServiceException, CommandNotFoundException {

        CommandHelper instance = CommandHelper.getInstance();
        // The returned reference is modified in place below and then returned.
        ServerCommandReference serverCommand = instance.getServerCommandReference(commandName);
        // Assumes the command carries algo parameters; any other kind throws ClassCastException.
        ServerCommandAlgoParameters serverAlgoParameters = (ServerCommandAlgoParameters) serverCommand
                .getCommandParameters();

        ServerAlgoChannelInput channel = null;
        List<ServerAlgoChannelInput> serverAlgoInputChannels = serverAlgoParameters.getServerAlgoInputChannels();
        // Sources go to the first declared input channel. If there is none, a channel named
        // DEFAULT is added, and the list is created when null.
        if (serverAlgoInputChannels != null && serverAlgoInputChannels.size() > 0) {
            channel = serverAlgoInputChannels.get(0);
        } else {
            if (serverAlgoInputChannels == null) {
                serverAlgoInputChannels = new ArrayList<ServerAlgoChannelInput>();
                serverAlgoParameters.setServerAlgoInputChannels(serverAlgoInputChannels);
            }

            channel = new ServerAlgoChannelInput();
            channel.setName("DEFAULT");
            serverAlgoInputChannels.add(channel);
        }
        Map<String, AlgoParameterBean> bps = serverAlgoParameters.getAlgoBeanParameters();

        List<ClcUrlParameter> createSourceFrom = createSourceFrom(sourceObjects);
        // Appends, so references already in the channel are kept.
        channel.getChannelInputObjectReferences().addAll(
                createSourceFrom);

        // Walks the command's declared parameters, not the caller's map, so undeclared keys are
        // ignored. A key mapped to null counts as present: it sets nothing and also passes the
        // mandatory check.
        for (Map.Entry<String, AlgoParameterBean> entry : bps.entrySet()) {
            String key = entry.getKey();
            if (parameters.containsKey(key)) {
                Parameter<?> p = parameters.get(key);
                if (p != null) applyTo(key, p, bps);
            } else if (entry.getValue().isMandatory()) {
                // Only a mandatory parameter absent from the map is an error. An optional one
                // keeps the bean's existing values.
                throw new ServiceException("Command: " + commandName + " parameter with key " + key + " not found.");
            }
        }

        if (destination != null) {
            ServerAlgoDestination sad = new ServerAlgoDestination();
            sad.setDestination(createDestinationFrom(destination));
            // Added alongside any destinations already on the command.
            serverAlgoParameters.getServerAlgoDestinations().add(sad);
        }

        serverAlgoParameters.setUseGroupedOutput(groupedOutput);

        return serverCommand;
    }

    public static ClcUrlParameter createDestinationFrom(PersistenceStructure destination) {
        // A non-folder destination is replaced by its parent, so results go to the containing
        // folder.
        destination = getFolderLevel(destination);

        return CommandHelper.createRef(ServerFacadeImpl.getFacade(), destination);
    }

    /**
     * Applies p to the bean whose key matches. A map holds at most one such entry.
     */
    private static void applyTo(String key, Parameter<?> p, Map<String, AlgoParameterBean> bps) {
        for (Map.Entry<String, AlgoParameterBean> entry : bps.entrySet()) {
            if (key.equals(entry.getKey())) applyToExternal(p, entry.getValue());
        }
    }

    public static List<ClcUrlParameter> createSourceFrom(List<? extends ClcObject> sourceObjects) {
        List<ClcUrlParameter> clcUrlParameters = new ArrayList<ClcUrlParameter>();
        if (sourceObjects != null) for (ClcObject obj : sourceObjects) {
            clcUrlParameters.add(CommandHelper.createRef(ServerFacadeImpl.getFacade(), obj));
        }
        return clcUrlParameters;
    }

    /**
     * Existing values are cleared before conversion. If URL conversion fails, the bean is left
     * empty and only a warning is logged.
     */
    private static void applyToExternal(Parameter<?> p, AlgoParameterBean param) {
        param.getValues().clear();
        if (ClcUrlBean.class.isAssignableFrom(p.getType())) {
            List<ClcUrlParameter> createFrom;
            try {
                // Unchecked cast that assumes every value of a ClcUrlBean-typed parameter is a
                // ClcUrlBean.
                createFrom = UrlParameterHelper.createFrom((List<ClcUrlBean>) p.getValues());
                param.getValues().addAll(createFrom);
            } catch (Exception e) {
                Logger.getLogger(ServerAlgoCommandFactory.class.getPackage().getName()).log(Level.WARNING,
                    "Could not apply Algo urlbean value for " + p.getLongDescription(), e);
                return;
            }

        } else {
            // Non-URL values are copied as they are, keeping their order.
            param.getValues().addAll(p.getValues());
        }

    }

    private static PersistenceStructure getFolderLevel(PersistenceStructure obj) {
        if ((obj instanceof FolderObject) || (obj instanceof PersistenceContainer)) {
            return obj;
        }
        return obj.getParent();
    }
}
