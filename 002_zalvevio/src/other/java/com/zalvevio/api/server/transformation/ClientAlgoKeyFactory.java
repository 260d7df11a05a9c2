/*
 * Builds the client-side parameter keys for an algorithm server command, bound to the
 * AlgoParameters given at construction. Callers pass either a command id and expected version,
 * resolved through CommandHelper, or a command reference directly. Each parameter bean in the
 * reference's algo parameters is converted into one key by ClientAlgoParameterTransformer.
 */
package com.zalvevio.api.server.transformation;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.server.command.CommandHelper;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class ClientAlgoKeyFactory
{

    /**
     * Passed to every key built by this factory, so all of its keys belong to the same parameter
     * set.
     */
    private final AlgoParameters internalPresentParameters;

    public ClientAlgoKeyFactory(AlgoParameters internalPresentParameters)
    {
        this.internalPresentParameters = internalPresentParameters;
    }

    public Collection<Key<?>> createParameterKeys(String commandId, double commandVersion) throws ServiceException
    {
        ServerCommandReference reference = null;
        try {
            reference = CommandHelper.getInstance().getServerCommandReference(commandId);
            // A version mismatch yields an empty list rather than an error; versions are compared
            // with exact double inequality, so a stored 1.0 against a requested 1.01 gives no
            // keys.
            if (reference.getVersion() != commandVersion) { return CreateList.<Key<?>> of(); }
        }
        catch (CommandNotFoundException e) {
            // A missing command is logged and also yields an empty list, so an empty result cannot
            // be told apart from a version mismatch.
            ClcLogger.Core.warn("cmd for " + commandId + " not found");
            return CreateList.<Key<?>> of();
        }
        // Only reached with a found reference whose version matches.
        return createParameterKeys(reference);

    }

    public Collection<Key<?>> createParameterKeys(ServerCommandReference reference) throws CommandNotFoundException
    {

        ServerCommandParameters parameters = reference.getCommandParameters();
        if (parameters instanceof ServerCommandAlgoParameters) {
            ServerCommandAlgoParameters serverAlgoParams = (ServerCommandAlgoParameters)parameters;
            Collection<Key<?>> result = new ArrayList<Key<?>>();
            // One key per map entry, with the entry key passed as the transformer's commandId
            // argument; the result follows the map's iteration order.
            for (Map.Entry<String, AlgoParameterBean> set : serverAlgoParams.getAlgoBeanParameters().entrySet()) {
                result.add(ClientAlgoParameterTransformer.createInternalAlgoParameterKeyFrom(internalPresentParameters,
                        set.getKey(), set.getValue()));
            }
            return result;
        }
        else {
            // Commands whose parameters are not algo parameters are reported as not found, with
            // the command id in the message.
            throw new CommandNotFoundException(
                    "Unable to create Keys for a Server Command that is not an Algo (serverCommandId=" + reference.getId()
                            + ")");
        }

    }

}
