/*
 * ProcessListener for a ServerProcessQueueManagerImpl that acts only on process substitution; its
 * other callbacks are empty. On substitution it looks up the holder of the old process, adjusts
 * the running count and refreshes slave node records for remote processes. It then either attaches
 * the replacement to the holder or, for a requeueable process that was stopped and requeued,
 * attaches a new PendingClcProcess and passes the holder to access$700. Each path that reaches the
 * holder update then reports the outcome, schedules removal of the new process on the Swing event
 * thread and refreshes the queue.
 */
package com.zalvevio.server.managers;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.ProcessListener;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.server.command.remote.RemoteServerClcProcess;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.command.PendingClcProcess;
import com.zalvevio.server.model.command.RequeueableProcess;
import com.zalvevio.server.services.ModelService;

import javax.swing.SwingUtilities;

class ServerProcessQueueManagerImpl$2
  implements ProcessListener
{
  final ServerProcessQueueManagerImpl this$0;
  /**
   * Two-entry table filled by the static initializer; the entries surround the command name in the
   * message logged when notification fails.
   */
  private static final String[] decodedStrings;
  
  // Decodes the XOR-encoded string table
  static
  {
    String[] result = new String[2];
    String[] target = result;
    int slot = 0;
    String encoded = "";
    int step = -1;
    // The default case fills slot 0 on the first pass; case 0 then fills slot 1, publishes the
    // array and stops.
    decode: while (true)
    {
      int currentStep = step;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int position = 0;
      int limit = length;
      char[] buffer = chars;
      int state;
      if (length <= 1) {
        state = 0;
      } else {
        state = 1;
      }
      while (true)
      {
        if (state == 0)
        {
          char[] current = buffer;
          int offset = position;
          while (true)
          {
            char c = current[offset];
            int key;
            // The key repeats every five positions, e.g. position 3 gives key 36.
            switch (position % 5)
            {
            case 0: 
              key = 110;
              break;
            case 1: 
              key = 69;
              break;
            case 2: 
              key = 116;
              break;
            case 3: 
              key = 36;
              break;
            default: 
              key = 88;
              break;
            }
            current[offset] = (char)(c ^ key);
            position++;
            if (limit != 0) {
              break;
            }
            current = buffer;
            offset = limit;
          }
          state = 1;
          continue;
        }
        if (limit <= position)
        {
          String decoded = new String(buffer).intern();
          switch (currentStep)
          {
          case 0: 
            target[slot] = decoded;
            decodedStrings = result;
            break decode;
          default: 
            target[slot] = decoded;
            target = result;
            slot = 1;
            encoded = "";
            step = 0;
            continue decode;
          }
        }
        state = 0;
      }
    }
  }
  
  ServerProcessQueueManagerImpl$2(ServerProcessQueueManagerImpl serverprocessqueuemanagerimpl)
  {
    super();
    this$0 = serverprocessqueuemanagerimpl;
  }
  
  public void currentProcessStateChanged(ClcProcess process) {}
  
  public void processAdded(ClcProcess newProcess) {}
  
  public void processRemoved(ClcProcess removedProcess) {}
  
  public void processSubstituted(ClcProcess oldProcess, ClcProcess newProcess)
  {
    // The holder is found through access$500 by the old process; with bypassChecks off, a missing
    // holder ends handling, and a found one is taken out of holders before it is reworked.
    CLCServerProcessHolder holder = ServerProcessQueueManagerImpl.access$500(this$0, this$0.holders, oldProcess);if (!SafeFileManager.bypassChecks) {
      if (holder == null) {
        return;
      }
      this$0.holders.remove(holder);
    }
    boolean isMasterProcess = holder.isMasterProcess();
    // Only non-master processes count toward runningProcessCount, so replacing a master process
    // leaves the count unchanged.
    if (!SafeFileManager.bypassChecks) {
      if (!isMasterProcess) {
        this$0.runningProcessCount -= 1;
      }
    }
    if (!SafeFileManager.bypassChecks) {
      // From here isMasterProcess is reused as a plain flag: first whether the old process is
      // remote, then whether it is requeueable, then whether it was stopped and requeued.
      isMasterProcess = oldProcess instanceof RemoteServerClcProcess;
    }
    if (!SafeFileManager.bypassChecks) {
      if (isMasterProcess) {
        RemoteServerClcProcess remoteProcess = (RemoteServerClcProcess)oldProcess;
        if (!SafeFileManager.bypassChecks) {
          // The slave node's current record is re-read from slaveNodeManager by GUID and put back
          // into nodesByGuid; a node slaveNodeManager no longer returns is left as it is.
          Node slaveNode = this$0.slaveNodeManager.getNode(remoteProcess.getSlaveNode().getNodeGuid());
          if (slaveNode != null) {
            this$0.nodesByGuid.put(slaveNode.getNodeGuid(), slaveNode);
          }
        }
      }
      isMasterProcess = oldProcess instanceof RequeueableProcess;
    }
    if (!SafeFileManager.bypassChecks) {
      // A process that is not requeueable is simply replaced by the new process in its holder.
      if (!isMasterProcess) {
        holder.setClcProcess(newProcess);
        notifyHolderOutcome(holder);
        removeProcessLater(newProcess);
        this$0.refreshQueue();
        return;
      }
      isMasterProcess = ((RequeueableProcess)oldProcess).wasStoppedRequeued();
    }
    if (!isMasterProcess) {
      holder.setClcProcess(newProcess);
      notifyHolderOutcome(holder);
      removeProcessLater(newProcess);
      this$0.refreshQueue();
      return;
    }
    // For a stopped and requeued process, the holder gets a fresh PendingClcProcess built from the
    // old command execution request.
    RequeueableProcess requeueableProcess = (RequeueableProcess)oldProcess;
    holder.setClcProcess(new PendingClcProcess(this$0, ModelService.getInstance().getSharedApplicationContext(), requeueableProcess.getCommandExecutionRequest()));
    ServerProcessQueueManagerImpl.access$700(this$0, holder);
    if (SafeFileManager.bypassChecks) {
      holder.setClcProcess(newProcess);
    }
    notifyHolderOutcome(holder);
    removeProcessLater(newProcess);
    this$0.refreshQueue();
  }
  
  private void removeProcessLater(ClcProcess newProcess)
  {
    // invokeLater runs the removal on the Swing event thread after events already queued there,
    // not during this listener call.
    SwingUtilities.invokeLater(new ServerProcessQueueManagerImpl$2$1(this, newProcess));
  }
  
  public void tick() {}
  
  /**
   * Passes the holder to access$900, then sends notifications through access$1000 only on the
   * master node, or also on a single server when bypassChecks is off. Any exception is logged at
   * info level and not rethrown, so substitution handling still continues.
   */
  private void notifyHolderOutcome(CLCServerProcessHolder holder)
  {
    try
    {
      ServerProcessQueueManagerImpl.access$900(this$0, holder);
      ServerState state = this$0.slaveNodeManager.getServerState();
      boolean isMaster = state.equals(ServerState.MASTER_NODE);
      if (!SafeFileManager.bypassChecks) {
        if ((!isMaster) && 
          (!state.equals(ServerState.SINGLE_SERVER)))
        {
          return;
        }
      } else if (!isMaster) {
        return;
      }
      ServerProcessQueueManagerImpl.access$1000(this$0, holder.getNotificationPreferences(), holder.getProcessOutput());
      return;
    }
    catch (Exception exception)
    {
      ServerProcessQueueManagerImpl.log.info(decodedStrings[0] + holder.getCommandName() + decodedStrings[1], exception);
    }
  }
}
