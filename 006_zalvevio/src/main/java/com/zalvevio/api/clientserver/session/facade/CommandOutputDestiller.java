/*
 * Flattens a tree of server command outputs into one list of result objects and one list of
 * process statuses, and builds user-facing notifications from them. getOutputUrls walks the tree
 * recursively, descending into master outputs and collecting algorithm channels, exporter and
 * importer files, and workflow logs and metadata. Each public query (getDestilledOutput,
 * hasExceptions, getExceptions, createDescriptionOf) walks the stored output again, with no
 * caching between calls. createDescriptionOf combines the flattened data with HTML escaping and
 * browser links built from a result-link template.
 */
package com.zalvevio.api.clientserver.session.facade;

import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.util.clcurl.ClcServerObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannel;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoOutput;
import com.zalvevio.client.thin.model.command.exporter.ServerExporterOutput;
import com.zalvevio.client.thin.model.command.importer.ServerImporterOutput;
import com.zalvevio.client.thin.model.command.master.MasterCommandOutput;
import com.zalvevio.client.thin.model.command.notification.ResultLinkSubstituteParameters;
import com.zalvevio.client.thin.model.command.notification.ResultLinkTemplate;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandOutput;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.notification.message.JobOwnerMetainformation;
import com.zalvevio.client.thin.model.notification.message.NotificationMessage;
import com.zalvevio.client.thin.model.notification.message.NotificationUrl;
import com.zalvevio.client.thin.model.notification.plugin.DestilledCommandOutput;
import com.zalvevio.client.thin.model.notification.plugin.ICommandOutputDestiller;
import com.zalvevio.client.thin.model.notification.plugin.ProcessOutputObject;
import com.zalvevio.client.thin.model.notification.plugin.ProcessOutputObjectAlgo;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * CLCServer session specific extensions.
 * Presently a destiller takes ugly commandoutput objects and unravels them into 
 * conveniently workable list objects
 */
public class CommandOutputDestiller implements ICommandOutputDestiller {

    /**
     * Root of the output tree; it is set once and read by every public method.
     */
    private final ServerCommandOutput processOutput;
    /**
     * Non-null only when the constructor got a template with a non-empty encoding;
     * createBrowserUrFrom falls back to a server default whenever this is null.
     */
    private ResultLinkTemplate resultLinkTemplate;
    /**
     * Stored and returned unchanged by getJobOwnerMetainformation; it is null when one of the
     * shorter constructors is used.
     */
    private final JobOwnerMetainformation jobOwnerMetainformation;

    public CommandOutputDestiller(ServerCommandOutput processOutput, ResultLinkTemplate resultLinkTemplate, JobOwnerMetainformation jobOwnerMetainformation) {
        this.processOutput = processOutput;
        this.jobOwnerMetainformation = jobOwnerMetainformation;
        // A template without a usable encoding is not kept, so the field stays at its default
        // null. For example, an encoding of "" leads browser links to use the server default
        // template.
        if(resultLinkTemplate == null || resultLinkTemplate.getEncoding()==null || resultLinkTemplate.getEncoding().isEmpty())
        {
            resultLinkTemplate = null;
        }
        else
        {
            this.resultLinkTemplate = resultLinkTemplate;
        }
    }

    /**
     * With no template, browser links come from the server default template built from each
     * result's host and port.
     */
    public CommandOutputDestiller(ServerCommandOutput processOutput) {
        this(processOutput, null, null);
    }

    public CommandOutputDestiller(ServerCommandOutput processOutput, ResultLinkTemplate resultLinkTemplate) {
        this(processOutput, resultLinkTemplate, null);
    }

