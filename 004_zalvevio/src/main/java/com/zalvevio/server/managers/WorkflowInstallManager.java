/*
 * Installs, updates, uninstalls, lists and migrates workflow plugins on the server, and stores
 * each one as an InstalledWorkflowPlugin entry in a WorkflowConfiguration module that
 * configurationHasher picks from the workflow ID. installWorkflowPlugin unzips a plugin archive
 * into a temporary folder and builds a descriptor and an installed command from it. It then
 * imports any bundled reference data into a writable persistence location, records the plugin, and
 * installs the external applications bundled with it. migrateWorkflow gathers MigrationApplicable
 * items for the workflow API version, for the algorithm, input and output elements, and across
 * elements, and reports them. On commit it applies them, saves the workflow and keeps a disabled
 * "-backup" copy, which a revert restores under the original ID. The static initializer registers
 * the server-side API migrations and end-migration placeholders in MigrationRegistry when the
 * class is first loaded.
 */
package com.zalvevio.server.managers;

import com.zalvevio.AlgoParameterBeanConverter;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.framework.installables.BasicDescriptor;
import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.misc.ExplainedBoolean;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.clcurl.ClcServerObjectUrl;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.base.workflow.InstallableWorkflow;
import com.zalvevio.api.base.workflow.WorkflowApiVersioned;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.migration.AbstractEndMigration;
import com.zalvevio.api.clc.migration.MigrationAdditionApplicationHolder;
import com.zalvevio.api.clc.migration.MigrationHistory;
import com.zalvevio.api.clc.migration.MigrationRegistry;
import com.zalvevio.api.clc.migration.WorkflowApiMigration;
import com.zalvevio.api.clc.migration.executors.MigrationApplicable;
import com.zalvevio.api.clc.migration.executors.Migrations;
import com.zalvevio.api.clc.workflow.migration.AlgoMissingMigrationInformationProvider;
import com.zalvevio.api.clc.workflow.util.InputElementInformationProvider;
import com.zalvevio.api.clc.workflow.util.OutputElementInformationProvider;
import com.zalvevio.api.clc.workflow.util.ReferencedParameterBending;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflow.util.WorkflowBundledDataImporter;
import com.zalvevio.api.clc.workflow.util.WorkflowReferenceDataMode;
import com.zalvevio.api.clc.workflow.util.WorkflowSerializer;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.BaseWorkflowElement;
import com.zalvevio.api.clc.workflows.InputWorkflowElementInterpreter;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceData;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.api.clientserver.services.serialization.BeanCloner;
import com.zalvevio.client.thin.model.admin.ThinPluginClassification;
import com.zalvevio.client.thin.model.admin.ThinPluginDescripterBinaryIcon;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.admin.ThinPluginVersion;
import com.zalvevio.client.thin.model.admin.configuration.ConfigurationRevision;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.ExternalApplicationUpdateOperation;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.TemplateCommandManagerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.InstalledWorkflowPlugin;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.WorkflowConfiguration;
import com.zalvevio.client.thin.model.admin.workflow.InstalledWorkflows;
import com.zalvevio.client.thin.model.admin.workflow.WorkflowDependenciesReport;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.workflow.MigrationResult;
import com.zalvevio.client.thin.model.command.workflow.MigrationResults;
import com.zalvevio.client.thin.model.command.workflow.MigrationType;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.client.thin.model.exceptions.PluginManagementException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.client.thin.model.qualification.QualificationReportWorkflow;
import com.zalvevio.server.command.workflow.WorkflowCommandMaster;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.managers.direct.PersistenceModelDirect;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.ModelService;
import com.zalvevio.server.services.ProcessService;
import com.zalvevio.server.tools.transformation.WorkflowBeanMigrater;
import com.zalvevio.server.tools.transformation.WorkflowBeanTransformer;
import com.zalvevio.server.tools.workflows.ServerCommandMigrationInformationProvider;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.ServletContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

/**
 * Singleton reached only through getInstance; the constructor is private and the only instance
 * state is the configuration hasher.
 */
