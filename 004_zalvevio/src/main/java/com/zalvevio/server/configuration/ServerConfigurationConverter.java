/*
 * Upgrades persisted server configuration files from the one earlier version supported for each
 * module to that module's current version. locatePreviousVersionOf finds the earlier file by name
 * and returns it only if it exists. copyConvertedPreviousVersionTo then picks a conversion from
 * the module and its current version and writes the result. Some conversions edit the XML text
 * directly, through class renames, key renames, regex extraction or property replacement. Others
 * decode it with XMLDecoder into beans, adjust them, and re-encode with XMLEncoder. I/O errors are
 * printed and end that conversion without being thrown.
 */
package com.zalvevio.server.configuration;

import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.clc.commands.direct.model.blast.BlastDbDirectoryVO;
import com.zalvevio.api.clc.commands.direct.model.blast.BlastDbLocations;
import com.zalvevio.api.clientserver.services.serialization.BeanSerializationException;
import com.zalvevio.api.clientserver.services.serialization.BeanSerializer;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.SlaveNodeManagerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.directcommand.DirectCommandConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectories;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectory;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.scheduling.WorkflowDistributionMode;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.InstalledWorkflowPlugin;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.WorkflowConfiguration;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;
import com.zalvevio.server.managers.WorkflowConfigurationHasher;
import com.zalvevio.server.tools.transformation.WorkflowBeanMigrater;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Converts old Server Configuration to a new model
 *
 * The needed conversion code depends on the version the configuration originally was.
 */
public class ServerConfigurationConverter
{
    /**
     * Create the fileName of the previous configuration file by changing the version.
     * Finds the previous version and locates a file in the baseDirectory that should supposedly hold
     * the configuration.
     * @param currentModuleConfiguration the current configuration module.
     * @param baseDirectory the base directory containing the configuration files.
     * @return the previous version of the configuration file (or null if no supported previous version is present)
     */
    public static File locatePreviousVersionOf(ServerConfigurationModule currentModuleConfiguration, File baseDirectory)
    {
        // Stays null when the module has no supported earlier version or when that file does not
        // exist in baseDirectory.
        File previousVersionFile = null;
        String supportedPreviousConfigurationFileName =
                getSupportedPreviousConfigurationFileName(currentModuleConfiguration);
        if (supportedPreviousConfigurationFileName != null)
        {
            File file = new File(baseDirectory, supportedPreviousConfigurationFileName);
            if (file.exists())
                previousVersionFile = file;
        }
        return previousVersionFile;
    }


    /**
     * Maps each listed module to the file name of the single earlier version it can be upgraded
     * from. For example, SUBSYSTEM_DIRECT_COMMAND gives the version 0.9 file name. A module not
     * listed here returns null, which makes locatePreviousVersionOf return null.
     */
    public static String getSupportedPreviousConfigurationFileName(ServerConfigurationModule configurationModule)
    {
        String supportedPreviousFileName = null;
        if (configurationModule.equals(ServerConfigurationModule.MAIN_SYSTEM))
        {
            supportedPreviousFileName =
                    configurationModule.createConfigurationTypeFileNameFromVersion(1.1);
        }
        else if (configurationModule.equals(ServerConfigurationModule.SUBSYSTEM_CLUSTER))
        {
            supportedPreviousFileName =
                    configurationModule.createConfigurationTypeFileNameFromVersion(1.2);
        }
        else if (configurationModule.equals(ServerConfigurationModule.SUBSYSTEM_TEMPLATE_COMMAND))
        {
            supportedPreviousFileName =
                    configurationModule.createConfigurationTypeFileNameFromVersion(1.1);
        }
        else if (configurationModule.equals(ServerConfigurationModule.SUBSYSTEM_GRID))
        {
            supportedPreviousFileName =
                    configurationModule.createConfigurationTypeFileNameFromVersion(1.0);
        }
        else if (configurationModule.equals(ServerConfigurationModule.SUBSYSTEM_SAFE_FILES))
        {
            supportedPreviousFileName =
                    configurationModule.createConfigurationTypeFileNameFromVersion(1.0);
        }
        else if (configurationModule.equals(ServerConfigurationModule.SUBSYSTEM_DIRECT_COMMAND))
        {
            supportedPreviousFileName =
                    configurationModule.createConfigurationTypeFileNameFromVersion(0.9);
        }
        else if (configurationModule.equals(ServerConfigurationModule.SUBSYSTEM_WORKFLOW))
        {
            supportedPreviousFileName =
                    configurationModule.createConfigurationTypeFileNameFromVersion(1.1);
        }
        else if (configurationModule.equals(ServerConfigurationModule.SUBSYSTEM_SCHEDULING_CONFIGURATION))
        {
            supportedPreviousFileName =
                    configurationModule.createConfigurationTypeFileNameFromVersion(1.0);
        }
        return supportedPreviousFileName;
    }

