package com.zalvevio.api.server.command;

import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public class CommandActionHelper {

    /**
     * Check whether the server has a command that is compatible with this action.
     * 
     * @param serverCommandId			The command id to use with server.
     * @param clientVersion				The version of the server command expected by the client.
     * @param actionName				Name of the action to be executed by the server - used for error reporting.
     * @return An empty string if the versions match, otherwise a message describing the problem.
     */
	public static String checkServerCompatibilty(String serverCommandId, double clientVersion, String actionName)  {
		// The lookup goes through the command cache. A command installed on the server after the
		// cache was filled is only seen after a logout clears it, hence the advice to log in
		// again.
		try {
			ServerCommandReference cmfRef = CommandHelper.getInstance().getCachedServerCommandReference(serverCommandId);
			// This is an exact double comparison, so the client must pass the version exactly as
			// the server reports it.
			if (cmfRef.getVersion() == clientVersion)
			    return "";
            if (cmfRef.getVersion() > clientVersion)
                return "The server has a newer version of "+ actionName + " installed";
            return "The server has an older version of "+actionName+" installed.";
		} catch (CommandNotFoundException e) {
			return "The server does not support or has limited access to '"+actionName+"'. To use this action, ask your Server administrator to check the necessary license is in place and, if this tool is provided by a plugin, that the plugin is installed on the Server. Please then log in to the Server again to launch this tool";
		} catch (ServiceException e) {
            // Service failures come back as a non-empty message, so callers treat them like an
            // incompatibility.
            return e.toString();
        }
	}

}
