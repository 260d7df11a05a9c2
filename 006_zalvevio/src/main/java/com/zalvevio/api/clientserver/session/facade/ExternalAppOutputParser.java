/*
 * Groups the outputs of an external command-line run by the user argument that produced them. The
 * constructor distills the raw master output once. It then maps each output object's originating
 * process id to a user argument id and files the object under that id, also filing algorithm
 * outputs in a second map. Getters read these maps and the distilled list, and the exception
 * checks delegate to the same distiller.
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

public class ExternalAppOutputParser {
    private final HashMap<String, List<ProcessOutputObject>> userArgIdPooMap;
    private final HashMap<String, List<ProcessOutputObjectAlgo>> userArgIdPooMapAlgo;
    private final List<ProcessOutputObject> poos;
    private final CommandOutputDestiller destiller;

    public ExternalAppOutputParser(CommandLineExecuterMasterOutput externalAppOutput) {
        Map<String, String> resultProcessIdUserArgIdMap = externalAppOutput.getResultProcessIdUserArgIdMap();
        destiller = new CommandOutputDestiller(externalAppOutput);
        poos = destiller.getDestilledOutput().getOutputObjects();
        userArgIdPooMap = new HashMap<String, List<ProcessOutputObject>>();
        userArgIdPooMapAlgo = new HashMap<String, List<ProcessOutputObjectAlgo>>();
        for (ProcessOutputObject poo : poos) {
            String processId = poo.getOriginatingProcessId();
            // Objects whose process has no user argument id, as judged by Null.isEmpty, appear
            // only in the full list from getProcessOutput().
            String userArgId = resultProcessIdUserArgIdMap.get(processId);

            if (!Null.isEmpty(userArgId)) {
                if (!userArgIdPooMap.containsKey(userArgId)) {
                    userArgIdPooMap.put(userArgId, new ArrayList<ProcessOutputObject>());
                }
                userArgIdPooMap.get(userArgId).add(poo);

                // An algorithm output is therefore held in both maps under the same id.
                if (poo instanceof ProcessOutputObjectAlgo) {
                    if (!userArgIdPooMapAlgo.containsKey(userArgId)) {
                        userArgIdPooMapAlgo.put(userArgId, new ArrayList<ProcessOutputObjectAlgo>());
                    }
                    userArgIdPooMapAlgo.get(userArgId).add((ProcessOutputObjectAlgo) poo);
                }
            }

        }

    }

    public List<ProcessOutputObject> getProcessOutput() {
        return poos;
    }

    /**
     * Returns null, not an empty list, for an argument that produced no output, because the maps
     * hold only ids that had at least one object.
     */
    public List<ProcessOutputObject> getProcessOutput(UserClArg userClArg) {
        return userArgIdPooMap.get(userClArg.getId());
    }

    public List<ProcessOutputObjectAlgo> getProcessOutputAlgo(TypeAlgoCommand userClAlgoArg) {
        return userArgIdPooMapAlgo.get(userClAlgoArg.getId());
    }

    public boolean hasExceptions() {
        return destiller.hasExceptions();
    }

    public List<Throwable> getExceptions(ClassLoader classLoader) {
        return destiller.getExceptions(classLoader);
    }
}
