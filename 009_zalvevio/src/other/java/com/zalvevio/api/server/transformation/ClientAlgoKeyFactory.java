/*
 * Builds algorithm parameter keys for the server command named by serverAlgoCommandId, from the
 * parameters given at construction. createParameterKeys looks up the command through CommandHelper
 * and requires its parameters to be ServerCommandAlgoParameters. It then turns each parameter bean
 * entry into a Key with a single ClientAlgoParameterTransformer. The static initializer prepares
 * the message prefix used when the command's parameters have the wrong type.
 */
package com.zalvevio.api.server.transformation;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.server.command.CommandHelper;
import com.zalvevio.api.server.facade.model.exception.CommandNotFoundException;
import com.zalvevio.api.server.facade.model.exception.ServerException;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class ClientAlgoKeyFactory {
    private AlgoParameters internalPresentParameters;
    private String serverAlgoCommandId;
    private static final String stringTable;

    /**
     * Returns one key per parameter bean entry, in the map's iteration order. A command with no
     * bean entries yields an empty collection.
     */
    public Collection<Key<?>> createParameterKeys() throws CommandNotFoundException, ServerException {
        int block = ClientAlgoParameterTransformer.flowFlag;
        ServerCommandParameters parameters = CommandHelper.getInstance().getServerCommandReference(this.serverAlgoCommandId).getCommandParameters();
        if (block == 0) {
            // Checked only when flowFlag is 0. The exception message is the prefix from
            // stringTable followed by the command id.
            if (!(parameters instanceof ServerCommandAlgoParameters))
                throw new CommandNotFoundException(
                        stringTable +
                                this.serverAlgoCommandId +
                                "");
        }
        ServerCommandAlgoParameters algoCommandParameters = (ServerCommandAlgoParameters)parameters;
        // One transformer is shared by all entries in this call.
        ClientAlgoParameterTransformer clientAlgoParameterTransformer = new ClientAlgoParameterTransformer();
        Collection<Key<?>> keys = new ArrayList<Key<?>>();
        for (Map.Entry<String, AlgoParameterBean> parameterBeanEntry : algoCommandParameters.getAlgoBeanParameters().entrySet()) {
            // Each key is derived from the stored present parameters, the entry's parameter name
            // and its bean.
            Key<?> key = clientAlgoParameterTransformer.createInternalAlgoParameterKeyFrom(this.internalPresentParameters, parameterBeanEntry.getKey(), parameterBeanEntry.getValue());
            if (block != 0)
                return keys;
            keys.add(key);
        }
        return keys;
    }

    /**
     * Only stores the values; the command lookup waits until createParameterKeys is called.
     */
    public ClientAlgoKeyFactory(AlgoParameters internalPresentParameters, String serverAlgoCommandId) {
        this.internalPresentParameters = internalPresentParameters;
        this.serverAlgoCommandId = serverAlgoCommandId;
    }

    static  {
        // Decodes the string constant with a repeating five-value XOR key.
        char[] chars = "".toCharArray();
        int position = 0;
        do {
            int key;
            switch (position % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[position] = (char)(chars[position] ^ key);
            position++;
        } while (position < chars.length);
        stringTable = new String(chars).intern();
    }
}
