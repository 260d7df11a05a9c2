/*
 * Runs a batch of server commands as child processes and can then run a follow-up command fed by
 * their results. createExecuteable stores the session, servlet context and execution proxy in
 * fields, sets a description and status, and returns a process whose run starts each referenced
 * command through the proxy. It then polls the children through waitForProcesses and
 * checkProcessesFinished. When post-process parameters are present, it visits the finished
 * children, gathers those output object URLs whose loaded object matches a valid post-process type
 * name, and starts a copy of the post-process command with them as inputs. The fields
 * statusMessage, stage and finished change along the way, and stopProcesses stops every child in a
 * given ID set.
 */
package com.zalvevio.server.command.batch;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.clcurl.ClcServerObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelOutput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoCommandParameters;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoOutput;
import com.zalvevio.client.thin.model.command.batch.ServerBatchCommandParameters;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.command.master.AbstractMasterCommand;
import com.zalvevio.server.command.master.ChildProcessRegisterExecutionProxy;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.model.command.UserContextProcess;
import com.zalvevio.server.model.command.qualification.CommandReferenceQualifier;
import com.zalvevio.server.services.ProcessService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

/**
 * Each instance keeps per-run state in its fields, set by createExecuteable, and createInstance
 * returns a new object, which keeps that state separate between runs.
 */
public class ServerBatchCommand extends AbstractMasterCommand implements CommandReferenceQualifier {

    /**
     * Filled once by the static initializer; entries 0 to 9 are read for the name, the class key,
     * the stage, descriptions and messages.
     */
    private static final String[] strings;
    /**
     * Set true only in stopProcesses, inside a finally block, so it is set even when listing the
     * children fails.
     */
    boolean finished = false;
    ChildProcessRegisterExecutionProxy executionProxy;
    /**
     * Progress text, set from the batch size in createExecuteable and then replaced by each call
     * to checkProcessesFinished.
     */
    String statusMessage = "";
    /**
     * Set in run before the first wait and cleared once the post-process command has started;
     * stopProcesses overwrites it.
     */
    String stage = "";
    String note = "";
    ServletContext servletContext;
    CLCServerApplicationSession session;
    String description;

