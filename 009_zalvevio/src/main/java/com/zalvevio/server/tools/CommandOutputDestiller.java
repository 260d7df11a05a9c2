/*
 * Gathers the output object references and process statuses from a server command result and turns
 * them into a subject and body text for a report. collectOutputs does the single traversal,
 * recursing into the child outputs of master commands. getDestilledOutput, hasExceptions and
 * createDescriptionOf each rerun it on the wrapped output, and no result is cached. The body is
 * built by joining entries of a string table that the static initializer fills once. Each output
 * object is described by its resource name, its URL and, for server object URLs, an HTTP download
 * link.
 */
package com.zalvevio.server.tools;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.util.clcurl.ClcServerObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.client.thin.model.PostParameters;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoOutput;
import com.zalvevio.client.thin.model.command.exporter.ServerExporterOutput;
import com.zalvevio.client.thin.model.command.importer.ServerImporterOutput;
import com.zalvevio.client.thin.model.command.master.MasterCommandOutput;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandOutput;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one command output that is fixed at construction; instances hold no other state.
 */
public class CommandOutputDestiller 
{
    /***************************************************************************************************************/
    /* INSTANCE */
    /**************/
    private ServerCommandOutput commandOutput;
    
    public CommandOutputDestiller(ServerCommandOutput commandOutput)
    {
        this.commandOutput = commandOutput;
    }
    
    /***************************************************************************************************************/
    /***************************************************************************************************************/
    /***************************************************************************************************************/
    /***************************************************************************************************************/
    /***************************************************************************************************************/
    public class DestilledOutput
    {
        /**
         * Both lists are filled in traversal order, so the objects and statuses of nested children
         * follow those added by their parent.
         */
        public List<ClcUrlParameter> outputObjects = new ArrayList<ClcUrlParameter>();
        public List<ClcProcessReflection> processStatuses = new ArrayList<ClcProcessReflection>();
    }
    
    public DestilledOutput getDestilledOutput()
    {
        return collectOutputs(commandOutput);
    }

    /***************************************************************************************************************/
    private DestilledOutput collectOutputs(ServerCommandOutput poutput)
    {
        DestilledOutput dout = new DestilledOutput();
        // The own status is added before any child's, so index 0 always holds the status of the
        // output passed in and child statuses follow depth-first.
        dout.processStatuses.add(poutput.getProcessStatus());
        if(poutput instanceof ServerCommandAlgoOutput)
        {
            ServerCommandAlgoOutput algoOut = (ServerCommandAlgoOutput)poutput;
            // The double cast through a raw List lets the channel list be iterated as
            // ServerAlgoChannelOutput without a compile-time check, so an element of another type
            // fails with ClassCastException in this loop.
            for(ServerAlgoChannelOutput channel : (List<ServerAlgoChannelOutput>) (List) algoOut.getServerAlgoOutputChannels())
            {
                dout.outputObjects.addAll(channel.getChannelOutputObjectReferences());
            }
            // The log reference is added after every channel's objects and is skipped when null.
            ClcUrlParameter logObjRef = algoOut.getLogObjRef();
            if(logObjRef != null)
                dout.outputObjects.add(logObjRef);
        }
        else if(poutput instanceof ServerExporterOutput)
        {
            ServerExporterOutput exportOut = (ServerExporterOutput)poutput;
            dout.outputObjects.add(exportOut.getExportedFile());
        }
        else if(poutput instanceof ServerImporterOutput)
        {
            ServerImporterOutput exportOut = (ServerImporterOutput)poutput;
            dout.outputObjects.addAll(exportOut.getImportedObjectReferences());
        }
        else if(poutput instanceof MasterCommandOutput)
        {
            MasterCommandOutput masterOut = (MasterCommandOutput)poutput;
            // Each child goes through this same method, so masters nested in masters are flattened
            // into one list, with each child's objects before the next child's.
            for(ServerCommandOutput co : masterOut.getChildProcessesOutput())
            {
                DestilledOutput childOut = collectOutputs(co);
                dout.outputObjects.addAll(childOut.outputObjects);
                dout.processStatuses.addAll(childOut.processStatuses);
            }
        }
        // the workflow log is checked independently of the cases above
        if(poutput instanceof WorkflowCommandOutput)
        {
            // A workflow output that also matches one of the types above gets that type's objects
            // first and its log reference last.
            WorkflowCommandOutput woCom = (WorkflowCommandOutput)poutput;
            ClcUrlParameter workflowLog = woCom.getWorkflowLog();
            if(workflowLog != null)
                dout.outputObjects.add(workflowLog);
        }
        
        return dout;
    }
    
    /**
     * Returns true as soon as any collected status, top-level or nested, reports a non-empty
     * exception list; a null list counts as none.
     */
    public boolean hasExceptions()
    {
        DestilledOutput dout = collectOutputs(commandOutput);
        for(ClcProcessReflection status : dout.processStatuses)
        {
            List<?> exceptions = status.getProcessExceptions();
            if(exceptions != null && exceptions.size() > 0)
            {
                return true;
            }
        }
        return false;
    }
    
