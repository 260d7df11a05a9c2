/*
 * Declares the server facade as one interface that joins the data operations of
 * CLCServerFacadeData and the process operations of CLCServerFacadeProcess with its own members
 * for configuration, installed plugins, login, safe files, system-information archives, HTTP
 * sessions, plugin settings and bulk invocation. An implementor must supply the methods of all
 * three interfaces, and a caller holding one CLCServerFacade reference reaches all of them.
 * Several safe-file methods declare finer exceptions next to ServiceException, so callers can
 * catch permission, authorization, missing-file and session-invalidation failures separately.
 */
package com.zalvevio.api.server.facade.model;

import com.zalvevio.api.server.facade.model.login.LoginManager;
import com.zalvevio.client.thin.model.ServerInformation;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration;
import com.zalvevio.client.thin.model.bugsubmission.SystemInformationQuery;
import com.zalvevio.client.thin.model.bulk.BulkInvocationRequest;
import com.zalvevio.client.thin.model.bulk.BulkInvocationResult;
import com.zalvevio.client.thin.model.exceptions.ConcurrentUpdateException;
import com.zalvevio.client.thin.model.exceptions.NoFilePermissionException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.client.thin.model.exceptions.SafeFileAlreadyExistsException;
import com.zalvevio.client.thin.model.exceptions.SafeFileNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.SessionInvalidatedByAdminException;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettings;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettingsId;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.client.thin.model.safefile.SafeFileLocations;
import com.zalvevio.client.thin.model.safefile.SafeFileMetadata;

import java.util.List;

public interface CLCServerFacade extends CLCServerFacadeData, CLCServerFacadeProcess {
  /**
   * The no-argument overload returns a ServerMainConfiguration, while the overload below takes a
   * ServerConfigurationModule and returns a ServerConfiguration.
   */
  ServerMainConfiguration getServerConfiguration() throws ServiceException;

  ServerConfiguration getServerConfiguration(ServerConfigurationModule module) throws ServiceException;

  List<ThinPluginDescriptor> getInstalledPlugins() throws ServiceException;

  /**
   * getLoginManager is the only member of this interface that declares no exception.
   */
  LoginManager getLoginManager();

  SafeFileLocations listSafeFilesIn(SafeFileLocation directory) throws ServiceException;

  /**
   * Declares the same exceptions as getSafeFileAsString, plus SafeFileAlreadyExistsException.
   */
  SafeFileLocation createSafeFileDirectory(SafeFileLocation parentDirectory, String newDirectoryName)
      throws SessionInvalidatedByAdminException, NoFilePermissionException, NotAuthorizedException,
      SafeFileNotFoundException, SafeFileAlreadyExistsException, ServiceException;

  String getSafeFileAsString(SafeFileLocation file)
      throws SessionInvalidatedByAdminException, NoFilePermissionException, NotAuthorizedException, SafeFileNotFoundException,
      ServiceException;

  /**
   * Takes a List, so several locations go in one call; unlike the single-file methods, it does not
   * declare SafeFileNotFoundException.
   */
  void deleteSafeFiles(List<SafeFileLocation> files)
      throws SessionInvalidatedByAdminException, NoFilePermissionException, NotAuthorizedException, ServiceException;

  SafeFileMetadata getSafeFileMetadata(SafeFileLocation file)
      throws SessionInvalidatedByAdminException, NoFilePermissionException, NotAuthorizedException, SafeFileNotFoundException,
      ServiceException;

  ThinBinaryData generateSystemInformationArchive(SystemInformationQuery systemInformationQuery) throws ServiceException;

  void invalidateUserHttpSession(final String userName, final String sessionId) throws ServiceException;

  ServerInformation getServerInformation() throws ServiceException;

  /**
   * settingWrite is the only settings method that declares ConcurrentUpdateException.
   */
  PluginSettings settingWrite(PluginSettings settings) throws ConcurrentUpdateException, NotAuthorizedException, ServiceException;

  /**
   * settingRead and settingRemove both take a PluginSettingsId and declare
   * ObjectNotFoundException, but only settingRemove also declares NotAuthorizedException.
   */
  PluginSettings settingRead(PluginSettingsId id) throws ObjectNotFoundException, ServiceException;

  PluginSettings settingRemove(PluginSettingsId id) throws ObjectNotFoundException, NotAuthorizedException, ServiceException;

  List<PluginSettings> settingsList() throws NotAuthorizedException, ServiceException;

  /**
   * Takes one BulkInvocationRequest and returns one BulkInvocationResult, with ServiceException as
   * its only declared failure.
   */
  BulkInvocationResult bulkServerApiInvocation(BulkInvocationRequest bulkInvocationRequest) throws ServiceException;
}
