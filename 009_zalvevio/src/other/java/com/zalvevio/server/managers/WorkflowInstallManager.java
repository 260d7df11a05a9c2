/*
 * Installs, updates, removes and lists workflow plugins kept in the server's workflow
 * configuration. Installing from a file unzips it to a temporary directory and builds a plugin
 * descriptor from its properties and optional icon. It then turns the workflow file into a
 * template command based on a default template, adds both to the configuration and saves it with
 * the caller's session. Every change reads the workflow configuration, edits its list of installed
 * plugins and writes the configuration back; registration rejects a plugin whose id is already in
 * that list. Qualification reports for one or all installed commands come from the server command
 * manager, and error texts are put together from message fragments decoded once when the class
 * loads.
 */
package com.zalvevio.server.managers;

import com.zalvevio.api.base.framework.installables.BasicDescriptor;
import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.client.thin.model.admin.ThinPluginClassification;
import com.zalvevio.client.thin.model.admin.ThinPluginDescripterBinaryIcon;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.admin.ThinPluginVersion;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.InstalledWorkflowPlugin;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.WorkflowConfiguration;
import com.zalvevio.client.thin.model.admin.workflow.InstalledWorkflows;
import com.zalvevio.client.thin.model.admin.workflow.WorkflowDependenciesReport;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.exceptions.PluginManagementException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.client.thin.model.qualification.QualificationReportWorkflow;
import com.zalvevio.plugins.workflow.WorkflowBeanSerializer;
import com.zalvevio.server.command.workflow.WorkflowCommandMaster;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.ProcessService;
import com.zalvevio.server.tools.transformation.WorkflowBeanMigrater;
import com.zalvevio.server.tools.transformation.WorkflowBeanTransformer;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

/**
 * Keeps no instance state of its own; one lazily created instance is shared, and the lasting state
 * lives in the server configuration.
 */
public class WorkflowInstallManager {

	private WorkflowInstallManager() {
		// private constructor
	}

	private static WorkflowInstallManager instance;

	/**
	 * Synchronized so that callers racing on the first call all receive the same object; it is
	 * created on the first call and reused afterwards.
	 */
	public static synchronized WorkflowInstallManager getInstance() {
		if (instance == null)
			instance = new WorkflowInstallManager();
		return instance;
	}

	/**
	 * Test whether the given file belongs to a workflow plugin.
	 *
	 * @param file
	 *            a candidate file describing a workflow
	 * @return true if the file's directory contains a workflow plugin file
	 */
	public boolean isWorkflowPluginFile(File file) {
		// Only the directory holding the given file is searched, so any file whose directory
		// contains a match for the plugin filter counts; a null lookup result means no match.
		File configurationFile = FileUtil.getFile(file.getParentFile(), WorkflowBaseTool.WORKFLOW_PLUGIN_FILTER);

		return configurationFile != null;
	}

	/**
	 * Install this workflow.
	 *
	 * This will do the following,
	 * <ol>
	 * <li>Create and register a WorkflowPluginDeescriptor</li>
	 * <li>Create an appropriate ServerCommandReference class</li>
	 * </ol>
	 *
	 * @throws ServiceException
	 */
	public void installWorkflowPlugin(File file, CLCServerApplicationSession aSession) throws ServiceException {

		// Declared outside the try so the finally block can delete the extracted files whether the
		// install succeeds or throws; if getting the temp directory fails it stays null and the
		// delete is skipped.
		File tempDir = null;
		try {
			// 1. unzip the workflow plugin
			{
				tempDir = FileUtil.getTempDir();
				FileUtil.openZipFile(file, tempDir);
			}

			// 2. get the ThinPluginDescriptor and the workflow file
			File workflowFile;
			ThinPluginDescriptor tpDescriptor;
			{
				Properties workflowProps = WorkflowBaseTool.readWorkflowProperties(tempDir);
				workflowFile = FileUtil.getFile(tempDir, WorkflowBaseTool.WORKFLOW_FILE_FILTER);
				// The icon is optional; a null result here makes createPluginDescriptor build a
				// descriptor without an icon.
				File pluginIconFile = FileUtil.getFile(tempDir, WorkflowBaseTool.WORKFLOW_ICON_FILE_FILTER);
				tpDescriptor = this.createPluginDescriptor(workflowProps, pluginIconFile, tempDir);
			}

			// 3. create a ServerCommandReference *wrapped* in a
			// InstalledTemplateCommand but with id still set to the
			// initial command id
			InstalledTemplateCommand installedTemplateCommand = this.createTemplateCommand(workflowFile, tpDescriptor,
					aSession);

			// 4. register workflow in the configuration
			this.registerWorkflowPlugin(tpDescriptor, installedTemplateCommand, aSession);

		} catch (IOException ioe) {
			// IOExceptions from the steps above are rethrown as a plugin management error;
			// registration cannot throw IOException, so such a failure happens before the
			// configuration is saved.
			throw new PluginManagementException(ioe);
		} finally {
			if (tempDir != null) {
				FileUtil.deleteDirectory(tempDir);
			}
		}

	}// installWorkflowPlugin()

