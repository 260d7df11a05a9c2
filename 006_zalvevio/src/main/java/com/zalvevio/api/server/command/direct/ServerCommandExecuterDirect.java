/*
 * Runs direct commands, which call an interface method on the server. It returns either that
 * method's deserialized return value or the exception the method threw, rebuilt locally. Output
 * that is not a DirectCommandOutput, and a null transported value, both yield null. Unlike the
 * base class, this override does not inspect the output's process status for exceptions.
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

public class ServerCommandExecuterDirect extends ServerCommandExecuter{

    public ServerCommandExecuterDirect(ServerCommandReference command, DirectControllable controllable, CLCServerFacade serverFacade) {
        super( command, controllable, serverFacade );

    }

    @Override
    protected Object executeSynchronously() throws Throwable{

        ServerCommandOutput commandOutput = executeSynchronously(command);

        if (commandOutput instanceof DirectCommandOutput) {
            DirectCommandOutput returnVal = (DirectCommandOutput) commandOutput;

            // This is the exception thrown by the called interface method itself, carried in the
            // output; it is separate from the process-level exceptions handled by the base class.
            ThinException userMethodException = returnVal.getMethodException();
            if (userMethodException != null) {
                Throwable ue = exceptionSerializer.recreateFromSerializableException( userMethodException );

                throw ue;
            } else {
                SerializedBeanXML transportVal = returnVal.getMethodReturnValue();
                // The return value is deserialized with the plugin class loader, so its type must
                // be visible there.
                BeanSerializer bs = new BeanSerializer( ApplicationContext.PLUGIN_CLASS_LOADER );
                if ( transportVal == null ) {
                    return null;
                }
                Object returnObject = bs.createFrom( transportVal );

                return returnObject;
            }
        } else {
            return null;
        }
    }
}