    /**
     * Recursive digging
     * We are interested in saving the location of the outputs of all the algorithms.
     * Regardless of how deep down, they are,
     * Then store them in a flat list, for the client to browse
     *
     * @param commandOutput the top level command output
     * @param addLogs whether algorithm log objects are included
     */
    private DestilledCommandOutput getOutputUrls(ServerCommandOutput commandOutput, boolean addLogs) {
        // A fresh result is built on each call, and a null node gives empty lists, so recursion
        // can pass children without checking them.
        DestilledCommandOutput result = new DestilledCommandOutput();
        if (commandOutput == null) {
            return result;
        }

        ClcProcessReflection cmdOutputProcessStatus = commandOutput.getProcessStatus();
        // A missing status is replaced by an empty reflection, so every non-null node adds exactly
        // one status entry. Its objects are tagged with that empty reflection's id.
        ClcProcessReflection processStatus = cmdOutputProcessStatus == null
                ? new ClcProcessReflection()
                : cmdOutputProcessStatus;
        String processID = processStatus.getProcessID();

        // The node's own status is added before any child's, so the status list is in pre-order:
        // parent first, then each child subtree in order.
        result.getProcessStatuses().add(processStatus);
        if (commandOutput instanceof ServerCommandAlgoOutput) {
            ServerCommandAlgoOutput algoOutput = (ServerCommandAlgoOutput) commandOutput;
            List<ServerAlgoChannelOutput> channels = algoOutput.getServerAlgoOutputChannels();
            // Every reference in every channel becomes an algorithm output object tagged with this
            // node's process id.
            for (ServerAlgoChannelOutput channel : channels) {
                Collection<? extends ProcessOutputObject> forChannel = createFrom(channel, processID);
                result.getOutputObjects().addAll(forChannel);
            }
            ClcUrlParameter logObjRef = algoOutput.getLogObjRef();
            // The algorithm log is added only if the caller asked for logs.
            if (logObjRef != null && addLogs) {
                ProcessOutputObject forLog = createFrom(logObjRef, processID);
                result.getOutputObjects().add(forLog);
            }
        } else if (commandOutput instanceof ServerExporterOutput) {
            ServerExporterOutput exporterOutput = (ServerExporterOutput) commandOutput;
            ClcUrlParameter exportedFile = exporterOutput.getExportedFile();
            // An exporter adds exactly one object, read from the exported-file reference, so that
            // reference must be non-null here.
            ProcessOutputObject forExporter = createFrom(exportedFile, processID);
            result.getOutputObjects().add(forExporter);
        } else if (commandOutput instanceof ServerImporterOutput) {
            ServerImporterOutput importerOutput = (ServerImporterOutput) commandOutput;
            ArrayList<ClcUrlParameter> importedObjectReferences = importerOutput.getImportedObjectReferences();
            Collection<? extends ProcessOutputObject> forImporter = createFrom(importedObjectReferences, processID);
            result.getOutputObjects().addAll(forImporter);
        } else if (commandOutput instanceof MasterCommandOutput) {
            MasterCommandOutput mco = (MasterCommandOutput) commandOutput;
            List<ServerCommandOutput> childProcOuts = mco.getChildProcessesOutput();
            if (childProcOuts != null) {
                for (ServerCommandOutput childProcessOutput : childProcOuts) {
                    // Children of a workflow output are walked without their algorithm logs;
                    // children of other master outputs keep them.
                    boolean childAddLogs = !(commandOutput instanceof WorkflowCommandOutput);

                    // Example: a master (not a workflow) with two algorithm children, each with
                    // one channel of two objects and a log, gives 3 statuses and 2*(2+1)=6 output
                    // objects.
                    DestilledCommandOutput childResult = getOutputUrls(childProcessOutput, childAddLogs);
                    List<ProcessOutputObject> childOutputObjects = childResult.getOutputObjects();
                    result.getOutputObjects().addAll(childOutputObjects);
                    List<ClcProcessReflection> childProcessStatuses = childResult.getProcessStatuses();
                    result.getProcessStatuses().addAll(childProcessStatuses);
                }
            }
        }
        // This check stands outside the else-if chain, so it runs even when a branch above has
        // already handled the output. The log and metadata entries then follow the child objects.
        if (commandOutput instanceof WorkflowCommandOutput) {
            WorkflowCommandOutput workflowCommandOutput = (WorkflowCommandOutput) commandOutput;
            ClcUrlParameter logObjRef = workflowCommandOutput.getWorkflowLog();
            if (logObjRef != null) {
                // The workflow log is wrapped with a synthetic log channel so that clients can
                // handle it like any algorithm output.
                ProcessOutputObjectAlgo algo = new ProcessOutputObjectAlgo(logObjRef.getResourceName(), logObjRef.getClcUrl(), logObjRef.getClcShortUrl(), processID, createWorkflowLogChannel());
                result.getOutputObjects().add(algo);
            }


            ClcUrlParameter metadata = workflowCommandOutput.getResultMetadata();
            if (metadata != null) {
                ProcessOutputObjectAlgo algo = new ProcessOutputObjectAlgo(metadata.getResourceName(), metadata.getClcUrl(), metadata.getClcShortUrl(), processID, createWorkflowMetadataChannel());
                result.getOutputObjects().add(algo);
            }
        }
        return result;
    }

