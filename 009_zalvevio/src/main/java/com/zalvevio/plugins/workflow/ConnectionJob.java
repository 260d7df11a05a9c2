/*
 * Runs the work for one workflow element that is the shared target of a group of connections. The
 * constructor checks that the collection holds at least one connection and that all of them point
 * at one target, then names the job after that target's unique id. prepare() hands the job to the
 * launcher given at construction. conflictsWith() reports whether another ConnectionJob's target
 * is the source of one of this job's connections; JobGraphBuilder turns that answer into this
 * job's dependencies.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;
import java.util.Iterator;

public final class ConnectionJob extends AbstractJob
{
  /**
   * Entry 0 is the message for mixed targets, entry 1 the message for an empty collection, and
   * entry 2 the prefix used by toString().
   */
  private static final String[] STRINGS;

  // Decodes the XOR-encoded string table
  static {
    String[] table = new String[3];
    int index = 0;
    String source = "";
    int stage = -1;
    outer:
    while (true) {
      int currentStage = stage;
      char[] chars = source.toCharArray();
      int length = chars.length;
      int pos = 0;
      int mode;
      if (length <= 1) {
        mode = 0;
      } else {
        mode = 1;
      }
      while (true) {
        if (mode == 0) {
          int at = pos;
          while (true) {
            char c = chars[at];
            int key;
            // The key is chosen by character position modulo 5, so positions 0 and 5 share a key.
            switch (pos % 5) {
              case 0:
                key = 81;
                break;
              case 1:
                key = 123;
                break;
              case 2:
                key = 3;
                break;
              case 3:
                key = 66;
                break;
              default:
                key = 65;
                break;
            }
            chars[at] = (char) (c ^ key);
            pos++;
            if (length != 0) {
              break;
            }
            at = length;
          }
          mode = 1;
          continue;
        }
        if (length <= pos) {
          String decoded = new String(chars).intern();
          // Three passes fill indexes 0, 1 and 2 in order: stage -1 fills 0, stage 0 fills 1, and
          // stage 1 fills 2 and publishes the table.
          switch (currentStage) {
            case 0:
              table[index] = decoded;
              index = 2;
              source = "";
              stage = 1;
              continue outer;
            case 1:
              table[index] = decoded;
              STRINGS = table;
              break outer;
            default:
              table[index] = decoded;
              index = 1;
              source = "";
              stage = 0;
              continue outer;
          }
        }
        mode = 0;
      }
    }
  }

  private final JobLauncher<ConnectionJob> dispatcher;
  private final WorkflowElement target;
  /**
   * Stored as the caller's collection; conflictsWith scans it for connections whose source is
   * another job's target.
   */
  private final Collection<WorkflowConnection<? extends WorkflowElement>> connections;

  public ConnectionJob(Collection<WorkflowConnection<? extends WorkflowElement>> connections, JobLauncher<ConnectionJob> dispatcher)
  {
    // Validation runs before any field is set, so an invalid collection throws before the job gets
    // a name.
    this.target = findTarget(connections);
    this.connections = connections;
    this.dispatcher = dispatcher;
    setName(this.target.getUniqueId());
  }

  private WorkflowElement findTarget(Collection<WorkflowConnection<? extends WorkflowElement>> connections) {
    // Rejects input for which Null.isEmpty holds, using string entry 1 as the message.
    if (Null.isEmpty(connections)) {
      throw new IllegalArgumentException(STRINGS[1]);
    }
    Iterator it = connections.iterator();
    // The first connection's target becomes the reference that every other connection must match.
    WorkflowElement target = ((WorkflowConnection)it.next()).getTarget();

    while (it.hasNext()) {
      WorkflowConnection connection = (WorkflowConnection)it.next();
      // Targets are compared with equals: for example, A->C and B->C pass, but A->C and B->D throw
      // with string entry 0.
      if (!connection.getTarget().equals(target)) {
        throw new IllegalArgumentException(STRINGS[0]);
      }

    }

    return target;
  }

  public Collection<WorkflowConnection<? extends WorkflowElement>> getConnections()
  {
    return this.connections;
  }

  public WorkflowElement getTarget()
  {
    return this.target;
  }

  public void recordError(Throwable error)
  {
    // Goes through the inherited reportError, which also clears the success flag.
    reportError(error);
  }

  @Override
  public String toString()
  {
    return STRINGS[2] + this.target;
  }

  @Override
  public void prepare()
  {
    // Only hands the job to the launcher; this method does not call finish(), so completion is
    // signalled elsewhere.
    this.dispatcher.launch(this);
  }

  @Override
  public boolean conflictsWith(Job job)
  {
    // Only ConnectionJobs can conflict, so no other kind of job becomes a dependency of this one.
    if (!(job instanceof ConnectionJob)) {
      return false;
    }
    // True when the other job feeds this one. For example, with this job covering A->C and the
    // other covering X->A, the other job's target A equals the source A.
    return IterableTools.satisfyAny(this.connections, new ConnectionSourcePredicate(job));
  }
}
