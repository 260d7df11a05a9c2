/*
 * Receives multipart uploads over HTTP POST and routes each one to one of four actions: importing
 * a server configuration (or, failing that, an exported audit log), installing a workflow plugin,
 * installing a server plugin, or starting a model import process. doPost first checks the declared
 * content length, parses the form into an UpLoadFormItems holder, and hands it to executeUpload.
 * It then writes a plain text reply followed by any started process IDs wrapped in PostParameters
 * marker tags. Uploaded files are copied into a temporary directory by writeItemsToTempFiles; the
 * configuration and workflow paths remove that copy themselves, while the model import removes it
 * only when starting the process fails. Errors are written as text into the response body,
 * including a serialized form the client can parse.
 */
package com.zalvevio.server.servlet;

import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.clcurl.ClcServerFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcServerObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clientserver.services.serialization.BeanSerializer;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.client.thin.model.PostParameters;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.TemplateCommandManagerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.importer.ServerImportCommandReference;
import com.zalvevio.client.thin.model.command.importer.ServerImporterParameters;
import com.zalvevio.client.thin.model.command.plugin.ServerPluginManagementCommandReference;
import com.zalvevio.client.thin.model.command.plugin.ServerPluginManagementParameters;
import com.zalvevio.client.thin.model.exceptions.ReplacedCommandsException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.WrongFormatException;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.client.thin.model.executionenvironment.ServerGridExecutionEnvironment;
import com.zalvevio.client.thin.model.log.LogEntry;
import com.zalvevio.client.thin.model.log.LogQueryResult;
import com.zalvevio.client.thin.model.qualification.ServerCommandIdentifier;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.log.LogFactory;
import com.zalvevio.server.managers.SlaveNodeManagerImpl;
import com.zalvevio.server.managers.WorkflowInstallManager;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.ClcServerInVMDatahandler;
import com.zalvevio.server.model.ClcUrlParameterWithAttachment;
import com.zalvevio.server.model.SOAPBinaryData;
import com.zalvevio.server.model.command.template.TemplateCommandComparator;
import com.zalvevio.server.model.command.template.TemplateCommandDiff;
import com.zalvevio.server.services.AdminHelper;
import com.zalvevio.server.services.ModelService;
import com.zalvevio.server.services.ProcessService;
import com.zalvevio.server.services.UrlHelper;

import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * This is a basic servlet for uploading the files to the server.
 */
public class FileUploadServlet extends HttpServlet {

	private static final long serialVersionUID = -4790321614514589289L;

	/**
	 * Read with getHeader, which the servlet API treats as case-insensitive, so this mixed-case
	 * spelling still matches the standard Content-Length header.
	 */
	public static final String HTTP_FIELD_CONTENT_LENGTH = "Content-length";

	private final ModelService modelService;

