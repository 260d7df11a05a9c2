/*
 * Runs a command line executer command locally rather than distributed. It does this by
 * configuring the loaded CommandLineExecuterMasterCommand around that command and executing the
 * master synchronously through ServerCommandExecuter. Afterwards the algorithm logs of the
 * master's child processes are copied into timestamped postings and the log objects are deleted.
 * executeExternalApplicationNonDistributed drives the run, and collectLogPostings turns the child
 * outputs into postings. Both methods take their facade and persistence model from directContext.
 */
package com.zalvevio.server.bundle.command.direct;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.commands.direct.model.externalapp.ExternalApplicationExecuter;
import com.zalvevio.api.clc.commands.direct.model.externalapp.ExternalApplicationResult;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.server.command.direct.ServerCommandExecuter;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.AlgoOutputPosting;
import com.zalvevio.client.thin.model.command.algo.AlgoReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoOutput;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.zalvevio.client.thin.model.command.clexe.ServerCommandClExeReference;
import com.zalvevio.client.thin.model.command.clexe.master.CommandLineExecuterMasterOutput;
import com.zalvevio.client.thin.model.command.clexe.master.CommandLineExecuterMasterParameters;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.command.clexe.master.CommandLineExecuterMasterCommand;
import com.zalvevio.server.managers.direct.PersistenceModelDirect;
import com.zalvevio.server.model.command.direct.DirectResource;
import com.zalvevio.server.model.command.direct.DirectServerContext;
import com.zalvevio.server.model.command.direct.HasLogPreference;
import com.zalvevio.server.model.command.execution.AuditLogPreference;

import java.util.ArrayList;
import java.util.List;

public class ExternalApplicationExecuterDirect implements ExternalApplicationExecuter {

    /**
     * Both methods depend on this context, so it must be set before either is called.
     */
    @DirectResource
    public DirectServerContext directContext;
    
    public double getVersion() {
        return 1d;
    }

    public String getClassKey() {
        return "com.zalvevio.server.bundle.command.direct.ExternalApplicationExecuterDirect";
    }

    @Override
    public String getName() {
        return "ExternalApplicationExecuterDirect";
    }

    /**
     * Runs are kept out of the audit log.
     */
    @HasLogPreference(auditLogPreference = AuditLogPreference.AUDIT_LOG_NEVER)
    @Override
    public ExternalApplicationResult executeExternalApplicationNonDistributed(ServerCommandClExeReference clExeCommandRef, ClcUrlParameter insertionPoint, DirectControllable directControl) throws ServiceException, AlgoException {
        // A fresh master command is built only to read its class key, which selects the loaded
        // master command reference on the facade.
        CommandLineExecuterMasterCommand command = new CommandLineExecuterMasterCommand();
        String classKey = command.getClassKey();
        CLCServerFacade facade = directContext.getLocalServerFacade();
        ServerCommandReference commandRef = facade.getServerCommandRefLoaded(classKey);
        CommandLineExecuterMasterParameters parameters = (CommandLineExecuterMasterParameters) commandRef.getCommandParameters();
        // The master is set to non-distributed execution and receives the caller's execution
        // environment, insertion point, executer parameters, and the id and name of the executer
        // command. The executer parameters must be CommandLineExecuterParameters for the cast two
        // lines below to succeed.
        parameters.setDistributedExecution(false);
        parameters.setExecutionEnvironment(clExeCommandRef.getCommandParameters().getExecutionEnvironment());
        parameters.setCommandLineOutputInsertionPoint(insertionPoint);
        parameters.setCommandLineExecuterParameters((CommandLineExecuterParameters) clExeCommandRef.getCommandParameters());
        parameters.setCommandLineExecuterCommandId(clExeCommandRef.getId());
        parameters.setCommandLineExecuterCommandName(clExeCommandRef.getName());
        ServerCommandExecuter executer = new ServerCommandExecuter(commandRef, directControl, facade);
        try {
            // Returns only when the master run has finished; the executer is given directControl
            // and the same facade.
            Object resObj = executer.execute();
            // Any result other than master output is reported as a ServiceException that names the
            // result's class.
            if (!(resObj instanceof CommandLineExecuterMasterOutput)) {
                throw new ServiceException("Unexpected External Application result: " + resObj.getClass().getName());
            }
            CommandLineExecuterMasterOutput output = (CommandLineExecuterMasterOutput) resObj;
            List<AlgoOutputPosting> logPostings = collectLogPostings(output);
            return new ExternalApplicationResult(output, logPostings);
        } catch (ServiceException | AlgoException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new ServiceException(t);
        }
    }

    /**
     * Walks the child outputs in order. For each algorithm child that has a log reference, it
     * resolves the log and copies every entry into a posting holding the entry text and its date
     * in milliseconds. All postings from one child share one AlgoReference named after that
     * child's status description, and children of other types or without a log reference add
     * nothing. For example, two algorithm children with 3 and 2 log entries yield 5 postings, with
     * the first child's entries first.
     */
    private List<AlgoOutputPosting> collectLogPostings(CommandLineExecuterMasterOutput output) throws ServiceException, PersistenceException, AuthenticationFailureException, InvalidClcUrlException {
        PersistenceModelDirect pmDirect = directContext.getPersistenceModelDirect();
        List<AlgoOutputPosting> logPostings = new ArrayList<>();
        for (ServerCommandOutput childOutput : output.getChildProcessesOutput()) {
            if (childOutput instanceof ServerCommandAlgoOutput) {
                AlgoReference reference = new AlgoReference();
                reference.setAlgoName(childOutput.getProcessStatus().getDescription());
                ClcUrlParameter logObjParam = ((ServerCommandAlgoOutput)childOutput).getLogObjRef();
                if (logObjParam != null) {
                    PersistenceStructure logStruct = pmDirect.resolve(logObjParam.getClcUrl());
                    ClcObject obj = logStruct.getObject();
                    if (obj instanceof AlgoLog) {
                        AlgoLog algoLog = (AlgoLog) obj;
                        for (int i = 0; i < algoLog.size(); i++) {
                            AlgoOutputPosting posting = new AlgoOutputPosting();
                            posting.setAlgoReference(reference);
                            posting.setPosting(algoLog.getLogEntry(i));
                            posting.setTimestampMilis(algoLog.getDate(i).getTime());
                            logPostings.add(posting);
                        }
                        // The log object is deleted only after all its entries are copied; if
                        // deletion fails, the exception propagates and the postings collected so
                        // far are lost.
                        pmDirect.delete(logStruct);
                    } else {
                        // A log reference that resolves to anything other than an AlgoLog stops
                        // collection with an InvalidClcUrlException naming the URL, the object
                        // name and its type.
                        throw new InvalidClcUrlException("Expected object of type AlgoLog for the url " + logObjParam.getClcUrl() + " but got the object " + obj.getName() + " of type " + obj.getType());
                    }
                }
            }
        }
        return logPostings;
    }
    
}