	/**
	 * Register this workflow plugin in the server configuration.
	 *
	 * @param tpDescriptor
	 * @throws ServiceException
	 */
	private void registerWorkflowPlugin(ThinPluginDescriptor tpDescriptor,
			InstalledTemplateCommand installedTemplateCommand, CLCServerApplicationSession aSession)
			throws ServiceException {

		// The configuration is fetched on every call; the edits below go into its plugin list and
		// take effect only when it is written back at the end.
		WorkflowConfiguration config = (WorkflowConfiguration) ServerConfigurationHelper
				.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_WORKFLOW);

		List<InstalledWorkflowPlugin> installedWorkflowPlugins = config.getInstalledWorkflowPlugins();
		InstalledWorkflowPlugin iwp = new InstalledWorkflowPlugin();

		// check if the plugin is already installed
		for (InstalledWorkflowPlugin existingWflowPlugin : installedWorkflowPlugins) {
			ThinPluginDescriptor existingPluginDescriptor = existingWflowPlugin.getWorkflowPluginDescriptor();
			if (existingPluginDescriptor.getId().equals(tpDescriptor.getId())) {
				throw new PluginManagementException(messages[7] + tpDescriptor.getName() + messages[11]
						+ existingPluginDescriptor.getName() + messages[12] + tpDescriptor.getId() + messages[8]);
			}
		}

		iwp.setInstalledWorkflowCommand(installedTemplateCommand);
		iwp.setWorkflowPluginDescriptor(tpDescriptor);

		installedWorkflowPlugins.add(iwp);

