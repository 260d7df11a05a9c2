/*
 * Runs a direct command through the parent's polling flow and unwraps the method call's outcome
 * from the command output. A method exception carried in the output is rethrown locally, and a
 * serialized return value is deserialized with the plugin class loader.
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

public class ServerCommandExecuterDirect extends ServerCommandExecuter {

	public ServerCommandExecuterDirect(ServerCommandReference command, DirectControllable controllableFuture,
			CLCServerFacade facade) {
		super(command, controllableFuture, facade);
	}

	/**
	 * Overrides the parent's result handling. Output that is not a `DirectCommandOutput`,
	 * including a null output, yields `null` rather than the raw output object.
	 */
	@Override
	protected Object executeSynchronously() throws Throwable {
		ServerCommandOutput serverCommandOutput = executeSynchronously(this.command);
		if (serverCommandOutput instanceof DirectCommandOutput) {
			DirectCommandOutput cOutput = (DirectCommandOutput) serverCommandOutput;
			ThinException exception = cOutput.getMethodException();
			if (exception != null) {
				// The method's own exception takes precedence: the return value is not read when
				// one is present.
				throw this.exceptionSerializer.recreateFromSerializableException(exception);
			}
			SerializedBeanXML beanXML = cOutput.getMethodReturnValue();
			BeanSerializer serializer = new BeanSerializer(ApplicationContext.PLUGIN_CLASS_LOADER);
			// A missing return value, as from a void method, gives `null` instead of a
			// deserialization attempt.
			if (beanXML == null) {
				return null;
			}
			return serializer.createFrom(beanXML);
		}
		return null;
	}

}