    /**
     * Convert the old persisted file to the new standard.
     * @param currentModuleConfiguration the current configuration module.
     * @param previousVersionFile the old version of the configuration file
     * @param newVersionFileToCreate the file to write the new configuration at
     */
    public static void copyConvertedPreviousVersionTo(
        ServerConfigurationModule currentModuleConfiguration,
        File previousVersionFile,
        File newVersionFileToCreate)
    {
        // With no earlier file there is nothing to convert, and no new file is written.
        if (previousVersionFile == null)
            return;
        // Each branch converts only when the module's current version equals the exact version its
        // conversion targets. Any other version falls through, and newVersionFileToCreate is not
        // written.
        if (currentModuleConfiguration.equals(ServerConfigurationModule.MAIN_SYSTEM))
        {
            // The double comparison matches only the literal value; a current version such as 1.3
            // here would skip conversion entirely.
            if (currentModuleConfiguration.getConfigurationVersion() == 1.2)
            {
                copyAndReplaceClassReferences(previousVersionFile, newVersionFileToCreate);
            }
        }
        else if (currentModuleConfiguration.equals(ServerConfigurationModule.SUBSYSTEM_CLUSTER))
        {
            if (currentModuleConfiguration.getConfigurationVersion() == 1.3)
            {
                convertSlaveNodeConfigurationFile(previousVersionFile, newVersionFileToCreate);
            }
        }
        else if (currentModuleConfiguration.equals(ServerConfigurationModule.SUBSYSTEM_TEMPLATE_COMMAND))
        {
            if (currentModuleConfiguration.getConfigurationVersion() == 1.2)
            {
                copyConfiguration(previousVersionFile, newVersionFileToCreate);
            }
        }
        else if (currentModuleConfiguration.equals(ServerConfigurationModule.SUBSYSTEM_SAFE_FILES))
        {
            if (currentModuleConfiguration.getConfigurationVersion() == 1.1)
            {
                convertSafeFiles(previousVersionFile, newVersionFileToCreate);
            }
        }
        else if (currentModuleConfiguration.equals(ServerConfigurationModule.SUBSYSTEM_GRID))
        {
            if (currentModuleConfiguration.getConfigurationVersion() == 1.1)
            {
                convertGridCommonJobDirKey(previousVersionFile, newVersionFileToCreate);
            }
        }
        else if (currentModuleConfiguration.equals(ServerConfigurationModule.SUBSYSTEM_DIRECT_COMMAND))
        {
            if (currentModuleConfiguration.getConfigurationVersion() == 1.0)
            {
                convertBlastDatabases(previousVersionFile, newVersionFileToCreate);
            }
        }
        else if (currentModuleConfiguration.equals(ServerConfigurationModule.SUBSYSTEM_WORKFLOW))
        {
            // The workflow module has two conversions: version 1.1 migrates the bean in place, and
            // version 1.2 splits one file into one file per workflow configuration module.
            if (currentModuleConfiguration.getConfigurationVersion() == 1.1)
            {
                upgrade101to110(previousVersionFile, newVersionFileToCreate);
            }
            else if (currentModuleConfiguration.getConfigurationVersion() == 1.2)
            {
                splitWorkflowConfigurationFiles(previousVersionFile, newVersionFileToCreate);
            }
        }
        else if (currentModuleConfiguration.equals(ServerConfigurationModule.SUBSYSTEM_SCHEDULING_CONFIGURATION))
        {
            if (currentModuleConfiguration.getConfigurationVersion() == 1.1)
            {
                convertSchedulingConfiguration(previousVersionFile, newVersionFileToCreate);
            }
        }
    }

    
    private static void splitWorkflowConfigurationFiles(File previousVersionFile, File newVersionFileToCreate)
    {
        // Decodes the old single workflow file into a bean whose installed plugins are to be
        // redistributed.
        WorkflowConfiguration oldConfiguration = (WorkflowConfiguration) readServerConfiguration(previousVersionFile);
        List<InstalledWorkflowPlugin> installedPlugins = oldConfiguration.getInstalledWorkflowPlugins();
        WorkflowConfigurationHasher hasher = new WorkflowConfigurationHasher();
        //1. create map of configurations, so we have something to assign plugins to
        Map<ServerConfigurationModule, WorkflowConfiguration> configurationMap =
            new HashMap<ServerConfigurationModule, WorkflowConfiguration>();
        // Creates one default configuration per module known to the hasher. A module whose
        // createDefault fails is printed and left out of the map.
        for (ServerConfigurationModule WorkflowConfigurationModule : hasher.getWorkflowConfigurationModules())
        {
            try
            {
                Object newConfigurationObj = WorkflowConfigurationModule.createDefault();
                configurationMap.put(WorkflowConfigurationModule, (WorkflowConfiguration) newConfigurationObj);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        //2. distribute old configuration using the map
        System.out.println("Converting one workflow configuration file into several configuration files:");
        System.out.println("Moving " + installedPlugins.size() +
            " Workflow Configurations from " + ServerConfigurationModule.SUBSYSTEM_WORKFLOW.createConfigurationTypeFileNameFromVersion(1.1));
        // The map must be filled before distribution, and all files are written only afterwards.
        distributeWorkflowPlugins(hasher, installedPlugins, configurationMap);
        //3. write out all new configurations
        writeWorkflowConfigurationFiles(configurationMap, newVersionFileToCreate);
    }


    private static void writeWorkflowConfigurationFiles(
        Map<ServerConfigurationModule, WorkflowConfiguration> configurationMap, File newVersionFileToCreate)
    {
        // Every module in the map is written, including ones that received no plugins. The
        // SUBSYSTEM_WORKFLOW configuration goes to newVersionFileToCreate itself. The others go
        // beside it in the same parent directory under their own module file names.
        for (Map.Entry<ServerConfigurationModule, WorkflowConfiguration> e : configurationMap.entrySet())
        {
            ServerConfigurationModule module = e.getKey();
            WorkflowConfiguration newConfigurationObj = e.getValue();
            System.out.println("to " + newConfigurationObj.getInstalledWorkflowPlugins().size() +
                " Workflow Configurations in " + module.getConfigurationTypeFileName());
            try
            {
                if (module.equals(ServerConfigurationModule.SUBSYSTEM_WORKFLOW))
                {
                    FileUtils.writeStringToFile(newVersionFileToCreate, 
                        serializeServerConfiguration(newConfigurationObj));
                }
                else
                {
                    FileUtils.writeStringToFile(new File(newVersionFileToCreate.getParentFile(),
                        module.getConfigurationTypeFileName()), serializeServerConfiguration(newConfigurationObj));
                }
            }
            catch (IOException e1)
            {
                // A write failure for one module is printed, and the loop continues with the
                // remaining modules.
                e1.printStackTrace();
            }
        }
    }


    private static void distributeWorkflowPlugins(
        WorkflowConfigurationHasher hasher,
        List<InstalledWorkflowPlugin> installedPlugins,
        Map<ServerConfigurationModule, WorkflowConfiguration> configurationMap)
    {
        for (InstalledWorkflowPlugin plugin : installedPlugins)
        {
            // The hasher maps the plugin id to a module, and the plugin is appended to that
            // module's list in plugin order. For example, two plugins whose ids map to the same
            // module both end up in that module's file.
            String pluginId = plugin.getWorkflowPluginDescriptor().getId();
            ServerConfigurationModule module = hasher.getWorkflowConfigurationModule(pluginId);
            WorkflowConfiguration config = configurationMap.get(module);
            List<InstalledWorkflowPlugin> installedWorkflowPluginsList = config.getInstalledWorkflowPlugins();
            installedWorkflowPluginsList.add(plugin);
        }
    }

    /**
     * Upgrades the workflow configuration using WorkflowBeanMigrater and writes it to newFileToCreate.
     */
    private static void upgrade101to110(File oldFile, File newFileToCreate)
    {
        // The migrater changes the decoded bean in place, and the same object is then encoded to
        // the new file.
        WorkflowConfiguration oldConfiguration = (WorkflowConfiguration) readServerConfiguration(oldFile);
        WorkflowBeanMigrater.upgradeConfiguration10to11(oldConfiguration);
        try
        {
            FileUtils.writeStringToFile(newFileToCreate, serializeServerConfiguration(oldConfiguration));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Returns null when the file does not exist, logging an INFO line to standard output. Decoding
     * errors other than FileNotFoundException are not caught here. The stream is closed in finally
     * on every path, and errors from that close are ignored.
     */
    private static ServerConfiguration readServerConfiguration(File oldFile)
    {
        FileInputStream fileInputStream = null;
        XMLDecoder decoder = null;
        //read it
        ServerConfiguration conf = null;
        try
        {
            fileInputStream = new FileInputStream(oldFile);
            decoder = new XMLDecoder(fileInputStream);
            conf = (ServerConfiguration) decoder.readObject();
            decoder.close();
        }
        catch (FileNotFoundException e)
        {
            System.out.println("INFO: no previous configuration found at " + oldFile.getPath());
        }
        finally
        {
            if (fileInputStream != null)
                try
                {
                    fileInputStream.close();
                }
                catch (IOException e)
                {
                }
        }
        return conf;
    }

    /**
     * Encodes into memory and converts to text only after close, because XMLEncoder completes the
     * document when closed. The bytes are decoded with the platform default charset. The empty
     * string is returned only if the encoder was never created.
     */
    private static String serializeServerConfiguration(ServerConfiguration conf)
    {
        ByteArrayOutputStream bout = null;
        XMLEncoder encoder = null;
        String serialized = "";
        try
        {
            bout = new ByteArrayOutputStream();
            encoder = new XMLEncoder(bout);
            encoder.writeObject(conf);
        }
        finally
        {
            if (encoder != null)
            {
                encoder.close();
                serialized = new String(bout.toByteArray());
            }
        }
        return serialized;
    }

    /**
     * Scans the old text as plain strings. Each occurrence of configuredSafeDirectoryPath starts a
     * region that runs to the next "</void>", and the text between the first <string> and
     * </string> in each region is taken as a directory path. The paths become server file URLs in
     * a BlastDbLocations bean. That bean is serialized with BeanSerializer and stored under a
     * fixed key in a new DirectCommandConfiguration, which is returned XML-encoded.
     */
    private static String convertBlastDatabases(String oldContent) throws BeanSerializationException
    {
        String start = "configuredSafeDirectoryPath";
        String serialIdFront = "<string>";
        String serialIdBack = "</string>";
        int index = oldContent.indexOf(start);
        List<String> regions = new ArrayList<String>();
        List<String> urls = new ArrayList<String>();
        // Each search resumes after the end of the previous region, so every region is collected
        // once, in file order.
        while (index > 0)
        {
            int nextIndex = oldContent.indexOf("</void>", index);
            String region = oldContent.substring(index, nextIndex);
            regions.add(region);
            index = oldContent.indexOf(start, nextIndex);
        }
        for (String s : regions)
        {
            int i = s.indexOf(serialIdFront);
            int j = s.indexOf(serialIdBack);
            String start2 = serialIdFront;
            // For example, a region containing <string>/data/db</string> yields /data/db.
            String url2 = s.substring(i + start2.length(), j);
            urls.add(url2);
        }
        // Fixed key under which the direct command configuration stores the persisted BLAST
        // directory bean.
        String key =
            "com.zalvevio.api.clc.commands.direct.model.blast.IServerBlastDbManager:"
                + "blastDbDirectories:CLC_SERVER_ID_PERSISTENCE_SCOPE_ALL_AUTHORIZED";

        DirectCommandConfiguration directConfig = new DirectCommandConfiguration();
        BlastDbLocations blastDbLocations = new BlastDbLocations();

        for (String u : urls) {
            BlastDbDirectoryVO value = new BlastDbDirectoryVO();
            value.setBlastDbDirectoryClcUrl(ClcUrlFactory.getServerFileUrl(u).toString());
            blastDbLocations.getBlastDbLocations().add(value);
        }
        BeanSerializer service = new BeanSerializer(BaseImplementationProvider.get());
        SerializedBeanXML xml =
            service.createFrom(SerializedBeanXML.class, blastDbLocations);
        directConfig.getDirectCommandsPersistedBeanFieldsMap().put(key, xml);
        return serializeServerConfiguration(directConfig);
    }

    /**
     * Collects the safe directory paths of the old content into a serialized SafeFileDirectories.
     */
    private static String convertSafeFileDirectories(String oldContent)
    {
        //filter out paths.
        Matcher m = Pattern.compile("<string>(.*?)</string>").matcher(oldContent);
        // The non-greedy pattern yields one path per <string>…</string> pair, in document order.
        // Every such pair in the file counts, not only safe directory entries.
        SafeFileDirectories fds = new SafeFileDirectories();
        List<SafeFileDirectory> fs = fds.getSafeFileDirectories();
        while (m.find())
        {
            SafeFileDirectory fd = new SafeFileDirectory();
            fd.setConfiguredSafeDirectoryPath(m.group(1));
            fs.add(fd);
        }
        // Uses the same in-memory encoding steps as serializeServerConfiguration. When no paths
        // match, this still produces an encoded object with an empty list.
        ByteArrayOutputStream bout = null;
        XMLEncoder encoder = null;
        String s = "";
        try
        {
            bout = new ByteArrayOutputStream();
            encoder = new XMLEncoder(bout);
            encoder.writeObject(fds);
        }
        finally
        {
            if (encoder != null)
            {
                encoder.close();
                s = new String(bout.toByteArray());
            }
        }
        return s;

    }

    /**
     * Applies two changes to the decoded cluster configuration. First, the master node's max
     * processor count is set from the local "cpu" setting "maxcores". Second, supported commands
     * are enabled on every non-null slave node. Any exception while reading or parsing the setting
     * is swallowed and leaves the master unchanged. For example, "8" sets 8, while "eight" fails
     * to parse and changes nothing.
     */
    private static String convertSlaveNodeConfiguration(SlaveNodeManagerConfiguration oldFormat)
    {
        try
        {
            //add processor count
            Properties p = PersistenceFactory.getLocalSettingsManager().getSettings(
                "cpu");
            if (p != null && p.containsKey("maxcores"))
            {
                String s = p.getProperty("maxcores");
                if (s != null)
                {
                    try
                    {
                        int m = Integer.parseInt(s);
                        Node mo = oldFormat.getMasterNode();
                        if (mo != null)
                            mo.setMaxProcessorCount(m);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        //add commands enabled
        List<Node> nodes = oldFormat.getSlavenodes();
        // A null slave list is skipped; the configuration is still serialized.
        if (nodes != null)
        {
            for (Node n : nodes)
            {
                if (n != null)
                    n.setSupportedCommandIdsEnabled(true);
            }
        }
        return serializeServerConfiguration((ServerConfiguration)oldFormat);
    }


    /**
     * Rewrites fully qualified old class names in the XML text so that the new classes are named
     * when the file is decoded later. Note that admin.ServerConfiguration becomes
     * configuration.system.ServerMainConfiguration, a different simple name. Each replace changes
     * every occurrence.
     */
    private static String replaceLegacyClassNames(String fileContent)
    {
        String content = fileContent.replace(
            "com.zalvevio.client.thin.model.admin.FileSystemPersistenceModelConf",
            "com.zalvevio.client.thin.model.admin.configuration.system.FileSystemPersistenceModelConf");
        content = content.replace("com.zalvevio.client.thin.model.admin.ModelConfiguration",
            "com.zalvevio.client.thin.model.admin.configuration.system.ModelConfiguration");
        content = content.replace("com.zalvevio.client.thin.model.admin.ServerConfiguration",
            "com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration");
        content = content.replace("com.zalvevio.client.thin.model.admin.SMTPConfiguration",
            "com.zalvevio.client.thin.model.admin.configuration.system.SMTPConfiguration");
        content = content.replace("com.zalvevio.client.thin.model.admin.SqlPersistenceModelConf",
            "com.zalvevio.client.thin.model.admin.configuration.system.SqlPersistenceModelConf");
        return content;
    }

    /**
     * Replaces the workflowEntityExecutionEnabled property element with a workflowDistributionMode
     * enum element. The input is returned unchanged when the opening tag or a following "</void>"
     * is absent.
     */
    private static String applyDistributionMode(String oldContent)
    {
        String propertyString = "<void property=\"workflowEntityExecutionEnabled\">";
        int begin = oldContent.indexOf(propertyString);
        if (begin < 0)
            return oldContent;
        // begin is moved past the opening tag and end past the closing marker, so the substring
        // from begin minus the tag length to end spans the whole element, both tags included.
        begin += propertyString.length();
        String endMarker = "</void>";
        int end = oldContent.indexOf(endMarker, begin);
        if (end < 0)
            return oldContent;
        end += endMarker.length();
        String oldPropertyOfInterest = oldContent.substring(begin - propertyString.length(), end);
        // The replacement has the XMLEncoder form of an Enum.valueOf call. The mode name goes
        // between propertyStart and propertyEnd.
        String propertyStart = 
                "<void property=\"workflowDistributionMode\">" + System.lineSeparator() + 
                "   <object class=\"java.lang.Enum\" method=\"valueOf\">" + System.lineSeparator() + 
                "    <class>" + WorkflowDistributionMode.class.getName() + "</class>" + System.lineSeparator() + 
                "    <string>";
        String propertyEnd = 
                "</string>" + System.lineSeparator() + 
                "   </object>" + System.lineSeparator() +
                "  </void>";
        
        String string = 
                StringUtils.substringBetween(oldContent, propertyString, endMarker);
        // Any occurrence of "true" in the element body selects RUN_ON_SAME, and anything else
        // selects DISTRIBUTE_ALGO. For example, a body of <boolean>true</boolean> gives
        // RUN_ON_SAME.
        WorkflowDistributionMode mode = 
            (string.contains("true")) ? 
                WorkflowDistributionMode.RUN_ON_SAME : WorkflowDistributionMode.DISTRIBUTE_ALGO;
        
        String replacementContent = propertyStart + mode.name() + propertyEnd;
        // String.replace swaps every occurrence of that exact element text.
        return oldContent.replace(oldPropertyOfInterest, replacementContent);
    }

    
    private static String renameGridJobDirKey(String oldContent)
    {
        // Plain text replacement, so every occurrence changes, in values as well as property
        // names.
        return oldContent.replace("gridCommonJobDir", "gridSharedWorkDir");
    }
    
    /**
     * Runs three steps: read, convert, then write. A failure in reading or converting is printed
     * and returns before newFile is written.
     */
    private static void convertBlastDatabases(File oldFile, File newFile)
    {
        String content = null;
        try
        {
            content = FileUtils.readFileToString(oldFile);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }
        try
        {
            content = convertBlastDatabases(content);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
        try
        {
            FileUtils.writeStringToFile(newFile, content);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void convertGridCommonJobDirKey(File oldFile, File newFile)
    {
        String content = null;
        try
        {
            content = FileUtils.readFileToString(oldFile);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // A read failure leaves content null, so nothing is written.
        if (content == null)
            return;
        else
        {
            content = renameGridJobDirKey(content);
        }
        try
        {
            FileUtils.writeStringToFile(newFile, content);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    private static void convertSlaveNodeConfigurationFile(File oldFile, File newFile)
    {
        // Goes through bean decoding rather than text editing, because the conversion sets values
        // on nodes.
        SlaveNodeManagerConfiguration conf = (SlaveNodeManagerConfiguration) readServerConfiguration(oldFile);
        String content = convertSlaveNodeConfiguration(conf);
        try
        {
            FileUtils.writeStringToFile(newFile, content);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Converts content and writes it to newFile.
     * @param oldFile the old file
     * @param newFile the new file where the content will be written.
     */
    private static void convertSafeFiles(File oldFile, File newFile)
    {
        String content = null;
        try
        {
            content = FileUtils.readFileToString(oldFile);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }
        // The whole file text is handed to the regex extraction, and the old structure is replaced
        // by a new SafeFileDirectories document.
        content = convertSafeFileDirectories(content);
        try
        {
            FileUtils.writeStringToFile(newFile, content);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Copies the content unchanged; the new version needs only the new file name.
     */
    private static void copyConfiguration(File previousVersionFile, File targetFile)
    {
        String oldFileContent = null;
        try
        {
            oldFileContent = FileUtils.readFileToString(previousVersionFile);
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
            return;
        }
        try
        {
            FileUtils.writeStringToFile(targetFile, oldFileContent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    private static void copyAndReplaceClassReferences(File oldFile, File newFile)
    {
        String oldFileContent = null;
        try
        {
            oldFileContent = FileUtils.readFileToString(oldFile);
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
            return;
        }
        // The old class names must be rewritten before the file is stored under the new version.
        oldFileContent = replaceLegacyClassNames(oldFileContent);
        try
        {
            FileUtils.writeStringToFile(newFile, oldFileContent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Converts content and writes it to newFile.
     * @param oldFile the old file
     * @param newFile the new file where the content will be written.
     */
    private static void convertSchedulingConfiguration(File oldFile, File newFile)
    {
        String content = null;
        try
        {
            content = FileUtils.readFileToString(oldFile);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }
        // If the property is not found, the content is written back unchanged under the new file.
        content = applyDistributionMode(content);
        try
        {
            FileUtils.writeStringToFile(newFile, content);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A stand-alone entry point that applies applyDistributionMode to a scheduling file at a fixed
     * relative path and prints the result. Nothing is written, and a read failure propagates as
     * IOException.
     */
    public static void main(String[] args) throws IOException
    {
        File oldFile = new File("apache-tomcat-dev/webapps/CLCServer/WEB-INF/CLCServerSchedulingConfiguration1-0.xml");
        String content = FileUtils.readFileToString(oldFile);
        content = applyDistributionMode(content);
        System.out.println(content);
    }
}
