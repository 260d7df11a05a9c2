package com.zalvevio.server.managers;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.persistence.file.PackedFileImpl;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.configuration.ServerConfigurationChangeListener;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.model.CLCServerApplicationSession;

import org.slf4j.Logger;

/**
 * This class creates a {@link ServerConfigurationChangeListener} (SCCL) on the {@link ServerConfigurationHelper}, and registers the created SCCL to read the initial value
 * and listen for updates to the "Clc File compression" property.
 *
 */
public class ClcFileCompressionManager {
  
  private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, ClcFileCompressionManager.class);

  private static ClcFileCompressionManager instance;

  /**
   * Get the singleton instance of this class.
   * @return the singleton instance
   */
  public synchronized static ClcFileCompressionManager getInstance() throws ServiceException {
    // Synchronized, so concurrent first callers create one instance and register only one
    // listener.
    if(instance == null) {
      instance = new ClcFileCompressionManager();
    }
    
    return instance;
  }
  
  /**
   * Initializes a SCCL that takes effect instantly to enable/disable clc file compression.
   */
  private ClcFileCompressionManager() {
    
    ServerConfigurationChangeListener sccl = createConfigurationListener();
    
    // The listener is registered first, and the current value is then applied once, so the setting
    // is in force even if no change ever arrives.
    ServerConfigurationHelper.getHelper().addListener(sccl);
    
    applyInitialCompressionSetting();
  }

  /**
   * Get the configuration change listener that manages the set up of new clc files.
   * @return the {@link ServerConfigurationChangeListener} to register with the {@link ServerConfigurationHelper}
   */
  private static ServerConfigurationChangeListener createConfigurationListener() {
    ServerConfigurationChangeListener serverConfigurationChangeListener = new ServerConfigurationChangeListener() {
      
      @Override
      public ServerConfigurationModule getCallBackModuleOfInterest() {
        // Names MAIN_SYSTEM as the configuration module this listener is for.
        return ServerConfigurationModule.MAIN_SYSTEM;
      }

      @Override
      public void serverConfigurationChange(
          ServerConfiguration oldConfig,
          ServerConfiguration newConfig,
          CLCServerApplicationSession session)
          throws ServiceException 
      {
        applyCompressionSetting(newConfig);
      }

      @Override
      public void serverConfigurationChangeFailed(
          ServerConfiguration oldConfig,
          ServerConfiguration newConfig,
          CLCServerApplicationSession session) 
      {
        // When a change fails, the setting from the old configuration is applied again.
        applyCompressionSetting(oldConfig);
      }
      
    };
    return serverConfigurationChangeListener;
  }

  private static void applyCompressionSetting(ServerConfiguration config) {
    // Configurations of any other type are ignored, and the current setting stays as it is.
    if(config instanceof ServerMainConfiguration) {
      ServerMainConfiguration smc = (ServerMainConfiguration)config;
      Boolean compressionEnabled = smc.getClcFileCompressionEnabled();
      PackedFileImpl.setCompressionEnabledForNewFiles(compressionEnabled);
    }
  }

  private static void applyInitialCompressionSetting() {
    try {
      ServerConfiguration config = ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.MAIN_SYSTEM);
      applyCompressionSetting(config);
    } catch (ServiceException e) {
      // If the configuration cannot be read, compression for new files is switched off.
      PackedFileImpl.setCompressionEnabledForNewFiles(false);
      logger.error("Could not read server configuration", e);
    }
  }
}
