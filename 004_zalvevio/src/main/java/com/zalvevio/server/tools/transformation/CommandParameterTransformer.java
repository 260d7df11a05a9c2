/*
 * Rewrites a command's parameters before it runs so that data arriving as SOAP attachments is
 * written as files into a command home directory, then rewrites its output afterwards so that
 * exported files travel back as attachments. preProcessForAttachments picks a branch by parameter
 * type. Export destinations left empty are pointed at the command home and the instance flag
 * destinationContainsExportedFiles is set. Attached URL parameters and binary data are stored as
 * local files through one shared SoapAttachmentHandler. Workflow elements are handled by
 * recursion. postProsessForAttachments acts only when that flag is set, so the same instance must
 * pre-process a command before it post-processes that command's output.
 */
package com.zalvevio.server.tools.transformation;

import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcServerFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectory;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.ServerCommandExportAlgoReference;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrl;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.zalvevio.client.thin.model.command.clexe.master.CommandLineExecuterMasterParameters;
import com.zalvevio.client.thin.model.command.clexe.types.TypeBinaryObject;
import com.zalvevio.client.thin.model.command.clexe.types.UserClArg;
import com.zalvevio.client.thin.model.command.exporter.ServerExporterOutput;
import com.zalvevio.client.thin.model.command.exporter.ServerExporterParameters;
import com.zalvevio.client.thin.model.command.importer.ServerImporterParameters;
import com.zalvevio.client.thin.model.command.plugin.ServerPluginManagementParameters;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.model.ClcUrlParameterWithAttachment;
import com.zalvevio.server.model.SOAPBinaryData;
import com.zalvevio.server.tools.SoapAttachmentHandler;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

public class CommandParameterTransformer {
	/**
	 * Shared by every instance of the transformer and created on first use by
	 * getAttachmentHandler.
	 */
	private static SoapAttachmentHandler attachmentHandler = null;

	/**
	 * Set only during pre-processing, when an empty export destination is redirected to the
	 * command home. Nothing here resets it, so once true it stays true for the life of the
	 * instance. postProsessForAttachments checks it before wrapping any output file.
	 */
	private boolean destinationContainsExportedFiles = false;

	/**
	 * The DataHandlers collected on the way go into a fresh list that is then dropped. Callers
	 * that need them must use the three-argument form.
	 */
	public void preProcessForAttachments(ServerCommandReference command, File commandHome) throws ServiceException, IOException {
		preProcessForAttachments(command, new ArrayList<DataHandler>(), commandHome);
	}

