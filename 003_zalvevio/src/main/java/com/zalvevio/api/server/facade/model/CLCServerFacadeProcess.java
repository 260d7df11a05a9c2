/*
 * Declares the operations a server facade offers its callers. These cover looking up loaded and
 * registered command references, qualifying and executing commands, and controlling session
 * processes. They also cover administering workflow plugins and scheduled jobs, querying the audit
 * log, uploading to a safe file and reading server status. Every method declares ServiceException.
 * Narrower checked exceptions are added per method, so callers can handle cases such as
 * maintenance mode, an unknown process or command, lack of authorization or an invalidated session
 * on their own.
 */
package com.zalvevio.api.server.facade.model;

import com.zalvevio.client.thin.model.ApiCacheId;
import com.zalvevio.client.thin.model.ClcUrlParsed;
import com.zalvevio.client.thin.model.admin.ServerStatus;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.ExternalApplicationUpdateOperation;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.InstalledWorkflowPlugin;
import com.zalvevio.client.thin.model.admin.workflow.InstalledWorkflows;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.workflow.MigrationResults;
import com.zalvevio.client.thin.model.command.workflow.MigrationType;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ConcurrentUpdateException;
import com.zalvevio.client.thin.model.exceptions.MaintenanceModeException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ProcessNotFoundException;
import com.zalvevio.client.thin.model.exceptions.SafeFileAlreadyExistsException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.SessionInvalidatedByAdminException;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.client.thin.model.log.LogQuery;
import com.zalvevio.client.thin.model.log.LogQueryResult;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.client.thin.model.qualification.QualificationReportWorkflow;
import com.zalvevio.client.thin.model.safefile.SafeFileCopyOption;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.client.thin.model.schedule.CommandExecutionLog;
import com.zalvevio.client.thin.model.schedule.JobScheduleManifest;
import com.zalvevio.client.thin.model.schedule.ScheduledCommand;
import com.zalvevio.client.thin.model.schedule.ScheduledCommandReferences;
import com.zalvevio.client.thin.model.schedule.ScheduledCommands;
import com.zalvevio.server.model.ClcUrlParameterWithAttachment;

import java.util.List;

public interface CLCServerFacadeProcess {
  List<ServerCommandReference> getServerCommandRefsLoaded() throws ServiceException;

  /**
   * Each inner list is one selected reference given as strings. This method and
   * getServerCommandRefLoaded are the only ones here that declare MaintenanceModeException.
   */
  List<ServerCommandReference> getImportServerCommandRefLoaded(List<List<String>> selectedReferences)
      throws ServiceException, MaintenanceModeException;

  ServerCommandReference getServerCommandRefLoaded(String networkName)
      throws ServiceException, MaintenanceModeException;

  List<ServerCommandReference> getServerCommandRefsRegistered() throws ServiceException;

  QualificationReport qualify(ServerCommandReference checkedCommand) throws ServiceException;

  String execute(ServerCommandReference parameterizedCommand) throws ServiceException;

  List<ClcProcessReflection> getSessionProcesses() throws ServiceException;

  /**
   * This method and the six process methods below all take the same String identifier. They
   * declare ProcessNotFoundException beside ServiceException, so a caller must handle an unknown
   * identifier apart from a general service failure.
   */
  ClcProcessReflection getSessionProcess(String selectedProcess)
      throws ProcessNotFoundException, ServiceException;

  void doStopProcess(String selectedProcess) throws ProcessNotFoundException, ServiceException;

  void doSuspendProcess(String selectedProcess) throws ProcessNotFoundException, ServiceException;

  void doResumeProcess(String selectedProcess) throws ProcessNotFoundException, ServiceException;

  ServerCommandOutput getProcessOutput(String selectedProcess)
      throws ProcessNotFoundException, ServiceException;

  /**
   * Same parameter and declared exceptions as getProcessOutput; only the method name sets the two
   * apart in this interface.
   */
  ServerCommandOutput getProcessOutputType(String selectedProcess)
      throws ProcessNotFoundException, ServiceException;

  void doRemoveTerminatedProcess(String selectedProcess)
      throws ProcessNotFoundException, ServiceException;

