/*
 * Packs a workflow and its supporting data into one zip archive. export opens the target file as a
 * zip stream and writes, in order: an optional XML description, a workflow.properties entry, an
 * external-application configuration, external files, bundled data objects, the serialized
 * workflow and the icon. Bundled objects are recorded in object2ExportedName under names unique
 * within the archive, and the workflow's reference data is then rewritten from that map, so
 * bundled objects must be written before the workflow. The build id from the properties entry is
 * copied into the serialized workflow, and a listener gets progress and status throughout.
 */
package com.zalvevio.progene.base.workflow.export;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.framework.installables.Version;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IOUtil;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowIdClassification;
import com.zalvevio.api.clc.base.workflow.export.ExternalFile;
import com.zalvevio.api.clc.base.workflow.export.WorkflowDescription;
import com.zalvevio.api.clc.base.workflow.export.WorkflowExporterUpdateListener;
import com.zalvevio.api.clc.base.workflow.export.WorkflowInstallationData;
import com.zalvevio.api.clc.base.workflow.export.WorkflowInstallationExportable;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.clc.workflow.util.WorkflowReferenceDataMode;
import com.zalvevio.api.clc.workflow.util.WorkflowSerializer;
import com.zalvevio.api.clc.workflows.AbstractInstallableWorkflow;
import com.zalvevio.api.clc.workflows.bean.InstalledWorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceData;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.TemplateCommandManagerConfiguration;

import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.Icon;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;

/**
 * Exports a workflow to file.
 *
 */
