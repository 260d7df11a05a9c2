/*
 * Copies a persistence object by passing the fields of a CopyRequest, together with the caller's
 * control object, to PersistenceModelDirect.insertCopyBefore. How long each copy took is logged at
 * debug level.
 */
package com.zalvevio.server.bundle.command.direct;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.commands.direct.modelapi.CopyRequest;
import com.zalvevio.api.clc.commands.direct.modelapi.CopyServerPersistence;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructure;
import com.zalvevio.server.managers.direct.PersistenceModelDirect;
import com.zalvevio.server.model.command.direct.DirectResource;
import com.zalvevio.server.model.command.direct.DirectServerCommandAttributes;
import com.zalvevio.server.model.command.direct.DirectServerContext;

import org.slf4j.Logger;

public class DirectCopyCommand implements CopyServerPersistence {

    public static final String PLUGIN_GROUP = "free";
    private static final Logger log = ClcLogger.getLogger(ClcLogger.Core,DirectCopyCommand.class);

    @DirectResource
    public DirectServerContext directContext;

    public double getVersion() {
        return 1d;
    }

    public String getClassKey() {
        return "direct_copy_command";
    }

    @Override
    public String getName() {
        return "Direct Copy Command";
    }

    @DirectServerCommandAttributes(commandName = "Copying")
    @Override
    public TransportPersistenceStructure insertCopyBefore(CopyRequest request, DirectControllable control) throws ServiceException, PersistenceException, InterruptedException {
        long start = System.currentTimeMillis();
        PersistenceModelDirect pmDirect = directContext.getPersistenceModelDirect();
        try {
            return pmDirect.insertCopyBefore(request.getPmId(), request.getContainerId(), request.getOrigPmId(), request.getIsInRecycleBin(), request.getStructId(), request.getReference(), control);
        } catch (ServiceException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof PersistenceException) {
                throw (PersistenceException) cause;
            } else {
                throw ex;
            }
        } finally {
            // Runs on success and on failure alike. The elapsed milliseconds are padded by "% 5d",
            // so 42 ms prints as three spaces followed by 42, beside the original object id.
            long end = System.currentTimeMillis();
            log.debug("Time: {} \tObject: {}", String.format("% 5d", end - start), request.getOrigPmId());
        }
    }
}
