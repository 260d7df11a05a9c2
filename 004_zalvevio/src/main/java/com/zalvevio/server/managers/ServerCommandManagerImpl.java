/*
 * Keeps a process-wide registry of server command prototypes and turns them into client-facing
 * references, fresh initialized instances and qualification reports. Two synchronized maps keyed
 * by class key hold the prototypes. Loaded commands are validated on insert and listed. Registered
 * commands are only reachable by id. Lookups try the loaded map first. References requested by id
 * are usually built from a fresh copy: findCommand picks the prototype, createInstance copies it
 * and init binds a context. The singleton must be created through initialize before getInstance
 * returns anything but null.
 */
package com.zalvevio.server.managers;

import com.zalvevio.api.base.algo.ImportAlgo;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.CommandInstantiationException;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.qualification.QualificationClassification;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.client.thin.model.qualification.ServerCommandIdentifier;
import com.zalvevio.server.api.command.HasResourceRequirements;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.bundle.command.master.automaticrecyclecleanup.RecycleBinCleanupCommand;
import com.zalvevio.server.command.RebuildIndexCommand;
import com.zalvevio.server.command.algo.ServerAlgoCommand;
import com.zalvevio.server.command.batch.ServerBatchCommand;
import com.zalvevio.server.command.batch.ServerWorkflowBatchCommand;
import com.zalvevio.server.command.clexe.CommandLineExecuterCommand;
import com.zalvevio.server.command.clexe.master.CommandLineExecuterMasterCommand;
import com.zalvevio.server.command.exporter.ExportCommand;
import com.zalvevio.server.command.grid.GridExecuterCommand;
import com.zalvevio.server.command.importer.ImportCommand;
import com.zalvevio.server.command.plugin.PluginManagementCommand;
import com.zalvevio.server.command.workflow.WorkflowCommandMaster;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.command.MasterCommand;
import com.zalvevio.server.model.command.ServerCommandManager;
import com.zalvevio.server.model.command.execution.AuditLogPreference;
import com.zalvevio.server.model.command.execution.HasLogContext;
import com.zalvevio.server.model.command.qualification.CommandReferenceQualifier;
import com.zalvevio.server.services.UrlHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

public class ServerCommandManagerImpl implements ServerCommandManager
{
    public static final int UNOBFUSCATED = 0;

    /**
     * Prototypes keyed by getClassKey; an entry only gets here after buildReference succeeded for
     * it, and findCommand searches this map first.
     */
    private final Map<String, ServerCommand> loadedCommands;
    /**
     * Prototypes added without a reference check; findCommand falls back to this map, so an id
     * present in both maps resolves to the loaded entry.
     */
    private final Map<String, ServerCommand> registeredCommands;
    private final ExceptionSerializer exceptionSerializer;
    /**
     * Context passed to init for commands created by id without a session; it is fixed when the
     * singleton is constructed.
     */
    private ApplicationContext applicationContext;
    /**
     * Set once by initialize and null until then.
     */
    private static ServerCommandManagerImpl instance;

    /**
     * Returns null if initialize has not run yet.
     */
    public static ServerCommandManagerImpl getInstance()
    {
        return ServerCommandManagerImpl.instance;
    }

    /**
     * Synchronized so that concurrent first calls build a single instance; later calls ignore
     * their context argument and return the existing manager with its original context.
     */
    public static synchronized ServerCommandManager initialize(ApplicationContext context)
    {
        if (ServerCommandManagerImpl.instance == null) {
            ServerCommandManagerImpl.instance = new ServerCommandManagerImpl(context);
        }
        return ServerCommandManagerImpl.instance;
    }

    private ServerCommandManagerImpl(ApplicationContext applicationContext)
    {
        this.applicationContext = applicationContext;
        // The wrappers make single get, put and remove calls thread safe, but iteration still
        // needs a synchronized block on the map, as the listing methods below use.
        loadedCommands = Collections.synchronizedMap(new HashMap<>());
        registeredCommands = Collections.synchronizedMap(new HashMap<>());
        exceptionSerializer = new ExceptionSerializer(BaseImplementationProvider.getInstance());
        // Must run after both maps exist, since addToLoadedCommands writes to them; it is given
        // this because the static instance field is not yet assigned during construction.
        registerDefaultCommands(this);
    }

