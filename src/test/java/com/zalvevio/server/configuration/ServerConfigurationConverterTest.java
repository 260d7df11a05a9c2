/*
 * Tests the conversion of version 1.0 configuration files, written in the java.beans XML format,
 * into the current configuration classes. One test runs the converter's main against a file placed
 * under a fixed relative folder and decodes what it prints. The others hand a file in a temporary
 * folder to ServerConfigurationHelper.readConvertExternalConfiguration and check the object it
 * returns. Further cases cover which previous-version file is located for a module, and the
 * refusal of a file that decodes to something other than a configuration.
 */
package com.zalvevio.server.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectories;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectory;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.scheduling.SchedulingConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.scheduling.WorkflowDistributionMode;
import com.zalvevio.client.thin.model.exceptions.NotAServerConfigurationException;

/**
 * Server configuration files of an older version converted to the current one: the converter's
 * command-line main and the server's import of an external configuration file.
 */
class ServerConfigurationConverterTest {

    /**
     * The fully qualified enum class name is written into the XML so XMLDecoder can resolve
     * moduleType through Enum.valueOf.
     */
    private static final String MODULE_CLASS = ServerConfigurationModule.class.getName();

    /**
     * Builds a version 1.0 scheduling file with an overtake limit of 5, the scheduling module
     * type, and the older boolean workflowEntityExecutionEnabled set to runOnSame. The tests
     * expect conversion to turn that boolean into a WorkflowDistributionMode.
     */
    private static String schedulingVersion10(boolean runOnSame) {
        return String.join("\n",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
                "<java version=\"1.6.0\" class=\"java.beans.XMLDecoder\">",
                " <object class=\"" + SchedulingConfiguration.class.getName() + "\">",
                "  <void property=\"maxNumberOfOvertakesBeforeReservation\">",
                "   <int>5</int>",
                "  </void>",
                "  <void property=\"moduleType\">",
                "   <object class=\"java.lang.Enum\" method=\"valueOf\">",
                "    <class>" + MODULE_CLASS + "</class>",
                "    <string>SUBSYSTEM_SCHEDULING_CONFIGURATION</string>",
                "   </object>",
                "  </void>",
                "  <void property=\"workflowEntityExecutionEnabled\">",
                "   <boolean>" + runOnSame + "</boolean>",
                "  </void>",
                " </object>",
                "</java>",
                "");
    }