public final class WorkflowExporter {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Workflow, "WorkflowExporter");

    /**
     * Used both as the output stream's buffer size and as the chunk size when copying files into
     * entries.
     */
    private static final int BUFFER = 64 * 1024; // 64k
    public static final String LAST_PATH_KEY = "workflowexportlastdir";
    public static final String NAME_KEY = "workflow_export_name_key";
    public static final String WORKFLOW_NAME_KEY = "workflow_export_workflow_name_key";
    public static final String EMAIL_KEY = "workflow_export_email_key";
    public static final String HOMEPAGE_KEY = "workflow_export_homepage_key";
    public static final String ORGANISATION_KEY = "workflow_export_orga_key";

    static final String INCLUDE_CLC_FILE_KEY = "workflow_export_include_clc_key";
    
    /**
     * The target file.
     */
    private final File exportFile;

    private final Workflow workflow;

    private final WorkflowInstallationData installationData;

    /**
     * Its two parts become the "version" property through formatVersion, so parts 2 and 5 give
     * "2.5".
     */
    private final DoubleInt workflowVersion;

    /**
     * Maps each bundled object to its entry name in the archive. It is cleared at the start of
     * export, filled by doExportObject, and read by getUniqueName and by the mapper that corrects
     * reference names.
     */
    private final Map<ClcObject, String> object2ExportedName = CreateMap.of();
    /**
     * When true, export writes a WorkflowDescription.xml entry built from a temporary file.
     */
    private final boolean createWorkflowDescription;
    
    private ApplicationContext context;

    /**
     * Only stores its arguments; nothing is written until export is called.
     */
    public WorkflowExporter(ApplicationContext context, Workflow workflow, File exportFile, WorkflowInstallationData installationData, DoubleInt workflowVersion, boolean createWorkflowDescription) {
        this.context = context;
        this.workflow = workflow;
        this.exportFile = exportFile;
        this.installationData = installationData;
        this.workflowVersion = workflowVersion;
        this.createWorkflowDescription = createWorkflowDescription;
    }

    /**
     * Initiates the export job.
     */
    public void export(WorkflowExporterUpdateListener listener) throws IOException {
        // Clearing makes a repeated export on the same instance start with fresh names instead of
        // reusing or dodging names from the previous run.
        object2ExportedName.clear();

        RegulatedClosingStream t = null;
        File workflowDescription = null;
        try {
            // Files.newOutputStream with no options creates the file or truncates an existing one.
            t = new RegulatedClosingStream(new BufferedOutputStream(Files.newOutputStream(exportFile.toPath()), BUFFER));
            listener.updateProgress(10);
            listener.updateStatus("Exporting meta information");
            
            // The description goes through a temporary file, which the finally block deletes after
            // it has been copied into the archive.
            if (createWorkflowDescription) {
                workflowDescription = createWorkflowInfoFile(workflow);
                addEntry(t, workflowDescription, "WorkflowDescription.xml");
            }

            // The returned properties are kept so that the build id written here can also be
            // stamped on the serialized workflow.
            Properties properties = exportPropertiesFile(exportFile.getName(), t);
            exportExternalApps(installationData.getExternalApplications(), "CLCServerConfigurationTemplate.xml", t);
            exportExternalFiles(installationData.getExternalFiles(), t);
            listener.updateProgress(20);
            
            // Bundled objects must be exported before the workflow, because exportWorkflow reads
            // the archive names they leave in object2ExportedName.
            List<WorkflowInstallationExportable> rfo = exportBundledObjects(t, listener);
            listener.updateProgress(80);
            listener.updateStatus("Exporting workflow file");
            
            String buildId = properties.getProperty("build_id", null);
            // Reference-mode exportables get no archive entry of their own but are appended so
            // their reference data still reaches the serialized workflow.
            rfo = CreateList.asConcatenationOf(rfo, filterObjects(WorkflowReferenceDataMode.REFERENCE));
            
            exportWorkflow(t, rfo, buildId);

            // The icon is written last, under its bare file name with no folder.
            File iconFile = installationData.getWorkflowIconFile();
            if (iconFile != null) {
                addEntry(t, iconFile, iconFile.getName());
            }

        } catch (IOException ex) {
            LOGGER.error("Failed to export workflow", ex);
            throw ex;
        } finally {
            // The flag is set just before this final close of the archive stream.
            if (t != null) {
                t.closeFlag = true;
                IOUtil.silentClose(t);
            }
            // The temporary description is removed on success and on failure alike.
            if (workflowDescription != null && workflowDescription.exists()) {
                workflowDescription.delete();
            }
            // Because this is in the finally block, the listener receives 100 and "Done" even when
            // the export failed.
            listener.updateProgress(100);
            listener.updateStatus("Done");
        }
    }

    /**
     * Each file is copied from its local path to its archive path; an empty list adds no entries.
     */
    private void exportExternalFiles(List<ExternalFile> externalFiles, RegulatedClosingStream t) throws IOException {
        if (!Null.isEmpty(externalFiles)) {
            for (ExternalFile externalFile : externalFiles) {
                File localFile = new File(externalFile.getLocalFilePath());
                String archivePath = externalFile.getUniqueArchivePath();
                addEntry(t, localFile, archivePath);
            }
        }
    }

    /**
     * Marshals the generated description with JAXB as indented XML into a temporary file with an
     * empty prefix and a ".xml" suffix, and returns that file for the caller to copy and delete.
     * JAXB failures are wrapped in IOException so export handles them like any other write
     * failure.
     */
    private File createWorkflowInfoFile(Workflow wf) throws IOException {
        PluginManager pm = context.getPluginManager();
        WorkflowDescription wfDesc = WorkflowInfoFileCreator.createDescription(pm, wf);
        
        Path tmpFile = Files.createTempFile("", ".xml");
        File descFile = tmpFile.toFile();
        try (FileOutputStream fileOutputStream = new FileOutputStream(descFile)) {
             
            JAXBContext context = JAXBContext.newInstance(WorkflowDescription.class);
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(wfDesc, fileOutputStream);
             return descFile;
        } catch (JAXBException e) {
            throw new IOException("Could not create Workflow Info file", e);
        }
    }
    
    /**
     * A null configuration writes nothing; otherwise the configuration is serialized with
     * XMLEncoder into its own entry under the given name.
     */
    private void exportExternalApps(TemplateCommandManagerConfiguration externalApplications, String externalApplicationConfigurationFileName, RegulatedClosingStream t) throws IOException {
        if (externalApplications == null) {
            return;
        }
        ZipEntry zipEntry = new ZipEntry(externalApplicationConfigurationFileName);
        t.putNextEntry(zipEntry);
        // Closing the encoder at the end of this block also closes the stream it wraps, which is
        // the shared archive stream t.
        try (XMLEncoder encoder = new XMLEncoder(t)) {
            encoder.writeObject(externalApplications);
        }
        t.closeEntry();
    }

    /**
     * Progress covers 40 to 80 in equal integer steps, reported before each exportable. With 3
     * exportables fract is 13, giving 53, 66 and 79; with more than 40, fract is 0 and progress
     * stays at 40. Returns the bundled exportables so export can pass them on to the workflow
     * serialization.
     */
    private List<WorkflowInstallationExportable> exportBundledObjects(RegulatedClosingStream t, WorkflowExporterUpdateListener listener) throws IOException {
        List<WorkflowInstallationExportable> toExported = filterObjects(WorkflowReferenceDataMode.BUNDLE);
        if (toExported.size() > 0) {
            int fract = 40 / toExported.size();
            int i = 1;

            for (WorkflowInstallationExportable each : toExported) {
                listener.updateProgress(40 + (fract * i++));
                doExportObject(t, each, listener);
            }
        }
        return toExported;
    }

    /**
     * An object shared by several exportables is written only once, because the map check skips
     * objects already exported.
     */
    private void doExportObject(RegulatedClosingStream t, WorkflowInstallationExportable each, WorkflowExporterUpdateListener listener) throws IOException {
        for (ClcObject clcObject : each.getClcObjects()) {
            if (!object2ExportedName.containsKey(clcObject)) {
                String name = clcObject.getName();
                listener.updateStatus("Exporting " + name);
                String uniqueName = getUniqueName(name);
                exportClcObject(clcObject, uniqueName, "bundled", t);
                object2ExportedName.put(clcObject, uniqueName);
            }
        }
    }

    /**
     * Appends "-1", "-2" and so on until the name is unused among the names already taken in this
     * export. If "reads" and "reads-1" are taken, a third "reads" becomes "reads-2". The check is
     * against every taken name, so it also avoids clashing with an object whose original name was
     * "reads-1".
     */
    private String getUniqueName(String name) {
        int nameIndex = 1;
        String nameToUse = name;
        Collection<String> values = object2ExportedName.values();
        while(values.contains(nameToUse)) {
            nameToUse = name + "-" + nameIndex;
            nameIndex++;
        }
        return nameToUse;
    }

    /**
     * The entry is named after the workflow's unique id with ".wml". Reference data is mapped with
     * archive names filled in and null results dropped, then wrapped so the serialized workflow
     * carries the installation name rather than the workflow's own.
     */
    private void exportWorkflow(RegulatedClosingStream t, List<WorkflowInstallationExportable> rfo, String buildId) throws IOException {
        ZipEntry zipEntry = new ZipEntry(workflow.getUniqueId() + ".wml");
        t.putNextEntry(zipEntry);

        List<WorkflowReferenceData> refData = IterableTools.getMappedAndNullFilteredList(rfo, new ReferenceDataWithCorrectedNamesMapper(object2ExportedName));
        InstalledWorkflowBean serializedWorkflow = new WorkflowSerializer().serialize(new DefaultInstallerWorkflow(workflow, refData, installationData.getWorkflowName()));
        serializedWorkflow.setBuildId(buildId);
        IOUtil.streamObject(serializedWorkflow, t);
        t.closeEntry();
    }

    /**
     * Copies the whole file into a new entry in chunks of BUFFER bytes and closes the entry only
     * after the last chunk; the input stream is closed by the try block. The archive stream itself
     * is left open for later entries.
     */
    private static void addEntry(ZipOutputStream out, File file, String entryName) throws IOException {
        byte data[] = new byte[BUFFER];
        try (BufferedInputStream origin = new BufferedInputStream(Files.newInputStream(file.toPath()), BUFFER)) {
            ZipEntry entry = new ZipEntry(entryName);
            out.putNextEntry(entry);
            int count;
            while ((count = origin.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
            }
            out.closeEntry();
        }
    }

    /**
     * Keeps only the exportables whose data mode equals the given mode; null or empty exportables
     * yield a new empty list.
     */
    private List<WorkflowInstallationExportable> filterObjects(final WorkflowReferenceDataMode dataExport) {
        List<WorkflowInstallationExportable> result = CreateList.of();
        Collection<WorkflowInstallationExportable> exportables = installationData.getExportables();
        if (Null.isEmpty(exportables)) {
            return result;
        }
        return IterableTools.getFilteredList(exportables, new Filter<WorkflowInstallationExportable>() {
            @Override
            public boolean doesInclude(WorkflowInstallationExportable object) {
                return object.getDataMode() == dataExport;
            }
        });
    }

    /**
     * Builds the entry name as "folder/name", adding ".clc" unless the object is a FileObject, so
     * a non-file object "reads" in "bundled" becomes "bundled/reads.clc". The object is first
     * exported to a file in a temporary directory, which is deleted afterwards whether or not the
     * copy succeeded. Persistence failures are wrapped in IOException.
     */
    private void exportClcObject(ClcObject clcObject, String name, String folderName, ZipOutputStream out) throws IOException {
        String zipEntryName = StringTools.isNotEmpty(folderName) 
                                    ? folderName + "/" + name
                                    : name;
        
        if (!(clcObject instanceof FileObject)) {
            zipEntryName += ".clc";
        }

        File tempDirectory = FileUtil.getTempDir();
        try {
            File export = ContainerUtils.export(clcObject, tempDirectory);
            addEntry(out, export, zipEntryName);
        } catch (PersistenceException e) {
            throw new IOException(e);
        } finally {
            FileUtil.deleteDirectory(tempDirectory);
        }
    }

    /**
     * Collects the metadata an installer needs, writes it as the "workflow.properties" entry and
     * returns it. Description and vendor fields fall back to the empty string when null, because
     * Properties rejects null values. The help set name is written only when it is non-empty.
     */
    private Properties exportPropertiesFile(String fileName, ZipOutputStream stream) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("id", WorkflowIdClassification.createWorkflowPluginIdFromSimpleId(workflow.getUniqueId()));
        properties.setProperty("name", installationData.getWorkflowName());
        // The download name pairs the installation name with the ".cpw" extension that
        // CPWFileFilter accepts.
        properties.setProperty("download_href", installationData.getWorkflowName() + ".cpw");
        properties.setProperty("description", Objects.toString(workflow.getDescription(), ""));
        properties.setProperty("version", formatVersion(workflowVersion.n1, workflowVersion.n2));
        properties.setProperty("rev_version", "0");
        properties.setProperty("workbench_featureset", "progene");
        Version apiVersion = ProgramInfo.getApiVersion();
        properties.setProperty("workbench_api_major_version", String.valueOf(apiVersion.getMajor()));
        properties.setProperty("workbench_api_minor_version", String.valueOf(apiVersion.getMinor()));
        properties.setProperty("workbench_api_rev_version", String.valueOf(apiVersion.getRev()));
        properties.setProperty("vendor_id", Objects.toString(installationData.getVendorId(), ""));
        properties.setProperty("vendor_name", Objects.toString(installationData.getVendor(), ""));
        properties.setProperty("vendor_email", Objects.toString(installationData.getVendorEmail(), ""));
        properties.setProperty("vendor_homepage", Objects.toString(installationData.getVendorHomepage(), ""));
        // The build id is the current local time as two-digit day, month, year, then hour and
        // minute, so two exports within the same minute get the same id.
        properties.setProperty("build_id", new SimpleDateFormat("ddMMyy-HHmm").format(new Date()));
        properties.setProperty("workflow_api_version", String.valueOf(workflow.getWorkflowApiVersion()));
        
        properties.setProperty("workflow_toolbox_group", installationData.getActionGroupClassKey());
        properties.setProperty("workflow_preferred_menu_location", installationData.getPreferredMenuLocation());
        properties.setProperty("workflow_help_id", installationData.getHelpId());
        String helpSet = installationData.getHelpSet();
        if (StringTools.isNotEmpty(helpSet)) {
            properties.setProperty("workflow_help_set_name", helpSet);
        }
        properties.setProperty("workflow_icon", installationData.getWorkbenchIcon());

        ZipEntry zipEntry = new ZipEntry("workflow.properties");
        stream.putNextEntry(zipEntry);

        // Properties.store uses a BufferedWriter it is given as-is, so this override makes every
        // line end with "\n" regardless of platform. store flushes but does not close the writer,
        // which leaves the archive stream open for the entries that follow.
        properties.store(new BufferedWriter(new OutputStreamWriter(stream)) {
            @Override
            public void newLine() throws IOException {
                write("\n");
            }
        }, "");
        stream.closeEntry();
        return properties;
    }

    /**
     * Joins the two numbers with a dot, so 1 and 0 give "1.0".
     */
    public static String formatVersion(int major, int minor) {
        return major + "." + minor;
    }

    /**
     * Adapts the exported workflow for WorkflowSerializer, supplying the installation name and the
     * corrected reference data. getName returns the name passed in, while setName,
     * setWorkflowApiVersion and createCopy act on the wrapped workflow, and no icon is supplied.
     */
    private static final class DefaultInstallerWorkflow extends AbstractInstallableWorkflow {

        private final Workflow workflow;
        private final List<WorkflowReferenceData> referenceDataMode;
        private final String name;

        public DefaultInstallerWorkflow(Workflow workflow, List<WorkflowReferenceData> referenceDataMode, String name) {
            super(workflow);
            this.workflow = workflow;
            this.referenceDataMode = referenceDataMode;
            this.name = name;
        }

        @Override
        public String getName() {
            return this.name;
        }
        
        @Override
        public void setWorkflowApiVersion(double version) {
            workflow.setWorkflowApiVersion(version);
        }

        @Override
        public void setName(String newName) {
            workflow.setName(newName);
        }

        @Override
        public Workflow createCopy() {
            return workflow.createCopy();
        }

        @Override
        public List<WorkflowReferenceData> getReferenceData() {
            return referenceDataMode;
        }

        @Override
        public Icon getIcon() {
            return null;
        }
    }

    /**
     * Matches the ".cpw" extension in lower or upper case, the extension used for the download
     * name in the properties entry.
     */
    public static final class CPWFileFilter extends ClcFileFilter {
        public CPWFileFilter() {
            super(new String[]{"cpw","CPW"}, "Workflow (.cpw)");
        }
    }
    
    /**
     * Turns each exportable into its reference data, renames the reference objects that stand for
     * exported objects, and sets the reference type from the exportable's data mode. It changes
     * the WorkflowReferenceData object returned by the exportable and returns that object.
     */
    private static final class ReferenceDataWithCorrectedNamesMapper implements Mapper<WorkflowInstallationExportable, WorkflowReferenceData> {

        private final Map<ClcObject, String> objects2Names;

        private ReferenceDataWithCorrectedNamesMapper(Map<ClcObject, String> objects2Names) {
            this.objects2Names = objects2Names;
        }

        @Override
        public WorkflowReferenceData getMappingOf(WorkflowInstallationExportable source) {
            WorkflowReferenceData workflowReferenceData = source.getWorkflowReferenceData();

            setExportedName(source, workflowReferenceData);
            workflowReferenceData.setReferenceTyp(source.getDataMode().getForWorkflowReferenceData());

            return workflowReferenceData;
        }

        /**
         * For each object of the exportable, every reference object whose path matches that
         * object's id gets the object's name from the map, which holds only objects exported in
         * this run.
         */
        private void setExportedName(WorkflowInstallationExportable source, WorkflowReferenceData workflowReferenceData) {

            for (ClcObject object : source.getClcObjects()) {
                String exportedName = objects2Names.get(object);
                for (WorkflowReferenceObject refDataObject : workflowReferenceData.getReferenceObjects()) {
                    if (isSame(object, refDataObject)) {
                        setExportedName(exportedName, refDataObject);
                    }
                }
            }
        }

        private void setExportedName(String exportedName, WorkflowReferenceObject refDataObject) {
            refDataObject.setName(exportedName);
        }

        /**
         * A reference object and an object count as the same when the reference object's path
         * equals the object's id.
         */
        private boolean isSame(ClcObject object, WorkflowReferenceObject refDataObject) {
            return refDataObject.getPath().equals(object.getId());
        }
    }

}