    /**
     * Builds a reference from a fresh instance of a loaded or registered command; a null reference
     * and a failed instantiation both surface as CommandNotFoundException, the latter keeping the
     * original cause.
     */
    @Override
    public ServerCommandReference getCommandReference(String commandId) throws CommandNotFoundException
    {
        try {
            ServerCommandReference reference = this.createReference(commandId);
            if (reference == null) {
                throw new CommandNotFoundException("Could not create reference to " + commandId);
            }
            return reference;
        } catch (CommandInstantiationException e) {
            throw new CommandNotFoundException("Could not create reference to " + commandId, e);
        }
    }

    /**
     * Unknown ids and commands without HasLogContext both yield AUDIT_LOG_DEFAULT; the lookup
     * reads the stored prototype, so no instance is created.
     */
    @Override
    public AuditLogPreference getAuditLogPreference(String commandId)
    {
        try {
            ServerCommand command = findCommand(commandId);
            if (command instanceof HasLogContext) {
                return ((HasLogContext) command).getAuditLogPreference();
            }
        } catch (CommandNotFoundException e) {
            // Ignore. This is ok.
        }
        return AuditLogPreference.AUDIT_LOG_DEFAULT;
    }

    /**
     * Each call creates and initializes a new instance with the manager's own context before
     * asking it for a reference.
     */
    private ServerCommandReference createReference(String commandId) throws CommandNotFoundException,
            CommandInstantiationException
    {
        return this.buildReference(createCommandInstance(commandId, applicationContext));
    }

