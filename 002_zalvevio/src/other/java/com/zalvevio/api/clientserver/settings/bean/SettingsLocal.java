/*
 * Supplies a SettingsApi backed by files in a local folder: createApi makes sure the folder
 * exists, then stacks a file document persister, a SettingsManager over it and a
 * SettingsManagerFacade that also holds the given context.
 */
package com.zalvevio.api.clientserver.settings.bean;

import com.zalvevio.api.clientserver.settings.context.SettingsContext;
import com.zalvevio.api.clientserver.settings.context.SettingsManager;
import com.zalvevio.api.clientserver.settings.context.SettingsManagerFacade;
import com.zalvevio.api.clientserver.tools.persistence.DocumentPersisterFile;
import com.zalvevio.api.clientserver.tools.persistence.StreamSerializerJSR57;
import com.zalvevio.client.thin.model.settings.SettingsApi;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SettingsLocal<T> extends Settings<T> {

    final File settingsFolder;
    private SettingsContext settingsContext;

    public SettingsLocal(Class<T> type, File settingsFolder, SettingsContext context) {
        super(type);
        this.settingsFolder = settingsFolder;
        this.settingsContext = context;

    }

    @Override
    protected SettingsApi createApi() {

        // mkdirs returns true only when it actually created the folder, so the message is logged
        // just on creation; a folder that already exists, or one that could not be made, logs
        // nothing and the persister is built anyway.
        if (settingsFolder.mkdirs()) {
            Logger.getAnonymousLogger().log(Level.INFO, "Created Settings Folder");
        }
        StreamSerializerJSR57 serializer = new StreamSerializerJSR57();
        DocumentPersisterFile doc = new DocumentPersisterFile(serializer, settingsFolder, "CLC-settings", "CLC", ".xml");
        SettingsApi api = new SettingsManagerFacade(settingsContext, new SettingsManager(doc));
        return api;
    }

}
