/*
 * Turns one ServerCommandOutput into a DestilledCommandOutput, meaning a flat list of output
 * object references plus one process status for every output visited, by walking algorithm,
 * exporter, importer, master and workflow outputs recursively. Every public method redoes that
 * walk on the stored output rather than caching it, so results follow whatever the output holds at
 * call time. The walk's statuses feed exception checks and deserialisation, and its objects feed
 * the notification text, HTML body and URL list. Browser links come from the stored
 * ResultLinkTemplate, or from a default template built from each object's server host and port.
 */
package com.zalvevio.api.clientserver.session.facade;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.util.clcurl.ClcServerObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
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
import java.util.Iterator;
import java.util.List;

/**
 * The CommandOutputDestiller is a structure to consume raw ServerCommandOutput
 * and destill a special simpler type of output that limits its result to a
 * minimum.<br>
 * <br>
 * The construction process encapsulates a process output as well as some job
 * relevant metainformation. Then it will return a similar
 * DestilledCommandOutput.
 *
 */
public class CommandOutputDestiller implements ICommandOutputDestiller
{
    /**
     * All life in the CommandOutputDestiller is figured around the fundamental
     * ServerCommandOutput that will represent some result trampled together
     * during an invocation.
     */
    private final ServerCommandOutput processOutput;

    /**
     * Generate result urls for HTTP calls (an alternative to preferred CLCURLs)
     */
    private ResultLinkTemplate resultLinkTemplate;

    /**
     * Holds some information about who the "jobOwner" is and what their
     * channels of communication looks like.
     */
    private final JobOwnerMetainformation jobOwnerMetainformation;

    public CommandOutputDestiller(ServerCommandOutput processOutput, ResultLinkTemplate resultLinkTemplate,
            JobOwnerMetainformation jobOwnerMetainformation)
    {
        this.processOutput = processOutput;
        this.jobOwnerMetainformation = jobOwnerMetainformation;
        // A template with a null or empty encoding is dropped here, so createBrowserUrFrom later
        // falls back to the server default template instead of calling URLEncoder with an unusable
        // encoding.
        if (resultLinkTemplate == null || resultLinkTemplate.getEncoding() == null
                || resultLinkTemplate.getEncoding().isEmpty())
            resultLinkTemplate = null;
        this.resultLinkTemplate = resultLinkTemplate;
    }

    public CommandOutputDestiller(ServerCommandOutput processOutput)
    {
        // Job owner data and link template are both null, so browser links always use the
        // per-object server default.
        this(processOutput, null, null);
    }

    public CommandOutputDestiller(ServerCommandOutput processOutput, ResultLinkTemplate resultLinkTemplate)
    {
        this(processOutput, resultLinkTemplate, null);
    }

    /**
     * Collects the ProcessOutputObjects and process statuses of the given
     * output. The channel outputs of an algorithm output, the file of an
     * exporter output and the objects of an importer output are included, and
     * the children of a master output are processed recursively. If the output
     * is a WorkflowCommandOutput that references a workflow log, this too will
     * be included in the output.
     *
     * @param processOutput
     *            from which to collect ProcessOutputObjects
     * @param recurse
     *            whether the log object of an algorithm output is included;
     *            it is false for the children of a workflow output.
     * @return A structure that holds ProcessOutputObjects and
     *         ClcProcessReflection structures. The ClcProcessReflection
     *         Structures will be needed to output exceptions/sucessfulness.
     */

