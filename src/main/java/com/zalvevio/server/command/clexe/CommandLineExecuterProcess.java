package com.zalvevio.server.command.clexe;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.TerminatedProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterOutput;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.zalvevio.client.thin.model.command.clexe.types.TypeBinaryObject;
import com.zalvevio.client.thin.model.command.clexe.types.TypeBoolean;
import com.zalvevio.client.thin.model.command.clexe.types.TypeBooleanCompound;
import com.zalvevio.client.thin.model.command.clexe.types.TypeCsvEnum;
import com.zalvevio.client.thin.model.command.clexe.types.TypeDouble;
import com.zalvevio.client.thin.model.command.clexe.types.TypeExportCommandOutput;
import com.zalvevio.client.thin.model.command.clexe.types.TypeImportCommandInput;
import com.zalvevio.client.thin.model.command.clexe.types.TypeInteger;
import com.zalvevio.client.thin.model.command.clexe.types.TypeSafeFile;
import com.zalvevio.client.thin.model.command.clexe.types.TypeString;
import com.zalvevio.client.thin.model.command.clexe.types.UserClArg;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.command.importer.ImportCommandQualifier;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.CleanupWhenProcessRemoved;
import com.zalvevio.server.model.SOAPBinaryData;
import com.zalvevio.server.model.command.UserContextProcess;
import com.zalvevio.server.tools.EmptyIcon;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.servlet.ServletContext;

import org.slf4j.Logger;

/**
 * Runs a configured external application. The command line of the parameters is split into
 * arguments, and each user parameter written as its id in braces ({id}) is replaced by the
 * parameter's value: text and numbers as they are, a boolean as true or false, a compound boolean
 * by its inner parameter when enabled (else nothing), server files by their paths, an uploaded
 * object by the file it is written to, and an output to import by the path of the file the
 * application is to write. The application runs in a work directory of its own (below the shared
 * work directory when one is set); standard output and error go to files there. The files of the
 * outputs to import, and standard output or error when an importer is set for them, are listed in
 * the {@link CommandLineExecuterOutput} for the import commands that follow.
 */