	/**
	 * Prepare command parameters for transportation. Data attached to the command parameters in the form of
	 * {@link ClcUrlParameterWithAttachment} and {@link SOAPBinaryData} is stored as local files in the command home and
	 * the parameters are replaced with ones pointing at those files.
	 * 
	 * @param command
	 * @param attachments
	 *            receives the DataHandlers of the attachments that were replaced
	 * @param commandHome
	 *            the directory the attached files are stored in
	 * @throws ServiceException
	 */
	public void preProcessForAttachments(ServerCommandReference command, List<DataHandler> attachments, File commandHome) throws ServiceException, IOException {
		final ServerCommandParameters parameters = command.getCommandParameters();
		final String commandName = command.getName();

		// Add command specific attachments
		if (command instanceof ServerCommandExportAlgoReference) { // ServerCommandAlgoParameters
			// The cast relies on export algo references carrying algo parameters, as the comment
			// on the line above notes.
			ServerCommandAlgoParameters algoParameters = (ServerCommandAlgoParameters) parameters;
			for (AlgoParameterBean param : algoParameters.getAlgoBeanParameters().values()) {
				if (param.getOption().equals("outputdst")) {
					List<ClcUrlParameter> values = param.getValues();
					if (values == null) {
						values = new ArrayList<ClcUrlParameter>();
						param.setValues(values);
					}

					// Only an empty destination is replaced. A destination the caller supplied is
					// kept and the flag stays false, so output then stays where the caller asked.
					// After the first empty outputdst is filled, the loop stops.
					if (values.isEmpty()) {

						// Setup ClcUrlParameter pointing at the command home
						ClcUrlParameter realDestination = new ClcUrlParameter();
						realDestination.setResourceName(commandHome.getName());
						// The command home's canonical path is turned into a server file URL, so
						// the export writes into the directory that post-processing later reads
						// from.
						realDestination.setClcUrl(ClcUrlFactory.getServerFileUrl(commandHome.getCanonicalPath()).toString());

						values.add(realDestination);
						destinationContainsExportedFiles = true;
						break;
					}
				}
			}
		}
		// This is a separate if, not an else-if of the block above. An export algo command
		// therefore also passes through the chain below and reaches the
		// ServerCommandAlgoParameters branch, where its URL values are localized.
		if (parameters instanceof ServerExporterParameters) {
			ServerExporterParameters exporterParameters = (ServerExporterParameters) parameters;

			ClcUrlParameter overridingExportDestinationDir = exporterParameters.getOverridingExportDestinationDir();
			// A null parameter, a null URL or a zero-length URL all count as unset.
			// hasExpectedOutboundAttachments uses the same test, so the two methods agree on when
			// files will come back.
			if (overridingExportDestinationDir == null || overridingExportDestinationDir.getClcUrl() == null || overridingExportDestinationDir.getClcUrl().length() == 0) {
				ClcUrlParameter realDestination = new ClcUrlParameter();
				realDestination.setResourceName(commandHome.getName());
				realDestination.setClcUrl(ClcUrlFactory.getServerFileUrl(commandHome.getCanonicalPath()).toString());
				exporterParameters.setOverridingExportDestinationDir(realDestination);
				destinationContainsExportedFiles = true;
			}
		} else if (parameters instanceof CommandLineExecuterMasterParameters) {
			// CommandLineExecuter
			CommandLineExecuterParameters realParameters = ((CommandLineExecuterMasterParameters) parameters).getCommandLineExecuterParameters();
			// The shared work directory defaults to the command home only when the user has not
			// chosen one.
			if (realParameters.getUserSetSharedWorkDir() == null) {
				SafeFileDirectory workDir = new SafeFileDirectory();
				workDir.setConfiguredSafeDirectoryPath(commandHome.getCanonicalPath());
				realParameters.setUserSetSharedWorkDir(workDir);
			}
			// Binary arguments are replaced in place on the argument objects. The list itself is
			// not rebuilt.
			for (UserClArg userArg : realParameters.getUserArguments()) {
				if (userArg instanceof TypeBinaryObject) {
					attachBinaryObject(commandHome, (TypeBinaryObject) userArg);
				}
			}
		} else if (parameters instanceof ServerImporterParameters) {
			ServerImporterParameters importerParam = (ServerImporterParameters) parameters;
			List<ClcUrlParameter> filesToImport = importerParam.getFilesToImport();
			if (filesToImport != null) {
				// A null list is left alone. Otherwise the list is replaced by a new one in which
				// attachment entries point at local files. This branch does not add anything to
				// attachments.
				importerParam.setFilesToImport(toLocalUrlParameters(commandHome, filesToImport, commandName));
			}
		} else if (parameters instanceof ServerCommandAlgoParameters) {
			for (AlgoParameterBean param : ((ServerCommandAlgoParameters) parameters).getAlgoBeanParameters().values()) {
				if (param.getValueType() instanceof ValueTypeClcUrl) {
					List<ClcUrlParameter> values = param.getValues();
					if (values != null) {
						// toLocalUrlParameters keeps both order and size, so index i of values and
						// index i of newClcUrls describe the same entry. collectAttachments
						// depends on this.
						List<ClcUrlParameter> newClcUrls = toLocalUrlParameters(commandHome, values, commandName);
						param.setValues(newClcUrls);
						collectAttachments(values, newClcUrls, attachments);
					}
				}
			}
		} else if (parameters instanceof ServerPluginManagementParameters) {
			ServerPluginManagementParameters pluginParameters = (ServerPluginManagementParameters) parameters;
			// SOAP binary data becomes a reference to a local file. Any other value, including
			// null, is set back unchanged.
			pluginParameters.setCpaFileToInstall(resolveBinaryData(commandHome, pluginParameters.getCpaFileToInstall()));
		} else if (parameters instanceof WorkflowCommandParameters) {
			// Nested commands share the same attachments list and command home, so their files
			// land in one directory. A nested export can set the flag for the whole workflow.
			preProcessWorkflowElements(parameters, attachments, commandHome);
		}
	}

	private void attachBinaryObject(File commandHome, TypeBinaryObject userArg) throws ServiceException, IOException {
		// resolveBinaryData returns its input when that input is not SOAP data, so val is null
		// only when the argument's value was already null.
		ThinBinaryData val = resolveBinaryData(commandHome, userArg.getValue());
		if (val != null) {
			userArg.setValue(val);
		}
	}

	private ThinBinaryData resolveBinaryData(File commandHome, ThinBinaryData data) throws ServiceException, IOException {
		if (data instanceof SOAPBinaryData) {
			SOAPBinaryData soapBinaryData = (SOAPBinaryData) data;
			// Only the first local file is used. If the handler returns null or an empty list, the
			// original SOAP data is returned as it was.
			List<File> localFiles = getAttachmentHandler().getasLocalFilesWithRightNames(commandHome, soapBinaryData);
			if (localFiles != null && localFiles.size() > 0) {
				File dataFile = localFiles.get(0);
				ThinBinaryData binaryData = new ThinBinaryData();
				String canonicalPath = dataFile.getCanonicalPath();
				binaryData.setDataName(dataFile.getName());
				binaryData.setLocalFilePath(canonicalPath);
				return binaryData;
			}
		}
		return data;
	}

