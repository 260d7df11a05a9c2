/*
 * Decides whether an object name would lose its folder part when resolved through a workflow
 * output pattern. If it would, the name is replaced with ContainerUtils' legal form; otherwise it
 * is returned unchanged.
 */
package com.zalvevio.main.base.algo.sequence.split.workflow;

import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

import java.nio.file.Path;
import java.util.Optional;

public class SplitSequenceListWorkflowNamingUtil {

    public static String getNameWorkingAroundWorkflowLimitation(String objectName) {
        if (isFolderLostInOutputPattern(objectName)) {
            return ContainerUtils.getLegalName(objectName, false);
        }
        return objectName;
    }

    /*
      Testing for lost folder.
     */
    private static boolean isFolderLostInOutputPattern(String objectName) {
        // A probe pattern with one known folder: if resolving it with the name does not yield
        // exactly "dummyFolder" as the path, the name disturbed the folder.
        String pattern = "/dummyFolder/#==##==##==##==#"; // Arbitrary folder, expected to survive in the resolved path.
        WorkflowBaseTool.WorkflowOutputPath outputPath = WorkflowBaseTool.getWorkflowOutputPath(objectName, pattern);
        Optional<java.nio.file.Path> pathPart = outputPath.getPath();
        // No path part at all means the folder vanished completely.
        if (pathPart.isEmpty()) {
            return true;
        }
        String pathString = pathPart.get().toString();
        if (!"dummyFolder".equals(pathString)) {
            return true;
        }
        return false;
    }
}
