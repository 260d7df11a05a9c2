/*
 * Picks the metadata table column for each level of an iterate chain, outermost first.
 */
package com.zalvevio.api.clc.base.workflow.control.explode;

import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;

import java.util.ArrayList;
import java.util.List;

public class IterateChainQueries {

    public static List<String> getIterateColumns(IterateChain iterateChain) {
        List<String> result = new ArrayList<>(iterateChain.size());
        for (IterateAtLevel each : iterateChain) {
            IterateParameters p = each.getIterateParameters();

            // Each level's own column list is indexed by that level's lane.
            List<String> columns = p.metadataTableColumns.getAll();

            int channelIndex = each.getChannelIndex();

            // Example: columns [A, B] with lane 1 give B; lane 2 or a negative lane throws, so one
            // bad level fails the whole query.
            if (channelIndex >= 0 && columns.size() > channelIndex) {
                String column = columns.get(channelIndex);
                result.add(column);
            } else {
                throw new IterateChainUnexpectedException("Got request for column " + channelIndex + " out of columns " + columns);
            }
        }
        return result;

    }

}
