/*
 * Lookup contract that, for a direct command id, supplies its availability metadata and a command
 * reference with given arguments applied.
 */
package com.zalvevio.api.server.command.direct;

import com.zalvevio.client.thin.model.command.ServerCommandReference;

public interface MetaInformer
{

    public MetaInformation getDirectCommandMetaInformation(String commandId);

    public ServerCommandReference getDirectCommandAppliedParameters(String commandId, Object... arguments);
}
