/*
 * Provides the server command that runs workflows. It holds a command reference (the template)
 * that supplies its id, name, version and parameter and output types, and it builds a
 * WorkflowProcess for each execution. createInstance makes a fresh copy that shares the current
 * template. createExecuteable checks that the parameters are workflow parameters and records the
 * workflow name, and qualify hands the reference to WorkflowCommandQualifier. While the template's
 * id equals the default template id, getName reports the name of the workflow last executed
 * instead of the template name.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.master.MasterCommandOutput;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandOutput;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.command.master.AbstractMasterCommand;
import com.zalvevio.server.command.master.ChildProcessRegisterExecutionProxy;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.model.command.qualification.CommandReferenceQualifier;
import com.zalvevio.server.model.command.template.TemplateCommand;

import javax.servlet.ServletContext;

public class WorkflowCommandMaster extends AbstractMasterCommand implements TemplateCommand, CommandReferenceQualifier 
{

    /**
     * Source of this command's id, name, version and reference. It starts as the default template,
     * and setCommandTemplate can replace it, which changes what getClassKey, getVersion and
     * isTemplateCommand report.
     */
    private ServerCommandReference commandTemplate;

    /*
     * Name of the workflow last passed to createExecuteable; returned by getName for the template command.
     */
    private String lastWorkflowName = "";

    private static final String[] strings;

    /**
     * Runs once at class load, so all instances share the same four texts. Index 0 is the default
     * template name and 1 its id, which is also used to detect the template command. Indexes 2 and
     * 3 wrap the command name in the wrong-parameters error.
     */
    static
    {
        String[] decoded = new String[4];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        strings = decoded;
    }

    /*
     * Decodes an encoded string literal.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // Each character is XORed with one of five keys picked by its index modulo 5, and
            // interning lets equal results share one String instance.
            switch (i % 5)
            {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public WorkflowCommandMaster() 
    {
        commandTemplate = createDefaultTemplete();
    }



    @Override
    public ServerCommand createInstance() 
    {
        WorkflowCommandMaster instance = new WorkflowCommandMaster();
        // The copy gets this command's application context and then this command's template, which
        // replaces the default one its constructor built, so both commands refer to the same
        // reference object.
        instance.init(getApplicationContext());
        instance.setCommandTemplate(commandTemplate);
        return instance;
    }

    /*
     * The template command reports the name of the workflow being run.
     */
    @Override
    public String getName() 
    {
        if (isTemplateCommand())
        {
            return lastWorkflowName;
        }
        else
        {
            return commandTemplate.getName();
        }
    }

    private String workflowNameOf(WorkflowCommandParameters commandParameters) 
    {
        return commandParameters.getWorkflowBean().getName();
    }

    /*
     * True when this instance carries the default template's class key.
     */
    private boolean isTemplateCommand() 
    {
        // getClassKey reads the template id, so this holds only while the default template, or
        // another reference with its id, is installed.
        return getClassKey().equals(strings[1]);
    }


    @Override
    public double getVersion() 
    {
        return commandTemplate.getVersion();
    }

    @Override
    public String getClassKey() 
    {
        return commandTemplate.getId();

    }

    @Override
    public ServerCommandReference getReference() 
    {
        return commandTemplate;
    }

    @Override
    public ClcProcess createExecuteable(CLCServerApplicationSession session,
            ServletContext context, ServerCommandParameters commandParameters,
            ChildProcessRegisterExecutionProxy childProcessRegisterExecutionProxy)
            throws ServerServiceException 
    {
        // Rejects any other parameter type before the cast below. The message embeds getName,
        // which for the template command still gives the previous workflow's name at this point.
        if (!(commandParameters instanceof WorkflowCommandParameters))
        {
            throw new ServerServiceException(strings[2] + getName() + strings[3]);
        }

        WorkflowCommandParameters cp = (WorkflowCommandParameters) commandParameters;
        // Stored before the process is built, so getName on this instance reports this workflow
        // from now on until a later call overwrites it.
        this.lastWorkflowName = workflowNameOf(cp);
        return new WorkflowProcess(session, cp, childProcessRegisterExecutionProxy, this.getApplicationContext(), this);
    }

    @Override
    public MasterCommandOutput createOutputObject() 
    {
        return new WorkflowCommandOutput();
    }

    @Override
    protected ServerCommandParameters createParameters() 
    {
        return new WorkflowCommandParameters();
    }    

    @Override
    public void setCommandTemplate(ServerCommandReference commandTemplate) 
    {
        this.commandTemplate = commandTemplate;
    }

    @Override
    public ServerCommandReference createDefaultTemplete() 
    {
        // Uses version 1.0 and new output and parameters objects of the workflow types. The id set
        // here is the one that isTemplateCommand and getTemplateCommandIdBasedUpon compare
        // against.
        ServerCommandReference r = new ServerCommandReference();
        r.setCommandOutputType(createOutputObject());
        r.setCommandParameters(createParameters());
        r.setId(strings[1]);
        r.setName(strings[0]);
        r.setVersion(1.0);
        return r;
    }

    @Override
    public String getTemplateCommandIdBasedUpon() 
    {
        return strings[1];
    }

    @Override
    public QualificationReport qualify(CLCServerApplicationSession session,
            ServerCommandReference commandReference) 
    {
        // Uses a new qualifier for each call; the qualifier has no instance fields, so nothing
        // carries over between calls.
        return new WorkflowCommandQualifier().qualify(session, commandReference);
    }
}
