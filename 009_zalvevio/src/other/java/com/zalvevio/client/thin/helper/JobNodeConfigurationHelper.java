package com.zalvevio.client.thin.helper;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * Helper class to handling of Server command references.
 *
 */
public class JobNodeConfigurationHelper
{
    /**
     * Returns the command references,
     * which are not supported by any nodes in the given nodes list
     * and are not master commands.
     * @param nodes The nodes to check for command support.
     * @param referencesToBeConsidered The command refs to search for not supported ones.
     * @return  The orphane command references.
     */
    public static List<ServerCommandReference> getOrphaneCommands(List<Node> nodes, ServerCommandReference[] referencesToBeConsidered)
    {
        List<ServerCommandReference> orphaneReferences = new ArrayList<ServerCommandReference>();
        Set<String> couldBeMasterId = new HashSet<String>();
        for (Node node : nodes)
        {
            couldBeMasterId.addAll(node.getSupportedCommandIds());
        }
        for (int i = 0; i < referencesToBeConsidered.length; i++)
        {
            ServerCommandReference ref = referencesToBeConsidered[i];
            if (!couldBeMasterId.contains(ref.getId()) && !ref.isMasterCommand())
            {
                orphaneReferences.add(ref);
            }
        }
        return orphaneReferences;
    }

}
