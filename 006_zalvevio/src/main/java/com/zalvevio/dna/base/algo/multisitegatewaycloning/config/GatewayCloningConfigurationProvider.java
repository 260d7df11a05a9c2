/*
 * Supplies gateway cloning configurations from two sources, each tried under indexes 1 through 9:
 * user settings files reached through the local settings manager, and bundled classpath resources.
 * getConfigurations returns the user ones when at least one loads and the bundled ones otherwise.
 * getConfigurationByName searches user ones first and then bundled ones regardless. Nothing is
 * cached, so each public call reads and parses the files again, and failed loads are skipped, some
 * with a logged message and some without.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.config;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.LocalSettingsManager;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;

public enum GatewayCloningConfigurationProvider {

    /**
     * Single shared instance; the enum holds no state of its own, and all loading runs in static
     * methods.
     */
    INSTANCE;
    private static final Logger LOGGER = ClcLogger.getLogger(
            ClcLogger.Core, "GatewayCloningConfigurationProvider");
    private static final String SETTINGS_NAME = "gatewaycloning.";

    /**
     * An index whose load throws IOException is left out without logging, and later indexes are
     * still tried. A gap, such as a missing index 2, does not stop index 3 from loading.
     */
    private static final List<GatewayCloningConfiguration> loadCustomConfigurations() {
        List<GatewayCloningConfiguration> loaded = new ArrayList<>();
        for (int i = 1; i < 10; i++) {
            try {
                GatewayCloningConfiguration config = loadCustomConfiguration(i);
                if (config != null) {
                    loaded.add(config);
                }
            } catch (IOException e) {
            }
        }
        return loaded;
    }

    private static List<GatewayCloningConfiguration> loadDefaultConfigurations() {
        List<GatewayCloningConfiguration> configs = new ArrayList<>();

        for (int i = 1; i < 10; i++) {
            // Index 1 gives the resource "/gatewaycloning.1.properties" at the classpath root.
            String path = "/" + SETTINGS_NAME + i + ".properties";
            InputStream stream = null;
            try {
                stream = GatewayCloningConfigurationProvider.class.getResourceAsStream(path);
                if (stream == null) {
                    // A missing resource is skipped; the finally block still runs but has no
                    // stream to close.
                    continue;
                }
                Properties props = new Properties();
                props.load(stream);
                PropertiesGatewayCloningConfiguration configuration =
                        new PropertiesGatewayCloningConfiguration(props);
                if (configuration != null) {
                    configs.add(configuration);
                }
            } catch (IOException ex) {
            } catch (ParseException ex) {
                // A parse failure drops only this resource and logs a warning without the
                // exception.
                LOGGER.warn("Could not load configuration (" + path + ")");
            } finally {
                // Closes the stream whether loading succeeded or failed; a failure on close is
                // ignored.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return configs;
    }

    private static GatewayCloningConfiguration loadCustomConfiguration(int index) throws IOException {

        LocalSettingsManager lsm = PersistenceFactory.getLocalSettingsManager();
        File settingsFile = lsm.getSettingsFile(SETTINGS_NAME + index);
        // Returns null when the settings file is absent, so loadCustomConfigurations skips that
        // index.
        if (!settingsFile.exists()) {
            return null;
        }
        try {
            Properties props = lsm.getSettings(SETTINGS_NAME + index);
            if (props == null) {
                return null;
            }
            GatewayCloningConfiguration result = new PropertiesGatewayCloningConfiguration(props);
            return result;
        } catch (ParseException | PersistenceException e) {
            LOGGER.error("Could not load configuration (" + settingsFile.getAbsolutePath() + ")", e);
        }
        return null;
    }

    public List<GatewayCloningConfiguration> getConfigurations() {
        List<GatewayCloningConfiguration> custom = loadCustomConfigurations();
        // Bundled configurations are used only when no user configuration loaded, so the two
        // sources are never mixed in this list.
        return custom.isEmpty() ? loadDefaultConfigurations() : custom;
    }

    public GatewayCloningConfiguration getConfigurationByName(String type, String name) {
        // Both name and type must match. A user configuration shadows a bundled one with the same
        // name and type, and null is returned when nothing matches.
        for(GatewayCloningConfiguration config : loadCustomConfigurations()) {
            if (config.getName().equals(name) && config.getType().equals(type)) {
                return config;
            }
        }
        for(GatewayCloningConfiguration config : loadDefaultConfigurations()) {
            if (config.getName().equals(name) && config.getType().equals(type)) {
                return config;
            }
        }
        return null;
    }

    public boolean hasOnlyOneConfiguration() {
        // Reloads every configuration just to count them.
        return getConfigurations().size() == 1;
    }
}