    @Test
    void mainPrintsTheSchedulingConfigurationWithADistributionMode() throws Exception {
        // The folder must not exist beforehand, because the finally block deletes the whole tree
        // and would otherwise destroy existing content.
        File top = new File("apache-tomcat-dev");
        assertFalse(top.exists());
        File old = new File(top, "webapps/CLCServer/WEB-INF/CLCServerSchedulingConfiguration1-0.xml");
        // System.out is swapped for a buffer while main runs and is restored in finally, even if
        // main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            FileUtils.writeStringToFile(old, schedulingVersion10(true), StandardCharsets.UTF_8);
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            ServerConfigurationConverter.main(new String[0]);
        } finally {
            System.setOut(out);
            FileUtils.deleteDirectory(top);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        // The printed XML must no longer name the old property. Decoding it turns the true flag
        // into RUN_ON_SAME and keeps the overtake limit at 5.
        assertFalse(text.contains("workflowEntityExecutionEnabled"));
        try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))) {
            SchedulingConfiguration read = (SchedulingConfiguration) decoder.readObject();
            assertEquals(WorkflowDistributionMode.RUN_ON_SAME, read.getWorkflowDistributionMode());
            assertEquals(5, read.getMaxNumberOfOvertakesBeforeReservation());
        }
    }

    @Test
    void importedOldSchedulingFileWithoutSameNodeExecutionDistributes(@TempDir Path dir) throws Exception {
        Path old = dir.resolve("scheduling_1.0.xml");
        Files.writeString(old, schedulingVersion10(false));
        SchedulingConfiguration read = (SchedulingConfiguration) ServerConfigurationHelper
                .readConvertExternalConfiguration(old.toFile());
        // A false flag in an imported file becomes DISTRIBUTE_ALGO, and the module type survives
        // the conversion.
        assertEquals(WorkflowDistributionMode.DISTRIBUTE_ALGO, read.getWorkflowDistributionMode());
        assertEquals(ServerConfigurationModule.SUBSYSTEM_SCHEDULING_CONFIGURATION, read.getModuleType());
    }

    @Test
    void oldSafeFileListBecomesOneDirectoryPerPath(@TempDir Path dir) throws Exception {
        // The 1.0 safe-files object names a class in another package and holds a plain list of
        // path strings.
        Files.writeString(dir.resolve("safefiles_1.0.xml"), String.join("\n",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
                "<java version=\"1.6.0\" class=\"java.beans.XMLDecoder\">",
                " <object class=\"com.zalvevio.client.thin.model.admin.SafeFileDirectories\">",
                "  <void property=\"safeDirectoryPaths\">",
                "   <void method=\"add\"><string>/data/import</string></void>",
                "   <void method=\"add\"><string>/data/export</string></void>",
                "  </void>",
                " </object>",
                "</java>"));
        SafeFileDirectories read = (SafeFileDirectories) ServerConfigurationHelper
                .readConvertExternalConfiguration(dir.resolve("safefiles_1.0.xml").toFile());
        List<String> paths = read.getSafeFileDirectories().stream()
                .map(SafeFileDirectory::getConfiguredSafeDirectoryPath).collect(Collectors.toList());
        // Each path becomes one SafeFileDirectory, in the order the paths were listed.
        assertEquals(List.of("/data/import", "/data/export"), paths);
    }

    @Test
    void importedOldGridFileGetsTheSharedWorkDirectory(@TempDir Path dir) throws Exception {
        Path old = dir.resolve("grid_1.0.xml");
        // In version 1.0 a grid preset stores gridCommonJobDir. After conversion, the same value
        // is read back as the preset's shared work directory.
        Files.writeString(old, String.join("\n",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
                "<java version=\"1.6.0\" class=\"java.beans.XMLDecoder\">",
                " <object class=\"" + GridConfiguration.class.getName() + "\">",
                "  <void property=\"gridPresets\">",
                "   <void method=\"add\">",
                "    <object class=\"com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset\">",
                "     <void property=\"gridCommonJobDir\"><string>/shared/jobs</string></void>",
                "    </object>",
                "   </void>",
                "  </void>",
                "  <void property=\"moduleType\">",
                "   <object class=\"java.lang.Enum\" method=\"valueOf\">",
                "    <class>" + MODULE_CLASS + "</class>",
                "    <string>SUBSYSTEM_GRID</string>",
                "   </object>",
                "  </void>",
                " </object>",
                "</java>"));
        GridConfiguration read = (GridConfiguration) ServerConfigurationHelper.readConvertExternalConfiguration(old.toFile());
        assertEquals(1, read.getGridPresets().size());
        assertEquals("/shared/jobs", read.getGridPresets().get(0).getGridSharedWorkDir());
    }

    @Test
    void onlyAPresentFileOfTheOneSupportedPreviousVersionIsConverted(@TempDir Path dir) throws Exception {
        // The auth subsystem has no supported previous file name. For grid, locating gives null
        // while the folder holds no grid file at all.
        assertNull(ServerConfigurationConverter.getSupportedPreviousConfigurationFileName(ServerConfigurationModule.SUBSYSTEM_AUTH));
        assertNull(ServerConfigurationConverter.locatePreviousVersionOf(ServerConfigurationModule.SUBSYSTEM_GRID, dir.toFile()));
        Files.writeString(dir.resolve("grid_1.1.xml"), "gridCommonJobDir");
        // A grid_1.1.xml file alone is not taken as the previous version.
        assertNull(ServerConfigurationConverter.locatePreviousVersionOf(ServerConfigurationModule.SUBSYSTEM_GRID, dir.toFile()));
        Files.writeString(dir.resolve("grid_1.0.xml"), "gridCommonJobDir");
        // Once grid_1.0.xml is present it is the file returned. Both files hold only the text
        // gridCommonJobDir.
        assertEquals(dir.resolve("grid_1.0.xml").toFile(),
                ServerConfigurationConverter.locatePreviousVersionOf(ServerConfigurationModule.SUBSYSTEM_GRID, dir.toFile()));

        File none = dir.resolve("none.xml").toFile();
        // Copying with a null source leaves the target file uncreated instead of failing.
        ServerConfigurationConverter.copyConvertedPreviousVersionTo(ServerConfigurationModule.SUBSYSTEM_GRID, null, none);
        assertFalse(none.exists());
    }

    @Test
    void aFileThatHoldsNoConfigurationIsRefused(@TempDir Path dir) throws Exception {
        // The file is named like a safe-files file but decodes to a plain string, so reading it
        // throws NotAServerConfigurationException.
        Path notConfiguration = dir.resolve("safefiles_1.1.xml");
        Files.writeString(notConfiguration, String.join("\n",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
                "<java version=\"1.6.0\" class=\"java.beans.XMLDecoder\">",
                " <string>not a configuration</string>",
                "</java>"));
        assertThrows(NotAServerConfigurationException.class,
                () -> ServerConfigurationHelper.readConvertExternalConfiguration(notConfiguration.toFile()));
    }
}