  List<ServerExecutionEnvironment> getExecutionEnvironments() throws ServiceException;

  ClcUrlParsed parseClcUrl(ClcUrlParameter parameter) throws ServiceException;

  LogQueryResult auditLogQuery(LogQuery logQuery) throws ServiceException;

  /**
   * Install and update both return a QualificationReportWorkflow, so the caller receives a
   * qualification result for the workflow rather than nothing.
   */
  QualificationReportWorkflow workflowManagerInstall(
      InstalledWorkflowPlugin workflowRef) throws ServiceException;

  InstalledWorkflows workflowManagerList() throws ServiceException;

  void workflowManagerUnInstall(String installedWorkflowId) throws ServiceException;

  MigrationResults workflowManagerMigrate(String sourceId, MigrationType mode)
      throws ServiceException;

  QualificationReportWorkflow workflowManagerUpdate(String oldWorkflowId,
      InstalledTemplateCommand installedWorkflowCommand) throws ServiceException;

  /**
   * Adding a schedule declares only ServiceException. Remove, log-stat, update, run and get-log
   * also declare NotAuthorizedException and SessionInvalidatedByAdminException, which their
   * callers must handle.
   */
  ScheduledCommand scheduleManagerAdd(ServerCommandReference package1,
      JobScheduleManifest jobManifest) throws ServiceException;

  void scheduleManagerRemove(String scheduledJobId) throws CommandNotFoundException,
      NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException;

  /**
   * Marked deprecated. scheduleManagerListRef takes the same ApiCacheId and returns
   * ScheduledCommandReferences instead of ScheduledCommands. The suppression quiets the inspection
   * that flags deprecated members still in use.
   */
  @SuppressWarnings("DeprecatedIsStillUsed")
  @Deprecated
  ScheduledCommands scheduleManagerList(ApiCacheId cacheId) throws ServiceException;

  ScheduledCommandReferences scheduleManagerListRef(ApiCacheId cacheId) throws ServiceException;

  ScheduledCommand scheduleManagerGet(String selectedSchedule) throws ServiceException;

  ClcProcessReflection scheduleManagerGetLogStat(String jobId)
      throws ProcessNotFoundException, NotAuthorizedException,
      SessionInvalidatedByAdminException, ServiceException;

  /**
   * This is the only method here that declares ConcurrentUpdateException, so a concurrent-update
   * conflict reaches the caller as its own checked case.
   */
  ScheduledCommand scheduleManagerUpdate(ScheduledCommand refIdReflectionEdit)
      throws NotAuthorizedException, SessionInvalidatedByAdminException,
      ConcurrentUpdateException, ServiceException;

  /**
   * Like execute, this returns a plain String rather than a model object.
   */
  String scheduleManagerRun(String scheduleId) throws CommandNotFoundException,
      NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException;

  CommandExecutionLog scheduleManagerGetLog(String id) throws ProcessNotFoundException,
      NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException;

  /**
   * The first parameter comes from com.zalvevio.server.model, not the thin client model used
   * elsewhere. SafeFileAlreadyExistsException is a separate checked case.
   */
  ClcUrlParameter uploadToSafeFile(ClcUrlParameterWithAttachment modifiedParameters,
      SafeFileLocation destination, SafeFileCopyOption mode) throws SafeFileAlreadyExistsException,
      ServiceException;

  ServerStatus getServerStatus() throws ServiceException;

  /**
   * Takes an installed command and an update operation and returns an InstalledTemplateCommand.
   * This method and externalApplicationList declare CommandNotFoundException and
   * NotAuthorizedException, but not SessionInvalidatedByAdminException.
   */
  InstalledTemplateCommand externalApplicationUpdate(InstalledTemplateCommand installedTemplateCommand,
      ExternalApplicationUpdateOperation updateOperation) throws CommandNotFoundException,
      NotAuthorizedException, ServiceException;

  /**
   * The warning suppression silences the unused-member check. The method returns a single
   * InstalledTemplateCommand for a workflow identifier, not a list.
   */
  @SuppressWarnings("unused")
  InstalledTemplateCommand externalApplicationList(String workflowId) throws CommandNotFoundException,
      NotAuthorizedException, ServiceException;
}
