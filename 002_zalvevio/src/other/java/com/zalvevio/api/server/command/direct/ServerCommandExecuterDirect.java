/*
 * Runs a direct server command synchronously and turns its output into the invoked method's
 * result. A server-side exception is rebuilt and thrown in place of a result; otherwise the
 * serialized return value is deserialized with the plugin class loader. The command field,
 * exceptionSerializer and executeSynchronously(command) are inherited from ServerCommandExecuter.
 */
package com.zalvevio.api.server.command.direct;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clientserver.services.serialization.BeanSerializer;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.direct.DirectCommandOutput;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;

public class ServerCommandExecuterDirect extends ServerCommandExecuter
{

    public ServerCommandExecuterDirect(ServerCommandReference command, DirectControllable controllable,
            CLCServerFacade serverFacade)
    {
        super(command, controllable, serverFacade);
    }

    @Override
    protected Object executeSynchronously() throws Throwable
    {
        ServerCommandOutput serverCommandOutput = executeSynchronously(command);
        // Any output that is not a DirectCommandOutput, including null, falls through and yields
        // null as the result.
        if (serverCommandOutput instanceof DirectCommandOutput) {
            DirectCommandOutput directCOmmandOutput = (DirectCommandOutput)serverCommandOutput;
            ThinException methodException = directCOmmandOutput.getMethodException();
            // The exception is checked before the return value, so a call that failed on the
            // server never produces a value here.
            if (methodException != null) { throw exceptionSerializer.recreateFromSerializableException(methodException); }
            SerializedBeanXML methodReturnValue = directCOmmandOutput.getMethodReturnValue();
            // A new serializer is created for every call.
            BeanSerializer bs = new BeanSerializer(ApplicationContext.PLUGIN_CLASS_LOADER);
            try {
                // A null serialized value maps to a null result; any deserialization error reaches
                // the caller unchanged.
                return (methodReturnValue == null) ? null : bs.createFrom(methodReturnValue);
            }
            catch (Throwable t) {
                throw t;
            }
        }
        return null;
    }

}