    /**
     * Returns null when getReference throws or returns null (a null then fails at setMasterCommand
     * and is caught), so callers treat null as meaning the command cannot be referenced.
     */
    private ServerCommandReference buildReference(ServerCommand command)
    {
        ServerCommandReference reference = null;
        try {
            reference = command.getReference();
            // A command that is both a master command and declares resource requirements keeps its
            // reference as returned, without the master flag being set here; every other command
            // gets the flag set from whether it implements MasterCommand.
            if ((command instanceof MasterCommand) && (command instanceof HasResourceRequirements)) {
                return reference;
            }
            reference.setMasterCommand(command instanceof MasterCommand);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reference;
    }

    /**
     * Returns a new list of the loaded prototypes themselves, not fresh instances; commands only
     * in the registered map are not included.
     */
    public List<ServerCommand> getRegisteredServerCommands()
    {
        List<ServerCommand> commands = new ArrayList<ServerCommand>();
        commands.addAll(loadedCommands.values());
        return commands;
    }

    /**
     * Builds one reference per loaded id from a fresh instance; ids whose instance or reference
     * cannot be made are left out without notice, so the result can be shorter than the map.
     */
    @Override
    public Collection<ServerCommandReference> getLoadedCommandReferences()
    {
        Collection<ServerCommandReference> referenceList = new ArrayList<>();
        Collection<String> commandIds;
        // Keys are copied under the map's lock so the slower instantiation below runs without
        // holding it; ids removed in the meantime throw CommandNotFoundException and are skipped.
        synchronized (loadedCommands) {
            commandIds = new HashSet<>(loadedCommands.keySet());
        }
        for (String commandId : commandIds) {
            if (commandId != null) {
                try {
                    ServerCommandReference reference = createReference(commandId);
                    if (reference != null) {
                        referenceList.add(reference);
                    }
                } catch (CommandNotFoundException | CommandInstantiationException e) {
                    // Ignore. This is ok.
                }
            }
        }
        return referenceList;
    }

    /**
     * Returns references for loaded algorithm commands whose ImportAlgo either accepts all types
     * or passes the given type filters; other commands, and ids that fail to instantiate, are left
     * out.
     */
    @Override
    public Collection<ServerCommandReference> getImportCommandReferences(List<List<Class<?>>> filterForImportTypes)
    {
        Collection<String> commandIds;
        synchronized (loadedCommands) {
            commandIds = new HashSet<>(loadedCommands.keySet());
        }
        // Sort out importers that can import all types into 'allTypeImporters' list, and put the other importers into
        // a 'specificTypeImporters' map. The map should have the form "importerCommand" -> "list of import types".
        List<ServerCommand> allTypeImporters = new ArrayList<>();
        Map<ServerCommand, Collection<? extends Class<?>>> specificTypeImporters = new HashMap<>();
        for (String commandId : commandIds) {
            if (commandId == null) {
                continue;
            }
            try {
                ServerCommand command = createCommandInstance(commandId, applicationContext);
                // Only an instance that is a ServerAlgoCommand wrapping an ImportAlgo counts as an
                // importer.
                if (command instanceof ServerAlgoCommand) {

                    Algo algo = ((ServerAlgoCommand) command).getAlgorithm();
                    if (algo instanceof ImportAlgo) {
                        ImportAlgo importAlg = (ImportAlgo) algo;
                        // All-type importers bypass the type filter entirely, and the continue
                        // keeps them out of the filtered map.
                        if (importAlg.canImportAllTypes()) {
                            allTypeImporters.add(command);
                            continue;
                        }
                        specificTypeImporters.put(command, importAlg.getImportTypes());
                    }
                }
            } catch (CommandNotFoundException | CommandInstantiationException e) {
                // Ignore. This is ok.
            }
        }

        // All-type importers come first; the filtered ones follow in whatever order
        // WorkflowBaseTool returns them from the hash-keyed set.
        List<ServerCommand> importerList = new ArrayList<ServerCommand>();
        importerList.addAll(allTypeImporters);
        // The method reference lets the filter read each importer's declared import types from the
        // map.
        importerList.addAll(WorkflowBaseTool.getImportersPassingTypeFilters(specificTypeImporters.keySet(),
                                                                            specificTypeImporters::get,
                                                                            filterForImportTypes));
        List<ServerCommandReference> authorizedCommands = new ArrayList<ServerCommandReference>();
        for (ServerCommand importerCommand : importerList) {
            // References are built from the already initialized instances, so no second
            // instantiation happens here.
            ServerCommandReference reference = this.buildReference(importerCommand);
            if (reference != null) {
                authorizedCommands.add(reference);
            }
        }
        return authorizedCommands;
    }

    /**
     * findCommand resolves the prototype, createInstance produces a new object and init binds it
     * to the given context; a null from createInstance becomes CommandInstantiationException
     * before init is reached.
     */
    @Override
    public ServerCommand createCommandInstance(String commandId, ApplicationContext context)
            throws CommandNotFoundException, CommandInstantiationException
    {
        ServerCommand command = findCommand(commandId).createInstance();
        if (command == null) {
            throw new CommandInstantiationException("ServerCommand " + commandId + " could not be instantiated.");
        }
        command.init(context);
        return command;
    }

    @Override
    public ServerCommand createCommandInstance(String commandId, CLCServerApplicationSession session)
            throws CommandNotFoundException, CommandInstantiationException
    {
        // The session is turned into a context by UrlHelper before delegating.
        return createCommandInstance(commandId, UrlHelper.createFrom(session));
    }

    @Override
    public ServerCommand createCommandInstanceWithContextProvider(String commandId,
                                                                  CLCServerApplicationSession session,
                                                                  ServletContext servletContext)
            throws CommandNotFoundException, CommandInstantiationException
    {
        // Like the session variant, but the context is built from both the session and the servlet
        // context.
        return createCommandInstance(commandId, UrlHelper.createProviderFrom(session, servletContext));
    }

    /**
     * Loaded entries shadow registered ones with the same id; a miss in both maps throws instead
     * of returning null, so callers never receive a null prototype.
     */
    private ServerCommand findCommand(String commandId) throws CommandNotFoundException
    {
        ServerCommand command = (this.loadedCommands.get(commandId));
        if (command == null) {
            command = (this.registeredCommands.get(commandId));
        }
        if (command == null) {
            throw new CommandNotFoundException("ServerCommand " + commandId + " not found");
        }
        return command;
    }

    /**
     * Only commands for which buildReference returns non-null are stored; on failure a warning is
     * logged and null is returned, the same value as for a new id. On success the return is the
     * prototype previously stored under the same class key, or null. Null input is ignored.
     */
    @Override
    public ServerCommand addToLoadedCommands(ServerCommand command)
    {
        if (command != null) {
            ServerCommand prev = null;
            // Verify that a reference can be built before adding to loadedCommands map
            ServerCommandReference reference = buildReference(command);
            if (reference == null) {
                ServerLoggers.commandManagerLogger.warn("Could not add Command \"" + command.getName() + "\" with ID \"" + command.getClassKey() + "\" to command manager. Reference creation failed.");
            } else {
                prev = this.loadedCommands.put(command.getClassKey(), command);
                // The preference is read only for the log line below and is not stored.
                AuditLogPreference auditLogPreference = AuditLogPreference.AUDIT_LOG_DEFAULT;
                if (command instanceof HasLogContext) {
                    auditLogPreference = ((HasLogContext) command).getAuditLogPreference();
                }
                if (prev == null) {
                    ServerLoggers.commandManagerLogger.info("Adding Command \"" + command.getName() + "\" with ID \"" + command.getClassKey() + "\" to command manager. AuditLogPrefs=" + auditLogPreference);
                } else {
                    ServerLoggers.commandManagerLogger.info("Updating \"" + command.getName() + "\" with ID \"" + command.getClassKey() + "\" in command manager. AuditLogPrefs=" + auditLogPreference);
                }
            }
            return prev;
        }
        return null;
    }

    /**
     * Only the loaded map is searched, so a registered-only id throws here even though findCommand
     * would find it; the returned reference is built from the removed prototype itself.
     */
    @Override
    public ServerCommandReference removeFromLoadedCommands(String commandId) throws CommandNotFoundException
    {
        ServerCommand command = (this.loadedCommands.remove(commandId));
        if (command == null) {
            throw new CommandNotFoundException("ServerCommand " + commandId + " not found");
        }
        ServerLoggers.commandManagerLogger.info("Removed \"" + command.getName() + "\" with ID " + commandId);
        return buildReference(command);
    }

    /**
     * Rebuild-index, import, export and recycle-bin cleanup are loaded for every product; the rest
     * depend on the product id check below.
     */
    private void registerDefaultCommands(ServerCommandManager manager)
    {
        manager.addToLoadedCommands(new RebuildIndexCommand());
        manager.addToLoadedCommands(new ImportCommand());
        manager.addToLoadedCommands(new ExportCommand());
        manager.addToLoadedCommands(new RecycleBinCleanupCommand());
        
        // no job run commands for clcbioinformaticsdb
        if(!"clcbioinformaticsdb".equals(ProgramInfo.getProductId())){
            manager.addToLoadedCommands(new GridExecuterCommand());
            manager.addToLoadedCommands(new ServerBatchCommand());
            manager.addToLoadedCommands(new ServerWorkflowBatchCommand());
            manager.addToLoadedCommands(new WorkflowCommandMaster());
            manager.addToLoadedCommands(new PluginManagementCommand());
            manager.addToLoadedCommands(new CommandLineExecuterMasterCommand());
            // This command goes into the registered map, so it resolves by id but is absent from
            // getLoadedCommandReferences and rejected by getLoadedCommandReference.
            manager.addToRegisteredReference(new CommandLineExecuterCommand());
        }
    }

    /**
     * Stores without building a reference first, unlike addToLoadedCommands; returns the prototype
     * replaced under the same class key, or null, and ignores null input.
     */
    @Override
    public ServerCommand addToRegisteredReference(ServerCommand command)
    {
        if (command != null) {
            ServerCommand prev = this.registeredCommands.put(command.getClassKey(), command);
            if (prev == null) {
                ServerLoggers.commandManagerLogger.info("Adding Static Command \"" + command.getName() + "\" with ID \"" + command.getClassKey() + "\" in command manager");
            } else {
                ServerLoggers.commandManagerLogger.info("Updating Static Command \"" + command.getName() + "\" with ID \"" + command.getClassKey() + "\" in command manager");
            }
            return prev;
        }
        return null;
    }

    /**
     * References are built from the stored prototypes, not fresh instances, with the map's lock
     * held for the whole iteration; commands whose reference fails are skipped.
     */
    @Override
    public Collection<ServerCommandReference> getRegisteredCommands()
    {
        Collection<ServerCommandReference> references = new ArrayList<ServerCommandReference>();
        synchronized (this.registeredCommands) {
            for (ServerCommand command : this.registeredCommands.values()) {
                if (command != null) {
                    ServerCommandReference reference = buildReference(command);
                    if (reference != null) {
                        references.add(reference);
                    }
                }
            }
        }
        return references;
    }

    /**
     * Always returns a report whose qualified command is set from the given reference. A version
     * mismatch or an unknown id gives LEVEL_01; a ServiceException gives LEVEL_00 with the
     * exception serialized into the report.
     */
    @Override
    public QualificationReport qualify(CLCServerApplicationSession session, ServerCommandReference commandReference)
    {
        QualificationReport report = new QualificationReport();
        try {
            ServerCommand command = createCommandInstance(commandReference.getId(), session);
            // Versions are doubles compared exactly, so 1.0 against 1.0 proceeds while 1.0 against
            // 1.1 stops at LEVEL_01 with a mismatch explanation.
            if (command.getVersion() == commandReference.getVersion()) {
                report = qualifyCommand(commandReference, command, session);
            } else {
                report.setNonExecutionQualificationExplanation("Server Command version mismatch");
                report.setExecutionQualification(QualificationClassification.LEVEL_01_QUALIFIES_MODEL);
            }
        } catch (CommandNotFoundException e) {
            report.setExecutionQualification(QualificationClassification.LEVEL_01_QUALIFIES_MODEL);
        } catch (ServiceException e) {
            report.setExecutionQualification(QualificationClassification.LEVEL_00_DISQUALIFIED);
            report.setQualificationEvaluationException(exceptionSerializer.createSerializableException(e));
        }

        QualificationClassification qualification = report.getExecutionQualification();
        // Any level other than LEVEL_06 needs an explanation; an explicit one is kept, and a null
        // or empty one is replaced with the level's default, so an unknown id ends with LEVEL_01
        // and its default text.
        if (!qualification.equals(QualificationClassification.LEVEL_06_QUALIFIES_EXECUTION)) {
            String explainQualification = report.getNonExecutionQualificationExplanation();
            if (explainQualification == null || explainQualification.isEmpty()) {
                report.setNonExecutionQualificationExplanation(qualification.getDefaultNonExecutionQualificationExplanation());
            }
        }
        report.setQualifiedCommand(new ServerCommandIdentifier(commandReference));
        return report;
    }

    //Assume version matches
    private QualificationReport qualifyCommand(ServerCommandReference commandReference, ServerCommand command,
                                               CLCServerApplicationSession session)
    {
        // Commands implementing CommandReferenceQualifier decide the level themselves; the rest
        // get LEVEL_02.
        QualificationReport report;
        if (command instanceof CommandReferenceQualifier) {
            report = ((CommandReferenceQualifier) command).qualify(session, commandReference);
        } else {
            //This command can see this command reference, but there is no further qualification.
            report = new QualificationReport();
            report.setExecutionQualification(QualificationClassification.LEVEL_02_QUALIFIES_COMMANDS);
        }
        return report;
    }

    /**
     * Resolves through getCommandReference, so registered commands count too; the version must
     * match exactly, and a mismatch throws with the version that was found.
     */
    @Override
    public ServerCommandReference getCommandReference(String id, double version) throws CommandNotFoundException
    {
        ServerCommandReference commandReference = getCommandReference(id);
        if (commandReference.getVersion() == version) {
            return commandReference;
        }
        throw new CommandNotFoundException("ServerCommand with id " + id + " and version " + version + " was not found. (v " + commandReference.getVersion() + " was found)");
    }

    /**
     * Same exact version check as above, but restricted to loaded commands.
     */
    @Override
    public ServerCommandReference getLoadedCommandReference(String id, double version) throws CommandNotFoundException
    {
        ServerCommandReference ref = getLoadedCommandReference(id);
        if (ref.getVersion() == version) {
            return ref;
        }
        throw new CommandNotFoundException("ServerCommand with id " + id + " and version " + version + " was not found. (v " + ref.getVersion() + " was found)");
    }

    @Override
    public ServerCommandReference getLoadedCommandReference(String id) throws CommandNotFoundException
    {
        // The containsKey check limits this to loaded ids; the reference still comes from
        // createReference, which looks the id up again, so a command removed in between throws
        // CommandNotFoundException from there.
        if (loadedCommands.containsKey(id)) {
            try {
                ServerCommandReference ref = createReference(id);
                if (ref == null) {
                    throw new CommandNotFoundException("ServerCommand " + id + " not found");
                }
                return ref;
            } catch (CommandInstantiationException e) {
                throw new CommandNotFoundException("Could not create reference to " + id, e);
            }
        }
        throw new CommandNotFoundException("ServerCommand " + id + " not found");
    }

}
