package com.zalvevio.api.clc.base.workflow.control;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds and parses tandem channel keys and names. Indexes are 0-based, while keys and names are
 * 1-based.
 */
public class TandemChannels {

    private static final String INPUT_CHANNEL_CLASS_KEY_PREFIX = "input_";
    private static final String OUTPUT_CHANNEL_CLASS_KEY_PREFIX = "output_";

    private static final String TANDEM_INPUT_CHANNEL_NAME_PREFIX = "Input ";
    private static final String TANDEM_OUTPUT_CHANNEL_NAME_PREFIX = "Output ";

    /**
     * Returned by the lookups when a key does not match.
     */
    public static final int CHANNEL_INDEX_INVALID = -1;

    /**
     * @param index 0 for first input, 1 for second, etc.
     */
    public static String getInputChannelClassKey(int index) {
        // For example, index 0 gives "input_1" and index 2 gives "input_3".
        return INPUT_CHANNEL_CLASS_KEY_PREFIX + (index + 1);
    }

    /**
     * @param index 0 for first output, 1 for second, etc.
     */
    public static String getOutputChannelClassKey(int index) {
        return OUTPUT_CHANNEL_CLASS_KEY_PREFIX + (index + 1);
    }

    /**
     * @param index 0 for "Input 1", 1 for "Input 2", etc.
     */
    public static String getInputChannelName(int index) {
        return TANDEM_INPUT_CHANNEL_NAME_PREFIX + (index + 1);
    }

    /**
     * @param index 0 for "Output 1", 1 for "Output 2", etc.
     */
    public static String getOutputChannelName(int index) {
        return TANDEM_OUTPUT_CHANNEL_NAME_PREFIX + (index + 1);
    }

    /**
     * @return index for which {@link #getInputChannelClassKey} returns {@code classKey}, or {@link #CHANNEL_INDEX_INVALID} if
     * {@code classKey} is not a tandem input channel
     */
    public static int getInputChannelIndexByClassKey(String classKey) {
        return getIndexByClassKey(classKey, INPUT_CHANNEL_CLASS_KEY_PREFIX);
    }

    /**
     * @return index for which {@link #getOutputChannelClassKey} returns {@code classKey}, or {@link #CHANNEL_INDEX_INVALID} if
     * {@code classKey} is not a tandem output channel
     */
    public static int getOutputChannelIndexByClassKey(String classKey) {
        return getIndexByClassKey(classKey, OUTPUT_CHANNEL_CLASS_KEY_PREFIX);
    }

    private static int getIndexByClassKey(String classKey, String prefix) {
        // StringUtils.startsWith is false for a null classKey, so null gives
        // CHANNEL_INDEX_INVALID.
        if (StringUtils.startsWith(classKey, prefix)) {
            String indexSubstring = classKey.substring(prefix.length());
            try {
                // "output_3" gives 2. A suffix of "0" gives -1, the same as CHANNEL_INDEX_INVALID.
                // parseInt accepts a sign, so "input_-2" gives -3.
                return Integer.parseInt(indexSubstring) - 1;
            } catch (NumberFormatException e) {
                // This is reached for an empty or non-numeric suffix, such as "input_" or
                // "input_x".
                return CHANNEL_INDEX_INVALID;
            }
        }
        return CHANNEL_INDEX_INVALID;
    }
}