    private DestilledCommandOutput getOutputUrls(ServerCommandOutput processOutput, boolean recurse)
    {
        // A null output gives an empty result with no statuses, so hasExceptions then returns
        // false.
        DestilledCommandOutput destilledOutput = new DestilledCommandOutput();
        if (processOutput == null)
            return destilledOutput;
        // A missing status is replaced by a fresh reflection and still recorded, so every visited
        // output adds one status to the list.
        ClcProcessReflection processStatus = processOutput.getProcessStatus() == null
                ? new ClcProcessReflection()
                : processOutput.getProcessStatus();
        String processId = processStatus.getProcessID();
        destilledOutput.getProcessStatuses().add(processStatus);
        // Only one of these type branches runs; the workflow check further down sits outside the
        // chain and applies in addition to whichever branch matched.
        if (processOutput instanceof ServerCommandAlgoOutput)
        {
            ServerCommandAlgoOutput algoOutput = (ServerCommandAlgoOutput) processOutput;

            for (ServerAlgoChannelOutput channel : algoOutput.getServerAlgoOutputChannels())
            {
                destilledOutput.getOutputObjects().addAll(createFrom(channel, processId));
            }
            ClcUrlParameter logRef = algoOutput.getLogObjRef();
            // The log reference is added only when recurse is true; children of a workflow are
            // walked with recurse false, so their channel outputs are kept but their logs are left
            // out.
            if (logRef != null && recurse)
            {
                destilledOutput.getOutputObjects().add(createFrom(logRef, processId));
            }
        } else if (processOutput instanceof ServerExporterOutput)
        {
            ClcUrlParameter exportedFile = ((ServerExporterOutput) processOutput).getExportedFile();
            // An exporter contributes exactly one object, its exported file.
            destilledOutput.getOutputObjects().add(createFrom(exportedFile, processId));
        } else if (processOutput instanceof ServerImporterOutput)
        {
            ArrayList<ClcUrlParameter> importedObjectReferences = ((ServerImporterOutput) processOutput)
                    .getImportedObjectReferences();
            destilledOutput.getOutputObjects().addAll(createFrom(importedObjectReferences, processId));
        } else if (processOutput instanceof MasterCommandOutput)
        {
            List<ServerCommandOutput> childProcessesOutput = ((MasterCommandOutput) processOutput)
                    .getChildProcessesOutput();
            if (childProcessesOutput != null)
            {
                for (ServerCommandOutput current : childProcessesOutput)
                {
                    // Child results are appended after the parent's own status, depth first. For
                    // example, a master output with two algorithm children yields the statuses
                    // [master, child1, child2].
                    DestilledCommandOutput currentDestilledOutput = getOutputUrls(
                            current,
                            !(processOutput instanceof WorkflowCommandOutput));
                    destilledOutput.getOutputObjects().addAll(currentDestilledOutput.getOutputObjects());
                    destilledOutput.getProcessStatuses().addAll(currentDestilledOutput.getProcessStatuses());
                }
            }
        }
        if (processOutput instanceof WorkflowCommandOutput)
        {
            ClcUrlParameter workflowLog = ((WorkflowCommandOutput) processOutput).getWorkflowLog();
            if (workflowLog != null)
            {
                // The workflow log is added last, after every object collected from the children.
                destilledOutput.getOutputObjects().add(createFrom(workflowLog, processId));
            }
        }
        return destilledOutput;
    }

    /**
     * Create references to the channel outputs.
     *
     * @return a collection of ProcessOutputObjects belonging to a single
     *         algo-output.
     */
    private Collection<? extends ProcessOutputObject> createFrom(ServerAlgoChannelOutput channel, String processId)
    {
        List<ProcessOutputObject> algoOutObjects = new ArrayList<ProcessOutputObject>();
        for (ClcUrlParameter clcParam : channel.getChannelOutputObjectReferences())
        {
            // Each channel reference becomes an algorithm object that carries a new
            // ServerAlgoChannel built from the channel, so every object from one channel shares
            // the same channel data.
            algoOutObjects.add(new ProcessOutputObjectAlgo(clcParam.getResourceName(), clcParam.getClcUrl(), clcParam
                    .getClcShortUrl(), processId, new ServerAlgoChannel(channel)));
        }
        return algoOutObjects;
    }

    private Collection<? extends ProcessOutputObject> createFrom(List<ClcUrlParameter> list, String processId)
    {
        ArrayList<ProcessOutputObject> processOutputObjects = new ArrayList<ProcessOutputObject>();
        for (ClcUrlParameter clcParam : list)
        {
            processOutputObjects.add(createFrom(clcParam, processId));
        }
        return processOutputObjects;
    }

    /**
     * This method creates simple ProcessOutputObjects.
     *
     * @return a ProcessOutputObject according to the input parameters.
     */
    private ProcessOutputObject createFrom(ClcUrlParameter clientObjectReference, String id)
    {
        // The originating process id is stored on each object so createBrowserUrFrom can
        // substitute it into the link template.
        return new ProcessOutputObject(clientObjectReference.getResourceName(), clientObjectReference.getClcUrl(),
                clientObjectReference.getClcShortUrl(), id);
    }

    public DestilledCommandOutput getDestilledOutput()
    {
        // The full walk with recurse true is repeated on every call.
        return getOutputUrls(processOutput, true);
    }

    @Override
    public boolean hasExceptions()
    {
        // True when any status collected by the walk carries a non-empty exception list, including
        // statuses of nested children.
        return !getSerializedExceptions().isEmpty();
    }

    private List<ThinException> getSerializedExceptions()
    {
        List<ClcProcessReflection> processStatuses = getOutputUrls(processOutput, true).getProcessStatuses();
        List<ThinException> exceptions = new ArrayList<ThinException>();
        for (ClcProcessReflection clcProcessReflection : processStatuses)
        {
            // Statuses with a null or empty exception list are skipped, so an output tree with no
            // failures gives an empty list.
            List<ThinException> exceptionsForThisStatus = clcProcessReflection.getProcessExceptions();
            if (exceptionsForThisStatus != null && exceptionsForThisStatus.size() > 0)
                exceptions.addAll(exceptionsForThisStatus);
        }
        return exceptions;
    }

