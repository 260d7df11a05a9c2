/*
 * Distills a command-line executer's output into process output objects and indexes them by the
 * user argument that produced each one. The constructor maps each object's originating process id
 * to a user argument id through the executer's result map, then groups the objects under that id.
 * Algorithm outputs are also grouped in a separate map. The getters read these maps and the
 * distilled list, and exception queries go to the same CommandOutputDestiller.
 */
package com.zalvevio.api.clientserver.session.facade;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.client.thin.model.command.clexe.master.CommandLineExecuterMasterOutput;
import com.zalvevio.client.thin.model.command.clexe.types.TypeAlgoCommand;
import com.zalvevio.client.thin.model.command.clexe.types.UserClArg;
import com.zalvevio.client.thin.model.notification.plugin.ProcessOutputObject;
import com.zalvevio.client.thin.model.notification.plugin.ProcessOutputObjectAlgo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalAppOutputParser
{
    /**
     * Maps a user argument id to every output object from processes started for that argument.
     */
    private final HashMap<String, List<ProcessOutputObject>> userArgIdPooMap;
    /**
     * Holds the algorithm outputs only, keyed the same way as the map above.
     */
    private final HashMap<String, List<ProcessOutputObjectAlgo>> userArgIdPooMapAlgo;
    private final List<ProcessOutputObject> poos;
    private final CommandOutputDestiller destiller;

    public ExternalAppOutputParser(CommandLineExecuterMasterOutput clExecOutput)
    {
        Map<String, String> processIdToUserArgId = clExecOutput.getResultProcessIdUserArgIdMap();
        destiller = new CommandOutputDestiller(clExecOutput);
        poos = destiller.getDestilledOutput().getOutputObjects();
        userArgIdPooMap = new HashMap<String, List<ProcessOutputObject>>();
        userArgIdPooMapAlgo = new HashMap<String, List<ProcessOutputObjectAlgo>>();

        for (ProcessOutputObject poo : poos)
        {
            // Objects whose process has no user argument id, or an empty one according to
            // Null.isEmpty, stay in the full list but go into neither map.
            String userArgId = processIdToUserArgId.get(poo.getOriginatingProcessId());
            if (!Null.isEmpty(userArgId))
            {
                if (!userArgIdPooMap.containsKey(userArgId))
                    userArgIdPooMap.put(userArgId, new ArrayList<ProcessOutputObject>());

                userArgIdPooMap.get(userArgId).add(poo);

                // Algorithm outputs are added to both maps, so they appear in both lookups.
                if (poo instanceof ProcessOutputObjectAlgo)
                {
                    if (!userArgIdPooMapAlgo.containsKey(userArgId))
                        userArgIdPooMapAlgo.put(userArgId, new ArrayList<ProcessOutputObjectAlgo>());

                    userArgIdPooMapAlgo.get(userArgId).add((ProcessOutputObjectAlgo) poo);
                }
            }
        }
    }

    public List<ProcessOutputObject> getProcessOutput()
    {
        return poos;
    }

    public List<ProcessOutputObject> getProcessOutput(UserClArg arg)
    {
        // Returns null, not an empty list, for an argument with no grouped output.
        return userArgIdPooMap.get(arg.getId());
    }

    public List<ProcessOutputObjectAlgo> getProcessOutputAlgo(TypeAlgoCommand algo)
    {
        return userArgIdPooMapAlgo.get(algo.getId());
    }

    public boolean hasExceptions()
    {
        return destiller.hasExceptions();
    }

    public List<Throwable> getExceptions(ClassLoader loader)
    {
        return destiller.getExceptions(loader);
    }
}