	/**
	 * Workflow-only entry point. It skips the per-type handling of the top-level parameters and
	 * only pre-processes the commands nested in external workflow elements. Other command types
	 * are left untouched.
	 */
	public void preProcessWorkflowForAttachments(ServerCommandReference command, List<DataHandler> attachments, File commandHome) throws ServiceException, IOException {
		final ServerCommandParameters parameters = command.getCommandParameters();
		if (parameters instanceof WorkflowCommandParameters) {
			preProcessWorkflowElements(parameters, attachments, commandHome);
		}
	}

	private void preProcessWorkflowElements(final ServerCommandParameters parameters, List<DataHandler> attachments, File commandHome) throws ServiceException, IOException {
		for (WorkflowElementBean elm : ((WorkflowCommandParameters) parameters).getWorkflowBean().getWorkflowElements()) {
			WorkflowElementBeanParameter workflowParameters = elm.getParameters();
			// Only external elements carry their own command reference. Any other element is
			// skipped.
			if (workflowParameters instanceof WorkflowElementBeanParameterExternal) {
				preProcessForAttachments(((WorkflowElementBeanParameterExternal) workflowParameters).getWorkflowCommandReference(), attachments, commandHome);
			}
		}
	}

	private void collectAttachments(List<ClcUrlParameter> orgClcUrls, List<ClcUrlParameter> newClcUrls, List<DataHandler> attachments) {
		// Math.min bounds the loop to the shorter list. With lists from toLocalUrlParameters both
		// lengths are equal anyway.
		for (int i = 0; i < Math.min(newClcUrls.size(), orgClcUrls.size()); i++) {
			ClcUrlParameter orgCu = orgClcUrls.get(i);
			ClcUrlParameter newCu = newClcUrls.get(i);
			if (orgCu instanceof ClcUrlParameterWithAttachment) {
				// The identity check works because toLocalUrlParameters passes plain parameters
				// through as the same object but replaces converted ones with new objects. For
				// example, original [A, B-with-attachment] and new [A, B'] skip index 0 because A
				// is not an attachment; at index 1, B differs from B', so B's DataHandler is
				// added.
				if (orgCu != newCu) {
					ClcUrlParameterWithAttachment attachedCu = (ClcUrlParameterWithAttachment) orgCu;
					attachments.add(attachedCu.dataHandler);
				}
			}
		}
	}

	/**
	 * get the file(s) send in connection with an ServerExporterOutput. We assume that exported files is only one file!!
	 * The file urls of the output are replaced with parameters carrying the files as attachments.
	 * 
	 * @param commandOutput
	 *            The ServerExporterOutput with the file url pointing at the exported file.
	 * @throws InvalidClcUrlException
	 * @throws MalformedURLException
	 */
	public void postProsessForAttachments(ServerCommandOutput commandOutput) throws InvalidClcUrlException, MalformedURLException {
		// Both branches require the flag. An output from a command whose destination the caller
		// supplied is returned as it is.
		if (commandOutput instanceof ServerExporterOutput && destinationContainsExportedFiles) {
			ServerExporterOutput exporterOutput = (ServerExporterOutput) commandOutput;
			String exportResult = exporterOutput.getExportedFile().getClcUrl();
			// An exported file without a URL leaves the output unchanged.
			if (exportResult == null) {
				return;
			}
			// The cast expects the exported URL to parse as a file URL. Its resource string is
			// then used directly as a local path.
			ClcFileUrl exportedFile = (ClcFileUrl) ClcUrlFactory.createClcUrl(exportResult);
			String fileName = (String) exportedFile.getResource();
			File returnFile = new File(fileName);
			ClcUrlParameterWithAttachment namedFileToSend = new ClcUrlParameterWithAttachment();
			// FileDataSource reads the file only when the attachment's stream is opened, so the
			// exported file must still exist when the response is sent.
			namedFileToSend.dataHandler = new DataHandler(new FileDataSource(returnFile));
			namedFileToSend.setResourceName(returnFile.getName());
			// The original URL is kept next to the attachment, so the receiver still sees where
			// the file was written.
			namedFileToSend.setClcUrl(exportedFile.toString());
			exporterOutput.setExportedFile(namedFileToSend);

		} else if (commandOutput instanceof ServerCommandAlgoOutput && destinationContainsExportedFiles) {
			ServerCommandAlgoOutput algoOutput = (ServerCommandAlgoOutput) commandOutput;
			List<ServerAlgoChannelOutput> serverAlgoOutputChannels = algoOutput.getServerAlgoOutputChannels();
			for (ServerAlgoChannelOutput serverAlgoChannelOutput : serverAlgoOutputChannels) {
				List<ClcUrlParameter> channelOutputObjectReferences = serverAlgoChannelOutput.getChannelOutputObjectReferences();
				// Each channel's list is rebuilt in the same order. Only file URLs are wrapped as
				// attachments; any other reference is copied across as the same object.
				List<ClcUrlParameter> newParameters = new ArrayList<ClcUrlParameter>(channelOutputObjectReferences.size());
				for (ClcUrlParameter oldParameter : channelOutputObjectReferences) {
					ClcUrl createClcUrl = ClcUrlFactory.createClcUrl(oldParameter.getClcUrl());
					if (createClcUrl instanceof ClcFileUrl) {
						ClcFileUrl exportedFile = (ClcFileUrl) createClcUrl;
						String fileName = (String) exportedFile.getResource();
						File returnFile = new File(fileName);
						ClcUrlParameterWithAttachment namedFileToSend = new ClcUrlParameterWithAttachment();
						namedFileToSend.dataHandler = new DataHandler(new FileDataSource(returnFile));
						namedFileToSend.setResourceName(returnFile.getName());
						namedFileToSend.setClcUrl(exportedFile.toString());
						newParameters.add(namedFileToSend);
					} else {
						newParameters.add(oldParameter);
					}
				}
				serverAlgoChannelOutput.setChannelOutputObjectReferences(newParameters);
			}
		}
	}

