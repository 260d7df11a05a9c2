/*
 * Expands an output-name pattern with the values in a context through OutputNameFormatter, then
 * hands the expanded string to WorkflowBaseTool to build a workflow output path.
 */
package com.zalvevio.api.clc.workflow.outputname.export;

import com.zalvevio.api.clc.workflow.outputname.OutputNameContext;
import com.zalvevio.api.clc.workflow.outputname.OutputNameFormatter;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

public class ExportOutputNameFormatter {
    public static WorkflowBaseTool.WorkflowOutputPath formatReturnOutputPath(String pattern, OutputNameContext ctx) {
        String formattedPattern = OutputNameFormatter.format(pattern, ctx);

        WorkflowBaseTool.WorkflowOutputPath outputPath = WorkflowBaseTool.getWorkflowOutputPath("ignored", formattedPattern);

        return outputPath;
    }
}
