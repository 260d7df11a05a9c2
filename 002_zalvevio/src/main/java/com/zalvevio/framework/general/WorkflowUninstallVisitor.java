/*
 * Walks a file tree and uninstalls each workflow file it visits. A file that passes the workflow
 * filter is deserialized and converted to an installed workflow, then removed through the owner's
 * workbench workflow manager. Other files are passed over.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflow.util.WorkflowSerializer;
import com.zalvevio.api.clc.workflows.BaseInstalledWorkflow;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

class WorkflowUninstallVisitor extends SimpleFileVisitor<Path>
{
  final WorkflowUninstaller owner;
  WorkflowUninstallVisitor(WorkflowUninstaller owner)
  {
    this.owner = owner;
  }

  @Override
  public FileVisitResult visitFile( Path path, BasicFileAttributes basicFileAttributes ) throws IOException
  {
    if( WorkflowBaseTool.WORKFLOW_FILE_FILTER.accept( path.toFile() ) )
    {
      WorkflowSerializer serializer = new WorkflowSerializer();
      // A new serializer is built per file. The converted bean must be a BaseInstalledWorkflow;
      // otherwise the ClassCastException, like an IOException from deserialize, ends the walk.
      BaseInstalledWorkflow workflow = (BaseInstalledWorkflow)WorkflowBaseTool.getInstalledWorkflowFromBean( serializer.deserialize( path ) );
      owner.workbench.getWorkflowManager().uninstallWorkflow( workflow );
    }
    // SimpleFileVisitor's default returns CONTINUE, so the walk goes on to the next file.
    return super.visitFile( path, basicFileAttributes );
  }
}