    public class Description
    {
        public String subject;
        public String body;
    }
    
    /**
     * The subject and the title use only the top-level status and description, even when children
     * failed. The body is the opening entry, the title, the exception messages of every nested
     * process, the object listing and a closing line with the product name.
     */
    public Description createDescriptionOf()
    {
        ClcProcessReflection processStatus = this.commandOutput.getProcessStatus();
        String status = processStatus.getStatusDescription();
        String processDesc = processStatus.getDescription();
        DestilledOutput dout = collectOutputs(this.commandOutput);
        
        String body = strings[11];
        
        String subject = "" + processDesc + strings[12] + status;
    
        String title = strings[9] + processDesc + strings[7] + status + strings[8];

        /** EXCEPTIONS **/
        List<ThinException> exceptions = collectExceptions(dout.processStatuses);
        // The exception section is appended only when at least one exception exists, and each
        // message is followed by the strings[0] separator.
        if(exceptions.size() > 0)
        {
            title += strings[14] + exceptions.size() + strings[15] + (exceptions.size()==1 ? "" : "") + (exceptions.size()==0 ? "" : "") + strings[0];
            for(ThinException exception : exceptions)
            {
                title += exception.getMessage() + strings[0];
            }
        }
        
        body += title;
        body += describeOutputObjects(dout.outputObjects);
        body += strings[0] + strings[10]+ProgramInfo.getProductName() + strings[13];
        
        body += strings[6];
        
        Description descr = new Description();
        descr.subject = subject;
        descr.body = body;
        
        return descr;
    }
    /***************************************************************************************************************/
    private List<ThinException> collectExceptions(List<ClcProcessReflection> statuses)
    {
        // Concatenates the exception lists in status order, so the top-level process's exceptions
        // come first.
        List<ThinException> toReturn = new ArrayList<ThinException>();
        for(ClcProcessReflection r : statuses)
        {
            toReturn.addAll(r.getProcessExceptions());
        }
        return toReturn;
    }

    /**
     * Fills the table once at class load by passing each entry through decode; every index used
     * elsewhere, up to 17, must stay below this table's length of 18.
     */
    static
    {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for(int i = 0; i < encoded.length; i++)
        {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
    }
    private static final String[] strings;//This array contains all strings

    // Strings are stored XOR-masked with a five-value key
    private static String decode(String s)
    {
        // Character i is XORed with the key for i % 5; for example, i = 7 gives 7 % 5 = 2 and key
        // 3, and i = 5 reuses the first key, 76. Running the routine twice restores the input.
        char[] chars = s.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning lets equal decoded results share one String instance.
        return new String(chars).intern();
    }
    /***************************************************************************************************************/
    private String describeOutputObjects(List<ClcUrlParameter> objects)
    {
        // For each object the text holds its name, a separator and its URL between strings[4] and
        // strings[1], then a second wrapped entry when a server link exists, and finally
        // strings[0]; an empty list yields only strings[3].
        String toReturn = strings[3];
        for(ClcUrlParameter param : objects)
        {
            toReturn += (param.getResourceName() + strings[2]);
            toReturn += strings[4]+param.getClcUrl()+strings[1];
            String sURL = buildServerUrl(param.getClcUrl());
            if(sURL.length() > 0)
            {
                toReturn += strings[2];
                toReturn += strings[4]+sURL+strings[5];
            }
            toReturn += strings[0];
        }
        return toReturn;
    }
    /***************************************************************************************************************/
    private String buildServerUrl(String clcUrlString)
    {
        // A link is built only for URLs that parse to ClcServerObjectUrl. Other URL types, and any
        // exception from parsing or encoding, give "", which the caller reads as no link.
        try
        {
            ClcUrl clcUrl = ClcUrlFactory.createClcUrl(clcUrlString);
            if(clcUrl instanceof ClcServerObjectUrl)
            {
                ClcServerObjectUrl servUrl = (ClcServerObjectUrl)clcUrl;
                String httpLink = strings[16];
                String serv = servUrl.getHost() + "";
                String stringPort = servUrl.getPort() + "";
                String pathPart = PostParameters.CLC_SERVER_ROOT_PATH + "";
                String downloadPath = PostParameters.CLC_URL_URL_PARAMETER_KEY + "";
                // The full URL string is URL-encoded, with strings[17] passed as the character
                // encoding name, so that it can travel as a single parameter value.
                String refStrings = URLEncoder.encode(clcUrlString, strings[17]);
                httpLink += serv + stringPort + pathPart + downloadPath + refStrings;
                return httpLink;
            }
        }
        catch (Exception e)
        {
        }
        return "";  
    }
}
