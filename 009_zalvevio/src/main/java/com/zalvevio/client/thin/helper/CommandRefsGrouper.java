package com.zalvevio.client.thin.helper;

import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.zalvevio.client.thin.model.command.direct.DirectCommandParameters;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *
 * This class helps to group ServerCommandRefereces into different categories,
 * based on their ServerCommandParameter.
 *
 */
public class CommandRefsGrouper
{
    /**
     * The categories that the refs get mapped into.
     */
    private List<ServerCommandReference> algos = new ArrayList<ServerCommandReference>();
    private List<ServerCommandReference> externalApps = new ArrayList<ServerCommandReference>();
    private List<ServerCommandReference> directCommands = new ArrayList<ServerCommandReference>();
    private List<ServerCommandReference> workflowCommands = new ArrayList<ServerCommandReference>();
    private List<ServerCommandReference> others = new ArrayList<ServerCommandReference>();

    /**
     * Constructor which creates a CommandRefsGrouper that groups the
     * ServerCommandRefereces into different categories based on their ServerCommandParameter.
     * The ServerCommandRefereces only are grouped, it is not specified on what service
     * or server they can be found.
     * @param references The ServerCommandRefereces to setup the grouper for.
     */
    public CommandRefsGrouper(Collection<ServerCommandReference> references)
    {
        this(references.toArray(new ServerCommandReference[0]));
    }

    /**
     * Constructor which creates a CommandRefsGrouper that groups the
     * ServerCommandRefereces into different categories based on their ServerCommandParameter.
     * The ServerCommandRefereces only are grouped, it is not specified on what service
     * or server they can be found.
     * @param references The ServerCommandRefereces to setup the grouper for.
     */
    public CommandRefsGrouper(ServerCommandReference[] references)
    {
        for (int i = 0; i < references.length; i++)
        {
            ServerCommandParameters params = references[i].getCommandParameters();
            if (params instanceof CommandLineExecuterParameters)
            {
                externalApps.add(references[i]);
            }
            else if (params instanceof ServerCommandAlgoParameters)
            {
                algos.add(references[i]);
            }
            else if (params instanceof DirectCommandParameters)
            {
                directCommands.add(references[i]);
            }
            else if (params instanceof WorkflowCommandParameters)
            {
                workflowCommands.add(references[i]);
            }
            else
            {
                others.add(references[i]);
            }
        }
        sort(algos);
        sort(externalApps);
        sort(directCommands);
        sort(workflowCommands);
        sort(others);
    }

    /**
     * Sorts a set of grouped refs alphabetically, ignoring case
     */
    private void sort(List<ServerCommandReference> refs)
    {
        Collections.sort(refs, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                ServerCommandReference r1 = (ServerCommandReference)o1;
                ServerCommandReference r2 = (ServerCommandReference)o2;
                String s1 = r1.getName() == null ? "" : r1.getName();
                String s2 = r2.getName() == null ? "" : r2.getName();
                return s1.toUpperCase().compareTo(s2.toUpperCase());
            }
        });
    }

    /**
     *
     * @return the algo command references.
     */
    public List<ServerCommandReference> getAlgos()
    {
        return algos;
    }

    /**
     *
     * @return the external apps command references.
     */
    public List<ServerCommandReference> getExternalApps()
    {
        return externalApps;
    }

    /**
     *
     * @return the direct command references.
     */
    public List<ServerCommandReference> getDirectCommands()
    {
        return directCommands;
    }

    /**
     *
     * @return the others command references.
     */
    public List<ServerCommandReference> getOthers()
    {
        return others;
    }

    /**
     *
     * @return the workflow command references.
     */
    public List<ServerCommandReference> getWorkflowCommands()
    {
        return workflowCommands;
    }
}