    /**
     * Describes a single output of AlgoLog type, with multiplicity ONE, for the workflow log
     * entry.
     */
    private static ServerAlgoChannel createWorkflowLogChannel() {
        ServerAlgoChannel outputChannel = new ServerAlgoChannel();
        outputChannel.setClassKey(new AlgoLog().getClassKey());
        outputChannel.setDescription("Workflow Log");
        outputChannel.setName("Workflow Log");
        outputChannel.setOutputType(AlgoLog.class.getName());
        outputChannel.setMultiplicity(Multiplicity.ONE.name());
        return outputChannel;
    }

    /**
     * Same shape as the log channel, but typed as a metadata table; here the class key is the
     * class name.
     */
    private static ServerAlgoChannel createWorkflowMetadataChannel() {
        ServerAlgoChannel outputChannel = new ServerAlgoChannel();
        outputChannel.setClassKey(MetadataTableObject.class.getName());
        outputChannel.setDescription("Metadata Table");
        outputChannel.setName("Metadata Table");
        outputChannel.setOutputType(MetadataTableObject.class.getName());
        outputChannel.setMultiplicity(Multiplicity.ONE.name());
        return outputChannel;
    }

    private Collection<? extends ProcessOutputObject> createFrom(ServerAlgoChannelOutput channel, String processID) {
        List<ProcessOutputObjectAlgo> result = new ArrayList<>();
        for (ClcUrlParameter cup : channel.getChannelOutputObjectReferences()) {
            // Each object gets its own ServerAlgoChannel, built from the channel it came from.
            result.add(new ProcessOutputObjectAlgo(cup.getResourceName(), cup.getClcUrl(), cup.getClcShortUrl(), processID, new ServerAlgoChannel(channel)));
        }
        return result;
    }

    /**
     * Keeps input order and gives one plain output object per reference; an empty list gives an
     * empty result.
     */
    private Collection<? extends ProcessOutputObject> createFrom(List<ClcUrlParameter> channelOutputObjectReferences, String processID) {

        List<ProcessOutputObject> result = new ArrayList<>();
        for (ClcUrlParameter cup : channelOutputObjectReferences) {
            result.add(createFrom(cup, processID));
        }

        return result;
    }

    private ProcessOutputObject createFrom(ClcUrlParameter cup, String processID) {
        return new ProcessOutputObject(cup.getResourceName(), cup.getClcUrl(), cup.getClcShortUrl(), processID);
    }

    @Override
    public DestilledCommandOutput getDestilledOutput() {
        // The top-level call always includes algorithm logs.
        return getOutputUrls(processOutput, true);
    }

    @Override
    public boolean hasExceptions() {
        // Walks the whole tree again and is true when any status in it carries at least one
        // exception.
        return !getSerializedExceptions().isEmpty();
    }

    private List<ThinException> getSerializedExceptions() {
        List<ThinException> result = new ArrayList<>();

        DestilledCommandOutput destilledOutput = getOutputUrls(processOutput, true);
        List<ClcProcessReflection> stats = destilledOutput.getProcessStatuses();
        for (ClcProcessReflection clcProcessReflection : stats) {
            List<ThinException> xs = clcProcessReflection.getProcessExceptions();
            // Statuses whose exception list is null or empty add nothing.
            if (xs != null && xs.size() > 0) {
                result.addAll(xs);
            }
        }
        return result;
    }