    @Override
    public List<Throwable> getExceptions(ClassLoader clientSpecificClassLoader)
    {
        List<Throwable> exceptions = new ArrayList<Throwable>();
        List<ThinException> thinExceptions = getSerializedExceptions();
        // The caller's class loader is passed in so that client-specific exception classes can be
        // resolved when the serialized exceptions are rebuilt as Throwables.
        ExceptionSerializer exc = new ExceptionSerializer(clientSpecificClassLoader);
        for (ThinException thinException : thinExceptions)
        {
            exceptions.add(exc.recreateFromSerializableException(thinException));
        }
        return exceptions;
    }

    @Override
    public NotificationMessage createDescriptionOf()
    {
        // The heading, subject and messages use only the top-level status, while the error list
        // below is gathered from every status in the walked tree.
        ClcProcessReflection processStatus = processOutput.getProcessStatus();
        String statusDescription = processStatus.getStatusDescription();
        String programName = processStatus.getDescription();
        DestilledCommandOutput destilledOutput = getOutputUrls(processOutput, true);
        // For example, a program name "Align" and a status "Done" give the text "Align: Done. "
        // and the subject "Align - Done".
        String message = programName + ": " + statusDescription + ". ";
        String messageHtml = "<html><head></head><body bgcolor=\"#FFFFFF\"><div></div><div><br>";
        String subject = programName + " - " + statusDescription;
        // Both values are escaped before they go into the HTML body, while the plain text and the
        // subject keep them unescaped.
        String bodyHtml = messageHtml + "Your Job <b>" + escapeHtml(programName) + "</b> has ended with the status <b>"
                + escapeHtml(statusDescription) + "</b>.<br/><br/>";
        List<ClcProcessReflection> processStatuses = destilledOutput.getProcessStatuses();
        List<ThinException> errors = createFrom(processStatuses);
        if (errors.size() > 0)
        {
            // One error renders as "There were 1 error;" and three render as "There were 3
            // errors;". Each error message then follows on its own escaped line.
            bodyHtml += "There were " + errors.size() + " error" + (errors.size() == 1 ? "" : "s")
                    + (errors.size() == 0 ? "." : ";") + "<br/><br/>";
            for (ThinException thinException : errors)
            {
                bodyHtml += escapeHtml(thinException.getMessage()) + "<br/><br/>";
            }
            // The plain text body gets only this fixed note, not the individual error messages.
            message += " There were Errors, sorry.";
        }
        List<ProcessOutputObject> outputObjects = destilledOutput.getOutputObjects();
        // Appends the resource names, for example " Results: a, b", or nothing when there are no
        // output objects.
        String terseOutputObjects = getTerseOutObjects(outputObjects);
        message += terseOutputObjects;
        bodyHtml += createMessageSnipFromOutputUrls(outputObjects);
        bodyHtml += "<br/><br/>";
        bodyHtml += "Log in to your Workbench or the " + ProgramInfo.getProductName()
                + " to further inspect the result.";
        bodyHtml += "</div></body></html>";
        NotificationMessage notification = new NotificationMessage();
        // One NotificationUrl is built per output object, in the same order as the objects listed
        // in the HTML body.
        notification.setNotificationUrls(createUrls(outputObjects));
        notification.setSubject(subject);
        notification.setBodyHtml(bodyHtml);
        notification.setBody(message);
        return notification;
    }

    private List<NotificationUrl> createUrls(List<ProcessOutputObject> outputObjects)
    {
        ArrayList<NotificationUrl> notificationUrls = new ArrayList<NotificationUrl>();
        for (ProcessOutputObject current : outputObjects)
        {
            NotificationUrl notificationUrl = new NotificationUrl();
            notificationUrl.setDescription(current.getResourceName());
            // This may be an empty string when no browser link can be built for the object.
            notificationUrl.setResultUrlHttp(createBrowserUrFrom(current));
            notificationUrl.setResultUrlClc(current.getClcUrl());
            notificationUrls.add(notificationUrl);
        }
        return notificationUrls;
    }

    private String getTerseOutObjects(List<ProcessOutputObject> outputObjects)
    {
        // A null or empty list yields the empty string, so nothing is appended to the message.
        String outObjects = "";
        if (null != outputObjects && !outputObjects.isEmpty())
        {
            outObjects += " Results: ";
            String sep = "";
            Iterator<ProcessOutputObject> it = outputObjects.iterator();
            while (it.hasNext())
            {
                ProcessOutputObject clcUrlParameter = it.next();
                outObjects += sep + clcUrlParameter.getResourceName();
                // The separator is set after the first name, so commas appear only between
                // entries.
                sep = ", ";
            }
        }
        return outObjects;
    }

