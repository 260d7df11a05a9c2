package com.zalvevio.api.clc.base.workflow.control.parameter;

import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class ControlAlgoInternalUtils {

    /**
     * Upper bound shared by the multiplicity of the Distribute outputs key and the maximum of the
     * Iterate coupled-input count.
     */
    public static final int MAX_CHANNEL_COUNT = 10;

    // ----------------------------------------------------------------------------
    // methods
    // ----------------------------------------------------------------------------

    /**
     * @param keyWithChannelNames a String key that contains channels names either as all key elements or as comma separated values in the single key
     *                            element
     */
    public static List<String> getChannelNames(StringKey keyWithChannelNames) {
        List<String> all = keyWithChannelNames.getAll();
        // Several values mean each value is one channel name. A single value may instead hold a
        // comma-separated list.
        if (all.size() > 1) {
            return all;
        }

        String str = keyWithChannelNames.get();
        if (str == null) {
            return Collections.emptyList();
        }

        // StringUtils.split drops empty tokens and does not trim, so "A,,B" gives [A, B], "A, B"
        // gives [A, " B"], and "" gives an empty list.
        return Arrays.asList(StringUtils.split(str, ","));
    }
}
