/*
 * Turns a local algorithm request into a server command reference ready to launch. It fetches the
 * command by name, makes sure an input channel exists, and adds URL references for the source
 * objects to the first channel. It then copies matching parameter values into the command's bean
 * parameters, rejects missing mandatory ones, optionally adds a folder-level destination, and sets
 * the grouped-output flag. The reference returned is the same object that was fetched and then
 * changed in place.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerAlgoCommandFactory {
    /**
     * Creates a server command instance with algo parameters from a local algo instance.
     *
     * @param sources   List of server side command objects
     * @param params    parameter object
     * @param cmdName   command name of the command as interpreted by the server
     * @param dest      where to place server created result
     * @param monitor   application context (not used)
     * @param useGroups whether output should be grouped
     * @return instance of the server command to be launched
     * @throws ServiceException
     * @throws CommandNotFoundException if command is not found
     */
    public static ServerCommandReference createServerAlgoFrom(List<? extends ClcObject> sources, AlgoParameters params, String cmdName, PersistenceStructure dest, ApplicationContext monitor, boolean useGroups) throws ServiceException, CommandNotFoundException {
        // The application context is not passed on; the work is done by the map-based overload.
        return createServerAlgoFrom(sources, params.asMap(), cmdName, dest, useGroups);
    }

    /**
     * Builds a command without source objects or a destination, so only parameters and the
     * grouping flag are set.
     */
    public static ServerCommandReference createServerAlgoFrom(Map<String, Parameter<?>> parameters, String cmdName, boolean useGroups) throws ServiceException {
        return createServerAlgoFrom(null, parameters, cmdName, null, useGroups);
    }


    public static ServerCommandReference createServerAlgoFrom(List<? extends ClcObject> sources, Map<String, Parameter<?>> params, String cmdName, PersistenceStructure dest, boolean useGroups) throws ServiceException, CommandNotFoundException {
        ServerCommandReference serverRef = CommandHelper.getInstance().getServerCommandReference(cmdName);
        // The cast requires the named command to carry algorithm parameters; any other parameter
        // type fails here with ClassCastException.
        ServerCommandAlgoParameters cmdParams = (ServerCommandAlgoParameters) serverRef.getCommandParameters();
        List<ServerAlgoChannelInput> inputs = cmdParams.getServerAlgoInputChannels();

        ServerAlgoChannelInput chInput;
        try {
            // An existing first channel is reused. Otherwise a channel named "DEFAULT" is
            // appended, after a new list is installed if there was none, so that the added channel
            // becomes part of the command parameters.
            if (inputs != null && inputs.size() > 0) {
                chInput = inputs.get(0);
            } else {
                if (inputs == null) {
                    inputs = new ArrayList<>();
                    cmdParams.setServerAlgoInputChannels(inputs);
                }

                chInput = new ServerAlgoChannelInput();
                chInput.setName("DEFAULT");
                inputs.add(chInput);
            }
        } catch (ServiceException e) {
            throw e;
        }

        Map<String, AlgoParameterBean> beanParams = cmdParams.getAlgoBeanParameters();


        // A null source list yields an empty list, so the channel gains no references.
        List<ClcUrlParameter> sourceParam = createSourceFrom(sources);

        chInput.getChannelInputObjectReferences().addAll(sourceParam);

        // Iteration runs over the keys the command declares, not over the caller's map, so caller
        // keys the command does not declare are ignored.
        Iterator<String> paramCtr = beanParams.keySet().iterator();

        while (paramCtr.hasNext()) {
            String key = paramCtr.next();
            // A key that is present but mapped to null leaves that bean's existing values
            // untouched.
            if (params.containsKey(key)) {
                Parameter<?> par = params.get(key);

                try {
                    if (par != null) {
                        applyTo(key, par, beanParams);
                    }
                } catch (ServiceException e) {
                    throw e;
                }
            } else {
                // An absent key fails only for mandatory beans. Example: declared keys a and
                // mandatory b with caller keys {a} applies a, then throws "parameter with key b
                // not found".
                AlgoParameterBean parBean = beanParams.get(key);

                try {
                    if (parBean.isMandatory()) {
                        throw new ServiceException("Command: " + cmdName + " parameter with key " + key + " not found.");
                    }
                } catch (ServiceException e) {
                    throw e;
                }
            }
        }

        // Without a destination, the command's destination list is left unchanged.
        if (dest != null) {
            ServerAlgoDestination command_destination = new ServerAlgoDestination();
            command_destination.setDestination(createDestinationFrom(dest));
            cmdParams.getServerAlgoDestinations().add(command_destination);
        }

        cmdParams.setUseGroupedOutput(useGroups);
        return serverRef;
    }

    /**
     * Resolves the target to its folder level first, then builds a server URL for it using the
     * global facade.
     */
    public static ClcUrlParameter createDestinationFrom(PersistenceStructure dest) {
        PersistenceStructure requestDestination = getFolderLevel(dest);
        return CommandHelper.createRef(ServerFacadeImpl.getFacade(), requestDestination);
    }

    /**
     * Scans all entries for the matching key; with unique map keys, at most one bean is updated.
     */
    private static void applyTo(String key, Parameter<?> param, Map<String, AlgoParameterBean> beanParams) {
        Iterator<Entry<String, AlgoParameterBean>> entries = beanParams.entrySet().iterator();

        while (entries.hasNext()) {
            Entry<String, AlgoParameterBean> entry = entries.next();
            if (key.equals(entry.getKey())) {
                AlgoParameterBean parBean = entry.getValue();
                applyToExternal(param, parBean);
            }
        }
    }

    /**
     * Produces one URL parameter per source object, in list order, each bound to the current login
     * session's server.
     */
    public static List<ClcUrlParameter> createSourceFrom(List<? extends ClcObject> sources) {
        List<ClcUrlParameter> sourceParam = new ArrayList<>();
        if (sources != null) {
            Iterator<? extends ClcObject> paramCtr = sources.iterator();

            while (paramCtr.hasNext()) {
                ClcObject clcObject = paramCtr.next();
                sourceParam.add(CommandHelper.createRef(ServerFacadeImpl.getFacade(), clcObject));
            }
        }
        return sourceParam;
    }

    /**
     * Clears the bean's values first, so values are replaced, not appended. URL-typed parameters
     * are converted through UrlParameterHelper; if conversion fails, a warning is logged and the
     * bean is left with no values.
     */
    private static void applyToExternal(Parameter<?> param, AlgoParameterBean parBean) {
        parBean.getValues().clear();
        if (ClcUrlBean.class.isAssignableFrom(param.getType())) {
            try {
                List<Object> params = UrlParameterHelper.createFrom(param.getValues());
                parBean.getValues().addAll(params);
            } catch (Exception e) {
                Logger.getLogger(ServerAlgoCommandFactory.class.getPackage().getName()).log(Level.WARNING, "Could not apply Algo urlbean value for " + param.getLongDescription(), e);
            }
        } else {
            parBean.getValues().addAll(param.getValues());
        }

    }

    /**
     * Folders and containers are used as they are; any other structure is replaced by its parent,
     * so a data object inside folder F resolves to F.
     */
    private static PersistenceStructure getFolderLevel(PersistenceStructure dest) {
        return !(dest instanceof FolderObject) && !(dest instanceof PersistenceContainer) ? dest.getParent() : dest;
    }
}
