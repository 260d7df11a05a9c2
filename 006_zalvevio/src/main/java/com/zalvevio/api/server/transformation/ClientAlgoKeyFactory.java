/*
 * Builds internal parameter keys, all bound to one AlgoParameters instance, from the algorithm
 * parameter beans of a server command. The entry that takes an id and a version looks the command
 * up through the CommandHelper singleton. It returns an empty list when the command is unknown or
 * its version differs. Otherwise it delegates to the reference-based entry, which converts each
 * bean through ClientAlgoParameterTransformer.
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

public class ClientAlgoKeyFactory {

  /**
   * Handed to every key built here, so all keys read and write their current values in this single
   * instance.
   */
  private final AlgoParameters internalPresentParameters;

  public ClientAlgoKeyFactory(AlgoParameters internalPresentParameters) {
    this.internalPresentParameters = internalPresentParameters;
  }

  public Collection<Key<?>> createParameterKeys(String serverAlgoCommandId, double version)
      throws ServiceException {
    ServerCommandReference cmdRef = null;
    try {
      // An unknown id makes the lookup throw CommandNotFoundException, which is logged and
      // answered with an empty list rather than propagated. The version check uses exact double
      // equality, so 2.0 matches 2.0 but not 2.0000001.
      cmdRef = CommandHelper.getInstance().getServerCommandReference(serverAlgoCommandId);
      // a version mismatch yields no keys
      if (cmdRef.getVersion() != version) {
        return CreateList.of();
      }
    } catch (CommandNotFoundException e) {
      ClcLogger.Core.warn("cmd for " + serverAlgoCommandId + " not found");
      return CreateList.of();
    }
    // This call sits outside the try block, so a CommandNotFoundException thrown for a
    // non-algorithm command reaches the caller instead of being logged.
    return createParameterKeys(cmdRef);
  }

  public Collection<Key<?>> createParameterKeys(ServerCommandReference serverCommandReference)
      throws CommandNotFoundException {
    ServerCommandParameters cmdParams = serverCommandReference.getCommandParameters();
    // Only algorithm commands carry parameter beans; any other parameter type is rejected.
    if (cmdParams instanceof ServerCommandAlgoParameters algoCommandParams) {
      Collection<Key<?>> result = new ArrayList<>();
      Map<String, AlgoParameterBean> externalParamMap = algoCommandParams.getAlgoBeanParameters();
      // Produces one key per map entry, using the map key as the key's unique name, in the map's
      // iteration order.
      for (Map.Entry<String, AlgoParameterBean> externalParam : externalParamMap.entrySet()) {
        Key<?> key =
            ClientAlgoParameterTransformer.createInternalAlgoParameterKeyFrom(internalPresentParameters,
                externalParam.getKey(),
                externalParam.getValue());
        result.add(key);
      }
      return result;
    } else {
      throw new CommandNotFoundException(
          "Unable to create Keys for a Server Command that is not an Algo (serverCommandId="
          + serverCommandReference.getId() + ")");
    }
  }
}
