/*
 * Registers workflow locations, scans each for workflow files and keeps one entry per unique id in
 * an insertion-ordered map, which lookups, installs, saves, renames and uninstalls read or change
 * under this object's lock. An install unpacks a .cpw into a temporary folder, copies it into a
 * fresh folder under the target, may import its bundled data, then reads the copied file back so
 * the kept entry matches the disk. Listeners are called after the map has changed and outside the
 * lock. Validation checks the workflow's API version, its tools and, where a validation facade
 * exists, its parameters.
 */
package com.zalvevio.progene.workflow.manager;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.framework.PolicyDenialException;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.framework.installables.BasicDescriptor;
import com.zalvevio.api.base.framework.installables.Downloadable;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.misc.ExplainedBoolean;
import com.zalvevio.api.base.misc.TaskMonitor;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.workflow.InstallableWorkflow;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.framework.Policy;
import com.zalvevio.api.clc.migration.WorkflowMigration;
import com.zalvevio.api.clc.workflow.WorkflowParameterValidation;
import com.zalvevio.api.clc.workflow.WorkflowParameterValidationFacade;
import com.zalvevio.api.clc.workflow.util.ReferencedParameterBending;
import com.zalvevio.api.clc.workflow.util.WorkbenchReferenceParameterHandlers;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflow.util.WorkflowBundledDataImporter;
import com.zalvevio.api.clc.workflow.util.WorkflowSerializer;
import com.zalvevio.api.clc.workflows.BaseInstalledWorkflow;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceData;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceObject;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.AlgoExecutionEnvironment;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.free.workbench.WorkflowActionGroup;
import com.zalvevio.api.free.workbench.WorkflowChangeListener;
import com.zalvevio.api.free.workbench.WorkflowInformation;
import com.zalvevio.api.free.workbench.WorkflowInstallation;
import com.zalvevio.api.free.workbench.WorkflowLocation;
import com.zalvevio.api.free.workbench.WorkflowManager;
import com.zalvevio.api.free.workbench.WorkflowManagerValidationObject;
import com.zalvevio.api.free.workbench.WorkflowManagerValidationType;
import com.zalvevio.baseimplementation.plugin.DownloadableTool;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ImageIcon;

import org.slf4j.Logger;

/**
 * Keeps the workflows installed in the registered {@link WorkflowLocation}s. An installed workflow
 * is a folder holding its workflow file (.wml), its workflow.properties and its icon, as unpacked
 * from a workflow file (.cpw). Workflows are known by their unique id; the first location that
 * holds an id wins. Installs go to the first writable location, or to the folder a plugin names.
 */