	public FileUploadServlet() {
		super();
		modelService = ModelService.getInstance();
	}


	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		UpLoadFormItems formItems = null;
		List<String> processIDs = null;
		try {
			// The declared header is checked before the form is parsed, so an oversized request is
			// refused before its parts are read.
			checkContentLength(request);
			response.setContentType("text/html");
			formItems = parseUploadForm(request);
			processIDs = executeUpload(formItems, request);

			// The reply text depends on which file field was set, checked in this order: plugin
			// file, then configuration file, then model file.
			if (formItems.pluginInstallFile != null) {
				response.getWriter().write("Your file "
						+ formItems.pluginInstallFile.getName()
						+ " was successfully uploaded and is beeing processed.");
			} else if (formItems.serverConfigurationImportFile != null) {
				response.getWriter().write("Your file "
						+ formItems.serverConfigurationImportFile.getName()
						+ " was successfully imported.");
			} else {
				response.getWriter().write("Your file "
						+ formItems.modelImportFileItem.getName()
						+ " was successfully uploaded and is beeing processed.");
			}
			// The list is empty for configuration and workflow imports, so only the plugin and
			// model paths append IDs; each ID is wrapped in start and end tags so the client can
			// find it inside the text.
			for (String processID : processIDs) {
				response.getWriter().write(
						PostParameters.PROCESS_ID_PRESENT_START_TAG +
						processID + 
						PostParameters.PROCESS_ID_PRESENT_END_TAG);
			}
		} catch(Exception e) {
			String message =""; 
			if(e.getMessage() != null)
				message = e.getMessage();
			
			// ReplacedCommandsException signals a completed configuration import whose message
			// lists the replaced commands; a non-empty message is sent as the plain reply instead
			// of as an error, and the return still runs the finally block.
			if(e instanceof ReplacedCommandsException) {
				if(message.length() > 0) {
					response.getWriter().write(message);
					return;
				}
			}
			// The parseable serialized form is written first and then the readable error key line;
			// if serializing fails, only the readable line is written.
			try 
			{
				response.getWriter().write(createSerializedExceptionRepresentation(e));
				response.getWriter().write(ServiceException.ERROR_KEY_FOR_SERVLET_EXCEPTION_PRESENT + (e.getMessage() != null ? e.getMessage() : e.toString()));
			} 
			catch(Exception e2) 
			{
				response.getWriter().write(ServiceException.ERROR_KEY_FOR_SERVLET_EXCEPTION_PRESENT + (e.getMessage() != null ? e.getMessage() : e.toString()));					
			}
		} finally {
			// Runs on both the success and the error path: the request stream is closed, buffered
			// output is sent, and the writer is closed so the reply is complete.
			request.getInputStream().close();
			response.flushBuffer();
			response.getWriter().close();
		}
	}
	
	/**
	 * Creates a representation of the exception that can be parsed on the client as well.
	 * 
	 * @param e The exception
	 * @return The serialized exception
	 * @throws Exception
	 */
    public static String createSerializedExceptionRepresentation(Exception e) throws Exception {
    	// Both serializers use the same base implementation; the exception is first turned into a
    	// serializable form and then into a bean XML string, which is framed by begin and end
    	// markers so the client can cut it out of a mixed text reply.
    	BeanSerializer beanSerializer = new BeanSerializer(BaseImplementationProvider.getImplementation());
        ExceptionSerializer exceptionSerializer = new ExceptionSerializer( BaseImplementationProvider.getImplementation() );
        SerializedBeanXML exceptionSerializedBean = beanSerializer.createFrom(SerializedBeanXML.class, exceptionSerializer.createSerializableException(e) );
        return PostParameters.ERROR_KEY_EXCEPTION_SERIALIZED_BEGIN + exceptionSerializedBean.getStringValue() + PostParameters.ERROR_KEY_EXCEPTION_SERIALIZED_END;        
    }

	/**
	 * Executes the upload: imports a server configuration or workflow, installs a plugin
	 * or imports a model file, depending on the submitted form items.
	 *
	 * @param formItems Formitems to execute the command for
	 * @param request Servlet request
	 * @return The ids of the started processes
	 * @throws ServiceException
	 * @throws ReplacedCommandsException
	 * @throws InvalidClcUrlException
	 */
	private List<String> executeUpload(UpLoadFormItems formItems, HttpServletRequest request) throws ServiceException, ReplacedCommandsException, InvalidClcUrlException {
		List<String> processIDs = new ArrayList<String>();
		String processId = "";
		ServletContext servletContext = this.getServletConfig().getServletContext();
		// Resolves the caller's session from the session ID form field; its admin flag decides
		// below which actions are allowed.
		CLCServerApplicationSession session = AdminHelper.getSession(formItems.sessionID, request, servletContext);
		// Configuration and workflow imports need an admin session and start no process, so they
		// return an empty ID list.
		if (formItems.serverConfigurationImportFile != null) {
			if (session.isAdmin()) {
				if (ServerConfigurationModule.SUBSYSTEM_WORKFLOW.equals(formItems.importConfigurationType)) {
					installWorkflowPluginFromFile(formItems, servletContext, session);
				} else {
					importServerConfiguration(formItems, servletContext,
							session);
				}
				return processIDs;
			}
		}
		// Plugin install also requires admin; every other combination falls through to a model
		// import, which starts exactly one process.
		if (formItems.pluginInstallFile != null && session.isAdmin()) {
			return installPlugin(formItems, request, session, servletContext);
		} else {
			processId = importModelFile(formItems, session, request, servletContext);
			processIDs.add(processId);
			return processIDs;
		}
	}

	/**
	 * Copies the upload to a temporary file and installs it as a workflow plugin only if
	 * WorkflowInstallManager recognises the file; otherwise a ServiceException names the file.
	 */
	private static void installWorkflowPluginFromFile(UpLoadFormItems formItems,
					ServletContext servletContext, CLCServerApplicationSession session)
					throws ServiceException {
		DiskFileItem importFileItem = formItems.serverConfigurationImportFile;
		File f = writeItemsToTempFiles(importFileItem).get(0);
		try {
			WorkflowInstallManager wim = WorkflowInstallManager.getInstance();
			if (wim.isWorkflowPluginFile(f)) {
				wim.installWorkflowPlugin(f, session, servletContext);
			} else {
				throw new ServiceException("The file " + f.getName()
								+ " is not a workflow installer file.");
			}
		} finally {
			// The temporary copy and then its directory are removed whether or not installation
			// succeeded; File.delete on the directory only succeeds once it is empty.
			File tmpDir = f.getParentFile();
			f.delete();
			tmpDir.delete();
		}
	}

	/**
	 * Decodes the uploaded file as a server configuration, checks it against the module type the
	 * form asked for, and stores it; template command configurations are merged into the stored
	 * one instead of replacing it.
	 */
	private void importServerConfiguration(UpLoadFormItems formItems, ServletContext servletContext, CLCServerApplicationSession session) throws ServiceException, ReplacedCommandsException {
		DiskFileItem importFileItem = formItems.serverConfigurationImportFile;
		File f = writeItemsToTempFiles(importFileItem).get(0);
		try {
			Object decodedXML = ServerConfigurationHelper.readConvertExternalConfiguration(f);
			// A type mismatch throws WrongFormatException, which the broad catch below turns into
			// the audit log fallback.
			checkConfigurationType(decodedXML, formItems);
			if (decodedXML instanceof TemplateCommandManagerConfiguration) {
				TemplateCommandManagerConfiguration tcm = (TemplateCommandManagerConfiguration) decodedXML;
				// The current server copy of the same module is fetched so the imported commands
				// can be compared with it.
				TemplateCommandManagerConfiguration serverTcm = (TemplateCommandManagerConfiguration) ServerConfigurationHelper.getServerConfiguration(tcm
								.getModuleType());
				List<ServerCommandIdentifier> replacedCommands = replaceTemplateCommands(tcm, serverTcm, session);
				String replacedNames = describeCommandNames(replacedCommands);
				// A non-empty list of replaced names is reported through ReplacedCommandsException
				// even though the import succeeded; doPost turns that message into the success
				// reply.
				if (replacedNames.length() > 0) {
					throw new ReplacedCommandsException("The configuration file "
									+ importFileItem.getName()
									+ " was successfully imported.<br/>These existing commands were replaced: \""
									+ replacedNames + "\"");
				}
			} else {
				ServerConfigurationHelper.setServerConfiguration((ServerConfiguration) decodedXML, session);
			}
		} catch (ReplacedCommandsException e) {
			// Rethrown unchanged so the broad catch below does not send it into the fallback.
			throw e;
		} catch (Exception e) {
			// Any other failure retries the same file as an exported audit log; this runs before
			// the finally block, so the temporary file still exists when it is read.
			importDecodedXml(formItems, f);
			return;
		} finally {
			File tmpDir = f.getParentFile();
			f.delete();
			tmpDir.delete();
		}
	}

	/**
	 * Reads the file with XMLDecoder and, when it holds a LogQueryResult, adds each entry to the
	 * server log; any other decoded object, or a NoSuchElementException, gives the
	 * unsupported-format error for the form's expected type.
	 */
	private void importDecodedXml(UpLoadFormItems formItems, File f)
					throws ServiceException {
		XMLDecoder xmlDecoder = null;
		try {
			xmlDecoder = new XMLDecoder(new FileInputStream(f));
			Object decodedXML = xmlDecoder.readObject();
			if (decodedXML instanceof LogQueryResult) {
				LogQueryResult lqr = (LogQueryResult) decodedXML;
				List<LogEntry> entries = lqr.getLogEntries();
				for (LogEntry logEntry : entries) {
					LogFactory.addLog(logEntry);
				}
				// The count is the number of entries in the result, so a result with 12 entries
				// logs "Successfully imported 12 audit log entries via thin client".
				Logger.getLogger(getClass().getPackage().getName()).log(Level.INFO,
								"Successfully imported " + entries.size() + " audit log entries via thin client");
			} else {
				throwUnsupportedFormat(formItems);
			}
		} catch (IOException e) {
			// Read failures become WrongFormatException so the client sees a format error.
			e.printStackTrace();
			throw new WrongFormatException(e);
		} catch (NoSuchElementException e) {
			throwUnsupportedFormat(formItems);
		} finally {
			// Closing the decoder also closes the file stream it wraps.
			if (xmlDecoder != null) {
				xmlDecoder.close();
			}
		}
	}

	/**
	 * A null expected type means the form named no valid module, so any decoded object is
	 * accepted; otherwise the object must be a ServerConfiguration whose module type equals the
	 * expected one.
	 */
	private static void checkConfigurationType(Object decodedXML, UpLoadFormItems forms) throws ServiceException {
		ServerConfigurationModule expectedType = forms.importConfigurationType;
		if (expectedType == null) {
			return;
		}
		if (decodedXML instanceof ServerConfiguration) {
			ServerConfiguration c = (ServerConfiguration) decodedXML;
			if (c.getModuleType().equals(expectedType)) {
				return;
			}
		}
		throwUnsupportedFormat(forms);
	}

	/**
	 * Always throws; the message names the uploaded configuration file and, when a module type was
	 * requested, adds that type's description and usual file name.
	 */
	private static void throwUnsupportedFormat(UpLoadFormItems forms) throws WrongFormatException {
		ServerConfigurationModule expectedType;
		expectedType = forms.importConfigurationType;
		if (expectedType == null) {
			throw new WrongFormatException("The configuration file "
							+ forms.serverConfigurationImportFile.getName()
							+ " is not in a supported format.");
		} else {
			throw new WrongFormatException("The configuration file "
							+ forms.serverConfigurationImportFile.getName()
							+ " is not a \"" + expectedType.getConfigurationTypeDescription()
							+ "\" file. Typically a file of this type would be named \""
							+ expectedType.getConfigurationTypeFileName() + "\"");
		}
	}

	/**
	 * Merges imported template commands into the server configuration and returns identifiers of
	 * the commands that were replaced. Imported commands are first keyed by id; a later command
	 * with an id already seen is counted as replaced and dropped, so the first one wins and only
	 * unique ids go on to the diff.
	 */
	private static List<ServerCommandIdentifier> replaceTemplateCommands(
					TemplateCommandManagerConfiguration imported,
					TemplateCommandManagerConfiguration server,
					CLCServerApplicationSession session) throws ServiceException {
		List<ServerCommandIdentifier> replacedConfigurations = new ArrayList<ServerCommandIdentifier>();
		Map<String, InstalledTemplateCommand> newTemplateCommands = new HashMap<String, InstalledTemplateCommand>();
		List<InstalledTemplateCommand> imporetedCommands = imported.getInstalledTemplateCommands();
		for (InstalledTemplateCommand installedTemplateCommand : imporetedCommands) {
			ServerCommandReference newTemplateCommand = installedTemplateCommand.getNewTemplateCommand();
			String id = newTemplateCommand.getId();
			if (newTemplateCommands.containsKey(id)) {
				replacedConfigurations.add(new ServerCommandIdentifier(newTemplateCommand));
			} else {
				newTemplateCommands.put(id, installedTemplateCommand);
			}
		}
		// Remembers how many entries came from duplicate ids, so after the diff a larger size
		// shows that UPDATED entries were added.
		final int originalNReplaced = replacedConfigurations.size();

		// Diff the imported commands (one per id) against the server configuration;
		// created commands are added, updated ones replace the existing server commands.
		TemplateCommandManagerConfiguration dummyserverDiff = new TemplateCommandManagerConfiguration();
		dummyserverDiff.getInstalledTemplateCommands().addAll(newTemplateCommands.values());

		List<InstalledTemplateCommand> updatedTemplateCommands = new ArrayList<InstalledTemplateCommand>();
		List<TemplateCommandDiff> templateCommandDiffs = TemplateCommandComparator.createDiff(server, dummyserverDiff);
		for (TemplateCommandDiff templateCommandDiff : templateCommandDiffs) {
			// Only CREATED and UPDATED diffs are acted on; any other diff kind leaves the server
			// command as it is.
			switch (templateCommandDiff.getDif()) {
			case CREATED:
				updatedTemplateCommands.add(templateCommandDiff.getNewCommand());
				break;
			case UPDATED:
				InstalledTemplateCommand oldCommand = templateCommandDiff.getOldCommand();
				// The old command leaves the server list now; its replacement is appended later
				// together with the created ones.
				server.getInstalledTemplateCommands().remove(oldCommand);
				updatedTemplateCommands.add(templateCommandDiff.getNewCommand());
				replacedConfigurations.add(new ServerCommandIdentifier((oldCommand.getNewTemplateCommand())));
				break;
			default:
				continue;
			}
		}

		// True only when at least one UPDATED diff was seen; duplicate ids alone do not count.
		// Example: one duplicate and two updates give sizes 1 and then 3, so the store is written.
		boolean modifiedCommandStore = replacedConfigurations.size() != originalNReplaced;

		if (modifiedCommandStore) {
			// The configuration with the old commands removed is saved first, and the object
			// returned by the save is used for the rest of the merge.
			server = (TemplateCommandManagerConfiguration) ServerConfigurationHelper.setServerConfiguration(server, session);
		}

		// New and updated commands are then appended and the configuration saved again, so when
		// nothing was updated only this single save happens.
		server.getInstalledTemplateCommands().addAll(updatedTemplateCommands);

		ServerConfigurationHelper.setServerConfiguration(server, session);
		return replacedConfigurations;
	}

	/**
	 * Each name is placed in front of the earlier ones, so the list comes out reversed: A, B, C
	 * gives "C, B, A". No identifiers gives a string of length zero, which the caller treats as
	 * nothing replaced.
	 */
	private static String describeCommandNames(List<ServerCommandIdentifier> replacedCommands) {
		String names = "";
		String separator = "";
		for (ServerCommandIdentifier serverCommandIdentifier : replacedCommands) {
			names = serverCommandIdentifier.name + separator + names;
			separator = ", ";
		}
		return names;
	}

	/**
	 * Prepares the session's loaded import command and starts it, returning the process ID. The
	 * insertion point is built from the selected persistence model and tree item, and the input
	 * comes either from a server file URL sent in the form or from the uploaded file part.
	 */
	private static String importModelFile(UpLoadFormItems formItems, CLCServerApplicationSession clcServerApplicationSession, HttpServletRequest request, ServletContext servletContext) throws ServiceException, InvalidClcUrlException {
		ClcServerObjectUrl serverModelUrl = UrlHelper.createServerUrl(formItems.persistenceModelId, formItems.modelId, clcServerApplicationSession);
		String processId = "";
		ServerImportCommandReference importCommandRef = (ServerImportCommandReference) ProcessService.getInstance().getLoadedCommand(clcServerApplicationSession, "import");
		ServerImporterParameters importParameters = (ServerImporterParameters) importCommandRef.getCommandParameters();
		
		// For GRID, the execution environment is set to a grid environment whose preset name
		// matches the form; if several match, the last one wins, and if none match the parameters
		// keep their current environment.
		if(formItems.getImportEnvironment().equals("GRID"))
		{
			List<ServerExecutionEnvironment> executionEnvironments = ProcessService.getInstance().getExecutionEnvironments(clcServerApplicationSession);
			for(ServerExecutionEnvironment executionEnvironment : executionEnvironments)
			{
				if(executionEnvironment instanceof ServerGridExecutionEnvironment)
				{
					ServerGridExecutionEnvironment gridEnvironmnet = (ServerGridExecutionEnvironment)executionEnvironment;
					if(gridEnvironmnet.getGridPreset().getPresetName().equals(formItems.getImportGridPreset()))
						importParameters.setExecutionEnvironment(executionEnvironment);
				}
			}
		}
		importParameters.setInsertionPoint(new ClcUrlParameter(formItems.modelId, serverModelUrl.asString()));
		importParameters.setImportPluginClassKey(formItems.importPluginClassKey);
		// The list is handed to the parameters before it is filled, so later additions reach the
		// command through the same list object.
		List<ClcUrlParameter> importFiles = new ArrayList<ClcUrlParameter>();

		importParameters.setFilesToImport(importFiles);
		List<DataHandler> attachmentHandlers = new ArrayList<DataHandler>();
		// A server file URL skips the upload: the existing file is referenced by its URL, no
		// temporary copy is made and the attachment list stays empty.
		if (formItems.serverFileUrlForImport != null && formItems.serverFileUrlForImport.length() > 0) {
			ClcServerFileUrl url = (ClcServerFileUrl) ClcUrlFactory.createClcUrl(formItems.serverFileUrlForImport);
			ClcUrlParameter urlParam = new ClcUrlParameter();
			urlParam.setClcUrl(url.toString());
			urlParam.setResourceName(url.getResource());
			importFiles.add(urlParam);
			return ProcessService.getInstance().execute(request, clcServerApplicationSession, servletContext, importCommandRef, attachmentHandlers);
		}
		List<File> files = writeItemsToTempFiles(formItems.modelImportFileItem);
		try {
			File f = files.get(0);
			// On the master node the file is sent as a multipart attachment.
			boolean doMultipartForm = SlaveNodeManagerImpl.getInstance().getServerState().equals(ServerState.MASTER_NODE);
			ClcUrlParameterWithAttachment urlParam = new ClcUrlParameterWithAttachment();
			DataHandler dataHandler = null;
			// The resource name is the client's original file name, while the URL points at the
			// temporary copy.
			urlParam.setResourceName(formItems.modelImportFileItem.getName());
			ClcServerFileUrl url = ClcUrlFactory.getServerFileUrl(f.getAbsolutePath());
			urlParam.setClcUrl(url.toString());
			if (importParameters.getExecutionEnvironment() instanceof ServerGridExecutionEnvironment) {
				// Grid traffic always uses the file system, no multipart detour.
				urlParam.dataHandler = new ClcServerInVMDatahandler(f.toURI().toURL());
			} else {
				if (doMultipartForm) {
					dataHandler = new DataHandler(new FileDataSource(f));
					urlParam.dataHandler = dataHandler;
				} else {
					urlParam.dataHandler = new ClcServerInVMDatahandler(f.toURI().toURL());
				}
			}
			importFiles.add((urlParam));
			// Only the multipart DataHandler is added as an attachment; in-VM handlers built from
			// the file URL are not.
			if (dataHandler != null) {
				attachmentHandlers.add(dataHandler);
			}
			return ProcessService.getInstance().execute(request, clcServerApplicationSession, servletContext, importCommandRef, attachmentHandlers);
		} catch (ServiceException e) {
			// The temporary copy is removed only when starting the process fails; on success it is
			// left in place.
			deleteFiles(files);
			throw e;
		} catch (MalformedURLException e) {
			deleteFiles(files);
			throw new ServiceException(e);
		}
	}

	/**
	 * Deletes each file and then the parent directory of the first, so all files are expected to
	 * come from one writeItemsToTempFiles call; null or empty input does nothing.
	 */
	private static void deleteFiles(List<File> files) {
		if (files != null && files.size() > 0) {
			File tmpDir = files.get(0).getParentFile();
			for (File file : files) {
				file.delete();
			}
			tmpDir.delete();
		}
	}

	/**
	 * Copies the plugin file to a temporary location, describes it by its uploaded name and local
	 * path, and starts a plugin install process whose single ID is returned.
	 */
	private static List<String> installPlugin(UpLoadFormItems formItems, HttpServletRequest request, CLCServerApplicationSession session, ServletContext servletContext) throws ServiceException {
		ThinBinaryData binaryData = new ThinBinaryData();
		List<File> files = writeItemsToTempFiles(formItems.pluginInstallFile);
		File f = files.get(0);
		binaryData.setDataName(formItems.pluginInstallFile.getName());
		binaryData.setLocalFilePath(f.getAbsolutePath());
		SOAPBinaryData data = new SOAPBinaryData();
		data.dataHandler = new DataHandler(new FileDataSource(f));
		data.setDataName(f.getName());
		ServerPluginManagementCommandReference commandRef = createPluginInstallCommand(binaryData, session);
		List<String> processIDs = new ArrayList<String>();
		processIDs.add(ProcessService.getInstance().execute(request, session, servletContext, commandRef));
		return processIDs;
	}

	/**
	 * Fetches the session's loaded plugin_management command and sets its parameters in place to
	 * install the given file.
	 */
	private static ServerPluginManagementCommandReference createPluginInstallCommand(ThinBinaryData data, CLCServerApplicationSession session)
					throws ServiceException {
		ServerPluginManagementCommandReference commandRef = (ServerPluginManagementCommandReference) ProcessService.getInstance().getLoadedCommand(session,
						"plugin_management");
		ServerPluginManagementParameters commandParameters = (ServerPluginManagementParameters) commandRef.getCommandParameters();
		commandParameters.setOperation(ServerPluginManagementParameters.Operation.INSTALL_PLUGIN);
		commandParameters.setCpaFileToInstall(data);
		return commandRef;
	}

	/**
	 * Parses the multipart request into form items, each matched by field name; when a field
	 * repeats, the later item overwrites the earlier one, and names that match nothing are
	 * ignored.
	 */
	private UpLoadFormItems parseUploadForm(HttpServletRequest request) throws ServiceException {
		ServerMainConfiguration serverMainConfiguration = (ServerMainConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.MAIN_SYSTEM);
		long maxUploadSize = serverMainConfiguration.getMaxServletUploadSizeBytes();
		UpLoadFormItems upload = new UpLoadFormItems();
		DiskFileItemFactory fileItemFactory = new DiskFileItemFactory();
		ServletFileUpload servletFileUpload = new ServletFileUpload(fileItemFactory);
		// The per-file limit comes from the main server configuration, the same value
		// checkContentLength compares against the whole request.
		servletFileUpload.setFileSizeMax(maxUploadSize);
		List<DiskFileItem> items;
		try {
			items = (List<DiskFileItem>) (List) servletFileUpload.parseRequest(request);
		} catch (FileUploadException e) {
			// The size-limit case gets a user-facing message; every other parse error is wrapped
			// as it is.
			if (e instanceof FileUploadBase.FileSizeLimitExceededException) {
				throw new ServiceException(e, "The file you tried to upload exeeds the current file size limit.\r\n" + "You can ask your administrator to change this limit in the CLC Server thin client\r\n" + " under the /Admin/Main configuration/ tab.");
			}
			throw new ServiceException(e);
		}
		for (DiskFileItem item : items) {
			// Only the model file field also requires a file part; the server URL, plugin and
			// configuration fields are matched by name alone.
			if (!item.isFormField() && PostParameters.UPLOAD_FORM_ELEMENT_NAME_FILE.equals(item.getFieldName())) {
				upload.modelImportFileItem = item;
			} else if (PostParameters.UPLOAD_FORM_ELEMENT_SERVER_FILE_URL_FOR_IMPORT.equals(item.getFieldName())) {
				upload.serverFileUrlForImport = item.getString();
			} else if (PostParameters.IMPORT_SERVER_PLUGIN_FORM_ELEMEN_TNAME.equals(item.getFieldName())) {
				upload.pluginInstallFile = item;
			} else if (PostParameters.IMPORT_SERVER_CONFIGURATION_FILE.equals(item.getFieldName())) {
				upload.serverConfigurationImportFile = item;
			} else if (item.isFormField() && PostParameters.UPLOAD_FORM_ELEMENT_NAME_IMPORT_PLUGIN.equals(item.getFieldName())) {
				upload.importPluginClassKey = item.getString();
			} else if (item.isFormField() && "selectedTreeItem".equals(item.getFieldName())) {
				upload.modelId = item.getString();
			} else if (item.isFormField() && "selectedPersistenceModel".equals(item.getFieldName())) {
				upload.persistenceModelId = item.getString();
			} else if (item.isFormField() && PostParameters.SESSION_ID.equals(item.getFieldName())) {
				upload.sessionID = item.getString();
			} else if (item.isFormField() && PostParameters.IMPORT_SERVER_CONFIGURATION_MODULE_ENUM_NAME.equals(item.getFieldName())) {
				setImportConfigurationType(upload, item.getString());
			} else if (item.isFormField() && "UPLOAD_EXECUTION_ENVIRONMENT".equals(item.getFieldName())) {
				// Environment and grid preset are stored as given and read later by
				// importModelFile.
				upload.addImportEnvironment(item.getString());
			} else if (item.isFormField() && "UPLOAD_GRID_PRESET".equals(item.getFieldName())) {
				upload.addImportGridPreset(item.getString());
			}
		}

		// Validation runs after all fields are read because a server file URL makes an uploaded
		// file unnecessary.
		validateUploadFile(maxUploadSize, upload);

		return upload;
	}

	/**
	 * Matches the text exactly against enum constant names; an unknown name leaves the type null,
	 * which turns off the module type check.
	 */
	private static void setImportConfigurationType(UpLoadFormItems upload, String string) {
		ServerConfigurationModule[] values = ServerConfigurationModule.values();
		for (int i = 0; i < values.length; i++) {
			if (values[i].name().equals(string)) {
				upload.importConfigurationType = values[i];
				return;
			}
		}
	}

	/**
	 * Checks the first file found in the order model, plugin, configuration. Its size must lie
	 * between 1 and maxUploadSize bytes; for example, with a limit of 1000, sizes 0 and 1001 are
	 * rejected and 1000 is accepted.
	 */
	private static void validateUploadFile(long maxUploadSize, UpLoadFormItems upload) throws ServiceException {
		if (upload.serverFileUrlForImport != null && upload.serverFileUrlForImport.length() > 0) {
			return;
		}
		DiskFileItem fileField;
		fileField = upload.modelImportFileItem == null ? upload.pluginInstallFile : upload.modelImportFileItem;
		fileField = fileField == null ? upload.serverConfigurationImportFile : fileField;
		if (fileField == null) {
			throw new ServiceException("Sorry - we apparently did not receive any file.");
		}
		if (fileField.getSize() > maxUploadSize) {
			throw new ServiceException("Sorry, we do not accept files larger than  " + maxUploadSize + " bytes.");
		}
		if (fileField.getSize() == 0) {
			throw new ServiceException("Sorry, the file appears to be empty.");
		}
	}

	/**
	 * Holds the values pulled from one upload form; each field stays null when its form field was
	 * not sent.
	 */
	private static class UpLoadFormItems {
		public String modelId;
		public DiskFileItem pluginInstallFile;
		public DiskFileItem modelImportFileItem;
		public DiskFileItem serverConfigurationImportFile;
		public String importPluginClassKey;
		public String serverFileUrlForImport;
		public ServerConfigurationModule importConfigurationType;
		public String persistenceModelId;
		@SuppressWarnings("unused")
		public FileItem[] otherFormItems;
		public String sessionID;
		private String importEnvironment;
		private String importGridPreset;
		public void addImportGridPreset(String item) {
			importGridPreset = item;
		}
		public String getImportGridPreset() {
			return importGridPreset;
		}
		public void addImportEnvironment(String item) {
			importEnvironment = item;
		}
		public String getImportEnvironment() {
			return importEnvironment;
		}
	}

	/**
	 * Writes every item into one shared temporary directory under its stripped file name and
	 * returns the files in the same order; no items gives null, and any write failure becomes a
	 * ServiceException.
	 */
	private static List<File> writeItemsToTempFiles(DiskFileItem... diskFileItems) throws ServiceException {
		List<File> files = null;
		if (diskFileItems == null || diskFileItems.length <= 0) {
			return files;
		}
		try {
			files = new ArrayList<File>();
			File tempDirectory = FileUtil.getTempDir();
			// deleteOnExit acts only when the JVM exits, and on a directory only if it is empty by
			// then.
			tempDirectory.deleteOnExit();
			for (int i = 0; i < diskFileItems.length; i++) {
				String fileName = stripIllegalPathChars(diskFileItems[i].getName());
				File file = new File(tempDirectory, fileName);
				diskFileItems[i].write(file);
				files.add(file);
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}
		return files;
	}

	/**
	 * Keeps only the part after the last occurrence of each illegal character, applying the
	 * characters in array order; for example, if '/' is in the array, "a/b/x.zip" becomes "x.zip".
	 * Once the name is one character or shorter, the remaining characters are skipped.
	 */
	private static String stripIllegalPathChars(String filename) {
		char illegalCharacters[] = FileUtil.illegalFileNameCharacters;
		for (int i = 0; i < illegalCharacters.length; i++) {
			int index = filename.lastIndexOf(illegalCharacters[i]);
			if (index == -1 || filename.length() <= 1) {
				continue;
			}
			filename = filename.substring(index + 1, filename.length());
		}
		return filename;
	}

	/**
	 * Compares the declared request length with the configured maximum and throws the size-limit
	 * message when it is larger; with a limit of 1000, a header of 1001 is refused and 1000
	 * passes.
	 */
	private static void checkContentLength(HttpServletRequest request) throws ServiceException {
		String contentLengthHeader;
		try {
			contentLengthHeader = request.getHeader(HTTP_FIELD_CONTENT_LENGTH);
			long contentLength = Long.parseLong(contentLengthHeader);
			ServerMainConfiguration serverMainConfiguration = (ServerMainConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.MAIN_SYSTEM);
			long maxUploadSize = serverMainConfiguration.getMaxServletUploadSizeBytes();
			if (contentLength > maxUploadSize) {
				throw new ServiceException("The file you tried to upload exeeds the current file size limit.\r\n" + "You can ask your administrator to change this limit in the CLC Server thin client\r\n" + " under the /Admin/Main configuration/ tab.");
			}
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			// A missing or unparsable content length does not stop the upload.
		}
	}

}