    @Override
    public ClcProcess createExecuteable(final CLCServerApplicationSession session, final ServletContext servletContext, ServerCommandParameters abstractServerCommandParameters, final ChildProcessRegisterExecutionProxy executionProxy) throws ServerServiceException {
        // Any other parameter type makes this cast throw ClassCastException.
        final ServerBatchCommandParameters serverBatchCommandParameters = (ServerBatchCommandParameters) abstractServerCommandParameters;
        List<ServerCommandReference> commandRefs = serverBatchCommandParameters.getCommandRefs();
        // Example: with three refs whose first is named X and no post-process ref, the description
        // is strings[6] followed by X, and the status is strings[7], 3 and strings[9]; with a
        // post-process ref the description is just X.
        if (commandRefs == null || commandRefs.size() <= 0) {
            this.description = ServerBatchCommand.strings[8];
        } else {
            if (serverBatchCommandParameters.getPostProcessCommandRef() == null) {
                this.description = ServerBatchCommand.strings[6] + commandRefs.get(0).getName();
            } else {
                this.description = commandRefs.get(0).getName();
            }
            this.statusMessage = ServerBatchCommand.strings[7] + commandRefs.size() + ServerBatchCommand.strings[9];
        }
        // The returned process reads these fields through ServerBatchCommand.this, so they are set
        // before it is handed back.
        this.executionProxy = executionProxy;
        this.servletContext = servletContext;
        this.session = session;
        return new Process(this.getApplicationContext()) {
            // Always reports two steps, whatever the batch size.
            public int getNumberOfSteps() {
                return 2;
            }

            public void run() {
                // Holds the UIDs of the started children; only these IDs are polled and visited
                // later.
                final Set<String> set = new HashSet<String>();
                for (final ServerCommandReference serverCommandReference : commandRefs) {
                    ServerCommand executable;
                    try {
                        executable = serverCommandReference.createExecuteable(ServerBatchCommand.this.session);
                        // A false return marks the process in error and leaves the loop, but run
                        // still goes on to the wait and post-process steps with the children
                        // started so far.
                        if (!ServerBatchCommand.this.executionProxy.startChildProcess(ServerBatchCommand.this.session, ServerBatchCommand.this.servletContext, serverCommandReference, false, this, null, null)) {
                            this.setError(true);
                            break;
                        }
                    } catch (ClassNotFoundException | ServerServiceException e) {
                        // A failure to create or start a child records the exception on the proxy
                        // and ends run at once, so no wait or post-process follows.
                        this.setError(true);
                        ServerBatchCommand.this.executionProxy.addException(e);
                        return;
                    }
                    // The UID comes from the executable created above, after the proxy has started
                    // the reference.
                    set.add(executable.getProcessUID());
                }
                ServerBatchCommandParameters.ServerBatchCommandPostProcessParameters postProcessParameters = serverBatchCommandParameters.getPostProcessParameters();

                // With neither post-process parameters nor a post-process command, run ends right
                // after starting the children, without waiting.
                if (postProcessParameters == null) {
                    if (serverBatchCommandParameters.getPostProcessCommandRef() == null)
                        return;

                }

                stage = note;
                try {
                    // Error reporting is off here, so child exceptions do not stop the batch; any
                    // exception from the wait ends run quietly.
                    waitForProcesses(set, false, this);
                } catch (Exception e) {
                    return;
                }
                if (postProcessParameters != null) {
                    final List<ClcUrlParameter> outputs = new ArrayList<ClcUrlParameter>();
                    try {
                        visitMatchingProcesses(set, new ProcessVisitor() {
                            @Override
                            public boolean visit(ClcProcessReflection reflection) {
                                ServerCommandOutput output;
                                try {
                                    output = ServerBatchCommand.this.executionProxy.getProcessOutput(reflection.getProcessID());
                                    // A child whose output is not algorithm output is recorded as
                                    // an exception and skipped; returning true keeps the visit
                                    // going over the other children.
                                    if (!(output instanceof ServerCommandAlgoOutput))
                                        throw new ServiceException("" + reflection.getProcessID() + "" + reflection.getStatusDescription() + "");

                                } catch (ServiceException e) {
                                    ServerBatchCommand.this.executionProxy.addException(e);
                                    return true;
                                }
                                List<ClcUrlParameter> parameters = new ArrayList<ClcUrlParameter>();
                                // Merges the object references of all output channels into one
                                // list.
                                for (ServerAlgoChannelOutput serverAlgoChannelOutput : ((ServerCommandAlgoOutput) output).getServerAlgoOutputChannels())
                                    parameters.addAll(serverAlgoChannelOutput.getChannelOutputObjectReferences());

                                for (ClcUrlParameter param : parameters) {
                                    try {
                                        ClcUrl url = ClcUrlFactory.createClcUrl(param.getClcUrl());
                                        // Only server object URLs are checked; other URL kinds are
                                        // left out of the inputs.
                                        if ((Object) url instanceof ClcServerObjectUrl) {
                                            PersistenceStructure persistenceStructure = ClcUrlFactory.getPersistenceStructureFrom(ServerBatchCommand.this.getApplicationContext(), ClcUrlFactory.castToServerObjectUrl(url));
                                            // The parameter is kept if its stored object is an
                                            // instance of any listed type name; the break stops at
                                            // the first match, so each parameter is added once,
                                            // and a name that cannot be loaded is printed and the
                                            // next name tried.
                                            for (final String validPostProcessType : serverBatchCommandParameters.getValidPostProcessTypes()) {
                                                try {
                                                    final Class<?> type = Class.forName(validPostProcessType);
                                                    if (type.isAssignableFrom(persistenceStructure.getObject().getClass())) {
                                                        outputs.add(param);
                                                        break;
                                                    }
                                                } catch (ClassNotFoundException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    } catch (AuthenticationFailureException e) {
                                        // URL, authentication and persistence failures for one
                                        // parameter are printed, and that parameter is skipped.
                                        e.printStackTrace();
                                    } catch (InvalidClcUrlException e) {
                                        e.printStackTrace();
                                    } catch (PersistenceException e) {
                                        e.printStackTrace();
                                    }
                                }
                                return true;
                            }
                        });
                    } catch (ServiceException e) {
                        // A failure while listing the children is recorded, and the post-process
                        // still starts with whatever outputs were gathered.
                        ServerBatchCommand.this.executionProxy.addException(e);
                    }
                    // The reference from makeReferenceToClone receives the gathered outputs as
                    // inputs; its parameters must be ServerAlgoCommandParameters or the cast
                    // throws.
                    ServerCommandReference serverCommandReference2 = serverBatchCommandParameters.getPostProcessCommandRef().makeReferenceToClone();
                    ((ServerAlgoCommandParameters) serverCommandReference2.getCommandParameters()).setInputs(outputs);
                    try {
                        // Started with true where the batch children used false; the boolean
                        // result is not checked here.
                        ServerBatchCommand.this.executionProxy.startChildProcess(ServerBatchCommand.this.session, ServerBatchCommand.this.servletContext, serverCommandReference2, true, this, "", "");
                    } catch (ClassNotFoundException | ServerServiceException e) {
                        ServerBatchCommand.this.executionProxy.addException(e);
                        return;
                    }
                    stage = "";
                    // With the set emptied, checkProcessesFinished matches no child and returns
                    // true on its first call, so the wait ends after one three-second sleep unless
                    // the process is done first.
                    set.clear();
                    try {
                        waitForProcesses(set, true, this);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        };
    }

    // Polls the child processes every three seconds until they are finished or the given process is done.
    final void waitForProcesses(Set<String> set, boolean reportErrors, ClcProcess process) throws Exception {
        // done is tested at the top of the next pass, so one more three-second sleep follows the
        // check that finds all children finished; an exception from the check or an interrupted
        // sleep goes to the caller.
        boolean done = false;
        while (!process.isDone()) {
            if (done) {
                return;
            }

            done = this.checkProcessesFinished(set, reportErrors);
            Thread.sleep(3000L);
        }
    }

    /**
     * Lists the proxy's child processes and calls the visitor for those whose ID is in the set;
     * returns false as soon as a visitor does, else true, including when nothing matches.
     */
    private boolean visitMatchingProcesses(Set<String> processIds, ProcessVisitor visitor) throws ServiceException {
        List<ClcProcessReflection> processReflectionList = this.executionProxy.getChildSessionProcessesStatus();
        for (ClcProcessReflection x : processReflectionList) {
            if (processIds.contains(x.getProcessID()))
                if (!visitor.visit(x)) {
                    return false;
                }

        }

        return true;
    }

    /**
     * Asks the process service to stop each child in the set; a failure on one child is recorded
     * and the visit moves on to the next.
     */
    final void stopProcesses(Set<String> processIdSet) {
        stage = strings[1];
        try {
            this.visitMatchingProcesses(processIdSet, new ProcessVisitor() {
                @Override
                public boolean visit(ClcProcessReflection reflection) {
                    try {
                        ProcessService.getInstance().doStopProcess(reflection.getProcessID(), servletContext, session);
                        return true;
                    } catch (Exception e) {
                        executionProxy.addException(e);
                        return true;
                    }
                }
            });
        } catch (ServiceException e) {
            this.executionProxy.addException(e);
        } finally {
            this.finished = true;
        }
    }

    /**
     * A child counts as finished when its reflection reports done; with no matching child,
     * allFinished stays true.
     */
    private boolean checkProcessesFinished(final Set<String> processIdSet, final boolean reportErrors) throws Exception {
        boolean allFinished = true;
        int childrenDone = 0;
        for (final ClcProcessReflection x : this.executionProxy.getChildSessionProcessesStatus()) {
            if (!processIdSet.contains(x.getProcessID())) {
                continue;
            }
            final boolean done = x.isDone();
            if (done) {
                ++childrenDone;
            }
            allFinished = (allFinished && done);
            final List exceptions = x.getProcessExceptions();
            if (exceptions == null) {
                continue;
            }
            if (exceptions.size() <= 0) {
                continue;
            }
            // Exceptions are raised only when reportErrors is on and the child is done; a running
            // child with exceptions is checked again on the next poll.
            if (!reportErrors) {
                continue;
            }
            if (done) {
                throw new Exception(ServerBatchCommand.strings[4] + x.getDescription() + ServerBatchCommand.strings[3]);
            }
        }
        // The status joins the done count with the set size; an empty set gets a fixed message
        // instead.
        if (processIdSet.size() != 0) {
            this.statusMessage = childrenDone + "" + processIdSet.size();
        } else {
            this.statusMessage = ServerBatchCommand.strings[5];
        }
        return allFinished;
    }

    @Override
    public ServerCommand createInstance() {
        return new ServerBatchCommand();
    }

    /**
     * The name and the class key both come from the string table.
     */
    @Override
    public String getName() {
        return strings[0];
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return strings[2];
    }

    @Override
    public ServerCommandReference getReference() {
        // Attaches fresh, empty batch parameters to the inherited reference, so it carries the
        // parameter type that createExecuteable casts to.
        final ServerCommandReference reference = super.getReference();
        reference.setCommandParameters(new ServerBatchCommandParameters());
        return reference;
    }

    @Override
    public QualificationReport qualify(final CLCServerApplicationSession session, final ServerCommandReference serverCommandReference) {
        // A new BatchCommandQualifier is made for each call.
        return new BatchCommandQualifier().qualify(session, serverCommandReference);
    }

    // Decodes the XOR-obfuscated string table.
    static {
        final String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
        // One slot per table entry; each character is XORed with a key that repeats every five
        // positions, and each result is interned.
        final String[] strings2 = new String[10];
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            int pos = 0;
            do {
                int key;
                switch (pos % 5) {
                    case 0: {
                        key = 71;
                        break;
                    }
                    case 1: {
                        key = 91;
                        break;
                    }
                    case 2: {
                        key = 102;
                        break;
                    }
                    case 3: {
                        key = 17;
                        break;
                    }
                    default: {
                        key = 101;
                        break;
                    }
                }
                chars[pos] = (char) (chars[pos] ^ key);
                ++pos;
            } while (pos < chars.length);
            strings2[n] = new String(chars).intern();
        }
        strings = strings2;
    }

    /**
     * Returning false from visit stops visitMatchingProcesses early; both visitors here always
     * return true.
     */
    interface ProcessVisitor {
        boolean visit(ClcProcessReflection p0);
    }

    /**
     * Base for the process that createExecuteable returns, adding the UserContextProcess interface
     * to ClcProcess; the constructor only passes the application context on.
     */
    abstract class Process extends ClcProcess implements UserContextProcess {
        public Process(ApplicationContext context) {
            super(context);
        }
    }
}