class WorkflowManagerImpl implements WorkflowManager {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Workflow, "WorkflowManagerImpl");

	/**
	 * Folder under the update address that holds the workflow repository, beside the plugin one.
	 */
	private static final String WORKFLOW_REPOSITORY_FOLDER = "workflows";

	/**
	 * Name of the list file passed to DownloadableTool to find the workflows in the repository.
	 */
	private static final String WORKFLOW_LIST = "workflow_list";

	/**
	 * Used only to reach the action manager when checking a workflow's tools.
	 */
	private final WorkbenchManager manager;

	/**
	 * Registration order is precedence: scanning keeps the first location's copy of an id, and
	 * installs use the first writable location; copy-on-write lets it be iterated without the
	 * lock.
	 */
	private final List<WorkflowLocation> locations = new CopyOnWriteArrayList<WorkflowLocation>();

	/**
	 * Keyed by unique id and guarded by this object's lock; insertion order makes the name search
	 * in findEntry return the earliest matching entry.
	 */
	private final Map<String, InstalledEntry> workflows = new LinkedHashMap<String, InstalledEntry>();

	/**
	 * Copy-on-write, so a listener may add or remove listeners while being notified without
	 * disturbing the loop.
	 */
	private final List<WorkflowChangeListener> listeners = new CopyOnWriteArrayList<WorkflowChangeListener>();

	/**
	 * One serializer reads and writes every workflow file of this manager.
	 */
	private final WorkflowSerializer serializer = new WorkflowSerializer();

	WorkflowManagerImpl(WorkbenchManager manager) {
		this.manager = manager;
	}

	/**
	 * One installed workflow: the workflow, its information properties, its folder and workflow
	 * file, and the location it was found in.
	 */
	private static final class InstalledEntry {
		private final BaseInstalledWorkflow workflow;
		private final Properties properties;
		private final File workflowFile;
		private final WorkflowLocation location;

		private InstalledEntry(BaseInstalledWorkflow workflow, Properties properties, File workflowFile, WorkflowLocation location) {
			this.workflow = workflow;
			this.properties = properties;
			this.workflowFile = workflowFile;
			this.location = location;
		}

		/**
		 * The folder that uninstall deletes; for a workflow file lying directly in a location's
		 * root this is the root itself.
		 */
		private File getDirectory() {
			return workflowFile.getParentFile();
		}
	}

	@Override
	public String getName() {
		return "Workflow Manager";
	}

	/**
	 * Lists the workflows of the repository under the update address that the "plugins.url"
	 * setting names. Without that setting there is no repository and the list is empty.
	 */
	@Override
	public List<Downloadable> getDownloadables() throws IOException, PolicyDenialException {
		// Checked before the address, so a denied policy throws even when no repository is set.
		if (!Policy.getInstance().getPolicyEntryAllowed(Policy.KEY_WORKFLOW_DOWNLOAD)) {
			throw new PolicyDenialException();
		}
		String repositoryUrl = getRepositoryUrl();
		if (repositoryUrl == null) {
			return CreateList.of();
		}
		return DownloadableTool.getDownlodables(repositoryUrl, WORKFLOW_LIST, WorkflowBaseTool.WORKFLOW_PROPERTIES_FILE, false);
	}

	private static String getRepositoryUrl() {
		// Blank and unset both mean no repository; otherwise the address is the base, then the
		// workflows folder, then the API version in its URL form.
		String baseUrl = System.getProperty("plugins.url", "");
		if (baseUrl.isBlank()) {
			return null;
		}
		return baseUrl + "/" + WORKFLOW_REPOSITORY_FOLDER + "/" + ProgramInfo.getApiVersion().toStringForUrl();
	}

	@Override
	public boolean exists(Downloadable downloadable) {
		// Goes through findEntry, so an installed workflow counts when the downloadable's id
		// matches its unique id, its properties id or its name.
		return findEntry(downloadable.getId()) != null;
	}

	@Override
	public boolean isLocallyWriteable() {
		return getWritableLocation() != null;
	}

	/**
	 * Downloads the workflow file and installs it; an installed workflow with the same id is
	 * uninstalled first, so that the download updates it.
	 */
	@Override
	public void installFromUrl(Downloadable downloadable, TaskMonitor monitor) throws Exception {
		monitor.startSubTask("Downloading " + downloadable.getName(), 0);
		// The temporary .cpw is removed in the finally block whether the download, the uninstall
		// or the install fails.
		File tmpFile = File.createTempFile("workflow", ".cpw");
		try {
			// A false result ends the call without an error and without installing anything.
			if (!DownloadableTool.download(downloadable, monitor, tmpFile, 0)) {
				return;
			}
			InstalledEntry existing = findEntry(downloadable.getId());
			if (existing != null) {
				uninstallWorkflow(existing.workflow);
			}
			PersistenceContainer bundledDataContainer = null;
			// Bundled data goes to the default persistence model only when the file carries some;
			// with a null container the install skips the import.
			if (WorkflowBaseTool.hasBundledData(tmpFile)) {
				bundledDataContainer = PersistenceModelManager.getInstance().getDefaultPersistenceModel();
			}
			// NullActivity means the install itself reports no progress; a failed installation
			// turns its error lines into one exception message.
			WorkflowInstallation installation = installWorkflow(tmpFile, NullActivity.INSTANCE, bundledDataContainer);
			if (!installation.isSuccess()) {
				throw new Exception(String.join("\n", installation.errors()));
			}
		} finally {
			tmpFile.delete();
		}
	}

	@Override
	public void registerLocation(WorkflowLocation location) {
		// A location registered twice is scanned only once.
		if (locations.contains(location)) {
			return;
		}
		locations.add(location);
		// Scanning and file reading happen outside the lock; only the map update is synchronized.
		List<InstalledEntry> found = scan(location);
		List<InstalledEntry> added = CreateList.of();
		synchronized (this) {
			for (InstalledEntry entry : found) {
				// An id already kept, from an earlier location or an install, is not replaced, so
				// the earlier copy wins.
				if (!workflows.containsKey(entry.workflow.getUniqueId())) {
					workflows.put(entry.workflow.getUniqueId(), entry);
					added.add(entry);
				}
			}
		}
		// Listeners hear of each added workflow, then once of the whole batch, even when nothing
		// was added.
		for (InstalledEntry entry : added) {
			for (WorkflowChangeListener listener : listeners) {
				listener.workflowInstalled(entry.workflow);
			}
		}
		for (WorkflowChangeListener listener : listeners) {
			listener.workflowsInstalled();
		}
	}

	/**
	 * Every workflow file under the location's folder; one that can't be read is logged and left
	 * out.
	 */
	private List<InstalledEntry> scan(final WorkflowLocation location) {
		final List<InstalledEntry> found = CreateList.of();
		Path root = location.getPath();
		// A location without a path, or whose path is not a folder, yields no workflows.
		if (root == null || !Files.isDirectory(root)) {
			return found;
		}
		try {
			Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
					// Only files the workflow filter accepts are read; the properties and icon
					// beside them are picked up by readEntry.
					if (WorkflowBaseTool.WORKFLOW_FILE_FILTER.accept(file.toFile())) {
						try {
							found.add(readEntry(file.toFile(), location));
						} catch (RuntimeException e) {
							LOGGER.warn("Could not read the workflow " + file, e);
						}
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc) {
					// Files that can't be visited are passed over without a log entry.
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			// A walk that fails part way keeps the workflows found before the failure.
			LOGGER.warn("Could not read the workflow location " + root, e);
		}
		return found;
	}

	private InstalledEntry readEntry(File workflowFile, WorkflowLocation location) {
		BaseInstalledWorkflow workflow = WorkflowBaseTool.getInstalledWorkflowFromBean(serializer.deserialize(workflowFile));
		File directory = workflowFile.getParentFile();
		// The properties come from the properties file in the same folder as the workflow file.
		Properties properties = WorkflowBaseTool.readWorkflowProperties(new File(directory, WorkflowBaseTool.WORKFLOW_PROPERTIES_FILE));
		// The icon is optional; without a matching file none is set here.
		File iconFile = FileUtil.getFile(directory, WorkflowBaseTool.WORKFLOW_ICON_FILE_FILTER);
		if (iconFile != null) {
			workflow.setWorkflowIcon(new ImageIcon(iconFile.getPath()));
		}
		return new InstalledEntry(workflow, properties, workflowFile, location);
	}

	@Override
	public void removeWorkflowChangeListener(WorkflowChangeListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void addWorkflowChangeListener(WorkflowChangeListener listener) {
		// Adding a listener twice has no effect, so it is notified once per event.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * True when the workflow refers to reference data that has no object set yet.
	 */
	@Override
	public boolean requiresConfiguration(Workflow workflow) {
		InstalledEntry entry = getEntry(workflow);
		// The kept copy, read from disk, is preferred; a workflow that is not installed is checked
		// as given.
		Workflow installed = entry != null ? entry.workflow : workflow;
		if (!(installed instanceof InstallableWorkflow)) {
			return false;
		}
		List<WorkflowReferenceData> referenceData = ((InstallableWorkflow) installed).getReferenceData();
		if (referenceData == null) {
			return false;
		}
		for (WorkflowReferenceData data : referenceData) {
			for (WorkflowReferenceObject reference : data.getReferenceObjects()) {
				// A null or empty path on any reference object counts as not configured.
				if (StringTools.isEmptyOrNull(reference.getPath())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void workflowActionGroupRegistered(Collection<? extends WorkflowActionGroup> groups) {
		for (WorkflowChangeListener listener : listeners) {
			listener.workflowActionGroupsRegistered(groups);
		}
	}

	@Override
	public WorkflowInstallation installWorkflow(File file, Activity activity, PersistenceContainer bundledDataInsertionPoint) {
		WorkflowLocation location = getWritableLocation();
		if (location == null) {
			return WorkflowInstallation.failed("There is no writable folder to install workflows in.");
		}
		return install(file, activity, bundledDataInsertionPoint, location, location.getPath());
	}

	@Override
	public WorkflowInstallation installPluginWorkflow(File file, Activity activity, PersistenceContainer bundledDataInsertionPoint, File targetDirectory) {
		Path target = targetDirectory.toPath();
		WorkflowLocation location = null;
		for (WorkflowLocation each : locations) {
			// Path.startsWith compares whole name elements, so /a/bc is not inside /a/b; the first
			// matching registered location is used.
			if (target.toAbsolutePath().startsWith(each.getPath().toAbsolutePath())) {
				location = each;
				break;
			}
		}
		if (location == null) {
			// A target outside every registered location gets its own location object, which is
			// not added to the registered list.
			location = new WorkflowLocation(target, false);
		}
		return install(file, activity, bundledDataInsertionPoint, location, target);
	}

	/**
	 * Unpacks the workflow file, refuses a workflow whose id is installed, copies the workflow
	 * into a new folder under {@code parent}, and imports its bundled data where an insertion
	 * point is given.
	 */
	private WorkflowInstallation install(File file, Activity activity, PersistenceContainer bundledDataInsertionPoint, WorkflowLocation location, Path parent) {
		// A null activity becomes NullActivity so the unzip and import calls need no null checks.
		Activity act = activity == null ? NullActivity.INSTANCE : activity;
		File tmpDir = null;
		File targetDir = null;
		try {
			tmpDir = FileUtil.getTempDir();
			FileUtil.unzip(file, tmpDir, false, act);
			// The first file the workflow filter accepts in the unpacked folder is taken as the
			// workflow.
			File unpackedWorkflowFile = FileUtil.getFile(tmpDir, WorkflowBaseTool.WORKFLOW_FILE_FILTER);
			if (unpackedWorkflowFile == null) {
				return WorkflowInstallation.failed("The file '" + file.getName() + "' holds no workflow.");
			}
			BaseInstalledWorkflow workflow = WorkflowBaseTool.getInstalledWorkflowFromBean(serializer.deserialize(unpackedWorkflowFile));
			// Checked before anything is copied, so a duplicate leaves no folder behind; findEntry
			// also matches by properties id or name.
			InstalledEntry existing = findEntry(workflow.getUniqueId());
			if (existing != null) {
				// Tells the caller whether the installed copy has the same version, and picks the
				// message.
				boolean sameVersion = existing.workflow.getVersion() == workflow.getVersion();
				String error = "The workflow '" + existing.workflow.getName() + "' is already installed"
						+ (sameVersion ? "." : " in version " + existing.workflow.getVersion() + ".");
				return WorkflowInstallation.duplicate(CreateList.of(error), sameVersion, existing.workflow);
			}

			// The folder is always new, so an existing installation's files are never overwritten.
			targetDir = newDirectory(parent.toFile(), workflow.getUniqueId());
			copyWorkflowFiles(tmpDir, targetDir);
			File workflowFile = new File(targetDir, unpackedWorkflowFile.getName());

			if (bundledDataInsertionPoint != null && new File(tmpDir, WorkflowBaseTool.BUNDLED_EXPORT_FOLDER).isDirectory()) {
				WorkflowBundledDataImporter importer = new WorkflowBundledDataImporter();
				ExplainedBoolean imported = importer.importBundledData(tmpDir, act, bundledDataInsertionPoint);
				if (imported.getValue()) {
					// When the imported objects are set into the workflow's parameters, the
					// changed workflow is written over the copied file so the entry read below
					// contains them.
					if (importer.setBundledData(workflow, new ReferencedParameterBending<>(WorkbenchReferenceParameterHandlers.newHandler()))) {
						serializer.serialize(workflow, workflowFile);
					}
				} else {
					LOGGER.warn("The bundled data of the workflow " + workflow.getName() + " was not imported: " + imported.getReason());
				}
			}

			// Reading the copied file back gives the kept workflow its properties and icon from
			// the new folder.
			InstalledEntry entry = readEntry(workflowFile, location);
			synchronized (this) {
				workflows.put(entry.workflow.getUniqueId(), entry);
			}
			for (WorkflowChangeListener listener : listeners) {
				listener.workflowInstalled(entry.workflow);
			}
			return WorkflowInstallation.success(entry.workflow);
		} catch (InterruptedException e) {
			// Removes the partly filled install folder, if one was made before the cancel.
			FileUtil.deleteDirectory(targetDir);
			return WorkflowInstallation.failed("The installation of '" + file.getName() + "' was cancelled.");
		} catch (IOException | RuntimeException e) {
			LOGGER.error("Could not install the workflow " + file, e);
			FileUtil.deleteDirectory(targetDir);
			return WorkflowInstallation.failed("Could not install '" + file.getName() + "': " + e.getMessage());
		} finally {
			// The unpacked copy is removed on every path, success and duplicate included.
			FileUtil.deleteDirectory(tmpDir);
		}
	}

	/**
	 * A new folder under the parent, named after the workflow id; a number is added while the
	 * name is taken.
	 */
	private static File newDirectory(File parent, String id) throws IOException {
		// The id, stripped of characters not allowed in file names, names the folder; with abc and
		// abc_1 present, id abc gets abc_2.
		String name = FileUtil.removeIllegalCharacters(id);
		File dir = new File(parent, name);
		for (int i = 1; dir.exists(); i++) {
			dir = new File(parent, name + "_" + i);
		}
		Files.createDirectories(dir.toPath());
		return dir;
	}

	/**
	 * Copies the unpacked workflow, without the bundled data that goes to the persistence model.
	 */
	private static void copyWorkflowFiles(File fromDir, final File toDir) throws IOException {
		final Path from = fromDir.toPath();
		final Path to = toDir.toPath();
		Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				Path relative = from.relativize(dir);
				// Only a top-level folder whose name starts with the bundled export folder name is
				// skipped; deeper folders of that name are copied.
				if (relative.getNameCount() == 1 && relative.toString().startsWith(WorkflowBaseTool.BUNDLED_EXPORT_FOLDER)) {
					return FileVisitResult.SKIP_SUBTREE;
				}
				// Created before its files are visited, so each Files.copy below finds its parent
				// folder.
				Files.createDirectories(to.resolve(relative.toString()));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Problems of API version, missing or other tools, and parameters that don't resolve.
	 */
	@Override
	public Collection<WorkflowManagerValidationObject> validate(Workflow workflow) {
		Collection<WorkflowManagerValidationObject> result = validateIgnoreParameters(workflow);
		WorkflowParameterValidationFacade facade = WorkflowParameterValidationFacade.getInstance();
		// Without a validation facade only the version and tool checks are returned.
		if (facade != null) {
			addParameterValidations(workflow, result, facade.getResolvableValidation());
		}
		return result;
	}

	/**
	 * As {@link #validate(Workflow)}, and a workflow run in the Workbench may not use server
	 * objects.
	 */
	@Override
	public Collection<WorkflowManagerValidationObject> validateForWorkbenchExecution(Workflow workflow, AlgoExecutionEnvironment environment) {
		Collection<WorkflowManagerValidationObject> result = validateIgnoreParameters(workflow);
		WorkflowParameterValidationFacade facade = WorkflowParameterValidationFacade.getInstance();
		if (facade != null) {
			addParameterValidations(workflow, result, facade.getResolvableValidation(), facade.getNoServerObjectsValidation());
		}
		return result;
	}

	private static void addParameterValidations(Workflow workflow, Collection<WorkflowManagerValidationObject> result,
			WorkflowParameterValidation... validations) {
		WorkflowParameterValidationFacade facade = WorkflowParameterValidationFacade.getInstance();
		// Each input and element is validated separately; only the messages become PARAMETERS
		// entries.
		for (WorkflowElement element : WorkflowBaseTool.getInputsAndElements(workflow)) {
			ListTarget<String> messages = new ListTarget<String>();
			Collection<String> errors = CreateList.of();
			facade.validateParameters(element, WorkflowParameterValidationFacade.FROM_ELEMENTS, messages, errors, validations);
			for (String message : messages.getList()) {
				result.add(WorkflowManagerValidationObject.newValidation(WorkflowManagerValidationType.PARAMETERS, message));
			}
		}
	}

	@Override
	public Collection<WorkflowManagerValidationObject> validateIgnoreParameters(Workflow workflow) {
		Collection<WorkflowManagerValidationObject> result = CreateList.of();
		double apiVersion = workflow.getWorkflowApiVersion();
		// A workflow newer than the program gets the newer-version message; any other is flagged
		// only when its version, cut to a whole number, is not compatible, so 3.7 is checked as 3.
		if (apiVersion > ProgramInfo.getWorkflowVersion()) {
			result.add(WorkflowManagerValidationObject.newValidation(WorkflowManagerValidationType.API_VERSION_CLASH, MIGRATE_INFO_VERSION_NEWER));
		} else if (!ProgramInfo.isWorkflowVersionCompatible((long) apiVersion)) {
			result.add(WorkflowManagerValidationObject.newValidation(WorkflowManagerValidationType.API_VERSION_CLASH, MIGRATE_INFO));
		}
		for (WorkflowElement element : workflow.getWorkflowElements()) {
			String classKey = element.getClassKey();
			// Input and output elements are not tools and are not looked up.
			if (WorkflowBaseTool.isInputOrOutputAction(classKey)) {
				continue;
			}
			ClcAction action = manager.getActionManager().getAction(classKey);
			if (action == null) {
				result.add(WorkflowManagerValidationObject.newValidation(WorkflowManagerValidationType.ACTION_MISSING,
						"The tool '" + element.getName() + "' is not installed."));
			} else if (action instanceof AlgoAction) {
				Algo algo = ((AlgoAction) action).createAlgo();
				// A differing algorithm version is reported, with the newer-version message when
				// the element's version is higher than the installed algorithm's.
				if (algo != null && algo.getVersion() != element.getVersion()) {
					result.add(WorkflowManagerValidationObject.newValidation(WorkflowManagerValidationType.ACTION_WRONG_VERSION,
							element.getVersion() > algo.getVersion() ? MIGRATE_INFO_VERSION_NEWER : MIGRATE_INFO));
				}
			}
		}
		return result;
	}

	/**
	 * Forgets the workflow; in a writable location its files are deleted as well (a plugin's
	 * workflows go with the plugin).
	 */
	@Override
	public void uninstallWorkflow(Workflow workflow) {
		InstalledEntry entry;
		synchronized (this) {
			// Removed by unique id only, unlike findEntry's name search, so a workflow not kept
			// under its id is ignored.
			entry = workflows.remove(workflow.getUniqueId());
		}
		if (entry == null) {
			return;
		}
		if (entry.location.isWritable()) {
			File directory = entry.getDirectory();
			// A workflow file lying directly in the location's root has the root as its folder;
			// then only the file is deleted, so the location itself stays.
			if (directory.toPath().toAbsolutePath().equals(entry.location.getPath().toAbsolutePath())) {
				entry.workflowFile.delete();
			} else {
				FileUtil.deleteDirectory(directory);
			}
		}
		// Listeners are told even when the files stay, as for a read-only location.
		for (WorkflowChangeListener listener : listeners) {
			listener.workflowUninstalled(entry.workflow);
		}
	}

	@Override
	public synchronized Collection<InstallableWorkflow> getWorkflows() {
		// A new list, so callers can iterate it while the map changes.
		List<InstallableWorkflow> result = CreateList.of();
		for (InstalledEntry entry : workflows.values()) {
			result.add(entry.workflow);
		}
		return result;
	}

	/**
	 * The workflows of the writable locations, which the user installed.
	 */
	@Override
	public Collection<InstallableWorkflow> getCustomWorkflows() {
		return getWorkflows(true);
	}

	/**
	 * The workflows that came with the program or its plugins.
	 */
	@Override
	public Collection<InstallableWorkflow> getPreInstalledWorkflows() {
		return getWorkflows(false);
	}

	private synchronized Collection<InstallableWorkflow> getWorkflows(boolean writable) {
		List<InstallableWorkflow> result = CreateList.of();
		for (InstalledEntry entry : workflows.values()) {
			if (entry.location.isWritable() == writable) {
				result.add(entry.workflow);
			}
		}
		return result;
	}

	/**
	 * The installed workflow with this unique id, else the first with this name.
	 */
	@Override
	public Workflow getWorkflow(String name) {
		// findEntry tries the unique id first, then the properties id and the name.
		InstalledEntry entry = findEntry(name);
		return entry == null ? null : entry.workflow;
	}

	@Override
	public boolean renameWorkflow(Workflow workflow, String newName) {
		InstalledEntry entry = getEntry(workflow);
		// Only a workflow kept in a writable location can be renamed, and never to a null or empty
		// name.
		if (entry == null || !entry.location.isWritable() || StringTools.isEmptyOrNull(newName)) {
			return false;
		}
		synchronized (this) {
			for (InstalledEntry other : workflows.values()) {
				// Names must be unique among all kept workflows; the workflow's own current name
				// does not count.
				if (other != entry && newName.equals(other.workflow.getName())) {
					return false;
				}
			}
		}
		String oldName = entry.workflow.getName();
		entry.workflow.setName(newName);
		// The new name is written to disk before listeners hear of it; if writing fails the old
		// name is put back.
		if (!serializer.serialize(entry.workflow, entry.workflowFile)) {
			entry.workflow.setName(oldName);
			return false;
		}
		// The caller may hold a different object with the same id; it gets the new name too.
		if (workflow != entry.workflow) {
			workflow.setName(newName);
		}
		for (WorkflowChangeListener listener : listeners) {
			listener.workflowRenamed(entry.workflow, oldName, newName);
		}
		return true;
	}

	/**
	 * Writes the workflow over its installed file, or installs a new one in the first writable
	 * location. A workflow of a read-only location is not saved.
	 */
	@Override
	public boolean save(Workflow workflow) {
		InstalledEntry entry = getEntry(workflow);
		if (entry != null) {
			// An installed workflow is only written over its own file, never moved to a writable
			// location.
			if (!entry.location.isWritable() || !serializer.serialize(workflow, entry.workflowFile)) {
				return false;
			}
			// The kept entry is refreshed from the file just written.
			replaceEntry(entry);
			return true;
		}
		WorkflowLocation location = getWritableLocation();
		if (location == null) {
			return false;
		}
		try {
			File directory = newDirectory(location.getPath().toFile(), workflow.getUniqueId());
			// The file is named after the workflow's name and the folder after its id; a workflow
			// named X is written as X with the WML extension.
			File workflowFile = new File(directory, FileUtil.removeIllegalCharacters(workflow.getName()) + WorkflowBaseTool.WML_EXTENSION);
			if (!serializer.serialize(workflow, workflowFile)) {
				// A failed write removes the folder just made, so no empty workflow folder
				// remains.
				FileUtil.deleteDirectory(directory);
				return false;
			}
			InstalledEntry saved = readEntry(workflowFile, location);
			synchronized (this) {
				workflows.put(saved.workflow.getUniqueId(), saved);
			}
			for (WorkflowChangeListener listener : listeners) {
				listener.workflowInstalled(saved.workflow);
			}
			return true;
		} catch (IOException | RuntimeException e) {
			LOGGER.error("Could not save the workflow " + workflow.getName(), e);
			return false;
		}
	}

	/**
	 * Reads the entry's workflow file again, so that the kept workflow is the one saved.
	 */
	private void replaceEntry(InstalledEntry entry) {
		try {
			InstalledEntry saved = readEntry(entry.workflowFile, entry.location);
			synchronized (this) {
				workflows.put(saved.workflow.getUniqueId(), saved);
			}
		} catch (RuntimeException e) {
			LOGGER.warn("Could not read the saved workflow " + entry.workflowFile, e);
		}
	}

	@Override
	public WorkflowInformation getWorkflowInformation(Workflow workflow) {
		InstalledEntry entry = getEntry(workflow);
		// A workflow that is not installed gets empty properties.
		return new WorkflowInformation(entry == null ? new Properties() : entry.properties, workflow);
	}

	/**
	 * The id and version that the installed workflow's information gives, or null where it gives
	 * none.
	 */
	BasicDescriptor getInstalledDescriptor(Workflow workflow) {
		InstalledEntry entry = getEntry(workflow);
		// A workflow that is not installed, or has no properties, has no descriptor.
		if (entry == null || entry.properties.isEmpty()) {
			return null;
		}
		try {
			return new BasicDescriptor(entry.properties);
		} catch (Exception e) {
			LOGGER.warn("The workflow " + workflow.getName() + " has no readable version: " + e.getMessage());
			return null;
		}
	}

	@Override
	public void configured(Workflow workflow) {
		for (WorkflowChangeListener listener : listeners) {
			listener.workflowConfigured(workflow);
		}
	}

	/**
	 * Applies the migration (a {@link WorkflowMigration}) to the workflow and saves it; a migration
	 * with errors is not applied.
	 */
	@Override
	public boolean migrateWorkflow(Object migration, Workflow workflow) {
		// A migration object of any other type is not applied, but the workflow is still saved and
		// listeners told.
		if (migration instanceof WorkflowMigration) {
			WorkflowMigration workflowMigration = (WorkflowMigration) migration;
			if (workflowMigration.hasErrors()) {
				return false;
			}
			workflowMigration.applyMigrations();
		}
		// Only an installed workflow is saved; a failed save returns before listeners are told.
		if (getEntry(workflow) != null && !save(workflow)) {
			return false;
		}
		for (WorkflowChangeListener listener : listeners) {
			listener.workflowMigrated(workflow);
		}
		return true;
	}

	@Override
	public void serverWorkflowRegistered(Workflow workflow) {
		for (WorkflowChangeListener listener : listeners) {
			listener.serverWorkflowRegistered(workflow);
		}
	}

	@Override
	public void workflowRemoved(Workflow workflow) {
		// Only tells listeners; the kept workflows are not changed.
		for (WorkflowChangeListener listener : listeners) {
			listener.workflowUninstalled(workflow);
		}
	}

	@Override
	public WorkflowLocation getLocation(Workflow workflow) {
		InstalledEntry entry = getEntry(workflow);
		return entry == null ? null : entry.location;
	}

	private synchronized InstalledEntry getEntry(Workflow workflow) {
		// A workflow without a unique id is never kept, so it has no entry.
		if (workflow == null || workflow.getUniqueId() == null) {
			return null;
		}
		return workflows.get(workflow.getUniqueId());
	}

	private synchronized InstalledEntry findEntry(String idOrName) {
		if (idOrName == null) {
			return null;
		}
		InstalledEntry entry = workflows.get(idOrName);
		if (entry != null) {
			return entry;
		}
		for (InstalledEntry each : workflows.values()) {
			// In map order, the first entry whose properties id or name matches wins.
			if (idOrName.equals(each.properties.getProperty("id")) || idOrName.equals(each.workflow.getName())) {
				return each;
			}
		}
		return null;
	}

	private WorkflowLocation getWritableLocation() {
		// The first writable location in registration order; the facade registers the custom
		// folder first.
		for (WorkflowLocation location : locations) {
			if (location.isWritable()) {
				return location;
			}
		}
		return null;
	}
}