		// and update
		ServerConfigurationHelper.setServerConfiguration(config, aSession);

	}

	/**
	 *
	 * @param workflowFile
	 * @param pluginDescriptor
	 * @return
	 * @throws IOException
	 * @throws ServiceException
	 */
	private InstalledTemplateCommand createTemplateCommand(File workflowFile, ThinPluginDescriptor pluginDescriptor,
			CLCServerApplicationSession aSession) throws IOException, ServiceException {
		// load the workflow
		WorkflowBean workflowBean = new WorkflowBeanSerializer().load(workflowFile);
		// The loaded bean is first transformed to internal parameters for the session and then run
		// through the 1.0-to-1.1 upgrade, both in place, before it is wrapped in command
		// parameters.
		new WorkflowBeanTransformer().transformToInternalWorkflowParameters(workflowBean, aSession);
		// We may get an old style workflow bean
    	WorkflowBeanMigrater.upgradeBean10to11(workflowBean);

		WorkflowCommandParameters wcp = new WorkflowCommandParameters();
		ServerCommandReference defaultTemplateServerCommandReference = new WorkflowCommandMaster()
				.createDefaultTemplete();
		// The default template's own id is kept before setId replaces it with the plugin id,
		// because the InstalledTemplateCommand built below records that original id next to the
		// renamed command.
		String defaultTemplateId = defaultTemplateServerCommandReference.getId();

		wcp.setWorkflowBean(workflowBean);

		defaultTemplateServerCommandReference.setCommandParameters(wcp);
		defaultTemplateServerCommandReference.setId(pluginDescriptor.getId());
		defaultTemplateServerCommandReference.setName(pluginDescriptor.getName());

		ThinPluginVersion tpv = pluginDescriptor.getVersion();
		// The empty string makes this string concatenation rather than numeric addition, so
		// version 1.2.3 becomes "123" and is parsed to 123.0; a part that is not numeric makes the
		// Double constructor throw NumberFormatException.
		String versionNumberString = tpv.getMajor() + "" + tpv.getMinor() + tpv.getRev();
		Double versionNumber = new Double(versionNumberString);
		defaultTemplateServerCommandReference.setVersion(versionNumber);

		InstalledTemplateCommand installedTemplateCommand = new InstalledTemplateCommand(defaultTemplateId,
				defaultTemplateServerCommandReference);
		// The command is enabled as soon as it is built, so a newly installed workflow is active
		// without a further step.
		installedTemplateCommand.setEnabled(true);

		return installedTemplateCommand;
	}

	/**
	 * Create a plugin descriptor as it will be found in the configuration of the
	 * server.
	 *
	 * @param workflowProps
	 * @param pluginIconFile
	 * @param tempDir
	 * @return
	 * @throws ServiceException
	 */
	private ThinPluginDescriptor createPluginDescriptor(Properties workflowProps, File pluginIconFile, File tempDir)
			throws ServiceException {

		ProcessService ps = ProcessService.getInstance();
		try {
			InstallableDescriptor BD = new InstallableDescriptor(workflowProps, tempDir.getPath(),
					BasicDescriptor.INSTALLABLE_TYPES.DYNAMIC_PLUGIN);

			ThinPluginDescriptor retval;
			// There are four cases: no icon file, an icon that is too large, a readable icon and
			// an unreadable one; all but the readable case fall back to a descriptor without an
			// icon that is classified as a workflow plugin.
			if (pluginIconFile == null) {
				retval = ps.createFrom(BD, ThinPluginClassification.WORKFLOW_PLUGIN);
			} else {

				long pluginIconFileSize = pluginIconFile.length();
				// The limit is in kilobytes and is multiplied by 1024 to compare with the length
				// in bytes; with a limit of 64, for example, a 65536-byte file is accepted and a
				// 65537-byte file is dropped with a warning.
				if (pluginIconFileSize > (ThinPluginDescripterBinaryIcon.IMAGE_SIZE_LIMIT_KB * 1024)) {
					retval = ps.createFrom(BD, ThinPluginClassification.WORKFLOW_PLUGIN);
					Logger.getLogger(getClass().getPackage().getName()).log(Level.WARNING,
							messages[5] + pluginIconFile.getName() + messages[1] + pluginIconFileSize
									+ messages[2]);
				} else {
					try {
						// The icon bytes are kept as Base64 text built with the icon class's
						// string encoding; this overload of createFrom takes the icon text and
						// file name but no classification argument.
						byte[] base64EncodedIcon = Base64.encodeBase64(FileUtils.readFileToByteArray(pluginIconFile));
						retval = ps.createFrom(BD,
								new String(base64EncodedIcon, ThinPluginDescripterBinaryIcon.IMAGE_STRING_ENCODING),
								pluginIconFile.getName());
					} catch (IOException ioe) {
						// A read failure does not stop the install; the descriptor is built
						// without the icon and the exception is logged with the warning.
						retval = ps.createFrom(BD, ThinPluginClassification.WORKFLOW_PLUGIN);
						Logger.getLogger(getClass().getPackage().getName()).log(Level.WARNING,
								messages[4] + pluginIconFile.getName() + messages[0],
								ioe);
					}
				}

			}
			return retval;
		} catch (Exception e) {
			// Any exception in this method, runtime ones from createFrom included, is wrapped in a
			// plugin management error with a fixed message.
			throw new PluginManagementException(e, messages[3]);
		}
	}

	/**
	 * Delete the plugin associated with the plugin descriptor id.
	 *
	 * @param pluginDeskriptorId
	 * @param aSession
	 */
	public void unInstallWorkflowPlugin(String pluginDeskriptorId, CLCServerApplicationSession aSession)
			throws ServiceException {

		// fetch configuration
		WorkflowConfiguration wc = (WorkflowConfiguration) ServerConfigurationHelper
				.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_WORKFLOW);

		// and the list of plugins
		List<InstalledWorkflowPlugin> installedWorkflowPlugins = wc.getInstalledWorkflowPlugins();

		// find the one that matches the id
		InstalledWorkflowPlugin iwp = null;
		// Only the first plugin whose id matches is removed; the configuration is saved only when
		// a match was found, since a missing id throws first.
		for (InstalledWorkflowPlugin installedWorkflowPlugin : installedWorkflowPlugins) {
			ThinPluginDescriptor tpd = installedWorkflowPlugin.getWorkflowPluginDescriptor();
			if (tpd.getId().equals(pluginDeskriptorId)) {
				iwp = installedWorkflowPlugin;
				break;
			}
		}

		// delete
		if (iwp == null)
			throw new PluginManagementException(messages[9] + pluginDeskriptorId + messages[10]);
		else
			installedWorkflowPlugins.remove(iwp);

		// and update
		ServerConfigurationHelper.setServerConfiguration(wc, aSession);

	}

	/**
	 * Return all installed workflows.
	 *
	 * @return a list of installed InstalledWorkflowPlugins
	 * @throws ServiceException
	 */
	public List<InstalledWorkflowPlugin> listInstalledWorkflows() throws ServiceException {

		WorkflowConfiguration wc = (WorkflowConfiguration) ServerConfigurationHelper
				.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_WORKFLOW);

		// No qualification happens here; the overload that takes a session adds a dependency
		// report on top of this list.
		return wc.getInstalledWorkflowPlugins();

	}

	/**
	 *
	 * @param aSession
	 * @return
	 * @throws ServiceException
	 */
	public InstalledWorkflows listInstalledWorkflows(CLCServerApplicationSession aSession) throws ServiceException {

		InstalledWorkflows iwpl = new InstalledWorkflows();
		List<InstalledWorkflowPlugin> installedWorkflows = listInstalledWorkflows();
		iwpl.setInstalledWorkflowPlugins(installedWorkflows);

		// Every installed command is qualified to build the report, so the cost grows with the
		// number of installed workflows.
		WorkflowDependenciesReport buildDependenciesReport = buildDependenciesReport(aSession, installedWorkflows);
		iwpl.setDependenciesReport(buildDependenciesReport);

		return iwpl;
	}

	/**
	 * Install a workflow, including qualification.
	 *
	 * @param aSession
	 * @param installedWorkflowPlugin
	 * @return return an instance of a QualificationReport containing the installed
	 *         command
	 * @throws ServiceException
	 */
	public QualificationReportWorkflow installWorkflow(CLCServerApplicationSession aSession,
			InstalledWorkflowPlugin installedWorkflowPlugin) throws ServiceException {

		InstalledTemplateCommand itc = installedWorkflowPlugin.getInstalledWorkflowCommand();

		// Registration, with its duplicate-id check and configuration save, comes before
		// qualification, so a plugin whose qualification fails still stays installed.
		registerWorkflowPlugin(installedWorkflowPlugin.getWorkflowPluginDescriptor(), itc, aSession);

		return qualifyInstalledCommand(itc, aSession);

	}

	/**
	 *
	 * @param pluginDeskriptorId
	 * @param installedTemplateCommand
	 * @param aSession
	 */
	public QualificationReportWorkflow updateWorkflowPlugin(String pluginDeskriptorId,
			InstalledTemplateCommand installedTemplateCommand, CLCServerApplicationSession aSession)
			throws ServiceException {
		// fetch configuration
		WorkflowConfiguration wc = (WorkflowConfiguration) ServerConfigurationHelper
				.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_WORKFLOW);

		// and the list of plugins
		List<InstalledWorkflowPlugin> installedWorkflowPlugins = wc.getInstalledWorkflowPlugins();

		// find the one that matches the id
		InstalledWorkflowPlugin iwp = null;
		for (InstalledWorkflowPlugin installedWorkflowPlugin : installedWorkflowPlugins) {
			ThinPluginDescriptor tpd = installedWorkflowPlugin.getWorkflowPluginDescriptor();
			if (tpd.getId().equals(pluginDeskriptorId)) {
				iwp = installedWorkflowPlugin;
				break;
			}
		}

		// An unknown id is an error here, unlike in registration where a known id is the error;
		// only the command is replaced, and the stored descriptor is kept.
		if (iwp == null)
			throw new PluginManagementException(messages[7] + installedTemplateCommand.getNewTemplateCommand().getName()
					+ messages[6] + pluginDeskriptorId + messages[8]);

		// update
		iwp.setInstalledWorkflowCommand(installedTemplateCommand);

		// and update configuration
		ServerConfigurationHelper.setServerConfiguration(wc, aSession);

		// Qualification runs after the save, so the report describes the stored command but cannot
		// block the update.
		return qualifyInstalledCommand(installedTemplateCommand, aSession);

	}

	/**
	 *
	 * @param aSession
	 * @param installedWorkflows
	 * @return
	 * @throws ServiceException
	 */
	private WorkflowDependenciesReport buildDependenciesReport(CLCServerApplicationSession aSession,
			List<InstalledWorkflowPlugin> installedWorkflows) throws ServiceException {

		WorkflowDependenciesReport retval = new WorkflowDependenciesReport();

		for (InstalledWorkflowPlugin installedWorkflowPlugin : installedWorkflows) {

			InstalledTemplateCommand itc = installedWorkflowPlugin.getInstalledWorkflowCommand();
			QualificationReportWorkflow qualifyInstalledCommand = qualifyInstalledCommand(itc, aSession);
			// Report entries are keyed by descriptor id; if two installed plugins shared an id,
			// the later one's report would replace the earlier one.
			retval.getWorkflowDependenciezReport()
					.put(installedWorkflowPlugin.getWorkflowPluginDescriptor().getId(), qualifyInstalledCommand);
		}

		return retval;
	}

	/**
	 *
	 * @param itc
	 * @param aSession
	 * @return
	 */
	private QualificationReportWorkflow qualifyInstalledCommand(InstalledTemplateCommand itc,
			CLCServerApplicationSession aSession) {
		// The new template command held by the installed command is what gets qualified, not the
		// default template it was made from.
		return qualifyCommandReference(itc.getNewTemplateCommand(), aSession);
	}

	/**
	 *
	 * @param newTemplateCommand
	 * @param aSession
	 * @return
	 */
	private QualificationReportWorkflow qualifyCommandReference(ServerCommandReference newTemplateCommand,
			CLCServerApplicationSession aSession) {
		ServerCommandManagerImpl scmi = ServerCommandManagerImpl.getInstance();
		QualificationReport report = scmi.qualify(aSession, newTemplateCommand);

		// A report of the workflow subtype is returned unchanged; a plain report is copied into a
		// new workflow report, and only the four fields set below carry over.
		if (report instanceof QualificationReportWorkflow) {
			return (QualificationReportWorkflow) report;
		} else {
			QualificationReportWorkflow qrw = new QualificationReportWorkflow();
			qrw.setNonExecutionQualificationExplanation(report.getNonExecutionQualificationExplanation());
			qrw.setExecutionQualification(report.getExecutionQualification());
			qrw.setQualificationEvaluationException(report.getQualificationEvaluationException());
			qrw.setQualifiedCommand(report.getQualifiedCommand());
			return qrw;
		}

	}

	// error message fragments, stored encoded
	private static final String[] messages;
	static {
		// Each entry is decoded once at class load, and its position in this array is the index
		// that the message lookups above use.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
		messages = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
			messages[i] = decode(encoded[i]);
	}

	/**
	 * XORs every character with a key that repeats every five characters.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mod = i % 5;
			// Each character is XORed with one of five key values picked by its position modulo
			// five; because XOR undoes itself, applying the same step twice gives back the input.
			chars[i] = (char) (chars[i] ^ (mod == 0 ? 106 : mod == 1 ? 92 : mod == 2 ? 84 : mod == 3 ? 13 : 34));
		}
		// Interning returns the pooled instance for equal strings, so fragments with the same text
		// share one object.
		return new String(chars).intern();
	}

}