public class WorkflowInstallManager
{
    public static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Workflow, WorkflowInstallManager.class);
    
    /**
     * Runs once when the class is initialized, so these registrations are in MigrationRegistry
     * before any instance of the manager exists.
     */
    static
    {
        // All four API migrations share one registry key and form a chain of consecutive steps:
        // 1.1 to 1.2, 1.2 to 1.3, 1.3 to 1.4 and 1.4 to 1.5, each starting at the version the
        // previous one ends on.
        MigrationRegistry.registerMigration("workflow-api-migration", new WorkflowApiServerMigration11To12());
        MigrationRegistry.registerMigration("workflow-api-migration", new WorkflowApiServerMigration12To13());
        MigrationRegistry.registerMigration("workflow-api-migration", new WorkflowApiServerMigration13To14());
        MigrationRegistry.registerMigration("workflow-api-migration", new WorkflowApiServerMigration14To15());
        // Each end migration is keyed by an element class key and given the old version for
        // AbstractEndMigration; WorkflowApiServerMigration13To14 only checks whether such a key is
        // present for an element.
        MigrationRegistry.registerEndMigration("RemoveVariantsInsideGenomeRegions", new EndMigrationPlaceholder(1.15));
        MigrationRegistry.registerEndMigration("RemoveVariantsOutsideTargetRegions", new EndMigrationPlaceholder(1.15));
        MigrationRegistry.registerEndMigration("RemoveVariantsOutsideGenomeRegions", new EndMigrationPlaceholder(1.15));
        MigrationRegistry.registerEndMigration("AddInfoFromOverlappingVariantsAction", new EndMigrationPlaceholder(1.0));
        MigrationRegistry.registerEndMigration("IdentifyMutatedGenesAction", new EndMigrationPlaceholder(1.0));
        MigrationRegistry.registerEndMigration("RemoveVariantsFoundExternalDbAction", new EndMigrationPlaceholder(1.1));
        MigrationRegistry.registerEndMigration("RemoveVariantsNotFoundExternalDbAction", new EndMigrationPlaceholder(1.1));
        MigrationRegistry.registerEndMigration("CompareSharedVariantsAction", new EndMigrationPlaceholder(1.2));
        MigrationRegistry.registerEndMigration("IdentifyEnrichedVariantsAction", new EndMigrationPlaceholder(1.4));
    }
    
    /**
     * Gives the registry an end-migration entry for a class key and an old version, without doing
     * any work on the server side.
     */
    private static class EndMigrationPlaceholder extends AbstractEndMigration
    {
        /**
         * The old version goes unchanged to AbstractEndMigration.
         */
        public EndMigrationPlaceholder(double oldVersion)
        {
            super(oldVersion);
        }
        
        /**
         * Server-side stub that never migrates anything.
         */
        protected boolean doMigrate(WorkflowElement elem, Target<String> error, Target<String> message, MigrationAdditionApplicationHolder holder)
        {
            return false;
        }
    }

    /**
     * Moves a bean from API 1.4 to 1.5 without touching any element: the applicator body is empty
     * and doMigrate only returns true.
     */
    private static final class WorkflowApiServerMigration14To15 extends WorkflowApiMigration<Collection<? extends WorkflowElementBean>, WorkflowBeanVersion>
    {
        public WorkflowApiServerMigration14To15() {
            // The first two arguments are the source and target API versions of this step.
            super(1.4, 1.5, new WorkflowMigrationApplicator<Collection<? extends WorkflowElementBean>, WorkflowBeanVersion>() {
    
                @Override
                public void applyMigration(WorkflowBeanVersion ver, Collection<? extends WorkflowElementBean> migrationInfo)
                {}
            });
        }

        protected void initMigrationStructure()
        {}

        @Override
        protected boolean doMigrate(WorkflowBeanVersion ver, Target<String> error, Target<String> message, MigrationAdditionApplicationHolder holder) {
            // Placeholder for the migration to 1.5
            return true;
        }
            
    }

    // Only reports a message when the workflow contains elements that have end migrations
    private static final class WorkflowApiServerMigration13To14 extends WorkflowApiMigration<Collection<? extends WorkflowElementBean>, WorkflowBeanVersion>
    {
        /**
         * The applicator is empty, so applying this step changes no elements; the step exists only
         * to report through doMigrate.
         */
        public WorkflowApiServerMigration13To14()
        {
            super(1.3, 1.4, new WorkflowMigrationApplicator<Collection<? extends WorkflowElementBean>, WorkflowBeanVersion>()
            {
                @Override
                public void applyMigration(WorkflowBeanVersion bean, Collection<? extends WorkflowElementBean> migrationInfo)
                {}
            });
        }
        
        /**
         * Stays an empty list, because doMigrate never replaces it.
         */
        protected void initMigrationStructure()
        {
            structure = CreateList.of();
        }
        
        @Override
        protected boolean doMigrate(WorkflowBeanVersion ver, Target<String> error, Target<String> message, MigrationAdditionApplicationHolder holder)
        {
            // The private bean field can be read here because WorkflowBeanVersion is nested in the
            // same outer class.
            WorkflowBean bean = ver.bean;
            
            // Stops at the first element whose class key has a registered end migration, so the
            // message is set at most once. For example, a workflow that holds an element keyed
            // "IdentifyMutatedGenesAction" gets the message.
            for(WorkflowElementBean elem : bean.getWorkflowElements())
            {
                if(MigrationRegistry.getEndMigration(elem.getClassKey()).isPresent())
                {
                    message.put("Cannot update installed workflows from API version 1.3 to 1.4. Please consult the ugrading workflows section in the manual for possible solutions.");
                    break;
                }
            }
            // Returns true whether or not the message was set; the error target is never written,
            // so this step does not mark the migration as failed.
            return true;
        }
    }

    /**
     * Moves output action elements out of the general element list and into the workflow outputs
     * list.
     */
    private static final class WorkflowApiServerMigration12To13 extends WorkflowApiMigration<Collection<? extends WorkflowElementBean>, WorkflowBeanVersion>
    {
        public WorkflowApiServerMigration12To13()
        {
            super(1.2, 1.3, new WorkflowMigrationApplicator<Collection<? extends WorkflowElementBean>, WorkflowBeanVersion>()
            {
                @Override
                public void applyMigration(WorkflowBeanVersion bean, Collection<? extends WorkflowElementBean> migrationInfo)
                {
                    // Checked again here as well as in doMigrate, so a bean that already has
                    // outputs when the step is applied is left as it is.
                    if(bean.bean.getWorkflowOutputs().size() > 0)
                        return;

                    // Just add all output actions + remove them from the workflow elements
                    bean.bean.getWorkflowOutputs().addAll(migrationInfo);
                    // The same element objects are added to the outputs and then removed from the
                    // elements, so each element ends up in exactly one of the two lists.
                    bean.bean.getWorkflowElements().removeAll(migrationInfo);
                }
            });
        }
        
        /**
         * Starts as an empty list; doMigrate replaces it with the collected output actions.
         */
        protected void initMigrationStructure()
        {
            structure = CreateList.of();
        }
        
        @Override
        protected boolean doMigrate(WorkflowBeanVersion bean, Target<String> error, Target<String> message, MigrationAdditionApplicationHolder holder)
        {
            // A bean that already has outputs gets a false result, and nothing is collected for
            // it.
            if(bean.bean.getWorkflowOutputs().size() > 0)
                return false;

            // Collect all output actions among the workflow elements
            structure = IterableTools.getFilteredList(bean.bean.getWorkflowElements(), new Filter<WorkflowElementBean>()
            {
                @Override
                public boolean doesInclude(WorkflowElementBean elem)
                {
                    return WorkflowBaseTool.isOutputAction(elem.getClassKey());
                }
            });

            return true;
        }
    }

    /**
     * Adapts a WorkflowBean to WorkflowApiVersioned so the migration classes can read its name and
     * API version and write a new version; the migrations reach the bean itself through the bean
     * field.
     */
    private static final class WorkflowBeanVersion implements WorkflowApiVersioned
    {
        /**
         * Read directly by the nested migration classes above.
         */
        private final WorkflowBean bean;
        private WorkflowBeanVersion(WorkflowBean elem)
        {
            this.bean = elem;
        }

        public void setWorkflowApiVersion(double version)
        {
            bean.setApiVersion(version);
        }

        public String getName()
        {
            return bean.getName();
        }

        public double getWorkflowApiVersion()
        {
            return bean.getApiVersion();
        }
    }

    /**
     * Turns input action elements into workflow inputs that carry external parameters built from
     * default input settings, and moves them out of the element list.
     */
    private final static class WorkflowApiServerMigration11To12 extends WorkflowApiMigration<Collection<? extends WorkflowElementBean>, WorkflowBeanVersion>
    {
        public WorkflowApiServerMigration11To12()
        {
            super(1.1, 1.2, new WorkflowMigrationApplicator<Collection<? extends WorkflowElementBean>, WorkflowBeanVersion>()
            {
                @Override
                public void applyMigration(WorkflowBeanVersion bean, Collection<? extends WorkflowElementBean> migrationInfo)
                {
                    // Same guard as in doMigrate: a bean that already has inputs is left unchanged
                    // when the step is applied.
                    if(bean.bean.getWorkflowInputs().size() > 0)
                        return;

                    // For each collected element, builds default input parameters and wraps them
                    // in a ServerCommandReference that carries the element's own ID and name. It
                    // attaches that reference as the element's external parameters and gives the
                    // end user the input key.
                    for(WorkflowElementBean elem : migrationInfo)
                    {
                        AlgoParameters params = new AlgoParameters();
                        InputWorkflowElementInterpreter input = new InputWorkflowElementInterpreter(params);
                        // Fills params with defaults before asMap is read, so the converted map
                        // holds default values rather than an empty set.
                        input.setToDefault();
                        ServerCommandReference ref = new ServerCommandReference();
                        ref.setId(elem.getId());
                        ref.setName(elem.getName());
                        // Converts the parameter map into AlgoParameterBean values, using the
                        // interpreter's key objects to describe each key.
                        Map<String, AlgoParameterBean> newInternalParams = new AlgoParameterBeanConverter().convertParameters(params.asMap(), input.getKeyObjects());
                        ServerCommandAlgoParameters cmdParams = new ServerCommandAlgoParameters();
                        cmdParams.setAlgoBeanParameters(newInternalParams);
                        ref.setCommandParameters(cmdParams);
                        WorkflowElementBeanParameterExternal extParam = new WorkflowElementBeanParameterExternal();
                        extParam.setWorkflowCommandReference(ref);
                        elem.setParameters(extParam);
                        // Replaces any earlier role map on the element with a single entry that
                        // maps the interpreter's input key to ENDUSER.
                        elem.setParameterByRole(CreateMap.of(input.inputKey.getUniqueKey(), WorkflowRole.ENDUSER));
                    }

                    // Added to the inputs first and then removed from the elements, so the same
                    // objects move between the lists without being copied.
                    bean.bean.getWorkflowInputs().addAll(migrationInfo);
                    bean.bean.getWorkflowElements().removeAll(migrationInfo);
                }
            });
        }
        
        /**
         * Starts as an empty list; doMigrate replaces it with the collected input actions.
         */
        protected void initMigrationStructure()
        {
            structure = CreateList.of();
        }
        
        @Override
        protected boolean doMigrate(WorkflowBeanVersion bean, Target<String> error, Target<String> message, MigrationAdditionApplicationHolder holder)
        {
            // A bean that already has inputs gets a false result, and nothing is collected for it.
            if(bean.bean.getWorkflowInputs().size() > 0)
                return false;

            // Collect all input actions among the workflow elements
            structure = IterableTools.getFilteredList(bean.bean.getWorkflowElements(), new Filter<WorkflowElementBean>()
            {
                @Override
                public boolean doesInclude(WorkflowElementBean elem)
                {
                    return WorkflowBaseTool.isInputAction(elem.getClassKey());
                }
            });

            return true;
        }
    }
    
    /**
     * Used to choose the configuration module for a given workflow ID and to list every workflow
     * module; every lookup and save in this class goes through it.
     */
    private final WorkflowConfigurationHasher configurationHasher = new WorkflowConfigurationHasher();
    
    private WorkflowInstallManager()
    {
    }
    
    /**
     * Created on the first call to getInstance.
     */
    private static WorkflowInstallManager instance;
    
    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public synchronized static WorkflowInstallManager getInstance()
    {
        if(instance == null)
        {
            instance = new WorkflowInstallManager();
        }
        return instance;
    }
    
    /**
     * Returns true when the directory that contains the given file holds a file matching
     * WORKFLOW_PLUGIN_FILTER; the given file is used only to find that directory.
     */
    public boolean isWorkflowPluginFile(File file)
    {
        File parent = file.getParentFile();
        File wFFile = FileUtil.getFile(parent, WorkflowBaseTool.WORKFLOW_PLUGIN_FILTER);
        return (wFFile != null);
    }
    
    /**
     * Installs a workflow plugin. If the workflow contains bundled reference data it is imported into a folder
     * on a writable persistence model.
     */
    public String installWorkflowPlugin(File workflowPluginFile, CLCServerApplicationSession session, ServletContext servletContext) throws PluginManagementException, ServiceException
    {
        // unzip
        File tempDir = null;
        try {
            // The temporary folder is deleted in the finally block on every path, including the
            // exception paths.
            tempDir = FileUtil.getTempDir();
            FileUtil.unzip(workflowPluginFile, tempDir, false, NullActivity.INSTANCE);

            File wFPropFile = new File(tempDir, "workflow.properties");
            // Plugin metadata comes from workflow.properties at the top of the unzipped archive.
            Properties wFProps = WorkflowBaseTool.readWorkflowProperties(wFPropFile);
            File wFFile = FileUtil.getFile(tempDir, WorkflowBaseTool.WORKFLOW_FILE_FILTER);
            // The icon file may be null; createPluginDescriptor then builds a descriptor without
            // an icon.
            File iconFile = FileUtil.getFile(tempDir, WorkflowBaseTool.WORKFLOW_ICON_FILE_FILTER);

            ThinPluginDescriptor descr = createPluginDescriptor(wFProps, iconFile, tempDir);
            InstalledTemplateCommand cmd = createInstalledCommand(wFFile, descr, session);

            // Import bundled data
            // Comes before add to installed list
            String warning = importBundledWorkflowData(session, tempDir, cmd);
            
            // Throws if a plugin with the same ID is already in its configuration module; by then
            // the bundled data import has already run, and no external application has been
            // installed yet.
            addInstalledWorkflowPlugin(descr, cmd, session);

            // Importing External Applications
            File externalApplications = new File(tempDir, "CLCServerConfigurationTemplate.xml");

            // The external application template is optional; installExternalApplications logs its
            // own failures and never throws, so the plugin stays installed even if that step
            // fails.
            if(externalApplications.exists())
                installExternalApplications(externalApplications, session, servletContext, descr.getName());

            return warning;
        } catch (IOException | PersistenceException ex) {
            // I/O and persistence failures reach the caller wrapped in a
            // PluginManagementException.
            throw new PluginManagementException(ex);
        } catch (InterruptedException e) {
            // An InterruptedException makes the method return null, which differs from the
            // empty-string warning of a normal install.
            return null;
        } finally {
            if(tempDir != null)
                FileUtil.deleteDirectory(tempDir);
        }
    }

    /**
     * Reads the bundled template command configuration and, for each command, compares it with the
     * installed external application that has the same ID. A newer command is backed up and then
     * updated, an older or equal one is skipped, and a missing one is installed. Every failure is
     * logged rather than thrown.
     */
    private void installExternalApplications(File configFile, CLCServerApplicationSession session, ServletContext servletContext, String workflowName)
    {
        // Both the stream and the XMLDecoder are closed by try-with-resources, even when decoding
        // fails.
        try(FileInputStream in = new FileInputStream(configFile); XMLDecoder decoder = new XMLDecoder(in)) {
            // The first object in the file must be a TemplateCommandManagerConfiguration; any
            // other type causes a ClassCastException, which the outer catch logs.
            TemplateCommandManagerConfiguration conf = (TemplateCommandManagerConfiguration)decoder.readObject();

            for(InstalledTemplateCommand newCmd : conf.getInstalledTemplateCommands()) {
                String id = newCmd.getNewTemplateCommand().getId();

                try {
                    // Throws CommandNotFoundException when no application with this ID is
                    // installed, and that case is handled below as a fresh install.
                    InstalledTemplateCommand oldCmd = ProcessService.getInstance().externalApplicationList(session, servletContext, id);
            
                    double oldVersion = oldCmd.getNewTemplateCommand().getVersion();
                    double newVersion = newCmd.getNewTemplateCommand().getVersion();

                    // For example, an installed version of 1.2 and a bundled version of 1.3 write
                    // a backup and update; 1.1 is skipped as older and 1.2 is skipped as equal.
                    if(newVersion > oldVersion) {
                        // The backup is written before the update, so if writing it fails, the
                        // catch below logs the error and the old application is not replaced.
                        writeBackup(oldCmd);
                        ProcessService.getInstance().externalApplicationUpdate(session, servletContext, newCmd, ExternalApplicationUpdateOperation.UPDATE);
                        LOGGER.info("Updating installation of existing older External Application '" + newCmd.getNewTemplateCommand().getName() + "' for workflow '" + workflowName + "'.");
                        continue;
                    }

                    if(newVersion < oldVersion) {
                        LOGGER.info("Skipping installation of older External Application '" + newCmd.getNewTemplateCommand().getName() + "' for workflow '" + workflowName + "' since a newer version exists.");
                        continue;
                    }

                    // An equal version is only logged; nothing is installed for it.
                    if(newVersion == oldVersion) {
                        LOGGER.info("Skipping installation of External Application '" + newCmd.getNewTemplateCommand().getName() + "' for workflow '" + workflowName + "' since version exists.");
                    }
                } catch(CommandNotFoundException ex) {
                    // Installs a command that is not yet present through the UPDATE operation,
                    // with no backup because there is nothing to back up. An exception thrown here
                    // is not caught by the sibling catch below but by the outer one, which ends
                    // processing of the remaining commands.
                    ProcessService.getInstance().externalApplicationUpdate(session, servletContext, newCmd, ExternalApplicationUpdateOperation.UPDATE);
                } catch(Exception e3) {
                    LOGGER.error("Unable to install External Application '" + newCmd.getNewTemplateCommand().getName() + "' for workflow '" + workflowName + "'.", e3);
                    continue;
                }
            }
        } catch(Exception e) {
            LOGGER.error("Unable to install External Applications for workflow " + workflowName, e);
        }
    }

    /**
     * Wraps the single old command in a fresh configuration and XML-encodes it into a new file in
     * the server configuration directory.
     */
    private void writeBackup(InstalledTemplateCommand command) throws IOException
    {
        TemplateCommandManagerConfiguration backupConfiguration = new TemplateCommandManagerConfiguration();
        backupConfiguration.getInstalledTemplateCommands().add(command);

        String backupName = backupConfiguration.getModuleType().getConfigurationTypeFileName();
        Path backupPath = Paths.get(ServerConfigurationHelper.getCLCServerHomeConfFilePath());
        // With a null prefix, createTempFile makes a unique random name ending in the
        // configuration type file name, so repeated backups never overwrite each other.
        Path path = Files.createTempFile(backupPath, null, backupName);

        // Both the stream and the encoder are closed by try-with-resources; an IOException goes to
        // the caller, where it is logged per command.
        try(FileOutputStream out = new FileOutputStream(path.toFile()); XMLEncoder encoder = new XMLEncoder(out)) {
            encoder.writeObject(backupConfiguration);
        }

        LOGGER.info("Wrote backup for External Application '" + command.getNewTemplateCommand().getName() + "' to '" + path.toString() + "'.");
    }

    /**
     * Imports bundled data into a new persistence folder and rewrites the workflow's references to
     * point at it. It then runs a REFERENCE-mode reference update whether or not there was any
     * bundled data. The result is the warning text for installWorkflowPlugin.
     */
    private String importBundledWorkflowData(CLCServerApplicationSession session, final File unZippedFolder, InstalledTemplateCommand cmd) throws PersistenceException
    {
        // Returned only when the bundled data import itself reports failure.
        final String NOTE_TEXT = "NB: Could not set Bundled Reference data. See server Log.";
        
        String message = "";
        File bundledFilesDir = new File(unZippedFolder, "bundled");
        
        // The cast relies on createInstalledCommand having set WorkflowCommandParameters on the
        // command.
        InstallableWorkflow wf = WorkflowBaseTool.getInstalledWorkflowFromBean(((WorkflowCommandParameters) cmd.getNewTemplateCommand().getCommandParameters()).getWorkflowBean());
        // Without a "bundled" folder, only the reference update at the end runs and the message
        // stays empty.
        if(bundledFilesDir.isDirectory())
        {
            // The container is null when no persistence location is writable or the folder could
            // not be created; in that case nothing is imported and no warning is returned.
            PersistenceContainer container = createBundleContainer(cmd, session);
            if(container != null)
            {
                // Opens a model session on the current thread before insertion and closes it
                // afterwards. sessionStarted makes sure endSessionOnThread runs only if
                // beginSessionOnThread succeeded.
                WorkflowBundledDataImporter importer = new WorkflowBundledDataImporter()
                {
                    boolean sessionStarted = false;
                    @Override
                    protected void preInsertion(PersistenceContainer container)
                    {
                        try
                        {
                            ModelService.beginSessionOnThread(session);
                            sessionStarted = true;
                        }
                        catch(AuthenticationFailureException ex)
                        {
                            java.util.logging.Logger.getLogger(getClass().getPackage().getName()).log(Level.SEVERE, "Could not create session for WF-bundled data insertion.", ex);
                        }
                    }

                    @Override
                    protected void postInsertion(PersistenceContainer container)
                    {
                        if(sessionStarted)
                            ModelService.endSessionOnThread();
                    }
                };
                
                // The import reads the unzipped folder and writes into the new container without
                // progress reporting.
                ExplainedBoolean result = importer.importBundledData(unZippedFolder, NullActivity.INSTANCE, container);
                if(result.getValue())
                {
                    // After a successful import, the workflow's references are updated in BUNDLE
                    // mode with the default updater behaviour, and then the importer links the
                    // imported data to the workflow through the extractor.
                    ReferencedParameterBending<AlgoParameterBean, ClcUrlParameter> extractor = new ReferencedParameterBending<>(new ServerParameterHandler());
                    extractor.updateReferencedDataForWorkflow(wf, new ReferencedParameterBending.WorkflowReferenceUpdater<AlgoParameterBean>() {}, WorkflowReferenceDataMode.BUNDLE);

                    importer.setBundledData(wf, extractor);
                }
                else
                {
                    // On failure the error is logged with its reason and the warning is set;
                    // installation continues, and the references stay unresolved for a user to
                    // fix.
                    java.util.logging.Logger.getLogger(getClass().getPackage().getName()).log(Level.SEVERE, "Import of WF-bundled data for the workflow "+wf.getName()+" failed with the message '"+result.getReason()+"'. The installation of the workflow will continue but the reference data will most likely have to be resolved manually at a later point.");
                    message = NOTE_TEXT;
                }
            }
        }
        
        // Runs on every install, with an updater that accepts every WorkflowReferenceData item by
        // returning true.
        ReferencedParameterBending<AlgoParameterBean, ClcUrlParameter> extractor = new ReferencedParameterBending<>(new ServerParameterHandler());
        extractor.updateReferencedDataForWorkflow(wf, new ReferencedParameterBending.WorkflowReferenceUpdater<AlgoParameterBean>() {
            @Override
            public boolean updateReferences(WorkflowReferenceData data)
            {
                return true;
            }
        }, WorkflowReferenceDataMode.REFERENCE);
        
        return message;
    }

    /**
     * Creates a uniquely named folder under Plugin_data in the first writable persistence
     * location, or returns null when none is writable or the folder cannot be made.
     */
    private PersistenceContainer createBundleContainer(InstalledTemplateCommand cmd, CLCServerApplicationSession session) throws PersistenceException
    {
        String persName = findWritablePersistenceName(session);
        if(persName == null)
            return null;

        String command_name = cmd.getNewTemplateCommand().getName();
        // For example, a command named "MyWF" at version 1.2 gives a name like "MyWF_v1.2_"
        // followed by the current time in milliseconds, so repeated installs of the same name and
        // version get separate folders.
        String filename = FileUtil.removeIllegalCharacters(command_name)+"_v"+cmd.getNewTemplateCommand().getVersion()+"_"+System.currentTimeMillis();

        PersistenceModelDirect pers = new PersistenceModelDirect(session);
        ClcServerObjectUrl url = pers.createServerUrl(persName, "Plugin_data/"+filename);
        PersistenceContainer container;
        try
        {
            // mkdirs also creates the missing parent folder Plugin_data; the failures caught below
            // are logged as warnings and turn into a null result.
            container = pers.mkdirs(url);
        }
        catch (ObjectNotFoundException | InvalidClcUrlException | AuthenticationFailureException ex) {
            java.util.logging.Logger.getLogger(getClass().getPackage().getName()).log(Level.WARNING, "Could not create WF-bundled data folder in persistence model for url'"+url+"'.", ex);
            return null;
        }

        return container;
    }

   /**
    * Returns the name of the first persistence structure whose model passes a write-permission
    * check, skipping the one named "CLC_References"; it returns null if none passes.
    */
   private String findWritablePersistenceName(CLCServerApplicationSession session) throws PersistenceException
    {
        Iterator<PersistenceStructure> iter = PersistenceModelManager.getInstance().list();

        while (iter.hasNext()) {
            PersistenceStructure structure = iter.next();
            if("CLC_References".equals(structure.getName()))
                continue;

            PersistenceModel model = structure.getPersistenceModel();
            
            try {
                // Each check runs inside its own thread session, which the inner finally ends even
                // when the check throws.
                ModelService.beginSessionOnThread(session);

                try {
                    model.checkWritePermission();
                    // The first structure that passes wins, so the listing order decides which
                    // location receives bundled data.
                    return structure.getName();
                } finally {
                    ModelService.endSessionOnThread();
                }
            }
            catch (Exception ex) {
            }
        }

        return null;
    }
    
    /**
     * Rejects a plugin whose ID is already in its configuration module; otherwise it appends a new
     * entry and saves the configuration.
     */
    private void addInstalledWorkflowPlugin(ThinPluginDescriptor wFPlugin, InstalledTemplateCommand cmd, CLCServerApplicationSession session) throws PluginManagementException, ServiceException {
        WorkflowConfiguration config = getWorkflowConfiguration(wFPlugin.getId());
        List<InstalledWorkflowPlugin> plugins = config.getInstalledWorkflowPlugins();

        for(InstalledWorkflowPlugin plugin : plugins) {
            ThinPluginDescriptor descriptor = plugin.getWorkflowPluginDescriptor();
            
            try {
                if(descriptor.getId().equals(wFPlugin.getId())) {
                    LOGGER.warn("Attempted to install workflow \"" + wFPlugin.getName() + "\" with ID \"" + wFPlugin.getId() + "\" but failed since \"" + descriptor.getName() + "\" with ID \"" + descriptor.getId() + "\" is already installed");
                    // The check compares IDs only, so a plugin with a different name but the same
                    // ID is still rejected.
                    throw new PluginManagementException("The workflow '" + wFPlugin.getName() + "' is already installed. To install a new version please uninstall the workflow '" + descriptor.getName() + "'. ( ID " + wFPlugin.getId() + ").", wFPlugin.getId());
                }
            } catch (PluginManagementException e) {
                throw passThrough(e);
            }
        }

        InstalledWorkflowPlugin plugin = new InstalledWorkflowPlugin();
        plugin.setInstalledWorkflowCommand(cmd);
        plugin.setWorkflowPluginDescriptor(wFPlugin);
        plugins.add(plugin);

        // Writes the changed configuration back for the session; the appended entry is only in the
        // local list until this call.
        ServerConfigurationHelper.setServerConfiguration(config, session);
    }
    
    private WorkflowConfiguration getWorkflowConfiguration(String workflowId) throws ServiceException {
        // The hasher picks the module from the ID, and the result is cast on the assumption that
        // this module always holds a WorkflowConfiguration.
        ServerConfigurationModule mod = configurationHasher.getWorkflowConfigurationModule(workflowId);
        WorkflowConfiguration conf = (WorkflowConfiguration) ServerConfigurationHelper.getServerConfiguration(mod);

        return conf;
    }

    /**
     * Builds the command that represents a workflow plugin. It deserializes the workflow file,
     * converts its parameters to external form, upgrades the bean from 1.0 to 1.1, and copies ID,
     * name, description and version from the descriptor onto a default workflow command template.
     */
    private InstalledTemplateCommand createInstalledCommand(File wFFile, ThinPluginDescriptor descr, CLCServerApplicationSession session) throws IOException, ServiceException {
        WorkflowSerializer serializer = new WorkflowSerializer();
        WorkflowBean wF = serializer.deserialize(wFFile);
        new WorkflowBeanTransformer().transformToExternalWorkflowParameters(wF, session);

        // HACK 1.0 - 1.1 version fix
        WorkflowBeanMigrater.upgradeBean10to11(wF);
        WorkflowCommandParameters params = new WorkflowCommandParameters();

        WorkflowCommandMaster master = new WorkflowCommandMaster();
        ServerCommandReference ref = master.createDefaultTemplete();
        // The template's original ID is captured before the reference takes the descriptor's ID;
        // the captured one becomes the InstalledTemplateCommand's own ID.
        final String id = ref.getId();

        params.setWorkflowBean(wF);
        ref.setCommandParameters(params);
        ref.setId(descr.getId());
        ref.setName(descr.getName());
        ref.setDescription(descr.getDescription());
        final ThinPluginVersion version = descr.getVersion();
        // The revision is appended straight after the minor number with no separator: major 2,
        // minor 3 and revision 1 give the string "2.31", parsed as 2.31.
        ref.setVersion(Double.parseDouble(version.getMajor() + "." + version.getMinor() + version.getRev()));

        InstalledTemplateCommand result = new InstalledTemplateCommand(id, ref);
        
        // A descriptor marked disabled gives a disabled command.
        result.setEnabled(!descr.isDisabled());

        return result;
    }

    /**
     * Builds the plugin descriptor from the properties and attaches the icon as a Base64 string
     * when the icon exists, is within the size limit and can be read; otherwise it returns a
     * descriptor without an icon. Any other failure is wrapped in a PluginManagementException.
     */
    private ThinPluginDescriptor createPluginDescriptor(Properties wFProps, File iconFile, final File tempDir) throws ServiceException {
        try {
            Object icon = null;
            InstallableDescriptor descriptor = new InstallableDescriptor(wFProps, tempDir.getPath(), BasicDescriptor.INSTALLABLE_TYPES.DYNAMIC_PLUGIN);

            if(iconFile == null) {
                // No icon
                return ProcessService.createFrom(descriptor, ThinPluginClassification.WORKFLOW_PLUGIN);
            } else {
                final long iconFileSize = iconFile.length();
                // The cast to long comes before the multiplication, so the KB-to-bytes product is
                // computed in long arithmetic; with a limit of 100 KB, any file over 102400 bytes
                // is skipped.
                final long maximumAllowed = (long)ThinPluginDescripterBinaryIcon.IMAGE_SIZE_LIMIT_KB * 1024;

                if(iconFileSize > maximumAllowed) {
                    ThinPluginDescriptor wFDescriptor = ProcessService.createFrom(descriptor, ThinPluginClassification.WORKFLOW_PLUGIN);
                    java.util.logging.Logger.getLogger(getClass().getPackage().getName()).log(Level.WARNING, "Skipping workflow icon file '" + iconFile.getName() + "' due to size of " + iconFileSize + " bytes.");
                    return wFDescriptor;
                } else {
                    try {
                        // Holds the raw bytes of the icon file; the Base64 encoding happens on the
                        // next line.
                        final byte[] base64Data = FileUtils.readFileToByteArray(iconFile);
                        final byte[] iconBytes = Base64.encodeBase64(base64Data);
                        // The encoded bytes become a string in the encoding that
                        // ThinPluginDescripterBinaryIcon declares for icon strings.
                        final String iconStr = new String(iconBytes, ThinPluginDescripterBinaryIcon.IMAGE_STRING_ENCODING );

                        return ProcessService.getInstance().createFrom(descriptor,
                                                       ThinPluginClassification.WORKFLOW_PLUGIN,
                                                       iconStr,
                                                       iconFile.getName());
                    } catch(IOException ioe) {
                        // An unreadable icon is logged and dropped; the plugin still installs
                        // without it.
                        ThinPluginDescriptor wFDescriptor = ProcessService.createFrom(descriptor, ThinPluginClassification.WORKFLOW_PLUGIN);
                        java.util.logging.Logger.getLogger(getClass().getPackage().getName()).log(Level.WARNING, "Could not install workflow icon file '" + iconFile.getName() + "'.", ioe);
                        return wFDescriptor;
                    }
                }
            }
        } catch(Exception ex) {
            throw new PluginManagementException(ex, "Could not create PluginDescriptor for workflow");
        }
    }
    
    /**
     * Removes the first entry with this ID from its configuration module and saves the
     * configuration; it throws when no such entry exists. Only the configuration entry is removed
     * here.
     */
    public void unInstallWorkflowPlugin(String workflowId, CLCServerApplicationSession session) throws PluginManagementException, ServiceException {
        WorkflowConfiguration config = getWorkflowConfiguration(workflowId);
        List<InstalledWorkflowPlugin> installedWorkflowPlugins = config.getInstalledWorkflowPlugins();
        InstalledWorkflowPlugin match = null;

        for(InstalledWorkflowPlugin plugin : installedWorkflowPlugins) {
            if(plugin.getWorkflowPluginDescriptor().getId().equals(workflowId)) {
                match = plugin;
                break;
            }
        }

        try {
            if(match == null)
                throw new PluginManagementException("Could not remove workflow plugin with ID '" + workflowId + "' since it is not installed.");
        } catch (PluginManagementException e) {
            throw passThrough(e);
        }
        
        installedWorkflowPlugins.remove(match);

        ServerConfigurationHelper.setServerConfiguration(config, session);
    }
    
    /**
     * Concatenates the plugins from every workflow configuration module, in the order the hasher
     * returns the modules.
     */
    public List<InstalledWorkflowPlugin> listInstalledWorkflows() throws ServiceException {
        List<InstalledWorkflowPlugin> allPlugins = new ArrayList<>();

        for(ServerConfigurationModule module : configurationHasher.getWorkflowConfigurationModules()) {
            WorkflowConfiguration config = (WorkflowConfiguration) ServerConfigurationHelper.getServerConfiguration(module);
            List<InstalledWorkflowPlugin> installedWorkflowPlugins = config.getInstalledWorkflowPlugins();
            allPlugins.addAll(installedWorkflowPlugins);
        }

        return allPlugins;
    }

    /**
     * Adds a dependencies report to the list, which qualifies the command of every plugin once.
     */
    public InstalledWorkflows listInstalledWorkflows(CLCServerApplicationSession session) throws ServiceException {
        InstalledWorkflows result = new InstalledWorkflows();

        List<InstalledWorkflowPlugin> allPlugins = listInstalledWorkflows();
        result.setInstalledWorkflowPlugins(allPlugins);
        result.setDependenciesReport(buildDependenciesReport(session, allPlugins));

        return result;
    }

    /**
     * Installs a workflow plugin and returns the qualification report of its command.
     */
    public QualificationReportWorkflow installWorkflow(CLCServerApplicationSession session, InstalledWorkflowPlugin pluginDescriptor) throws PluginManagementException, ServiceException
    {
        // Unlike installWorkflowPlugin, nothing is unzipped, imported or installed alongside; the
        // given plugin's command and descriptor are stored as they are, and duplicate IDs are
        // still rejected.
        InstalledTemplateCommand newCommand = pluginDescriptor.getInstalledWorkflowCommand();
        addInstalledWorkflowPlugin(pluginDescriptor.getWorkflowPluginDescriptor(), newCommand, session);
        return qualifyInstalledCommand(newCommand, session);
    }

    /**
     * Replaces the command of the installed plugin with this ID, stamps it with a new
     * configuration revision, saves the configuration and returns the new command's qualification
     * report; the descriptor is kept.
     */
    public QualificationReportWorkflow updateWorkflowPlugin(String id, InstalledTemplateCommand command, CLCServerApplicationSession session) throws PluginManagementException, ServiceException {
        WorkflowConfiguration config = getWorkflowConfiguration(id);
        List<InstalledWorkflowPlugin> installedWorkflowPlugins = config.getInstalledWorkflowPlugins();
        InstalledWorkflowPlugin match = null;

        for(InstalledWorkflowPlugin plugin : installedWorkflowPlugins) {
            if(plugin.getWorkflowPluginDescriptor().getId().equals(id)) {
                match = plugin;
                break;
            }
        }

        try {
            if(match == null)
                throw new PluginManagementException("The workflow '" + command.getNewTemplateCommand().getName() + "' can not be updated since it is not installed (ID =" + id + ").");
        } catch (PluginManagementException e) {
            throw passThrough(e);
        }

        // The revision records the session's user name and the current time in milliseconds.
        command.setConfigurationRevision(createConfigurationRevision(session));
        match.setInstalledWorkflowCommand(command);

        ServerConfigurationHelper.setServerConfiguration(config, session);

        return qualifyInstalledCommand(command, session);
    }
    
    private ConfigurationRevision createConfigurationRevision(CLCServerApplicationSession session) {
        return new ConfigurationRevision(session.getUsername(), System.currentTimeMillis());
    }
    
    /**
     * Restores AlgoParameters from the internal parameters; empty parameters if there are none.
     */
    public static AlgoParameters toAlgoParameters(WorkflowElementBeanParameterInternal internalParams)
    {
        AlgoParameters params = new AlgoParameters();

        // A null holder or a null parameter map both give an empty AlgoParameters rather than a
        // failure.
        if(internalParams != null) {
            final Map<String, Parameter<?>> internalAlgoParameters = internalParams.getInternalAlgoParameters();

            if(internalAlgoParameters != null)
                params.restoreFromMap(internalAlgoParameters);
        }

        return params;
    }
    
    /**
     * Reads the internal parameter holder from the element and converts it as the overload above
     * does.
     */
    public static AlgoParameters toAlgoParameters(WorkflowElement elem)
    {
        WorkflowElementBeanParameterInternal intParams = WorkflowElementBeanParameterInternal.getFrom(elem);
        return toAlgoParameters(intParams);
    }
    
    /**
     * Reports, commits or reverts the migration of one installed workflow. MIGRATE_REVERT restores
     * from a backup; MIGRATE_COMMIT applies all migrations and saves, but only when none has
     * errors. Any other type only builds the report.
     */
    public MigrationResults migrateWorkflow(String commandId, MigrationType migrateAction, CLCServerApplicationSession session) throws ServiceException {
        MigrationResults result = new MigrationResults();
        final InstalledWorkflowPlugin installedWF = findInstalledWorkflow(commandId);

        // An unknown ID is an error here, not an empty result.
        if(installedWF == null)
            throw new ServiceException("Unable to find the workflow that should be migrated");

        // Keep a copy of the installed workflow as backup
        final InstalledWorkflowPlugin backup = BeanCloner.beanClone(installedWF);

        // Revert expects commandId to be a backup ID such as "wf1-backup": restoreWorkflowPlugin
        // strips the suffix to get "wf1", stores the copy under "wf1" and uninstalls "wf1-backup".
        // An ID or name without "-backup" makes the substring there throw.
        if(MigrationType.MIGRATE_REVERT.equals(migrateAction)) {
            restoreWorkflowPlugin(session, backup);
            return result;
        }
        
        final Migrations migrations = new Migrations();
        final Collection<MigrationApplicable> applicables = new ArrayList<>();
        final InstalledTemplateCommand installedWorkflowCommand = installedWF.getInstalledWorkflowCommand();
        final ServerCommandParameters cmdParams = installedWorkflowCommand.getNewTemplateCommand().getCommandParameters();

        // Only workflow commands carry a WorkflowBean, so any other parameter type stops the
        // migration.
        if(!(cmdParams instanceof WorkflowCommandParameters))
            throw new ServiceException("Integrity error in the workflow - cannot proceed with migration");

        WorkflowCommandParameters parameters = (WorkflowCommandParameters)cmdParams;
        WorkflowBean wF = parameters.getWorkflowBean();
        BaseWorkflow wrapper = new BaseWorkflow(wF);
        final double workflowVersion = ProgramInfo.getWorkflowVersion();

        // An API migration is looked up only when the server's workflow version is higher than the
        // bean's; for example a bean at 1.3 on a server at 1.5 asks for a migration up to 1.5, and
        // a null answer adds nothing.
        if(workflowVersion > wrapper.getWorkflowApiVersion()) {
            final WorkflowBeanVersion beanVersion = new WorkflowBeanVersion(wF);
            final MigrationApplicable workflowMigrate = migrations.workflowApiMigration(workflowVersion, beanVersion);

            if(workflowMigrate != null)
                applicables.add(workflowMigrate);
        }

        // Maps each algorithm element to its information provider; the cross-element migrations at
        // the end read this map.
        final Map algoMigrationProviders = new HashMap<>();

        for(BaseWorkflowElement elem : wrapper.getWorkflowElements()) {
            try {
                // Each algorithm element needs its command loaded on the server so its migrations
                // can compare old and new parameters.
                ServerCommandReference cmd = ProcessService.getInstance().getLoadedCommand(session, elem.getCommandId());
                final ServerCommandMigrationInformationProvider commandProvider = new ServerCommandMigrationInformationProvider(cmd, elem);
                applicables.addAll(migrations.migrationsForAlgoElement(wrapper, elem, commandProvider));
                algoMigrationProviders.put(elem, commandProvider);
            } catch (CommandNotFoundException e) {
                ClcLogger.Workflow.info("Workflow element is missing the associated command: " + e.getMessage());
                // A missing command still gets a provider and adds an applicable that carries an
                // error, and that error later blocks a commit.
                algoMigrationProviders.put(elem, AlgoMissingMigrationInformationProvider.INSTANCE);
                applicables.add(new CommandNotFoundMigrationApplicable(elem));
            }
        }

        for(BaseWorkflowElement elem : wrapper.getWorkflowInputs()) {
            // Input elements have no server command, so their old parameters are read from the
            // element itself through the workflowElement field of the provider.
            applicables.addAll(migrations.migrationsForInputElement(wrapper, elem, new InputElementInformationProvider(elem) {
                @Override
                protected AlgoParameters initOldParameters() {
                    return ServerCommandMigrationInformationProvider.initOldParameters(workflowElement);
                }
            }));
        }

        for(BaseWorkflowElement elem : wrapper.getWorkflowOutputs()) {
            applicables.addAll(migrations.migrationsForOutputElement(wrapper, elem, new OutputElementInformationProvider(elem) {
                @Override
                protected AlgoParameters initOldParameters() {
                    return ServerCommandMigrationInformationProvider.initOldParameters(workflowElement);
                }
            }));
        }

        // Added after all per-element migrations, once the provider map is complete.
        applicables.addAll(migrations.migrationsFor(wrapper, algoMigrationProviders));

        for(MigrationApplicable applicable : applicables) {
            // An applicable is reported when it would change something or has errors; a
            // missing-command applicable is empty but still appears because it carries an error.
            if(!applicable.isEmpty() || !applicable.getErrors().isEmpty()) {
                MigrationResult migrationResult = toMigrationResult(applicable);
                result.getMigrations().add(migrationResult);
            }
            
            if(!applicable.getErrors().isEmpty()) 
                result.setWithErrors(true);
        }

        // Returns the report without changes unless this is a commit with no errors, so a single
        // error anywhere blocks every migration.
        if(!MigrationType.MIGRATE_COMMIT.equals(migrateAction) || result.isWithErrors())
            return result;

        // Every applicable is applied, including empty ones.
        for(MigrationApplicable applicable : applicables)
            applicable.apply();

        // installedWorkflowCommand holds wF, so after its parameters are converted back to
        // external form, the migrated bean is what updateWorkflowPlugin stores under the original
        // ID.
        new WorkflowBeanTransformer().transformToExternalWorkflowParameters(wF, session);
        updateWorkflowPlugin(commandId, installedWorkflowCommand, session);

        // The backup is stored only after the update succeeds; it gets the ID and name with
        // "-backup" added and is disabled.
        backupWorkflowPlugin(session, backup);
        result.setCommitted(true);

        return result;
    }
    
    /**
     * Renames the given copy with a "-backup" suffix on its ID, name and command ID and disables
     * it. For example "wf1" becomes "wf1-backup". It then updates an existing backup entry or
     * installs a new one.
     */
    private void backupWorkflowPlugin(CLCServerApplicationSession session, InstalledWorkflowPlugin installedWorkflowPlugin) throws ServiceException, PluginManagementException {
        final String newId = installedWorkflowPlugin.getWorkflowPluginDescriptor().getId() + "-backup";
        final String newName = installedWorkflowPlugin.getWorkflowPluginDescriptor().getName() + "-backup";

        installedWorkflowPlugin.getWorkflowPluginDescriptor().setName(newName);
        installedWorkflowPlugin.getWorkflowPluginDescriptor().setId(newId);
        installedWorkflowPlugin.getInstalledWorkflowCommand().getNewTemplateCommand().setId(newId);
        installedWorkflowPlugin.getInstalledWorkflowCommand().setEnabled(false);

        // A backup left from an earlier commit is overwritten through updateWorkflowPlugin instead
        // of being rejected as a duplicate by installWorkflow.
        final InstalledWorkflowPlugin after = findInstalledWorkflow(newId);

        try {
            if(after != null) 
                updateWorkflowPlugin(newId, installedWorkflowPlugin.getInstalledWorkflowCommand(), session);
            else
                installWorkflow(session, installedWorkflowPlugin);
        } catch (ServiceException e) {
            throw passThrough(e);
        }
    }

    /**
     * Reverses backupWorkflowPlugin: it removes the last "-backup" from the ID and name, enables
     * the command, stores it under the old ID and then uninstalls the backup entry.
     */
    private void restoreWorkflowPlugin(CLCServerApplicationSession session, InstalledWorkflowPlugin backup) throws ServiceException, PluginManagementException {
        final String backupId = backup.getWorkflowPluginDescriptor().getId();
        // lastIndexOf removes only the final suffix, so "a-backup-backup" becomes "a-backup".
        final String oldId = backupId.substring(0, backupId.lastIndexOf("-backup"));
        final String backupName = backup.getWorkflowPluginDescriptor().getName();
        final String oldName = backupName.substring(0, backupName.lastIndexOf("-backup"));

        backup.getWorkflowPluginDescriptor().setName(oldName);
        backup.getWorkflowPluginDescriptor().setId(oldId);
        backup.getInstalledWorkflowCommand().getNewTemplateCommand().setId(oldId);
        backup.getInstalledWorkflowCommand().setEnabled(true);
        
        // The original entry is updated in place when it still exists; otherwise the restored copy
        // is installed as new.
        final InstalledWorkflowPlugin after = findInstalledWorkflow(oldId);

        try {
            if(after != null)
                updateWorkflowPlugin(oldId, backup.getInstalledWorkflowCommand(), session);
            else
                installWorkflow(session, backup);
        } catch (ServiceException e) {
            throw passThrough(e);
        }

        // The backup entry is removed only after the restore call returns, so a failure above
        // leaves the backup installed.
        unInstallWorkflowPlugin(backupId, session);
    }
    

    /**
     * Copies the source name, both versions, and all errors and messages of an applicable into a
     * result for the client.
     */
    private MigrationResult toMigrationResult(MigrationApplicable applicable)
    {
        final MigrationResult migrationResult = new MigrationResult();
        migrationResult.setSourceName(applicable.getSource().getName());
        migrationResult.setNewVersion(applicable.getNewVersion());
        migrationResult.setOldVersion(applicable.getOldVersion());
        migrationResult.getErrors().addAll(applicable.getErrors());
        migrationResult.getMessages().addAll(applicable.getMessages());
        return migrationResult;
    }
    
    /**
     * Maps each plugin's descriptor ID to the qualification report of its installed command.
     */
    private WorkflowDependenciesReport buildDependenciesReport(
            CLCServerApplicationSession session,
            List<InstalledWorkflowPlugin> allPlugins) throws ServiceException
    {
        WorkflowDependenciesReport result = new WorkflowDependenciesReport();
        for (InstalledWorkflowPlugin p : allPlugins) {
            result.getWorkflowDependenciezReport().put(p.getWorkflowPluginDescriptor().getId(), qualifyInstalledCommand(p.getInstalledWorkflowCommand(), session));
        }

        return result;
    }
    
    private QualificationReportWorkflow qualifyInstalledCommand(InstalledTemplateCommand newCommand, CLCServerApplicationSession session)
    {
        ServerCommandReference ref = newCommand.getNewTemplateCommand();
        return qualifyReference(ref, session);
    }

    /**
     * Asks the command manager to qualify the reference and always returns a workflow report: any
     * other report type has its four qualification fields copied into a new
     * QualificationReportWorkflow.
     */
    private QualificationReportWorkflow qualifyReference(ServerCommandReference ref, CLCServerApplicationSession session)
    {
        QualificationReport qual = ServerCommandManagerImpl.getInstance().qualify(session, ref);
        if(qual instanceof QualificationReportWorkflow)
            return (QualificationReportWorkflow) qual;
        
        QualificationReportWorkflow qualification = new QualificationReportWorkflow();
        qualification.setNonExecutionQualificationExplanation(qual.getNonExecutionQualificationExplanation());
        qualification.setExecutionQualification(qual.getExecutionQualification());
        qualification.setQualificationEvaluationException(qual.getQualificationEvaluationException());
        qualification.setQualifiedCommand(qual.getQualifiedCommand());
        
        return qualification;
    }
    
    /**
     * Finds the installed workflow with the given ID, or null if it is not installed.
     */
    private InstalledWorkflowPlugin findInstalledWorkflow(String commandId) throws ServiceException
    {
        // Only the configuration module the hasher assigns to this ID is searched.
        WorkflowConfiguration config = getWorkflowConfiguration(commandId);
        List<InstalledWorkflowPlugin> installedWorkflowPlugins = config.getInstalledWorkflowPlugins();

        for(InstalledWorkflowPlugin plugin : installedWorkflowPlugins) {
            ThinPluginDescriptor descriptor = plugin.getWorkflowPluginDescriptor();
            if(descriptor.getId().equals(commandId))
                return plugin;
        }
        
        return null;
    }

    // Rethrows the given exception unchanged, without requiring it to be declared
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException passThrough(Throwable e) throws T
    {
        throw (T) e;
    }

    /**
     * Stands in for an element whose server command could not be loaded. It always carries one
     * error, so a commit is blocked, and applying it does nothing.
     */
    private static final class CommandNotFoundMigrationApplicable implements MigrationApplicable
    {
        private BaseWorkflowElement element;
        private List<String> errors;

        public CommandNotFoundMigrationApplicable(BaseWorkflowElement elem)
        {
            this.element = elem;
            this.errors = new ArrayList<>();
            // For example, an element with command ID "X" at version 1.0 yields "Server algorithm
            // with ID 'X' version 1.0 is missing."
            this.errors.add("Server algorithm with ID '" + element.getCommandId() + "' version " + element.getVersion() + " is missing.");
        }

        @Override
        public void apply()
        {
        }

        @Override
        public Named getSource()
        {
            // Returns a new Named each call, which reads the element's name at the time getName is
            // called.
            return new Named()
            {
                @Override
                public String getName()
                {
                    return element.getName();
                }
            };
        }

        public MigrationHistory getHistory()
        {
            // Has no migration history.
            return null;
        }

        @Override
        public List<String> getErrors()
        {
            return errors;
        }

        @Override
        public List<String> getMessages()
        {
            // Returns a new empty list on each call, so anything added to the result is lost.
            return new ArrayList<>();
        }

        @Override
        public double getOldVersion()
        {
            // The old and new versions are both the element's current version, since nothing is
            // migrated.
            return this.element.getVersion();
        }

        @Override
        public double getNewVersion()
        {
            return this.element.getVersion();
        }

        @Override
        public boolean isEmpty()
        {
            // Reports no changes; it is listed in results only because its error list is not
            // empty.
            return true;
        }
    }
}
