package com.zalvevio.server.command.grid;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.SubstituteVariables;
import com.zalvevio.client.thin.model.command.grid.GridExecuterParameters;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.util.Map;

/**
 * Fills variables into the native specification of a grid preset before a job is submitted. A
 * variable is written as its name between SubstituteVariables.PARAMETER_BEGIN_TAG and
 * PARAMETER_END_TAG, e.g. "{name}"; the variables are the parameters of the grid command (its
 * parameter map, name to value). A tag whose name is no such parameter, and all other text, stays
 * as it is.
 */
public class NativeSpecificationExpander {

    public NativeSpecificationExpander() {
    }

    /**
     * @param nativeSpecification the specification of the grid preset; null gives the empty string
     * @param gridParameters the parameters of the grid command whose parameter map holds the values
     * @param session the session of the user submitting the job
     * @return the specification with each known variable replaced by its value
     */
    public String expandString(String nativeSpecification, GridExecuterParameters gridParameters, CLCServerApplicationSession session) {
        if (nativeSpecification == null) {
            return "";
        }
        Map<String, String> variables = gridParameters.getParameters();
        if (variables == null || variables.isEmpty()) {
            return nativeSpecification;
        }
        StringBuilder expanded = new StringBuilder();
        int from = 0;
        int begin;
        while ((begin = nativeSpecification.indexOf(SubstituteVariables.PARAMETER_BEGIN_TAG, from)) > -1) {
            int nameStart = begin + SubstituteVariables.PARAMETER_BEGIN_TAG.length();
            int end = nativeSpecification.indexOf(SubstituteVariables.PARAMETER_END_TAG, nameStart);
            if (end == -1) {
                break;
            }
            String name = nativeSpecification.substring(nameStart, end);
            int next = end + SubstituteVariables.PARAMETER_END_TAG.length();
            if (variables.containsKey(name) && variables.get(name) != null) {
                expanded.append(nativeSpecification, from, begin).append(variables.get(name));
                from = next;
            } else {
                // Not a variable: the begin tag stays, and the search goes on after it.
                expanded.append(nativeSpecification, from, nameStart);
                from = nameStart;
            }
        }
        expanded.append(nativeSpecification.substring(from));
        return expanded.toString();
    }
}