public class CommandLineExecuterProcess extends ClcProcess implements UserContextProcess {

	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, CommandLineExecuterProcess.class);

	/**
	 * Milliseconds between two checks whether the application ended or a stop was asked for.
	 */
	private static final long WAIT_INTERVAL = 500;

	private final CLCServerApplicationSession session;
	private final CommandLineExecuterParameters parameters;
	private final CLCServerProcessHolder processHolder;
	private final CommandLineExecuterCommand command;

	private volatile String statusDescription = "";
	private volatile boolean cancelled;
	private volatile Process externalProcess;
	private File workDirectory;
	/**
	 * The files left in the work directory for the imports that follow the run.
	 */
	private final Set<File> outputFiles = Collections.synchronizedSet(new HashSet<File>());

	public CommandLineExecuterProcess(CLCServerApplicationSession session, ServletContext servletContext, ApplicationContext applicationContext,
			CommandLineExecuterParameters parameters, CLCServerProcessHolder processHolder, CommandLineExecuterCommand command) {
		super(applicationContext, "CommandLineExecuterProcess(" + command.getName() + ")");
		this.session = session;
		this.parameters = parameters;
		this.processHolder = processHolder;
		this.command = command;
		setIcon(new EmptyIcon());
	}

	@Override
	public void run() {
		super.run();
		try {
			if (parameters.getExecuteAsContainerizedCommand() != null) {
				throw new ServiceException("The external application '" + getDescription() + "' is to run in a container, but this server has no containerization configured.");
			}
			workDirectory = createWorkDirectory();
			Map<String, UserClArg> userArguments = new HashMap<String, UserClArg>();
			for (UserClArg userArgument : parameters.getUserArguments()) {
				userArguments.put(userArgument.getId(), userArgument);
			}
			List<String> commandLine = buildCommandLine(userArguments, workDirectory);
			if (commandLine.isEmpty()) {
				throw new ServiceException("The external application '" + getDescription() + "' has no command line.");
			}

			File standardOut = getStreamFile(parameters.getStandardOutImporter(), "stdout", workDirectory);
			File standardError = getStreamFile(parameters.getStandardErrorImporter(), "stderr", workDirectory);
			ProcessBuilder builder = new ProcessBuilder(commandLine);
			builder.directory(workDirectory);
			if (parameters.getEnvironmentVariables() != null) {
				builder.environment().putAll(parameters.getEnvironmentVariables());
			}
			builder.redirectOutput(standardOut);
			builder.redirectError(standardError);

			statusDescription = "running " + commandLine.get(0);
			logger.info("Running external application '{}': {}", getDescription(), commandLine);
			int exitValue = waitFor(builder.start());
			if (cancelled) {
				statusDescription = "cancelled";
				return;
			}

			if (exitValue != 0) {
				throw new ServiceException("The external application '" + getDescription() + "' ended with exit code " + exitValue + readErrorText(standardError));
			}
			if (parameters.isStandardErrorCausesException() && standardError.length() > 0) {
				throw new ServiceException("The external application '" + getDescription() + "' wrote to standard error" + readErrorText(standardError));
			}

			Map<TypeImportCommandInput, ThinBinaryData> results = new HashMap<TypeImportCommandInput, ThinBinaryData>();
			for (UserClArg userArgument : parameters.getUserArguments()) {
				if (userArgument instanceof TypeImportCommandInput && isImported((TypeImportCommandInput) userArgument)) {
					File outputFile = getOutputFile((TypeImportCommandInput) userArgument, workDirectory);
					if (outputFile.isFile()) {
						results.put((TypeImportCommandInput) userArgument, createBinaryData(outputFile));
						outputFiles.add(outputFile);
					}
				}
			}
			addStandardStream(parameters.getStandardOutImporter(), standardOut, results, outputFiles);
			addStandardStream(parameters.getStandardErrorImporter(), standardError, results, outputFiles);
			ServerCommandOutput output = processHolder.getProcessOutput();
			if (output instanceof CommandLineExecuterOutput) {
				((CommandLineExecuterOutput) output).getOutputFiles().putAll(results);
			}

			statusDescription = "done";
		} catch (InterruptedException e) {
			statusDescription = "cancelled";
		} catch (Exception e) {
			logger.info("The external application '" + getDescription() + "' failed", e);
			processHolder.addException(e);
			statusDescription = "Error: " + e.getMessage();
		} finally {
			if (workDirectory != null) {
				deleteAllBut(workDirectory, outputFiles);
			}
			super.doStop();
		}
	}

	/**
	 * Waits for the application to end; a stop ends it.
	 *
	 * @return the exit value of the application
	 */
	private int waitFor(Process process) throws InterruptedException {
		externalProcess = process;
		try {
			while (!process.waitFor(WAIT_INTERVAL, TimeUnit.MILLISECONDS)) {
				if (cancelled) {
					process.destroy();
				}
			}
			return process.exitValue();
		} catch (InterruptedException e) {
			process.destroy();
			throw e;
		} finally {
			externalProcess = null;
		}
	}

	/**
	 * A directory of its own for this run, below the shared work directory when one is set, else
	 * below the temporary directory.
	 */
	private File createWorkDirectory() throws IOException {
		String sharedDirectory = parameters.getUserSetSharedWorkDir() == null ? null : parameters.getUserSetSharedWorkDir().getConfiguredSafeDirectoryPath();
		if (sharedDirectory != null && !sharedDirectory.isEmpty()) {
			return Files.createTempDirectory(new File(sharedDirectory).toPath(), "clexe").toFile();
		}
		return Files.createTempDirectory("clexe").toFile();
	}

	/**
	 * Splits the command into arguments and replaces the user parameters in each. An argument that
	 * is a single parameter and gives several values (several files) becomes one argument per
	 * value, and one that gives none is left out.
	 */
	private List<String> buildCommandLine(Map<String, UserClArg> userArguments, File workDirectory) throws Exception {
		List<String> commandLine = new ArrayList<String>();
		String commandText = parameters.getCommand() == null ? "" : parameters.getCommand().trim();
		if (commandText.isEmpty()) {
			return commandLine;
		}
		for (String token : CommandLineParser.splitString(commandText)) {
			Set<String> ids = parameters.parseForUserParams(token);
			if (ids.size() == 1) {
				String id = ids.iterator().next();
				UserClArg userArgument = userArguments.get(id);
				if (userArgument != null && token.equals("{" + id + "}")) {
					commandLine.addAll(valuesOf(userArgument, workDirectory));
					continue;
				}
			}
			String argument = token;
			for (String id : ids) {
				UserClArg userArgument = userArguments.get(id);
				if (userArgument != null) {
					argument = argument.replace("{" + id + "}", String.join(" ", valuesOf(userArgument, workDirectory)));
				}
			}
			commandLine.add(argument);
		}
		return commandLine;
	}

	private List<String> valuesOf(UserClArg userArgument, File workDirectory) throws Exception {
		if (userArgument instanceof TypeString) {
			return valueOf(((TypeString) userArgument).getValue());
		} else if (userArgument instanceof TypeInteger) {
			return valueOf(((TypeInteger) userArgument).getIntegerValue());
		} else if (userArgument instanceof TypeDouble) {
			return valueOf(((TypeDouble) userArgument).getDoubleValue());
		} else if (userArgument instanceof TypeCsvEnum) {
			return valueOf(((TypeCsvEnum) userArgument).getValue());
		} else if (userArgument instanceof TypeBoolean) {
			return valueOf(((TypeBoolean) userArgument).isEnabled());
		} else if (userArgument instanceof TypeBooleanCompound) {
			TypeBooleanCompound compound = (TypeBooleanCompound) userArgument;
			if (Boolean.TRUE.equals(compound.getEnabled()) && compound.getCompoundUserArg() != null) {
				return valuesOf(compound.getCompoundUserArg(), workDirectory);
			}
			return Collections.emptyList();
		} else if (userArgument instanceof TypeSafeFile) {
			List<String> paths = new ArrayList<String>();
			ImportCommandQualifier qualifier = new ImportCommandQualifier();
			for (ClcUrlParameter clcUrlParameter : ((TypeSafeFile) userArgument).getClcUrlParameters()) {
				File file = qualifier.getServerFileFrom(clcUrlParameter, session);
				if (file != null) {
					paths.add(file.getAbsolutePath());
				}
			}
			return paths;
		} else if (userArgument instanceof TypeBinaryObject) {
			ThinBinaryData value = ((TypeBinaryObject) userArgument).getValue();
			return value == null ? Collections.<String> emptyList() : valueOf(writeBinaryData(value, userArgument.getId(), workDirectory).getAbsolutePath());
		} else if (userArgument instanceof TypeImportCommandInput) {
			return valueOf(getOutputFile((TypeImportCommandInput) userArgument, workDirectory).getAbsolutePath());
		} else if (userArgument instanceof TypeExportCommandOutput) {
			throw new ServiceException("The parameter '" + userArgument.getId() + "' exports data for the external application; exporting is not available to external applications on this server.");
		}
		return Collections.emptyList();
	}

	private static List<String> valueOf(Object value) {
		if (value == null) {
			return Collections.emptyList();
		}
		return Collections.singletonList(String.valueOf(value));
	}

	/**
	 * The file an output to import is written to: its forced file name, else its id, in the work
	 * directory.
	 */
	private static File getOutputFile(TypeImportCommandInput output, File workDirectory) {
		String fileName = output.getForcedFileName();
		if (fileName == null || fileName.isEmpty()) {
			fileName = output.getId();
		}
		return new File(workDirectory, fileName);
	}

	/**
	 * Standard output or error goes to the file its importer names, else to the given name.
	 */
	private static File getStreamFile(TypeImportCommandInput importer, String defaultName, File workDirectory) {
		if (importer != null && importer.getForcedFileName() != null && !importer.getForcedFileName().isEmpty()) {
			return new File(workDirectory, importer.getForcedFileName());
		}
		return new File(workDirectory, defaultName);
	}

	/**
	 * An uploaded object is used where it is stored when that file exists, else its attachment is
	 * written into the work directory under its name.
	 */
	private static File writeBinaryData(ThinBinaryData data, String id, File workDirectory) throws IOException, ServiceException {
		if (data.getLocalFilePath() != null && new File(data.getLocalFilePath()).isFile()) {
			return new File(data.getLocalFilePath());
		}
		if (data instanceof SOAPBinaryData && ((SOAPBinaryData) data).dataHandler != null) {
			String name = data.getDataName() == null || data.getDataName().isEmpty() ? id : new File(data.getDataName()).getName();
			File file = new File(workDirectory, name);
			InputStream in = ((SOAPBinaryData) data).dataHandler.getInputStream();
			try {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
			return file;
		}
		throw new ServiceException("The data of the parameter '" + id + "' is not available on the server.");
	}

	/**
	 * The file as binary data: by its path where it is reachable, and as an attachment where the
	 * output is sent on to another server.
	 */
	private static ThinBinaryData createBinaryData(File file) {
		SOAPBinaryData data = new SOAPBinaryData();
		data.setDataName(file.getName());
		data.setLocalFilePath(file.getAbsolutePath());
		data.dataHandler = new DataHandler(new FileDataSource(file));
		return data;
	}

	private static void addStandardStream(TypeImportCommandInput importer, File file, Map<TypeImportCommandInput, ThinBinaryData> results, Set<File> outputFiles) {
		if (importer != null && isImported(importer) && file.isFile()) {
			results.put(importer, createBinaryData(file));
			outputFiles.add(file);
		}
	}

	/**
	 * Only outputs with an import plugin are imported after the run.
	 */
	private static boolean isImported(TypeImportCommandInput output) {
		return output.getImportPluginClassKey() != null && !output.getImportPluginClassKey().isEmpty();
	}

	private static String readErrorText(File standardError) {
		try {
			if (standardError.length() > 0) {
				return ": " + new String(Files.readAllBytes(standardError.toPath()), Charset.defaultCharset()).trim();
			}
		} catch (IOException e) {
			// the message goes without the text
		}
		return "";
	}

	/**
	 * Removes the work directory but the files that are still to be imported; their import removes
	 * them and the directory.
	 */
	private static void deleteAllBut(File directory, Set<File> keep) {
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteAllBut(file, keep);
				} else if (!keep.contains(file) && !file.delete()) {
					logger.warn("Could not delete file: " + file.getAbsolutePath());
				}
			}
		}
		if (keep.isEmpty() || !containsAny(directory, keep)) {
			directory.delete();
		}
	}

	private static boolean containsAny(File directory, Set<File> files) {
		for (File file : files) {
			if (file.getAbsolutePath().startsWith(directory.getAbsolutePath() + File.separator)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void doStop() {
		statusDescription = "cancelled";
		cancelProcess();
	}

	@Override
	public void doAbort() {
		statusDescription = "cancelled";
		cancelProcess();
	}

	@Override
	public void doStop(CLCServerApplicationSession appSession) {
		statusDescription = "cancelled by " + appSession.getUsername();
		cancelProcess();
	}

	private void cancelProcess() {
		cancelled = true;
		Process process = externalProcess;
		if (process != null) {
			process.destroy();
		}
		super.doStop();
	}

	@Override
	public void doSuspend(CLCServerApplicationSession appSession) {
		// an external application can't be suspended
	}

	@Override
	public void doResume(CLCServerApplicationSession appSession) {
		// an external application can't be suspended
	}

	@Override
	public String getDescription() {
		String description = parameters.getExtAppDescription();
		return description == null || description.isEmpty() ? command.getName() : description;
	}

	@Override
	public String getDescToolTip() {
		return null;
	}

	@Override
	public int getProgress() {
		return isDone() ? 100 : NOPROGRESS;
	}

	@Override
	public boolean isStoppable() {
		return true;
	}

	@Override
	public boolean isSuspendable() {
		return false;
	}

	@Override
	public String getStatusDescription() {
		return statusDescription;
	}

	@Override
	public void cleanup() {
	}

	@Override
	public TerminatedProcess createTerminatedProcess(ApplicationContext applicationContext) {
		TerminatedProcess process = outputFiles.isEmpty() ? super.createTerminatedProcess(applicationContext) : new OutputCleanupTerminatedProcess(this, applicationContext);
		if (process.getTerminatedReason() == null) {
			if (!processHolder.getExceptions().isEmpty()) {
				process.setTerminationReason(TerminationReason.ERROR_OCCURRED);
			} else if (cancelled) {
				process.setTerminationReason(TerminationReason.CANCELLED);
			} else {
				process.setTerminationReason(TerminationReason.FINISHED_NORMALLY);
			}
		}
		return process;
	}

	/**
	 * When the process is removed, this deletes the output files an import has not taken and the
	 * work directory.
	 */
	class OutputCleanupTerminatedProcess extends TerminatedProcess implements CleanupWhenProcessRemoved {
		OutputCleanupTerminatedProcess(ClcProcess process, ApplicationContext applicationContext) {
			super(process, applicationContext);
		}

		@Override
		public void processRemovedAfterThiscleanup() {
			synchronized (outputFiles) {
				for (File file : outputFiles) {
					file.delete();
				}
				outputFiles.clear();
			}
			if (workDirectory != null) {
				deleteAllBut(workDirectory, outputFiles);
			}
		}
	}
}
