package com.zalvevio.server.managers;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.AttachmentUploadConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.AttachmentUploadMode;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectories;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectory;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.sun.xml.ws.developer.StreamingDataHandler;

import java.io.IOException;
import java.util.List;

import javax.activation.DataHandler;

/**
 * Direct data transfer from clients: whether clients may send files with their requests, the
 * Import/Export directory those files go to, and the clean-up of received attachments.
 */
public class AttachmentManager {

    private static AttachmentManager instance;

    private AttachmentManager() {
    }

    public static synchronized AttachmentManager getInstance() {
        if (instance == null) {
            instance = new AttachmentManager();
        }
        return instance;
    }

    private AttachmentUploadConfiguration getUploadConfiguration() throws ServiceException {
        SafeFileDirectories safeFileDirectories = (SafeFileDirectories) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_SAFE_FILES);
        AttachmentUploadConfiguration uploadConfiguration = safeFileDirectories.getUploadConfiguration();
        if (uploadConfiguration == null) {
            throw new ServiceException("Direct data transfer is not configured");
        }
        return uploadConfiguration;
    }

    /**
     * As the current Import/Export configuration says.
     */
    public AttachmentUploadMode getUploadMode() throws ServiceException {
        return getUploadConfiguration().getUploadMode();
    }

    /**
     * The Import/Export directory that receives files sent directly by clients.
     */
    public SafeFileDirectory getAttachmentSafeFileDirectory() throws ServiceException {
        SafeFileDirectory uploadLocation = getUploadConfiguration().getUploadLocation();
        if (uploadLocation == null) {
            throw new ServiceException("No Import/Export directory is configured for direct data transfer");
        }
        return uploadLocation;
    }

    /**
     * Releases the data of received attachments: a streamed attachment is kept in memory or in a
     * temporary file until it is closed. Attachments that refer to files on this server are left
     * alone.
     */
    public void cleanupAttachments(List<DataHandler> attachments) {
        for (DataHandler attachment : attachments) {
            if (attachment instanceof StreamingDataHandler) {
                try {
                    ((StreamingDataHandler) attachment).close();
                } catch (IOException e) {
                    ServerLoggers.serverLogger.warn("Unable to clean up attachment " + attachment.getName(), e);
                }
            }
        }
    }
}