	private List<ClcUrlParameter> toLocalUrlParameters(File commandHome, List<ClcUrlParameter> clcUrlParameters, String commandName) throws ServiceException, IOException {
		List<ClcUrlParameter> newClcUrls = new ArrayList<ClcUrlParameter>();
		for (ClcUrlParameter parameter : clcUrlParameters) {
			// Only parameters that carry an attachment are materialized. All others are added to
			// the result unchanged.
			if (parameter instanceof ClcUrlParameterWithAttachment) {
				ClcUrlParameterWithAttachment paramWithAttachement = (ClcUrlParameterWithAttachment) parameter;
				if (paramWithAttachement.dataHandler == null) {
					// An attachment parameter without a DataHandler fails the whole call. The
					// message names the command so the bad entry can be found.
					throw new ServiceException("The ClcUrlParameterWithAttachment for the Command '" + commandName + "' was empty (dataHandler == null)");
				}

				List<File> newFiles = getAttachmentHandler().getasLocalFilesWithRightNames(commandHome, paramWithAttachement);
				// Only the first file the handler writes is used for the new URL.
				File newFile = newFiles.get(0);

				ClcServerFileUrl newClcUrl = ClcUrlFactory.getServerFileUrl(newFile.getCanonicalPath());

				ClcUrlParameter newParameter = new ClcUrlParameter();
				newParameter.setClcUrl(newClcUrl.toString());
				// The resource name comes from the original parameter, not from the name of the
				// written file.
				newParameter.setResourceName(parameter.getResourceName());
				newClcUrls.add(newParameter);
			} else {
				newClcUrls.add(parameter);
			}
		}
		return newClcUrls;
	}

	public boolean isDestinationContainsExportedFiles() {
		return destinationContainsExportedFiles;
	}

	/**
	 * Makes the same empty-destination test as preProcessForAttachments without changing anything.
	 * It returns true for an export algo command with an outputdst whose values are null or empty,
	 * or for exporter parameters with no destination URL. Here the two checks are an if/else-if,
	 * so an export algo command never reaches the exporter test.
	 */
	public static boolean hasExpectedOutboundAttachments(ServerCommandReference command) {
		final ServerCommandParameters parameters = command.getCommandParameters();

		if (command instanceof ServerCommandExportAlgoReference) { // ServerCommandAlgoParameters
			ServerCommandAlgoParameters algoParameters = (ServerCommandAlgoParameters) parameters;
			for (AlgoParameterBean param : algoParameters.getAlgoBeanParameters().values()) {
				if (param.getOption().equals("outputdst")) {
					List<ClcUrlParameter> values = param.getValues();
					// A null values list counts as empty, because pre-processing turns null into
					// an empty list and then fills it.
					if (values == null || values.isEmpty()) {
						return true;
					}
				}
			}
		} else if (parameters instanceof ServerExporterParameters) {
			ServerExporterParameters exporterParameters = (ServerExporterParameters) parameters;

			ClcUrlParameter overridingExportDestinationDir = exporterParameters.getOverridingExportDestinationDir();
			if (overridingExportDestinationDir == null || overridingExportDestinationDir.getClcUrl() == null || overridingExportDestinationDir.getClcUrl().length() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the shared handler on the first call, then returns that one instance every time
	 * after.
	 */
	private SoapAttachmentHandler getAttachmentHandler() {
		if (attachmentHandler == null) {
			attachmentHandler = new SoapAttachmentHandler();
		}
		return attachmentHandler;
	}
}