    /**
     * extract the exceptions from thin client and recreate them using serialization for the client.
     *
     * @param overridingClassloader class loader used to recreate the exceptions
     * @return one recreated exception for each thin exception encountered
     */
    @Override
    public List<Throwable> getExceptions(ClassLoader overridingClassloader) {
        List<Throwable> result = new ArrayList<>();
        List<ThinException> serializedExceptions = getSerializedExceptions();
        // A single serializer built with the given loader recreates every exception in turn, in
        // the order of the statuses.
        ExceptionSerializer es = new ExceptionSerializer(overridingClassloader);
        for (ThinException thinException : serializedExceptions) {
            result.add(es.recreateFromSerializableException(thinException));
        }
        return result;
    }

    @Override
    public NotificationMessage createDescriptionOf() {
        // The top-level status is read directly here, so processOutput and its status must both be
        // non-null.
        final ClcProcessReflection ref = processOutput.getProcessStatus();
        final String status = ref.getStatusDescription();
        final String name = ref.getDescription();
        final DestilledCommandOutput destilledOutput = getOutputUrls(processOutput, true);
        // The plain-text body is built alongside the HTML. For example, name "Assembly" and status
        // "Completed" give subject "Assembly - Completed" and a body starting "Assembly:
        // Completed. ".
        String noHtmlDescription = name + ": " + status + ". ";
        String bodyHtml = "<html><head></head><body bgcolor=\"#FFFFFF\"><div></div><div><br>";
        final String subject = name + " - " + status;
        bodyHtml = bodyHtml + "Your Job <b>" + escapeHtml(name) + "</b> has ended with the status <b>" + escapeHtml(status) + "</b>.<br/><br/>";
        // Gathers exceptions from every status in the flattened tree, the root's and every
        // descendant's.
        List<ThinException> exs = createFrom(destilledOutput.getProcessStatuses());
        if (exs.size() > 0) {
            // For example, one exception gives "There were 1 error;" and three give "There were 3
            // errors;".
            bodyHtml = bodyHtml + "There were " + exs.size() + " error" + (exs.size() == 1 ? "" : "s") + (exs.size() == 0 ? "." : ";") + "<br/><br/>";
            for (ThinException exception : exs) {
                bodyHtml = bodyHtml + escapeHtml(exception.getMessage()) + "<br/><br/>";
            }
            noHtmlDescription = noHtmlDescription + " There were Errors, sorry.";
        }

        List<ProcessOutputObject> outputObjects = destilledOutput.getOutputObjects();
        // Appends the comma-separated result names; nothing is appended when there are no results.
        noHtmlDescription = noHtmlDescription + getTerseOutObjects(outputObjects);
        String outInfo = createMessageSnipFromOutputUrls(outputObjects);
        bodyHtml = bodyHtml + outInfo;
        bodyHtml = bodyHtml + "<br/><br/>";
        bodyHtml = bodyHtml + "Log in to your Workbench or the " + ProgramInfo.getProductName() + " to further inspect the result.";
        bodyHtml = bodyHtml + "</div></body></html>";
        NotificationMessage result = new NotificationMessage();
        // One link entry per output object, in the same order as the objects listed in the HTML
        // body.
        result.setNotificationUrls(createUrls(outputObjects));
        result.setSubject(subject);
        result.setBodyHtml(bodyHtml);
        result.setBody(noHtmlDescription);
        return result;
    }

    /**
     * The HTTP URL of an entry is the empty string whenever no browser link can be built for it.
     */
    private List<NotificationUrl> createUrls(List<ProcessOutputObject> outputObjects) {
        ArrayList<NotificationUrl> result = new ArrayList<>();
        for (ProcessOutputObject clcUrlParameter : outputObjects) {
            NotificationUrl resultUrl = new NotificationUrl();
            resultUrl.setDescription(clcUrlParameter.getResourceName());
            resultUrl.setResultUrlHttp(createBrowserUrFrom(clcUrlParameter));
            resultUrl.setResultUrlClc(clcUrlParameter.getClcUrl());
            result.add(resultUrl);
        }
        return result;
    }

