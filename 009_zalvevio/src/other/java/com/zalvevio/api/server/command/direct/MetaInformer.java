/*
 * Extra interface that each factory proxy implements, for asking about a command's availability.
 */
package com.zalvevio.api.server.command.direct;

public interface MetaInformer {

    public MetaInformation getDirectCommandMetaInformation(String commandId);

}
