/*
 * Builds and parses the names and class keys of numbered input and output channels, converting
 * between zero-based indices and one-based labels.
 */
package com.zalvevio.api.clc.base.workflow.control;

import org.apache.commons.lang3.StringUtils;

public class TandemChannels {

    private static final String INPUT_CHANNEL_CLASS_KEY_PREFIX = "input_";
    private static final String OUTPUT_CHANNEL_CLASS_KEY_PREFIX = "output_";

    private static final String TANDEM_INPUT_CHANNEL_NAME_PREFIX = "Input ";
    private static final String TANDEM_OUTPUT_CHANNEL_NAME_PREFIX = "Output ";

    /**
     * Returned by the parsers when a key lacks the prefix or its suffix is not an integer.
     */
    public static final int CHANNEL_INDEX_INVALID = -1;

    public static String getInputChannelClassKey(int index) {
        // Index 0 gives "input_1"; the name methods below use the same one-based scheme.
        return INPUT_CHANNEL_CLASS_KEY_PREFIX + (index + 1);
    }

    public static String getOutputChannelClassKey(int index) {
        return OUTPUT_CHANNEL_CLASS_KEY_PREFIX + (index + 1);
    }

    public static String getInputChannelName(int index) {
        return TANDEM_INPUT_CHANNEL_NAME_PREFIX + (index + 1);
    }

    public static String getOutputChannelName(int index) {
        return TANDEM_OUTPUT_CHANNEL_NAME_PREFIX + (index + 1);
    }

    public static int getInputChannelIndexByClassKey(String classKey) {
        return getIndexByClassKey(classKey, INPUT_CHANNEL_CLASS_KEY_PREFIX);
    }

    public static int getOutputChannelIndexByClassKey(String classKey) {
        return getIndexByClassKey(classKey, OUTPUT_CHANNEL_CLASS_KEY_PREFIX);
    }

    private static int getIndexByClassKey(String classKey, String prefix) {
        // StringUtils.startsWith returns false for a null key, so null also yields
        // CHANNEL_INDEX_INVALID.
        if (!StringUtils.startsWith(classKey, prefix)) {
            return CHANNEL_INDEX_INVALID;
        }
        String suffix = classKey.substring(prefix.length());

        try {
            // For "output_3" the suffix "3" gives index 2; parseInt accepts a sign, so "input_0"
            // gives -1, the invalid marker, and "input_-4" gives -5.
            int oneBased = Integer.parseInt(suffix);
            return oneBased - 1;
        } catch (NumberFormatException e) {
            return CHANNEL_INDEX_INVALID;
        }
    }

}