    /**
     * For example, results named A and B give " Results: A, B", and an empty or null list gives
     * "".
     */
    private String getTerseOutObjects(List<ProcessOutputObject> outputObjects) {
        if (outputObjects == null || outputObjects.isEmpty()) {
            return "";
        }
        String result = " Results: ";
        String delim = "";
        // Iterating as ClcUrlParameter compiles only because ProcessOutputObject is a
        // ClcUrlParameter subtype; only the resource name is used.
        for (ClcUrlParameter clcUrlParameter : outputObjects) {
            result = result + delim + clcUrlParameter.getResourceName();
            delim = ", ";
        }

        return result;
    }

    /**
     * Unlike getSerializedExceptions, this overload adds each status's exception list without a
     * null check, so each list must be non-null.
     */
    private List<ThinException> createFrom(List<ClcProcessReflection> processStatuses) {
        List<ThinException> result = new ArrayList<>();
        for (ClcProcessReflection clcProcessReflection : processStatuses) {
            result.addAll(clcProcessReflection.getProcessExceptions());
        }
        return result;
    }

    /**
     * Create something with links to the various result objects
     *
     * @param resultUrls the result objects to link to
     * @return string with html
     */
    private String createMessageSnipFromOutputUrls(List<ProcessOutputObject> resultUrls) {
        // The heading is always emitted, even when the list is empty.
        String algoResultInfo = "Algorithm results:<br/><br/>";
        for (ProcessOutputObject clcUrlParameter : resultUrls) {
            algoResultInfo = algoResultInfo + escapeHtml(clcUrlParameter.getResourceName()) + "<br/>";
            algoResultInfo = algoResultInfo + "<a href=\"" + escapeHtml(clcUrlParameter.getClcUrl()) + "\">View in Workbench</a>";
            String bUrl = createBrowserUrFrom(clcUrlParameter);
            // The browser link is added only when a template URL could be built; the empty string
            // marks failure.
            if (bUrl.length() > 0) {
                algoResultInfo = algoResultInfo + "<br/>";
                algoResultInfo = algoResultInfo + "<a href=\"" + escapeHtml(bUrl) + "\">View in Browser</a>";
            }
            algoResultInfo = algoResultInfo + "<br/><br/>";
        }
        return algoResultInfo;
    }

    /**
     * Escapes the five HTML-special characters, so a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     * Null becomes the text "null", as string concatenation would give.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "null";
        }
        // Sized to the input length; the builder grows as longer entities replace single
        // characters.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Gives the empty string for any URL that is not a server object URL, and for any failure
     * while building the link.
     */
    private String createBrowserUrFrom(ProcessOutputObject clcUrlParameter) {
        try {

            String clcUrlString = clcUrlParameter.getClcUrl();
            ClcUrl url = ClcUrlFactory.createClcUrl(clcUrlString);
            if (!(url instanceof ClcServerObjectUrl)) {
                return "";
            }
            ClcServerObjectUrl sobu = (ClcServerObjectUrl) url;

            final ResultLinkTemplate tp;
            // A missing template or template URL falls back to the server default, built from the
            // object's own host and port.
            if(this.resultLinkTemplate==null||this.resultLinkTemplate.getTemplateUrl()==null)
            {
                tp = ResultLinkTemplate.createClcServerDefault(sobu.getHost(), Integer.toString(sobu.getPort()));
            }
            else
            {
                tp = this.resultLinkTemplate;
            }

            final String templateUrl = tp.getTemplateUrl();
            // Each placeholder is the parameter name in braces; the braces are escaped because
            // replaceAll takes a regular expression. The values are URL-encoded first, so a colon
            // becomes %3A and a slash %2F.
            String replaced = templateUrl.replaceAll("\\{" + ResultLinkSubstituteParameters.ClcObjectUrl + "\\}", URLEncoder.encode(clcUrlString,tp.getEncoding()));
            return replaced.replaceAll("\\{" + ResultLinkSubstituteParameters.ClcProcessId + "\\}", URLEncoder.encode(clcUrlParameter.getOriginatingProcessId(),tp.getEncoding()));
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public JobOwnerMetainformation getJobOwnerMetainformation() {

        // Returned exactly as passed to the constructor.
        return this.jobOwnerMetainformation;
    }

}
