package com.zalvevio.api.clientserver.transformation;

import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.zalvevio.client.thin.model.command.clexe.types.TypeAlgoCommand;
import com.zalvevio.client.thin.model.command.clexe.types.TypeExportCommandOutput;
import com.zalvevio.client.thin.model.command.clexe.types.UserClArg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Because the architecture of "GUI with the External app editor" and the "ExternalAppWfAlgo" Differs we sometimes need to know more about
 * the algorithm parameters.
 */
public class ExternalAppAlgoTools {

    public static final class AlgoParameterContext {

        public AlgoParameterContext(AlgoParameterBean algoParameterBean, UserClArg mappedToUserArg, String algoName) {
            this.algoParameterBean = algoParameterBean;
            this.mappedToUserArg = mappedToUserArg;
            this.algoName = algoName;
        }

        /**
         * the param bean of the user arg
         */
        public AlgoParameterBean algoParameterBean;
        /**
         * the user arg that is connected to the param
         */
        public UserClArg mappedToUserArg;
        /**
         * the algo name of the param
         */
        public String algoName;
    }

    /**
     * Builds a map that returns the algo parameter for a given user arg (found via the param key in the params map)
     * 
     * @param params a CLE parameters
     * @return a map that has {{user param id}->{ContainerManagerHandler#AlgoParameterBean}}
     */
    public static Map<String, AlgoParameterContext> createUserArgIdAlgoParamMap(CommandLineExecuterParameters params) {
        // main parameters, all non-postprocess actions
        Map<String, AlgoParameterContext> unlockedMainParameters = createUserArgIdAlgoParamMap(params.getUserArguments());
        Map<String, AlgoParameterContext> unlockedPostProcessParameters = createUserArgIdAlgoParamMap(params.getUserArgumentsForPostProcessingOnly());
        // Main entries are put last, so for a user arg id present in both maps the main-parameter
        // context wins.
        unlockedPostProcessParameters.putAll(unlockedMainParameters);
        return unlockedPostProcessParameters; //now contains everything.
    }

    /**
     * Builds a map that returns the algo parameter for a given user arg (found via the param key in the params map)
     * 
     * @param externalAppParameters the user parameters that we want to map to an algo param
     * @return a map that has {{user param id}->{ContainerManagerHandler#AlgoParameterBean}}
     */
    private static Map<String, AlgoParameterContext> createUserArgIdAlgoParamMap(List<UserClArg> externalAppParameters) {

        //map the user parameter id to the user param
        Map<String, UserClArg> userArgMap = externalAppParameters.stream().collect(Collectors.toMap(UserClArg::getId, u -> u));
        // Building userArgMap above throws IllegalStateException if two user args share an id.
        Map<String, AlgoParameterContext> result = new HashMap<>();

        for (UserClArg userClArg : externalAppParameters) {
            ServerCommandReference defaultParameters = null;
            Map<String, String> userArgIdToAlgoParamIdMap = null;
            // Only export-output and algo-command args carry a mapping; other types leave both
            // null and add nothing.
            if (userClArg instanceof TypeExportCommandOutput teco) {
                defaultParameters = teco.getExportAlgoCommandDefaultParameters();
                userArgIdToAlgoParamIdMap = teco.getUserArgIdToExportAlgoParamIdMap();
            } else if (userClArg instanceof TypeAlgoCommand tac) {
                defaultParameters = tac.getPostProcessCommandDefaultParameters();
                userArgIdToAlgoParamIdMap = tac.getUserArgIdToPostProcessAlgoParamIdMap();
            }
            // Empty when there is no default command or its parameters are not
            // ServerCommandAlgoParameters, so algoParam below can be null.
            Map<String, AlgoParameterBean> algoParamMap = getAlgoParamMap(defaultParameters);
            if (userArgIdToAlgoParamIdMap != null) {
                for (var userArgIdToExportAlgoParamId : userArgIdToAlgoParamIdMap.entrySet()) {
                    String userArgId = userArgIdToExportAlgoParamId.getKey(); // the lal description id "paramChecksum"
                    UserClArg mappedUserArg = userArgMap.get(userArgId); // the user argument we are working on "paramChecksum""
                    // Mapping keys must name an arg in this same list; ids from elsewhere are
                    // skipped.
                    if (mappedUserArg == null) {
                        continue;//nothing to do
                    }
                    String algoParamId = userArgIdToExportAlgoParamId.getValue();
                    AlgoParameterBean algoParam = algoParamMap.get(algoParamId);
                    // The context holds the command arg that owns the mapping, keyed by the mapped
                    // arg's id; a later mapping for the same id replaces an earlier one.
                    AlgoParameterContext apc = new AlgoParameterContext(algoParam, userClArg, defaultParameters.getName());
                    result.put(userArgId, apc);
                }
            }
        }
        return result;
    }

    private static Map<String, AlgoParameterBean> getAlgoParamMap(ServerCommandReference defaultParameters) {
        if (defaultParameters != null && defaultParameters.getCommandParameters() instanceof ServerCommandAlgoParameters scap) {
            return scap.getAlgoBeanParameters();
        }
        return Collections.emptyMap();
    }

    public static List<UserClArg> getUserArgsCommandOrdered(CommandLineExecuterParameters cmdParams) {
        String rawCommand = cmdParams.getCommand();
        List<String> cmdOrderedUserParamIds = new ArrayList<>(cmdParams.parseForUserParams(rawCommand));
        List<UserClArg> userArgumentsOrdered = new ArrayList<>(cmdParams.getUserArguments());
        // Args sort by where their id first appears in the command. Ids not found get size(), so
        // they go last in their original order, because Collections.sort is stable. Command order
        // [b, a] with args [a, c, b] gives [b, a, c].
        Collections.sort(userArgumentsOrdered, Comparator.comparingInt(o -> getIndexOf(o, cmdOrderedUserParamIds)));
        return userArgumentsOrdered;
    }

    private static int getIndexOf(UserClArg o, List<String> cmdOrderedUserParamIds) {
        int index = cmdOrderedUserParamIds.indexOf(o.getId());
        if (index == -1) {
            return cmdOrderedUserParamIds.size();
        }

        return index;
    }
}
