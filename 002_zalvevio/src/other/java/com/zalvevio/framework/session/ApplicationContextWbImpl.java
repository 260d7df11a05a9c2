package com.zalvevio.framework.session;

import com.zalvevio.api.base.process.ProcessManager;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.baseimplementation.BaseProcessManager;
import com.zalvevio.baseimplementation.session.BaseApplicationSession;

import java.util.concurrent.Executor;

import javax.swing.SwingUtilities;

@ClcObfuscationExclude
public class ApplicationContextWbImpl extends BaseApplicationSession
{
   private final ProcessManager processManager;

   /** executor that schedules tasks to be run in EDT */
   private static final class EdtExecutor implements Executor
   {
      public void execute(Runnable command)
      {
         SwingUtilities.invokeLater(command);
      }
   }

   public ApplicationContextWbImpl() throws Exception
   {
      // create a process manager using EDT as the task Executor
      processManager = new BaseProcessManager(this, new EdtExecutor() );
   }

   @Override
   public ProcessManager getProcessManager()
   {
      return processManager;
   }
}