    /**
     * Collects the exceptions of a list of processStatuses.
     *
     * @return a List of ThinException objects.
     */
    private List<ThinException> createFrom(List<ClcProcessReflection> processStatuses)
    {
        List<ThinException> exceptions = new ArrayList<ThinException>();
        for (ClcProcessReflection clcProcessReflection : processStatuses)
        {
            // Exceptions are collected in the order the walk visited the statuses.
            exceptions.addAll(clcProcessReflection.getProcessExceptions());
        }
        return exceptions;
    }

    private String createMessageSnipFromOutputUrls(List<ProcessOutputObject> outputObjects)
    {
        String message = "Algorithm results:<br/><br/>";
        for (ProcessOutputObject outputObjectUrls : outputObjects)
        {
            message += escapeHtml(outputObjectUrls.getResourceName()) + "<br/>";
            // The workbench link is always written, even when no browser link can be made for the
            // object.
            message += "<a href=\"" + escapeHtml(outputObjectUrls.getClcUrl()) + "\">View in Workbench</a>";
            String browserUrFrom = createBrowserUrFrom(outputObjectUrls);
            // The browser link is written only when one could be built, because an empty result
            // means no link.
            if (browserUrFrom.length() > 0)
            {
                message += "<br/>";
                message += "<a href=\"" + escapeHtml(browserUrFrom) + "\">View in Browser</a>";
            }
            message += "<br/><br/>";
        }
        return message;
    }

    private static String escapeHtml(Object value)
    {
        // String.valueOf turns a null into the text "null" before escaping, so this method never
        // receives a null string.
        String text = String.valueOf(value);
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray())
        {
            // Only these five characters are replaced, for example "a<b & 'c'" becomes "a&lt;b
            // &amp; &#39;c&#39;", which is enough for element text and double-quoted attribute
            // values.
            switch (c)
            {
            case '<':
                escaped.append("&lt;");
                break;
            case '>':
                escaped.append("&gt;");
                break;
            case '&':
                escaped.append("&amp;");
                break;
            case '"':
                escaped.append("&quot;");
                break;
            case '\'':
                escaped.append("&#39;");
                break;
            default:
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private String createBrowserUrFrom(ProcessOutputObject outputObjectUrls)
    {
        try
        {
            String clcUrlString = outputObjectUrls.getClcUrl();
            ClcUrl clcUrl = ClcUrlFactory.createClcUrl(clcUrlString);
            // Only server object URLs can be turned into browser links; any other URL kind gives
            // "", which suppresses the browser link.
            if (!(clcUrl instanceof ClcServerObjectUrl))
            {
                return "";
            }
            ClcServerObjectUrl clcServerObjectUrl = (ClcServerObjectUrl) clcUrl;
            // With no stored template, or one without a template URL, a default is built from this
            // object's host and port, so objects on different servers each get their own default.
            ResultLinkTemplate localResultLinkTemplate = (null == resultLinkTemplate || null == resultLinkTemplate
                    .getTemplateUrl()) ? ResultLinkTemplate.createClcServerDefault(clcServerObjectUrl.getHost(),
                    Integer.toString(clcServerObjectUrl.getPort())) : resultLinkTemplate;
            // Placeholders have the form "{name}", wrapped in escaped braces for the regex, and
            // every occurrence is replaced. The values are URL-encoded first, which turns '$' and
            // '\' into percent escapes so replaceAll does not read them as group references.
            return localResultLinkTemplate
                    .getTemplateUrl()
                    .replaceAll(
                            "\\{" + ResultLinkSubstituteParameters.ClcObjectUrl + "\\}",
                            URLEncoder.encode(clcUrlString, localResultLinkTemplate.getEncoding()))
                    .replaceAll(
                            "\\{" + ResultLinkSubstituteParameters.ClcProcessId + "\\}",
                            URLEncoder.encode(outputObjectUrls.getOriginatingProcessId(),
                                    localResultLinkTemplate.getEncoding()));
        } catch (Exception e)
        {
            // Any failure, such as an unparsable URL, an unsupported encoding or a null value,
            // results in the empty string, which every caller treats as having no browser link.
            return "";
        }
    }

    /**
     * @return the jobOwnerMetainformation
     */
    public JobOwnerMetainformation getJobOwnerMetainformation()
    {
        // Stays null when the object was built with either of the shorter constructors.
        return jobOwnerMetainformation;
    }
}
