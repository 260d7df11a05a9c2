/*
 * Loads a server command by id from the facade, checks that it is an algorithm, and fills its
 * parameters with caller-supplied option values, input objects and an output destination,
 * optionally running it afterwards. getServerAlgoReference does all of the preparation and returns
 * the adjusted reference. executeServerAlgo passes that reference, the caller's controllable
 * future and the facade into a ServerCommandExecuter. The facade given to the constructor is the
 * only state, and both methods use it.
 */
package com.zalvevio.api.clientserver.session.facade;

import com.zalvevio.api.server.command.direct.DirectControllableFuture;
import com.zalvevio.api.server.command.direct.ServerCommandExecuter;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelInput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoDestination;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandReferenceRetriever
{
    /**
     * Supplies loaded command references and is also handed to the executer.
     */
    private CLCServerFacade serverFacade;

    public CommandReferenceRetriever(CLCServerFacade serverFacade)
    {
        this.serverFacade = serverFacade;
    }

    public ServerCommandReference getServerAlgoReference(String id, List<ClcUrlParameter> input, ClcUrlParameter output, AlgoOverridingParameter... overridingParams)
            throws ServiceException, NonServerAlgoException
    {
        // Edits are made on the parameter objects of the reference obtained here, and that same
        // reference is returned. A non-algorithm command or an unknown override option raises
        // NonServerAlgoException.
        ServerCommandReference ref = serverFacade.getServerCommandRefLoaded(id);

        ServerCommandParameters params = ref.getCommandParameters();
        if (params instanceof ServerCommandAlgoParameters)
        {
            ServerCommandAlgoParameters algoparams = (ServerCommandAlgoParameters) params;

            Collection<AlgoParameterBean> paramBeans = algoparams.getAlgoBeanParameters().values();
            // Indexes parameter beans by option name so overrides can be matched. If two beans
            // share an option, the one iterated last wins.
            Map<String, AlgoParameterBean> nameBeanMap = new HashMap<String, AlgoParameterBean>();
            for (AlgoParameterBean bean : paramBeans)
                nameBeanMap.put(bean.getOption(), bean);

            for (AlgoOverridingParameter override : overridingParams)
            {
                // Overrides apply in argument order, so repeating an option leaves the last value
                // list in place. With no overrides, the loop does nothing.
                AlgoParameterBean paramBean = nameBeanMap.get(override.getOption());
                if (paramBean == null)
                    throw new NonServerAlgoException("Option '" + override.getOption() + "' not found for Algo '" + id + "'.");

                // Copies the override's values into a new list before setting them on the bean.
                List<String> values = new ArrayList<String>(override.getValues());
                paramBean.setValues(values);
            }

            List<ServerAlgoChannelInput> serverAlgoInputChannels;
            try
            {
                serverAlgoInputChannels = algoparams.getServerAlgoInputChannels();

                ServerAlgoChannelInput inputChannel;
                // Check for existence of input channel. If not, one created here.
                if (serverAlgoInputChannels != null && serverAlgoInputChannels.size() > 0)
                {
                    // Input objects always go to the first existing channel. Any further channels
                    // are left as they are.
                    inputChannel = serverAlgoInputChannels.get(0);
                }
                else
                {
                    if (serverAlgoInputChannels == null)
                        serverAlgoInputChannels = new ArrayList<ServerAlgoChannelInput>();

                    // When no channel is present, one named DEFAULT is created to carry the input
                    // objects.
                    inputChannel = new ServerAlgoChannelInput();
                    inputChannel.setName("DEFAULT");
                    serverAlgoInputChannels.add(inputChannel);
                }

                // A null input list adds nothing. A non-null list is appended after any references
                // the channel already holds.
                if (input != null)
                    inputChannel.getChannelInputObjectReferences().addAll(input);
            }
            catch (ServiceException e)
            {
                throw e;
            }

            // check for destination url. Add if not null
            if (output != null)
            {
                // The output becomes an extra destination appended to any the algorithm already
                // declares. A null output leaves the destinations unchanged.
                ServerAlgoDestination destination = new ServerAlgoDestination();
                destination.setDestination(output);
                algoparams.getServerAlgoDestinations().add(destination);
            }
        }
        else
        {
            throw new NonServerAlgoException("Reference Server Command is not an Algorithm. (id=" + id + ")");
        }
        return ref;
    }

    public ServerCommandAlgoOutput executeServerAlgo(String id, List<ClcUrlParameter> input, ClcUrlParameter output, 
            DirectControllableFuture<ServerCommandAlgoOutput> controllable, AlgoOverridingParameter... overridingParams)
            throws Throwable
    {
        // Any exception raised while preparing the reference or while executing propagates to the
        // caller. The executer's result is cast to the algorithm output type.
        ServerCommandReference ref = getServerAlgoReference(id, input, output, overridingParams);
        return (ServerCommandAlgoOutput) new ServerCommandExecuter(ref, controllable, serverFacade).execute();
    }
}
